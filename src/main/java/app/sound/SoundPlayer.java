/*
 * Splits one SoundResource into clips: data byte 0 is the clip count, then two-byte start offsets
 * follow, and each clip runs to the next offset, or to the end of data for the last. play reuses
 * one Sound.
 */
package app.sound;

import app.resource.SoundResource;
import com.nokia.mid.sound.Sound;

public class SoundPlayer
{
	public SoundPlayer(String fileName)
    {
        load(fileName);
    }
	
    protected void load(String fileName)
    {
    	SoundResource r=new SoundResource(fileName);
    	byte count=r.data[0];
    	clips=new byte[count][];
    	for(int i=0; i<count; i++)
    	{
    		// Clip i's offset sits at bytes 1+2i and 2+2i, so clip 2 reads bytes 5 and 6.
    		int start=r.wordAt(1+2*i);
    		int end;
    		if(i==count-1)
    			end=r.data.length;
    		else
    			end=r.wordAt(1+2*(i+1));
    		int size=end-start;
    		clips[i]=new byte[size];
    		for(int j=0; j < clips[i].length; j++)
    		{
    			clips[i][j]=r.data[start+j];
    		}
    	}
    }

    public void play(byte clip)
    {
    	// format 1 = tone sequence
    	if(sound==null)
    		sound=new Sound(clips[clip], 1);
    	else
    		sound.init(clips[clip], 1);
    	sound.setGain(255);
    	sound.play(1);
    }
    
    protected byte[][] clips;
    Sound sound;
}
