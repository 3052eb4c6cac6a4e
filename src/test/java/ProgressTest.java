import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Progress in the record store "MC2" across a restart. A first run in a JVM of its own (main
 * below) finishes level 0 with the "Level Complete" cheat, which saves, and quits; this JVM then
 * starts the game again on the same files (MicroEmulator's --rms file keeps them under
 * user.home/.microemulator).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
	static final File HOME = new File("target/progress-home");

	@BeforeClass
	public static void firstRunThenRestart() throws Exception {
		delete(HOME);
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + HOME,
				"-Demulator.rms=file", "-cp", System.getProperty("java.class.path"), "ProgressTest").inheritIO().start();
		if (!run.waitFor(90, TimeUnit.SECONDS)) {
			run.destroy();
			fail("first run hangs");
		}
		assertEquals("first run failed", 0, run.exitValue());
		System.setProperty("user.home", HOME.getPath());
		System.setProperty("emulator.rms", "file");
		Emulator.toMainMenu();
	}

	/** The first run: difficulty 55, Play, level 0 done with the cheat (state 19 saves), quit. */
	public static void main(String[] args) throws Exception {
		int status = 1;
		try {
			Emulator.toMainMenu();
			MenuTest.select(75);
			MenuTest.select(53);
			MenuTest.select(55);
			Emulator.press(Emulator.RIGHT_SOFT);
			Emulator.waitForState(6, 3000);
			MenuTest.select(299);
			CheatTest.play();
			CheatTest.cheat('8');
			if (Emulator.waitForState(19, 5000))
				status = 0;
		} finally {
			System.exit(status);
		}
	}

	static void delete(File f) {
		File[] list = f.listFiles();
		for (int i = 0; list != null && i < list.length; i++)
			delete(list[i]);
		f.delete();
	}

	@Test
	public void a_afterTheRestartTheMainMenuOffersContinue() throws Exception {
		assertTrue(new File(HOME, ".microemulator/suite-null/MC2.rs").isFile());
		assertArrayEquals(new int[] { 102, 69, 45, 75 }, new int[] { Game.itemIds[0], Game.itemIds[1],
				Game.itemIds[2], Game.itemIds[3] });
		assertEquals(2, Game.levelLimit);
		assertEquals(1, Game.difficulty);
	}

	@Test
	public void b_continueStartsTheLevelReached() throws Exception {
		MenuTest.select(102);
		assertTrue(Emulator.waitForState(4, 3000));
		assertEquals(1, Game.currentLevel);
		CheatTest.play();
		assertEquals(1, Game.currentLevel);
		MovesTest.leave();
	}

	@Test
	public void c_newGameAsksFirstAndYesClearsTheProgress() throws Exception {
		MenuTest.select(69);
		assertTrue(Game.promptOpen);
		assertEquals(42, Game.promptTextId);
		Emulator.press(Emulator.LEFT);
		Emulator.press('5');
		assertTrue(Emulator.waitForState(11, 3000));
		assertEquals(1, Game.levelLimit);
		assertFalse(Game.levelUnlocked[1]);
		byte[] saved = Engine.loadRecord("MC2");
		assertEquals(0, Engine.readShort(saved, 4));
		assertEquals(0, Engine.readShort(saved, 6));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitForState(6, 3000));
	}

	@Test
	public void d_resetProgressClearsTheRecord() throws Exception {
		MenuTest.select(75);
		assertTrue(Emulator.waitForState(8, 3000));
		MenuTest.select(93);
		Emulator.press(Emulator.LEFT);
		Emulator.press('5');
		assertEquals(Game.getText(97), Game.statusText);
		// what the next start reads: difficulty 0, level 0 to continue and the highest unlocked
		byte[] saved = Engine.loadRecord("MC2");
		assertEquals(0, saved[2]);
		assertEquals(0, Engine.readShort(saved, 4));
		assertEquals(0, Engine.readShort(saved, 6));
		Emulator.press('5');
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitForState(6, 3000));
		assertEquals(299, Game.itemIds[0]);
	}
}
