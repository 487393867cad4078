/*
 * Holds the game's compile-time flags and numeric codes as static finals, with no behaviour of its
 * own. The controller compares its gameMode field against the MODE values. Motorbike uses
 * PHASE_END as the crashed frame index.
 */
package app.game.ui;

// Game constants
public final class GameConstants
{
	/**
	 * The private constructor stops anyone creating an instance, so the class is only a holder for
	 * constants.
	 */
	private GameConstants()
	{
	}

	/**
	 * These are compile-time constant booleans, so javac inlines them, and code guarded by a false
	 * flag can be dropped from the build.
	 */
	public static final boolean
		_DEBUG = false,
		COIN_SOUND = true,
		CHEATS = false,
		TRIAL = false,
		BETA = false,
		J2ME = false,
		VIBRATION = true,
		FULLSCREEN = true;

	/**
	 * MODE_NONE and MODE_PRACTICE are both 0, so a gameMode field left at its default of 0 behaves
	 * as practice. Motorbike sizes its wheel-height rows to PHASE_END + 1 = 22 entries but fills
	 * only 21, so the crashed frame's entry stays zero.
	 */
	public static final int
		KEY_NONE = 0,
		KEY_UP = 1,
		KEY_DOWN = 2,
		KEY_FIRE = 3,
		KEY_RIGHT = 4,
		MAX_SPEED = 100,
		FRAME_SKIP = 4,
		TICK_MS = 20,

		MODE_NONE = 0,
		// Game modes
		MODE_PRACTICE = 0,
		MODE_TIME_ATTACK = 1,
		MODE_CUP = 2,
		LIVES_MAX = 4,

		SCREEN_MENU = 5,
		SCREEN_GAME = 16,
		SCREEN_HELP = 7,

		PHASE_START = 0,

		PHASE_END = 21,

		LEVEL_FIRST = 0;

	/**
	 * Declared as byte, so these values can be stored in byte arrays without a cast.
	 */
	public static final byte
		ANIM_RUN = 26,
		ANIM_JUMP = 47;

	public static final int
		SPRITE_BIKE = 0,
		SPRITE_RIDER = 1,

		DIR_NONE = 0,
		DIR_LEFT = 1,
		DIR_RIGHT = 2,
		TYPE_GROUND = 3,
		TYPE_LOG = 4,
		TYPE_ROCK = 5,
		TYPE_RAMP = 6,
		ITEM_NONE = 0,
		ITEM_COIN = 1,

		POINTS_BASE = 50,

		SOUND_OFF = 0,
		SOUND_ON = 1,
		SOUND_MUSIC = 2,
		SOUND_FX = 3,

		COLOR_RED = 0x04,
		COLOR_GREEN = 0x05,
		COLOR_BLUE = 0x06,
		COLOR_GREY = 0x07,
		COLOR_WHITE = 0x08,
		COLOR_BLACK = 0x09,

		FONT_SMALL = 0x0a,
		FONT_MEDIUM = 0x0b,
		FONT_LARGE = 0x0c,
		ALIGN_LEFT = 0x0d,
		ALIGN_CENTER = 0x0e,
		ALIGN_RIGHT = 0x0f,
		STYLE_PLAIN = 0x10,
		STYLE_BOLD = 0x11,
		STYLE_ITALIC = 0x12,
		STYLE_UNDERLINE = 0x13,

		TIME_LIMIT = 40,

		FRAME_COUNT = 61,
		FRAME_WIDTH = 62,
		FRAME_HEIGHT = 63,
		IMAGE_BIKE_X = 64,
		IMAGE_BIKE_Y = 65,
		IMAGE_RIDER_X = 66,
		IMAGE_RIDER_Y = 67,
		IMAGE_OFFSET_X = 68,
		IMAGE_OFFSET_Y = 69,

		PAUSE_KEY = 70,
		MENU_KEY = 71,
		HELP_KEY = 72,
		BACK_KEY = 73,
		EXIT_KEY = 72;

	public static final byte
		LEVEL_EASY = 0,
		LEVEL_NORMAL = 1,
		LEVEL_HARD = 2,
		LEVEL_EXPERT = 3,

		WHEEL_SMALL = 4,
		WHEEL_LARGE = 5,
		TRAIL_SHORT = 6,
		TRAIL_LONG = 7,
		SCORE_STEP = 8,
		SCORE_BONUS = 9,
		SCORE_PENALTY = 10,
		SCORE_MAX = 11;

	public static final int
		BEST_NONE = 0,
		BEST_BRONZE = 1,
		BEST_SILVER = 2,
		BEST_GOLD = 4,
		BEST_PLATINUM = 8,
		TIMER_OFF = 0,
		TIMER_ON = 1,
		TIMER_PAUSED = 2,
		TIMER_RESET = 4,
		TIMER_STEP = 8,
		TIMER_MAX = 16,
		TIMER_MIN = 20,
		INPUT_NONE = 0,
		INPUT_TOUCH = 1,
		INPUT_KEYS = 2,
		INPUT_MOTION = 4,
		INPUT_DELAY = 30,
		NO_VALUE = -1,
		LOAD_NONE = 0,
		LOAD_PARTIAL = 1;

	/**
	 * Byte-typed like the level codes, so they fit a single byte of saved data unchanged.
	 */
	public static final byte
		SAVE_NONE = 0,
		SAVE_PARTIAL = 1,
		SAVE_FULL = 2,
		SAVE_RETRY = 3;

	public static final int
		RES_NONE = 0,
		RES_TWO = 2,
		RES_FOUR = 4,
		RES_SIX = 6,
		RES_UNSET = -1,
		PART_NONE = 0,
		PART_WHEEL = 1,
		PART_FRAME = 2,
		PART_ENGINE = 3,
		PART_RIDER = 4,
		PART_LEG = 5,
		PART_ARM = 6,
		PART_HEAD = 7,
		CAM_NONE = 0,
		CAM_FOLLOW = 1,
		CAM_FIXED = 2;

	public static final byte
		ANGLE_0 = 0,
		ANGLE_90 = 1,
		ANGLE_180 = 2,
		ANGLE_270 = 3;

	public static final boolean
		MUSIC_ON = true,
		MUSIC_OFF = false;

	public static final int
		SPEED_LIMIT = 100,
		ZERO_VALUE = 0;
}
