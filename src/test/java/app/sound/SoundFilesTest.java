package app.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import app.resource.SoundResource;
import com.nokia.mid.sound.Sound;
import org.junit.Test;

/** SoundResource and SoundPlayer reading their files. */
public class SoundFilesTest
{
	@Test
	public void resourceReadsUnsignedBytesAndWords()
	{
		SoundResource sound = new SoundResource("/res/sound.dat");
		assertEquals(4, sound.byteAt(0));
		// The first clip starts after the count and four offsets
		assertEquals(9, sound.wordAt(1));
		assertEquals(0x4a, sound.byteAt(10));
		assertEquals(-122, sound.data[16]);
		// The signed byte -122 reads as the unsigned 134.
		assertEquals(0x86, sound.byteAt(16));
		try
		{
			new SoundResource("/res/missing.dat");
			fail();
		}
		catch (RuntimeException e)
		{
			assertEquals("load failed", e.getMessage());
		}
	}

	@Test
	public void playerSplitsTheClipsAtTheirOffsets()
	{
		SoundPlayer player = new SoundPlayer("/res/sound.dat");
		assertEquals(4, player.clips.length);
		// The 9 header bytes plus all clips make up the whole file.
		int total = 9;
		for (int i = 0; i < player.clips.length; i++)
		{
			byte[] clip = player.clips[i];
			// Each is a whole tone sequence, from its command count to its end command
			assertEquals(2, clip[0]);
			assertEquals(0x4a, clip[1]);
			assertEquals(0, clip[clip.length - 1]);
			total += clip.length;
		}
		assertEquals(new SoundResource("/res/sound.dat").data.length, total);
		player.play((byte)0);
		Sound sound = player.sound;
		player.play((byte)3);
		// Playing another clip reuses the same Sound.
		assertSame(sound, player.sound);
	}
}
