import javax.microedition.lcdui.Graphics;

/**
 * A world object: the player, the companion, enemies, items, platforms, script triggers and
 * projectiles. Positions, velocities and boxes are fixed point with 8 fraction bits (1/256 px), and
 * a box is int[4] {left, top, right, bottom}. create builds one from a level record and registers
 * it in Game's entity list; remove marks it so that Game drops it from there.
 */
class Entity {
	/** Default stats per type (pack "/4" object 3); a missing row means all zeros. */
	static int[][] typeTable;
	/** Shared pool of 50 slots, emptied by Game between sessions. */
	static Entity[] pool = new Entity[50];
	static int poolSize;
	/** Objects made at run time (id -1) since the last scene reset. */
	static int spawnCounter;
	/** Story chapter reached; the hint arrow and dialogue read it (issue 7 advances it). */
	static int chapter;
	/** While true no entity behaviour runs (DialogueBox.reset sets it, clearSprites clears it). */
	static boolean frozen;
	static int frozenTimer;
	/** Game counts it down each frame unless a visible, active kind 1 or 27 holds it. */
	static int lockTimer;
	/** 0, or 2 once the player has been spotted. */
	static int alertLevel;
	/** True on frames where the hint arrow shows frame 12 or 13. */
	static boolean pointerHighlighted;
	/** Cell offsets of tiles[0-12]: left, up, right, down, the four corners, the entity's own cell,
	 * then up, left, right and down again for probeNeighbors. */
	private static final int[] PROBE_X = { -1, 0, 1, 0, -1, 1, -1, 1, 0, 0, -1, 1, 0 };
	private static final int[] PROBE_Y = { 0, -1, 0, 1, -1, -1, 1, 1, 0, -1, 0, 0, 1 };

	/** Type (0 player, 1 enemy, 2 projectile, 7 item, 8 companion or trigger, ...); save id, -1 none. */
	int type, id = -1;
	/** State machine state, and the state to return to after an interruption. */
	int state, savedState;
	/** 0x1 facing left, 0x4 updated even off-screen, 0x8 always drawn, 0x10 hidden, 0x20 not
	 * updated, 0x8000 removed. */
	int flags;
	/** Parameters: the record's values from index 4 on, over the type's typeTable row. [0] subtype,
	 * [1] max health, [2] health. */
	int[] stats;
	int posX, posY, velX, velY;
	/** Extra displacement (push, knock-back) applied with the velocity. */
	int pushX, pushY;
	/** Position in px in the play view, which starts 35 px below the top of the screen. */
	int screenX, screenY;
	/** Collision height (12800 = 50 px standing); draw layer, lower first, then lower y. */
	int height = 5120, layer = 20;
	/** Speed of a ridden entity (Player hides it with its rope speed). */
	int moveSpeed;
	/** Boxes 0-3 of updateBox: hit area, collision body, weapon point (all 0 = none), bounds. */
	int[] area = new int[4], body = new int[4], weaponBox = new int[4], bounds = new int[4];
	/** Collision codes around the entity, see PROBE_X; [8] is the cell under posX, posY. */
	int[] tiles = new int[13];
	/** Main animation and extra ones drawn over it. */
	Animator sprite, overlaySprite, extraSprite, flashSprite, effect;
	/** Second argument of the last setAnimation; it is saved with the animation. */
	int variant;
	/** What it stands on or rides, what it carries, what is attached to it. */
	Entity platform, heldObject, attached;
	/** Script of a type 8 trigger; a script stepped by update until it is no longer active. */
	Cutscene cutscene, tween;
	Anchor anchor;
	private boolean active = true;
	private int anim = -1, ticks;

	/** Grapple point the player is pulled to in state 61. */
	static final class Anchor {
		int x, y;

		void detach() {
			// issue 7 fills the release of the grapple point
		}
	}

	Entity() {
	}

	/**
	 * Builds the object of a level record {type, id, x px, y px, values...}: a Player for type 0,
	 * a Companion for type 8 whose stats[0] is 0, else an Entity. It is added to Game's list.
	 */
	static Entity create(int kind, short[] def) {
		int[] row = typeTable != null && kind >= 0 && kind < typeTable.length ? typeTable[kind] : null;
		int[] s = new int[Math.max(36, Math.max(row == null ? 0 : row.length, def.length - 4))];
		if (row != null)
			System.arraycopy(row, 0, s, 0, row.length);
		for (int i = 4; i < def.length; i++)
			s[i - 4] = def[i];
		Entity e = kind == 0 ? new Player() : kind == 8 && s[0] == 0 ? new Companion() : new Entity();
		e.type = kind;
		e.stats = s;
		e.id = def.length > 1 ? def[1] : -1;
		if (def.length > 3) {
			e.posX = def[2] << 8;
			e.posY = def[3] << 8;
		}
		if (e.id == -1)
			spawnCounter++;
		Sprite sheet = sheetFor(kind, s[0]);
		if (sheet != null || kind == 0)
			e.sprite = new Animator(sheet, 0, 0);
		e.setAnimation(0, -1);
		e.updateScreenPos();
		Game.addSprite(e);
		return e;
	}

	/** The level's sheet for a type: typeToSlot, or the subtype's slot for types 4 and 19. */
	private static Sprite sheetFor(int kind, int sub) {
		int slot = kind >= 0 && kind < Game.typeToSlot.length ? Game.typeToSlot[kind] : -1;
		if (kind == 4 && sub >= 0 && sub < Game.subtypeToSlot.length)
			slot = Game.subtypeToSlot[sub];
		else if (kind == 19 && sub >= 0 && sub < Game.bonusToSlot.length)
			slot = Game.bonusToSlot[sub];
		return slot >= 0 && Game.spriteSlots != null ? Game.spriteSlots[slot] : null;
	}

	/** Marks it removed: Game drops and releases it when it next compacts its list. */
	void remove() {
		flags |= 0x8000;
		Game.spritesDirty = true;
	}

	/** Called when Game drops it from its list. */
	void release() {
		if (cutscene != null)
			cutscene.release();
		cutscene = null;
	}

	boolean isActive() {
		return active;
	}

	boolean isAlive() {
		return active && (flags & 0x8000) == 0;
	}

	void deactivate() {
		active = false;
	}

	static boolean isDead(Entity e) {
		return e == null || !e.isAlive();
	}

	/** One frame: the animations advance, then the type's behaviour runs unless the world is frozen. */
	void update(boolean inputBlocked) {
		preUpdate();
		int ms = Engine.frameTime;
		if (sprite != null)
			sprite.update(ms);
		if (overlaySprite != null)
			overlaySprite.update(ms);
		if (extraSprite != null)
			extraSprite.update(ms);
		if (flashSprite != null)
			flashSprite.update(ms);
		if (effect != null)
			effect.update(ms);
		if (frozen || !active)
			return;
		// issue 7 fills the behaviour of each type (AI, physics, damage)
		postUpdate();
	}

	void preUpdate() {
		ticks++;
	}

	void postUpdate() {
		updateScreenPos();
	}

	/** Refreshes the hit area and the collision body. */
	void refresh() {
		updateBox(0);
		updateBox(1);
	}

	/** Collisions with other entities, run after the boxes are refreshed. */
	void updateCollision() {
		// issue 7 fills entity against entity collision (platforms, pushes)
	}

	/** Finishes a projectile after Game wrote its hit sizes into stats[8-12, 18]. */
	void initialize() {
		// issue 7 fills the set-up of spawned kind 2 objects
		updateBox(0);
	}

	/** Draws the animations at the position; facing left mirrors the main one. */
	void draw(Graphics g) {
		updateScreenPos();
		if (sprite != null) {
			sprite.flags = sprite.flags & ~1 | flags & 1;
			sprite.setPosition(screenX, screenY + 35);
			sprite.draw();
		}
		if (overlaySprite != null)
			overlaySprite.draw();
		if (extraSprite != null)
			extraSprite.draw();
		if (flashSprite != null)
			flashSprite.draw();
		if (effect != null)
			effect.draw();
	}

	void updateScreenPos() {
		screenX = Game.tileToScreenX(posX);
		screenY = Game.tileToScreenY(posY);
	}

	void applyVelocity(int extraX, int extraY, int stepX, int stepY) {
		posX += stepX + extraX;
		posY += stepY + extraY;
	}

	/** Moves up to |step| on each axis toward x, y; true once there. */
	boolean pullTowards(int x, int y, int step) {
		if (step < 0)
			step = -step;
		posX += Math.max(-step, Math.min(step, x - posX));
		posY += Math.max(-step, Math.min(step, y - posY));
		return posX == x && posY == y;
	}

	/**
	 * Recomputes box i (0 area, 1 body, 2 weaponBox, 3 bounds): 20 px wide and height tall,
	 * standing on the position. The weapon point stays 0 (none).
	 */
	void updateBox(int i) {
		// issue 6 fills the boxes and the weapon point from the animation frame
		int[] b = i == 0 ? area : i == 1 ? body : i == 2 ? weaponBox : bounds;
		if (i == 2) {
			b[0] = b[1] = b[2] = b[3] = 0;
			return;
		}
		b[0] = posX - 2560;
		b[1] = posY - height;
		b[2] = posX + 2560;
		b[3] = posY;
	}

	/** Debug view: the box of a kind 1 comes from stats[5-8]. */
	boolean usesParamBox() {
		return false;
	}

	/** Fills tiles[0-8] from the collision grid and returns tiles[8], the cell under the entity. */
	int probeTiles() {
		probe(0, 9);
		return tiles[8];
	}

	/** Fills tiles[9-12]: the cells up, left, right and down of the entity's cell. */
	void probeNeighbors() {
		probe(9, 13);
	}

	private void probe(int from, int to) {
		int cx = (posX >> 8) / 20, cy = (posY >> 8) / 20;
		for (int i = from; i < to; i++)
			tiles[i] = Game.tileAt(cx + PROBE_X[i], cy + PROBE_Y[i]);
	}

	/** Codes 0 (void), 2 (wall), 3 (low wall) and 4-7 (climb grid) are no ground. */
	static boolean isFloor(int tile) {
		return tile == 1 || tile >= 8;
	}

	/** The cell at a fixed point position is ground. */
	static boolean isFreeAt(int x, int y) {
		return isFloor(Game.tileAtPixel(x >> 8, y >> 8));
	}

	boolean isOnClimbable() {
		return tiles[8] >= 4 && tiles[8] <= 7;
	}

	/** Starts animation anim; loops is -1 (forever) or a count, or a saved time on restore. */
	void setAnimation(int anim, int loops) {
		this.anim = anim;
		variant = loops;
		ticks = 0;
		if (sprite != null)
			sprite.play(anim, loops);
	}

	int getAnimation() {
		return sprite != null ? sprite.animation : anim;
	}

	int getFrame() {
		return sprite != null ? sprite.frame : 0;
	}

	/** Frames of the current animation, at least 1. */
	int getFrameCount() {
		return sprite != null ? Math.max(1, sprite.frameCount()) : 1;
	}

	/** Updates since the current animation was set. */
	int getTick() {
		return ticks;
	}

	void playSprite(int anim, int loops) {
		// issue 7 fills the marker animation shown on a locked-on target
	}

	boolean isFacingLeft() {
		return (flags & 1) != 0;
	}

	void setFacing(boolean left) {
		flags = left ? flags | 1 : flags & ~1;
	}

	/** Tutorial hint id applies at x, y. */
	boolean checkHint(int id, int x, int y) {
		// issue 7 fills the tutorial hints
		return false;
	}

	void showHint() {
		// issue 7 fills the tutorial hints
	}

	void hideHint() {
		// issue 7 fills the tutorial hints
	}

	// Hooks the player calls on other entities; issue 7 fills them per type.

	void spawnProjectile(int kind, int x, int y) {
	}

	boolean canSee(Entity e) {
		return true;
	}

	void collide(Entity e) {
	}

	void applyHit(int zone) {
	}

	void knockDown() {
	}

	void stun() {
	}

	void releaseGrab() {
	}

	void setAim(Entity holder, int angle) {
	}

	boolean isDowned() {
		return false;
	}

	boolean isShielded() {
		return false;
	}

	boolean isExposed() {
		return false;
	}

	boolean isProtected() {
		return false;
	}

	boolean isHeavy() {
		return false;
	}

	// Per-type tables; issue 7 fills them.

	static int damageFor(int hazard) {
		return 0;
	}

	/** Animation a carried object shows: its animation without the +7 of the active state. */
	static int carryAnimation(int anim) {
		return anim >= 7 ? anim - 7 : anim;
	}

	static boolean isHidden(Entity e) {
		return false;
	}

	static boolean isExempt(Entity e) {
		return false;
	}

	static boolean isAttackState(int state) {
		return false;
	}

	static boolean isAlertState(int state) {
		return false;
	}

	/** A type 0-99 whose saved animation is not re-applied on restore. */
	static boolean isSpecialKind(int kind) {
		return false;
	}

	// Other names callers use for setAnimation and updateBox.
	void setAction(int anim, int loops) { setAnimation(anim, loops); }
	void computeBox(int i) { updateBox(i); }
	void updateBounds(int i) { updateBox(i); }
}
