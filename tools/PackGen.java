/*
 * PackGen: builds the game's data packs "/0" .. "/18" from the readable sources in packs/.
 * Maven runs it in generate-resources:  java tools/PackGen.java packs target/classes
 * Every packs/N.pack becomes the jar resource "/N" in the pack format of Engine.java.
 * Nothing it writes is committed. See packs/README.md for what each pack holds.
 *
 * Source formats (all text, UTF-8; a line starting with '#' is a comment, blank lines are skipped)
 *
 * N.pack, the manifest of pack "/N": one entry per line, entry 0 first, as "kind arguments".
 *   strings FILE         text table (type 0): the UI string table or a level's dialogue lines
 *   sheet FILE           Sprite sheet (type 0, format at the top of Sprite.java) from a sheet file
 *   atlas FILE           PNG of that sheet's placeholder art (pack "/8": images loaded later)
 *   image W H RRGGBB     PNG of a W x H outline in that colour, transparent inside
 *   tone MS HZ...        WAV (type 0): 8 kHz 8-bit mono, MS milliseconds, the notes HZ in turn
 *   bytes V...           the bytes themselves (type 0); no V gives an empty entry
 *   shorts V... / ints V...   short[] (type 1) / int[] (type 2) for readObject
 *   table ROWS           int[][] (type 3): rows separated by '|'
 *   tiles V...           level layer tile table: u16 count, then an s16 tileset frame per value
 *   scripts FILE MAP     level entry 1, the scripts (Game.loadScripts, Cutscene) from a script
 *                        file; an entity letter of the map file MAP as an argument is its id
 *   entities / grid / layer MAP   level entries 0, 2 and 3 made from an ASCII map file
 *   V... and ROWS may instead name one file under packs/ that holds the numbers (text after '#'
 *   is a comment there). In a table file each line is a row; "N:" before a row gives its index,
 *   and rows not given are empty. Numbers are decimal, or hex as 0x...
 *
 * Text files (strings): "ID text" sets text ID; a line starting with a space or tab continues the
 *   text above (joined with one space). "\n" in a text is a line break. Ids not given are "".
 *
 * Sheet files: placeholder art, one box per frame, drawn as a 1-px outline in the sheet's colour.
 *   color RRGGBB                     outline colour of every box
 *   frame ID W H DX DY [fill RRGGBB] frame ID is a W x H box whose top-left corner is DX,DY from
 *                                    the frame origin; fill paints it opaque inside the outline
 *   frames A B W H DX DY [fill ...]  the same for frames A..B; every id from 0 up must be given
 *   anim ID F[:MS]...                animation ID shows frames F, each MS ms (100 if not given)
 *   anims A B F[:MS]...              the same for animations A..B
 *                                    An animation not given shows frame ID alone.
 *   palette RRGGBB [FROM=TO...]      next palette: its text colour and the colours it replaces
 *   external N                       the sheet has N images supplied later (empty in the sheet)
 *   point F DX DY / points A B DX DY  frame F (or frames A..B) has its weapon point at DX,DY from
 *                                    the frame origin (Entity.updateBox(2); x mirrors with the
 *                                    facing)
 *
 * Map files (levels, 20-px cells): "entity L TYPE [V...]" makes letter L an entity of that type
 *   (V... are its record values from index 4 on), then the line "map" and the rows of cells.
 *   "place L COL ROW" (also after the rows, as may be "entity" lines and "# " comments) puts one
 *   more entity L on the floor cell COL, ROW; its id follows those of the letters in the rows.
 *   Cells: '_' void (collision code 0), '.' floor (1), '#' wall (2), '=' low wall (3), a digit
 *   4-9 that code, an entity letter floor with the entity on it (ids 0, 1, ... in reading order,
 *   at the cell's centre). grid = a byte of code - 1 per cell; layer = u16 columns, u16 rows,
 *   u16 code per cell (format at the top of Animator.java); entities = per entity u8 n, then n
 *   little-endian int16: type, id, x, y, values.
 *
 * Script files: "script ID" starts a script (the id a trigger's stats[9] names), "group KIND
 *   [V]" a group of it (kind 1 when no group line is given; kinds 2 and 3 carry V), and every
 *   other line is a frame: "DELAY command args; command args ...", DELAY the updates it waits
 *   after its commands. Commands (Cutscene.java says what each does): bars, nobars, checkpoint,
 *   back, pan ID SPEED, talk FIRST LAST, say ID LINE, narrate FIRST LAST, spawn TYPE X Y SUB,
 *   end 1|0, hint LINE, sound ID, or "code N V..." for a raw code with 16-bit values.
 *   Out: s8 script count; per script u16 id, s8 group count, 2 zero bytes; per group s8 kind, a
 *   zero byte, (u16 V for kinds 2, 3), u16 frame count; per frame u16 delay, s8 command count,
 *   then each command's code byte and values (little endian; 1 byte for "end").
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class PackGen {
	private static Path src;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		src = Paths.get(args[0]);
		Path out = Paths.get(args[1]);
		Files.createDirectories(out);
		int count = 0;
		try (DirectoryStream<Path> dir = Files.newDirectoryStream(src, "*.pack")) {
			for (Path manifest : dir) {
				String name = manifest.getFileName().toString().replace(".pack", "");
				List<byte[]> entries = new ArrayList<>();
				List<String> lines = Files.readAllLines(manifest, StandardCharsets.UTF_8);
				for (int i = 0; i < lines.size(); i++) {
					String l = lines.get(i).replaceAll("#.*", "").trim();
					if (l.isEmpty())
						continue;
					try {
						entries.add(entry(l.split("\\s+")));
					} catch (Exception e) {
						throw new IOException(manifest + ":" + (i + 1) + ": " + e.getMessage(), e);
					}
				}
				Files.write(out.resolve(name), pack(entries));
				count++;
			}
		}
		System.out.println("PackGen: " + count + " packs written to " + out);
	}

	/** Pack: int count, int offset[count + 1] from the end of the header, then the entries. */
	private static byte[] pack(List<byte[]> entries) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(entries.size());
		int at = 0;
		d.writeInt(0);
		for (byte[] e : entries)
			d.writeInt(at += e.length);
		for (byte[] e : entries)
			d.write(e);
		return b.toByteArray();
	}

	/** One entry: its type byte, then the payload. */
	private static byte[] entry(String[] w) throws IOException {
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
		case "strings": return typed(0, strings(file(arg)));
		case "sheet": return typed(0, new Sheet(file(arg)).bytes());
		case "atlas": return typed(0, png(new Sheet(file(arg)).atlas()));
		case "image": return typed(0, png(box(num(w[1]), num(w[2]), rgb(w[3]), -1)));
		case "tone": return typed(0, wav(num(w[1]), Arrays.stream(w, 2, w.length).mapToInt(PackGen::num).toArray()));
		case "bytes": {
			int[] v = numbers(w);
			byte[] b = new byte[v.length];
			for (int i = 0; i < v.length; i++)
				b[i] = (byte) v[i];
			return typed(0, b);
		}
		case "shorts": return typed(1, array(numbers(w), true));
		case "ints": return typed(2, array(numbers(w), false));
		case "table": {
			List<int[]> rows = rows(w);
			Data d = new Data();
			d.out.writeInt(rows.size());
			for (int[] r : rows)
				d.out.write(array(r, false));
			return typed(3, d.bytes());
		}
		case "tiles": {
			int[] v = numbers(w);
			Data d = new Data();
			d.out.writeShort(v.length);
			for (int x : v)
				d.out.writeShort(x);
			return typed(0, d.bytes());
		}
		case "entities": return typed(0, new Level(file(arg)).entities());
		case "scripts": return typed(0, scripts(file(arg), new Level(file(w[2]))));
		case "grid": return typed(0, new Level(file(arg)).grid());
		case "layer": return typed(0, new Level(file(arg)).layer());
		default: throw new IOException("unknown kind " + w[0]);
		}
	}

	private static byte[] typed(int type, byte[] payload) {
		byte[] e = new byte[payload.length + 1];
		e[0] = (byte) type;
		System.arraycopy(payload, 0, e, 1, payload.length);
		return e;
	}

	/** int n, then n shorts or n ints, big-endian. */
	private static byte[] array(int[] v, boolean shorts) throws IOException {
		Data d = new Data();
		d.out.writeInt(v.length);
		for (int x : v)
			if (shorts)
				d.out.writeShort(x);
			else
				d.out.writeInt(x);
		return d.bytes();
	}

	// ---- numbers

	private static int num(String s) {
		return Integer.decode(s);
	}

	private static int rgb(String s) {
		return 0xFF000000 | Integer.parseInt(s, 16);
	}

	private static Path file(String name) throws IOException {
		Path p = src.resolve(name);
		if (!Files.isRegularFile(p))
			throw new IOException("no file " + p);
		return p;
	}

	/** Lines of a source file without comment lines and blank lines. */
	private static List<String> content(Path f) throws IOException {
		List<String> r = new ArrayList<>();
		for (String l : Files.readAllLines(f, StandardCharsets.UTF_8))
			if (!l.trim().isEmpty() && !l.startsWith("#"))
				r.add(l.replaceAll("\\s+$", ""));
		return r;
	}

	/** True when the arguments name a file rather than giving numbers. */
	private static boolean isFile(String[] w) {
		return w.length == 2 && !w[1].matches("-?(0x)?[0-9a-fA-F]+");
	}

	private static int[] numbers(String[] w) throws IOException {
		List<String> t = new ArrayList<>();
		if (isFile(w)) {
			for (String l : content(file(w[1])))
				t.addAll(Arrays.asList(l.replaceAll("#.*", "").trim().split("\\s+")));
		} else
			t.addAll(Arrays.asList(w).subList(1, w.length));
		t.removeIf(String::isEmpty);
		return t.stream().mapToInt(PackGen::num).toArray();
	}

	private static List<int[]> rows(String[] w) throws IOException {
		List<String> lines = isFile(w) ? content(file(w[1]))
				: Arrays.asList(String.join(" ", Arrays.asList(w).subList(1, w.length)).split("\\|"));
		TreeMap<Integer, int[]> t = new TreeMap<>();
		int next = 0;
		for (String l : lines) {
			l = l.replaceAll("#.*", "").trim();
			if (l.isEmpty())
				continue;
			int colon = l.indexOf(':');
			if (colon >= 0) {
				next = num(l.substring(0, colon).trim());
				l = l.substring(colon + 1).trim();
			}
			t.put(next++, l.isEmpty() ? new int[0] : Arrays.stream(l.split("\\s+")).mapToInt(PackGen::num).toArray());
		}
		List<int[]> r = new ArrayList<>();
		for (int i = 0; !t.isEmpty() && i <= t.lastKey(); i++)
			r.add(t.getOrDefault(i, new int[0]));
		return r;
	}

	private static final class Data {
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(buf);

		byte[] bytes() {
			return buf.toByteArray();
		}

		/** Little-endian 16-bit value (level records). */
		void le16(int v) {
			buf.write(v);
			buf.write(v >> 8);
		}

		void le32(int v) {
			le16(v);
			le16(v >> 16);
		}
	}

	// ---- texts

	/** Text table: int count, int end[count], then the UTF-8 texts back to back. */
	private static byte[] strings(Path f) throws IOException {
		TreeMap<Integer, StringBuilder> t = new TreeMap<>();
		StringBuilder last = null;
		for (String l : content(f)) {
			if (Character.isWhitespace(l.charAt(0))) {
				if (last == null)
					throw new IOException(f + ": continuation before any text");
				if (last.length() > 0 && !last.toString().endsWith("\\n"))
					last.append(' ');
				last.append(l.trim());
				continue;
			}
			int sp = l.indexOf(' ');
			int id = num(sp < 0 ? l : l.substring(0, sp));
			if (t.containsKey(id))
				throw new IOException(f + ": text " + id + " given twice");
			t.put(id, last = new StringBuilder(sp < 0 ? "" : l.substring(sp + 1)));
		}
		if (t.isEmpty())
			throw new IOException(f + ": no text");
		int n = t.lastKey() + 1;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		Data d = new Data();
		d.out.writeInt(n);
		for (int i = 0; i < n; i++) {
			StringBuilder s = t.get(i);
			if (s != null)
				text.write(s.toString().replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
			d.out.writeInt(text.size());
		}
		d.out.write(text.toByteArray());
		return d.bytes();
	}

	// ---- images and sheets

	/** A w x h image: transparent (or filled with fill, when fill != -1) inside a 1-px outline. */
	private static BufferedImage box(int w, int h, int color, int fill) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		draw(img, 0, 0, w, h, color, fill);
		return img;
	}

	private static void draw(BufferedImage img, int x0, int y0, int w, int h, int color, int fill) {
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
				if (edge || fill != -1)
					img.setRGB(x0 + x, y0 + y, edge ? color : fill);
			}
	}

	private static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	/** A sheet file: boxes (frames), animations, palettes; boxes of one size and fill share art. */
	private static final class Sheet {
		int color = 0xFFFF00FF, external;
		TreeMap<Integer, int[]> frames = new TreeMap<>(); // w, h, dx, dy, fill
		TreeMap<Integer, int[]> anims = new TreeMap<>(); // frame, ms, frame, ms ...
		List<int[]> palettes = new ArrayList<>(); // text colour, then from, to pairs
		TreeMap<Integer, int[]> points = new TreeMap<>(); // frame -> dx, dy
		Map<String, int[]> art = new LinkedHashMap<>(); // "w h fill" -> x, y in the atlas
		int atlasW, atlasH;

		Sheet(Path f) throws IOException {
			for (String l : content(f)) {
				l = l.replaceAll("#.*", "").trim();
				if (l.isEmpty())
					continue;
				String[] w = l.split("\\s+");
				try {
					parse(w);
				} catch (RuntimeException e) {
					throw new IOException(f + ": " + l + ": " + e, e);
				}
			}
			for (int i = 0; i < frames.size(); i++)
				if (!frames.containsKey(i))
					throw new IOException(f + ": frame " + i + " missing");
			layout();
		}

		private void parse(String[] w) {
			switch (w[0]) {
			case "color": color = rgb(w[1]); break;
			case "external": external = num(w[1]); break;
			case "point":
			case "points": {
				int k = w[0].equals("point") ? 2 : 3, a = num(w[1]), b = k == 2 ? a : num(w[2]);
				for (int i = a; i <= b; i++)
					points.put(i, new int[] { num(w[k]), num(w[k + 1]) });
				break;
			}
			case "frame":
			case "frames": {
				int k = w[0].equals("frame") ? 2 : 3, a = num(w[1]), b = k == 2 ? a : num(w[2]);
				int fill = w.length > k + 5 && w[k + 4].equals("fill") ? rgb(w[k + 5]) : -1;
				for (int i = a; i <= b; i++)
					frames.put(i, new int[] { num(w[k]), num(w[k + 1]), num(w[k + 2]), num(w[k + 3]), fill });
				break;
			}
			case "anim":
			case "anims": {
				int k = w[0].equals("anim") ? 2 : 3, a = num(w[1]), b = k == 2 ? a : num(w[2]);
				int[] list = new int[2 * (w.length - k)];
				for (int i = k; i < w.length; i++) {
					String[] p = w[i].split(":");
					list[2 * (i - k)] = num(p[0]);
					list[2 * (i - k) + 1] = p.length > 1 ? num(p[1]) : 100;
				}
				for (int i = a; i <= b; i++)
					anims.put(i, list);
				break;
			}
			case "palette": {
				int[] p = new int[1 + 2 * (w.length - 2)];
				p[0] = Integer.parseInt(w[1], 16);
				for (int i = 2; i < w.length; i++) {
					String[] c = w[i].split("=");
					p[2 * i - 3] = rgb(c[0]);
					p[2 * i - 2] = rgb(c[1]);
				}
				palettes.add(p);
				break;
			}
			default: throw new IllegalArgumentException("unknown line");
			}
		}

		private static String key(int[] f) {
			return f[0] + " " + f[1] + " " + f[4];
		}

		/** Places each distinct box on shelves, 1 px apart, at most 512 px wide (or the widest). */
		private void layout() {
			int max = 512, x = 0, y = 0, shelf = 0;
			for (int[] f : frames.values())
				max = Math.max(max, f[0]);
			for (int[] f : frames.values()) {
				String k = key(f);
				if (art.containsKey(k))
					continue;
				if (x + f[0] > max) {
					x = 0;
					y += shelf + 1;
					shelf = 0;
				}
				art.put(k, new int[] { x, y });
				atlasW = Math.max(atlasW, x + f[0]);
				x += f[0] + 1;
				shelf = Math.max(shelf, f[1]);
				atlasH = Math.max(atlasH, y + shelf);
			}
		}

		BufferedImage atlas() {
			BufferedImage img = new BufferedImage(Math.max(1, atlasW), Math.max(1, atlasH), BufferedImage.TYPE_INT_ARGB);
			for (int[] f : frames.values()) {
				int[] at = art.get(key(f));
				draw(img, at[0], at[1], f[0], f[1], color, f[4]);
			}
			return img;
		}

		/** The sheet in Sprite's format; module i is frame i's box. */
		byte[] bytes() throws IOException {
			Data d = new Data();
			DataOutputStream o = d.out;
			if (external > 0) {
				o.writeShort(external);
				for (int i = 0; i < external; i++)
					o.writeInt(0);
			} else if (frames.isEmpty()) {
				o.writeShort(0);
			} else {
				byte[] p = png(atlas());
				o.writeShort(1);
				o.writeInt(p.length);
				o.write(p);
			}
			o.writeShort(frames.size());
			for (int[] f : frames.values()) {
				int[] at = art.get(key(f));
				for (int v : new int[] { 0, at[0], at[1], f[0], f[1] })
					o.writeShort(v);
			}
			o.writeShort(frames.size());
			for (int i = 0; i < frames.size(); i++) {
				int[] f = frames.get(i);
				o.writeByte(1);
				for (int v : new int[] { i, f[2], f[3] })
					o.writeShort(v);
			}
			int n = Math.max(frames.size(), anims.isEmpty() ? 0 : anims.lastKey() + 1);
			o.writeShort(n);
			for (int i = 0; i < n; i++) {
				int[] a = anims.containsKey(i) ? anims.get(i) : i < frames.size() ? new int[] { i, 100 } : new int[0];
				o.writeByte(a.length / 2);
				for (int v : a)
					o.writeShort(v);
			}
			o.writeByte(palettes.size());
			for (int[] p : palettes) {
				o.writeInt(p[0]);
				o.writeByte((p.length - 1) / 2);
				for (int i = 1; i < p.length; i++)
					o.writeInt(p[i]);
			}
			if (!points.isEmpty()) {
				o.writeShort(points.size());
				for (Map.Entry<Integer, int[]> e : points.entrySet())
					for (int v : new int[] { e.getKey(), e.getValue()[0], e.getValue()[1] })
						o.writeShort(v);
			}
			return d.bytes();
		}
	}

	// ---- sounds

	/** RIFF WAV, 8000 Hz, 8-bit unsigned mono: the notes in turn, quiet, with short fades. */
	private static byte[] wav(int ms, int[] hz) throws IOException {
		int rate = 8000, n = rate * ms / 1000, fade = rate / 200;
		byte[] pcm = new byte[n];
		double phase = 0;
		for (int i = 0; i < n; i++) {
			int note = i * hz.length / n, start = note * n / hz.length, end = (note + 1) * n / hz.length;
			phase += 2 * Math.PI * hz[note] / rate;
			double env = Math.min(1, Math.min(i - start, end - 1 - i) / (double) fade);
			pcm[i] = (byte) (128 + Math.round(24 * env * Math.sin(phase)));
		}
		Data d = new Data();
		d.out.writeBytes("RIFF");
		d.le32(36 + n);
		d.out.writeBytes("WAVEfmt ");
		d.le32(16);
		d.le16(1); // PCM
		d.le16(1); // mono
		d.le32(rate);
		d.le32(rate);
		d.le16(1);
		d.le16(8);
		d.out.writeBytes("data");
		d.le32(n);
		d.out.write(pcm);
		return d.bytes();
	}

	// ---- levels

	/** Command names of script files: code, then per value 2 (16 bit) or 1 (byte). */
	private static final Map<String, int[]> COMMANDS = new LinkedHashMap<>();
	static {
		COMMANDS.put("bars", new int[] { 1 });
		COMMANDS.put("nobars", new int[] { 2 });
		COMMANDS.put("checkpoint", new int[] { 8 });
		COMMANDS.put("back", new int[] { 10 });
		COMMANDS.put("pan", new int[] { 11, 2, 2 });
		COMMANDS.put("talk", new int[] { 21, 2, 2 });
		COMMANDS.put("say", new int[] { 23, 2, 2 });
		COMMANDS.put("narrate", new int[] { 24, 2, 2 });
		COMMANDS.put("spawn", new int[] { 36, 2, 2, 2, 2 });
		COMMANDS.put("end", new int[] { 42, 1 });
		COMMANDS.put("hint", new int[] { 103, 2 });
		COMMANDS.put("sound", new int[] { 114, 2 });
	}

	/** Level entry 1 from a script file (format at the top). */
	private static byte[] scripts(Path f, Level level) throws IOException {
		List<List<List<String>>> scripts = new ArrayList<>(); // per script: groups, a group's lines
		List<Integer> ids = new ArrayList<>();
		for (String l : content(f)) {
			l = l.replaceAll("#.*", "").trim();
			if (l.isEmpty())
				continue;
			String[] w = l.split("\\s+");
			if (w[0].equals("script")) {
				ids.add(num(w[1]));
				scripts.add(new ArrayList<>());
			} else if (scripts.isEmpty())
				throw new IOException(f + ": " + l + " before any script");
			else if (w[0].equals("group") || scripts.get(scripts.size() - 1).isEmpty())
				scripts.get(scripts.size() - 1).add(new ArrayList<>(Arrays.asList(w[0].equals("group") ? l : "group 1")));
			if (!w[0].equals("script") && !w[0].equals("group"))
				scripts.get(scripts.size() - 1).get(scripts.get(scripts.size() - 1).size() - 1).add(l);
		}
		Data d = new Data();
		d.buf.write(scripts.size());
		for (int i = 0; i < scripts.size(); i++) {
			d.le16(ids.get(i));
			d.buf.write(scripts.get(i).size());
			d.le16(0);
			for (List<String> g : scripts.get(i)) {
				String[] head = g.get(0).split("\\s+");
				int kind = num(head[1]);
				d.buf.write(kind);
				d.buf.write(0);
				if (kind == 2 || kind == 3)
					d.le16(head.length > 2 ? value(head[2], level) : 0);
				d.le16(g.size() - 1);
				for (String frame : g.subList(1, g.size())) {
					String[] parts = frame.split(";");
					String[] first = parts[0].trim().split("\\s+", 2);
					d.le16(num(first[0]));
					parts[0] = first.length > 1 ? first[1] : "";
					List<String> cmds = new ArrayList<>();
					for (String c : parts)
						if (!c.trim().isEmpty())
							cmds.add(c.trim());
					d.buf.write(cmds.size());
					for (String c : cmds) {
						String[] a = c.split("\\s+");
						int[] spec = a[0].equals("code") ? null : COMMANDS.get(a[0]);
						if (a[0].equals("code")) {
							d.buf.write(num(a[1]));
							for (int k = 2; k < a.length; k++)
								d.le16(value(a[k], level));
							continue;
						}
						if (spec == null || a.length != spec.length)
							throw new IOException(f + ": bad command " + c);
						d.buf.write(spec[0]);
						for (int k = 1; k < spec.length; k++)
							if (spec[k] == 1)
								d.buf.write(value(a[k], level));
							else
								d.le16(value(a[k], level));
					}
				}
			}
		}
		return d.bytes();
	}

	/** A number, or an entity letter of the level: its id. */
	private static int value(String v, Level level) throws IOException {
		if (v.length() == 1 && level.legend.containsKey(v.charAt(0)))
			return level.idOf(v.charAt(0));
		return num(v);
	}

	/** An ASCII level map: entity letters, then the rows of 20-px cells. */
	private static final class Level {
		Map<Character, int[]> legend = new LinkedHashMap<>(); // type, values...
		List<String> rows = new ArrayList<>();
		List<int[]> places = new ArrayList<>(); // letter, column, row

		Level(Path f) throws IOException {
			boolean map = false;
			for (String l : Files.readAllLines(f, StandardCharsets.UTF_8)) {
				l = l.replaceAll("\\s+$", "");
				// Rows have no spaces: a line with one after the rows is a comment or a directive.
				if (l.isEmpty() || (!map || l.indexOf(' ') >= 0) && l.startsWith("#"))
					continue;
				if (l.startsWith("place ") || map && l.startsWith("entity ")) {
					String[] w = l.replaceAll("#.*", "").trim().split("\\s+");
					if (w[0].equals("entity"))
						legend.put(w[1].charAt(0), Arrays.stream(w, 2, w.length).mapToInt(PackGen::num).toArray());
					else
						places.add(new int[] { w[1].charAt(0), num(w[2]), num(w[3]) });
					continue;
				}
				if (map) {
					if (!rows.isEmpty() && l.length() != rows.get(0).length())
						throw new IOException(f + ": rows of different lengths");
					rows.add(l);
				} else if (l.trim().equals("map")) {
					map = true;
				} else {
					String[] w = l.replaceAll("#.*", "").trim().split("\\s+");
					if (!w[0].equals("entity") || w[1].length() != 1)
						throw new IOException(f + ": " + l);
					legend.put(w[1].charAt(0), Arrays.stream(w, 2, w.length).mapToInt(PackGen::num).toArray());
				}
			}
			if (rows.isEmpty())
				throw new IOException(f + ": no map");
			for (int[] p : places)
				if (!legend.containsKey((char) p[0]) || p[2] >= rows.size() || p[1] >= rows.get(p[2]).length()
						|| code(rows.get(p[2]).charAt(p[1])) != 1)
					throw new IOException(f + ": place " + (char) p[0] + " " + p[1] + " " + p[2] + " is no floor cell");
		}

		int code(char c) {
			if (legend.containsKey(c) || c == '.')
				return 1;
			if (c == '_')
				return 0;
			if (c == '#')
				return 2;
			if (c == '=')
				return 3;
			if (c >= '4' && c <= '9')
				return c - '0';
			throw new IllegalArgumentException("unknown cell '" + c + "'");
		}

		byte[] entities() {
			Data d = new Data();
			int id = 0;
			for (int y = 0; y < rows.size(); y++)
				for (int x = 0; x < rows.get(y).length(); x++) {
					int[] e = legend.get(rows.get(y).charAt(x));
					if (e == null)
						continue;
					d.buf.write(e.length + 3);
					d.le16(e[0]);
					d.le16(id++);
					d.le16(x * 20 + 10);
					d.le16(y * 20 + 10);
					for (int i = 1; i < e.length; i++)
						d.le16(e[i]);
				}
			for (int[] p : places) {
				int[] e = legend.get((char) p[0]);
				d.buf.write(e.length + 3);
				d.le16(e[0]);
				d.le16(id++);
				d.le16(p[1] * 20 + 10);
				d.le16(p[2] * 20 + 10);
				for (int i = 1; i < e.length; i++)
					d.le16(e[i]);
			}
			return d.bytes();
		}

		/** Id of the first entity with letter c (ids run in reading order, then the places, as in
		 * entities). */
		int idOf(char c) throws IOException {
			int id = 0;
			for (String r : rows)
				for (char x : r.toCharArray())
					if (legend.containsKey(x)) {
						if (x == c)
							return id;
						id++;
					}
			for (int[] p : places) {
				if (p[0] == c)
					return id;
				id++;
			}
			throw new IOException("no entity " + c + " on the map");
		}

		byte[] grid() {
			Data d = new Data();
			for (String r : rows)
				for (char c : r.toCharArray())
					d.buf.write(code(c) - 1);
			return d.bytes();
		}

		byte[] layer() throws IOException {
			Data d = new Data();
			d.out.writeShort(rows.get(0).length());
			d.out.writeShort(rows.size());
			for (String r : rows)
				for (char c : r.toCharArray())
					d.out.writeShort(code(c));
			return d.bytes();
		}
	}
}
