/*
 * Finds a font's family name. parse checks the sfnt version and walks the table directory to the
 * name table, and readFamilyName copies a name-ID-1 record from that table into fontName, which
 * getFontName returns. parse clears the result first, so a failed call never leaves an earlier
 * font's name behind.
 */
package com.ixvodor.wewinprinter2015_api;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * 类描述 读取TrueType/OpenType字体文件name表中的字体名称
 */
class ixvodorPrinterTTFAttributesParser {

    private String fontName = null;

    /**
     * 解析字体文件；路径为空、文件不存在或不是TrueType字体时，字体名称为null，不抛出异常
     *
     * @param fontPath 字体文件路径
     */
    public void parse(String fontPath) {
        fontName = null;
        try (RandomAccessFile file = new RandomAccessFile(fontPath, "r")) {
            int version = file.readInt();
            // TrueType 0x00010000, 'true' or OpenType 'OTTO'.
            if (version != 0x00010000 && version != 0x74727565 && version != 0x4F54544F) {
                return;
            }
            // After numTables come searchRange, entrySelector and rangeShift, two bytes each,
            // which the scan does not need.
            int numTables = file.readUnsignedShort();
            file.skipBytes(6);
            // Each 16-byte directory record holds tag, checksum, offset and length; only tag and
            // offset are kept. If no tag is "name", fontName stays null.
            for (int i = 0; i < numTables; i++) {
                byte[] tag = new byte[4];
                file.readFully(tag);
                file.skipBytes(4);
                // Masked so that an offset with its top bit set reads as a positive long.
                long offset = file.readInt() & 0xFFFFFFFFL;
                file.skipBytes(4);
                if ("name".equals(new String(tag, "US-ASCII"))) {
                    readFamilyName(file, offset);
                    return;
                }
            }
        } catch (Exception ex) {
            System.out.println("读取字体名称异常，原因：" + ex.getMessage());
        }
    }

    /**
     * Takes name ID 1 (the family name): a Unicode or Windows record (UTF-16BE) first, else a
     * Macintosh one.
     */
    private void readFamilyName(RandomAccessFile file, long tableOffset) throws IOException {
        // Skips the two-byte format field to reach the record count and the string storage offset,
        // which is relative to the table start.
        file.seek(tableOffset + 2);
        int count = file.readUnsignedShort();
        long stringOffset = tableOffset + file.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            // Records are 12 bytes each, starting at byte 6: platform, encoding, language, name
            // ID, length, offset; the skip passes over encoding and language.
            file.seek(tableOffset + 6 + 12L * i);
            int platformId = file.readUnsignedShort();
            file.skipBytes(4);
            int nameId = file.readUnsignedShort();
            int length = file.readUnsignedShort();
            int offset = file.readUnsignedShort();
            if (nameId != 1) {
                continue;
            }
            byte[] name = new byte[length];
            file.seek(stringOffset + offset);
            file.readFully(name);
            // The first Unicode or Windows record wins at once, while a Macintosh record is only a
            // fallback. For example, a Mac record followed by a Windows record yields the Windows
            // name, because this branch overwrites the earlier value.
            if (platformId == 0 || platformId == 3) {
                fontName = new String(name, Charset.forName("UTF-16BE"));
                return;
            }
            if (fontName == null) {
                fontName = new String(name, Charset.forName("ISO-8859-1"));
            }
        }
    }

    /**
     * 获取字体名称
     *
     * @return 字体名称，无法读取时为null
     */
    public String getFontName() {
        return fontName;
    }
}
