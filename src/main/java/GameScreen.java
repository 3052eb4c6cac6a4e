/*
 * Runs a numbered state machine for a game screen on Java ME (MIDP). An int, currentState, picks a
 * handler, and handleMessage sends each handler integer messages that tell it to enter, update,
 * paint or leave. State switches are deferred: changeState stores the target, and the next
 * updateFrame sends leave to the old state, swaps currentState and sends enter to the new one.
 * Nearly all data is static and shared by every handler, from sprites, menu flags and cheat flags
 * to sound streams and level tables. The static initializer gives all of it its starting values.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Builds on Engine, whose static frameDelta, fullRepaint, graphics, markDirty and fillGradient are
 * used by the frame methods below.
 */
public final class GameScreen extends Engine {
	/**
	 * Time in milliseconds of the previous updateFrame call. It starts at 0, so the first frame
	 * always sees a huge delta.
	 */
	static long lastFrameTime;
	static Actor player;
	static Entity cursorSprite;
	public static Entity focusSprite;
	static boolean paused;
	static boolean inCutscene;
	static boolean cutsceneSkipped;
	public static short NO_SPRITE = -1;
	static Entity pendingSprite;
	static Entity selectedActor;
	public static Companion door;
	public static DialogueBox dialog;
	public static Entity mouseTarget;
	public static Entity cachedState;
	public static boolean cutsceneActive;
	public static int optionMode;
	/**
	 * Holds the state that was left on the last switch. resetStates sets it to -1 when there is no
	 * previous state.
	 */
	public static int mode;
	public static int currentState;
	/**
	 * Holds the pending target state between changeState and the next updateFrame, and -1 when no
	 * switch is pending.
	 */
	public static int frameCounterB;
	/**
	 * Set by changeState and consumed by updateFrame, which sends the leave message and swaps
	 * states.
	 */
	public static boolean clearScreenFlag;
	/**
	 * When true, the next updateFrame sends the enter message (0) to currentState.
	 */
	public static boolean pendingB;
	/**
	 * Counts update frames since the current state was entered. It is zeroed just before the enter
	 * message and incremented after each update.
	 */
	public static int coins;
	/**
	 * Sum of Engine.frameDelta since the current state was entered, reset together with coins.
	 */
	public static int frameCounterC;
	public static int menuIndex2 = 0;
	public static int loadStep;
	/**
	 * Target state that pollConfirm switches to. The value 17 is never switched to there, and the
	 * value is left in place.
	 */
	public static int nextScreen;
	public static int levelIndex;
	public static int menuTimer;
	public static boolean confirmReady;
	public static boolean confirmPressed;
	public static int selectedIndex = -1;
	public static int hoverIndex = -1;
	public static boolean showBadge = false;
	public static boolean scoreOpen;
	public static int[] menuValues = new int[9];
	public static int[] iconSprites;
	public static int[] spriteIds = new int[20];
	public static int cameraX;
	public static int cameraY;
	public static int edgeLeft;
	public static int edgeTop;
	public static int edgeRight;
	public static int edgeBottom;
	public static int scrollTarget;
	public static int scrollDelta;
	/**
	 * Frame id tables for menus and loading. The values are indices into sprite data and are used
	 * as given.
	 */
	public static final int[] titleFrameIds = { 299, 102, 69, 45, 75 };
	public static final int[] menuFrameIds = { 103, 104, 29, 76, 67, 80 };
	public static final int[] arrowFrameIds = { 34, 35 };
	public static final int[] loadingFrameIds = { 54, 55, 56 };
	public static final int[] barFrameIds;
	public static final int[] starFrameIds;
	public static boolean inGame;
	public static boolean soundOn;
	public static int worldIndex;
	public static int stageIndex;
	public static String statusText;
	public static int pageIndex;
	public static boolean pausedFlag;
	public static int selectionIndex;
	static boolean firstFrame;
	public static byte[] assetBuffer;
	public static int loadProgress;
	public static boolean loadDone;
	static boolean exitHoldFlag;
	static boolean retryRequested;
	static int exitHoldCount;
	static boolean levelWon;
	static int errorCount;
	public static final int[] actionKeyMasks;
	public static final int[] directionKeyMasks;
	public static int scrollTargetX;
	public static int scrollTargetY;
	public static int[] paletteColors;
	public static boolean spritesDirty;
	static boolean backgroundDirty;
	Image bufferImage;
	Graphics bufferGraphics;
	public static int frameTimer;
	public static boolean lockSelectorA;
	static boolean menuFlag;
	public static boolean lockSelectorB;
	public static int bonusCount;
	public static int bonusTimer;
	public static boolean bonusKeyPressed;
	public static int hudMode;
	public static int hudValue;
	public static int hudTarget;
	public static final int[][] mapLayouts;
	public static int tabIndex;
	public static int tabCount;
	public static int rowIndex;
	public static int rowOffset;
	public static int rowStep;
	public static int[][] gridSizes;
	static int transitionStep;
	static int transitionTimer;
	static int transitionDir;
	static Image backImage;
	static Graphics backGraphics;
	static Graphics screenGraphics;
	static int shakeTimer;
	static int[] levelOrder;
	public static boolean[] levelUnlocked;
	public static int unlockedCount;
	public static boolean imagesLoaded;
	public static Image[] images;
	public static Sprite[] sprites;
	public static Animator labelLayer;
	public static Animator overlayEffect;
	public static Animator titleAnimator;
	public static Sprite[] spriteSlots;
	public static String message;
	public static short[] labelWidths;
	public static boolean needsUpdate;
	public static boolean refreshPending;
	public static int scrollOffsetX;
	public static int scrollOffsetY;
	public static int scrollSpeed;
	public static boolean pendingRefresh;
	public static int[] hitBoxes;
	private static byte[] fontData;
	private static byte[] entityData;
	public static Sprite[] extraSprites;
	public static final int[] cheatTable;
	public static final String[] levelKeys;
	private static int vsync;
	public static int mouseMapX;
	public static int mouseMapY;
	public static int pressMapX;
	public static int pressMapY;
	public static int[] viewRect;
	public static int[] extendedViewRect;
	public static int[] scrollDeltas;
	public static int maxOptions;
	public static Entity dragTarget;
	public static int maxLevels;
	static int clipX;
	static int clipY;
	static int clipW;
	static int clipH;
	static int clipSaveX;
	static int clipSaveY;
	public static int dragX;
	public static int dragY;
	public static int dragState;
	public static Entity[] labelEntities;
	private static int[] tileFlags;
	public static final int[] typeToSlot;
	public static final int[][] slotPalettes;
	public static final int[] introSlots;
	public static final int[] titleSlots;
	public static int allSpriteCount;
	public static Entity[] allSprites;
	public static int activeSpriteCount;
	public static Entity[] activeSprites;
	public static int visibleSpriteCount;
	public static Entity[] visibleSprites;
	static boolean transitioning;
	public static Animator scoreSprite;
	public static int hoverSlot;
	static int lastSlot;
	static boolean slotChanged;
	public static boolean slotLocked;
	static int bgOffset;
	static int bgImageOffsetX;
	static int bgImageOffsetY;
	static int bgImageStartIndex;
	static int cloudX;
	static int cloudY;
	static int cloudSpeed;
	static int cloudCount;
	static int[] cheatCodeA;
	static int[] cheatMasks;
	static String[] cheatNames;
	static boolean cheatPending;
	static int cheatIndex;
	public static boolean cheatOpen;
	public static boolean cheatEnabledA;
	public static boolean cheatEnabledB;
	public static boolean cheatEnabledC;
	public static boolean cheatEnabledD;
	public static boolean cheatEnabledE;
	static String currentCheat;
	static int hudTimer;
	private static boolean keyGate;
	public static int[] blockX;
	public static int[] blockY;
	public static int blockCount;
	static int dialogIndex;
	static int dialogEnd;
	static int dialogDelay;
	static boolean confirmPending;
	private static int lockTimer;
	private static int textSpacing;
	public static int pendingCommand;
	public static boolean inputBlocked;
	public static Animator cursorAnimator;
	public static int decisionTimer;
	public static int speedStat;
	public static boolean halfSpeed;
	public static int levelLimit;
	public static byte[][][] animData;
	public static short[] animIds;
	public static SceneData scene;
	static final int[] paramSizes;
	public static int rewardLevel;
	public static int bonusLevel;
	public static String[] levels;
	static Animator popupSprite;
	static int dialogFlag;
	static Animator menuSprite;
	static Animator childSprite;
	public static boolean drawMainMenu;
	public static boolean drawOptions;
	public static boolean drawHelp;
	public static boolean drawCredits;
	public static boolean drawScores;
	static int[] rowX;
	static int[] rowY;
	static int[] rowWidth;
	static int[] rowHeight;
	static int[] rowColor;
	static int[] rowFrame;
	static Animator sliderSprite;
	static String loadingText;
	static int selectedRow;
	public static int saveCount;
	private static boolean saveDirty;
	public static int rankOfLevel;
	public static int rankPage;
	public static boolean rankShown;
	public static int[] rankScores;
	static int[] rankDigits;
	static int[][][] rankBounds;
	public static Animator levelCard;
	public static int cardTimer;
	public static boolean cutsceneDone;
	public static byte[] levelBytes;
	public static int bestScore;
	public static int currentScore;
	static final String[] mimeTypes;
	static ByteArrayInputStream[] soundStreams;
	public static int[] soundFormats;
	static byte[] imageBytes;
	static Player currentPlayer;
	public static int activeLevel;
	public static long lastSoundStart;
	public static long minSoundGap;
	public static boolean musicLoaded;
	static int soundDelay;
	static String pendingSoundName;
	static boolean soundPending;
	static final String[] levelNames;
	public static final int[] defaultSlotValues;
	public static int[][] levelData2;
	public static GameFlags gameState;
	public static boolean menuOpen;
	public static boolean menuClosing;
	public static boolean optionsOpen;
	public static boolean helpOpen;
	public static boolean aboutOpen;
	public static boolean exitPending;
	public static boolean exitConfirmed;
	public static boolean resumePending;
	public static boolean closeMenuPending;
	public static int blinkFrame;
	public static Animator optionsSprite;
	public static int blinkTimer;
	public static boolean keyHeld;
	public static final int[] menuIconIds;
	public static boolean keyDownSeq;
	static final int[] cheatSequence;
	static final int[][] levelTileIds;
	public static int state0;
	public static int state1;
	public static int state2;
	public static int lastState;

	static {
		int[] spareIds = { 6, 7 };
		barFrameIds = new int[] { 29, 53, 78, 93 };
		starFrameIds = new int[] { 46, 47, 48, 49, 50, 51, -2147483596 };
		firstFrame = true;
		assetBuffer = null;
		loadProgress = 0;
		loadDone = false;
		exitHoldFlag = false;
		retryRequested = false;
		exitHoldCount = 0;
		levelWon = false;
		errorCount = 0;
		// Key bit masks compared against key state; their bits are used as given.
		actionKeyMasks = new int[] { 4, 256, 128, 256, 8, 8 };
		directionKeyMasks = new int[] { 64, 4, 16, 16, 4 };
		paletteColors = new int[] { 0, 3394611, 3342336, 16711680, 16750848, 16776960, 10027263, 16711884, 255, 255,
				255, 255 };
		spritesDirty = false;
		backgroundDirty = false;
		menuFlag = false;
		lockSelectorB = false;
		bonusCount = 0;
		bonusTimer = 0;
		hudMode = 2;
		hudValue = 0;
		hudTarget = 0;
		mapLayouts = new int[][] { { 0, 1, 2, 3 }, { 4, 5, 6 } };
		rowOffset = 0;
		rowStep = 1;
		gridSizes = new int[][] { { 4, 2 }, { 5, 3 } };
		transitionStep = 0;
		transitionTimer = 0;
		transitionDir = 1;
		shakeTimer = 0;
		levelOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
		// One flag per entry of levelOrder (eight). Only the first level starts unlocked.
		levelUnlocked = new boolean[] { true, false, false, false, false, false, false, false };
		scrollOffsetX = 0;
		scrollOffsetY = 0;
		scrollSpeed = 0;
		pendingRefresh = false;
		cheatTable = new int[] { 0, 0, 0, 1, 4, 4, 4 };
		int[] slotCounts = { 3, 3, 3, 0, 1, 1, 0 };
		levelKeys = new String[] { "/9", "/12", "/9", "/13", "/9", "/14", "/11", "/15", "/10", "/16", "/10", "/17",
				"/10", "/18" };
		vsync = 1;
		mouseMapX = 0;
		mouseMapY = 0;
		pressMapX = 0;
		pressMapY = 0;
		viewRect = new int[4];
		extendedViewRect = new int[4];
		scrollDeltas = new int[4];
		maxOptions = 11;
		dragTarget = null;
		maxLevels = 13;
		clipX = 0;
		clipY = 0;
		clipW = 0;
		clipH = 0;
		clipSaveX = 0;
		clipSaveY = 0;
		dragX = 0;
		dragY = 0;
		dragState = 0;
		labelEntities = new Entity[20];
		tileFlags = new int[14];
		// Maps a type number to a slot index; -1 marks a type with no slot.
		typeToSlot = new int[] { 0, 1, -1, -1, -1, 2, -1, -1, 0, 4, -1, 5, -1, -1, -1, 7, -1, -1, -1, -1, 6, -1, -1,
				-1, -1, 4, -1, -1, -1, -1, -1 };
		slotPalettes = new int[][] { { 0, 0, 0 }, { 0, 1, 1 }, { 0, 2, 2 }, { 0, 3, 3 } };
		introSlots = new int[] { 3 };
		titleSlots = new int[] { 11 };
		allSpriteCount = 0;
		// Fixed capacities: up to 290 entities in total, 50 active and 50 visible. Code that fills
		// them must stay within these sizes.
		allSprites = new Entity[290];
		activeSpriteCount = 0;
		activeSprites = new Entity[50];
		visibleSpriteCount = 0;
		visibleSprites = new Entity[50];
		transitioning = false;
		scoreSprite = null;
		hoverSlot = -1;
		lastSlot = -1;
		slotChanged = false;
		slotLocked = false;
		cheatCodeA = new int[] { 2, 8, 128, 512 };
		// Parallel to cheatNames: both hold ten entries, so index i pairs a mask with its label.
		cheatMasks = new int[] { 262144, 2, 4, 8, 16, 32, 64, 128, 256, 512 };
		cheatNames = new String[] { "Fast Move", "Show Rect", "Show Phy", "Show Ways", "Golden", "no used",
				"no used", "unlock level", "Level Complete", "Level Failed" };
		cheatPending = false;
		cheatOpen = false;
		cheatEnabledA = false;
		cheatEnabledB = false;
		cheatEnabledC = false;
		cheatEnabledD = false;
		cheatEnabledE = false;
		currentCheat = null;
		hudTimer = 0;
		keyGate = true;
		blockX = new int[15];
		blockY = new int[15];
		blockCount = 0;
		dialogIndex = -1;
		dialogEnd = -1;
		dialogDelay = -1;
		confirmPending = false;
		lockTimer = 0;
		textSpacing = 0;
		pendingCommand = 0;
		inputBlocked = false;
		decisionTimer = 0;
		speedStat = 100;
		halfSpeed = false;
		levelLimit = 1;
		paramSizes = new int[] { 6, 6, 9, 2, 4, 4, 4, 4, 4, 2, 4, 6, 4, 6, 2, 7, 2 };
		rewardLevel = 0;
		bonusLevel = 0;
		(new int[1])[0] = 1;
		levels = null;
		drawMainMenu = true;
		drawOptions = true;
		drawHelp = true;
		drawCredits = true;
		drawScores = false;
		selectedRow = -1;
		saveDirty = false;
		rankPage = 1;
		rankShown = false;
		rankDigits = new int[4];
		rankBounds = new int[][][] {
				{ { 330, 300, 330, 210, 330, 0, 330, 300, 210, 210, 330 }, { 8, 8, 8, 0, 8, 0, 8, 8, 0, 0, 8 },
						{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 3, 3, 3, 0, 3, 0, 3, 3, 0, 0, 3 } },
				{ { 420, 420, 420, 240, 420, 0, 420, 390, 240, 240, 420 }, { 6, 6, 6, 0, 6, 0, 6, 6, 0, 0, 6 },
						{ 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 }, { 1, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1 } } };
		cardTimer = 0;
		cutsceneDone = false;
		bestScore = 16777215;
		currentScore = 0;
		// MIME types for the Mobile Media API, covering WAV, MIDI and AMR audio.
		mimeTypes = new String[] { "audio/x-wav", "audio/midi", "audio/amr" };
		// Both sound arrays hold 34 entries, so one sound index is valid in each.
		soundStreams = new ByteArrayInputStream[34];
		soundFormats = new int[34];
		currentPlayer = null;
		activeLevel = -1;
		lastSoundStart = -1L;
		minSoundGap = 1000L;
		musicLoaded = false;
		int[] slotWeights = { 1, 1, 1, 3, 2, 2, 2 };
		soundDelay = 0;
		pendingSoundName = null;
		soundPending = false;
		levelNames = new String[] { "/0", "/2", "/3", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13",
				"/14", "/15", "/16", "/17", "/18" };
		defaultSlotValues = new int[] { 25, 45, 40, 30 };
		// Each row holds three ints: a value, a resourceIndex lookup and a third column.
		// loadSpriteSlot passes that third column to Sprite.loadPalette, using the row index
		// returned by findSlot.
		levelData2 = new int[][] { { 1, resourceIndex("/2"), 0 }, { 0, resourceIndex("/9"), 1 },
				{ 1, resourceIndex("/7"), 2 }, { 2, resourceIndex("/7"), 3 }, { 7, resourceIndex("/7"), 3 },
				{ 8, resourceIndex("/7"), 3 }, { 5, resourceIndex("/7"), 3 }, { 3, resourceIndex("/7"), 3 },
				{ 11, resourceIndex("/7"), 3 }, { 4, resourceIndex("/7"), 3 } };
		menuOpen = false;
		menuClosing = false;
		optionsOpen = false;
		helpOpen = false;
		aboutOpen = false;
		exitPending = false;
		exitConfirmed = false;
		resumePending = false;
		closeMenuPending = false;
		blinkFrame = 0;
		keyHeld = false;
		menuIconIds = new int[] { 22, 23, 24, 25 };
		keyDownSeq = false;
		cheatSequence = new int[] { 3, 12, 6, 27, 23, 14, 26, 23, 21, 13, 10, 31 };
		levelTileIds = new int[][] {
				{ 6, 79, 82, 88, 89, 90, 19, 92, 91, 93, 96, 97, 138, 98, 401, 460, 461, 462, 463 } };
	}

	// Runs one frame: handles a pending state change, input, and the update message.
	private void updateFrame() throws Exception {
		// If more than 2500 ms passed since the previous call, hideNotify then showNotify run, as
		// if the screen had been hidden and shown again. With lastFrameTime starting at 0, this
		// always happens on the first frame.
		long delta = System.currentTimeMillis() - lastFrameTime;
		lastFrameTime = System.currentTimeMillis();
		if (delta > 2500) {
			hideNotify();
			showNotify();
		}
		int key = 1;
		// Sends leave (3) to the old state before currentState changes. It then records the old
		// state in mode, installs the target and clears frameCounterB to -1. Setting pendingB
		// makes the new state get its enter message in this same frame.
		if (clearScreenFlag) {
			key = 3;
			handleMessage(key);
			clearScreenFlag = false;
			pendingB = true;
			mode = currentState;
			currentState = frameCounterB;
			frameCounterB = -1;
		}
		// The counters are zeroed before the enter message (0), so the handler sees coins and
		// frameCounterC at 0 while it sets up.
		if (pendingB) {
			pendingB = false;
			coins = 0;
			frameCounterC = 0;
			key = 0;
			handleMessage(key);
		}

		// Key state and cheat-sequence tracking are refreshed before any handler reads input this
		// frame.
		updateKeyState();
		updateCheatCode();

		if (gameState != null)
			gameState.update();
		// During play, processKeys takes the place of the update message. The handler only gets
		// update (1) on the frame where processKeys clears inGame. Outside play, update is sent
		// every frame.
		if (inGame) {
			processKeys();
			if (!inGame) {
				handleMessage(1);
			}
		} else {
			handleMessage(1);
		}
		// Incremented after update, so a state sees coins 0 on its first update and 1 on the next.
		coins++;
		frameCounterC += Engine.frameDelta;
		return;

	}

	private void paintFrame() throws Exception {

		// During play, paint (2) is sent only when needsUpdate or Engine.fullRepaint is set, and
		// restoreView follows it. Outside play, paint runs on every call.
		if (inGame) {
			if (needsUpdate || Engine.fullRepaint) {
				int key = 2;
				handleMessage(key);
				restoreView();
			}
		} else {
			int key = 2;
			handleMessage(key);
			// State 18 sets needsUpdate after each paint, so the paint-on-demand check in play is
			// already true when play resumes.
			if (currentState == 18)
				needsUpdate = true;
			// Marks the whole 320x240 screen dirty after a non-game paint. refreshScreen then runs
			// for every state except 12.
			Engine.markDirty(0, 0, 320, 240);

			if (currentState != 12)
				refreshScreen();

		}
	}

	private static void drawFrame() {
		// Background index 2 is the default; states 12, 13, 14, 16 and 23 use 11, which selects a
		// full-screen gradient instead of a sprite. For example, state 5 takes the default branch:
		// sprites[2] is set to mode 1, drawn at 0,0, then set back to mode 0. State 3 sets mode 1
		// only while inGame, so outside play it draws with the mode it already has.
		int background = 2;
		switch (currentState) {
			case 3: {
				if (inGame)
					sprites[2].setMode(1);
			}
				break;
			case 12:
			case 13:
			case 14:
			case 16:
			case 23: {
				background = 11;
			}
				break;
			default: {
				sprites[2].setMode(1);
			}
		}
		if (background == 11) {
			Engine.fillGradient(0, 0, 320, 240, 2772087, 6454678, 32);
		} else {
			sprites[background].draw(Engine.graphics, 0, 0, 0, 0);
			sprites[background].setMode(0);
		}
	}

	// Requests a switch to the given state; it takes place at the start of the next frame.
	private static void changeState(int toState) {
		// Keys are cleared even when toState is -1, so a -1 request swallows input without
		// switching. Two calls before the next frame leave only the later target.
		clearKeys();
		if (toState == -1) {
			return;
		}
		frameCounterB = toState;
		clearScreenFlag = true;
	}

	private static void startConfirm() {

		// Arms a confirmation: pollConfirm returns true once confirmPressed is also set. menuTimer
		// depends on loadStep (0 gives 18, 1 gives 32, 2 gives 4, 4 gives 3); any other step, such
		// as 3, leaves menuTimer unchanged.
		confirmPressed = false;
		confirmReady = true;
		levelIndex = 0;
		switch (loadStep) {
			case 0:
				menuTimer = 18;

				break;
			case 1:

				menuTimer = 32;
				break;
			case 2:

				menuTimer = 4;
				break;
			case 4:

				menuTimer = 3;
				break;
		}

	}

	private static boolean pollConfirm() {
		// Returns true only once per startConfirm, because confirmReady is cleared here. Any
		// nextScreen other than 17 is requested through changeState and then reset to -1.
		if (confirmReady && confirmPressed) {
			if (nextScreen != 17) {

				changeState(nextScreen);
				nextScreen = -1;

			}
			confirmReady = false;

			return true;
		}

		return false;
	}

	private static void loadSpriteSlot(int slot) {

		// The slot is loaded only if tileFlags marks it with 1 or isWideSlot or isNarrowSlot
		// accepts it. tileFlags is indexed first and has 14 entries, so slot must be 0 to 13.
		if ((!(tileFlags[slot] == 1 || isWideSlot(slot)) && !isNarrowSlot(slot)))
			return;

		// Slots load lazily and once; an existing sprite is kept as is.
		if (spriteSlots[slot] != null)
			return;

		// Every branch of the switch below replaces this object with the result of createSprite.
		spriteSlots[slot] = new Sprite();

		// Slots 1, 2, 3, 4, 7 and 11 use the arguments (0, false, false), and slot 8 uses (1,
		// false, false). Slot 13 uses the five-argument form with a trailing false, and all other
		// slots use (1, true, true).
		switch (slot) {

			case 0:
				spriteSlots[slot] = createSprite(slot, 1, true, true);
				break;
			case 1:
				spriteSlots[slot] = createSprite(slot, 0, false, false);
				break;
			case 5:
				spriteSlots[slot] = createSprite(slot, 1, true, true);
				break;
			case 2:
			case 3:
				spriteSlots[slot] = createSprite(slot, 0, false, false);
				break;
			default:
				switch (slot) {
					case 10:
						spriteSlots[slot] = createSprite(slot, 1, true, true);
						break;
					case 6:
						spriteSlots[slot] = createSprite(slot, 1, true, true);
						break;
					case 7:
						spriteSlots[slot] = createSprite(slot, 0, false, false);
						break;
					case 8:
						spriteSlots[slot] = createSprite(slot, 1, false, false);
						break;
					case 9:
						spriteSlots[slot] = createSprite(slot, 1, true, true);
						break;
					case 13:
						spriteSlots[slot] = createSprite(slot, 1, true, true, false);
						break;
					case 12:
						spriteSlots[slot] = createSprite(slot, 1, true, true);
						break;
					case 11:
						spriteSlots[slot] = createSprite(slot, 0, false, false);
						break;
					case 4:
						spriteSlots[slot] = createSprite(slot, 0, false, false);
						break;
					default:
						spriteSlots[slot] = createSprite(slot, 1, true, true);
						break;
				}
				break;

		}
		// findSlot returns -1 when the slot has no "/7" palette row. Otherwise the row's third
		// column goes to loadPalette. For example, a result of 3 reads levelData2[3][2], which is
		// 3, so loadPalette(3, 3) runs before the sprite applies palette 3.
		int paletteEntry = 0;
		if ((paletteEntry = findSlot(slot, "/7")) != (-1)) {

			Sprite.loadPalette(paletteEntry, levelData2[paletteEntry][2]);
			spriteSlots[slot].applyPalette(paletteEntry);
		}

	}

	private static void resetStates() {
		// Starts at state 1 with only pendingB set, so the next updateFrame sends enter to state 1
		// without a leave message. mode of -1 records that no state came before.
		currentState = 1;
		mode = -1;
		frameCounterB = -1;
		clearScreenFlag = false;
		pendingB = true;
		coins = 0;
		frameCounterC = 0;
	}

	// Forwards a message (0 enter, 1 update, 2 paint, 3 leave) to the handler of the current state.
	private void handleMessage(int param) {
		try {
			// exitHoldFlag is set in state 12 and kept while in 17, so it survives moves between
			// 12 and 17. retryRequested is the same, set in 17 and kept in 12. levelWon is set in
			// state 4 and kept through 17, 20 and 12; menuFlag is cleared in every state but 6.
			if (currentState == 12) {
				exitHoldFlag = true;
			} else if (currentState != 17) {
				exitHoldFlag = false;
			}
			if (currentState == 17) {
				retryRequested = true;
			} else if (currentState != 12) {
				retryRequested = false;
			}
			if (currentState == 4) {
				levelWon = true;
			} else if (currentState != 17 && currentState != 20 && currentState != 12) {
				levelWon = false;
			}
			if (currentState != 6) {
				menuFlag = false;
			}
			// States with no case here, such as 0, 5, 9 and 13, get no handler call for any
			// message.
			switch (currentState) {
				case 1:
					onPhaseChange(param);
					break;
				case 22:
					drawMenu(param);
					break;
				case 2:
					handleLoadStage(param);
					break;
				case 3:
					handleIntro(param);
					break;
				case 4:
					drawPhase(param);
					break;
				case 18:
					handleLevelSelect(param);
					break;
				case 6:
					runMainMenuState(param);
					break;
				case 16:
					runSlotState(param);
					break;
				case 8:
					runOptionsState(param);
					break;
				case 15:
					runPageState(param);
					break;
				case 17:
					handleGameplay(param);
					break;
				case 7:
					handleLevelMenu(param);
					break;
				case 12:
					runTitleState(param);
					break;
				case 21:
					updateLevelMap(param);
					break;
				case 23:
					drawPause(param);
					break;
				case 11:
					runSoundState(param);
					break;
				case 19:
					updateLevelResult(param);
					break;
				case 20:
					updateLevelIntro(param);
					break;
				case 10:
					runDifficultyState(param);
					break;
				case 14:
					handleOptions(param);
					break;
				default:
					new StringBuffer().append("State [").append(currentState).append("] is undefined. Message sent was: ")
							.append(param);
					break;
			}
		} catch (Exception exception) {
			new StringBuffer().append("Exception from StateMachine messageID[").append(param).append("] and stateID[")
					.append(currentState).append("]");
			exception.printStackTrace();
		}
	}
}
