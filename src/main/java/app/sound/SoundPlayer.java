package app.sound;

import app.resource.SoundResource;
import com.nokia.mid.sound.Sound;

public class SoundPlayer
{
	private final int startOffset=0;
	private final int stride=1;

	public SoundPlayer(String fileName)
    {
		super();
        load(fileName);
        sound=null;
    }
	
    protected void load(String fileName)
    {
    	SoundResource r=new SoundResource(fileName);
    	byte count=(byte)r.data[0];
    	clips=new byte[count][];
    	for(int i=0; i<count; i++)
    	{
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

    public void play(byte sprite)
    {
    	// format 1 = tone sequence
    	if(sound==null)
    		sound=new Sound(clips[sprite], 1);
    	else
    		sound.init(clips[sprite], 1);
    	sound.setGain(255);
    	sound.play(1);
    }
    
    protected byte[][] clips;
    Sound sound;
}
