/*
 * Builds an install plan from a Zip's entries and writes it out as a binary index. plan() keeps
 * the wanted, safe entries under a root folder, marks each as stored (read in place at its data
 * offset) or sidecar, sorts them by case-folded path and rejects collisions. Plan then totals
 * bytes and files for each kind. writeIndex() needs a finished Plan and takes the first 32 bytes
 * of the hash it is given, which fingerprint's SHA-256 digest fills exactly.
 */
package com.velsator.staticrecomp.launcher;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Plans which archive entries are used in place (stored) or extracted as sidecars, and writes the index. */
final class StoredArchive {
    /**
     * Flag value in each index record for a sidecar item; stored items write 0 there.
     */
    static final int SIDECAR = 1;

    private StoredArchive() {}

    /** Paths compare case-insensitively; every comparison folds through here. */
    static String key(String path) { return path.toLowerCase(java.util.Locale.ROOT); }

    /** SHA-256 over every entry's name, method, CRC, sizes and local header offset. */
    static byte[] fingerprint(Zip zip) {
        try {
            final MessageDigest d = MessageDigest.getInstance("SHA-256");
            for (final Zip.Entry e : zip.entries) {
                d.update(e.name.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                // Each value goes in as 8 little-endian bytes, so method 8 feeds 08 00 00 00 00 00
                // 00 00; the fixed width keeps neighbouring numbers from running together.
                for (final long v : new long[]{ e.method, e.crc, e.packedSize, e.size, e.header })
                    for (int i = 0; i < 64; i += 8) d.update((byte) (v >>> i));
            }
            return d.digest();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this cannot happen in practice.
            throw new AssertionError(e);
        }
    }

    /** The wanted entries under the root folder, sorted by key; rejects unsafe names, encrypted or
     *  unsupported entries, an empty result and case-insensitive path collisions. */
    static Plan plan(Zip zip, String rootFolder, List<Glob> wanted) throws IOException {
        final List<Item> items = new ArrayList<>();
        for (final Zip.Entry e : zip.entries) {
            // The root prefix is matched case-insensitively, like key(); directory entries never
            // become items.
            if (e.directory() || !e.name.regionMatches(true, 0, rootFolder, 0, rootFolder.length())) continue;
            final String path = Install.relative(e.name.substring(rootFolder.length()));
            // A null from Install.relative aborts the whole plan instead of skipping the entry.
            if (path == null) throw new Failure(Failure.UNSAFE, e.name);
            if (path.isEmpty() || !Install.wanted(path, wanted)) continue;
            if (e.encrypted()) throw new Failure(Failure.ENCRYPTED, e.name);
            if (!Zip.supported(e.method)) throw new Failure(Failure.METHOD, Zip.methodName(e.method));
            // Uncompressed entries are read in place from the archive; everything else becomes a sidecar.
            items.add(new Item(path, e, e.method == Zip.STORED && e.packedSize == e.size
                    ? zip.dataOffset(e) : -1));
        }
        // Nothing wanted under the root folder fails with the root folder as the detail.
        if (items.isEmpty()) throw new Failure(Failure.NOT_FOUND, rootFolder);
        // After sorting, colliding paths are adjacent.
        Collections.sort(items, (a, b) -> key(a.path).compareTo(key(b.path)));
        // For example "Data/A.bin" and "data/a.BIN" both fold to "data/a.bin", sit next to each
        // other after sorting, and the second is rejected.
        for (int i = 1; i < items.size(); i++)
            if (key(items.get(i).path).equals(key(items.get(i - 1).path)))
                throw new Failure(Failure.UNSAFE, items.get(i).path);
        return new Plan(rootFolder, items);
    }

    static final class Plan {
        final String root;
        final List<Item> items;
        final long storedBytes;
        final long sidecarBytes;
        final int sidecarFiles;
        Plan(String root, List<Item> items) {
            this.root = root;
            this.items = Collections.unmodifiableList(items);
            long stored = 0, sidecar = 0; int sidecars = 0;
            // Both totals count uncompressed sizes; for stored items the packed and uncompressed
            // sizes are equal anyway.
            for (final Item it : items)
                if (it.stored()) stored += it.entry.size;
                else { sidecar += it.entry.size; ++sidecars; }
            storedBytes = stored;
            sidecarBytes = sidecar;
            sidecarFiles = sidecars;
        }
    }

    static final class Item {
        final String path;
        final Zip.Entry entry;
        final long offset;           // -1: sidecar
        Item(String path, Zip.Entry entry, long offset) {
            this.path = path;
            this.entry = entry;
            this.offset = offset;
        }
        /**
         * A sidecar item carries offset -1.
         */
        boolean stored() { return offset >= 0; }
    }

    // -- the index file -------------------------------------------------------
    //
    // Little-endian integers and length-prefixed UTF-8 paths, written to a ".part" file, synced, then
    // renamed into place.

    private static final byte[] MAGIC = { 'Z', 'M', 'I', '1' };

    /**
     * Writes only the low 32 bits, least significant first: 0x01020304 becomes 04 03 02 01.
     */
    private static void u32(DataOutputStream out, long v) throws IOException {
        for (int i = 0; i < 32; i += 8) out.write((int) (v >>> i) & 0xff);
    }
    private static void u64(DataOutputStream out, long v) throws IOException {
        for (int i = 0; i < 64; i += 8) out.write((int) (v >>> i) & 0xff);
    }

    static void writeIndex(Plan plan, long archiveSize, byte[] archiveHash, File dest) throws IOException {
        // Writing to a ".part" name first means a half-written index is never found at dest.
        final File tmp = new File(dest.getPath() + ".part");
        try (FileOutputStream file = new FileOutputStream(tmp);
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(file, 65536))) {
            out.write(MAGIC);
            u32(out, plan.items.size());
            u64(out, archiveSize);
            // The hash must have at least 32 bytes, or write throws.
            out.write(archiveHash, 0, 32);
            for (final Item it : plan.items) {
                final byte[] path = it.path.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                // The length must fit the two-byte prefix written after the record's numbers;
                // anything over 65535 bytes aborts the index.
                if (path.length > 0xffff) throw new Failure(Failure.UNSAFE, it.path);
                // Each record is 34 bytes of fixed fields (offset, size, CRC, flags, time, path
                // length) followed by the path bytes.
                u64(out, it.stored() ? it.offset : 0);
                u64(out, it.entry.size);
                u32(out, it.entry.crc);
                u32(out, it.stored() ? 0 : SIDECAR);
                u64(out, it.entry.time);
                out.write(path.length & 0xff);
                out.write(path.length >>> 8);
                out.write(path);
            }
            out.flush();
            // Syncing before the rename lets a renamed index be read back with all of its bytes on
            // disk.
            file.getFD().sync();
        }
        if (!tmp.renameTo(dest)) throw new IOException("cannot write " + dest);
    }
}
