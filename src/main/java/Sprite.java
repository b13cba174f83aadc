/*
 * Loads sprite graphics in one of three forms and draws them. Names ending in font.png or fft.png
 * also read a matching .rff file through BitmapFont. A .spr file is a chunked binary whose tables
 * split each frame into pieces cut from one or more PNG sheets. Any other name is a single image.
 * readSprite parses the data, then loadImages fills frames, one row per palette variant.
 * getFrameWidth, getFrameHeight and paint read the parsed tables in the same layout, so the
 * loaders must finish before either is called.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite
{
	/**
	 * Indexed [row][column]: the row is the palette variant, the column is the PNG sheet that a
	 * piece's size bits select.
	 */
	private Image[][] frames = null;
	private byte[] data = null;
	/**
	 * Index of each frame's first piece in the source, size and offset tables; remapped frames
	 * share another frame's index.
	 */
	private short[] frameOffsets = null;
	/**
	 * Payload offset of each chunk in chunkIds order, or -1 when the chunk is absent.
	 */
	private int[] sectionOffsets = null;
	/**
	 * Bytes per table entry for each chunk: 2 for byte pairs, 4 for 16-bit little-endian pairs.
	 */
	private byte[] fieldSizes = null;
	private short[] cachedWidths = null;
	private int columns = 0;
	private int frameCount = 0;
	/**
	 * 1 unless a palette map was given, then the number of palette variants.
	 */
	private int rows = 0;
	// Font handle built from the .rff data; non-null for font sprites.
	private Object nativeHandle = null;

	/**
	 * Chunk ids searched by readSprite. Slots 3 to 6 end in 'b' and may instead appear with an 's'
	 * ending in the wide 4-byte form.
	 */
	private static final char[][] chunkIds = {
		{'H', 'D'}, {'F', 'R'}, {'F', 'M'}, {'F', 'b'}, {'S', 'b'},
		{'D', 'b'}, {'O', 'b'}, {'f', 'H'}, {'f', 'A'}, {'f', 'U'}
	};

	// Shared buffer for building resource names.
	private static StringBuffer sb = new StringBuffer(32);

	public Sprite() {}

	/**
	 * Drops every reference, so the sprite cannot be measured or painted afterwards.
	 */
	public final void dispose()
	{
		if (frames != null) {
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < columns; j++)
					frames[i][j] = null;
				frames[i] = null;
			}
		}
		frames = null;
		data = null;
		frameOffsets = null;
		sectionOffsets = null;
		fieldSizes = null;
		cachedWidths = null;
		nativeHandle = null;
	}

	/**
	 * Returns null when parsing or any image load fails.
	 */
	public static Sprite load(String name)
	{
		Sprite s = new Sprite();
		if (!readSprite(name, s, null, 0, 0, 0, false))
			s = null;
		return s;
	}

	/**
	 * Skips a 4-byte file header, then walks the chunks by their lengths. Example: a chunk at 4
	 * with length 6 has its payload at 8, and the next chunk starts at 14.
	 */
	private static int findChunk(byte[] data, char a, char b)
	{
		for (int i = 4; i < data.length;) {
			if (data[i] == (byte)a && data[i + 1] == (byte)b)
				return i + 4;
			// Chunk header: two id bytes, then a little-endian 16-bit length.
			int len = (data[i + 2] & 0xFF) | ((data[i + 3] & 0xFF) << 8);
			i += len + 4;
		}
		return -1;
	}

	private static int readUnsignedShort(Sprite s, int pos)
	{
		return (s.data[pos] & 0xFF) | ((s.data[pos + 1] & 0xFF) << 8);
	}

	/**
	 * Returns false on failure. Uses the shared buffer only until its toString, because loadImages
	 * rebuilds the same buffer afterwards.
	 */
	private static boolean readSprite(String name, Sprite s, byte[] mapData, int mapOffset, int colorsPerPalette, int paletteCount, boolean paletteUse555)
	{
		boolean ok = false;
		// Cutting the last four characters turns "xfont.png" into "xfont.rff".
		if (name.endsWith("font.png") || name.endsWith("fft.png")) {
			sb.setLength(0);
			sb.append(name);
			sb.setLength(name.length() - 4);
			sb.append(".rff");
			s.data = ResourceLoader.readAll(sb.toString());
			s.nativeHandle = BitmapFont.decodeFont(null, s.data);
			s.columns = 1;
			s.frameCount = 1;
			ok = true;
		} else if (name.endsWith(".spr")) {
			s.data = ResourceLoader.readAll(name);
			if (s.data != null) {
				s.sectionOffsets = new int[10];
				s.fieldSizes = new byte[10];
				for (int i = 0; i < 10; i++) {
					int si = i;
					s.sectionOffsets[si] = findChunk(s.data, chunkIds[si][0], chunkIds[si][1]);
					s.fieldSizes[si] = 2;
					// A missing narrow 'b' table falls back to the 's' form with 4-byte entries.
					if (chunkIds[si][1] == 'b' && s.sectionOffsets[si] == -1) {
						s.sectionOffsets[si] = findChunk(s.data, chunkIds[si][0], 's');
						s.fieldSizes[si] = 4;
					}
				}
				ok = true;
				// Header layout: frame count at +0, remap count at +2, sheet count byte at +4.
				if (s.sectionOffsets[0] > 0)
					s.columns = s.data[s.sectionOffsets[0] + 4] & 0xFF;
			}
			if (ok) {
				int fc = readUnsignedShort(s, s.sectionOffsets[0]);
				int remaps = readUnsignedShort(s, s.sectionOffsets[0] + 2);
				s.frameCount = fc;
				s.frameOffsets = new short[fc];
				// Gives each frame a running piece index. Each FR byte keeps its piece count in
				// the low 5 bits, and a remapped frame uses up no slots.
				short cumulative = 0;
				int frameCountPos = s.sectionOffsets[1];
				int remapPos = s.sectionOffsets[2];
				for (int i = 0; i < fc; i++) {
					// Remap entries are 4 bytes (source frame, target frame) and must be sorted by
					// source, because remapPos only moves forward on a match. Example: counts
					// 2,3,1 with remap 1→0 give offsets 0, unset, 2, and the next pass copies 0
					// into frame 1.
					if (remapPos >= s.sectionOffsets[2] + (remaps << 2) || readUnsignedShort(s, remapPos) != i) {
						s.frameOffsets[i] = cumulative++;
						cumulative = (short) (cumulative + (s.data[frameCountPos] & 0x1F) - 1);
					} else {
						remapPos += 4;
					}
					frameCountPos++;
				}
				remapPos = s.sectionOffsets[2];
				for (int i = 0; i < remaps; i++) {
					int remapSrc = readUnsignedShort(s, remapPos);
					int remapDst = readUnsignedShort(s, remapPos + 2);
					s.frameOffsets[remapSrc] = s.frameOffsets[remapDst];
					remapPos += 4;
				}
				if (s.sectionOffsets[7] > 0) {
					// Filled before being set so getFrameWidth measures the pieces.
					short[] widths = new short[fc];
					for (int i = 0; i < fc; i++)
						widths[i] = (short) s.getFrameWidth(i);
					s.cachedWidths = widths;
				}
			}
		} else {
			s.columns = 1;
			s.frameCount = 1;
			ok = true;
		}
		// Frame tables are shared by all rows; only the images differ per palette.
		s.rows = 1;
		if (mapData != null) {
			s.rows = paletteCount;
		}
		// The map bytes go into loadImages as its palette source.
		if (ok)
			ok = loadImages(name, s, null, mapData, mapOffset, colorsPerPalette, paletteCount, paletteUse555);
		return ok;
	}

	/**
	 * Builds one image row per palette set, read from mapData starting at mapOffset.
	 */
	public static Sprite loadWithPalette(String name, byte[] mapData, int mapOffset, int colorsPerPalette, int paletteCount, boolean paletteUse555)
	{
		Sprite s = new Sprite();
		if (!readSprite(name, s, mapData, mapOffset, colorsPerPalette, paletteCount, paletteUse555))
			s = null;
		return s;
	}

	// Horizontal extent of a frame's pieces, or the cached width when present.
	public final int getFrameWidth(int subFrame)
	{
		int w = -1;
		// Returns -1 for an index out of range or a sprite with no sheets.
		if (subFrame < 0 || subFrame >= frameCount || columns <= 0)
			return w;
		// Font and plain-image sprites have no piece tables, so they report the first image's
		// size.
		if (data == null || nativeHandle != null)
			return frames[0][0].getWidth();
		if (cachedWidths != null)
			return cachedWidths[subFrame];
		// Sizes are stored doubled; the low bit picks the sheet in paint, so >>1 gives pixels.
		int frameSizes = data[sectionOffsets[1] + subFrame] & 0x1F;
		int clipPos = sectionOffsets[5] + frameOffsets[subFrame] * fieldSizes[5];
		int clipOff = sectionOffsets[6] + frameOffsets[subFrame] * fieldSizes[6];
		int x1 = 0, x2 = 0, dx = 0;
		for (int b = 0; b < frameSizes; b++) {
			int pieceWidth;
			if (fieldSizes[5] == 4) {
				// Wide offsets take a signed high byte, so dx is a signed 16-bit value; narrow
				// offsets are signed bytes.
				pieceWidth = ((data[clipPos] & 0xFF) | ((data[clipPos + 1] & 0xFF) << 8)) >> 1;
				if (sectionOffsets[6] > 0)
					dx = (data[clipOff] & 0xFF) | (data[clipOff + 1] << 8);
			} else {
				pieceWidth = (data[clipPos] & 0xFF) >> 1;
				if (sectionOffsets[6] > 0)
					dx = data[clipOff];
			}
			if (b == 0 || dx < x1)
				x1 = dx;
			if (b == 0 || dx + pieceWidth > x2)
				x2 = dx + pieceWidth;
			clipPos += fieldSizes[5];
			clipOff += fieldSizes[6];
		}
		// Width is max(dx + width) − min(dx). Example: pieces at dx −3 width 10 and dx 4 width 8
		// give 12 − (−3) = 15.
		return x2 - x1;
	}

	/**
	 * Vertical counterpart of getFrameWidth, reading the second coordinate of each size and offset
	 * entry.
	 */
	public final int getFrameHeight(int subFrame)
	{
		int h = -1;
		if (subFrame < 0 || subFrame >= frameCount || columns <= 0)
			return h;
		if (data == null || nativeHandle != null)
			return frames[0][0].getHeight();
		int frameSizes = data[sectionOffsets[1] + subFrame] & 0x1F;
		int clipPos = sectionOffsets[5] + frameOffsets[subFrame] * fieldSizes[5];
		int clipOff = sectionOffsets[6] + frameOffsets[subFrame] * fieldSizes[6];
		int y1 = 0, y2 = 0, dy = 0;
		for (int b = 0; b < frameSizes; b++) {
			int pieceHeight;
			if (fieldSizes[4] == 4) {
				pieceHeight = ((data[clipPos + 2] & 0xFF) | ((data[clipPos + 3] & 0xFF) << 8)) >> 1;
				if (sectionOffsets[6] > 0)
					dy = (data[clipOff + 2] & 0xFF) | (data[clipOff + 3] << 8);
			} else {
				pieceHeight = (data[clipPos + 1] & 0xFF) >> 1;
				if (sectionOffsets[6] > 0)
					dy = data[clipOff + 1];
			}
			if (b == 0 || dy < y1)
				y1 = dy;
			if (b == 0 || dy + pieceHeight > y2)
				y2 = dy + pieceHeight;
			clipPos += fieldSizes[5];
			clipOff += fieldSizes[6];
		}
		return y2 - y1;
	}

	/**
	 * Draws a frame's pieces at x, y, moved by the anchor and the frame origin, using the images
	 * of the given palette row.
	 */
	public final void paint(Graphics g, int x, int y, int subFrame, int row, int anchor, int orientation)
	{
		g.getClipX();
		g.getClipY();
		g.getClipWidth();
		g.getClipHeight();
		// Font and plain sprites draw their single image at the top-left, ignoring frame and
		// anchor.
		if (data == null || nativeHandle != null) {
			if (frames != null && frames[0] != null)
				g.drawImage(frames[0][0], x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (subFrame < 0 || subFrame >= frameCount || row < 0 || row >= rows)
			return;
		// Anchor bits have the values of Graphics HCENTER (1), RIGHT (8), VCENTER (2) and BOTTOM
		// (0x20); measuring the frame turns them into a top-left origin.
		if ((anchor & 1) != 0)
			x -= getFrameWidth(subFrame) >> 1;
		else if ((anchor & 8) != 0)
			x -= getFrameWidth(subFrame);
		if ((anchor & 2) != 0)
			y -= getFrameHeight(subFrame) >> 1;
		else if ((anchor & 0x20) != 0)
			y -= getFrameHeight(subFrame);
		int frameSizes = data[sectionOffsets[1] + subFrame] & 0x1F;
		// Bit 7 of the frame byte mirrors the frame; transform 2 is the MIDP horizontal mirror for
		// drawRegion.
		boolean flip = ((data[sectionOffsets[1] + subFrame] >> 7) & 1) == 1;
		int m = flip ? 2 : 0;
		int ox = 0, oy = 0;
		// The origin table is indexed by frame, not by piece, and read unsigned; without it the
		// origin stays 0,0.
		if (sectionOffsets[3] > 0) {
			int p = sectionOffsets[3] + subFrame * fieldSizes[3];
			if (fieldSizes[3] == 4) {
				ox = (data[p] & 0xFF) | ((data[p + 1] & 0xFF) << 8);
				oy = (data[p + 2] & 0xFF) | ((data[p + 3] & 0xFF) << 8);
			} else {
				ox = data[p] & 0xFF;
				oy = data[p + 1] & 0xFF;
			}
		}
		// Walks three parallel tables from the frame's first piece: source rectangle (4), doubled
		// size (5) and destination offset (6).
		int i = frameOffsets[subFrame];
		int b = sectionOffsets[4] + i * fieldSizes[4];
		int sizePos = sectionOffsets[5] + i * fieldSizes[5];
		int offsetPos = sectionOffsets[6] + i * fieldSizes[6];
		int dx = 0, dy = 0;
		if (fieldSizes[4] == 4) {
			for (int bb = 0; bb < frameSizes; bb++) {
				int srcX = (data[b] & 0xFF) | ((data[b + 1] & 0xFF) << 8);
				int srcY = (data[b + 2] & 0xFF) | ((data[b + 3] & 0xFF) << 8);
				int sw = (data[sizePos] & 0xFF) | ((data[sizePos + 1] & 0xFF) << 8);
				int sh = (data[sizePos + 2] & 0xFF) | ((data[sizePos + 3] & 0xFF) << 8);
				if (sectionOffsets[6] > 0) {
					dx = (data[offsetPos] & 0xFF) | (data[offsetPos + 1] << 8);
					dy = (data[offsetPos + 2] & 0xFF) | (data[offsetPos + 3] << 8);
				}
				// The two size low bits pick the sheet, 0 to 3. Example: stored 41 by 20 selects
				// sheet 2 and a 20 by 10 region.
				int off = ((sw & 1) << 1) | (sh & 1);
				sw >>= 1;
				sh >>= 1;
				int dstX;
				int dstY;
				// When mirrored, the piece's x is reflected around x and the vertical origin is
				// not applied.
				if (flip) {
					dstX = x - sw - dx + ox;
					dstY = y + dy;
				} else {
					dstX = x + dx - ox;
					dstY = y + dy - oy;
				}
				g.drawRegion(frames[row][off], srcX, srcY, sw, sh, m, dstX, dstY, Graphics.TOP | Graphics.LEFT);
				b += fieldSizes[4];
				sizePos += fieldSizes[5];
				offsetPos += fieldSizes[6];
			}
		} else {
			for (int bb = 0; bb < frameSizes; bb++) {
				int srcX = data[b] & 0xFF;
				int srcY = data[b + 1] & 0xFF;
				int sw = data[sizePos] & 0xFF;
				int sh = data[sizePos + 1] & 0xFF;
				if (sectionOffsets[6] > 0) {
					dx = data[offsetPos];
					dy = data[offsetPos + 1];
				}
				int off = ((sw & 1) << 1) | (sh & 1);
				sw >>= 1;
				sh >>= 1;
				int dstX;
				int dstY;
				if (flip) {
					dstX = x - sw - dx + ox;
					dstY = y + dy;
				} else {
					dstX = x + dx - ox;
					dstY = y + dy - oy;
				}
				g.drawRegion(frames[row][off], srcX, srcY, sw, sh, m, dstX, dstY, Graphics.TOP | Graphics.LEFT);
				b += fieldSizes[4];
				sizePos += fieldSizes[5];
				offsetPos += fieldSizes[6];
			}
		}
	}

	/**
	 * Loads each sheet as name_N.png when there are several, else name.png. Without a palette it
	 * fills only row 0. Any exception returns false.
	 */
	private static boolean loadImages(String name, Sprite s, byte[] mapData, byte[] palette, int mapOffset, int colorsPerPalette, int paletteCount, boolean paletteUse555)
	{
		boolean ok = true;
		sb.setLength(0);
		sb.append(name);
		sb.setLength(name.length() - 4);
		int digitPos = 0;
		if (s.columns > 1) {
			sb.append("_0");
			digitPos = sb.length() - 1;
		}
		sb.append(".png");
		s.frames = new Image[s.rows][s.columns];
		try {
			for (int i = 0; i < s.columns; i++) {
				if (s.columns > 1)
					sb.setCharAt(digitPos, (char) (48 + i));
				// A palette makes one recoloured copy of the PNG per row instead of a single
				// image.
				if (palette == null) {
					s.frames[0][i] = ResourceLoader.loadImage(sb.toString());
				} else {
					int size = ResourceLoader.getResourceLength(sb.toString());
					byte[] buf;
					if ((buf = ResourceLoader.readAll(sb.toString())) != null) {
						// Locate the PLTE chunk payload; chunks start after the
						// 8-byte PNG signature and take length + 12 bytes each.
						int plteOffset = -1;
						for (int o = 8; o < size; o += ((buf[o] & 255) << 24 | (buf[o + 1] & 255) << 16 | (buf[o + 2] & 255) << 8
								| buf[o + 3] & 255) + 8 + 4) {
							if (buf[o + 4] == (byte) 80 && buf[o + 5] == (byte) 76 && buf[o + 6] == (byte) 84
									&& buf[o + 7] == (byte) 69) {
								plteOffset = o + 8;
								break;
							}
						}
						// Each row starts from an untouched copy, so palettes never build on each
						// other.
						byte[] video = new byte[buf.length];
						System.arraycopy(buf, 0, video, 0, buf.length);
						int colorSetSize;
						// Palette stride: colorsPerPalette × 3 bytes, or a 16-bit value from
						// palette bytes 4–5 when paletteUse555 is set. Example: 16 colours, offset
						// 10 → sets at 10, 58, 106.
						if (!paletteUse555)
							colorSetSize = colorsPerPalette * 3;
						else
							colorSetSize = (palette[4] & 0xFF) | ((palette[5] & 0xFF) << 8);
						int archClipSize = 0;
						int paletteOffset = mapOffset;
						while (archClipSize < paletteCount) {
							byte[] p = new byte[video.length];
							System.arraycopy(video, 0, p, 0, video.length);
							if (plteOffset > 0) {
								for (int j = 0; j < colorsPerPalette * 3; j++)
									p[plteOffset + j] = palette[paletteOffset + j];
								// Recompute the CRC over the PLTE chunk type and data.
								int crc = -1;
								// ptr points at the chunk type; the length sits in the 4 bytes
								// before it, and the +4 covers the type bytes.
								int ptr = plteOffset - 4;
								int dataLen = ((p[ptr - 4] & 0xFF) << 24 | (p[ptr - 3] & 0xFF) << 16 | (p[ptr - 2] & 0xFF) << 8 | p[ptr - 1] & 0xFF) + 4;
								for (int j = 0; j < dataLen; j++) {
									int byteVal = (crc ^ (p[ptr + j])) & 0xFF;
									for (int bit = 0; bit < 8; bit++) {
										byteVal = (byteVal & 1) != 0 ? 0xEDB88320 ^ (byteVal >>> 1) : (byteVal >>> 1);
									}
									crc = byteVal ^ (crc >>> 8);
								}
								// Standard PNG CRC-32 (reflected polynomial, initial and final
								// inversion), written big-endian after the chunk data.
								crc = ~crc;
								p[ptr + dataLen] = (byte) (crc >>> 24);
								p[ptr + dataLen + 1] = (byte) (crc >> 16);
								p[ptr + dataLen + 2] = (byte) (crc >> 8);
								p[ptr + dataLen + 3] = (byte) crc;
							}
							// Decodes only the first size bytes, the length reported for the
							// resource.
							s.frames[archClipSize][i] = Image.createImage(p, 0, size);
							s.frames[archClipSize][i].getWidth();
							archClipSize++;
							paletteOffset += colorSetSize;
						}
					}
				}
			}
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Only font sprites with a valid row give a result. It restores the font handle, hands
	 * BitmapFont that row's first image, resets the transform and returns BitmapFont's state.
	 */
	public final Object toNativeImage(int archIndex)
	{
		if (archIndex < 0 || archIndex >= rows || nativeHandle == null)
			return null;
		BitmapFont.restore(nativeHandle);
		BitmapFont.snapshot(frames[archIndex][0]);
		BitmapFont.setTransform(0);
		return BitmapFont.getState();
	}
}
