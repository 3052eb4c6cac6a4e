import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level jobs, walked with keys on the real MIDlet: pick level 0 on the level map and load
 * it, walk it (walls stop the player, the camera follows) and use the rows of the pause menu,
 * the last of which quits. Each test leaves the game where the next one starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.toMainMenu();
	}

	/** Lets a running script (narration, dialogue) go on with 5 until it has ended. */
	static void skipScripts() throws InterruptedException {
		for (int i = 0; i < 20 && Game.currentCutscene != null; i++)
			Emulator.press('5');
		assertNull(Game.currentCutscene);
	}

	/** Holds a key on the canvas for ms milliseconds, once no script runs. */
	static void hold(int key, int ms) throws InterruptedException {
		skipScripts();
		GloftSAN2.engine.keyPressed(key);
		Thread.sleep(ms);
		GloftSAN2.engine.keyReleased(key);
		Thread.sleep(150);
	}

	/** From the loader (state 4), presses 5 once "press 5" shows, then waits for play (17). */
	static void begin() throws Exception {
		for (long end = System.currentTimeMillis() + 15000; Game.currentState != 17 && System.currentTimeMillis() < end;) {
			if (Game.currentState == 4 && Game.loadStepIndex >= Game.loadStepCount)
				Emulator.press('5');
			Thread.sleep(100);
		}
		assertTrue(Emulator.waitForState(17, 1000));
		skipScripts();
	}

	static int x() {
		return Game.player.posX >> 8;
	}

	static int y() {
		return Game.player.posY >> 8;
	}

	@Test
	public void a_theLevelMapPicksAnUnlockedLevelAndLoadsIt() throws Exception {
		MenuTest.select(45);
		assertTrue(Emulator.waitForState(7, 3000));
		// The map opens the group's list; back goes to the map, and from there to the main menu.
		Emulator.press('5');
		assertEquals(Game.levelListMode, Game.levelMenuMode);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(Game.levelMapMode, Game.levelMenuMode);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitForState(6, 3000));
		MenuTest.select(45);
		assertTrue(Emulator.waitForState(7, 3000));
		// Only group 0 is reachable yet.
		Emulator.press(Emulator.RIGHT);
		Emulator.press('5');
		assertEquals(0, Game.currentLevel);
		// Level 1 is still locked: the list cursor stays on level 0.
		Emulator.press(Emulator.DOWN);
		assertEquals(0, Game.currentLevel);
		Emulator.press('5');
		assertTrue(Emulator.waitForState(4, 3000));
		begin();
		assertEquals(0, Game.currentLevel);
		assertEquals(70, x());
		assertEquals(50, y());
		assertEquals(480, Game.levelMetrics[2]);
		assertEquals(360, Game.levelMetrics[3]);
		assertTrue(Emulator.colours() > 4);
	}

	@Test
	public void b_wallsStopThePlayerAndTheCameraFollows() throws Exception {
		hold(Emulator.UP, 1200);
		// The top wall row ends at y 20; the body reaches 6 px above the position.
		assertTrue("up y " + y(), y() >= 26 && y() < 40);
		assertEquals(70, x());
		int startX = x(), startY = y();
		hold('7', 600);
		assertTrue("down-left x " + x() + " y " + y(), x() < startX && y() > startY);
		// Down the first column to the lowest floor row: the camera stops at the level's bottom,
		// and the player (drawn 35 px lower, under the HUD) stays on the screen.
		hold(Emulator.DOWN, 2500);
		assertTrue("down y " + y(), y() > 280 && y() <= 300 - 6);
		assertTrue("screen y " + (y() - Game.viewY + 35), y() - Game.viewY + 35 < 240);
		hold(Emulator.UP, 3000);
		assertTrue("up y " + y(), y() >= 26 && y() < 40);
		hold(Emulator.RIGHT, 3000);
		// The right wall begins at x 460; the camera has followed the player.
		assertTrue("right x " + x(), x() > 400 && x() <= 460 - 6);
		assertTrue("camera " + Game.viewX, Game.viewX > 0);
		int screenX = x() - Game.viewX;
		assertTrue("screen x " + screenX, screenX > 0 && screenX < 320);
	}

	@Test
	public void c_pauseResumes() throws Exception {
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue(Emulator.waitForState(12, 3000));
		MenuTest.select(103);
		assertTrue(Emulator.waitForState(17, 3000));
	}

	@Test
	public void d_pauseRestartsTheLevel() throws Exception {
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue(Emulator.waitForState(12, 3000));
		MenuTest.select(104);
		assertTrue(Game.promptOpen);
		assertEquals(41, Game.promptTextId);
		Emulator.press(Emulator.LEFT);
		Emulator.press('5');
		assertTrue(Emulator.waitForState(17, 5000));
		skipScripts();
		assertEquals(70, x());
		assertEquals(50, y());
	}

	@Test
	public void e_pauseSoundAndHelpGoBackToThePause() throws Exception {
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue(Emulator.waitForState(12, 3000));
		MenuTest.select(29);
		assertTrue(Emulator.waitForState(14, 3000));
		MenuTest.select(35);
		assertTrue(Emulator.waitForState(12, 3000));
		assertFalse(Game.soundEnabled);
		MenuTest.select(76);
		assertTrue(Emulator.waitForState(16, 3000));
		assertTrue(Game.pageCount > 1);
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, Game.currentPage);
		Emulator.press(Emulator.LEFT);
		assertEquals(0, Game.currentPage);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitForState(12, 3000));
	}

	@Test
	public void f_pauseExitAsksAndYesQuitsTheGame() throws Exception {
		// Exit asks first; No keeps the game in the pause menu, Yes ends it.
		MenuTest.select(80);
		assertEquals(39, Game.promptTextId);
		Emulator.press(Emulator.RIGHT);
		Emulator.press('5');
		assertEquals(12, Game.currentState);
		MenuTest.select(80);
		Emulator.press(Emulator.LEFT);
		Emulator.press('5');
		int frame = Game.frameCount;
		Thread.sleep(500);
		assertEquals("frames still run", frame, Game.frameCount);
	}
}
