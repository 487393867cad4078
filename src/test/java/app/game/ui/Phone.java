package app.game.ui;

import app.tiles.TileMap;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator with no window (and a new, empty record
 * store) and plays it through its own screens. The game is ticked here rather
 * than by its timer, so a ride takes no real time.
 */
public class Phone
{
	public RacingMidlet midlet;
	public GameController game;
	public GameCanvas canvas;

	public static Phone start()
	{
		// The system class loader makes the MIDlet's classes the test's own, so the cast below
		// works.
		Headless.main(new String[] {"--appclassloader", "system", RacingMidlet.class.getName()});
		Phone phone = new Phone();
		phone.midlet = (RacingMidlet)MIDletBridge.getCurrentMIDlet();
		phone.game = (GameController)field(phone.midlet, "game");
		phone.canvas = phone.game.gameCanvas;
		// From here on only tick() runs frames.
		phone.canvas.stopFrameTicker();
		return phone;
	}

	/** Starts the MIDlet and ticks it past its splash to the main menu. */
	public static Phone atMainMenu()
	{
		Phone phone = start();
		while (!(phone.current() instanceof List))
		{
			phone.tick(1);
		}
		return phone;
	}

	/** From the main menu, starts a new Practice game on the course. */
	public Phone practice(String course)
	{
		select("Practice");
		select(course);
		select("New Game");
		return this;
	}

	public static Object field(Object owner, String name)
	{
		// getDeclaredField sees only one class's own fields, so each superclass is searched in
		// turn.
		for (Class c = owner.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			}
			catch (NoSuchFieldException e)
			{
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
		}
		// No class in the chain declares the field.
		throw new IllegalArgumentException(name);
	}

	/**
	 * Runs the action on the display's event thread, as the phone runs key
	 * and command events, and waits for it and for the events it queued.
	 */
	public void onDisplay(final Runnable action)
	{
		// Failures are carried back and rethrown on the test thread.
		final Throwable[] failure = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(new Runnable()
		{
			public void run()
			{
				try
				{
					action.run();
				}
				catch (Throwable e)
				{
					failure[0] = e;
				}
				// Counted down even after a failure, so await() never waits out its timeout for
				// that.
				done.countDown();
			}
		});
		try
		{
			if (!done.await(10, TimeUnit.SECONDS))
			{
				throw new AssertionError("the display's event thread is stuck");
			}
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
		if (failure[0] instanceof RuntimeException)
		{
			throw (RuntimeException)failure[0];
		}
		if (failure[0] != null)
		{
			// Checked exceptions and errors are wrapped, so the test fails rather than hangs.
			throw new AssertionError(failure[0]);
		}
	}

	/** The screen shown once the display's pending changes are done. */
	public Displayable current()
	{
		// Showing a screen hides the last one, which can show another
		for (int i = 0; i < 3; i++)
		{
			onDisplay(() -> { });
		}
		// Three rounds allow for a chain of two screen changes.
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Leaves any game canvas, so that the next start destroys this MIDlet from
	 * a screen whose hiding does not pause the game.
	 */
	public void leave()
	{
		if (current() instanceof GameCanvas)
		{
			onDisplay(() -> Display.getDisplay(midlet).setCurrent(new Form("")));
			current();
		}
	}

	/** Picks the item of the current list that reads so. */
	public void select(String item)
	{
		final List list = (List)current();
		for (int i = 0; i < list.size(); i++)
		{
			if (list.getString(i).equals(item))
			{
				// Selects the item and then sends SELECT_COMMAND, as the phone does on a pick.
				list.setSelectedIndex(i, true);
				onDisplay(() -> game.commandAction(List.SELECT_COMMAND, list));
				return;
			}
		}
		throw new AssertionError(item + " is not in the list");
	}

	public void command(String name)
	{
		final Displayable screen = current();
		// The command is looked up by the controller's field name, so a renamed field fails here.
		onDisplay(() -> game.commandAction((Command)field(game, name), screen));
	}

	public void key(int keyCode)
	{
		onDisplay(() ->
		{
			canvas.keyPressed(keyCode);
			canvas.keyReleased(keyCode);
		});
	}

	public void tick(int count)
	{
		for (int i = 0; i < count; i++)
		{
			onDisplay(() ->
			{
				// A course start sets the game's own timer going again
				canvas.stopFrameTicker();
				canvas.run();
			});
		}
	}

	public TileMap map()
	{
		return (TileMap)field(canvas, "tilemap");
	}

	public Motorbike bike()
	{
		return (Motorbike)field(canvas, "biker");
	}

	public boolean crashing()
	{
		// Bike state 5 is the crash itself; scrollingBack is the set-back after it.
		return bike().aState == 5 || ((Boolean)field(canvas, "scrollingBack")).booleanValue();
	}

	/**
	 * Rides until the course ends and the game leaves it (screenState is no
	 * longer 0), keeping the speed up and, if hopping, hopping over what lies
	 * on the ground ahead.
	 */
	public void ride(boolean hopping, int maxTicks)
	{
		// maxTicks only bounds the loop; it ends early once the game leaves the course.
		for (int i = 0; i < maxTicks && game.screenState == 0; i++)
		{
			Motorbike bike = bike();
			TileMap map = map();
			if (!bike.aAirborne && !crashing())
			{
				// Looks one frame width ahead, 4 px above the ground level. The low seven bits
				// give the sprite type, and types 2, 5, 6 and 8 are hopped over.
				int ahead = map.hitTestAt(map.scrollX + bike.aFrameW, bike.aY - midlet.levelMetadata.data[4] - 4, true, false) & 0x7f;
				if (hopping && (ahead == 2 || ahead == 5 || ahead == 6 || ahead == 8))
				{
					key('1');
				}
				else if (map.tileType != 5 && bike.aSpeed < 30)
				{
					// Pressed and never released, so the throttle stays held.
					onDisplay(() -> canvas.keyPressed('2'));
				}
			}
			tick(1);
		}
	}
}
