import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The player's actions, played with keys on the real MIDlet on the levels that hold what each
 * needs: level 0 (guards: melee strike, cycle targets, takedown), level 1 (a climb grid and a
 * vault over a low wall), level 2 (a grapple point), level 3 (more guards in range than the
 * player keeps track of), level 4 (dash, and the air strike the player starts with charges for)
 * and level 5 (a weapon to pick up, and a guard who grabs).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MovesTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.toMainMenu();
		// The debug cheat "unlock level", so the level list offers every level; # closes its menu.
		CheatTest.cheat('7');
		Emulator.press('#');
		assertFalse(Game.cheatOpen);
	}

	/** From the main menu, picks level n on the level map and begins it. */
	static void open(int n) throws Exception {
		MenuTest.select(45);
		assertTrue(Emulator.waitForState(7, 3000));
		if (n >= 4)
			Emulator.press(Emulator.RIGHT);
		Emulator.press('5');
		if (Game.currentLevel >= 4 != n >= 4) {
			// The map stayed on the group last played: back to it, and over to the other.
			Emulator.press(Emulator.RIGHT_SOFT);
			Emulator.press(Emulator.RIGHT);
			Emulator.press('5');
		}
		for (int i = 0; i < 4 && Game.currentLevel != n; i++)
			Emulator.press(Emulator.DOWN);
		assertEquals(n, Game.currentLevel);
		Emulator.press('5');
		assertTrue(Emulator.waitForState(4, 3000));
		LevelTest.begin();
	}

	/** Pause, main menu, yes. */
	static void leave() throws Exception {
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue(Emulator.waitForState(12, 3000));
		MenuTest.select(67);
		Emulator.press(Emulator.LEFT);
		Emulator.press('5');
		assertTrue(Emulator.waitForState(6, 8000));
	}

	/** Holds key until the player's state is state (true) or ms have passed (false). */
	static boolean holdUntilState(int key, int state, int ms) throws Exception {
		LevelTest.skipScripts();
		GloftSAN2.engine.keyPressed(key);
		boolean seen = false;
		for (long end = System.currentTimeMillis() + ms; !seen && System.currentTimeMillis() < end; Thread.sleep(10))
			seen = Game.player.state == state;
		GloftSAN2.engine.keyReleased(key);
		Thread.sleep(150);
		return seen;
	}

	@Test
	public void b_starStrikesAndHashSwitchesTarget() throws Exception {
		open(0);
		Thread.sleep(300);
		int charges = Game.player.stats[11];
		assertTrue(holdUntilState('*', 39, 1000));
		assertEquals(charges - 1, Game.player.stats[11]);
		Thread.sleep(300);
		Entity first = Game.player.target;
		assertNotNull(first);
		Emulator.press('#');
		assertNotNull(Game.player.target);
		assertNotSame(first, Game.player.target);
	}

	@Test
	public void c_fireCloseToAGuardTakesHimDown() throws Exception {
		Entity guard = null;
		for (int i = 0; i < 12; i++) {
			guard = Game.player.target;
			if (guard != null && Game.distanceBetween(guard, Game.player) <= 36)
				break;
			LevelTest.hold(guard != null && guard.posX < Game.player.posX ? Emulator.LEFT : Emulator.RIGHT, 100);
		}
		assertTrue(Game.distanceBetween(guard, Game.player) <= 40);
		int takedowns = Game.levelStats[3];
		assertTrue(holdUntilState('5', 20, 1000));
		assertEquals(21, guard.state);
		assertEquals(takedowns + 1, Game.levelStats[3]);
		leave();
	}

	@Test
	public void d_aLowWallIsVaultedFromTheClimbCellBesideIt() throws Exception {
		open(1);
		// Right along the corridor of row 2 onto the climb cell (5, 2) beside the low wall (6, 2).
		assertTrue(holdUntilState(Emulator.RIGHT, 8, 3000));
		Thread.sleep(600);
		// The vault lands 84 px on, past the low wall at x 120..140.
		assertEquals(110 + 84, LevelTest.x());
		assertEquals(50, LevelTest.y());
	}

	@Test
	public void e_theClimbGridIsClimbedAndLeftAtTheTop() throws Exception {
		// Down to the grid's row 5, then left onto its cell (8, 5).
		LevelTest.hold(Emulator.DOWN, 600);
		assertTrue(holdUntilState(Emulator.LEFT, 4, 2000));
		assertEquals(170, LevelTest.x());
		assertEquals(110, LevelTest.y());
		// Up over the top edge (code 4) and off it onto the floor above.
		LevelTest.hold(Emulator.UP, 1500);
		assertEquals(1, Game.player.state);
		assertTrue("y " + LevelTest.y(), LevelTest.y() < 80);
		leave();
	}

	@Test
	public void f_fireUnderAGrapplePointPullsThePlayerUp() throws Exception {
		open(2);
		Thread.sleep(300);
		assertNotNull(Game.player.grappleTarget);
		int startY = LevelTest.y();
		assertTrue(holdUntilState('5', 47, 1000));
		Thread.sleep(1500);
		assertTrue("y " + LevelTest.y(), LevelTest.y() < startY - 40);
		leave();
	}

	@Test
	public void g_doubleTapDashesAndZeroCallsTheAirStrike() throws Exception {
		open(4);
		LevelTest.hold(Emulator.RIGHT, 100);
		assertTrue("dash", holdUntilState(Emulator.RIGHT, 14, 400));
		assertEquals(10, Game.player.stats[19]);
		Thread.sleep(500);
		int spawned = Entity.spawnCounter;
		assertTrue("air strike", holdUntilState('0', 18, 1000));
		assertEquals(0, Game.player.stats[19]);
		// Its 19 missiles fall one per update.
		for (int i = 0; i < 100 && Entity.spawnCounter < spawned + 19; i++)
			Thread.sleep(20);
		assertTrue("missiles " + (Entity.spawnCounter - spawned), Entity.spawnCounter >= spawned + 19);
	}

	@Test
	public void h_aWeaponLyingAboutIsTakenUpAndTheGunInHandStashed() throws Exception {
		leave();
		open(5);
		// The weapon of slot 3 lies two cells right of the start.
		assertEquals(2, Game.player.currentSlot);
		LevelTest.skipScripts();
		GloftSAN2.engine.keyPressed(Emulator.RIGHT);
		for (int i = 0; i < 50 && Game.player.currentSlot != 3; i++)
			Thread.sleep(20);
		GloftSAN2.engine.keyReleased(Emulator.RIGHT);
		assertEquals(3, Game.player.currentSlot);
		assertEquals(2, Game.player.previousSlot);
		assertEquals(30, Game.player.stats[9]);
	}

	@Test
	public void i_theGrabbingGuardIsEscapedByMashingFiveAndKillsWhenNot() throws Exception {
		LevelTest.hold(Emulator.LEFT, 300);
		// Down toward the guard of subtype 2 until he grabs.
		assertTrue("grabbed", holdUntilState(Emulator.DOWN, 32, 8000));
		Entity guard = Game.player.target;
		assertEquals(26, guard.state);
		for (int i = 0; i < 20 && Game.player.state == 32; i++)
			Emulator.press('5');
		assertTrue("broke free", Game.player.state == 33 || Game.player.state == 1);
		assertNotEquals(26, guard.state);
		// Standing still, he grabs again; without mashing the player dies.
		assertTrue(Emulator.waitForState(20, 15000));
	}

	@Test
	public void j_nineGuardsInRangeLeaveATargetAndTheWalk() throws Exception {
		// From the tip screen the right soft key goes to the main menu. Level 3 starts with nine
		// guards walled in ahead, all within the 240 px scan.
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitForState(6, 5000));
		open(3);
		Thread.sleep(300);
		assertNotNull(Game.player.target);
		assertEquals(8, Player.nearbyCount);
		LevelTest.hold(Emulator.DOWN, 300);
		assertTrue("y " + LevelTest.y(), LevelTest.y() > 40);
		leave();
	}
}
