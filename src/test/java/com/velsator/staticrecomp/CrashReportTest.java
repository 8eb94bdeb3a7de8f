/*
 * Robolectric checks of CrashReport's text helpers. They cover reading a log from its end,
 * choosing between the app's log and a shared copy, trimming the clipboard log, wording exit
 * reasons, and reading a native crash record. The last test builds that record byte by byte with
 * the varint and field helpers, saves it under the app's files directory, and expects the crashed
 * thread's frame and the abort message back.
 */
package com.velsator.staticrecomp;

import static org.junit.Assert.assertEquals;

import android.app.ApplicationExitInfo;
import android.os.Environment;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /**
     * Creates missing parent folders first, so the shared copy can go into an external-storage
     * folder that does not exist yet; returns the same file for chaining.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void logsAreReadFromTheirTailAndTheNewerCopy() throws Exception {
        File own = RuntimeEnvironment.getApplication().getFilesDir();
        File log = write(new File(own, "native.log"), "first line\nsecond line\nthird\n");
        // Reading starts mid-file, so the cut first line is dropped.
        assertEquals("third\n", CrashReport.tail(log, 12));
        // A file that does not exist gives an empty string, not an exception.
        assertEquals("", CrashReport.tail(new File(own, "missing.log"), 12));

        File shared = write(new File(Environment.getExternalStorageDirectory(), "Velsator/native.log"),
                "shared\n");
        // With the shared copy ten seconds older, logTail keeps the app's own file.
        shared.setLastModified(log.lastModified() - 10_000);
        assertEquals("first line\nsecond line\nthird\n", CrashReport.logTail(own, "native.log", 100));
        // With equal modification times the shared copy is chosen.
        shared.setLastModified(log.lastModified());
        assertEquals("shared\n", CrashReport.logTail(own, "native.log", 100));

        // The copy keeps the diagnostic lines, once each whatever their stamps, at most eight.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 9; i++) text.append("4").append(i).append(" VK_ERROR_DEVICE_LOST ").append(i).append('\n');
        text.append("50 error: disk\n51 error: disk\n52 loading\n");
        StringBuilder copy = new StringBuilder();
        CrashReport.appendClipboardLog(copy, "native.log", text.toString());
        String[] lines = copy.toString().split("\n");
        // Two lines come before the header, so log lines start at index 3.
        assertEquals("--- native.log ---", lines[2]);
        assertEquals(3 + 8, lines.length);
        assertEquals("42 VK_ERROR_DEVICE_LOST 2", lines[3]);
        // Of the two disk errors only the one stamped 51 remains, as the last line.
        assertEquals("51 error: disk", lines[10]);
    }

    @Test
    public void reasonsFromTheExitRecordAndTheSignalMarker() {
        // A nonblank description is trimmed and wins over the signal name.
        assertEquals("Killed by the watchdog", CrashReport.exitReason(
                ApplicationExitInfo.REASON_SIGNALED, OsConstants.SIGKILL, " Killed by the watchdog ", false));
        assertEquals("Game process terminated by signal SIGSEGV", CrashReport.exitReason(
                ApplicationExitInfo.REASON_SIGNALED, OsConstants.SIGSEGV, null, false));
        // A signal number with no known name is printed as digits.
        assertEquals("Game process terminated by signal 99", CrashReport.exitReason(
                ApplicationExitInfo.REASON_SIGNALED, 99, "", false));
        // A native crash with the last argument true expects the Russian wording.
        assertEquals("Сбой в нативном коде игры", CrashReport.exitReason(
                ApplicationExitInfo.REASON_CRASH_NATIVE, 0, null, true));
        // Only the trimmed first line of the marker is used.
        assertEquals("Crash in native game code: SIGSEGV at 0x0",
                CrashReport.signalReason("  Native signal SIGSEGV at 0x0\nbacktrace…", false));
    }

    /**
     * Protobuf base-128 varint, low seven bits first with the high bit marking more bytes: 0x1234
     * (4660 = 36 × 128 + 52) becomes 0xB4 then 0x24.
     */
    private static void varint(ByteArrayOutputStream out, long value) {
        while (value >= 0x80) {
            out.write((int) (value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    /**
     * The tag already holds field number × 8 plus wire type; a Long becomes a varint, a String or
     * nested stream a length-prefixed block, and returning the stream lets calls nest.
     */
    private static ByteArrayOutputStream field(ByteArrayOutputStream out, int tag, Object value) {
        varint(out, tag);
        if (value instanceof Long) {
            varint(out, (Long) value);
        } else {
            byte[] bytes = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8)
                    : ((ByteArrayOutputStream) value).toByteArray();
            varint(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        return out;
    }

    @Test
    public void tombstoneGivesTheCrashedThreadAndTheAbortMessage() throws Exception {
        // Tags 8 and 40 are varint fields 1 and 5, tags 34 and 50 byte fields 4 and 6; they become
        // the pc, function, offset and file of the expected line.
        ByteArrayOutputStream frame = field(field(field(field(new ByteArrayOutputStream(),
                8, 0x1234L), 34, "abort"), 40, 16L), 50, "libc.so");
        ByteArrayOutputStream thread = field(field(new ByteArrayOutputStream(),
                18, "game-runtime"), 34, frame);
        ByteArrayOutputStream other = field(field(new ByteArrayOutputStream(), 8, 7L), 18,
                field(new ByteArrayOutputStream(), 18, "main"));
        // Tag 48 (field 6) holds thread id 42; tag 130 (field 16, varint bytes 0x82 0x01) repeats
        // as entries keyed 7 and 42, so the thread must be picked by key, not position; tag 0x72
        // (field 14) is the abort message.
        ByteArrayOutputStream tombstone = field(field(field(field(new ByteArrayOutputStream(),
                48, 42L), 130, other), 130, field(field(new ByteArrayOutputStream(), 8, 42L), 18, thread)),
                0x72, " assertion failed\n");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.pb");
        Files.write(file.toPath(), tombstone.toByteArray());
        assertEquals("tid=42 (game-runtime)\n#00 pc 0000000000001234  libc.so (abort+16)",
                CrashReport.nativeStackTrace(file));
        assertEquals("assertion failed", CrashReport.nativeAbortMessage(tombstone.toByteArray()));
        // A lone 0x0f is field 1 with wire type 7, which no field uses, and yields an empty string
        // rather than an exception.
        assertEquals("", CrashReport.nativeAbortMessage(new byte[] {0x0f}));
    }
}
