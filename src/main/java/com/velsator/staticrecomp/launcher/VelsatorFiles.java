/*
 * Serves game files either from a real folder or from a ZIP described by a separate binary index,
 * letting callers ignore which one holds a name. attach and launcher open the archive descriptor
 * and call mount, which parses the index into a Mount, publishes it in the volatile mounted field
 * and then closes the one it replaced. Each lookup checks a loose file first through safe, then
 * falls back to an entry of the current mount, and only when that mount was built for the same
 * canonical folder. verifyOnce checks the CRC32 of every readable entry and records a seal through
 * ZipIntegrity, so later calls with an unchanged archive return at once.
 */
package com.velsator.staticrecomp.launcher;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

public final class VelsatorFiles {
    /**
     * Callers copy this into a local once, so one call works against a single Mount even if
     * launcher swaps it meanwhile.
     */
    private static volatile Mount mounted;
    /**
     * Key of the last successful launcher mount; an equal key skips remounting.
     */
    private static String selected = "";
    /**
     * A separate lock from the class monitor that mount and launcher hold, so integrity checks run
     * one at a time without blocking a remount.
     */
    private static final Object verifyLock = new Object();

    private VelsatorFiles() {}

    static boolean archived(File root, String name) throws IOException {
        return entry(mounted, root, name) != null;
    }

    /**
     * Returns without mounting unless both the index path and the descriptor number are set in the
     * environment.
     */
    public static void attach(Context context) throws IOException {
        String input = Os.getenv("PORT_MOUNT_GAME");
        String fd = Os.getenv("PORT_MOUNT_FD_GAME");
        if (input == null || input.isEmpty() || fd == null || fd.isEmpty()) return;
        // The folder must exist before mount, which canonicalizes it and checks every entry name
        // against it.
        directory(game(context));
        try {
            mount(game(context), new File(input), ParcelFileDescriptor.fromFd(Integer.parseInt(fd)), input);
        } catch (NumberFormatException e) {
            throw new IOException("Invalid stored ZIP descriptor", e);
        }
    }

    private static void directory(File root) throws IOException {
        Path path = root.toPath();
        // The second isDirectory call lets a folder that appeared between the first check and
        // mkdirs count as success.
        if (Files.isSymbolicLink(path) || (!root.isDirectory() && !root.mkdirs() && !root.isDirectory())) {
            throw new IOException("Cannot create the archive sidecar folder");
        }
    }

    /**
     * Yields null for no mount, a mount of another folder, or an entry with nonzero flags; the
     * lookup lower-cases with Locale.ROOT, so "Data.BIN" finds "data.bin".
     */
    private static Entry entry(Mount mount, File root, String name) throws IOException {
        if (mount == null || !mount.game.equals(root.getCanonicalPath())) return null;
        Entry found = mount.entries.get(name.toLowerCase(Locale.ROOT));
        return found == null || found.flags != 0 ? null : found;
    }

    public static File game(Context context) {
        String override = Os.getenv("PORT_PART_GAME");
        return override != null && !override.isEmpty() ? new File(override) : new File(context.getExternalFilesDir(null), "game");
    }

    /**
     * Masks each byte to 0..255 before formatting, so byte -1 becomes "ff" rather than a
     * sign-extended value.
     */
    static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }

    static boolean isFile(File root, String name) throws IOException {
        return safe(root, name).isFile() || entry(mounted, root, name) != null;
    }

    static synchronized void launcher(Context context, File destination, Spec.Distribution distribution) throws IOException {
        String part = Install.mount(context, distribution, distribution.part("game"));
        File index = new File(State.folder(context), "mount-" + distribution.id + "-game.zmi");
        // Index length and modification time are part of the key, so a rewritten index forces a
        // remount even when the archive part is unchanged.
        String value = destination.getCanonicalPath() + ":" + part + ":" + index.length() + ":" + index.lastModified();
        if (value.equals(selected)) return;
        // An empty part drops the current mount; mounted is cleared before closing so new lookups
        // never reach the closed stream.
        if (part.isEmpty()) {
            Mount previous = mounted;
            mounted = null;
            if (previous != null) previous.input.close();
        } else {
            directory(destination);
            // content: URIs go through the ContentResolver, any other part is opened as a plain
            // file, read-only.
            ParcelFileDescriptor descriptor = part.startsWith("content:")
                    ? context.getContentResolver().openFileDescriptor(Uri.parse(part), "r")
                    : ParcelFileDescriptor.open(new File(part), ParcelFileDescriptor.MODE_READ_ONLY);
            if (descriptor == null) throw new IOException("Cannot open the selected game ZIP");
            mount(destination, index, descriptor, value);
        }
        // Set only after mount succeeded, so a failed mount is retried on the next call.
        selected = value;
    }

    static long length(File root, String name) throws IOException {
        File file = safe(root, name);
        if (file.isFile()) return file.length();
        Entry entry = entry(mounted, root, name);
        if (entry == null) throw new FileNotFoundException(name);
        return entry.size;
    }

    /**
     * The index is little-endian: a 48-byte header holding a magic int, an unsigned entry count
     * and the archive size, then records of at least 34 bytes each (offset, size, CRC, flags,
     * eight skipped bytes, an unsigned short name length) followed by the UTF-8 name.
     */
    private static synchronized void mount(File destination, File index, ParcelFileDescriptor descriptor, String selectedText) throws IOException {
        // Closing this stream closes the descriptor; the catch closes it on any failure, otherwise
        // the Mount owns it until replaced.
        FileInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
        try {
            byte[] bytes = Files.readAllBytes(index.toPath());
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            if (bytes.length < 48 || buffer.getInt() != 0x31494D5A) throw new IOException("Invalid stored ZIP index");
            long count = buffer.getInt() & 0xffffffffL;
            long size = buffer.getLong();
            // The recorded size must equal the descriptor's file size; the count bound rejects
            // early, e.g. a 100-byte index allows (100-48)/34 = 1 entry.
            if (size < 0 || size != input.getChannel().size() || count > (bytes.length - 48) / 34)
                throw new IOException("The ZIP changed after it was selected");
            ((Buffer) buffer).position(48);
            Mount mount = new Mount();
            mount.game = destination.getCanonicalPath();
            mount.index = index;
            mount.input = input;
            mount.channel = input.getChannel();
            // The hash of the whole index becomes the mount's identity inside stamps and seals.
            mount.identity = hex(MessageDigest.getInstance("SHA-256").digest(bytes));
            for (long item = 0; item < count; ++item) {
                if (buffer.remaining() < 34) throw new IOException("Truncated stored ZIP index");
                Entry entry = new Entry();
                entry.offset = buffer.getLong();
                entry.size = buffer.getLong();
                entry.crc = buffer.getInt() & 0xffffffffL;
                entry.flags = buffer.getInt();
                buffer.getLong();
                int length = buffer.getShort() & 0xffff;
                // Flags may only be 0 or 1, and spans are checked only for flags 0; the
                // subtraction avoids overflowing offset+size, e.g. archive 1000 with offset 900
                // allows size 100 but not 101.
                if (length > buffer.remaining() || entry.size < 0 || (entry.flags & ~1) != 0
                        || entry.flags == 0 && (entry.offset < 0 || entry.offset > size || entry.size > size - entry.offset))
                    throw new IOException("Invalid stored ZIP entry span");
                byte[] nameBytes = new byte[length];
                buffer.get(nameBytes);
                entry.name = new String(nameBytes, "UTF-8");
                // Called only for its exception: each name must be a single component that stays
                // in the folder.
                safe(destination, entry.name);
                // Keys are lower-cased, so "A.bin" and "a.bin" count as duplicates.
                if (mount.entries.put(entry.name.toLowerCase(Locale.ROOT), entry) != null)
                    throw new IOException("Duplicate stored ZIP entry");
            }
            if (buffer.hasRemaining()) throw new IOException("Unexpected stored ZIP index tail");
            Mount previous = mounted;
            mounted = mount;
            if (previous != null) previous.input.close();
        } catch (Exception e) {
            input.close();
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException(e);
        }
    }

    public static InputStream open(Context context, String name) throws IOException {
        return reader(game(context), name);
    }

    /**
     * Capped at 1 MiB (1048576 bytes); a read returning 0 or -1 before the array fills ends in
     * EOFException.
     */
    static byte[] read(File root, String name) throws IOException {
        long expected = length(root, name);
        if (expected > 1024L * 1024) throw new IOException("Game metadata is too large");
        byte[] output = new byte[(int) expected];
        try (Reader input = reader(root, name)) {
            int offset = 0;
            while (offset < output.length) {
                int count = input.read(output, offset, output.length - offset);
                if (count <= 0) throw new EOFException(name);
                offset += count;
            }
        }
        return output;
    }

    static Reader reader(File root, String name) throws IOException {
        return new Reader(root, name);
    }

    /**
     * Returns the file whether or not it exists; it rejects empty, separator-bearing, "." and ".."
     * names, symlinks, and any name whose canonical parent is not the canonical root.
     */
    private static File safe(File root, String name) throws IOException {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals(".."))
            throw new IOException("Invalid game file name");
        File file = new File(root, name);
        Path path = file.toPath();
        if (Files.isSymbolicLink(path) || !file.getCanonicalFile().getParentFile().equals(root.getCanonicalFile()))
            throw new IOException("Game file leaves its folder");
        return file;
    }

    /**
     * Loose files stamp as "length:mtime"; archive entries combine the mount identity, the
     * archive's fstat size and mtime, and the entry's offset, size and CRC, all taken from one
     * captured mount.
     */
    static String stamp(File root, String name) throws IOException {
        File file = safe(root, name);
        if (file.isFile()) return file.length() + ":" + file.lastModified();
        Mount current = mounted;
        Entry entry = entry(current, root, name);
        if (entry == null) throw new FileNotFoundException(name);
        try {
            StructStat status = Os.fstat(current.input.getFD());
            return current.identity + ":" + status.st_size + ":" + status.st_mtime
                    + ":" + entry.offset + ":" + entry.size + ":" + entry.crc;
        } catch (ErrnoException e) {
            throw new IOException(e);
        }
    }

    private static String stampOf(Mount mount) throws IOException {
        try {
            StructStat status = Os.fstat(mount.input.getFD());
            return ZipIntegrity.stamp(mount.identity, status);
        } catch (ErrnoException e) {
            throw new IOException(e);
        }
    }

    static void verifyOnce(File root) throws IOException {
        verifyOnce(root, null);
    }

    /**
     * Returns silently when nothing is mounted for this folder or the mount has no index.
     */
    static void verifyOnce(File root, Watch watch) throws IOException {
        synchronized (verifyLock) {
            Mount mount = mounted;
            if (mount == null || mount.index == null || !mount.game.equals(root.getCanonicalPath())) return;
            String seal = stampOf(mount);
            if (ZipIntegrity.matches(mount.index, seal)) {
                Log.i("VelsatorFiles", "ZIP integrity cached");
                return;
            }
            long total = 0;
            for (Entry item : mount.entries.values())
                if (item.flags == 0) total += item.size;
            byte[] buffer = new byte[1024 * 1024];
            long done = 0;
            // The shift truncates to whole MiB, e.g. 3500000 bytes logs as 3.
            Log.i("VelsatorFiles", "ZIP integrity check " + (total >> 20) + " MiB");
            for (Entry item : mount.entries.values()) {
                if (item.flags != 0) continue;
                if (watch != null) watch.update(done, total, item.name);
                CRC32 crc = new CRC32();
                long left = item.size;
                long position = item.offset;
                while (left > 0) {
                    int wanted = (int) Math.min(buffer.length, left);
                    int count = mount.channel.read(ByteBuffer.wrap(buffer, 0, wanted), position);
                    // A read of zero or less means the archive is shorter than the index says.
                    if (count <= 0) throw new IOException("ZIP archive is damaged: " + item.name);
                    crc.update(buffer, 0, count);
                    position += count;
                    left -= count;
                    long previous = done;
                    done += count;
                    // Report progress each time another 64 MiB boundary is crossed.
                    if (watch != null && (done & ~0x3ffffffL) != (previous & ~0x3ffffffL))
                        watch.update(done, total, item.name);
                }
                if (crc.getValue() != item.crc)
                    throw new IOException("ZIP archive is damaged (CRC): " + item.name);
            }
            if (watch != null) watch.update(done, total, "");
            // A remount or a change of size or mtime during reading fails the check before any
            // seal is written.
            if (mounted != mount) throw new IOException("The ZIP changed during the integrity check");
            if (!seal.equals(stampOf(mount)))
                throw new IOException("The ZIP changed during the integrity check");
            // Reached only after every readable entry matched its CRC.
            ZipIntegrity.write(mount.index, seal);
            Log.i("VelsatorFiles", "ZIP integrity ok " + (done >> 20) + " MiB");
        }
    }

    /**
     * Entries live in a TreeMap keyed by lower-cased name, so verifyOnce visits them in sorted key
     * order.
     */
    private static final class Mount {
        String game;
        String identity;
        File index;
        FileInputStream input;
        FileChannel channel;
        final Map<String, Entry> entries = new TreeMap<>();
    }

    /**
     * Flags 0 marks a readable entry; flags 1 stays in the map to block duplicates but is hidden
     * from lookups and checks.
     */
    private static final class Entry {
        String name;
        long offset;
        long size;
        long crc;
        int flags;
    }

    /**
     * An IOException thrown from update propagates out of verifyOnce and ends the check.
     */
    interface Watch {
        void update(long done, long total, String name) throws IOException;
    }

    /**
     * Reads use positional FileChannel reads, so many readers can share the mount's channel
     * without moving its position; close releases only a stream this reader opened itself.
     */
    static final class Reader extends InputStream {
        private final FileInputStream owned;
        private final FileChannel channel;
        private final long offset;
        private final long size;
        private long position;

        Reader(File root, String name) throws IOException {
            File file = safe(root, name);
            if (file.isFile()) {
                owned = new FileInputStream(file);
                channel = owned.getChannel();
                offset = 0;
                size = channel.size();
            } else {
                // The entry is looked up in this mount, so its span is never read from another archive.
                Mount mount = mounted;
                Entry entry = entry(mount, root, name);
                if (entry == null) throw new FileNotFoundException(name);
                owned = null;
                channel = mount.channel;
                offset = entry.offset;
                size = entry.size;
            }
        }

        @Override public void close() throws IOException { if (owned != null) owned.close(); }
        long length() { return size; }
        @Override public int read() throws IOException { byte[] one = new byte[1]; return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff; }
        @Override public int read(byte[] output, int start, int count) throws IOException {
            if (start < 0 || count < 0 || start > output.length - count) throw new IndexOutOfBoundsException();
            if (count == 0) return 0;
            if (position >= size) return -1;
            // Clamps to the bytes left in the entry, so a read never runs into the next entry's
            // data.
            int wanted = (int) Math.min(count, size - position);
            int read = channel.read(ByteBuffer.wrap(output, start, wanted), offset + position);
            if (read < 0) throw new EOFException("The ZIP ends inside a game file");
            position += read;
            return read;
        }
        /**
         * Positions past the end are accepted; read then returns -1.
         */
        void seek(long value) throws IOException { if (value < 0) throw new IOException("Negative game file offset"); position = value; }
    }
}
