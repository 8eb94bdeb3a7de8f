/*
 * Builds crash report text for the game process and stores crash files. Android exit info and
 * native signal headers become short English or Russian reasons, and a log's last diagnostic lines
 * are picked out for the clipboard. Tombstone protobufs are read with a small hand-written varint
 * and field reader to get the abort message and the crashed thread's first frames. Logs and
 * tombstones go to a shared external Velsator directory when it is a writable real directory, or
 * else to a private fallback. Each write stages a temp file, syncs it and moves it atomically into
 * place.
 */
package com.velsator.staticrecomp;

import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class CrashReport {
    /**
     * Case-insensitive. The first alternative is anchored to the line start (prefixes such as
     * "error:", STOP, the crash and hang markers, or a negative "result=-"), while the second
     * matches Vulkan error names, signal names and memory words anywhere in the line.
     */
    private static final Pattern DIAGNOSTIC = Pattern.compile(
            "(?i)^(?:(?:error|fatal|warn(?:ing)?):|STOP\\b|"
            + "RDVK_CRASH (?:signal=|fault\\b|lr\\b|#0[0-3]\\b)|"
            + "FP_HANG(?:_STACK)?\\b|FROSTPUNK_VULKAN_DRIVER\\b|"
            + "(?:first present|present|acquire|"
            + "(?:native vulkan )?swapchain create) result=-)"
            + "|\\b(?:VK_ERROR_[A-Z_]+|SIGSEGV|SIGABRT|SIGBUS|LOW_MEMORY|"
            + "device lost|out of (?:device |host )?memory)\\b");
    /**
     * Strips a leading number and its whitespace, so "12345  error: x" becomes "error: x" and
     * repeats of one message at different stamps collapse into one.
     */
    private static final Pattern LOG_TIMESTAMP = Pattern.compile("^\\d+\\s+");

    /**
     * Cursor over the protobuf fields in the byte range from position to end. After next(),
     * position is the end of the current payload and the file pointer sits at its start, so text()
     * and message() read exactly that payload; number holds the last varint value.
     */
    private static final class ProtoFields {
        private final RandomAccessFile input;
        private final long end;
        long number;
        private long position;

        ProtoFields(RandomAccessFile input, long start, long end) {
            this.input = input;
            position = start;
            this.end = end;
        }

        /**
         * Sub-reader over the current length-delimited payload, from its start to its end. It is
         * only valid right after next() and before anything else moves the shared file pointer.
         */
        ProtoFields message() throws IOException {
            return new ProtoFields(input, input.getFilePointer(), position);
        }

        /**
         * Returns the whole tag (field number shifted left 3, or'ed with the wire type), or 0 at
         * the end of the range; for example, 34 is field 4 with wire type 2. It seeks on every
         * call because nested readers share one file pointer. Fixed 64- and 32-bit payloads are
         * skipped by length.
         */
        int next() throws IOException {
            if (position == end) {
                return 0;
            }
            input.seek(position);
            long tag = varint(input);
            long length;
            switch ((int) (tag & 7)) {
                case 0:
                    number = varint(input);
                    length = 0;
                    break;
                case 1:
                    length = 8;
                    break;
                case 2:
                    length = varint(input);
                    break;
                case 5:
                    length = 4;
                    break;
                default:
                    throw new IOException("Unsupported tombstone field");
            }
            long payloadStart = input.getFilePointer();
            // Tag below 8 means field number 0, and tags above 32 bits would not survive the int
            // cast; the payload must also lie inside this reader's range.
            if (tag < 8 || tag > 0xffff_ffffL
                    || payloadStart > end || length < 0 || length > end - payloadStart) {
                throw new IOException("Invalid tombstone field");
            }
            position = payloadStart + length;
            return (int) tag;
        }

        /**
         * Reads at most limit bytes of the current payload and turns line breaks into spaces, so
         * each field prints on one line; an ellipsis marks a cut.
         */
        String text(int limit) throws IOException {
            long available = position - input.getFilePointer();
            byte[] bytes = new byte[(int) Math.min(limit, available)];
            input.readFully(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8)
                    .replace('\n', ' ').replace('\r', ' ');
            return available > limit ? text + '…' : text;
        }
    }

    /**
     * Static helpers only.
     */
    private CrashReport() {
    }

    /**
     * Walks lines from last to first and keeps up to eight distinct matching lines, compared after
     * trimming and stamp removal. Each kept line is inserted at the front so the excerpt keeps
     * file order, but the raw line, shortened to 320 characters, is what gets printed. Nothing is
     * appended when no line matches.
     */
    static void appendClipboardLog(StringBuilder report, String header, String text) {
        String[] lines = text.split("\\R");
        Set<String> seen = new HashSet<>();
        StringBuilder excerpt = new StringBuilder();
        for (int index = lines.length - 1; index >= 0 && seen.size() < 8; index--) {
            String line = lines[index].trim();
            line = LOG_TIMESTAMP.matcher(line).replaceFirst("");
            if (DIAGNOSTIC.matcher(line).find() && seen.add(line)) {
                excerpt.insert(0, shorten(lines[index], 320) + '\n');
            }
        }
        if (excerpt.length() != 0) {
            report.append("\n\n--- ").append(header).append(" ---\n").append(excerpt);
        }
    }

    /**
     * Tags read: 8 pc, 34 library, 40 symbol offset, 50 symbol, 56 relative pc, 66 build id;
     * next() skips other fields. A missing value stays 0 or empty.
     */
    private static void appendNativeFrame(
            StringBuilder out,
            ProtoFields frame,
            int index) throws IOException {
        long pc = 0;
        long relativePc = 0;
        long symbolOffset = 0;
        String buildId = "";
        String library = "";
        String symbol = "";
        int field;
        while ((field = frame.next()) != 0) {
            switch (field) {
                case 8:
                    pc = frame.number;
                    break;
                case 34:
                    library = frame.text(256);
                    break;
                case 40:
                    symbolOffset = frame.number;
                    break;
                case 50:
                    symbol = frame.text(256);
                    break;
                case 56:
                    relativePc = frame.number;
                    break;
                case 66:
                    buildId = frame.text(64);
                    break;
            }
        }
        // Example: "#03 pc 0000007f00001000  <unknown> (offset 0x1a2b) (libgame.so+48) (BuildId:
        // ab12)"; the symbol offset is printed in decimal.
        out.append(String.format(Locale.ROOT, "\n#%02d pc %016x  %s",
                index, pc, symbol.isEmpty() ? "<unknown>" : symbol));
        if (relativePc != 0) {
            out.append(" (offset 0x").append(Long.toHexString(relativePc)).append(')');
        }
        if (!library.isEmpty()) {
            out.append(" (").append(library).append('+').append(symbolOffset).append(')');
        }
        if (!buildId.isEmpty()) {
            out.append(" (BuildId: ").append(buildId).append(')');
        }
    }

    /**
     * Both variables are cleared first, so a value from an earlier call in this process does not
     * survive when this call leaves it unset. The native log variable is only set when the shared
     * directory was usable.
     */
    static void configureLogs(File fallback, boolean vulkanLog) throws ErrnoException {
        Os.unsetenv("VELSATOR_NATIVE_LOG_DIR");
        Os.unsetenv("VELSATOR_RENDER_LOG");
        File directory = logDirectory(fallback);
        if (!directory.equals(fallback)) {
            Os.setenv("VELSATOR_NATIVE_LOG_DIR", directory.getAbsolutePath(), true);
        }
        if (vulkanLog) {
            Os.setenv("VELSATOR_RENDER_LOG", new File(directory, "render.log").getAbsolutePath(),
                    true);
        }
    }

    /**
     * True only when reading the clipboard back gives exactly one item with identical text. A
     * missing manager or any runtime exception gives false.
     */
    static boolean copy(Context context, String text) {
        try {
            ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
            if (clipboard == null) {
                return false;
            }
            clipboard.setPrimaryClip(ClipData.newPlainText("Velsator crash report", text));
            ClipData clip = clipboard.getPrimaryClip();
            CharSequence stored = clip != null && clip.getItemCount() == 1
                    ? clip.getItemAt(0).getText() : null;
            return stored != null && text.contentEquals(stored);
        } catch (RuntimeException error) {
            Log.w("Velsator", "Cannot copy crash report", error);
            return false;
        }
    }

    /**
     * A non-blank description wins, trimmed. Otherwise the ApplicationExitInfo reason picks the
     * text; for REASON_SIGNALED, status is the signal number, so SIGSEGV, SIGABRT, SIGBUS and
     * SIGKILL are named and any other is printed in decimal.
     */
    static String exitReason(
            int reason, int status, String description, boolean russian) {
        if (description != null && !description.trim().isEmpty()) {
            return description.trim();
        }
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:
                return russian ? "Игра перестала отвечать (ANR)"
                        : "The game stopped responding (ANR)";
            case ApplicationExitInfo.REASON_SIGNALED: {
                String signal;
                if (status == OsConstants.SIGSEGV) {
                    signal = "SIGSEGV";
                } else if (status == OsConstants.SIGABRT) {
                    signal = "SIGABRT";
                } else if (status == OsConstants.SIGBUS) {
                    signal = "SIGBUS";
                } else if (status == OsConstants.SIGKILL) {
                    signal = "SIGKILL";
                } else {
                    signal = Integer.toString(status);
                }
                return (russian ? "Процесс игры завершён сигналом " : "Game process terminated by signal ")
                        + signal;
            } case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return russian ? "Сбой в нативном коде игры"
                        : "Crash in native game code";
            case ApplicationExitInfo.REASON_CRASH:
                return russian ? "Необработанная ошибка Java"
                        : "Unhandled Java exception";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return russian ? "Android завершил игру из-за нехватки памяти"
                        : "Android stopped the game because memory was low";
            default:
                return russian ? "Процесс игры неожиданно завершился"
                        : "Game process stopped unexpectedly";
        }
    }

    /**
     * Returns the shared directory when it can be created and is a writable non-symlink directory,
     * and the fallback otherwise; it never throws.
     */
    static File logDirectory(File fallback) {
        File external = sharedDirectory();
        try {
            prepareDirectory(external);
            return external;
        } catch (IOException ignored) {
            return fallback;
        }
    }

    /**
     * The shared copy is preferred when it is a regular non-symlink file in a real directory and
     * at least as new as the private file. A missing private file has lastModified 0, so the
     * shared file then wins. If the shared read fails, it falls back only when the private file
     * exists, and otherwise rethrows.
     */
    static String logTail(File privateDirectory, String name, int bytes)
            throws IOException {
        File privateFile = new File(privateDirectory, name);
        File sharedDirectory = sharedDirectory();
        File sharedFile = new File(sharedDirectory, name);
        if (Files.isDirectory(sharedDirectory.toPath(), LinkOption.NOFOLLOW_LINKS)
                && Files.isRegularFile(sharedFile.toPath(), LinkOption.NOFOLLOW_LINKS)
                && sharedFile.lastModified() >= privateFile.lastModified()) {
            try {
                return tail(sharedFile, bytes);
            } catch (IOException error) {
                if (!privateFile.isFile()) {
                    throw error;
                }
            }
        }
        return tail(privateFile, bytes);
    }

    /**
     * Scans top-level fields only, for tag 0x72 (field 14, length-delimited), and returns its
     * first 4096 bytes as trimmed UTF-8. Varint fields are read and dropped. An unknown wire type,
     * an overlong length or an absent field gives "".
     */
    static String nativeAbortMessage(byte[] tombstone) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(tombstone));
        while (input.available() != 0) {
            long tag = varint(input);
            long length;
            switch ((int) (tag & 7)) {
                case 0: varint(input); continue;
                case 1: length = 8; break;
                case 2: length = varint(input); break;
                case 5: length = 4; break;
                default: return "";
            }
            // Bounding length by available(), which is an int, keeps the later int casts in range.
            if (length < 0 || length > input.available()) {
                return "";
            }
            if (tag != 0x72) {
                input.skipBytes((int) length);
                continue;
            }
            byte[] value = new byte[(int) Math.min(length, 4096)];
            input.readFully(value);
            return new String(value, StandardCharsets.UTF_8).trim();
        }
        return "";
    }

    /**
     * Runs two passes: the first finds the crashed thread id in tag 48, and 0 or absent gives "".
     * The second restarts from the beginning because the first stopped early and thread entries
     * may come before the id. In each tag 130 entry it reads tag 8 as tid and tag 18 as the trace,
     * and the first matching tid wins.
     */
    static String nativeStackTrace(File tombstone) throws IOException {
        if (!Files.isRegularFile(tombstone.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return "";
        }
        try (RandomAccessFile input = new RandomAccessFile(tombstone, "r")) {
            long end = input.length();
            long crashedThread = 0;
            ProtoFields fields = new ProtoFields(input, 0, end);
            int field;
            while ((field = fields.next()) != 0) {
                if (field == 48) {
                    crashedThread = fields.number;
                    break;
                }
            }
            if (crashedThread == 0) {
                return "";
            }
            fields = new ProtoFields(input, 0, end);
            while ((field = fields.next()) != 0) {
                if (field != 130) {
                    continue;
                }
                // Must be taken right after next() returns 130, before the inner reads move the
                // file pointer.
                ProtoFields thread = fields.message();
                long tid = 0;
                ProtoFields trace = null;
                while ((field = thread.next()) != 0) {
                    if (field == 8) {
                        tid = thread.number;
                    } else if (field == 18) {
                        trace = thread.message();
                    }
                }
                if (tid == crashedThread && trace != null) {
                    return nativeThreadTrace(trace, tid);
                }
            }
            return "";
        }
    }

    /**
     * Tag 18 gives the name and each tag 34 is a frame. All frames are counted, but only the first
     * 16 are printed; with 20 frames, #00 to #15 print, followed by "… 4 more frames". The result
     * starts "tid=1234 (name)", or is "" when there are no frames.
     */
    private static String nativeThreadTrace(ProtoFields fields, long tid)
            throws IOException {
        StringBuilder out = new StringBuilder();
        int frames = 0;
        String name = "";
        int field;
        while ((field = fields.next()) != 0) {
            if (field == 18) {
                name = fields.text(80);
            }
            if (field != 34) {
                continue;
            }
            if (frames < 16) {
                appendNativeFrame(out, fields.message(), frames);
            }
            frames++;
        }
        if (frames == 0) {
            return "";
        }
        if (frames > 16) {
            out.append("\n… ").append(frames - 16).append(" more frames (see tombstone)");
        }
        return "tid=" + tid + (name.isEmpty() ? "" : " (" + name + ")") + out;
    }

    /**
     * The mkdirs result is ignored and the check below decides. NOFOLLOW_LINKS rejects a symlink
     * even when it points to a directory.
     */
    static void prepareDirectory(File directory) throws IOException {
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
        if (!Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)
                || !directory.canWrite()) {
            throw new IOException("Cannot write to " + directory);
        }
    }

    /**
     * The private copy (path plus ".pb") is always written first. When both destinations are
     * equal, it is returned as is. Otherwise it is copied to the public path plus ".pb": a failed
     * copy keeps and returns the private file, while success deletes it and returns the public
     * one.
     */
    static File saveTombstone(
            File publicDestination,
            File privateDestination,
            InputStream tombstone) throws IOException {
        File privateCopy = new File(privateDestination.getPath() + ".pb");
        write(privateCopy, tombstone);
        if (publicDestination.equals(privateDestination)) {
            return privateCopy;
        }
        File destination = new File(publicDestination.getPath() + ".pb");
        try (InputStream input = Files.newInputStream(privateCopy.toPath())) {
            write(destination, input);
        } catch (IOException error) {
            // Export failed; fall back to the private copy.
            return privateCopy;
        }
        if (!privateCopy.delete()) {
            Log.w("Velsator", "Cannot remove private copy of exported tombstone");
        }
        return destination;
    }

    /**
     * Velsator folder under the external storage root, shared by logDirectory and logTail.
     */
    private static File sharedDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Velsator");
    }

    /**
     * Counts UTF-16 chars; with the ellipsis, a cut result is limit + 1 chars long.
     */
    static String shorten(String text, int limit) {
        return text.length() > limit ? text.substring(0, limit) + '…' : text;
    }

    /**
     * Keeps the first line of the trimmed header and drops as many leading chars as "Native signal
     * " has, without checking the text, so the caller must supply that prefix. For example,
     * "Native signal SIGBUS at 0x0" gives "Crash in native game code: SIGBUS at 0x0".
     */
    static String signalReason(String header, boolean russian) {
        header = header.trim();
        int newline = header.indexOf('\n');
        if (newline >= 0) {
            header = header.substring(0, newline);
        }
        String prefix = "Native signal ";
        return (russian ? "Сбой в нативном коде игры: " : "Crash in native game code: ")
                + shorten(header.substring(prefix.length()), 160);
    }

    /**
     * Returns "" for a null file, a limit of zero or less, a symlink or non-regular file, or an
     * empty file. Example: for a 10,000-byte file with limit 4096, reading starts at 5904 and
     * drops everything up to the first newline. When the whole file fits, position is 0 and
     * nothing is dropped; a window with no newline is returned whole.
     */
    static String tail(File file, int limit) throws IOException {
        if (file == null || limit <= 0
                || !Files.isRegularFile(
                file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return "";
        }
        // Read only the last `limit` bytes, dropping a leading partial line.
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS)) {
            long fileSize = channel.size();
            if (fileSize <= 0) {
                return "";
            }
            long position = Math.max(0, fileSize - limit);
            channel.position(position);
            ByteBuffer buffer = ByteBuffer.allocate((int) (fileSize - position));
            // Stops when the buffer is full or when read returns 0 or -1.
            while (buffer.hasRemaining() && channel.read(buffer) > 0) {
                // Keep reading until the buffer is full or the file ends.
            }
            String text = new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);
            int line = position > 0 ? text.indexOf('\n') : -1;
            return line >= 0 ? text.substring(line + 1) : text;
        }
    }

    /**
     * Little-endian base 128: 7 bits per byte, with the high bit meaning more bytes follow. For
     * example, 0x96 0x01 gives 22 + (1 << 7) = 150. The tenth byte may only be 0 or 1, and
     * anything else, or a longer run, throws. Values with bit 63 set come back negative, which the
     * length < 0 checks reject.
     */
    private static long varint(DataInput input) throws IOException {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            int next = input.readUnsignedByte();
            if (shift == 63 && next > 1) {
                break;
            }
            value |= (long) (next & 127) << shift;
            if (next < 128) {
                return value;
            }
        }
        throw new IOException("Invalid tombstone varint");
    }

    /**
     * The temp file sits in the same parent so the move can be atomic, and the fsync makes the
     * data durable before the rename. The finally block removes the temp file when the copy or
     * move fails. The input stream is not closed here.
     */
    private static void write(File destination, InputStream input)
            throws IOException {
        File parent = destination.getParentFile();
        prepareDirectory(parent);
        File staging = File.createTempFile(".velsator-", ".tmp", parent);
        try {
            try (FileOutputStream output = new FileOutputStream(staging)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.getFD().sync();
            }
            Files.move(staging.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(staging.toPath());
        }
    }

    /**
     * Encodes the text as UTF-8 and writes it through the same staged, atomic path.
     */
    static void write(File destination, String text) throws IOException {
        write(destination, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

}
