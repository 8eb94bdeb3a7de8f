package com.velsator.staticrecomp;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.tukaani.xz.XZInputStream;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for libvelsator_xz (NativeLibrary.nativeUnpack): unpacks the packed runtime asset, its
 * blocks one XZ stream each back to back, with org.tukaani:xz. Every block but the last must give
 * blockSize bytes. Returns the bytes written, or -1 when the asset cannot be read or unpacked.
 */
@Implements(NativeLibrary.class)
public class ShadowNativeLibrary {
    @Implementation
    protected static long nativeUnpack(AssetManager assets, String assetName, String output,
            long expectedSize, int blockSize, int[] compressedSizes) {
        long written = 0;
        try (InputStream packed = assets.open(assetName);
             OutputStream out = new FileOutputStream(output)) {
            for (int i = 0; i < compressedSizes.length; i++) {
                byte[] block = packed.readNBytes(compressedSizes[i]);
                if (block.length != compressedSizes[i]) return -1;
                long size;
                try (InputStream xz = new XZInputStream(new ByteArrayInputStream(block))) {
                    size = xz.transferTo(out);
                }
                long wanted = i < compressedSizes.length - 1 ? blockSize : expectedSize - written;
                if (size != wanted) return -1;
                written += size;
            }
        } catch (IOException failure) {
            return -1;
        }
        return written;
    }
}
