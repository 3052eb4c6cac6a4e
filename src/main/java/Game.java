/*
 * Runs a numbered state machine for a game screen on Java ME (MIDP). An int, currentState, picks a
 * handler, and handleMessage sends each handler integer messages that tell it to enter, update,
 * paint or leave. State switches are deferred: requestState stores the target, and the next
 * update sends leave to the old state, swaps currentState and sends enter to the new one.
 * Nearly all data is static and shared by every handler, from sprites, menu flags and cheat flags
 * to sound streams and level tables. The static initializer gives all of it its starting values.
 */

/*
 * Runs a staged loader, builds sprites, draws the bottom soft-key bar and manages a scrolling menu
 * list with keyboard and pointer input, all through static state shared by every method.
 * runLoadStep does one step per call: loadSequence picks a sequence and loadStepIndex counts steps up to
 * loadStepCount, then it is finished. The sequences open and close packs, create sprites, read tables
 * and decode entity records through loadEntities. initMenu and setScrollWindow fill the list,
 * moveSelection moves the cursor, drawItemRows and drawItemEntry paint it, and updateInput turns
 * key presses into pendingCommand, which applyCommand carries out and clears.
 */

/*
 * Runs several menu screens and two paged text screens, each as a method called with a phase
 * number: 0 sets the screen up, 1 reads keys and picks what comes next, 2 paints, 3 stores the
 * cursor and frees resources, and 4 clears the dialog choice or restarts looped sound 0. Screens
 * hand over by setting pendingCommand with nextScreen, or by calling requestState. They share
 * static state: the cursor, the item ids read from itemIds, the dialog fields
 * promptTextId, promptAnswer and promptAnswered, and the fullRedraw and needsUpdate flags. Painting
 * builds the static parts into a back buffer once, then each frame copies it and draws the
 * highlight and pressed buttons on top.
 */

/*
 * Drives the in-level HUD, the tip screen shown before a level, and the level result and summary
 * screens, and packs the current level into a byte buffer. Nearly all state is static and shared
 * between these routines. The screen routines take a phase argument: 0 sets up, 1 reads keys, 2
 * draws, and 3 tears down in the summary screen. updateLevelResult phase 0 computes rankOfLevel,
 * which updateLevelSummary phase 0 then uses to pick the rank animation. saveLevelState fills
 * levelBytes, and hasSavedLevel later reads the entity count back from it.
 */

/*
 * Holds the game's shared state in static fields and supplies the routines that rebuild a saved
 * game, draw the touch HUD, prompts and timed messages, and play sounds. loadSaveState walks the
 * packed entity records, rebuilds the player and any saved entities from the save header, then
 * refreshes the view. Each frame, drawTouchHud runs updateMenus before updateHud, because
 * updateMenus sets hudVisible and GameFlags.hudEnabled, which updateHud reads. Sound calls go
 * through playSound, which decides from priority and a minimum gap whether a new sound may
 * interrupt the current one; stopSound releases the single shared Player. saveClip and restoreClip
 * share one saved rectangle, so they must be called as a pair.
 */

/*
 * Runs the game's menus, level selection, text pages and gameplay screen from static state. Each
 * screen handler branches on a phase argument: 0 sets the screen up, 1 reads keys and advances
 * state, 2 paints, and 4 and 5 match the values that showNotify and hideNotify dispatch.
 * Unchanging content is drawn into an offscreen image (the back buffer or the image of Animator
 * layer 0) only while fullRedraw is set. That image is then copied every frame, with cursors and
 * highlights drawn on top. The level menu switches between a map of level groups and a list of one
 * group's levels, sharing levelGroupIndex, currentLevel, levelGroups and levelUnlocked. The resource
 * helpers fill levelMetrics and icon sprites for a level, and unloadLevel and releaseResources drop them
 * again.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * Builds on Engine, whose static frameTime, forceRepaint, graphics and fillGradient are used by
 * the frame methods below.
 */
/**
 * Runs the in-game scene each frame: it moves the camera, rebuilds per-frame sprite lists, updates
 * entities and cutscenes, and draws the debug view. updateLevel first refreshes the player's and
 * companion's boxes and collision. updateSprites then sorts every entity in entities into three
 * lists: projectiles for kind 2, actors for visible sprites in draw order, and nearViewSprites
 * for sprites near the view. updateActors steps the cutscene and updates those lists. updateCamera
 * runs a mode machine kept in cameraMode and produces viewX and viewY plus view and
 * extendedViewRect, which the visibility tests of the next pass read. All state is static and
 * shared, and resetScene clears it between scenes.
 */
/**
 * Holds the shared static state and helpers for the game screen: per-frame keyboard bitmasks, a
 * hidden cheat-code sequence, a capped sprite list, a byte tile grid, fixed-point geometry tests,
 * a hint arrow that follows the hero's nearest entity, paged cutscene text, fade counters and a
 * parser for packed animation data. Key events only add bits to pending masks, and updateKeyState
 * must run once per frame to publish them before isKeyPressed, isKeyHeld and the cheat logic read
 * them. World coordinates carry 8 fractional bits, so worldToScreenX/Y and the distance helpers
 * shift right by 8 before using camera or pixel values. The hint Animator, hintArrow, is created
 * lazily and shared by both arrow routines.
 */
/**
 * Every field and most methods are static, so the instance only receives the key and pointer
 * callbacks, showNotify and hideNotify, and runs update and paintFrame; helpers such as setClip and
 * repaintArea are not declared here and so are inherited from Engine.
 */
/**
 * Every field is static, so all handlers and helpers read and write one shared set of screen,
 * input and drawing state.
 */
public final class Game extends Engine {
	/**
	 * Time in milliseconds of the previous update call. It starts at 0, so the first frame
	 * always sees a huge delta.
	 */
	static long lastFrameTime;
	/**
	 * Set by loadEntities to the last decoded entity whose type is 0.
	 */
	static Player player;
	static Entity cursorSprite;
	public static Entity focusSprite;
    static boolean playerInView;
    static boolean companionInView;
	static boolean cutsceneSkipped;
	/**
	 * A value of -1 means none; updateMenus animates the menu only while this is above -1, and
	 * values 0 to 5 each choose an animation and a screen position.
	 */
	public static short touchHudAnimIndex = -1;
	static Entity pendingSprite;
	static Entity selectedActor;
	/**
	 * The companion entity, which registers itself here; companionInView tests its area.
	 */
	public static Companion companion;
	public static DialogueBox dialog;
	public static Entity mouseTarget;
	public static Entity cachedState;
	public static boolean cutsceneActive;
    public static int menuIndex;
	/**
	 * Holds the state that was left on the last switch. resetStateMachine sets it to -1 when there is no
	 * previous state.
	 */
	public static int previousState;
	public static int currentState;
	/**
	 * Holds the pending target state between requestState and the next update, and -1 when no
	 * switch is pending.
	 */
	public static int nextState;
	/**
	 * Set by requestState and consumed by update, which sends the leave message and swaps
	 * states.
	 */
	public static boolean stateChangePending;
	/**
	 * When true, the next update sends the enter message (0) to currentState.
	 */
	public static boolean enterPending;
	/**
	 * Counts update frames since the current state was entered. It is zeroed just before the enter
	 * message and incremented after each update.
	 */
	public static int stateFrames;
	/**
	 * Sum of Engine.frameTime since the current state was entered, reset with the frame count.
	 */
	public static int stateTime;
	public static int menuIndex2 = 0;
	public static int loadSequence;
	/**
	 * Target state that pollLoadFinished switches to. The value 17 is never switched to there, and the
	 * value is left in place.
	 */
	public static int nextScreen;
	/**
	 * Step of the running loader sequence: runLoadStep does the step with this number and then
	 * counts it up. updateTipScreen reuses it as the tip number and runOptionsInfoState as the text's
	 * scroll position.
	 */
	public static int loadStepIndex;
	/**
	 * Number of steps of the loader sequence, set by startLoadSequence; loading ends when loadStepIndex
	 * reaches it.
	 */
	public static int loadStepCount;
	/**
	 * Set by startLoadSequence when a load begins, and cleared by pollLoadFinished once it has switched to
	 * nextScreen.
	 */
	public static boolean loadStarted;
	/**
	 * Set by runLoadStep once the last step of the sequence has run; startLoadSequence clears it.
	 */
	public static boolean loadFinished;
	/**
	 * The left soft key, set by setSoftKeys; drawSoftKeys shows its label while it is 0 or more.
	 * A value of -1 hides the left label. -2 also hides it and, when touchInput.pauseIconHidden is off, draws
	 * frame 28 of spriteSlots[8] instead.
	 */
	public static int leftSoftKey = -1;
	/**
	 * The right soft key, set by setSoftKeys; drawSoftKeys shows its label while it is 0 or more.
	 * A value of -1 hides the right label. -2 and -3 also hide it, and -3 selects the hero
	 * animation branch of drawSoftKeys.
	 */
	public static int rightSoftKey = -1;
	/**
	 * When set by setSoftKeys, drawSoftKeys fills a black bar behind the soft keys.
	 */
	public static boolean softKeyBarFilled = false;
	/**
	 * Set while drawSoftKeys has moved touch zone 13 to the top of the screen for the hero
	 * animation, so that it is moved back afterward.
	 */
	public static boolean rightZoneMoved;
	/**
	 * Indexed by the title id passed to setScrollWindow, which reads the starting cursor row from
	 * it.
	 */
    /**
     * Each menu saves its cursor here in phase 3: slot 0 from runMainMenuState, 2 from
     * runOptionsState and 3 from runPauseMenuState. Slot 1 is zeroed when the main menu starts a new
     * game, and slot 2 when it opens screen 8.
     */
    /**
     * Nine saved cursor rows, all 0 at start.
     */
	public static int[] menuCursors = new int[9];
	public static int[] itemList;
	/**
	 * Working copy of the list entries. A set high bit marks a disabled entry, and lists can hold
	 * at most 20 entries.
	 */
    /**
     * Read at cursor as the id of the highlighted entry. All screens except the main menu
     * mask it with 268435455, keeping only the low 28 bits, so higher bits never change which
     * action runs.
     */
	public static int[] itemIds = new int[20];
	public static int itemBase;
	public static int cursor;
	public static int scrollTop;
	public static int itemCount;
	public static int visibleCount;
	/**
	 * Zero means no command. applyCommand handles 1 to 4 and then resets this to 0.
	 */
    /**
     * Set to 4 together with nextScreen to move to that screen, or to 2 when a confirm dialog is
     * opened with openDialog.
     */
    public static int pendingCommand;
	public static int optionMode;
    /**
     * Read by runDifficultyMenuState: the back key goes to screen difficultyReturnState, and 8 there means return to
     * screen 8 instead of starting the load of screen 17.
     */
	public static int difficultyReturnState;
	/**
	 * Item id tables of the menus: each entry is a text id, and a set high bit marks a disabled
	 * entry.
	 */
    /**
     * Item ids passed to initMenu for the main menu. Its cursor can also run past the end, to the
     * soft-button indices.
     */
    public static final int[] mainMenuItems = {299, 102, 69, 45, 75};
    /**
     * Item ids passed to initMenu for the pause menu of state 12, opened from play.
     */
    public static final int[] pauseMenuItems = {103, 104, 29, 76, 67, 80};
	/**
	 * Item ids of the music on/off pickers. runPauseMusicMenuState matches the low 28 bits of
	 * itemIds[cursor] against 34 and 35 to switch soundEnabled on or off.
	 */
	public static final int[] musicMenuItems = new int[]{34, 35};
    /**
     * Item ids of the difficulty picker; the chosen row becomes difficulty.
     */
    public static final int[] difficultyMenuItems = {54, 55, 56};
	/**
	 * Item ids passed to initMenu for the options menu of state 8.
	 */
	public static final int[] settingsMenuItems;
	/**
	 * Level-name text ids of the level list, 46 to 52; the last entry carries the disabled bit.
	 */
	public static final int[] levelMenuItems;
	/**
	 * Set while a prompt opened by command 2 is shown, and cleared by command 3; while it is set,
	 * update passes keys to updateInput and the screens draw the message box.
	 */
	public static boolean promptOpen;
    /**
     * When true, phase 1 treats the frame as a dialog answer instead of menu input, and clears it.
     */
    public static boolean promptAnswered;
	/**
	 * 0 for a plain text shown with showText, 1 for a question opened with openDialog, whose answer
	 * keys updateInput then reads. drawBackground also uses it as the current frame of effect
	 * sprite 12's animation, wrapping it to 0 at the frame count.
	 */
	public static int promptKind;
    /**
     * Id of the dialog last opened with openDialog, compared by the answer handlers.
     */
	public static int promptTextId;
	public static String statusText;
    /**
     * The dialog choice: 1 is the accepting answer in every handler, and phase 4 resets it to 0.
     */
    public static int promptAnswer;
	public static boolean allowBack;
	/**
	 * Number of lines of the wrapped prompt text, set by showText and openDialog.
	 */
	public static int promptLineCount;
    /**
     * Set when a menu opens a question and cleared when it is backed out; the main menu draws the
     * message box into its back buffer only while it is set.
     */
    static boolean drawPromptFrame;
	/**
	 * Nine-byte save buffer: byte 0 is the marker 1, byte 1 soundEnabled, byte 2 difficulty, byte
	 * 3 topDifficultyUnlocked, bytes 4-5 currentLevel, bytes 6-7 a levelOrder entry and byte 8 promoShown.
	 */
	public static byte[] saveData;
	public static int loadProgress;
	public static boolean dialogOpen;
	/** Paused by DialogueBox while a key-driven bar is open: the Cutscene that opened it, or null. */
	static DialogueBox.Timer timer;
	/** Hint picked by DialogueBox for the line it draws, -1 for none; nothing reads it. */
	static int hintId = -1;
	/** Set by DialogueBox when a key press advances it; nothing reads it. */
	static boolean keyHandled;
	/**
	 * Set in state 12 and kept in 17: paintGame shows one all-black frame after the return to 17
	 * before normal drawing resumes.
	 */
	static boolean resumeBlackout;
	/**
	 * Set in state 17 and kept in 12: runPauseMenuState shows one all-black frame after the switch to
	 * 12 before normal drawing resumes.
	 */
	static boolean pauseBlackout;
    /**
     * Counts paints during either black-frame delay, and is reset once drawing
     * resumes.
     */
	static int blackoutFrames;
	/**
	 * Set in state 4 (and on a restart from dialog 41): when play follows state 4, 12 or 20,
	 * paintGame blacks out the screen for 15 frames, counted in the next field, and then clears
	 * both.
	 */
	static boolean levelStartBlackout;
	static int levelStartBlackoutFrames;
	public static final int[] cheatSequenceA;
	public static final int[] cheatSequenceB;
	/**
	 * Number of keys of each cheat sequence matched so far; it is used as the index of the next
	 * expected key.
	 */
	public static int cheatProgressA;
	public static int cheatProgressB;
	public static int[] tileCodeColors;
	public static boolean forceRedraw;
	/**
	 * Set when the promo screen of state 22 has been shown, and kept in the save as byte 8.
	 */
	static boolean promoShown;
	Image offscreenImage;
	Graphics offscreenGraphics;
    public static int panelTop;
    /**
     * Chooses between entries 102 and 299 on the main menu, and whether item 69 asks before
     * starting a new game.
     */
	public static boolean hasSaves;
	/**
	 * Cleared on every state but 6 and never set; while clear, the main menu's first paint after
	 * loading only requests a full redraw.
	 */
	static boolean menuFlag;
    /**
     * Records that a dialog was opened from the current screen, which changes where the back key
     * leads.
     */
    public static boolean menuPromptShown;
    public static int currentPage;
    public static int pageCount;
	public static boolean exitRequested;
	public static int scrollSpeed;
	/**
	 * Page of the paged text that runOptionsInfoState shows, from 0 to infoPageCount - 1.
	 */
	public static int infoPage;
	/**
	 * Number of seven-line pages of the text that runOptionsInfoState shows.
	 */
	public static int infoPageCount;
	/**
	 * One row per level group, each listing level numbers that rise by one. The first and last
	 * entries act as the group's bounds in the level menu, and drawLevelMap reads two
	 * MapPoints.values per row.
	 */
	public static final int levelGroups[][];
	/**
	 * Height of the message box or menu panel: 60 plus 20 per row, or 24 plus the prompt's lines.
	 */
	public static int panelHeight;
	/**
	 * State of the message box or menu panel; drawMessageBox draws only while it is 2, 3 or 4.
	 */
	public static int panelState;
	/**
	 * Index into levelGroups of the group the level menu has selected.
	 */
	public static int levelGroupIndex;
	/**
	 * Row of answerButtonAnims drawn for both answer buttons in the static pass; always 0.
	 */
	public static int idleAnimRow;
	/**
	 * Row of answerButtonAnims drawn for the chosen answer button; always 1.
	 */
	public static int pressedAnimRow;
	/**
	 * Rows are picked by idleAnimRow or pressedAnimRow and hold animation ids for sprites[9]: row 0 the
	 * idle and row 1 the pressed frames of the left and right answer buttons.
	 * drawMessageBox places entry 0 at x 0 and the later entries at x 320.
	 */
	public static int answerButtonAnims[][];
    /**
     * Compared against levelMapMode and levelListMode to tell the level map from the level list.
     */
	public static int levelMenuMode;
	/** Value of levelMenuMode while the level menu shows the map of level groups. */
	static int levelMapMode;
    /** Value of levelMenuMode while the level menu shows one group's level list. */
    static int levelListMode;
    static Image backBuffer;
	/**
	 * Graphics of backBuffer; drawing is routed here between swapToBackBuffer and restoreScreen.
	 */
	static Graphics backBufferGraphics;
    /**
     * Single slot that holds the screen graphics while drawing is redirected, so the begin and end
     * redirect calls cannot nest.
     */
    static Graphics savedGraphics;
    /**
     * Level to continue from: set to currentLevel when the save is read, a level is finished or
     * play starts, then clamped to the last levelTypes index and used as the starting level.
     */
	static int resumeLevel;
    /**
     * Chain of level numbers. The level after level L is the entry that follows L's first
     * appearance; a level in the last position, or one not listed, has no successor.
     */
	static int[] levelOrder;
	/**
	 * Indexed by level number, the same numbers stored in levelGroups.
	 */
	public static boolean[] levelUnlocked;
	public static int textSetIndex;
	public static boolean pausedFlag;
	public static Image[] images;
    /**
     * sprites[4] is the font sprite that drawDialog uses for wrapping and drawing text.
     */
	public static Sprite[] sprites;
	/**
	 * Touch cursor over the chosen answer button, created by drawMessageBox on first use.
	 */
	public static Animator answerCursor;
    public static Animator popupSprite;
	public static Animator titleAnimator;
	public static Sprite[] spriteSlots;
	public static String currentText;
	/**
	 * Result of measureLines. Element 0 is used as the number of wrapped lines, both for the page
	 * count and for the scroll height.
	 */
	public static short[] lineBreaks;
    /**
     * Gates painting in phase 2 on most screens; several screens set it again every frame to keep
     * repainting.
     */
	public static boolean needsUpdate;
    /**
     * Forces the static layer to be rebuilt on the next paint, and is cleared once that is done.
     */
	public static boolean fullRedraw;
	public static int animTimer;
	public static int currentLevel;
	/**
	 * Chosen difficulty, the row picked from difficultyMenuItems; saved as byte 2.
	 */
	public static int difficulty;
	/**
	 * Set once the last level is finished on difficulty 1 (or by a cheat); it unlocks item 56 of
	 * the difficulty picker and is saved as byte 3.
	 */
	public static boolean topDifficultyUnlocked;
    /**
     * Indices 7 to 10 give the camera's left, right, top and bottom bounds.
     */
	/**
	 * Level layer metrics set by loadLevelLayer: [0] and [1] tiles across and down (20 pixels each),
	 * [2] and [3] pixel size, [4] tile count, [5] and [6] copies of the size, [7] and [9] zero,
	 * [8] and [10] how far the layer exceeds a 320x240 view.
	 */
	public static int[] levelMetrics;
    /**
     * Tile grid read and written by tileCodeAtPixel, tileCodeAt and setTile, stored row-major with
     * levelMetrics[0] cells per row; each cell holds its tile code minus one.
     */
	private static byte[] tileGrid;
	/**
	 * Packed records, each a parameter count byte followed by that many little-endian shorts;
	 * loadSaveState does nothing while this is null.
	 */
	private static byte[] entityData;
	/**
	 * Holds the one tile sprite of the level layer, made by loadLevelIcon for loadLevelLayer.
	 */
	public static Sprite layerSprites[];
    /**
     * One type per level, so its length is the level count; type 1 makes loadLevelLayer set
     * modeFlag. Its length bounds resumeLevel when item 102 picks a level.
     */
	public static final int[] levelTypes;
	/**
	 * Read at index 2 * (offset in group + group's first level), and turned into a frame offset by
	 * levelKeyIndex.
	 */
	public static final String[] levelPacks;
    /**
     * Camera mode read by updateCamera: 0 snaps to the player, 1 follows, 3, 4 and 6 track with
     * fixed offsets, 8 pans to moveTarget, 9 pans horizontally and 10 auto-scrolls; switchCameraMode
     * ignores values of 11 and above.
     */
	private static int cameraMode;
    /**
     * Camera top-left in whole pixels; the view covers 320 by 240 pixels from here. Entity x and y
     * are in 1/256 pixels and are compared against viewX << 8.
     */
	public static int viewX;
	public static int viewY;
    /**
     * Screen-shake offset that updateCamera adds to viewX and viewY after clamping, and takes
     * off again at the start of the next update; shakeY holds the negated shake.
     */
	public static int shakeX;
	public static int shakeY;
    /**
     * Visible screen as {left, top, right, bottom}, scaled by 256 to match entity x and y.
     */
	public static int[] view;
    /**
     * Same as view but widened by 224 pixels left and right, 168 above and 72 below; isInView
     * and the kind 9 case of isVisibleSprite test against it.
     */
	public static int[] extendedViewRect;
    /**
     * Per-edge camera limits as {left, top, right, bottom}; an entry of zero means the level bound
     * from levelMetrics is used instead.
     */
	public static int[] cameraLimits;
    /**
     * Holds the camera mode to return to once a focusOn pan ends.
     */
    public static int focusReturnMode;
    public static Entity moveTarget;
    /**
     * Largest per-frame step of a focusOn pan, and also the distance at which the pan counts as
     * arrived.
     */
    public static int focusSpeed;
    /**
     * The edge fields are the final clamp range for viewX and viewY, rebuilt on every
     * updateCamera call.
     */
    static int edgeLeft;
    static int edgeTop;
	static int edgeRight;
    static int edgeBottom;
    /**
     * When nonzero, offsetOverrideY and offsetOverrideX replace the vertical and horizontal offsets
     * used in camera modes 3, 4 and 6; leaving mode 3 clears them.
     */
    static int offsetOverrideY;
    static int offsetOverrideX;
    /**
     * Frames left during which updateFollowCamera tracks the player horizontally whatever its
     * state; finishFocus sets it to 32 and each follow frame counts it down to zero.
     */
    public static int followTrackFrames;
	public static int cameraBiasY;
    public static int projectileCount;
    /**
     * Kind 2 entities collected each frame, at most 20, with projectileCount as the count.
     */
    public static Entity[] projectiles;
    /**
     * One flag per slot, 14 in all, set by markNeededSlots for each slot the level data references.
     */
	private static int[] slotNeeded;
	public static final int[] typeToSlot;
	public static final int[][] spriteLoadTable;
    public final static int[] subtypeToSlot;
    public final static int[] bonusToSlot;
    /**
     * Number of used slots in entities; addSprite caps it at 290.
     */
    public static int entityCount;
    /**
     * All entities; the first entityCount are scanned each frame, and findSpriteById expects them in
     * ascending id order.
     */
    public static Entity[] entities;
	public static int actorCount;
    /**
     * Visible sprites in draw order, with actorCount entries in use, capped at 49 by
     * addVisibleSprite.
     */
    public static Entity[] actors;
	public static int nearViewCount;
    /**
     * Sprites near the view, with nearViewCount entries in use, updated each frame by updateActors.
     */
    public static Entity[] nearViewSprites;
    /**
     * True for a frame in which a blocking cutscene stepped; passed on to every entity update.
     */
	static boolean inputBlocked;
    public static Animator hintArrow;
    /**
     * Id of the entity the hint arrow last pointed at, or -1, so a change of target restarts the
     * arrow's animation 3.
     */
	public static int arrowTargetId;
    /**
     * Decremented on every positionArrow call; while it is still non-negative, the kind-1 arrow
     * can be held on its middle frame.
     */
    static int arrowHoldTimer;
    static boolean arrowShown;
    public static boolean spritesDirty;
    /**
     * Bits published as pressed this frame, taken from keysDownBuffer minus any bits released since
     * the last frame.
     */
	static int keysPressed;
    /**
     * Press bits gathered by keyPressed since the last updateKeyState.
     */
	static int keysDownBuffer;
    /**
     * Bits treated as held this frame; consumeKeys can clear bits here for the rest of the frame.
     */
    static int keysHeld;
    /**
     * Running held set: keyPressed adds bits and keyReleased removes them; it is copied into
     * keysHeld once per frame.
     */
    static int keysHeldBuffer;
    /**
     * Frames the held set has stayed unchanged: reset to -1 on a change and then counted up while
     * any key is held.
     */
	static int heldFrames;
    /**
     * Release bits gathered by keyReleased since the last updateKeyState.
     */
	static int keysUpBuffer;
    /**
     * Last non-empty set of pressed bits; it stays latched after release, so '#' can match it
     * against cheatMasks.
     */
    static int lastKeysPressed;
    /**
     * Frames since the last frame in which a key was pressed.
     */
	static int framesSincePress;
	static int[] cheatUnlockKeys;
	static int[] cheatMasks;
	static String[] cheatNames;
	static boolean cheatEntering;
    /**
     * Position in cheatUnlockKeys of the next key the hidden sequence expects.
     */
	static int cheatIndex;
	public static boolean cheatOpen;
	public static boolean fastMoveCheat;
	public static boolean showRectCheat;
	public static boolean showPhyCheat;
	public static boolean showWaysCheat;
	public static boolean goldenCheat;
    static String messageText;
    /**
     * Frame count that controls how long messageText is shown; the cheat code sets it to 30.
     */
	static int messageFrames;
    /**
     * When set, and direct input is off, native key events are ignored, so only setKeyState and
     * releaseKeyState can change the masks.
     */
	private static boolean keyGate;
	public static int[] blockX;
	public static int[] blockY;
    /**
     * Tiles queued by queueBlock, at most 15, which flushBlocks clears.
     */
	public static int blockCount;
    /**
     * dialogIndex, dialogEnd and dialogDelay all hold -1 when no dialog runs; drawDialog draws
     * nothing until all three are set.
     */
	static int dialogIndex;
	static int dialogEnd;
	static int dialogDelay;
    static boolean dialogUsesTextIds;
	/**
	 * fadeStep sets how far the black bands close in while fadeMode is non-zero; see paintGame.
	 */
    /**
     * Fade progress from 0 to 16, stepped once per updateFade call in the direction that fadeMode
     * picks: 1 steps down, 2 steps up.
     */
	private static int fadeStep;
	private static int fadeMode;
	public static int flashTimer;
    public static boolean confirmPending;
	public static Animator confirmWidget;
	public static int decisionTimer;
	public static int speedStat;
	public static boolean slowMotion;
    public static int slowFactor;
	public static byte[][][] scriptData;
	public static short[] scriptIds;
	public static Cutscene currentCutscene;
	static final int[] paramSizes;
	/**
	 * bandHeight accumulates bandStep each frame and is held in 0..10 as the height of the
	 * lower black band.
	 */
	public static int bandHeight;
	public static int bandStep;
    public static String[] dialogueLines;
	static Animator heroAnim;
	static int circleSize;
    static Animator backgroundSprite;
    static Animator decorSprite;
	public static boolean backdropPending;
	public static boolean healthBarPending;
	public static boolean topPanelPending;
    public static boolean showBadge;
	public static boolean drawScores;
    /**
     * Six parallel arrays of ten pop-up slots. slotFrame holds the frame to draw, with -1
     * meaning the slot is free; slotY is the current height and slotLife counts the frames left at
     * rest.
     */
	/**
	 * Cleared by resetTimers; formatTime returns null while this array is null.
	 */
    static int[] slotFrame;
    static int[] slotVisible;
    static int[] slotY;
    static int[] slotSpeed;
    static int[] slotStep;
    static int[] slotLife;
    static Animator introSprite;
    static String introText;
    /**
     * Step of the intro sequence: 0 sets it up, 1 plays it, and any other value does nothing.
     */
	static int introStep;
    public static int selectedTab;
    private static boolean bonusPending;
    /**
     * Character position reached by the word-by-word reveal of the tip text.
     */
    public static int revealIndex;
    /**
     * Exclusive upper bound of reachable levels, never raised above levelTypes.length.
     */
	public static int levelLimit;
    /**
     * Set only once the summary has been fully drawn, so confirm keys are ignored until the player
     * has seen it.
     */
    public static boolean summaryShown;
    public static int[] scoreValues;
    static int[] levelStats;
	static int[][][] rankBounds;
    public static Animator scoreSprite;
	public static int rankOfLevel;
    public static boolean backKeyPressed;
    /**
     * Level snapshot buffer of 4686 bytes: a 46-byte header plus room for 290 records of 16 bytes
     * each.
     */
	/**
	 * Header offsets read by loadSaveState: 0 and 2 player position, 4 saved entity count, 6
	 * player id, 8 to 37 player fields, then 16-byte entity slots starting at 46.
	 */
	public static byte[] levelBytes;
	public static int fadeOverlayTimer;
	public static int currentScore;
	static final String[] mimeTypes;
	/**
	 * One rewindable stream per sound index, 34 in all; a slot stays null if its archive entry
	 * failed to load.
	 */
	static ByteArrayInputStream[] soundStreams;
	/**
	 * Index into mimeTypes for each sound, forced to -1 when outside 0 to 2.
	 */
	public static int[] soundTypes;
	/**
	 * When a sound is playing, a request whose value here is greater than the playing sound's is
	 * dropped, so lower values win.
	 */
	static byte[] soundPriorities;
	static javax.microedition.media.Player soundPlayer;
	/**
	 * Index of the sound last started by playSound; stopSound sets it to -1.
	 */
	public static int currentSound;
	/**
	 * Stamped only for sounds with index above 5, which must be at least minSoundGap milliseconds
	 * apart.
	 */
	public static long lastSoundStart;
	public static long minSoundGap;
	public static boolean soundEnabled;
    public static boolean introFinished;
    public static boolean introSkipped;
	/** Remaining display time of the current message. */
	static int msgTimeLeft;
	/**
	 * Null means no message is showing; updateMenus and updateHud skip parts of their drawing
	 * while it is set.
	 */
	static String msgCurrentText;
	static boolean pendingRefresh;
	static final String[] packNames;
	public static final int[] slotCapacities;
	/**
	 * Rows of {group, level name index, sprite slot}, searched by applySlot, hasPackSlot and
	 * findSlot.
	 */
	public static int[][] packSlotTable;
	public static GameFlags touchInput;
    public static boolean hudVisible;
	public static boolean specialButtonBlinks;
	public static boolean optionsOpen;
	public static boolean helpOpen;
	public static boolean aboutOpen;
	public static boolean exitPending;
	public static boolean exitConfirmed;
	public static boolean resumePending;
	public static boolean rightZonePending;
	public static int blinkFrame;
	public static Animator touchHudAnim;
	public static int menuSelection;
	public static boolean keyHeld;
	/**
	 * Two frames per menuIndex: the even entry is the released button, the following odd entry the
	 * pressed one.
	 */
	public static final int[] hudButtonFrames;
	public static boolean keyDownSeq;
	static final int[] skippedKinds;
    /**
     * Each row starts with a level number followed by entity ids that count as visible on that
     * level, whatever their flags or position.
     */
    static final int[][] alwaysVisibleIds;
	/**
	 * One saved clip rectangle shared by saveClip and restoreClip, so nested saves overwrite it.
	 */
	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;

    private static final int PAUSE_PROMPT = 230;
    private static final int HELP_TEXT = 286;
    private static final int SUCCESS_PROMPT_TEXT = 308;
    private static final int ENDING_TEXT = 313;

	static {
		settingsMenuItems = new int[] { 29, 53, 78, 93 };
		levelMenuItems = new int[] { 46, 47, 48, 49, 50, 51, -2147483596 };
		drawPromptFrame = true;
		saveData = null;
		loadProgress = 0;
		dialogOpen = false;
		resumeBlackout = false;
		pauseBlackout = false;
		blackoutFrames = 0;
		levelStartBlackout = false;
		levelStartBlackoutFrames = 0;
		// Key masks of the two hidden sequences that checkCheatCodes walks, one press per call.
		cheatSequenceA = new int[] { 4, 256, 128, 256, 8, 8 };
		cheatSequenceB = new int[] { 64, 4, 16, 16, 4 };
		tileCodeColors = new int[] { 0, 3394611, 3342336, 16711680, 16750848, 16776960, 10027263, 16711884, 255, 255,
				255, 255 };
		forceRedraw = false;
		promoShown = false;
		menuFlag = false;
		menuPromptShown = false;
		currentPage = 0;
		pageCount = 0;
		scrollSpeed = 2;
		infoPage = 0;
		infoPageCount = 0;
		levelGroups = new int[][] { { 0, 1, 2, 3 }, { 4, 5, 6 } };
		idleAnimRow = 0;
		pressedAnimRow = 1;
		answerButtonAnims = new int[][] { { 4, 2 }, { 5, 3 } };
		levelMenuMode = 0;
		levelMapMode = 0;
		levelListMode = 1;
		resumeLevel = 0;
		levelOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
		// One flag per entry of levelOrder (eight). Only the first level starts unlocked.
		levelUnlocked = new boolean[] { true, false, false, false, false, false, false, false };
		animTimer = 0;
		currentLevel = 0;
		difficulty = 0;
		topDifficultyUnlocked = false;
		levelTypes = new int[] { 0, 0, 0, 1, 4, 4, 4 };
		levelPacks = new String[] { "/9", "/12", "/9", "/13", "/9", "/14", "/11", "/15", "/10", "/16", "/10", "/17",
				"/10", "/18" };
		cameraMode = 1;
		viewX = 0;
		viewY = 0;
		shakeX = 0;
		shakeY = 0;
		view = new int[4];
		extendedViewRect = new int[4];
		cameraLimits = new int[4];
		focusReturnMode = 11;
		moveTarget = null;
		focusSpeed = 13;
		edgeLeft = 0;
		edgeTop = 0;
		edgeRight = 0;
		edgeBottom = 0;
		offsetOverrideY = 0;
		offsetOverrideX = 0;
		followTrackFrames = 0;
		cameraBiasY = 0;
		projectileCount = 0;
		projectiles = new Entity[20];
		slotNeeded = new int[14];
		// Maps a type number to a slot index; -1 marks a type with no slot.
		typeToSlot = new int[] { 0, 1, -1, -1, -1, 2, -1, -1, 0, 4, -1, 5, -1, -1, -1, 7, -1, -1, -1, -1, 6, -1, -1,
				-1, -1, 4, -1, -1, -1, -1, -1 };
		spriteLoadTable = new int[][] { { 0, 0, 0 }, { 0, 1, 1 }, { 0, 2, 2 }, { 0, 3, 3 } };
		subtypeToSlot = new int[] { 3 };
		bonusToSlot = new int[] { 11 };
		entityCount = 0;
		// Fixed capacities: up to 290 entities in total, 50 visible and 50 near the view. Code that fills
		// them must stay within these sizes.
		entities = new Entity[290];
		actorCount = 0;
		actors = new Entity[50];
		nearViewCount = 0;
		nearViewSprites = new Entity[50];
		inputBlocked = false;
		hintArrow = null;
		arrowTargetId = -1;
		arrowHoldTimer = -1;
		arrowShown = false;
		spritesDirty = false;
		cheatUnlockKeys = new int[] { 2, 8, 128, 512 };
		// Parallel to cheatNames: both hold ten entries, so index i pairs a mask with its label.
		cheatMasks = new int[] { 262144, 2, 4, 8, 16, 32, 64, 128, 256, 512 };
		cheatNames = new String[] { "Fast Move", "Show Rect", "Show Phy", "Show Ways", "Golden", "no used",
				"no used", "unlock level", "Level Complete", "Level Failed" };
		cheatEntering = false;
		cheatOpen = false;
		fastMoveCheat = false;
		showRectCheat = false;
		showPhyCheat = false;
		showWaysCheat = false;
		goldenCheat = false;
		messageText = null;
		messageFrames = 0;
		keyGate = true;
		blockX = new int[15];
		blockY = new int[15];
		blockCount = 0;
		dialogIndex = -1;
		dialogEnd = -1;
		dialogDelay = -1;
		dialogUsesTextIds = false;
		fadeStep = 0;
		fadeMode = 0;
		flashTimer = 0;
		confirmPending = false;
		decisionTimer = 0;
		speedStat = 100;
		slowMotion = false;
		slowFactor = 1;
		paramSizes = new int[] { 6, 6, 9, 2, 4, 4, 4, 4, 4, 2, 4, 6, 4, 6, 2, 7, 2 };
		bandHeight = 0;
		bandStep = 0;
		dialogueLines = null;
		backdropPending = true;
		healthBarPending = true;
		topPanelPending = true;
		showBadge = true;
		drawScores = false;
		introStep = -1;
		bonusPending = false;
		levelLimit = 1;
		summaryShown = false;
		levelStats = new int[4];
		rankBounds = new int[][][] {
				{ { 330, 300, 330, 210, 330, 0, 330, 300, 210, 210, 330 }, { 8, 8, 8, 0, 8, 0, 8, 8, 0, 0, 8 },
						{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 3, 3, 3, 0, 3, 0, 3, 3, 0, 0, 3 } },
				{ { 420, 420, 420, 240, 420, 0, 420, 390, 240, 240, 420 }, { 6, 6, 6, 0, 6, 0, 6, 6, 0, 0, 6 },
						{ 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 }, { 1, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1 } } };
		rankOfLevel = 0;
		backKeyPressed = false;
		fadeOverlayTimer = 16777215;
		currentScore = 0;
		// MIME types for the Mobile Media API, covering WAV, MIDI and AMR audio.
		mimeTypes = new String[] { "audio/x-wav", "audio/midi", "audio/amr" };
		// Both sound arrays hold 34 entries, so one sound index is valid in each.
		soundStreams = new ByteArrayInputStream[34];
		soundTypes = new int[34];
		soundPlayer = null;
		currentSound = -1;
		lastSoundStart = -1L;
		minSoundGap = 1000L;
		soundEnabled = false;
		msgTimeLeft = 0;
		msgCurrentText = null;
		pendingRefresh = false;
		packNames = new String[] { "/0", "/2", "/3", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13",
				"/14", "/15", "/16", "/17", "/18" };
		slotCapacities = new int[] { 25, 45, 40, 30 };
		// Each row holds three ints: a group, a resourceIndex lookup and a third column.
		// loadSpriteSlot passes that third column to Sprite.loadPalette, using the row index
		// returned by findSlot.
		packSlotTable = new int[][] { { 1, resourceIndex("/2"), 0 }, { 0, resourceIndex("/9"), 1 },
				{ 1, resourceIndex("/7"), 2 }, { 2, resourceIndex("/7"), 3 }, { 7, resourceIndex("/7"), 3 },
				{ 8, resourceIndex("/7"), 3 }, { 5, resourceIndex("/7"), 3 }, { 3, resourceIndex("/7"), 3 },
				{ 11, resourceIndex("/7"), 3 }, { 4, resourceIndex("/7"), 3 } };
		hudVisible = false;
		specialButtonBlinks = false;
		optionsOpen = false;
		helpOpen = false;
		aboutOpen = false;
		exitPending = false;
		exitConfirmed = false;
		resumePending = false;
		rightZonePending = false;
		blinkFrame = 0;
		keyHeld = false;
		hudButtonFrames = new int[] { 22, 23, 24, 25 };
		keyDownSeq = false;
		skippedKinds = new int[] { 3, 12, 6, 27, 23, 14, 26, 23, 21, 13, 10, 31 };
		alwaysVisibleIds = new int[][] {
				{ 6, 79, 82, 88, 89, 90, 19, 92, 91, 93, 96, 97, 138, 98, 401, 460, 461, 462, 463 } };
	}

	// Runs one frame: handles a pending state change, input, and the update message.
	private void update() throws Exception {
		// If more than 2500 ms passed since the previous call, hideNotify then showNotify run, as
		// if the screen had been hidden and shown again. With lastFrameTime starting at 0, this
		// always happens on the first frame.
		long delta = System.currentTimeMillis() - lastFrameTime;
		lastFrameTime = System.currentTimeMillis();
		if (delta > 2500) {
			hideNotify();
			showNotify();
		}
		// Sends leave (3) to the old state before currentState changes. It then records the old
		// state in previousState, installs the target and clears nextState to -1. Setting enterPending
		// makes the new state get its enter message in this same frame.
		if (stateChangePending) {
			handleMessage(3);
			stateChangePending = false;
			enterPending = true;
			previousState = currentState;
			currentState = nextState;
			nextState = -1;
		}
		// The counters are zeroed before the enter message (0), so the handler sees stateFrames and
		// stateTime at 0 while it sets up.
		if (enterPending) {
			enterPending = false;
			stateFrames = 0;
			stateTime = 0;
			handleMessage(0);
		}

		// Key state and cheat-sequence tracking are refreshed before any handler reads input this
		// frame.
		updateKeyState();
		updateCheatCode();

		if (touchInput != null)
			touchInput.update();
		// During play, updateInput takes the place of the update message. The handler only gets
		// update (1) on the frame where updateInput clears promptOpen. Outside play, update is sent
		// every frame.
		if (promptOpen) {
			updateInput();
			if (!promptOpen) {
				handleMessage(1);
			}
		} else {
			handleMessage(1);
		}
		// Incremented after update, so a state sees stateFrames 0 on its first update and 1 on the next.
		stateFrames++;
		stateTime += Engine.frameTime;
		return;

	}

	private void paintFrame() throws Exception {

		// During play, paint (2) is sent only when needsUpdate or Engine.forceRepaint is set, and
		// the dialog soft keys are redrawn after it. Outside play, paint runs on every call.
		if (promptOpen) {
			if (needsUpdate || Engine.forceRepaint) {
				handleMessage(2);
				drawDialogSoftKeys();
			}
		} else {
			handleMessage(2);
			// State 18 sets needsUpdate after each paint, so the paint-on-demand check in play is
			// already true when play resumes.
			if (currentState == 18)
				needsUpdate = true;
			// Marks the whole 320x240 screen dirty after a non-game paint. The soft-key bar is then drawn
			// for every state except 12.
			Engine.repaintArea(0, 0, 320, 240);

			if (currentState != 12)
				drawSoftKeys();

		}
	}

	private static void drawScreenBackground() {
		// Background index 2 is the default; states 12, 13, 14, 16 and 23 use 11, which selects a
		// full-screen gradient instead of a sprite. For example, state 5 takes the default branch:
		// sprites[2] is set to mode 1, drawn at 0,0, then set back to mode 0. State 3 sets mode 1
		// only while promptOpen, so outside play it draws with the mode it already has.
		int background = 2;
		switch (currentState) {
			case 3: {
				if (promptOpen)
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
	private static void requestState(int toState) {
		// Keys are cleared even when toState is -1, so a -1 request swallows input without
		// switching. Two calls before the next frame leave only the later target.
		clearKeys();
		if (toState == -1) {
			return;
		}
		nextState = toState;
		stateChangePending = true;
	}

	private static void startLoadSequence() {

		// Starts the load sequence of loadSequence: pollLoadFinished returns true once runLoadStep has set
		// loadFinished. loadStepCount is the sequence's step count (0 gives 18, 1 gives 32, 2 gives 4,
		// 4 gives 3); any other step, such as 3, leaves loadStepCount unchanged.
		loadFinished = false;
		loadStarted = true;
		loadStepIndex = 0;
		switch (loadSequence) {
			case 0:
				loadStepCount = 18;

				break;
			case 1:

				loadStepCount = 32;
				break;
			case 2:

				loadStepCount = 4;
				break;
			case 4:

				loadStepCount = 3;
				break;
		}

	}

	private static boolean pollLoadFinished() {
		// Returns true only once per startLoadSequence, because loadStarted is cleared here. Any
		// nextScreen other than 17 is requested through requestState and then reset to -1.
		if (loadStarted && loadFinished) {
			if (nextScreen != 17) {

				requestState(nextScreen);
				nextScreen = -1;

			}
			loadStarted = false;

			return true;
		}

		return false;
	}

	private static void loadSpriteSlot(int slot) {

		// The slot is loaded only if slotNeeded marks it with 1 or isAlwaysLoadedSlot or isMenuType
		// accepts it. slotNeeded is indexed first and has 14 entries, so slot must be 0 to 13.
		if ((!(slotNeeded[slot] == 1 || isAlwaysLoadedSlot(slot)) && !isMenuType(slot)))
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
						spriteSlots[slot] = createSpriteFull(slot, 1, true, true, false);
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
		// column goes to loadPalette. For example, a result of 3 reads packSlotTable[3][2], which is
		// 3, so loadPalette(3, 3) runs before the sprite applies palette 3.
		int paletteEntry = 0;
		if ((paletteEntry = findSlot(slot, "/7")) != (-1)) {

			Sprite.loadPalette(paletteEntry, packSlotTable[paletteEntry][2]);
			spriteSlots[slot].applyPalette(paletteEntry);
		}

	}

	private static void resetStateMachine() {
		// Starts at state 1 with only enterPending set, so the next update sends enter to state 1
		// without a leave message. previousState of -1 records that no state came before.
		currentState = 1;
		previousState = -1;
		nextState = -1;
		stateChangePending = false;
		enterPending = true;
		stateFrames = 0;
		stateTime = 0;
	}

	// Forwards a message (0 enter, 1 update, 2 paint, 3 leave) to the handler of the current state.
	private void handleMessage(int message) {
		try {
			// resumeBlackout is set in state 12 and kept while in 17, so it survives moves between
			// 12 and 17. pauseBlackout is the same, set in 17 and kept in 12. levelStartBlackout is set in
			// state 4 and kept through 17, 20 and 12; menuFlag is cleared in every state but 6.
			if (currentState == 12) {
				resumeBlackout = true;
			} else if (currentState != 17) {
				resumeBlackout = false;
			}
			if (currentState == 17) {
				pauseBlackout = true;
			} else if (currentState != 12) {
				pauseBlackout = false;
			}
			if (currentState == 4) {
				levelStartBlackout = true;
			} else if (currentState != 17 && currentState != 20 && currentState != 12) {
				levelStartBlackout = false;
			}
			if (currentState != 6) {
				menuFlag = false;
			}
			// States with no case here, such as 0, 5, 9 and 13, get no handler call for any
			// message.
			switch (currentState) {
				case 1:
					runBootState(message);
					break;
				case 22:
					runPromoState(message);
					break;
				case 2:
					runSplashState(message);
					break;
				case 3:
					runStartScreenState(message);
					break;
				case 4:
					runLoadingState(message);
					break;
				case 18:
					runOptionsInfoState(message);
					break;
				case 6:
					runMainMenuState(message);
					break;
				case 16:
					runPauseAboutState(message);
					break;
				case 8:
					runOptionsState(message);
					break;
				case 15:
					runAboutState(message);
					break;
				case 17:
					handleGameplay(message);
					break;
				case 7:
					handleLevelMenu(message);
					break;
				case 12:
					runPauseMenuState(message);
					break;
				case 21:
					updateLevelSummary(message);
					break;
				case 23:
					runEndingState(message);
					break;
				case 11:
					runDifficultyMenuState(message);
					break;
				case 19:
					updateLevelResult(message);
					break;
				case 20:
					updateTipScreen(message);
					break;
				case 10:
					runMusicMenuState(message);
					break;
				case 14:
					runPauseMusicMenuState(message);
					break;
				default:
					break;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Each call runs one step and then advances loadStepIndex. An exception is printed and the step
	 * still counts, so the sequence keeps moving.
	 */
	private static void runLoadStep() {
		try {
			if (loadSequence == 0) {
				switch (loadStepIndex) {
				case 0:
					loadStringTable("/" + textSetName(textSetIndex), 0);
					break;

				case 1:
					openPack("/2");
					break;

				case 3:
					// Reads from the pack opened at step 1 into the sprite created at step 2. The
					// steps must run in numeric order.
					short[] data = (short[]) readObject(0);
					sprites[4].loadMapping(data);
					sprites[5].copyFrom(sprites[4]);
					sprites[5].prepare();
					break;

				case 2:
					sprites[4] = createSprite(1, 7, false, false);
					// Both slots point at one sprite until some other step replaces slot 5.
					sprites[5] = sprites[4];

					int variant;

					// The variant is applied only when the entry exists and its index is found.
					if (hasPackSlot(1, "/2") && (variant = findSlot(1, "/2")) != -1) {
						sprites[4].selectVariant(variant);
					}
					break;

				case 5:
					openPack("/5");
					break;

				case 6:
					closePack();
					break;

				case 4:
					closePack();
					break;

				case 7:
					openPack("/6");
					// falls through: steps 7 and 8 make sure the shared sprite is loaded

				case 8:
					// The null check means the sprite is created once, even though steps 7 and 8
					// both reach here.
					if (sprites[2] == null) {
						sprites[2] = createSprite(0, 2, true, false);
					}
					break;

				case 9:
					openPack("/6");
					sprites[8] = createSprite(3, 0, false, false);
					sprites[9] = createSprite(4, 1, true, true);
					sprites[15] = createSprite(8, 0, false, false);
					sprites[10] = createSprite(5, 0, false, false);
					break;

				case 10:
					sprites[7] = createSprite(2, 0, false, false);
					break;

				case 11:
					closePack();
					break;

				case 12:
					openPack("/4");
					// Read before closePack so the bytes come from this pack.
					soundPriorities = (byte[]) readObject(7);
					closePack();
					loadSounds();
					break;

				case 13:
					openPack("/3");
					loadSounds();
					break;

				case 17:
					openPack("/5");
					byte[] imageData = readPackEntry(1);
					images[0] = Image.createImage(imageData, 0, imageData.length);
					closePack();
					break;

				case 14:
					closePack();
					break;

				default:
					break;
				}
			} else if (loadSequence == 1) {
				switch (loadStepIndex) {
				case 0:
					// Dropping these references lets the menu graphics be collected before the
					// level loads.
					if (images[0] != null) {
						images[0] = null;
					}

					if (sprites != null) {
						if (sprites[2] != null) {
							sprites[2].refresh();
							sprites[2] = null;
						}

						if (sprites[12] != null) {
							sprites[12] = null;
						}

						if (sprites[3] != null) {
							sprites[3].refresh();
							sprites[3] = null;
						}

						if (sprites[10] != null) {
							sprites[10].refresh();
							sprites[10] = null;
						}
					}

					releaseBackBuffer();
					confirmWidget = null;
					flushCache();
					break;

				case 1:
					openPack("/4");
					// loadEntityTables reads from the pack opened on the previous line, so the open
					// must come first.
					loadEntityTables();
					closePack();
					break;

				case 2:
					{
						loadTexts("/" + textSetName(textSetIndex), 1 + currentLevel);
					}
					break;

				case 25:
					closePack();
					break;

				case 8:
					closePack();
					break;
					
				case 29:
					// With no entity data, no entities are made, but the save buffer, timers and
					// cameraBiasY are still reset.
					if (entityData != null) {
						loadEntities(entityData);
						sortSprites(0);
					}
					allocateSaveBuffer();
					resetTimers();
					cameraBiasY = 0;
					break;

				case 3:
					// Each level has two keys. For currentLevel 2, step 3 opens levelPacks[4] and
					// step 6 opens levelPacks[5].
					openPack(levelPacks[currentLevel << 1]);
					break;

				case 7:
					loadLevelLayer();
					break;

				case 9:
					markNeededSlots();
					break;

				case 5:
					closePack();
					break;

				case 4:
					loadLevelIcon();
					break;

				case 6:
					openPack(levelPacks[(currentLevel << 1) + 1]);
					loadResources();
					break;

				case 26:
					openPack("/8");
					break;

				case 10:
					openPack("/7");
					if (spriteSlots == null) {
						// The array is created only once, and steps 11 to 24 fill its 14 slots.
						spriteSlots = new Sprite[14];
					}
					break;

				case 28:
					closePack();
					break;

				case 30:
				case 31:
					break;

				case 27:
					// Each row holds a slot, an image index and a pack entry, read from the pack
					// opened at step 26. Slots left empty by steps 11 to 24 are skipped.
					for (int i = 0; i < spriteLoadTable.length; i++) {
						if (spriteSlots[spriteLoadTable[i][0]] != null) {
							spriteSlots[spriteLoadTable[i][0]].loadImage(spriteLoadTable[i][1], readPackEntry(spriteLoadTable[i][2]));
						}
					}
					break;

				default:
					// Maps steps 11 to 24 onto sprite numbers 0 to 13. For example, step 11 loads
					// 0 and step 24 loads 13.
					if (loadStepIndex >= 11 && loadStepIndex < 25) {
						loadSpriteSlot(loadStepIndex - 11);
					}
					break;
				}
			} else if (loadSequence == 2) {
				switch (loadStepIndex) {
				case 0:
					clearSpriteCache();
					resetScene(true);
					clearEntityTables();
					break;

				case 1:
					if (spriteSlots != null) {
						// Disposes all 14 effect slots before dropping the array, so nothing keeps
						// their resources.
						for (int i = 0; i < 14; i++) {
							if (spriteSlots[i] != null) {
								spriteSlots[i].free();
								spriteSlots[i] = null;
							}
						}
					}

					spriteSlots = null;
					break;

				case 2:
					releaseResources();

					// Save data is written only when leaving for screen 6.
					if (nextScreen == 6) {
						writeSaveData(0);
					}

					flushCache();
					break;

				case 3:
					openPack("/6");

					if (sprites[12] == null) {
						sprites[12] = createSprite(6, 1, true, true);
					}

					sprites[2] = createSprite(0, 2, true, false);
					sprites[3] = createSprite(1, 0, false, false);
					sprites[10] = createSprite(5, 0, false, false);
					sprites[8] = createSprite(3, 0, false, false);
					closePack();
					openPack("/5");
					readPackEntry(1);


					byte[] imageData = readPackEntry(1);
					images[0] = Image.createImage(imageData, 0, imageData.length);
					closePack();
					break;
				}
			} else if (loadSequence == 4) {
				switch (loadStepIndex) {
				case 2:
					sprites[10] = createSprite(5, 0, false, false);
					sprites[12] = createSprite(6, 1, true, true);
					closePack();
					break;

				case 0:
					openPack("/6");
					sprites[2] = createSprite(0, 2, true, false);
					break;
					
				default:
					// Every other step of this sequence just asks for a garbage collection.
					System.gc();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Once loadFinished is set, loadStepIndex no longer advances until something else clears it.
		if (!loadFinished) {
			loadStepIndex++;

			if (loadStepIndex >= loadStepCount) {
				loadFinished = true;
			}
		}
	}

	/**
	 * Must run while pack "/4" is open, as step 1 of the level sequence does. Entry 6 is read and
	 * its value discarded, and clearEntityTables later drops the same tables.
	 */
	private static void loadEntityTables() {
		Companion.moveTable = (int[][]) readObject(0);
		Companion.speedList = (int[]) readObject(1);
		Companion.rangeTable = (int[][]) readObject(2);
		Entity.typeTable = (int[][]) readObject(3);
		readObject(6);
		Player.weaponTable = (int[]) readObject(4);
	}

	private static void clearEntityTables() {
		Companion.moveTable = null;
		Companion.speedList = null;
		Companion.rangeTable = null;
		Entity.typeTable = null;
		Player.weaponTable = null;
	}

	/**
	 * Records are stored back to back: one count byte n, then n values of two bytes each. For
	 * example, bytes 02 05 00 10 01 give a record of 5 and 272. The first value is the entity id.
	 */
	private static void loadEntities(byte[] data) {
		startFadeOut();
		fadeStep = 32;

		try {
			for (int i = 0, j = 0; j < data.length;) {
				// Masking with 0xFF stops sign extension, so a record can hold up to 255 values.
				int size = data[j++] & 0xFF;

				short[] record = new short[size];

				// Each value is stored in two bytes, low byte first.
				for (i = 0; i < size; i++) {
					int low = data[j] & 0xFF;
					int high = (data[j + 1] & 0xFF) << 8;

					record[i] = (short) (low | high);

					j += 2;
				}

				if (isSkippedKind(record[0])) {
					// The record's bytes are already used by this point, so j is on the next
					// record and skipping is safe.
					continue;
				}

				short id = record[0];

				Entity createdEntity = Entity.create(id, record);

				if (createdEntity.type == 0) {
					player = (Player) createdEntity;
				}

				// Only a type 8 entity with stats[0] non-zero and stats[9] not -1 gets a
				// cutscene, which is loaded by the index found for stats[9] and started at once.
				// Reusing i here is harmless because the inner loop resets it.
				if ((createdEntity.type == 8) && (createdEntity.stats[0] != 0) && (createdEntity.stats[9] != -1)) {
					createdEntity.cutscene = null;

					Cutscene cutscene = new Cutscene();
					createdEntity.cutscene = cutscene;

					i = Cutscene.findIndex(createdEntity.stats[9]);

					createdEntity.cutscene.load(i);
					createdEntity.cutscene.start();
				}
			}
		} catch (Exception e) {
			// A failing record ends the loop, and entities created before it stay in place.
			e.printStackTrace();
		}
	}

	private static Sprite createSprite(int entry, int animationsMask, boolean loop, boolean animate) {
		return createSpriteFull(entry, animationsMask, loop, animate, false);
	}

	/**
	 * Reads the sprite from the pack that is currently open. Each set bit of animationsMask starts
	 * that animation index, but only when loop is true. For example, mask 2 starts animation 1 and
	 * mask 7 starts 0, 1 and 2. refresh runs only when loop and animate are both set.
	 */
	private static Sprite createSpriteFull(int entry, int animationsMask, boolean loop, boolean animate, boolean useAlternativeFrame) {
		Sprite sprite = new Sprite();

		byte[] data = readPackEntry(entry);

		sprite.load(data, 0);
		if (useAlternativeFrame) {
			sprite.setAlternate(true);
		}

		for (int i = 0; (animationsMask >> i) != 0; i++) {
			if ((((animationsMask >> i) & 1) != 0) && loop) {
				sprite.preloadAnimation(i, 0, -1, -1);
			}
		}

		if (loop && animate) {
			sprite.refresh();
		}

		return sprite;
	}

	private static void setSoftKeys(int rightKey, int leftKey, boolean showBar) {
		leftSoftKey = leftKey;
		rightSoftKey = rightKey;
		softKeyBarFilled = showBar;
	}

	/**
	 * Draws the left (text 1) and right (text 2) soft-key labels along the bottom of the 320 by
	 * 240 screen. The pressed frame is used while the key's zone has focus or a pointer. In state
	 * 17 with an active cutscene, the right key shows text 5 and can dismiss the dialog.
	 */
	private static void drawSoftKeys() {
		if (currentState == 17) {
			setClip(0, 0, 320, 240);
		}

		Graphics g = graphics;

		if (isBuffered()) {
			g = graphics;
		}

		// Skips drawing unless a repaint is requested or a cutscene is showing outside states 12
		// to 14. States 17, 20 and 21 always draw.
		if (!needsUpdate && !forceRepaint && ((currentCutscene == null) || (currentState == 12) || (currentState == 13) || (currentState == 14))
				&& (currentState != 21) && (currentState != 20) && (currentState != 17)) {
			return;
		}

		if (softKeyBarFilled) {
			g.setColor(0);
			fillRect(g, 0, 225, 320, 15);
		}

		if (touchInput.leftEnabled && (leftSoftKey != -1) && (rightSoftKey != -3) && (leftSoftKey != -2)) {
			// The height of frame 0 of animation 3 puts the bar flush with the bottom: it is drawn
			// at 240 minus that height.
			int y = sprites[9].getFrameHeight(sprites[9].getFrame(3, 0));

			// Zone 12 is the left key: frame 5 when pressed, frame 4 otherwise. Zone 13 uses
			// frames 3 and 2.
			if (touchInput.isInZone(12)) {
				if (GameFlags.isPointerPressed()) {
					sprites[9].drawFrame(graphics, 5, 0, 0, 240 - y, 0);
				} else if (touchInput.isPointerDown() || touchInput.isPointerHeld()) {
					sprites[9].drawFrame(graphics, 5, 0, 0, 240 - y, 0);
				} else {
					sprites[9].drawFrame(graphics, 4, 0, 0, 240 - y, 0);
				}
			} else {
				sprites[9].drawFrame(graphics, 4, 0, 0, 240 - y, 0);
			}

			sprites[5].setTextColor(0);
			sprites[5].drawText(graphics, getText(1), 30, 225, 3);
		}

		if (touchInput.rightEnabled && (rightSoftKey != -1) && (rightSoftKey != -3) && (rightSoftKey != -2)) {
			int y = sprites[9].getFrameHeight(sprites[9].getFrame(3, 0));

			if (touchInput.isInZone(13)) {
				if (GameFlags.isPointerPressed()) {
					sprites[9].drawFrame(graphics, 3, 0, 320, 240 - y, 0);
				} else if (touchInput.isPointerDown() || touchInput.isPointerHeld()) {
					sprites[9].drawFrame(graphics, 3, 0, 320, 240 - y, 0);
				} else {
					sprites[9].drawFrame(graphics, 2, 0, 320, 240 - y, 0);
				}
			} else {
				sprites[9].drawFrame(graphics, 2, 0, 320, 240 - y, 0);
			}

			sprites[5].setTextColor(0);
			sprites[5].drawText(graphics, getText(2), 290, 225, 3);
		}

		if ((sprites != null) && (sprites[5] != null)) {
			sprites[5].setTextColor(0);

			if (!touchInput.pauseIconHidden && (leftSoftKey != -1) && (leftSoftKey == -2) && (spriteSlots != null) && (spriteSlots[8] != null)) {
				spriteSlots[8].drawFrame(g, 28, 0, 0, 240, 0);
			}

			if (rightSoftKey != -1) {
				if (((currentCutscene != null) && currentCutscene.active) && (currentState == 17)) {
					if (currentState == 17) {
						int y;

						// Puts zone 13 back in the bottom-right 80 by 32 area after the hero
						// branch moved it.
						if (rightZonePending || rightZoneMoved) {
							touchInput.setZone(13, 240, 208, 80, 32);
							rightZonePending = false;
							rightZoneMoved = false;
						}

						y = sprites[9].getFrameHeight(sprites[9].getFrame(3, 0));

						if (touchInput.isInZone(13) && (touchInput.isPointerDown() || touchInput.isPointerHeld())) {
							sprites[9].drawFrame(graphics, 3, 0, 320, 240 - y, 0);
						} else {
							sprites[9].drawFrame(graphics, 2, 0, 320, 240 - y, 0);
						}

						// The dialog is dismissed when the pointer is released, not when it goes
						// down, and the cutscene is then marked resumed.
						if ((touchInput.isInZone(13)) && (dialog != null) && (inputBlocked) && (!touchInput.isPointerDown() && !touchInput.isPointerHeld())) {
							currentCutscene.waiting = false;
							currentCutscene.resumed = true;
							dialog.reset();
							dialog = null;
						}

						sprites[5].drawText(graphics, getText(5), 290, 225, 3);
					}
				} else {
					// The empty branches act as guards. The hero animation runs only for
					// rightSoftKey -3 in state 17 when the player is not linked to a type 26
					// entity, nothing is scrolling or fading, and no dialog is open.
					if (rightSoftKey == -2) {
					} else if (rightSoftKey != -3) {
					} else if (currentState != 17) {
					} else if ((player.platform != null) && (player.platform.type == 26)) {
					} else if ((bandHeight > 0) || (fadeMode != 0)) {
					} else if (dialog != null) {
					} else {
						Sprite heroSprite = spriteSlots[8];

						if (heroAnim == null) {
							heroAnim = new Animator(heroSprite, 0, 0);
						}

						heroAnim.update(frameTime);

						if (rightZonePending) {
							// While the hero shows, zone 13 moves to the top of the screen.
							// Setting rightZoneMoved makes the cutscene branch restore it later.
							touchInput.setZone(13, 130, 10, 80, 32);
							rightZonePending = false;
							rightZoneMoved = true;
						}

						heroAnim.setPosition(140, 30);

						// An alert takes priority over a hint: animation 22 for an alert,
						// animation 20 for a hint.
						if ((companion != null) && companion.isActive() && (companion.hintShown || companion.alertShown)) {
							if (companion.alertShown) {
								if (heroAnim.isFinished() || (heroAnim.animation != 22)) {
									heroAnim.play(22, -1);
								}
							} else {
								if (companion.hintShown) {
									if (heroAnim.isFinished() || (heroAnim.animation != 20)) {
										heroAnim.play(20, -1);
									}
								}
							}
						} else {
							// Returns early while the player moves or is busy, which also skips
							// the shrinking circle below.
							if ((player.moveX == 1) || (player.moveY == 1) || (player.moveY == -1) || player.freeAim
									|| (player.state == 38)) {
								return;
							}

							if ((heroAnim.animation != 40) || heroAnim.isFinished()) {
								heroAnim.play(40, -1);
							}
						}

						if ((companion != null) && companion.isActive() && (companion.hintShown || companion.alertShown)) {
							heroAnim.draw();
						}

						// The circle centred at 291,232 shrinks by 26 each frame. For example, 78
						// draws at 78, 52 and 26, then stops.
						if (circleSize > 0) {
							setColor(-1);
							fillArc(291 - (circleSize >> 1), 232 - (circleSize >> 1), circleSize, circleSize, 0, 360);
							circleSize -= 26;
						}
					}
				}
			}
		}
	}

	private static void clearSoftKeys() {
		rightSoftKey = -1;
		leftSoftKey = -1;
		softKeyBarFilled = false;
	}

	/**
	 * The list must not be longer than itemIds, which holds 20 entries.
	 */
	private static void initMenu(int titleId, int[] list, int visibleItems) {
		itemList = list;

		itemCount = list.length;

		for (int i = 0; i < itemCount; i++) {
			itemIds[i] = list[i];
		}

		setScrollWindow(titleId, visibleItems);
	}

	private static void setItemListWithBase(int titleId, int firstId, int[] list, int visibleItems) {
		itemList = list;
		itemCount = list.length;

		// drawItemRows uses this text id, plus a 1-based number, for rows when itemList is null.
		itemBase = firstId;

		for (int i = 0; i < itemCount; i++) {
			itemIds[i] = list[i];
		}

		setScrollWindow(titleId, visibleItems);
	}

	/**
	 * A negative title id starts at row 0, otherwise the row is restored from menuCursors. The window
	 * scrolls so the cursor is on the last visible row. For example, cursor 6 with 4 visible rows
	 * gives scrollTop 3.
	 */
	private static void setScrollWindow(int titleId, int visible) {
		scrollTop = 0;
		visibleCount = visible;
		Game.cursor = titleId < 0 ? 0 : menuCursors[titleId];

		if (Game.cursor >= itemCount) {
			Game.cursor = 0;
		}

		if (Game.cursor > visibleCount - 1) {
			scrollTop = Game.cursor - (visibleCount - 1);
		}
	}

	/**
	 * Disables every entry equal to itemId by setting its high bit. With removeEntry set, the
	 * entries from the first match onward shift left by one and the count drops.
	 */
	private static void removeItem(int itemId, boolean removeEntry) {
		boolean remove = false;

		for (int i = 0; i < itemCount; i++) {
			if (itemIds[i] == itemId) {
				itemIds[i] |= Integer.MIN_VALUE;

				if (removeEntry) {
					remove = true;
				}
			}

			if (remove && i + 1 < itemCount) {
				itemIds[i] = itemIds[i + 1];
			}
		}

		if (remove) {
			itemCount--;

			if (cursor >= itemCount) {
				cursor = 0;
			}

			if (cursor > visibleCount - 1) {
				scrollTop = cursor - (visibleCount - 1);
			}
		}
	}

	// Entries with the high bit set are disabled and skipped by the cursor.
	private static void moveSelection() {
		if (isKeyPressed(1028)) {
			if (itemCount <= visibleCount) {
				search: {
					int index = cursor;

					do {
						if (index <= -1) {
							break search;
						}

						if (--index < 0) {
							index = itemCount - 1;
						}
					} while ((itemIds[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

					cursor = index;
				}
			} else {
				do {
					cursor--;

					if (cursor < scrollTop) {
						scrollTop--;
					}

					if (cursor < 0) {
						cursor = itemCount - 1;
						// Wrapping to the last entry shows the end of the list. For example, 10
						// items with 4 visible give scrollTop 6.
						scrollTop = 0 > itemCount - visibleCount ? 0 : itemCount - visibleCount;
					}
				} while ((itemIds[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
			}

			needsUpdate = true;
		}

		if (isKeyPressed(2304)) {
			if (itemCount <= visibleCount) {
				search: {
					int index = cursor;

					do {
						if (index >= itemCount) {
							break search;
						}

						index++;

						if (index > itemCount - 1) {
							// Moving past the end wraps to row 0 without checking whether that
							// entry is disabled.
							cursor = 0;
							break search;
						}
					} while ((itemIds[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

					cursor = index;
				}
			} else {
				do {
					cursor++;

					if (cursor > (scrollTop + visibleCount) - 1) {
						scrollTop++;
					}

					if (cursor == itemCount) {
						cursor = 0;
						scrollTop = 0;
					}
				} while ((itemIds[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
			}

			needsUpdate = true;
		}
	}

	/**
	 * Command 4 goes to nextScreen and command 1 to state 4. Commands 2 and 3 reset touchInput, set
	 * or clear promptOpen, hide the cursor with -1 and force a full redraw. The command is always cleared
	 * afterward.
	 */
	private static boolean applyCommand(boolean apply) {
		if (apply) {
			if (pendingCommand == 4) {
				requestState(nextScreen);
			} else if (pendingCommand == 1) {
				requestState(4);
			} else if (pendingCommand == 2) {
				promptOpen = true;
				touchInput.reset();

				cursor = -1;
				promptAnswer = -1;
				fullRedraw = true;
				needsUpdate = true;
			} else if (pendingCommand == 3) {
				promptOpen = false;
				touchInput.reset();

				cursor = -1;
				fullRedraw = true;
				needsUpdate = true;
			}
		}

		pendingCommand = 0;
		return true;
	}

	private static void drawItemList(int x, int y, boolean onlyDraw) {
		drawItemRows(x, y, onlyDraw, false);
	}

	/**
	 * Draws up to visibleCount rows from scrollTop, 37 pixels apart. A full redraw hides the
	 * cursor during the loop and restores it afterward. Label ids drop their top four flag bits.
	 * Entry 297 gets colour 3 and disabled entries get colour 2.
	 */
	private static void drawItemRows(int baseX, int baseY, boolean onlyDraw, boolean forceDraw) {
		int savedCursor = cursor;

		if (fullRedraw) {
			cursor = -1;
		}

		String labelText = "";

		for (int i = 0; i < (itemCount < visibleCount ? itemCount : visibleCount); i++) {
			int idx = (scrollTop + i) % itemCount;

			if (idx < 0) {
				continue;
			}

			// When labels are skipped, labelText keeps its earlier value, which starts out empty.
			if (onlyDraw && !forceDraw) {
			} else {
				if (itemList != null) {
					labelText = getText(itemIds[idx] & 0x0FFFFFFF);
				} else {
					labelText = new StringBuffer().append(getText(itemBase)).append(" ").append(idx + (1)).toString();
				}

				labelText = labelText.toUpperCase();

				sprites[5].prepareText(labelText);

				if (itemIds[idx] == 297) {
					sprites[5].setTextColor(3);
				} else if ((itemIds[idx] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
					sprites[5].setTextColor(2);
				} else if (!promptOpen) {
					sprites[5].setTextColor(0);
				}
			}

			drawItemEntry(idx, labelText, baseX, baseY + (i * 37), cursor == idx, 10, onlyDraw, forceDraw);
		}

		cursor = savedCursor;
	}

	private static void drawBackdrop() {
		if (exitRequested) {
			return;
		}

		if (images[0] == null) {
			return;
		}

		if (Painter.canDraw(graphics, images[0], 1000, 1000, 10)) {
			if (isBlinkOn()) {
				// Draws the whole image with anchor 10 at 233,130, and only on blink-on frames, so
				// it flashes.
				graphics.drawRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), 0, 233, 130, 10);
			}
		}
	}

	/**
	 * A selected row gets highlight frame 1 at the right edge when it has focus or a pointer, or
	 * in states 10, 11 and 14. An unselected row gets background module 0, plus module 4 of
	 * sprites[8] when disabled. A full redraw draws the text again.
	 */
	private static void drawItemEntry(int i, String text, int baseX, int baseY, boolean sel, int space, boolean onlyDraw, boolean forceDraw) {
		if (sel) {
			if (GameFlags.isPointerPressed() || touchInput.isPointerDown() || touchInput.isPointerHeld()) {
				sprites[9].drawFrame(graphics, 1, 0, 320, baseY, 0);
			}

			if ((currentState == 10) || (currentState == 14) || (currentState == 11)) {
				sprites[9].drawFrame(graphics, 1, 0, 320, baseY, 0);
			}

			sprites[5].drawText(graphics, text, baseX, baseY, space);
		} else if (onlyDraw || forceDraw) {
			sprites[9].drawModule(graphics, 0, 320, baseY, 0);

			if (((itemIds[i] & Integer.MIN_VALUE) == Integer.MIN_VALUE) && (sprites[8] != null)) {
				sprites[8].drawModule(graphics, 4, 320, baseY, 0);
			}
		}

		if ((!onlyDraw || forceDraw) && fullRedraw) {
			sprites[5].drawText(graphics, text, baseX, baseY, space);
		}
	}

	private static void showText(String text) {
		promptKind = 0;
		promptTextId = -1;
		statusText = text;
		// Wraps the text at 214 pixels, and promptLineCount then holds the resulting line count.
		currentText = sprites[5].wrapText(statusText, 214);
		sprites[5].prepareText(currentText);
		promptLineCount = Sprite.getLineCount();
		// The message box draws the text with lineBreaks, so they are measured for it as openDialog does.
		lineBreaks = sprites[5].measureLines(currentText, 240, 0);
		needsUpdate = true;
	}

	/**
	 * Mode 1 is a prompt: back is the preset answer in promptAnswer, and allowBack enables the back
	 * key in updateInput.
	 */
	private static void openDialog(int textId, int back, boolean allowBack) {
		promptKind = 1;
		Game.allowBack = allowBack;
		promptTextId = textId;
		statusText = getText(textId);
		promptAnswer = back;
		currentText = sprites[5].wrapText(statusText, 214);
		sprites[5].prepareText(currentText);
		promptLineCount = Sprite.getLineCount();
		sprites[5].setTextColor(0);
		lineBreaks = sprites[5].measureLines(currentText, 240, 0);
		needsUpdate = true;
	}

	private static void updateInput() {
		if ((promptKind == 1) && isKeyPressed(12368)) {
			playSoundOnce(16);
			needsUpdate = true;

			// Picks answer 1 when the 4112 keys are pressed, otherwise answer 0.
			if (isKeyPressed(4112)) {
				promptAnswer = 1;
			} else {
				promptAnswer = 0;
			}
		}

		// Sets command 3, which the applyCommand call at the end runs in this same call. No sound
		// plays in state 3.
		if (isKeyPressed(49184)) {
			if (currentState != 3) {
				playSoundOnce(15);
			}

			pendingCommand = 3;
			promptAnswered = true;
		}

		if ((promptKind == 1) && allowBack && isKeyPressed(65536)) {
			playSoundOnce(14);
			drawPromptFrame = false;
			pendingCommand = 3;
		}

		// Runs every call, so a command set above takes effect at once, and a command left at 0 is
		// ignored.
		applyCommand(true);
	}

	private static void drawDialogSoftKeys(){
    	// The three menu values are copied before the intermediate setSoftKeys calls, so the final
    	// call passes back the values read on entry.
    	int savedLeftKey = leftSoftKey;
    	int savedRightKey = rightSoftKey;
    	boolean savedShowBar = softKeyBarFilled;
        if (promptKind == 1)
        {
            if (allowBack)
                setSoftKeys(2, 0, savedShowBar);
            else
                setSoftKeys(-1, 0, false);
        } else
        {
            setSoftKeys(-1, 1, savedShowBar);
        }
        drawSoftKeys();
        setSoftKeys(savedRightKey, savedLeftKey, savedShowBar);
    }
	/**
	 * Returns the text with the given index.
	 */
	public static final String getText(int index)
    {
		return Engine.loadString(index);
    }
	
	private static void resetSaveData()
    {
        // Any missing, short or unmarked buffer is replaced, so the loop below always has nine
        // bytes to zero.
        if (saveData == null)
        {
            saveData = new byte[9];
        } else
        if (saveData.length < 9 || saveData[0] != 1)
        {
            saveData = null;
            saveData = new byte[9];
        }
        for (int i = 0; i < 9; i++)
            saveData[i] = 0;

        // Writing kind 0 after zeroing stores the marker byte and the current progress, so the
        // next load sees a valid header.
        writeSaveData(0);
    }
	
	private static void writeSaveData(int saveKind){
        // Kind 0 writes every field except byte 3, kind 1 writes bytes 1 to 3, and kinds 2 and 3
        // write bytes 3 to 7. Kinds 0, 2 and 3 need levelLimit of at least 1 to index levelOrder.
        switch (saveKind)
        {
        case 0:
            Engine.writeByte(saveData, 0, (byte)1);
            Engine.writeShort(saveData, 4, (short)currentLevel);
            Engine.writeShort(saveData, 6, (short)levelOrder[levelLimit - 1]);
            Engine.writeByte(saveData, 1, (byte)(soundEnabled ? 1 : 0));
            Engine.writeByte(saveData, 2, (byte)difficulty);
            Engine.writeByte(saveData, 8, (byte)(promoShown ? 1 : 0));
            break;
        case 1:
            Engine.writeByte(saveData, 1, (byte)(soundEnabled ? 1 : 0));
            Engine.writeByte(saveData, 2, (byte)difficulty);
            Engine.writeByte(saveData, 3, (byte)(topDifficultyUnlocked ? 1 : 0));
            break;

        case 2:
        case 3:
            Engine.writeShort(saveData, 4, (short)currentLevel);
            Engine.writeByte(saveData, 3, (byte)(topDifficultyUnlocked ? 1 : 0));
            Engine.writeShort(saveData, 6, (short)levelOrder[levelLimit - 1]);
            break;
        }
        try
        {
            // A failed save is printed and ignored, so the in-memory buffer may hold newer values
            // than the stored record.
            Engine.saveRecord("MC2", saveData);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
	
	private static void loadSaveData()
    {
        saveData = null;
        try
        {
            saveData = Engine.loadRecord("MC2");
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // A missing record, a short one, or one whose first byte is not 1 is treated as no save,
        // and defaults are written back.
        if (saveData == null || saveData.length < 9 || saveData[0] != 1)
            resetSaveData();
        else
        {
            currentLevel = Engine.readShort(saveData, 4);
            // currentLevel is capped at the last index of levelTypes. For example, a stored 50
            // with a 20-entry table becomes 19.
            if (currentLevel >= levelTypes.length)
                currentLevel = levelTypes.length - 1;
            resumeLevel = currentLevel;
            // The short at offset 6 is used as an index into levelOrder here. A stored 2 unlocks
            // levelOrder[0] through levelOrder[2], and the loop also stops at the end of
            // levelOrder.
            for (int i = 0; i < levelOrder.length && i <= Engine.readShort(saveData, 6); i++)
                levelUnlocked[levelOrder[i]] = true;

            levelLimit = 1 + levelOrder[Engine.readShort(saveData, 6)];
            difficulty = Engine.readByte(saveData, 2);
            topDifficultyUnlocked = Engine.readByte(saveData, 3) == 1;
            promoShown = Engine.readByte(saveData, 8) == 1;
        }
    }

	private static void resetProgress()
    {
        currentLevel = 0;
        levelGroupIndex = 0;
        levelLimit = 1;
        hasSaves = false;
        difficulty = 0;
        // Starting at 1 leaves levelUnlocked[0] as it is, so the first entry stays unlocked after
        // a reset.
        for (int i = 1; i < levelUnlocked.length; i++)
            levelUnlocked[i] = false;

    }
	
	private void paintGame()
    {
        if (previousState == 12 && currentState == 17 && resumeBlackout)
        {
            blackoutFrames++;
            // Only the first frame after the flag is set is blacked out; the next frame falls
            // through and resets both values.
            if (blackoutFrames <= 1)
            {
                Engine.setColor(0);
                Engine.setClip(0, 0, 320, 240);
                Engine.fillRect(Engine.graphics, 0, 0, 320, 240);
                return;
            }
        }
        resumeBlackout = false;
        blackoutFrames = 0;
        if (fadeMode != 0)
        {
            Engine.setColor(0);
            Engine.setClip(0, 0, 320, 240);
            Engine.fillRect(Engine.graphics, 0, 0, 320, 240);
            // The bands close in from top and bottom. For example, fadeStep 8 gives band = 60 and a
            // clip of (0, 60, 320, 120). For fadeStep 4, band is 30, so the top stays at 35 but the
            // height is 240 - 60 = 180.
            int band = (120 * fadeStep) / 16;
            int top = band;
            if (band < 35)
                top = 35;
            Engine.setClip(0, top, 320, 240 - band * 2);
        } else
        {
            bandHeight += bandStep;
            if (bandHeight <= 0)
                bandHeight = 0;
            else
            if (bandHeight >= 10)
                bandHeight = 10;
            // With a lower band showing, the top 35 rows and the bottom bandHeight rows are
            // painted black. The clip then covers the rows between them, starting 81 rows lower
            // when a dialog that is not full-screen is open. With bandHeight 10 and no dialog,
            // the clip is (0, 35, 320, 195).
            if (bandHeight > 0)
            {
                int top = 35;
                int bottom = 240 - bandHeight;
                Engine.setColor(0);
                Engine.setClip(0, 0, 320, 240);
                Engine.fillRect(0, 0, 320, 35);
                Engine.fillRect(0, bottom, 320, bandHeight);
                if (fadeStep == 0 && dialog != null && !dialog.needsRedraw)
                    top += 81;
                Engine.setClip(0, top, 320, bottom - top);
            }
        }
        updateCamera();
        updateViewport();
        if (showPhyCheat)
            drawTiles();
        // The world goes under the HUD, the dialog and the full-screen narration; the hint arrow
        // and the companion's overlay go over the world.
        drawEntities(Engine.graphics);
        // The grapple rope, in the play view 35 px below the top (the same offset Entity.draw adds).
        if (player != null)
        {
            Engine.graphics.translate(0, 35);
            player.drawRope(Engine.graphics);
            Engine.graphics.translate(0, -35);
        }
        if (!showRectCheat && currentState == 17 && player != null)
        {
            drawTutorialArrow();
            if (companion != null && companion.isActive())
                companion.drawOverlay();
        }
        if (!fastMoveCheat && currentState == 17)
        {
            if (player != null && player.sprite != null && player.sprite.sprite == spriteSlots[6])
                player.sprite.restart();
            drawFade(Engine.graphics);
            if (flashTimer > 0)
                flashTimer--;
            if (player.state != 38)
            {
                // Panels are drawn only when neither bands nor fade are active. Otherwise
                // backdropPending is set, so the backdrop is redrawn on the first clear frame.
                if (bandHeight <= 0 && fadeMode == 0)
                {
                    if (backdropPending || Engine.forceRepaint)
                        drawBackdrop(Engine.graphics);
                    if (healthBarPending)
                        drawHealthBar();
                    if (topPanelPending || isOutOfAmmo())
                        drawTopPanel();
                    if (showBadge)
                        drawTitlePanel();
                } else
                {
                    backdropPending = true;
                }
            } else
            if (dialog == null)
                drawFreeAimOverlay(Engine.graphics);
            dialogOpen = false;
            if (fadeStep == 0 && dialog != null && dialog.needsRedraw)
            {
                // The clip is saved, widened to the whole screen for the full-screen dialog and
                // then restored, so the band clipping still applies to later drawing.
                saveClip();
                Engine.setClip(0, 0, 320, 240);
                dialog.paint();
                restoreClip();
                dialogOpen = true;
            }
            drawDialog();
        }
        if (player != null && player.removed && player.targetIndex == -1)
            resetHud();
        // The "Show Rect" cheat draws the visible actors again with their ids and boxes.
        if (showRectCheat)
            drawDebugView();
        drawMessage(Engine.graphics);
        updateConfirm();
        if (currentCutscene != null)
            currentCutscene.paint(Engine.graphics);
        // pendingRefresh is consumed here, so resortSprites(0) runs once for each request.
        if (pendingRefresh)
        {
            resortSprites(0);
            pendingRefresh = false;
        }
        if (stateChangePending)
        {
            Engine.setColor(0);
            Engine.fillRect(Engine.graphics, 0, 0, 320, 240);
        }
        drawSlots(Engine.graphics);
        updateIntro();
        // The black fill is applied after all other drawing. The return skips the reset below
        // until levelStartBlackoutFrames passes 15.
        if ((previousState == 4 || previousState == 12 || previousState == 20) && currentState == 17 && levelStartBlackout)
        {
            levelStartBlackoutFrames++;
            if (levelStartBlackoutFrames <= 15)
            {
                Engine.setColor(0);
                Engine.setClip(0, 0, 320, 240);
                Engine.fillRect(Engine.graphics, 0, 0, 320, 240);
                return;
            }
        }
        levelStartBlackout = false;
        levelStartBlackoutFrames = 0;
    }
	
	private static void updateGame()
    {
        if (dialog != null)
        {
            dialog.update();
            // Pressing key mask 65536 while the cutscene is skippable and visible finishes it, closes
            // the dialog and ends this tick without updating the level.
            if (isKeyPressed(65536) && currentCutscene != null && currentCutscene.skippable && currentCutscene.visible)
            {
                playSoundOnce(14);
                currentCutscene.finish();
                currentCutscene.visible = true;
                dialog.close();
                dialog = null;
                return;
            }
            if (!dialog.initialized)
                dialog = null;
        }
        if (fastMoveCheat)
        {
            // Only one direction applies per tick because of the else-if chain. The camera moves
            // 20 pixels and the player moves 5120, which is 20 << 8 in its fixed-point units.
            if (isKeyHeld(1028))
            {
                viewY -= 20;
                if (player != null)
                    player.posY -= 5120;
            } else
            if (isKeyHeld(2304))
            {
                viewY += 20;
                if (player != null)
                    player.posY += 5120;
            } else
            if (isKeyHeld(4112))
            {
                viewX -= 20;
                if (player != null)
                    player.posX -= 5120;
            } else
            if (isKeyHeld(8256))
            {
                viewX += 20;
                if (player != null)
                    player.posX += 5120;
            }
            // The player is then held inside the visible area. With viewX 100, x is kept between
            // 25600 and 107520.
            if (player != null)
            {
                player.posX = clamp(player.posX, viewX << 8, (viewX + 320) << 8);
                player.posY = clamp(player.posY, viewY << 8, (viewY + 240) << 8);
            }
            if (player != null && player.attached != null)
            {
                player.attached.posX = player.posX;
                player.attached.posY = player.posY;
            }
            // cameraMode is zeroed for the level and camera update in this mode, then restored,
            // so the value outside these calls is unchanged.
            int savedMode = cameraMode;
            cameraMode = 0;
            updateLevel();
            updateCamera();
            cameraMode = savedMode;
            return;
        } else
        {
            updateLevel();
            updateSprites();
            updateFade();
            return;
        }
    }
	/**
	 * Tracks both cheat key sequences.
	 * 
	 * @return true if either sequence has just been completed
	 */
	private static boolean checkCheatCodes()
    {
        // A call where the next expected key is not pressed sends that sequence back to its start.
        if (isKeyPressed(cheatSequenceA[cheatProgressA]))
        {
            cheatProgressA++;
            // When sequence A completes, the method returns at once, so sequence B is not checked
            // on that call.
            if (cheatProgressA == cheatSequenceA.length)
            {
                cheatProgressA = 0;
                pendingCommand = 2;
                showText(getText(98));
                return true;
            }
        } else
        {
            cheatProgressA = 0;
        }
        if (isKeyPressed(cheatSequenceB[cheatProgressB]))
        {
            cheatProgressB++;
            if (cheatProgressB == cheatSequenceB.length)
            {
                cheatProgressB = 0;
                pendingCommand = 2;
                showText(getText(99));
                return true;
            }
        } else
        {
            cheatProgressB = 0;
        }
        return false;
    }
	
	private static void drawTiles()
    {
        // Finds the range of 20-pixel tiles under the 320 by 240 view. The bounds are inclusive,
        // so one extra partial column and row are covered. For viewX 50, columns 2 to 18 are
        // visited, and the first is drawn at x = -10.
        int firstColumn = viewX / 20;
        int firstRow = viewY / 20;
        int lastColumn = (viewX + 320) / 20;
        int lastRow = (viewY + 240) / 20;
        int x = firstColumn * 20 - viewX;
        for (int column = firstColumn; column <= lastColumn; column++)
        {
            int y = firstRow * 20 - viewY;
            for (int row = firstRow; row <= lastRow; row++)
            {
                drawTileCode(x, y);
                y += 20;
            }

            x += 20;
        }

    }
	
	private static void drawTileCode(int x, int y)
    {
        // Screen coordinates are turned back into tile coordinates. The drawing is then shifted
        // down 35 rows to clear the top band used by paintGame.
        int code = tileCodeAt((x + viewX) / 20, (y + viewY) / 20);
        y += 35;
        // Only positive codes are drawn: an outline in tileCodeColors[code] with the code number
        // centred in the tile. tileCodeColors must have an entry for every code returned.
        if (code > 0)
        {
            Engine.setColor(tileCodeColors[code]);
            Engine.drawRect(x, y + 1, 20, 20);
            sprites[4].setPalette(1);
            sprites[4].drawString(Engine.graphics, (new StringBuffer()).append("").append(code).toString(), x + 10, y + 10, 0);
        }
    }
	
	private static void runBootState(int phase) throws Exception{
        // Phase 0 loads the base pack and creates the image and sprite arrays before the engine
        // and slot setup that may use them. Phases 4 and 5 only clear or set pausedFlag.
        if(phase == 0){
        	Engine.loadPack("/1", 0, 1);
        	Engine.setEncoding("UTF-8");
        	images = new Image[1];
        	sprites = new Sprite[16];
        	soundEnabled = false;
        	pausedFlag = false;
        	textSetIndex = 0;
        	Engine.initEngine();
            initSpriteSlots();
            initPopupSlots();
        }
        if(phase == 1)
        {
            requestState(2);
        }
        if (phase == 4)
        {
        	pausedFlag = false;
        } 
        if (phase == 5)
        {
        	pausedFlag = true;
        }
    }
	
	private void runSplashState(int phase) throws Exception{
        if (phase == 0)
        {
            // The splash sprite is built only when absent. Archive "/5" is opened just for that
            // build and closed again.
            if(sprites[0] == null){
            	Engine.openPack("/5");
            	sprites[0] = createSprite(0, 1, true, true);
                Engine.closePack();
            }
            needsUpdate = true;
            Engine.loadPack("/1", 0, 1);
            currentLevel = 0;
            difficulty = 0;
            loadStepIndex = 0;
            loadStepCount = 0;
        }
        if (phase == 1)
        {
            // Once stateTime exceeds 4000, the loading screen is queued with screen 3 as its
            // target and loadSequence 0.
            if (stateTime >  4000)
            {
            	nextScreen = 3;
            	loadSequence = 0;
                requestState(4);
            }
            // Synthetic pointer events are sent at the screen centre, (160, 120), on every tick of
            // this phase.
            pointerPressed(160, 120);
            pointerReleased(160, 120);
            pointerDragged(160, 120);
        }
        // The splash is redrawn only when a repaint is flagged. Frames 0 and 2 are drawn centred
        // at (160, 120).
        if (phase == 2 && (needsUpdate || Engine.forceRepaint))
        {
            Engine.setColor(0);
            Engine.fillRect(0, 0, Engine.getScreenWidth(), Engine.getScreenHeight());
            needsUpdate = false;
            sprites[0].drawFrame(Engine.graphics, 0, 0, 160, 120, 0);
            sprites[0].drawFrame(Engine.graphics, 2, 0, 160, 120, 0);
        }
        if (phase == 3)
        {
        	// The splash sprite is released on exit, and the save is loaded afterwards, so
        	// currentLevel ends up with the stored value rather than 0.
        	loadStepIndex = 0;
        	sprites[0] = null;
        	currentLevel = 0;
            loadSaveData();
        }
    }
	
	private static void drawLoadingBackground()
    {
        // Without a full repaint, the gradient is clipped to the 45-row band starting at y 192, so
        // only the footer area is refreshed.
        if (!Engine.forceRepaint && !needsUpdate)
            Engine.setClip(0, 192, 320, 45);
        else
            Engine.setClip(0, 0, 320, 240);
        Engine.fillGradient(0, 0, 320, 240, 2772087, 6454678, 32);
    }
	
	private static void drawMessage(int offset)
    {
		 // The text index is offset plus currentLevel, so each level reads its own message. A
		 // missing text becomes the empty string before it is wrapped to 300 pixels.
		 currentText = getText(offset + currentLevel);
		 
        if (currentText == null)
            currentText = "";
        lineBreaks = sprites[4].wrapText(currentText, 300, 0);
        sprites[4].drawWrapped(Engine.graphics, currentText, lineBreaks, 160, 97, 0, 100, 3);
    }
	
	private static void runLoadingState(int phase) throws Exception{
        if (phase == 0)
        {
        	setSoftKeys(-1, -1, false);
        	startLoadSequence();
            cancelSound();
            if(sprites[4] != null){
            	sprites[4].setPalette(0);
            }
            needsUpdate = true;
            // Screen 17 needs sprite 14 and the menu animator, which are built once from archive
            // "/6". Every other target reloads the slots instead.
            if (nextScreen == 17)
            {
                if (sprites[14] == null)
                {
                    Engine.openPack("/6");
                    sprites[14] = createSprite(7, 1, true, true);
                    touchHudAnim = new Animator(sprites[14], 0, 0);
                    Engine.closePack();
                }
            } else
            {
                reloadSlots();
            }
            forceRedraw = true;
        }
        if (phase == 3){
            loadSequence = 3;
        }
        if (phase == 1)
        {
            // Leaving for screen 17 requires loadFinished and key mask 16416. nextScreen is then
            // set to -1, which stops the progress bar from being drawn in phase 2.
            if (nextScreen == 17 && loadFinished && isKeyPressed(16416))
            {
                if (nextScreen == 17){
                    reloadSlots();
                    initSpriteSlots();
                }
                playSoundOnce(15);
                requestState(nextScreen);
                nextScreen = -1;
            }
            runLoadStep();
            pollLoadFinished();
        }
        if (phase == 2)
        {
            if (loadSequence != 4)
            {
		    	// Unless a full redraw is forced, drawing is clipped to the footer band. The band
		    	// grows upward by the footerClipExtra of sprites[5].
		    	if(!forceRedraw){
	            	Engine.setClip(0, 199 - sprites[5].footerClipExtra, 320, 41 + sprites[5].footerClipExtra);
		    	}
                if (loadSequence == 0)
                {
                    Engine.setColor(0);
                    Engine.fillRect(0, 0, 320, 240);
                } else
                {
                    if (needsUpdate || Engine.forceRepaint ||loadFinished)
                    {
                    	drawLoadingBackground();
                        if (exitRequested)
                        	exitRequested = false;
                        else
                        if (needsUpdate || Engine.forceRepaint)
                        	drawMessage(234);
                        needsUpdate = false;
                    }
                }
                int barWidth;
                // The bar width is 240 * loadStepIndex / loadStepCount, capped at 240, and loadStepCount must
                // be non-zero here. For example, loadStepIndex 30 and loadStepCount 60 give 120 pixels.
                if ((barWidth = 240 * loadStepIndex / loadStepCount) > 240)
                    barWidth = 240;
                if (sprites[5] != null)
                    if (nextScreen == 17)
                    {
                    	if(forceRedraw){
                    		forceRedraw = false;
                    	}
                    	// While waiting for confirmation, only the blinking prompt is drawn, and
                    	// the method returns before the bar.
                    	if(loadFinished)
                		{
                            if (isBlinkOn())
                            	sprites[4].drawString(Engine.graphics, Engine.loadString(38), 160, 125 + 89, 3);
                            return;
                		}else{
                			sprites[5].drawString(Engine.graphics, getText(36), 160, 125 + 74, 3);
		                }
                    }
                	else if (getText(36) != null && !loadFinished)
                		sprites[5].drawString(Engine.graphics, getText(36), 160, 125 + 74, 3);
                if (nextScreen == -1)
                    return;
                //Show progress bar
                Engine.setColor(0xffffff);
                // The fill starts one pixel inside the 240-pixel outline, so it is barWidth - 1 wide.
                Engine.drawRect(40, 88 + 123, 240, 4);
                Engine.setColor(0x900000);
                Engine.fillRect(41, 89 + 122, barWidth - 1, 3);
                Engine.setClip(0, 0, 320, 240);
            } else
            {
                // loadSequence 4 uses a full black screen with the label and bar centred vertically,
                // instead of the footer layout.
                Engine.setColor(0);
                Engine.fillRect(0, 0, 320, 240);
                int barWidth;
                if ((barWidth = 240 * loadStepIndex / loadStepCount) > 240)
                    barWidth = 240;
                sprites[5].drawString(Engine.graphics, getText(36), 160, 120 - 10, 3);
                Engine.setColor(0xffffff);
                Engine.drawRect(40, 241 - 120, 240, 4);
                Engine.setColor(0x900000);
                Engine.fillRect(41, 242 - 121, barWidth - 1, 3);
            }
        }
    }
	
	private static int mapKeyToAction()
    {
        // The first matching mask wins and 0 means no action. For example, keysPressed with both
        // 0x10000 and 0x1010 set gives 26.
        int action = 0;
        if ((keysPressed & 0x10000) != 0)
            action = 26;
        else
        if ((keysPressed & 0x1010) != 0)
            action = 23;
        else
        if ((keysPressed & 0x2040) != 0)
            action = 24;
        else
        if ((keysPressed & 0x404) != 0)
            action = 21;
        else
        if ((keysPressed & 0x900) != 0)
            action = 32;
        else
        if ((keysPressed & 0x8000) != 0 || (keysPressed & 0x4020) != 0)
            action = 25;
        return action;
    }
	
	private void runPromoState(int phase) throws Exception
    {
        if (phase == 0)
        {
        	setSoftKeys(-1, -1, false);
            Painter.begin(getText(36), 0);
            promoShown = true;
            writeSaveData(0);
            // A 320 by 240 off-screen buffer is created here. Painter draws into it in phase 2,
            // and phase 3 releases it.
            offscreenImage = Image.createImage(320, 240);
            offscreenGraphics = offscreenImage.getGraphics();
            cancelSound();
        }
        if (phase == 1 && Painter.handleAction(mapKeyToAction()))
        {
        	// When Painter accepts the action, the loading screen is entered with loadSequence 4,
        	// which selects its full-screen bar layout, and screen 6 as the target.
        	nextScreen = 6;
        	loadSequence = 4;
            requestState(4);
        }
        if (phase == 2 && offscreenImage != null)
        {
            Painter.paint(offscreenGraphics);
            // The buffer is copied in 80 by 80 blocks with transform 5, the 90-degree rotation of
            // the MIDP Sprite constants, and anchor 20, which is TOP|LEFT. The block at (i, j)
            // lands at x = 160 - j, y = i; for example, (0, 0) lands at (160, 0) and (240, 160)
            // lands at (0, 240).
            for (int i = 0; i < 320; i += 80)
            {
                for (int j = 0; j < 240; j += 80)
                    Engine.graphics.drawRegion(offscreenImage, i, j, 80, 80, 5, 240 - j - 80, i, 20);

            }

        }
        if (phase == 3)
        {
            offscreenImage = null;
            offscreenGraphics = null;
        }
    }
	
	private static void runEndingState(int phase)
        throws Exception
    {
        if (phase == 0)
        {
            reloadSlots();
            if (sprites[12] != null)
                sprites[12] = null;
            needsUpdate = true;
            setSoftKeys(-1, 0, false);
        }
        // Key mask 49184 leaves the ending screen for state 22.
        if (phase == 1 && isKeyPressed(49184))
        {
            requestState(22);
        }
        if (phase == 2)
        {
            drawScreenBackground();
            Engine.setColor(-1);
            String text = getText(306);
            sprites[5].setPalette(0);
            // Text 306 is wrapped to 170 pixels and drawn centred at (160, 120), with the blinking
            // prompt from text 38 drawn below it.
            sprites[5].drawWrapped(Engine.graphics, text, sprites[4].wrapText(text, 170, 200), 160, 120, 0, 4, 3);
            if (isBlinkOn())
                sprites[4].drawString(Engine.graphics, Engine.loadString(38), 160, 125 + 89, 3);
        }
    }

    /**
     * Phase 1 handles either the answer to an open confirm dialog (promptAnswered) or menu input.
     * Cursor values just past the item list stand for two soft buttons and a top-left text, and
     * phase 2 paints their pressed state each frame.
     */
    private void runMainMenuState(int phase) throws Exception {
        if (phase == 0) {
            // The back buffer made here is released in phase 3, but only when nextState is 22.
            createBackBuffer();
            fullRedraw = true;

            loadSound(0);
            initMenu(0, mainMenuItems, 5);
            // Once true it stays true; a levelLimit above 1 also counts as having saves.
            hasSaves = hasSaves || levelLimit > 1;
            // Item 102 is shown only when there are saves and 299 only when there are none, so
            // exactly one of the two entry routes is offered.
            if (!hasSaves) {
                removeItem(102, true);
            }
            if (hasSaves) {
                removeItem(299, true);
            }
            if (!Features.isEnabled()) {
                removeItem(297, true);
            }
            needsUpdate = true;
            sizeMenuPanel(itemCount);
            // Centres the menu vertically on the 240-pixel screen: with panelHeight 80, panelTop
            // is 120 - 40 = 80.
            panelTop = 120 - (panelHeight >> 1);
            playSoundLooped(0, 0);

            // The image comes from archive "/5" only on the first entry; later entries reuse
            // images[0].
            if (images[0] == null) {
                Engine.openPack("/5");
                Engine.readPackEntry(1);
                byte[] imageData = Engine.readPackEntry(1);
                images[0] = Image.createImage(imageData, 0, imageData.length);
                Engine.closePack();
            }
        }

        if (phase == 3) {
            menuCursors[0] = cursor;
            // Only when nextState is 22 are the back buffer and sprites 2, 10 and 12 freed.
            // They are nulled so the null check on sprites[10] in phase 2 skips drawing it.
            if (nextState == 22) {
                releaseBackBuffer();
                sprites[2].free();
                sprites[2] = null;
                sprites[10].free();
                sprites[10] = null;
                sprites[12].free();
                sprites[12] = null;
                System.gc();
            }
        }

        if (phase == 4) {
            promptAnswer = 0;
        }

        if (phase == 1) {
            // A dialog has been answered. The flag is cleared first so the answer is handled once;
            // promptAnswer 1 is the accepting choice.
            if (promptAnswered) {
                promptAnswered = false;
                if (promptTextId == 39 && promptAnswer == 1) {
                    cancelSound();
                    Engine.exit();
                    return;
                }

                // Dialog 42 is opened by item 69 when saves exist. Accepting it wipes progress,
                // saves with writeSaveData(3) and starts a new game on screen 11 with difficultyReturnState 6.
                if (promptTextId == 42 && promptAnswer == 1) {
                    pendingCommand = 4;
                    nextScreen = 11;
                    difficultyReturnState = 6;
                    resetProgress();
                    writeSaveData(3);
                    menuCursors[1] = 0;
                }
            } else {
                // Frames without a key press leave both cheat codes where they are.
                if (anyKeyPressed()) checkCheatCodes();
                if (isKeyPressed(3332)) {
                    playSoundOnce(16);
                }

                moveSelection();
                // The key mask 49184 acts on the highlighted entry. itemId starts as the stored id
                // and is replaced below for the extra indices.
                if (isKeyPressed(49184)) {
                    int itemId = itemIds[cursor];
                    // The last regular slot returns without playing a sound or acting.
                    if (cursor == mainMenuItems.length - 1) {
                        return;
                    }

                    // Indices past the list are the touch targets painted in phase 2: length is
                    // the left soft button (80), length+1 the right one (76) and length+2 the
                    // top-left text (297). With five items, cursor 6 gives 76.
                    if (cursor == mainMenuItems.length) {
                        itemId = 80;
                    } else if (cursor == mainMenuItems.length + 1) {
                        itemId = 76;
                    } else if (cursor == mainMenuItems.length + 2) {
                        itemId = 297;
                    }

                    playSoundOnce(15);
                    if (itemId == 69) {
                        // Without saves, item 69 starts the game at once on level 0. With saves it
                        // first asks through dialog 42, whose answer is handled in the promptAnswered
                        // branch above.
                        drawPromptFrame = true;
                        if (hasSaves) {
                            pendingCommand = 2;
                            openDialog(42, 0, true);
                        } else {
                            pendingCommand = 4;
                            nextScreen = 11;
                            difficultyReturnState = 6;
                            currentLevel = 0;
                            menuCursors[1] = 0;
                        }
                    } else if (itemId == 102) {
                        nextScreen = 17;
                        loadSequence = 1;
                        requestState(4);
                        // resumeLevel is clamped to the last levelTypes index before it becomes
                        // currentLevel. With 5 entries and resumeLevel 7, the level is 4.
                        if (resumeLevel >= levelTypes.length) {
                            resumeLevel = levelTypes.length - 1;
                        }

                        currentLevel = resumeLevel;
                    } else if (itemId == 75) {
                        pendingCommand = 4;
                        nextScreen = 8;
                        difficultyReturnState = 6;
                        menuCursors[2] = 0;
                    } else if (itemId == 76) {
                        pendingCommand = 4;
                        nextScreen = 15;
                    } else if (itemId == 80) {
                        pendingCommand = 2;
                        drawPromptFrame = true;
                        openDialog(39, -1, true);
                    } else if (itemId == 45) {
                        pendingCommand = 4;
                        nextScreen = 7;
                    } else if (itemId == 299) {
                        nextScreen = 17;
                        loadSequence = 1;
                        requestState(4);
                    } else if (itemId == 297) {
                        requestState(22);
                    }
                }
            }

            // Runs after both the dialog branch and the menu branch.
            applyCommand(true);
        }

        if (phase == 2) {
            // On this frame nothing is drawn. Both flags are set so the next paint rebuilds the
            // back buffer from scratch.
            if (!menuFlag && currentState == 6 && previousState == 4 && !fullRedraw) {
                fullRedraw = true;
                needsUpdate = true;
                return;
            }

            // The static layer is rebuilt only while fullRedraw is set and no forced repaint is
            // pending. swapToBackBuffer and restoreScreen bracket the drawing that goes into the
            // buffer.
            if (fullRedraw && !Engine.forceRepaint) {
                swapToBackBuffer();
                drawScreenBackground();
                int width;
                // Outside a dialog, and when Features is enabled, a filled box the size of frame 0
                // of sprites[15] backs text 297 in the top-left corner.
                if (!promptOpen && Features.isEnabled()) {
                    width = sprites[15].getFrameWidth(sprites[15].getFrame(0, 0));
                    int height = sprites[15].getFrameHeight(sprites[15].getFrame(0, 0));
                    int color = Engine.getColor();
                    Engine.setColor(6910588);
                    Engine.fillRect(Engine.graphics, 0, 0, width, height);
                    Engine.setColor(color);
                    // Palette 0 while pressed, or while held or released over the text, and
                    // palette 3 otherwise. The per-frame pass below repeats this rule, so a press
                    // shows without a full redraw.
                    if (touchInput.hoverIndex == mainMenuItems.length + 2) {
                        if (GameFlags.isPressed()) {
                            sprites[4].setPalette(0);
                        } else if (!touchInput.isHeld() && !touchInput.isReleased()) {
                            sprites[4].setPalette(3);
                        } else {
                            sprites[4].setPalette(0);
                        }
                    } else {
                        sprites[4].setPalette(3);
                    }

                    sprites[4].drawString(Engine.graphics, getText(297), 5, 5, 20);
                    sprites[15].paintFrameFlags(Engine.graphics, 1, 0, 0, 0, 0);
                }

                if (sprites[10] != null && !promptOpen) {
                    sprites[10].paintFrame(Engine.graphics, 0, 155, sprites[10].getFrameHeight(0) / 2 + 120, 0);
                }

                if (promptOpen) {
                    panelTop = 120 - (panelHeight >> 1);
                    // The transition height is reset whenever panelHeight no longer equals
                    // promptLineCount plus 24.
                    if (panelHeight != 24 + promptLineCount) {
                        sizePromptPanel(promptLineCount);
                    }

                    if (drawPromptFrame) {
                        // The choice argument maps promptAnswer -1 to -1, 1 to 0 and anything
                        // else to 1. This pass draws the static frame (false); the per-frame pass
                        // below uses true.
                        drawMessageBox(promptLineCount, promptAnswer == -1 ? -1 : (promptAnswer == 1 ? 0 : 1), false, currentText);
                    }
                } else {
                    drawItemRows(315, 57, true, true);
                    width = sprites[9].getFrameWidth(sprites[9].getFrame(26, 0));
                    sprites[9].paintFrameFlags(Engine.graphics, 32, 0, 0, 240, 0);
                    sprites[9].paintFrameFlags(Engine.graphics, 27, 0, 320 - width, 240, 0);
                }

                updateScreen();
                restoreScreen();
                fullRedraw = false;
            }

            // Runs every paint: copies the buffered layer, then draws the parts that follow the
            // cursor and touch state.
            drawBackBuffer();
            if (promptOpen) {
                drawMessageBox(promptLineCount, promptAnswer == -1 ? -1 : (promptAnswer == 1 ? 0 : 1), true, currentText);
            } else {
                drawItemList(315, 57, false);
            }

            // Left soft button uses frame 32 when idle and 33 when pressed, at x 0. The right one
            // uses frames 27 and 28 at 320 minus the width of frame 26. Both are placed at y 240.
            int width = sprites[9].getFrameWidth(sprites[9].getFrame(26, 0));
            if (touchInput.hoverIndex == mainMenuItems.length) {
                if (GameFlags.isPressed()) {
                    sprites[9].paintFrameFlags(Engine.graphics, 33, 0, 0, 240, 0);
                } else if (!touchInput.isHeld() && !touchInput.isReleased()) {
                    sprites[9].paintFrameFlags(Engine.graphics, 32, 0, 0, 240, 0);
                } else {
                    sprites[9].paintFrameFlags(Engine.graphics, 33, 0, 0, 240, 0);
                }
            } else if (touchInput.hoverIndex == mainMenuItems.length + 1) {
                if (GameFlags.isPressed()) {
                    sprites[9].paintFrameFlags(Engine.graphics, 28, 0, 320 - width, 240, 0);
                } else if (!touchInput.isHeld() && !touchInput.isReleased()) {
                    sprites[9].paintFrameFlags(Engine.graphics, 27, 0, 320 - width, 240, 0);
                } else {
                    sprites[9].paintFrameFlags(Engine.graphics, 28, 0, 320 - width, 240, 0);
                }
            }

            if (Features.isEnabled() && !promptOpen && touchInput.hoverIndex == mainMenuItems.length + 2) {
                if (GameFlags.isPressed()) {
                    sprites[4].setPalette(0);
                } else if (!touchInput.isHeld() && !touchInput.isReleased()) {
                    sprites[4].setPalette(3);
                } else {
                    sprites[4].setPalette(0);
                }

                sprites[4].drawString(Engine.graphics, getText(297), 5, 5, 20);
            }

            if (!promptOpen) {
                drawBackdrop();
            }
        }

        if (phase == 4) {
            playSoundLooped(0, 0);
        }
    }

    /**
     * Options screen. Its dialog 96 wipes progress. Items lead to screens 10, 11 and 18, and back
     * returns to 6, or to 8 after a dialog has been opened here.
     */
    private void runOptionsState(int phase) throws Exception {
        if (phase == 0) {
            initMenu(2, settingsMenuItems, settingsMenuItems.length);
            setSoftKeys(2, 0, false);
            needsUpdate = true;
            sizeMenuPanel(itemCount);
            fullRedraw = true;
        }

        if (phase == 3) {
            menuCursors[2] = cursor;
            menuPromptShown = false;
        }

        if (phase == 4) {
            promptAnswer = 0;
        }

        if (phase == 1) {
            if (promptAnswered) {
                promptAnswered = false;
                // Accepting dialog 96 clears progress and the topDifficultyUnlocked unlock, saves with
                // writeSaveData(3), and shows text 97. promptOpen is then set, so phase 2 draws the
                // message instead of the menu.
                if (promptTextId == 96 && promptAnswer == 1) {
                    resetProgress();
                    topDifficultyUnlocked = false;
                    writeSaveData(3);
                    // Kind 3 leaves out byte 2, so kind 1 stores the difficulty resetProgress cleared.
                    writeSaveData(1);
                    showText(getText(97));
                    promptOpen = true;
                }

                // Cleared after any dialog answer, so the back key afterwards leads to screen 6.
                menuPromptShown = false;
            } else {
                moveSelection();
                if (isKeyPressed(3332)) {
                    playSoundOnce(16);
                }

                if (isKeyPressed(49184)) {
                    playSoundOnce(15);
                    if ((itemIds[cursor] & 268435455) == 93) {
                        pendingCommand = 2;
                        drawPromptFrame = true;
                        openDialog(96, 0, true);
                        // Dialog 96 marks menuPromptShown, so a back press before answering goes to
                        // screen 8 rather than 6.
                        difficultyReturnState = 8;
                        menuPromptShown = true;
                    } else if ((itemIds[cursor] & 268435455) == 29) {
                        pendingCommand = 4;
                        nextScreen = 10;
                        optionMode = 1;
                    } else if ((itemIds[cursor] & 268435455) == 53) {
                        pendingCommand = 4;
                        nextScreen = 11;
                        // difficultyReturnState 8 makes runDifficultyMenuState return to screen 8 on both confirm and
                        // back.
                        difficultyReturnState = 8;
                    } else if ((itemIds[cursor] & 268435455) == 78) {
                        pendingCommand = 4;
                        nextScreen = 18;
                    }
                } else if (isKeyPressed(65536)) {
                    playSoundOnce(14);
                    pendingCommand = 4;
                    if (menuPromptShown) {
                        nextScreen = 8;
                    } else {
                        nextScreen = 6;
                    }
                }
            }

            applyCommand(true);
        }

        if (phase == 2) {
            if (needsUpdate || Engine.forceRepaint) {
                if (fullRedraw) {
                    swapToBackBuffer();
                    // With promptTextId -1 the screen shows plain text: sprite 2 in palette 1 as the
                    // background, text 220 pixels wide, and a blinking prompt (string 38) drawn
                    // each frame while isBlinkOn is true.
                    if (promptOpen && promptTextId == -1) {
                        sprites[2].setPalette(1);
                        sprites[2].paintFrame(Engine.graphics, 0, 0, 0, 0);
                    }

                    drawScreenBackground();
                    if (promptOpen) {
                        if (promptTextId == -1) {
                            lineBreaks = sprites[5].wrapText(currentText, 220, 0);
                            sprites[5].setPalette(0);
                            sprites[5].drawWrapped(Engine.graphics, currentText, lineBreaks, 160, 127, 0, 999, 17);
                        } else {
                            if (panelHeight != 24 + promptLineCount) {
                                sizePromptPanel(promptLineCount);
                            }

                            drawMessageBox(promptLineCount, promptAnswer == 1 ? 0 : 1, false, currentText);
                        }
                    } else {
                        sprites[5].drawString(Engine.graphics, Engine.loadString(75), 160, 15, 3);
                        drawItemRows(315, 57, true, true);
                    }

                    restoreScreen();
                    fullRedraw = false;
                }

                drawBackBuffer();
                if (promptOpen) {
                    if (promptTextId == -1) {
                        if (isBlinkOn()) {
                            sprites[4].drawString(Engine.graphics, Engine.loadString(38), 160, 214, 3);
                        }
                    } else {
                        drawMessageBox(promptLineCount, promptAnswer == -1 ? -1 : (promptAnswer == 1 ? 0 : 1), true, currentText);
                    }
                } else {
                    drawItemList(315, 57, false);
                }
            }
        }

        if (phase == 4) {
            playSoundLooped(0, 0);
        }
    }

    /**
     * Paged display of text 263, with the app's version property substituted in. Seven wrapped
     * lines make a page, and the two direction masks step pages in a loop.
     */
    private static void runAboutState(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(2, -1, false);
            currentText = getText(263);
            currentText = Engine.replaceParam(currentText, Engine.midlet.getAppProperty("MIDlet-Version"));
            lineBreaks = sprites[4].wrapText(currentText, 315, 0);
            currentPage = 0;
            // Rounds the line count up to whole pages. With lineBreaks[0] = 15 lines, 15 % 7 = 1,
            // so pageCount is 15 / 7 + 1 = 3; with 14 lines it is exactly 2.
            pageCount = lineBreaks[0] % 7 == 0 ? lineBreaks[0] / 7 : (lineBreaks[0] / 7) + 1;
            needsUpdate = true;
            fullRedraw = true;
        }

        if (phase == 1) {
            if (isKeyPressed(4112)) {
                fullRedraw = true;
                // Stepping back from page 0 wraps to the last page, and stepping forward from the
                // last wraps to 0.
                currentPage--;
                if (currentPage < 0) {
                    currentPage = pageCount - 1;
                }
            } else if (isKeyPressed(8256)) {
                fullRedraw = true;
                currentPage++;
                if (currentPage >= pageCount) {
                    currentPage = 0;
                }
            } else if (isKeyPressed(65536)) {
                playSoundOnce(14);
                // Back leaves at once through requestState(6), with no transition.
                requestState(6);
            }

            applyCommand(true);
            // Kept true on every update so phase 2 repaints every frame.
            needsUpdate = true;
        }

        if (phase == 2) {
            if (needsUpdate || Engine.forceRepaint) {
                if (fullRedraw) {
                    fullRedraw = false;
                    swapToBackBuffer();
                    drawScreenBackground();
                    lineBreaks = sprites[4].wrapText(currentText, 315, 0);
                    sprites[5].drawString(Engine.graphics, Engine.loadString(76), 160, 15, 3);
                    sprites[4].setPalette(0);
                    sprites[4].charSpacing = -1;
                    sprites[4].drawWrapped(Engine.graphics, currentText, lineBreaks, 160, 120, currentPage * 7, 7, 3);
                    // The indicator is one-based, so the second of three pages reads 2/3.
                    sprites[5].drawString(Engine.graphics, "" + (currentPage + 1) + "/" + pageCount, 160, 220, 3);
                    // Idle arrow frames 40 and 41 are buffered. The pressed frames 35 and 36 are
                    // drawn over them per frame while key 6 or 4 is down.
                    sprites[9].paintFrame(Engine.graphics, 40, 186, 222, 3);
                    sprites[9].paintFrame(Engine.graphics, 41, 134, 222, 3);
                    restoreScreen();
                }

                drawBackBuffer();
                if (touchInput.isKeyDown(6)) {
                    sprites[9].paintFrame(Engine.graphics, 35, 186, 222, 3);
                } else if (touchInput.isKeyDown(4)) {
                    sprites[9].paintFrame(Engine.graphics, 36, 134, 222, 3);
                }
            }
        }

        if (phase == 3) {
            // Re-entering the screen starts again on the first page.
            currentPage = 0;
        }

        if (phase == 4) {
            playSoundLooped(0, 0);
        }
    }

    /**
     * Same paged text and page stepping as runAboutState, with some differences. It creates its own
     * back buffer, draws the background image and fills the whole 320x240 screen, and wraps the
     * text at 300 pixels. Back leaves through a transition to screen 12.
     */
    private static void runPauseAboutState(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(2, -1, false);
            currentText = getText(263);
            currentText = Engine.replaceParam(currentText, Engine.midlet.getAppProperty("MIDlet-Version"));
            lineBreaks = sprites[4].wrapText(currentText, 300, 0);
            pageCount = lineBreaks[0] % 7 == 0 ? lineBreaks[0] / 7 : (lineBreaks[0] / 7) + 1;
            currentPage = 0;
            fullRedraw = true;
            createBackBuffer();
            needsUpdate = true;
        }

        if (phase == 1) {
            if (isKeyPressed(4112)) {
                fullRedraw = true;
                currentPage--;
                if (currentPage < 0) {
                    currentPage = pageCount - 1;
                }
            } else if (isKeyPressed(8256)) {
                fullRedraw = true;
                currentPage++;
                if (currentPage >= pageCount) {
                    currentPage = 0;
                }
            } else if (isKeyPressed(65536)) {
                playSoundOnce(14);
                pendingCommand = 4;
                nextScreen = 12;
            }

            applyCommand(true);
            needsUpdate = true;
        }

        if (phase == 2) {
            if (needsUpdate || Engine.forceRepaint) {
                // The background image is drawn before the buffered layer, on every paint.
                if (Engine.getBackground() != null) {
                    Engine.graphics.drawImage(Engine.getBackground(), 0, 0, 0);
                }

                if (fullRedraw) {
                    swapToBackBuffer();
                    Engine.setColor(10538479);
                    Engine.fillRect(Engine.graphics, 0, 0, 320, 240);
                    drawScreenBackground();
                    sprites[5].drawString(Engine.graphics, Engine.loadString(76), 160, 15, 3);
                    lineBreaks = sprites[4].wrapText(currentText, 300, 0);
                    sprites[5].drawString(Engine.graphics, Engine.loadString(76), 160, 15, 3);
                    sprites[4].drawWrapped(Engine.graphics, currentText, lineBreaks, 160, 120, currentPage * 7, 7, 3);
                    sprites[5].drawString(Engine.graphics, "" + (currentPage + 1) + "/" + pageCount, 160, 220, 3);
                    sprites[9].paintFrame(Engine.graphics, 40, 186, 222, 3);
                    sprites[9].paintFrame(Engine.graphics, 41, 134, 222, 3);
                    fullRedraw = false;
                    restoreScreen();
                }

                drawBackBuffer();
                if (touchInput.isKeyDown(6)) {
                    sprites[9].paintFrame(Engine.graphics, 35, 186, 222, 3);
                } else if (touchInput.isKeyDown(4)) {
                    sprites[9].paintFrame(Engine.graphics, 36, 134, 222, 3);
                }
            }
        }
    }

    /**
     * Picker for the items in difficultyMenuItems. The chosen index becomes difficulty and is
     * saved. Where it goes next depends on difficultyReturnState.
     */
    private void runDifficultyMenuState(int phase) throws Exception {
        if (phase == 0) {
            initMenu(-1, difficultyMenuItems, 5);
            // Item 56 is disabled unless topDifficultyUnlocked; the options reset clears that flag.
            if (!topDifficultyUnlocked) {
                removeItem(56, false);
            }

            // Starts at -1; the index still stands at confirm time is what becomes difficulty.
            cursor = -1;
            setSoftKeys(2, 0, false);
            needsUpdate = true;
            sizeMenuPanel(itemCount);
            fullRedraw = true;
        }

        if (phase == 1) {
            moveSelection();
            if (isKeyPressed(3332)) {
                playSoundOnce(16);
            }

            if (isKeyPressed(49184)) {
                // Stores the cursor index, not the item id.
                difficulty = cursor;
                playSoundOnce(15);
                pendingCommand = 4;
                if (difficultyReturnState == 8) {
                    nextScreen = 8;
                } else {
                    // Outside the options path, pendingCommand is cleared because requestState(4)
                    // drives the change. The load of screen 17 starts with difficultyReturnState set to 11.
                    pendingCommand = 0;
                    nextScreen = 17;
                    loadSequence = 1;
                    difficultyReturnState = 11;
                    requestState(4);
                }

                // Saves with writeSaveData(1) on both confirm paths.
                writeSaveData(1);
            } else if (isKeyPressed(65536)) {
                playSoundOnce(14);
                pendingCommand = 4;
                nextScreen = difficultyReturnState;
            }

            applyCommand(true);
        }

        if (phase == 2) {
            if (needsUpdate || Engine.forceRepaint) {
                if (fullRedraw) {
                    swapToBackBuffer();
                    drawScreenBackground();
                    sprites[5].drawString(Engine.graphics, Engine.loadString(53), 160, 15, 3);
                    drawItemRows(315, 57, true, true);
                    restoreScreen();
                    fullRedraw = false;
                }

                drawBackBuffer();
                drawItemList(315, 57, false);
                // Kept true so this screen repaints every frame.
                needsUpdate = true;
            }
        }

        if (phase == 4) {
            playSoundLooped(0, 0);
        }
    }

    /**
     * Two-choice picker over musicMenuItems. In optionMode 1, id 34 turns music on and 35 turns
     * it off. Any confirm or back returns to screen 8, and only confirm saves.
     */
    private void runMusicMenuState(int phase) throws Exception {
        if (phase == 0) {
            initMenu(-1, musicMenuItems, 5);
            // Highlights the current music setting: index 0 if soundEnabled, otherwise 1.
            // optionMode 1 then overrides this with -1.
            cursor = soundEnabled ? 0 : 1;
            setSoftKeys(2, 0, false);
            needsUpdate = true;
            sizeMenuPanel(itemCount);
            switch(optionMode) {
            case 1:
                cursor = -1;
                break;
            }
            fullRedraw = true;
        }

        if (phase == 1) {
            moveSelection();
            if (isKeyPressed(3332)) {
                playSoundOnce(16);
            }

            if (isKeyPressed(49184)) {
                // Ids are checked after masking. Either id changes nothing unless optionMode is 1,
                // yet the confirm sound, the save and the return still run.
                if ((itemIds[cursor] & 268435455) == 34) {
                    switch(optionMode) {
                    case 1:
                        soundEnabled = true;
                        playSoundLooped(0, 0);
                        break;
                    }
                } else if ((itemIds[cursor] & 268435455) == 35) {
                    switch(optionMode) {
                    case 1:
                        cancelSound();
                        soundEnabled = false;
                        break;
                    }
                }
                playSoundOnce(15);
                writeSaveData(1);
                pendingCommand = 4;
                nextScreen = 8;
            } else if (isKeyPressed(65536)) {
                playSoundOnce(14);
                pendingCommand = 4;
                nextScreen = 8;
            }

            applyCommand(true);
        }

        if (phase == 2) {
            if (needsUpdate || Engine.forceRepaint) {
                if (fullRedraw) {
                    swapToBackBuffer();
                    drawScreenBackground();
                    sprites[5].drawString(Engine.graphics, Engine.loadString(29), 160, 15, 3);
                    drawItemRows(315, 57, true, true);
                    restoreScreen();
                    fullRedraw = false;
                }

                drawBackBuffer();

                drawItemList(315, 57, false);
            }
        }

        if (phase == 4) {
            playSoundLooped(0, 0);
        }
    }

    /**
     * Clears the running level. With fromStart, or when no level is saved, the save buffer is
     * emptied and entities and player bounds are rebuilt from entityData; otherwise the saved
     * level is reloaded and the player restored. fromStart resets the timers; otherwise
     * levelStats[2] is incremented.
     */
    private static void restartLevel(boolean fromStart) {
        flushBlocks();
        cameraBiasY = 0;
        clearSprites();
        resetScene(false);
        // The current cutscene is released before the reference is dropped.
        if (currentCutscene != null) {
            currentCutscene.release();
        }

        currentCutscene = null;
        if (fromStart || !hasSavedLevel()) {
            int i;
            // Empties all 50 pool slots and zeroes the entity count before the entities are
            // reloaded.
            for (i = 0; i < 50; ++i) {
                Entity.pool[i] = null;
                Entity.poolSize = 0;
            }

            allocateSaveBuffer();
            loadEntities(entityData);
            sortSprites(0);
            // Bounds start at the origin, and their size is taken from levelMetrics[2] and [3];
            // camera mode 0 is set after.
            if (player != null) {
                Player.moveLimits[0] = 0;
                Player.moveLimits[1] = 0;
                Player.moveLimits[2] = levelMetrics[2];
                Player.moveLimits[3] = levelMetrics[3];
                setCameraMode(0);
            }
        } else {
            // This path needs a non-null player, since restore is called without a check.
            loadSaveState();
            player.restore();
        }

        if (fromStart) {
            resetTimers();
        } else {
            levelStats[2]++;
        }

        clearMessage();
    }

    /**
     * Menu of pauseMenuItems. Dialogs 105, 39 and 41 guard leaving to screen 6, quitting and
     * restarting with a reset session. Phase 3 hands control back by setting backdropPending,
     * resuming the dialog and flagging an active cutscene to close.
     */
    private void runPauseMenuState(int phase) throws Exception {
        if (phase == 0) {
            initMenu(3, pauseMenuItems, pauseMenuItems.length);
            needsUpdate = true;
            exitRequested = false;
            // Coming from mode 17, the scroll offset and cursor restart at zero.
            if (previousState == 17) {
                scrollTop = 0;
                cursor = 0;
            }

            sizeMenuPanel(itemCount);
            // Sound keeps playing only when the previous mode was 14.
            if (previousState != 14) {
                cancelSound();
            }

            fullRedraw = true;
        }

        // Leaving stores the cursor in menuCursors[3], resets the sprite loader and sets
        // backdropPending. Any open dialog is set to wait for input, and an active cutscene is marked
        // for closing.
        if (phase == 3) {
            menuCursors[3] = cursor;
            resetMainLayer();
            backdropPending = true;
            if (dialog != null) {
                dialog.needsRedraw = true;
            }

            menuPromptShown = false;
            if (currentCutscene != null && currentCutscene.active) {
                rightZonePending = true;
            }

            cutsceneActive = false;
        }

        if (phase == 4) {
            promptAnswer = 0;
        }

        if (phase == 1) {
            if (promptAnswered) {
                promptAnswered = false;
                // Accepting dialog 105 sets exitRequested, which stops all painting below, and
                // loads screen 6 through state 4 with loadSequence 2.
                if (promptTextId == 105 && promptAnswer == 1) {
                    exitRequested = true;
                    loadSequence = 2;
                    nextScreen = 6;
                    requestState(4);
                    return;
                }

                if (promptTextId == 39 && promptAnswer == 1) {
                    stopMusic();
                    GloftSAN2.instance.destroyApp(true);
                    return;
                }

                // Accepting dialog 41 marks the level as won, restarts the level from its start
                // (the saved level is dropped) and jumps straight to screen 17.
                if (promptTextId == 41 && promptAnswer == 1) {
                    levelStartBlackout = true;
                    restartLevel(true);
                    nextScreen = 17;
                    requestState(nextScreen);
                    return;
                }
            } else {
                moveSelection();
                if (isKeyPressed(3332)) {
                    playSoundOnce(16);
                }

                if (isKeyPressed(49184)) {
                    playSoundOnce(15);
                    // Ids 104, 67 and 80 open confirm dialogs and set menuPromptShown. The others leave
                    // directly for screen 17, 14 (in optionMode 1) or 16.
                    if ((itemIds[cursor] & 268435455) == 103) {
                        pendingCommand = 4;
                        nextScreen = 17;
                    } else if ((itemIds[cursor] & 268435455) == 104) {
                        menuPromptShown = true;
                        pendingCommand = 2;
                        drawPromptFrame = true;
                        openDialog(41, 0, true);
                    } else if ((itemIds[cursor] & 268435455) == 29) {
                        pendingCommand = 4;
                        nextScreen = 14;
                        optionMode = 1;
                    } else if ((itemIds[cursor] & 268435455) == 76) {
                        pendingCommand = 4;
                        nextScreen = 16;
                    } else if ((itemIds[cursor] & 268435455) == 67) {
                        menuPromptShown = true;
                        pendingCommand = 2;
                        drawPromptFrame = true;
                        openDialog(105, 0, true);
                    } else if ((itemIds[cursor] & 268435455) == 80) {
                        menuPromptShown = true;
                        pendingCommand = 2;
                        drawPromptFrame = true;
                        openDialog(39, 0, true);
                    }
                } else if (isKeyPressed(65536)) {
                    playSoundOnce(14);
                    pendingCommand = 4;
                    // Back goes to screen 12 once a dialog has been opened here, otherwise to 17.
                    if (menuPromptShown) {
                        nextScreen = 12;
                    } else {
                        nextScreen = 17;
                    }
                }

                applyCommand(true);
            }
        }

        if (phase == 2) {
            // Coming from mode 17 into state 12 with a retry pending, the first paint only clears
            // the screen to black and returns. Drawing starts on the second paint, where the
            // counter and the flag are reset.
            if (previousState == 17 && currentState == 12 && pauseBlackout) {
                ++blackoutFrames;
                if (blackoutFrames <= 1) {
                    Engine.setColor(0);
                    Engine.setClip(0, 0, 320, 240);
                    Engine.fillRect(Engine.graphics, 0, 0, 320, 240);
                    return;
                }
            }

            pauseBlackout = false;
            blackoutFrames = 0;
            // Set just before the test, so the paint below runs on every frame.
            needsUpdate = true;
            if (needsUpdate || Engine.forceRepaint) {
                // After dialog 105 is accepted nothing is drawn, so the screen keeps its last
                // image until the state changes.
                if (exitRequested) {
                    return;
                }

                if (fullRedraw) {
                    beginLayerDraw();
                    // This screen buffers into the sprite buffer over a gradient fill, not into
                    // the back buffer the other screens use.
                    Engine.fillGradient(0, 0, 320, 240, 2772087, 6454678, 32);
                    if (promptOpen) {
                        if (panelHeight != 24 + promptLineCount) {
                            sizePromptPanel(promptLineCount);
                        }

                        drawMessageBox(promptLineCount, promptAnswer == -1 ? -1 : (promptAnswer == 1 ? 0 : 1), false, currentText);
                    } else if (nextState == -1) {
                        drawItemRows(315, 25, true, true);
                    }

                    endLayerDraw();
                    fullRedraw = false;
                }

                drawLayer();
                if (promptOpen) {
                    drawMessageBox(promptLineCount, promptAnswer == -1 ? -1 : (promptAnswer == 1 ? 0 : 1), true, currentText);
                } else {
                    drawItemList(315, 25, false);
                }

                needsUpdate = true;
            }
        }
    }

    /**
     * Returns the scene to an empty state. It unloads the player if loaded, drops every cached
     * reference and clears the three sprite lists over their full capacities of 50, 50 and 20
     * slots. Counters go to zero, dialogDelay and introState go to -1, and the dialog box releases
     * its sprites before being dropped. Animation data is unloaded only when unloadAnims is true,
     * and the fade and engine screen are reset last.
     */
    private static void resetScene(boolean unloadAnims) {
        if (player != null && player.loaded) {
            player.unload();
        }
        Player.frozen = false;
        Player.frozenTimer = 0;
        popupSprite = null;
        dialogDelay = -1;
        player = null;
        companion = null;
        cursorSprite = null;
        pendingSprite = null;
        selectedActor = null;
        introStep = -1;
        cachedState = null;
        mouseTarget = null;
        hintArrow = null;
        actorCount = 0;
        heroAnim = null;
        answerCursor = null;
        backgroundSprite = null;
        decorSprite = null;
        bandHeight = 0;
        bandStep = 0;
        fadeOverlayTimer = 0xffffff;
        currentScore = 0;
        if (dialog != null) {
            dialog.reset();
            DialogueBox.clearSprites();
            dialog = null;
        }
        menuIndex = 0;
        followTrackFrames = 0;
        Companion.enabled = false;
        Entity.spawnCounter = 0;
        if (actors != null) {
            for (int i = 0; i < 50; i++) {
                if (actors[i] != null) {
                    actors[i] = null;
                }
            }
        }
        nearViewCount = 0;
        if (nearViewSprites != null) {
            for (int i = 0; i < 50; i++) {
                if (nearViewSprites[i] != null) {
                    nearViewSprites[i] = null;
                }
            }
        }
        projectileCount = 0;
        if (projectiles != null) {
            for (int i = 0; i < 20; i++) {
                if (projectiles[i] != null) {
                    projectiles[i] = null;
                }
            }
        }
        viewX = 0;
        viewY = 0;
        Entity.lockTimer = 0;
        if (unloadAnims) {
            unloadScripts();
        }
        clearSlowMotion();
        Engine.resetScreen();
    }

    /**
     * True only for mode 1.
     */
    private static boolean isSpecialMode(int mode) {
        switch (mode) {
            case 1:
                return true;
            default:
                return false;
        }
    }

    /**
     * Sets the clip for the play area below a 35-pixel top strip, then clears layer 0 and draws
     * all layers at y 35. With no dialog, no scroll and no overlay mode, the clip is the full 320
     * by 205 area. With a dialog not waiting for input, the top moves down 81 to 116 and the
     * height becomes 124, or 124 minus bandHeight while scrolling. Overlay mode uses a top of 38
     * and a height of 164 instead. In any other case the previous clip stays.
     */
    private static void updateViewport() {
        int top = 35;
        int height = 205;
        if (bandHeight <= 0 && fadeMode == 0 && dialog == null && player != null && !player.isOverlayMode()) {
            Engine.setClip(0, 35, 320, 205);
        } else if (fadeMode == 0 && dialog != null && !dialog.needsRedraw) {
            if (!player.isOverlayMode()) {
                top += 81;
                height -= 81;
                if (bandHeight > 0) {
                    height = 124 - bandHeight;
                }
            } else {
                top = 38;
                height = 164;
            }
            Engine.setClip(0, top, 320, height);
        }
        clearLayer();
        Animator.drawLayers(Engine.graphics, 0, 35, 0);
    }

    private static void clearLayer() {
        Animator.clearLayer(0);
    }

    /**
     * Leaving mode 3 for any value below 11, including 3 again, zeroes the offset overrides
     * offsetOverrideY and offsetOverrideX.
     */
    public static void switchCameraMode(int state) {
        if (state >= 11) {
            return;
        }
        if (cameraMode == 3) {
            offsetOverrideY = 0;
            offsetOverrideX = 0;
        }
        cameraMode = state;
    }

    /**
     * Starts a pan to target in mode 8 and stores the current mode in focusReturnMode so finishFocus can
     * restore it. A speed of zero or less selects 13 pixels per frame, and a null target changes
     * nothing.
     */
    public static void focusOn(Entity target, int speed) {
        if (target != null) {
            focusReturnMode = cameraMode;
            moveTarget = target;
            cameraMode = 8;
            if (speed > 0) {
                focusSpeed = speed;
            } else {
                focusSpeed = 13;
            }
        }
    }

    /**
     * Ends a pan. A target of kind 0 forces follow mode 1 on return, and returning to follow mode
     * sets followTrackFrames to 32, so horizontal tracking runs for 32 frames even when none of
     * updateFollowCamera's state conditions hold.
     */
    private static void finishFocus() {
        if (moveTarget.type == 0) {
            focusReturnMode = 1;
        }
        if (focusReturnMode == 1) {
            followTrackFrames = 32;
        }
        switchCameraMode(focusReturnMode);
        if (moveTarget != null) {
            moveTarget = null;
        }
    }

    public static int getCameraMode() {
        return cameraMode;
    }

    /**
     * Moves the camera one frame in the current mode, then clamps it and rebuilds view and
     * extendedViewRect. Entity positions are scaled by 256, so each is shifted right by 8 to get
     * pixels; subtracting 160 and 120 centres a point on the 320 by 240 screen.
     */
    public static void updateCamera() {
        // The shake offset of the last frame (shakeX, shakeY) is taken back before the
        // camera moves; the clamp below adds this frame's.
        viewX -= shakeX;
        viewY -= shakeY;
        switch (cameraMode) {
            case 0: {
                // Mode 0 snaps straight to the player and then switches to follow mode, so it
                // lasts a single frame.
                int tx = (player.posX >> 8) - 160;
                int ty = (player.posY >> 8) - 120;
                viewX = tx;
                viewY = ty;
                switchCameraMode(1);
                clearRect(cameraLimits);
                break;
            }
            case 1:
                updateFollowCamera();
                break;
            case 3:
            case 4:
            case 6: {
                // offsetX and offsetY place the player from the left and top edges. Mode 3
                // keeps the player 160 pixels from the left and at the top edge, while modes 4 and
                // 6 place it 160 across and 120 down. Steps are capped at 40 pixels horizontally
                // and 22 vertically.
                int offsetY = 0;
                int offsetX = 160;
                if (cameraMode == 6) {
                    offsetY = 120;
                    offsetX = 160;
                } else if (cameraMode == 4) {
                    offsetY = 120;
                }
                // A nonzero offsetOverrideY replaces the vertical offset, shifted by cameraBiasY, and a
                // nonzero offsetOverrideX replaces the horizontal one.
                if (offsetOverrideY != 0) {
                    offsetY = offsetOverrideY + cameraBiasY;
                }
                if (offsetOverrideX != 0) {
                    offsetX = offsetOverrideX;
                }
                int dx = (player.posX >> 8) - offsetX;
                int dy = (player.posY >> 8) - offsetY;
                dx -= viewX;
                dy = dy - viewY;
                viewX += stepToward(dx, 40);
                viewY += stepToward(dy, 22);
                break;
            }
            case 8:
                // Pans to centre moveTarget at up to focusSpeed pixels a frame; once both axes are
                // closer than focusSpeed, the pan ends and the earlier mode returns. Example: with
                // focusSpeed at 13 and 100 pixels to go, steps are 13 until the gap falls below 26,
                // then half the gap, and the pan ends below 13.
                if (moveTarget != null) {
                    int tx = (moveTarget.posX >> 8) - 160;
                    int ty = (moveTarget.posY >> 8) - 120;
                    int dx = tx - viewX;
                    int dy = ty - viewY;
                    viewX += stepToward(dx, focusSpeed);
                    viewY += stepToward(dy, focusSpeed);
                    if (Engine.abs(tx - viewX) < focusSpeed && Engine.abs(ty - viewY) < focusSpeed) {
                        finishFocus();
                    }
                }
                break;
            case 9:
                // Mode 9 pans only horizontally, bringing moveTarget to 40 pixels from the left
                // edge.
                if (moveTarget != null) {
                    int tx = (moveTarget.posX >> 8) - 40;
                    int dx = tx - viewX;
                    viewX += stepToward(dx, focusSpeed);
                }
                break;
            case 10: {
                // Mode 10 scrolls sideways without tracking x. A maxStep of 4608 scaled by 256 is
                // 18 pixels a frame, negated when the player faces left. When the player's speed
                // is below 3072 in size, its own velX is used instead, so a slow player slows
                // the scroll. Vertically the player is kept 180 pixels down at up to 3 pixels a
                // frame.
                int ty = (player.posY >> 8) - 180;
                int dy = ty - viewY;
                int maxStep = 4608;
                if (player.isFacingLeft()) {
                    maxStep = -4608;
                }
                if (3072 > Engine.abs(player.velX)) {
                    maxStep = player.velX;
                }
                if (slowMotion) {
                    maxStep /= slowFactor;
                }
                viewX += maxStep >> 8;
                viewY += stepToward(dy, 3);
                break;
            }
        }
        // Defaults are the level bounds from levelMetrics: 7 left, 8 right, 9 top and 10 bottom.
        edgeLeft = levelMetrics[7];
        edgeTop = levelMetrics[9];
        edgeRight = levelMetrics[8];
        edgeBottom = levelMetrics[10];
        // Modes 2, 6 and 8 ignore cameraLimits, and mode 7 applies its nonzero limits without
        // clamping them to the level bounds. Every other mode applies each nonzero limit clamped
        // into the level bounds.
        if (cameraMode == 2 || cameraMode == 6 || cameraMode == 7 || cameraMode == 8) {
            if (cameraMode == 7) {
                if (cameraLimits[0] != 0) {
                    edgeLeft = cameraLimits[0];
                }
                if (cameraLimits[1] != 0) {
                    edgeTop = cameraLimits[1];
                }
                if (cameraLimits[2] != 0) {
                    edgeRight = cameraLimits[2];
                }
                if (cameraLimits[3] != 0) {
                    edgeBottom = cameraLimits[3];
                }
            }
        } else {
            if (cameraLimits[0] != 0) {
                edgeLeft = clamp(cameraLimits[0], levelMetrics[7], levelMetrics[8]);
            }
            if (cameraLimits[1] != 0) {
                edgeTop = clamp(cameraLimits[1], levelMetrics[9], levelMetrics[10]);
            }
            if (cameraLimits[2] != 0) {
                edgeRight = clamp(cameraLimits[2], levelMetrics[7], levelMetrics[8]);
            }
            if (cameraLimits[3] != 0) {
                edgeBottom = clamp(cameraLimits[3], levelMetrics[9], levelMetrics[10]);
            }
        }
        // While shakeTimer runs (shakeScreen), the view jumps 3 px back and forth on each axis.
        int shake = shakeTimer > 0 ? (shakeTimer-- & 1) * 6 - 3 : 0;
        shakeX = shake;
        shakeY = -shake;
        // shakeX and shakeY are added after clamping, so the shake can move the view past the
        // clamp range.
        viewX = clamp(viewX, edgeLeft, edgeRight) + shakeX;
        viewY = clamp(viewY, edgeTop, edgeBottom) + shakeY;
        if (mouseTarget != null) {
            Animator.setLayerOffset(0, mouseTarget.stats[11], mouseTarget.stats[12]);
        } else {
            int layerY = viewY;
            Animator.setLayerOffset(0, viewX / 10, layerY);
        }
        Animator.setLayerOffset(0, viewX, viewY);
        // Example: viewX 100 and viewY 50 give view {25600, 12800, 107520, 74240}, which
        // is pixels 100 to 420 across and 50 to 290 down.
        view[1] = viewY << 8;
        view[0] = viewX << 8;
        view[3] = viewY + 240 << 8;  // view bottom
        view[2] = viewX + 320 << 8;  // view right
        extendedViewRect[1] = viewY - 168 << 8;
        extendedViewRect[0] = viewX - 224 << 8;
        extendedViewRect[3] = viewY + 240 + 72 << 8;
        extendedViewRect[2] = viewX + 320 + 224 << 8;
    }

    /**
     * Follows the player. The target keeps the player centred, or 240 pixels from the left when
     * flag bit 1 is set, with cameraBiasY added to the vertical offset. In states 6 and 13, holding
     * the key mask for the current facing moves the look-ahead to 280 or 40 pixels and caps steps
     * at 10. Horizontal movement runs only while one of the listed conditions holds: certain keys,
     * a mount, specific player states or followTrackFrames above zero. Vertical movement always runs at up
     * to 3 pixels.
     */
    private static void updateFollowCamera() {
        int tx = (player.posX >> 8) - 160;
        int ty = (player.posY >> 8) - 120 - cameraBiasY;
        if ((player.flags & 1) != 0) {
            tx = (player.posX >> 8) - 240;
        }
        int maxStep = 13;
        if (player.state == 6 || player.state == 13) {
            switch (player.moveDir) {
                default:
                    break;
                case 2:
                    if (isKeyHeld(4112)) {
                        tx = (player.posX >> 8) - 280;
                        maxStep = 10;
                    }
                    break;
                case 4:
                    if (isKeyHeld(8256)) {
                        tx = (player.posX >> 8) - 40;
                        maxStep = 10;
                    }
            }
        }
        int dx = tx - viewX;
        int dy = ty - viewY;
        if (isKeyDown(13018) || player.platform != null || player.state == 6 || player.state == 13
                || player.state == 11 && currentCutscene == null || player.state == 18 && player.subState == 1
                || player.state == 24 || player.state == 25 || player.state == 59
                || player.state == 29 || followTrackFrames > 0) {
            // A dialog with no delay sets the step to zero, freezing horizontal follow.
            if (dialog != null && dialog.hasNoDelay()) {
                maxStep = 0;
            }
            // While a blocking cutscene runs, horizontal follow happens only if the player reports
            // followsCamera.
            if (!inputBlocked || currentCutscene == null || player.followsCamera()) {
                viewX += stepToward(dx, maxStep);
            }
        }
        // followTrackFrames counts down once per follow frame and stops at zero.
        followTrackFrames--;
        if (followTrackFrames < 0) {
            followTrackFrames = 0;
        }
        viewY += stepToward(dy, 3);
    }

    /**
     * Returns half of delta, truncated toward zero and capped to plus or minus max; in slowMotion
     * the cap is max divided by slowFactor. Example: delta 30 with max 13 gives 13, delta 10 gives
     * 5, and delta 1 gives 0, so easing stops one pixel short of the target.
     */
    private static int stepToward(int delta, int max) {
        int limit = max;
        if (slowMotion) {
            limit = max / slowFactor;
        }
        int step;
        if ((step = delta / 2) > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    /**
     * The direction is 32 times the cosine and sine of angle, after a random jitter of up to 2
     * while key mask 16416 is held, or up to 6 for kind 2; the x part is then shifted by offset.
     * Speed is drawn from 10240 to 12800. A slower range is used for rolls below 70 (kinds 0 and
     * 2, when the player's mount has moveSpeed 5120) or below 90 (kinds 1, 5, 8 and 14, when the
     * player itself has reelSpeed 5120).
     */
    public static Entity launchProjectile(int kind, int angle, int x, int y, int variant, int hitW, int hitH, int offset) {
        playSpawnSound(kind);
        int aimAngle = angle;
        if (isKeyHeld(16416)) {
            aimAngle += Engine.random(-2, 2);
        } else if (kind == 2) {
            aimAngle += Engine.random(-6, 6);
        }
        int dirX = 32 * Engine.cos(aimAngle);
        int dirY = 32 * Engine.sin(aimAngle);
        int shiftedDirX = dirX + offset;
        int speed = Engine.random(10240, 12800);
        int roll = Engine.random(0, 100);
        if (kind == 0 || kind == 2) {
            if (player.platform != null && player.platform.moveSpeed == 5120) {
                if (roll < 70) {
                    speed = Engine.random(5120, 10240);
                } else {
                    speed = Engine.random(10240, 12800);
                }
            }
        } else if ((kind == 1 || kind == 5 || kind == 8 || kind == 14) && player.reelSpeed == 5120) {
            if (roll < 90) {
                speed = Engine.random(7680, 10240);
            } else {
                speed = Engine.random(10240, 12800);
            }
        }
        return createSprite(kind, x, y, speed, shiftedDirX, dirY, variant, hitW, hitH, angle);
    }

    /**
     * Packs the spawn into a 9-entry record of type 2 and hands it to Entity.create. The record
     * holds kind, -1, position and direction in pixels, speed, variant plus one, and angle. When an
     * entity comes back, hitW and hitH fill params 8 to 11, params[12] becomes the top y of the
     * box, and an effect animator from spriteSlots[10] is attached at its anchor. A null from
     * Entity.create is returned as is.
     */
    private static Entity createSprite(int kind, int x, int y, int speed, int dirX, int dirY, int variant, int hitW, int hitH, int angle) {
        short[] data;
        (data = new short[9])[0] = (short) kind;
        data[1] = -1;
        data[2] = (short) (x >> 8);
        data[3] = (short) (y >> 8);
        data[4] = (short) (dirX >> 8);
        data[5] = (short) (dirY >> 8);
        data[6] = (short) speed;
        data[7] = (short) (variant + 1);
        data[8] = (short) angle;
        Entity sprite;
        if ((sprite = Entity.create(2, data)) != null) {
            int boxW = hitW;
            int boxH = hitH;
            sprite.stats[8] = boxW;
            sprite.stats[9] = boxH;
            sprite.stats[10] = boxW;
            sprite.stats[11] = boxH;
            sprite.stats[12] = sprite.posY - boxH;
            sprite.stats[18] = 12;
            sprite.initialize();
            sprite.effect = new Animator(spriteSlots[10], sprite.screenX, sprite.screenY);
        }
        return sprite;
    }

    public static Entity createEntity(int x, int y, int kind, int sub) {
        return createItem(x, y, kind, sub, 0);
    }

    /**
     * Packs a 7-entry record of type 7 holding -1, the pixel position, kind, sub and extra, and
     * returns what Entity.create gives back. Kind 3 plays sound 25 unless sub is 7.
     */
    private static Entity createItem(int x, int y, int kind, int sub, int extra) {
        if (kind == 3 && sub != 7) {
            playSoundOnce(25);
        }
        short[] data;
        (data = new short[7])[0] = 7;
        data[1] = -1;
        data[2] = (short) (x >> 8);
        data[3] = (short) (y >> 8);
        data[4] = (short) kind;
        data[5] = (short) sub;
        data[6] = (short) extra;
        return Entity.create(7, data);
    }

    /**
     * Only the position is used; kind, the three flags and extra have no effect.
     */
    public static void spawnWithFlags(int x, int y, int kind, boolean flagA, boolean flagB, boolean flagC, int extra) {
        spawnAt(x, y);
    }

    /**
     * Plays sound 21 and creates a kind 3, sub 0 item; since sub is not 7, createItem also plays
     * sound 25.
     */
    public static void spawnAt(int x, int y) {
        playSoundOnce(21);
        createEntity(x, y, 3, 0);
    }

    public static void spawnAtNow(int x, int y) {
        spawnAt(x, y);
    }

    /**
     * Appends at the end, so insertAt shifts nothing; sprites beyond the twentieth are dropped for
     * the frame.
     */
    private static void addProjectile(Entity sprite) {
        if (projectileCount > 19) {
            return;
        }
        insertAt(projectiles, sprite, projectileCount, projectileCount);
        projectileCount++;
    }

    /**
     * True for types 3, 4, 6, 7, 8, 9, 10 and 13, which fall through to the final return.
     */
    private static boolean isAlwaysLoadedSlot(int type) {
        switch (type) {
            default:
                return false;
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
        }
        return true;
    }

    /**
     * True only for type 12 while isMenuState holds.
     */
    private static boolean isMenuType(int type) {
        switch (type) {
            default:
                break;
            case 12:
                if (isMenuState()) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Rebuilds slotNeeded from entityData. All 14 slots are cleared first. For each record, the
     * type in args[0], and for types 4 and 19 the subtype in args[4], are looked up in the slot
     * tables, and any slot found is set to 1. Records whose type isSkippedKind rejects are
     * skipped.
     */
    private static void markNeededSlots() {
        for (int i = 0; i < 14; i++) {
            slotNeeded[i] = 0;
        }
        short[] args = new short[30];
        int pos = 0;
        // Each record is a count byte followed by that many little-endian shorts.
        while (pos < entityData.length) {
            byte cmd = entityData[pos++];
            for (int k = 0; k < cmd; k++) {
                // The low byte is masked to 0 through 255 while the high byte keeps its sign, and
                // Java's left-to-right evaluation reads the low byte first. A record may hold at
                // most 30 values, the size of args.
                args[k] = (short) ((entityData[pos++] & 0xff) + (entityData[pos++] << 8));
            }
            if (isSkippedKind(args[0])) {
                continue;
            }
            // A slot of -1 in typeToSlot means the type has no slot.
            if (args[0] < typeToSlot.length && typeToSlot[args[0]] != -1) {
                slotNeeded[typeToSlot[args[0]]] = 1;
            }
            if (args[0] == 4 && args[4] < subtypeToSlot.length && subtypeToSlot[args[4]] >= 0) {
                slotNeeded[subtypeToSlot[args[4]]] = 1;
            }
            if (args[0] == 19 && args[4] < bonusToSlot.length && bonusToSlot[args[4]] >= 0) {
                slotNeeded[bonusToSlot[args[4]]] = 1;
            }
        }
    }

    /**
     * Kinds 100, 101, 103 and 105 count as bonus targets unless showRectCheat is set, in which
     * case none do; isVisibleSprite's final test leaves bonus targets out of actors.
     */
    private static boolean isBonusTarget(Entity sprite) {
        if (showRectCheat) {
            return false;
        }
        if (sprite.type != 100 && sprite.type != 101 && sprite.type != 103 && sprite.type != 105) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether a sprite joins the sorted draw list, with the first matching check winning.
     * Matches are an attached kind 8 with flag 8, an id listed for the current level in
     * alwaysVisibleIds, a kind 100 with params[0] of 6 and no flag 0x10, and a kind 9 with params[7] of
     * 4 near the view. Otherwise a sprite with flag 0x10 or 0x8000, or a bonus target, is
     * excluded. Flag 8 lets the rest skip the view overlap test.
     */
    private static boolean isVisibleSprite(Entity sprite) {
        if (sprite.type == 8 && sprite.attached != null && (sprite.flags & 8) != 0) {
            return true;
        }
        for (int row = 0; row < alwaysVisibleIds.length; row++) {
            for (int col = 1; col < alwaysVisibleIds[row].length; col++) {
                if (currentLevel == alwaysVisibleIds[row][0] && sprite.id == alwaysVisibleIds[row][col]) {
                    return true;
                }
            }
        }
        if (sprite.type == 100 && sprite.stats[0] == 6 && (sprite.flags & 0x10) == 0) {
            return true;
        }
        if (sprite.type == 9 && sprite.stats[7] == 4 && rectsIntersect(sprite.bounds, extendedViewRect)) {
            return true;
        }
        if ((sprite.flags & 0x10) == 0 && (sprite.flags & 0x8000) == 0 && !isBonusTarget(sprite)) {
            if ((sprite.flags & 8) == 0 && !rectsIntersect(sprite.bounds, view)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Inserts sprite before the first entry it ranks ahead of by isBefore, or else at the end, so
     * sprites of equal rank keep their scan order. At 49 entries further sprites are dropped for
     * the frame.
     */
    private static void addVisibleSprite(Entity sprite) {
        if (actorCount >= 49) {
            return;
        }
        for (int index = 0; index < actorCount; index++) {
            if (isBefore(sprite, actors[index])) {
                insertAt(actors, sprite, index, actorCount);
                actorCount++;
                return;
            }
        }
        insertAt(actors, sprite, actorCount, actorCount);
        actorCount++;
    }

    // Shifts entries from index up to last one slot up and stores sprite at index.
    private static void insertAt(Entity[] list, Entity sprite, int index, int last) {
        // The caller must keep last below list.length; an index outside the array leaves the list
        // unchanged.
        if (index >= 0 && index < list.length) {
            for (int j = last; j > index; j--) {
                list[j] = list[j - 1];
            }
            list[index] = sprite;
        }
    }

    /**
     * Kinds 0 and 2, and the entity the player holds (matched by id), never go into the overlay
     * list.
     */
    private static boolean isHiddenSprite(Entity sprite) {
        switch (sprite.type) {
            default:
                if (player.heldObject != null && sprite.id == player.heldObject.id) {
                    return true;
                }
                return false;
            case 0:
            case 2:
                return true;
        }
    }

    /**
     * Flags 0x8000 and 0x20 exclude a sprite, and flag 4 keeps it even when it is off the extended
     * rectangle; any other sprite must overlap extendedViewRect.
     */
    static boolean isInView(Entity sprite) {
        if (isHiddenSprite(sprite)) {
            return false;
        }
        if ((sprite.flags & 0x8000) == 0 && (sprite.flags & 0x20) == 0) {
            if ((sprite.flags & 4) == 0 && !rectsIntersect(sprite.bounds, extendedViewRect)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * A kind 104 with params[2] of 6 goes to the front so it is updated first, and others are
     * appended; the list is capped at 49.
     */
    private static void addNearViewSprite(Entity sprite) {
        if (nearViewCount >= 49) {
            return;
        }
        if (sprite.type == 104 && sprite.stats[2] == 6) {
            insertAt(nearViewSprites, sprite, 0, nearViewCount);
        } else {
            insertAt(nearViewSprites, sprite, nearViewCount, nearViewCount);
        }
        nearViewCount++;
    }

    /**
     * Steps the current cutscene, then updates active sprites, living overlay sprites, the player
     * and what it holds, in that order. While a cutscene that is not nonBlocking runs, input is
     * marked blocked, controls are turned off and the HUD is hidden.
     */
    private static void updateActors() {
        inputBlocked = false;
        if (currentCutscene != null) {
            if (currentCutscene.isRunning()) {
                currentCutscene.step();
                if (!currentCutscene.nonBlocking) {
                    inputBlocked = true;
                    GameFlags.controlsEnabled = false;
                    hudVisible = false;
                }
            }
            // A cutscene ends either normally or by skip, which runs it to completion on the spot
            // so its remaining steps still take effect. Either way, three key masks are consumed
            // so presses made during the cutscene do not act in play, and controls and HUD come
            // back. A skip also resets all keys.
            if (currentCutscene.isFinished()) {
                currentCutscene = null;
                consumeKeys(16416);
                consumeKeys(32768);
                consumeKeys(65536);
                GameFlags.controlsEnabled = true;
                hudVisible = true;
            } else if (currentCutscene.skipped) {
                while (!currentCutscene.isFinished()) {
                    currentCutscene.step();
                }
                Engine.resetKeys();
                currentCutscene = null;
                consumeKeys(16416);
                consumeKeys(32768);
                consumeKeys(65536);
                GameFlags.controlsEnabled = true;
                hudVisible = true;
            }
        }
        for (int index = 0; index < projectileCount; index++) {
            projectiles[index].update(inputBlocked);
        }
        for (int index = 0; index < nearViewCount; index++) {
            if (nearViewSprites[index].isAlive()) {
                nearViewSprites[index].update(inputBlocked);
            }
        }
        if (player != null) {
            player.update(inputBlocked);
            if (player.heldObject != null) {
                player.heldObject.update(inputBlocked);
            }
        }
    }

    /**
     * Rebuilds the three per-frame lists from scratch after removeDeadSprites. Living sprites and
     * all kind 2 sprites get their view box, then join projectiles (kind 2 only), actors and
     * nearViewSprites as the tests allow. A dead kind 1 in state 31 is deactivated instead.
     */
    private static void updateSprites() {
        actorCount = 0;
        nearViewCount = 0;
        projectileCount = 0;
        removeDeadSprites();
        int blocked = 0;
        for (int i = 0; i < entityCount; i++) {
            Entity sprite;
            if ((sprite = entities[i]).isAlive() || sprite.type == 2) {
                sprite.computeBox(3);
                if (sprite.type == 2) {
                    addProjectile(sprite);
                }
                if (isVisibleSprite(sprite)) {
                    // While Entity.lockTimer runs, one visible, active, non-exempt kind 1 or 27
                    // sprite is enough to hold the timer for this frame.
                    if (Entity.lockTimer > 0 && blocked == 0 && (sprite.type == 1 || sprite.type == 27) && sprite.isActive() && !Entity.isExempt(sprite)) {
                        blocked = 1;
                    }
                    addVisibleSprite(sprite);
                }
                if (isInView(sprite)) {
                    addNearViewSprite(sprite);
                }
            } else if (sprite.type == 1 && sprite.state == 31) {
                sprite.deactivate();
            }
        }
        // With no such sprite the timer counts down by one per frame and never goes below zero;
        // for example, a lockTimer of 3 with no holder reaches 0 after three frames.
        if (blocked == 0) {
            if (Entity.lockTimer <= 0) {
                Entity.lockTimer = 0;
            } else {
                Entity.lockTimer--;
            }
        }
    }

    // Binary search over the entities, which are sorted by id.
    static Entity findSpriteById(int id) {
        int entryId;
        if (id < 0) {
            return null;
        }
        // With distinct, non-negative ids in ascending order, the entry for an id sits at an index
        // no greater than the id, so hi starts there. Entries with id -1 are treated as too high.
        // Example: ids 0, 2, 5, 9 searched for 5 give hi 3, then mid 1 (id 2, go up), then mid 2
        // (id 5, found).
        int hi = Engine.min(entityCount - 1, id);
        int lo = 0;
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            if ((entryId = entities[mid].id) != -1 && entryId <= id) {
                if (entryId < id) {
                    lo = mid + 1;
                    continue;
                }
                return entities[mid];
            }
            hi = mid - 1;
        }
        return null;
    }

    /**
     * Refreshes player and companion boxes and collision before the lists are rebuilt, so this
     * frame's visibility tests and updates see current boxes. playerInView and companionInView
     * keep the rectContains result for each body box against view.
     */
    private static void updateLevel() {
        if (player != null && player.isActive()) {
            player.computeBox(1);
            player.computeBox(0);
            player.computeBox(2);
            player.updateCollision();
            playerInView = rectContains(player.area, view);
        }
        if (companion != null && companion.isActive()) {
            companion.computeBox(0);
            companion.computeBox(1);
            companion.updateCollision();
            companionInView = rectContains(companion.area, view);
        }
        updateSprites();
        updateActors();
    }

    private static void drawDebugView() {
        drawDebugSprites();
    }

    /**
     * Draws the sorted actors in order, then the tutorial arrow and the companion's overlay. With
     * showRectCheat, each actor also shows its id on a white label and its boxes. The view box is
     * drawn in blue, or for kind 1 using a param box, a box built from params 5 to 8. The attack
     * box is drawn in green and the body box in red, and the player and its linked entity also
     * show their pixel coordinates.
     */
    private static void drawDebugSprites() {
        for (int index = 0; index < actorCount; index++) {
            if (actors[index].isAlive() || actors[index].type == 2) {
                actors[index].draw(Engine.graphics);
                if (showRectCheat) {
                    actors[index].computeBox(3);
                    int sx = worldToScreenX(actors[index].bounds[0]);
                    int sy = worldToScreenY(actors[index].bounds[1]);
                    Engine.setColor(-1);
                    Engine.fillRect(sx, sy - 10, 20, 10);
                    Engine.setColor(0);
                    Engine.drawString(Integer.toString(actors[index].id), sx, sy, 36);
                    if (actors[index].type == 1 && actors[index].usesParamBox()) {
                        int[] box;
                        (box = new int[4])[0] = actors[index].posX + actors[index].stats[5];
                        box[1] = actors[index].posY + actors[index].stats[6];
                        box[2] = box[0] + actors[index].stats[7];
                        box[3] = box[1] + actors[index].stats[8];
                        drawBox(box, 255);
                    } else {
                        drawBox(actors[index].bounds, 255);
                    }
                    if (actors[index] == player || actors[index] == player.platform) {
                        Engine.setColor(-1);
                        sx = worldToScreenX(actors[index].bounds[0]);
                        sy = worldToScreenY(actors[index].bounds[1]);
                        Engine.fillRect(sx, sy, 30, 20);
                        Engine.setColor(0);
                        Engine.drawString(Integer.toString(actors[index].posX >> 8), sx, sy, 20);
                        Engine.drawString(Integer.toString(actors[index].posY >> 8), sx, sy + 10, 20);
                    }
                    actors[index].computeBox(1);
                    drawBox(actors[index].body, 65280);
                    // Kind 12 draws its body box as it stands, without recomputing it.
                    if (actors[index].type != 12) {
                        actors[index].computeBox(0);
                    }
                    drawBox(actors[index].area, 16711680);
                    Engine.setColor(16711680);
                    Engine.drawRect(actors[index].screenX, actors[index].screenY + 1, 1, 1);
                }
            }
        }
        drawTutorialArrow();
        if (companion != null && companion.isActive()) {
            companion.drawOverlay();
        }
    }

    /**
     * When the hero's state is 72 and it has a target entity, the arrow plays animation 0
     * once at the screen position built from the target's params[18] and params[19]. In every
     * other state it falls back to positionArrow on the hero's nearest entity. Both paths draw
     * through the same lazily created hintArrow.
     */
    private static void drawTutorialArrow() {
        if (player.state == 72) {
            if (player.target != null) {
                if (hintArrow == null) {
                    hintArrow = new Animator(spriteSlots[6], 0, 0);
                }
                hintArrow.play(0, 1);
                hintArrow.setPosition(worldToScreenX(player.target.stats[18]), worldToScreenY(player.target.stats[19]));
                hintArrow.update(Engine.frameTime);
                hintArrow.draw();
            }
        } else
            positionArrow(player.target);
    }

    /**
     * Places and draws the hint arrow over an entity, each entity kind getting its own vertical
     * offset.
     */
    private static void positionArrow(Entity entity) {
        // Decremented before the early returns, so it counts every call, including frames with
        // nothing to point at.
        arrowHoldTimer--;
        if (currentCutscene != null)
            return;
        if (player.isBusy() && player.interactionId != -1)
            return;
        // With no target, the remembered id is dropped, so the next target always restarts
        // animation 3.
        if (entity == null) {
            arrowTargetId = -1;
            return;
        }
        if (hintArrow == null) {
            hintArrow = new Animator(spriteSlots[6], worldToScreenX(entity.posX), worldToScreenY(entity.posY) + 35);
            hintArrow.play(1, 1);
            arrowTargetId = -1;
        }
        if (arrowTargetId != entity.id) {
            arrowTargetId = entity.id;
            hintArrow.play(3, 1);
        }
        // The animation does not advance while the hero's state is 3, so the arrow freezes
        // on its current frame.
        if (player.state != 3)
            hintArrow.update(Engine.frameTime);
        int arrowX = worldToScreenX(entity.posX);
        int arrowY = worldToScreenY(entity.posY);
        if (entity.type == 11)
            arrowY += 0;
        else if (entity.type == 1) {
            if (player.isBusy())
                hintArrow.play(2, -1);
            else
                hintArrow.play(3, -1);
            // 16416 is the mask for game action 5 together with digit '5' (16384 + 32 in
            // keyToMask). Unless that key is held, the arrow stays pinned on its middle frame
            // while arrowHoldTimer is still non-negative.
            if (hintArrow.animation == 3 && arrowHoldTimer >= 0 && !isKeyHeld(16416))
                hintArrow.setFrame(hintArrow.frameCount() / 2);
            if (entity.isFacingLeft())
                arrowX -= 4;
            else
                arrowX += 4;
            if (player.isBusy())
                arrowY -= 52;
            else {
                int frame = entity.sprite.getFrame();
                arrowY = worldToScreenY(entity.posY) - entity.sprite.sprite.getFrameHeight(frame) + 13;
            }
        } else if (entity.type == 19)
            arrowY -= 26;
        else if (entity.type != 12)
            return;
        hintArrow.setPosition(arrowX, arrowY + 35 - 5);
        // The arrow is drawn only while the hero has a focus id, and a kind-11 target also needs
        // arrowShown.
        if (player.focusId != -1 && (entity.type != 11 || arrowShown)) {
            if (arrowY > 35)
                arrowShown = false;
            hintArrow.draw();
        }
        // Reset each call, so pointerHighlighted is true only on frames where the arrow shows
        // frame 12 or 13.
        Entity.pointerHighlighted = false;
        if (hintArrow.getFrame() == 13 || hintArrow.getFrame() == 12)
            Entity.pointerHighlighted = true;
    }

    /**
     * Rect corners are in fixed point: the origin goes through the camera transform, and width and
     * height are only shifted right by 8. For example, a span of 2560 becomes 10 pixels.
     */
    private static void drawBox(int[] rect, int color) {
        Engine.setColor(color);
        Engine.drawRect(worldToScreenX(rect[0]), worldToScreenY(rect[1]) + 1, rect[2] - rect[0] >> 8, rect[3] - rect[1] >> 8);
    }

    /**
     * Releases every listed sprite and then empties the first 50 slots of the shared Entity pool.
     */
    private static void clearSpriteCache() {
        clearSprites();
        for (int i = 0; i < 50; i++) {
            Entity.pool[i] = null;
            Entity.poolSize = 0;
        }

    }

    private static void clearSprites() {
        for (int i = 0; i < entityCount; i++) {
            entities[i].release();
            entities[i] = null;
        }
        entityCount = 0;
    }

    /**
     * Orders entities by depth first and then by y, so a lower y comes first when depths are
     * equal.
     */
    private static boolean isBefore(Entity entity1, Entity entity2) {
        if (entity1.layer < entity2.layer)
            return true;
        if (entity1.layer == entity2.layer && entity1.posY < entity2.posY)
            return true;
        return false;
    }

    /**
     * Entities past the 290th are dropped silently.
     */
    static void addSprite(Entity entity) {
        if (entityCount < 290) {
            entities[entityCount] = entity;
            entityCount++;
        }
    }

    /**
     * Exchange sort on id over the slots from start to entityCount - 1. A slot i holding id -1 is
     * swapped with every later slot, so -1 entries do not settle at the front.
     */
    private static void sortSprites(int start) {
        for (int i = start; i < entityCount - 1; i++) {
            for (int j = i; j < entityCount; j++) {
                if (entities[i].id > entities[j].id ||
                        entities[i].id == -1) {
                    Entity entity = entities[i];
                    entities[i] = entities[j];
                    entities[j] = entity;
                }

            }

        }

    }

    /**
     * Compacts entities in place, releasing entries flagged 0x8000 and sliding survivors down
     * in their original order. For example, with [A, dead B, C], B is released, C moves to slot 1
     * and entityCount becomes 2. Nothing happens unless spritesDirty was set.
     */
    private static void removeDeadSprites() {
        if (spritesDirty) {
            int src = 0;
            int dst = 0;
            for (; src < entityCount; src++) {
                // 0x8000 marks a sprite for removal
                if ((entities[src].flags & 0x8000) != 0) {
                    entities[src].release();
                    entities[src] = null;
                } else {
                    if (dst != src) {
                        entities[dst] = entities[src];
                        entities[src] = null;
                    }
                    dst++;
                }
            }
            entityCount = dst;
        }
        spritesDirty = false;
    }

    // Digit keys map to the low bits, game actions and star/pound to the high bits.
    private static int keyToMask(int key) {
        // Negative key codes are folded to their absolute value, so -1 and 1 map to the same bit.
        // Unknown keys map to 0 and set no bit.
        if (key < 0)
            key = -key;
        switch (key) {
            case '1':
                return 2;

            case '2':
                return 4;

            case '3':
                return 8;

            case '4':
                return 16;

            case '5':
                return 32;

            case '6':
                return 64;

            case '7':
                return 128;

            case '8':
                return 256;

            case '9':
                return 512;

            case '0':
                return 1;

            case '*':
                return 262144;

            case '#':
                return 524288;

            case 1:
                return 1024;

            case 2:
                return 2048;

            case 3:
                return 4096;

            case 4:
                return 8192;

            case 5:
                return 16384;

            case 6:
                return 32768;

            case 7:
                return 65536;

            case 8:
                return 131072;
        }
        return 0;
    }

    /**
     * Applies cheat number index, then shows its name for 30 frames, with " disable" added when a
     * toggle is switched off. Indexes 0, 8 and 9 act only in state 17, and indexes not listed do
     * nothing.
     */
    static void activateCheat(int index) {
        switch (index) {
            case 0:
                if (currentState != 17)
                    return;
                fastMoveCheat = !fastMoveCheat;
                // Turning cheat 0 off puts the hero back into a standing state. It stops movement,
                // sets action 0 and depth 20, widens move bounds to levelMetrics[2] by
                // levelMetrics[3], and drops any held or targeted object.
                if (!fastMoveCheat) {
                    player.velX = 0;
                    player.velY = 0;
                    player.state = 1;
                    player.setAnimation(0, -1);
                    player.layer = 20;
                    Player.moveLimits[0] = 0;
                    Player.moveLimits[1] = 0;
                    Player.moveLimits[2] = levelMetrics[2];
                    Player.moveLimits[3] = levelMetrics[3];
                    player.heldObject = null;
                    player.target = null;
                    pendingSprite = null;
                }
                messageText = cheatNames[index];
                if (!fastMoveCheat)
                    messageText += " disable";
                messageFrames = 30;
                return;

            case 1:
                showRectCheat = !showRectCheat;
                messageText = cheatNames[index];
                if (!showRectCheat)
                    messageText += " disable";
                messageFrames = 30;
                return;

            case 2:
                showPhyCheat = !showPhyCheat;
                messageText = cheatNames[index];
                if (!showPhyCheat)
                    messageText += " disable";
                messageFrames = 30;
                return;

            case 3:
                showWaysCheat = !showWaysCheat;
                messageText = cheatNames[index];
                if (!showWaysCheat)
                    messageText += " disable";
                messageFrames = 30;
                return;

            case 4:
                goldenCheat = !goldenCheat;
                invulnerable = goldenCheat;
                messageText = cheatNames[index];
                if (!goldenCheat)
                    messageText += " disable";
                messageFrames = 30;
                return;

            case 7:
                messageText = cheatNames[index];
                messageFrames = 30;
                topDifficultyUnlocked = true;
                // Unlocks every level and raises levelLimit to the levelTypes length.
                levelLimit = levelTypes.length;
                for (int i = 0; i < levelUnlocked.length; i++)
                    levelUnlocked[i] = true;

                break;

            case 8:
                if (currentState != 17)
                    return;
                messageText = cheatNames[index];
                messageFrames = 30;
                openLevelResult();
                return;

            case 9:
                if (currentState != 17)
                    return;
                messageText = cheatNames[index];
                messageFrames = 30;
                openTipScreen();
                break;
        }
    }

    private static void closeCheatMenu() {
        cheatEntering = false;
        cheatOpen = false;
        messageText = "Close Cheat";
        messageFrames = 30;
    }

    /**
     * '*' (262144) toggles cheat 0 while the menu is open. '#' (524288) either starts reading the
     * hidden sequence or, when the menu is open, runs the first cheat whose mask shares a bit with
     * the latched lastKeysPressed, closing the menu if none does.
     */
    private static void updateCheatCode() {
        if (isKeyPressed(262144)) {
            if (cheatOpen)
                activateCheat(0);
        } else if (isKeyPressed(524288)) {
            if (!cheatOpen) {
                cheatEntering = true;
                cheatIndex = 0;
                return;
            }
            for (int i = 0; i < cheatMasks.length; i++)
                if ((lastKeysPressed & cheatMasks[i]) != 0) {
                    activateCheat(i);
                    return;
                }

            closeCheatMenu();
        }
        // While reading the sequence, each frame checks only the next expected mask in cheatUnlockKeys.
        // Any other key press starts the whole sequence over.
        if (cheatEntering)
            if (isKeyPressed(cheatUnlockKeys[cheatIndex])) {
                cheatIndex++;
                if (cheatIndex >= cheatUnlockKeys.length) {
                    cheatOpen = true;
                    cheatEntering = false;
                    cheatIndex = 0;
                    messageText = "Open Cheat";
                    messageFrames = 30;
                }
            } else if (anyKeyPressed()) {
                cheatEntering = false;
                cheatIndex = 0;
            }
    }

    /**
     * Must run once per frame, between event delivery and game logic. It publishes the pending
     * press and release bits into keysPressed and keysHeld and then empties the pending masks. A key
     * pressed and released within one frame is left out of keysPressed.
     */
    private static void updateKeyState() {
        if (keysPressed != 0) {
            lastKeysPressed = keysPressed;
            framesSincePress = 0;
        }
        framesSincePress++;
        // When the held set changes, heldFrames drops to -1, and the increment below brings it to 0
        // on that first frame if any key is still held.
        if (keysHeld != keysHeldBuffer)
            heldFrames = -1;
        if (keysHeld != 0)
            heldFrames++;
        keysReleased = keysUpBuffer;
        keysHeld = keysHeldBuffer;
        keysPressed = keysDownBuffer & ~keysUpBuffer;
        keysHeldBuffer &= ~keysUpBuffer;
        keysDownBuffer = 0;
        keysUpBuffer = 0;
    }

    protected final void keyPressed(int key) {
        if (!GameFlags.directInput && keyGate)
            return;
        // Bits are added to all three masks, so a press is seen as held at once even before the
        // frame update.
        keysDownBuffer |= keyToMask(key);
        keysHeld |= keysDownBuffer;
        keysHeldBuffer |= keysDownBuffer;
    }

    protected final void keyReleased(int key) {
        if (!GameFlags.directInput && keyGate)
            return;
        keysUpBuffer |= keyToMask(key);
        keysHeldBuffer &= ~keysUpBuffer;
    }

    /**
     * When direct input is off, keyGate is lowered only around this call, so the injected key gets
     * past the gate that blocks native events. A true gate argument drops the key.
     */
    public final void setKeyState(int key, boolean gate) {
        if (GameFlags.directInput) {
            keyPressed(key);
            return;
        }
        if (gate)
            return;
        keyGate = false;
        keyPressed(key);
        keyGate = true;
    }

    /**
     * Same gating as setKeyState, but the key goes to keyReleased.
     */
    public final void releaseKeyState(int key, boolean gate) {
        if (GameFlags.directInput) {
            keyReleased(key);
            return;
        }
        if (gate)
            return;
        keyGate = false;
        keyReleased(key);
        keyGate = true;
    }

    public static boolean isKeyHeld(int mask) {
        if ((keysHeld & mask) != 0)
            return true;
        return false;
    }

    public static boolean isKeyPressed(int mask) {
        if ((keysPressed & mask) != 0)
            return true;
        else
            return false;
    }

    private static boolean anyKeyPressed() {
        if (keysPressed != 0)
            return true;
        return false;
    }

    /**
     * Drops all pressed, held and pending bits, for example so keys from one screen do not carry
     * into the next.
     */
    public static void clearKeys() {
        keysHeldBuffer = 0;
        keysHeld = 0;
        keysPressed = 0;
        keysDownBuffer = 0;
        keysUpBuffer = 0;
    }

    /**
     * Hides the given bits from isKeyPressed and isKeyHeld for the rest of this frame.
     * keysHeldBuffer is left as it is, so a key still held shows up again after the next
     * updateKeyState.
     */
    public static void consumeKeys(int mask) {
        keysHeld &= ~mask;
        keysPressed &= ~mask;
    }

    /**
     * An all-zero rect is treated as empty by rectsIntersect.
     */
    public static void clearRect(int[] rect) {
        rect[0] = 0;
        rect[2] = 0;
        rect[1] = 0;
        rect[3] = 0;
    }

    /**
     * Drops the 8 fractional bits and subtracts the camera. For example, 5120 becomes 20, and with
     * the camera at 8 the screen x is 12.
     */
    public static int worldToScreenX(int value) {
        return (value >> 8) -
                Animator.cameraX(0);
    }

    public static int worldToScreenY(int value) {
        return (value >> 8) -
                Animator.cameraY(0);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Inclusive range test that accepts the bounds in either order, so inRange(5, 10, 0) is true.
     */
    private static boolean inRange(int value, int a, int b) {
        if (a < b) {
            if (value >= a && value <= b)
                return true;
            else
                return false;
        }
        if (value >= b && value <= a)
            return true;
        else
            return false;
    }

    public static boolean pointInBox(int x, int y, int aLeft, int aTop, int aRight, int aBottom) {
        if (inRange(x, aLeft, aRight) && inRange(y, aTop, aBottom))
            return true;
        else
            return false;
    }

    public static boolean pointInRect(int x, int y, int[] rect) {
        if (inRange(x, rect[0], rect[2]) && inRange(y, rect[1], rect[3]))
            return true;
        else
            return false;
    }

    /**
     * Inclusive overlap of two corner-form rects, {left, top, right, bottom}; a rect cleared to
     * all zeros never intersects.
     */
    public static boolean rectsIntersect(int[] rect1, int[] rect2) {
        if (rect1[0] == 0 && rect1[2] == 0 && rect1[1] == 0 && rect1[3] == 0)
            return false;
        if (rect2[0] == 0 && rect2[2] == 0 && rect2[1] == 0 && rect2[3] == 0)
            return false;
        if (rect1[0] <= rect2[2] && rect1[2] >= rect2[0] && rect1[1] <= rect2[3] && rect1[3] >= rect2[1])
            return true;
        else
            return false;
    }

    public static boolean boxOverlaps(int aLeft, int aTop, int aRight, int aBottom, int bLeft, int bTop, int bRight, int bBottom) {
        if (aLeft <= bRight && aRight >= bLeft && aTop <= bBottom && aBottom >= bTop)
            return true;
        else
            return false;
    }

    /**
     * True when rect1 lies fully inside rect2, edges included.
     */
    public static boolean rectContains(int[] rect1, int[] rect2) {
        if (rect1[0] >= rect2[0] && rect1[1] >= rect2[1] && rect1[2] <= rect2[2] && rect1[3] <= rect2[3])
            return true;
        else
            return false;
    }

    /**
     * Refreshes entity2's bounds and then runs the same segment test as spriteHitsRect against
     * them.
     */
    public static boolean shotHitsEntity(Entity entity, Entity entity2) {
        if (entity == null || entity2 == null)
            return false;
        if (entity.type != 2)
            return false;
        entity2.updateBounds(0);
        return spriteHitsRect(entity, entity2.area);
    }

    /**
     * Only kind-2 entities can hit. Their segment runs from (params[1], params[2]), shifted into
     * fixed point, to their current position, and it is tested against the rect turned into
     * origin, width and height form.
     */
    public static boolean spriteHitsRect(Entity entity, int[] rect) {
        if (entity == null || rect == null)
            return false;
        if (entity.type != 2)
            return false;
        int startX = entity.stats[1] << 8;
        int startY = entity.stats[2] << 8;
        int endX = entity.posX;
        int endY = entity.posY;
        int rectW = rect[2] - rect[0];
        int rectH = rect[3] - rect[1];
        return segmentHitsBox(startX, startY, endX, endY, rect[0], rect[1], rectW, rectH);
    }

    /**
     * Rejects early when both segment ends lie on the same outer side of the box (given as left,
     * top, width, height) and leaves the exact test to Engine.lineIntersectsRect.
     */
    private static boolean segmentHitsBox(int x1, int y1, int x2, int y2, int left, int top, int width, int height) {
        if (x1 < left && x2 < left)
            return false;
        if (y1 < top && y2 < top)
            return false;
        if (y1 > top + height && y2 > top + height)
            return false;
        if (x1 > left + width && x2 > left + width)
            return false;
        if (Engine.lineIntersectsRect(x1, y1, x2, y2, left, top, width, height) != 0)
            return true;
        else
            return false;
    }

    // Octagonal approximation of the Euclidean distance.
    private static int approxDistance(int x, int y) {
        // The result is max + min minus about 5/8 of min, which stays close to the true length.
        // For (3, 4) it gives 7 - 1 = 6 against a true 5; for (100, 100) it gives 200 - 50 - 25 +
        // 12 = 137 against a true 141.
        if (x == 0 && y == 0)
            return 0;
        if (x < 0)
            x = -x;
        if (y < 0)
            y = -y;
        int min = (x > y) ? y : x;
        return (x + y - (min >> 1) - (min >> 2) + (min >> 3));
    }



    /**
     * Converts fixed-point differences to whole units before the approximation, so the result is
     * in pixels.
     */
    public static int distanceBetween(int x1, int y1, int x2, int y2) {
        return approxDistance(x2 - x1 >> 8, y2 - y1 >> 8);
    }



    public static int spriteDistance(Entity entityA, Entity entityB) {
        return distance(entityA.posX, entityA.posY, entityB.posX, entityB.posY);
    }



    /**
     * Takes pixel coordinates checked against levelMetrics[2] by levelMetrics[3] and turns them into
     * 20-pixel cells, so (45, 25) reads cell (2, 1). Anything outside gives 2.
     */
    public static int tileCodeAtPixel(int x, int y) {
        if (x < 0 || x >= levelMetrics[2] || y < 0 || y >= levelMetrics[3])
            return 2;
        int tileX = x / 20;
        int tileY = y / 20;
        return tileGrid[tileX + tileY * levelMetrics[0]] + 1;
    }

    /**
     * Takes cell coordinates checked against levelMetrics[0] by levelMetrics[1]; outside cells read as
     * code 2.
     */
    public static int tileCodeAt(int x, int y) {
        if (x < 0 || x >= levelMetrics[0] || y < 0 || y >= levelMetrics[1])
            return 2;
        return tileGrid[x + y * levelMetrics[0]] + 1;
    }

    /**
     * Stores code minus one so tileCodeAt reads back the same code; setTile(3, 1, 5) stores 4 and
     * tileCodeAt(3, 1) returns 5. Cells outside the grid are left alone and give false.
     */
    public static boolean setTile(int x, int y, int code) {
        if (x < 0 || x >= levelMetrics[0] || y < 0 || y >= levelMetrics[1])
            return false;
        tileGrid[x + y * levelMetrics[0]] = (byte) (code - 1);
        return true;
    }

    public static void queueBlock(int x, int y) {
        if (blockCount < 15) {
            blockX[blockCount] = x;
            blockY[blockCount] = y;
            blockCount++;
        }
    }

    /**
     * Sets each queued cell to code 0 and marks its slot -1, so slots already cleared are skipped.
     */
    private static void flushBlocks() {
        for (int i = 0; i < blockCount; i++) {
            if (blockX[i] != -1 && blockY[i] != -1) {
                setTile(blockX[i], blockY[i], 0);
                blockX[i] = -1;
                blockY[i] = -1;
            }
        }
        blockCount = 0;
    }

    /**
     * Draws the current dialog line over a black 320 by 240 screen, wrapped to a 300-pixel width,
     * using keyed text or dialogueLines depending on dialogUsesTextIds.
     */
    private static void drawDialog() {
        if (dialogIndex == -1 || dialogEnd == -1 || dialogDelay == -1 || currentCutscene == null)
            return;
        Engine.graphics.setColor(0);
        Engine.graphics.fillRect(0, 0, 320, 240);
        sprites[4].setPalette(2);
        short[] result;
        String text = (dialogUsesTextIds) ? getText(dialogIndex) : dialogueLines[dialogIndex];
        result = sprites[4].wrapText(text, 300, 200);
        sprites[4].drawWrapped(Engine.graphics, text, result, 160, 120, 0, 100, 3);
        // With delay 0, the line waits for the 16416 key, drawing a blinking prompt meanwhile.
        // Each press moves to the next line until dialogEnd, then resets the dialog to -1 and
        // finishes the cutscene.
        if (dialogDelay == 0) {
            if (isBlinkOn())
                sprites[4].drawString(Engine.graphics, Engine.loadString(38), 160, 214, 3);
            currentCutscene.markTextShown();
            if (isKeyPressed(16416)) {
                if (dialogIndex < dialogEnd) {
                    dialogIndex++;
                    return;
                }
                dialogDelay = -1;
                dialogEnd = -1;
                dialogIndex = -1;
                currentCutscene.finish();
                return;
            }
        } else {
            // A positive delay counts down one per frame while the cutscene updates; once it
            // reaches 0, the next call uses the key-driven branch. A delay that starts below -1
            // moves on one line per call instead.
            if (dialogDelay-- > 0) {
                currentCutscene.markTextShown();
                return;
            }
            if (dialogDelay < 0) {
                if (dialogIndex < dialogEnd) {
                    dialogIndex++;
                    return;
                }
                dialogDelay = -1;
                dialogEnd = -1;
                dialogIndex = -1;
                currentCutscene.finish();
            }
        }
        return;
    }

    /**
     * Each active step clears screenCached so the frame is redrawn with the new level. Mode 1
     * stops by itself at 0, while mode 2 clamps at 16 and stays active.
     */
    private static void updateFade() {
        switch (fadeMode) {
            case 1:
                fadeStep--;
                if (fadeStep <= 0) {
                    fadeStep = 0;
                    fadeMode = 0;
                }
                GameFlags.screenCached = false;
                return;

            case 2:
                fadeStep++;
                if (fadeStep >= 16)
                    fadeStep = 16;
                GameFlags.screenCached = false;
                return;
        }
    }

    public static void startFadeIn() {
        fadeMode = 2;
        fadeStep = 0;
    }

    public static void startFadeOut() {
        fadeMode = 1;
        fadeStep = 16;
        GameFlags.screenCached = false;
    }

    public static void setFlashTimer(int rate) {
        flashTimer = rate;
    }

    /**
     * The first call only creates the widget. While it is animating, it is drawn and new requests
     * are dropped. Once it has finished, a pending request moves it to a random spot, kept lower
     * on screen when a dialog box exists, and plays animation 0 or 1 once.
     */
    private static void updateConfirm() {
        if (confirmWidget == null) {
            confirmWidget = new Animator(spriteSlots[9], 0, 0);
        } else if (!confirmWidget.isFinished()) {
            confirmWidget.update(Engine.frameTime);
            confirmWidget.draw();
            confirmPending = false;
            return;
        }
        if (confirmPending) {
            confirmPending = false;
            int y;
            if (dialog == null)
                y = Engine.random(55, 220);
            else
                y = Engine.random(136, 220);
            confirmWidget.setPosition(Engine.random(20, 300), y);
            confirmWidget.play(Engine.random(0, 1), 1);
        }
    }

    public static void requestConfirm() {
        confirmPending = true;
    }

    /**
     * Levels of zero or below switch fading off and put the level back to 1 instead of storing a
     * non-positive value.
     */
    public static void setSlowMotion(int level) {
        if (level <= 0) {
            slowFactor = 1;
            slowMotion = false;
            return;
        }
        slowFactor = level;
        slowMotion = true;
    }

    public static void clearSlowMotion() {
        slowMotion = false;
        slowFactor = 1;
    }

    // Splits the packed animation data into one block per group; each block ends
    // with the two-byte offset of its frame list.
    private static void loadScripts(byte[] data) {
        int pos = 0;
        int count = data[pos++];
        short animCount;
        scriptData = new byte[animCount = (short) count][][];
        scriptIds = new short[animCount];
        for (int i = 0; i < animCount; i++) {
            scriptIds[i] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
            pos += 2;
            byte groups = data[pos++];
            pos += 2;
            scriptData[i] = new byte[groups][];
            int[] offsets = new int[groups];
            for (int g = 0; g < groups; g++) {
                int start = pos;
                byte kind = data[pos++];
                pos++;
                switch (kind) {
                    case 1:
                    default:
                        break;

                    case 2:
                        pos += 2;
                        break;

                    case 3:
                        pos += 2;
                        break;
                }
                short frames = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                // This position is stored after the group as an offset from the group start; it is
                // 4 for kind 1 and 6 for kinds 2 and 3.
                int framesStart = pos;
                for (int f = 0; f < frames; f++) {
                    pos += 2;
                    byte params = data[pos++];
                    for (int p = 0; p < params; p++) {
                        byte code;
                        // Codes of 100 and above take their size from paramSizes at index code -
                        // 100.
                        if ((code = data[pos++]) >= 100) {
                            pos += paramSize(code);
                            continue;
                        }
                        switch (code) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                pos += 2;
                                pos += 2;
                                break;

                            case 22:
                            case 32:
                            case 42:
                                pos++;
                                break;

                            case 23:
                            case 24:
                            case 25:
                            case 43:
                            case 44:
                                pos += 4;
                                break;

                            default:
                                break;

                            case 34:
                            case 35:
                            case 36:
                                // Codes 34, 35 and 36 take 2, 4 or 6 bytes plus 2 more, that is 4,
                                // 6 or 8 in total.
                                pos += ((code - 34) % 3 + 1 << 1) + 2;
                                break;

                            case 37:
                            case 38:
                            case 39:
                                // Codes 37, 38 and 39 take 2, 4 or 6 bytes.
                                pos += (code - 34) % 3 + 1 << 1;
                                break;
                        }

                    }

                }

                // Each group block is copied with two extra bytes that hold the frame-list offset,
                // low byte first.
                int len = pos - start;
                scriptData[i][g] = new byte[len + 2];
                offsets[g] = framesStart - start;
                System.arraycopy(data, start, scriptData[i][g], 0, len);
                scriptData[i][g][len] = (byte) (offsets[g] & 0xff);
                scriptData[i][g][len + 1] = (byte) (offsets[g] >> 8 & 0xff);
            }

        }

    }

    /**
     * Also drops the current cutscene, so drawDialog stops until a new one is set.
     */
    private static void unloadScripts() {
        scriptData = (byte[][][]) null;
        scriptIds = null;
        currentCutscene = null;
    }

    static int paramSize(int code) {
        return paramSizes[code - 100];
    }

    public static void startBandsIn() {
        bandHeight = 0;
        bandStep = 4;
    }

    public static void startBandsOut() {
        bandHeight = 10;
        bandStep = -4;
    }

    /**
     * Reads a text table from one entry of a resource. The entry holds a count, then one end
     * offset per text, then the UTF-8 bytes of all texts placed back to back. Text i runs from the
     * previous end offset, or from 0 for the first text, up to its own end. For example, offsets
     * {5, 12} give bytes 0–5 and 5–12, the second being 7 bytes long. At least one text is
     * required, because the size of the data block comes from the last offset. If decoding fails,
     * the texts from the failing one onward stay null.
     */
    private static void loadTexts(String path, int entry) {
        Engine.openPack(path);
        Engine.seekEntry(entry);

        dialogueLines = null;

        int textCount = Engine.readInt();

        dialogueLines = new String[textCount];

        // End offsets of each text inside the data block.
        int[] offsets = new int[textCount];
        int index = 0;
        for (; index < textCount; index++) {
            offsets[index] = Engine.readInt();
        }

        byte[] data = new byte[offsets[textCount - 1]];
        Engine.readBytes(data, 0, data.length);
        // The resource is closed once all raw bytes are in memory, so the decoding below needs no
        // open stream.
        Engine.closePack();

        int line = 0;
        try {
            for (; line < textCount; line++) {
                if (line == 0) {
                    dialogueLines[line] = new String(data, 0, offsets[line], "UTF-8");
                    continue;
                }
                dialogueLines[line] = new String(data, offsets[line - 1], offsets[line] - offsets[line - 1], "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void drawFreeAimOverlay(Graphics g) {
        // Draws black letterbox bars over rows 0–38 and 202–240.
        Engine.setColor(0);
        Engine.fillRect(g, 0, 0, 320, 38);
        Engine.fillRect(g, 0, 202, 320, 38);
        // The animator is made lazily and rebound when sprite slot 12 has been replaced, so it
        // always draws the current sprite.
        if (backgroundSprite == null) {
            backgroundSprite = new Animator(spriteSlots[12], 0, 0);
        } else if (backgroundSprite.sprite != spriteSlots[12]) {
            backgroundSprite.setSprite(spriteSlots[12]);
        }
        backgroundSprite.setAnimation(1, -1);
        backgroundSprite.update(Engine.frameTime);
        backgroundSprite.setPosition(160, 120);
        backgroundSprite.draw();

        if (decorSprite == null) {
            decorSprite = new Animator(spriteSlots[12], 0, 0);
        }
        // Picks the decoration by chapter: 8 for chapter 0 or below, 9 for chapters 1 to 9, and 10
        // for chapter 10 and above.
        int decorAnim = 8;
        if (Player.chapter > 0 && Player.chapter < 10) {
            decorAnim = 9;
        } else if (Player.chapter >= 10) {
            decorAnim = 10;
        }
        decorSprite.setAnimation(decorAnim, -1);
        decorSprite.update(Engine.frameTime);
        decorSprite.setPosition(160, 120);
        decorSprite.draw();

        // The arrows and the prompt are drawn only while input is not blocked, no dialog is
        // visible, and the camera mode is not 8.
        if (!inputBlocked && (dialog == null || dialog != null && !dialog.hasNoDelay()) && getCameraMode() != 8) {
            // Scroll arrows toward the directions where the map continues.
            if (viewX > edgeLeft) {
                int arrowFrame = Player.chapter >= 10 ? 13 : 4;
                backgroundSprite.sprite.drawFrame(g, arrowFrame, 0, 160, 120, 0);
            }
            if (viewX < edgeRight) {
                int arrowFrame = Player.chapter >= 10 ? 14 : 5;
                backgroundSprite.sprite.drawFrame(g, arrowFrame, 0, 160, 120, 0);
            }
            if (viewY > edgeTop) {
                int arrowFrame = Player.chapter >= 10 ? 11 : 2;
                backgroundSprite.sprite.drawFrame(g, arrowFrame, 0, 160, 120, 0);
            }
            if (viewY < edgeBottom) {
                int arrowFrame = Player.chapter >= 10 ? 12 : 3;
                backgroundSprite.sprite.drawFrame(g, arrowFrame, 0, 160, 120, 0);
            }
            // animTimer is not advanced here; once it reaches 32 it is reset to 0 and that frame
            // draws no prompt. With an interaction target before chapter 10, the method only
            // requests an update and returns.
            if (animTimer < 32) {
                if (player.interactTarget != -1 && Player.chapter < 10) {
                    needsUpdate = true;
                    return;
                }
                int textId = PAUSE_PROMPT;
                if (player.interactTarget != -1) {
                    textId = 232;
                }
                sprites[4].setPalette(0);
                sprites[4].drawLines(g, getText(textId), sprites[4].breakLines(getText(textId), 200, 250), 170, 2, 0, 4, 17);
                return;
            } else {
                animTimer = 0;
            }
        }
    }

    /**
     * Draws frame 26 across the whole panel, then draws frame 25 clipped to the part of the
     * 66-pixel bar right of the point stats[2]/stats[1] along it. Example: stats[2]=30 and
     * stats[1]=60 give clip x = 50 + 66*30/60 = 83, so frame 25 covers x 83–116. stats[1] must not
     * be zero.
     */
    private static void drawHealthBar() {
        if (answerCursor == null) {
            answerCursor = new Animator(spriteSlots[8], 0, 0);
        }
        Engine.setClip(0, 0, 320, 35);
        spriteSlots[8].drawFrame(Engine.graphics, 26, 0, 120, 150, 0);
        // The filled bar is revealed by clipping proportionally to the stats.
        Engine.setClip(50 + 66 * player.stats[2] / player.stats[1], 7, 66, 15);
        spriteSlots[8].drawFrame(Engine.graphics, 25, 0, 120, 150, 0);
        // Restores the full-screen clip so later drawing is not cut to the bar.
        Engine.setClip(0, 0, 320, 240);
    }

    /**
     * True only when both counters, stats[9] and stats[10], are zero.
     */
    private static boolean isOutOfAmmo() {
        return player.stats[9] == 0 && player.stats[10] == 0;
    }

    /**
     * Draws the equipped-item area and the two counters. A running popup animation replaces the
     * item icon until it finishes; it is then dropped and the icon returns. When both counters are
     * zero, the counters and a badge take turns with the blink, and showBadge makes the next call
     * draw frame 1 of slot 13 once at the start.
     */
    private void drawTopPanel() {
        Engine.setClip(0, 0, 320, 35);
        if (showBadge) {
            spriteSlots[13].drawFrame(Engine.graphics, 1, 0, 123, 150, 0);
            showBadge = false;
        }
        if (player.currentSlot != -1) {
            if (popupSprite != null) {
                if (popupSprite.isFinished()) {
                    popupSprite = null;
                } else {
                    Engine.setColor(0);
                    spriteSlots[13].drawFrame(Engine.graphics, 1, 0, 123, 150, 0);
                    popupSprite.setPosition(195, 145);
                    popupSprite.update(Engine.frameTime);
                    popupSprite.draw();
                }
                // topPanelPending is set on any call that begins with a popup, including the call on
                // which the popup ends.
                topPanelPending = true;
            }
            if (popupSprite == null) {
                // Player.weaponTable holds 7 ints per item, and column 5 is the icon frame. For example,
                // item 2 reads index 2*7+5 = 19.
                spriteSlots[8].drawFrame(Engine.graphics, Player.weaponTable[player.currentSlot * 7 + 5], 0, 195, 145, 0);
                if (isOutOfAmmo() && isBlinkOn()) {
                    spriteSlots[8].drawFrame(Engine.graphics, 46, 0, 200, 153, 0);
                    showBadge = true;
                }
                topPanelPending = false;
            }
        }
        // The counters are hidden only when an item is equipped, both counters are zero, and the
        // blink is on, so they alternate with the badge.
        if (player.currentSlot == -1 || !isOutOfAmmo() || !isBlinkOn()) {
            drawNumber(Engine.graphics, player.stats[9], 238, 17);
            spriteSlots[8].drawFrame(Engine.graphics, 17, 0, 253, 17, 0);
            // A value of -1 in stats[10] draws frame 6 in place of a number.
            if (player.stats[10] == -1) {
                spriteSlots[8].drawFrame(Engine.graphics, 6, 0, 260, 17, 0);
                return;
            }
            drawNumber(Engine.graphics, player.stats[10], 260, 17);
        }
    }

    private void drawTitlePanel() {
        Engine.setClip(0, 0, 320, 35);
        spriteSlots[8].drawFrame(Engine.graphics, 4, 0, 61, 130, 0);
        drawNumber(Engine.graphics, player.stats[11], 169, 12);
    }

    /**
     * Paints the top 35-pixel panel in a set order: fill, panel frames, health bar, title counter,
     * then the item area. Later layers cover earlier ones, so reordering these calls changes what
     * is visible.
     */
    private void drawBackdrop(Graphics g) {
        Engine.setClip(0, 0, 320, 35);
        Engine.setColor(9371904);
        Engine.fillRect(0, 0, 320, 35);
        spriteSlots[13].drawFrame(g, 1, 0, 123, 150, 0);
        spriteSlots[13].drawFrame(g, 2, 0, 123, 150, 0);

        Sprite hudSprite = spriteSlots[8];
        Sprite panelSprite = spriteSlots[13];
        panelSprite.drawFrame(g, 0, 0, 120, 150, 0);
        hudSprite.drawFrame(g, 45, 0, 120, 150, 0);

        drawHealthBar();
        sprites[4].setPalette(0);
        drawTitlePanel();
        drawTopPanel();
        if (player.previousSlot != -1) {
            hudSprite.drawFrame(g, 38, 0, 195, 150, 0);
        }
    }

    /**
     * Allocates the ten slots and sets the same defaults that drawSlots restores when a slot
     * becomes free: no frame, y 90, life 6, speed 100, step 5, visible.
     */
    private static void initPopupSlots() {
        slotFrame = new int[10];
        slotVisible = new int[10];
        slotY = new int[10];
        slotSpeed = new int[10];
        slotStep = new int[10];
        slotLife = new int[10];

        int slot = 0;
        while (slot < 10) {
            slotVisible[slot] = 1;
            slotFrame[slot] = -1;
            slotSpeed[slot] = 100;
            slotStep[slot] = 5;
            slotLife[slot] = 6;
            slotY[slot] = 90;
            ++slot;
        }
    }

    /**
     * Draws each active slot at x 215 and moves it. The slot rises 6 pixels per call while its y
     * is above 80 plus the height of the frame's first module. After that it spends slotLife calls
     * at rest and is then freed. Example: with a module height of 4 the resting line is 84, so y
     * goes 90→84, then 6 more calls follow before slotFrame returns to -1. A slot whose module is
     * 10 or more pixels tall starts counting down at once.
     */
    private static void drawSlots(Graphics g) {
        Engine.setClip(0, 0, 320, 240);

        int slot = 0;

        while (slot < slotFrame.length) {
            if (slotFrame[slot] != -1) {
                Sprite slotSprite;
                (slotSprite = spriteSlots[7]).drawFrame(g, slotFrame[slot], 0, 215, slotY[slot], 0);

                if (fadeStep == 0 && dialog != null) {
                    dialog.needsRedraw = true;
                }

                sprites[4].setPalette(0);

                // Rise until the frame reaches its resting height, then count down its lifetime.
                if (slotY[slot] > 80 + slotSprite.moduleHeight(slotSprite.frameModule(slotFrame[slot], 0))) {
                    slotY[slot] -= 6;
                } else {
                    --slotLife[slot];
                }

                if (slotLife[slot] <= 0) {
                    slotFrame[slot] = -1;
                }
            } else {
                slotY[slot] = 90;
                slotLife[slot] = 6;
                slotStep[slot] = 5;
                // Free slots are reset each call; slot 9 alone is marked invisible when free.
                if (slot == 9) {
                    slotVisible[slot] = 0;
                } else {
                    slotVisible[slot] = 1;
                }
            }
            ++slot;
        }
    }

    /**
     * Runs the intro as a small state machine. Step 0 builds the animator, prepares the text and
     * moves to step 1 in the same call. Step 1 draws until the animation finishes and then sets
     * step -1, after which calls only open and close the overlay.
     */
    private static void updateIntro() {
        Sprite hudSprite = spriteSlots[8];
        saveClip();
        Engine.setClip(0, 35, 320, 240);
        switch (introStep) {
            case 0:
                introText = getText(307);
                introSprite = new Animator(hudSprite, 0, 0);
                introSprite.setAnimation(32, 2);
                sprites[5].prepareText(introText);
                introSprite.setPosition(10, 120);
                introStep = 1;
                // falls through to start playing right away
            case 1:
                if (!introSprite.isFinished()) {
                    introSprite.update(Engine.frameTime);
                    introSprite.draw();
                    sprites[5].drawString(Engine.graphics, introText, 30, 110, 20);
                } else {
                    introStep = -1;
                }
                break;
            default:
                break;
        }
        restoreClip();
    }

    /**
     * Draws a non-negative number with digit frames 7+d, 7 pixels apart, always showing at least
     * two digits. Once a thousands digit is shown, the hundreds digit is shown too. For example,
     * 1045 draws frames 8,7,11,12 ("1045"), 5 draws "05", and -3 is clamped to "00".
     */
    private static void drawNumber(Graphics g, int n, int x, int y) {
        if (n < 0) {
            n = 0;
        }
        Sprite digits = spriteSlots[8];
        int thousands = 0;
        if (n >= 1000) {
            thousands = n / 1000;
            digits.drawFrame(g, 7 + thousands, 0, x, y, 0);
            x += 7;
            n %= 1000;
        }
        if (n >= 100 || thousands > 0) {
            digits.drawFrame(g, 7 + n / 100, 0, x, y, 0);
            x += 7;
            n %= 100;
        }
        digits.drawFrame(g, 7 + n / 10, 0, x, y, 0);
        x += 7;
        digits.drawFrame(g, 7 + n % 10, 0, x, y, 0);
    }

    /**
     * Fills a bar 93*value/max pixels wide, starting 46 pixels left of x, then outlines the full
     * 93-pixel width one row lower. Example: value=25 and max=100 fill 23 pixels. max must not be zero.
     */
    public static void drawBar(int x, int y, int max, int value) {
        Engine.setColor(255);
        Engine.fillRect(x - 46, y, 93 * value / max, 7);
        Engine.setColor(16777215);
        Engine.drawRect(x - 46, y + 1, 93, 7);
    }

    public static void openLevelResult() {
        clearKeys();
        requestState(19);
    }

    /**
     * Cancels any action the player is running and resets the tab index to 0 if it is outside 0–1
     * before opening state 20.
     */
    public static void openTipScreen() {
        clearKeys();
        if (player.freeAim) {
            player.cancelAction();
        }
        if (selectedTab < 0 || selectedTab >= 2) {
            selectedTab = 0;
        }
        requestState(20);
    }

    /**
     * Phase 0 ends and unloads the level, ranks it, and works out the next level from levelOrder.
     * Progress is saved with the next level and raised limit, and then currentLevel and levelLimit
     * are put back, so only resumeLevel keeps the next level. Example: with levelOrder {0,2,1} and
     * currentLevel 2, the save records level 1. Phase 1 moves to state 21 once stateFrames*4 exceeds
     * 255, that is at 64 frames or more. Phase 2 draws the ending text on the last level and the
     * success text otherwise.
     */
    private void updateLevelResult(int phase) throws Exception {
        if (phase == 0) {
            endLevel();
            clearLevelSave();
            unloadLevel();
            rankOfLevel = classifyRank(currentLevel);
            int savedLevel = currentLevel;
            int savedLimit = levelLimit;

            for (int i = 0; i < levelOrder.length - 1; i++) {
                if (currentLevel == levelOrder[i]) {
                    currentLevel = levelOrder[i + 1];
                    break;
                }
            }

            if (currentLevel >= levelLimit) {
                levelLimit = currentLevel + 1;
                if (levelLimit > levelTypes.length) {
                    levelLimit = levelTypes.length;
                }
            }

            // bonusPending is set only the first time the chain runs past the last level on stage
            // 1, because topDifficultyUnlocked blocks any repeat.
            if (currentLevel >= levelTypes.length && difficulty == 1 && !topDifficultyUnlocked) {
                topDifficultyUnlocked = true;
                bonusPending = true;
            } else {
                bonusPending = false;
            }

            // Save with the next level as progress, then restore the current values.
            writeSaveData(2);
            resumeLevel = currentLevel;
            levelLimit = savedLimit;
            currentLevel = savedLevel;
            playSoundOnce(4);
        }

        if (phase == 1 && stateFrames * 4 > 255) {
            requestState(21);
        }

        if (phase == 2) {
            Engine.fillRect(Engine.graphics, 0, 0, 320, 240);
            String msg;
            if (currentLevel == levelTypes.length - 1) {
                msg = getText(ENDING_TEXT);
            } else {
                msg = getText(SUCCESS_PROMPT_TEXT);
            }

            String wrapped = sprites[5].wrapText(msg, 260);
            sprites[5].drawString(Engine.graphics, wrapped, 160, 120, 3);
        }
    }

    /**
     * Phase 0 resets the reveal and picks a random tip. Phase 1 either starts the level, flagging
     * a new game when levelBytes holds no saved entities, or leaves through loading state 4 with
     * mode 2 and target 6. Phase 2 redraws the whole screen each call.
     */
    private static void updateTipScreen(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(-1, -1, false);
            loadStepCount = 0;
            revealIndex = 0;
            introFinished = false;
            introSkipped = false;
            loadStepIndex = Engine.random(0, 20);
            playSoundOnce(5);
            Entity.frozen = false;
        }
        if (phase == 1) {
            setSoftKeys(7, 6, false);
            if (isKeyPressed(49184)) {
                clearKeys();
                playSoundOnce(15);
                if (!hasSavedLevel()) {
                    allowBack = true;
                }
                restartLevel(false);
                requestState(17);
            } else if (isKeyPressed(65536)) {
                playSoundOnce(14);
                loadSequence = 2;
                nextScreen = 6;
                requestState(4);
            }
        }
        if (phase == 2) {
            Engine.setClip(0, 0, 320, 240);
            Engine.graphics.setColor(0);
            Engine.fillRect(Engine.graphics, 0, 0, 320, 240);
            // Each call moves one character past the last reveal, then on to the next space,
            // comma, period or hyphen, and shows the text up to there. Example: for "Go up, now"
            // it shows "Go", then "Go up", then "Go up, now". When the end is reached, the help
            // text is added below at y 157.
            currentText = getText(207 + loadStepIndex);
            revealIndex++;
            if (revealIndex < currentText.length()) {
                // Reveal the tip word by word.
                while (revealIndex < currentText.length() && currentText.charAt(revealIndex) != ' '
                        && currentText.charAt(revealIndex) != ',' && currentText.charAt(revealIndex) != '.'
                        && currentText.charAt(revealIndex) != '-') {
                    revealIndex++;
                }
                currentText = currentText.substring(0, revealIndex);
                lineBreaks = sprites[5].breakLines(currentText, 300, 0);
                sprites[5].drawLines(Engine.graphics, currentText, lineBreaks, 160, 75, 0, 100, 3);
            } else {
                revealIndex = currentText.length();
                lineBreaks = sprites[5].breakLines(currentText, 300, 0);
                sprites[5].drawLines(Engine.graphics, currentText, lineBreaks, 160, 75, 0, 100, 3);
                currentText = getText(HELP_TEXT);
                lineBreaks = sprites[5].breakLines(currentText, 300, 0);
                sprites[5].drawLines(Engine.graphics, currentText, lineBreaks, 160, 157, 0, 100, 3);
            }
            sprites[5].setPalette(0);
        }
    }

    // 0 is the best rank, 2 the worst.
    private static int classifyRank(int level) {
        // rankBounds is indexed [tier][measure][level]. Measures 0 and 2 must be at or below the
        // bound, while 1 and 3 must be at or above it. levelStats[0] is divided by 1000 first, so
        // 65000 is compared as 65. Meeting tier 1 gives rank 1, and meeting tier 0 as well gives
        // 0.
        if (levelStats[0] / 1000 <= rankBounds[1][0][level] && levelStats[1] >= rankBounds[1][1][level]
                && levelStats[2] <= rankBounds[1][2][level] && levelStats[3] >= rankBounds[1][3][level]) {
            if (levelStats[0] / 1000 <= rankBounds[0][0][level] && levelStats[1] >= rankBounds[0][1][level]
                    && levelStats[2] <= rankBounds[0][2][level] && levelStats[3] >= rankBounds[0][3][level]) {
                return 0;
            }
            return 1;
        }
        return 2;
    }

    /**
     * Phase 0 uses the next level only to choose the soft keys, with none on the left after the
     * last level. It loads sprite 13 if it is missing and resets the scores. It places the rank
     * animation off-screen at y -100 and asks for a full redraw.
     */
    private static void updateLevelSummary(int phase) {
        if (phase == 0) {
            int nextLevel = currentLevel;
            for (int i = 0; i < levelOrder.length - 1; i++) {
                if (nextLevel == levelOrder[i]) {
                    nextLevel = levelOrder[i + 1];
                    break;
                }
            }
            if (nextLevel >= levelTypes.length) {
                setSoftKeys(-1, 0, false);
            } else {
                setSoftKeys(2, 0, false);
            }
            unloadLevel();
            Engine.random(0, 20);
            revealIndex = 0;
            if (sprites[12] == null || sprites[13] == null) {
                Engine.openPack("/6");
                if (sprites[13] == null) {
                    sprites[13] = createSprite(9, 1, true, true);
                }
                Engine.closePack();
            }
            summaryShown = false;
            currentText = getText(46 + currentLevel);
            if (scoreValues == null) {
                scoreValues = new int[4];
            }
            for (int i = 0; i < scoreValues.length; i++) {
                scoreValues[i] = 0;
            }
            scoreSprite = new Animator(sprites[13], 0, -100);
            scoreSprite.setAnimation(rankOfLevel, -1);
            needsUpdate = true;
            fullRedraw = true;
            createBackBuffer();
        }
        // The alternate key is ignored on the last level. Both keys act only after phase 2 has set
        // summaryShown.
        if (phase == 1) {
            if (currentLevel >= levelTypes.length - 1) {
                backKeyPressed = false;
            } else {
                backKeyPressed = isKeyPressed(65536);
            }
            if (summaryShown && (isKeyPressed(32768) || backKeyPressed)) {
                for (int i = 0; i < levelOrder.length - 1; i++) {
                    if (currentLevel == levelOrder[i]) {
                        currentLevel = levelOrder[i + 1];
                        break;
                    }
                }
                // The level is unlocked before the end-of-chain check, so levelUnlocked must have
                // room for index levelTypes.length.
                levelUnlocked[currentLevel] = true;
                if (currentLevel >= levelLimit) {
                    levelLimit = currentLevel + 1;
                    if (levelLimit > levelTypes.length) {
                        levelLimit = levelTypes.length;
                    }
                }
                // Past the last level, currentLevel is clamped back to the last one, and play goes
                // to the ending (state 23) when the config has one, or back through loading
                // otherwise.
                if (currentLevel >= levelTypes.length) {
                    currentLevel = levelTypes.length - 1;
                    if (difficulty == 1 && !topDifficultyUnlocked) {
                        topDifficultyUnlocked = true;
                    }
                    if (GameConfig.hasEnding()) {
                        requestState(23);
                    } else {
                        loadSequence = 2;
                        nextScreen = 6;
                        requestState(4);
                    }
                } else {
                    if (isKeyPressed(65536)) {
                        playSoundOnce(14);
                        loadSequence = 2;
                        nextScreen = 6;
                        requestState(4);
                    }
                    if (isKeyPressed(32768)) {
                        playSoundOnce(15);
                        nextScreen = 17;
                        loadSequence = 1;
                        requestState(4);
                    }
                }
            }
        }
        // The static content is painted once per fullRedraw, while drawBackBuffer runs on every
        // redraw request.
        if (phase == 2 && (needsUpdate || Engine.forceRepaint)) {
            if (fullRedraw) {
                swapToBackBuffer();
                sprites[5].setPalette(0);
                Engine.fillGradient(0, 0, 320, 240, 2772087, 6454678, 32);
                sprites[5].setPalette(0);
                sprites[5].drawString(Engine.graphics, currentText, 26, 30, 36);
                String bonusText = getText(311);
                String wrapped = sprites[5].wrapText(bonusText, 260);
                if (currentLevel >= levelTypes.length - 1 && difficulty == 1 && bonusPending) {
                    sprites[5].drawString(Engine.graphics, wrapped, 160, 55, 3);
                }
                summaryShown = true;
                for (int i = 0; i < scoreValues.length; i++) {
                    int labelId = 300 + i;
                    // Row 2 uses text 310 in place of 302 when its value is 1 or less. Row 0 is
                    // shown as formatted seconds and the others as plain integers.
                    if (labelId == 302 && i == 2 && levelStats[i] <= 1) {
                        labelId = 310;
                    }
                    sprites[5].drawString(Engine.graphics, getText(labelId), 26, 75 + i * 22, 0);
                    if (i == 0) {
                        sprites[5].drawString(Engine.graphics, formatTime(levelStats[i] / 1000), 266, 75 + i * 22, 24);
                    } else {
                        sprites[5].drawString(Engine.graphics, new StringBuffer().append(levelStats[i]).append("").toString(), 266,
                                75 + i * 22, 24);
                    }
                }
                if (summaryShown) {
                    summaryShown = false;
                    scoreSprite.setPosition(160, 187);
                    summaryShown = true;
                    scoreSprite.update(Engine.frameTime);
                    scoreSprite.draw();
                }
                fullRedraw = false;
                restoreScreen();
            }
            drawBackBuffer();
        }
        // Clears the measures and scores so the next level starts at zero, and drops sprite 13,
        // which phase 0 reloads when needed.
        if (phase == 3) {
            for (int i = 0; i < scoreValues.length; i++) {
                levelStats[i] = 0;
                scoreValues[i] = 0;
            }
            scoreSprite = null;
            if (sprites[13] != null) {
                sprites[13] = null;
            }
            releaseBackBuffer();
        }
    }

    /**
     * Fills the buffer with -1, so unwritten header bytes and record slots read back as -1.
     */
    private static void allocateSaveBuffer() {
        if (levelBytes != null) {
            levelBytes = null;
        }
        levelBytes = new byte[4686];
        for (int i = 0; i < levelBytes.length; i++) {
            levelBytes[i] = -1;
        }
    }

    /**
     * Reuses the buffer when it exists at full size and otherwise allocates it, then writes the
     * header. Positions are stored with their low 8 bits dropped. Without an animation, the player
     * is stored as state 1, frame 0. Bytes 38–45 stay -1.
     */
    public static void saveLevelState() {
        if (levelBytes != null && levelBytes.length == 4686) {
            for (int i = 0; i < levelBytes.length; i++) {
                levelBytes[i] = -1;
            }
        } else {
            allocateSaveBuffer();
        }
        // Header: cursor, entity count and player state.
        Engine.writeShort(levelBytes, 0, (short) viewX);
        Engine.writeShort(levelBytes, 2, (short) viewY);
        Engine.writeShort(levelBytes, 4, (short) entityCount);
        Engine.writeShort(levelBytes, 6, (short) player.id);
        Engine.writeShort(levelBytes, 8, (short) (player.posX >> 8));
        Engine.writeShort(levelBytes, 10, (short) (player.posY >> 8));
        if (player.sprite != null) {
            Engine.writeShort(levelBytes, 14, (short) player.state);
            Engine.writeShort(levelBytes, 12, (short) player.sprite.frame);
        } else {
            Engine.writeShort(levelBytes, 14, (short) 1);
            Engine.writeShort(levelBytes, 12, (short) 0);
        }
        Engine.writeInt(levelBytes, 16, player.flags);
        Engine.writeShort(levelBytes, 20, (short) player.animLoops);
        Engine.writeShort(levelBytes, 22, (short) player.currentSlot);
        Engine.writeShort(levelBytes, 24, (short) player.stats[9]);
        Engine.writeShort(levelBytes, 26, (short) player.stats[10]);
        Engine.writeShort(levelBytes, 28, (short) player.stats[11]);
        Engine.writeShort(levelBytes, 30, (short) player.stats[16]);
        Engine.writeShort(levelBytes, 32, (short) player.stats[17]);
        Engine.writeShort(levelBytes, 34, (short) player.stats[18]);
        Engine.writeShort(levelBytes, 36, (short) player.previousSlot);
        // One 16-byte record per entity, starting at offset 46.
        int removedIndex = entityCount;
        for (int i = 0; i < entityCount; i++) {
            int offset = 46 + i * 16;
            if (i > removedIndex) {
                offset -= 16;
            }
            if (entities[i] != null && entities[i].type == 0) {
                removedIndex = i;
            }
            if (entities[i] != null && entities[i].id != -1 && (entities[i].flags & 0x8000) == 0 && entities[i].type != 0) {
                Engine.writeShort(levelBytes, offset, (short) entities[i].id);
                // A live kind 1 entity in state 10 is reset to state 0 on the entity itself
                // before its state is written.
                if (entities[i].type == 1 && entities[i].state == 10) {
                    entities[i].state = 0;
                }
                int px = entities[i].posX >> 8;
                int py = entities[i].posY >> 8;
                Engine.writeShort(levelBytes, offset + 2, (short) px);
                Engine.writeShort(levelBytes, offset + 4, (short) py);
                Engine.writeShort(levelBytes, offset + 6, (short) entities[i].getAnimation());
                Engine.writeShort(levelBytes, offset + 8, (short) entities[i].state);
                Engine.writeInt(levelBytes, offset + 10, entities[i].flags);
                Engine.writeShort(levelBytes, offset + 14, (short) entities[i].animLoops);
            }
        }
    }

    /**
     * A saved level exists only when the full-size buffer records an entity count above zero. A
     * fresh buffer reads -1 there, so it counts as empty.
     */
    private static boolean hasSavedLevel() {
        if (levelBytes != null && levelBytes.length == 4686) {
            if (Engine.readShort(levelBytes, 4) <= 0) {
                return false;
            }
            return true;
        }
        return false;
    }

	/** Restore the player and the saved entities from the save data. */
	private static void loadSaveState()
	{
		// Both the save header and the entity records are required; without either, nothing is
		// restored and the view is not refreshed.
		if (!hasSavedLevel())
			return;

		if (entityData == null)
			return;

		// Header positions are stored in whole units and shifted left by 8 when applied, so a
		// saved x of 100 becomes posX 25600.
		viewX = Engine.readShort(levelBytes, 0);
		viewY = Engine.readShort(levelBytes, 2);
		short savedCount = Engine.readShort(levelBytes, 4);

		int pos = 0;
		while (pos < entityData.length)
		{
			// each record: parameter count, then little-endian shorts
			int paramCount = entityData[pos++] & 0xff;
			short[] params = new short[paramCount];
			for (int i = 0; i < paramCount; i++)
			{
				params[i] = (short) (entityData[pos] & 0xff | (entityData[pos + 1] & 0xff) << 8);
				pos += 2;
			}

			// Every record needs at least two parameters, or this read throws.
			short id = params[1];
			// The record whose id matches header offset 6 is rebuilt as the player, with its
			// fields taken from header offsets 8 to 37.
			if (id == Engine.readShort(levelBytes, 6))
			{
				Entity entity = Entity.create(params[0], params);
				player = (Player) entity;
				// Movement bounds are reset to the whole level, from the origin to levelMetrics[2]
				// and levelMetrics[3].
				Player.moveLimits[0] = 0;
				Player.moveLimits[1] = 0;
				Player.moveLimits[2] = levelMetrics[2];
				Player.moveLimits[3] = levelMetrics[3];
				player.stats[9] = Engine.readShort(levelBytes, 24);
				player.stats[10] = Engine.readShort(levelBytes, 26);
				player.stats[11] = Engine.readShort(levelBytes, 28);
				player.currentSlot = Engine.readShort(levelBytes, 22);
				player.stats[16] = Engine.readShort(levelBytes, 30);
				player.stats[17] = Engine.readShort(levelBytes, 32);
				player.stats[18] = Engine.readShort(levelBytes, 34);
				player.previousSlot = Engine.readShort(levelBytes, 36);
				entity.posX = Engine.readShort(levelBytes, 8) << 8;
				entity.posY = Engine.readShort(levelBytes, 10) << 8;
				entity.state = Engine.readShort(levelBytes, 14);
				entity.flags = Engine.readInt(levelBytes, 16);
				short actionB = Engine.readShort(levelBytes, 20);
				short actionA = Engine.readShort(levelBytes, 12);
				// Saved actions are only re-applied to kinds 0 to 99 that Entity.isSpecialKind
				// rejects.
				if (entity.type >= 0 && entity.type < 100 && !Entity.isSpecialKind(entity.type))
				{
					entity.setAction(actionA, actionB);
				}
			}

			// saved entities follow the header, 16 bytes each
			for (int i = 0; i < savedCount; i++)
			{
				// Example: slot 2 sits at 46 + 32 = 78; inside a slot, +0 id, +2 x, +4 y, +6
				// actionA, +8 state, +10 int flags, +14 actionB.
				int offset = 46 + i * 16;
				if (id == Engine.readShort(levelBytes, offset))
				{
					Entity entity = Entity.create(params[0], params);
					// A kind 0 entity ends the slot search for this record without restoring
					// anything.
					if (entity.type == 0)
						break;

					// A kind 8 with stats[0] of 0 becomes the door and gets flag bit 4; any other
					// kind 8 whose stats[9] is not -1 starts its cutscene instead and skips the
					// position restore.
					if (entity.type == 8)
					{
						if (entity.stats[0] == 0)
						{
							companion = (Companion) entity;
							companion.flags |= 4;
						}
						else if (entity.stats[9] != -1)
						{
							entity.cutscene = null;
							entity.cutscene = new Cutscene();
							int cutsceneIndex = Cutscene.lookup(entity.stats[9]);
							entity.cutscene.load(cutsceneIndex);
							entity.cutscene.start();
							break;
						}
					}

					entity.posX = Engine.readShort(levelBytes, offset + 2) << 8;
					entity.posY = Engine.readShort(levelBytes, offset + 4) << 8;
					entity.state = Engine.readShort(levelBytes, offset + 8);
					entity.flags = Engine.readInt(levelBytes, offset + 10);

					// The door's state 4 is not carried over from the save; it is reset to 0.
					if (entity.type == 8 && entity.stats[0] == 0)
					{
						companion = (Companion) entity;
						companion.flags |= 4;
						if (companion.state == 4)
							companion.state = 0;
					}

					short actionB = Engine.readShort(levelBytes, offset + 14);
					short actionA = Engine.readShort(levelBytes, offset + 6);
					// Kind 30 is also excluded from having its saved action re-applied.
					if (entity.type != 30 && entity.type >= 0 && entity.type < 100 && !Entity.isSpecialKind(entity.type))
					{
						entity.setAction(actionA, actionB);
					}
					// Only the first slot whose id matches is used for each record.
					break;
				}
			}
		}

		// Runs once, after every record has been processed.
		sortSprites(0);
		setCameraMode(0);
	}

	public static boolean isDebugBuild()
	{
		return false;
	}

	/**
	 * Entities are drawn in array order, so later entries are painted over earlier ones.
	 */
	private static void drawEntities(Graphics graphics)
	{
		for (int i = 0; i < entityCount; i++)
		{
			entities[i].draw(graphics);
		}
	}

	private static void drawFade(Graphics g)
	{
		// Covers the full 320x240 screen with the current overlay color while the fade timer runs.
		if (fadeOverlayTimer > 0)
		{
			drawOverlay(g, 0, 0, 320, 240);
		}
	}

	private static void resetHud()
	{
		// The background and prompt are drawn after the repaint, so the prompt lands on top.
		repaintArea(0, 35, 320, 240);

		drawBackground(0);

		drawPrompt();
	}

	private static void drawPrompt()
	{
		// The prompt shows only when input is free, no dialog is open and the camera mode is not
		// 8; otherwise animTimer is reset to 0.
		if (!inputBlocked && dialog == null && getCameraMode() != 8)
		{
			if (dialog == null)
			{
				sprites[4].drawText(graphics, getText(232), 170, 42, 3);

				// Frame 19 is the pressed look of the button and 18 the released one.
				if (touchInput.isButtonPressed(0))
				{
					sprites[14].drawFrame(graphics, 19, 220, 210, 0);
					return;
				}

				sprites[14].drawFrame(graphics, 18, 220, 210, 0);
				return;
			}
		}
		else
		{
			animTimer = 0;
		}
	}

	private static void drawBackground(int animation)
	{
		// The caller's clip is saved and later restored so the full-screen clip does not leak into
		// later drawing.
		saveClip();

		graphics.setClip(0, 0, 320, 240);

		if (spriteSlots[12] != null)
		{
			// The frame advances only when Engine.frameCount is a multiple of 3; with 4 frames it
			// cycles 0, 1, 2, 3, 0.
			if ((Engine.frameCount % 3) == 0)
				promptKind++;

			int numFrames = spriteSlots[12].getFrameCount(animation);

			if (promptKind >= numFrames)
				promptKind = 0;

			spriteSlots[12].drawAnimFrame(graphics, animation, promptKind, 160, 120, 0);
		}

		restoreClip();
	}

	private static boolean isMenuState()
	{
		// True only for levels 0, 1, 4 and 5.
		if (currentLevel != 0 && currentLevel != 1 && currentLevel != 4 && currentLevel != 5)
			return false;

		return true;
	}

	static boolean isCutscene()
	{
		if (currentLevel == 3)
			return true;

		return false;
	}

	private static boolean isRateLimitedSound(int index)
	{
		// Indices 6 and up are rate-limited by minSoundGap in playSound.
		if (index > 5)
			return true;

		return false;
	}

	private static void loadSounds()
	{
		// All 34 entries are read while the archive is open, and it is closed once the loop ends.
		Engine.openPack("/3");

		for (int i = 0; i < 34; ++i)
		{
			try
			{
				soundStreams[i] = new ByteArrayInputStream(Engine.readPackEntry(i));
				soundTypes[i] = Engine.lastEntryType;

				if (soundTypes[i] < 0 || soundTypes[i] > 2)
					soundTypes[i] = -1;   // unknown format, will not be played
			}
			catch (Exception e)
			{}
		}

		Engine.closePack();
	}

	/** Load one sound. */
	private static void loadSound(int index)
	{
		if (index < 0)
			return;

		// Reads the entry only if it is not already cached.
		if (soundStreams[index] == null)
		{
			Engine.openPack("/3");
			soundStreams[index] = new ByteArrayInputStream(Engine.readPackEntry(index));
			Engine.closePack();
		}
	}

	private static void playSound(int index, int loopCount)
	{
		if (index < 0 || index >= 34 || !soundEnabled)
		{
			return;
		}

		// A rate-limited sound asked for too soon after the last one is dropped even when nothing
		// is playing.
		if (isRateLimitedSound(index) && System.currentTimeMillis() - lastSoundStart < minSoundGap)
		{
			return;
		}

		if (isPlaying())
		{
			// The same sound already playing is only restarted if it is rate-limited and its gap
			// has passed.
			if (currentSound == index)
			{
				if (!isRateLimitedSound(index))
				{
					return;
				}
				if ((System.currentTimeMillis() - lastSoundStart) < minSoundGap)
				{
					return;
				}
			}
			else if (soundPriorities[index] > soundPriorities[currentSound])
			{
				return;
			}
		}

		stopSound();

		try
		{
			// Rewinds the cached stream to its start so a sound can be played again.
			soundStreams[index].reset();

			// A type of -1 makes this lookup throw, which the catch below absorbs.
			soundPlayer = Manager.createPlayer(soundStreams[index], mimeTypes[soundTypes[index]]);

			// Zero is turned into -1, which in MMAPI means loop indefinitely; playSound(int)
			// passes 1 to play once.
			if (loopCount == 0)
				loopCount = -1;
			soundPlayer.setLoopCount(loopCount);

			final StringBuffer strPlay = new StringBuffer();
			strPlay.append("Play sound Id: ").append(index);

			soundPlayer.start();

			if (index == 15 || index == 14)
			{
				try
				{
					// Blocks the calling thread for 300 ms after starting sounds 14 and 15.
					Thread.sleep(300L);
				}
				catch (Exception e) {}
			}

			if (isRateLimitedSound(index))
			{
				lastSoundStart = System.currentTimeMillis();
			}

			// Set only after a successful start, so a failed start leaves currentSound at -1 from
			// stopSound.
			currentSound = index;
		}
		catch (Exception e)
		{
			final StringBuffer strException = new StringBuffer();
			strException.append("exception when player start, index = ").append(index);
		}
	}

	/** Stop and release the player. */
	private static void stopSound()
	{
		if (soundPlayer == null)
			return;

		try
		{
			// If stop or close throws, the reference is kept, but currentSound is still reset.
			soundPlayer.stop();
			soundPlayer.close();
			soundPlayer = null;
		}
		catch (Exception e)
		{
		}

		currentSound = -1;
	}

	private static void releaseSound()
	{
		stopSound();
	}

	private static boolean isPlaying()
	{
		// Only STARTED counts; a prefetched or stopped player does not block new sounds.
		return (soundPlayer != null && soundPlayer.getState() == javax.microedition.media.Player.STARTED);
	}

	private static void playSoundLooped(int index, int loopCount)
	{
		playSound(index, loopCount);
	}

	/** Play a sound once. */
	public static void playSoundOnce(int index)
	{
		playSoundLooped(index, 1);
	}

	public static void stopMusic()
	{
		stopSound();
	}

	private static void stopLoop()
	{
		stopSound();
	}

	private static void cancelSound()
	{
		stopSound();
	}

	private static void playSpawnSound(int kind)
	{
		switch (kind)
		{
			case 0:
			case 1:
			case 3:
				// Kind 0 while stats[16] is 2 passes -1, which playSound rejects, so no click is
				// played.
				if (kind == 0 && player.stats[16] == 2)
				{
					playSoundOnce(-1);
					return;
				}
				playSoundOnce(30);
				break;

			default:
				break;
		}
	}

	/** Show the text with the given id as a timed message; a negative id clears it. */
	public static void showMessage(int textIdx)
	{
		if (textIdx < 0)
		{
			clearMessage();
			return;
		}

		// drawMessage subtracts 3 per call, so 110 lasts until the 37th call, which takes it to -1
		// and clears the message.
		msgTimeLeft = 110;

		msgCurrentText = getText(textIdx);
	}

	/** Draw the current message and count down its display time. */
	private static void drawMessage(Graphics g)
	{
		// The area is repainted on every call, even with no message showing.
		repaintArea(0, 35, 320, 240);

		if (msgCurrentText == null)
			return;

		if (msgTimeLeft >= 0)
			msgTimeLeft -= 3;

		if (msgTimeLeft <= 0)
			clearMessage();

		sprites[4].setStyle(0);
		sprites[4].drawText(g, msgCurrentText, 13, 159, Graphics.TOP | Graphics.LEFT);
	}

	/** Dismiss the message. */
	private static void clearMessage()
	{
		msgCurrentText = null;
	}

	/** Fill the screen with a translucent color; 0 selects the default color. */
	private static void drawBackdrop(int color)
	{
		if (!hasAlphaBlending())
			return;

		if (color == 0)
			color = 0x44FF0000;

		setOverlayColor(color);
		drawOverlay(graphics, 0, 0, 320, 240);
	}

	private static void resetTimers()
	{
		for (int i = 0; i < slotFrame.length; i++)
		{
			slotFrame[i] = 0;
		}
	}

	/** Format seconds as m:ss. */
	private static String formatTime(int seconds)
	{
		if (slotFrame == null)
			return null;

		// Example: 125 gives minutes 2 and seconds 5, formatted as "2:05".
		final int hours = seconds / 60 / 60;
		final int minutes = (seconds - hours * 60) / 60;
		final int secs = seconds % 60;

		String time = "" + secs;
		if (secs < 10) time = "0" + time;
		time = minutes + ":" + time;

		return time;
	}

	private static int resourceIndex(String s)
	{
		if (s == "")
			return -1;

		// Linear search that returns the first matching name, or -1.
		for (int i = 0; i < packNames.length; i++)
		{
			if (packNames[i].equals(s))
			{
				return i;
			}
		}

		return -1;
	}

	private static void initSpriteSlots()
	{
		Sprite.allocSlots(4);

		for (int i = 0; i < 4; i++)
		{
			Sprite.assignSlot(i, slotCapacities[i]);
		}
	}

	private static void reloadSlots()
	{
		for (int i = 0; i < 4; i++)
		{
			// The current bindings are applied before the slot is released, because applySlot
			// reads slotRefs.
			applySlot(i);

			Sprite.releaseSlot(i);

			Sprite.assignSlot(i, slotCapacities[i]);
		}
	}

	private static void applySlot(int slot)
	{
		for (int i = 0; i < packSlotTable.length; i++)
		{
			// The bindings are applied once for every row naming this slot, so repeated rows bind
			// again.
			if (slot == packSlotTable[i][2])
			{
				for (int j = 0; j < Sprite.slotRefs[slot].length; j++)
				{
					Sprite sp = Sprite.slotSprites[slot][j];
					short ref = Sprite.slotRefs[slot][j];

					// high bits select the resource, low 10 bits the entry
					if (sp != null && ref != -1)
					{
						// Example: ref 2051 gives resource 2051 >> 10 = 2 and entry 2051 & 0x3FF =
						// 3.
						sp.bind(ref >> 10, ref & 0x3FF);
					}
				}
			}
		}
	}

	private static boolean hasPackSlot(int group, String levelName)
	{
		if (levelName == "") return false;

		for (int i = 0; i < packSlotTable.length; i++)
		{
			// resourceIndex is recomputed for every row.
			if (packSlotTable[i][0] == group && packSlotTable[i][1] == resourceIndex(levelName)) return true;
		}
		return false;
	}

	private static int findSlot(int group, String levelName)
	{
		for (int i = 0; i < packSlotTable.length; i++)
		{
			if (packSlotTable[i][0] == group && packSlotTable[i][1] == resourceIndex(levelName)) return packSlotTable[i][2];
		}

		return -1;
	}

	public final void pointerPressed(int x, int y)
	{
		// Touch input is handled entirely by touchInput.
		touchInput.onPointerPressed(x, y);
		pointerDown = true;
	}

	public final void pointerReleased(int x, int y)
	{
		touchInput.onPointerReleased(x, y);
		pointerDown = false;
	}

	public final void pointerDragged(int x, int y)
	{
		touchInput.onPointerDragged(x, y);
	}

	private static void updateMenus()
	{
		// Hides the HUD and schedules the menu to close while the player is in state 11, while
		// input is blocked outside camera mode 8, or while a no-delay screen is up.
		if (player.state == 11
			|| inputBlocked && (dialog == null || dialog != null && dialog.hasNoDelay()) && getCameraMode() != 8
			|| currentCutscene != null && currentCutscene.isShowingText())
		{
			GameFlags.hudEnabled = false;
			keyHeld = true;
		}

		// Shows the HUD again in state 17, or with the player in state 38, once the fade has ended
		// and input is free.
		if (currentState == 17 && !inputBlocked && dialog == null && fadeStep <= 0
			|| fadeStep <= 0 && player.state == 38 && !inputBlocked && (dialog == null || dialog != null && !dialog.hasNoDelay()))
		{
			GameFlags.hudEnabled = true;
		}

		if (touchHudAnimIndex > -1)
		{
			// A showing message suppresses the pending menu animation for this frame.
			if (msgCurrentText != null)
				return;

			if (touchHudAnim != null)
			{
				touchHudAnim.update(Engine.frameTime);

				switch (touchHudAnimIndex)
				{
					case 0:
						touchHudAnim.setAnimation(18, -1);
						touchHudAnim.setPosition(283, 203);
						break;
					case 1:
						touchHudAnim.setAnimation(19, -1);
						touchHudAnim.setPosition(283, 203);
						break;
					case 2:
						touchHudAnim.setAnimation(20, -1);
						touchHudAnim.setPosition(283, 203);
						break;
					case 3:
						touchHudAnim.setAnimation(21, -1);
						touchHudAnim.setPosition(220, 210);
						break;
					case 4:
						touchHudAnim.setAnimation(17, -1);
						touchHudAnim.setPosition(60, 180);
						exitPending = false;
						break;
					case 5:
						touchHudAnim.setAnimation(22, -1);
						touchHudAnim.setPosition(291, 140);
						break;
					default:
						break;
				}

				touchHudAnim.draw();
			}
		}

		if (GameFlags.hudEnabled && exitPending && !inputBlocked && dialog == null)
		{
			exitPending = false;
		}

		// This method only ever sets hudVisible true; updateActors and drawTouchHud clear it.
		if (GameFlags.hudEnabled || getCameraMode() == 7 && currentCutscene == null && dialog == null)
		{
			hudVisible = true;
		}

		if (!GameFlags.hudEnabled && !exitPending)
			return;

		if (exitPending && msgCurrentText == null)
		{
			int numFrames = sprites[14].getFrameCount(17);

			// stateFrames serves as the tick counter here, so the blink advances on every tenth value.
			if ((stateFrames % 10) == 0)
				blinkFrame++;

			if (blinkFrame >= numFrames)
				blinkFrame = 0;

			sprites[14].drawAnimFrame(graphics, 17, blinkFrame, 60, 180, 0);
		}

		if (msgCurrentText != null)
			return;

		if (touchHudAnim != null)
			touchHudAnim.update(Engine.frameTime);

		// With no selection, the button is drawn as a static frame chosen by GameFlags.
		if (menuSelection == -1)
		{
			sprites[14].drawFrame(graphics, GameFlags.currentButtonFrame(), 60, 180, 0);
			return;
		}

		if (touchInput.getSelection() == -9999)
		{
			sprites[14].drawFrame(graphics, 1, 60, 180, 0);
			return;
		}

		// The animation is restarted only when it has ended or the selection has changed, so it is
		// not reset every frame.
		if (touchHudAnim.isFinished() || touchHudAnim.animation != menuSelection)
		{
			touchHudAnim.setAnimation(menuSelection, 1);
		}

		touchHudAnim.setPosition(60, 180);
		touchHudAnim.draw();
	}

	private static void updateHud()
	{
		if (!hudVisible)
			return;

		// Attack button: a kind 1 target within 40 units with stats[9] above 0, using frames 16
		// and 17.
		if (player.target != null && spriteDistance(player.target, player) <= 40 && GameFlags.hudEnabled
			&& player.state != 72 && player.target.type == 1 && player.target.stats[9] > 0)
		{
			if (touchInput.isButtonPressed(5))
				sprites[14].drawFrame(graphics, 17, 283, 203, 0);
			else
				sprites[14].drawFrame(graphics, 16, 283, 203, 0);
		}
		else if (!inputBlocked && (dialog == null || dialog != null && !dialog.hasNoDelay())
			&& player.canInteract() && getCameraMode() == 7 && player.attackPhase == -1 && player != null && !player.freeAim)
		{
			if (getCameraMode() != 8 && !GameFlags.hudEnabled)
			{
				if (touchInput.isButtonPressed(5))
					sprites[14].drawFrame(graphics, 19, 220, 210, 0);
				else
					sprites[14].drawFrame(graphics, 18, 220, 210, 0);
			}
			if (!cutsceneActive)
			{
				if (touchInput.isButtonPressed(5))
					sprites[14].drawFrame(graphics, 11, 283, 203, 0);
				else
					sprites[14].drawFrame(graphics, 10, 283, 203, 0);
			}
		}
		else if (player.state != 72)
		{
			if (!cutsceneActive && !exitConfirmed && !resumePending)
			{
				Player.hudLocked = false;

				if (fadeStep <= 0 && (GameFlags.hudEnabled || getCameraMode() == 7)
					&& (player.currentSlot != -1 && player.stats[9] > 0 || player.state == 38 || player.canInteract()))
				{
					if (touchInput.isButtonPressed(5))
						sprites[14].drawFrame(graphics, 11, 283, 203, 0);
					else
						sprites[14].drawFrame(graphics, 10, 283, 203, 0);
				}
			}
			else
			{
				// While a selector is locked, the button shows the current menu choice; example:
				// menuIndex 2 uses hudButtonFrames[4] when released and [5] when pressed.
				Player.hudLocked = true;
				if (player.state != 72)
				{
					if (touchInput.isButtonPressed(5))
						sprites[14].drawFrame(graphics, hudButtonFrames[(menuIndex << 1) + 1], 283, 203, 0);
					else
						sprites[14].drawFrame(graphics, hudButtonFrames[menuIndex << 1], 283, 203, 0);
				}
			}
		}

		if (specialButtonBlinks)
		{
			// Registers touch area 11 as the 50x50 square at 266,115 around the button drawn at
			// 291,140.
			touchInput.setButtonArea(11, 266, 115, 50, 50, 0);

			// blink the button
			if ((System.currentTimeMillis() & 0x200L) != 0L)
			{
				sprites[14].drawFrame(graphics, 15, 291, 140, 0);
				return;
			}

			sprites[14].drawFrame(graphics, 14, 291, 140, 0);
			return;
		}

		if (player.stats[11] > 0 && player.target != null && player.isInRange(player.target)
			&& (player.state == 1 || player.state == 4))
		{
			touchInput.setButtonArea(11, 266, 115, 50, 50, 0);

			if (touchInput.isButtonPressed(11))
			{
				sprites[14].drawFrame(graphics, 13, 291, 140, 0);
				return;
			}

			sprites[14].drawFrame(graphics, 12, 291, 140, 0);
			return;
		}

		// This point is reached only when specialButtonBlinks is false and the range button was not shown, so
		// touch area 11 is always cleared here.
		if (player.stats[11] <= 0 || player.target == null || !player.isInRange(player.target) || !specialButtonBlinks)
		{
			touchInput.clearButtonArea(11);
		}
	}

	private void drawTouchHud()
	{
		// State 20 draws no HUD at all.
		if (currentState == 20)
		{
			return;
		}

		if (currentCutscene != null && currentCutscene.isShowingText() && dialog != null && dialog.hasNoDelay()
			|| dialog != null && dialog.hasNoDelay())
		{
			GameFlags.hudEnabled = false;
			hudVisible = false;
			keyHeld = true;
		}

		// Must run before updateHud, which reads the hudVisible and hudEnabled values set here.
		updateMenus();

		updateHud();

		// Touch area 12, the menu toggle drawn at 0,40: frame 21 while pressed and the menu is
		// open or a drag or hold is in progress, frame 20 otherwise.
		if (touchInput.touchEnabled)
		{
			if (touchInput.isButtonPressed(12))
			{
				if (GameFlags.isMenuOpen())
				{
					sprites[14].drawFrame(graphics, 21, 0, 40, 0);
					return;
				}

				if (!touchInput.isDragging() && !touchInput.isHolding())
				{
					sprites[14].drawFrame(graphics, 20, 0, 40, 0);
					return;
				}

				sprites[14].drawFrame(graphics, 21, 0, 40, 0);
				return;
			}

			sprites[14].drawFrame(graphics, 20, 0, 40, 0);
		}
	}

	/** Rect is {x, y, width, height}. */
	private static boolean pointInRect(int[] rect, int px, int py)
	{
		// Edges are inclusive: {10, 10, 5, 5} accepts x and y from 10 to 15.
		if ((px >= rect[0] && px <= rect[0] + rect[2]) && (py >= rect[1] && py <= rect[1] + rect[3]))
			return true;

		return false;
	}

	/** Select the target under the touched point. */
	public final void handleTouch(int px, int py)
	{
		try
		{
			if (Player.nearbyCount > 0)
			{
				for (int i = 0; i < Player.nearbyCount; ++i)
				{
					int[] rect = new int[4];

					// Hitboxes are in fixed point with 8 fractional bits; a span of 0x400 becomes
					// 4 pixels after the shift.
					rect[0] = worldToScreenX(player.nearby[i].bounds[0]);
					rect[1] = worldToScreenY(player.nearby[i].bounds[1]);
					rect[2] = (player.nearby[i].bounds[2] - player.nearby[i].bounds[0]) >> 8;
					rect[3] = (player.nearby[i].bounds[3] - player.nearby[i].bounds[1]) >> 8;

					// The first target in list order that contains the point wins.
					if (pointInRect(rect, px, py))
					{
						StringBuffer sb = new StringBuffer();
						sb.append("========= target touch index :").append(i);

						player.target = player.nearby[i];

						return;
					}
				}
				return;
			}
			return;
		}
		catch (Exception e)
		{
		}
	}

	private static boolean isSkippedKind(int state)
	{
		for (int i = 0; i < skippedKinds.length; ++i)
		{
			if (state == skippedKinds[i])
				return true;
		}

		return false;
	}

	public static void saveClip()
	{
		// Must be called before the clip is changed; restoreClip puts back only this one saved
		// rectangle.
		clipX = getClipX();
		clipY = getClipY();
		clipW = getClipWidth();
		clipH = getClipHeight();
	}

	public static void restoreClip()
	{
		applyClip(graphics, clipX, clipY, clipW, clipH);
	}

    /**
     * Paged scrolling text screen. Phase 0 builds the text and splits it into pages of seven
     * lines. Phase 1 flips pages, scrolls the text and handles back. Phase 2 repaints the page
     * into the back buffer when needed and draws the touch buttons every frame.
     */
    private static void runOptionsInfoState(int phase) throws Exception
    {
        if(phase == 0)
        {
            setSoftKeys(2, -1, false);
            currentText = getText(147);
            // Fills the token in the text with the MIDlet-Version application property.
            currentText = replaceParam(currentText, midlet.getAppProperty("MIDlet-Version"));
            lineBreaks = sprites[4].wrapText(currentText, getScreenWidth() - 20, 0);
            // Pages of seven lines each, the last one possibly partial. For example, 21 wrapped
            // lines give 3 pages and 22 give 4.
            infoPageCount = lineBreaks[0] % 7 == 0 ? lineBreaks[0] / 7 : (lineBreaks[0] / 7) + 1;
            // loadStepIndex serves here as the scroll position and starts 32 pixels above the bottom
            // of the screen.
            loadStepIndex = getScreenHeight() - 32;
            scrollSpeed = 2;
            needsUpdate = true;
            createBackBuffer();
            fullRedraw = true;
        }
        if(phase == 4)
        {
            // Both phase 4 blocks run in order: key states are cleared and the scroll speed reset
            // here, then input is reset further down.
            clearKeys();
            scrollSpeed = 2;
        }
        if(phase == 1)
        {
            if(isKeyPressed(4112))
            {
                needsUpdate = true;
                // Wraps around, so going back from page 0 lands on page infoPageCount - 1.
                infoPage--;
                if(infoPage < 0)
                {
                    infoPage = infoPageCount - 1;
                }
                fullRedraw = true;
            } else
            if(isKeyPressed(8256))
            {
                needsUpdate = true;
                infoPage++;
                if(infoPage > infoPageCount - 1)
                {
                    infoPage = 0;
                }
                fullRedraw = true;
            } else
            if(isKeyPressed(0x10000))
            {
                playSoundOnce(14);
                requestState(8);
            } else
            if(isKeyHeld(2304))
            {
                // Holding this key mask doubles the scroll step from 2 to 4 pixels per update.
                scrollSpeed = 4;
            } else
            {
                scrollSpeed = 2;
            }
            int lineHeight = 1 + sprites[4].fontHeight + sprites[4].lineGap;
            // The limit is 10 - lineHeight * lines. With a line height of 12 and 20 lines it is
            // -230, so the position drops by 2 or 4 each update until it reaches -230, then
            // restarts near the bottom.
            if(loadStepIndex > 240 - lineHeight * lineBreaks[0] - 230)
            {
                loadStepIndex -= scrollSpeed;
            } else
            {
                loadStepIndex = getScreenHeight() - 32;
            }
        }
        if(phase == 2)
        {
            // Skips painting when nothing has changed and the canvas was not interrupted, which
            // leaves the previous frame on screen.
            if(!needsUpdate && !forceRepaint)
            {
                return;
            }
            if(fullRedraw)
            {
                swapToBackBuffer();
                drawScreenBackground();
                sprites[5].drawString(graphics, getText(78), 160, 15, 3);
                // Rewraps at 300 pixels for drawing, which overwrites the line data built at
                // screen width minus 20 in phase 0. infoPageCount is not recomputed from it.
                lineBreaks = sprites[4].wrapText(currentText, 300, 0);
                sprites[4].setPalette(1);
                sprites[4].drawWrappedText(graphics, currentText, lineBreaks, 160, 120, infoPage * 7, 7, 3);
                sprites[5].setPalette(0);
                // One-based page indicator, for example "2/3".
                sprites[5].drawString(graphics, "" + (infoPage + 1) + "/" + infoPageCount, 160, 222, 3);
                restoreScreen();
                fullRedraw = false;
            }
            drawBackBuffer();
            // Picks the pressed or idle frame of each touch button from the highlight state of
            // touch regions 6 and 4.
            if(touchInput.isHighlighted(6))
            {
                sprites[9].paintFrame(graphics, 35, 188, 222, 3);
            } else
            {
                sprites[9].paintFrame(graphics, 40, 188, 222, 3);
            }
            if(touchInput.isHighlighted(4))
            {
                sprites[9].paintFrame(graphics, 36, 132, 222, 3);
            } else
            {
                sprites[9].paintFrame(graphics, 41, 132, 222, 3);
            }
            needsUpdate = false;
        }
        if(phase == 3)
        {
            // Phase 3 returns the screen to its first page.
            infoPage = 0;
        }
        if(phase == 4)
        {
            playSoundLooped(0, 0);
        }
    }

    /**
     * Gameplay screen. Phase 0 resets per-session flags. Phase 1 handles controls, pausing and
     * play time. Phase 2 updates and draws the world. Phases 4 and 5 resume and suspend.
     */
    private void handleGameplay(int phase) throws Exception
    {
        if(phase == 0)
        {
            setSoftKeys(-3, -2, false);
            initPopupSlots();
            // Sets the loading step to 3 for the gameplay session.
            loadSequence = 3;
            if(previousState == 4)
            {
                clearMessage();
                // A level begun from the loader shows the level-start banner (updateIntro).
                introStep = 0;
            }
            backdropPending = true;
            // resumeLevel is seeded with the current level number.
            resumeLevel = currentLevel;
            menuCursors[0] = 0;
            specialButtonBlinks = false;
            exitPending = false;
            // Clears the actor freeze so actors move again when play starts.
            Entity.frozen = false;
        }
        if(phase == 1)
        {
            updateGame();
            // Pauses on the pause key, or on an interruption while not already paused. The whole
            // 320x240 screen is dimmed once before switching to screen 12, so that screen draws
            // over a darkened frame.
            if(isKeyPressed(0x8000) || forceRepaint && !pausedFlag)
            {
                playSoundOnce(15);
                pausedFlag = true;
                stopLoop();
                setColor(0);
                setClip(0, 0, 320, 240);
                drawOverlay(graphics, 0, 0, 320, 240);
                requestState(12);
            }
            if(currentCutscene == null)
            {
                // Play time grows only while no overlay screen is shown, by at most 100 per frame,
                // so a long stall adds just 100.
                levelStats[0] += min(frameTime, 100);
            }
        }
        if(phase == 2)
        {
            paintGame();
            // Clipping starts at y 35, so the world drawing leaves the top 35 pixel rows alone.
            setClip(0, 35, 320, 240);
            drawTouchHud();
        }
        if(phase == 4)
        {
            // Phase 4 clears the pause and forces the dialog and main view to repaint after the
            // canvas is shown again.
            pausedFlag = false;
            if(dialog != null)
            {
                dialog.needsRedraw = true;
            }
            backdropPending = true;
        }
        if(phase == 5)
        {
            // While pausedFlag is set, an interruption by itself no longer takes the pause branch
            // in phase 1.
            pausedFlag = true;
        }
    }

    /**
     * Chooses group 1 when currentLevel has reached that group's first level, otherwise group 0,
     * and returns to map mode with a menu height of 60.
     */
    private static void resetLevelSelect()
    {
        panelState = 0;
        panelHeight = 60;
        levelGroupIndex = 0;
        if(currentLevel >= levelGroups[1][0])
        {
            levelGroupIndex = 1;
        }
        levelMenuMode = levelMapMode;
    }

    private void sizeMenuPanel(int rows)
	{
		setMenuPanel(rows, 0);
	}

    /**
     * Menu height grows 20 pixels per step. For example, step 2 gives 60 + 40 = 100.
     */
    private static void setMenuPanel(int steps, int state)
    {
        panelHeight = 60 + 20 * steps;
        panelState = state;
    }

    private void sizePromptPanel(int offset)
	{
		setPromptPanel(offset, 2);
	}

    private static void setPromptPanel(int offset, int state)
    {
        // For example, an offset of 5 gives a height of 29. sizePromptPanel passes state 2,
        // which lets drawMessageBox draw.
        panelHeight = 24 + offset;
        panelState = state;
    }

    /**
     * Draws only when panelState is 2, 3 or 4. It then sets panelState to 4 and returns
     * true; in any other state it returns false and draws nothing. A redraw of false draws the
     * static parts (hint frames and wrapped text), and true draws the parts that change per frame.
     * An option of -1 means none, 0 means the left side at x 0 and 1 means the right side at x
     * 320.
     */
    private static boolean drawMessageBox(int menuId, int option, boolean redraw, String text)
    {
        switch(panelState)
        {
        case 2:
        case 3:
        case 4:
            if(answerCursor != null)
            {
                // The touch cursor animation advances by the frame time whenever the box is
                // active, whether or not this call draws it.
                answerCursor.tick(frameTime);
            }
            if(!redraw)
            {
                for(int i = 0; i < answerButtonAnims[idleAnimRow].length; i++)
                {
                    // Each hint frame of the current group is drawn, the first at x 0 and the rest
                    // at x 320, all at y 160.
                    sprites[9].paintAnimFrame(graphics, answerButtonAnims[idleAnimRow][i], 0, i != 0 ? 320 : 0, 160, 0);
                }

            }
            if(option != -1 && redraw)
            {
                if(GameFlags.touchEnabled)
                {
                    if(answerCursor == null)
                    {
                        // Created lazily on the first touch draw and kept for later calls.
                        answerCursor = new Animator(sprites[9], 0, 0);
                    }
                    answerCursor.setAnimation(option != 0 ? 3 : 5, -1);
                    answerCursor.setPosition(option != 0 ? 320 : 0, 160);
                    if(promptTextId != -1)
                    {
                        answerCursor.drawCurrentFrame();
                    }
                    // Once the temporary animation ends, or another one is showing, it switches to
                    // the pressedAnimRow animation for the chosen side.
                    if(answerCursor.isFinished() || answerCursor.animation != answerButtonAnims[pressedAnimRow][option])
                    {
                        answerCursor.setAnimation(answerButtonAnims[pressedAnimRow][option], -1);
                    }
                } else
                if(GameFlags.isPressed())
                {
                    // Without touch enabled, the selected side's frame is painted directly while
                    // touch input is active or a press or release is reported.
                    sprites[9].paintAnimFrame(graphics, answerButtonAnims[pressedAnimRow][option], 0, option != 0 ? 320 : 0, 160, 0);
                } else
                if(touchInput.isPointerHeld() || touchInput.isReleased())
                {
                    sprites[9].paintAnimFrame(graphics, answerButtonAnims[pressedAnimRow][option], 0, option != 0 ? 320 : 0, 160, 0);
                }
            }
            if(!redraw)
            {
                sprites[5].setPalette(0);
                // Text is wrapped with lineBreaks, which the caller must have filled for this
                // text.
                sprites[5].drawWrappedText(graphics, text, lineBreaks, 160, 60, 0, 100, 17);
            }
            // With a command pending, the two soft-key labels are drawn: text 6 at the left (x 33)
            // and text 7 at the right (x 287).
            if(promptTextId != -1)
            {
                Sprite leftFont = sprites[5];
                leftFont.setPalette(0);
                sprites[5].drawString(graphics, getText(6), 33, 172, 6);
                Sprite rightFont = sprites[5];
                rightFont.setPalette(0);
                sprites[5].drawString(graphics, getText(7), 287, 172, 10);
                sprites[5].setPalette(0);
            }
            panelState = 4;
            return true;

        default:
            return false;
        }
    }

    // Toggles about every half second.
    private static boolean isBlinkOn()
	{
		// Tests bit 512 of the millisecond clock, so the result holds for 512 ms and then flips.
		if ((System.currentTimeMillis() & 512L) != 0L)
			return true;
		else
			return false;
	}

    /**
     * Start screen. Phase 0 opens dialog 28 in message-box mode. Phase 1 reacts to the dialog
     * answer or to the start key. Phase 2 paints the frame, the message box or start art, and a
     * blinking prompt.
     */
    private void runStartScreenState(int phase) throws Exception
    {
        if(phase == 0)
        {
            createBackBuffer();
            fullRedraw = true;
            setSoftKeys(-1, 0, false);
            openDialog(28, -1, false);
            promptOpen = true;
            // Puts panelState at 2 and sets the menu height from promptLineCount, so
            // drawMessageBox draws.
            sizePromptPanel(promptLineCount);
        }
        if(phase == 1)
        {
            if(promptAnswered)
            {
                promptAnswered = false;
                // Only an answer to dialog 28 is handled. Direction 1 turns music on and starts
                // it; any other direction turns it off. Either way the soft keys are cleared.
                if(promptTextId == 28)
                {
                    if(promptAnswer == 1)
                    {
                        soundEnabled = true;
                        playSoundLooped(0, 0);
                    } else
                    {
                        soundEnabled = false;
                    }
                    setSoftKeys(-1, -1, false);
                }
            } else
            if(isKeyPressed(16416))
            {
                requestState(6);
            }
        }
        if(phase == 4)
        {
            // Phase 4 clears the dialog selection so no side stays highlighted after the canvas
            // returns.
            promptAnswer = -1;
            if(!promptOpen)
            {
                playSoundLooped(0, 0);
            }
        }
        if(phase == 2)
        {
            if(needsUpdate || forceRepaint)
            {
                if(fullRedraw)
                {
                    swapToBackBuffer();
                    if(promptOpen)
                    {
                        drawScreenBackground();
                    } else
                    {
                        drawScreenBackground();
                        if(sprites[10] != null && !promptOpen)
                        {
                            // Centres the art vertically around y 120 using half the frame height.
                            sprites[10].paintFrame(graphics, 0, 155, sprites[10].getFrameHeight(0) / 2 + 120, 0);
                        }
                    }
                    if(promptOpen)
                    {
                        // Maps the selection to a box side: -1 stays -1, direction 1 becomes
                        // option 0 (left) and direction 0 becomes option 1 (right).
                        drawMessageBox(promptLineCount, promptAnswer != -1 ? (promptAnswer != 1 ? 1 : 0) : -1, false, getText(28));
                    } else
                    {
                        sprites[4].drawString(graphics, "\251 2011 Example Studio", 160, 230, 3);
                    }
                    restoreScreen();
                    fullRedraw = false;
                }
                drawBackBuffer();
                if(promptOpen)
                {
                    // Returns right after the box so the blinking prompt is drawn only when not
                    // promptOpen.
                    drawMessageBox(promptLineCount, promptAnswer != -1 ? (promptAnswer != 1 ? 1 : 0) : -1, true, getText(28));
                    return;
                }
                if(isBlinkOn())
                {
                    sprites[4].drawString(graphics, getText(38), 160, 214, 3);
                }
            }
        }
    }

    /**
     * Music on/off picker of the pause menu. Phase 0 builds the menu and points the cursor at
     * the current music setting. Phase 1 applies the chosen item, saves and leads on to screen 12.
     * Phase 2 repaints into the first layer image and draws the cursor on top.
     */
    private void runPauseMusicMenuState(int phase) throws Exception
    {
        if(phase == 0)
        {
            initMenu(-1, musicMenuItems, 5);
            // Item 0 when music is on, item 1 when it is off.
            cursor = soundEnabled ? 0 : 1;
            setSoftKeys(2, 0, false);
            needsUpdate = true;
            sizeMenuPanel(itemCount);
            switch(optionMode)
            {
            case 1:
                // In option mode 1 no item starts highlighted.
                cursor = -1;
                break;
            }
            fullRedraw = true;
        }
        if(phase == 1)
        {
            moveSelection();
            if(isKeyPressed(3332))
            {
                playSoundOnce(16);
            }
            if(isKeyPressed(49184))
            {
                // The chosen item's id decides the action: 34 turns music on, and 35 stops the
                // current sound and turns music off, both only in option mode 1.
                if((itemIds[cursor] & 0xfffffff) == 34)
                {
                    switch(optionMode)
                    {
                    case 1:
                        soundEnabled = true;
                        break;
                    }
                } else
                if((itemIds[cursor] & 0xfffffff) == 35)
                {
                    switch(optionMode)
                    {
                    case 1:
                        cancelSound();
                        soundEnabled = false;
                        break;
                    }
                }
                playSoundOnce(15);
                // Saves the setting, then asks for a transition (step 4) to screen 12.
                writeSaveData(1);
                pendingCommand = 4;
                nextScreen = 12;
            } else
            if(isKeyPressed(0x10000))
            {
                playSoundOnce(14);
                pendingCommand = 4;
                nextScreen = 12;
            }
            applyCommand(true);
        }
        if(phase == 2 && (needsUpdate || forceRepaint))
        {
            if(fullRedraw)
            {
                beginLayerDraw();
                drawScreenBackground();
                sprites[5].drawString(graphics, getText(29), 160, 15, 3);
                drawItemRows(315, 57, true, true);
                endLayerDraw();
                fullRedraw = false;
            }
            drawLayer();
            drawItemList(315, 57, false);
        }
    }

    // Redirects drawing into the back buffer.
    private static void swapToBackBuffer()
	{
		// Must be paired with restoreScreen before any other redirect, because savedGraphics holds
		// only one value.
		savedGraphics = graphics;
		graphics = backBufferGraphics;
	}

    private static void restoreScreen()
    {
        // Restores the screen graphics and empties the slot.
        graphics = savedGraphics;
        savedGraphics = null;
    }

    private static void createBackBuffer()
    {
        // Built once and reused by every screen until releaseBackBuffer drops it.
        if(backBuffer == null || backBufferGraphics == null)
        {
            backBuffer = Image.createImage(320, 240);
            backBufferGraphics = backBuffer.getGraphics();
        }
    }

    private static void drawBackBuffer()
    {
        if(backBuffer != null)
        {
            drawTiled(graphics, backBuffer);
        }
    }

    private static void releaseBackBuffer()
	{
		backBuffer = null;
		backBufferGraphics = null;
	}

    // Redirects drawing into the first layer's image.
    private static void beginLayerDraw()
	{
		savedGraphics = graphics;
		// Shares the savedGraphics slot with the back buffer redirect, so the two must not
		// overlap.
		graphics = Animator.getLayerGraphics(0);
	}

    private static void endLayerDraw()
	{
		graphics = savedGraphics;
		savedGraphics = null;
	}

    private static void drawLayer()
	{
		// Clips to the full 320x240 screen before copying, unless loadFinished is set.
		if (!loadFinished)
			setClip(0, 0, 320, 240);
		graphics.drawImage(Animator.getLayerImage(0), 0, 0, 0);
	}

    private static void resetMainLayer()
	{
		Animator.resetLayer(0);
	}

    // Copies the image region by region in a 5x5 grid.
    private static void drawTiled(Graphics graphics, Image image)
    {
        // 20 is Graphics.TOP | Graphics.LEFT, so each piece is placed by its top-left corner.
        int anchor = 20;
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // For a 240x320 image the pieces are 48x64.
        int subImageWidth = imageWidth / 5;
        int subImageHeight = imageHeight / 5;
        for(int column = 0; column < 5; column++)
        {
            // The outer index steps along x and the inner one along y, so each piece is copied to
            // the same place it came from.
            graphics.drawRegion(image, subImageWidth * column, 0, subImageWidth, subImageHeight, 0, subImageWidth * column, 0, anchor);
            for(int row = 0; row < 5; row++)
            {
                graphics.drawRegion(image, subImageWidth * column, subImageHeight * row, subImageWidth, subImageHeight, 0, subImageWidth * column, subImageHeight * row, anchor);
            }

        }
    }


    /**
     * Level menu. Phase 0 builds the menu, picks a group and loads the map and level icon sprites.
     * Phase 1 routes input to updateLevelMenuInput. Phase 2 draws the map or the level list
     * depending on levelMenuMode.
     */
    private void handleLevelMenu(int phase) throws Exception {
        if(phase == 0) {
            setItemListWithBase(-1, 45, levelMenuItems, 5);
            setSoftKeys(2, 0, false);
            needsUpdate = true;
            resetLevelSelect();
            createBackBuffer();
            fullRedraw = true;
            // Each sprite is loaded from pack "/6" only when missing, and the pack is opened and
            // closed around every load.
            if(sprites[3] == null) {
                openPack("/6");
                sprites[3] = createSprite(1, 1, true, true);
                closePack();
            }
            if(sprites[12] == null) {
                openPack("/6");
                sprites[12] = createSprite(6, 0, false, false);
                closePack();
            }
        }
        if(phase == 1) {
            if(promptAnswered)
                promptAnswered = false;
            updateLevelMenuInput();
        }
        if(phase == 2) {
            if(levelMenuMode == levelMapMode)
                drawLevelMap();
            else
                updateSubmenu();
        }
        if(phase == 4)
            playSoundLooped(0, 0);
    }

    /**
     * Returns the first unlocked level in group order, or -1 when none is unlocked. For example,
     * with group {4,5,6} and only 5 and 6 unlocked, it returns 5.
     */
    private static int findUnlockedLevel(int group) {
        for(int i = 0; i < levelGroups[group].length; i++)
            if(levelUnlocked[levelGroups[group][i]])
                return levelGroups[group][i];
        return -1;
    }

    private void updateLevelMenuInput() {
        if(levelMenuMode == levelMapMode) {
            // Moves to the previous group and wraps to the last one, then keeps stepping back
            // while the group starts at or beyond levelLimit. With groups starting at 0, 5 and 10
            // and levelLimit 8, going back from group 0 goes to group 2, then stops at group 1.
            if(isKeyPressed(6416)) {
                playSoundOnce(16);
                if(levelGroupIndex > 0)
                    levelGroupIndex--;
                else
                    levelGroupIndex = levelGroups.length - 1;

                while(levelLimit <= levelGroups[levelGroupIndex][0])
                {
                    levelGroupIndex--;
                }

                currentLevel = findUnlockedLevel(levelGroupIndex);
            }
            if(isKeyPressed(9284)) {
                playSoundOnce(16);
                // Moves forward only if the level after the current group's last one is below
                // levelLimit, otherwise wraps to group 0. For example, a group ending at 9 with
                // levelLimit 8 wraps.
                if(levelGroups[levelGroupIndex][levelGroups[levelGroupIndex].length - 1] + 1 < levelLimit)
                    levelGroupIndex++;
                else
                    levelGroupIndex = 0;
                currentLevel = findUnlockedLevel(levelGroupIndex);
            }
            if(isKeyPressed(49184)) {
                playSoundOnce(15);
                // Enters list mode at panelState 2. updateSubmenu turns that into 3 on the
                // next paint, and list keys are read only at 3.
                levelMenuMode = levelListMode;
                panelState = 2;
                panelHeight = 24;
                fullRedraw = true;
                // Keeps the current level if it lies inside the chosen group, otherwise moves to
                // the group's first unlocked level.
                if(currentLevel < levelGroups[levelGroupIndex][0] || currentLevel > levelGroups[levelGroupIndex][levelGroups[levelGroupIndex].length - 1]) {
                    currentLevel = findUnlockedLevel(levelGroupIndex);
                }
            }
            if(isKeyPressed(0x10000)) {
                playSoundOnce(14);
                requestState(6);
            }
            return;
        }
        if(levelMenuMode == levelListMode) {
            if(panelState == 3) {
                if(isKeyPressed(1028)) {
                    playSoundOnce(16);
                    currentLevel--;
                    // Stepping below the group's first unlocked level puts the cursor back on it.
                    if(currentLevel < findUnlockedLevel(levelGroupIndex))
                        currentLevel = findUnlockedLevel(levelGroupIndex);
                }
                if(isKeyPressed(2304)) {
                    playSoundOnce(16);
                    if(currentLevel < levelGroups[levelGroupIndex][levelGroups[levelGroupIndex].length - 1]) {
                        // Jump to the next unlocked level of the group, if any.
                        for(int i = currentLevel; i < levelGroups[levelGroupIndex][levelGroups[levelGroupIndex].length - 1]; i++) {
                            if(levelUnlocked[i + 1]) {
                                currentLevel = i + 1;
                                break;
                            }
                        }
                    }
                }

                if(isKeyPressed(49184)) {
                    playSoundOnce(15);
                    // Starts the chosen level: screen 4 is shown with loading step 1 and screen 17
                    // queued next.
                    nextScreen = 17;
                    loadSequence = 1;
                    requestState(4);
                }

                if(isKeyPressed(0x10000))
                {
                    fullRedraw = true;
                    playSoundOnce(14);
                    levelMenuMode = levelMapMode;
                    // On back, picks the highest group whose first level is at or below
                    // currentLevel. If none of groups 1 and up matches, levelGroupIndex keeps its
                    // value.
                    for(int i = levelGroups.length - 1; i > 0; i--) {
                        if(currentLevel >= levelGroups[i][0]) {
                            levelGroupIndex = i;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The back buffer holds the map and one marker per group: frame 0 when the group's first level
     * is unlocked, frame 2 otherwise. Each frame, only the current group's marker is redrawn on
     * top, with frame 1 when a valid touch selection exists. The group's name is drawn below.
     */
    private static void drawLevelMap() {
        if(fullRedraw) {
            swapToBackBuffer();
            drawScreenBackground();
            sprites[3].paintFrame(graphics, 0, 160, 120, 0);
            // The index walks coordinate pairs in MapPoints.values, so group i >> 1 uses values[i]
            // and values[i + 1].
            for(int i = 0; i < levelGroups.length << 1; i += 2) {
                if(levelUnlocked[levelGroups[i >> 1][0]])
                    sprites[8].paintFrame(graphics, 0, MapPoints.values[i], MapPoints.values[i + 1], 0);
                else
                    sprites[8].paintFrame(graphics, 2, MapPoints.values[i], MapPoints.values[i + 1], 0);
            }
            sprites[5].drawString(graphics, getText(45).toUpperCase(), 315, 10, 10);
            restoreScreen();
            fullRedraw = false;
        }
        drawBackBuffer();
        for(int i = 0; i < levelGroups.length << 1; i += 2)
        {
            if(i >> 1 == levelGroupIndex)
            {
                if(touchInput.hoverIndex == -1 || touchInput.hoverIndex >= levelGroups.length)
                {
                    sprites[8].paintFrame(graphics, 0, MapPoints.values[i], MapPoints.values[i + 1], 0);
                } else
                {
                    sprites[8].paintFrame(graphics, 1, MapPoints.values[i], MapPoints.values[i + 1], 0);
                }
                break;
            }
        }
        sprites[5].drawString(graphics, getText(304 + levelGroupIndex).toUpperCase(), 120, 230, 3);
    }

    /**
     * State 2 lasts one paint and only advances to 3. States 3 and 4 draw the list.
     */
    private static void updateSubmenu() {
        switch(panelState) {
            case 4:
            case 3:
                if(fullRedraw) {
                    swapToBackBuffer();
                    setColor(0);
                    // Clears the list panel in the back buffer before the rows are drawn.
                    fillRect(36, 22, 248, 180);
                    drawLevelList(true);
                    restoreScreen();
                    fullRedraw = false;
                }
                drawBackBuffer();
                drawLevelList(false);
                break;

            case 2:
                panelState = 3;
                break;
        }
    }

    private static void drawLevelList(boolean redraw) {
        // Splits 180 pixels evenly among the group's levels. With 4 levels, rows are 45 pixels
        // high and centred at y 44, 89, 134 and 179.
        int rowHeight = 180 / levelGroups[levelGroupIndex].length;
        int centerY = 22 + rowHeight / 2;
        int centerX = sprites[12].getFrameWidth(0);

        if(redraw) {
            sprites[5].setPalette(0);
            for(int i = 0; i < levelGroups[levelGroupIndex].length; i++) {
                String label = getText(46 + levelGroups[levelGroupIndex][i]);
                // Icon frame comes from the level's key entry, read at 2 * (row + group's first
                // level).
                sprites[12].paintFrame(graphics, levelKeyIndex(levelPacks[2 * (i + levelGroups[levelGroupIndex][0])]), 53, centerY + rowHeight * i, 0);
                sprites[5].drawString(graphics, label, 80 + centerX, centerY + rowHeight * i, 6);
                if(!levelUnlocked[levelGroups[levelGroupIndex][i]]) {
                    // A lock frame is drawn over levels that are not unlocked.
                    sprites[8].paintFrame(graphics, 5, 53 + centerX / 2, centerY + rowHeight * i, 0);
                }
            }
        }
        else {
            sprites[5].setPalette(0);
            for(int i = 0; i < levelGroups[levelGroupIndex].length; i++) {
                // Per frame, only the currentLevel row is highlighted and redrawn over the buffer.
                // If currentLevel is not in the group, for example -1, nothing is drawn.
                if(currentLevel == levelGroups[levelGroupIndex][i]) {
                    sprites[9].paintFrame(graphics, 18, 36, centerY + rowHeight * i, 0);
                    String label = getText(46 + levelGroups[levelGroupIndex][i]);
                    sprites[12].paintFrame(graphics, levelKeyIndex(levelPacks[2 * (i + levelGroups[levelGroupIndex][0])]), 53, centerY + rowHeight * i, 0);
                    sprites[5].drawString(graphics, label, 80 + centerX, centerY + rowHeight * i, 6);
                    return;
                }
            }
        }
    }

    private static int levelKeyIndex(String s)
	{
		// Maps the pack names "/9", "/10" and "/11" to icon frame offsets 0, 1 and 2; any other
		// string gives 0.
		if ("/9".equals(s))
			return 0;
		if ("/10".equals(s))
			return 1;
		if ("/11".equals(s))
			return 2;
		else
			return 0;
	}

    Game(Object midlet, Object display)
    {
        super(midlet, display);
        // The touch input handler is bound to this canvas before the state machine is reset.
        touchInput = GameFlags.create(this);
        resetStateMachine();
    }


    final void drawScreen() throws Exception
    {
        paintFrame();
        // The message shows for messageFrames frames in a black box across the left third of the
        // screen. The frame on which the timer reaches 0 clears the text without drawing it, so a
        // timer of 3 shows the message for three frames.
        if(messageText != null)
        {
            if(messageFrames <= 0)
            {
                messageText = null;
                return;
            }
            messageFrames--;
            setColor(0xff000000);
            fillRect(0, 0, getScreenWidth() / 3, 40);
            sprites[4].setPalette(2);
            sprites[4].drawString(graphics, messageText, 5, 5, 20);
        }
    }

    public final void updateScreen() throws Exception
    {
        // Counts frames while the hero's state is 38, and resets to 0 otherwise or when there is no
        // hero.
        if(player != null && player.state == 38)
        {
            animTimer++;
        } else
        {
            animTimer = 0;
        }
        update();
    }

    public final void hideNotify()
    {
        super.hideNotify();
        // Dispatches 5, which the handlers treat as suspend, before releasing sound.
        handleMessage(5);
        releaseSound();
    }

    public final void showNotify()
    {
        super.showNotify();
        // Forces every offscreen image to be repainted, since the screen may have been covered,
        // then dispatches 4 (resume) and clears any dialog selection.
        needsUpdate = true;
        fullRedraw = true;
        forceRedraw = true;
        handleMessage(4);
        promptAnswer = -1;
    }

    private static void loadResources()
    {
        if(levelMetrics != null)
        {
            levelMetrics = null;
        }
        if(entityData != null)
        {
            entityData = null;
        }
        // Allocates the eleven metric slots that loadLevelLayer fills, so this has to run before it.
        levelMetrics = new int[11];
        Animator.init(320, 205, 20, 20);
        initLayerState(0);
        // Pack entries 0 and 1 hold the entity data and animation data.
        entityData = readPackEntry(0);
        loadScripts(readPackEntry(1));
    }

    private static void loadLevelLayer()
    {
        int modeFlag = 0;
        // modeFlag is 1 only when the level's levelTypes entry equals 1, and it is passed to the
        // layer load.
        if(levelTypes[currentLevel] == 1)
        {
            modeFlag = 1;
        }
        if(isSpecialMode(levelTypes[currentLevel]))
        {
            // Both branches build layer 0 from pack entries 3 and 4 using layerSprites[0], so
            // loadLevelIcon must run first. The only difference is which SpriteLayer loader is
            // used.
            Animator.load(0, readPackEntry(3), readPackEntry(4), null, layerSprites[0], true, 16, modeFlag, 0);
            Animator.setLayerOffset(0, 0, 0);
        } else
        {
            Animator.loadWithFlags(0, readPackEntry(3), readPackEntry(4), null, layerSprites[0], 0, 16, modeFlag, 0);
            Animator.setLayerOffset(0, 0, 0);
        }
        levelMetrics[2] = Animator.getWidth(0);
        levelMetrics[3] = Animator.getHeight(0);
        levelMetrics[5] = Animator.getWidth(0);
        levelMetrics[6] = Animator.getHeight(0);
        // For example, a 640x480 layer gives 32x24 tiles, 768 tiles in total, and extents of 320
        // and 240 beyond the view.
        levelMetrics[0] = levelMetrics[2] / 20;
        levelMetrics[1] = levelMetrics[3] / 20;
        levelMetrics[4] = levelMetrics[0] * levelMetrics[1];
        levelMetrics[7] = 0;
        levelMetrics[9] = 0;
        levelMetrics[8] = levelMetrics[2] - 320;
        levelMetrics[10] = levelMetrics[3] - 240;
        tileGrid = readPackEntry(2);
    }

    private static void loadLevelIcon()
    {
        if(layerSprites != null)
        {
            layerSprites = null;
        }
        layerSprites = new Sprite[1];
        layerSprites[0] = new Sprite();
        // When "/9" is present and found in a slot, the icon sheet is recoloured with that slot's
        // colour map. When it is present but no slot is found, layerSprites[0] stays an empty
        // Sprite.
        if(hasPackSlot(0, "/9"))
        {
            int slot;
            if((slot = findSlot(0, "/9")) != -1)
            {
                layerSprites[0] = createSprite(0, 1, false, false);
                Sprite.loadPalette(slot, packSlotTable[slot][2]);
                layerSprites[0].usePaletteSlot(slot);
            }
        } else
        {
            layerSprites[0] = createSprite(0, 1, true, true);
        }
    }

    private static void unloadLevel()
    {
        // Tears down in order: sprite cache, actors, effect sprites, level resources, then memory,
        // and finally unfreezes actors for the next session.
        clearSpriteCache();
        resetScene(true);
        if(spriteSlots != null)
        {
            // Covers indices 0 to 13, releasing each sheet before dropping it, so spriteSlots
            // needs at least 14 entries.
            for(int i = 0; i < 14; i++)
            {
                if(spriteSlots[i] != null)
                {
                    spriteSlots[i].free();
                    spriteSlots[i] = null;
                }
            }

        }
        spriteSlots = null;
        releaseResources();
        flushCache();
        Entity.frozen = false;
    }

    private static void releaseResources()
    {
        // Unloads layer 0 and drops the level's font data, metrics and icon references, then asks
        // for memory to be freed.
        Animator.unload(0);
        tileGrid = null;
        levelMetrics = null;
        if(layerSprites != null)
        {
            for(int i = 0; i < layerSprites.length; i++)
            {
                if(layerSprites[i] != null)
                {
                    layerSprites[i] = null;
                }
            }

        }
        layerSprites = null;
        flushCache();
    }

    /** Ends play before the level is torn down: stops its sound, drops the running cutscene and freezes the actors. */
    private static void endLevel()
    {
        stopSound();
        currentCutscene = null;
        Entity.frozen = true;
    }

    /** Drops the checkpoint of the level just finished, so the next level starts without one. */
    private static void clearLevelSave()
    {
        allocateSaveBuffer();
    }

    /** Puts the entities from start on back in id order after they were added at run time. */
    private static void resortSprites(int start)
    {
        sortSprites(start);
    }

    /** Resets the state of a tile layer before it is loaded. */
    private static void initLayerState(int layer)
    {
        Animator.resetLayer(layer);
    }

	// ---- What Player needs from the main class beyond the members above

	/** Release bits of this frame, copied from keysUpBuffer by updateKeyState. */
	static int keysReleased;
	/** Most frames from one press to the next that still make a double tap. */
	static final int DOUBLE_TAP_FRAMES = 8;
	/** Meter of mashButton, and the frame of its last call (a gap restarts the contest). */
	static int mashMeter, mashFrame = -2;
	/** Touch gestures of this frame; a swipe starts a dash. Nothing sets them in this version. */
	static boolean swipeAny, swipeLeft, swipeRight;
	/** Tilt in pixels added to a carried object's aim; 0, as MIDP gives no tilt sensor. */
	static int tiltX;
	/** Drag state of the touch screen; nothing creates one in this version, so it stays null. */
	static Pointer pointer;
	/** True while the screen is touched. */
	static boolean pointerDown;
	/** Shows the aim line while a pointer exists. */
	static boolean aimLineVisible;
	/** While set, the pan camera slows to a stop. Nothing sets it. */
	static boolean paused;
	/** Blocks fire and reload. */
	static boolean weaponsDisabled;
	/** The player takes no damage: the "Golden" cheat (4) sets it with goldenCheat. */
	static boolean invulnerable;
	/** Lets a takedown use the alternative animation 256. */
	static boolean altMelee;
	/** A request to swap to the stashed weapon; Player clears it. */
	static boolean swapRequested;
	/**
	 * Air strike plane: Player sets strikeIncoming and the start point (planeX, planeY) and waits
	 * until strikeIncoming is false again. Nothing flies a plane or clears it in this version.
	 */
	static boolean strikeIncoming, strikeFromLeft;
	static int planeX, planeY;
	/** Last player action, for scripts: 8 vault done, 16 landed, 32 climbed over, 64 strike done. */
	static int actionFlags;
	/** Frames the camera still shakes; updateCamera counts it down. */
	static int shakeTimer;

	/** A drag on the touch screen: whether one runs, and its horizontal move this frame in pixels. */
	static final class Pointer {
		boolean dragging;
		int dx;
	}

	static boolean isKeyReleased(int mask) {
		return (keysReleased & mask) != 0;
	}

	/** A key of mask is pressed this frame, and a key of mask was also the press before, shortly before. */
	static boolean isDoubleTap(int mask) {
		return (keysPressed & mask) != 0 && (lastKeysPressed & mask) != 0 && framesSincePress <= DOUBLE_TAP_FRAMES;
	}

	/**
	 * One frame of a button-mashing contest: the meter starts at start, each press of mask adds
	 * step and each frame takes 1 away. Returns 1 once it reaches goal, 0 once it is empty, and 2
	 * while the contest goes on.
	 */
	static int mashButton(int mask, int start, int goal, int step) {
		if (mashFrame != frameCount - 1)
			mashMeter = start;
		mashFrame = frameCount;
		if (isKeyPressed(mask))
			mashMeter += step;
		if (--mashMeter >= goal)
			return 1;
		return mashMeter <= 0 ? 0 : 2;
	}

	static void shakeScreen(int frames) {
		shakeTimer = frames;
	}

	/** The player was hit: flashTimer counts 3 frames down; nothing draws a flash from it. */
	static void flashScreen() {
		setFlashTimer(3);
	}

	/** Plays sound id in a loop. */
	static void playMusic(int id) {
		playSoundLooped(id, 0);
	}

	/**
	 * A shot of kind from (x, y) in direction angle, pushed ahead by velX. The shooter's layer and
	 * position (originX, originY) and flag are not used; the shot needs no variant or box, as its
	 * path is what hits (Entity's projectile, Game.spriteHitsRect).
	 */
	static Entity spawnBullet(int kind, int angle, int x, int y, int layer, int originX, int originY, boolean flag, int velX) {
		return launchProjectile(kind, angle, x, y, 0, 0, 0, velX);
	}

	static void spawnShot(int kind, int angle, int x, int y, int layer, int originX, int originY, boolean flag) {
		spawnBullet(kind, angle, x, y, layer, originX, originY, flag, 0);
	}

	/** Redraws the top panel (health bar, counters, item) on the next paint. */
	static void refreshHud() {
		backdropPending = true;
	}

	/** A carried object was put down; nothing in this version follows it. */
	static void onDrop() {
	}

	/** A free-aim shot freed a hostage: it counts to the score (summary row 301). */
	static void onRescue() {
		levelStats[1]++;
	}

	/** Shows a bonus on the HUD: the given frame of the score sheet (slot 7) rises in a free pop-up slot
	 * (drawSlots); b and c are not used. */
	static void showBonus(int frame, int b, int c) {
		for (int i = 0; slotFrame != null && i < slotFrame.length; i++)
			if (slotFrame[i] == -1) {
				slotFrame[i] = frame;
				return;
			}
	}

	// Other names that Player and DialogueBox call for the members above.
	static boolean isKeyDown(int mask) { return isKeyHeld(mask); }
	static void setCameraMode(int mode) { switchCameraMode(mode); }
	static int currentCameraMode() { return getCameraMode(); }
	static int tileAt(int x, int y) { return tileCodeAt(x, y); }
	static int tileAtPixel(int x, int y) { return tileCodeAtPixel(x, y); }
	static int distance(int x1, int y1, int x2, int y2) { return distanceBetween(x1, y1, x2, y2); }
	static int distanceBetween(Entity entityA, Entity entityB) { return spriteDistance(entityA, entityB); }
	static boolean contains(int x, int y, int[] rect) { return pointInRect(x, y, rect); }
	static boolean intersects(int[] rect1, int[] rect2) { return rectsIntersect(rect1, rect2); }
	static Entity spawnEffect(int x, int y, int kind, int sub) { return createEntity(x, y, kind, sub); }
	static void explode(int x, int y, int kind, boolean flagA, boolean flagB, boolean flagC, int extra) { spawnWithFlags(x, y, kind, flagA, flagB, flagC, extra); }
	static int toScreenX(int value) { return worldToScreenX(value); }
	static int toScreenY(int value) { return worldToScreenY(value); }
	static void clearKeys(int mask) { consumeKeys(mask); }
	static void gameOver() { openTipScreen(); }
	static void playSound(int id) { playSoundOnce(id); }
	static String getString(int index) { return getText(index); }
}
