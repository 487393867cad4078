/*
 * Checks GameController's course data, saved records and cup awards, and GameCanvas's lives and
 * riding rules. Each test starts a new MIDlet at the main menu and leaves the canvas afterwards.
 * Rule checks that need the display thread run through Phone.onDisplay. The riding checks drive
 * Course 1 with Phone.ride and read the bike and map state by reflection.
 */
package app.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** GameController's course data, records and cups, and GameCanvas's riding rules. */
public class RulesTest
{
	private Phone phone;

	@Before
	public void start()
	{
		phone = Phone.atMainMenu();
	}

	@After
	public void stop()
	{
		phone.leave();
	}

	@Test
	public void courseOffsetsWalkTheWholeFile()
	{
		GameController game = phone.game;
		assertEquals(11, game.getCourseCount());
		// Course data begins at byte 1. Each course takes 6 + rows × length bytes: minutes,
		// seconds, four header bytes, then its tiles.
		int end = 1;
		for (int i = 0; i < game.getCourseCount(); i++)
		{
			game.selectedCourse = i;
			byte[][] frames = game.getCourseData();
			// For example, 0 minutes and 30 seconds give (0 × 60 + 30) × 1000 = 30000 ms.
			assertEquals((game.levelData.data[end] * 60 + game.levelData.data[end + 1]) * 1000, game.getDefaultTime(i));
			for (int j = 0; j < 4; j++)
			{
				assertEquals(game.levelData.data[end + 2 + j], frames[0][j]);
			}
			assertEquals(game.getRowCount(i), frames.length - 1);
			assertEquals(game.getRowLength(i), frames[1].length);
			end += 6 + game.getRowLength(i) * game.getRowCount(i);
			// The block's last byte must be the last tile of the last row.
			assertEquals(game.levelData.data[end - 1], frames[frames.length - 1][frames[1].length - 1]);
		}
		// The walk has to end exactly at the end of the data.
		assertEquals(game.levelData.data.length, end);
	}

	@Test
	public void timesAreSavedInHundredthsAndReadBack() throws Exception
	{
		phone.onDisplay(() ->
		{
			phone.game.selectedCourse = 10;
			phone.game.finishCourse(61234);
		});
		GameController again = new GameController(phone.midlet);
		again.gameCanvas.stopFrameTicker();
		// 61234 ms is saved as 6123 hundredths and read back as 61230.
		assertEquals(61230, again.getStoredTime(10));
		// Finishing a course unlocks nothing, and an unridden course reads as its set time.
		assertEquals(2, again.unlockedCourses);
		assertEquals(30000, again.getStoredTime(0));

		// The cup plays against the set time, the other modes against the record
		again.selectedCourse = 10;
		again.gameMode = GameConstants.MODE_CUP;
		assertEquals(80000, again.getCurrentBestTime());
		again.gameMode = GameConstants.MODE_TIME_ATTACK;
		assertEquals(61230, again.getCurrentBestTime());

		// No unlocked course reads as one
		RecordStore.deleteRecordStore("times");
		RecordStore store = RecordStore.openRecordStore("times", true);
		// The record holds 4 leading bytes and 3 per course, all zero except the middle of course
		// 3's bytes. That byte's 2 reads back as 2000 ms, and the zeros give sound off, light 0
		// and one unlocked course.
		byte[] record = new byte[4 + 3 * 11];
		record[11] = 2;
		store.addRecord(record, 0, record.length);
		store.closeRecordStore();
		again = new GameController(phone.midlet);
		again.gameCanvas.stopFrameTicker();
		assertEquals(1, again.unlockedCourses);
		assertFalse(again.soundEnabled);
		assertEquals(0, again.lightLevel);
		assertEquals(2000, again.getStoredTime(2));
	}

	/**
	 * Awards a cup for the given lives used and unlocked count, and returns the text of the award
	 * form.
	 */
	private String cup(final int livesUsed, final int unlocked)
	{
		phone.onDisplay(() ->
		{
			phone.canvas.livesUsed = livesUsed;
			phone.game.unlockedCourses = unlocked;
			phone.game.screenState = 6;
			phone.game.showMenu();
		});
		return JobsTest.text((Form)phone.current());
	}

	@Test
	public void cupsGoByTheLivesUsedAndUnlockTheCoursesNotYetOpen()
	{
		// Gold needs 0 lives used, Silver 1 or 2, Bronze 3 or 4. A cup opens courses up to 9, 10
		// or 11, and bestCup keeps the best: a later Bronze leaves Silver's 2.
		assertEquals("Bronze Cup Awarded!\n\nCourse 9 unlocked.", cup(4, 8));
		assertEquals(1, phone.game.bestCup);
		assertEquals(9, phone.game.unlockedCourses);
		assertEquals("Silver Cup Awarded!\n\nCourse 10 unlocked.", cup(2, 9));
		assertEquals("Bronze Cup Awarded!\n\n", cup(3, 10));
		assertEquals(2, phone.game.bestCup);
		assertEquals(10, phone.game.unlockedCourses);
		assertEquals("Gold Cup Awarded!\n\nCourse 11 unlocked.", cup(0, 10));
		assertEquals("Silver Cup Awarded!\n\nCourses 9 and 10 unlocked.", cup(1, 8));
		assertEquals(3, phone.game.bestCup);
		assertEquals("Gold Cup Awarded!\n\nCourses 10 and 11 unlocked.", cup(0, 9));
	}

	@Test
	public void aCupCourseGivesALifeBackOnlyWhenFewAreLeft()
	{
		phone.canvas.resetLives();
		phone.canvas.livesUsed = 3;
		phone.canvas.loseLife();
		// With 3 lives used one is given back, leaving 2; at 2 used, nothing is given.
		assertEquals(2, phone.canvas.livesUsed);
		phone.canvas.loseLife();
		assertEquals(2, phone.canvas.livesUsed);
	}

	/**
	 * Starts Course 1 in Practice and hops along until scrollX reaches toX.
	 */
	private void rideCourseOne(int toX)
	{
		phone.practice("Course 1");
		while (phone.map().scrollX < toX)
		{
			phone.ride(true, 1);
		}
	}

	private void hopTilted(boolean liftingTheFront)
	{
		phone.key('1');
		// Air frame 15 tilts the bike nose down. Pressing 3 on each tick while airborne lifts the
		// front back to frame 11 or below.
		phone.bike().aAirFrame = 15;
		while (phone.bike().aAirborne)
		{
			if (liftingTheFront)
			{
				phone.key('3');
			}
			phone.tick(1);
		}
	}

	@Test
	public void landingNoseDownCrashesUnlessTheFrontIsLifted()
	{
		rideCourseOne(60);
		hopTilted(true);
		assertFalse(phone.crashing());
		assertTrue(phone.bike().aAirFrame <= 11);
		hopTilted(false);
		assertTrue(phone.crashing());
		assertEquals(1, phone.canvas.livesUsed);
		// The crashed frame has no wheel above the ground
		assertEquals(0, phone.bike().getWheelHeight(0));
		assertEquals(0, phone.bike().getWheelHeight(1));
	}

	@Test
	public void mudSlowsTheBikeToItsLeastSpeed()
	{
		// Mud lies past the downhill, at columns 37 and 38
		rideCourseOne(37 * 16 + 2);
		while (phone.map().tileType != 9 || phone.bike().aAirborne)
		{
			phone.ride(true, 1);
		}
		phone.tick(1);
		assertEquals(9, phone.map().tileType);
		assertEquals(phone.bike().aSpeedMin, phone.bike().aSpeed);
		assertEquals(0, phone.canvas.livesUsed);
	}
}
