/**
 * Pointer (touch) input and a few UI flags shared by the game's screens. Game creates one
 * instance (Game.touchInput), forwards every pointer event to it and calls update() once per
 * frame, after the key state and before the handlers read input. update() turns the pointer
 * into the game's own input:
 * - Touch zones {x, y, width, height} by id hold a key while the pointer is down in them
 *   (through Game.setKeyState/releaseKeyState): 12 left soft key (in play, with touch, the menu
 *   toggle at 0,40), 13 right soft key, 4/6 the page arrows ('4'/'6'), and in play 5 action and
 *   0 prompt (FIRE), 11 special ('*') and the virtual pad at 60,180 (the eight directions).
 * - Elsewhere hoverIndex is the menu row, main-menu button, message-box answer, level-map marker
 *   or level-list row under the pointer. The cursor follows it, and letting go on it selects it
 *   with a FIRE press one frame long.
 * - In play a touch outside the buttons targets the enemy under it (Game.handleTouch).
 */
final class GameFlags {
	/** Native key events reach the game only while true (Game.keyPressed/keyReleased). */
	static boolean directInput = true;
	/** The canvas has pointer events: touch cursor of the message boxes and the menu toggle in play. */
	static boolean touchEnabled;
	/** On-screen action HUD shown; Game's updateMenus sets it every frame. */
	static boolean hudEnabled;
	/** False while a blocking cutscene runs. */
	static boolean controlsEnabled = true;
	/** Cleared by every fade step: the screen needs a full repaint. */
	static boolean screenCached;

	/** Key codes as Game.keyToMask reads them. */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/** Pad keys by (sx + 1) + 3 * (sy + 1), sx and sy the direction signs. */
	private static final int[] PAD_KEYS = { '1', UP, '3', LEFT, 0, RIGHT, '7', DOWN, '9' };
	/** Zone 12 outside play (bottom-left, as zone 13 bottom-right) and the menu toggle in play. */
	private static final int[] LEFT_KEY = { 0, 208, 80, 32 }, MENU_TOGGLE = { 0, 40, 30, 30 };

	/** Last pointer position, -1 when there is none. */
	private static int pointerX = -1, pointerY = -1;
	/** The pointer touches the screen; it has moved since it went down. */
	private static boolean down, moved;
	/** Events since the last update, and the same latched for the current frame. */
	private static boolean pressEvent, releaseEvent, pressed, released;

	/** Soft-key labels are drawn only while these are set; pauseIconHidden hides the pause icon. */
	boolean leftEnabled = true, rightEnabled = true, pauseIconHidden;
	/** Menu row, button or level group under the pointer, -1 for none. */
	int hoverIndex = -1;
	/** Touch zones by id, each {x, y, width, height} or null. */
	private final int[][] zones = new int[16][];
	/** The canvas that zone presses are fed into. */
	private Game canvas;
	/** Key held for the pointer, and a selection's FIRE to let go at the next update; 0 for none. */
	private int heldKey, tapKey;
	/** The pointer is on the virtual pad; this touch has held a key, so it selects nothing. */
	private boolean padHeld, keyTouch;

	static GameFlags create(Game canvas) {
		GameFlags flags = new GameFlags();
		flags.canvas = canvas;
		touchEnabled = canvas.hasPointerEvents();
		// With touch the menu toggle takes the place of the pause icon.
		flags.pauseIconHidden = touchEnabled;
		flags.setZone(13, 240, 208, 80, 32);
		flags.setZone(4, 124, 212, 20, 20);
		flags.setZone(6, 178, 212, 20, 20);
		flags.setZone(5, 263, 183, 40, 40);
		flags.setZone(0, 190, 198, 60, 24);
		return flags;
	}

	/**
	 * Latches this frame's press and release (the position is dropped one frame after a release),
	 * then holds or lets go of the zone key under the pointer and moves or selects hoverIndex.
	 */
	synchronized void update() {
		pressed = pressEvent;
		released = releaseEvent;
		pressEvent = releaseEvent = false;
		if (!down && !pressed && !released)
			pointerX = pointerY = -1;
		if (tapKey != 0) {
			canvas.releaseKeyState(tapKey, false);
			tapKey = 0;
		}
		boolean play = Game.currentState == 17 && !Game.promptOpen;
		zones[12] = play && touchEnabled ? MENU_TOGGLE : LEFT_KEY;

		boolean touching = pointerX >= 0 && (down || pressed);
		padHeld = false;
		int key = touching ? keyAt(pointerX, pointerY, play) : 0;
		// A button goes down only with the pointer; the pad follows it as it moves.
		if (!pressed && !padHeld && key != heldKey)
			key = 0;
		keyTouch = (keyTouch && !pressed && pointerX >= 0) || key != 0 || padHeld;
		int item = -1;
		if (!keyTouch && heldKey == 0 && pointerX >= 0)
			item = itemAt(pointerX, pointerY);
		if (key != heldKey) {
			if (heldKey != 0)
				canvas.releaseKeyState(heldKey, false);
			if (key != 0)
				canvas.setKeyState(key, false);
			heldKey = key;
		}

		if (item >= 0 && item != hoverIndex)
			point(item);
		hoverIndex = item;
		if (released && item >= 0) {
			// Main-menu buttons are past the rows: the cursor goes there only when one is chosen.
			if (Game.currentState == 6 && !Game.promptOpen)
				Game.cursor = item;
			canvas.setKeyState(FIRE, false);
			tapKey = FIRE;
		}

		// In play a touch outside the buttons targets the enemy under it.
		if (play && pressed && key == 0 && !padHeld)
			canvas.handleTouch(pointerX, pointerY);
	}

	/** The key of the zone at x, y, or 0; sets padHeld on the virtual pad. */
	private int keyAt(int x, int y, boolean play) {
		int state = Game.currentState;
		// The main menu has buttons of its own, and the pause screen draws no soft keys.
		boolean soft = state != 6 && state != 12;
		if (isIn(12, x, y) && (Game.promptOpen || play || soft && leftEnabled && Game.leftSoftKey >= 0 && Game.rightSoftKey != -3))
			return LEFT_SOFT;
		if (isIn(13, x, y) && (Game.promptOpen ? Game.promptKind == 1 && Game.allowBack
				: play ? Game.currentCutscene != null && Game.currentCutscene.active
				: soft && rightEnabled && Game.rightSoftKey >= 0))
			return RIGHT_SOFT;
		if (state == 15 || state == 16 || state == 18) {
			if (isIn(4, x, y))
				return '4';
			if (isIn(6, x, y))
				return '6';
		}
		if (!play)
			return 0;
		if (isIn(11, x, y))
			return '*';
		if (isIn(5, x, y) || isIn(0, x, y))
			return FIRE;
		// The pad is 80 px wide; a direction counts once it is at least half the other one.
		int dx = x - 60, dy = y - 180;
		if (!hudEnabled || dx < -40 || dx >= 40 || dy < -40 || dy >= 40)
			return 0;
		padHeld = true;
		int ax = dx < 0 ? -dx : dx, ay = dy < 0 ? -dy : dy;
		if (ax < 8 && ay < 8)
			return 0;
		int sx = 2 * ax >= ay ? (dx < 0 ? -1 : 1) : 0, sy = 2 * ay >= ax ? (dy < 0 ? -1 : 1) : 0;
		return PAD_KEYS[sx + 1 + 3 * (sy + 1)];
	}

	/** The item at x, y of the screen showing (see hoverIndex), or -1. */
	private static int itemAt(int x, int y) {
		int state = Game.currentState;
		if (Game.promptOpen) {
			// A plain message closes on any touch; a question has Yes (0) left and No (1) right.
			if (Game.promptKind != 1)
				return 0;
			if (y >= 160 && y < 190)
				return x < 60 ? 0 : x >= 260 ? 1 : -1;
			return -1;
		}
		if (state == 3 || state == 4)
			// The title and a finished loader: a touch is the key that goes on ("press 5").
			return 0;
		if (state == 6) {
			int n = Game.mainMenuItems.length;
			if (y >= 210 && x < 40)
				return n;
			if (y >= 210 && x >= 280)
				return n + 1;
			if (Features.isEnabled() && x < Game.sprites[15].getFrameWidth(0) && y < Game.sprites[15].getFrameHeight(0))
				return n + 2;
		}
		if (state == 6 || state == 8 || state == 10 || state == 11 || state == 12 || state == 14) {
			// Rows as drawItemRows draws them: 37 px apart from y 57 (25 on the pause screen), right
			// of x 80. Disabled rows carry the top bit.
			int rows = Game.itemCount < Game.visibleCount ? Game.itemCount : Game.visibleCount;
			for (int i = 0; i < rows && x >= 80; i++) {
				int row = (state == 12 ? 25 : 57) + 37 * i, idx = (Game.scrollTop + i) % Game.itemCount;
				if (y >= row - 18 && y < row + 19)
					return Game.itemIds[idx] < 0 ? -1 : idx;
			}
		}
		if (state == 7 && Game.levelMenuMode == Game.levelMapMode) {
			// Markers are 24 px wide; a group is reachable below levelLimit, as with the keys.
			for (int g = 0; g < Game.levelGroups.length; g++) {
				int mx = MapPoints.values[2 * g] - x, my = MapPoints.values[2 * g + 1] - y;
				if (mx >= -12 && mx < 12 && my >= -12 && my < 12 && Game.levelGroups[g][0] < Game.levelLimit)
					return g;
			}
		} else if (state == 7 && Game.panelState == 3 && x >= 36 && x < 284 && y >= 22 && y < 202) {
			// The list shares 180 px from y 22 among the group's levels; locked ones are skipped.
			int[] group = Game.levelGroups[Game.levelGroupIndex];
			int i = (y - 22) / (180 / group.length);
			if (i < group.length && Game.levelUnlocked[group[i]])
				return i;
		}
		return -1;
	}

	/** Moves the screen's cursor to the item the pointer came onto. */
	private static void point(int item) {
		int state = Game.currentState;
		if (Game.promptOpen) {
			if (Game.promptKind == 1)
				Game.promptAnswer = item == 0 ? 1 : 0;
		} else if (state == 7 && Game.levelMenuMode == Game.levelMapMode) {
			Game.levelGroupIndex = item;
		} else if (state == 7) {
			Game.currentLevel = Game.levelGroups[Game.levelGroupIndex][item];
		} else if (state != 3 && state != 4 && (state != 6 || item < Game.mainMenuItems.length)) {
			Game.cursor = item;
		}
		Game.needsUpdate = true;
	}

	synchronized void onPointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		down = true;
		moved = false;
		pressEvent = true;
	}

	synchronized void onPointerReleased(int x, int y) {
		pointerX = x;
		pointerY = y;
		down = false;
		releaseEvent = true;
	}

	synchronized void onPointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
		moved = true;
	}

	/** Forgets the pointer, for example when a prompt has been answered. */
	synchronized void reset() {
		pointerX = pointerY = -1;
		down = moved = pressEvent = releaseEvent = pressed = released = false;
		hoverIndex = -1;
	}

	void setZone(int id, int x, int y, int w, int h) {
		setButtonArea(id, x, y, w, h, 0);
	}

	/** Registers zone id; the flags argument (always 0) is not used. */
	void setButtonArea(int id, int x, int y, int w, int h, int flags) {
		zones[id] = new int[] {x, y, w, h};
	}

	void clearButtonArea(int id) {
		zones[id] = null;
	}

	private boolean isIn(int id, int x, int y) {
		int[] z = zones[id];
		return z != null && x >= z[0] && x < z[0] + z[2] && y >= z[1] && y < z[1] + z[3];
	}

	/** The last pointer position lies in zone id; it stays so for the frame of the release. */
	boolean isInZone(int id) {
		return isIn(id, pointerX, pointerY);
	}

	/** The pointer is down inside zone id. */
	boolean isButtonPressed(int id) {
		return (down || pressed) && isInZone(id);
	}

	/** Same as isButtonPressed, under the name some callers use. */
	boolean isKeyDown(int id) {
		return isButtonPressed(id);
	}

	/** Same as isButtonPressed, under the name some callers use. */
	boolean isHighlighted(int id) {
		return isButtonPressed(id);
	}

	/** The pointer went down this frame. */
	static boolean isPressed() {
		return pressed;
	}

	/** The pointer touches the screen. */
	boolean isPointerDown() {
		return down;
	}

	/** The pointer still touches the screen after the frame it went down. */
	boolean isPointerHeld() {
		return down && !pressed;
	}

	/** The pointer went up this frame. */
	boolean isReleased() {
		return released;
	}

	/** Down and moved since it went down. */
	boolean isDragging() {
		return down && moved;
	}

	/** Down and not moved since it went down. */
	boolean isHolding() {
		return down && !moved;
	}

	/** Selection of the virtual pad: -9999 while it is touched, which shows its pressed frame. */
	int getSelection() {
		return padHeld ? -9999 : hoverIndex;
	}

	/** Frame of sprites[14] for the virtual pad: 1 while it is touched, 0 idle. */
	static int currentButtonFrame() {
		return Game.touchInput != null && Game.touchInput.padHeld ? 1 : 0;
	}

	/** The menu toggle (zone 12) opens the pause screen; there is no touch menu of its own. */
	static boolean isMenuOpen() {
		return false;
	}

	// Other names callers use for isPressed and isPointerHeld.
	static boolean isPointerPressed() { return isPressed(); }
	boolean isHeld() { return isPointerHeld(); }
}
