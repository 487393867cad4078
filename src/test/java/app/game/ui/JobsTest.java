/*
 * Plays the game end to end through its own menus and canvas, using Phone to select list items,
 * send commands and keys, and tick frames on the display's event thread. Private state such as
 * stateNum, clock and the record times is read by reflection through Phone.field. The tests cover
 * the splash, Practice and Time Attack records, a whole Stunt Cup and a lost one, crash recovery,
 * pausing, High Scores, Instructions, reading progress back from the "times" record store, and
 * exit. After each test the game canvas is left, so that the next start can destroy this MIDlet.
 */
package app.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.clock.Clock;
import java.util.Arrays;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test per thing the game does, played through its own screens. */
public class JobsTest
{
	/**
	 * Set to null by exitDestroysTheMidlet, so that stop does not try to leave a MIDlet that is
	 * already destroyed.
	 */
	private Phone phone;

	@After
	public void stop()
	{
		if (phone != null)
		{
			phone.leave();
		}
	}

	/**
	 * Returns the list's strings in order, so that Arrays.toString can compare a whole menu in one
	 * assert.
	 */
	static String[] items(List list)
	{
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = list.getString(i);
		}
		return items;
	}

	/**
	 * Joins the text of every item; any item that is not a StringItem throws ClassCastException.
	 */
	static String text(Form form)
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < form.size(); i++)
		{
			text.append(((StringItem)form.get(i)).getText());
		}
		return text.toString();
	}

	private int state()
	{
		// stateNum is a private field of the canvas, read by reflection and unboxed.
		return ((Integer)Phone.field(phone.canvas, "stateNum")).intValue();
	}

	private Clock clock()
	{
		return (Clock)Phone.field(phone.canvas, "clock");
	}

	@Test
	public void splashGivesWayToTheMainMenu()
	{
		// start stops the frame ticker, so the splash moves on only through phone.tick.
		phone = Phone.start();
		assertSame(phone.canvas, phone.current());
		phone.tick(60);
		assertSame(phone.canvas, phone.current());
		// After 60 ticks the canvas is still shown and after 5 more the menu is, so the splash
		// lasts 61 to 65 ticks.
		phone.tick(5);
		List menu = (List)phone.current();
		assertEquals("[Practice, Time Attack, Stunt Cup, High Scores]", Arrays.toString(items(menu)));
	}

	@Test
	public void practiceKeepsAFasterTimeAsTheRecord()
	{
		phone = Phone.atMainMenu();
		phone.select("Practice");
		assertEquals("[Course 1, Course 2]", Arrays.toString(items((List)phone.current())));
		phone.select("Course 2");
		phone.select("New Game");
		assertSame(phone.canvas, phone.current());
		// Up to 2000 ticks of hopping ride finish Course 2 with no crash, since livesUsed stays 0.
		phone.ride(true, 2000);
		assertTrue(phone.canvas.courseFinished);
		assertEquals(0, phone.canvas.livesUsed);
		// Record indexes start at 0, so index 1 is Course 2; Course 1's record stays at its
		// default.
		long record = phone.game.getStoredTime(1);
		assertTrue(record < phone.game.getDefaultTime(1));
		assertEquals(phone.game.getDefaultTime(0), phone.game.getStoredTime(0));
		assertEquals("[New Game, Instructions]", Arrays.toString(items((List)phone.current())));
	}

	@Test
	public void timeAttackCountsDownFromTheRecord() throws Exception
	{
		phone = Phone.atMainMenu();
		phone.select("Time Attack");
		phone.select("Course 1");
		phone.select("New Game");
		// The first Time Attack ride starts the clock at the course's set time.
		assertEquals(phone.game.getDefaultTime(0), clock().remainingMillis);
		phone.ride(true, 2000);
		long record = phone.game.getStoredTime(0);
		assertTrue(record < phone.game.getDefaultTime(0));

		// The next ride counts down from the new record and runs out of time
		phone.select("New Game");
		// The next ride starts the clock from the record just set.
		assertEquals(record, clock().remainingMillis);
		phone.tick(30);
		// The clock runs on real time rather than ticks, so sleeping 50 ms past the record lets a
		// single tick find it at zero.
		Thread.sleep(record + 50);
		phone.tick(1);
		assertTrue(phone.canvas.courseFinished);
		assertEquals(0, clock().remainingMillis);
		// Running out of time leaves the canvas in state 4; 30 ticks later the game is at
		// screenState 3, and the record is unchanged.
		assertEquals(4, state());
		phone.tick(30);
		assertEquals(3, phone.game.screenState);
		assertEquals(record, phone.game.getStoredTime(0));
	}

	@Test
	public void stuntCupRunsCoursesOneToEightAndAwardsACup() throws Exception
	{
		phone = Phone.atMainMenu();
		phone.select("Stunt Cup");
		phone.select("New Game");
		int course = -1;
		// Loops until screenState 6, the cup award form. Each time selectedCourse changes, the
		// clock must show that course's set time.
		while (phone.game.screenState != 6)
		{
			if (phone.game.selectedCourse != course)
			{
				course = phone.game.selectedCourse;
				assertEquals(phone.game.getDefaultTime(course), clock().remainingMillis);
			}
			// No course menu between two courses
			assertEquals(0, phone.game.screenState);
			phone.ride(true, 1);
		}
		// The last course ridden is index 7, that is Course 8.
		assertEquals(7, course);
		assertEquals(0, phone.canvas.livesUsed);
		assertEquals(6, phone.game.screenState);
		assertEquals("Gold Cup Awarded!\n\nCourses 9, 10 and 11 unlocked.", text((Form)phone.current()));
		assertEquals(11, phone.game.unlockedCourses);

		RecordStore store = RecordStore.openRecordStore("times", false);
		byte[] saved = store.enumerateRecords(null, null, false).nextRecord();
		store.closeRecordStore();
		// Byte 0 holds the 11 unlocked courses and byte 1 the best cup, 3 for Gold.
		assertEquals(11, saved[0]);
		assertEquals(3, saved[1]);

		// Back from the award form goes to the main menu, whose first item is Practice.
		phone.command("backCommand");
		assertEquals("Practice", ((List)phone.current()).getString(0));
	}

	@Test
	public void stuntCupEndsWhenTheLivesAreUsed()
	{
		phone = Phone.atMainMenu();
		phone.select("Stunt Cup");
		phone.select("New Game");
		assertEquals(4, phone.canvas.maxLives);
		// Riding without hopping runs into the first log every time
		while (!phone.canvas.courseFinished)
		{
			// One tick at a time, until the fourth crash ends the course.
			phone.ride(false, 1);
		}
		assertEquals(4, phone.canvas.livesUsed);
		// Losing every life leaves state 1, unlike the 4 of a run out of time. The game then goes
		// back to the course menu for Course 1 and unlocks nothing.
		assertEquals(1, state());
		phone.tick(30);
		assertEquals(0, phone.game.selectedCourse);
		assertEquals(3, phone.game.screenState);
		assertEquals("[New Game, Instructions]", Arrays.toString(items((List)phone.current())));
		assertEquals(2, phone.game.unlockedCourses);
	}

	@Test
	public void crashesSetTheBikeBackOnFlatGround()
	{
		phone = Phone.atMainMenu().practice("Course 1");
		// Running into the log at column 12
		while (!phone.crashing())
		{
			phone.ride(false, 1);
		}
		// scrollX as the crash begins, to measure how far the bike is set back.
		int crashX = phone.map().scrollX;
		assertEquals(1, phone.canvas.livesUsed);
		while (phone.crashing())
		{
			phone.tick(1);
		}
		// Back past the four tiles before the crash, onto the flat ground behind them
		int x = phone.map().scrollX;
		// More than 64 pixels back is past the four 16 pixel tiles; less than 160 keeps it within
		// ten tiles.
		assertTrue(x + " after a crash at " + crashX, x < crashX - 64 && x > crashX - 160);
		assertEquals(1, phone.map().tileType);
		// The bike rests on the surface the map probed, offset by levelMetadata byte 4.
		assertEquals(phone.midlet.levelMetadata.data[4] + phone.map().probeY, phone.bike().aY);

		// Accelerating on the log: ride slowly onto it with a hop
		while (phone.map().scrollX < 12 * 16 - 14)
		{
			phone.tick(1);
		}
		phone.key('1');
		while (phone.bike().aAirborne)
		{
			phone.tick(1);
		}
		// Tile type 5 is the log the bike landed on; pressing key 2 there crashes it and costs a
		// second life.
		assertEquals(5, phone.map().tileType);
		assertFalse(phone.crashing());
		phone.onDisplay(() -> phone.canvas.keyPressed('2'));
		assertTrue(phone.crashing());
		assertEquals(2, phone.canvas.livesUsed);

		// Paused while crashing, a new game answers key 2 at once
		phone.key('0');
		phone.select("New Game");
		int speed = phone.bike().aSpeed;
		phone.onDisplay(() -> phone.canvas.keyPressed('2'));
		assertTrue(phone.bike().aSpeed > speed);
	}

	@Test
	public void pauseOpensTheCourseMenuAndContinueGoesOn()
	{
		phone = Phone.atMainMenu().practice("Course 1");
		// Both key codes must pause the game and open the course menu with Continue.
		int[] keys = {'0', -6};
		for (int i = 0; i < keys.length; i++)
		{
			phone.ride(true, 40);
			int x = phone.map().scrollX;
			phone.key(keys[i]);
			assertEquals("[Continue, New Game, Instructions]", Arrays.toString(items((List)phone.current())));
			assertTrue(phone.game.paused);
			phone.select("Continue");
			assertSame(phone.canvas, phone.current());
			phone.tick(1);
			// One tick after Continue the map has scrolled on, so the game goes on from where it
			// was paused.
			assertTrue(phone.map().scrollX > x);
		}
	}

	@Test
	public void highScoresListTheBestCupAndTimes() throws Exception
	{
		phone = Phone.atMainMenu();
		phone.select("High Scores");
		// A new record store lists only the two open courses, at their set times of 30 and 35
		// seconds.
		assertEquals("Course 1\n      00:30'00\nCourse 2\n      00:35'00\n", text((Form)phone.current()));
		phone.command("backCommand");

		// A Silver cup unlocks ten courses; a record of 1:01.23 on course 10
		phone.onDisplay(() ->
		{
			phone.canvas.livesUsed = 1;
			phone.game.screenState = 6;
			// With 1 life used, screenState 6 awards Silver and opens up to Course 10. Course 10
			// is then given a 61234 ms record, and screenState 1 brings back the main menu.
			phone.game.showMenu();
			phone.game.selectedCourse = 9;
			phone.game.finishCourse(61234);
			phone.game.screenState = 1;
			phone.game.showMenu();
		});
		phone.select("High Scores");
		String scores = text((Form)phone.current());
		// The Best Cup lines appear only once a cup has been won, and they come first.
		assertTrue(scores, scores.startsWith("Best Cup:\n    Silver\n\nCourse 1\n      00:30'00\n"));
		// 61234 ms shows as 01:01'23; the last millisecond digit is dropped.
		assertTrue(scores, scores.endsWith("Course 10\n      01:01'23\n"));
	}

	@Test
	public void instructionsShowTheHelpAndBackReturnsToTheCourseMenu()
	{
		phone = Phone.atMainMenu();
		phone.select("Practice");
		phone.select("Course 1");
		phone.select("Instructions");
		String help = text((Form)phone.current());
		assertTrue(help, help.startsWith("2 - Accelerate \n5 - Brake \n3 or 1 - Bunny hop"));
		phone.command("backCommand");
		// Back from the help returns to screenState 3 and its course menu.
		assertEquals(3, phone.game.screenState);
		assertEquals("[New Game, Instructions]", Arrays.toString(items((List)phone.current())));
	}

	@Test
	public void progressIsReadBackFromTheRecordStore()
	{
		phone = Phone.atMainMenu().practice("Course 1");
		phone.ride(true, 2000);
		phone.onDisplay(() ->
		{
			// Finishing the cup with 3 lives used gives Bronze, which opens Course 9.
			phone.canvas.livesUsed = 3;
			phone.game.screenState = 6;
			phone.game.showMenu();
		});

		// A second controller reads the same record store; its ticker is stopped so it does not
		// run alongside.
		GameController again = new GameController(phone.midlet);
		again.gameCanvas.stopFrameTicker();
		assertEquals(9, again.unlockedCourses);
		assertEquals(1, again.bestCup);
		// Times are stored in hundredths, so Course 1's record is compared in tens of
		// milliseconds; Course 2's untouched default matches exactly.
		assertEquals(phone.game.getStoredTime(0) / 10, again.getStoredTime(0) / 10);
		assertEquals(phone.game.getStoredTime(1), again.getStoredTime(1));
		assertTrue(again.soundEnabled);
		assertEquals(100, again.lightLevel);
	}

	@Test
	public void exitDestroysTheMidlet()
	{
		phone = Phone.atMainMenu();
		phone.command("exitCommand");
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
		assertNull(Phone.field(phone.midlet, "game"));
		// Exit clears the game and the frame ticker; phone is set to null so stop skips leave.
		assertNull(Phone.field(phone.canvas, "frameTicker"));
		phone = null;
	}
}
