package com.velsator.staticrecomp.launcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Runs the native Vulkan probe in its own service and keeps the answer in a report file keyed by
// the device fingerprint, the launcher build and the chosen driver files. The probe process kills
// itself when it is done; a stage file left behind past the timeout counts as a crash.
public final class Probe extends Service {
    static final String FILE = "libportprobe.so";
    static final String LIBRARY = "portprobe";
    static final String REPORT = "probe.txt";
    static final String PARTIAL = "probe.part";
    static final String STAGE = "probe.stage";
    // A stage file older than this without a report means the probe process died.
    static final long TIMEOUT_MS = 15_000;
    // GPU vendor ids as reported by the stock probe.
    static final int QUALCOMM = 0x5143;
    static final int ARM = 0x13B5;

    private static boolean started;
    private static native String nativeProbe(String libraryDir, String driver, boolean panvk);

    // Whether any mode runs on Vulkan and so needs the probe.
    static boolean needed(Spec spec) {
        for (Spec.Mode mode : spec.modes) {
            if (mode.vulkanKind()) {
                return true;
            }
        }
        return false;
    }

    // Only an APK that ships the probe library can run it.
    static boolean carried(Context context) {
        return Renderers.libraries(context).contains(FILE);
    }

    // The first Turnip mode that names a driver library, or null.
    static Spec.Mode turnipMode(Spec spec) {
        for (Spec.Mode mode : spec.modes) {
            if ("turnip".equals(mode.kind) && !mode.driver.isEmpty()) {
                return mode;
            }
        }
        return null;
    }

    // The first PanVK mode that names a driver library, or null.
    static Spec.Mode panvkMode(Spec spec) {
        for (Spec.Mode mode : spec.modes) {
            if ("panvk".equals(mode.kind) && !mode.driver.isEmpty()) {
                return mode;
            }
        }
        return null;
    }

    // The downloaded driver file for the mode's kind, or null.
    static File external(Context context, Spec.Mode mode) {
        if ("turnip".equals(mode.kind)) {
            return VulkanDriver.TURNIP.chosen(context);
        }
        if ("panvk".equals(mode.kind)) {
            return VulkanDriver.PANVK.chosen(context);
        }
        return null;
    }

    // Folds the Vulkan requirements of every version-probing mode into the report key, so a
    // changed requirement reruns the probe.
    static String requirements(List<Spec.Mode> modes) {
        StringBuilder out = new StringBuilder();
        for (Spec.Mode mode : modes) {
            if (mode.versionProbe()) {
                out.append("|probe:")
                        .append(mode.id.replaceAll("[^A-Za-z0-9_.-]", "_"))
                        .append('=')
                        .append(Gpu.version(mode.vulkan))
                        .append(mode.needsBC ? "+bc" : "");
                if (mode.maintenance1) {
                    out.append("+maintenance1");
                }
                for (String extension : mode.vulkanRequires) {
                    out.append('+').append(extension);
                }
            }
        }
        return out.toString();
    }

    static String key(Context context) {
        return key(context, Spec.get(context), VulkanDriver.TURNIP.chosen(context),
                VulkanDriver.PANVK.chosen(context));
    }

    // A report only holds for the same system build, launcher build, driver files and requirements.
    private static String key(Context context, Spec spec, File turnip, File panvk) {
        // PanVK's driver joins the key only when the spec has a PanVK mode, so swapping a PanVK
        // file does not invalidate reports for specs without one. Changing the fixed "formats"
        // part invalidates every stored report.
        String panvkPart = panvkMode(spec) != null ? "|panvk:" + VulkanDriver.identity(panvk) : "";
        return android.os.Build.FINGERPRINT + "|" + Launch.build(context) + '|'
                + VulkanDriver.identity(turnip) + panvkPart + "|formats:2" + requirements(spec.modes);
    }

    private static long age(File file) {
        // Math.abs keeps a stage stamped in the future, after the clock moved back, from counting
        // as fresh forever; it ages from the gap either way.
        return Math.abs(System.currentTimeMillis() - file.lastModified());
    }

    private static boolean reported(Context context) {
        String report = read(new File(State.folder(context), REPORT));
        // A report counts only when its first line is exactly the current key. A report for
        // another fingerprint, build, driver or requirement set is ignored, and the probe runs
        // again.
        return report != null && report.startsWith(key(context) + "\n");
    }

    // A probe counts as running while no report exists for the current key and its stage file is
    // younger than the timeout.
    static boolean running(Context context) {
        if (reported(context)) {
            return false;
        }
        File stage = new File(State.folder(context), STAGE);
        String contents = read(stage);
        // A stage written under an older key does not block a new probe, even if it is young.
        return contents != null && contents.startsWith(key(context) + "\n") && age(stage) <= TIMEOUT_MS;
    }

    // Starts the probe for the upcoming launch. Nothing happens when it is unneeded, not shipped,
    // already answered, or already running.
    static void start(Context context, Spec spec) {
        // report() also turns an expired stage into a crash report, so a probe that died is not
        // started again for the same key.
        if (!needed(spec) || !carried(context) || report(context) != null || running(context)) {
            return;
        }
        File folder = State.folder(context);
        File stage = new File(folder, STAGE);
        // The stage is written before the service starts, so running() already holds for another
        // start() call made in the meantime.
        write(stage, key(context) + "\nstart\n");
        try {
            context.startService(new Intent(context, Probe.class));
        } catch (RuntimeException notStarted) {
            // The launch proceeds either way.
            Log.w("Launcher", "Vulkan check: " + notStarted);
            String fallback = startFailure(notStarted);
            if (fallback != null) {
                write(new File(folder, REPORT), key(context) + "\n" + fallback);
            }
            // Removing the stage lets the next launch try at once instead of waiting out the
            // timeout.
            stage.delete();
        }
    }

    // An IllegalStateException leaves the probe unanswered so a later launch can try again; any
    // other service rejection is written down as a stock error.
    static String startFailure(RuntimeException notStarted) {
        // startService throws IllegalStateException when the app may not start a background
        // service, which can differ on a later launch.
        if (notStarted instanceof IllegalStateException) {
            return null;
        }
        // The turnip seat is marked skipped so the report still names both seats.
        return "stock.status=error\nstock.error=" + line(notStarted.getMessage()) + "\nturnip.status=skipped\n";
    }

    // A mode can be probed from its minimum SDK on, when every library it needs is packaged.
    private boolean canProbe(Spec.Mode mode, File driver) {
        return mode != null && Build.VERSION.SDK_INT >= mode.minSdk
                && Renderers.libraries(this).containsAll(requiredLibraries(mode, driver));
    }

    // Probes a custom driver: the hooks prepare the mode's libraries, the native probe loads them,
    // and the prepared copy is released in the finally block. Failures become an error report.
    private String custom(Spec.Mode mode, File driver, String defaultRuntime) {
        PortHooks hooks = PortHooks.of(this);
        File runtime = null;
        try {
            runtime = hooks.checkLibraries(this, mode.id, requiredLibraries(mode, driver));
            // Without a prepared runtime folder, libraries load from the app's native library
            // directory.
            String path = runtime != null ? runtime.getAbsolutePath() : defaultRuntime;
            return nativeProbe(path, driver != null ? driver.getAbsolutePath() : mode.driver,
                    "panvk".equals(mode.kind));
        } catch (UnsatisfiedLinkError | IOException | RuntimeException e) {
            return mode.kind + ".status=error\n" + mode.kind + ".error=" + line(e.getMessage()) + "\n";
        } finally {
            try {
                // This runs even when checkLibraries threw, with runtime still null.
                hooks.checkedLibraries(this, mode.id, runtime);
            } catch (RuntimeException e) {
                Log.w("Launcher", "driver probe cleanup", e);
            }
        }
    }

    // One line per diagnostic fact: line breaks in a message become spaces.
    private static String line(String text) {
        return String.valueOf(text).replace('\n', ' ').replace('\r', ' ');
    }

    // Mali by the stock probe's vendor id, or by the GPU strings when the probe gave none.
    static boolean mali(Context context, Map<String, String> stock) {
        // A vendor of 0 means unknown, so the GPU strings decide.
        int vendor = stock == null ? 0 : vendor(stock, "stock");
        if (vendor != 0) {
            return vendor == ARM;
        }
        Gpu gpu = Gpu.get(context);
        String renderer = gpu.renderer.toLowerCase(Locale.ROOT);
        return "ARM".equalsIgnoreCase(gpu.vendor)
                || renderer.contains("mali") || renderer.contains("immortalis");
    }

    // Runs in the probe process: the stock driver first, then Turnip on Qualcomm and PanVK on Mali.
    // Each stage is recorded before it runs so that a crash can be pinned on it.
    private void check() {
        File folder = State.folder(this);
        Spec spec = Spec.get(this);
        File turnip = VulkanDriver.TURNIP.chosen(this);
        File panvk = VulkanDriver.PANVK.chosen(this);
        String key = key(this, spec, turnip, panvk);
        String libraryDir = getApplicationInfo().nativeLibraryDir;
        // Recorded before loadLibrary so that a native crash while loading or in the stock probe
        // is pinned on the stock stage.
        write(new File(folder, STAGE), key + "\nstock\n");
        String contents;
        try {
            System.loadLibrary(LIBRARY);
            contents = nativeProbe(libraryDir, null, false);
        } catch (UnsatisfiedLinkError notLoaded) {
            contents = "stock.status=error\nstock.error=" + line(notLoaded.getMessage()) + "\n";
        }
        Map<String, String> stock = parse(contents);
        Spec.Mode turnipMode = turnipMode(spec);
        String turnipContents;
        // Turnip only runs on Qualcomm, as told by the stock probe or by the known GPU.
        if ((vendor(stock, "stock") == QUALCOMM || Gpu.get(this).qualcomm()) && canProbe(turnipMode, turnip)) {
            // PARTIAL holds every result finished before the risky stage. If Turnip then crashes,
            // report() keeps the stock lines and appends the crash.
            write(new File(folder, PARTIAL), key + "\n" + contents);
            write(new File(folder, STAGE), key + "\nturnip\n");
            turnipContents = custom(turnipMode, turnip, libraryDir);
        } else {
            turnipContents = "turnip.status=skipped\n";
        }
        // With no PanVK mode the report carries no panvk line, matching a key without a panvk
        // part.
        String panvkContents = panvkMode(spec) == null ? "" : "panvk.status=skipped\n";
        // PanVK only runs on Mali.
        if (canProbe(panvkMode(spec), panvk) && mali(this, stock)) {
            write(new File(folder, PARTIAL), key + "\n" + contents + turnipContents);
            write(new File(folder, STAGE), key + "\npanvk\n");
            panvkContents = custom(panvkMode(spec), panvk, libraryDir);
        }
        // The report is written before the stage is deleted. A crash in between is harmless
        // because report() looks at the report first.
        write(new File(folder, REPORT), key + "\n" + contents + turnipContents + panvkContents);
        new File(folder, STAGE).delete();
        new File(folder, PARTIAL).delete();
        Log.i("Launcher", "Vulkan check:\n" + contents + turnipContents + panvkContents);
        stopSelf();
        // The probe process is not reused.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // The probe runs at most once per process.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Two start commands can arrive before the first thread runs; the lock lets only one spawn
        // it.
        synchronized (Probe.class) {
            if (started) {
                return START_NOT_STICKY;
            }
            started = true;
        }
        // onStartCommand runs on the main thread, so the native probe runs on its own thread.
        new Thread(this::check, "vulkan-probe").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // The finished report for the current key. A stage left behind past the timeout is turned into
    // a crash report for that stage. Null while the probe may still be running or has not run.
    static Map<String, String> report(Context context) {
        File folder = State.folder(context);
        String key = key(context);
        String contents = read(new File(folder, REPORT));
        if (contents != null && contents.startsWith(key + "\n")) {
            return parse(contents.substring(key.length() + 1));
        }
        File stage = new File(folder, STAGE);
        String staged = read(stage);
        // A young stage means the probe may still be running, so there is no answer yet.
        if (staged == null || !staged.startsWith(key + "\n") || age(stage) <= TIMEOUT_MS) {
            return null;
        }
        // The stage name is the line after the key: "start" when the service never reached
        // check(), or stock, turnip or panvk.
        String stageName = staged.substring(key.length() + 1).trim();
        String partial = read(new File(folder, PARTIAL));
        String stages = partial != null && partial.startsWith(key + "\n")
                ? partial.substring(key.length() + 1) : "";
        // Both "start" and "stock" are reported as a stock crash, with Turnip skipped.
        String suffix = "panvk".equals(stageName) ? "panvk.status=crash\n"
                : "turnip".equals(stageName) ? "turnip.status=crash\n"
                : "stock.status=crash\nturnip.status=skipped\n";
        stages += suffix;
        // Persisting the crash report stops the probe from being retried until the key changes.
        write(new File(folder, REPORT), key + "\n" + stages);
        stage.delete();
        new File(folder, PARTIAL).delete();
        Log.w("Launcher", "Vulkan check: the " + stageName + " stage did not finish");
        return parse(stages);
    }

    // Reads key=value lines; other lines are skipped.
    static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) {
            return values;
        }
        for (String entry : text.split("\n")) {
            int separator = entry.indexOf('=');
            // A separator above 0 also skips lines with an empty key, such as "=x".
            if (separator > 0) {
                values.put(entry.substring(0, separator).trim(), entry.substring(separator + 1).trim());
            }
        }
        return values;
    }

    // The file's text, or null when it is missing or unreadable.
    static String read(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    // With a downloaded driver file the mode's own driver library is not required.
    static List<String> requiredLibraries(Spec.Mode mode, File driver) {
        if (driver == null) {
            return mode.libraries;
        }
        ArrayList<String> rest = new ArrayList<>(mode.libraries);
        // Only the first matching entry is removed. For example, ["x.so","d.so"] with driver
        // "d.so" gives ["x.so"].
        rest.remove(mode.driver);
        return rest;
    }

    // The probe reports vendor ids in hex; 0 when absent or malformed.
    static int vendor(Map<String, String> values, String stage) {
        try {
            // For example, "5143" parses to 0x5143, which is QUALCOMM. A missing key parses "" and
            // yields 0.
            return Integer.parseInt(values.getOrDefault(stage + ".vendor", ""), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Writes cannot fail the launch, but the failure is logged.
    static void write(File file, String contents) {
        File part = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(contents.getBytes(StandardCharsets.UTF_8));
            // Synced before the rename so the replaced file never shows up without its contents.
            out.getFD().sync();
        } catch (IOException notWritten) {
            Work.warn("Vulkan check: " + notWritten, notWritten);
            return;
        }
        // Rename leaves either the old or the new file, never a mixture.
        if (!part.renameTo(file)) {
            Work.warn("Vulkan check: cannot replace " + file, null);
        }
    }
}
