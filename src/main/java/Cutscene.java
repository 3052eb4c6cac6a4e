import javax.microedition.lcdui.Graphics;

/**
 * A level script: one entry of Game.scriptData. A type 8 trigger owns one and makes it
 * Game.currentCutscene when it fires; Game then steps it once per update until it is finished.
 *
 * Data (Game.loadScripts keeps each group as its bytes plus a 2-byte trailer, the offset of its
 * frame list): a group is a kind byte (1; 2 and 3 carry 2 more bytes, unused here), a byte, a
 * u16 frame count, then the frames. The groups run one after the other. A frame is a u16 delay,
 * a command count and the commands; its first step runs the commands, then it waits delay
 * updates, and while a text it opened is on, until that closes. Values are little endian.
 *
 * Commands (code, payload): 1 letterbox bands in, 2 bands out; 8 checkpoint (Game.saveLevelState);
 * 10 the camera pans back to the player; 11 (id, speed) the camera pans to entity id; 21 (first,
 * last) dialogue lines in the bar, paged with 5; 23 (id, line) a dialogue line in a bubble over
 * entity id; 24 (first, last) full-screen narration pages of dialogue lines, which end the script
 * (Game.drawDialog finishes it); 36 (type, x, y, sub) a new entity at x, y px; 42 (1 byte) the
 * level is won (1, Game.openLevelResult) or lost (0, Game.openTipScreen); 103 (line) the companion
 * gets a hint line; 114 (id) plays a sound. Other codes do nothing; their payload sizes are
 * Game.loadScripts's.
 *
 * The right soft key skips: the script then runs to its end at once, leaving out texts and pans.
 * A pan lasts its frame's delay; one still on when the script ends gives way to the player.
 */
final class Cutscene implements DialogueBox.Timer {
	/** Set by the script: input is not blocked; the skip key has run it to the end. */
	boolean nonBlocking, skipped;
	/** Skipping is allowed; its text is shown; it is running (false once finished). */
	boolean skippable, visible, active;
	/** Waiting on a key-driven dialog, and released by the dialog. */
	boolean waiting, resumed;
	private byte[][] groups;
	private int group, frame, frames, pos, delay;
	private boolean running, finished;
	/** The dialog the script opened, until it closes. */
	private DialogueBox box;

	/** Index of script id in Game.scriptIds, or -1. */
	static int findIndex(int id) {
		for (int i = 0; Game.scriptIds != null && i < Game.scriptIds.length; i++)
			if (Game.scriptIds[i] == id)
				return i;
		return -1;
	}

	/** Binds Game.scriptData[index]; a bad index gives an empty script. */
	void load(int index) {
		groups = Game.scriptData != null && index >= 0 && index < Game.scriptData.length ? Game.scriptData[index] : null;
		group = frame = frames = delay = 0;
		running = finished = false;
	}

	/** Arms the script from its first frame; it runs once it is Game.currentCutscene. */
	void start() {
		group = frame = frames = delay = 0;
		finished = groups == null;
		running = active = skippable = !finished;
		skipped = waiting = resumed = visible = false;
	}

	boolean isRunning() {
		return running;
	}

	/** One update: waits on the frame's delay or text, else runs the next frame's commands. */
	void step() {
		if (finished)
			return;
		if (skippable && !skipped && Game.isKeyPressed(65536))
			finish();
		if (skipped) {
			closeText();
			delay = 0;
		} else if (isWaiting()) {
			return;
		} else if (delay > 0) {
			delay--;
			return;
		}
		while (group < groups.length && frame >= frames) {
			// Next group: its frame count sits just before the frame list the trailer points at.
			byte[] b = groups[group];
			pos = u16(b, b.length - 2);
			frames = u16(b, pos - 2);
			frame = 0;
			if (frames == 0)
				group++;
		}
		if (group >= groups.length) {
			end();
			return;
		}
		byte[] b = groups[group];
		delay = u16(b, pos);
		int n = b[pos + 2];
		pos += 3;
		for (int i = 0; i < n; i++) {
			int code = b[pos++];
			run(code, b, pos);
			pos += code >= 100 ? Game.paramSize(code) : size(code);
		}
		if (++frame >= frames) {
			group++;
			frames = 0;
		}
	}

	/** Payload bytes of a code below 100, as Game.loadScripts reads them. */
	private static int size(int code) {
		switch (code) {
		case 11: case 12: case 21: case 31: case 41: case 23: case 24: case 25: case 43: case 44:
			return 4;
		case 22: case 32: case 42:
			return 1;
		case 34: case 35: case 36:
			return ((code - 34) % 3 + 1 << 1) + 2;
		case 37: case 38: case 39:
			return (code - 34) % 3 + 1 << 1;
		default:
			return 0;
		}
	}

	private static int u16(byte[] b, int at) {
		return b[at] & 0xFF | (b[at + 1] & 0xFF) << 8;
	}

	private static int s16(byte[] b, int at) {
		return (short) u16(b, at);
	}

	private void run(int code, byte[] b, int at) {
		switch (code) {
		case 1:
			Game.startBandsIn();
			break;
		case 2:
			Game.startBandsOut();
			break;
		case 8:
			Game.saveLevelState();
			break;
		case 10:
			if (!skipped && Game.player != null)
				Game.focusOn(Game.player, 0);
			break;
		case 11:
			if (!skipped)
				Game.focusOn(Game.findSpriteById(s16(b, at)), s16(b, at + 2));
			break;
		case 21:
			if (!skipped)
				openText(null, s16(b, at), s16(b, at + 2));
			break;
		case 23:
			if (!skipped && Game.findSpriteById(s16(b, at)) != null)
				openText(Game.findSpriteById(s16(b, at)), s16(b, at + 2), s16(b, at + 2));
			break;
		case 24:
			if (!skipped) {
				Game.dialogUsesTextIds = false;
				Game.dialogIndex = s16(b, at);
				Game.dialogEnd = s16(b, at + 2);
				Game.dialogDelay = 0;
			}
			break;
		case 36: {
			short[] def = { (short) s16(b, at), -1, (short) s16(b, at + 2), (short) s16(b, at + 4), (short) s16(b, at + 6) };
			Entity.create(def[0], def);
			break;
		}
		case 42:
			if (b[at] != 0)
				Game.openLevelResult();
			else
				Game.openTipScreen();
			break;
		case 103:
			if (Game.companion != null)
				Game.companion.giveHint(s16(b, at));
			break;
		case 114:
			Game.playSound(s16(b, at));
			break;
		}
	}

	/** Opens lines first to last in the bar (target null, paged with 5) or in a bubble over target. */
	private void openText(Entity target, int first, int last) {
		if (Game.dialogueLines == null || first < 0 || last >= Game.dialogueLines.length)
			return;
		box = new DialogueBox();
		Game.dialog = box;
		Game.timer = this;
		box.start(target, Game.sprites[4], false, first, last, 0);
		visible = true;
	}

	/**
	 * The script's text is still on. A closed dialog unfreezes the world, and the script goes on
	 * an update later, so the press that closed it does not also act on what comes next.
	 */
	private boolean isWaiting() {
		if (box != null) {
			if (Game.dialog == box && box.initialized)
				return true;
			box = null;
			waiting = false;
			DialogueBox.clearSprites();
			Game.consumeKeys(16416);
			return true;
		}
		// A level's teardown (Game.resetScene) ends a narration by dialogDelay alone.
		return Game.dialogDelay != -1;
	}

	/** Closes the script's text and brings the camera back (a skip). */
	private void closeText() {
		if (box != null) {
			if (Game.dialog == box) {
				box.close();
				Game.dialog = null;
			}
			box = null;
			DialogueBox.clearSprites();
		}
		Game.dialogIndex = Game.dialogEnd = Game.dialogDelay = -1;
		waiting = false;
	}

	boolean isFinished() {
		return finished;
	}

	/** Jumps to the end: the rest of the script runs at once, without its texts and pans. */
	void finish() {
		if (!finished)
			skipped = true;
		visible = false;
	}

	/** A pan still on (one clamped at the level's edge never arrives) ends on the player. */
	private void end() {
		if (Game.getCameraMode() == 8)
			Game.switchCameraMode(0);
		finished = true;
		running = active = false;
		if (Game.timer == this)
			Game.timer = null;
	}

	/** While true the HUD is hidden: the script's text waits for a key. */
	boolean isShowingText() {
		return box != null || Game.dialogDelay != -1;
	}

	/** Called each frame while the full-screen text of Game.drawDialog shows. */
	void markTextShown() {
		visible = true;
	}

	/** The script draws nothing itself: its texts are Game.dialog and Game.drawDialog. */
	void paint(Graphics g) {
	}

	/** Drops the script without running the rest. */
	void release() {
		if (box != null && Game.dialog == box)
			Game.dialog = null;
		box = null;
		end();
		groups = null;
	}

	/** A key-driven bar opened: the script waits. */
	public void pause() {
		waiting = true;
	}

	/** The bar closed: the script goes on. */
	public void resume() {
		waiting = false;
		resumed = true;
	}

	/** Other name callers use for findIndex. */
	static int lookup(int id) { return findIndex(id); }
}
