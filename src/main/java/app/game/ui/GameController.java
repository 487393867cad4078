package app.game.ui;

import app.resource.SoundResource;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

// GameController class
// Handles menu flow between screens, loads and saves game data, tracks times etc.
public class GameController implements CommandListener
{
	// Available game modes
	public int gameMode;			// Selected mode (Practice, Time attack, Cup)
	public boolean soundEnabled;
	/**
	 * Saved as a single flag byte that is 1 only when the level is exactly 100, and scaled by 100
	 * on load.
	 */
	public int lightLevel;			// Backlight level, 0 or 100

	// Cup mode variables
	public byte bestCup;			// Best cup position - 0 = none, 1 = bronze, 2 = silver, 3 = gold
	/**
	 * Defaults to 2 without saved data. Only unlocked courses appear in the course list, so a list
	 * index equals a course index.
	 */
	public int unlockedCourses;		// Number of unlocked courses
	public boolean hasSavedTimes;
	public int selectedCourse;		// Current course
	/**
	 * 0 in game, 1 main menu, 2 course list, 3 course actions, 4 high scores, 5 instructions, 6
	 * cup result.
	 */
	public int screenState;			// Current screen
	private List courseList;		// Current menu list

	/**
	 * Milliseconds. Starts at each course's set time, so only a faster finish is recorded.
	 */
	private long[] bestTimes;		// Best (record) times for every course
	private int[] trackOffsets;		// Track data offsets
	public boolean paused;

	private Command okCommand, backCommand, exitCommand;
	protected boolean firstRun;

	public RacingMidlet midlet;
	public GameCanvas gameCanvas;
	SoundResource levelData;

	public GameController(RacingMidlet midlet)
	{
		this.midlet = midlet;
		this.gameCanvas = new GameCanvas(midlet, this);
		// levelData must be loaded before the two calls below. computeTrackOffsets must run before
		// loadTimes because getDefaultTime reads trackOffsets.
		this.levelData = new SoundResource("/res/levels.dat");

		// Compute track offsets
		computeTrackOffsets();

		// Load high scores
		loadTimes();

		// Create generic commands
		okCommand = new Command("OK", Command.OK, 0);
		backCommand = new Command("Back", Command.BACK, 0);
		exitCommand = new Command("Exit", Command.EXIT, 0);

		// Prepare and show menu
		firstRun = true;
		screenState = 1;
		courseList = null;

		gameCanvas.startFrameTicker();
		showGameCanvas();
	}

	// Compute track offsets
	protected void computeTrackOffsets()
	{
		// Read first byte (number of courses)
		int bpos = 0;
		// Track layout: 2 bytes set time (minutes, seconds), 2 bytes width and 2 bytes height as
		// hundreds and units, then width*height tile bytes row by row. Bytes are signed, so a
		// course count above 127 reads as negative and the array allocation throws.
		byte numLevels = levelData.data[bpos++];
		trackOffsets = new int[numLevels];

		// Read track information
		for (int i = 0; i < numLevels; i++)
		{
			// Set current offset to this track
			trackOffsets[i] = bpos;

			// Read level width and height (two decimal digit pairs each)
			bpos += 2;
			// Operands are evaluated left to right, so the hundreds byte is read first. For
			// example, bytes 1 and 20 give a width of 120.
			int tW = levelData.data[bpos++]*100 + levelData.data[bpos++];
			int tH = levelData.data[bpos++]*100 + levelData.data[bpos++];

			// Skip tile data
			bpos += (tW * tH);
		}
	}

	// Return course width
	public int getRowLength(int index)
	{
		// +2 skips the set-time bytes.
		int offset = trackOffsets[index] + 2;
		return levelData.data[offset++]*100 + levelData.data[offset++];
	}

	// Return course height
	public int getRowCount(int index)
	{
		int offset = trackOffsets[index] + 4;
		return levelData.data[offset++]*100 + levelData.data[offset++];
	}

	// Return number of available courses
	public int getCourseCount()
	{
		return levelData.data[0];
	}

	// Return number of unlocked courses
	public int getUnlockedCount()
	{
		return unlockedCourses;
	}

	// Return the time to beat for a level
	public long getBestTime(int index)
	{
		// The cup mode uses the course's set time
		switch(this.gameMode)
		{
		case GameConstants.MODE_CUP:
			return getDefaultTime(index);
		default:
			return getStoredTime(index);
		}
	}

	// Return the time to beat for the current level
	public long getCurrentBestTime()
	{
		return getBestTime(selectedCourse);
	}

	// Get the default (set) time for a level
	public long getDefaultTime(int index)
	{
		// Example: bytes 1 and 30 give (60 + 30) * 1000 = 90000 ms.
		int offset = trackOffsets[index] + 0;
		return (levelData.data[offset]*60 + levelData.data[offset + 1])*1000;
	}

	// Return the saved time
	public long getStoredTime(int index)
	{
		return bestTimes[index];
	}

	// Return the current course data
	public byte[][] getCourseData()
	{
		int width = getRowLength(selectedCourse);
		int height = getRowCount(selectedCourse);
		// Starting at +2 skips the set time. Row 0 takes the width and height bytes, which leaves
		// tilePos on the first tile byte at +6.
		int tilePos = trackOffsets[selectedCourse] + 2;

		// First row holds the four size bytes
		byte[][] courseData = new byte[height + 1][];
		courseData[0] = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			courseData[0][i] = levelData.data[tilePos++];
		}

		// Remaining rows hold the tile data
		for (int i = 1; i <= height; i++)
		{
			courseData[i] = new byte[width];
			for (int j = 0; j < width; j++)
			{
				courseData[i][j] = levelData.data[tilePos++];
			}
		}

		return courseData;
	}

	// Save the track's best time if it was set and update the
	// access to further tracks in cup mode
	public void finishCourse(long time)
	{
		boolean save = false;
		// -1 means no time was set. Only a strictly lower time replaces the record.
		if((time != -1) && (time < bestTimes[selectedCourse]))
		{
			bestTimes[selectedCourse] = time;
			save = true;
		}

		// Update game progress for cup mode
		if((gameMode == GameConstants.MODE_CUP) && (selectedCourse < 7) && (gameCanvas.livesUsed < gameCanvas.maxLives) && (time > 0))
		{
			// Only finishing the newest unlocked course unlocks another, so replaying earlier
			// courses unlocks nothing.
			if (selectedCourse == (unlockedCourses - 1))
			{
				unlockedCourses++;
			}
			save = true;
		}

		if (save)
		{
			// Save record times
			saveTimes();
		}

		// Finish course
		firstRun = true;
		stopCourse();

		// Cup mode continues while lives remain
		if ((gameMode == GameConstants.MODE_CUP) && (gameCanvas.livesUsed < gameCanvas.maxLives))
		{
			if(selectedCourse < 7)
			{
				// Check if course was completed
				if (time > 0)
				{
					// Play next track
					selectedCourse++;
					gameCanvas.loseLife();
				}

				// Start new course
				startCourse();
			}
			else
			{
				if (time > 0)
				{
					// Last cup course completed: show the cup result screen.
					screenState = 6;
					showMenu();
				}
				else
				{
					// Replay the last course if it wasn't completed
					startCourse();
				}
			}
		}
		else
		{
			// Outside the cup, or with no lives left, return to the course action menu.
			screenState = 3;
			showMenu();
		}
	}

	// Load records from storage
	private void loadTimes()
	{
		// Read the number of available courses
		byte levelCount = levelData.data[0];

		// Allocate space and set default times
		this.bestTimes = new long[levelCount];

		// Set default values (for when no data exists in record store)
		this.unlockedCourses = 2;
		this.bestCup = 0;
		this.soundEnabled = true;
		this.lightLevel = 100;

		for (int i = 0; i < levelCount; i++)
		{
			bestTimes[i] = getDefaultTime(i);
		}

		// Load saved data (amount of unlocked tracks and previous record times)
		try
		{
			// Defaults above stay for any field not yet read when this throws, for example when no
			// store exists or the record is short.
			RecordStore records = RecordStore.openRecordStore("times", false);
			byte[] tempData = records.enumerateRecords(null, null, false).nextRecord();
			records.closeRecordStore();

			// Copy data
			int index = 0;
			this.unlockedCourses = tempData[index++];
			// Clamped so the course list always has at least one entry.
			if (this.unlockedCourses <= 0)
			{
				this.unlockedCourses = 1;
			}
			this.bestCup = tempData[index++];
			this.soundEnabled = tempData[index++] != 0;
			this.lightLevel = tempData[index++]*100;
			for (int i = 0; i < levelCount; i++)
			{
				// MM:SS'ss
				bestTimes[i] = tempData[index++]*1000*60;
				bestTimes[i] += tempData[index++]*1000;
				bestTimes[i] += tempData[index++]*10;
			}
		}
		catch(Exception e)
		{
		}
	}

	// Save game data
	private void saveTimes()
	{
		// Delete old scores
		try
		{
			// The store is recreated so it holds a single record, which loadTimes reads as the
			// first one. If the write below fails after this delete, the next load uses defaults.
			RecordStore.deleteRecordStore("times");
		}
		catch(Exception e)
		{
		}

		// Save number of unlocked tracks and the recorded times
		try
		{
			byte levelCount = levelData.data[0];
			RecordStore records = RecordStore.openRecordStore("times", true);

			// 4 bytes for settings, 3 bytes per course time
			byte[] data = new byte[levelCount*3 + 4];

			// Copy data
			int index = 0;
			data[index++] = (byte)unlockedCourses;
			data[index++] = bestCup;
			data[index++] = (byte)(soundEnabled?1:0);
			data[index++] = (byte)((lightLevel == 100)?1:0);
			for (int i = 0; i < levelCount; i++)
			{
				// MM:SS'ss
				data[index++] = (byte)(bestTimes[i]/1000/60);
				data[index++] = (byte)((bestTimes[i]/1000)%60);
				data[index++] = (byte)((bestTimes[i]/10)%100);
			}

			records.addRecord(data, 0, index);
			records.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}

	// Display the menu
	public void showMenu()
	{
		// Clear resources before showing menu
		courseList = null;
		// Drops the old list before building the next screen.
		System.gc();

		String bullet, caption;

		// Select the line separator
		if (RacingMidlet.platform == RacingMidlet.MOBILE_6310i)
		{
			// The 6310i gets CRLF separators in menu text; other platforms get plain LF.
			bullet = "\r\n";
		}
		else
		{
			bullet = "\n";
		}

		switch(screenState)
		{
		case 1:
			// Display menu
			courseList = new List("", List.IMPLICIT);
			courseList.append("Practice", null);
			courseList.append("Time Attack", null);
			courseList.append("Stunt Cup", null);
			courseList.append("High Scores", null);
			courseList.addCommand(exitCommand);
			break;
		case 2:
			// Display list of available courses
			courseList = new List("Select Course", List.IMPLICIT);
			for (int i = 0, cnt = getUnlockedCount(); i < cnt; i++)
			{
				courseList.append("Course " + (i + 1), null);
			}
			courseList.addCommand(backCommand);
			break;
		case 3:
			// Display list of available actions
			courseList = new List("", List.IMPLICIT);
			// Continue is offered only after a course has run. commandAction shifts the index to
			// match.
			if (!firstRun)
			{
				courseList.append("Continue", null);
			}
			courseList.append("New Game", null);
			courseList.append("Instructions", null);
			courseList.addCommand(backCommand);
			break;
		case 4:
			// Display saved scores
			Form scoreForm = new Form("High Scores");

			// Level scores
			StringBuffer scores = new StringBuffer();

			// Show cup position
			if(bestCup != 0)
			{
				scores.append("Best Cup:").append(bullet);
				scores.append("    ");
				switch(bestCup)
				{
				case 1:
					scores.append("Bronze");
					break;
				case 2:
					scores.append("Silver");
					break;
				case 3:
					scores.append("Gold");
					break;
				}
				scores.append(bullet);
				scores.append(bullet);
				scoreForm.append(scores.toString());
			}

			// Show best times
			for (int i = 0, cnt = getUnlockedCount(); i < cnt; i++)
			{
				// The buffer is reused. The cup text was already added to the form.
				scores.setLength(0);
				scores.append("Course").append(" ").append(i + 1);
				scores.append(bullet);
				scores.append("      ");
				int num = (int)(bestTimes[i]/1000/60);
				scores.append(num/10).append(num%10);
				scores.append(":");
				num = (int)((bestTimes[i]/1000)%60);
				scores.append(num/10).append(num%10);
				scores.append("'");
				num = (int)((bestTimes[i]/10)%100);
				scores.append(num/10).append(num%10);
				scores.append(bullet);

				scoreForm.append(scores.toString());
			}

			scoreForm.addCommand(backCommand);
			Display.getDisplay(midlet).setCurrent(scoreForm);
			scoreForm.setCommandListener(this);
			break;
		case 5:
			// Display help
			Form helpForm = new Form("");
			if (RacingMidlet.platform != RacingMidlet.MOBILE_6310i)
			{
				caption = "2 - Accelerate\r\n5 - Brake\r\n3 or 1 - Bunny hop/lift front wheel in the air\r\nDon't accelerate on logs and always land on two wheels or your back wheel to avoid losing your balance. \r\nCup Mode - Beat the set time on each course to advance to the next. You have four lives.\r\nPractice - Attempt to set a new record for a course. You have infinite lives.\r\nTime Attack Mode - Attempt to beat your best time for a course. You have infinite lives.\r\n";
				// Replace CR with spaces on platforms that use plain line feeds
				caption = caption.replace('\r', ' ');
			}
			else
			{
				caption = "2 - Accelerate\r\n5 - Brake\r\n3 or 1 - Bunny hop/lift front wheel in the air\r\nDon't accelerate on logs and always land on two wheels or your back wheel to avoid losing your balance. \r\nCup Mode - Beat the set time on each course to advance to the next. You have four lives.\r\nPractice - Attempt to set a new record for a course. You have infinite lives.\r\nTime Attack Mode - Attempt to beat your best time for a course. You have infinite lives.\r\n";
			}
			helpForm.append(caption);
			helpForm.addCommand(backCommand);
			Display.getDisplay(midlet).setCurrent(helpForm);
			helpForm.setCommandListener(this);
			break;
		case 6:
			// Check which (if any) cup was won based on the number of lives used
			boolean modified = false;
			Form creditsForm = new Form("");
			caption = null;
			String newOptions = null;
			// 0 lives used earns Gold, 1–2 Silver, 3–4 Bronze. The best cup and the unlock count
			// are only ever raised, never lowered.
			switch(gameCanvas.livesUsed)
			{
				// Gold Cup
				case 0:
					if (bestCup != 3)
					{
						modified = true;
						bestCup = 3;
					}
					caption = "Gold Cup Awarded!";
					// Bonus tracks
					if (unlockedCourses < 11)
					{
						modified = true;
						switch(unlockedCourses)
						{
							case 9:
								newOptions = "Courses 10 and 11 unlocked.";
								break;
							case 10:
								newOptions = "Course 11 unlocked.";
								break;
							default:
								newOptions = "Courses 9, 10 and 11 unlocked.";
								break;
						}
						unlockedCourses = 11;
					}
					break;
				// Silver Cup
				case 1:
				case 2:
					if ((bestCup != 3) && (bestCup != 2))
					{
						modified = true;
						bestCup = 2;
					}
					caption = "Silver Cup Awarded!";
					// Bonus tracks
					if (unlockedCourses < 10)
					{
						modified = true;
						switch(unlockedCourses)
						{
							case 9:
								newOptions = "Course 10 unlocked.";
								break;
							default:
								newOptions = "Courses 9 and 10 unlocked.";
								break;
						}
						unlockedCourses = 10;
					}
					break;
				// Bronze Cup
				case 3:
				case 4:
					if (bestCup == 0)
					{
						modified = true;
						bestCup = 1;
					}
					caption = "Bronze Cup Awarded!";
					if (unlockedCourses < 9)
					{
						modified = true;
						switch(unlockedCourses)
						{
							default:
								newOptions = "Course 9 unlocked.";
								unlockedCourses = 9;
								break;
						}
					}
					break;
			}

			// Display messages
			String msg = "";

			// Display newly awarded cup
			if (caption != null)
			{
				msg += caption + bullet + bullet;
			}

			// Show bonus course info
			if (newOptions != null)
			{
				msg += newOptions;
			}

			creditsForm.append(msg);
			// The result is displayed before saving. Saving happens only if the cup or the unlocks
			// changed.
			Display.getDisplay(midlet).setCurrent(creditsForm);

			// Save current progress
			if (modified)
			{
				// Save cup position and unlocked courses
				saveTimes();
			}

			// Finish
			creditsForm.addCommand(backCommand);
			creditsForm.setCommandListener(this);
			break;
		}

		if (courseList != null)
		{
			// Show the list
			Display.getDisplay(midlet).setCurrent(courseList);
			courseList.setCommandListener(this);
		}
	}

	// Menu interaction
	public void commandAction(Command cmd, Displayable disp)
	{
		// SELECT_COMMAND is what an IMPLICIT list sends when an entry is picked.
		if ((cmd == okCommand) || (cmd == List.SELECT_COMMAND))
		{
			// Handle OK events
			if (courseList == null)
			{
				return;
			}
			int selectedIndex = courseList.getSelectedIndex();
			switch(screenState)
			{
			case 1:
				// Display current mode options
				switch(selectedIndex)
				{
				case 0:
					this.screenState = 2;
					this.gameMode = GameConstants.MODE_PRACTICE;
					break;
				case 1:
					this.screenState = 2;
					this.gameMode = GameConstants.MODE_TIME_ATTACK;
					break;
				case 2:
					// Select first level by default
					this.selectedCourse = 0;
					this.screenState = 3;
					this.gameMode = GameConstants.MODE_CUP;
					break;
				case 3:
					// Show high scores
					screenState = 4;
					break;
				}

				break;
			case 2:
				// Handle course selection
				this.selectedCourse = selectedIndex;
				this.screenState = 3;
				break;
			case 3:
				// Start new course or game
				if(!firstRun)
				{
					// With Continue listed, this shifts the index so Continue is -1, New Game 0
					// and Instructions 1.
					selectedIndex--;
				}

				switch(selectedIndex)
				{
				// firstRun stays false, so startCourse resumes the ticker instead of restarting.
				case -1:
					// Continue
					break;
				case 0:
					// New Game
					firstRun = true;
					gameCanvas.resetLives();

					// Reset cup to first level if picked
					if (gameMode == GameConstants.MODE_CUP)
					{
						selectedCourse = 0;
					}

					break;
				case 1:
					// Help
					screenState = 5;
					// Return here so showMenu is not called a second time below.
					showMenu();
					return;
				default:
					showMenu();
					return;
				}
				// Start track
				startCourse();
				break;
			}

			// Show the next screen
			showMenu();
		}
		else if (cmd == backCommand)
		{
			// Back command
			switch(screenState)
			{
			case 2:
				screenState = 1;
				break;
			case 3:
				// Check gameMode to see where to return (course selection or main menu)
				if ((gameMode == GameConstants.MODE_PRACTICE) || (gameMode == GameConstants.MODE_TIME_ATTACK))
				{
					screenState = 2;
				}
				else
				{
					screenState = 1;
				}
				// Leaving the action menu drops the Continue option.
				firstRun = true;
				break;
			case 4:
				screenState = 1;
				break;
			case 5:
				// Instructions
				screenState = 3;
				break;
			case 6:
			case 7:
				// Return to the main menu after viewing the message
				screenState = 1;
				break;
			default:
				// Screen 0 (in game): stopCourse moves to screen 3.
				stopCourse();
				break;
			}
			showMenu();
		}
		else if (cmd == exitCommand)
		{
			// Signal exit
			midlet.destroyApp(false);
		}
	}

	// Start method for all game modes
	private void startCourse()
	{
		// Screen 0 marks a running course. stopCourse relies on it.
		screenState = 0;
		if(firstRun == true)
		{
			gameCanvas.restartCourse();
		}
		else
		{
			gameCanvas.startFrameTicker();
		}
		paused = false;
		showGameCanvas();
		// Cleared after starting so the action menu offers Continue.
		firstRun = false;
	}

	// Stop the running level and fall back to the course menu
	protected void stopCourse()
	{
		// Stop the game
		gameCanvas.stopFrameTicker();

		if(screenState == 0)
		{
			screenState = 3;
		}
	}

	// Show the game canvas
	private void showGameCanvas()
	{
		Display.getDisplay(midlet).setCurrent(gameCanvas);
		courseList = null;
	}

	// Called when the application is paused; switches to the menu
	public void pauseGame()
	{
		// The paused flag stops the menu being rebuilt on repeated pauses. startCourse clears it.
		if(!paused)
		{
			paused = true;
			stopCourse();
			showMenu();
		}
	}
}
