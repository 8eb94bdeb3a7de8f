/*
 * Finds or builds a native shared library and returns its absolute path. `prepare` reads a small
 * index asset; if that asset is absent it returns the copy in the APK's native library directory.
 * Otherwise it validates the index and reuses a cached copy under the files directory when its
 * size, stored hash and full rehash all agree. If they don't, it unpacks the compressed asset
 * through `nativeUnpack` into a partial file, verifies it, and atomically moves the library and
 * then its hash file into place. The synchronized method and a file lock serialize this across
 * threads and processes.
 */
package com.velsator.staticrecomp;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.function.Consumer;

final class NativeLibrary {
  private static final String NAME = "libfrostpunk_runtime.so";

  private NativeLibrary() {}

  static synchronized String prepare(
      Context context, Consumer<String> status) throws IOException {
    final String indexText;
    try (InputStream input = context.getAssets().open("native/index.txt")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int count;
      while ((count = input.read(buffer)) != -1) {
        // The size is checked before each write, so an index longer than 4096 bytes is rejected.
        if (output.size() + count > 4096) {
          throw new IOException("Native runtime index too large");
        }
        output.write(buffer, 0, count);
      }
      indexText = new String(output.toByteArray(), StandardCharsets.US_ASCII);
    } catch (FileNotFoundException missing) {
      // No packed runtime in the assets: use the one installed with the APK.
      File installed = new File(
          context.getApplicationInfo().nativeLibraryDir, NAME);
      return installed.getAbsolutePath();
    }
    // The index must hold exactly five whitespace-separated fields: name, byte size, 64-char
    // lowercase hex SHA-256, block size, and comma-separated compressed block sizes.
    final String[] parts = indexText.trim().split("\\s+");
    final long expectedSize;
    final String expectedHash;
    final int blockSize;
    final int[] compressedSizes;
    try {
      if (parts.length != 5 || !NAME.equals(parts[0]) ||
          !parts[2].matches("[0-9a-f]{64}")) {
        throw new IllegalArgumentException();
      }
      expectedSize = Long.parseLong(parts[1]);
      expectedHash = parts[2];
      blockSize = Integer.parseInt(parts[3]);
      // A limit of -1 keeps trailing empty entries, so "10,20," yields an empty entry that
      // `parseInt` rejects.
      String[] sizeParts = parts[4].split(",", -1);
      // The block count must match the size rounded up. For example, 5000000 bytes with
      // 1048576-byte blocks gives (5000000+1048575)/1048576 = 5, so exactly five sizes are
      // required.
      if (expectedSize <= 0 || expectedSize > 1024L * 1024L * 1024L ||
          blockSize < 1024 * 1024 || blockSize > 128 * 1024 * 1024 ||
          sizeParts.length < 1 || sizeParts.length > 32 ||
          (expectedSize + blockSize - 1L) / blockSize != sizeParts.length) {
        throw new IllegalArgumentException();
      }
      compressedSizes = new int[sizeParts.length];
      for (int i = 0; i < compressedSizes.length; ++i) {
        compressedSizes[i] = Integer.parseInt(sizeParts[i]);
        if (compressedSizes[i] <= 0) throw new IllegalArgumentException();
      }
    } catch (IllegalArgumentException invalid) {
      throw new IOException("Invalid native runtime index", invalid);
    }
    File directory = new File(context.getFilesDir(), "native");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("Cannot create native runtime directory");
    }
    File runtime = new File(directory, NAME);
    File hashFile = new File(directory, NAME + ".sha256");
    File partial = new File(directory, NAME + ".part");
    File partialHash = new File(directory, NAME + ".sha256.part");
    // The lock on runtime.lock is held until return. Another process preparing the same directory
    // waits instead of racing on the .part files.
    try (RandomAccessFile lockFile =
        new RandomAccessFile(new File(directory, "runtime.lock"), "rw");
        FileLock lock = lockFile.getChannel().lock()) {
      // The hash file must be the hash plus one newline, 65 bytes, exactly as written below.
      boolean cached = runtime.isFile() && runtime.length() == expectedSize &&
          hashFile.isFile() && hashFile.length() == expectedHash.length() + 1 &&
          expectedHash.equals(new String(
              Files.readAllBytes(hashFile.toPath()),
              StandardCharsets.US_ASCII).trim());
      if (cached) {
        status.accept("Checking native runtime…");
        // Rehashing the whole file catches content that changed without changing its length.
        cached = expectedHash.equals(sha256(runtime));
      }
      if (cached) {
        if (!runtime.setReadOnly()) {
          throw new IOException("Cannot protect cached native runtime");
        }
        Log.i("VelsatorNative", "NATIVE_RUNTIME_CACHE_HIT sha256=" +
            expectedHash);
        return runtime.getAbsolutePath();
      }
      // An 8 MiB margin is required beyond the library size itself.
      if (directory.getUsableSpace() < expectedSize + 8L * 1024L * 1024L) {
        throw new IOException("Not enough free space to unpack native runtime (" +
            expectedSize + " bytes required)");
      }
      Files.deleteIfExists(partial.toPath());
      Files.deleteIfExists(partialHash.toPath());
      status.accept("Unpacking native runtime for this build…");
      long started = SystemClock.elapsedRealtime();
      // `nativeUnpack` resolves from a loaded native library, so this load has to come before the
      // call.
      System.loadLibrary("velsator_xz");
      try {
        long unpacked = nativeUnpack(
            context.getAssets(), "native/" + NAME + ".xz",
            partial.getAbsolutePath(), expectedSize, blockSize, compressedSizes);
        // The returned count, the file length on disk and the digest must all match the index
        // before the file is accepted.
        if (unpacked != expectedSize ||
            partial.length() != expectedSize ||
            !expectedHash.equals(sha256(partial))) {
          throw new IOException("Native runtime unpack/verification failed (" +
              unpacked + ")");
        }
        if (!partial.setReadOnly()) {
          throw new IOException("Cannot protect native runtime");
        }
        // The library is moved before its hash file exists. A crash between the two moves leaves
        // no matching hash file, so the next call unpacks again.
        Files.move(partial.toPath(), runtime.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING);
        try (FileOutputStream output = new FileOutputStream(partialHash)) {
          output.write((expectedHash + "\n").getBytes(StandardCharsets.US_ASCII));
          // Syncing before the move keeps a renamed hash file from holding unwritten data.
          output.getFD().sync();
        }
        Files.move(partialHash.toPath(), hashFile.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING);
      } catch (Throwable failure) {
        // Any failure, checked or not, removes both partial files before rethrowing.
        Files.deleteIfExists(partial.toPath());
        Files.deleteIfExists(partialHash.toPath());
        throw failure;
      }
      // After a successful run both partial files have already been moved, so these deletes
      // normally find nothing.
      Files.deleteIfExists(partial.toPath());
      Files.deleteIfExists(partialHash.toPath());
      Log.i("VelsatorNative", "NATIVE_RUNTIME_UNPACKED bytes=" +
          expectedSize + " ms=" +
          (SystemClock.elapsedRealtime() - started) + " sha256=" + expectedHash);
      return runtime.getAbsolutePath();
    }
  }

  /**
   * Streams the file in 256 KiB chunks and returns 64 lowercase hex characters, the same form the
   * index requires.
   */
  private static String sha256(File file) throws IOException {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream input = new FileInputStream(file)) {
        byte[] buffer = new byte[256 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
          digest.update(buffer, 0, count);
        }
      }
      StringBuilder value = new StringBuilder(64);
      for (byte item : digest.digest()) {
        // Masking with 0xff keeps negative bytes positive, so a byte of -1 prints as "ff".
        value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
      }
      return value.toString();
    } catch (NoSuchAlgorithmException ex) {
      throw new IOException("SHA-256 unavailable", ex);
    }
  }

  private static native long nativeUnpack(
      AssetManager assets, String assetName, String output,
      long expectedSize, int blockSize, int[] compressedSizes);
}
