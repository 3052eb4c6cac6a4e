import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The world of level 0, played with keys on the real MIDlet: its narration and cutscene, the
 * companion's hint, an enemy shot down, the "Golden" cheat, the player killed by the enemies and
 * retried from the checkpoint, and the goal that wins the level and unlocks the next one. Each test goes on where
 * the one before left the game. The player is moved with the "Fast Move" cheat (# 1 3 7 9, then
 * * on and off; the cheat menu stays open).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.toMainMenu();
		MenuTest.select(299);
		CheatTest.play();
	}

	/** Waits up to ms for a condition of the running game. */
	interface Check {
		boolean holds();
	}

	static boolean waitFor(Check c, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
			if (c.holds())
				return true;
		return c.holds();
	}

	/** The player's x (or y) in px. */
	static int at(boolean vertical) {
		return (vertical ? Game.player.posY : Game.player.posX) >> 8;
	}

	/**
	 * Fast Move (20 px a frame) along one axis until the player's x (or y) is within a step of to,
	 * or a script has started: the key is held while far, then let go as soon as he has moved.
	 */
	static void fastMove(boolean vertical, int to) throws Exception {
		for (int i = 0; i < 60 && Game.currentCutscene == null && Math.abs(at(vertical) - to) >= 20; i++) {
			int from = at(vertical);
			int key = vertical ? (to > from ? Emulator.DOWN : Emulator.UP) : to > from ? Emulator.RIGHT : Emulator.LEFT;
			GloftSAN2.engine.keyPressed(key);
			for (int t = 0; t < 2500 && (at(vertical) == from || Math.abs(at(vertical) - to) >= 60) && Game.currentCutscene == null; t++)
				Thread.sleep(2);
			GloftSAN2.engine.keyReleased(key);
			Thread.sleep(120);
		}
	}

	/** Fast Move to the trigger at x, y px, which fires within its radius. */
	static void fastMoveTo(int x, int y) throws Exception {
		if (!Game.cheatOpen)
			CheatTest.type("#1379");
		Emulator.press('*');
		assertTrue(Game.fastMoveCheat);
		fastMove(false, x);
		fastMove(true, y);
		Emulator.press('*');
		assertFalse(Game.fastMoveCheat);
	}

	@Test
	public void a_narrationAndCutsceneDialoguePageWithFive() throws Exception {
		// the narration (trigger n, script 1): full-screen pages of dialogue lines 10 and 11
		assertTrue(waitFor(new Check() {
			public boolean holds() {
				return Game.dialogIndex == 10;
			}
		}, 3000));
		assertNotNull(Game.currentCutscene);
		Emulator.press('5');
		assertEquals(11, Game.dialogIndex);
		Emulator.press('5');
		// then the cutscene (trigger a, script 2): dialogue lines 0 to 2 in the bar, one per 5
		assertTrue(waitFor(new Check() {
			public boolean holds() {
				return Game.dialog != null;
			}
		}, 5000));
		assertNotNull(Game.currentCutscene);
		assertTrue(Entity.frozen);
		assertTrue(Emulator.colours() > 4);
		Emulator.press('5');
		Emulator.press('5');
		assertNotNull("three lines, three pages", Game.dialog);
		Emulator.press('5');
		assertTrue(waitFor(new Check() {
			public boolean holds() {
				return Game.currentCutscene == null;
			}
		}, 3000));
		assertNull(Game.dialog);
		assertFalse(Entity.frozen);
	}

	@Test
	public void b_companionGivesItsHintOnTheRightSoftKey() throws Exception {
		assertNotNull(Game.companion);
		assertTrue(Game.companion.hintShown);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertNotNull(Game.dialog);
		assertFalse(Game.companion.hintShown);
		Emulator.press('5');
		assertTrue(waitFor(new Check() {
			public boolean holds() {
				return Game.dialog == null;
			}
		}, 2000));
		assertFalse(Entity.frozen);
	}

	@Test
	public void c_theNearestEnemyIsMarkedAndShotDown() throws Exception {
		assertTrue(waitFor(new Check() {
			public boolean holds() {
				return Game.player.target != null && Game.player.target.type == 1;
			}
		}, 3000));
		final Entity enemy = Game.player.target;
		assertTrue("the hint arrow marks it", waitFor(new Check() {
			public boolean holds() {
				return Game.player.focusId == enemy.id;
			}
		}, 1000));
		for (int i = 0; i < 30 && enemy.isAlive(); i++)
			Emulator.press('5');
		assertFalse(enemy.isAlive());
		assertEquals(0, enemy.stats[9]);
		assertTrue(Game.levelStats[1] >= 1);
		assertEquals(2, Entity.alertLevel);
	}

	@Test
	public void d_shotsTakeNothingWithGoldenElseKillThePlayerAndRetryStartsAtTheCheckpoint() throws Exception {
		// trigger b at 250, 230: checkpoint, then the guard's shout in a bubble
		fastMoveTo(250, 230);
		assertTrue(waitFor(new Check() {
			public boolean holds() {
				return Game.currentCutscene == null && Game.dialog == null;
			}
		}, 5000));
		final int x = Game.player.posX >> 8, y = Game.player.posY >> 8;
		assertTrue(Engine.readShort(Game.levelBytes, 4) > 0);
		// "Golden" (cheat 4): the guards' shots take no health.
		CheatTest.cheat('4');
		int shots = Entity.spawnCounter;
		for (int i = 0; i < 400 && Entity.spawnCounter < shots + 3; i++)
			Thread.sleep(20);
		assertTrue("shots " + (Entity.spawnCounter - shots), Entity.spawnCounter >= shots + 3);
		Thread.sleep(1000);
		assertEquals(Game.player.stats[1], Game.player.stats[2]);
		// Golden off: each shot takes some health and shakes the view for a few frames, until the
		// player dies.
		CheatTest.cheat('4');
		int hits = 0;
		for (int health = Game.player.stats[2], t = 0; Game.player.state != 19 && t < 12000; t++, Thread.sleep(5)) {
			if (Game.player.stats[2] < health) {
				hits++;
				assertTrue("hit " + hits + " shakes the view", waitFor(new Check() {
					public boolean holds() {
						return Game.shakeX != 0;
					}
				}, 500));
				assertTrue("the shake of hit " + hits + " ends", waitFor(new Check() {
					public boolean holds() {
						return Game.shakeX == 0 || Game.player.state == 19;
					}
				}, 1000));
			}
			health = Game.player.stats[2];
		}
		assertEquals(19, Game.player.state);
		assertTrue("hits " + hits, hits >= 5);
		assertTrue(Emulator.waitForState(20, 5000));
		Emulator.press('5');
		assertTrue(Emulator.waitForState(17, 3000));
		assertEquals(x, Game.player.posX >> 8);
		assertEquals(y, Game.player.posY >> 8);
		assertEquals(100, Game.player.stats[2]);
		assertEquals(1, Game.levelStats[2]);
	}

	/** The entity of type at x, y px. */
	static Entity at(int type, int x, int y) {
		for (int i = 0; i < Game.entityCount; i++)
			if (Game.entities[i].type == type && Game.entities[i].posX >> 8 == x && Game.entities[i].posY >> 8 == y)
				return Game.entities[i];
		return null;
	}

	@Test
	public void e_theGoalWinsTheLevelAndTheNextIsUnlockedAndSaved() throws Exception {
		// the first aid box at 130, 230 is picked up on the way
		final Entity box = at(7, 130, 230);
		Game.player.stats[2] = 50;
		fastMoveTo(130, 230);
		assertTrue(waitFor(new Check() {
			public boolean holds() {
				return (box.flags & 0x8000) != 0;
			}
		}, 2000));
		assertTrue("30 health back, less any shot since", Game.player.stats[2] > 50);
		// trigger x at 350, 290: two lines, then the level is won
		fastMoveTo(350, 290);
		assertTrue(waitFor(new Check() {
			public boolean holds() {
				return Game.dialog != null;
			}
		}, 3000));
		Emulator.press('5');
		Emulator.press('5');
		assertTrue(Emulator.waitForState(19, 3000));
		assertTrue(Emulator.waitForState(21, 8000));
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue(Emulator.waitForState(4, 3000));
		CheatTest.play();
		assertEquals(1, Game.currentLevel);
		assertTrue(Game.levelUnlocked[1]);
		byte[] saved = Engine.loadRecord("MC2");
		assertEquals(1, Engine.readShort(saved, 4));
		assertEquals(1, Engine.readShort(saved, 6));
	}
}
