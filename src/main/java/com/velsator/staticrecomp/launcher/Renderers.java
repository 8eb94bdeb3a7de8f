/*
 * Decides which renderer modes of a distribution can run on this device and which one to start.
 * The public evaluate builds a Status for each renderer id in the distribution that the spec
 * knows. It applies the port's veto first, then gates on GPU vendor and model, Android version,
 * option, native libraries, texture cache and GLES or Vulkan version. It ends with the probe
 * report through judge and versionCheck. effective, next and replacement pick from that list,
 * while choose, chosen and explicitChoice store and read the player's pick under key() in the
 * "choices" state, and failed finds a renderer whose launch never drew a frame.
 */
package com.velsator.staticrecomp.launcher;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/** Renderer availability and launch tracking. */
final class Renderers {
    private Renderers() {}

    /** Packs a dotted version into VkApplicationInfo.apiVersion bits; 0 when malformed. */
    static int apiVersion(String version) {
        // Splits on dots, so "1.3" and "1.3.0" both give major 1 and minor 3, with missing parts
        // read as 0.
        String[] parts = version.trim().split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
            // A major of 0 is rejected, which keeps 0 free to mean malformed; majors up to 0x7f
            // and minors up to 0x3ff fit the 7-bit and 10-bit fields.
            if (major <= 0 || major > 0x7f || minor < 0 || minor > 0x3ff || patch < 0) return 0;
            // Example: "1.3.250" gives 1<<22 | 3<<12 | 250 = 4206842; a patch above 0xfff is
            // capped rather than spilling into the minor bits.
            return major << 22 | minor << 12 | Math.min(patch, 0xfff);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static void choose(Context context, Spec.Distribution distribution, PortHooks hooks, String mode) {
        // The choice is saved before the hook is told, and a hook failure is only logged, so the
        // saved choice stands either way.
        State.put(context, "choices", key(distribution), mode);
        try {
            hooks.setRenderer(context, mode);
        } catch (RuntimeException e) {
            Log.w("Launcher", "hooks renderer: " + e);
        }
    }

    static String chosen(Context context, Spec spec, Spec.Distribution distribution, PortHooks hooks) {
        String chosen = explicitChoice(context, spec, distribution, hooks);
        // With no explicit choice, the spec's default mode is used even if it is unavailable;
        // effective decides what actually runs.
        return chosen != null ? chosen : spec.defaultMode;
    }

    /** Keeps {@code chosen} while it is available and verified (or unverified modes are
        allowed); otherwise {@code fallback} when it is available and verified, then the
        first available and verified mode. Last resort is {@code chosen}. */
    static String effective(String fallback, List<Status> statuses, String chosen, boolean allowUnverified) {
        // Only the chosen mode may pass while unverified, when allowUnverified is set; the
        // fallback and the scan below accept verified modes only.
        Status pick = status(statuses, chosen);
        boolean trusted = pick != null && pick.available
            && (pick.verified || allowUnverified);
        if (trusted) return chosen;
        pick = status(statuses, fallback);
        if (pick != null && pick.available && pick.verified) return fallback;
        for (Status status : statuses) {
            if (status.available && status.verified) return status.mode.id;
        }
        // The result can be an unavailable or unknown id when nothing is verified, so callers must
        // still check its status.
        return chosen;
    }

    /**
     * Gates run in a fixed order and the first failure returns an unavailable, unverified Status
     * with its reason. libraries holds file names, cache is the probe report or null, probe says
     * the probe library is present, formats are the required texture formats and original says the
     * distribution keeps original textures for this mode.
     */
    private static Status evaluate(Context context, Spec.Mode mode, Gpu gpu, Set<String> libraries,
                                   boolean listing, boolean strict, boolean probe, Map<String, String> cache,
                                   boolean running, List<String> formats, boolean original, Spec spec) {
        if ("turnip".equals(mode.kind)) {
            // Turnip needs a Qualcomm GPU, judged by the probe's vendor id when known.
            int vendor = cache == null ? 0 : Probe.vendor(cache, "stock");
            String device = gpu.renderer.isEmpty() && cache != null
                ? cache.getOrDefault("stock.device", "?") : gpu.renderer;
            // A reported vendor must be Qualcomm; with no vendor, only a probed GPU that is not
            // Qualcomm is rejected, so an unprobed GPU passes.
            if (vendor != 0 ? vendor != Probe.QUALCOMM
                    : gpu.probed && !gpu.qualcomm())
                return new Status(mode, false, false, Texts.fmt(context, Texts.R_QUALCOMM, device));
            // The Adreno range applies only without an external driver, with a minimum set and a
            // known model: for example a minimum of 600 rejects model 530.
            if (Probe.external(context, mode) == null && mode.adrenoMin > 0 && gpu.adreno > 0
                && (gpu.adreno < mode.adrenoMin || gpu.adreno > mode.adrenoMax))
                return new Status(mode, false, false, Texts.fmt(context, Texts.R_ADRENO, mode.adrenoMin,
                    mode.adrenoMax, device));
        } else if ("panvk".equals(mode.kind) && (gpu.probed || cache != null && Probe.vendor(cache, "stock") != 0) && !Probe.mali(context, cache)) {
            // Unlike the Turnip branch, the report's device name is not consulted here.
            String device = gpu.renderer.isEmpty() ? "?" : gpu.renderer;
            return new Status(mode, false, false, Texts.fmt(context, Texts.R_MALI, device));
        }
        if (Build.VERSION.SDK_INT < mode.minSdk) {
            // The Android version name is clearer than a bare API level.
            return new Status(mode, false, false, Texts.fmt(context, Texts.R_ANDROID,
                version(mode.minSdk), Build.VERSION.SDK_INT));
        }
        // An empty option name means the mode needs no option; otherwise that option's value must
        // be "1" or "true".
        Spec.Option requiredOption = mode.option.isEmpty() ? null : spec.option(mode.option);
        if (requiredOption != null && !on(Launch.option(context, requiredOption)))
            return new Status(mode, false, false, Texts.fmt(context, Texts.R_OPTION, Texts.of(context, requiredOption.title)));
        List<String> missing = new ArrayList<>();
        // Missing libraries keep the order of Probe.requiredLibraries and are reported together.
        for (String library : Probe.requiredLibraries(mode, Probe.external(context, mode))) if (!libraries.contains(library)) missing.add(library);
        if (!missing.isEmpty()) {
            return new Status(mode, false, false, Texts.fmt(context, Texts.R_LIBRARIES, String.join(", ", missing)));
        }
        // Texture-cache gate applied while listing.
        if (listing && (original || !mode.readsCache()) && (strict || !original && !"originals".equals(mode.textureCache)))
            return new Status(mode, false, false, Texts.t(context, Texts.R_CONVERTED));
        // GLES modes finish here as verified without the probe report; mode.gles uses the same
        // major<<16 | minor packing that glVersion reads.
        if ("gles".equals(mode.kind)) {
            if (mode.gles > 0 && gpu.gles < mode.gles)
                return new Status(mode, false, false, Texts.fmt(context, Texts.GL_REQUIRED, glVersion(mode.gles)));
            return new Status(mode, true, true, null);
        }
        // The packed versions are compared unsigned, and a system Vulkan version of 0 means no
        // Vulkan at all.
        if (!"turnip".equals(mode.kind) && !"panvk".equals(mode.kind) && (cache == null || !cache.containsKey("stock.api"))) {
            // Without a probed API version only the system's Vulkan version is known.
            if (gpu.vulkan == 0)
                return new Status(mode, false, false, Texts.t(context, Texts.R_NO_VULKAN));
            if (mode.vulkan != 0 && Integer.compareUnsigned(gpu.vulkan, mode.vulkan) < 0)
                return new Status(mode, false, false, Texts.fmt(context, Texts.R_VULKAN,
                    Gpu.version(gpu.vulkan), Gpu.version(mode.vulkan)));
        }
        boolean needsProof = mode.versionProbe();
        // A version-probed stock mode needs the API version reported by the probe.
        if (needsProof && "stock".equals(mode.driverKey())
                && (cache == null || !cache.containsKey("stock.api")))
            return new Status(mode, false, false, Texts.t(context, running ? Texts.R_CHECKING : Texts.R_UNCHECKED));
        // The probe verdict is used only when the probe library ships and a report was read.
        if (probe && cache != null) return VelsatorDevice.judge(context, mode, cache, judge(context, mode, cache, formats));
        // Without a verdict, modes other than PanVK stay offered but unverified, and the reason
        // says whether a probe is still running.
        return new Status(mode, !"panvk".equals(mode.kind), false,
            Texts.t(context, running ? Texts.R_CHECKING : Texts.R_UNCHECKED));
    }

    static List<Status> evaluate(Context context, Spec spec, Spec.Distribution distribution, Gpu gpu, boolean listing) {
        // Same as the six-argument form with strict off.
        return evaluate(context, spec, distribution, gpu, listing, false);
    }

    static List<Status> evaluate(Context context, Spec spec, Spec.Distribution distribution, Gpu gpu,
                                 boolean listing, boolean strict) {
        // The library set is built once and shared by every mode checked in this call.
        Set<String> libraries = libraries(context);
        // Only read the probe report when the spec needs it.
        Map<String, String> cache = Probe.needed(spec) ? Probe.report(context) : null;
        // A probe is only looked for when no report was read.
        boolean running = cache == null && Probe.running(context);
        boolean probe = libraries.contains(Probe.FILE);
        PortHooks hooks = PortHooks.of(context);
        List<Status> statuses = new ArrayList<>();
        // Statuses follow the distribution's renderer order; ids the spec does not know are
        // skipped, so indexes need not match distribution.renderers.
        for (String id : distribution.renderers) {
            Spec.Mode mode = spec.mode(id);
            if (mode == null) continue;
            // The port can veto a mode before the probe's verdict is considered.
            String driverKey = mode.driverKey();
            String deviceKey = mode.vulkanKind() ? driverKey + ".device" : "";
            // For Vulkan modes the device and driver names come from the report under the mode's
            // driver key, falling back to the GL renderer name and an empty driver.
            String device = cache == null || !mode.vulkanKind()
                ? gpu.renderer : cache.getOrDefault(deviceKey, gpu.renderer);
            String driver = mode.vulkanKind()
                ? (cache == null ? "" : cache.getOrDefault(driverKey + ".driver", ""))
                : gpu.glesDriver;
            String problem = hooks.rendererProblem(context, mode.id, device, driver);
            if (problem != null) { statuses.add(new Status(mode, false, false, problem)); continue; }
            // A distribution-wide texture format list overrides each mode's own original formats.
            statuses.add(evaluate(context, mode, gpu, libraries, listing, strict, probe, cache, running,
                distribution.textureFormats != null ? distribution.textureFormats : mode.originalFormats,
                distribution.originalTextureRenderers.contains(mode.id), spec));
        }
        return statuses;
    }

    /** The renderer explicitly picked, or null for automatic selection. */
    static String explicitChoice(Context context, Spec spec, Spec.Distribution distribution, PortHooks hooks) {
        // The port hook is asked first; a throwing hook is logged and treated as giving no choice.
        String mode = null;
        try {
            mode = hooks.renderer(context);
        } catch (RuntimeException e) {
            Log.w("Launcher", "hooks renderer: " + e);
        }
        // When the hook gives nothing the spec knows, the stored choice for this distribution is
        // used.
        if (mode == null || spec.mode(mode) == null) mode = State.get(context, "choices", key(distribution), "");
        // Returns the found mode's own id rather than the lookup string, or null when neither
        // source names a known mode.
        return spec.mode(mode) == null ? null : spec.mode(mode).id;
    }

    /** A launch that started but never reached its first frame: returns the renderer
        id it used, or null. */
    static String failed(Context context, Spec.Distribution distribution) {
        Properties state = State.read(context, State.launch(distribution.id));
        // A launch that reached its first frame never counts as failed, whatever the saved
        // properties say.
        return Launch.reachedFrame(context, distribution, state) ? null
             : failed(state, Launch.build(context));
    }

    /** Pure rule: a started, not-yet-reached launch of this build is the failed renderer id. */
    static String failed(Properties state, String build) {
        // Example: started=1, no reached, empty failed and build equal to the running build give
        // the stored renderer, or "" when none was recorded.
        if (!"1".equals(state.getProperty("started")) || "1".equals(state.getProperty("reached"))) return null;
        if (!state.getProperty("failed", "").isEmpty()) return null;
        // A launch recorded under another build is ignored, so a new build gets a fresh start.
        if (!build.equals(state.getProperty("build"))) return null;
        return state.getProperty("renderer", "");
    }

    /** Judges a mode from the probe report against its own original texture formats. */
    static Status judge(Context context, Spec.Mode mode, Map<String, String> cache) {
        // Uses the mode's own original formats rather than a distribution's list.
        return VelsatorDevice.judge(context, mode, cache, judge(context, mode, cache, mode.originalFormats));
    }

    /**
     * Reads the driver's ".status" entry from the report; an absent status is treated like an
     * unknown one and ends in the default branch.
     */
    private static Status judge(Context context, Spec.Mode mode, Map<String, String> cache, List<String> requiredFormats) {
        String driverKey = mode.driverKey();
        String status = cache.getOrDefault(driverKey + ".status", "");
        // The Turnip "missing" list is checked for notTurnip whatever the status is.
        if ("turnip".equals(driverKey) && Arrays.asList(cache.getOrDefault("turnip.missing", "").split(",")).contains("notTurnip"))
            return new Status(mode, false, false, Texts.t(context, Texts.R_NOT_TURNIP));
        if ("panvk".equals(driverKey)) {
            // An empty or skipped PanVK status leaves it unavailable, not merely unverified as the
            // default branch would.
            if (status.isEmpty() || "skipped".equals(status)) return new Status(mode, false, false, Texts.t(context, Texts.R_UNCHECKED));
            // For PanVK, a report of "ok" or "missing" still fails unless vendor ARM (0x13b5) and driver
            // id "20" were reported.
            if (("ok".equals(status) || "missing".equals(status))
                    && (Probe.vendor(cache, driverKey) != Probe.ARM || !"20".equals(cache.get(driverKey + ".driverId"))))
                return new Status(mode, false, false, Texts.fmt(context, Texts.R_ERROR, "PanVK driver not active"));
        }
        // True only when no formats are named and some, but not all, of the low 16 feature bits
        // are set.
        boolean partialTextures = false;
        if (("ok".equals(status) || "missing".equals(status)) && mode.needsBC) {
            Long features = TextureFormats.vulkan(cache, driverKey);
            // A BC-needing mode with a usable status but no texture feature data in the report is
            // held back as unchecked.
            if (features == null) return new Status(mode, false, false, Texts.t(context, Texts.R_UNCHECKED));
            // The low 16 bits of the feature mask are read as BC format support; with none set and
            // no named formats the mode fails outright.
            if (requiredFormats.isEmpty() && (features & 0xffff) == 0)
                return new Status(mode, false, false, Texts.fmt(context, Texts.TEX_MISSING, "BC1–BC7"));
            // Partial BC support leaves the mode available but unverified.
            partialTextures = requiredFormats.isEmpty() && (features & 0xffff) != 0xffff;
            List<String> missing = TextureFormats.missing(features, requiredFormats);
            if (!missing.isEmpty()) return new Status(mode, false, false,
                Texts.fmt(context, Texts.TEX_MISSING, String.join(", ", missing)));
        }
        // Built once and returned by every passing path below, so partial BC support also
        // downgrades a mode that passes its API check.
        Status fresh = new Status(mode, true, !partialTextures,
            partialTextures ? Texts.t(context, Texts.TEX_UNKNOWN_SOURCE) : null);
        // A version-probed mode must pass its API check before it counts as verified.
        if (mode.versionProbe()) {
            Status apiCheck = versionCheck(context, mode, cache, driverKey, status);
            // A passed API check yields fresh, which keeps any texture downgrade; a failed one is
            // returned as is.
            return apiCheck.verified ? fresh : apiCheck;
        }
        switch (status) {
            case "ok":
                return fresh;
            case "crash":
                return new Status(mode, false, false, Texts.t(context, Texts.R_CRASH));
            case "error":
                return new Status(mode, false, false, Texts.fmt(context, Texts.R_ERROR,
                    cache.getOrDefault(driverKey + ".error", "?")));
            case "missing":
                // Entries are trimmed, empty ones dropped and duplicates merged, keeping report
                // order for the message.
                Set<String> missing = new LinkedHashSet<>();
                for (String feature : cache.getOrDefault(driverKey + ".missing", "").split(","))
                    if (!feature.trim().isEmpty()) missing.add(feature.trim());
                // A missing bcTextures feature is not held against the mode here.
                missing.remove("bcTextures");
                // The remaining set goes through VelsatorDevice.forgive along with the report
                // before being tested for emptiness.
                VelsatorDevice.forgive(missing, cache, driverKey);
                return missing.isEmpty() ? fresh
                    : new Status(mode, false, false, reasons(context, missing, cache.getOrDefault(driverKey + ".api", "?")));
            case "skipped": // Turnip skipped on a known non-Qualcomm GPU.
                // A skipped Turnip is rejected only when the stock vendor is known and not
                // Qualcomm; with vendor 0 it stays available but unchecked.
                if ("turnip".equals(driverKey) && Probe.vendor(cache, "stock") != Probe.QUALCOMM && Probe.vendor(cache, "stock") != 0)
                    return new Status(mode, false, false, Texts.fmt(context, Texts.R_QUALCOMM, cache.getOrDefault("stock.device", "?")));
                return new Status(mode, true, false, Texts.t(context, Texts.R_UNCHECKED));
            default:
                return new Status(mode, true, false, Texts.t(context, Texts.R_UNCHECKED));
        }
    }

    static String key(Spec.Distribution distribution) {
        // Example: a distribution with id "main" stores its choice under "renderer.main".
        return "renderer." + distribution.id;
    }

    static Set<String> libraries(Context context) {
        Set<String> libraries = new HashSet<>();
        // list() returns null when the directory cannot be read, leaving only the packed libraries
        // from the hook.
        String[] files = new File(context.getApplicationInfo().nativeLibraryDir).list();
        if (files != null) for (String file : files) libraries.add(file);
        try {
            // A failing hook is logged and the on-disk names are still returned.
            libraries.addAll(PortHooks.of(context).packedLibraries(context));
        } catch (RuntimeException e) {
            Log.w("Launcher", "hooks packedLibraries: " + e);
        }
        return libraries;
    }

    static Status next(List<Status> statuses, String selected) {
        int current = -1;
        for (int i = 0; i < statuses.size(); i++) {
            Spec.Mode mode = statuses.get(i).mode;
            // Aliases match too, and selected is then replaced by the real id so the current mode
            // is skipped by id below.
            if (mode.id.equals(selected) || mode.aliases.contains(selected)) {
                current = i;
                break;
            }
        }
        if (current >= 0) selected = statuses.get(current).mode.id;
        for (int offset = 1; offset <= statuses.size(); offset++) {
            // Example: with three statuses and the current one at index 1, indexes 2, 0 and 1 are
            // tried; an unknown selection leaves current at -1, so the scan runs from 0 to the
            // end.
            int index = (current + offset) % statuses.size();
            Status status = statuses.get(index);
            if (status.available && !status.mode.id.equals(selected)) return status;
        }
        // Null when no other mode is available.
        return null;
    }

    static boolean on(String value) {
        return "1".equals(value) || "true".equals(value);
    }

    /** Player-facing sentences for missing capabilities. */
    static String reasons(Context context, Set<String> missing, String api) {
        // Known feature names each map to one sentence, and swapchain and androidSurface share
        // one; unknown names are gathered into a single feature list.
        Set<String> messages = new LinkedHashSet<>();
        Set<String> other = new LinkedHashSet<>();
        for (String feature : missing) {
            switch (feature) {
                case "vulkan13":
                    messages.add(Texts.fmt(context, Texts.R_VULKAN13, api));
                    break;
                case "bcTextures":
                    messages.add(Texts.t(context, Texts.R_BC));
                    break;
                case "robustness2":
                    messages.add(Texts.t(context, Texts.R_ROBUSTNESS));
                    break;
                case "swapchain":
                case "androidSurface":
                    messages.add(Texts.t(context, Texts.R_PRESENT));
                    break;
                case "notTurnip":
                    messages.add(Texts.t(context, Texts.R_NOT_TURNIP));
                    break;
                default:
                    other.add(feature);
            }
        }
        if (!other.isEmpty()) messages.add(Texts.fmt(context, Texts.R_FEATURES, String.join(", ", other)));
        // Sentences are joined with "; "; an empty set gives the generic unfit text.
        return messages.isEmpty() ? Texts.t(context, Texts.R_UNFIT) : String.join("; ", messages);
    }

    static Status replacement(List<Status> statuses, String requested,
                              String replacement, boolean fallbackPreferred) {
        Status selected = status(statuses, requested);
        // Null means keep the requested mode: when no fallback is wanted, the id is not in the
        // list, or the mode is available.
        if (!fallbackPreferred || selected == null || selected.available) return null;
        Status preferred = status(statuses, replacement);
        // The named replacement wins only if it is a different status that is available and
        // verified; otherwise the first such status in list order.
        if (preferred != null && preferred != selected && preferred.available && preferred.verified) return preferred;
        for (Status status : statuses) {
            if (status != selected && status.available && status.verified) return status;
        }
        return null;
    }

    static Status status(List<Status> statuses, String id) {
        // Matches ids only, not aliases; null when absent.
        for (Status status : statuses) if (status.mode.id.equals(id)) return status;
        return null;
    }

    static String glVersion(int version) {
        // Example: 0x00030002 gives "3.2".
        return (version >>> 16) + "." + (version & 0xffff);
    }

    static int version(int api) {
        // Example: API 34 gives 14, 31 and 32 give 12, and anything below 28 gives 8.
        return api >= 33 ? 13 + api - 33 : api >= 31 ? 12 : api >= 30 ? 11 : api >= 29 ? 10 : api >= 28 ? 9 : 8;
    }

    /** Checks the probed Vulkan API version and required features against the mode's floor. */
    static Status versionCheck(Context context, Spec.Mode mode,
                                       Map<String, String> cache, String driverKey, String status) {
        // Only "ok" and "missing" go on to the version test; crash and error fail, and any other
        // status stays available but unverified.
        switch (status) {
            case "ok":
            case "missing":
                break;
            case "crash":
                return new Status(mode, false, false, Texts.t(context, Texts.R_CRASH));
            case "error":
                return new Status(mode, false, false,
                    Texts.fmt(context, Texts.R_ERROR, cache.getOrDefault(driverKey + ".error", "?")));
            default:
                return new Status(mode, true, false, Texts.t(context, Texts.R_UNCHECKED));
        }
        String api = cache.getOrDefault(driverKey + ".api", "");
        int version = apiVersion(api);
        // An unparseable API string leaves the mode offered but unverified rather than rejected.
        if (version == 0) return new Status(mode, true, false, Texts.t(context, Texts.R_UNCHECKED));
        // Example: a reported "1.1.0" against a mode needing 1.3 fails with both versions in the
        // reason.
        if (Integer.compareUnsigned(version, mode.vulkan) < 0) {
            return new Status(mode, false, false,
                Texts.fmt(context, Texts.R_VULKAN, api, Gpu.version(mode.vulkan)));
        }
        if (mode.maintenance1) {
            boolean promoted = version >= apiVersion("1.1")
                // Core since 1.1 on both device and loader; otherwise the extension must be reported.
                && apiVersion(cache.getOrDefault(driverKey + ".loader", api)) >= apiVersion("1.1");
            if (!promoted && !"1".equals(cache.get(driverKey + ".maintenance1"))) {
                return new Status(mode, false, false,
                    Texts.fmt(context, Texts.R_FEATURES, "VK_KHR_maintenance1"));
            }
        }
        Set<String> unmet = new LinkedHashSet<>();
        for (String feature : mode.vulkanRequires) {
            // Each required feature must be reported as exactly "1" under the driver key; all
            // unmet ones are reported together.
            if (!"1".equals(cache.get(driverKey + "." + feature))) unmet.add(feature);
        }
        if (!unmet.isEmpty()) return new Status(mode, false, false, reasons(context, unmet, api));
        return new Status(mode, true, true, null);
    }

    /**
     * available means the mode may be offered; verified means the checks confirmed it. reason is
     * player-facing text, null only where every check passed.
     */
    static final class Status {
        final Spec.Mode mode;
        final boolean available;
        final boolean verified;
        final String reason;

        Status(Spec.Mode mode, boolean available, boolean verified, String reason) {
            this.mode = mode;
            this.available = available;
            this.verified = verified;
            this.reason = reason;
        }
    }
}
