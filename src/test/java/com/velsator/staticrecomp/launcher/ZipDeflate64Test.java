/*
 * Checks that a Deflate64 entry reads back intact through the launcher's Zip reader. The first
 * entry of a bundled archive is streamed through SHA-256, and its length and digest are compared
 * with known values.
 */
package com.velsator.staticrecomp.launcher;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;

import org.junit.Test;

public class ZipDeflate64Test {
    @Test
    public void deflate64EntryReadsBack() throws Exception {
        // Made with: 7z a -tzip -mm=Deflate64 deflate64.zip notes.txt
        File file = new File(getClass().getResource("/zip/deflate64.zip").toURI());
        try (Zip zip = new Zip(FileChannel.open(file.toPath(), StandardOpenOption.READ))) {
            Zip.Entry entry = zip.entries.get(0);
            assertEquals(Zip.DEFLATE64, entry.method);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            long size = 0;
            try (InputStream in = zip.open(entry)) {
                byte[] buffer = new byte[8192];
                // The loop ends when read returns 0 or -1. Each chunk is hashed before its length
                // is added to size.
                for (int read; (read = in.read(buffer)) > 0; size += read) sha.update(buffer, 0, read);
            }
            assertEquals(134361, size);
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte give the 64-character string compared below.
            for (byte b : sha.digest()) hex.append(String.format("%02x", b));
            assertEquals("598f0e3bf7ec710267ffaf2c573e54ce4ea59baf8fcaedd4c5c36298dbc4173d", hex.toString());
        }
    }
}
