/*
 * An Animator plays one animation of a Sprite sheet at a screen position, timed in milliseconds
 * (update(Engine.frameTime)). The static part is the tile layer system: layer 0 is the level
 * background, a map of tiles drawn with the frames of a tileset sheet, scrolled by the camera.
 *
 * Layer formats (payloads of the level pack entries passed to load / loadWithFlags; big-endian):
 *   map (entry 3):   u16 columns, u16 rows, then columns * rows cells, row by row; a cell is
 *                    u16 when the bits argument is 16 (as Game passes), u8 when it is 8.
 *   tiles (entry 4): u16 count, then count x s16: the tileset frame drawn for each cell value;
 *                    -1 (or a value past the table) draws nothing. Without this table a cell
 *                    value is the frame id itself. Empty places show black.
 * Tile (0, 0) has its frame origin at the layer's top-left corner; each further tile is tileW or
 * tileH px on. The other load arguments (the null object, the boolean or int flags, mode and the
 * last int) are not used.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Animator {
	private static final int LAYERS = 2;
	private static int viewW = 320, viewH = 240, tileW = 20, tileH = 20;
	private static int[] columns = new int[LAYERS], rows = new int[LAYERS];
	private static int[][] cells = new int[LAYERS][];
	private static short[][] tileFrames = new short[LAYERS][];
	private static Sprite[] tilesets = new Sprite[LAYERS];
	private static int[] scrollX = new int[LAYERS], scrollY = new int[LAYERS];
	/** Offscreen copy of the drawn view (at least 320x240; the pause screen also draws into it),
	 * the scroll it was drawn at, and whether it is still valid. */
	private static Image cache;
	private static Graphics cacheGraphics;
	private static int[] cachedX = new int[LAYERS], cachedY = new int[LAYERS];
	private static boolean cacheValid;

	/** The sheet, current animation and frame index in it, mirror flags (1 = x, 2 = y). */
	Sprite sprite;
	int animation = -1, frame, flags;
	private int x, y, loops, loopsLeft, time;
	private boolean finished;

	Animator(Sprite sheet, int x, int y) {
		sprite = sheet;
		this.x = x;
		this.y = y;
	}

	/**
	 * Plays animation anim loops times (-1 = forever). The running animation is not restarted
	 * when it is asked for again before it has finished.
	 */
	void play(int anim, int loops) {
		if (anim == animation && !finished)
			return;
		animation = anim;
		this.loops = loops;
		restart();
	}

	// Other names of play that callers use.
	void setAnimation(int anim, int loops) { play(anim, loops); }
	void setAnim(int anim, int loops) { play(anim, loops); }

	void restart() {
		frame = 0;
		time = 0;
		loopsLeft = loops;
		finished = loops >= 0 && frameCount() == 0;
	}

	/**
	 * Advances the animation by ms milliseconds. A frame with a weapon point (Sprite.points) is
	 * never skipped: the update that reaches it stops there, so every such frame is shown on at
	 * least one update (a shot spawns on each update that shows one).
	 */
	void update(int ms) {
		int n = frameCount();
		if (finished || n == 0)
			return;
		time += ms;
		while (time >= sprite.animTimes[animation][frame]) {
			time -= sprite.animTimes[animation][frame];
			if (++frame >= n) {
				if (loopsLeft > 0 && --loopsLeft == 0) {
					frame = n - 1;
					time = 0;
					finished = true;
					return;
				}
				frame = 0;
			}
			if (hasPoint()) {
				time = 0;
				return;
			}
		}
	}

	private boolean hasPoint() {
		short[] p = sprite.points;
		int f = getFrame();
		return p != null && f >= 0 && 2 * f < p.length && p[2 * f] != Short.MIN_VALUE;
	}

	/** Draws the current frame at the position on Engine.graphics. */
	void draw() {
		if (sprite != null && Engine.graphics != null)
			sprite.paintFrame(Engine.graphics, getFrame(), x, y, flags);
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Jumps to frame index i of the current animation. */
	void setFrame(int i) {
		frame = Math.max(0, Math.min(i, frameCount() - 1));
		time = 0;
	}

	boolean isFinished() {
		return finished;
	}

	/** Swaps the sheet, keeping animation and frame. */
	void setImage(Sprite sheet) {
		sprite = sheet;
		if (frame >= frameCount())
			setFrame(frame);
	}

	/** Frame id in the sheet of the current frame. */
	int getFrame() {
		return sprite == null ? -1 : sprite.getFrame(animation, frame);
	}

	int frameCount() {
		return sprite == null ? 0 : sprite.getFrameCount(animation);
	}

	/** Sets the view (the part of the screen the layers fill) and the tile size, in px. */
	static void init(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
		viewW = viewWidth;
		viewH = viewHeight;
		tileW = tileWidth;
		tileH = tileHeight;
		cacheValid = false;
	}

	/** Builds layer from a map and a tile table (formats above), drawn with tileset. */
	static void load(int layer, byte[] map, byte[] tiles, Object unused, Sprite tileset, boolean unused2, int bits, int mode, int unused3) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(map));
			columns[layer] = in.readUnsignedShort();
			rows[layer] = in.readUnsignedShort();
			int[] c = new int[columns[layer] * rows[layer]];
			for (int i = 0; i < c.length; i++)
				c[i] = bits == 8 ? in.readUnsignedByte() : in.readUnsignedShort();
			cells[layer] = c;
			tileFrames[layer] = null;
			if (tiles != null && tiles.length >= 2) {
				in = new DataInputStream(new ByteArrayInputStream(tiles));
				short[] t = new short[in.readUnsignedShort()];
				for (int i = 0; i < t.length; i++)
					t[i] = in.readShort();
				tileFrames[layer] = t;
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		tilesets[layer] = tileset;
		cacheValid = false;
	}

	/** The same for the other maps; flags is not used. */
	static void loadWithFlags(int layer, byte[] map, byte[] tiles, Object unused, Sprite tileset, int flags, int bits, int mode, int unused3) {
		load(layer, map, tiles, unused, tileset, false, bits, mode, unused3);
	}

	/** Scrolls layer so that layer pixel (x, y) is at the view's top-left corner. */
	static void setLayerOffset(int layer, int x, int y) {
		scrollX[layer] = x;
		scrollY[layer] = y;
	}

	static int offsetX(int layer) {
		return scrollX[layer];
	}

	static int offsetY(int layer) {
		return scrollY[layer];
	}

	/** Size of layer in px (0 when nothing is loaded). */
	static int getWidth(int layer) {
		return columns[layer] * tileW;
	}

	static int getHeight(int layer) {
		return rows[layer] * tileH;
	}

	/** Draws the view of all loaded layers with its top-left corner at x, y of g. */
	static void drawLayers(Graphics g, int x, int y, int flags) {
		Graphics c = getLayerGraphics(0);
		for (int l = 0; l < LAYERS; l++)
			if (cachedX[l] != scrollX[l] || cachedY[l] != scrollY[l])
				cacheValid = false;
		if (!cacheValid) {
			c.setClip(0, 0, viewW, viewH);
			c.setColor(0);
			c.fillRect(0, 0, viewW, viewH);
			for (int l = 0; l < LAYERS; l++) {
				cachedX[l] = scrollX[l];
				cachedY[l] = scrollY[l];
				if (cells[l] != null && tilesets[l] != null)
					drawTiles(c, l);
			}
			cacheValid = true;
		}
		g.drawRegion(cache, 0, 0, viewW, viewH, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawTiles(Graphics c, int l) {
		int sx = scrollX[l], sy = scrollY[l];
		int tx0 = Math.max(0, sx / tileW), ty0 = Math.max(0, sy / tileH);
		int tx1 = Math.min(columns[l], (sx + viewW) / tileW + 1), ty1 = Math.min(rows[l], (sy + viewH) / tileH + 1);
		short[] t = tileFrames[l];
		for (int ty = ty0; ty < ty1; ty++)
			for (int tx = tx0; tx < tx1; tx++) {
				int f = cells[l][ty * columns[l] + tx];
				if (t != null)
					f = f < t.length ? t[f] : -1;
				else if (f == 0xFFFF)
					f = -1;
				tilesets[l].paintFrame(c, f, tx * tileW - sx, ty * tileH - sy, 0);
			}
	}

	/** Marks the layer's offscreen image for a full redraw. */
	static void resetLayer(int layer) {
		cacheValid = false;
	}

	/** Graphics of the layer's offscreen image, which also serves the pause screen. */
	static Graphics getLayerGraphics(int layer) {
		if (cache == null) {
			cache = Image.createImage(Math.max(viewW, 320), Math.max(viewH, 240));
			cacheGraphics = cache.getGraphics();
			cacheValid = false;
		}
		return cacheGraphics;
	}

	static Image getLayerImage(int layer) {
		getLayerGraphics(layer);
		return cache;
	}

	/** Frees layer, and the offscreen image once no layer is loaded. */
	static void unload(int layer) {
		cells[layer] = null;
		tileFrames[layer] = null;
		tilesets[layer] = null;
		columns[layer] = rows[layer] = 0;
		boolean any = false;
		for (int l = 0; l < LAYERS; l++)
			any |= cells[l] != null;
		if (!any) {
			cache = null;
			cacheGraphics = null;
		}
		cacheValid = false;
	}

	// Other names callers use for update, draw, setImage, offsetX/offsetY and resetLayer.
	void tick(int ms) { update(ms); }
	void drawCurrentFrame() { draw(); }
	void setSprite(Sprite sheet) { setImage(sheet); }
	static int cameraX(int layer) { return offsetX(layer); }
	static int cameraY(int layer) { return offsetY(layer); }
	static void clearLayer(int layer) { resetLayer(layer); }
}
