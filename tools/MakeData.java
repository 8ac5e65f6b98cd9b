import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder data into src/main/resources: x.dat (sprite groups and tile sizes, read
 * by LevelData.loadData), x.map (missions, LevelData.loadMap), one flat-colour PNG per drawn tile
 * and silent 0.mid and 4.mid. Run from the repo root: java tools/MakeData.java
 * No randomness, so a rerun gives identical bytes. It re-reads what it wrote and fails loudly.
 */
public class MakeData {
  static final Path OUT = Paths.get("src/main/resources");
  // LevelData's fixed table sizes; loadData has no bounds checks, so the totals must fit.
  static final int GROUPS = 126, CELLS = 568, PIECES = 70, SUBS = 971, TILES = 281;

  static void check(boolean ok, String what) { if (!ok) throw new IllegalStateException(what); }

  // ---- tiles: size and colour per id; every id with a size gets a PNG
  static final int[] tw = new int[TILES], th = new int[TILES], rgb = new int[TILES];

  static int tile(int id, int w, int h, int color) {
    check(tw[id] == 0, "tile " + id + " defined twice");
    tw[id] = w; th[id] = h; rgb[id] = color;
    return id;
  }

  // Map tiles sit in a byte of the terrain layer, so their ids stay <= 127. Sprite ids avoid the
  // UI ids and the ids listed in LevelData.tileIds.
  static final int GROUND = tile(100, 16, 16, 0x2E5A1E), GROUND2 = tile(101, 16, 16, 0x386A28),
    BORDER = tile(102, 16, 16, 0x6E6E6E), WALL = tile(103, 16, 16, 0x585868),
    BODY_PLAYER = tile(130, 24, 24, 0x30B030), BODY_LIGHT = tile(131, 24, 24, 0xC03030),
    BODY_HEAVY = tile(132, 24, 24, 0xE07020),
    TUR_PLAYER = tile(133, 6, 6, 0xB0FFB0), TUR_ALLY = tile(134, 6, 6, 0x4060FF),
    TUR_11 = tile(135, 6, 6, 0xFF9090), TUR_12 = tile(136, 6, 6, 0x701010),
    TUR_13 = tile(137, 6, 6, 0xFFD040), TUR_14 = tile(138, 6, 6, 0x603000),
    TUR_30 = tile(139, 6, 6, 0xFFC0A0), BASE_30 = tile(140, 16, 16, 0x905070),
    FLASH = tile(141, 6, 6, 0xFFFFC0), BULLET = tile(142, 4, 4, 0xFFFF00), GRENADE = tile(143, 6, 6, 0xFFA000),
    INF_BODY = tile(144, 8, 12, 0xC09060), INF_MARK = tile(146, 4, 4, 0x302010),
    EXPL8 = tile(147, 8, 8, 0xFFE060), EXPL16 = tile(148, 16, 16, 0xFF8020), EXPL24 = tile(149, 24, 24, 0xC04010),
    WRECK_TANK = tile(150, 20, 20, 0x403830), WRECK_30 = tile(151, 16, 16, 0x483040),
    CORPSE = tile(152, 8, 6, 0x602020), RUIN = tile(154, 28, 28, 0x504838),
    CRATE = tile(155, 14, 14, 0x9A6A30), CAMP = tile(156, 28, 28, 0xA04848),
    REPAIR_A = tile(158, 12, 12, 0xFFFFFF), REPAIR_B = tile(159, 12, 12, 0x60C0FF),
    FIRE_A = tile(160, 12, 12, 0xFF4040), FIRE_B = tile(161, 12, 12, 0xFFFF40);

  // UI tiles {id, w, h, colour}: logo, small font, large font, menu backdrop, arrow, scroll bar,
  // row bullet, selected row bullet, 261, 262, 271, bottom bar, top bar. A font strip holds all
  // glyphs side by side, so it is as wide as the sum of GameController.fontWidths (316) or
  // fontWidthsAlt (362). 281 and 282 are ImageCache's tinted copies of tile 2: no PNG, no size.
  static final int[][] UI = { { 0, 96, 40, 0xC8B040 }, { 1, 316, 7, 0xFFFFFF }, { 2, 362, 10, 0xFFFFFF },
    { 4, 128, 128, 0x3A4020 }, { 5, 9, 5, 0xE0E0A0 }, { 258, 4, 8, 0xA0A0A0 }, { 259, 6, 6, 0x808080 },
    { 260, 6, 6, 0xF0D040 }, { 261, 16, 16, 0x6080A0 }, { 262, 16, 16, 0xA08060 }, { 271, 40, 12, 0x506030 },
    { 272, 128, 10, 0x404040 }, { 280, 128, 12, 0x404040 } };

  // ---- sprite groups
  static class Cell { int dur; List<int[]> pieces = new ArrayList<>(), subs = new ArrayList<>(); }
  static class Group { int w, h; List<Cell> cells = new ArrayList<>(); }
  static final Group[] groups = new Group[GROUPS];

  /** A w x h box; the hot spot is always its middle (w/2, h/2). */
  static Group group(int id, int w, int h) {
    check(groups[id] == null, "group " + id + " defined twice");
    Group g = groups[id] = new Group();
    g.w = w; g.h = h;
    return g;
  }

  static Cell cell(Group g, int dur) { Cell c = new Cell(); c.dur = dur; g.cells.add(c); return c; }

  /** Tile t centred (cx, cy) from the hot spot; x.dat wants offsets from the box corner. */
  static void sub(Group g, Cell c, int t, int cx, int cy) { c.subs.add(new int[] { t, g.w / 2 + cx - tw[t] / 2, g.h / 2 + cy - th[t] / 2 }); }

  /** A w x h hit box centred on the hot spot. */
  static void piece(Group g, Cell c, int w, int h) { c.pieces.add(new int[] { (g.w - w) / 2, (g.h - h) / 2, w, h }); }

  // Direction i points i * 30 degrees clockwise from up (screen y grows downward).
  static int dirX(int i, int r) { return (int) Math.round(r * Math.sin(Math.toRadians(30 * i))); }
  static int dirY(int i, int r) { return (int) Math.round(-r * Math.cos(Math.toRadians(30 * i))); }

  static void tank(int id, int body) {   // 12 cells = 12 directions; a square looks the same in each
    Group g = group(id, 24, 24);
    for (int d = 0; d < 12; d++) { Cell c = cell(g, 1); piece(g, c, 20, 20); sub(g, c, body, 0, 0); }
  }

  static void turret(int id, int tur, boolean gun) {
    Group g = group(id, 24, 24);
    for (int d = 0; d < 12; d++) {
      Cell c = cell(g, 1);
      if (gun) { piece(g, c, 16, 16); sub(g, c, BASE_30, 0, 0); }   // kind 30 takes its box from here
      sub(g, c, tur, dirX(d, 8), dirY(d, 8));
    }
  }

  /**
   * frameSeq groups first..first+6 show directions 0..6 (the game mirrors them for 7..11). While
   * attacking, drawParts draws the body and this group but no turret, so each cell redraws both.
   */
  static void attack(int first, int body, int tur, int flash) {
    for (int d = 0; d < 7; d++) {
      Group g = group(first + d, 24, 24);
      for (int k = 0; k < 4; k++) {   // the player fires on cell 3, the others on cell 2
        Cell c = cell(g, 2);
        sub(g, c, body, 0, 0);
        sub(g, c, tur, dirX(d, 8), dirY(d, 8));
        if (k >= 2) sub(g, c, flash, dirX(d, 14), dirY(d, 14));
      }
    }
  }

  /** Cell 0 lasts 12 ticks (Actor plays the blast sound at its step 10), then n-1 cells of 2. */
  static void death(int id, int w, int h, int n, int under, int max) {
    Group g = group(id, w, h);
    for (int k = 0; k < n; k++) {
      Cell c = cell(g, k == 0 ? 12 : 2);
      if (k == 0 && under >= 0) sub(g, c, under, 0, 0);   // for actors that draw no body under it
      int size = Math.min(max, k >= n - 2 || k == 0 ? 8 : k == 1 || k >= n - 4 ? 16 : 24);
      sub(g, c, size == 8 ? EXPL8 : size == 16 ? EXPL16 : EXPL24, 0, 0);
    }
  }

  static Group overlay(int id, int w, int h, int t, int cy) {
    Group g = group(id, w, h);
    for (int k = 0; k < 4; k++) sub(g, cell(g, 4), t, 0, cy);
    return g;
  }

  static void buildGroups() {
    tank(57, BODY_PLAYER);   // player, allied
    tank(88, BODY_LIGHT);    // kinds 11, 12
    tank(105, BODY_HEAVY);   // kinds 13, 14
    turret(58, TUR_PLAYER, false);
    turret(113, TUR_ALLY, false);
    turret(87, TUR_11, false);
    turret(96, TUR_12, false);
    turret(104, TUR_13, false);
    turret(114, TUR_14, false);
    turret(47, TUR_30, true);
    attack(59, BODY_PLAYER, TUR_PLAYER, FLASH);     // frameSeqA
    attack(66, BODY_PLAYER, TUR_PLAYER, GRENADE);   // frameSeqB, grenade throw
    attack(89, BODY_LIGHT, TUR_11, FLASH);          // frameSeqC
    attack(97, BODY_LIGHT, TUR_12, FLASH);          // frameSeqD
    attack(106, BODY_HEAVY, TUR_13, FLASH);         // frameSeqE
    attack(115, BODY_HEAVY, TUR_14, FLASH);         // frameSeqF
    attack(50, BASE_30, TUR_30, FLASH);             // frameSeqH

    // Infantry {group, direction}: walking 77 down, 78 up, 79 right (mirrored for left), then the
    // frameSeqG attacks. A dark marker shows the facing; walk cells bob a pixel.
    for (int[] f : new int[][] { { 77, 6 }, { 78, 0 }, { 79, 3 }, { 81, 0 }, { 82, 1 }, { 83, 3 }, { 84, 5 }, { 85, 6 } }) {
      Group g = group(f[0], 12, 16);
      boolean walk = f[0] < 80;
      for (int k = 0; k < 4; k++) {
        Cell c = cell(g, 3);
        int bob = walk ? -(k & 1) : 0;
        if (walk) piece(g, c, 8, 12);
        sub(g, c, INF_BODY, 0, bob);
        sub(g, c, INF_MARK, dirX(f[1], 4), dirY(f[1], 4) + bob);
        if (!walk && (k == 1 || k == 2)) sub(g, c, FLASH, dirX(f[1], 9), dirY(f[1], 9));
      }
    }

    death(0, 24, 24, 12, -1, 24);         // tanks
    death(49, 24, 24, 10, -1, 24);        // kind 30
    death(74, 16, 16, 8, CRATE, 16);      // crate
    death(80, 12, 16, 8, INF_BODY, 16);   // infantry
    death(123, 32, 32, 12, CAMP, 24);     // camp
    Group[] wrecks = { overlay(1, 24, 24, WRECK_TANK, 0), overlay(86, 12, 16, CORPSE, 3),
      overlay(48, 24, 24, WRECK_30, 0), overlay(124, 32, 32, RUIN, 0) };

    for (int[] f : new int[][] { { 73, 16, 14, CRATE }, { 122, 32, 28, CAMP } }) {   // crate, camp
      Group g = group(f[0], f[1], f[1]);
      Cell c = cell(g, 1);
      piece(g, c, f[2], f[2]);
      sub(g, c, f[3], 0, 0);
    }
    for (int id = 26; id <= 40; id++) {   // frameSeqI 26-32 bullets, frameSeqJ 34-40 grenade
      int t = id < 33 ? BULLET : GRENADE;
      if (id == 33) continue;
      Group g = group(id, tw[t], th[t]);
      for (int k = 0; k < 4; k++) sub(g, cell(g, 2), t, 0, 0);
    }
    for (int[] p : new int[][] { { 75, REPAIR_A, REPAIR_B }, { 76, FIRE_A, FIRE_B } }) {   // frameSeqL, blinking
      Group g = group(p[0], 12, 12);
      sub(g, cell(g, 4), p[1], 0, 0);
      sub(g, cell(g, 4), p[2], 0, 0);
    }
    for (int id = 0; id < GROUPS; id++)   // the rest: one empty cell (stepCell divides by the count)
      if (groups[id] == null) cell(group(id, 0, 0), 1);

    // LevelData's end markers sit at cell 568, so there must be exactly 568: spares make wrecks linger.
    int n = 0;
    for (Group g : groups) n += g.cells.size();
    for (int k = 0; n < CELLS; k++, n++) { Group g = wrecks[k % wrecks.length]; cell(g, 4).subs.addAll(g.cells.get(0).subs); }
  }

  static byte[] writeDat() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (Group g : groups) {
      out.writeShort(0); out.writeShort(g.w); out.writeShort(g.h);   // anchorX, groupWidth, groupHeight
      out.writeByte(g.w / 2); out.writeByte(g.h / 2);                // hot spot
      out.writeShort(g.cells.size());
      for (Cell c : g.cells) {
        out.writeByte(c.dur);
        out.writeShort(c.pieces.size());
        for (int[] p : c.pieces) for (int v : p) out.writeByte(v);
        out.writeShort(c.subs.size());
        for (int[] s : c.subs) { out.writeByte(0); out.writeShort(s[0]); out.writeByte(s[1]); out.writeByte(s[2]); out.writeByte(0); }
      }
    }
    for (int v : tw) out.writeShort(v);
    for (int v : th) out.writeShort(v);
    out.write(new byte[91 * 2 + 90 * 4]);   // spacings, offsets: all 0
    return bytes.toByteArray();
  }

  /** Reads x.dat in LevelData.loadData's order and checks the table limits. */
  static void verifyDat(byte[] data) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    int cells = 0, pieces = 0, subs = 0;
    for (int g = 0; g < GROUPS; g++) {
      in.skipBytes(8);
      int n = in.readShort();
      check(n >= 1, "group " + g + " has no cells");
      for (int k = 0; k < n; k++, cells++) {
        check(in.readByte() >= 1, "duration below 1 in group " + g);
        int p = in.readShort(); pieces += p; in.skipBytes(4 * p);
        for (int s = in.readShort(); s > 0; s--, subs++) { in.readByte(); check(tw[in.readShort()] > 0, "sub-sprite without tile"); in.skipBytes(3); }
      }
    }
    int tail = 4 * TILES + 91 * 2 + 90 * 4;
    check(in.skipBytes(tail) == tail && in.available() == 0, "x.dat tail");
    check(cells == CELLS && pieces <= PIECES && subs <= SUBS, "totals " + cells + " cells, " + pieces + " pieces, " + subs + " subs");
    System.out.println("x.dat: " + data.length + " bytes, " + cells + " cells, " + pieces + " pieces, " + subs + " sub-sprites");
  }

  // ---- maps
  // Per slot: width and height in tiles, then inner wall blocks x, y, w, h; a border is added.
  static final int[][][] SLOTS = {
    { { 20, 20 }, { 6, 5, 2, 5 }, { 12, 3, 2, 5 }, { 13, 11, 4, 2 }, { 5, 14, 6, 2 } },
    { { 22, 22 }, { 5, 6, 6, 2 }, { 14, 3, 2, 6 }, { 8, 12, 2, 6 }, { 14, 14, 5, 2 }, { 1, 16, 3, 1 } },
    { { 24, 24 }, { 6, 4, 2, 6 }, { 11, 10, 3, 3 }, { 16, 5, 5, 2 }, { 4, 16, 6, 2 }, { 16, 15, 2, 6 } },
    { { 26, 26 }, { 5, 5, 4, 2 }, { 13, 2, 2, 6 }, { 18, 9, 5, 2 }, { 8, 11, 2, 6 }, { 14, 16, 6, 2 }, { 3, 20, 5, 2 } },
    { { 28, 28 }, { 6, 3, 2, 7 }, { 12, 7, 6, 2 }, { 21, 3, 2, 8 }, { 4, 14, 7, 2 }, { 15, 13, 2, 7 }, { 20, 18, 5, 2 }, { 8, 21, 2, 4 } },
    { { 30, 30 }, { 5, 5, 6, 2 }, { 14, 2, 2, 7 }, { 20, 7, 6, 2 }, { 5, 12, 2, 7 }, { 11, 13, 8, 2 }, { 22, 14, 2, 7 }, { 9, 22, 6, 2 }, { 18, 24, 2, 4 } },
  };
  // Per mission, objects "kind:column,row", "+bonus" for 0 repair or 1 firepower (none = -1).
  // Kinds: 0 player start, 10 allied tank, 11-14 enemy tanks, 20 infantry, 30 gun turret, 50 crate, 52 camp.
  static final String[] MISSIONS = {
    "0:3,3 11:16,5 11:9,17 11:17,16 20:16,9 20:3,11 20:13,17 50:9,3+0 50:3,17+1",
    "0:3,3 11:18,5 11:4,12 12:18,18 12:11,18 20:11,10 20:18,11 20:4,19 50:9,3+0 50:12,14+1 50:18,2",
    "0:3,3 10:3,6 30:14,8 30:19,11 11:20,3 11:3,20 12:20,20 20:11,15 20:14,19 20:21,14 50:10,3+0 50:9,20+1",
    "0:20,20 30:10,8 30:3,13 12:3,3 12:14,3 13:20,3 13:3,20 20:9,14 20:14,14 20:11,20 50:20,10+1 50:11,3+0",
    "0:3,3 13:22,4 13:22,22 12:4,14 12:12,21 52:18,13 52:4,23 30:11,9 30:19,20 20:17,3 20:22,15 20:12,14 20:22,12 50:10,3+0 50:3,9+1 50:16,23",
    "0:3,3 14:24,24 14:24,13 13:18,4 13:4,24 12:12,11 12:19,23 52:13,17 52:25,4 30:18,16 30:10,18 20:9,12 20:4,18 20:13,24 20:21,15 50:10,3+0 50:3,11+1 50:24,21+0",
    "0:3,3 14:26,3 14:26,26 14:13,26 13:18,11 13:3,26 13:26,11 12:9,10 12:17,18 52:9,16 52:26,17 52:19,3 30:12,8 30:19,21 30:3,21 20:9,19 20:15,17 20:24,23 20:11,3 20:16,26 50:3,10+0 50:11,10+1 50:26,21+0",
  };
  // LevelData.missionSlot, missionObjectLayer and missionTerrainLayer per mission.
  static final int[] SLOT_OF = { 0, 1, 2, 2, 3, 4, 5 }, BASE_A = { 0, 2, 4, 5, 7, 9, 11 }, BASE_B = { 1, 3, 6, 6, 8, 10, 12 };

  static byte[] solidMap(int slot) {
    int w = SLOTS[slot][0][0], h = SLOTS[slot][0][1];
    byte[] m = new byte[w * h];
    for (int i = 0; i < w * h; i++) {
      int x = i % w, y = i / w;
      boolean solid = x == 0 || y == 0 || x == w - 1 || y == h - 1;
      for (int r = 1; r < SLOTS[slot].length; r++) {
        int[] b = SLOTS[slot][r];
        solid |= x >= b[0] && x < b[0] + b[2] && y >= b[1] && y < b[1] + b[3];
      }
      m[i] = (byte) (solid ? 1 : 0);
    }
    return m;
  }

  /** Objects as {kind, column, row, bonus}, checked: an actor stands at its cell's centre, a tank's box is 20x20. */
  static int[][] objects(int mission, byte[] solid, int w) {
    String[] items = MISSIONS[mission].split(" ");
    int[][] objs = new int[items.length][];
    for (int i = 0; i < items.length; i++) {
      String[] f = (items[i] + "+-1").split("[:,+]");
      objs[i] = new int[] { Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]) };
    }
    String at = "mission " + (mission + 1) + ": ";
    for (int[] o : objs) {
      check(Arrays.asList(0, 10, 11, 12, 13, 14, 20, 30, 50, 52).contains(o[0]) && (o[0] == 0) == (o == objs[0]), at + "kind " + o[0] + " (player first, once)");
      for (int d = 0; d < 9; d++)   // the cell and its 8 neighbours open
        check(solid[(o[2] + d / 3 - 1) * w + o[1] + d % 3 - 1] == 0, at + "kind " + o[0] + " at " + o[1] + "," + o[2] + " touches a wall");
      for (int[] p : objs) {
        int dist = Math.max(Math.abs(p[1] - o[1]), Math.abs(p[2] - o[2]));
        check(p == o || dist >= 2, at + "objects too close at " + o[1] + "," + o[2]);
        check(p != objs[0] || o[0] < 11 || o[0] == 50 || dist >= 6, at + "kind " + o[0] + " within 6 cells of the player");
      }
    }
    return objs;
  }

  /** Runs of equal values, at most 127 long (codes are signed bytes), as {value, length}. */
  static List<int[]> runs(int[] v) {
    List<int[]> r = new ArrayList<>();
    for (int i = 0, n; i < v.length; i += n) {
      for (n = 1; i + n < v.length && v[i + n] == v[i] && n < 127; n++) { }
      r.add(new int[] { v[i], n });
    }
    return r;
  }

  /** Kind-0 layer: the pairs, then -n = n empty cells, v > 0 = one cell of pair v-1, 0 n v = n cells of pair v-1. */
  static void writeLayer(DataOutputStream out, int ref, List<int[]> pairs, int[] cells) throws IOException {
    out.writeByte(0); out.writeByte(1); out.writeShort(ref);
    out.writeShort(pairs.size());
    for (int[] p : pairs) { out.writeByte(p[0]); out.writeByte(p[1]); }
    for (int[] r : runs(cells))
      if (r[0] < 0) out.writeByte(-r[1]);
      else if (r[1] == 1) out.writeByte(r[0] + 1);
      else { out.writeByte(0); out.writeByte(r[1]); out.writeByte(r[0] + 1); }
  }

  static byte[] section(int slot) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    boolean used = slot < SLOTS.length;   // slots 6..9: 0x0 with no frames
    int w = used ? SLOTS[slot][0][0] : 0, h = used ? SLOTS[slot][0][1] : 0;
    List<Integer> missions = new ArrayList<>();
    for (int m = 0; m < SLOT_OF.length; m++) if (SLOT_OF[m] == slot) missions.add(m);
    // type, width, height, offX, offY, flags, extra, frames: bitmap, terrain, object layers
    out.writeByte(0); out.writeShort(w); out.writeShort(h); out.writeShort(0); out.writeShort(0); out.writeByte(0); out.writeShort(0);
    out.writeShort(used ? 2 + missions.size() : 0);
    if (!used) return bytes.toByteArray();

    // Kind-2 collision bitmap: code n >= 0 writes n solid cells, -n writes n open ones.
    byte[] solid = solidMap(slot);
    out.writeByte(2); out.writeByte(0); out.writeShort(slot);
    int[] cells = new int[w * h];
    for (int i = 0; i < w * h; i++) cells[i] = solid[i];
    for (int[] r : runs(cells)) out.writeByte(r[0] == 1 ? r[1] : -r[1]);

    // Terrain pairs (tile, transform): border, inner walls, ground with a sparse variant.
    for (int i = 0; i < w * h; i++) {
      int x = i % w, y = i / w;
      boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
      cells[i] = solid[i] == 1 ? (edge ? 2 : 3) : (x * 7 + y * 11) % 9 == 0 ? 1 : 0;
    }
    writeLayer(out, BASE_B[missions.get(0)], Arrays.asList(new int[] { GROUND, 0 }, new int[] { GROUND2, 0 },
      new int[] { BORDER, 0 }, new int[] { WALL, 0 }), cells);

    for (int m : missions) {   // object pairs (kind, bonus), one per distinct combination
      List<int[]> pairs = new ArrayList<>();
      Arrays.fill(cells, -1);
      for (int[] o : objects(m, solid, w)) {
        int idx = 0;
        while (idx < pairs.size() && !(pairs.get(idx)[0] == o[0] && pairs.get(idx)[1] == o[3])) idx++;
        if (idx == pairs.size()) pairs.add(new int[] { o[0], o[3] });
        cells[o[2] * w + o[1]] = idx;
      }
      writeLayer(out, BASE_A[m], pairs, cells);
    }
    return bytes.toByteArray();
  }

  static byte[] writeMap() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    byte[][] sections = new byte[10][];
    for (int s = 0; s < 10; s++) sections[s] = section(s);
    out.writeInt(0);
    out.writeInt(94 * 2);   // glyph section: 94 empty glyph lists
    for (byte[] s : sections) out.writeInt(s.length);
    out.write(new byte[94 * 2]);
    for (byte[] s : sections) out.write(s);
    return bytes.toByteArray();
  }

  /** Parses x.map in LevelData.loadMap's order; each section must end exactly at its stated length. */
  static void verifyMap(byte[] data) throws IOException {
    // loadMap skips sections with InputStream.skip and ignores its result. From a class-path
    // directory the stream is a BufferedInputStream (8 KB buffer), whose skip can stop short at
    // the buffer's end; a file that fits in one buffer is always skipped in full.
    check(data.length <= 8192, "x.map is " + data.length + " bytes, over 8192");
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    in.readInt();
    check(in.readInt() == 188, "glyph section length");
    int[] sizes = new int[10];
    for (int i = 0; i < 10; i++) sizes[i] = in.readInt();
    in.skipBytes(188);
    for (int s = 0; s < 10; s++) {
      int before = in.available();
      in.readByte();
      int w = in.readShort(), h = in.readShort();
      in.skipBytes(7);
      int frames = in.readShort();
      for (int f = 0; f < frames; f++) {
        int kind = in.readByte(), flag = in.readByte(), ref = in.readShort(), pairs = 0;
        check(kind == 2 ? flag == 0 && ref == s : kind == 0 && flag == 1, "frame " + f + " of slot " + s);
        if (kind == 0) in.skipBytes(2 * (pairs = in.readShort()));
        for (int pos = 0; pos < w * h; ) {   // codes as loadMap reads them; no run may pass the area
          int code = in.readByte(), n = Math.abs(code), v = code;
          if (kind == 0 && code >= 0) {
            if (code == 0) { n = in.readByte(); v = in.readByte(); } else n = 1;
            check(v >= 1 && v <= pairs, "pair index in layer " + ref);
          }
          check((pos += n) <= w * h, "run passes the area in slot " + s);
        }
      }
      check(before - in.available() == sizes[s], "section " + s + " is " + (before - in.available()) + " bytes, header says " + sizes[s]);
      System.out.println("slot " + s + ": " + w + "x" + h + ", " + frames + " frames, " + sizes[s] + " bytes");
    }
    check(in.available() == 0, "x.map has trailing bytes");
  }

  // ---- sounds: format 0, tempo 120, one muted note (velocity 0) of 96 ticks = half a second
  static final int[] MIDI = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 19,
    0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20,   // tempo 500000 us per beat
    0x00, 0x90, 0x3C, 0x00, 0x60, 0x80, 0x3C, 0x00,   // note on at velocity 0, 96 ticks later note off
    0x00, 0xFF, 0x2F, 0x00 };                   // end of track

  public static void main(String[] args) throws IOException {
    Files.createDirectories(OUT);
    for (int[] t : UI) tile(t[0], t[1], t[2], t[3]);
    for (int t : new int[] { GROUND, GROUND2, BORDER, WALL }) check(t <= 127 && tw[t] == 16 && th[t] == 16, "map tile " + t);
    buildGroups();
    Files.write(OUT.resolve("x.dat"), writeDat());
    Files.write(OUT.resolve("x.map"), writeMap());
    byte[] midi = new byte[MIDI.length];
    for (int i = 0; i < midi.length; i++) midi[i] = (byte) MIDI[i];
    Files.write(OUT.resolve("0.mid"), midi);
    Files.write(OUT.resolve("4.mid"), midi);
    int pngs = 0;
    for (int id = 0; id < TILES; id++) {
      if (tw[id] == 0) continue;
      BufferedImage img = new BufferedImage(tw[id], th[id], BufferedImage.TYPE_INT_RGB);
      for (int i = 0; i < tw[id] * th[id]; i++) img.setRGB(i % tw[id], i / tw[id], rgb[id]);
      check(ImageIO.write(img, "png", OUT.resolve(id + ".png").toFile()), "no PNG writer");
      pngs++;
    }
    verifyDat(Files.readAllBytes(OUT.resolve("x.dat")));   // self-check on the files as written
    verifyMap(Files.readAllBytes(OUT.resolve("x.map")));
    for (String f : OUT.toFile().list()) {
      int id = f.matches("\\d{1,6}\\.png") ? Integer.parseInt(f.replace(".png", "")) : -1;
      if (id >= TILES || id >= 0 && tw[id] == 0) System.out.println("warning: stale " + f + " (no tile of that id)");
    }
    System.out.println(pngs + " PNGs, 0.mid, 4.mid, x.dat, x.map in " + OUT);
  }
}
