import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: shows the game canvas full-screen on the MIDlet's display and starts the
 * game loop. The canvas is laid out for width x height; the host gives it that size.
 */
final class Launcher {
	static void attach(MIDlet midlet, Engine engine, int width, int height) {
		engine.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(engine);
		engine.resume();
	}
}
