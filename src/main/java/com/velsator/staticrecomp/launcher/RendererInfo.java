package com.velsator.staticrecomp.launcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Presentation helpers for renderer titles and texture format support.
final class RendererInfo {

    static boolean allSupported(Long caps, List<String> formats) {
        // A null answer counts as not all supported.
        return Boolean.TRUE.equals(TextureFormats.supports(caps, formats));
    }

    // One line for the supported formats and one for the missing ones; without capabilities the
    // whole list goes on a single line.
    static String textures(Context context, Long caps, List<String> formats) {
        String heading = Texts.t(context, Texts.TEXTURES) + " · ";
        if (formats.isEmpty()) {
            return heading + Texts.t(context, Texts.TEX_UNKNOWN_SOURCE);
        }
        if (caps == null) {
            return heading + Texts.fmt(context, Texts.TEX_UNCHECKED, String.join(", ", formats));
        }
        List<String> missing = TextureFormats.missing(caps, formats);
        List<String> present = new ArrayList<>(formats);
        // removeAll drops every occurrence of a missing format.
        present.removeAll(missing);
        String ok = present.isEmpty() ? "" : Texts.fmt(context, Texts.TEX_SUPPORTED, String.join(", ", present));
        String gone = missing.isEmpty() ? "" : Texts.fmt(context, Texts.TEX_MISSING, String.join(", ", missing));
        // The line break is added only when both parts have text.
        return heading + ok + (ok.isEmpty() || gone.isEmpty() ? "" : "\n") + gone;
    }

    static String textures(Context context, Long caps, List<String> formats, List<String> textureFormats) {
        // When every format of the second list is supported a single note replaces the listing.
        if (allSupported(caps, textureFormats)) {
            return Texts.t(context, Texts.TEXTURES)
                    + " · " + Texts.t(context, Texts.TEX_ALL_SUPPORTED);
        }
        return textures(context, caps, formats);
    }

    // The renderer's display title. Vulkan titles carry the API version from the probe report
    // when it answered, else the version packaged with the mode.
    static String title(String kind, String label, String vulkanLabel, int glesVersion, int vulkanVersion,
                        Map<String, String> probe) {
        if ("gles".equals(kind)) {
            // The major version sits in the high 16 bits and the minor in the low ones, so 0x30002
            // gives "OpenGL ES 3.2".
            return glesVersion > 0 ? "OpenGL ES " + (glesVersion >>> 16) + "." + (glesVersion & 0xffff) : "OpenGL ES";
        }
        boolean turnip = "turnip".equals(kind);
        boolean panvk = "panvk".equals(kind);
        if (!turnip && !panvk && !"vulkan".equals(kind)) {
            return label;
        }
        String seat = turnip || panvk ? kind : "stock";
        String status = probe == null ? null : probe.get(seat + ".status");
        String api = "";
        // The probe's version is used only when the seat answered and did not report the driver as
        // another one, because then the version would belong to a different driver.
        if ("ok".equals(status) || "missing".equals(status)) {
            String missing = probe.getOrDefault(seat + ".missing", "");
            if (!missing.contains("notTurnip") && !missing.contains("notPanvk")) {
                api = probe.getOrDefault(seat + ".api", "");
            }
        }
        // Text that Renderers.apiVersion reads as 0 is dropped. Only the stock seat falls back to
        // the packaged version.
        String version = Renderers.apiVersion(api) != 0 ? api : "";
        if (version.isEmpty() && !turnip && !panvk && vulkanVersion != 0) {
            version = Gpu.version(vulkanVersion);
        }
        String title = turnip ? "Vulkan (Turnip)" : panvk ? "Vulkan (PanVK)" : vulkanLabel;
        if (label.contains("DXVK")) {
            title = title + " · DXVK";
        }
        // The version goes after each "Vulkan", so "Vulkan (Turnip)" with "1.3.2" becomes "Vulkan
        // 1.3.2 (Turnip)".
        return version.isEmpty() ? title : title.replace("Vulkan", "Vulkan " + version);
    }
}
