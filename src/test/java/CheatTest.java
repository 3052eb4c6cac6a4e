import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The cheats, typed on the real MIDlet: the main-menu codes (texts 98 and 99) and the debug
 * cheat menu (# 1 3 7 9, then a digit and #); the tip screen and the summary's rank after them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.toMainMenu();
	}

	/** Opens the debug cheat menu unless it is open (it stays open), then runs the cheat of key with '#'. */
	static void cheat(int key) throws Exception {
		if (!Game.cheatOpen)
			type("#1379");
		assertTrue(Game.cheatOpen);
		Emulator.press(key);
		Emulator.press('#');
	}

	static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++)
			Emulator.press(keys.charAt(i));
	}

	/** From the loader (state 4) into play: 5 once the level is loaded. */
	static void play() throws Exception {
		for (int i = 0; i < 40 && Game.currentState != 17; i++) {
			Emulator.press('5');
			Thread.sleep(200);
		}
		assertTrue(Emulator.waitForState(17, 1000));
	}

	/** White pixels on the screen once the cheat's name is gone. */
	static int whiteAfterMessage() throws Exception {
		for (int i = 0; i < 60 && Game.messageText != null; i++)
			Thread.sleep(50);
		Thread.sleep(200);
		int n = 0;
		for (int c : Emulator.screen())
			if (c == 0xFFFFFF)
				n++;
		return n;
	}

	@Test
	public void a_mainMenuCodesShowTexts98And99() throws Exception {
		type("287833");
		assertTrue(Game.promptOpen);
		assertEquals(Game.getText(98), Game.statusText);
		// the box draws every line of the text, not the lines measured for an earlier one
		assertEquals(Game.currentText.length(), Game.lineBreaks[2 * Game.lineBreaks[0]]);
		Emulator.press('5');
		assertFalse(Game.promptOpen);
		type("62442");
		assertTrue(Game.promptOpen);
		assertEquals(Game.getText(99), Game.statusText);
		Emulator.press('5');
		assertEquals(6, Game.currentState);
	}

	@Test
	public void b_unlockLevelOpensEveryLevelOnTheMap() throws Exception {
		cheat('7');
		assertEquals(7, Game.levelLimit);
		for (int i = 0; i < 7; i++)
			assertTrue(Game.levelUnlocked[i]);
		MenuTest.select(45);
		assertTrue(Emulator.waitForState(7, 3000));
		// the second group of levels is reachable on the map, then level 5 in its list
		Emulator.press(Emulator.RIGHT);
		Emulator.press('5');
		Emulator.press(Emulator.DOWN);
		assertEquals(5, Game.currentLevel);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitForState(6, 3000));
	}

	@Test
	public void c_levelFailedFromPlayLeadsTo20() throws Exception {
		MenuTest.select(102);
		assertTrue(Emulator.waitForState(4, 3000));
		play();
		cheat('1');
		assertTrue(Game.showRectCheat);
		int boxes = whiteAfterMessage();
		cheat('1');
		assertFalse(Game.showRectCheat);
		assertTrue("Show Rect draws the actors' white labels", boxes > whiteAfterMessage());
		cheat('9');
		assertTrue(Emulator.waitForState(20, 3000));
	}

	@Test
	public void d_theTipScreensRightSoftKeyLeadsToTheMainMenu() throws Exception {
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitForState(6, 5000));
	}

	/** Level 3 played to the summary (21) with the "Level Complete" cheat, after retries tries. */
	static int rankOfRun(int retries) throws Exception {
		MovesTest.open(3);
		for (int i = 0; i < retries; i++) {
			cheat('9');
			assertTrue(Emulator.waitForState(20, 3000));
			Emulator.press('5');
			assertTrue(Emulator.waitForState(17, 5000));
		}
		cheat('8');
		assertTrue(Emulator.waitForState(19, 3000));
		assertTrue(Emulator.waitForState(21, 8000));
		return Game.rankOfLevel;
	}

	@Test
	public void e_levelCompleteLeadsToTheSummaryWhereARetryLowersTheRank() throws Exception {
		int clean = rankOfRun(0);
		assertEquals(0, Game.levelStats[2]);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitForState(6, 8000));
		int retried = rankOfRun(1);
		assertEquals(1, Game.levelStats[2]);
		assertEquals(0, clean);
		assertEquals(1, retried);
	}
}
