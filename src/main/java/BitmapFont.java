/*
 * Renders text with a bitmap font whose glyphs are rectangles cut from one atlas image, and serves
 * localized text entries loaded in pages from application resources. A font is a packed eight-slot
 * array built by decodeFont or snapshot. restore copies its slots into the static fields that
 * measureText, wrapText, drawText and drawLines read, so one font is active at a time. wrapText
 * fills a line table that drawLines consumes, calling drawText once per line. setMidlet must
 * precede loadHeader, which sizes the page tables used by loadPage, getCharSource and setLocale;
 * setGraphics must precede any drawing.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static-only holder; the private constructor blocks instances, and every call shares the same
 * fields and scratch arrays.
 */
public final class BitmapFont {

    /**
     * Copies of the MIDP anchor constants, tested as bit masks against the align arguments.
     */
    private static int TOP = Graphics.TOP;

    private static int BOTTOM = Graphics.BOTTOM;

    private static int BASELINE = Graphics.BASELINE;

    private static int HCENTER = Graphics.HCENTER;

    private static int VCENTER = Graphics.VCENTER;

    private static int RIGHT = Graphics.RIGHT;

    private static String logTag = null;

    /**
     * The packed font array last handed to snapshot or restore; loadCharMap rebuilds the high map
     * only while this is non-null.
     */
    private static Object cachedData;

    /**
     * Atlas image that drawText cuts glyph regions from; typed Object because it travels in the
     * packed array.
     */
    private static Object image;

    /**
     * Slot 7 of the packed array; drawText calls drawRegion only while this is -1, otherwise it
     * just walks the cursor.
     */
    private static int currentIndex;

    /**
     * Twelve bytes: 0..6 from the font data (2 line gap, 3 ascent, 4 added to height, 5
     * missing-glyph width, 6 added to every advance), 7 the drawRegion transform, 8 the glyph
     * advance direction, 9 the line advance direction, 10 flag bits, 11 the encoding the high map
     * was last built for.
     */
    private static byte[] metrics;

    /**
     * 256 entries mapping a byte-sized char code to an index into charCodes; 0..127 are filled by
     * decodeFont, 128..255 by buildHighCharMap, and a miss holds charCodes.length.
     */
    private static short[]  highCharMap;
    /**
     * Glyph char codes, sorted ascending as unsigned values so binarySearch works.
     */
    private static short[]  charCodes;
    /**
     * Offset of each glyph's record in glyphData, parallel to charCodes plus one trailing -1, so a
     * failed search (which returns charCodes.length) lands on -1.
     */
    private static short[]  glyphIndices;
    /**
     * Glyph records: an advance byte, a region count byte, then six bytes per region: atlas x,
     * atlas y, signed x offset, signed y offset, width, height.
     */
    private static byte[]   glyphData;
    private static int[]    extraData;

    /**
     * 128 char codes for the byte values 128..255 of the current 8-bit encoding, read by
     * loadCharMap.
     */
    private static short[]  wideCharCodes;
    /**
     * Reusable buffer for wrapText when the caller passes no array; it only grows.
     */
    private static short[]  lineBuffer;

    /**
     * Bitmap bytes per slot; slot 0 holds the first page from the header, other slots are shared
     * by every page that maps to them.
     */
    private static byte[][] pageBitmaps;
    /**
     * Offset table per slot, count+1 entries per page; slot 0 holds one block of chars+1 entries
     * per locale.
     */
    private static short[][] pageOffsets;
    /**
     * Page number to slot number, from the low six bits of each page's header byte.
     */
    private static byte[] pageIndex;
    /**
     * Top two bits of each page's header byte; 0x40 marks a page always read from locale 0, and
     * either bit forces coding 0 in getCharSource.
     */
    private static byte[] charFlags;
    /**
     * 0 reads every page from one resource per locale, 1 reads one resource per page.
     */
    private static byte resourceMode;
    /**
     * Byte size of each page's bitmap, per locale.
     */
    private static short[][] localeOffsets;
    /**
     * Entry count per page; page 0's count is the header's char count.
     */
    private static short[] pageCounts;
    /**
     * Largest bitmap size among pages sharing a slot, across all locales, so one allocation fits
     * any of them.
     */
    private static short[] pageSizes;
    /**
     * Largest count+1 among pages sharing a slot.
     */
    private static short[] pageCapacities;
    /**
     * Page number currently held by each slot.
     */
    private static byte[] loadedPage;
    /**
     * Encoding per locale; only values above 1 load a table from /charmap.
     */
    private static byte[] localeFlags;
    /**
     * 24-bit mask from the header; bit i set means /charmap holds a table for encoding i.
     */
    private static int rangeMask;
    /**
     * Locale names from the header; also the suffix of page resource names.
     */
    private static String[] localeNames;
    private static byte[] localeStyles;
    private static byte currentLocale;

    /**
     * Set by setLocale so loadPage re-reads slots that already hold the requested page.
     */
    private static boolean reloading;

    /**
     * Pen position shared by drawText and moveCursor: [0] x, [1] y.
     */
    private static int[] cursor;
    /**
     * Scratch for the four candidate region offsets in drawText.
     */
    private static int[] offsets;
    /**
     * Two-byte scratch for reading big-endian shorts from streams.
     */
    private static byte[] readBuffer;
    private static Graphics graphics;
    private static MIDlet midlet;

    static {
        reloading = false;
        // Scratch arrays are allocated once and reused by every static method, so calls must not
        // overlap.
        cursor = new int[2];
        offsets = new int[4];
        readBuffer = new byte[2];
        currentLocale = 0;
    }

    /**
     * Builds a packed font array from raw data: a flag byte, seven metric bytes, a glyph count and
     * a region count at offsets 8 and 10, then char codes, glyph offsets and glyph records. It
     * reads no static state; slot 7 is -1 so drawing is enabled once the array is restored.
     */
    public static Object decodeFont(Image img, byte[] data) {

        byte[] data2 = data;

        Object state = null;

        int bidi = data2[0] & 128;

        int wideChars = data2[0] & 64; 

        if (bidi == 128) {

            String msg = logTag + "loadFontChunk::detected rectangle font but support disabled, use SDKConfig to enable";

        }

        // The seven bytes after the flag byte become metrics[0..6]; slots 8 and 9 start as copies
        // of 0 and 1, and the transform in 7 starts at 0.
        byte[] order2 = new byte[12];
        System.arraycopy(data2, 1, order2, 0, 7);
        order2[7] = 0;
        order2[8] = order2[0];
        order2[9] = order2[1];

        // The new array is zeroed, so metrics[11] becomes 1; restore compares it with the current
        // locale's encoding and rebuilds the high map when they differ and that encoding is above
        // 1.
        order2[11] += 1;

        // Flag bit 0x80 gives metrics[10] value 2, the bit drawText tests before decoding regions;
        // bit 0x40 adds 0x80.
        if (bidi == 0x80) {
            order2[10] = 2;
        } else {
            order2[10] = 1;
        }

        if (wideChars == 0x40) {
            order2[10] |= 0x80;
        }

        // Counts are big-endian shorts at fixed offsets; the tables follow from offset 12.
        int glyphCount = readShort(data2, 8);
        int index2 = 8 + 2;

        int kernCount = readShort(data2, 10);
        index2 = 10 + 2;

        short[] charCodes = new short[glyphCount];
        for (int i = 0; i < glyphCount; i++) {
            charCodes[i] = readShort(data2, index2);
            index2 += 2;
        }

        short[] glyphStarts = new short[glyphCount + 1];
        for (int i = 0; i < glyphCount; i++) {
            glyphStarts[i] = readShort(data2, index2);
            index2 += 2;
        }
        // Sentinel: binarySearch returns glyphCount on a miss, which selects this -1 and so the
        // missing-glyph path.
        glyphStarts[glyphCount] = -1;

        // Two bytes per glyph (advance, region count) plus six per region, so the second count is
        // the total number of regions over all glyphs.
        byte[] glyphData = new byte[(glyphCount << 1) + kernCount * 6];
        System.arraycopy(data2, index2, glyphData, 0, glyphData.length);

        short[] highCharMap = new short[256];
        // Precomputes lookups for codes 0..127; the upper half stays 0 until buildHighCharMap
        // runs.
        for (short i = 0; i < 128; i = (short) (i + 1)) {
            highCharMap[i] = (short) binarySearch(charCodes, i, 0, charCodes.length - 1);
        }

        // { image, metrics, charCodes, highCharMap, glyphStarts, glyphData, extraData, index }
        return new Object[] { state, order2, charCodes, highCharMap, glyphStarts, glyphData, null, new Integer(-1) };
    }

    /**
     * Packs the current static font fields with the given image into a new eight-slot array with
     * index -1 and makes it the cached state; the array holds references to the field arrays, not
     * copies.
     */
    public static Object snapshot(Image image) {

        cachedData = null;

        BitmapFont.image = null;
        BitmapFont.image = image;
        currentIndex = -1;
        cachedData = (new Object[] { BitmapFont.image, metrics, charCodes, highCharMap, glyphIndices, glyphData, extraData, new Integer(currentIndex) });

        return cachedData;
    }

    /**
     * Unpacks a packed array into the static fields; null clears every font field, so anything
     * reading metrics throws NullPointerException until a non-null restore.
     */
    public static void restore(Object data) {

        cachedData = null;

        metrics = null;
        image = null;


        charCodes = null;
        highCharMap = null;
        glyphIndices = null;
        glyphData = null;
        extraData = null;

        if (data != null) {
            metrics = (byte[]) ((Object[])data)[1];
            image = ((Object[])data)[0];

            currentIndex = ((Integer) ((Object[])data)[7]).intValue();

            charCodes = (short[]) ((Object[])data)[2];
            highCharMap = (short[]) ((Object[])data)[3];
            glyphIndices = (short[]) ((Object[])data)[4];
            glyphData = (byte[]) ((Object[])data)[5];
            extraData = (int[]) ((Object[])data)[6];

            // Rebuild the high map if it was built for another encoding than the current locale's;
            // e.g. metrics[11] 1 with locale encoding 3 rebuilds, while encoding 0 or 1 leaves it
            // as is.
            if (localeFlags != null && metrics[11] != localeFlags[currentLocale]) {
                if (localeFlags[currentLocale] > 1) {
                    buildHighCharMap();
                }
            }
        }

        cachedData = data;
    }

    /**
     * Returns the array last given to snapshot or restore.
     */
    public static Object getState() {
        return cachedData;
    }

    /**
     * Folds the high nibble of metrics[0] and [1] into the low nibble to reset the advance and
     * line directions, and clears the drawRegion transform; e.g. 0x10 becomes 1.
     */
    public static void setTransform(int transform) {
        metrics[8] = (byte) ((metrics[0] & 0xF) | ( metrics[0] >> 4));
        metrics[9] = (byte) ((metrics[1] & 0xF) | ( metrics[1] >> 4));
        metrics[7] = 0;
    }

    /**
     * Line height as the unsigned metrics[3] and [4] plus the signed gap metrics[2]; e.g. 10 + 3 +
     * 2 = 15.
     */
    public static int getHeight() {
        return (metrics[3] & 255) + (metrics[4] & 255) + metrics[2];
    }

    /**
     * Advances the pen by inc along metrics[8]: 1 is +x, 4 is -x, 2 is +y, 8 is -y; any other
     * value leaves the pen still.
     */
    private static void moveCursor(int[] cursor, int inc) {
        if (metrics[8] == 1) {
            cursor[0] += inc;
            return;
        }
        if (metrics[8] == 4) {
            cursor[0] -= inc;
        } else if (metrics[8] == 2) {
            cursor[1] += inc;
        } else if (metrics[8] == 8) {
            cursor[1] -= inc;
        }
    }

    /**
     * Anchor is computed in text space (minus width for RIGHT, half of it for HCENTER, minus
     * ascent for BASELINE, minus height for BOTTOM), then rotated into screen space by metrics[8];
     * e.g. right-aligned text running in direction 8 moves y down by its width.
     */
    public static void drawText(PackedString line, int start, int length, int x, int y, int align) {
        int ascent = metrics[3] & 255;
        int height = getHeight();
        byte degrees = metrics[8];
        byte reflected = metrics[9];
        // A packed index other than -1 turns drawing into a cursor walk with no drawRegion calls.
        boolean metricsOnly = currentIndex != -1;
        boolean clipAlign = (metrics[10] & 2) != 0;
        int anchorX = 0;
        int anchorY = 0;
        if ((align & RIGHT) != 0) {
            anchorX = 0 - measureText(line, start, length);
        } else if ((align & HCENTER) != 0) {
            anchorX = 0 - (measureText(line, start, length) >> 1);
        }
        if ((align & BASELINE) != 0) {
            anchorY = 0 - ascent;
        } else if ((align & BOTTOM) != 0) {
            anchorY = 0 - height;
        }
        if (degrees == 1) {
            x += anchorX;
            y += anchorY;
        } else if (degrees == 4) {
            x -= anchorX;
            y -= anchorY;
        } else if (degrees == 2) {
            x -= anchorY;
            y += anchorX;
        } else if (degrees == 8) {
            x -= anchorY;
            y -= anchorX;
        }
        cursor[0] = x;
        cursor[1] = y;
        int encoding = line.getCoder();
        // rotAxisX and rotAxisY pick which of the four region offsets apply on each screen axis;
        // e.g. advance 1 with line direction 2 picks offsets[0] and offsets[3], while advance 4
        // picks offsets[2], mirroring x.
        byte rotAxisX = (byte) (((degrees & 5) != 0) ? ((degrees & 4) >> 1) : ((((reflected & 1) << 1) + ((~reflected & 2) >> 1))));
        byte rotAxisY = (byte) (((degrees & 0xA) != 0) ? ((degrees & 8) >> 2) : ((reflected & 2) + (~reflected & 1)));
        int cursorX = 0;
        int cursorY = 0;
        // Placeholder drawing changes the color, so the caller's color is put back at the end.
        int oldColor = graphics.getColor();
        int cursor2 = start;
        while (cursor2 < start + length) {
            int wide;
            short ch = line.charAt(cursor2);
            // A soft hyphen (173) is drawn only as the last char of the range; elsewhere it takes
            // no space and does not move the pen.
            if (ch != 173 ||  cursor2 == (start + length -1)) {
                // The width comes from the glyph record, or from metrics[5] for -1; both add
                // metrics[6].
                short glyph_ofs = lookupGlyph(ch, encoding);
                wide = getGlyphWidth(glyph_ofs);
                // A space with no glyph still advances by its width but draws no box.
                if (glyph_ofs == -1) {
                    // missing glyph: draw a crossed placeholder box
                    if (ch != 32) {
                        graphics.setColor(65280);
                        graphics.fillRect(cursor[0], cursor[1], wide, height);
                        graphics.setColor(16711680);
                        graphics.drawLine(cursor[0], cursor[1], cursor[0] + wide, cursor[1] + height);
                        graphics.drawLine(cursor[0], cursor[1] + height, cursor[0] + wide, cursor[1]);
                    }
                    moveCursor(cursor, wide);
                } else {
                    // Each record starts with two bytes, advance then region count; regions
                    // follow.
                    int i = glyph_ofs + 2;
                    int rleCount = glyphData[glyph_ofs + 1] & 255;

                    for (int region = 0; region < rleCount; region++) {
                        int imgWidth;
                        int imgHeight;
                        int imgOfsX;
                        int imgOfsY;
                        int imgX;
                        int imgY;

                        // Offsets are relative to the pen: x from ofsX, y from ofsY minus ascent,
                        // and entries 2 and 3 are the far edges used when an axis is mirrored.
                        if (!clipAlign) {
                            imgX = glyphData[i + 0] & 255;
                            imgY = glyphData[i + 1] & 255;
                            imgOfsX = glyphData[i + 2];
                            imgOfsY = glyphData[i + 3];
                            imgWidth = glyphData[i + 4] & 255;
                            imgHeight = glyphData[i + 5] & 255;
                            i += 6;
                            offsets[0] = imgOfsX;
                            offsets[1] = imgOfsY - ascent;
                            offsets[2] = -imgOfsX - imgWidth;
                            offsets[3] = ascent - imgOfsY - imgHeight;
                            cursorX = cursor[0] + offsets[rotAxisX];
                            cursorY = cursor[1] + offsets[rotAxisY];
                            if (!metricsOnly) {
                                // Anchor 0 places the region's top-left corner at the computed
                                // point; metrics[7] is the transform.
                                graphics.drawRegion((Image) image, imgX, imgY, imgWidth, imgHeight, metrics[7], cursorX, cursorY, 0);
                            }
                        }
                    }
                    // The pen moves once per glyph after all its regions, so regions never shift
                    // each other.
                    moveCursor(cursor, wide);
                }
            }
            cursor2++;
        }
        graphics.setColor(oldColor);
    }

    /**
     * Draws line-table entries start..start+count-1 as written by wrapText; start counts from 1
     * because lines[i] and lines[i+1] bound line i. Each line is drawn top-aligned and stepped one
     * line height along metrics[9].
     */
    public static void drawLines(PackedString s, short[] lines, int start, int count, int tx, int ty, int alignm) {
        int height = getHeight();
        int dx = 0;
        int dy = 0;
        int base = 0;
        // Vertical centering and bottom alignment apply to the whole block, so the flag is removed
        // and replaced by a base shift; e.g. 3 lines of height 15 with gap 2 make a 43-pixel
        // block, and VCENTER shifts back by 21.
        if ((alignm & VCENTER) != 0) {
            base = ((lines[0] * height) - metrics[2]) >> 1;
            alignm ^= VCENTER;
        } else if ((alignm & BOTTOM) != 0) {
            base = (lines[0] * height) - metrics[2];
            alignm ^= BOTTOM;
        }
        int align3 = alignm | TOP;
        // Shift and step follow metrics[9]; any value other than 1, 4 and 2 steps by -height along
        // y.
        if (metrics[9] == 1) {
            tx -= base;
            dx = height;
        } else if (metrics[9] == 4) {
            tx += base;
            dx = -height;
        } else if (metrics[9] == 2) {
            ty -= base;
            dy = height;
        } else {
            ty += base;
            dy = -height;
        }
        // The terminator wrapText writes after the end index (92) sits at lines[count+2].
        short newLineChar = lines[(lines[0]&0xFFFF)+2];
        int i = start;
        while (i < start + count) {
            int len = (lines[i + 1]&0xFFFF) - (lines[i]&0xFFFF);
            short cha;
            // A trailing break char or space is left out of the drawn length.
            if ((cha = s.charAt((lines[i + 1]&0xFFFF) - 1)) == newLineChar || cha == 32) {
                len--;
            }
            drawText(s, lines[i]&0xFFFF, len, tx, ty, align3);
            tx += dx;
            ty += dy;
            i++;
        }
    }

    /**
     * metrics[6] is added to every advance; a missing glyph (-1) takes metrics[5] instead of the
     * record's first byte.
     */
    private static int getGlyphWidth(short glyph_ofs) {
        int result = metrics[6] & 255;
        if (glyph_ofs == -1) {
            return result + (metrics[5] & 255);

        } else {
            return result + (glyphData[glyph_ofs&0xFFFF] & 255);
        }
    }

    /**
     * Encoding 0 binary-searches the full unsigned code; any other encoding indexes highCharMap by
     * the char value, which must then be 0..255. Codes 128 and up return -1 when the string's
     * encoding differs from the current locale's, whose table built the upper half.
     */
    private static short lookupGlyph(short ch, int encoding) {
        if (encoding == 0) {
            return glyphIndices[binarySearch(charCodes, ch & 0xFFFF, 0, charCodes.length - 1)];
        }
        if (ch >= 128 && encoding != localeFlags[currentLocale]) {
            return -1;
        }
        return glyphIndices[(highCharMap[ch]&0xFFFF)];
    }

    /**
     * Breaks at the last space or soft hyphen once the running width passes width, or before the
     * current char if there is none. A supplied lines array is filled in place and must be large
     * enough; with null the shared lineBuffer grows by 50 as needed and a trimmed copy is
     * returned.
     */
    public static short[] wrapText(PackedString s, int start, int len, short[] lines, int width, short flags) {
        boolean returnNewArray = false;
        if (lines == null) {
            if (lineBuffer == null) {
                lineBuffer = new short[50];
            }
            lines = lineBuffer;
            returnNewArray = true;
        }
        int encoding = s.getCoder();
        int x = 0;
        int start_x = 0;
        int last_space_pos = -1;
        int i = start;
        // lines[0] holds the line count, lines[1..] the start index of each line
        lines[1] = (short) i;
        int nextSlot = 2;
        while (i < len + start) {
            short ch = s.charAt(i);
            // Keeps three slots spare for a break, the end index and the terminator.
            if (nextSlot + 3 >= lines.length && returnNewArray) {
                lineBuffer = new short[lines.length + 50];
                System.arraycopy(lines, 0, lineBuffer, 0, lines.length);
                lines = lineBuffer;
            }
            // A backslash (92) forces a new line starting after it; it stays in the previous
            // line's range for drawLines to drop.
            if (ch == 92) {
                lines[nextSlot++] = (short) (i + 1);
                start_x = 0;
                x = 0;
                last_space_pos = -1;
            } else {
                // x is the current line's width; start_x is the width since the last break point,
                // which moves to the next line when breaking there.
                int gw = 0;
                gw = getGlyphWidth(lookupGlyph(ch, encoding));
                x += gw;
                start_x += gw;
                // Example at width 20 with 5-pixel glyphs, "ab cd": the space sets last_space_pos
                // 2, d brings x to 25, so a line starts at 3 and x becomes start_x, 10, the width
                // of "cd".
                if (x > width) {
                    // No break point on this line: the new line starts at the current char.
                    if (last_space_pos == -1) {
                        lines[nextSlot++] = (short) i;
                        x = gw;
                        start_x = 0;
                    } else {
                        lines[nextSlot++] = (short) (last_space_pos + 1);
                        // If the overflowing char is itself a break point, it becomes the new last
                        // break point.
                        if (ch != 32 && ch != 173) {
                            last_space_pos = -1;
                        } else {
                            last_space_pos = i;
                        }
                        x = start_x;
                        start_x = 0;
                    }
                } else if (ch == 32 || ch == 173) {
                    last_space_pos = i;
                    start_x = 0;
                }
            }
            i++;
        }
        // Entries 1..nextSlot-1 are line starts; the end index and the 92 terminator follow for
        // drawLines.
        lines[0] = (short) (nextSlot - 1);
        lines[nextSlot] = (short) (len + start);
        lines[nextSlot+1] = (short)92;
        if (returnNewArray) {
            // Trimmed copy, so the shared buffer can be reused by the next call.
            short[] result = new short[nextSlot + 2];
            System.arraycopy(lines, 0, result, 0, result.length);
            lines = result;
        }
        return lines;
    }

    /**
     * Sums the advances of count chars from start, each through lookupGlyph and getGlyphWidth.
     */
    public static int measureText(PackedString s, int start, int count) {
        int w = 0;
        int limit = start + count;
        int encoding = s.getCoder();
        for (int i = start; i < limit; i++) {
            short ch = s.charAt(i);
            w += getGlyphWidth(lookupGlyph(ch, encoding));
        }
        return w;
    }

    /**
     * Page i is loaded when its slot has a bitmap and records i as its occupant.
     */
    private static boolean isPageLoaded(int i) {
        return pageBitmaps[pageIndex[i]] != null && loadedPage[pageIndex[i]] == i;
    }

    /**
     * Puts page i's offsets and bitmap into its slot, evicting the page that shared it, and
     * returns its entry count. Mode 0 reads "/t_" plus the locale name and skips earlier pages;
     * mode 1 reads "/t_" plus the name plus i. I/O errors are ignored.
     */
    public static int loadPage(int i) {
        InputStream is;
        if (!isPageLoaded(i) || reloading) {
            is = null;
            try {
                // Pages flagged 0x40 always come from locale 0's resource.
                byte locale = (charFlags[i]&0x40) == 0 ? currentLocale : (byte)0;

                if (resourceMode == 0) {
                    is = midlet.getClass().getResourceAsStream("/t_" + localeNames[locale]);

                    for (int q = 1; q < i; q++) {
                        // Each earlier page takes (count+1)*2 offset bytes plus its bitmap; pages
                        // flagged 0x40 are absent from a non-zero locale's file, so only locale 0
                        // skips them.
                        if ((charFlags[q]&0x40)== 0 || locale == 0) {
                            is.skip(((pageCounts[q] + 1) << 1) + (localeOffsets[locale][q] & 0xFFFF));
                        }
                    }
                } else if (resourceMode == 1) {
                    is = midlet.getClass().getResourceAsStream("/t_" + localeNames[locale] + i);
                }
                // Slot arrays are sized once to the largest page sharing the slot, so later loads
                // reuse them.
                if (pageOffsets[pageIndex[i]] == null) {
                    pageOffsets[pageIndex[i]] = new short[pageCapacities[pageIndex[i]]];
                }
                // count+1 big-endian offsets bound count entries.
                for (int j = 0; j < pageCounts[i] + 1; j++) {
                    readBuffer[0] = (byte) is.read();
                    readBuffer[1] = (byte) is.read();
                    pageOffsets[pageIndex[i]][j] = readShort(readBuffer, 0);
                }
                if (pageBitmaps[pageIndex[i]] == null) {
                    pageBitmaps[pageIndex[i]] = new byte[pageSizes[pageIndex[i]]&0xFFFF];
                }
                // readFully blocks until exactly this locale's page size has been read.
                new DataInputStream(is).readFully(pageBitmaps[pageIndex[i]], 0, localeOffsets[locale][i] & 0xFFFF);
                loadedPage[pageIndex[i]] = (byte) i;
                is.close();
            } catch (IOException e) {
            }
        }
        return pageCounts[i];
    }

    /**
     * Parses the text header and returns the locale count, or 0 if no MIDlet is set or the version
     * byte is not 1. Layout: version, mode, 3-byte rangeMask, char count, then locale, slot and
     * page counts (the last two stored minus one), per-locale name, encoding, style and page-0
     * offsets, page 0's bitmap, then per page a flag/slot byte, count and per-locale sizes.
     */
    public static int loadHeader(byte[] buffer) {
        int pos = 0;

        if (midlet == null) {
            return 0;
        }

        int ver = buffer[pos++];

        if (ver != 1) {
            return 0;
        }

        resourceMode = buffer[pos++];
        rangeMask = ((buffer[pos++] & 255) << 16) | ((buffer[pos++] & 255) << 8) | (buffer[pos++] & 255);
        short chars = readShort(buffer, pos);
        pos += 2;

        byte totalLocales = buffer[pos++];
        byte totalPaletteColors = buffer[pos++];
        byte totalPages = buffer[pos++];
        int pallettes = totalPaletteColors + 1;
        int pages = totalPages + 1;

        localeFlags = new byte[totalLocales];
        localeNames = new String[totalLocales];
        localeStyles = new byte[totalLocales];

        pageCounts = new short[pages];
        charFlags = new byte[pages];
        pageIndex = new byte[pages];
        localeOffsets = new short[totalLocales][pages];

        pageSizes = new short[pages];
        pageCapacities = new short[pages];
        loadedPage = new byte[pages];
        pageBitmaps = new byte[pallettes][];
        pageOffsets = new short[pallettes][];

        pageCounts[0] = chars;
        // Page 0 stores chars+1 offsets per locale, back to back.
        short pageLength = (short) (pageCounts[0] + 1);

        for (int i = 0; i < totalLocales; i++) {

            // Names take a fixed five bytes and are trimmed.
            localeNames[i] = new String(buffer, pos, 5).trim();
            pos += 5;
            localeFlags[i] = buffer[pos];
            pos++;
            localeStyles[i] = buffer[pos];
            pos++;

            if (chars > 0) {
                if (pageOffsets[0] == null) {
                    pageOffsets[0] = new short[totalLocales * pageLength];
                }
                for (int j = 0; j < pageLength; j++) {
                    pageOffsets[0][(i * pageLength) + j] = readShort(buffer, pos);
                    pos += 2;
                }
            }
        }

        if (chars > 0) {
            // The last offset of the last locale block gives the total bitmap size.
            pageBitmaps[0] = new byte[pageOffsets[0][(totalLocales * pageLength) - 1]];
            System.arraycopy(buffer, pos, pageBitmaps[0], 0, pageBitmaps[0].length);
            pos += pageBitmaps[0].length;
        }

        for (int i = 1; i < pages; i++) {

            // Top two bits are flags, the low six the slot.
            charFlags[i] = (byte) (buffer[pos] & -64);
            pageIndex[i] = (byte) (buffer[pos] & 63);

            pos++;

            pageCounts[i] = readShort(buffer, pos);
            pos += 2;

            // Tracks the largest page per slot so one allocation fits any page mapped there.
            if (pageCounts[i] + 1 > pageCapacities[pageIndex[i]]) {
                pageCapacities[pageIndex[i]] = (short) (pageCounts[i] + 1);
            }

            for (int j = 0; j < totalLocales; j++) {
                localeOffsets[j][i] = readShort(buffer, pos);
                if ((localeOffsets[j][i]&0xFFFF) > (pageSizes[pageIndex[i]]&0xFFFF)) {
                    pageSizes[pageIndex[i]] = localeOffsets[j][i];
                }
                pos += 2;
            }
        }

        // Loads the char map for the starting locale's encoding when it needs one.
        if (localeFlags[currentLocale] > 1) { loadCharMap(localeFlags[currentLocale]); }

        return totalLocales;
    }

    /**
     * Points line at entry 5 of block i in page 0's offset table, halving the length as two bytes
     * per char; e.g. with 10 chars, i 2 uses entries 27 and 28.
     */
    public static PackedString getPageSource(int i, int properties, PackedString line) {
        int index = 5 + ((pageCounts[0] + 1) * i);

        if (line == null) {
            line = new PackedString();
        }
        line.data = pageBitmaps[0];
        line.offset = pageOffsets[0][index];
        line.length = (short) ((pageOffsets[0][index + 1] - pageOffsets[0][index]) >> 1);
        line.flags = 0;
        return line;
    }

    /**
     * Maps a global entry number to a page by running totals of pageCounts, starting with page 0,
     * and points line at that entry in the page's slot; e.g. counts 10, 20, 5 put entry 25 in page
     * 1 at position 15. It does not call loadPage; the slot holds whatever page was loaded last.
     */
    public static PackedString getCharSource(int ch, PackedString line) {
        int range = -1;
        int max = 0;
        for (int i = 0; i < pageCounts.length; i++) {
            max += pageCounts[i];
            if (ch < max) {
                range = i;
                break;
            }
        }
        int real = ch - (max - pageCounts[range]);
        int index = pageIndex[range];
        if (line == null) {
            line = new PackedString();
        }
        line.data = pageBitmaps[index];
        line.offset = pageOffsets[index][real]&0xFFFF;
        line.length = (short) ((pageOffsets[index][real + 1]&0xFFFF) - (pageOffsets[index][real]&0xFFFF));

        int coding = localeFlags[currentLocale];

        // Either flag bit means two-byte chars, coding 0, and the byte length is halved; otherwise
        // the current locale's encoding applies and the byte length is kept.
        if ((charFlags[range] & 192) != 0) {
            coding = 0;
        }

        if (coding == 0) {
            line.length = (short) (line.length >> 1);
        }

        line.flags = (byte) coding;

        return line;
    }

    /**
     * Switches to locale index when in range, reloads every loaded locale-dependent page, and
     * loads the new encoding's char map if it differs and is above 1; returns true only when index
     * is now current.
     */
    public static boolean setLocale(int index) {

        byte locale = currentLocale;
        if (localeNames != null && index >= 0 && index < localeNames.length) {
            currentLocale = (byte) index;
        }

        if (currentLocale != locale) {

            // Makes loadPage re-read pages isPageLoaded already reports, since their slots hold
            // the old locale's data.
            reloading = true;
            for (int i = 1; i < charFlags.length; i++) {
                if (isPageLoaded(i) && (charFlags[i] & 0x40) == 0) {
                    loadPage(i);
                }
            }
            reloading = false;

            if (localeFlags[currentLocale] != localeFlags[locale]) {
                if (localeFlags[currentLocale] > 1 ) { loadCharMap(localeFlags[currentLocale]); }
            }

        }

        return currentLocale == index;
    }

    public static void setMidlet(MIDlet newMidlet) {
        midlet = newMidlet;
    }

    /**
     * Picks a locale index from the Force-Locale application property and the device locale; a
     * single locale gives 0 and a defaultLocale other than -1 is returned as is. The result is -1
     * when nothing matches.
     */
    public static int selectLocale(int defaultLocale) {
        if (localeNames.length == 1) {
            return 0;
        }
        // Absent or shorter than 2 uses the device locale (mode 2); "menu" returns a device match
        // as -1-index (mode 1); "auto-xx" tries the device, then xx (mode 3); anything else tries
        // that value, then the device (mode 4).
        String forced = midlet.getAppProperty("Force-Locale");
        String[] localeLangs = new String[localeNames.length];
        System.arraycopy(localeNames, 0, localeLangs, 0, localeLangs.length);
        int locale = defaultLocale;
        if (locale == -1) {
            byte mode;
            if (forced == null) {
                mode = 2;
            } else {
                forced = forced.toLowerCase().trim();
                if (forced.length() < 2) {
                    mode = 2;
                } else if (forced.equals("menu")) {
                    mode = 1;
                } else if (forced.startsWith("auto-")) {
                    mode = 3;
                    forced = forced.substring(5);
                } else {
                    mode = 4;
                }
            }
            // A name longer than two chars is cut to its first two when no other name starts with
            // them; e.g. en_gb, fr_fr, fr_ca become en, fr_fr, fr_ca.
            for (int i = 0; i < localeLangs.length; i++) {
                if (localeLangs[i].length() > 2) {
                    String shortPrefix = localeLangs[i].substring(0, 2);
                    boolean shorten = true;
                    for (int j = 0; j < localeLangs.length; j++) {
                        if (i != j && localeLangs[j].startsWith(shortPrefix)) {
                            shorten = false;
                            break;
                        }
                    }
                    if (shorten) {
                        localeLangs[i] = shortPrefix;
                    }
                }
            }
            if (mode == 2 || mode == 3 || mode == 1) {
                locale = findLocaleIndex(localeLangs);
                // Menu mode returns a match as a negative value, e.g. index 2 gives -3, keeping -1
                // for no match.
                if (mode == 1 && locale > -1) {
                    locale = -1 - locale;
                }
            }
            if (mode == 4 || (mode == 3 && locale == -1)) {
                for (int i = 0; i < localeLangs.length; i++) {
                    // First name that prefixes the forced value wins, e.g. "en-us" matches en.
                    if (forced.startsWith(localeLangs[i])) {
                        locale = i;
                        break;
                    }
                }
            }
            if (mode == 4 && locale == -1) {
                locale = findLocaleIndex(localeLangs);
            }
        }
        return locale;
    }

    /**
     * Target for every later drawing call.
     */
    public static void setGraphics(Graphics gc) {
        graphics = null;
        graphics = gc;
    }

    /**
     * Big-endian signed short from pos and pos+1.
     */
    private static short readShort(byte[] buffer, int pos) {
        return (short) (((buffer[pos] & 255) << 8) | (buffer[pos + 1] & 255));
    }

    /**
     * Maps a char code to 128 plus its position in wideCharCodes; a code not in the table gives
     * 256.
     */
    static short encodeWideChar(short ch) {
        short index = (short) binarySearch(wideCharCodes, ch & 0xFFFF, 0, wideCharCodes.length - 1);
        return (short) (128 + index);
    }

    /**
     * Inverse of encodeWideChar for values 128..255.
     */
    static short decodeWideChar(short ch) {
        return wideCharCodes[ch - 128];
    }

    /**
     * Returns the index of the first name that prefixes the lowercased microedition.locale value,
     * or -1. It returns -1 as soon as a longer name starts with the device value, e.g. device "fr"
     * against fr_fr.
     */
    private static byte findLocaleIndex(String[] locales) {
        int loc = -1;
        String def = System.getProperty("microedition.locale");
        if (def == null) {
            return (byte) loc;
        }
        def = def.toLowerCase().trim();
        int len = def.length();
        if (len < 2) {
            return (byte) loc;
        }
        for (int i = 0; i < locales.length; i++) {
            if (locales[i].length() > len && locales[i].startsWith(def)) {
                return (byte) loc;
            }
            if (def.startsWith(locales[i])) {
                return (byte) i;
            }
        }
        return (byte) loc;
    }

    /**
     * Recursive search over targets[lo..hi], which must be sorted by unsigned value; returns the
     * match index or targets.length on a miss, a value callers rely on as a sentinel.
     */
    private static int binarySearch(short[] targets, int c, int lo, int hi) {
        if (lo > hi) {
            return targets.length;
        }
        int mid = (lo + hi) >> 1;
        int val = targets[mid]&0xFFFF;
        if (c == val) {
            return mid;
        }
        if (c < val) {
            return binarySearch(targets, c, lo, mid - 1);
        }
        return binarySearch(targets, c, mid + 1, hi);
    }

    /**
     * Loads the 128-entry table for encoding from /charmap, where the tables for encodings with
     * bits set in rangeMask are stored in bit order, 256 bytes each; e.g. with bits 1 and 3 set,
     * encoding 4 skips 512 bytes.
     */
    private static void loadCharMap(byte encoding) {
        int chars = 0;
        for (int i = 1; i < encoding; i++) {
            if ((rangeMask & (1 << i)) != 0) {
                chars++;
            }
        }
        if (wideCharCodes == null) {
            wideCharCodes = new short[128];
        }
        try {
            InputStream is = midlet.getClass().getResourceAsStream("/charmap");
            is.skip(chars << 8);
            for (int i = 0; i < 128; i++) {
                readBuffer[0] = (byte) is.read();
                readBuffer[1] = (byte) is.read();
                wideCharCodes[i] = readShort(readBuffer, 0);
            }
            is.close();
        } catch (IOException e) {
        }
        // Rebuilds the high map only with an active font whose metrics[10] bit 4 is clear.
        if (cachedData != null && (metrics[10] & 4) == 0) {
            buildHighCharMap();
        }
    }

    /**
     * Fills highCharMap 128..255 with the charCodes indices of the codes the current table
     * assigns, then records the encoding in metrics[11] so restore can tell when the map is stale.
     */
    private static void buildHighCharMap() {
        for (short i = 128; i < 256; i = (short) (i + 1)) {
            highCharMap[i] = (short) binarySearch(charCodes, decodeWideChar(i) & 0xFFFF, 0, charCodes.length - 1);
        }
        metrics[11] = localeFlags[currentLocale];
    }

    private BitmapFont() {
    }

}
