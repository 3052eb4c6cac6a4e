import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu jobs, walked with keys on the real MIDlet: start to the main menu, options (sound,
 * difficulty, about) and the rows that lead into the level loader. Each test leaves the game
 * where the next one starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	/** Moves the cursor down to the row showing text id and selects it with 5. */
	static void select(int id) throws Exception {
		for (int i = 0; i < 12 && (Game.cursor < 0 || (Game.itemIds[Game.cursor] & 0x0FFFFFFF) != id); i++)
			Emulator.press(Emulator.DOWN);
		assertEquals(id, Game.itemIds[Game.cursor] & 0x0FFFFFFF);
		Emulator.press('5');
	}

	static byte[] saved() throws Exception {
		return Engine.loadRecord("MC2");
	}

	/** A copy of a sound's stream that counts how often playSound rewinds it to play it. */
	static final class Counted extends ByteArrayInputStream {
		int plays;

		Counted(ByteArrayInputStream sound) {
			super(new byte[0]);
			sound.reset();
			buf = new byte[sound.available()];
			count = sound.read(buf, 0, buf.length);
		}

		public synchronized void reset() {
			plays++;
			super.reset();
		}
	}

	@Test
	public void a_startShowsTheGameFullScreenAsksForSoundThenShowsTheMainMenu() throws Exception {
		assertTrue(Emulator.waitForState(3, 20000));
		Game game = Emulator.start();
		assertSame(game, Display.getDisplay(GloftSAN2.instance).getCurrent());
		assertEquals(320, game.getWidth());
		assertEquals(240, game.getHeight());
		assertTrue(Game.promptOpen);
		assertEquals(28, Game.promptTextId);
		Emulator.press(Emulator.LEFT);
		Emulator.press('5');
		assertTrue(Game.soundEnabled);
		Emulator.press('5');
		assertTrue(Emulator.waitForState(6, 5000));
		assertEquals(4, Game.itemCount);
		assertArrayEquals(new int[] { 299, 69, 45, 75 }, new int[] { Game.itemIds[0], Game.itemIds[1],
				Game.itemIds[2], Game.itemIds[3] });
		Thread.sleep(300);
		assertTrue(Emulator.colours() > 2);
	}

	@Test
	public void b_soundOffKeepsEverySoundFromPlayingSoundOnPlaysAgainBothSaved() throws Exception {
		select(75);
		assertTrue(Emulator.waitForState(8, 3000));
		select(29);
		assertTrue(Emulator.waitForState(10, 3000));
		select(35);
		assertTrue(Emulator.waitForState(8, 3000));
		assertFalse(Game.soundEnabled);
		assertNull(Game.soundPlayer);
		assertEquals(0, saved()[1]);
		Counted move = new Counted(Game.soundStreams[16]);
		Game.soundStreams[16] = move;
		Emulator.press(Emulator.DOWN);
		assertEquals(0, move.plays);
		select(29);
		Counted music = new Counted(Game.soundStreams[0]);
		Game.soundStreams[0] = music;
		select(34);
		assertTrue(Emulator.waitForState(8, 3000));
		assertTrue(Game.soundEnabled);
		assertTrue(music.plays > 0);
		assertEquals(1, saved()[1]);
	}

	@Test
	public void c_difficultyKeepsTheThirdRowLockedAndSavesTheChoice() throws Exception {
		select(53);
		assertTrue(Emulator.waitForState(11, 3000));
		assertTrue(Game.itemIds[2] < 0);
		select(55);
		assertTrue(Emulator.waitForState(8, 3000));
		assertEquals(1, Game.difficulty);
		assertEquals(1, saved()[2]);
	}

	@Test
	public void d_aboutShowsTheVersionAndGoesBack() throws Exception {
		select(78);
		assertTrue(Emulator.waitForState(18, 3000));
		assertTrue(Game.currentText, Game.currentText.indexOf("1.0.0") >= 0);
		// 6 turns the pages of seven lines until they wrap to the first: the last line is on one
		int pages = 1;
		for (Emulator.press('6'); Game.infoPage != 0 && pages < 10; Emulator.press('6'))
			pages++;
		assertTrue(pages + " pages, " + Game.lineBreaks[0] + " lines", pages * 7 >= Game.lineBreaks[0]);
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitForState(8, 3000));
	}

	@Test
	public void e_newGameAsksDifficultyThenLoadsTheLevel() throws Exception {
		Emulator.press(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.waitForState(6, 3000));
		select(69);
		assertTrue(Emulator.waitForState(11, 3000));
		select(54);
		assertTrue(Emulator.waitForState(4, 3000));
		assertEquals(17, Game.nextScreen);
		assertEquals(1, Game.loadSequence);
		assertEquals(0, Game.difficulty);
	}
}
