import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The last level won through its goal: its closing cutscene (two lines, then the narration), the
 * result and the summary, then the ending (23) and the "more games" page (22).
 */
public class EndingTest {
	@Test
	public void theLastLevelsGoalLeadsToTheEndingThenTheMoreGamesPage() throws Exception {
		Emulator.toMainMenu();
		CheatTest.cheat('7');
		MenuTest.select(45);
		assertTrue(Emulator.waitForState(7, 3000));
		Emulator.press(Emulator.RIGHT);
		Emulator.press('5');
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		assertEquals(6, Game.currentLevel);
		Emulator.press('5');
		assertTrue(Emulator.waitForState(4, 3000));
		CheatTest.play();
		// the opening cutscene is skipped with the right soft key
		assertTrue(WorldTest.waitFor(new WorldTest.Check() {
			public boolean holds() {
				return Game.dialog != null;
			}
		}, 5000));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(WorldTest.waitFor(new WorldTest.Check() {
			public boolean holds() {
				return Game.currentCutscene == null;
			}
		}, 3000));
		// the goal (trigger x at 230, 290, reached round the checkpoint trigger at 250, 210):
		// dialogue lines 4 and 5, then narration pages 10 and 11
		WorldTest.fastMoveTo(150, 290);
		WorldTest.fastMoveTo(230, 290);
		assertTrue(WorldTest.waitFor(new WorldTest.Check() {
			public boolean holds() {
				return Game.dialog != null;
			}
		}, 3000));
		Emulator.press('5');
		Emulator.press('5');
		assertTrue(WorldTest.waitFor(new WorldTest.Check() {
			public boolean holds() {
				return Game.dialogIndex == 10;
			}
		}, 3000));
		Emulator.press('5');
		Emulator.press('5');
		assertTrue(Emulator.waitForState(19, 3000));
		assertTrue(Emulator.waitForState(21, 8000));
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue(Emulator.waitForState(23, 3000));
		Emulator.press('5');
		assertTrue(Emulator.waitForState(22, 3000));
	}
}
