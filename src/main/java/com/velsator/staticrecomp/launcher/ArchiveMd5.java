/*
 * Finds the expected MD5 in an archive's filename and checks file content against it. expected
 * prefers a 32-hex-digit token after an "md5" marker and otherwise takes the first standalone one.
 * matches hashes the file in 256 KiB positional reads, reporting progress after each, and then
 * compares the digest with that token. The expected string passed to matches must hold at least 32
 * hex digits, as expected returns.
 */
package com.velsator.staticrecomp.launcher;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Streams a file through MD5 and finds the hash token embedded in its filename.
 */
final class ArchiveMd5 {
  interface Progress { void update(long done, long total); }

  /**
   * The lookahead rejects a token followed by another letter or digit. Together with the
   * lookbehinds, a hex run longer than 32 characters never matches.
   */
  private static final String TOKEN = "([0-9a-f]{32})(?![a-z0-9])";
  private static final Pattern TAGGED = Pattern.compile(
      "(?<![a-z0-9])md5[ ._=-]*" + TOKEN, Pattern.CASE_INSENSITIVE);
  private static final Pattern BARE = Pattern.compile(
      "(?<![a-z0-9])" + TOKEN, Pattern.CASE_INSENSITIVE);

  static String expected(String name) {
    if (name == null) return null;
    Matcher tagged = TAGGED.matcher(name);
    if (tagged.find()) return tagged.group(1);
    // Without an md5 marker, take the first standalone 32-digit hex token.
    Matcher bare = BARE.matcher(name);
    return bare.find() ? bare.group(1) : null;
  }

  static boolean matches(FileChannel archive, String expected, Progress progress)
      throws IOException {
    MessageDigest digest;
    try { digest = MessageDigest.getInstance("MD5"); }
    catch (NoSuchAlgorithmException missing) { throw new IOException(missing); }
    ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
    long length = archive.size();
    long position = 0;
    progress.update(0, length);
    while (position < length) {
      // Interruption is checked once per chunk, so a cancelled worker stops within one 256 KiB
      // read.
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
      buffer.clear();
      // The limit keeps the last read inside the size measured at the start.
      buffer.limit((int) Math.min(buffer.capacity(), length - position));
      int read = archive.read(buffer, position);
      // A read returning nothing before the measured length is reached means the file shrank.
      if (read <= 0) throw new EOFException();
      digest.update(buffer.array(), 0, read);
      position += read;
      progress.update(position, length);
    }
    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    // A size change during hashing fails the check instead of trusting a partial digest.
    if (archive.size() != length) throw new EOFException();
    byte[] actual = digest.digest();
    // Each digest byte is compared with one two-digit hex pair from the expected string; parseInt
    // accepts either case.
    for (int i = 0; i < actual.length; i++)
      if ((actual[i] & 0xff) != Integer.parseInt(expected.substring(i * 2, i * 2 + 2), 16))
        return false;
    return true;
  }
}
