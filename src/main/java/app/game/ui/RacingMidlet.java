package app.game.ui;

import app.resource.SoundResource;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RacingMidlet extends MIDlet
{
	// Main game logic class
	private GameController game;
	public SoundResource levelMetadata;

	// Platform definitions
	public static final int MOBILE_6310i = 0;
	/**
	 * Platform codes are compared in GameController and Motorbike. The default is used when no
	 * model prefix matches.
	 */
	public static final int MOBILE_DEFAULT = 4;
	public static final int MOBILE_3410 = 2;

	// One of the supported platforms
	public static int platform = MOBILE_DEFAULT;

	public RacingMidlet()
	{
		// Load metadata file
		levelMetadata = new SoundResource("/res/metadata_mono.dat");

		// Detect platform by looking at the system properties
		try
		{
			// A missing property returns null; the exception is caught and the default platform is
			// kept.
			String platformName = System.getProperty("microedition.platform");
			if (platformName.startsWith("Nokia6310i"))
			{
				platform = MOBILE_6310i;
			}
			else if (platformName.startsWith("Nokia3410"))
			{
				platform = MOBILE_3410;
			}
		}
		catch(Exception e)
		{
		}

		// Setup and initialise the game code
		game = new GameController(this);
	}

	public void startApp()
	{
	}

	public void pauseApp()
	{
		// Forward call to paused method
		game.pauseGame();
		// The game is moved to the menu before the system is told the app is paused.
		notifyPaused();
	}

	public void destroyApp(boolean unconditional)
	{
		// Properly shut down the game
		game.gameCanvas.stopFrameTicker();

		// Detach so that the garbage collector cleans up resources correctly
		Display.getDisplay(this).setCurrent(null);
		game = null;
		levelMetadata = null;
		System.gc();

		notifyDestroyed();
	}

	// Debug log
	public static void log(String s)
	{
	}
}
