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
	/** Story chapter reached: the level played (set with the player); the HUD and dialogue read it. */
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
	/** Half the size of the body box (box 1) in px. */
	static final int BODY = 6;
	/** Cell offsets by tiles index; probeNeighbors uses 9-12: up, left, right and down. */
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
	/** Speed of a ridden entity (Player keeps its rope speed apart, in reelSpeed). */
	int moveSpeed;
	/** Boxes 0-3 of updateBox: hit area, collision body, weapon point (all 0 = none), bounds. */
	int[] area = new int[4], body = new int[4], weaponBox = new int[4], bounds = new int[4];
	/** Collision codes around the entity (probeTiles, probeNeighbors); [8] is the cell under posX, posY. */
	int[] tiles = new int[13];
	/** Main animation and extra ones drawn over it. */
	Animator sprite, overlaySprite, extraSprite, flashSprite, effect;
	/** Second argument of the last setAnimation; it is saved with the animation. */
	int animLoops;
	/** What it stands on or rides, what it carries, what is attached to it. */
	Entity platform, heldObject, attached;
	/** Script of a type 8 trigger; a script stepped by update until it is no longer active. */
	Cutscene cutscene, steppedScript;
	Anchor anchor;
	private boolean active = true;
	private int anim = -1, ticks;

	/** Grapple point the player is pulled to in state 61. */
	static final class Anchor {
		int x, y;

		/** Lets go of the point; it holds nothing, so nothing is left to free. */
		void detach() {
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
		if (kind == 2) {
			// A projectile keeps its kind and its start: {kind, x, y, dx, dy, speed, variant, lane}.
			for (int i = def.length - 1; i >= 4; i--)
				s[i - 1] = def[i];
			s[0] = def[0];
			s[1] = def[2];
			s[2] = def[3];
		}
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
		e.setUp();
		e.updateScreenPos();
		Game.addSprite(e);
		return e;
	}

	/** The level's sheet for a type: typeToSlot, or the subtype's slot for types 4 and 19; items
	 * (7) use slot 7, the always loaded score sheet; script triggers (8, stats[0] not 0) have none. */
	private static Sprite sheetFor(int kind, int sub) {
		int slot = kind >= 0 && kind < Game.typeToSlot.length ? Game.typeToSlot[kind] : -1;
		if (kind == 4 && sub >= 0 && sub < Game.subtypeToSlot.length)
			slot = Game.subtypeToSlot[sub];
		else if (kind == 19 && sub >= 0 && sub < Game.bonusToSlot.length)
			slot = Game.bonusToSlot[sub];
		else if (kind == 7)
			slot = 7;
		else if (kind == 8 && sub != 0)
			return null;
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

	/** Logic active. The player is held while a blocking script runs: Game then passes
	 * inputBlocked to update, which stops an inactive one. */
	boolean isActive() {
		return active && (this != Game.player || Game.currentCutscene == null || Game.currentCutscene.nonBlocking);
	}

	/** A dead enemy (type 1, state 31) is no longer alive; Game then deactivates it. */
	boolean isAlive() {
		return active && (flags & 0x8000) == 0 && !(type == 1 && state == 31);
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
		act();
		postUpdate();
	}

	void preUpdate() {
		ticks++;
	}

	/** Ends an update: the velocity and the push move the position (Player's move and moveAxis
	 * only check them against the tiles and leave the position where it was), then the screen
	 * position follows. */
	void postUpdate() {
		posX += velX + pushX;
		posY += velY + pushY;
		updateScreenPos();
	}

	/** Refreshes the hit area and the collision body. */
	void refresh() {
		updateBox(0);
		updateBox(1);
	}

	/** Collisions with other entities, run after the boxes are refreshed. The player and the
	 * companion pass through the others, so there is nothing to resolve. */
	void updateCollision() {
	}

	/** Finishes a projectile after Game wrote its hit sizes into stats[8-12, 18]: its area. (Its
	 * hits are tested along its path, see act.) */
	void initialize() {
		updateBox(0);
	}

	/** Draws the animations at the position; facing left mirrors the main one. Only living
	 * entities and projectiles are drawn. */
	void draw(Graphics g) {
		if (!isAlive() && type != 2)
			return;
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
		if (effect != null) {
			if (type == 2)
				effect.setPosition(screenX, screenY + 35);
			effect.draw();
		}
	}

	void updateScreenPos() {
		screenX = Game.worldToScreenX(posX);
		screenY = Game.worldToScreenY(posY);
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
	 * Recomputes box i. 0 area (hit area): 20 px wide and height tall, standing on the position.
	 * 1 body: the footprint that walls stop, BODY px each way around the position (smaller than a
	 * cell, so the entity fits a one-cell corridor). 2 weaponBox: the current frame's weapon point
	 * (Sprite.points) as a point box, all 0 when the frame has none. 3 bounds: the box of the
	 * current frame's parts (mirrored when facing left), or the area without a frame.
	 */
	void updateBox(int i) {
		int[] b = i == 0 ? area : i == 1 ? body : i == 2 ? weaponBox : bounds;
		Sprite sheet = sprite != null ? sprite.sprite : null;
		int frame = sprite != null ? sprite.getFrame() : -1;
		boolean left = (flags & 1) != 0;
		if (i == 1) {
			b[0] = posX - (BODY << 8);
			b[1] = posY - (BODY << 8);
			b[2] = posX + (BODY << 8);
			b[3] = posY + (BODY << 8);
			return;
		}
		if (i == 2) {
			b[0] = b[1] = b[2] = b[3] = 0;
			if (sheet != null && sheet.points != null && frame >= 0 && frame < sheet.points.length / 2 && sheet.points[2 * frame] != Short.MIN_VALUE) {
				b[0] = b[2] = posX + ((left ? -sheet.points[2 * frame] : sheet.points[2 * frame]) << 8);
				b[1] = b[3] = posY + (sheet.points[2 * frame + 1] << 8);
			}
			return;
		}
		if (i == 3 && sheet != null && frame >= 0 && frame < sheet.frames.length && sheet.frames[frame].length > 0) {
			short[] parts = sheet.frames[frame];
			int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
			for (int p = 0; p < parts.length; p += 3) {
				int m = parts[p] * 5;
				if (m < 0 || m + 4 >= sheet.modules.length)
					continue;
				x0 = Math.min(x0, parts[p + 1]);
				y0 = Math.min(y0, parts[p + 2]);
				x1 = Math.max(x1, parts[p + 1] + sheet.modules[m + 3]);
				y1 = Math.max(y1, parts[p + 2] + sheet.modules[m + 4]);
			}
			if (x0 <= x1) {
				b[0] = posX + ((left ? -x1 : x0) << 8);
				b[1] = posY + (y0 << 8);
				b[2] = posX + ((left ? -x0 : x1) << 8);
				b[3] = posY + (y1 << 8);
				return;
			}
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

	/**
	 * Fills tiles[0-8] from the collision grid and returns tiles[8], the cell under the position.
	 * tiles[0-7] are read where the body would be after this update's step (velX + pushX, velY +
	 * pushY), or 1 px past its side when it does not move that way: 0 left and 2 right (the worse
	 * of the body's top and bottom row), 1 up and 3 down at the body's middle, 4 and 5 at its left
	 * and right edge above, 6 and 7 below. The side ones are read at the current height, the upper
	 * and lower ones after the horizontal step, so a diagonal step is checked where it ends.
	 * Outside the level reads 2 (wall).
	 */
	int probeTiles() {
		int x = posX >> 8, y = posY >> 8;
		int dx = pixels(velX + pushX), dy = pixels(velY + pushY);
		int l = x - BODY, r = x + BODY - 1, t = y - BODY, btm = y + BODY - 1;
		int sideL = l + Math.min(dx, -1), sideR = r + Math.max(dx, 1);
		int up = t + Math.min(dy, -1), down = btm + Math.max(dy, 1);
		tiles[0] = worse(Game.tileAtPixel(sideL, t), Game.tileAtPixel(sideL, btm));
		tiles[2] = worse(Game.tileAtPixel(sideR, t), Game.tileAtPixel(sideR, btm));
		tiles[1] = Game.tileAtPixel(x + dx, up);
		tiles[3] = Game.tileAtPixel(x + dx, down);
		tiles[4] = Game.tileAtPixel(l + dx, up);
		tiles[5] = Game.tileAtPixel(r + dx, up);
		tiles[6] = Game.tileAtPixel(l + dx, down);
		tiles[7] = Game.tileAtPixel(r + dx, down);
		tiles[8] = Game.tileAtPixel(x, y);
		return tiles[8];
	}

	/** Fills tiles[9-12]: the cells up, left, right and down of the entity's cell. */
	void probeNeighbors() {
		int cx = (posX >> 8) / 20, cy = (posY >> 8) / 20;
		for (int i = 9; i < 13; i++)
			tiles[i] = Game.tileAt(cx + PROBE_X[i], cy + PROBE_Y[i]);
	}

	/** A fixed point step in whole px, rounded away from 0. */
	private static int pixels(int v) {
		return v >= 0 ? (v + 255) >> 8 : -((-v + 255) >> 8);
	}

	/** Of two codes, one that stops movement (0, 2, 3) if there is one. */
	private static int worse(int a, int b) {
		return b == 0 || b == 2 || b == 3 ? b : a;
	}

	/** Ground is every code but 0 (void), 2 (wall) and 3 (low wall): the climb grid (4-7) too,
	 * since Player's climbing states move only while isFloor(tiles[8]) holds. */
	static boolean isFloor(int tile) {
		return tile != 0 && tile != 2 && tile != 3;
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
		animLoops = loops;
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

	/** Plays anim on its own sprite (the player marks a locked-on target with it). */
	void playSprite(int anim, int loops) {
		if (sprite != null)
			sprite.play(anim, loops);
	}

	boolean isFacingLeft() {
		return (flags & 1) != 0;
	}

	void setFacing(boolean left) {
		flags = left ? flags | 1 : flags & ~1;
	}

	/**
	 * Tutorial hint id applies (x, y unused): the companion is there to give it and the hint was not met
	 * before in this level. It is then remembered as the one showHint gives.
	 */
	boolean checkHint(int id, int x, int y) {
		if (Game.companion == null || !Companion.enabled || id < 0 || id >= hintsSeen.length || hintsSeen[id])
			return false;
		hintsSeen[id] = true;
		return true;
	}

	/** The companion gets its next hint line (the advisor portrait shows). */
	void showHint() {
		if (Game.companion != null && Game.companion != this)
			Game.companion.giveHint(-1);
	}

	void hideHint() {
		if (Game.companion != null && Game.companion != this)
			Game.companion.hideHint();
	}

	// Hooks the player calls on other entities.

	/** A projectile of kind from this entity's middle toward x, y (fixed point). */
	void spawnProjectile(int kind, int x, int y) {
		int fromY = posY - (height >> 1);
		Game.launchProjectile(kind, Engine.atan2(x - posX, y - fromY), posX, fromY, 0, 8, 8, 0);
	}

	/** e is on the side it faces (or level with it). */
	boolean canSee(Entity e) {
		return e != null && (isFacingLeft() ? e.posX <= posX + 2560 : e.posX >= posX - 2560);
	}

	void collide(Entity e) {
	}

	/** A free-aim shot hit zone 0 (head: down at once), 1 (body) or 2 (legs: knocked down). */
	void applyHit(int zone) {
		if (type == 1)
			hurt(zone == 0 ? stats[9] : zone == 1 ? 20 : 10, zone == 2);
	}

	/** Struck or run into: an enemy falls and lies still for a while (state 24). */
	void knockDown() {
		if (type == 1 && !isDowned())
			state = 24;
	}

	/** Grabbed: an enemy stands dazed for a while (state 25). */
	void stun() {
		if (type == 1 && !isDowned())
			state = 25;
	}

	/** The player broke free of its grab: it staggers (state 9). */
	void releaseGrab() {
		if (type == 1 && !isDowned())
			state = 9;
	}

	void setAim(Entity holder, int angle) {
	}

	/** Taken down, knocked down, dying or dead. */
	boolean isDowned() {
		return type == 1 && (state == 21 || state == 24 || state >= 30);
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

	// Per-type tables.

	/** Health a hazard projectile of kind takes from the player (kinds 1, 5, 8, 9, 10, 12). */
	static int damageFor(int hazard) {
		switch (hazard) {
		case 1: case 12: return 10;
		case 8: return 15;
		case 5: return 20;
		case 9: return 25;
		case 10: return 30;
		default: return 0;
		}
	}

	/** Animation a carried object shows: its animation without the +7 of the active state. */
	static int carryAnimation(int anim) {
		return anim >= 7 ? anim - 7 : anim;
	}

	/** Hidden from the player's targeting: flag 0x10, or no longer alive. */
	static boolean isHidden(Entity e) {
		return (e.flags & 0x10) != 0 || !e.isAlive();
	}

	static boolean isExempt(Entity e) {
		return false;
	}

	/** An enemy state of closing in and shooting (2, 3). */
	static boolean isAttackState(int state) {
		return state == 2 || state == 3;
	}

	/** An enemy state of having just spotted the player (1). */
	static boolean isAlertState(int state) {
		return state == 1;
	}

	/** A type 0-99 whose saved animation is not re-applied on restore. */
	static boolean isSpecialKind(int kind) {
		return false;
	}

	// ---- Behaviour per type

	/** Tutorial hint ids already met in this level (checkHint). */
	private static final boolean[] hintsSeen = new boolean[128];
	/** Updates in the current state, and the state the animation was last set for. */
	private int timer, shownState = -1;

	/**
	 * Set-up per type once the stats are in: an enemy stands 36 px tall (its health is stats[9],
	 * stats[11] 100 lets the player take it down), a projectile flies low, and a new player starts
	 * the level's chapter, alert and hints afresh.
	 */
	private void setUp() {
		if (type == 0) {
			chapter = Game.currentLevel;
			alertLevel = 0;
			for (int i = 0; i < hintsSeen.length; i++)
				hintsSeen[i] = false;
		} else if (type == 1)
			height = 9216;
		else if (type == 2)
			height = 2560;
	}

	/** The behaviour of its type, run by update unless the world is frozen. */
	void act() {
		Player p = Game.player;
		if (p != null && p.target == this)
			p.focusId = id;
		switch (type) {
		case 1:
			updateEnemy(p);
			break;
		case 2:
			updateShot();
			break;
		case 7:
			if (p != null && p.stats[2] > 0 && Game.distanceBetween(this, p) <= 20)
				pickUp(p);
			break;
		case 8:
			updateTrigger(p);
			break;
		}
	}

	/**
	 * Enemy (type 1). 0 guards until it sees the player (in front within 160 px, or within 48 px,
	 * or within 160 px once the alert is up), 1 has spotted him and raises the alert, 2 closes in
	 * to 80 px and shoots every 30 updates; subtype 2 instead closes in and, 30 updates on, grabs
	 * the player within 24 px, holding him in 26. 9 staggers, 21 is taken down by the player, 24 lies
	 * knocked down and 25 stands stunned for 40 updates; 30 dies and 31 is dead. The animation is
	 * the state's number.
	 */
	private void updateEnemy(Player p) {
		if (state != shownState) {
			shownState = state;
			timer = 0;
			setAnimation(state, state >= 30 ? 1 : -1);
		}
		timer++;
		velX = velY = 0;
		boolean hunting = p != null && p.stats[2] > 0;
		switch (state) {
		case 0:
			if (hunting) {
				int d = Game.distanceBetween(this, p);
				if (d <= 48 || d <= 160 && (canSee(p) || alertLevel != 0))
					state = 1;
			}
			break;
		case 1:
			alertLevel = 2;
			face(p);
			if (timer >= 10)
				state = 2;
			break;
		case 2:
			face(p);
			if (!hunting)
				break;
			// Subtype 2 grabs: it closes in and seizes a walking player (Player states 31, 32).
			boolean grabs = stats[0] == 2;
			if (Game.distanceBetween(this, p) > (grabs ? 16 : 80)) {
				velX = step(p.posX - posX);
				velY = step(p.posY - posY);
				if (!isFreeAt(posX + velX + (velX > 0 ? 2048 : velX < 0 ? -2048 : 0), posY))
					velX = 0;
				if (!isFreeAt(posX, posY + velY + (velY > 0 ? 1024 : 0)))
					velY = 0;
			}
			if (grabs) {
				if (timer >= 30 && Game.distanceBetween(this, p) <= 24 && (p.state == 1 || p.state == 2)) {
					state = 26;
					p.target = this;
					p.setState(31);
				}
			} else if (timer >= 30 && Game.distanceBetween(this, p) <= 160) {
				timer = 0;
				spawnProjectile(1, p.posX, p.posY - (p.height >> 1));
			}
			break;
		case 9:
			if (timer >= 6)
				state = 2;
			break;
		case 21:
			if (timer >= 20 && (p == null || p.state != 20))
				hurt(stats[9], false);
			break;
		case 26:
			// Holds the player until he breaks free (releaseGrab) or dies.
			if (p == null || p.state != 31 && p.state != 32)
				state = 2;
			break;
		case 24:
		case 25:
			if (timer >= 40)
				state = 2;
			break;
		case 30:
			if (timer >= 10)
				state = 31;
			break;
		}
	}

	private void face(Entity e) {
		if (e != null && e.posX != posX)
			setFacing(e.posX < posX);
	}

	/** 2 px toward a difference, or none when closer. */
	private static int step(int d) {
		return d > 512 ? 512 : d < -512 ? -512 : 0;
	}

	/** Takes health from an enemy: it staggers, or falls with knock, and dies at none. */
	private void hurt(int damage, boolean knock) {
		if (type != 1 || state >= 30)
			return;
		alertLevel = 2;
		stats[9] -= damage;
		if (stats[9] <= 0) {
			stats[9] = 0;
			state = 30;
			Game.levelStats[1]++;
			Game.showBonus(1, 0, 0);
		} else if (knock)
			state = 24;
		else if (state != 21 && state != 24)
			state = 9;
	}

	/**
	 * Projectile (type 2): moves stats[3], stats[4] (a 32 px direction) times stats[5] / 128 each
	 * update, its start of this update kept in stats[1], stats[2] for Game.spriteHitsRect. Kinds 1,
	 * 5, 8, 9, 10 and 12 hurt the player (Player.checkHazards, which sets state 2 on a hit); the
	 * others, the player's, hit the first enemy on their way: a strike (17, 36) knocks it down. A
	 * wall, state 2 or its range (16 updates for a strike, the player's melee reach of 160 px; 40
	 * else) ends it.
	 */
	private void updateShot() {
		boolean strike = stats[0] == 17 || stats[0] == 36;
		if (state == 2 || timer++ > (strike ? 16 : 40)) {
			remove();
			return;
		}
		if (effect != null)
			effect.play(stats[0] & 63, -1);
		stats[1] = posX >> 8;
		stats[2] = posY >> 8;
		posX += stats[3] * stats[5] >> 7;
		posY += stats[4] * stats[5] >> 7;
		if (Game.tileAtPixel(posX >> 8, posY >> 8) == 2)
			state = 2;
		int k = stats[0];
		if (k == 1 || k == 5 || k == 8 || k == 9 || k == 10 || k == 12)
			return;
		for (int i = 0; i < Game.entityCount; i++) {
			Entity e = Game.entities[i];
			if (e != null && e.type == 1 && e.isAlive() && e.state < 30 && Game.shotHitsEntity(this, e)) {
				e.hurt(k == 63 ? 30 : k == 11 || k == 36 ? 20 : 10, strike);
				state = 2;
				return;
			}
		}
	}

	/**
	 * Item (type 7) picked up within a cell: stats[0] 0 ammo, 1 health, 4 the weapon of slot
	 * stats[1], others count to the score.
	 */
	private void pickUp(Player p) {
		if (stats[0] == 0 && p.stats[10] >= 0)
			p.stats[10] += 30;
		else if (stats[0] == 1)
			p.stats[2] = Math.min(p.stats[1], p.stats[2] + 30);
		else if (stats[0] == 4) {
			// A weapon (slot stats[1]): a refill when held or stashed, else it is equipped and the
			// one in hand is stashed for the swap; it waits while the player can't switch.
			if (!p.addAmmo(stats[1])) {
				if (!p.canSwitchWeapon())
					return;
				p.selectWeapon(stats[1], 0);
			}
		} else if (stats[0] != 0) {
			Game.levelStats[1]++;
			Game.showBonus(3, 0, 0);
		}
		Game.playSound(21);
		Game.refreshHud();
		remove();
	}

	/**
	 * Script trigger (type 8 with stats[0] not 0): stats[0] 1 fires at once, 2 when the living
	 * player comes within stats[1] px (30 if 0); stats[9] is its script id. Firing makes its
	 * script Game.currentCutscene when no other runs, and removes the trigger, so a checkpoint saved
	 * later does not bring it back.
	 */
	private void updateTrigger(Player p) {
		if (cutscene == null || Game.currentCutscene != null || p == null || p.stats[2] <= 0 || stats[0] == 0)
			return;
		if (stats[0] == 2 && Game.distanceBetween(this, p) > (stats[1] > 0 ? stats[1] : 30))
			return;
		Game.currentCutscene = cutscene;
		cutscene = null;
		remove();
	}

	// Other names callers use for setAnimation and updateBox.
	void setAction(int anim, int loops) { setAnimation(anim, loops); }
	void computeBox(int i) { updateBox(i); }
	void updateBounds(int i) { updateBox(i); }
}
