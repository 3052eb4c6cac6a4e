/**
 * The companion (Game.door): the type 8 entity whose stats[0] is 0. It registers itself as
 * Game.door and has flag 4, so Game updates it every frame even off-screen.
 */
final class Companion extends Entity {
	/** Tables from pack "/4" objects 0, 1 and 2. */
	static int[][] moveTable;
	static int[] speedList;
	static int[][] rangeTable;
	/** Companion logic runs only while true; a scene reset clears it. */
	static boolean enabled;
	/** While active, the HUD shows the hint (20) or, first, the alert (22) animation. */
	boolean hintShown, alertShown;

	Companion() {
		flags |= 4;
		Game.door = this;
	}

	/** Drawn after all actors while active. */
	void drawOverlay() {
		// issue 7 fills the companion's overlay
	}

	void release() {
		super.release();
		if (Game.door == this)
			Game.door = null;
	}
}
