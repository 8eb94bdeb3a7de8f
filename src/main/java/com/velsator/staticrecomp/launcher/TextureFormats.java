package com.velsator.staticrecomp.launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The GL internal-format map and the texture-format index. */
final class TextureFormats {
    /** GL compressed internal formats, in the order of the first NAMES entries. */
    private static final int[] GL = {
        0x83f0, 0x8c4c, 0x83f1, 0x8c4d, 0x83f2, 0x8c4e, 0x83f3, 0x8c4f, 0x8dbb, 0x8dbc, 0x8dbd,
        0x8dbe, 0x8e8f, 0x8e8e, 0x8e8c, 0x8e8d, 0x9274, 0x9275, 0x9276, 0x9277, 0x9278, 0x9279,
        0x9270, 0x9271, 0x9272, 0x9273
    };

    /**
     * These are tags accepted by index(). DXT1, DXT3 and DXT5 map onto the BC1 RGBA, BC2 and BC3
     * bits.
     */
    static final List<String> DXT = Arrays.asList("DXT1", "DXT3", "DXT5"),
                              ETC2 = Arrays.asList("ETC2_RGB", "ETC2_RGBA"),
                              ASTC = Arrays.asList("ASTC_4x4");

    /**
     * Example: need [DXT1] and got [DXT1, ETC2_RGB] give "DXT1,ETC2_RGB", with needed formats
     * first and no duplicates. covers() reads the string back.
     */
    static String covered(List<String> need, List<String> got, boolean ok) {
        if (!ok || got == null || need == null) return "*"; // unknown
        List<String> all = new ArrayList<>(need);
        for (String f : got) if (!all.contains(f)) all.add(f);
        return String.join(",", all);
    }

    /** "*" means unknown (null); anything else is a comma-separated format-name list. */
    static List<String> covers(String stored) {
        if ("*".equals(stored)) return null;
        List<String> all = new ArrayList<>();
        // Blank entries are dropped, so an empty string gives an empty list.
        for (String f : stored.split(",")) if (!f.trim().isEmpty()) all.add(f.trim());
        return all;
    }

    /** The GL bits, then a (normal, sRGB) bit pair per ASTC footprint, as NAMES orders them. */
    static long gles(int[] extensions) {
        long mask = 0;
        for (int ext : extensions) {
            // Bits 0 to 25 follow GL, in step with the first 26 NAMES entries.
            for (int i = 0; i < GL.length; i++) if (GL[i] == ext) mask |= 1L << i;
            for (int i = 0; i < 14; i++) {
                // ASTC footprint i sets bit 26 + 2i, and its sRGB form 27 + 2i. For 5x5 (i = 2)
                // that is bits 30 and 31; the highest bit is 53, which fits in a long.
                if (ext == 0x93b0 + i) mask |= 1L << (GL.length + i * 2);
                if (ext == 0x93d0 + i) mask |= 1L << (GL.length + i * 2 + 1);
            }
        }
        return mask;
    }

    static int index(String tag) {
        // DXT2 and DXT4 share the DXT3 and DXT5 bits. Any unknown tag gives -1.
        switch (tag) {
            case "DXT1": return 2;
            case "DXT1_SRGB": return 3;
            case "DXT2": case "DXT3": return 4;
            case "DXT3_SRGB": return 5;
            case "DXT4": case "DXT5": return 6;
            case "DXT5_SRGB": return 7;
            default: return NAMES.indexOf(tag);
        }
    }

    /** Formats not in the feature mask, in the caller's order. */
    static List<String> missing(long features, List<String> files) {
        List<String> out = new ArrayList<>();
        for (String tag : files) {
            int bit = index(tag);
            // An unknown tag counts as missing.
            if (bit < 0 || (features & (1L << bit)) == 0) out.add(tag);
        }
        return out;
    }

    /** null = unknown (no GPU mask or no formats); otherwise whether every format is supported. */
    static Boolean supports(Long gpu, List<String> formats) {
        return gpu == null || formats.isEmpty() ? null : missing(gpu, formats).isEmpty();
    }

    /** The formats not yet covered; with no target family all of them, with unknown coverage
     *  none. */
    static List<String> uncovered(List<String> files, int targetFamily, List<String> coverage) {
        List<String> out = new ArrayList<>(files);
        if (targetFamily == 0) return out;
        // Unknown coverage (null) is taken as covering everything.
        if (coverage == null) out.clear();
        else out.removeAll(coverage);
        return out;
    }

    /** GPU format mask for {@code driver} from the probe, or null when it is unknown. */
    static Long vulkan(Map<String, String> probe, String driver) {
        if (probe == null) return null;
        String status = probe.get(driver + ".status");
        // only an "ok" or "missing" status carries a format mask
        if (!"ok".equals(status) && !"missing".equals(status)) return null;
        // turnip only: a probe flagged notTurnip did not run the real driver
        if ("turnip".equals(driver)
                && Arrays.asList(probe.getOrDefault(driver + ".missing", "").split(","))
                    .contains("notTurnip")) return null;
        // The mask is stored in hex. An absent or malformed mask gives null, the same as an
        // unknown status.
        try { return Long.parseLong(probe.getOrDefault(driver + ".formats", ""), 16); }
        catch (NumberFormatException failed) { return null; }
    }

    private static final List<String> NAMES = new ArrayList<>(Arrays.asList(
        "BC1_RGB", "BC1_RGB_SRGB", "BC1_RGBA", "BC1_RGBA_SRGB", "BC2", "BC2_SRGB", "BC3",
        "BC3_SRGB", "BC4", "BC4_SNORM", "BC5", "BC5_SNORM", "BC6H_UFLOAT", "BC6H_SFLOAT", "BC7",
        "BC7_SRGB", "ETC2_RGB", "ETC2_RGB_SRGB", "ETC2_RGB_A1", "ETC2_RGB_A1_SRGB", "ETC2_RGBA",
        "ETC2_RGBA_SRGB", "EAC_R11", "EAC_R11_SNORM", "EAC_RG11", "EAC_RG11_SNORM"));
    static {
        // Fourteen footprints, each a normal then an sRGB name, so ASTC_4x4 sits at index 26 in
        // step with the gles() bits.
        for (String foot : "4x4 5x4 5x5 6x5 6x6 8x5 8x6 8x8 10x5 10x6 10x8 10x10 12x10 12x12"
                .split(" ")) { NAMES.add("ASTC_" + foot); NAMES.add("ASTC_" + foot + "_SRGB"); }
    }
}
