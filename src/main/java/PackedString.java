/**
 * Compact string holding either one byte or two bytes per character.
 * Instances created with a capacity are mutable and support appending.
 */
public final class PackedString {
    private static String spareText = null;
    /**
     * Backing bytes. In two-byte coding each char is a big-endian pair; in one-byte coding each
     * char is one byte, with codes above 127 held in BitmapFont's encoded form.
     */
    byte[] data;
    /**
     * Index in data where this string's first char starts; every read and write adds it.
     */
    int offset;
    /**
     * Count of chars, not bytes; the byte position of the end is offset plus length, doubled first
     * in two-byte coding.
     */
    short length;
    /**
     * Low seven bits hold the coding (0 means two bytes per char, anything else one byte); bit
     * 0x80 marks a string that the append and set methods may change.
     */
    byte flags;
    /**
     * Scratch for appendInt, allocated on first use; 11 bytes fit the sign and ten digits of
     * Integer.MIN_VALUE.
     */
    private byte[] digits;
    
    /**
     * Copies charCount chars from src into dst and returns the bytes written, counted in the
     * destination coding. Equal codings, or a one-byte source into a one-byte destination, are a
     * plain byte copy. Otherwise each source byte is widened into a big-endian pair, and bytes
     * above 127 are first decoded by BitmapFont.decodeWideChar so the two-byte result holds the
     * real char code.
     */
    private static int copyRange(byte[] src, int srcOffset, byte[] dst, 
                                  int dstOffset, short charCount, int srcCoder, int dstCoder) {
        int byteCount = (dstCoder == 0) ? charCount << 1 : charCount;

        if (srcCoder == dstCoder || srcCoder == 1 && dstCoder != 0) {
            System.arraycopy(src, srcOffset, dst, dstOffset, byteCount);
        } else {
            short ch;
            for (int i = srcOffset; i < srcOffset + charCount; i++) {
                if ((ch = (short)(src[i] & 0xff)) > 127) {
                    ch = BitmapFont.decodeWideChar(ch);
                }
                dst[dstOffset++] = (byte)(ch >> 8);
                dst[dstOffset++] = (byte)ch;
            }
        }
        
        return byteCount;
    }
    
    public PackedString() {
    }
    
    /**
     * Keeps each char's low 8 bits as one byte in one-byte coding; bit 0x80 stays clear, so the
     * string cannot be changed later.
     */
    private PackedString(String text) {
        flags = 1;
        offset = 0;
        length = (short)text.length();
        data = new byte[length];
        
        for (int i = 0; i < length; i++) {
            data[i] = (byte)text.charAt(i);
        }
    }
    
    /**
     * Builds a two-byte string that cannot be changed; each char becomes a high byte followed by a
     * low byte.
     */
    public PackedString(char[] chars, int start, int len) {
        flags = 0;
        offset = 0;
        length = (short)len;
        data = new byte[len << 1];
        
        for (int i = 0; i < len; i++) {
            int pos = i << 1;
            data[pos] = (byte)(chars[i] >> 8);
            data[pos + 1] = (byte)chars[i];
        }
    }
    
    /**
     * Creates an empty changeable string whose data holds capacity chars in the given coding. The
     * array never grows, so writing past capacity throws an index exception.
     */
    public PackedString(int capacity, int codingFlag) {
        flags = (byte)(0x80 | codingFlag);
        data = new byte[(codingFlag == 0) ? (capacity << 1) : capacity];
        offset = 0;
        length = 0;
    }
    
    private boolean isMutable() {
        return (flags & (byte)0x80) != 0;
    }
    
    /**
     * Joins other onto the end of this string in place. Nothing happens when this string cannot be
     * changed, or when other is two-byte and this one is one-byte, since a wide char cannot be
     * narrowed; a one-byte other is widened into a two-byte target.
     */
    public final PackedString append(PackedString other) {
        if (!isMutable()) {
            return this;
        }
        
        byte thisCoder = (byte)(flags & 0x7F);
        byte otherCoder = (byte)(other.flags & 0x7F);
        
        if (otherCoder != thisCoder && otherCoder != 1 && thisCoder != 0) {
            return this;
        }
        
        // Byte position just past the current last char.
        int targetPos = offset + ((thisCoder == 0) ? length << 1 : length);
        copyRange(other.data, other.offset, data, targetPos, 
                   other.length, otherCoder, thisCoder);
        length += other.length;
        
        return this;
    }
    
    public final PackedString appendString(String text) {
        if (!isMutable()) {
            return this;
        }
        
        short startPos = length;
        // Length is raised before the writes; setCharAt indexes data directly and does not consult
        // length.
        length += text.length();
        
        for (int i = 0; i < text.length(); i++) {
            setCharAt(startPos + i, text.charAt(i));
        }
        
        return this;
    }
    
    /**
     * Writes the decimal form of value. For -305 the loop fills digits with '0' and then
     * '3','0','5' at indexes 8 to 10, startIdx ends at 8, the sign moves it to 7, and the four
     * chars "-305" are copied.
     */
    public final PackedString appendInt(int value) {
        if (!isMutable()) {
            return this;
        }
        
        if (digits == null) {
            digits = new byte[11];
        }
        
        // Negating as a long keeps Integer.MIN_VALUE positive.
        long absValue = value;
        if (value < 0) {
            absValue = -absValue;
        }
        
        // startIdx follows the leftmost digit that is not '0'; it stays 10 for a value of zero, so
        // a single '0' is written.
        int startIdx = 10;
        for (int i = 10; i >= 0; i--) {
            digits[i] = (byte)((absValue % 10) | 0x30);
            absValue /= 10;
            if (digits[i] != 0x30) {
                startIdx = i;
            }
        }
        
        if (value < 0) {
            startIdx--;
            digits[startIdx] = '-';
        }
        
        short digitLength = (short)(11 - startIdx);
        byte thisCoder = (byte)(flags & 0x7F);
        int targetPos = offset + ((thisCoder == 0) ? length << 1 : length);
        // The digits are ASCII, so they are passed as a one-byte source and widened when this
        // string is two-byte.
        copyRange(digits, startIdx, data, targetPos, 
                   digitLength, (byte)1, thisCoder);
        length += digitLength;
        
        return this;
    }
    
    /**
     * Writes ch at index, counted from offset, without changing length. In one-byte coding, chars
     * above 127 go through BitmapFont.encodeWideChar and only the low byte of the result is kept.
     */
    public final void setCharAt(int index, char ch) {
        if (!isMutable()) return;
        
        byte coder = (byte)(flags & 0x7F);
        short code = (short)ch;
        
        if (code > 127 && coder != 0) {
            code = BitmapFont.encodeWideChar(code);
        }
        
        int pos = offset + ((coder == 0) ? index << 1 : index);
        if (coder == 0) {
            data[pos++] = (byte)(code >> 8);
        }
        data[pos] = (byte)code;
    }
    
    /**
     * Returns the stored code; in one-byte coding an encoded byte above 127 comes back as is, not
     * decoded.
     */
    final short charAt(int index) {
        short result;
        if ((flags & 0x7F) == 0) {
            int pos = offset + (index << 1);
            result = (short)(((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
        } else {
            result = (short)(data[offset + index] & 0xFF);
        }
        return result;
    }
    
    /**
     * Replaces each "\N" (N from '0' onwards) with the matching replacement;
     * "\\" yields a single backslash.
     */
    public final PackedString format(PackedString[] replacements) {
        byte coder = (byte)(flags & 0x7F);
        
        PackedString result = new PackedString();
        result.flags = coder;
        result.offset = 0;

        // Growth is estimated as each replacement's length minus the two chars of its marker, as
        // if each were used once; the buffer is enlarged later whenever a copy would not fit.
        int extraLength = 0;
        for (int i = 0; i < replacements.length; i++) {
            if (replacements[i] != null) {
                extraLength += replacements[i].length - 2;
                
                byte replCoder = (byte)(replacements[i].flags & 0x7F);
                // A two-byte replacement forces a two-byte result when this string is one-byte.
                if (replCoder != result.flags && replCoder != 1) {
                    result.flags = 0;
                }
            }
        }

        // Shift from chars to bytes in the result: 1 for two-byte coding, 0 otherwise.
        int bufferSize = (result.flags == 0) ? 1 : 0;
        if (extraLength < 0) {
            extraLength = 0;
        }
        result.data = new byte[(length + extraLength) << bufferSize];
        
        // For a\0b with replacement XY: the backslash flushes a, XY is copied, readPos moves to b,
        // and the tail copy gives aXYb with length 4.
        int writePos = 0;
        int readPos = 0;
        // The same shift, used for reading this string.
        int srcStride = (coder == 0) ? 1 : 0;
        
        for (int i = 0; i < length; i++) {
            int pos = offset + (i << srcStride);
            short ch;
            
            if (coder == 0) {
                ch = (short)(((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
            } else {
                ch = (short)(data[pos] & 0xFF);
            }
            
            if (ch == '\\') {
                // Flushes the plain text between readPos and the backslash, growing result.data
                // first when it would not fit.
                short skipLen = (short)(i - readPos);
                if (writePos + (skipLen << bufferSize) > result.data.length) {
                    byte[] newBuf = new byte[writePos + (skipLen << bufferSize)];
                    System.arraycopy(result.data, 0, newBuf, 0, writePos);
                    result.data = newBuf;
                }
                writePos += copyRange(data, offset + (readPos << srcStride),
                        result.data, writePos, skipLen, coder, result.flags);
                
                // readPos now points at the backslash and i at the char after it.
                readPos = i++;
                
                if (i < length) {
                    int nextPos = pos + (1 << srcStride);
                    short nextCh;
                    
                    if (coder == 0) {
                        nextCh = (short)(((data[nextPos] & 0xFF) << 8) | (data[nextPos + 1] & 0xFF));
                    } else {
                        nextCh = (short)(data[nextPos] & 0xFF);
                    }
                    
                    // For a doubled backslash, readPos moves to the second one, so that one starts
                    // the next copied run while the loop's increment steps past it.
                    if (nextCh == '\\') {
                        readPos = i;
                    } else if (nextCh >= '0' && nextCh <= 'Z' && nextCh - '0' < replacements.length
                            && replacements[nextCh - '0'] != null) {
                        // The marker char minus '0' picks the replacement, so '0' is 0 and 'A' is
                        // 17; a marker with no non-null replacement leaves readPos on the
                        // backslash, and both chars are then copied literally.
                        int paramIdx = nextCh - '0';
                        
                        if (writePos + (replacements[paramIdx].length << bufferSize) > result.data.length) {
                            byte[] newBuf = new byte[writePos + (replacements[paramIdx].length << bufferSize)];
                            System.arraycopy(result.data, 0, newBuf, 0, writePos);
                            result.data = newBuf;
                        }
                        
                        writePos += copyRange(replacements[paramIdx].data, replacements[paramIdx].offset,
                                result.data, writePos, replacements[paramIdx].length, 
                                (byte)(replacements[paramIdx].flags & 0x7F), result.flags);
                        // Skips both the backslash and the marker.
                        readPos = i + 1;
                    }
                }
            }
        }

        // Copies the tail after the last marker; a lone trailing backslash is kept because readPos
        // still points at it.
        short finalLen = (short)(length - readPos);
        if (writePos + (finalLen << bufferSize) > result.data.length) {
            byte[] newBuf = new byte[writePos + (finalLen << bufferSize)];
            System.arraycopy(result.data, 0, newBuf, 0, writePos);
            result.data = newBuf;
        }
        
        writePos += copyRange(data, offset + (readPos << srcStride),
                result.data, writePos, finalLen, coder, result.flags);

        // Trims spare bytes so the array length matches the text.
        if (writePos < result.data.length) {
            byte[] finalBuf = new byte[writePos];
            System.arraycopy(result.data, 0, finalBuf, 0, writePos);
            result.data = finalBuf;
        }
        
        // Char length is the byte count shifted back; the result's flags lack bit 0x80, so it
        // cannot be changed.
        result.length = (short)(writePos >> bufferSize);
        return result;
    }
    
    /**
     * Rebuilds a Java String, decoding one-byte codes above 127 through BitmapFont.decodeWideChar.
     */
    public final String toString() {
        int srcCoder = flags & 0x7F;
        StringBuffer buffer = new StringBuffer(length);
        
        for (int i = 0; i < length; i++) {
            short code;
            code = charAt(i);
            
            char ch = (code > 127 && srcCoder != 0) 
                ? (char)BitmapFont.decodeWideChar(code) 
                : (char)code;
            
            buffer.append(ch);
        }
        
        return buffer.toString();
    }
    
    /** Returns an immutable copy made by joining this string with an empty one. */
    public final PackedString duplicate() {
        // The empty string is one-byte coded, so the check below always keeps this string's coding
        // and the second copy adds nothing; only the fresh array and the cleared 0x80 bit set the
        // result apart from the source.
        PackedString empty = new PackedString("");
        byte thisCoder = (byte)(flags & 0x7F);
        byte emptyCoder = (byte)(empty.flags & 0x7F);
        
        PackedString result = new PackedString();
        result.length = (short)(length + empty.length);
        result.offset = 0;
        if (thisCoder != emptyCoder && emptyCoder != 1) {
            result.flags = 0;
        } else {
            result.flags = thisCoder;
        }
        result.data = new byte[(result.flags == 0) ? result.length << 1 : (int)result.length];
        
        int written = copyRange(data, offset, result.data, 0, length, thisCoder, result.flags);
        copyRange(empty.data, empty.offset, result.data, written, empty.length, emptyCoder, result.flags);
        return result;
    }
    
    public final int length() {
        return length;
    }
    
    /**
     * 0 means two bytes per char; any other value means one byte.
     */
    public final int getCoder() {
        return flags & 0x7F;
    }
    
    /**
     * Shares data and offset with this string rather than copying, so later writes through a
     * changeable source show in the result; the result spans the first endIndex chars and cannot
     * be changed.
     */
    public final PackedString substring(int startIndex, int endIndex) {
        PackedString result = new PackedString();
        result.flags = (byte)(this.flags & 0x7F);
        result.length = (short)endIndex;
        result.offset = this.offset;
        result.data = this.data;
        
        return result;
    }
    
    /**
     * Empties a changeable string by setting length to zero; data keeps its bytes, and later
     * appends overwrite them from offset.
     */
    public final void setLength(int newLength) {
        if (!isMutable()) return;
        length = 0;
    }
}
