/**
 * The companion (Game.companion): the type 8 entity whose stats[0] is 0. It registers itself as
 * Game.companion and has flag 4, so Game updates it every frame even off-screen. It follows the
 * player, and speaks through the advisor portrait: while it has a hint or an alert the HUD shows
 * the portrait, and the right soft key opens the line in the dialogue bar.
 *
 * stats[1] and stats[2]: its first and last hint line (dialogue lines), given one at a time, the
 * first at once, the others when the player meets a tutorial hint (Entity.showHint) or a script
 * gives one; stats[3]: its alert line, given once an enemy has spotted the player
 * (Entity.alertLevel). -1 means none.
 */
final class Companion extends Entity {
	/** Tables from pack "/4" objects 0, 1 and 2. */
	static int[][] moveTable;
	static int[] speedList;
	static int[][] rangeTable;
	/** Companion logic runs only while true; a scene reset clears it, a new companion sets it. */
	static boolean enabled;
	/** While active, the HUD shows the hint (20) or, first, the alert (22) animation. */
	boolean hintShown, alertShown;
	/** Dialogue line of the pending hint, and the next one of its own list. */
	private int hintLine = -1, nextHint;
	/** Whether the current alert was given. */
	private boolean alerted;
	/** The bar it opened, until it closes. */
	private DialogueBox box;
	private boolean started;

	Companion() {
		flags |= 4;
		Game.companion = this;
		enabled = true;
	}

	/** Starts with the first of its own hints pending. */
	void update(boolean inputBlocked) {
		if (box != null && (Game.dialog != box || !box.initialized)) {
			box = null;
			DialogueBox.clearSprites();
		}
		if (!started) {
			started = true;
			nextHint = stats[1];
			giveHint(-1);
		}
		super.update(inputBlocked);
	}

	/** Follows the player, raises the alert, and speaks on the right soft key. */
	void act() {
		if (!enabled)
			return;
		if (alertLevel == 0)
			alerted = false;
		else if (!alerted) {
			alerted = true;
			alertShown = stats[3] >= 0;
		}
		Player p = Game.player;
		if (p != null && Game.distanceBetween(this, p) > 40) {
			int dx = p.posX - posX, dy = p.posY - posY;
			int stepX = Math.max(-1280, Math.min(1280, dx)), stepY = Math.max(-1280, Math.min(1280, dy));
			if (isFreeAt(posX + stepX, posY + stepY)) {
				posX += stepX;
				posY += stepY;
			}
			setFacing(dx < 0);
		}
		if ((hintShown || alertShown) && Game.dialog == null && Game.currentCutscene == null && Game.isKeyPressed(65536)) {
			Game.consumeKeys(65536);
			speak(alertShown ? stats[3] : hintLine);
			if (alertShown)
				alertShown = false;
			else
				hintShown = false;
		}
	}

	/** A hint is pending: line, or with -1 the next of its own list while one is left. */
	void giveHint(int line) {
		if (line < 0 && nextHint >= 0 && nextHint <= stats[2])
			line = nextHint++;
		if (line >= 0) {
			hintLine = line;
			hintShown = true;
		}
	}

	void hideHint() {
		hintShown = false;
	}

	/** Opens line in the key-driven bar; the world waits until it closes. */
	private void speak(int line) {
		if (Game.dialogueLines == null || line < 0 || line >= Game.dialogueLines.length)
			return;
		box = new DialogueBox();
		Game.dialog = box;
		Game.timer = null;
		box.start(null, Game.sprites[4], false, line, line, 0);
	}

	/** Drawn after all actors while active: a marker over it while it has something to say. */
	void drawOverlay() {
		if ((hintShown || alertShown) && Game.spriteSlots != null && Game.spriteSlots[6] != null) {
			updateScreenPos();
			Game.spriteSlots[6].paintFrame(Engine.graphics, alertShown ? 4 : 0, screenX, screenY + 35 - 44, 0);
		}
	}

	void release() {
		super.release();
		if (box != null && Game.dialog == box)
			Game.dialog = null;
		if (Game.companion == this)
			Game.companion = null;
	}
}
