/*
 * Checks the fixed-point trigonometry, where a full turn is 256 angle steps and 1.0 is 256.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Engine's fixed-point math. */
public class EngineTest {
	@Test
	public void anglesTurnOnceIn256Steps() {
		assertEquals(256, Engine.cos(0));
		assertEquals(256, Engine.sin(64));
		assertEquals(-256, Engine.cos(128));
		assertEquals(0, Engine.sin(256));
		// Every fifth angle survives the round trip through atan2, which takes the cosine first.
		for (int a = 0; a < 256; a += 5)
			assertEquals(a, Engine.atan2(Engine.cos(a), Engine.sin(a)));
	}
}
