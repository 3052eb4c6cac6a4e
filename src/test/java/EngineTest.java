import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** Engine's pack format, string table and fixed-point math. */
public class EngineTest {

	/** Writes a pack in the format at the top of Engine.java next to the test classes. */
	static void writePack(String name, byte[][] entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(entries.length);
		int offset = 0;
		out.writeInt(0);
		for (int i = 0; i < entries.length; i++)
			out.writeInt(offset += entries[i].length);
		for (int i = 0; i < entries.length; i++)
			out.write(entries[i]);
		File dir = new File(EngineTest.class.getResource("/EngineTest.class").toURI()).getParentFile();
		FileOutputStream f = new FileOutputStream(new File(dir, name));
		f.write(bytes.toByteArray());
		f.close();
	}

	static byte[] entry(int type, int[] ints, boolean asShorts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(type);
		out.writeInt(ints.length);
		for (int i = 0; i < ints.length; i++) {
			if (asShorts)
				out.writeShort(ints[i]);
			else
				out.writeInt(ints[i]);
		}
		return bytes.toByteArray();
	}

	@Test
	public void packEntriesDecodeByTypeAndFromTheCache() throws Exception {
		byte[] table = { 3, 0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 7, 0, 0, 0, 0 };
		writePack("t0", new byte[][] { { 0, 9, 8 }, entry(1, new int[] { -2, 300 }, true),
				entry(2, new int[] { 5, -6, 7 }, false), table });
		Engine.openPack("/t0");
		assertArrayEquals(new byte[] { 9, 8 }, (byte[]) Engine.readObject(0));
		assertArrayEquals(new short[] { -2, 300 }, (short[]) Engine.readObject(1));
		assertEquals(1, Engine.lastEntryType);
		assertArrayEquals(new int[] { 5, -6, 7 }, (int[]) Engine.readObject(2));
		int[][] rows = (int[][]) Engine.readObject(3);
		assertEquals(2, rows.length);
		assertArrayEquals(new int[] { 7 }, rows[0]);
		assertArrayEquals(new int[0], rows[1]);
		Engine.closePack();
		Engine.loadPack("/t0", 1, 2);
		Engine.openPack("/t0");
		assertArrayEquals(new int[] { 5, -6, 7 }, (int[]) Engine.readObject(2));
		Engine.flushCache();
	}

	@Test
	public void stringTableAndVersionToken() throws Exception {
		byte[] texts = "ab\u00e9Version %V".getBytes("UTF-8");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeInt(3);
		out.writeInt(2);
		out.writeInt(4);
		out.writeInt(texts.length);
		out.write(texts);
		writePack("t1", new byte[][] { { 0 }, bytes.toByteArray() });
		Engine.loadStringTable("/t1", 1);
		assertEquals("ab", Engine.loadString(0));
		assertEquals("\u00e9", Engine.loadString(1));
		assertEquals("Version 1.0.0", Engine.replaceParam(Engine.loadString(2), "1.0.0"));
	}

	@Test
	public void anglesTurnOnceIn256Steps() {
		assertEquals(256, Engine.cos(0));
		assertEquals(256, Engine.sin(64));
		assertEquals(-256, Engine.cos(128));
		assertEquals(0, Engine.sin(256));
		for (int a = 0; a < 256; a += 5)
			assertEquals(a, Engine.atan2(Engine.cos(a), Engine.sin(a)));
	}
}
