/*
 * Scans a TrueType file's table directory for the name table and returns the first matching name
 * string, or null when none matches or reading fails. The file field is opened and closed within
 * readFontName, and every read helper uses it, so the helpers work only during that call; each
 * helper reads big-endian values.
 */
package com.torlelix.fxpen;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class FontNameReader {
    /**
     * Open only during readFontName; its finally block closes it and resets it to null.
     */
    private RandomAccessFile file = null;

    // Reads the font name from the "name" table of a TrueType font file
    public String readFontName(String fullFilePath) {
        // Stays null, so every path except a successful match returns null.
        String fontName = null;

        try {
            file = new RandomAccessFile(fullFilePath, "r");
            int version = readInt();
            // 0x74727565 is the "true" tag
            if (version == 0x74727565 || version == 0x10000) {
                // After the table count, three 16-bit fields are skipped, which leaves the stream
                // at the first 16-byte table record.
                int numTables = readUnsignedShort();
                readUnsignedShort();
                readUnsignedShort();
                readUnsignedShort();
                for (int i = 0; i < numTables; i++) {
                    int tag = readInt();
                    readInt(); // checksum
                    int offset = readInt();
                    int length = readInt();
                    // 0x6E616D65 is the "name" tag
                    if (tag == 0x6E616D65) {
                        byte[] nameTable = new byte[length];
                        // The offset counts from the start of the file, so seeking there and
                        // reading length bytes loads the whole table.
                        file.seek(offset);
                        readFully(nameTable);
                        int count = readShortAt(nameTable, 2);
                        int strOffset = readShortAt(nameTable, 4);
                        // Records start after the 6-byte table header and are 12 bytes each, so
                        // record n begins at 6 + 12n; for example, record 2 begins at byte 30.
                        int record = 6;
                        for (int n = 0; n < count; n += 1, record += 12) {
                            int platformId = readShortAt(nameTable, record);
                            int platformSpecificId = readShortAt(nameTable, record + 2 * 3);
                            if (platformSpecificId == 1 && platformId == 1) {
                                int size = readShortAt(nameTable, record + 2 * 4);
                                int str = readShortAt(nameTable, record + 2 * 5) + strOffset;
                                // Example: strOffset 100, record offset 20, size 10 reads bytes
                                // 120..129 and needs a table of at least 130 bytes.
                                if (str >= 0 && (str + size) <= nameTable.length) {
                                    return new String(nameTable, str, size);
                                }
                            }
                        }
                    }
                }
            }
        } catch (FileNotFoundException e1) {} catch (IOException e2) {} finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e3) {}
                file = null;
            }
        }

        return fontName;

    }

    private int readByte() throws IOException {
        // At end of file read() gives -1, which the mask turns into 255 instead of an error.
        return file.read() & 0xff;
    }

    private int readUnsignedShort() throws IOException {
        return readByte() << 8 | readByte();
    }

    private int readInt() throws IOException {
        return readByte() << 24 | readByte() << 16 | readByte() << 8 | readByte();
    }

    private void readFully(byte[] bytes) throws IOException {
        if (file.read(bytes) != bytes.length) {
            throw new IOException();
        }
    }

    private int readShortAt(byte[] in, int position) {
        return (in[position] & 0xff) << 8 | (in[position + 1] & 0xff);
    }
}
