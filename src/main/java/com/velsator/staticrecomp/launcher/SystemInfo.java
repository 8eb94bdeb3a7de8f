/*
 * Builds the HUD's system rows as {label, value} pairs; each row is gated by a HudField bit in the
 * mask and formatted by FpsCounter helpers. The first sample() does one-time setup: it parses the
 * probe report, reads the chip name and core count, and finds the thermal sensor files. Later
 * samples reuse all of that. load() and thermal() keep state between calls, so the first sample
 * has no Load line and headroom is re-queried at most every ten seconds. renderInfo reads probe,
 * so it depends on that setup having run first in the same call.
 */
package com.velsator.staticrecomp.launcher;

import android.app.ActivityManager;
import android.app.GameManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/** The SYSTEM half of the HUD: SoC and clocks from sysfs, the process load and memory, thermals,
 *  battery and the display mode. A value that cannot be read leaves its line out. */
final class SystemInfo {
    /** Zones whose temperature is not the CPU/GPU die: batteries and gauges, the charger, USB, the
     *  skin and PMIC sensors, OCP/brown-out detectors, the modem and the display. */
    private static final Pattern NON_DIE = Pattern.compile(
            "batt|charger|usb|skin|pmic|ntc|ocp|vdroop|bcl|modem|disp");
    private static final Pattern CPU = Pattern.compile("cpu|s5p-tmu");
    /**
     * findSensors tests this pattern before CPU, so a zone type matching both patterns goes only
     * to the GPU list.
     */
    private static final Pattern GPU = Pattern.compile("gpu|g3d|kgsl|mali");

    private final Context context;
    private final IntentFilter batteryChanged = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    /**
     * Clock ticks per second, clamped to at least 1 so load() can never divide by zero.
     */
    private final long clockTick = Math.max(1, Os.sysconf(OsConstants._SC_CLK_TCK));
    /**
     * Page size, used to turn statm's resident page count into bytes; clamped the same way.
     */
    private final long page = Math.max(1, Os.sysconf(OsConstants._SC_PAGESIZE));
    /**
     * Keyed by "tid\tname", holding each thread's cumulative ticks from the previous load() call.
     */
    private final Map<String, Long> threadTicks = new HashMap<>();
    /**
     * HudField bits; a row is only computed when its field is in the mask.
     */
    private final int mask;
    /**
     * Current renderer mode name; null means the spec's default mode.
     */
    private final Supplier<String> renderer;
    private final DoubleSupplier fpsLimit;
    /**
     * May be null; otherwise yields "device\ndriver" text or null when no live strings exist.
     */
    private final Supplier<String> gpuStrings;
    // sampler state, kept between samples
    private Map<String, String> probe;
    /**
     * Stays null until setup finishes, so it also marks that setup has run.
     */
    private String soc;
    private final List<File> cpuSensors = new ArrayList<>();
    private final List<File> gpuSensors = new ArrayList<>();
    /**
     * processTicks is -1 until the first load(), which makes that call record a baseline only.
     */
    private long processTicks = -1, sampledNs;
    // the thermal headroom is refreshed every ten seconds; in between the last answer is repeated
    private float headroom = Float.NaN;
    /**
     * Starts at 0, so the first thermal() call queries headroom at once.
     */
    private long nextHeadroomMs;

    SystemInfo(Context context, int mask, Supplier<String> renderer, DoubleSupplier fpsLimit,
               Supplier<String> gpuStrings) {
        // Keeps the application context, which outlives any single activity.
        this.context = context.getApplicationContext();
        this.mask = mask;
        this.renderer = renderer;
        this.fpsLimit = fpsLimit;
        this.gpuStrings = gpuStrings;
    }

    /**
     * An empty value means unreadable or unknown, so its row is dropped; value must not be null.
     */
    private static void add(List<String[]> lines, String label, String value) {
        if (!value.isEmpty()) lines.add(new String[]{label, value});
    }

    private void battery(List<String[]> lines) {
        // A null receiver returns the last sticky battery intent without registering anything.
        Intent b = context.registerReceiver(null, batteryChanged);
        // sticky broadcast: no battery lines when it is missing or reports no battery
        if (b == null || !b.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)) return;
        // Level and scale default to -1 and temperature to Integer.MIN_VALUE when an extra is
        // absent.
        if (HudField.BATTERY.in(mask))
            add(lines, "Battery:", FpsCounter.battery(b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                    b.getIntExtra(BatteryManager.EXTRA_SCALE, -1),
                    b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE)));
        BatteryManager bm = context.getSystemService(BatteryManager.class);
        // Power needs both its bit and a BatteryManager; current comes from the manager, voltage
        // from the intent, defaulting to 0.
        if (!HudField.POWER.in(mask) || bm == null) return;
        add(lines, "Power:", FpsCounter.power(
                bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW),
                b.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)));
    }

    /**
     * Reads each cpufreq policy's current frequency, in policy order. Policies whose file is
     * unreadable are skipped because read() gives "" and parseLong throws, and copyOf trims the
     * unused slots. With no cpufreq directory, the result is an empty array.
     */
    private static long[] clusterKHz() {
        File[] policies = new File("/sys/devices/system/cpu/cpufreq")
                .listFiles((dir, name) -> name.matches("policy\\d+"));
        if (policies == null) return new long[0];
        // substring(6) drops "policy" and compares the numbers, so policy4 comes before policy10;
        // a string sort would reverse them.
        Arrays.sort(policies, (a, b) -> Integer.compare(Integer.parseInt(a.getName().substring(6)),
                Integer.parseInt(b.getName().substring(6))));
        long[] freq = new long[policies.length];
        int n = 0;
        for (File policy : policies) try {
            freq[n] = Long.parseLong(read(new File(policy, "scaling_cur_freq")).trim());
            n++;
        } catch (NumberFormatException ignored) {}
        return Arrays.copyOf(freq, n);
    }

    private static int cpuCount() {
        // "possible" holds a CPU range list such as 0-7; availableProcessors is used when that
        // gives no positive count.
        int n = FpsCounter.cpuRangeCount(
                read(new File("/sys/devices/system/cpu/possible")).trim());
        return n > 0 ? n : Runtime.getRuntime().availableProcessors();
    }

    /** Sort the readable thermal zones into the CPU and GPU groups by type name; zones that do not
     *  measure the die are skipped. */
    static void findSensors(File thermal, List<File> cpu, List<File> gpu) {
        File[] zones = thermal.listFiles((dir, name) -> name.startsWith("thermal_zone"));
        if (zones == null) return;
        for (File zone : zones) {
            // An unreadable type reads as "", which matches neither group, so that zone is
            // skipped.
            String type = read(new File(zone, "type")).trim().toLowerCase(Locale.ROOT);
            if (NON_DIE.matcher(type).find()) continue;
            File temp = new File(zone, "temp");
            // Only readable temp files are kept, so temperature() never revisits ones known to
            // fail.
            if (!temp.canRead()) continue;
            if (GPU.matcher(type).find()) gpu.add(temp);
            else if (CPU.matcher(type).find()) cpu.add(temp);
        }
    }

    private String load() {
        long now = System.nanoTime();
        long game = FpsCounter.statTicks(read(new File("/proc/self/stat")));
        Map<String, Long> threads = new HashMap<>();
        File[] taskFiles = new File("/proc/self/task").listFiles();
        if (taskFiles != null) for (File task : taskFiles) {
            String stat = read(new File(task, "stat"));
            long ticks = FpsCounter.statTicks(stat);
            // The key includes the thread name, so a reused tid with a new name starts a fresh
            // baseline instead of being diffed against another thread.
            if (ticks >= 0) threads.put(task.getName() + '\t' + FpsCounter.statName(stat), ticks);
        }
        String out;
        // process and per-thread CPU use since the previous sample, in percent of one core;
        // the first sample only records the baseline
        if (processTicks < 0 || game < processTicks || now <= sampledNs) out = "";
        else {
            // Window length in seconds since the previous sample.
            double window = (now - sampledNs) / 1e9;
            List<String[]> threadLoads = new ArrayList<>();
            for (Map.Entry<String, Long> thread : threads.entrySet()) {
                Long last = threadTicks.get(thread.getKey());
                // Threads that are new since the last sample, or whose counter dropped, have no
                // valid delta.
                if (last == null || thread.getValue() < last) continue;
                String name = thread.getKey().substring(thread.getKey().indexOf('\t') + 1);
                threadLoads.add(new String[]{name,
                        Double.toString(100. * (thread.getValue() - last) / clockTick / window)});
            }
            // The process figure is in cores, not percent: 150 ticks over 1 s at 100 ticks/s gives
            // 1.5.
            out = FpsCounter.load((double)(game - processTicks) / clockTick / window, threadLoads);
        }
        // The baseline is updated on every call, even when out is empty, so the next call has a
        // window.
        processTicks = game;
        sampledNs = now;
        // Replacing the whole map drops threads that have exited.
        threadTicks.clear();
        threadTicks.putAll(threads);
        return out;
    }

    private String memory() {
        // statm's second field is resident pages; if it is missing or unparsable, residentBytes
        // stays 0.
        String[] statm = read(new File("/proc/self/statm")).trim().split("\\s+");
        long residentBytes = 0;
        if (statm.length > 1) try { residentBytes = Long.parseLong(statm[1]) * page; }
                              catch (NumberFormatException ignored) {}
        Map<String, Long> mem = FpsCounter.meminfo(read(new File("/proc/meminfo")));
        long total = mem.getOrDefault("MemTotal", 0L), avail = mem.getOrDefault("MemAvailable", -1L);
        // Falls back to ActivityManager when /proc/meminfo lacks MemTotal or MemAvailable.
        if (total == 0 || avail < 0) {
            ActivityManager.MemoryInfo ami = new ActivityManager.MemoryInfo();
            ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE))
                    .getMemoryInfo(ami);
            total = ami.totalMem;
            avail = ami.availMem;
        }
        return FpsCounter.memory(residentBytes, avail, total);
    }

    /**
     * Any I/O or runtime failure returns "", which callers treat as a missing value.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    private void renderInfo(List<String[]> lines) {
        Spec spec = Spec.get(context);
        String mode = renderer.get();
        // A null mode name selects the spec default; m can be null, and then kind is "" and the
        // API row is omitted.
        Spec.Mode m = spec.mode(mode == null ? spec.defaultMode : mode);
        String kind = m != null ? m.kind : "";
        // Probe key prefix: turnip and panvk have their own keys, and everything else uses stock,
        // e.g. "turnip.device" or "stock.driver".
        String p = "panvk".equals(kind) || "turnip".equals(kind) ? kind + "." : "stock.";
        // Only Vulkan-based kinds read GPU and driver names from the probe; the others start
        // empty.
        boolean vulkan = "vulkan".equals(kind) || "turnip".equals(kind) || "panvk".equals(kind);
        String gpu = vulkan ? probe.getOrDefault(p + "device", "") : "";
        String driver = vulkan ? probe.getOrDefault(p + "driver", "") : "";
        // live GPU strings, when available, win over the launch-time probe
        String live = gpuStrings != null ? gpuStrings.get() : null;
        if (live != null) {
            // The first line is the device and the second the driver; an empty part keeps the
            // probe's value.
            String[] lv = live.split("\n", 3);
            if (!lv[0].isEmpty()) gpu = lv[0];
            if (lv.length > 1 && !lv[1].isEmpty()) driver = lv[1];
        }
        // turnip and panvk: prefix the file name of the driver passed in the environment
        if ("turnip".equals(kind) || "panvk".equals(kind)) {
            String pinnedPath = Os.getenv("turnip".equals(kind)
                    ? "PORT_TURNIP_DRIVER" : "PORT_PANVK_DRIVER");
            // For example, a pinned path ending in libvk_custom.so with driver "X 1.0" gives
            // "libvk_custom.so · X 1.0".
            if (pinnedPath != null && !pinnedPath.isEmpty()) driver = new File(pinnedPath).getName()
                    + (driver.isEmpty() ? "" : " \u00b7 " + driver);
        }
        if (HudField.GPU.in(mask)) add(lines, "GPU:", FpsCounter.shorten(gpu, 44));
        if (HudField.DRIVER.in(mask)) add(lines, "Driver:", FpsCounter.shorten(driver, 44));
        if (m != null && HudField.API.in(mask)) {
            // The Vulkan API version is appended only when the probe reports one for this prefix.
            String api = vulkan ? probe.getOrDefault(p + "api", "") : "";
            add(lines, "API:", m.title +
                    (!api.isEmpty() ? " \u00b7 Vulkan " + api : ""));
        }
    }

    private String screen() {
        DisplayManager dm = context.getSystemService(DisplayManager.class);
        // Real metrics of the default display are used when available; otherwise the resources'
        // metrics, with a refresh rate of 0.
        Display d = dm != null ? dm.getDisplay(Display.DEFAULT_DISPLAY) : null;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (d != null) {
            metrics = new DisplayMetrics();
            d.getRealMetrics(metrics);
        }
        return FpsCounter.screen(metrics.widthPixels, metrics.heightPixels,
                d != null ? d.getRefreshRate() : 0, fpsLimit.getAsDouble());
    }

    /**
     * Returns the hottest valid reading as "%.1f °C", or "" when none is valid. Sensors that fail
     * to parse are skipped.
     */
    static String temperature(List<File> sensors) {
        double hottest = 0;
        for (File sensor : sensors) try {
            int t = Integer.parseInt(read(sensor).trim());
            // millidegrees, decidegrees or whole degrees, judged by magnitude; readings outside
            // the plausible range are dropped
            double c = t > 1500 ? t / 1000.0 : (t > 150 ? t / 10.0 : t);
            if (c >= 1 && c <= 150) hottest = Math.max(hottest, c);
        } catch (NumberFormatException ignored) {}
        return hottest > 0 ? String.format(Locale.ROOT, "%.1f \u00b0C", hottest) : "";
    }

    private String thermal() {
        PowerManager pm = context.getSystemService(PowerManager.class);
        if (pm == null) return "";
        int status = pm.getCurrentThermalStatus();
        long now = SystemClock.elapsedRealtime();
        if (now >= nextHeadroomMs) {
            // Forecasts 10 seconds ahead; the value is reused until nextHeadroomMs.
            headroom = pm.getThermalHeadroom(10);
            nextHeadroomMs = now + 10_000;
        }
        // GameManager exists only from API 31; below that the mode is reported as unsupported.
        int gameMode = Build.VERSION.SDK_INT >= 31
                && context.getSystemService(GameManager.class) != null
                ? context.getSystemService(GameManager.class).getGameMode()
                : GameManager.GAME_MODE_UNSUPPORTED;
        return FpsCounter.thermal(status, headroom, gameMode);
    }

    /** {label, value} pairs, omitting empties. Synchronized: the sampler state is shared between
     *  callers. */
    synchronized String[][] sample() {
        if (soc == null) {
            // The probe report is read from the app's state folder.
            probe = Probe.parse(Probe.read(new File(State.folder(context), Probe.REPORT)));
            // API 31+ gives the SoC manufacturer and model (trimmed when either is blank); older
            // releases use Build.HARDWARE.
            String chip = Build.VERSION.SDK_INT >= 31 ? (Build.SOC_MANUFACTURER + ' '
                    + Build.SOC_MODEL).trim() : Build.HARDWARE;
            // The sensor lists are appended to, so this scan must run only once; the soc check
            // guarantees that.
            if (HudField.CPU_TEMP.in(mask) || HudField.GPU_TEMP.in(mask))
                findSensors(new File("/sys/class/thermal"), cpuSensors, gpuSensors);
            // vendor GPU sensor nodes outside the generic thermal zones: kgsl and Mali
            if (HudField.GPU_TEMP.in(mask))
                for (String p : Arrays.asList("/sys/class/kgsl/kgsl-3d0/temp",
                        "/sys/class/misc/mali0/device/temp")) {
                    File f = new File(p);
                    if (f.canRead()) gpuSensors.add(f);
                }
            // soc is assigned last, marking setup as complete.
            soc = chip + " · " + cpuCount() + " cores";
        }
        List<String[]> lines = new ArrayList<>();
        if (HudField.CPU.in(mask)) add(lines, "CPU:", soc);
        if (HudField.CLOCK.in(mask)) add(lines, "Clock:", FpsCounter.clocks(clusterKHz()));
        if (HudField.LOAD.in(mask)) add(lines, "Load:", load());
        if (HudField.CPU_TEMP.in(mask)) add(lines, "CPU temp:", temperature(cpuSensors));
        // renderInfo adds its own GPU, Driver and API rows.
        if (HudField.GPU.in(mask) || HudField.DRIVER.in(mask) || HudField.API.in(mask))
            renderInfo(lines);
        if (HudField.GPU_TEMP.in(mask)) add(lines, "GPU temp:", temperature(gpuSensors));
        if (HudField.RAM.in(mask)) add(lines, "RAM:", memory());
        if (HudField.THERMAL.in(mask)) add(lines, "Thermal:", thermal());
        // battery() adds up to two rows, Battery and Power.
        if (HudField.BATTERY.in(mask) || HudField.POWER.in(mask)) battery(lines);
        if (HudField.SCREEN.in(mask)) add(lines, "Screen:", screen());
        return lines.toArray(new String[0][]);
    }
}
