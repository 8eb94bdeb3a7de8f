/*
 * Builds fake APKs whose assets hold a native-runtime index line and packed XZ data, then runs
 * NativeLibrary.prepare against them through a context whose getAssets returns that APK's
 * AssetManager. pack makes a well-formed index and data pair from real bytes, assets writes the
 * two ZIP entries, prepare wires up the context, and invalid expects the index to be refused. The
 * tests check which index lines are refused and that a failed unpack leaves only the lock file
 * behind in the native folder.
 */
package com.velsator.staticrecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
    /**
     * Sixty-four hex digits, the length the index's hash field takes.
     */
    private static final String HASH = "0".repeat(64);

    /** An APK-like file whose assets hold the runtime packed in blocks, with its index. */
    static File pack(byte[] library, int blockSize) throws Exception {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        List<String> sizes = new ArrayList<>();
        // Each block is its own XZ stream of at most blockSize bytes. A 2.5 MiB library in 1 MiB
        // blocks gives streams of 1, 1 and 0.5 MiB, and the index then lists their three
        // compressed sizes in that order.
        for (int start = 0; start < library.length; start += blockSize) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            try (XZOutputStream xz = new XZOutputStream(block, new LZMA2Options(0))) {
                xz.write(library, start, Math.min(blockSize, library.length - start));
            }
            sizes.add(Integer.toString(block.size()));
            block.writeTo(packed);
        }
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(library)) {
            // Masking with 0xff keeps each byte non-negative, so every byte prints as exactly two
            // lowercase hex digits.
            hash.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        // The index line holds the library name, the unpacked length, the SHA-256 of the whole
        // library, the block size, then the compressed block sizes separated by commas.
        return assets("libfrostpunk_runtime.so " + library.length + " " + hash + " " + blockSize + " "
                + String.join(",", sizes) + "\n", packed.toByteArray());
    }

    private static File assets(String index, byte[] packed) throws IOException {
        File zip = File.createTempFile("assets", ".apk");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/native/index.txt"));
            out.write(index.getBytes("US-ASCII"));
            out.putNextEntry(new ZipEntry("assets/native/libfrostpunk_runtime.so.xz"));
            out.write(packed);
        }
        return zip;
    }

    private static String prepare(String index, byte[] packed) throws Exception {
        AssetManager assets = new AssetManager();
        assets.addAssetPath(assets(index, packed).getPath());
        // Only getAssets is overridden, so NativeLibrary reads the test APK while everything else,
        // the files folder included, comes from the Robolectric application.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        // The status callback ignores every update.
        return NativeLibrary.prepare(context, status -> { });
    }

    private static void invalid(String index) throws Exception {
        try {
            // The packed data is a single byte. Only an IOException whose message concerns the
            // index passes, so the call must fail on the index itself.
            prepare(index, new byte[] {1});
            fail(index);
        } catch (IOException expected) {
            assertTrue(index, expected.getMessage().startsWith("Invalid native runtime index")
                    || expected.getMessage().equals("Native runtime index too large"));
        }
    }

    @Test
    public void indexChecks() throws Exception {
        int mib = 1 << 20;
        invalid("libother.so 10 " + HASH + " " + mib + " 5");
        invalid("libfrostpunk_runtime.so 10 " + HASH.toUpperCase(Locale.ROOT).replace('0', 'A')
                + " " + mib + " 5");
        invalid("libfrostpunk_runtime.so 10 " + HASH + " " + mib);
        invalid("libfrostpunk_runtime.so 0 " + HASH + " " + mib + " 5");
        // (1<<30)+1 bytes in 128 MiB blocks is eight full blocks plus one byte, which makes nine
        // blocks and matches the nine sizes given. That leaves only the total, more than one GiB,
        // to be refused.
        invalid("libfrostpunk_runtime.so " + ((1L << 30) + 1) + " " + HASH + " " + (128 * mib)
                + " 5,5,5,5,5,5,5,5,5");
        // Block sizes of 1 MiB minus one and 128 MiB plus one both lie outside the range that the
        // other lines use.
        invalid("libfrostpunk_runtime.so 10 " + HASH + " " + (mib - 1) + " 5");
        invalid("libfrostpunk_runtime.so 10 " + HASH + " " + (128 * mib + 1) + " 5");
        // The block count must match the size: 2 MiB + 1 is three blocks of 1 MiB.
        invalid("libfrostpunk_runtime.so " + (2 * mib + 1) + " " + HASH + " " + mib + " 5,5");
        invalid("libfrostpunk_runtime.so 10 " + HASH + " " + mib + " 5,");
        invalid("libfrostpunk_runtime.so 10 " + HASH + " " + mib + " 0");
        invalid("libfrostpunk_runtime.so 10 " + HASH + " " + mib + " x");
        // 4097 spaces; for this line the assertion also accepts the "too large" message.
        invalid(" ".repeat(4097));
    }

    @Test
    public void unpackedRuntimeMustMatchItsHashAndLeavesNothingBehind() throws Exception {
        byte[] library = "not quite the runtime".getBytes("US-ASCII");
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        try (XZOutputStream xz = new XZOutputStream(block, new LZMA2Options(0))) {
            xz.write(library);
        }
        try {
            // A 1 MiB block size covers the whole 21-byte library in one block, and the single
            // size given is that block's compressed length. The index is therefore well formed,
            // and the failure comes at unpack or verification; the message carries the length, 21.
            prepare("libfrostpunk_runtime.so " + library.length + " " + HASH + " 1048576 "
                    + block.size(), block.toByteArray());
            fail();
        } catch (IOException expected) {
            assertEquals("Native runtime unpack/verification failed (" + library.length + ")",
                    expected.getMessage());
        }
        File directory = new File(RuntimeEnvironment.getApplication().getFilesDir(), "native");
        // Anything the failed attempt wrote in files/native is expected to be gone except
        // runtime.lock.
        for (String name : directory.list()) assertEquals("runtime.lock", name);
    }
}
