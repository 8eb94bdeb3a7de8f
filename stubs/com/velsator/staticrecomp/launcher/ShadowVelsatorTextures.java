package com.velsator.staticrecomp.launcher;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for libvelsator_texconv, the texture encoder behind VelsatorTextures' natives, as a
 * Robolectric shadow. encodeTarget re-encodes a DXT1/DXT3/DXT5 texture (144-byte header, mips
 * smallest first) into ASTC 6x6, ETC2 RGB or ETC2 RGBA with the same header and mip chain: each
 * output block is one colour, that of the DXT block under its first pixel (the mean of the
 * block's two end colours and its alpha). mipSkip trims the largest mip for the Switch quality
 * while a smaller one is left.
 */
@Implements(VelsatorTextures.class)
public class ShadowVelsatorTextures {
    private static final int HEADER = 144;
    private static final int DXT1 = 0x31545844, DXT3 = 0x33545844;
    /** Output FourCCs by alpha mode: 0 ASTC 6x6, 1 ETC2 RGB, 2 ETC2 RGBA. */
    private static final int[] FORMATS = {0x36545341, 0x32435445, 0x41435445};

    @Implementation
    protected static byte[] encodeTarget(byte[] dds, int threads, int alphaMode) {
        ByteBuffer in = ByteBuffer.wrap(dds).order(ByteOrder.LITTLE_ENDIAN);
        int format = in.getInt(8), count = in.getInt(12);
        int faces = in.getInt(4) == -1 ? 6 : 1;
        int sourceBlock = format == DXT1 ? 8 : 16;
        int side = alphaMode == 0 ? 6 : 4, blockBytes = alphaMode == 1 ? 8 : 16;
        int size = HEADER;
        for (int mip = 0; mip < count; mip++)
            size += faces * blocks(width(in, mip), side) * blocks(height(in, mip), side) * blockBytes;
        ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(in.getInt(0)).putInt(in.getInt(4)).putInt(FORMATS[alphaMode]).putInt(count);
        for (int mip = 0; mip < count; mip++)
            out.putShort((short) width(in, mip)).putShort((short) height(in, mip))
                    .putInt(blocks(width(in, mip), side) * blocks(height(in, mip), side) * blockBytes);
        out.position(HEADER);
        int source = HEADER;
        for (int mip = 0; mip < count; mip++) {
            int width = width(in, mip), height = height(in, mip);
            for (int face = 0; face < faces; face++, source += in.getInt(20 + 8 * mip)) {
                for (int y = 0; y < blocks(height, side); y++)
                    for (int x = 0; x < blocks(width, side); x++) {
                        int at = source + ((y * side / 4) * blocks(width, 4) + x * side / 4) * sourceBlock;
                        block(out, colour(dds, at, format), alphaMode);
                    }
            }
        }
        return out.array();
    }

    @Implementation
    protected static int mipSkip(int key, int width, int height, int count) {
        return count > 1 ? 1 : 0;
    }

    private static int width(ByteBuffer in, int mip) {
        return in.getShort(16 + 8 * mip) & 0xffff;
    }

    private static int height(ByteBuffer in, int mip) {
        return in.getShort(18 + 8 * mip) & 0xffff;
    }

    private static int blocks(int pixels, int side) {
        return (pixels + side - 1) / side;
    }

    /** RGBA of a DXT block: the mean of its two RGB565 end colours, and its mean alpha. */
    private static int[] colour(byte[] data, int at, int format) {
        int colours = format == DXT1 ? at : at + 8;
        int c0 = data[colours] & 255 | (data[colours + 1] & 255) << 8;
        int c1 = data[colours + 2] & 255 | (data[colours + 3] & 255) << 8;
        int alpha = 255;
        if (format == DXT3) {
            int sum = 0;
            for (int i = 0; i < 8; i++) sum += (data[at + i] & 15) + (data[at + i] >> 4 & 15);
            alpha = sum * 17 / 16;
        } else if (format != DXT1) {
            alpha = ((data[at] & 255) + (data[at + 1] & 255)) / 2;
        }
        return new int[] {
            ((c0 >> 11) + (c1 >> 11)) * 255 / 62,
            ((c0 >> 5 & 63) + (c1 >> 5 & 63)) * 255 / 126,
            ((c0 & 31) + (c1 & 31)) * 255 / 62,
            alpha};
    }

    /** One block of a single colour: an ASTC void-extent block, or an ETC2 differential block
     *  after an EAC alpha block whose modifier is 0 for every pixel. */
    private static void block(ByteBuffer out, int[] rgba, int alphaMode) {
        if (alphaMode == 0) {
            out.putLong(0xfffffffffffffdfcL);
            for (int channel : rgba) out.putShort((short) (channel * 257));
            return;
        }
        out.order(ByteOrder.BIG_ENDIAN);
        if (alphaMode == 2) {
            long indices = 0;
            for (int pixel = 0; pixel < 16; pixel++) indices = indices << 3 | 4;
            out.putLong((long) rgba[3] << 56 | 0x1dL << 48 | indices);
        }
        out.put((byte) (rgba[0] >> 3 << 3)).put((byte) (rgba[1] >> 3 << 3)).put((byte) (rgba[2] >> 3 << 3))
                .put((byte) 2).putInt(0);
        out.order(ByteOrder.LITTLE_ENDIAN);
    }
}
