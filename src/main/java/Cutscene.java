import javax.microedition.lcdui.Graphics;

/**
 * A level script: one entry of Game.animData (groups of frames, each frame a list of commands).
 * step runs one frame; once every frame has run, the script is finished. A type 8 trigger owns
 * one, and the running one is Game.currentScreen.
 */
final class Cutscene {
	/** Set by the script: input is not blocked; the skip key has run it to the end. */
	boolean nonBlocking, skipped;
	/** Skipping is allowed; its text is shown; it is running (false once finished). */
	boolean ready, visible, active;
	/** Waiting on a dialog, and released by the dialog. */
	boolean waiting, resumed;
	private byte[][] groups;
	private int frame, frameTotal;
	private boolean running, finished;

	/** Index of script id in Game.animIds, or -1. */
	static int findIndex(int id) {
		for (int i = 0; Game.animIds != null && i < Game.animIds.length; i++)
			if (Game.animIds[i] == id)
				return i;
		return -1;
	}

	/** Binds Game.animData[index] and counts its frames; a bad index gives an empty script. */
	void load(int index) {
		groups = Game.animData != null && index >= 0 && index < Game.animData.length ? Game.animData[index] : null;
		frameTotal = 0;
		for (int g = 0; groups != null && g < groups.length; g++) {
			// A group ends with the offset of its frame list, which its 2-byte frame count precedes.
			byte[] b = groups[g];
			int at = (b[b.length - 2] & 0xFF | (b[b.length - 1] & 0xFF) << 8) - 2;
			frameTotal += b[at] & 0xFF | (b[at + 1] & 0xFF) << 8;
		}
		frame = 0;
		running = finished = false;
	}

	void start() {
		frame = 0;
		finished = groups == null;
		running = active = !finished;
	}

	boolean isRunning() {
		return running;
	}

	/** Runs the next frame; after the last one the script is finished. */
	void step() {
		// issue 7 fills the commands of each frame
		if (!finished && ++frame >= frameTotal)
			finish();
	}

	boolean isFinished() {
		return finished;
	}

	/** Jumps to the end. */
	void finish() {
		finished = true;
		running = active = false;
	}

	/** While true the HUD is hidden. */
	boolean hasNoDelay() {
		// issue 7 fills it with the script's own text pages
		return false;
	}

	/** Called each frame while the full-screen text of Game.drawDialog shows. */
	void update() {
		// issue 7 fills the script's wait for the text
	}

	void paint(Graphics g) {
		// issue 7 fills what the script draws
	}

	void release() {
		finish();
		groups = null;
	}

	/** Other name callers use for findIndex. */
	static int lookup(int id) { return findIndex(id); }
}
