import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The README's start: GloftSAN2 in MicroEmulator shows the game full-screen and runs its states. */
public class StartTest {
	@Test
	public void midletShowsTheGameAndLeavesStateOne() throws Exception {
		Game game = Emulator.start();
		assertNotNull(game);
		for (int i = 0; i < 100 && Game.currentState <= 1; i++)
			Thread.sleep(50);
		assertTrue("state " + Game.currentState, Game.currentState > 1);
		assertSame(game, Display.getDisplay(GloftSAN2.instance).getCurrent());
		assertEquals(320, game.getWidth());
		assertEquals(240, game.getHeight());
		assertEquals("1.0.0", GloftSAN2.instance.getAppProperty("MIDlet-Version"));
	}
}
