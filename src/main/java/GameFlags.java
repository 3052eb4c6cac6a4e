/**
 * Pointer (touch) input and a few UI flags shared by the game's screens. Game creates one
 * instance (Game.gameState), forwards every pointer event to it and calls update() once per
 * frame before the handlers read input. Touch zones are rectangles {x, y, width, height}
 * registered by id (12 left soft key, 13 right soft key, 5 action, 11 special, 0 prompt,
 * 4/6 page arrows). Which zones the screens register, and turning zone presses into keys
 * through Game.setKeyState/releaseKeyState and handleTouch, is issue 8.
 */
final class GameFlags {
	/** Native key events reach the game only while true (Game.keyPressed/keyReleased). */
	static boolean directInput = true;
	/** Touch UI mode: touch cursor and menu toggle button. Keyboard mode for now (issue 8). */
	static boolean touchEnabled;
	/** On-screen action HUD shown; Game's updateMenus sets it every frame. */
	static boolean hudEnabled;
	/** False while a blocking cutscene runs. */
	static boolean controlsEnabled = true;
	/** Cleared by every fade step: the screen needs a full repaint. */
	static boolean screenCached;

	/** Last pointer position, -1 when there is none. */
	private static int pointerX = -1, pointerY = -1;
	/** The pointer touches the screen; it has moved since it went down. */
	private static boolean down, moved;
	/** Events since the last update, and the same latched for the current frame. */
	private static boolean pressEvent, releaseEvent, pressed, released;

	/** Soft-key labels are drawn only while these are set; extraEnabled hides the pause icon. */
	boolean leftEnabled = true, rightEnabled = true, extraEnabled;
	/** Menu row, button or level group under the pointer, -1 for none. */
	int hoverIndex = -1;
	/** Touch zones by id, each {x, y, width, height} or null. */
	private final int[][] zones = new int[16][];
	/** The canvas that zone presses are fed into (issue 8). */
	private Game canvas;

	static GameFlags create(Game canvas) {
		GameFlags flags = new GameFlags();
		flags.canvas = canvas;
		return flags;
	}

	/** Latches this frame's press and release; the position is dropped one frame after a release. */
	void update() {
		pressed = pressEvent;
		released = releaseEvent;
		pressEvent = releaseEvent = false;
		if (!down && !pressed && !released)
			pointerX = pointerY = -1;
	}

	void onPointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		down = true;
		moved = false;
		pressEvent = true;
	}

	void onPointerReleased(int x, int y) {
		pointerX = x;
		pointerY = y;
		down = false;
		releaseEvent = true;
	}

	void onPointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
		moved = true;
	}

	/** Forgets the pointer, for example when a prompt has been answered. */
	void reset() {
		pointerX = pointerY = -1;
		down = moved = pressEvent = releaseEvent = pressed = released = false;
		hoverIndex = -1;
	}

	void setZone(int id, int x, int y, int w, int h) {
		setButtonArea(id, x, y, w, h, 0);
	}

	/** Registers zone id; the flags argument (always 0) is not used yet. */
	void setButtonArea(int id, int x, int y, int w, int h, int flags) {
		zones[id] = new int[] {x, y, w, h};
	}

	void clearButtonArea(int id) {
		zones[id] = null;
	}

	/** The last pointer position lies in zone id; it stays so for the frame of the release. */
	boolean isInZone(int id) {
		int[] z = zones[id];
		return z != null && pointerX >= z[0] && pointerX < z[0] + z[2]
			&& pointerY >= z[1] && pointerY < z[1] + z[3];
	}

	/** The pointer is down inside zone id. */
	boolean isButtonPressed(int id) {
		return (down || pressed) && isInZone(id);
	}

	/** Same as isButtonPressed; its callers are still to be renamed. */
	boolean isKeyDown(int id) {
		return isButtonPressed(id);
	}

	/** Same as isButtonPressed; its callers are still to be renamed. */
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

	/** Selection of the virtual pad; -9999 would show its pressed frame. */
	int getSelection() {
		return hoverIndex;
	}

	/** Frame of sprites[14] for the idle virtual pad. */
	static int currentButtonFrame() {
		return 0;
	}

	/** The touch menu (zone 12) is open; it has none before issue 8. */
	static boolean isMenuOpen() {
		return false;
	}

	// Other names callers use for isPressed and isPointerHeld.
	static boolean hasFocus() { return isPressed(); }
	boolean isHeld() { return isPointerHeld(); }
}
