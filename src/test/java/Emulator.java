import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Starts the real MIDlet GloftSAN2 once per test run in MicroEmulator without a window (the
 * README's headless start, with the record store in memory, or in files under user.home when the
 * system property emulator.rms is "file"), presses keys on its canvas and reads the screen.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static boolean started;

	static synchronized Game start() throws Exception {
		if (!started) {
			started = true;
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--resizableDevice", "320", "240", "--propertiesjad",
					"GloftSAN2.jad", "--appclassloader", "system", "--rms", System.getProperty("emulator.rms", "memory"), "GloftSAN2" });
		}
		for (int i = 0; i < 100 && GloftSAN2.engine == null; i++)
			Thread.sleep(50);
		return GloftSAN2.engine;
	}

	/** Starts the MIDlet and answers the sound question with yes, up to the main menu (state 6). */
	static Game toMainMenu() throws Exception {
		Game game = start();
		if (!waitForState(3, 20000))
			throw new AssertionError("no sound question, state " + Game.currentState);
		press(LEFT);
		press('5');
		press('5');
		if (!waitForState(6, 5000))
			throw new AssertionError("no main menu, state " + Game.currentState);
		return game;
	}

	/** Waits up to ms milliseconds for the state machine to be in state, then a few frames more. */
	static boolean waitForState(int state, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
			if (Game.currentState == state)
				break;
		Thread.sleep(300);
		return Game.currentState == state;
	}

	/** Presses and releases a key on the game canvas, holding it for a few frames. */
	static void press(int key) throws InterruptedException {
		GloftSAN2.engine.keyPressed(key);
		Thread.sleep(150);
		GloftSAN2.engine.keyReleased(key);
		Thread.sleep(150);
	}

	/** The last frame shown, as 0xRRGGBB pixels of the 320x240 screen. */
	static int[] screen() {
		MutableImage image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] rgb = new int[320 * 240];
		image.getRGB(rgb, 0, 320, 0, 0, 320, 240);
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xFFFFFF;
		return rgb;
	}

	/** Number of distinct colours on the screen: 1 for a blank screen. */
	static int colours() {
		java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
		for (int c : screen())
			seen.add(c);
		return seen.size();
	}
}
