/*
 * Loads sprite, tile and map tables from two binary resources into static arrays, derives screen
 * layout constants from the loaded tile sizes, and uses those tables to draw, animate and hit-test
 * multi-tile sprites. The static initializer builds the fonts, calls loadData, and only then
 * computes the layout values, because the tile sizes are zero until loadData has read them.
 * Sprites are addressed as group, then cell, then sub-tiles and hit pieces, all stored in flat
 * arrays and reached through running start indices. loadMap fills per-slot frame tables on demand
 * and clearCaches drops the decoded buffers again, while the animation and sound helpers keep
 * their state in shared static fields.
 */
import java.io.DataInputStream;

public final class LevelData {
	/**
	 * Indexed by tile id and read from /x.dat after all group records, so anything that reads it
	 * during static initialization must run after loadData.
	 */
	public static final short[] tileWidths = new short[281];

	public static final short[] tileHeights = new short[281];

	/**
	 * Read straight after the tile sizes, in this order, and the sizes of both arrays fix how many
	 * values loadData reads.
	 */
	public static final short[] spacings = new short[91];
	public static final int[] offsets = new int[90];
	public static final short[] anchorX = new short[126];
	public static final short[] groupWidth = new short[126];
	public static final short[] groupHeight = new short[126];
	/**
	 * Indexed by group, gives that group's first global cell index; isAtEnd, stepCell and
	 * advanceAnim take a group's cell count as groupStart[g + 1] - groupStart[g].
	 */
	public static final short[] groupStart = new short[127];
	/**
	 * Indexed by global cell, give the first sub-sprite and the first hit piece of that cell.
	 * Cells of consecutive groups are stored back to back, so index c + 1 also ends the last cell
	 * of a group.
	 */
	public static final short[] cellStart = new short[569];
	public static final short[] pieceStart = new short[569];
	/**
	 * How many ticks each cell stays on screen before the animation moves to the next cell.
	 */
	public static final byte[] cellFrames = new byte[568];
	/**
	 * Hit pieces of all cells packed together; a cell's pieces run from pieceStart[c] to
	 * pieceStart[c + 1].
	 */
	public static final byte[] pieceX = new byte[70];
	public static final byte[] pieceY = new byte[70];
	public static final byte[] pieceW = new byte[70];
	public static final byte[] pieceH = new byte[70];
	public static final byte[] hotX = new byte[126];
	public static final byte[] hotY = new byte[126];

	/**
	 * One entry per sub-sprite of any cell: which tile to draw, its offset inside the group box
	 * and the flags passed to drawSprite.
	 */
	public static final byte[] subTag = new byte[971];
	public static final short[] subTile = new short[971];
	public static final byte[] subDx = new byte[971];
	public static final byte[] subDy = new byte[971];
	public static final byte[] subFlags = new byte[971];
	/**
	 * 94 glyph pages plus one end entry, filled only when loadMap is called with withGlyphs set.
	 */
	public static final short[] pageStart = new short[95];

	public static final byte[] glyphCode = new byte[94];
	public static final short[] glyphTile = new short[94];
	public static final byte[] glyphOffX = new byte[94];
	public static final byte[] glyphOffY = new byte[94];
	/**
	 * Per map slot, the first index of that slot's frames in frameKinds, frameFlags and frameRefs.
	 */
	public static final short[] sheetStart = new short[10];
	public static final byte[] sheetFrames = new byte[10];
	public static final byte[] frameKinds = new byte[27];
	public static final boolean[] frameFlags = new boolean[27];
	public static final short[] frameRefs = new short[27];
	/**
	 * Indexed by a frame's ref: bitmaps holds kind 2 frames, while the three arrays below hold
	 * kind 0 frames that have their flag set.
	 */
	public static final byte[][] bitmaps = new byte[6][];
	public static final byte[][] secondaryBytes = new byte[21][];
	public static final byte[][] primaryBytes = new byte[21][];
	public static final byte[][] runBytes = new byte[21][];

	/**
	 * One entry per map section, read by loadMap only for the slots it is asked to load.
	 */
	public static final byte[] slotTypes = new byte[10];

	public static final short[] slotWidths = new short[10];
	public static final short[] slotHeights = new short[10];
	public static final short[] slotOffX = new short[10];
	public static final short[] slotOffY = new short[10];
	public static final byte[] slotFlags = new byte[10];
	public static final short[] slotExtra = new short[10];
	/**
	 * Current cell and the ticks spent in it for each group, advanced by advanceAnim and read by
	 * drawFrame.
	 */
	public static final byte[] frameTicks = new byte[126];
	public static final int[] animFrame = new int[126];

	/**
	 * Ticks added per step by stepCell and advanceAnim; nothing in this class changes it.
	 */
	private static int tickDelta = 1;

	public static final BitmapFont smallFont;
	public static final BitmapFont largeFont;
	public static final BitmapFont yellowFont;
	public static final BitmapFont greyFont;

	public static final short innerWidth;
	public static final short usableWidth;
	public static final byte columnCount;
	public static final int halfGap;
	public static final int restGap;
	public static final int rowCount;
	public static final int marginX;
	public static final int innerMarginW;
	public static final int innerHeight;
	public static final int cellRows;
	public static final int baseY;
	public static final short topOffset;
	public static final byte stepCount;
	public static final int rightEdge;
	public static final int bottomEdge;
	public static final int midRight;
	public static final int midBottom;
	public static final short[] tileIds;
	public static final short[] rowStarts;
	public static final short[] rowDistances;
	public static final byte[] missionSlot;
	public static final short[] stepDelta;
	public static final byte[] stepDown;
	public static final byte[] missionObjectLayer;
	public static final byte[] missionTerrainLayer;
	public static final short[] nextSteps;
	/**
	 * Not final: tickCountdown decrements it and reloads it once it goes below zero.
	 */
	public static byte countdown;
	public static final short[] frameSeqA;
	public static final short[] frameSeqB;
	public static final short[] frameSeqC;
	public static final short[] frameSeqD;
	public static final short[] frameSeqE;
	public static final short[] frameSeqF;
	public static final short[] frameSeqG;
	public static final short[] frameSeqH;
	public static final short[] frameSeqI;
	public static final short[] frameSeqJ;
	public static final short[] frameSeqK;
	public static final short[] frameSeqL;
	public static final int bodyWidth;
	public static final int bodyHeight;
	public static final int bodyWidthPad;
	public static final int bodyBottom;
	public static final int centerX;
	public static final int headY;
	public static final int centerXPlus;
	public static final int footY;
	public static final int lowerX;
	public static final int upperX;
	public static final int farX;
	public static final int stripWidth;

	public static final int stripStart;
	public static final int stripEnd;
	/**
	 * maxPriority is the bar playSound checks against; playSound only ever raises it.
	 */
	public static byte maxPriority;
	public static byte blastPriority;
	public static byte musicPriority;

	static {

		// Fonts are built before loadData, but their spacing is set and their height used only
		// after it.
		smallFont = new BitmapFont((short) 1, GameController.fontChars,
				(byte) 7, GameController.fontWidths);
		largeFont = new BitmapFont((short) 2, GameController.fontCharsAlt,
				(byte) 10, GameController.fontWidthsAlt);
		yellowFont = new BitmapFont((short) 281, GameController.fontCharsAlt,
				(byte) 10, GameController.fontWidthsAlt);
		greyFont = new BitmapFont((short) 282, GameController.fontCharsAlt,
				(byte) 10, GameController.fontWidthsAlt);
		// Every layout value below reads tileWidths or tileHeights, which stay zero until this
		// call fills them. If loading throws, loadData returns quietly and the values are derived
		// from zeros.
		loadData();

		smallFont.setSpacing(-1);
		largeFont.setSpacing(-1);
		yellowFont.setSpacing(-1);
		greyFont.setSpacing(-1);
		// For example, with tileWidths[258] = 10 this gives 128 - 20 - 4 = 104.
		innerWidth = (short) (128 - tileWidths[258] * 2 - 4);
		usableWidth = (short) (128
				- tileHeights[280] - tileHeights[272] - 1 - tileHeights[2]);
		// Each column takes the font height plus a 2 pixel gap, and the added 2 lets the last
		// column go without a gap: usableWidth 98 with font height 8 gives 100 / 10 = 10 columns.
		columnCount = (byte) (
				(usableWidth + 2)
				/ (smallFont.getHeight() + 2));
		halfGap = tileWidths[272] >> 2;
		restGap = tileWidths[272] - halfGap;
		rowCount = (
				128 - tileHeights[280] - tileHeights[272] - 4)
				/ (tileHeights[2] + tileHeights[5] + 4);
		marginX = tileWidths[258] + 2;
		innerMarginW = 128 - marginX * 2;
		innerHeight = 128 - tileHeights[280] - tileHeights[272] - 3;
		// The rows are font height plus 5, with the gap left off the last row; baseY then centres
		// the remainder. With innerHeight 100 and font height 7: 105 / 12 = 8 rows, remainder 100
		// - 96 + 5 = 9, so baseY = tileHeights[280] + 4.
		cellRows = (innerHeight + 5) / (smallFont.getHeight() + 5);
		baseY = tileHeights[280]
				+ (innerHeight - cellRows * (smallFont.getHeight() + 5) + 5)
				/ 2;
		topOffset = (short) (86 - tileWidths[258]);
		stepCount = (byte) (27 / smallFont.getHeight());
		rightEdge = 124 - tileWidths[258] - 2;
		bottomEdge = 53 - tileHeights[258] - 2;
		midRight = 98 - tileWidths[258] - 2;
		midBottom = 107 - tileHeights[258] - 2;
		// Holds 196 ids. rowStarts has 12 entries and its last one equals that length, so row r
		// runs from rowStarts[r] up to rowStarts[r + 1], giving 11 rows.
		tileIds = new short[] {
				9, 10, 26, 27, 32, 33, 35, 50, 61, 61, 63, 271, 6,
				6, 8, 9, 14, 17, 26, 27, 32, 33, 36, 42, 44, 50,
				56, 67, 89, 271, 7, 7, 11, 13, 26, 27, 51, 61, 63,
				67, 89, 271, 7, 7, 11, 13, 26, 27, 51, 61, 63, 67,
				89, 271, 6, 6, 8, 9, 14, 31, 36, 37, 39, 47, 56,
				57, 59, 67, 89, 271, 7, 7, 11, 13, 26, 27, 44, 44,
				47, 47, 50, 55, 61, 61, 63, 67, 89, 271, 9, 10,
				26, 27, 32, 50, 61, 61, 63, 87, 89, 271, 9, 10,
				26, 27, 36, 37, 40, 40, 43, 43, 45, 46, 50, 50, 63,
				67, 75, 75, 77, 79, 83, 85, 88, 88, 89, 157, 165,
				210, 246, 257, 277, 279, 7, 7, 11, 13, 52, 55, 89,
				145, 153, 176, 180, 207, 246, 257, 277, 279, 26,
				27, 37, 37, 40, 41, 45, 45, 47, 47, 63, 67, 72, 78,
				84, 84, 87, 87, 111, 111, 116, 116, 119, 119, 165,
				207, 227, 228, 238, 245, 253, 257, 6, 6, 8, 8, 14,
				17, 56, 56, 58, 62, 111, 111, 116, 116, 177, 179 };
		rowStarts = new short[] {
				0, 12, 30, 42, 54, 70, 88, 100, 132, 148, 180, 196 };
		// Each of these tables has 11 entries, one per row of tileIds, and they are read with the
		// same row index.
		rowDistances = new short[] {
				232, 220, 205, 205, 226, 203, 232, 154, 132, 82, 17 };
		missionSlot = new byte[] {
				0, 1, 2, 2, 3, 4, 5, 6, 7, 8, 9 };
		stepDelta = new short[] {
				-1, 6, 7, 7, 6, 7, -1, -1, 7, -1, 6 };
		stepDown = new byte[] {
				0, 1, 2, 2, 3, 4, 5, -1, -1, -1, -1 };
		missionObjectLayer = new byte[] {
				0, 2, 4, 5, 7, 9, 11, 13, 15, 17, 19 };
		missionTerrainLayer = new byte[] {
				1, 3, 6, 6, 8, 10, 12, 14, 16, 18, 20 };
		nextSteps = new short[] {
				9, 5, 6, 7, 8, 10, 11, 12 };
		countdown = 30;
		// Each 12-entry sequence climbs and then falls back without repeating its ends, so
		// stepping the index modulo 12 loops without a stutter.
		frameSeqA = new short[] {
				59, 60, 61, 62, 63, 64, 65, 64, 63, 62, 61, 60 };
		frameSeqB = new short[] {
				66, 67, 68, 69, 70, 71, 72, 71, 70, 69, 68, 67 };
		frameSeqC = new short[] {
				89, 90, 91, 92, 93, 94, 95, 94, 93, 92, 91, 90 };
		frameSeqD = new short[] {
				97, 98, 99, 100, 101, 102, 103, 102, 101, 100, 99, 98 };
		frameSeqE = new short[] {
				106, 107, 108, 109, 110, 111, 112, 111, 110, 109, 108,
				107 };
		frameSeqF = new short[] {
				115, 116, 117, 118, 119, 120, 121, 120, 119, 118, 117,
				116 };
		frameSeqG = new short[] {
				81, 82, -1, 83, -1, 84, 85, 84, -1, 83, -1, 82 };
		frameSeqH = new short[] {
				50, 51, 52, 53, 54, 55, 56, 55, 54, 53, 52, 51 };
		frameSeqI = new short[] {
				26, 27, 28, 29, 30, 31, 32, 31, 30, 29, 28, 27 };
		frameSeqJ = new short[] {
				34, 35, 36, 37, 38, 39, 40, 39, 38, 37, 36, 35 };
		frameSeqK = new short[] {
				33, 41, 33, 33, 33, 33, 46 };
		frameSeqL = new short[] {
				75, 76 };
		bodyWidth = 128 - tileWidths[261];
		bodyHeight = 128 - tileHeights[261];
		bodyWidthPad = bodyWidth + 4;
		bodyBottom = 128 - tileHeights[262] - 2;
		// The shift binds more loosely than the subtraction, so this is (128 - width) / 2; a width
		// of 60 gives 34.
		centerX = 128 - tileWidths[271] >> 1;
		headY = tileHeights[280] + 2;
		centerXPlus = centerX + 2;
		footY = headY + 5;
		lowerX = centerX + 10;
		upperX = centerX + 18;
		farX = centerX + 70;
		// Five lines of tileHeights[2] plus 2 each, plus 2 more.
		stripWidth = 5 * (tileHeights[2] + 2) + 2;
		stripStart = headY + tileHeights[271];
		stripEnd = stripStart + stripWidth;
		maxPriority = 0;
		blastPriority = 0;
		musicPriority = 1;
	}

	/**
	 * Reads group records in nested order: a header, the cell count, then for each cell its
	 * duration, its pieces and its sub-sprites. After that come tile widths, tile heights,
	 * spacings and offsets. The running bases turn per-group counts into the global indices that
	 * the start arrays store. Any exception ends the read quietly, leaving the arrays as far as
	 * they got.
	 */
	public static final void loadData() {
		final DataInputStream in = Resources.openStream("/x.dat");
		try {
			short cellBase = 0;
			short subBase = 0;
			short pieceBase = 0;

			for (int group = 0; group < 126; group++) {
				anchorX[group] = in.readShort();
				groupWidth[group] = in.readShort();
				groupHeight[group] = in.readShort();
				hotX[group] = in.readByte();
				hotY[group] = in.readByte();

				final short cellCount = in.readShort();
				// Set before the cells are read, so the group's first cell index is the base value
				// at that point.
				groupStart[group] = cellBase;
				for (int cell = 0; cell < cellCount; cell++) {
					cellFrames[cellBase + cell] = in.readByte();
					pieceStart[cellBase + cell] = pieceBase;
					final short pieceCount = in.readShort();
					for (int j = 0; j < pieceCount; j++) {
						pieceX[pieceBase + j] = in.readByte();
						pieceY[pieceBase + j] = in.readByte();
						pieceW[pieceBase + j] = in.readByte();
						pieceH[pieceBase + j] = in.readByte();
					}

					pieceBase += pieceCount;
					final short subCount = in.readShort();
					cellStart[cellBase + cell] = subBase;
					for (int sub = 0; sub < subCount; sub++) {
						subTag[subBase + sub] = in.readByte();
						subTile[subBase + sub] = in.readShort();
						subDx[subBase + sub] = in.readByte();
						subDy[subBase + sub] = in.readByte();
						subFlags[subBase + sub] = in.readByte();
					}

					subBase += subCount;
				}

				cellBase += cellCount;
			}

			// end markers so that [i + 1] - [i] gives the count of the last entry
			groupStart[126] = cellBase;
			cellStart[568] = subBase;
			pieceStart[568] = pieceBase;

			for (int idx = 0; idx < 281; idx++) {
				tileWidths[idx] = in.readShort();
			}

			for (int idx = 0; idx < 281; idx++) {
				tileHeights[idx] = in.readShort();
			}

			for (int idx = 0; idx < spacings.length; idx++) {
				spacings[idx] = in.readShort();
			}

			for (int idx = 0; idx < offsets.length; idx++) {
				offsets[idx] = in.readInt();
			}

			in.close();
		} catch (final Exception es) {
		}
	}

	/**
	 * The header holds one int that is ignored, then the glyph section's byte size, then the byte
	 * size of each of the 10 slot sections. Those sizes let the reader skip what it doesn't need,
	 * since the sections follow one another in slot order.
	 */
	public static final void loadMap(final int slot, final boolean reload,
			final boolean withGlyphs) {
		final DataInputStream in = Resources.openStream("/x.map");
		try {
			in.readInt();
			final int sectionBytes = in.readInt();
			final int[] sectionSizes = new int[10];
			for (int idx = 0; idx < 10; idx++) {
				sectionSizes[idx] = in.readInt();
			}

			if (!withGlyphs) {
				// Skipping by sectionBytes lands on slot 0's section, just where the glyph loop
				// would have ended.
				in.skip(sectionBytes);
			} else {
				short glyphBase = 0;
				for (int glyph = 0; glyph < 94; glyph++) {
					pageStart[glyph] = glyphBase;
					final short glyphCount = in.readShort();
					for (int j = 0; j < glyphCount; j++) {
						glyphCode[glyphBase + j] = in.readByte();
						glyphTile[glyphBase + j] = in.readShort();
						glyphOffX[glyphBase + j] = in.readByte();
						glyphOffY[glyphBase + j] = in.readByte();
					}

					glyphBase += glyphCount;
				}

				pageStart[94] = glyphBase;
			}

			// slot -1 loads every section, otherwise only the requested one
			short slotBase = 0;
			// For a single slot, the earlier sections are skipped and slotBase stays 0, so that
			// slot's frames are written from index 0 and sheetStart[slot] is 0.
			for (int idx = 0; idx < 10; idx++) {
				if (slot == -1 || slot == idx) {
					slotTypes[idx] = in.readByte();
					slotWidths[idx] = in.readShort();
					slotHeights[idx] = in.readShort();
					slotOffX[idx] = in.readShort();
					slotOffY[idx] = in.readShort();
					slotFlags[idx] = in.readByte();
					slotExtra[idx] = in.readShort();
					// Size of each decoded buffer; every decode loop below runs until exactly this
					// many cells are written.
					final int area = slotWidths[idx] * slotHeights[idx];
					sheetStart[idx] = slotBase;
					final short frameCount = in.readShort();
					sheetFrames[idx] = (byte) frameCount;
					for (int frame = 0; frame < frameCount; frame++) {
						final byte kind = frameKinds[slotBase + frame] = in
								.readByte();
						final boolean flag = frameFlags[slotBase + frame] = in
								.readByte() == 1;
						final short ref = frameRefs[slotBase + frame] = in
								.readShort();
						// For example, with area 5 the codes 3, -2 decode to 1, 1, 1, 0, 0.
						if (kind == 2) {
							// run-length bitmap: sign of the code gives the value, magnitude the run
							bitmaps[ref] = new byte[area];
							final byte[] bitmap = bitmaps[ref];
							byte code;
							int runLength;
							boolean literal;
							int pos = 0;
							do {
								code = in.readByte();
								literal = code >= 0;
								runLength = literal ? code : -code;
								for (int j = 0; j < runLength; j++) {
									bitmap[pos] = (byte) (literal ? 1 : 0);
									pos++;
								}

							} while (pos < area);
						}

						// First the index pairs are read, then the run codes. With area 6, the
						// codes -2, 5, 0, 3, 4 decode to -1, -1, 4, 3, 3, 3.
						if (kind == 0 && flag) {
							final short idxCount = in.readShort();
							primaryBytes[ref] = new byte[idxCount];
							secondaryBytes[ref] = new byte[idxCount];
							for (int n = 0; n < idxCount; n++) {
								primaryBytes[ref][n] = in.readByte();
								secondaryBytes[ref][n] = in.readByte();
							}

							// negative code: run of empty cells, positive: single value + 1,
							// zero: explicit run length followed by value + 1
							int pos = 0;
							runBytes[ref] = new byte[area];
							do {
								final byte code = in.readByte();
								if (code < 0) {
									final int repeat = code * -1;
									for (int n = 0; n < repeat; n++) {
										runBytes[ref][pos] = -1;
										pos++;
									}

								} else if (code > 0) {
									runBytes[ref][pos] = (byte) (code - 1);
									pos++;
								} else {
									final byte runLength = in.readByte();
									final byte fill = (byte) (in.readByte() - 1);
									for (int j = 0; j < runLength; j++) {
										runBytes[ref][pos] = fill;
										pos++;
									}

								}
							} while (pos < area);
						}
					}

					// Advanced even when all slots are loaded, so the next slot's frames follow on
					// in the shared frame tables.
					slotBase += frameCount;
					// Stops once the requested slot is read, so later sections are never touched.
					if (idx == slot) {
						break;
					}
				} else {
					in.skip(sectionSizes[idx]);
				}
			}

			in.close();
		} catch (final Exception es) {
			// A read that throws skips the close above.
			try {
				in.close();
			} catch (final Exception ec) {
			}
		}
	}

	/**
	 * Drops every decoded frame buffer, so loadMap has to run again before any of those refs is
	 * drawn from.
	 */
	public static final void clearCaches() {
		for (int idx = 0; idx < runBytes.length; idx++) {
			runBytes[idx] = null;
			primaryBytes[idx] = null;
			secondaryBytes[idx] = null;
		}

		for (int idx = 0; idx < bitmaps.length; idx++) {
			bitmaps[idx] = null;
		}
	}

	/**
	 * Draws the group's current animation cell as set by advanceAnim.
	 */
	public static final void drawFrame(final GameGraphics graphics,
			final int group, final int x, final int y, final int mode) {
		drawFrameFlipped(graphics, group, animFrame[group], x, y, mode);
	}

	/** mode 0 draws as is, 1 mirrors horizontally, 2 mirrors vertically. */
	public static final void drawFrameFlipped(final GameGraphics graphics,
			final int group, final int frame, final int x, final int y,
			final int mode) {
		// The hot spot is mirrored with the group's width and height, so the sprite stays pinned at
		// x, y.
		final short width = groupWidth[group];
		// With width 32 and hotX 10, mode 1 gives ox = 21.
		final short height = groupHeight[group];
		int dx = 0;
		int dy = 0;
		int ox = hotX[group];
		int oy = hotY[group];
		if (mode == 1) {
			ox = width - ox - 1;
		} else if (mode == 2) {
			oy = height - oy - 1;
		}

		final short base = groupStart[group];
		final short end = cellStart[base + frame + 1];
		// The sub-sprites of this cell run up to the next cell's start, which is why cellStart
		// keeps an end entry.
		for (int sub = cellStart[base + frame]; sub < end; sub++) {
			final short tile = subTile[sub];
			final short w = tileWidths[tile];
			final short h = tileHeights[tile];
			if (mode == 0) {
				dx = subDx[sub];
				dy = subDy[sub];
			} else if (mode == 1) {
				// Mirrors the tile's right edge: width 32, subDx 4 and tile width 8 put the tile
				// at dx 20.
				dx = width - subDx[sub] - w;
				dy = subDy[sub];
			} else if (mode == 2) {
				dx = subDx[sub];
				dy = height - subDy[sub] - h;
			}

			// XOR with mode flips the tile's own flip bits to match the mirroring of the whole
			// group.
			graphics.drawSprite(tile, dx - ox + x, dy - oy + y, w, h, 0, 0,
					subFlags[sub] ^ mode);
		}
	}

	/**
	 * True only on the group's last cell once ticks has reached that cell's duration minus one, so
	 * the next step would wrap back round.
	 */
	public static final boolean isAtEnd(final int group, final int cell,
			final int ticks) {
		final short base = groupStart[group];
		final int count = groupStart[group + 1] - base;
		final int last = cellFrames[base + cell] - 1;
		return cell == count - 1 && ticks >= last;
	}

	/**
	 * Shared result buffer, so each getHitBox call overwrites the previous box; a caller has to
	 * copy it before calling again.
	 */
	static final int[] scratchBox = new int[4];

	/**
	 * Returns left, top, right and bottom, with right and bottom one past the box. A cell with no
	 * pieces yields a 1 by 1 box at x, y.
	 */
	public static final int[] getHitBox(final int group, final int cell,
			final int piece, final int x, final int y, final int mode) {
		final short firstPiece = pieceStart[groupStart[group] + cell];
		final short endPiece = pieceStart[groupStart[group] + cell + 1];
		final int idx = firstPiece + piece;
		if (firstPiece == endPiece) {
			scratchBox[0] = x;
			scratchBox[1] = y;
			scratchBox[2] = x + 1;
			scratchBox[3] = y + 1;
			return scratchBox;
		} else if (mode == 0) {
			scratchBox[0] = x - hotX[group] + pieceX[idx];
			scratchBox[1] = y - hotY[group] + pieceY[idx];
		} else if (mode == 1) {
			// Mirrors the piece about the hot spot: with x 100, hotX 10, pieceX 2 and pieceW 6,
			// the box spans 102 to 108, the mirror of the unflipped 92 to 98.
			scratchBox[0] = x - pieceW[idx] + hotX[group] - pieceX[idx];
			scratchBox[1] = y - hotY[group] + pieceY[idx];
		} else if (mode == 2) {
			scratchBox[0] = x - hotX[group] + pieceX[idx];
			scratchBox[1] = y - pieceH[idx] + hotY[group] - pieceY[idx];
		}

		scratchBox[2] = scratchBox[0] + pieceW[idx];
		scratchBox[3] = scratchBox[1] + pieceH[idx];
		return scratchBox;
	}

	/**
	 * Does the same step as advanceAnim but changes no state: it writes the new cell into out[0]
	 * and the leftover ticks into out[1], so out needs at least two entries.
	 */
	public static final void stepCell(final int group, int cell, int ticks,
			final boolean reverse, final short[] out) {
		final short base = groupStart[group];
		final int count = groupStart[group + 1] - base;
		final byte duration = cellFrames[base + cell];
		int left = ticks + tickDelta;
		if (left >= duration) {
			left -= duration;
			// Adding count - 1 modulo count steps back one cell: with count 4, cell 0 reversed
			// becomes 3. At most one duration is taken off per call.
			cell = (cell + (reverse ? count - 1 : 1)) % count;
		}

		out[0] = (short) cell;
		out[1] = (short) left;
	}

	public static final void advanceAnim(final int group,
			final boolean reverse) {
		int frame = animFrame[group];
		byte ticks = frameTicks[group];
		final short base = groupStart[group];
		final int count = groupStart[group + 1] - base;
		final byte duration = cellFrames[base + frame];
		// Ticks are kept in a byte, and the duration is taken off only once, so the leftover
		// carries into the new cell.
		byte nextTicks = (byte) (ticks + tickDelta);
		if (nextTicks >= duration) {
			nextTicks -= duration;
			frame = (frame + (reverse ? count - 1 : 1)) % count;
		}

		animFrame[group] = frame;
		frameTicks[group] = nextTicks;
	}

	public static final void tickCountdown() {
		if (--countdown < 0) {
			// The reload is 16 plus whatever Util.random(8) returns.
			countdown = (byte) (Util.random(8) + 16);
		}

	}

	public static final void playSound(final byte sound, final boolean loop,
			final byte priority) {
		// Quieter requests are dropped, and an accepted one raises the bar for later calls.
		if (priority >= maxPriority) {
			maxPriority = priority;
			Sound.play(sound, loop);
		}
	}
}
