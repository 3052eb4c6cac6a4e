/*
 * Base class of the game canvas: the frame thread, the current Graphics and drawing helpers,
 * resource packs, the string table, the record store, byte helpers and integer math. Nearly
 * everything is static, so the game's static code reaches it directly.
 *
 * Pack format. A pack is a jar resource named "/0" .. "/18" (no extension). All numbers are
 * big-endian.
 *   int count                  number of entries
 *   int offset[count + 1]      start of entry i, counted from the end of this header;
 *                              offset[0] = 0, offset[count] = size of the data block
 *   data block                 entry i = bytes offset[i] .. offset[i + 1] - 1
 * Every entry starts with one type byte, which is kept in lastEntryType; the payload follows.
 *   readPackEntry(i) returns the payload unchanged. Sounds use type 0 WAV, 1 MIDI, 2 AMR;
 *   other raw entries (PNG, sprite, level data, texts) use type 0.
 *   readObject(i) decodes the payload by type:
 *     0 byte[]   the payload itself
 *     1 short[]  int n, then n shorts
 *     2 int[]    int n, then n ints
 *     3 int[][]  int rows, then for each row: int n, then n ints
 *   seekEntry(i) places the stream just after the type byte; readInt() and
 *   readBytes(byte[], off, len) then read the payload in order.
 *
 * Text table format (loadStringTable and the per-level dialogue tables): the payload of one
 * entry is int count, then int end[count], then the texts' bytes back to back in the encoding
 * set by setEncoding (UTF-8). Text i is bytes end[i - 1] .. end[i] - 1 of that block, with
 * end[-1] taken as 0; count must be at least 1.
 *
 * Record store: saveRecord/loadRecord keep one byte[] as record 1 of the named store.
 *
 * Angles: 256 units per turn, 64 pointing down (y grows downwards). sin and cos return 8.8
 * fixed point, so 256 means 1.0.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class Engine extends Canvas implements Runnable {
	/** The running MIDlet, for application properties and for exit. */
	static MIDlet midlet;
	/** Current draw target; paint sets it, subclasses reassign it to draw into images. */
	static Graphics graphics;
	/** Milliseconds between the start of the previous frame and this one. */
	static int frameTime;
	/** Frames run since initEngine. */
	static int frameCount;
	/** Set when everything has to be redrawn (canvas shown again); cleared after each paint. */
	static boolean forceRepaint = true;
	/** Type byte of the entry read last. */
	static int lastEntryType;
	/** Largest angle value. */
	static final int maxAngle = 255;

	/** Logical screen size of this build. */
	private static final int SCREEN_W = 320, SCREEN_H = 240;
	/** Shortest frame, in milliseconds. */
	private static final int FRAME_MS = 50;
	/** Side of the translucent tile drawn by drawOverlay. */
	private static final int TILE = 32;

	private static Engine instance;
	private static Thread thread;
	/** Keeps a frame's update and a paint from the display thread from running at once. */
	private static final Object FRAME_LOCK = new Object();
	private static boolean running, paused, painting;
	private static boolean alphaBlending;
	private static int overlayColor = 0x80000000;
	private static Image overlay;
	private static final Random rnd = new Random();
	/** sin of every angle, 8.8 fixed point. */
	private static final int[] SIN = new int[256];

	private static String encoding = "UTF-8";
	private static String[] strings;

	private static String packName;
	private static int[] offsets;
	private static DataInputStream in;
	/** Entries kept in memory by loadPack: type byte + payload each. */
	private static String cacheName;
	private static int cacheFirst;
	private static byte[][] cache;

	static {
		for (int i = 0; i < 256; i++)
			SIN[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);
	}

	/** midlet is the MIDlet, display its Display (used to learn whether alpha blending works). */
	Engine(Object midlet, Object display) {
		Engine.midlet = (MIDlet) midlet;
		alphaBlending = display instanceof Display && ((Display) display).numAlphaLevels() > 2;
		instance = this;
	}

	/** Called once after construction: the first frame is fully drawn. */
	void init() {
		forceRepaint = true;
	}

	/** Starts the frame thread, or lets it run again after pause(). */
	void resume() {
		paused = false;
		if (thread == null) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	/** Stops updating and painting until resume(). */
	static void pause() {
		paused = true;
	}

	/** Ends the frame thread and destroys the MIDlet. */
	static void exit() {
		running = false;
		midlet.notifyDestroyed();
	}

	/** Game update of one frame. */
	public abstract void updateScreen() throws Exception;

	/** Game drawing of one frame on graphics. */
	abstract void drawScreen() throws Exception;

	/** Frame loop: update, then repaint the whole screen and wait for the paint. */
	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long start = System.currentTimeMillis();
			frameTime = (int) (start - last);
			last = start;
			if (!paused) {
				synchronized (FRAME_LOCK) {
					try {
						updateScreen();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				frameCount++;
				repaint();
				serviceRepaints();
			}
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
		thread = null;
	}

	/** Makes g the current graphics and lets the game draw the frame. */
	protected void paint(Graphics g) {
		synchronized (FRAME_LOCK) {
			graphics = g;
			painting = true;
			try {
				drawScreen();
			} catch (Exception e) {
				e.printStackTrace();
			}
			painting = false;
			forceRepaint = false;
		}
	}

	/** The canvas may have been covered: redraw everything. */
	protected void showNotify() {
		forceRepaint = true;
	}

	/** Prepares a new game: reseeds random, restarts frameCount, asks for a full redraw. */
	static void initEngine() {
		rnd.setSeed(System.currentTimeMillis());
		frameCount = 0;
		forceRepaint = true;
	}

	/** Puts back the full-screen clip and asks for a full redraw. */
	static void resetScreen() {
		if (graphics != null)
			graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
		forceRepaint = true;
	}

	/** The engine has no background image of its own: always null, callers then skip it. */
	static Image getBackground() {
		return null;
	}

	/** Keys are kept by the subclass (it overrides keyPressed/keyReleased); nothing to drop here. */
	static void resetKeys() {
	}

	/** The engine has no input modes of its own; the call is accepted and ignored. */
	static void setInputMode(int mode) {
	}

	/** Drops the entries kept by loadPack and runs the garbage collector. */
	static void flushCache() {
		cache = null;
		cacheName = null;
		System.gc();
	}

	static int getScreenWidth() {
		return SCREEN_W;
	}

	static int getScreenHeight() {
		return SCREEN_H;
	}

	/** Whether the platform double-buffers the canvas. */
	static boolean isBuffered() {
		return instance != null && instance.isDoubleBuffered();
	}

	/**
	 * Asks for a screen area to be repainted. During paint nothing is requested: every frame
	 * repaints the whole screen, and a request there would paint twice.
	 */
	static void repaintArea(int x, int y, int w, int h) {
		if (instance != null && !painting)
			instance.repaint(x, y, w, h);
	}

	// ---- drawing on graphics

	static void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	static int getColor() {
		return graphics.getColor();
	}

	static void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	/** Narrows the clip to its intersection with the rectangle. */
	static void clipRect(int x, int y, int w, int h) {
		graphics.clipRect(x, y, w, h);
	}

	static int getClipX() {
		return graphics.getClipX();
	}

	static int getClipY() {
		return graphics.getClipY();
	}

	static int getClipWidth() {
		return graphics.getClipWidth();
	}

	static int getClipHeight() {
		return graphics.getClipHeight();
	}

	static void applyClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	static void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	static void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	static void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	static void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		graphics.fillRoundRect(x, y, w, h, arcW, arcH);
	}

	static void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		graphics.drawRoundRect(x, y, w, h, arcW, arcH);
	}

	/** A name plate for white text: black inside, framed in the current colour. */
	static void drawLabelBox(Graphics g, int x, int y, int w, int h) {
		int c = g.getColor();
		g.setColor(0);
		g.fillRect(x, y, w, h);
		g.setColor(c);
		g.drawRect(x, y, w, h);
	}

	static void fillArc(int x, int y, int w, int h, int start, int arc) {
		graphics.fillArc(x, y, w, h, start, arc);
	}

	static void drawString(String s, int x, int y, int anchor) {
		graphics.drawString(s, x, y, anchor);
	}

	/** Vertical gradient from top colour c1 to bottom colour c2 in the given number of bands. */
	static void fillGradient(int x, int y, int w, int h, int c1, int c2, int steps) {
		for (int i = 0; i < steps; i++) {
			int c = 0;
			for (int s = 0; s <= 16; s += 8) {
				int a = c1 >> s & 255, b = c2 >> s & 255;
				c |= (steps > 1 ? a + (b - a) * i / (steps - 1) : a) << s;
			}
			graphics.setColor(c);
			int top = y + h * i / steps;
			graphics.fillRect(x, top, w, y + h * (i + 1) / steps - top);
		}
	}

	/** ARGB colour of drawOverlay. */
	static void setOverlayColor(int argb) {
		if (argb != overlayColor) {
			overlayColor = argb;
			overlay = null;
		}
	}

	/** Whether the display blends translucent images. */
	static boolean hasAlphaBlending() {
		return alphaBlending;
	}

	/** Covers the rectangle with the translucent overlay colour (tiles of an RGB image). */
	static void drawOverlay(Graphics g, int x, int y, int w, int h) {
		if (overlay == null) {
			int[] argb = new int[TILE * TILE];
			for (int i = 0; i < argb.length; i++)
				argb[i] = overlayColor;
			overlay = Image.createRGBImage(argb, TILE, TILE, true);
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += TILE)
			for (int tx = x; tx < x + w; tx += TILE)
				g.drawImage(overlay, tx, ty, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	// ---- packs

	private static RuntimeException fail(Exception e) {
		return new RuntimeException(e.toString());
	}

	private static DataInputStream open(String name) {
		InputStream s = Engine.class.getResourceAsStream(name);
		if (s == null)
			throw new RuntimeException("no pack " + name);
		return new DataInputStream(s);
	}

	private static void closeStream() {
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
		in = null;
	}

	/** Opens a pack and reads its offset table; a pack left open is closed first. */
	static void openPack(String name) {
		closePack();
		DataInputStream s = open(name);
		try {
			offsets = new int[s.readInt() + 1];
			for (int i = 0; i < offsets.length; i++)
				offsets[i] = s.readInt();
			s.close();
		} catch (IOException e) {
			throw fail(e);
		}
		packName = name;
	}

	static void closePack() {
		closeStream();
		packName = null;
		offsets = null;
	}

	/** Reads entries first..last of a pack into memory; they are read from there until flushCache. */
	static void loadPack(String name, int first, int last) {
		openPack(name);
		byte[][] c = new byte[last - first + 1][];
		for (int i = first; i <= last; i++) {
			seekEntry(i);
			byte[] b = c[i - first] = new byte[offsets[i + 1] - offsets[i]];
			b[0] = (byte) lastEntryType;
			readBytes(b, 1, b.length - 1);
		}
		closePack();
		cacheName = name;
		cacheFirst = first;
		cache = c;
	}

	/** Positions the stream on the payload of entry i of the open pack. */
	static void seekEntry(int i) {
		closeStream();
		try {
			if (packName.equals(cacheName) && i >= cacheFirst && i < cacheFirst + cache.length) {
				in = new DataInputStream(new ByteArrayInputStream(cache[i - cacheFirst]));
			} else {
				in = open(packName);
				for (long n = 4L * (offsets.length + 1) + offsets[i]; n > 0;) {
					long k = in.skip(n);
					if (k <= 0) {
						in.readByte();
						k = 1;
					}
					n -= k;
				}
			}
			lastEntryType = in.readByte();
		} catch (IOException e) {
			throw fail(e);
		}
	}

	/** Next big-endian int of the entry stream. */
	static int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw fail(e);
		}
	}

	/** Fills len bytes of b from the entry stream. */
	static void readBytes(byte[] b, int off, int len) {
		try {
			in.readFully(b, off, len);
		} catch (IOException e) {
			throw fail(e);
		}
	}

	/** Payload of entry i of the open pack. */
	static byte[] readPackEntry(int i) {
		seekEntry(i);
		byte[] b = new byte[offsets[i + 1] - offsets[i] - 1];
		readBytes(b, 0, b.length);
		closeStream();
		return b;
	}

	/** Entry i decoded by its type: byte[], short[], int[] or int[][]. */
	static Object readObject(int i) {
		byte[] b = readPackEntry(i);
		if (lastEntryType == 0)
			return b;
		int n = readInt(b, 0);
		if (lastEntryType == 1) {
			short[] s = new short[n];
			for (int k = 0; k < n; k++)
				s[k] = readShort(b, 4 + 2 * k);
			return s;
		}
		if (lastEntryType == 2)
			return readInts(b, 4, n);
		if (lastEntryType == 3) {
			int[][] t = new int[n][];
			for (int r = 0, p = 4; r < n; p += 4 + 4 * t[r++].length)
				t[r] = readInts(b, p + 4, readInt(b, p));
			return t;
		}
		throw new RuntimeException("entry type " + lastEntryType);
	}

	private static int[] readInts(byte[] b, int off, int n) {
		int[] a = new int[n];
		for (int k = 0; k < n; k++)
			a[k] = readInt(b, off + 4 * k);
		return a;
	}

	// ---- texts

	/** Encoding of the string table. */
	static void setEncoding(String name) {
		encoding = name;
	}

	/** Name of the text pack of a language: language 0 is pack "/0". */
	static String textSetName(int language) {
		return String.valueOf(language);
	}

	/** Loads the string table from entry `entry` of pack `path` (format at the top). */
	static void loadStringTable(String path, int entry) {
		openPack(path);
		seekEntry(entry);
		int[] end = new int[readInt()];
		for (int i = 0; i < end.length; i++)
			end[i] = readInt();
		byte[] data = new byte[end[end.length - 1]];
		readBytes(data, 0, data.length);
		closePack();
		String[] t = new String[end.length];
		try {
			for (int i = 0, start = 0; i < t.length; start = end[i++])
				t[i] = new String(data, start, end[i] - start, encoding);
		} catch (IOException e) {
			throw fail(e);
		}
		strings = t;
	}

	/** Text i of the string table. */
	static String loadString(int i) {
		return strings[i];
	}

	/** Replaces every "%V" in s by value (an absent value gives ""). */
	static String replaceParam(String s, String value) {
		if (value == null)
			value = "";
		StringBuffer sb = new StringBuffer();
		int from = 0;
		for (int at; (at = s.indexOf("%V", from)) >= 0; from = at + 2)
			sb.append(s.substring(from, at)).append(value);
		return sb.append(s.substring(from)).toString();
	}

	// ---- record store

	/** Stores data as record 1 of the named record store. */
	static void saveRecord(String name, byte[] data) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try {
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Record 1 of the named record store, or null when there is none. */
	static byte[] loadRecord(String name) throws RecordStoreException {
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore(name, false);
		} catch (RecordStoreNotFoundException e) {
			return null;
		}
		try {
			return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	// ---- big-endian byte helpers

	static byte readByte(byte[] b, int off) {
		return b[off];
	}

	static void writeByte(byte[] b, int off, byte v) {
		b[off] = v;
	}

	static short readShort(byte[] b, int off) {
		return (short) (b[off] << 8 | b[off + 1] & 255);
	}

	static void writeShort(byte[] b, int off, short v) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	static int readInt(byte[] b, int off) {
		return b[off] << 24 | (b[off + 1] & 255) << 16 | (b[off + 2] & 255) << 8 | b[off + 3] & 255;
	}

	static void writeInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	// ---- math

	static int abs(int v) {
		return v < 0 ? -v : v;
	}

	static int min(int a, int b) {
		return a < b ? a : b;
	}

	static int max(int a, int b) {
		return a > b ? a : b;
	}

	/** Uniform integer from lo to hi, both included. */
	static int random(int lo, int hi) {
		return hi <= lo ? lo : lo + rnd.nextInt(hi - lo + 1);
	}

	static int sin(int angle) {
		return SIN[angle & 255];
	}

	static int cos(int angle) {
		return SIN[angle + 64 & 255];
	}

	/** Angle 0..255 whose cos is along dx and sin along dy (x first, any scale). */
	static int atan2(int dx, int dy) {
		long ax = abs(dx), ay = abs(dy);
		// Smallest a in 0..64 with sin(a) * ax >= cos(a) * ay, then the nearer of a - 1 and a.
		int a = 0;
		while (a < 64 && SIN[a] * ax < SIN[64 - a] * ay)
			a++;
		if (a > 0 && SIN[64 - a + 1] * ay - SIN[a - 1] * ax < SIN[a] * ax - SIN[64 - a] * ay)
			a--;
		if (dx < 0)
			a = 128 - a;
		return (dy < 0 ? 256 - a : a) & 255;
	}

	/** Degrees to angle units: 180 gives 128. */
	static int toAngle(int degrees) {
		return degrees * 256 / 360;
	}

	/** Angle units to degrees 0..359. */
	static int toDegrees(int angle) {
		return (angle & 255) * 360 / 256;
	}

	/** Non-zero when the segment (x1,y1)-(x2,y2) touches the rectangle (left, top, width, height). */
	static int lineIntersectsRect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) {
		if (max(x1, x2) < rx || min(x1, x2) > rx + rw || max(y1, y2) < ry || min(y1, y2) > ry + rh)
			return 0;
		// Otherwise it touches unless all four corners lie strictly on one side of the line.
		int sides = 0;
		for (int i = 0; i < 4; i++) {
			long c = (long) (x2 - x1) * (ry + (i >> 1) * rh - y1) - (long) (y2 - y1) * (rx + (i & 1) * rw - x1);
			sides |= c > 0 ? 1 : c < 0 ? 2 : 3;
		}
		return sides == 3 ? 1 : 0;
	}
}
