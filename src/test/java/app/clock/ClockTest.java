/*
 * Checks that Clock counts up to MAX_MILLIS, counts down to zero, leaves out paused time and draws
 * its digit frames side by side. Each test builds its own Clock and reads the public
 * remainingMillis after tick(). The emulator is started once so that images and graphics have a
 * device to work on.
 */
package app.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.ui.Phone;
import app.tiles.SpriteSheet;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClockTest
{
	@BeforeClass
	public static void device()
	{
		// Starting the MIDlet brings up MicroEmulator, which Image.createImage in the drawing test
		// needs.
		Phone.atMainMenu();
	}

	@Test
	public void countsUpToItsLimit() throws Exception
	{
		// A false first argument counts up from the given 0 ms, as the test name and the checks
		// below show.
		Clock clock = new Clock(false, 0L, true);
		Thread.sleep(30);
		clock.tick();
		// The lower bound is the 30 ms slept; the upper bound leaves room for a slow scheduler.
		assertTrue(clock.remainingMillis >= 30 && clock.remainingMillis < 1000);
		// Starting 5 ms below the limit, the 20 ms slept would pass it, so the clock has to stop
		// at MAX_MILLIS.
		clock.reset(false, Clock.MAX_MILLIS - 5, true);
		Thread.sleep(20);
		clock.tick();
		assertEquals(Clock.MAX_MILLIS, clock.remainingMillis);
	}

	@Test
	public void countsDownToZero() throws Exception
	{
		Clock clock = new Clock(true, 1000L, true);
		Thread.sleep(30);
		clock.tick();
		assertTrue(clock.remainingMillis <= 970 && clock.remainingMillis > 0);
		// Only 10 ms are left and 30 pass, so the result is clamped at 0 rather than going
		// negative.
		clock.reset(true, 10L, true);
		Thread.sleep(30);
		clock.tick();
		assertEquals(0, clock.remainingMillis);
	}

	@Test
	public void leavesOutTheTimeItIsPaused() throws Exception
	{
		Clock clock = new Clock(true, 10000L, true);
		clock.setPaused(true);
		Thread.sleep(100);
		clock.tick();
		assertEquals(10000, clock.remainingMillis);
		clock.setPaused(false);
		// A second unpause in a row must not count the 100 ms paused either, so remaining stays
		// above 9950.
		clock.setPaused(false);
		clock.tick();
		assertTrue(clock.remainingMillis > 9950);
	}

	@Test
	public void drawsItsDigitsAFrameAndASpaceApartOverItsWidth()
	{
		Clock clock = new Clock(false, 0L, true);
		// Black digits 5 pixels wide, on white
		Image digits = Image.createImage(5, 55);
		digits.getGraphics().fillRect(0, 0, 5, 55);
		// Every frame is solid black, so every digit draws as a 5 pixel black block.
		clock.digits = new SpriteSheet(digits, 1, Clock.FRAME_COUNT, true);
		Image screen = Image.createImage(clock.getWidth(), 1);
		clock.draw(screen.getGraphics(), 0, 0);
		int[] row = new int[clock.getWidth()];
		screen.getRGB(row, 0, row.length, 0, 0, row.length, 1);
		for (int x = 0; x < row.length; x++)
		{
			// Each digit takes 5 black pixels and is followed by 3 white ones. Pixels 0 to 4 are
			// black, 5 to 7 white, and 8 to 12 black again.
			assertEquals("pixel " + x, x % 8 < 5 ? 0 : 0xffffff, row[x] & 0xffffff);
		}
	}
}
