/*
 * Reads a ZIP archive's central directory into an immutable list of entries and opens each entry's
 * data as a stream. The constructor finds the end-of-central-directory record, follows the ZIP64
 * records when present, works out how many bytes precede the archive in the file, and parses every
 * central header, taking names and times from the standard extra fields where possible. open then
 * checks the local header and wraps a bounded positional range of the shared channel in the
 * matching decompressor. Several streams can read at once because every access names its own file
 * position.
 */
package com.velsator.staticrecomp.launcher;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import org.apache.commons.compress.compressors.deflate64.Deflate64CompressorInputStream;

/**
 * A ZIP reader for stored, Deflate and Deflate64 entries.
 */
final class Zip implements Closeable {
    /**
     * These are the compression method numbers from the ZIP format.
     */
    static final int STORED = 0, DEFLATE = 8, DEFLATE64 = 9;

    static final class Entry {
        final String name;
        final int method, flags;
        /**
         * header holds the absolute file offset of the local header, already corrected for any
         * bytes before the archive, and time is milliseconds since the Unix epoch, or 0 when the
         * DOS stamp is invalid.
         */
        final long crc, packedSize, size, header, time;

        Entry(String name, int method, int flags, long crc, long packedSize, long size,
                long header, long time) {
            this.name = name;
            this.method = method;
            this.flags = flags;
            this.crc = crc;
            this.packedSize = packedSize;
            this.size = size;
            this.header = header;
            this.time = time;
        }

        boolean directory() {
            return name.endsWith("/");
        }

        boolean encrypted() {
            // Bit 0 of the general-purpose flags marks encryption in the ZIP format.
            return (flags & 1) != 0;
        }
    }

    private final FileChannel channel;
    private final long length;
    /**
     * Filled once by the constructor and never changed afterwards.
     */
    final List<Entry> entries;

    Zip(FileChannel channel) throws IOException {
        this.channel = channel;
        length = channel.size();
        entries = directory();
    }

    private List<Entry> directory() throws IOException {
        // 22 bytes is the size of an end-of-central-directory record with no comment, so anything
        // shorter cannot be an archive.
        if (length < 22) throw notZip();
        // An EOCD record with the longest comment, plus the ZIP64 locator before it.
        int tailLength = (int) Math.min(length, 65557 + 20);
        long tailOffset = length - tailLength;
        ByteBuffer tail = read(tailOffset, tailLength);
        int record = -1;
        // Scans backwards from the last place a record could start, so the record nearest the end
        // wins; a signature whose stated comment would run past the file end is skipped as a false
        // match inside comment data.
        for (int i = tail.limit() - 22; i >= 0 && record < 0; i--) {
            if (tail.getInt(i) == 0x06054b50) {
                int comment = 22 + (tail.getShort(i + 20) & 0xffff);
                if (i + comment <= tail.limit()) record = i;
            }
        }
        if (record < 0) throw notZip();

        int disk = tail.getShort(record + 4) & 0xffff, centralDisk = tail.getShort(record + 6) & 0xffff;
        long count = tail.getShort(record + 10) & 0xffff, centralSize = tail.getInt(record + 12) & 0xffffffffL;
        long centralOffset = tail.getInt(record + 16) & 0xffffffffL;
        long archiveOffset = tailOffset + record;
        // The ZIP64 locator occupies the 20 bytes just before the record; its field at offset 16
        // is the total disk count and the one at offset 8 is the ZIP64 record's offset.
        if (record >= 20 && tail.getInt(record - 20) == 0x07064b50) { // ZIP64 EOCD locator.
            // Only single-disk archives are accepted.
            if (tail.getInt(record - 20 + 16) > 1) throw unsupported();
            // The fixed ZIP64 record is 56 bytes and normally sits right before the locator; that
            // expected place is tried first and the locator's stored offset second.
            long zip64Offset = archiveOffset - 20 - 56, at = zip64Offset;
            // Recognize both prepended-archive and zero-based absolute offsets.
            if (zip64Offset < 0 || read(zip64Offset, 4).getInt(0) != 0x06064b50)
                at = tail.getLong(record - 20 + 8);
            ByteBuffer zip64 = read(at, 56);
            if (zip64.getInt(0) != 0x06064b50) throw notZip();
            disk = zip64.getInt(16);
            centralDisk = zip64.getInt(20);
            count = zip64.getLong(32);
            centralSize = zip64.getLong(40);
            centralOffset = zip64.getLong(48);
            archiveOffset = at;
        }
        if (disk != 0 || centralDisk != 0) throw unsupported();
        // prefix counts bytes placed before the archive: if the directory claims offset 5000 and
        // size 200 but the record lies at 6200, prefix is 1000 and every stored offset is shifted
        // by it.
        long prefix = archiveOffset - (centralOffset + centralSize);
        // Each central header takes at least 46 bytes, so a larger count cannot fit, and the 64
        // MiB cap keeps the int cast and the single read below in bounds.
        if (prefix < 0 || centralSize > 67_108_864L || count > centralSize / 46) throw notZip();
        ByteBuffer header = read(centralOffset + prefix, (int) centralSize);
        List<Entry> found = new ArrayList<Entry>((int) count);
        int cursor = 0;
        for (long i = 0; i < count; i++) {
            // Every header must start with the central-header signature and have its fixed 46
            // bytes inside the directory.
            if (cursor + 46 > header.limit() || header.getInt(cursor) != 0x02014b50) throw notZip();
            int flags = header.getShort(cursor + 8) & 0xffff, method = header.getShort(cursor + 10) & 0xffff;
            int date = header.getShort(cursor + 14) & 0xffff, time = header.getShort(cursor + 12) & 0xffff;
            long crc = header.getInt(cursor + 16) & 0xffffffffL;
            long packed = header.getInt(cursor + 20) & 0xffffffffL;
            long size = header.getInt(cursor + 24) & 0xffffffffL;
            int nameLength = header.getShort(cursor + 28) & 0xffff;
            int extraLength = header.getShort(cursor + 30) & 0xffff;
            int commentLength = header.getShort(cursor + 32) & 0xffff;
            long diskNumber = header.getShort(cursor + 34) & 0xffff;
            long entryOffset = header.getInt(cursor + 42) & 0xffffffffL;
            long modified = dosTime(date, time);
            int name = cursor + 46, extra = name + nameLength;
            int comment = extra + extraLength, next = comment + commentLength;
            // Name, extra field and comment must all end inside the directory before any of them
            // is read.
            if (next > header.limit()) throw notZip();
            byte[] rawName = new byte[nameLength];
            ((Buffer) header).position(name);
            header.get(rawName);
            String unicode = null;
            // Walks the extra data as blocks of a 2-byte id, a 2-byte length and a body; a block
            // that would run past the extra area ends the walk.
            for (int field = extra; field + 4 <= extra + extraLength;) {
                int id = header.getShort(field) & 0xffff, fieldLength = header.getShort(field + 2) & 0xffff;
                int body = field + 4;
                int end = body + fieldLength;
                if (end > extra + extraLength) break;
                if (id == 0x0001) { // ZIP64 sizes and offset, in their fixed order.
                    // ZIP64 values appear only for fields saturated to all ones, in the order
                    // size, packed size, offset, disk number.
                    if (size == 0xffffffffL && body + 8 <= end) {
                        size = header.getLong(body);
                        body += 8;
                    }
                    if (packed == 0xffffffffL && body + 8 <= end) {
                        packed = header.getLong(body);
                        body += 8;
                    }
                    if (entryOffset == 0xffffffffL && body + 8 <= end) {
                        entryOffset = header.getLong(body);
                        body += 8;
                    }
                    if (diskNumber == 0xffff && body + 4 <= end)
                        diskNumber = header.getInt(body) & 0xffffffffL;
                } else if (id == 0x5455 && fieldLength >= 5) { // Extended timestamp, UTC seconds.
                    // Flag bit 0 says a modification time follows, as seconds since the Unix
                    // epoch.
                    if ((header.get(body) & 1) != 0)
                        modified = (header.getInt(body + 1) & 0xffffffffL) * 1000;
                } else if (id == 0x000a && fieldLength >= 32) { // NTFS file times, UTC.
                    // The body starts with 4 reserved bytes; attribute tag 1 with 24 bytes holds
                    // the modification time first, in 100-nanosecond ticks since 1601.
                    int tag = header.getShort(body + 4) & 0xffff, attribute = header.getShort(body + 6) & 0xffff;
                    if (tag == 1 && attribute >= 24) {
                        long ticks = header.getLong(body + 8);
                        // Subtracting the ticks between 1601 and 1970 and dividing by 10,000
                        // yields Unix milliseconds; earlier times keep the DOS value.
                        if (ticks > 116_444_736_000_000_000L) modified = (ticks - 116_444_736_000_000_000L) / 10_000;
                    }
                } else if (id == 0x7075 && fieldLength > 5 && header.get(body) == 1) {
                    CRC32 crc32 = new CRC32();
                    crc32.update(rawName);
                    if ((header.getInt(body + 1) & 0xffffffffL) == crc32.getValue()) {
                        byte[] utf8 = new byte[fieldLength - 5];
                        ((Buffer) header).position(body + 5);
                        header.get(utf8);
                        unicode = new String(utf8, StandardCharsets.UTF_8);
                    }
                }
                field = end;
            }
            if (diskNumber != 0) throw unsupported();
            // Any ZIP64 value with its top bit set turns negative as a Java long, and one check
            // catches all three.
            if ((packed | size | entryOffset) < 0) throw notZip();
            // The high byte of the "version made by" field, at offset 5, names the host system
            // that decode uses to pick a charset.
            String entryName = unicode != null ? unicode : decode(rawName, (flags & 0x0800) != 0,
                    header.get(cursor + 5) & 0xff);
            found.add(new Entry(entryName.replace('\\', '/'), method, flags, crc, packed, size,
                    entryOffset + prefix, modified));
            cursor = next;
        }
        return Collections.unmodifiableList(found);
    }

    private static Failure notZip() {
        return new Failure(Failure.NOT_ZIP, null);
    }

    private static Failure unsupported() {
        return new Failure(Failure.SPLIT, null);
    }

    /** Reads an immutable snapshot without using FileChannel's shared cursor. */
    private ByteBuffer read(long offset, int size) throws IOException {
        // Refuses ranges outside the file, so a bad offset becomes a not-a-ZIP failure instead of
        // a short read.
        if (offset < 0 || size < 0 || offset + size > length) throw notZip();
        ByteBuffer data = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // A positional read can return fewer bytes than asked, so it repeats at the advanced
        // offset until the buffer is full.
        while (data.hasRemaining()) {
            if (channel.read(data, offset + data.position()) < 0) throw new EOFException();
        }
        ((Buffer) data).flip();
        return data;
    }

    private static Charset dosCharset() {
        try {
            return Charset.forName("IBM437");
        } catch (RuntimeException ignored) {
            return StandardCharsets.ISO_8859_1;
        }
    }

    static long dosTime(int date, int time) {
        int year = 1980 + (date >> 9), month = (date >> 5) & 15, day = date & 31;
        int hour = time >> 11, minute = (time >> 5) & 63, second = (time & 31) * 2;
        // Out-of-range fields make the stamp invalid, so 0 is returned; valid stamps are read in
        // the default time zone.
        if (month < 1 || month > 12 || day < 1 || hour > 23 || minute > 59 || second > 59) return 0;
        return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTimeInMillis();
    }

    // Names of common ZIP method IDs, for unsupported-method errors.
    static String methodName(int method) {
        switch (method) {
            case STORED:
                return "Stored";
            case DEFLATE:
                return "Deflate";
            case DEFLATE64:
                return "Deflate64";
            case 12:
                return "BZip2";
            case 14:
                return "LZMA";
            case 93:
                return "Zstandard";
            case 95:
                return "XZ";
            case 98:
                return "PPMd";
            case 99:
                return "AES";
            default:
                return "#" + method;
        }
    }

    /** Decodes CP866 names, or null when a byte has no CP866 letter here. */
    static String cp866(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            int c = b & 0xff;
            if (c < 128) {
                text.append((char) c);
            } else if (c <= 175) {
                // Bytes 128 to 175 map in one run starting at U+0410, and 224 to 239 in a run
                // starting at U+0440.
                text.append((char) (c + 1040 - 128));
            } else if (c >= 224 && c <= 239) {
                text.append((char) (c + 1088 - 224));
            } else if (c >= 240 && c <= 247) {
                text.append("ЁёЄєЇїЎў".charAt(c - 240));
            } else {
                // Any other high byte ends the attempt, so decode falls back to another charset.
                return null;
            }
        }
        return text.toString();
    }

    /** Decodes non-UTF-8 names: CP866 for DOS, NTFS and VFAT hosts, then UTF-8, then CP437. */
    static String decode(byte[] name, boolean utf8, int hostSystem) {
        if (utf8) return new String(name, StandardCharsets.UTF_8);
        String cp866 = cp866(name);
        if (cp866 != null && (hostSystem == 0 || hostSystem == 11 || hostSystem == 14)) return cp866;
        try {
            // REPORT makes malformed bytes throw instead of turning into replacement characters,
            // which lets the fallback run.
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(name)).toString();
        } catch (CharacterCodingException ignored) {
            return cp866 != null ? cp866 : new String(name, DOS_CHARSET);
        }
    }

    /**
     * Falls back to ISO-8859-1 when the runtime has no IBM437 charset.
     */
    private static final Charset DOS_CHARSET = dosCharset();

    static boolean supported(int method) {
        return method == STORED || method == DEFLATE || method == DEFLATE64;
    }

    /**
     * The local header's name and extra lengths can differ from the central copy, so they are read
     * again from its fixed 30-byte part, at offsets 26 and 28.
     */
    long dataOffset(Entry entry) throws IOException {
        ByteBuffer header = read(entry.header, 30);
        if (header.getInt(0) != 0x04034b50) throw new Failure(Failure.CORRUPT, entry.name);
        long offset = entry.header + 30 + (header.getShort(26) & 0xffff) + (header.getShort(28) & 0xffff);
        if (offset + entry.packedSize > length) throw new Failure(Failure.CORRUPT, entry.name);
        return offset;
    }

    long length() {
        return length;
    }

    InputStream open(Entry entry) throws IOException {
        if (entry.encrypted())
            throw new Failure(Failure.ENCRYPTED, entry.name);
        if (!supported(entry.method))
            throw new Failure(Failure.METHOD, methodName(entry.method));
        long offset = dataOffset(entry);
        Range data = new Range(offset, entry.packedSize);
        if (entry.method == STORED) {
            // Stored data must have equal packed and unpacked sizes, otherwise the entry is
            // rejected before any byte is read.
            if (entry.packedSize != entry.size)
                throw new Failure(Failure.CORRUPT, entry.name);
            return data;
        }
        // Deflate runs through the JDK inflater and Deflate64 through Commons Compress, both
        // reading from the same bounded range.
        return entry.method == DEFLATE ? new Inflating(data) : new Deflate64CompressorInputStream(data);
    }

    private static final class Inflating extends InputStream {
        private final InputStream in;
        /**
         * nowrap mode, because ZIP entries hold raw Deflate data without the zlib header and
         * trailer.
         */
        private final Inflater inflater = new Inflater(true);
        private final byte[] buffer = new byte[65536];
        private boolean padded;

        Inflating(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
        }

        @Override
        public int read(byte[] out, int offset, int length) throws IOException {
            if (length == 0)
                return 0;
            try {
                // Loops until the inflater yields bytes or finishes, feeding it up to 64 KiB of
                // packed input whenever it runs dry.
                while (true) {
                    int count = inflater.inflate(out, offset, length);
                    if (count > 0)
                        return count;
                    if (inflater.finished())
                        return -1;
                    if (inflater.needsDictionary())
                        throw new IOException("a preset dictionary");
                    if (inflater.needsInput()) {
                        int read = in.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            inflater.setInput(buffer, 0, read);
                        } else if (!padded) {
                            // A raw inflater may need one extra dummy byte to finish.
                            padded = true;
                            inflater.setInput(new byte[1], 0, 1);
                        } else {
                            throw new EOFException("the packed data ends early");
                        }
                    }
                }
            } catch (DataFormatException failure) {
                throw new IOException(failure.getMessage());
            }
        }

        @Override
        public void close() {
            // Only the inflater holds native resources; the Range source keeps no state beyond its
            // positions.
            inflater.end();
        }
    }

    /**
     * Reads one entry's packed bytes by position, clamped at end so a stream never runs into the
     * next entry.
     */
    private final class Range extends InputStream {
        private long at;
        private final long end;

        Range(long offset, long count) {
            at = offset;
            end = offset + count;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0)
                return 0;
            if (at >= end)
                return -1;
            int count = channel.read(
                    ByteBuffer.wrap(buffer, offset, (int) Math.min(length, end - at)), at);
            if (count < 0)
                throw new EOFException();
            at += count;
            return count;
        }
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
