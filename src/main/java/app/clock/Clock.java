package app.clock;

import app.tiles.SpriteSheet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a timer.
 */
public class Clock {

	/** Sprite sheet with the digit images. */
	SpriteSheet digits;
	/** Milliseconds shown on the clock. */
	public long remainingMillis;
	/** Milliseconds the clock counts up from or down from. */
	public long baseMillis;
	/** Time the clock was started, shifted forward by pauses. */
	long lastTickMillis;
	/** Whether the clock counts down. */
	boolean countingDown;
	/** Whether to use hundredths of seconds. */
	boolean showHundredths;
	/** Whether to freeze the time. */
	private boolean paused;
	/** Time when the pause started. */
	private long pauseStartMillis;
	/**
	 * Frames 0 to 9 are the digits, drawn by their value, and frame 10 is the separator. The sheet
	 * is one column of FRAME_COUNT rows.
	 */
	public final static int COLON_FRAME = 10;
	public final static int FRAME_COUNT = 11;
	public final static int DIGIT_SPACING = 3;
	/**
	 * This is the count-up clamp. 599990 ms draws as 9:59:99, the most the single minute frame can
	 * show.
	 */
	public static final long MAX_MILLIS = 599990;

	/**
	 * Clock constructor.
	 * @param initCountingDown Whether to count down from initMillis.
	 * @param initMillis Amount of milliseconds to start or count down from.
	 * @param initHundredths Whether to display hundredths of seconds.
	 */
	public Clock(boolean initCountingDown, long initMillis, boolean initHundredths) {
		// A failed load is only logged, and reset still sets the clock state.
		try {
			digits = new SpriteSheet(Image.createImage("/res/numbers.png"), 1, FRAME_COUNT, true);
		} catch (Exception e) {
			System.out.println("Failed to load numbers.png in Clock() constructor.");
		}
		reset(initCountingDown, initMillis, initHundredths);
	}

	/** 
	 * Updates the clock. 
	 */
	public void tick() {
		if(!paused) {
			// Each finished pause pushes lastTickMillis forward, so delta leaves out paused time.
			// While paused, remainingMillis keeps the last value shown.
			long delta = System.currentTimeMillis() - lastTickMillis;
			if(countingDown) {
				remainingMillis = baseMillis - delta;
			} else {
				remainingMillis = baseMillis + delta;
				if(remainingMillis > MAX_MILLIS)
					remainingMillis = MAX_MILLIS;
			}
			// Counting down stops at 0 rather than going negative.
			if(remainingMillis < 0)
				remainingMillis = 0;
		}
	}

	/**
	 * Resets the clock. Specifies a new direction (whether it's running against
	 * the clock), the # of milliseconds to start from, and whether to show
	 * hundredths.
	 * @param newCountingDown Whether to count down.
	 * @param newMillis Number of milliseconds to start from.
	 * @param newHundredths Whether to show hundredths of a second.
	 */
	public void reset(boolean newCountingDown, long newMillis, boolean newHundredths) {
		// Setting remainingMillis as well makes the start value show before the first tick.
		baseMillis = remainingMillis = newMillis;
		lastTickMillis = System.currentTimeMillis();
		countingDown = newCountingDown;
		showHundredths = newHundredths;
		// Clearing the flag here means a later setPaused(false) does not shift the new start time.
		paused = false;
	}

	/**
	 * Pauses or resumes the timer.
	 * @param newPause Whether to pause the timer.
	 */
	public void setPaused(boolean newPause) {
		if(newPause) {
			// Repeated pause requests keep the first start time, so the whole pause is subtracted.
			if(!paused) {
				// Started pause.
				pauseStartMillis = System.currentTimeMillis();
			}
		} else {
			if(paused) {
				// Stopped pause.
				long diff = System.currentTimeMillis() - pauseStartMillis;
				lastTickMillis += diff;
			}
		}
		paused = newPause;
	}

	/**
	 * Draws the timer.
	 * @param g The graphics object to draw with.
	 * @param x The X the clock will be drawn at.
	 * @param y The Y the clock will be drawn at.
	 */
	public void draw(Graphics g, int x, int y) {
		// Example: 83450 ms gives 83 s, so minutes is 1 and seconds is 23. With hundredths, 8345 %
		// 100 = 45, and the clock shows 1:23:45.
		int seconds = ((int)(remainingMillis / 1000)) % 60;
		// Minutes are not wrapped at 10, and the value is used directly as a frame index.
		int minutes = ((int)(remainingMillis / 1000) / 60);
		final int S = digits.frameWidth + DIGIT_SPACING;
		digits.drawFrame(minutes, g, x + 0 * S, y);
		digits.drawFrame(COLON_FRAME, g, x + 1 * S, y);
		digits.drawFrame(seconds / 10, g, x + 2 * S, y);
		digits.drawFrame(seconds % 10, g, x + 3 * S, y);
		if(showHundredths) {
			//hundredths
			int hundredths = ((int)(remainingMillis / 10)) % 100;
			digits.drawFrame(COLON_FRAME, g, x + 4 * S, y);
			digits.drawFrame(hundredths / 10, g, x + 5 * S, y);
			digits.drawFrame(hundredths % 10, g, x + 6 * S, y);
		}
	}

	/**
	 * There are four slots for M:SS and seven with :HH. Each slot includes DIGIT_SPACING, so the
	 * trailing gap is counted.
	 */
	public int getWidth() {
		int width = 0;
		int digitW = digits.frameWidth + DIGIT_SPACING;
		if(showHundredths)
			width = 7 * digitW; 
		else
			width = 4 * digitW; 
		return width;
	}
	
	public int getHeight() {
		return digits.frameHeight;
	}
}
