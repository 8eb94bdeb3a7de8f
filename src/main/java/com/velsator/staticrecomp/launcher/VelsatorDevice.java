/*
 * Turns probe results, a flat map of "<driverKey>.<name>" strings, into launcher decisions for a
 * renderer mode: whether it can run, why not, which texture formats it has and which workaround
 * rows to show. judge decides availability. It passes a status on to profileProblem only when the
 * status is available and the probe sample reads ok or missing, and for native modes it then
 * checks NATIVE_REQUIRES. Reasons are keys that text resolves through a translation table, loaded
 * once and shared under the class lock. Install kind, device name and memory figures are also
 * produced here for display.
 */
package com.velsator.staticrecomp.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class VelsatorDevice {
    /**
     * Feature names that must each read "1" under the mode's driver key for a native mode to pass
     * judge, unless the stock driver reports nativeCompat; every one lacking is listed in the
     * reason text.
     */
    static final String[] NATIVE_REQUIRES = {
            "androidSurface", "swapchain", "graphicsQueue", "dynamicRendering",
            "synchronization2", "vulkanMemoryModel", "shaderDrawParameters"
    };
    /**
     * Mounts the first part of the first distribution and reports "folder" when the mount result
     * is empty, "zip" otherwise.
     */
    static String installKind(Context context) {
        Spec.Distribution distribution = Spec.get(context).distributions.get(0);
        return Install.mount(context, distribution, distribution.parts.get(0)).isEmpty()
                ? "folder"
                : "zip";
    }
    /**
     * Parsed compatibility table, keyed by language tag and then by text key; text fills it once
     * and reuses it, and the class lock guards it because text is static synchronized.
     */
    private static JSONObject translations;

    // Compatibility texts come from one asset table per language, with English as fallback.
    static synchronized String text(Context context, String key, Object... arguments) {
        try {
            // Parsed on first use only; if reading or parsing throws, this stays null and the next
            // call tries again.
            if (translations == null) translations = new JSONObject(Spec.asset(context, "launcher/compatibility.json"));
            JSONObject selected = translations.optJSONObject(language(context));
            // An unknown language falls back to the whole English table.
            JSONObject table = selected == null ? translations.getJSONObject("en") : selected;
            // A key absent from the selected table falls back to the English entry, then to the
            // empty string.
            String source = table.optString(key, translations.getJSONObject("en").optString(key, ""));
            // Returning the key itself keeps the UI showing something instead of failing; the miss
            // is only logged.
            if (source.isEmpty()) {
                Log.e("VelsatorLauncher", "compatibility text missing: " + key);
                return key;
            }
            // The entry is a format string whose placeholders take the arguments, e.g. judge
            // passes the comma-joined missing features to the "features" entry.
            return String.format(Locale.getDefault(), source, arguments);
        } catch (IOException | JSONException failure) {
            // A missing or malformed asset is treated as a fatal setup error, unlike a single
            // missing key.
            throw new IllegalStateException("Missing compatibility translations", failure);
        }
    }

    /**
     * Maps the saved language choice, or the system locale when none is saved, onto table names:
     * any pt tag becomes pt-BR, any zh tag zh-CN, uk and be become ru, and anything else is cut to
     * its base subtag, e.g. "de_AT" gives "de".
     */
    static String language(Context context) {
        String tag = State.get(context, "choices", "language", "");
        if (tag.isEmpty()) tag = Locale.getDefault().toLanguageTag();
        if (tag.startsWith("pt")) return "pt-BR";
        if (tag.startsWith("zh")) return "zh-CN";
        String base = tag.split("[-_]")[0];
        return base.equals("uk") || base.equals("be") ? "ru" : base;
    }

    // Russian text is inline; other languages go through Texts with the English phrase as key.
    static String tr(Context context, String en, String ru) {
        // Russian is chosen by Texts.language, not by language above.
        return "ru".equals(Texts.language(context)) ? ru : Texts.translated(context, en);
    }

    /**
     * One launcher row: key names the saved option, toggle says whether the user may switch it,
     * and on is its current state.
     */
    static final class Workaround {
        final String key;
        final String title;
        final String hint;
        final boolean toggle;
        final boolean on;
        Workaround(String key, String title, String hint, boolean toggle, boolean on) {
            this.key = key;
            this.title = title;
            this.hint = hint;
            this.toggle = toggle;
            this.on = on;
        }
    }

    // Device-specific renderer workarounds for the given Vulkan mode, as launcher rows.
    static List<Workaround> workarounds(Context c, Spec.Mode mode, Map<String, String> probes) {
        List<Workaround> rows = new ArrayList<>();
        // Only Vulkan modes with probe data get rows; otherwise the list is empty, never null.
        if (mode == null || probes == null || !mode.vulkanKind()) return rows;
        String key = mode.driverKey();
        int vendor = Probe.vendor(probes, key);
        boolean nativeMode = nativeMode(mode);
        // Shown only for the stock driver on the QUALCOMM vendor id with this exact driver id and
        // version string.
        if (nativeMode && "stock".equals(key) && vendor == QUALCOMM
                && "8".equals(probes.get("stock.driverId"))
                && "802fa029".equals(probes.get("stock.driverVersion"))) {
            // Each toggle row defaults to on; only a saved "0" turns it off.
            rows.add(new Workaround("fix_qualcomm_shader_interface",
                    tr(c, "Qualcomm shader interface fix", "Исправление интерфейсов шейдеров Qualcomm"),
                    tr(c, "Matches vector widths between shader stages to prevent GPU hangs on this driver version.",
                            "Согласует число компонентов векторов между стадиями шейдеров, чтобы GPU не зависал на этой версии драйвера."),
                    true, !"0".equals(State.get(c, "choices", "option.fix_qualcomm_shader_interface", "1"))));
        }
        if (nativeMode && vendor == ARM)
            rows.add(new Workaround("fix_mali_dynamic_state",
                    tr(c, "Mali: set dynamic state again in every pass", "Mali: повторно задавать динамическое состояние в каждом проходе"),
                    tr(c, "The Mali-G615 driver lost cull mode and depth state between render passes: buildings and terrain flickered. Costs a few commands per pass.",
                            "Драйвер Mali-G615 терял режим отсечения и состояние глубины между проходами: мерцали здания и рельеф. Стоит нескольких команд на проход."),
                    true, !"0".equals(State.get(c, "choices", "option.fix_mali_dynamic_state", "1"))));
        if (nativeMode && vendor == IMAGINATION)
            rows.add(new Workaround("fix_powervr_compiler",
                    tr(c, "PowerVR: compile shaders one at a time", "PowerVR: компилировать шейдеры по одному"),
                    tr(c, "The PowerVR shader compiler crashed when several threads used it at once. Loading takes slightly longer.",
                            "Компилятор шейдеров PowerVR падал при одновременной работе из нескольких потоков. Загрузка идёт немного дольше."),
                    true, !"0".equals(State.get(c, "choices", "option.fix_powervr_compiler", "1"))));
        // An information row rather than a choice: toggle is false and it is always on whenever
        // the probe lacks nullDescriptor.
        if (nativeMode && !yes(probes, key, "nullDescriptor"))
            rows.add(new Workaround("null_descriptor",
                    tr(c, "Stand-in textures for empty shader slots", "Заглушки для пустых слотов шейдеров"),
                    tr(c, "This driver has no null descriptors (VK_EXT_robustness2): the renderer binds small empty resources instead. Always on here.",
                            "У этого драйвера нет пустых дескрипторов (VK_EXT_robustness2): рендерер подставляет маленькие пустые ресурсы. Здесь включено всегда."),
                    false, true));
        // These two rows depend on the driver key alone, so they also appear in non-native modes.
        if ("turnip".equals(key))
            rows.add(new Workaround("turnip_tessellation",
                    tr(c, "Turnip: hardware tessellation off", "Turnip: аппаратная тесселяция выключена"),
                    tr(c, "Tessellated snow hung the GPU on Adreno with Turnip during development. Always on with Turnip.",
                            "Тесселяция снега приводила к зависанию GPU на Adreno с Turnip. С Turnip включено всегда."),
                    false, true));
        if ("panvk".equals(key))
            rows.add(new Workaround("mesa_gralloc_linear",
                    tr(c, "PanVK: linear window buffers", "PanVK: линейные буферы окна"),
                    tr(c, "Asks Mesa for linear window buffers (MESA_GRALLOC_LINEAR). Fixes a corrupted picture on the CUBOT KingKong X Pro, where it is on by default.",
                            "Запрашивает у Mesa линейные буферы окна (MESA_GRALLOC_LINEAR). Исправляет испорченную картинку на CUBOT KingKong X Pro, где включено по умолчанию."),
                    true, mesaGrallocLinear(c, Build.DEVICE)));
        return rows;
    }

    /**
     * A saved choice wins; with none, the default is "1" only for the single device string
     * compared here, so the row starts on there and off elsewhere.
     */
    static boolean mesaGrallocLinear(Context c, String device) {
        return "1".equals(State.get(c, "choices", "option.mesa_gralloc_linear",
                "KINGKONG_X_PRO".equals(device) ? "1" : "0"));
    }

    /**
     * Builds a display name: a maker of "unknown" is dropped, and the maker is left out when the
     * model already starts with it, ignoring case. For example, maker "Acme" with model "ACME X1"
     * gives "ACME X1", and with model "X1" gives "Acme X1". With neither value the result is
     * "unknown".
     */
    static String deviceName() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        if (maker.equalsIgnoreCase("unknown")) maker = "";
        if (model.isEmpty()) return maker.isEmpty() ? "unknown" : maker;
        if (maker.isEmpty() || model.toLowerCase(java.util.Locale.ROOT)
                .startsWith(maker.toLowerCase(java.util.Locale.ROOT))) return model;
        return maker + " " + model;
    }

    static String memory(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return "unknown";
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        // Adding half a MiB (1 << 19) before shifting right by 20 rounds bytes to the nearest MiB,
        // e.g. 1,572,864 bytes (1.5 MiB) gives 2.
        long free = (info.availMem + (1L << 19)) >> 20;
        long total = (info.totalMem + (1L << 19)) >> 20;
        return free + " MiB free / " + total + " MiB";
    }

    // Up to 7.5 GiB of total memory counts as low.
    static boolean lowMemory(long totalBytes) {
        // Zero or negative totals are never counted as low.
        return totalBytes > 0 && totalBytes <= 7680L * 1024L * 1024L;
    }

    // Vulkan vendor ids reported by the probe.
    static final int ARM = 0x13B5;
    static final int IMAGINATION = 0x1010;
    static final int QUALCOMM = 0x5143;
    /**
     * Same key string that mesaGrallocLinear reads as a literal.
     */
    static final String MESA_GRALLOC_LINEAR_OPTION = "option.mesa_gralloc_linear";

    /**
     * A mode counts as native exactly when it carries a version probe; workarounds, profileProblem
     * and judge all branch on this.
     */
    static boolean nativeMode(Spec.Mode mode) {
        return mode.versionProbe();
    }

    static boolean astc(Map<String, String> data, Spec.Mode mode) {
        // True only when the probe value under the mode's driver key is exactly "1".
        return data != null && mode != null && yes(data, mode.driverKey(), "astc");
    }

    static boolean etc2(Map<String, String> data, Spec.Mode mode) {
        return data != null && mode != null && yes(data, mode.driverKey(), "etc2");
    }

    // Uses the probed Vulkan format mask when present, otherwise the ".bc" probe flags.
    static boolean dxt(Map<String, String> data, Spec.Mode mode) {
        if (data == null || mode == null) return false;
        Boolean supported = TextureFormats.supports(TextureFormats.vulkan(data, mode.driverKey()), TextureFormats.DXT);
        // The mask's answer wins when TextureFormats can decide; otherwise the ".bc" entry must
        // equal "111" exactly.
        return supported != null ? supported : "111".equals(data.get(mode.driverKey() + ".bc"));
    }

    // Removes from the missing set the features that Mali and PowerVR are allowed to lack.
    static void forgive(Set<String> missing, Map<String, String> data, String key) {
        int vendor = Probe.vendor(data, key);
        // The vendor is read under the given driver key, so what is forgiven depends on which
        // driver was probed; the set is changed in place.
        if (vendor == ARM || vendor == IMAGINATION) {
            for (String name : new String[] {"fillModeNonSolid", "shaderClipDistance", "shaderCullDistance", "multiViewport"})
                missing.remove(name);
        }
        // For ARM, the robustness names are dropped only when robustBufferAccess2 is absent but
        // partiallyBound is present.
        if (vendor == ARM && !yes(data, key, "robustBufferAccess2") && yes(data, key, "partiallyBound")) {
            for (String name : new String[] {"robustness2", "robustBufferAccess2", "nullDescriptor"})
                missing.remove(name);
        }
    }

    // Null (ready), or the i18n key of the reason a vulkan profile cannot run.
    // The reasons depend on which driver the mode carries: turnip is only valid
    // on Qualcomm Adreno (driverID 18), panvk is Mali driverID 20.
    static String profileProblem(Map<String, String> data, Spec.Mode mode) {
        String key = mode.driverKey();
        // A CPU-typed device is rejected before any driver check.
        if ("4".equals(data.get(key + ".gpuType"))) return "software"; // CPU device type
        int vendor = Probe.vendor(data, key);
        String driver = data.get(key + ".driverId");
        if ("turnip".equals(key)) {
            // An absent driverId skips this check, so an incomplete probe is not rejected here; a
            // present id must be 18 together with the QUALCOMM vendor.
            if (driver != null && (!"18".equals(driver)
                    || vendor != QUALCOMM)) return "driver_turnip";
        } else if ("panvk".equals(key)) {
            // Unlike turnip, a missing driverId fails here. Any other key in a non-native mode
            // needs ARM with id 9 or IMAGINATION with id 7, else the reason is "driver".
            if (vendor != ARM || !"20".equals(driver)) return "driver_panvk";
        } else if (!nativeMode(mode) && (vendor != ARM || !"9".equals(driver))
                && (vendor != IMAGINATION || !"7".equals(driver))) return "driver";
        // The checks run in a fixed order, and only the first failure is reported.
        if (!yes(data, key, "bgra")) return "bgra";
        // Non-native ARM needs at least one of robustBufferAccess2 or partiallyBound.
        if (!nativeMode(mode) && vendor == ARM
                && !yes(data, key, "robustBufferAccess2")
                && !yes(data, key, "partiallyBound")) return "descriptors";
        Long formats = TextureFormats.vulkan(data, key);
        // Fails only when a mask exists, rules out DXT, and neither astc nor etc2 is flagged;
        // without a mask this check is skipped.
        if (formats != null && Boolean.FALSE.equals(TextureFormats.supports(formats, TextureFormats.DXT))
                && !yes(data, key, "astc") && !yes(data, key, "etc2")) return "no_texture_format";
        return null;
    }

    static boolean yes(Map<String, String> data, String key, String name) {
        // Probe values are strings and only exactly "1" counts, so an absent key, "0" or "true"
        // all read as false.
        return "1".equals(data.get(key + "." + name));
    }

    // Downgrades an available status when the probed profile or native feature set cannot run the game.
    static Renderers.Status judge(Context context, Spec.Mode mode, Map<String, String> data, Renderers.Status status) {
        // An unavailable status passes through unchanged, so judge can only downgrade.
        if (!status.available) return status;
        String key = mode.driverKey();
        String sample = data.getOrDefault(key + ".status", "");
        // Any other sample, including an absent one (read as empty), leaves the status as given.
        if (!sample.equals("ok") && !sample.equals("missing")) return status;
        String problem = profileProblem(data, mode);
        if (problem != null) return new Renderers.Status(mode, false, false, text(context, problem));
        if (nativeMode(mode)) {
            Set<String> missing = new LinkedHashSet<>();
            // A stock driver reporting nativeCompat skips the per-feature list entirely.
            boolean nativeCompat = "stock".equals(key) && yes(data, key, "nativeCompat");
            if (!nativeCompat) {
                for (String name : NATIVE_REQUIRES)
                    if (!yes(data, key, name)) missing.add(name);
            }
            // Stock without nativeCompat also needs an API version of at least 1.3; a missing api
            // entry is passed on as an empty string.
            if ("stock".equals(key) && !nativeCompat
                    && Renderers.apiVersion(data.getOrDefault(key + ".api", ""))
                    < Renderers.apiVersion("1.3")) missing.add("nativeCompat");
            if (!missing.isEmpty()) {
                // The LinkedHashSet keeps names in NATIVE_REQUIRES order with nativeCompat last,
                // e.g. "swapchain, nativeCompat".
                return new Renderers.Status(mode, false, false,
                        text(context, "features", String.join(", ", missing)));
            }
        }
        return status;
    }
}
