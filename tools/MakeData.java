import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the game's data catalogs and placeholder art and sounds into src/main/resources.
 * Run from the project root: java tools/MakeData.java
 * Formats are those CommandHandler and Level read (see their comments); all big-endian.
 */
public class MakeData {
	static final Path RES = Path.of("src/main/resources");
	static final int MAGENTA = 0x7C1F; // replaced by Level's pulsing colour while the hero plays

	/** 15-bit 5-5-5 colour from 8-bit channels. */
	static int rgb(int r, int g, int b) {
		// For example rgb(240, 200, 160) = 30 << 10 | 25 << 5 | 20 = 31540; the low 3 bits of each
		// channel are dropped.
		return (r >> 3) << 10 | (g >> 3) << 5 | b >> 3;
	}

	static final int SKIN = rgb(240, 200, 160), DARK = rgb(20, 20, 40), RED = rgb(255, 30, 30),
			WHITE = rgb(255, 255, 255), F_COL = rgb(40, 70, 210), H_COL = rgb(250, 110, 20),
			I_COL = rgb(170, 215, 255), T_COL = rgb(200, 110, 40);

	/** A growing list of 16-bit words. */
	static class Words extends ArrayList<Integer> {
		Words w(int... v) {
			for (int x : v)
				add(x);
			return this;
		}

		byte[] bytes() {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int x : this) {
				// Only the low 8 bits are written, so negative words come out in 16-bit two's
				// complement, e.g. -7424 becomes E3 00.
				b.write(x >> 8);
				b.write(x);
			}
			return b.toByteArray();
		}
	}

	/** One bone of a model: parent (255 = root), offset from it, vertices in world units (stored x128), triangles (colour, 3, a, b, c). */
	static class Bone {
		int parent, ox, oy;
		Words verts = new Words(), polys = new Words();
		int polyCount;

		Bone(int parent, int ox, int oy) {
			this.parent = parent;
			this.ox = ox;
			this.oy = oy;
		}

		int v(int x, int y) {
			verts.w(x * 128, y * 128);
			// This is the bone's vertex index, two words per vertex. Shared corners are not
			// merged, so each rect adds 4 new vertices.
			return verts.size() / 2 - 1;
		}

		Bone tri(int col, int x0, int y0, int x1, int y1, int x2, int y2) {
			polys.w(col, 3, v(x0, y0), v(x1, y1), v(x2, y2));
			polyCount++;
			return this;
		}

		/** Axis-aligned rectangle as two triangles (fillTriangle draws only three vertices); col2 colours the upper-left one. */
		Bone rect(int col, int x0, int y0, int x1, int y1) {
			return rect(col, col, x0, y0, x1, y1);
		}

		Bone rect(int col, int col2, int x0, int y0, int x1, int y1) {
			int a = v(x0, y0), b = v(x1, y0), c = v(x1, y1), d = v(x0, y1);
			// Triangle a, b, c takes col, and a, c, d (the corner x0, y1) takes col2.
			polys.w(col, 3, a, b, c, col2, 3, a, c, d);
			polyCount += 2;
			return this;
		}
	}

	/** modelData[0] = bone count = offset of bone 0, [1..N-1] offsets, then records of 10 words, vertices, polygons. */
	static Words model(Bone... bones) {
		Words m = new Words();
		// The offset table itself takes one word per bone, so bone 0 starts right after it.
		int offset = bones.length;
		for (int i = 0; i < bones.length; i++) {
			m.add(offset);
			// A record is 10 header words, the vertices, 1 polygon count and the polygons. For
			// example one rect makes 10 + 8 + 1 + 10 = 29 words.
			offset += 11 + bones[i].verts.size() + bones[i].polys.size();
		}
		for (int i = 0; i < bones.length; i++) {
			Bone b = bones[i];
			// vector index, parent, length, joint size and colour, end size and colour (no circles), vertex count, offset
			m.w(i, b.parent, 0, 0, 0, 0, 0, b.verts.size() / 2, b.ox, b.oy);
			// Unlike the vertices, ox and oy are stored without the x128 scale.
			m.addAll(b.verts);
			m.w(b.polyCount);
			m.addAll(b.polys);
		}
		return m;
	}

	/** A hero: torso (root, hips at its origin), head, two arms, two legs; about 210 units tall standing on y = 0. */
	static Words hero(int col, int half, boolean flames) {
		// Level works out the pulsing colour for H and I only, so only they carry magenta parts.
		int limbTop = flames ? MAGENTA : col;
		Bone torso = new Bone(255, 0, 0).rect(col, -half, 0, half, 72).tri(flames ? MAGENTA : WHITE, -8, 40, 8, 40, 0, 58).rect(DARK, -half, 0, half, 8);
		Bone head = new Bone(0, 0, 72).rect(SKIN, -14, 4, 14, 34).rect(col, -15, 28, 15, 38).rect(DARK, 2, 18, 8, 23);
		Bone armL = new Bone(0, -half - 5, 66).rect(col, limbTop, -5, -58, 5, 0).rect(SKIN, -5, -66, 5, -58);
		Bone armR = new Bone(0, half + 5, 66).rect(col, limbTop, -5, -58, 5, 0).rect(SKIN, -5, -66, 5, -58);
		// The legs reach y = -100 from the hips and the head top is at 72 + 38 = 110, so with the
		// hips 100 units up the hero stands 210 units tall with its feet on y = 0.
		Bone legL = new Bone(0, -half / 2, 0).rect(col, limbTop, -8, -90, 8, 0).rect(DARK, -9, -100, 10, -90);
		Bone legR = new Bone(0, half / 2, 0).rect(col, limbTop, -8, -90, 8, 0).rect(DARK, -9, -100, 10, -90);
		return model(torso, head, armL, armR, legL, legR);
	}

	/** Two frames: standing, then arms and legs swung a little (vectors (cos, sin) * 1024, CCW). */
	static Words sway(int bones) {
		// The header is the frame count and then the bone count, which the caller takes from word
		// 0 of the model.
		Words a = new Words().w(2, bones);
		for (int i = 0; i < bones; i++)
			a.w(1024, 0);
		// There are six swings, one per hero bone; a bone count above 6 throws
		// ArrayIndexOutOfBoundsException.
		int[][] swing = {{1022, 36}, {1022, -36}, {1016, 128}, {1016, -128}, {1020, -89}, {1020, 89}};
		for (int i = 0; i < bones; i++)
			a.w(swing[i]);
		// The hips drop 2 units in the second frame.
		return a.w(0, 100 * 128, 0, 98 * 128); // root (hips) per frame, 1/128 unit
	}

	/** A cutscene head about 60 units across, centred on the origin. */
	static Words head(int face, int hair, int eyes, boolean hood) {
		Bone b = new Bone(255, 0, 0);
		if (hood)
			b.rect(hair, -30, -30, 30, 30);
		b.rect(face, -22, -28, 22, 18).rect(eyes, -14, 0, -5, 6).rect(eyes, 5, 0, 14, 6).rect(DARK, -8, -17, 8, -12);
		if (!hood)
			b.rect(hair, -26, 16, 26, 30).tri(hair, -26, 16, -22, 16, -26, -10).tri(hair, 22, 16, 26, 16, 26, -10);
		return model(b);
	}

	// ---- levels: collision boxes with matching art, entity records
	static Words header, art, shapeGroups, lineGroups, ents, boxes;

	static void group(Words list, int x, int y, int x0, int y0, int x1, int y1, int[]... parts) {
		list.w(art.size() * 4, x, y); // entries hold 4 x the word index into ent_NN
		// The group's index is taken before its art is appended, so it points at this group's own
		// first word.
		art.w(parts.length, x0, y0, x1, y1);
		for (int[] p : parts)
			art.w(p);
	}

	/** A solid box, drawn as tiles of at most 250 units (groups are culled by origin), origins at tile centres, top edge lit. */
	static void solid(int x0, int y0, int x1, int y1, int col, int edge) {
		// The collision box is recorded once, whole, while the drawing is split into tiles.
		boxes.w(x0, y0, x1, y1);
		for (int a = x0; a < x1; a += 250)
			for (int b = y0; b < y1; b += 250) {
				// For example, the ground (0, -200)-(3600, 0) gives 15 tiles of at most 250 x 200,
				// with the last one 100 wide and centred on x 3550.
				int c = Math.min(a + 250, x1), d = Math.min(b + 250, y1), cx = (a + c) / 2, cy = (b + d) / 2;
				// Part corners are relative to the tile's centre, and the lit edge is a strip 8
				// units high.
				int[] fill = {1, a - cx, d - cy, col, c - a, d - b}, top = {1, a - cx, d - cy, edge, c - a, 8};
				// Only tiles that touch the box's top edge get the lit strip.
				if (d == y1)
					group(shapeGroups, cx, cy, a - cx, b - cy, c - cx, d - cy, fill, top);
				else
					group(shapeGroups, cx, cy, a - cx, b - cy, c - cx, d - cy, fill);
			}
	}

	static void ent(int type, int x, int y, int e0, int e1, int e2) {
		ents.w(type, x, y, e0, e1, e2);
	}

	static final int[] HALF_HEIGHT = {0, 40, 30, 50}; // bot1..bot3, centre above the surface
	static final byte[] LEVEL_HEROES = {2, 2, 1, 0, 2, 1, 3, 0, 1, 3, 0, 1, 3, 2}; // Gui.levelHeroes

	static void level(int id, Map<String, byte[]> cat) {
		art = new Words();
		shapeGroups = new Words();
		lineGroups = new Words();
		ents = new Words();
		boxes = new Words();
		int[][] ground = {{rgb(90, 70, 50), rgb(60, 170, 60)}, {rgb(80, 80, 90), rgb(170, 170, 190)},
				{rgb(100, 60, 40), rgb(220, 140, 60)}, {rgb(50, 60, 90), rgb(100, 200, 230)}};
		// The ground colours repeat every 4 level ids.
		int g = ground[id % 4][0], e = ground[id % 4][1], w = 3600;
		solid(0, -200, w, 0, g, e); // ground
		solid(-100, -200, 0, 1200, g, e); // walls and ceiling
		solid(w, -200, w + 100, 1200, g, e);
		solid(-100, 1200, w + 100, 1300, g, e);
		solid(700, 0, 950, 150, g, e); // steps from the ground and floating platforms above them
		solid(1050, 250, 1350, 280, g, e);
		solid(1700, 0, 1900, 180, g, e);
		solid(2000, 280, 2300, 310, g, e);
		solid(2700, 0, 2850, 120, g, e);
		// Only even ids get a door, to go with the exit actor they receive further down.
		if (id % 2 == 0) // the exit's door
			group(shapeGroups, 3400, 110, -40, -110, 40, 110, new int[] {1, -40, 110, DARK, 80, 220}, new int[] {0, -40, 110, e, 80, 220},
					new int[] {5, 20, 10, e, 10});
		group(lineGroups, 1200, 280, -150, 0, 150, 40, new int[] {9, -150, 40, e, 150, 40}, new int[] {9, -150, 0, e, -150, 40},
				new int[] {9, 150, 0, e, 150, 40}); // railing on the first platform, drawn in front
		ent(0, 200, 0, LEVEL_HEROES[id], 0, 0); // start
		ent(1, 0, 0, 0, 1, 0); // zoom 100%, flying camera lead
		ent(2, 0, 0, 100 * id, 0, 0); // bonus
		ent(3, 0, 0, 16 + 8 * (id % 3), 0, 0); // background
		ent(4, 0, 0, 24 + 8 * (id % 4), 0, 0);
		ent(5, 0, 0, 64 + 16 * (id % 5), 0, 0);
		ent(13, 200, 100, 150 + 10 * (id % 4), 0, 0); // timer, seconds
		// ids 1 to 4 give 2 hit points, 5 to 9 give 3 and 10 to 13 give 4.
		int hp = 2 + id / 5;
		int[][] bots = {{10, 500, 0, 100}, {10, 1200, 280, 80}, {10, 1400, 0, 150}, {10, 2450, 0, 150}, {32, 2150, 310, 60}};
		for (int i = 0; i < bots.length; i++) {
			// s cycles through 1 to 3 and never reaches 0, so HALF_HEIGHT[0] never raises a robot
			// off its surface.
			int s = 1 + (i + id) % 3;
			ent(bots[i][0], bots[i][1], bots[i][2] + HALF_HEIGHT[s], s, hp, bots[i][3]);
		}
		ent(11, 825, 190, 4, 0, 0); // pickups: pickup4, powermax, health
		ent(11, 2260, 350, 5, 0, 0);
		ent(11, 3000, 40, 6, 0, 0);
		if (id % 2 == 1) {
			ent(12, 3400, 100, 4, 78, Math.min(2, id / 5)); // objective: 4 of the 5 robots, label text 78
		} else {
			ent(14, 3400, 100, 79, 0, 0); // exit, dialogue text 79
			ent(30, 200, 100, 7, 0, 0); // arrow toward it
		}
		// The counts are the word totals divided by the record sizes (3, 3, 6, 4), and the
		// sections follow in that same order.
		header = new Words().w(shapeGroups.size() / 3, lineGroups.size() / 3, ents.size() / 6, boxes.size() / 4, 24);
		header.addAll(shapeGroups);
		header.addAll(lineGroups);
		header.addAll(ents);
		header.addAll(boxes);
		// The id is padded to two digits, e.g. 7 gives "lev_07".
		String nn = (id < 10 ? "0" : "") + id;
		cat.put("lev_" + nn, header.bytes());
		cat.put("ent_" + nn, art.bytes());
	}

	/** Cutscene script: per line speaker, name, text, side, wait; ends with 5. */
	static byte[] script(int... lines) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// lines must hold whole groups of 4 values, or the last group throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < lines.length; i += 4) {
			// Each value is cast to a byte, so anything above 127 reads back negative if the
			// reader treats the byte as signed.
			byte[] cmd = {0, (byte) lines[i], 2, 0, (byte) lines[i + 1], 1, 0, (byte) lines[i + 2], 3, (byte) lines[i + 3]};
			b.write(cmd, 0, cmd.length);
			// A 4 goes between lines but not after the last one, where 5 takes its place.
			if (i + 4 < lines.length)
				b.write(4);
		}
		b.write(5);
		return b.toByteArray();
	}

	/** Catalog: two ignored ints (entry count, data size), then hash of "/name.bin", byte length, data. */
	static void catalog(String file, Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(entries.size());
		d.writeInt(0);
		for (Map.Entry<String, byte[]> en : entries.entrySet()) {
			// Entries are found only by String.hashCode, so a renamed key needs its reader's name
			// to change with it.
			d.writeInt(("/" + en.getKey() + ".bin").hashCode());
			d.writeInt(en.getValue().length);
			d.write(en.getValue());
		}
		Files.write(RES.resolve(file), b.toByteArray());
	}

	static void png(String name, int w, int h, int[]... rects) throws IOException {
		// The image has no alpha channel, and any area no rectangle covers stays black.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int[] r : rects) { // colour, x, y, w, h
			g.setColor(new Color(r[0]));
			g.fillRect(r[1], r[2], r[3], r[4]);
		}
		ImageIO.write(img, "png", RES.resolve(name).toFile());
	}

	static byte[] le(int v, int n) {
		// The bytes are little-endian, as WAV needs, e.g. le(836, 4) gives 44 03 00 00.
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (v >> 8 * i);
		return b;
	}

	/** 0.1 s of silence: PCM WAV, 8 kHz, 8-bit, mono. */
	static void wav(String name) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int n = 800;
		b.write("RIFF".getBytes());
		// The RIFF size counts everything after this field: 36 header bytes plus n data bytes.
		b.write(le(36 + n, 4));
		b.write("WAVEfmt ".getBytes());
		b.write(le(16, 4));
		b.write(le(1, 2)); // PCM
		b.write(le(1, 2)); // mono
		b.write(le(8000, 4));
		b.write(le(8000, 4)); // bytes per second
		b.write(le(1, 2)); // block align
		b.write(le(8, 2)); // bits
		b.write("data".getBytes());
		b.write(le(n, 4));
		for (int i = 0; i < n; i++)
			b.write(128); // 8-bit PCM is unsigned: 128 is silence
		Files.write(RES.resolve(name), b.toByteArray());
	}

	/** Silent MIDI format 0: one track, a tempo, then end of track after one beat. */
	static void mid(String name) throws IOException {
		// The tempo is 0x07A120 = 500000 µs per beat. End of track comes after a delta of 0x60 =
		// 96 ticks, which is one beat at the division below.
		byte[] track = {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0x60, (byte) 0xFF, 0x2F, 0};
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("MThd");
		d.writeInt(6);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(96);
		d.writeBytes("MTrk");
		d.writeInt(track.length);
		d.write(track);
		Files.write(RES.resolve(name), b.toByteArray());
	}

	public static void main(String[] args) throws IOException {
		// This must be set before any AWT class loads, so that BufferedImage and ImageIO work
		// without a display.
		System.setProperty("java.awt.headless", "true");
		Files.createDirectories(RES);

		// Xmen.cat: hero models, level shapes (one bone, centred on the actor), cutscene heads and scripts.
		// Heroes' animations go in XmenF/H/I/T.cat, animations in XmenF/H/I/T.cat (slot 00 only; others fall back to it)
		String[] letters = {"F", "H", "I", "T"};
		Words[] heroes = {hero(F_COL, 18, false), hero(H_COL, 18, true), hero(I_COL, 16, true), hero(T_COL, 25, false)};
		Map<String, byte[]> main = new LinkedHashMap<>();
		for (int i = 0; i < 4; i++) {
			main.put(letters[i], heroes[i].bytes());
			Map<String, byte[]> anims = new LinkedHashMap<>();
			// Word 0 of a hero model is its bone count, which sway needs for its header and
			// frames.
			anims.put(letters[i] + "_00", sway(heroes[i].get(0)).bytes());
			catalog("Xmen" + letters[i] + ".cat", anims);
		}
		main.put("bot1", model(new Bone(255, 0, 0).rect(rgb(140, 140, 150), -30, -40, 30, 25).rect(rgb(70, 70, 80), -20, 25, 20, 40)
				.rect(RED, -10, 29, 10, 35).rect(DARK, -30, -40, 30, -32)).bytes());
		main.put("bot2", model(new Bone(255, 0, 0).tri(DARK, -35, -30, -20, -30, -25, -10).tri(DARK, 20, -30, 35, -30, 25, -10)
				.rect(rgb(110, 130, 100), -35, -15, 35, 20).tri(rgb(70, 90, 60), -20, 20, 20, 20, 0, 30).rect(RED, 15, 0, 30, 10)).bytes());
		main.put("bot3", model(new Bone(255, 0, 0).rect(rgb(100, 110, 150), -25, -50, 25, 30).tri(rgb(50, 55, 80), -25, 30, 25, 30, 0, 50)
				.rect(RED, -12, 33, 12, 40).rect(DARK, -25, -10, 25, -4)).bytes());
		main.put("pickup4", model(new Bone(255, 0, 0).tri(rgb(255, 220, 0), -18, 0, 18, 0, 0, 18).tri(rgb(255, 220, 0), -18, 0, 0, -18, 18, 0)
				.rect(F_COL, -7, -7, 7, 7)).bytes());
		main.put("powermax", model(new Bone(255, 0, 0).rect(rgb(40, 200, 60), -17, -17, 17, 17).tri(WHITE, -8, -12, 10, 0, -8, 12)).bytes());
		main.put("health", model(new Bone(255, 0, 0).rect(WHITE, -17, -17, 17, 17).rect(RED, -5, -14, 5, 14).rect(RED, -14, -5, 14, 5)).bytes());
		main.put("arrow", model(new Bone(255, 0, 0).rect(rgb(255, 230, 0), -50, -8, 10, 8).tri(rgb(255, 230, 0), 10, -25, 50, 0, 10, 25)).bytes());
		main.put("f_head_a", head(SKIN, rgb(80, 60, 40), F_COL, false).bytes());
		main.put("h_head_a", head(SKIN, H_COL, DARK, false).bytes());
		main.put("i_head_a", head(SKIN, rgb(250, 230, 120), I_COL, false).bytes());
		main.put("t_head_a", head(T_COL, rgb(150, 80, 30), DARK, false).bytes());
		main.put("d_head_a", head(rgb(160, 165, 170), rgb(30, 110, 50), DARK, true).bytes());
		// speakers: 0 f, 1 h, 2 i, 3 t, 4 d (Level.cutsceneSpriteNames); names 80..84 by speaker
		main.put("cut01i", script(0, 80, 85, 0, 1, 81, 86, 1, 4, 84, 87, 0));
		main.put("cut01s", script(2, 82, 88, 0, 3, 83, 89, 1));
		main.put("cut01f", script(4, 84, 90, 1, 0, 80, 91, 0));
		main.put("cutwon", script(0, 80, 92, 0, 1, 81, 93, 1, 2, 82, 94, 0));
		main.put("cutlost", script(4, 84, 95, 1, 3, 83, 96, 0));
		catalog("Xmen.cat", main);

		Map<String, byte[]> levels = new LinkedHashMap<>();
		// Level ids start at 1, so the level catalog has no lev_00.
		for (int id = 1; id <= 13; id++)
			level(id, levels);
		catalog("XmenLvl.cat", levels);

		// placeholder art: rectangles of colour, x, y, w, h
		int navy = 0x10205A, gold = 0xF0C020;
		png("splash.png", 176, 220, new int[] {navy, 0, 0, 176, 220}, new int[] {gold, 20, 90, 136, 40});
		png("fflogo.png", 150, 40, new int[] {0x2040C0, 0, 0, 150, 40}, new int[] {0xFFFFFF, 4, 4, 142, 32}, new int[] {0x2040C0, 8, 8, 134, 24});
		png("ffteam.png", 176, 60, new int[] {0x000000, 0, 0, 176, 60}, new int[] {0x2846D2, 20, 10, 26, 50}, new int[] {0xFA6E14, 60, 10, 26, 50},
				new int[] {0xAAD7FF, 100, 10, 26, 50}, new int[] {0xC86E28, 136, 6, 32, 54});
		png("4.png", 56, 56, new int[] {0x2040C0, 0, 0, 56, 56}, new int[] {0xFFFFFF, 24, 8, 8, 40}, new int[] {0xFFFFFF, 12, 28, 32, 8});
		png("EnergyBars.png", 82, 130, new int[] {0x000000, 0, 0, 82, 130}, new int[] {0x808080, 0, 0, 82, 26}, new int[] {0xE02020, 2, 2, 16, 16},
				new int[] {0x000000, 19, 8, 58, 11}, new int[] {0xA0AAEC, 20, 9, 56, 9}, new int[] {0x808080, 0, 26, 82, 104},
				new int[] {0x2846D2, 2, 35, 56, 9}, new int[] {0x2846D2, 62, 28, 18, 18}, new int[] {0xFA6E14, 2, 61, 56, 9},
				new int[] {0xFA6E14, 62, 54, 18, 18}, new int[] {0xAAD7FF, 2, 87, 56, 9}, new int[] {0xAAD7FF, 62, 80, 18, 18},
				new int[] {0xC86E28, 2, 113, 56, 9}, new int[] {0xC86E28, 62, 106, 18, 18});
		png("4bottombar.png", 176, 20, new int[] {0x212B5E, 0, 0, 176, 20}, new int[] {0x4050A0, 0, 0, 176, 2});
		for (String logo : new String[] {"mformalogo.png", "actlogo.png", "marvellogo.png", "foxlogo.png"})
			png(logo, 100, 40, new int[] {0x000000, 0, 0, 100, 40}, new int[] {0x606060, 2, 2, 96, 36});
		for (String s : new String[] {"beep", "bonusdown", "bonusup", "enemy_laser", "hit", "pickup", "special", "whoosh"})
			wav(s + ".wav");
		mid("title_tune.mid");
		mid("short_loop.mid");
		for (File f : RES.toFile().listFiles())
			System.out.println(f.length() + "\t" + f.getName());
	}
}
