/*
 * Finds and reads game assets, either as standalone JAR resources or as entries packed inside .cat
 * catalog files named in the /flen.txt index, and keeps small byte records in RMS. init must run
 * first: it reads the index text and calls buildTables, which records each catalog's name and its
 * table of entry hashes and sizes. getResourceLength looks a name up in the index text and then in
 * those tables. openResource opens the JAR resource or, failing that, a catalog stream positioned
 * at the entry's bytes. The typed readers combine both and decode little-endian values through one
 * shared scratch array, so concurrent calls would overwrite each other's bytes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Central resource manager for all asset loading.
 * Resources are found as loose JAR files or inside catalog files
 * listed in the /flen.txt index.
 *
 * Catalog structure (.cat files):
 * - Magic byte 0x44, type byte 0x21 ("D!")
 * - 16-bit entry count (little-endian)
 * - Per entry: 32-bit hash, 16-bit size
 */
final class ResourceLoader {
    /**
     * Catalog file names, in the order their lines appear in the index.
     */
    private static String[] resourceNames;
    /**
     * Per catalog, interleaved slots of name hash then entry size, in header order; hashLookup
     * returns positions into these arrays.
     */
    private static int[][] resourceOffsets;
    private static MIDlet midlet;

    /**
     * Full text of /flen.txt, one name, a space and a size per line; stays empty if the index
     * cannot be read.
     */
    private static String index = "";
    /**
     * Shared buffer for headers and little-endian values; six bytes fit one catalog entry record.
     */
    private static byte[] scratch;
    
    /**
     * Initializes resource system with midlet reference.
     * Reads the /flen.txt index and builds the catalog tables.
     */
    public static void init(MIDlet app) {
        midlet = app;
        scratch = new byte[6];

        try {
            InputStream fileList = midlet.getClass().getResourceAsStream("/flen.txt");
            int read_int;
            StringBuffer sb = new StringBuffer(256);
            int length = 0;
            int grow = 256;

            while ((read_int = fileList.read()) >= 0) {
                if (length > grow) {
                    grow += 64;
                    sb.ensureCapacity(grow);
                }
                // Each byte becomes one char, so the index is read as single-byte text.
                sb.append((char) read_int);
                ++length;
            }
            index = sb.toString();

            fileList.close();
        } catch (Exception e) {
        }

        // Runs even after a failed read, so the tables exist, possibly empty, before any lookup.
        buildTables();
    }
    
    /**
     * Retrieves size of a resource.
     * Looks in the text index first, then in the catalog tables;
     * returns -1 if the resource is unknown.
     */
    public static int getResourceLength(String name) {
        int pos = 0, iter = 0;
        int idx;

        while (true) {
            // Each pass takes the text from pos to the next space as an index name and compares
            // it, ignoring case, with the same number of leading chars of name.
            iter = index.indexOf(' ', pos);

            if (iter > 0
            && name.regionMatches(true, 0, index, pos, iter - pos)) {
                // The size runs to the line end (CR LF, LF or the end of the index).
                int end = index.indexOf('\n', iter + 1);
                // A line such as b.cat 900 ending in CR LF gives the text 900 plus a CR, which
                // trim reduces to 900.
                String number = index.substring(iter + 1, end < 0 ? index.length() : end).trim();
                int result = Integer.parseInt(number);
                return result;
            }
            else if ((pos = index.indexOf('\n', pos) + 1) <= 0) {
                // With no further newline, indexOf returns -1, pos becomes 0 and the text scan
                // ends.
                break;
            }
        }

        if ((idx = hashLookup(name)) >= 0) {
            // The high half of idx picks the catalog and the low half the hash slot; the size sits
            // in the next slot.
            return resourceOffsets[idx >> 16][(idx & 0xFFFF) + 1];
        } else {
            return -1;
        }
    }

    /**
     * Loads an image, reading its bytes through openResource
     * when direct creation fails.
     */
    public static Image loadImage(String name) {
        Image result = null;
        
        try {
            // Fails when the name is not a standalone JAR resource; the fallback then reads the
            // bytes through the catalog path.
            result = Image.createImage(name);
        } catch (Exception e) {
            int length;
            byte[] buffer;

            // Leaves null when the size is unknown or zero or no stream opens; an exception from
            // decoding the fallback bytes is not caught here.
            if ((length = getResourceLength(name)) > 0
            && (buffer = readResource(name, length)) != null) {
                result = Image.createImage(buffer, 0, length);
            }
        }
        
        return result;
    }
    
    /**
     * Reads complete resource with known size.
     * Includes buffer allocation for caller.
     */
    public static byte[] readResource(String name, int size) {
        byte[] data = null;
        InputStream stream;
        
        if ((stream = openResource(name)) != null) {
            // The array has the requested size even if the stream ends early; readFully then
            // leaves the remaining bytes as zeros.
            data = new byte[size];
            readFully(stream, data, 0, size);
            closeQuietly(stream);
        }
        
        return data;
    }
    
    /**
     * Convenience wrapper for readResource.
     * Automatically fetches size from the index.
     */
    public static byte[] readAll(String name) {
        byte[] content = null;
        int fileSize;
        
        // A size of -1 for an unknown name, or 0, gives null without opening anything.
        if ((fileSize = getResourceLength(name)) > 0) {
            content = readResource(name, fileSize);
        }
        
        return content;
    }
    
    /**
     * Reads binary data as little-endian 16-bit short array.
     */
    public static short[] readShortArray(String name) {
        short[] values = null;
        InputStream stream;
        
        if ((stream = openResource(name)) != null) {
            int totalBytes = getResourceLength(name);
            // An odd final byte is left unread.
            values = new short[totalBytes >> 1];
            
            for (int idx = 0; idx < (totalBytes >> 1); idx++) {
                readFully(stream, ResourceLoader.scratch, 0, 2);
                // Low byte first: bytes 0x34 then 0x12 give 0x1234.
                values[idx] = (short)((ResourceLoader.scratch[0] & 0xFF) |
                                     ((ResourceLoader.scratch[1] & 0xFF) << 8));
            }
            
            closeQuietly(stream);
        }
        
        return values;
    }
    
    /**
     * Reads binary data as little-endian 32-bit int array.
     */
    public static int[] readIntArray(String name) {
        int[] values = null;
        InputStream stream;
        
        if ((stream = openResource(name)) != null) {
            int totalBytes = getResourceLength(name);
            // Up to three trailing bytes are left unread.
            values = new int[totalBytes >> 2];
            
            for (int idx = 0; idx < (totalBytes >> 2); idx++) {
                readFully(stream, ResourceLoader.scratch, 0, 4);
                values[idx] = (ResourceLoader.scratch[0] & 0xFF) |
                             ((ResourceLoader.scratch[1] & 0xFF) << 8) |
                             ((ResourceLoader.scratch[2] & 0xFF) << 16) |
                             ((ResourceLoader.scratch[3] & 0xFF) << 24);
            }
            
            closeQuietly(stream);
        }
        
        return values;
    }
    
    /**
     * Reads a 10 x 11 byte table.
     * The size arguments are not used.
     * Returns null if file missing or not 110 bytes long.
     */
    public static byte[][] readGlyphs(String filename, int glyphWidth, int glyphHeight) {
        byte[][] glyphs = null;
        InputStream file;
        int expectedSize;
        
        // Needs both an open stream and a total length of exactly 110 bytes; the 10 rows then
        // receive 11 bytes each in file order.
        if ((file = openResource(filename)) != null
        && (expectedSize = getResourceLength(filename)) == (11 * 10)) {
            glyphs = new byte[10][11];
            
            for (int idx = 0; idx < 10; idx++) {
                readFully(file, glyphs[idx], 0, 11);
            }
        }
        // closeQuietly also absorbs the exception from a null stream.
        closeQuietly(file);
        
        return glyphs;
    }
    
    /**
     * Reads 2D integer table with 5 columns per row from binary file.
     * Stored row-major; the column argument is not used.
     * Returns null if size doesn't match expectations.
     */
    public static int[][] readIntTable(String filename, int rows, int cols) {
        int[][] table = null;
        InputStream data;
        int actualSize;
        // Five 4-byte ints per row, so rows = 3 expects 60 bytes.
        int expectedSize = (5 * rows) << 2;
        
        if ((data = openResource(filename)) != null
        && (actualSize = getResourceLength(filename)) == expectedSize) {
            table = new int[rows][5];
            
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < 5; c++) {
                    readFully(data, ResourceLoader.scratch, 0, 4);
                    table[r][c] = (ResourceLoader.scratch[0] & 0xFF) |
                                 ((ResourceLoader.scratch[1] & 0xFF) << 8) |
                                 ((ResourceLoader.scratch[2] & 0xFF) << 16) |
                                 ((ResourceLoader.scratch[3] & 0xFF) << 24);
                }
            }
        }
        closeQuietly(data);
        
        return table;
    }
    
    /**
     * Reads the first record from an RMS store.
     */
    public static byte[] readRecord(String storeName) {
        RecordStore store = null;
        RecordEnumeration enumeration;
        byte[] recordData = null;
        
        try {
            // false makes a missing store an error instead of creating it; that error, an empty
            // store or any other failure leaves null.
            store = RecordStore.openRecordStore(storeName, false);
            enumeration = store.enumerateRecords(null, null, false);
            // With no filter or comparator, RMS leaves the enumeration order undefined, so the
            // record returned is whichever id comes first.
            int recordId = enumeration.nextRecordId();
            recordData = store.getRecord(recordId);
        } catch (Exception e) {
        }
        
        // Closed whether or not the read succeeded.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        
        return recordData;
    }
    
    /**
     * Writes or overwrites a record in RMS store.
     * Deletes existing store before writing.
     */
    public static boolean writeRecord(String storeName, byte[] data, int length) {
        RecordStore store = null;
        boolean success = true;
        
        try {
            // Deleting first leaves the new store holding only this record; the failure when no
            // store exists is ignored.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
        
        try {
            // Any failure to open, add or close makes the result false.
            store = RecordStore.openRecordStore(storeName, true);
            store.addRecord(data, 0, length);
        } catch (Exception e) {
            success = false;
        }
        
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                success = false;
            }
        }
        
        return success;
    }
       
    /**
     * Reads until count bytes are in buffer or the stream reports end of data; an exception ends
     * the loop silently and leaves the remaining bytes unchanged.
     */
    private static void readFully(InputStream stream, byte[] buffer, int offset, int count) {
        int got;

        try {
            while (count > 0 && (got = stream.read(buffer, offset, count)) >= 0) {
                offset += got;
                count -= got;
            }
         } catch (Exception e) {
        }
    }
    
    /**
     * Tries the JAR resource of that name first and only then the catalogs; returns null when
     * neither gives a stream.
     */
    private static InputStream openResource(String name) {
        InputStream stream = null;
        
        try {
            stream = midlet.getClass().getResourceAsStream(name);
        } catch (Exception e) {
        }
        
        if (stream == null) {
            stream = openFromCatalog(name);
        }
        
        return stream;
    }
    
    /**
     * Swallows every exception, including the NullPointerException from a null stream, so callers
     * pass whatever openResource returned.
     */
    static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {
        }
    }
    
    /**
     * Constructs subfile lookup tables from catalog files.
     * Parses flen.txt and loads each .cat file header.
     * The first pass counts catalogs, the second fills the tables.
     */
    private static void buildTables() {
        String extension = ".cat";
        int pos;
        
        // Both passes walk the same lines in the same order, so count gives each catalog the same
        // slot in resourceNames and resourceOffsets.
        for (int phase = 0; phase < 2; phase++) {
            int count = 0;

            pos = 0;

            do {
                int space = index.indexOf(' ', pos);

                // A line counts as a catalog when the text before its first space ends in .cat,
                // ignoring case; a name shorter than the extension gives a negative start, for
                // which regionMatches returns false.
                if (space > 0
                && extension.regionMatches(true, 0, index, space - extension.length(), extension.length())) {

                    if (phase == 1) {
                        ResourceLoader.resourceNames[count] = index.substring(pos, space);
                        
                        try {
                            InputStream file = midlet.getClass().getResourceAsStream(ResourceLoader.resourceNames[count]);
                            // The four header bytes are the two magic bytes and a little-endian
                            // entry count.
                            readFully(file, ResourceLoader.scratch, 0, 4);

                            if (ResourceLoader.scratch[0] == 'D'
                            && ResourceLoader.scratch[1] == '!') {
                                int numEntries = (ResourceLoader.scratch[2] & 0xFF) |
                                                ((ResourceLoader.scratch[3] & 0xFF) << 8);
                                // Each entry takes two slots: the 32-bit hash from bytes 0 to 3
                                // and the 16-bit size from bytes 4 and 5 of its six-byte record.
                                resourceOffsets[count] = new int[numEntries << 1];
                                
                                for (int i = 0; i < numEntries; i++) {
                                    readFully(file, ResourceLoader.scratch, 0, 6);
                                    resourceOffsets[count][i << 1] = (ResourceLoader.scratch[0] & 0xFF) |
                                                             ((ResourceLoader.scratch[1] & 0xFF) << 8) |
                                                             ((ResourceLoader.scratch[2] & 0xFF) << 16) |
                                                             ((ResourceLoader.scratch[3] & 0xFF) << 24);
                                    resourceOffsets[count][(i << 1) + 1] = 
                                        (ResourceLoader.scratch[4] & 0xFF) |
                                        ((ResourceLoader.scratch[5] & 0xFF) << 8);
                                }
                            }

                            file.close();
                            
                        } catch (Exception e) {
                        }
                    }
                    
                    count++;
                }
            } while ((pos = ResourceLoader.index.indexOf('\n', pos) + 1) > 0);
            
            if (phase == 0) {
                // Sized from the count of the first pass so the second pass can index by count.
                ResourceLoader.resourceNames = new String[count];
                resourceOffsets = new int[count][];
            }
        }
    }
    
    /**
     * Opens the catalog holding name and skips to the entry's first byte. Entry data follows the
     * header and entry table in table order, so the start is 4 header bytes, 6 bytes per entry and
     * the sizes of all earlier entries: with sizes 100, 50 and 20, the third entry starts at 4 +
     * 18 + 100 + 50 = 172. The stream runs on into later entries, so callers stop after the size
     * from getResourceLength.
     */
    private static InputStream openFromCatalog(String name) {
        int idx, offset;
        InputStream result = null;
        
        if ((idx = hashLookup(name)) >= 0) {
            offset = idx & 0xFFFF;
            idx >>= 16;
            
            try {
                result = midlet.getClass().getResourceAsStream(ResourceLoader.resourceNames[idx]);
                // The slot count times 3 equals 6 bytes per entry, since each entry uses two
                // slots.
                int remainingBytes = 4 + resourceOffsets[idx].length * 3;
                int skipped;

                // offset is the entry's even slot index, so i visits the size slots of only the
                // entries before it.
                for (int i = 0; i < offset; i += 2) {
                    remainingBytes += resourceOffsets[idx][i + 1];
                }

                // skip may move fewer bytes than asked, so it repeats until done or until skip
                // returns 0.
                while (remainingBytes > 0 && (skipped = (int)result.skip(remainingBytes)) > 0) {
                    remainingBytes -= skipped;
                }
                
            } catch (Exception e) {
            }
        }
        
        return result;
    }
    
    /**
     * Hash-based catalog lookup.
     * Uses a djb2 hash of the name without its first character.
     * Returns (catalogIndex << 16) | entryOffset or -1.
     */
    private static int hashLookup(String name) {
        // Starts at 5381 and folds each char from index 1 on as hash * 33 + char; int overflow
        // wraps, matching the 32-bit hashes read from catalog headers.
        int hash = 0x1505;

        for (int i = 1; i < name.length(); i++) {
            hash = (hash * 33) + name.charAt(i);
        }
        
        // Catalogs and entries are searched in order and the first equal hash wins, so two names
        // with the same hash resolve to the earlier entry.
        for (int catalog = 0; catalog < ResourceLoader.resourceOffsets.length; catalog++) {
            for (int entry = 0; entry < ResourceLoader.resourceOffsets[catalog].length; entry += 2) {
                if (ResourceLoader.resourceOffsets[catalog][entry] == hash) {
                    // entry is the even slot holding the hash, so the size is at entry + 1.
                    return (catalog << 16) | entry;
                }
            }
        }
        
        return -1;
    }
}
