/*
 * Loads a classpath resource whose first two bytes give a big-endian payload length and whose
 * third byte must equal FORMAT_MARKER; only then are that many bytes kept in data, otherwise data
 * stays null.
 */
package app.resource;

import java.io.InputStream;

public class SoundResource
{
	public static final int FORMAT_MARKER=1;

	public SoundResource(String name)
	{
		this.path=name;
		load(path);
	}
	public byte[] data;
	private String path;
	
	public int byteAt(int index)
	{
		int b=data[index];
		// Maps the signed byte to 0..255, so -1 reads as 255.
		return (b<0)? 256+b : b;
	}

	public int wordAt(int index)
	{
		return 256*byteAt(index)+byteAt(index+1);
	}
	
	private void load(String path)
	{
		InputStream is;

		try
		{
			is = this.getClass().getResourceAsStream(this.path);
			int size=(is.read() << 8) + is.read();
			int marker = is.read();
			if(marker==FORMAT_MARKER)
			{
				data = new byte[size];
				for (int i = 0; i < size; i++) 
				{
					int b=is.read();
					data[i] = (byte)b ;
				}
			}
			is.close();
		}
		catch (Exception e)
		{
			throw new RuntimeException("load failed");
		}
	}
}
