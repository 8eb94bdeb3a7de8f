/*
 * Drives the launcher's textures page under Robolectric against a small game folder built on disk.
 * The folder holds a two-entry texture index with its data file, and a probe report lists ETC2 and
 * ASTC but no DXT. open() lays these out and waits for the scan line. The tests then click the
 * page's tagged buttons, and finish() waits for the background job. assertOriginals() compares
 * both files byte for byte with what open() wrote.
 */
package com.velsator.staticrecomp.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.velsator.staticrecomp.Start;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class TexturesPageTest {
    private File folder;
    /**
     * These are exactly the bytes open() wrote, kept so assertOriginals() can show that an undone
     * or stopped conversion left both files as they were.
     */
    private byte[] index, data;

    /** An 8x8 texture: the 144-byte header with its mips smallest first, then patterned blocks. */
    private static byte[] texture(int fourCC, int mips, int blockBytes) {
        int size = 144;
        // Each 4x4 block takes blockBytes, so the top 8x8 mip has 2x2 blocks and each smaller mip
        // a quarter of that. Two DXT1 mips of 8-byte blocks give 144 + 1*8 + 2*2*8 = 184 bytes,
        // and one DXT5 mip of 16-byte blocks gives 144 + 4*16 = 208.
        for (int mip = 0; mip < mips; mip++) size += (2 >> (mips - 1 - mip)) * (2 >> (mips - 1 - mip)) * blockBytes;
        ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(8).putInt(8).putInt(fourCC).putInt(mips);
        for (int mip = 0; mip < mips; mip++) {
            int side = 8 >> (mips - 1 - mip);
            // Each mip entry is its side twice, then its byte count. For two mips the sides come
            // out 4 then 8, with 8 and 32 bytes. Header bytes past the 16 + 8*mips written here
            // stay zero.
            out.putShort((short) side).putShort((short) side).putInt(side / 4 * (side / 4) * blockBytes);
        }
        // Absolute puts fill only the block data, with a pattern that also varies with fourCC, so
        // the two textures differ and any moved or lost byte shows up in the comparison.
        for (int i = 144; i < size; i++) out.put(i, (byte) (i * 37 + fourCC));
        return out.array();
    }

    /**
     * Puts the game files in the edition's folder (textures-s3.idx/.dat: a DXT1 texture with two
     * mips stored raw, a DXT5 texture packed with gzip) and a probe report of a driver with ETC2
     * and ASTC but no DXT, then opens the page and waits for the texture check.
     */
    private View open() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Spec spec = Spec.get(app);
        Spec.Distribution d = spec.distributions.get(0);
        folder = Install.folder(app, spec, d, d.part("game"));
        folder.mkdirs();
        // Unpacked, the two textures total 184 + 208 = 392 bytes, about the 0.4 KB in the scan
        // line awaited below.
        byte[] dxt1 = texture(0x31545844, 2, 8), dxt5 = texture(0x35545844, 1, 16);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
            gzip.write(dxt5);
        }
        // The layout is an 11-byte head (three bytes, then the row count 2) and two 29-byte rows.
        // Each row holds a 4-byte name key, the stored length, the unpacked length, the offset
        // into the .dat file, and a flag that is 0 for raw and 1 for gzip.
        ByteBuffer rows = ByteBuffer.allocate(11 + 2 * 29).order(ByteOrder.LITTLE_ENDIAN);
        rows.put(new byte[] {0, 2, 1}).putLong(2);
        rows.putInt(VelsatorTextures.key("rock.dds")).putLong(dxt1.length).putLong(dxt1.length).putLong(0).put((byte) 0);
        rows.putInt(VelsatorTextures.key("leaf.dds")).putLong(packed.size()).putLong(dxt5.length)
                .putLong(dxt1.length).put((byte) 1);
        index = rows.array();
        data = ByteBuffer.allocate(dxt1.length + packed.size()).put(dxt1).put(packed.toByteArray()).array();
        Files.write(new File(folder, "textures-s3.idx").toPath(), index);
        Files.write(new File(folder, "textures-s3.dat").toPath(), data);
        // The report starts with the probe's key for this app, then a driver with formats=0 and
        // both etc2 and astc set to 1.
        Probe.write(new File(State.folder(app), Probe.REPORT),
                Probe.key(app) + "\nstock.status=ok\nstock.formats=0\nstock.etc2=1\nstock.astc=1\n");
        // The notification question was answered before.
        State.put(app, State.CHOICES, "asked.notifications", "1");
        View root = Start.open().getWindow().getDecorView();
        waitFor(root, "Textures to convert: 2 (0.4 KB).");
        return root;
    }

    private static void waitFor(View root, String text) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, draining the main looper each time. After about five
        // seconds the assertion fails and lists every text on screen.
        for (int i = 0; i < 500 && !Start.texts(root).contains(text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text + " in " + Start.texts(root), Start.texts(root).contains(text));
    }

    private static void click(View root, String tag) {
        // The looper is drained so the click's posted work has run before the caller checks the
        // page.
        root.findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the job, then lets the page's progress card see it end. */
    private static void finish() throws InterruptedException {
        while (!Work.current.finished) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void assertOriginals() throws Exception {
        assertArrayEquals(index, Files.readAllBytes(new File(folder, "textures-s3.idx").toPath()));
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "textures-s3.dat").toPath()));
    }

    @Test
    public void scanConvertAndUndoFromThePage() throws Exception {
        View root = open();
        assertTrue(Start.texts(root).contains("DXT is not supported"));
        assertTrue(Start.texts(root).contains("Convert to ETC2"));

        click(root, "Convert to ASTC");
        assertEquals("Converting textures", Work.current.title);
        assertEquals(Texts.TEXTURES, Work.current.section);
        finish();
        // Both textures count as done items: the raw DXT1 one and the gzip DXT5 one.
        assertEquals(2, Work.current.itemsDone);
        waitFor(root, "Converted to ASTC");
        assertTrue(Start.texts(root).contains("Quality of the converted textures: PC. It can be changed under Textures."));
        assertFalse(Start.texts(root).contains("Convert to ETC2"));

        // Deleting the converted textures brings the originals back byte for byte.
        click(root, "Delete the converted textures");
        // The scan line returning with the same count and size shows the restored files were
        // scanned again.
        waitFor(root, "Textures to convert: 2 (0.4 KB).");
        assertOriginals();
        assertFalse(new File(folder, ".velsator-dxt").exists());
    }

    @Test
    @Config(shadows = StopDuringFirstTexture.class)
    public void stoppedConversionLeavesTheOriginals() throws Exception {
        View root = open();
        // The shadow below cancels the job while the first texture is encoded, which is why the
        // job must end CANCELLED.
        click(root, "Convert to ETC2");
        finish();
        assertEquals(Failure.CANCELLED, Work.current.failure.code);
        assertTrue(Start.texts(root).contains("Stopped; nothing was changed."));
        assertOriginals();
        assertFalse(new File(folder, ".velsator-dxt").exists());
        assertFalse(new File(folder, ".velsator-astc-work").exists());
    }

    /** The player stops the conversion while its first texture is being encoded. */
    @Implements(VelsatorTextures.class)
    public static class StopDuringFirstTexture {
        @Implementation
        protected static byte[] encodeTarget(byte[] dds, int threads, int alphaMode) {
            // The cancel lands while the first texture is in progress, yet the encode still
            // returns its result normally, so the stop has to be noticed by the job itself.
            Work.current.cancel();
            return ShadowVelsatorTextures.encodeTarget(dds, threads, alphaMode);
        }
    }
}
