/**
 * Starts the real MIDlet GloftSAN2 once per test run in MicroEmulator without a window (the
 * README's headless start, with the record store in memory), and waits for game states.
 */
final class Emulator {
	private static boolean started;

	static synchronized Game start() throws Exception {
		if (!started) {
			started = true;
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--resizableDevice", "320", "240", "--propertiesjad",
					"GloftSAN2.jad", "--appclassloader", "system", "--rms", "memory", "GloftSAN2" });
		}
		for (int i = 0; i < 100 && GloftSAN2.engine == null; i++)
			Thread.sleep(50);
		return GloftSAN2.engine;
	}

	/** Waits up to ms milliseconds for the state machine to be in state. */
	static boolean waitForState(int state, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
			if (Game.currentState == state)
				return true;
		return Game.currentState == state;
	}
}
