/*
 * Sprite sheet and font. A sheet holds images, modules (rectangles of an image), frames (modules
 * placed around an origin), animations (frame lists with a time per frame) and palettes. The same
 * class is the game's font: sprites[4] and sprites[5]. The font's glyph frames are not drawn:
 * text is drawn with the MIDP system font, in the text colour of the selected palette.
 *
 * Sheet format (payload of a pack entry, read by load; all numbers big-endian):
 *   u16 imageCount
 *     per image:   int length, then length bytes of PNG. Length 0 leaves the image empty;
 *                  loadImage(image, png) supplies it later (pack "/8" entries).
 *   u16 moduleCount
 *     per module:  s16 image, s16 x, s16 y, s16 w, s16 h     (rectangle of that image)
 *   u16 frameCount
 *     per frame:   u8 partCount, then per part: s16 module, s16 dx, s16 dy
 *                  (the module's top-left corner relative to the frame origin)
 *   u16 animationCount
 *     per anim:    u8 count, then per frame: s16 frame, s16 time in ms (at least 1)
 *   u8 paletteCount
 *     per palette: int textColor (0xRRGGBB), u8 pairCount, then pairCount x (int from, int to):
 *                  ARGB colours of the images that are replaced while this palette is selected.
 *                  A palette without pairs draws the images unchanged.
 *   optional, to the end of the data:
 *   u16 pointCount
 *     per point:   s16 frame, s16 dx, s16 dy  (the frame's weapon point, relative to its origin;
 *                  Entity.updateBox(2) reads it)
 * Frame draw flags: bit 1 mirrors x, bit 2 mirrors y, both around the frame origin.
 * Text may hold the code '\' + digit, which switches the text colour to that palette's colour
 * and is not drawn. Palettes the sheet does not define use white, black, grey, yellow (0 to 3).
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
	/** Text colours of palettes 0-3 when the sheet defines none. */
	private static final int[] TEXT_COLORS = { 0xFFFFFF, 0x000000, 0x808080, 0xFFD800 };
	/** drawRegion transform for draw flags 0-3. */
	private static final int[] TRANSFORMS = { 0, 2, 1, 3 };
	private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/** Shared palette slots: the sheets registered on each slot, their (slot << 10) | palette
	 * references (-1 = free), and the palette each slot holds. */
	static short[][] slotRefs;
	static Sprite[][] slotSprites;
	private static int[] slotPalette;
	/** Results of the last prepareText. */
	private static int lastWidth, lineCount;

	/** Font metrics: glyph height and the gap between lines, in px. */
	int fontHeight = font.getHeight(), lineGap = 1;
	/** Extra px between characters. */
	int charSpacing;
	/** Extra height of the loading screen's footer clip. */
	int footerClipExtra;

	Image[] images = new Image[0];
	/** 5 shorts per module: image, x, y, w, h. */
	short[] modules = new short[0];
	/** Per frame 3 shorts per part: module, dx, dy. */
	short[][] frames = new short[0][];
	/** Per animation its frame ids and their times in ms. */
	short[][] animFrames = new short[0][], animTimes = new short[0][];
	int[] textColors = new int[0];
	int[][] colorMaps = new int[0][];
	/** Weapon point of each frame, dx and dy; Short.MIN_VALUE when the frame has none. Null when
	 * the sheet has no points. */
	short[] points;
	/** Palette used for frames and text. */
	int palette;
	/** Character map of the font (pack "/2" object 0), variant and alternate-frame option; they
	 * are stored, and drawing does not read them. */
	short[] mapping;
	int variant;
	boolean alternate;
	/** Recoloured images per palette, built when first drawn. */
	private Image[][] cache;

	/** Parses a sheet (format above) from data, starting at offset. */
	void load(byte[] data, int offset) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
			images = new Image[in.readUnsignedShort()];
			for (int i = 0; i < images.length; i++) {
				byte[] png = new byte[in.readInt()];
				in.readFully(png);
				if (png.length > 0)
					images[i] = Image.createImage(png, 0, png.length);
			}
			modules = new short[in.readUnsignedShort() * 5];
			for (int i = 0; i < modules.length; i++)
				modules[i] = in.readShort();
			frames = new short[in.readUnsignedShort()][];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = new short[in.readUnsignedByte() * 3];
				for (int j = 0; j < frames[i].length; j++)
					frames[i][j] = in.readShort();
			}
			int n = in.readUnsignedShort();
			animFrames = new short[n][];
			animTimes = new short[n][];
			for (int i = 0; i < n; i++) {
				int count = in.readUnsignedByte();
				animFrames[i] = new short[count];
				animTimes[i] = new short[count];
				for (int j = 0; j < count; j++) {
					animFrames[i][j] = in.readShort();
					animTimes[i][j] = (short) Math.max(1, in.readShort());
				}
			}
			n = in.readUnsignedByte();
			textColors = new int[n];
			colorMaps = new int[n][];
			for (int i = 0; i < n; i++) {
				textColors[i] = in.readInt();
				colorMaps[i] = new int[in.readUnsignedByte() * 2];
				for (int j = 0; j < colorMaps[i].length; j++)
					colorMaps[i][j] = in.readInt();
			}
			points = null;
			if (in.available() >= 2 && (n = in.readUnsignedShort()) > 0) {
				points = new short[2 * frames.length];
				for (int i = 0; i < points.length; i++)
					points[i] = Short.MIN_VALUE;
				for (int i = 0; i < n; i++) {
					int f = in.readShort();
					short dx = in.readShort(), dy = in.readShort();
					if (f >= 0 && f < frames.length) {
						points[2 * f] = dx;
						points[2 * f + 1] = dy;
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		cache = null;
	}

	void setAlternate(boolean on) {
		alternate = on;
	}

	/** Builds the images that animation anim needs in palette pal ahead of its first draw. */
	void preloadAnimation(int anim, int pal, int unused1, int unused2) {
		int keep = palette;
		palette = pal;
		for (int i = 0; i < getFrameCount(anim); i++) {
			int f = animFrames[anim][i];
			for (int j = 0; f >= 0 && f < frames.length && j < frames[f].length; j += 3)
				image(frames[f][j]);
		}
		palette = keep;
	}

	/** Drops the recoloured images; they are built again when drawn. */
	void refresh() {
		cache = null;
	}

	void loadMapping(short[] map) {
		mapping = map;
	}

	/** Shares all data of another sheet (the second font). */
	void copyFrom(Sprite o) {
		images = o.images;
		modules = o.modules;
		frames = o.frames;
		animFrames = o.animFrames;
		animTimes = o.animTimes;
		textColors = o.textColors;
		colorMaps = o.colorMaps;
		mapping = o.mapping;
		cache = null;
	}

	/** Makes the font ready to draw: metrics of the font in use. */
	void prepare() {
		fontHeight = font.getHeight();
	}

	void selectVariant(int v) {
		variant = v;
	}

	/** Supplies image number image from PNG data. */
	void loadImage(int image, byte[] png) {
		if (image >= images.length) {
			Image[] a = new Image[image + 1];
			System.arraycopy(images, 0, a, 0, images.length);
			images = a;
		}
		images[image] = Image.createImage(png, 0, png.length);
		cache = null;
	}

	/** Releases the images. */
	void free() {
		images = new Image[0];
		cache = null;
	}

	static void allocSlots(int n) {
		slotRefs = new short[n][];
		slotSprites = new Sprite[n][];
		slotPalette = new int[n];
		for (int i = 0; i < n; i++)
			releaseSlot(i);
	}

	/** Empties slot, with room for capacity sheets. */
	static void assignSlot(int slot, int capacity) {
		slotRefs[slot] = new short[capacity];
		slotSprites[slot] = new Sprite[capacity];
		for (int i = 0; i < capacity; i++)
			slotRefs[slot][i] = -1;
		slotPalette[slot] = 0;
	}

	static void releaseSlot(int slot) {
		slotRefs[slot] = new short[0];
		slotSprites[slot] = new Sprite[0];
	}

	/** Puts palette map into shared slot; every sheet on the slot switches to it. */
	static void loadPalette(int slot, int map) {
		slotPalette[slot] = map;
		for (int i = 0; i < slotSprites[slot].length; i++)
			if (slotSprites[slot][i] != null) {
				slotSprites[slot][i].bind(slot, map);
				slotRefs[slot][i] = (short) (slot << 10 | map);
			}
	}

	/** Registers this sheet on a shared slot and takes the slot's palette. */
	void applyPalette(int slot) {
		bind(slot, slotPalette[slot]);
		int k = -1;
		for (int i = 0; i < slotSprites[slot].length; i++)
			if (slotSprites[slot][i] == this || (k < 0 && slotSprites[slot][i] == null))
				k = i;
		if (k >= 0) {
			slotSprites[slot][k] = this;
			slotRefs[slot][k] = (short) (slot << 10 | palette);
		}
	}

	/** Uses palette entry (of shared slot resource). */
	void bind(int resource, int entry) {
		palette = entry;
	}

	/** Selects palette p for frames and text. */
	void setPalette(int p) {
		palette = p;
	}

	/** Frame id of frame i of animation anim, -1 if there is none. */
	int getFrame(int anim, int i) {
		return i >= 0 && i < getFrameCount(anim) ? animFrames[anim][i] : -1;
	}

	int getFrameCount(int anim) {
		return anim >= 0 && anim < animFrames.length ? animFrames[anim].length : 0;
	}

	int getFrameWidth(int frame) {
		return extent(frame, 1);
	}

	int getFrameHeight(int frame) {
		return extent(frame, 2);
	}

	/** Module of part i of frame. */
	int frameModule(int frame, int i) {
		return frames[frame][i * 3];
	}

	int moduleHeight(int module) {
		return modules[module * 5 + 4];
	}

	/** Size of the frame's bounding box along x (axis 1) or y (axis 2). */
	private int extent(int frame, int axis) {
		if (frame < 0 || frame >= frames.length || frames[frame].length == 0)
			return 0;
		int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
		short[] p = frames[frame];
		for (int i = 0; i < p.length; i += 3) {
			lo = Math.min(lo, p[i + axis]);
			hi = Math.max(hi, p[i + axis] + modules[p[i] * 5 + 2 + axis]);
		}
		return hi - lo;
	}

	/** Draws frame i of animation anim with its origin at x, y. */
	void drawFrame(Graphics g, int anim, int i, int x, int y, int flags) {
		paintFrame(g, getFrame(anim, i), x, y, flags);
	}

	// Other names of drawFrame that callers use.
	void paintFrameFlags(Graphics g, int anim, int i, int x, int y, int flags) { drawFrame(g, anim, i, x, y, flags); }
	void paintAnimFrame(Graphics g, int anim, int i, int x, int y, int flags) { drawFrame(g, anim, i, x, y, flags); }
	void drawAnimFrame(Graphics g, int anim, int i, int x, int y, int flags) { drawFrame(g, anim, i, x, y, flags); }

	/** Draws frame id frame with its origin at x, y. */
	void paintFrame(Graphics g, int frame, int x, int y, int flags) {
		if (frame < 0 || frame >= frames.length)
			return;
		short[] p = frames[frame];
		for (int i = 0; i < p.length; i += 3)
			part(g, p[i], x, y, p[i + 1], p[i + 2], flags);
	}

	// Other name of paintFrame that callers use.
	void drawFrame(Graphics g, int frame, int x, int y, int flags) { paintFrame(g, frame, x, y, flags); }

	/** Draws one module with its top-left corner at x, y. */
	void drawModule(Graphics g, int module, int x, int y, int flags) {
		part(g, module, x, y, 0, 0, flags);
	}

	private void part(Graphics g, int m, int x, int y, int dx, int dy, int flags) {
		if (m < 0 || m * 5 >= modules.length)
			return;
		Image img = image(modules[m * 5]);
		if (img == null)
			return;
		int w = modules[m * 5 + 3], h = modules[m * 5 + 4];
		x += (flags & 1) != 0 ? -dx - w : dx;
		y += (flags & 2) != 0 ? -dy - h : dy;
		g.drawRegion(img, modules[m * 5 + 1], modules[m * 5 + 2], w, h, TRANSFORMS[flags & 3], x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Image i in the current palette. */
	private Image image(int i) {
		if (i < 0 || i >= images.length || images[i] == null)
			return null;
		int p = palette;
		if (p < 0 || p >= colorMaps.length || colorMaps[p].length == 0)
			return images[i];
		if (cache == null || cache.length != colorMaps.length || cache[p].length != images.length)
			cache = new Image[colorMaps.length][images.length];
		if (cache[p][i] == null) {
			int w = images[i].getWidth(), h = images[i].getHeight();
			int[] px = new int[w * h];
			images[i].getRGB(px, 0, w, 0, 0, w, h);
			int[] map = colorMaps[p];
			for (int k = 0; k < px.length; k++)
				for (int j = 0; j < map.length; j += 2)
					if (px[k] == map[j]) {
						px[k] = map[j + 1];
						break;
					}
			cache[p][i] = Image.createRGBImage(px, w, h, true);
		}
		return cache[p][i];
	}

	/** Text colour of palette p. */
	private int textColor(int p) {
		return p >= 0 && p < textColors.length ? textColors[p] : TEXT_COLORS[p & 3];
	}

	private static boolean isCode(String s, int i, int end) {
		return s.charAt(i) == '\\' && i + 1 < end && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
	}

	/** Width in px of s from from to to, without colour codes. */
	private int width(String s, int from, int to) {
		int w = 0;
		for (int i = from; i < to; i++) {
			if (isCode(s, i, to))
				i++;
			else
				w += font.charWidth(s.charAt(i)) + charSpacing;
		}
		return w;
	}

	/**
	 * Breaks text into lines of at most width px, at spaces where possible and at every '\n'.
	 * Returns the line table: [0] = number of lines, then start and end index of each line.
	 * h (0, 200 or 250 from the callers) is not used by this version.
	 */
	short[] wrapText(String text, int width, int h) {
		if (text == null)
			text = "";
		int len = text.length(), n = 0, pos = 0;
		short[] t = new short[2 * len + 3];
		do {
			int i = pos, w = 0, space = -1;
			while (i < len && text.charAt(i) != '\n') {
				if (isCode(text, i, len)) {
					i += 2;
					continue;
				}
				char c = text.charAt(i);
				int cw = font.charWidth(c) + charSpacing;
				if (w + cw > width && i > pos)
					break;
				if (c == ' ')
					space = i;
				w += cw;
				i++;
			}
			// at a '\n' or the end the line ends there; a full line ends at a space if it can
			int end = i, next = i + 1;
			if (i < len && text.charAt(i) != '\n' && text.charAt(i) != ' ') {
				if (space > pos) {
					end = space;
					next = space + 1;
				} else
					next = i;
			}
			t[1 + 2 * n] = (short) pos;
			t[2 + 2 * n] = (short) end;
			n++;
			pos = next;
		} while (pos < len);
		t[0] = (short) n;
		return t;
	}

	// Other names of wrapText that callers use.
	short[] wrap(String text, int width, int h) { return wrapText(text, width, h); }
	short[] breakLines(String text, int width, int h) { return wrapText(text, width, h); }

	/** Returns text with a '\n' at every line break of wrapText(text, width, 0). */
	String wrapText(String text, int width) {
		short[] t = wrapText(text, width, 0);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < t[0]; i++)
			b.append(i > 0 ? "\n" : "").append(text == null ? "" : text.substring(t[1 + 2 * i], t[2 + 2 * i]));
		return b.toString();
	}

	/** Measures text: its widest line (getLastWidth) and its number of lines (getLineCount). */
	void prepareText(String text) {
		short[] t = wrapText(text, Integer.MAX_VALUE >> 1, 0);
		lineCount = t[0];
		lastWidth = 0;
		for (int i = 0; i < t[0]; i++)
			lastWidth = Math.max(lastWidth, width(text, t[1 + 2 * i], t[2 + 2 * i]));
	}

	static int getLineCount() {
		return lineCount;
	}

	static int getLastWidth() {
		return lastWidth;
	}

	static int getLineHeight() {
		return font.getHeight();
	}

	/** Draws text, which may hold '\n', at x, y; anchor takes the MIDP bits, VCENTER included. */
	void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawWrapped(g, text, wrapText(text, Integer.MAX_VALUE >> 1, 0), x, y, 0, 999, anchor);
	}

	// Other name of drawString that callers use.
	void drawText(Graphics g, String text, int x, int y, int anchor) { drawString(g, text, x, y, anchor); }

	/**
	 * Draws count lines of text from line first of the table lines (made by wrapText). The anchor
	 * places the block of drawn lines: each line horizontally, the block vertically.
	 */
	void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
		if (text == null || lines == null)
			return;
		count = Math.min(count, lines[0] - first);
		if (first < 0 || count <= 0)
			return;
		int lh = fontHeight + lineGap, len = text.length();
		int h = count * lh - lineGap;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= h / 2;
		else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
			y -= h;
		int color = textColor(palette);
		// colour codes before the first drawn line still apply
		for (int i = 0; i < Math.min(lines[1 + 2 * first], len); i++)
			if (isCode(text, i, len))
				color = textColor(text.charAt(++i) - '0');
		for (int l = first; l < first + count; l++, y += lh) {
			int from = Math.min(lines[1 + 2 * l], len), to = Math.min(lines[2 + 2 * l], len);
			int lx = x;
			if ((anchor & Graphics.HCENTER) != 0)
				lx -= width(text, from, to) / 2;
			else if ((anchor & Graphics.RIGHT) != 0)
				lx -= width(text, from, to);
			g.setFont(font);
			for (int i = from; i < to; i++) {
				if (isCode(text, i, to)) {
					color = textColor(text.charAt(++i) - '0');
					continue;
				}
				g.setColor(color);
				g.drawChar(text.charAt(i), lx, y, Graphics.TOP | Graphics.LEFT);
				lx += font.charWidth(text.charAt(i)) + charSpacing;
			}
		}
	}

	// Other names of drawWrapped that callers use.
	void drawLines(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) { drawWrapped(g, text, lines, x, y, first, count, anchor); }
	void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) { drawWrapped(g, text, lines, x, y, first, count, anchor); }

	// Other names of setPalette that callers use.
	void setTextColor(int p) { setPalette(p); }
	void setMode(int p) { setPalette(p); }

	// Other names callers use for paintFrame, wrapText, setPalette, prepareText and applyPalette.
	void draw(Graphics g, int frame, int x, int y, int flags) { paintFrame(g, frame, x, y, flags); }
	short[] measureLines(String text, int width, int h) { return wrapText(text, width, h); }
	void setStyle(int p) { setPalette(p); }
	void measure(String text) { prepareText(text); }
	void usePaletteSlot(int slot) { applyPalette(slot); }
}
