import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Touch, with pointer presses on the real MIDlet's canvas: the sound question, the main menu's
 * help and exit buttons, menu rows, the level map and play. Each test leaves the game where the
 * next one starts; the last one ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
	/** Where things are drawn: the Yes answer, the main menu's buttons, the right soft key. */
	static final int YES_X = 30, YES_Y = 175, EXIT_X = 20, BUTTON_Y = 225, HELP_X = 300;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	/** Touches x, y and lets go a moment later. */
	static void tap(int x, int y) throws InterruptedException {
		GloftSAN2.engine.pointerPressed(x, y);
		Thread.sleep(150);
		GloftSAN2.engine.pointerReleased(x, y);
		Thread.sleep(250);
	}

	/** Touches the menu row showing text id. */
	static void tapRow(int id) throws InterruptedException {
		for (int i = 0; i < Game.itemCount; i++)
			if ((Game.itemIds[i] & 0x0FFFFFFF) == id) {
				tap(280, (Game.currentState == 12 ? 25 : 57) + 37 * (i - Game.scrollTop));
				return;
			}
		fail("no row " + id);
	}

	/** Where e's box is on the screen, {x, y, width, height}, as Game.handleTouch tests it. */
	static int[] screenRect(Entity e) {
		return new int[] { Game.toScreenX(e.bounds[0]), Game.toScreenY(e.bounds[1]), (e.bounds[2] - e.bounds[0]) >> 8,
				(e.bounds[3] - e.bounds[1]) >> 8 };
	}

	/** x, y lies in r, edges included, as in Game.handleTouch. */
	static boolean inside(int x, int y, int[] r) {
		return x >= r[0] && x <= r[0] + r[2] && y >= r[1] && y <= r[1] + r[3];
	}

	@Test
	public void a_theSoundQuestionIsAnsweredByTouchAndTheTitleOpensTheMenu() throws Exception {
		assertTrue(Emulator.waitForState(3, 20000));
		assertEquals(28, Game.promptTextId);
		tap(YES_X, YES_Y);
		assertFalse(Game.promptOpen);
		assertTrue(Game.soundEnabled);
		tap(160, 120);
		assertTrue(Emulator.waitForState(6, 3000));
	}

	@Test
	public void b_theHelpButtonOpensHelpWhichPages() throws Exception {
		tap(HELP_X, BUTTON_Y);
		assertTrue(Emulator.waitForState(15, 3000));
		assertTrue(Game.currentText, Game.currentText.startsWith("Help (version 1.0.0)\n"));
		assertTrue(Game.pageCount > 1);
		tap(186, 222);
		assertEquals(1, Game.currentPage);
		Emulator.press(Emulator.LEFT);
		assertEquals(0, Game.currentPage);
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, Game.currentPage);
		tap(134, 222);
		assertEquals(0, Game.currentPage);
		tap(HELP_X, BUTTON_Y);
		assertTrue(Emulator.waitForState(6, 3000));
		Thread.sleep(300);
		assertEquals("back lands on the menu, not on help again", 6, Game.currentState);
	}

	@Test
	public void c_aLevelMapMarkerOpensItsGroupsLevelList() throws Exception {
		tapRow(45);
		assertTrue(Emulator.waitForState(7, 3000));
		assertEquals(Game.levelMapMode, Game.levelMenuMode);
		// Group 1 starts beyond levelLimit: its marker does nothing.
		tap(MapPoints.values[2], MapPoints.values[3]);
		assertEquals(Game.levelMapMode, Game.levelMenuMode);
		tap(MapPoints.values[0], MapPoints.values[1]);
		assertEquals(Game.levelListMode, Game.levelMenuMode);
		assertEquals(0, Game.levelGroupIndex);
		assertEquals(0, Game.currentLevel);
		tap(HELP_X, BUTTON_Y);
		assertEquals(Game.levelMapMode, Game.levelMenuMode);
		tap(HELP_X, BUTTON_Y);
		assertTrue(Emulator.waitForState(6, 3000));
	}

	@Test
	public void d_inPlayThePadMovesTouchTargetsAndTheToggleOpensThePause() throws Exception {
		tapRow(Game.itemIds[0]);
		assertTrue(Emulator.waitForState(4, 3000));
		for (int i = 0; i < 40 && Game.currentState == 4; i++)
			tap(160, 120);
		assertTrue(Emulator.waitForState(17, 3000));
		for (int i = 0; i < 10 && !GameFlags.hudEnabled; i++) {
			// Skip (the right soft key) ends the level's opening scenes.
			tap(HELP_X, BUTTON_Y);
			Thread.sleep(300);
		}
		assertTrue(GameFlags.hudEnabled);

		Player player = Game.player;
		int x = player.posX;
		GloftSAN2.engine.pointerPressed(95, 180);
		Thread.sleep(600);
		GloftSAN2.engine.pointerReleased(95, 180);
		Thread.sleep(200);
		assertTrue(player.posX > x);

		// Touching the middle of a guard in reach (away from the buttons) targets the first guard
		// there.
		assertTrue(Player.nearbyCount > 0);
		Entity pick = null;
		int px = 0, py = 0;
		for (int i = 0; i < Player.nearbyCount; i++) {
			Entity e = player.nearby[i];
			int ex = Game.toScreenX(e.bounds[0]) + ((e.bounds[2] - e.bounds[0]) >> 9);
			int ey = Game.toScreenY(e.bounds[1]) + ((e.bounds[3] - e.bounds[1]) >> 9);
			if (ey > 70 && ey < 190 && ex > 110 && ex < 250 && e != player.target) {
				px = ex;
				py = ey;
				for (int j = i; j >= 0; j--)
					if (inside(px, py, screenRect(player.nearby[j])))
						pick = player.nearby[j];
			}
		}
		assertNotNull(pick);
		tap(px, py);
		assertSame(pick, player.target);

		tap(15, 55);
		assertTrue(Emulator.waitForState(12, 3000));
		tapRow(103);
		assertTrue(Emulator.waitForState(17, 3000));
		tap(15, 55);
		assertTrue(Emulator.waitForState(12, 3000));
		tapRow(67);
		assertEquals(105, Game.promptTextId);
		tap(YES_X, YES_Y);
		assertTrue(Emulator.waitForState(6, 8000));
	}

	@Test
	public void z_theExitButtonAsksAndYesEndsTheMidlet() throws Exception {
		tap(EXIT_X, BUTTON_Y);
		assertTrue(Game.promptOpen);
		assertEquals(39, Game.promptTextId);
		tap(YES_X, YES_Y);
		Thread.sleep(500);
		assertNotSame(GloftSAN2.instance, MIDletBridge.getCurrentMIDlet());
	}
}
