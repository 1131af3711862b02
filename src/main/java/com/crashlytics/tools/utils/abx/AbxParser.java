package com.crashlytics.tools.utils.abx;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads the binary files that aapt writes into an APK: the compiled AndroidManifest.xml and the
 * resources.arsc resource table. Every chunk starts with a little-endian header of type (16 bits),
 * header size (16 bits) and chunk size (32 bits); the types are in {@link AbxConstants}.
 */
public class AbxParser {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Charset UTF_16LE = Charset.forName("UTF-16LE");

    /** String pool flag: the strings are UTF-8 rather than UTF-16. */
    private static final int UTF8_FLAG = 1 << 8;

    /** Offset of an entry that the type chunk does not hold. */
    private static final int NO_ENTRY = 0xffffffff;

    /** Offsets of the type and key string pool offsets in a package chunk header. */
    private static final int PACKAGE_TYPE_STRINGS = 268;
    private static final int PACKAGE_KEY_STRINGS = 276;

    private static final String STRING_TYPE_NAME = "string";

    private final byte[] _bytes;
    private final ByteBuffer _data;

    public AbxParser(byte[] data) {
        _bytes = data;
        _data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Builds the element tree of a binary XML document.
     *
     * @return the root element, or null when the document holds no element
     * @throws IOException if the data is not binary XML or is cut short
     */
    public AbxNode parseManifest() throws IOException {
        // Bounds errors from the buffer or the string arrays, and chunk errors, all surface as
        // IOException.
        try {
            checkFileType(AbxConstants.RES_XML_TYPE);
            // Empty until the pool chunk is seen, so an element that comes before it fails as
            // malformed.
            String[] strings = new String[0];
            AbxNode root = null;
            Deque<AbxNode> open = new ArrayDeque<AbxNode>();
            // Chunks start after the file header and run to the file size in the header; chunkSize
            // rejects sizes below 8, so the loop always advances.
            for (int chunk = u16(2); chunk < i32(4); chunk += chunkSize(chunk)) {
                int type = u16(chunk);
                if (type == AbxConstants.RES_STRING_POOL_TYPE) {
                    strings = readStringPool(chunk);
                } else if (type == AbxConstants.RES_XML_START_ELEMENT_TYPE) {
                    // peek gives null for a top-level element, which becomes its parent.
                    AbxNode node = new AbxNode(open.peek());
                    node.setLineNumber(i32(chunk + 8));
                    // The element's own fields follow the node header: namespace at +0, name at
                    // +4, then attribute start, size and count at +8, +10 and +12.
                    int ext = chunk + u16(chunk + 2);
                    node.setName(string(strings, i32(ext + 4)));
                    // The attribute start is an offset from the extension, not from the chunk.
                    int attributeStart = ext + u16(ext + 8);
                    int attributeSize = u16(ext + 10);
                    int attributeCount = u16(ext + 12);
                    for (int i = 0; i < attributeCount; i++) {
                        // Each attribute is namespace (4), name (4), raw value (4), then a typed
                        // value of size (2), a reserved byte, data type at +15 and data at +16.
                        int attribute = attributeStart + i * attributeSize;
                        String name = string(strings, i32(attribute + 4));
                        int dataType = u8(attribute + 15);
                        int data = i32(attribute + 16);
                        // Strings as text; integers, and resource references as their ids, in decimal.
                        String value = dataType == AbxConstants.RES_DATA_TYPE_STRING
                                ? string(strings, data) : Integer.toString(data);
                        node.addAttribute(new AbxAttribute(name, value));
                    }
                    // Only the first start element is returned; later top-level elements are
                    // parsed but unreachable from it.
                    if (root == null) {
                        root = node;
                    }
                    open.push(node);
                } else if (type == AbxConstants.RES_XML_END_ELEMENT_TYPE) {
                    // An end element with nothing open throws NoSuchElementException, reported as
                    // malformed.
                    open.pop();
                }
            }
            return root;
        } catch (RuntimeException e) {
            throw new IOException("Malformed binary XML.", e);
        }
    }

    /**
     * Reads the string resources of the table's default configuration, keyed by resource name in
     * entry-index order, so that a resource id's entry index is its position in the map. A string
     * resource whose value is not a string gets a null value.
     *
     * @throws IOException if the data is not a resource table or is cut short
     */
    public StringResourcesMap parseResourceTable() throws IOException {
        try {
            checkFileType(AbxConstants.RES_TABLE_TYPE);
            StringResourcesMap map = new StringResourcesMap();
            // The global value pool has to come before the package chunks; a package read earlier
            // sees no strings.
            String[] values = new String[0];
            for (int chunk = u16(2); chunk < i32(4); chunk += chunkSize(chunk)) {
                int type = u16(chunk);
                if (type == AbxConstants.RES_STRING_POOL_TYPE) {
                    values = readStringPool(chunk);
                } else if (type == AbxConstants.RES_TABLE_PACKAGE_TYPE) {
                    readPackage(chunk, values, map);
                }
            }
            return map;
        } catch (RuntimeException e) {
            throw new IOException("Malformed resource table.", e);
        }
    }

    private void readPackage(int pkg, String[] values, StringResourcesMap map) {
        // Both pool offsets are relative to the start of the package chunk.
        String[] typeNames = readStringPool(pkg + i32(pkg + PACKAGE_TYPE_STRINGS));
        String[] keys = readStringPool(pkg + i32(pkg + PACKAGE_KEY_STRINGS));
        int end = pkg + i32(pkg + 4);
        // Child chunks start after the package header, so the type and key pools are visited too
        // and skipped by the type check.
        for (int chunk = pkg + u16(pkg + 2); chunk < end; chunk += chunkSize(chunk)) {
            // Type ids count from 1, hence the -1; type spec chunks and other configurations are
            // skipped.
            if (u16(chunk) != AbxConstants.RES_TABLE_TYPE_TYPE
                    || !STRING_TYPE_NAME.equals(typeNames[u8(chunk + 8) - 1])
                    || !isDefaultConfig(chunk + 20)) {
                continue;
            }
            // Type chunk header: id at +8, entry count at +12, entries start at +16, configuration
            // at +20; the offset table follows the header.
            int entryCount = i32(chunk + 12);
            int entries = chunk + i32(chunk + 16);
            int offsets = chunk + u16(chunk + 2);
            for (int i = 0; i < entryCount; i++) {
                int offset = i32(offsets + i * 4);
                if (offset == NO_ENTRY) {
                    continue;
                }
                int entry = entries + offset;
                String value = null;
                // Complex entries hold a map of values rather than one value, so they keep a null
                // value.
                if ((u16(entry + 2) & AbxConstants.RES_FLAG_COMPLEX) == 0) {
                    // The value follows the entry header, whose size is its first 16 bits; its
                    // data type is at +3 and its data at +4.
                    int resValue = entry + u16(entry);
                    if (u8(resValue + 3) == AbxConstants.RES_DATA_TYPE_STRING) {
                        value = string(values, i32(resValue + 4));
                    }
                }
                // The key index sits at +4 of every entry, complex or not.
                map.put(keys[i32(entry + 4)], new AbxStringPoolEntry(value));
            }
        }
    }

    /**
     * A configuration is the default one when every field after its size is zero.
     */
    private boolean isDefaultConfig(int config) {
        // The first 32 bits hold the configuration's size: with size 64, bytes 4 to 63 must all be
        // zero.
        for (int i = 4; i < i32(config); i++) {
            if (_bytes[config + i] != 0) {
                return false;
            }
        }
        return true;
    }

    private String[] readStringPool(int pool) {
        if (u16(pool) != AbxConstants.RES_STRING_POOL_TYPE) {
            throw new IllegalStateException("Expected a string pool at " + pool);
        }
        // Pool header: string count at +8, flags at +16, strings start at +20; style data is not
        // read.
        int count = i32(pool + 8);
        boolean utf8 = (i32(pool + 16) & UTF8_FLAG) != 0;
        int stringsStart = pool + i32(pool + 20);
        int offsets = pool + u16(pool + 2);
        String[] strings = new String[count];
        for (int i = 0; i < count; i++) {
            // String offsets count from the strings start, not from the pool.
            int at = stringsStart + i32(offsets + i * 4);
            strings[i] = utf8 ? readUtf8(at) : readUtf16(at);
        }
        return strings;
    }

    /**
     * A UTF-8 string is preceded by its length in characters and then in bytes, each in one byte,
     * or in two when the first has its high bit set.
     */
    private String readUtf8(int at) {
        // The character count is skipped; only the byte count is used to decode.
        at += (u8(at) & 0x80) != 0 ? 2 : 1;
        int length = u8(at);
        if ((length & 0x80) != 0) {
            // Two bytes 0x81 0x2c give ((0x01) << 8) | 0x2c = 300 bytes.
            length = ((length & 0x7f) << 8) | u8(at + 1);
            at += 2;
        } else {
            at += 1;
        }
        return new String(_bytes, at, length, UTF_8);
    }

    /**
     * A UTF-16 string is preceded by its length in code units, in one 16-bit word, or in two when
     * the first has its high bit set.
     */
    private String readUtf16(int at) {
        int length = u16(at);
        if ((length & 0x8000) != 0) {
            // Words 0x8001 0x0000 give 1 << 16 = 65536 code units, read as 131072 bytes.
            length = ((length & 0x7fff) << 16) | u16(at + 2);
            at += 4;
        } else {
            at += 2;
        }
        return new String(_bytes, at, length * 2, UTF_16LE);
    }

    private void checkFileType(int type) throws IOException {
        // At least the 8-byte chunk header must be present before the file size is read.
        if (_bytes.length < 8 || u16(0) != type) {
            throw new IOException("Unexpected file type; expected chunk type " + type);
        }
    }

    private int chunkSize(int chunk) {
        int size = i32(chunk + 4);
        // A size of 0 would keep the chunk loops on the same offset forever.
        if (size < 8) {
            throw new IllegalStateException("Invalid chunk size " + size + " at " + chunk);
        }
        return size;
    }

    /**
     * A string pool index, or null for the index 0xffffffff that marks no string.
     */
    private static String string(String[] strings, int index) {
        // Any other negative or too large index throws ArrayIndexOutOfBoundsException.
        return index == -1 ? null : strings[index];
    }

    private int u8(int at) {
        return _data.get(at) & 0xff;
    }

    /**
     * Masked so header sizes and counts read as 0..65535 rather than negative shorts.
     */
    private int u16(int at) {
        return _data.getShort(at) & 0xffff;
    }

    private int i32(int at) {
        return _data.getInt(at);
    }
}
