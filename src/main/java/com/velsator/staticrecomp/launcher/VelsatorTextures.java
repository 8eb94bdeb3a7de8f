/*
 * Converts the DXT textures in a texture archive to ASTC 6x6 or ETC2 with native encoders, and can
 * undo the conversion. The archive is a data file plus an index of 29-byte rows after an 11-byte
 * header. Archive parses and validates the index, and inspect sizes each texture from its 144-byte
 * header; scan reports those counts and sizes. convert holds a file lock while it writes a new
 * data file and patched index into a workspace, writes a commit marker, then moves the originals
 * to a backup folder and the new files into place. recoverLocked rolls back whenever a commit
 * marker remains, and undo reuses that path; volatile progress fields let other threads poll while
 * work runs.
 */
package com.velsator.staticrecomp.launcher;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** Converts the DXT textures of the game's texture archive to ASTC 6x6 or ETC2. */
public final class VelsatorTextures implements TextureBackend {
    /**
     * Index 0 is the data file and index 1 the index file; every method addresses them this way.
     */
    private static final String[] NAMES = {"textures-s3.dat", "textures-s3.idx"};
    /**
     * Workspace folder holding the new files, the owner tag and the commit marker until they are
     * moved; its existence is what recover checks first.
     */
    private static final String WORK = ".velsator-astc-work";
    /**
     * Holds the receipt conversion.json and, for loose sources, the original data and index files.
     */
    private static final String BACKUP = ".velsator-dxt";
    /**
     * Exact content of the workspace owner file; ownedWork refuses any workspace whose owner file
     * differs, so a foreign folder of the same name is never emptied.
     */
    private static final String OWNER = "VELSATOR_ASTC_WORK_1\n";
    /**
     * Texture entry header size: 16 bytes of width, height, format and mip count, then 8 bytes per
     * mip for up to 16 mips (16 + 8 * 16 = 144).
     */
    private static final int HEADER = 144;
    /**
     * 256 MiB cap on a DXT entry that is read whole into memory for the encoder.
     */
    private static final int MAX_TEXTURE = 0x10000000;
    /**
     * Format codes as stored in the third int of a texture header, compared with ==.
     */
    private static final int DXT1 = 0x31545844;
    private static final int DXT3 = 0x33545844;
    private static final int DXT5 = 0x35545844;
    private static final int ASTC6 = 0x36545341;
    private static final int ETC2_RGB = 0x32435445;
    private static final int ETC2_RGBA = 0x41435445;
    private static final int ASTC4 = 0x34545341;
    /**
     * Marks texture array descriptors, whose text payload names member textures; read by
     * markArrayElements.
     */
    private static final int ARRAY = 0x61727241;
    /**
     * Read by other threads through message() while convert or undo runs.
     */
    private volatile String message = "";
    /**
     * Set by cancel() from another thread and polled by check().
     */
    private volatile boolean cancelled;
    /**
     * These four counters are returned by progress(); the byte counters count source bytes, not
     * output bytes.
     */
    private volatile long total;
    private volatile long done;
    private volatile long bytesTotal;
    private volatile long bytesDone;
    /**
     * Planned sizes from the last scan, returned by outputBytes.
     */
    private volatile long plannedBytes;
    private volatile long plannedEtc2Bytes;
    /**
     * Set by quality() and read only when an Archive is built, so it must be set before scan or
     * convert.
     */
    private boolean switchMips;
    /**
     * Alpha modes passed to encodeTarget.
     */
    private static final int TARGET_ASTC6 = 0;
    private static final int TARGET_ETC2 = 1;
    private static final int TARGET_ETC2_RGBA = 2;

    /**
     * Only raises the flag; running work stops at its next check().
     */
    @Override
    public void cancel() { cancelled = true; }

    /**
     * Throwing here sends a cancelled convert into its catch block, which runs recover, so
     * cancelling needs no cleanup of its own.
     */
    private void check() throws IOException {
        if (cancelled) throw new IOException("Conversion cancelled");
    }

    /**
     * Never throws: any failure, including an overflow while summing sizes, ends up in
     * scan.failure. Recovery runs first, so a workspace left by a crash is settled before anything
     * is counted.
     */
    @Override
    public TextureBackend.Scan scan(File folder) {
        TextureBackend.Scan scan = new TextureBackend.Scan();
        try {
            recover(folder);
            VelsatorFiles.verifyOnce(folder);
            try (Archive archive = new Archive(folder, switchMips)) {
                plannedBytes = archive.outputBytes;
                plannedEtc2Bytes = archive.etc2Bytes;
                scan.textures = archive.dxt;
                scan.bytes = archive.decodedBytes;
                // These use the same codes as convertedFormat: ETC2 means ETC2 is present, ASTC
                // means ASTC, 0 means nothing is converted.
                scan.converted = archive.etc2 > 0 ? ETC2 : archive.astc > 0 ? ASTC : 0;
                scan.convertedTextures = archive.astc + archive.etc2;
                // When anything is already converted, the whole data file length counts as
                // converted bytes.
                scan.convertedBytes = scan.converted != 0 ? archive.size : 0;
                // Formats are listed only when DXT textures remain.
                if (archive.dxt > 0) scan.formats = new ArrayList<>(archive.formats);
            }
        } catch (IOException | RuntimeException | LinkageError exception) {
            scan.failure = exception.getMessage();
        }
        return scan;
    }

    /**
     * Returns 0 on success or when no DXT texture exists, and -1 with message set on failure.
     */
    @Override
    public int convert(File folder, int textureMode, int threads) {
        String title = textureMode == ETC2 ? "DXT → ETC2" : "DXT → ASTC";
        // The flag is reset before the mode check so that a cancel from an earlier run cannot
        // abort this one.
        cancelled = false;
        bytesDone = 0; done = 0; message = title;
        if (textureMode != ASTC && textureMode != ETC2) {
            message = "Unknown texture conversion format"; return -1;
        }
        // The lock on this file serializes convert, undo and recover across processes and is held
        // through the whole commit.
        try (RandomAccessFile lockFile = new RandomAccessFile(
                safe(folder, ".velsator-textures.lock"), "rw");
             FileLock lock = lockFile.getChannel().lock()) {
            // A workspace left over from a crash must be settled before the backup check below.
            recoverLocked(folder);
            File backup = safe(folder, BACKUP);
            File work = safe(folder, WORK);
            // Only one backup per folder; a second conversion would bury the true originals.
            need(!backup.exists(), "Original DXT backup already exists in .velsator-dxt; use another game folder for another source archive");
            MessageDigest source = MessageDigest.getInstance("SHA-256");
            try (Archive archive = new Archive(folder, switchMips, textureMode)) {
                boolean fromZip = archive.fromZip;
                // Copied before markArrayElements or patching, because its hash goes into the
                // receipt that undo checks.
                byte[] originalIndex = archive.raw.clone();
                // keepAlpha only changes the ETC2 alpha mode, so arrays are scanned only for ETC2.
                if (textureMode == ETC2) archive.markArrayElements();
                total = archive.dxt; bytesTotal = archive.decodedBytes;
                // Nothing to convert: returns before any workspace exists, so nothing needs
                // cleaning.
                if (total == 0) return 0;
                // Free space must cover the predicted output, a copy of the index and an 8 MiB
                // margin.
                need(folder.getUsableSpace() >= archive.outputBytes + archive.raw.length
                        + 8L * 1024 * 1024,
                        "Not enough free space for the converted texture archive");
                // The library loads before the workspace is made, so a load failure leaves no
                // files behind.
                System.loadLibrary("velsator_texconv");
                // mkdir fails if the workspace exists; recoverLocked above has already removed any
                // earlier one.
                need(work.mkdir(), "Cannot create texture conversion workspace");
                // The owner tag comes first so that recovery can recognize and delete this
                // workspace after a crash at any later step.
                syncWrite(safe(work, "owner"),
                        OWNER.getBytes("US-ASCII"));
                // This copy of the index is patched in place, one row per entry, through the rows
                // view.
                byte[] index = archive.raw.clone();
                ByteBuffer rows = ByteBuffer.wrap(index).order(ByteOrder.LITTLE_ENDIAN);
                byte[] buffer = new byte[65536];
                try (FileOutputStream out = new FileOutputStream(
                        safe(work, NAMES[0]))) {
                    for (int i = 0; i < archive.rows.size(); i++) {
                        check();
                        Row row = archive.rows.get(i);
                        // The position before writing is the entry's offset in the new data file.
                        long offset = out.getChannel().position();
                        // Non-DXT entries are copied as stored bytes, still gzipped if flagged,
                        // while DXT entries are inflated to feed the encoder.
                        try (InputStream in = archive.entry(row, dxt(row.format))) {
                            if (!dxt(row.format)) {
                                long left = row.stored;
                                while (left > 0) {
                                    check();
                                    int read = in.read(buffer, 0, (int)Math.min(left, buffer.length));
                                    // A read of zero or -1 before row.stored bytes are copied
                                    // means the data file is shorter than its index claims.
                                    need(read > 0, "Truncated archive payload");
                                    // The digest covers the whole new data file and is later
                                    // compared by undo.
                                    out.write(buffer, 0, read); source.update(buffer, 0, read);
                                    left -= read; bytesDone += read;
                                }
                            } else {
                                need(row.source <= MAX_TEXTURE,
                                        "Texture exceeds the conversion memory limit");
                                // Reading only row.source bytes leaves out the largest mips when
                                // skip > 0, because mips are stored smallest first, as the layout
                                // check in inspect shows.
                                byte[] data = new byte[(int)row.source];
                                readFully(in, data); check();
                                // Rewrites the header so that it describes the trimmed texture.
                                // Example: 1024x512 with 11 mips and skip 2 becomes 256x128 with 9
                                // mips, and header bytes 88 to 143 (16 + 8 * 9 onward) are zeroed.
                                if (row.skip > 0) {
                                    ByteBuffer header = ByteBuffer.wrap(data)
                                            .order(ByteOrder.LITTLE_ENDIAN);
                                    header.putInt(0, Math.max(1, header.getInt(0) >>> row.skip));
                                    // An all-ones height marks a cube map and is kept as is.
                                    if (header.getInt(4) != 0xffffffff)
                                        header.putInt(4, Math.max(1,
                                                header.getInt(4) >>> row.skip));
                                    int mipCount = header.getInt(12) - row.skip;
                                    header.putInt(12, mipCount);
                                    Arrays.fill(data, 16 + 8 * mipCount, HEADER, (byte)0);
                                }
                                // Encoder threads are clamped to 1 through 4.
                                int workers = Math.max(1, Math.min(4, threads));
                                int wanted = textureMode == ETC2
                                    ? (row.keepAlpha ? TARGET_ETC2_RGBA : TARGET_ETC2) : TARGET_ASTC6;
                                byte[] converted = encodeTarget(data, workers, wanted);
                                // The output must have the size inspect predicted: row.target, or
                                // targetOpaque when the entry has no alpha to keep.
                                need(converted != null && (converted.length == row.target
                                        || !row.keepAlpha && converted.length == row.targetOpaque),
                                        "Invalid texture encoder output");
                                // The real length is kept so that the index row records it.
                                row.target = converted.length;
                                out.write(converted); source.update(converted);
                                done++; bytesDone += row.source;
                            }
                        }
                        // Index rows follow an 11-byte header; each row starts with a 4-byte key.
                        int entry = 11 + 29 * i;
                        ((Buffer) rows).position(entry + 4);
                        // A converted entry is stored uncompressed, so its stored and decoded
                        // sizes are equal and its flag is 0; other entries keep their decoded size
                        // and flag and only move.
                        rows.putLong(row.target)
                            .putLong(dxt(row.format) ? row.target : row.decoded)
                            .putLong(offset).put((byte)(dxt(row.format) ? 0 : row.flag));
                        message = title + ": " + done + " / " + total;
                    }
                    // Data is synced before the index and the commit marker are written.
                    out.getFD().sync();
                }
                syncWrite(safe(work, NAMES[1]), index);
                // The source is checked again after the long copy; changed stamps or index bytes
                // abort before any commit.
                need(archive.unchanged(), "Source textures changed during conversion");
                // Closing the archive releases the reader on the source data file before that file
                // is moved.
                check(); archive.close(); need(backup.mkdir(), "Cannot create the original texture backup");
                // A commit marker tells recovery to restore the original DXT files. Once it
                // exists, any failure or crash rolls back to the original archive, even partway
                // through the receipt and the moves below.
                syncWrite(safe(work, "commit"),
                        (fromZip ? "FP_DXT_ZIP_0001\n" : "FP_DXT_BACKUP_1\n").getBytes("US-ASCII"));
                // undo and convertedQuality check the receipt's hashes of the new data, the new
                // index and the original index, along with the source kind, quality and format.
                JSONObject receipt = new JSONObject().put("zip", fromZip)
                        .put("data", VelsatorFiles.hex(source.digest()))
                        .put("quality", switchMips ? "switch" : "pc")
                        .put("format", textureMode == ETC2 ? "etc2" : "astc")
                        .put("index", VelsatorFiles.hex(MessageDigest.getInstance("SHA-256")
                                .digest(Files.readAllBytes(
                                        safe(work, NAMES[1]).toPath()))))
                        .put("originalIndex", VelsatorFiles.hex(MessageDigest.getInstance("SHA-256")
                                .digest(originalIndex)));
                syncWrite(safe(backup, "conversion.json"),
                    receipt.toString().getBytes("UTF-8"));
                // A source that is not loose files has no originals to move; loose originals go
                // into the backup.
                if (!fromZip) for (String name : NAMES) move(safe(folder, name), safe(backup, name), false);
                // The new files move into the game folder; the targets are free because the
                // originals were moved out or never existed as loose files.
                for (String name : NAMES) move(safe(work, name), safe(folder, name), false);
                // Deleting the marker is the point of no return: from here on recovery cleans up
                // instead of rolling back.
                Files.delete(safe(work, "commit").toPath());
                cleanWork(folder);
                message = title + ": " + total + " / " + total;
                return 0;
            }
        } catch (Exception | LinkageError exception) {
            message = exception.getMessage();
            try { recover(folder); }
            catch (IOException cleanup) { message += "; " + cleanup.getMessage(); }
            return -1;
        }
    }

    /**
     * Each field is read separately, so the four values may come from slightly different moments.
     */
    @Override
    public long[] progress() {
        return new long[] {done, total, bytesDone, bytesTotal};
    }

    @Override
    public String message() { return message; }

    public long outputBytes() { return plannedBytes; }

    /**
     * Returns the ETC2 plan for ETC2 and the plan for the mode used by the last scan for any other
     * mode.
     */
    public long outputBytes(int textureMode) { return textureMode == ETC2 ? plannedEtc2Bytes : plannedBytes; }

    /** Applies the Switch mip-drop trim to the next scan and conversion. */
    public void quality(boolean trim) { switchMips = trim; }

    /** PC-quality conversions serve any target; Switch-trimmed ones only a Switch target. */
    public static boolean coversQuality(File folder, boolean switchTarget) throws IOException {
        // convertedQuality is called first and throws if the receipt is missing, invalid or no
        // longer matches the index.
        return "pc".equals(convertedQuality(folder)) || switchTarget;
    }

    /**
     * Deletes only an owned workspace holding the four known plain files; any other entry aborts
     * and stays in place.
     */
    private static void cleanWork(File folder) throws IOException {
        File work = safe(folder, WORK);
        if (!work.exists()) return;
        ownedWork(work);
        Set<String> allowed = new HashSet<>(Arrays.asList(NAMES[0], NAMES[1], "commit", "owner"));
        for (String name : Objects.requireNonNull(work.list()))
            need(allowed.contains(name) && safe(work, name).isFile(),
                    "Unexpected file in the texture conversion workspace");
        for (String name : new String[] {NAMES[0], NAMES[1], "commit", "owner"})
            Files.deleteIfExists(safe(work, name).toPath());
        // Fails if a file appeared after the listing.
        need(work.delete(), "Unexpected files in the texture conversion workspace");
    }

    /**
     * Returns 0 when no receipt exists; a receipt without a format is treated as ASTC.
     */
    public static int convertedFormat(File folder) throws IOException {
        File receipt = safe(safe(folder, BACKUP), "conversion.json");
        if (!receipt.isFile()) return 0;
        // The size cap is checked before the receipt is read into memory.
        need(receipt.length() <= 8192, "Invalid texture conversion receipt");
        try {
            String format = new JSONObject(new String(Files.readAllBytes(receipt.toPath()), "UTF-8"))
                    .optString("format", "astc");
            need(format.equals("astc") || format.equals("etc2"), "Unknown converted texture format");
            return format.equals("etc2") ? ETC2 : ASTC;
        } catch (JSONException exception) {
            throw new IOException("Invalid texture conversion receipt", exception);
        }
    }

    /**
     * The current index hash must still match the receipt, so a replaced index invalidates the
     * recorded quality.
     */
    public static String convertedQuality(File folder) throws IOException {
        File receipt = safe(safe(folder, BACKUP), "conversion.json");
        need(receipt.exists(), "Texture conversion metadata is missing; select the original game data");
        need(receipt.isFile() && receipt.length() <= 8192, "Invalid texture conversion receipt");
        try {
            JSONObject value = new JSONObject(new String(Files.readAllBytes(receipt.toPath()), "UTF-8"));
            String quality = value.optString("quality", "pc");
            need(quality.equals("pc") || quality.equals("switch"), "Unknown converted texture quality");
            need(value.getString("index").equals(VelsatorFiles.hex(MessageDigest.getInstance("SHA-256")
                    .digest(VelsatorFiles.read(folder, NAMES[1])))), "Converted texture index changed");
            return quality;
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Invalid texture conversion receipt", exception);
        }
    }

    /**
     * Hashes the current files against the receipt, checks that the originals are usable, then
     * writes a commit marker and lets recoverLocked restore them, the same path a crashed
     * conversion takes.
     */
    @Override
    public int undo(File folder) {
        cancelled = false;
        bytesDone = 0; done = 0;
        message = "Restoring original DXT textures";
        try (RandomAccessFile lockFile = new RandomAccessFile(safe(
                folder, ".velsator-textures.lock"), "rw");
                FileLock lock = lockFile.getChannel().lock()) {
            recoverLocked(folder);
            File backup = safe(folder, BACKUP);
            File work = safe(folder, WORK);
            JSONObject receipt = new JSONObject(new String(
                    Files.readAllBytes(safe(backup, "conversion.json").toPath()), "UTF-8"));
            boolean fromZip = receipt.getBoolean("zip");
            if (fromZip)
                need(VelsatorFiles.archived(folder, NAMES[0]) && VelsatorFiles.archived(folder, NAMES[1]),
                        "Original ZIP is unavailable");
            // Two steps, one per file, with bytes counted over both current files.
            total = 2; bytesTotal = safe(folder, NAMES[0]).length()
                    + safe(folder, NAMES[1]).length();
            for (int i = 0; i < NAMES.length; i++) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[1024 * 1024]; int read;
                try (InputStream in = new FileInputStream(safe(folder, NAMES[i]))) {
                    while ((read = in.read(buffer)) > 0) { check(); digest.update(buffer, 0, read); bytesDone += read; }
                }
                need(VelsatorFiles.hex(digest.digest()).equals(
                        receipt.getString(i == 0 ? "data" : "index")), "Converted textures changed; refusing to delete them");
                done++;
            }
            if (!fromZip) {
                // The loose backup must still hold the exact original index and at least one DXT
                // texture.
                need(VelsatorFiles.hex(MessageDigest.getInstance("SHA-256")
                        .digest(Files.readAllBytes(safe(backup, NAMES[1]).toPath())))
                        .equals(receipt.getString("originalIndex")), "Original texture index changed");
                try (Archive original = new Archive(backup)) {
                    need(original.dxt > 0, "Original DXT textures are unavailable");
                }
            }
            need(work.mkdir(), "Cannot create texture restore workspace");
            syncWrite(safe(work, "owner"), OWNER.getBytes("US-ASCII"));
            // The marker copies the source kind from the receipt, which decides whether recovery
            // moves the backup back or just deletes the loose files.
            syncWrite(safe(work, "commit"),
                    (fromZip ? "FP_DXT_ZIP_0001\n" : "FP_DXT_BACKUP_1\n").getBytes("US-ASCII"));
            recoverLocked(folder); message = "Original DXT textures restored"; return 0;
        } catch (Exception exception) {
            message = exception.getMessage(); return -1;
        }
    }

    /**
     * This unlocked existence check is only a shortcut; recoverLocked checks again under the lock.
     */
    public static void recover(File folder) throws IOException {
        if (!safe(folder, WORK).exists()) return;
        try (RandomAccessFile lockFile = new RandomAccessFile(safe(
                folder, ".velsator-textures.lock"), "rw");
                FileLock lock = lockFile.getChannel().lock()) {
            recoverLocked(folder);
        }
    }

    /**
     * The caller must hold the lock. With a commit marker it rolls back: a non-loose source has
     * its loose files deleted, and a loose source gets its backed-up originals moved back. Without
     * a marker the unfinished workspace is simply deleted.
     */
    private static void recoverLocked(File folder) throws IOException {
        File work = safe(folder, WORK);
        File backup = safe(folder, BACKUP);
        if (!work.exists()) return;
        ownedWork(work);
        if (safe(work, "commit").exists()) {
            File marker = safe(work, "commit");
            // The marker must be exactly 16 bytes and one of the two known values.
            String committed = new String(Files.readAllBytes(marker.toPath()), "US-ASCII");
            boolean fromZip = committed.equals("FP_DXT_ZIP_0001\n");
            need(marker.isFile() && marker.length() == 16
                    && (fromZip || committed.equals("FP_DXT_BACKUP_1\n")),
                    "Invalid texture conversion journal");
            for (String name : NAMES) {
                File saved = safe(backup, name);
                if (fromZip) Files.deleteIfExists(safe(folder, name).toPath());
                else if (saved.exists()) move(saved, safe(folder, name), true);
            }
            Files.deleteIfExists(safe(backup, "conversion.json").toPath());
            Files.deleteIfExists(safe(work, "commit").toPath());
            if (backup.isDirectory() && Objects.requireNonNull(backup.list()).length == 0)
                need(backup.delete(), "Cannot remove empty backup directory");
        }
        // Removes a backup folder that convert created before it wrote its marker.
        if (backup.isDirectory() && Objects.requireNonNull(backup.list()).length == 0)
            need(backup.delete(), "Cannot remove empty backup directory");
        cleanWork(folder);
    }

    private static native byte[] encode(byte[] dds, int threads) throws IOException;

    /** ETC2 output is read only by Vulkan renderers; ASTC output by any renderer. */
    public static boolean rendererReads(String renderer, int target) {
        // ETC2 is accepted only by renderers whose name starts with "vulkan" or
        // "native_vulkan". Every other target is accepted by any renderer.
        return target != ETC2
                || renderer != null && (renderer.startsWith("vulkan")
                || renderer.startsWith("native_vulkan"));
    }

    /**
     * Takes a whole texture entry (header plus mips) and an alpha mode; convert accepts the result
     * only if it is non-null and has the size inspect predicted.
     */
    private static native byte[] encodeTarget(byte[] dds, int threads, int alphaMode)
            throws IOException;
    /**
     * Returns how many of the largest mips to drop; called only for DXT entries when switchMips is
     * set, which is why Archive loads the library in that case.
     */
    private static native int mipSkip(int key, int width, int height, int count);

    /**
     * Turns a texture file name into the form of an index row key, so that names in array
     * descriptors can be matched to rows. "Foo\\Bar.DDS" becomes "foo/bar.texture" before hashing;
     * in "a.b/c" the dot comes before the slash, so nothing is stripped and "a.b/c.texture" is
     * hashed.
     */
    static int key(String name) {
        String value = name.toLowerCase(Locale.ROOT).replace('\\', '/');
        int dot = value.lastIndexOf('.'), slash = value.lastIndexOf('/');
        byte[] data = ((dot > slash ? value.substring(0, dot) : value) + ".texture")
                .getBytes(StandardCharsets.ISO_8859_1);
        // The seed is the byte length; each full 4-byte little-endian block is mixed by multiply,
        // shift-xor and multiply before being folded in.
        int hash = data.length, i = 0;
        for (; i + 4 <= data.length; i += 4) {
            int block = data[i] & 255 | (data[i+1] & 255) << 8
                    | (data[i+2] & 255) << 16 | (data[i+3] & 255) << 24;
            block *= 0x5bd1e995; block ^= block >>> 24; block *= 0x5bd1e995;
            hash = hash * 0x5bd1e995 ^ block;
        }
        if (i < data.length) {
            int tail = 0;
            // The tail is built from the last byte down, so the first leftover byte lands in the
            // lowest bits.
            for (int j = data.length - 1; j >= i; j--) tail = tail << 8 | (data[j] & 255);
            hash = (hash ^ tail) * 0x5bd1e995;
        }
        // A final shift-xor, multiply and shift-xor spread the bits.
        hash ^= hash >>> 13; hash *= 0x5bd1e995; return hash ^ hash >>> 15;
    }

    private static boolean dxt(int format) {
        return format == DXT1 || format == DXT3 || format == DXT5;
    }

    /**
     * Already converted formats, counted by scan as ASTC or ETC2.
     */
    private static boolean converted(int format) {
        return format == ASTC6 || format == ASTC4
                || format == ETC2_RGB || format == ETC2_RGBA;
    }

    /**
     * key, stored, decoded, offset and flag come from the index row; inspect fills format, source,
     * target, targetOpaque, targetEtc2 and skip, and markArrayElements sets keepAlpha.
     */
    static final class Row {
        int key, format, flag; long stored, decoded, offset, target, source, targetOpaque, targetEtc2; boolean keepAlpha;
        int skip;
    }

    /**
     * Parses and validates the index, keeps an open reader on the data file and records stamps so
     * that unchanged() can detect edits.
     */
    private static final class Archive implements AutoCloseable {
        final List<Row> rows = new ArrayList<>();
        final Set<String> formats = new TreeSet<>();
        final File index, data;
        final boolean fromZip;
        final byte[] raw;
        final long size;
        final String dataStamp, indexStamp;
        final VelsatorFiles.Reader stream;
        /**
         * Totals over all rows, filled by the constructor.
         */
        long dxt, astc, etc2, decodedBytes, outputBytes, etc2Bytes;

        Archive(File folder) throws IOException { this(folder, false, ASTC); }
        Archive(File folder, boolean switchMips) throws IOException { this(folder, switchMips, ASTC); }
        Archive(File folder, boolean switchMips, int target) throws IOException {
            // inspect calls mipSkip when switchMips is set, so the library must be loaded first.
            if (switchMips) System.loadLibrary("velsator_texconv");
            index = safe(folder, NAMES[1]);
            data = safe(folder, NAMES[0]);
            need(VelsatorFiles.isFile(folder, NAMES[1]) && VelsatorFiles.isFile(folder, NAMES[0]),
                "Missing textures-s3.idx or textures-s3.dat");
            // The data and index files must both be loose or both not; fromZip is true when
            // neither is a loose file.
            need(data.isFile() == index.isFile(), "Incomplete texture sidecar pair");
            fromZip = !data.isFile();
            long indexLength = VelsatorFiles.length(folder, NAMES[1]);
            // 29_000_011 is the length of an index with the 11-byte header and the maximum of
            // 1,000,000 rows.
            need(indexLength >= 11 && indexLength <= 29_000_011, "Invalid texture index length");
            raw = VelsatorFiles.read(folder, NAMES[1]);
            ByteBuffer header = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            // Three fixed bytes, then a 64-bit entry count, make up the 11-byte header.
            need(header.get() == 0 && header.get() == 2 && header.get() == 1,
                "Unknown texture archive header");
            long entries = header.getLong();
            // The count must fill the file exactly: 11 + 29 * entries bytes.
            need(entries >= 0 && entries <= 1_000_000 && 11 + 29L * entries == raw.length,
                "Invalid texture archive entry count");
            size = VelsatorFiles.length(folder, NAMES[0]);
            dataStamp = VelsatorFiles.stamp(folder, NAMES[0]);
            indexStamp = VelsatorFiles.stamp(folder, NAMES[1]);
            stream = VelsatorFiles.reader(folder, NAMES[0]);
            try {
                for (long i = 0; i < entries; i++) {
                    Row row = new Row();
                    row.key = header.getInt(); row.stored = header.getLong();
                    row.decoded = header.getLong(); row.offset = header.getLong();
                    row.flag = header.get() & 255;
                    // The span must lie inside the data file (written as size - offset to avoid
                    // overflow), and an uncompressed row must have equal stored and decoded sizes.
                    need(row.stored >= 0 && row.decoded >= 0 && row.offset >= 0
                        && row.offset <= size && row.stored <= size - row.offset
                        && (row.flag == 0 || row.flag == 1)
                        && (row.flag != 0 || row.stored == row.decoded),
                        "Invalid texture archive entry span");
                    // Entries shorter than 144 bytes give a shorter buffer, which inspect treats
                    // as a non-texture entry.
                    byte[] top = new byte[(int)Math.min(HEADER, row.decoded)];
                    try (InputStream in = entry(row)) {
                        readFully(in, top);
                    }
                    row.target = inspect(top, row, switchMips, target);
                    if (dxt(row.format)) {
                        dxt++;
                        formats.add(row.format == DXT1 ? "DXT1"
                                : row.format == DXT3 ? "DXT3" : "DXT5");
                    }
                    if (row.format == ASTC6 || row.format == ASTC4) astc++;
                    if (row.format == ETC2_RGB || row.format == ETC2_RGBA) etc2++;
                    // addExact throws ArithmeticException on overflow, which reaches the catch
                    // below and then the caller.
                    decodedBytes = Math.addExact(decodedBytes, row.source);
                    outputBytes = Math.addExact(outputBytes, row.target);
                    // The ETC2 plan uses the converted size for DXT entries and the stored size
                    // for everything else.
                    etc2Bytes = Math.addExact(etc2Bytes,
                            dxt(row.format) ? row.targetEtc2 : row.stored);
                    rows.add(row);
                }
            } catch (IOException | RuntimeException exception) {
                stream.close();
                throw exception;
            }
        }
        @Override public void close() throws IOException { stream.close(); }

        InputStream entry(Row row) throws IOException { return entry(row, true); }
        /**
         * Seeks the shared reader, so only one returned stream may be read at a time; the wrapper
         * reports end after row.stored bytes, and flag 1 means the bytes are gzipped.
         */
        InputStream entry(Row row, boolean inflate) throws IOException {
            stream.seek(row.offset);
            InputStream limited = new InputStream() {
                long left = row.stored;
                public int read() throws IOException {
                    if (left == 0) return -1;
                    int value = stream.read(); if (value >= 0) left--; return value;
                }
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    if (left == 0) return -1;
                    int read = stream.read(buffer, offset, (int)Math.min(left, length));
                    if (read > 0) left -= read; return read;
                }
            };
            return inflate && row.flag != 0 ? new GZIPInputStream(limited) : limited;
        }

        /** Marks textures named by texture array descriptors so that ETC2
         * conversion keeps their alpha channel. */
        int markArrayElements() throws IOException {
            // If a key repeats, the later row wins.
            Map<Integer, Row> lookup = new HashMap<>();
            for (Row row : rows) lookup.put(row.key, row);
            Pattern name = Pattern.compile(
                    "Name=\"Texture file name\" Value=\"([^\"]*)\"");
            int updated = 0;
            for (Row row : rows) {
                if (row.format != ARRAY) continue;
                // Descriptors are capped at 1 MiB before being read into memory.
                need(row.decoded <= 1024L * 1024L,
                        "Texture array descriptor is too large");
                byte[] xml = new byte[(int)row.decoded];
                try (InputStream in = entry(row)) {
                    readFully(in, xml);
                }
                // ISO-8859-1 maps each byte to one char, so decoding never fails.
                Matcher match = name.matcher(new String(xml, "ISO-8859-1"));
                while (match.find()) {
                    Row child = lookup.get(key(match.group(1)));
                    if (child != null && !child.keepAlpha) {
                        child.keepAlpha = true;
                        updated++;
                    }
                }
            }
            return updated;
        }

        /**
         * Compares both stamps, the index bytes in full, and checks that neither path has become a
         * symbolic link.
         */
        boolean unchanged() throws IOException {
            return VelsatorFiles.stamp(data.getParentFile(), NAMES[0]).equals(dataStamp)
                && VelsatorFiles.stamp(index.getParentFile(), NAMES[1]).equals(indexStamp)
                && Arrays.equals(raw, VelsatorFiles.read(index.getParentFile(), NAMES[1]))
                && !Files.isSymbolicLink(index.toPath()) && !Files.isSymbolicLink(data.toPath());
        }
    }

    /**
     * Returns the expected output size and sets row.source to the number of bytes the encoder
     * gets. Entries that are short or not textures return stored, with source equal to stored. An
     * all-ones height marks a cube map, with six faces and height equal to width. The mip records
     * after the 16-byte header run smallest first.
     */
    private static long inspect(byte[] top, Row row, boolean switchMips, int target) throws IOException {
        row.source = row.stored;
        if (top.length < 16) return row.stored;
        ByteBuffer header = ByteBuffer.wrap(top).order(ByteOrder.LITTLE_ENDIAN);
        long width = header.getInt() & 0xffffffffL, height = header.getInt() & 0xffffffffL;
        row.format = header.getInt(); long count = header.getInt() & 0xffffffffL;
        if (!dxt(row.format) && !converted(row.format)) return row.stored;
        boolean cube = height == 0xffffffffL; long rows = cube ? width : height;
        // The last check keeps count within the number of halvings: a width of 16 allows 5 mips
        // (16 >> 4 = 1) but not 6 (16 >> 5 = 0).
        need(top.length == HEADER && width > 0 && rows > 0 && width <= 0x4000
            && rows <= 0x4000 && count > 0 && count <= 16
            && (Math.max(width, rows) >> (count - 1)) != 0,
                "Invalid texture header");
        // ASTC6 blocks are 6 pixels wide and every other format uses 4; DXT1 and ETC2 RGB blocks
        // are 8 bytes and the rest are 16.
        int blockWidth = row.format == ASTC6 ? 6 : 4;
        int bytesPerBlock = row.format == DXT1 || row.format == ETC2_RGB ? 8 : 16;
        row.skip = switchMips && dxt(row.format)
                ? mipSkip(row.key, (int)width, (int)height, (int)count) : 0;
        // All four sums start at the header: end covers the whole entry, original the kept source
        // mips, rgba the chosen target and etc2 opaque ETC2.
        long end = HEADER, original = HEADER,
                rgba = HEADER, etc2 = HEADER;
        for (int mip = 0; mip < count; mip++) {
            int mipWidth = header.getShort() & 0xffff, mipHeight = header.getShort() & 0xffff;
            long mipBytes = header.getInt() & 0xffffffffL, shift = count - 1 - mip,
                    faces = cube ? 6 : 1;
            boolean valid = mipWidth == Math.max(1, width >> shift)
                    && mipHeight == Math.max(1, rows >> shift)
                    && mipBytes == ((long)(mipWidth + blockWidth - 1) / blockWidth)
                    * ((mipHeight + blockWidth - 1) / blockWidth) * bytesPerBlock;
            need(valid, "Invalid texture mip layout");
            end += mipBytes * faces;
            // Skipped mips are the last skip records, which are the largest.
            if (mip >= count - row.skip) continue;
            // Caps a decoded mip at 512 MiB of 4-byte pixels.
            if (dxt(row.format))
                need((long)mipWidth * mipHeight * 4 <= 512L * 1024 * 1024,
                        "Texture exceeds the conversion memory limit");
            original += mipBytes * faces;
            long blocks = (long)((mipWidth + 3) / 4) * ((mipHeight + 3) / 4) * faces;
            // ETC2 with alpha uses 16 bytes per 4x4 block. ASTC 6x6 uses 16 bytes per 6x6 block,
            // so a 256x256 mip gives 43 * 43 * 16 = 29584 bytes, against 32768 bytes as DXT1.
            if (target == ETC2)
                rgba += blocks * 16;
            else
                rgba += faces * ((long)((mipWidth + 5) / 6)
                    * ((mipHeight + 5) / 6) * 16);
            // Opaque ETC2 uses 8 bytes per 4x4 block.
            etc2 += blocks * 8;
        }
        // Every mip, including the skipped ones, must add up to the decoded entry length.
        need(end == row.decoded,
                "Texture entry length does not match its mip chain");
        if (dxt(row.format)) {
            row.source = original;
            row.targetOpaque = target == ETC2 ? etc2 : rgba;
            // Doubling the opaque ETC2 payload gives the ETC2 size with alpha, which the ETC2 plan
            // always assumes.
            row.targetEtc2 = HEADER + (etc2 - HEADER) * 2;
        }
        return dxt(row.format) ? rgba : row.stored;
    }

    /**
     * Only the final path component is checked for being a symbolic link; every file the class
     * touches is built through this method.
     */
    private static File safe(File folder, String name) throws IOException {
        File file = new File(folder, name);
        need(!Files.isSymbolicLink(file.toPath()), "Symbolic link: " + file.getName());
        return file;
    }

    private static void need(boolean condition, String text) throws IOException {
        if (!condition) throw new IOException(text);
    }
    private static void ownedWork(File work) throws IOException {
        File owner = safe(work, "owner");
        need(owner.isFile() && owner.length() == OWNER.length()
                && OWNER.equals(new String(Files.readAllBytes(owner.toPath()), "US-ASCII")),
                "Unrecognized texture conversion workspace");
    }
    /**
     * Loops because a read may return fewer bytes than asked; end of stream before the buffer is
     * full throws.
     */
    private static void readFully(InputStream in, byte[] data) throws IOException {
        for (int offset = 0; offset < data.length;) {
            int read = in.read(data, offset, data.length - offset);
            if (read < 0) throw new EOFException("Truncated archive entry");
            offset += read;
        }
    }
    /**
     * Syncs before returning, so a marker written afterwards never reaches the disk ahead of the
     * data it guards.
     */
    private static void syncWrite(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data); out.getFD().sync();
        }
    }
    /**
     * Only rollback passes replace; convert moves onto free names. ATOMIC_MOVE throws if the move
     * cannot be done atomically.
     */
    private static void move(File from, File to, boolean replace) throws IOException {
        if (replace) Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        else Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }
}
