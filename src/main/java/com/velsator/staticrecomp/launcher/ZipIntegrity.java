/*
 * Keeps a small receipt file next to an archive that stores an identity string for the checked
 * archive. stamp builds that string from a digest and the file's device, inode, size and change
 * times, matches compares a receipt with a fresh identity, and write stores one. Any change to the
 * file's metadata gives a different identity, so the receipt then stops matching.
 */
package com.velsator.staticrecomp.launcher;

import android.system.StructStat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

/** Receipts that record a checked ZIP's identity next to it. */
final class ZipIntegrity {
    private ZipIntegrity() {
    }

    static File receipt(File archive) {
        return new File(archive.getPath() + ".ok");
    }

    static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data)
            hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        return hex.toString();
    }

    static String stamp(String digest, StructStat stat) {
        return "2 " + digest + ' ' + stat.st_dev + ' ' + stat.st_ino + ' '
                + stat.st_size + ' ' + stat.st_mtime + ' ' + stat.st_ctime;
    }

    static boolean matches(File archive, String identity) {
        File receipt = receipt(archive);
        // The length checks reject oversized or differently sized receipts without reading them;
        // with US-ASCII one character is one byte.
        if (!receipt.isFile() || identity.length() > 256 || receipt.length() != identity.length())
            return false;
        try {
            String value = new String(Files.readAllBytes(receipt.toPath()), "US-ASCII");
            return identity.equals(value);
        } catch (IOException ignored) {
            return false;
        }
    }

    static void write(File archive, String identity) throws IOException {
        // The identity goes to a ".part" file and is synced to disk first, then renamed over the
        // receipt, so an interrupted write leaves no partial receipt.
        File receipt = receipt(archive), part = new File(receipt.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(identity.getBytes("US-ASCII"));
            out.getFD().sync();
        }
        if (receipt.exists() && !receipt.delete())
            throw new IOException("Cannot replace the ZIP integrity receipt");
        // If the rename fails, the temporary file is deleted before the error is reported.
        if (!part.renameTo(receipt)) {
            part.delete();
            throw new IOException("Cannot record the ZIP integrity receipt");
        }
    }
}
