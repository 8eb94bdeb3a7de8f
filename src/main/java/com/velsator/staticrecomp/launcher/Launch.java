package com.velsator.staticrecomp.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Launch-side bookkeeping for one edition: the process environment its native side reads, the
 * start, exit and crash records kept per edition, and handing off to the game activity.
 */
public final class Launch {
    public static final String EXTRA_DISTRIBUTION = "launcher.distribution";
    public static final String EXTRA_RENDERER = "renderer";
    public static final String EXTRA_SKIP_INTRO = "skipIntro";
    /** Asks the launcher page to start the named edition straight away. */
    public static final String EXTRA_PLAY = "launcher.play";

    // The keys a launcher-managed port's native side reads from its environment.
    private static final String ENV_DISTRIBUTION = "PORT_DISTRIBUTION";
    private static final String ENV_PART_PREFIX = "PORT_PART_";
    private static final String ENV_OPTION_PREFIX = "PORT_OPTION_";
    private static final String ENV_TEXTURE_CACHE_ROOT = "PORT_TEXTURE_CACHE_ROOT";
    /** The language the player has in effect. */
    private static final String ENV_LANGUAGE = "PORT_LANGUAGE";
    /** Where a crash's signal is recorded, so the next launch names it. */
    private static final String ENV_CRASH_JOURNAL = "PORT_CRASH_JOURNAL";
    /** Where a renderer failure is recorded. */
    private static final String ENV_RENDERER_FAILURE = "PORT_RENDERER_FAILURE";
    /** The Vulkan driver packages chosen on this device, empty when there is none. */
    private static final String ENV_TURNIP_DRIVER = "PORT_TURNIP_DRIVER";
    private static final String ENV_PANVK_DRIVER = "PORT_PANVK_DRIVER";
    /** A part's archive as an open file descriptor. */
    private static final String ENV_MOUNT_FD_PREFIX = "PORT_MOUNT_FD_";
    /** The state file that goes with a part's archive. */
    private static final String ENV_MOUNT_PREFIX = "PORT_MOUNT_";
    /** The update that is available, when there is one. */
    private static final String ENV_UPDATE_VERSION = "PORT_UPDATE_VERSION";
    private static final String ENV_UPDATE_PAGE = "PORT_UPDATE_PAGE";
    /** Whether Mesa's gralloc should allocate linear buffers on this device; see VelsatorDevice. */
    private static final String ENV_GRALLOC_LINEAR = "MESA_GRALLOC_LINEAR";

    private final Activity activity;
    private final Spec spec;
    private final Spec.Distribution distribution;
    // Whether this launch has observed its first frame, so its consequences happen only once.
    private boolean reached;
    // The SystemClock.elapsedRealtime() instant the first frame was presented in this process.
    // Zero until one is presented.
    private static volatile long presentedAt;
    // The edition whose process is being watched; the uncaught-exception handler records crashes
    // under it.
    private static volatile String monitoredEdition;
    // Whether the one-time migrate has run in this process.
    private static volatile boolean migrated;

    private Launch(Activity activity, Spec spec, Spec.Distribution distribution) {
        this.activity = activity;
        this.spec = spec;
        this.distribution = distribution;
    }

    /**
     * Copies the given choices into the launcher's choices store. Only keys matching
     * {@link #ADOPTABLE} that are not already set are taken; returns the keys adopted.
     */
    public static List<String> adopt(Context context, Map<String, String> choices) {
        return adopt(State.folder(context), choices);
    }

    static List<String> adopt(File folder, Map<String, String> choices) {
        List<String> adopted = new ArrayList<>();
        // An empty or null map returns without touching the store.
        if (choices == null || choices.isEmpty()) {
            return adopted;
        }
        State.update(folder, "choices", values -> {
            for (Map.Entry<String, String> entry : choices.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Keys already in the store are never overwritten. Only lowercase letters, digits,
                // '_' and '.' may follow the prefix. So "option.fps" and "last" are adopted, but
                // "language" and "Option.Fps" are not.
                if (key != null && value != null && ADOPTABLE.matcher(key).matches()
                        && !values.containsKey(key)) {
                    values.setProperty(key, value);
                    adopted.add(key);
                }
            }
        });
        return adopted;
    }

    // The choice keys that may be adopted: part, option, intro and renderer keys, and the last
    // edition played.
    private static final Pattern ADOPTABLE =
            Pattern.compile("(part|option|intro|renderer)\\.[a-z0-9_.]+|last");

    static boolean alive(ActivityManager manager, String process) {
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (process.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Runs the one-time migration, resolves the edition, watches its process and configures the
    // port's environment.
    public static Launch attach(Activity activity) {
        Spec spec = Spec.get(activity);
        // Migration runs before the edition is resolved and the environment is published.
        migrate(activity, PortHooks.of(activity));
        Spec.Distribution distribution = distributionOf(activity, spec);
        Launch launch = new Launch(activity, spec, distribution);
        monitor(activity.getApplicationContext(), distribution, launch.renderer());
        launch.environment();
        return launch;
    }

    /** A notice over the game, dismissed by a tap or after a few seconds. */
    private void banner(FrameLayout decor, String text) {
        float d = activity.getResources().getDisplayMetrics().density;
        TextView note = new TextView(activity);
        note.setText(text);
        note.setTextColor(Color.WHITE);
        note.setTextSize(15f);
        // 12 dp scaled to pixels; at density 2.75 that is 33 px of vertical and 66 px of
        // horizontal padding.
        int pad = Math.round(12 * d);
        note.setPadding(pad * 2, pad, pad * 2, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xD0141820);
        background.setCornerRadius(14 * d);
        background.setStroke(Math.round(d), 0x60FFFFFF);
        note.setBackground(background);
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        place.topMargin = Math.round(24 * d);
        decor.addView(note, place);
        note.setOnClickListener(view -> decor.removeView(note));
        // Whichever of the tap or the 7-second timer comes first removes the note.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> decor.removeView(note), 7000);
    }

    /**
     * Identifies the installed build: its version code and when it was last updated, so a
     * reinstall of the same code counts as a different build.
     */
    static String build(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // For example, version code 42 last updated at T gives "42:T". getLongVersionCode
            // exists only from API 28.
            return packageInfo.getLongVersionCode() + ":" + packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException cannotHappen) {
            return "";
        }
    }

    private static File crashFile(File folder, String distribution) {
        return new File(folder, "fatal-" + distribution + ".bin");
    }

    // Reads the byte at offset in the crash journal, but only when the journal was written after
    // the given time and the pid recorded after that byte is the given pid; otherwise zero.
    private static int crashMarker(File folder, String distribution, long pid, long time, int offset) {
        File file = crashFile(folder, distribution);
        // The marker byte is followed by a four-byte pid, so the journal must reach offset + 5
        // bytes. For the marker at offset 5, that is 10 bytes. A journal older than the attempt's
        // start time belongs to an earlier attempt. A pid of zero or less means none was recorded.
        if (pid <= 0 || file.length() < offset + 5 || file.lastModified() < time) {
            return 0;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(offset);
            int signal = in.readUnsignedByte();
            // The pid is stored little-endian; readInt reads big-endian.
            int recorded = Integer.reverseBytes(in.readInt());
            return recorded == pid ? signal : 0;
        } catch (IOException ignored) {
            return 0;
        }
    }

    private static Spec.Distribution distributionOf(Activity activity, Spec spec) {
        String id = activity.getIntent() == null
                ? null : activity.getIntent().getStringExtra(EXTRA_DISTRIBUTION);
        Spec.Distribution distribution = id == null ? null : spec.distribution(id);
        if (distribution == null) {
            // No edition named: take the one whose activity this is.
            for (Spec.Distribution candidate : spec.distributions) {
                if (candidate.activity.equals(activity.getClass().getName())) {
                    distribution = candidate;
                    break;
                }
            }
        }
        // Otherwise fall back to the first edition.
        return distribution != null ? distribution : spec.distributions.get(0);
    }

    // Publishes the launching edition into the environment its native side reads: record files,
    // identity, where each part is, the choices made and the drivers available.
    private void environment() {
        set(ENV_CRASH_JOURNAL, crashFile(State.folder(activity), distribution.id).getAbsolutePath());
        set(ENV_RENDERER_FAILURE,
                RendererFailure.file(State.folder(activity), distribution.id).getAbsolutePath());
        set(ENV_DISTRIBUTION, distribution.id);
        set("PORT_VERSION_NAME", Updates.installedName(activity));
        set("PORT_VERSION_CODE", Long.toString(Updates.installedCode(activity)));
        set(ENV_LANGUAGE, Texts.language(activity));
        String renderer = renderer();
        if (renderer != null) {
            set("PORT_RENDERER", renderer);
        }
        if (distribution.intro) {
            set("PORT_SKIP_INTRO", skipIntro() ? "1" : "0");
        }
        for (Spec.Part part : distribution.parts) {
            File folder = Install.folder(activity, spec, distribution, part);
            set(ENV_PART_PREFIX + part.id.toUpperCase(Locale.ROOT), folder.getAbsolutePath());
            String mount = Install.mount(activity, distribution, part);
            // An empty mount means the part has no archive, and no mount keys are set for it.
            if (!mount.isEmpty()) {
                String key = part.id.toUpperCase(Locale.ROOT);
                set(ENV_MOUNT_PREFIX + key,
                        new File(State.folder(activity), "mount-" + distribution.id + "-" + part.id
                                + ".zmi").getAbsolutePath());
                try {
                    ParcelFileDescriptor descriptor;
                    // A content: URI is opened through the resolver, which may return null.
                    // Anything else is treated as a file path.
                    if (mount.startsWith("content:")) {
                        descriptor = activity.getContentResolver()
                                .openFileDescriptor(Uri.parse(mount), "r");
                    } else {
                        descriptor = ParcelFileDescriptor.open(new File(mount),
                                ParcelFileDescriptor.MODE_READ_ONLY);
                    }
                    if (descriptor != null) {
                        // The raw descriptor is handed to the native side and left open.
                        set(ENV_MOUNT_FD_PREFIX + key,
                                Integer.toString(descriptor.detachFd()));
                    }
                } catch (IOException | RuntimeException failure) {
                    // An archive that cannot be opened is logged and left out.
                    Log.w("Launcher", "archive " + mount + ": " + failure);
                }
            }
        }
        for (Spec.Option option : spec.options(distribution.id)) {
            set(ENV_OPTION_PREFIX + option.key.toUpperCase(Locale.ROOT), option(option.key));
        }
        if (spec.separateTextureCache) {
            // Resolved from the edition's first part.
            File keying = folder(distribution.parts.get(0).id);
            set(ENV_TEXTURE_CACHE_ROOT,
                    Install.textureCacheRoot(activity, spec, distribution, keying).getAbsolutePath());
        }
        // The chosen driver packages, or empty when there is none.
        File turnip = VulkanDriver.TURNIP.chosen(activity);
        set(ENV_TURNIP_DRIVER, turnip != null ? turnip.getAbsolutePath() : "");
        File panvk = VulkanDriver.PANVK.chosen(activity);
        set(ENV_PANVK_DRIVER, panvk != null ? panvk.getAbsolutePath() : "");
        set(ENV_GRALLOC_LINEAR, VelsatorDevice.mesaGrallocLinear(activity, Build.DEVICE) ? "1" : "0");
        Updates.Info update = Updates.available(activity);
        if (update != null) {
            set(ENV_UPDATE_VERSION, update.versionName);
            set(ENV_UPDATE_PAGE, update.page);
        }
    }

    // The fatal signal the given instance recorded, or zero when it recorded none.
    static int fatalSignal(File folder, String distribution, long pid, long time) {
        // Offset 0 holds the fatal signal and offsets 1 to 4 hold the pid that wrote it.
        return crashMarker(folder, distribution, pid, time, 0);
    }

    /** Where a part of an edition is installed, or null when either is unknown. */
    public static File folder(Context context, String distributionId, String partId) {
        Spec spec = Spec.get(context);
        Spec.Distribution distribution = spec.distribution(distributionId);
        Spec.Part part = distribution == null ? null : distribution.part(partId);
        return part == null ? null : Install.folder(context, spec, distribution, part);
    }

    // Removes every other task of this app, keeping only the current activity's task.
    private static void keepCurrentTask(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        // A finishing or destroyed activity's task id is no longer a reliable one to keep, so
        // nothing is removed.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            try {
                // getTaskInfo throws IllegalArgumentException when the task has already gone.
                if (task.getTaskInfo().persistentId != activity.getTaskId()) {
                    task.finishAndRemoveTask();
                }
            } catch (IllegalArgumentException ignored) {
                Log.w("Launcher", "recent task already removed", ignored);
            }
        }
    }

    /** The language the player has in effect. */
    public static String language(Context context) {
        return Texts.language(context);
    }

    /** How the last attempt of this build ended, or null when there is nothing to report. */
    static String lastExit(Context context, Spec.Distribution distribution) {
        Properties launch = State.read(context, State.launch(distribution.id));
        // Only an attempt of the installed build is reported. After an update or reinstall the old
        // record is ignored.
        if (!build(context).equals(launch.getProperty("build"))) {
            return null;
        }
        // A recorded renderer failure comes first.
        RendererFailure failure = RendererFailure.last(State.folder(context), distribution.id,
                launch, build(context), false, 0);
        if (failure != null) {
            return failure.summary();
        }
        // Then the exit status the game reported itself.
        String recorded = launch.getProperty("exit");
        if (recorded != null) {
            // A recorded exit status is final: "0" reports nothing, even if the journal or the
            // system has a later record.
            return "0".equals(recorded) ? null : "exit " + recorded;
        }
        String java = launch.getProperty("javaCrash");
        long time = State.getLong(launch, "time", 0);
        long pid = State.getLong(launch, "pid", 0);
        // Then the system's record of the process's exit.
        String process = launch.getProperty("process", process(context, distribution));
        if (time > 0 && pid > 0 && process != null) {
            // The pid was stored from myPid(), so narrowing it to int loses nothing.
            String system = systemExit(context, time, (int) pid, process, java);
            if (system != null) {
                return system;
            }
        }
        // A Java crash the system did not report is still named.
        if (java != null) {
            return java;
        }
        // Finally a native signal recorded in the crash journal.
        int fatal = fatalSignal(State.folder(context), distribution.id,
                pid, time);
        return fatal != 0 ? "native signal " + fatal : null;
    }

    /** "1" when the device has at least the option's minimum RAM, otherwise "0". */
    static String memoryDefault(Spec.Option option, long totalBytes) {
        // 1024L makes the product a long, so no overflow. A minimum of 4 needs totalBytes of at
        // least 4294967296. A device reporting 3.7 GiB gets "0", and so does a totalMem of 0.
        return totalBytes >= option.defaultMinRamGiB * (1024L * 1024 * 1024) ? "1" : "0";
    }

    // This process's one-time migration, retried on later calls while all-files access is needed
    // but not granted.
    static synchronized void migrate(Context context, PortHooks hooks) {
        // Other tasks are removed on every call, not only the first.
        keepCurrentTask(context);
        if (migrated) {
            return;
        }
        // migrated stays false here, so a later attach tries again once all-files access has been
        // granted.
        if (Spec.get(context).allFilesAccess && !Storage.allFiles(context)) {
            return;
        }
        // A failing hook is logged and does not stop the launch.
        try {
            hooks.migrate(context);
        } catch (RuntimeException thrown) {
            Log.w("Launcher", "hooks migrate: " + thrown, thrown);
        }
        migrated = true;
    }

    static boolean migrationPending() {
        return !migrated;
    }

    // Records the start of a new instance when the build or pid changed, installs a process-wide
    // handler that records uncaught Java crashes under the watched edition, and stamps the pid and
    // process name into the edition's launch record.
    private static synchronized void monitor(Context context, Spec.Distribution distribution,
            String intendedRenderer) {
        String id = distribution.id;
        File folder = State.folder(context);
        String pid = Integer.toString(android.os.Process.myPid());
        String build = build(context);
        Properties existing = State.read(context, State.launch(id));
        boolean sameInstance = build.equals(existing.getProperty("build"));
        // A record with no pid yet counts as this pid. That is the state start() leaves it in, so
        // the record start() wrote is kept. A different build, or a pid from another process,
        // begins a fresh record here.
        if (!sameInstance || !pid.equals(existing.getProperty("pid", pid))) {
            recordStart(folder, id, build, intendedRenderer);
        }
        // The handler is installed once per process. Later attaches only change monitoredEdition,
        // which the handler reads when a crash happens, so a crash is recorded under the edition
        // attached most recently.
        boolean installHandler = monitoredEdition == null;
        monitoredEdition = id;
        if (installHandler) {
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, thrown) -> {
                try {
                    StackTraceElement[] trace = thrown.getStackTrace();
                    String where = trace.length == 0 ? "" : " at " + trace[0];
                    State.put(context, State.launch(monitoredEdition),
                            "javaCrash", thrown.getClass().getName() + where);
                } finally {
                    if (previous != null) {
                        previous.uncaughtException(thread, thrown);
                    }
                }
            });
        }
        String process = process(context, distribution);
        State.update(folder, State.launch(id), values -> {
            values.setProperty("pid", pid);
            if (process != null) {
                values.setProperty("process", process);
            }
        });
    }

    /** Opens the launcher page for one edition. */
    public static void openLauncher(Activity activity, String distribution) {
        openLauncher(activity, distribution, false);
    }

    /** Opens the launcher page for one edition, optionally asking it to start the game at once. */
    public static void openLauncher(Activity activity, String distribution, boolean auto) {
        // CLEAR_TASK with NEW_TASK empties the task the launcher lands in, so it starts as that
        // task's only activity.
        activity.startActivity(new Intent(activity, LauncherActivity.class)
                .putExtra("launcher.show", true)
                .putExtra(EXTRA_DISTRIBUTION, distribution)
                .putExtra(EXTRA_PLAY, auto)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * The effective value of an option: the player's stored choice when there is one, otherwise a
     * default chosen from the device's RAM when the option declares a minimum, otherwise the
     * declared value.
     */
    static String option(Context context, Spec.Option option) {
        // A 64-bit-only option is always off in a 32-bit process.
        if (option.arm64Only && !Process.is64Bit()) {
            return "0";
        }
        String chosen = State.get(context, "choices", "option." + option.key, null);
        if (chosen != null) {
            return chosen;
        }
        if (option.defaultMinRamGiB <= 0) {
            return option.value;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        if (manager != null) {
            manager.getMemoryInfo(info); // without a manager totalMem stays 0
        }
        return memoryDefault(option, info.totalMem);
    }

    /** Effective value for an option key, or null when no option has that key. */
    public static String option(Context context, String key) {
        for (Spec.Option option : Spec.get(context).options) {
            if (option.key.equals(key)) {
                return option(context, option);
            }
        }
        return null;
    }

    /** Whether an edition's activity is in this package. */
    static boolean present(Context context, Spec.Distribution distribution) {
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(
                    context.getPackageName(), distribution.activity), 0);
            return true;
        } catch (PackageManager.NameNotFoundException thisBuildDoesNotCarryIt) {
            return false;
        }
    }

    /** The process name declared for an edition's activity, or null when it is not in the package. */
    static String process(Context context, Spec.Distribution distribution) {
        try {
            return context.getPackageManager().getActivityInfo(new ComponentName(
                    context.getPackageName(), distribution.activity), 0).processName;
        } catch (PackageManager.NameNotFoundException thisBuildDoesNotCarryIt) {
            return null;
        }
    }

    /**
     * Whether an attempt reached its first frame: either the launch record says so, or the crash
     * journal's marker for that instance does.
     */
    static boolean reachedFrame(Context context, Spec.Distribution distribution,
            Properties launch) {
        if ("1".equals(launch.getProperty("reached"))) {
            return true;
        }
        // The first-frame marker sits at offset 5 of the journal.
        return crashMarker(State.folder(context), distribution.id,
                State.getLong(launch, "pid", 0), State.getLong(launch, "time", 0),
                5) == 1;
    }

    /** The editions that are in this package and fully installed, in declaration order. */
    public static List<String> ready(Context context) {
        Spec spec = Spec.get(context);
        List<String> ready = new ArrayList<>();
        for (Spec.Distribution distribution : spec.distributions) {
            if (present(context, distribution) && Install.ready(context, spec, distribution)) {
                ready.add(distribution.id);
            }
        }
        return ready;
    }

    /** Records why a start failed, as one line, with the time. */
    static void recordFailure(File folder, String distribution, String message) {
        String reason = message == null || message.trim().isEmpty()
                ? "?" : message.trim().replace('\n', ' ');
        State.update(folder, State.launch(distribution), values -> {
            values.setProperty("failed", reason);
            values.setProperty("failedTime", Long.toString(System.currentTimeMillis()));
        });
    }

    /**
     * Starts a fresh record for an attempt: the crash journal and renderer failure are deleted and
     * the launch record is replaced with the build, the start time and the renderer.
     */
    static void recordStart(File folder, String distribution, String build, String renderer) {
        // The journal and the renderer failure are deleted so their markers cannot be read as this
        // attempt's. If a delete fails, the lastModified check in crashMarker still rejects an
        // older journal.
        crashFile(folder, distribution).delete();
        RendererFailure.file(folder, distribution).delete();
        State.update(folder, State.launch(distribution), values -> {
            // Clearing drops everything left by the previous attempt: reached, exit, failed,
            // javaCrash, pid and process. That attempt's refusal and exit report therefore no
            // longer apply.
            values.clear();
            values.setProperty("build", build);
            values.setProperty("started", "1");
            values.setProperty("time", Long.toString(System.currentTimeMillis()));
            if (renderer != null) {
                values.setProperty("renderer", renderer);
            }
        });
    }

    /** A reason to refuse a fresh start, or null when there is none. */
    static String refusal(Context context, Spec.Distribution distribution) {
        return refusal(State.read(context, State.launch(distribution.id)), build(context));
    }

    // Only a failure recorded under this build, before a first frame was reached, counts.
    static String refusal(Properties launch, String build) {
        // A start failure stops counting once this build's attempt has reached a first frame.
        if (!build.equals(launch.getProperty("build")) || "1".equals(launch.getProperty("reached"))) {
            return null;
        }
        String reason = launch.getProperty("failed", "");
        return reason.isEmpty() ? null : reason;
    }

    /**
     * Records a renderer failure, returns to the launcher and ends this process.
     *
     * @param lost true when the renderer was working and ceased to; false when it failed to start
     */
    public static void rendererFailed(Activity activity, String message, boolean lost) {
        Spec.Distribution distribution = distributionOf(activity, Spec.get(activity));
        File folder = State.folder(activity);
        // The renderer recorded for the attempt comes first, then the intent's extra, then the
        // environment value.
        String renderer = State.read(folder, State.launch(distribution.id))
                .getProperty("renderer");
        if (renderer == null && activity.getIntent() != null) {
            renderer = activity.getIntent().getStringExtra(EXTRA_RENDERER);
        }
        if (renderer == null) {
            renderer = Os.getenv("PORT_RENDERER");
        }
        // Milliseconds since the first frame, or -1 when none was presented.
        long shown = presentedAt;
        // Math.max guards against a negative difference. presentedAt stays 0 until a frame is
        // presented, so -1 then means no frame.
        long sinceFirstFrame = shown > 0 ? Math.max(0, SystemClock.elapsedRealtime() - shown) : -1;
        String kind = lost ? "lost" : "start";
        Log.e("Launcher", "renderer failure (" + kind + ", " + renderer + ", "
                + sinceFirstFrame + " ms after the first frame): " + message);
        try {
            RendererFailure.write(RendererFailure.file(folder, distribution.id),
                    Process.myPid(), kind, renderer, System.currentTimeMillis(), sinceFirstFrame, message);
        } catch (IOException failedToRecord) {
            Log.w("Launcher", "renderer failure record: " + failedToRecord);
        }
        // The launcher is opened and the failure is recorded before the process is killed. Nothing
        // after killProcess runs.
        openLauncher(activity, distribution.id);
        activity.finish();
        Process.killProcess(Process.myPid());
    }

    // Brings the edition's existing task to the front, finishing this activity when it is in
    // that same task.
    static void resume(Activity activity, Spec.Distribution distribution) {
        ActivityManager manager =
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            if ((info.baseActivity != null
                    && distribution.activity.equals(info.baseActivity.getClassName()))
                    || (info.topActivity != null
                    && distribution.activity.equals(info.topActivity.getClassName()))) {
                task.moveToFront();
                // This activity is finished only when it sits in the task that was brought
                // forward. Only the first matching task is moved.
                if (info.persistentId == activity.getTaskId()) {
                    activity.finish();
                }
                return;
            }
        }
    }

    /**
     * Whether the edition is running: its process is alive (when it has a known process name) and
     * one of this app's tasks has its activity at the base or top. A failed query is logged and
     * answers false.
     */
    static boolean running(Context context, Spec.Distribution distribution) {
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            String process = process(context, distribution);
            // A known process that is not alive means no match. Without a process name, only the
            // tasks are checked.
            if (process != null && !alive(manager, process)) {
                return false;
            }
            for (ActivityManager.AppTask task : manager.getAppTasks()) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if ((info.baseActivity != null
                        && distribution.activity.equals(info.baseActivity.getClassName()))
                        || (info.topActivity != null
                        && distribution.activity.equals(info.topActivity.getClassName()))) {
                    return true;
                }
            }
        } catch (RuntimeException cannotAsk) {
            Log.w("Launcher", "tasks: " + cannotAsk);
        }
        return false;
    }

    private static void set(String name, String value) {
        try {
            // A null value is published as empty. The overwrite flag lets a later attach in the
            // same process replace earlier values.
            Os.setenv(name, value == null ? "" : value, true);
        } catch (ErrnoException e) {
            Log.w("Launcher", "setenv " + name + ": " + e);
        }
    }

    /**
     * Starts an edition's game activity with the edition id, the renderer and the intro choice,
     * after recording the start and remembering the edition as the last one played.
     */
    static void start(Activity activity, Spec.Distribution distribution, String renderer,
            PortHooks hooks) {
        if (!present(activity, distribution)) {
            // A missing activity is reported before anything is recorded or remembered as the last
            // edition.
            throw new ActivityNotFoundException(distribution.activity);
        }
        // The record is written before the game starts. When the game process attaches, monitor
        // finds the same build and no pid, so it keeps this record and only stamps its own pid.
        recordStart(State.folder(activity), distribution.id, build(activity), renderer);
        State.put(activity, "choices", "last", distribution.id);
        Intent intent = new Intent().setClassName(activity.getPackageName(), distribution.activity)
                .putExtra(EXTRA_DISTRIBUTION, distribution.id);
        if (renderer != null && !renderer.isEmpty()) {
            intent.putExtra(EXTRA_RENDERER, renderer);
        }
        if (distribution.intro) {
            intent.putExtra(EXTRA_SKIP_INTRO, "1".equals(
                    State.get(activity, "choices", "intro." + distribution.id,
                            distribution.introDefault ? "1" : "0")));
        }
        // The port may adjust the intent before the game starts.
        hooks.prepare(activity, distribution.id, intent);
        activity.startActivity(intent);
    }

    // The system's record of how the given process last exited since the given time, or null when
    // it has none worth naming. A recorded Java crash is preferred over the system's wording.
    private static String systemExit(Context context, long time, int pid, String process,
            String java) {
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Exit reasons come newest first, so one older than the start ends the search.
        try {
            // At most 16 entries are asked for, filtered to this pid.
            // getHistoricalProcessExitReasons exists only from API 30.
            for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(
                    context.getPackageName(), pid, 16)) {
                // Entries older than this attempt's start cannot describe it.
                if (info.getTimestamp() < time) {
                    break;
                }
                if (!process.equals(info.getProcessName())) {
                    continue;
                }
                String word = null;
                switch (info.getReason()) {
                    case ApplicationExitInfo.REASON_LOW_MEMORY:
                        word = "low memory";
                        break;
                    case ApplicationExitInfo.REASON_CRASH_NATIVE:
                        word = "native crash";
                        break;
                    case ApplicationExitInfo.REASON_ANR:
                        word = "ANR";
                        break;
                    case ApplicationExitInfo.REASON_EXIT_SELF:
                        // A self-exit ends the search either way. Status 0 is a clean exit with
                        // nothing to report.
                        return info.getStatus() == 0 ? null : "exit " + info.getStatus();
                    case ApplicationExitInfo.REASON_CRASH:
                        // The uncaught-exception handler's record names the crash more precisely.
                        if (java != null) {
                            return java;
                        }
                        word = "Java crash";
                        break;
                    // Other reasons are skipped, so an older entry can still name the exit.
                    default:
                        continue;
                }
                return word + (info.getDescription() == null
                        ? "" : ": " + info.getDescription());
            }
        } catch (RuntimeException failedToRetrieve) {
            Log.w("Launcher", "exit reasons: " + failedToRetrieve);
        }
        return null;
    }

    /**
     * The texture formats a mode can use: for Vulkan modes from the probe report for the mode's
     * driver, otherwise from the GPU's formats.
     */
    static Long textureCaps(Context context, Spec.Mode mode, Gpu gpu) {
        if (mode == null) {
            return null;
        }
        if (mode.vulkanKind()) {
            return TextureFormats.vulkan(Probe.report(context), mode.driverKey());
        }
        return gpu != null ? gpu.formats : null;
    }

    /** The text translated into the player's language. */
    public static String translated(Context context, String text) {
        return Texts.translated(context, text);
    }

    // ---- the launching edition's own answers, relayed to the native game ----

    /** The language the player has in effect. */
    public String language() {
        return Texts.language(activity);
    }

    // The language the player chose in the launcher, or null when none was chosen.
    public String chosenLanguage() {
        String chosen = State.read(activity, "choices")
                .getProperty("language", "");
        return chosen.isEmpty() ? null : chosen;
    }

    public String distribution() {
        return distribution.id;
    }

    // Records the exit status; a clean exit returns to the launcher and ends this process.
    public void exited(int status) {
        State.put(activity, State.launch(distribution.id), "exit", Integer.toString(status));
        if (status != 0) {
            return;
        }
        // Only a clean exit returns to the launcher. Any other status is just recorded and the
        // game stays in place.
        openLauncher(activity, distribution.id);
        activity.finish();
        Process.killProcess(Process.myPid());
    }

    // Records the exit status; a clean exit opens the launcher, on the next edition when one is
    // named, and then asks it to start that edition.
    public void exiting(int status, String next) {
        State.put(activity, State.launch(distribution.id), "exit", Integer.toString(status));
        if (status == 0) {
            // The process is not killed here. When a next edition is named, the launcher is asked
            // to start it at once.
            openLauncher(activity, next != null ? next : distribution.id, next != null);
        }
    }

    public void failed(String message) {
        recordFailure(State.folder(activity), distribution.id, message);
    }

    public String option(String key) {
        return option(activity, key);
    }

    public void recordRenderer(String renderer) {
        State.put(activity, State.launch(distribution.id), "renderer", renderer);
        set("PORT_RENDERER", renderer);
    }

    // The renderer the launcher passed in, or null when none was.
    public String renderer() {
        return activity.getIntent().getStringExtra(EXTRA_RENDERER);
    }

    public void rendererFailed(String message, boolean lost) {
        rendererFailed(activity, message, lost);
    }

    /** Whether the player chose to skip this edition's intro, or the edition's default. */
    public boolean skipIntro() {
        return "1".equals(State.get(activity, "choices", "intro." + distribution.id,
                distribution.introDefault ? "1" : "0"));
    }

    public void starting() {
        // Clears the recorded start failure.
        State.update(activity, State.launch(distribution.id), values -> {
            // Starting clears the previous refusal, so refusal() no longer blocks a fresh start.
            values.remove("failed");
            values.remove("failedTime");
        });
    }

    /** Where a part of this edition is installed, or null when the edition has no such part. */
    public File folder(String part) {
        Spec.Part match = distribution.part(part);
        return match == null ? null : Install.folder(activity, spec, distribution, match);
    }

    /** Marks the first frame as reached and, once per available update version, shows a notice
     *  about it over the given layout when there is one. */
    public void firstFrame(FrameLayout decor) {
        // Each Launch reports its first frame once, even if the frame callback keeps firing.
        if (reached) {
            return;
        }
        reached = true;

        // presentedAt is static, so it keeps the first frame of the process even across later
        // launches in it.
        if (presentedAt == 0) {
            presentedAt = SystemClock.elapsedRealtime();
        }
        String now = Long.toString(System.currentTimeMillis());
        State.update(activity, State.launch(distribution.id), values -> {
            values.setProperty("reached", "1");
            // A later first frame in the same record keeps the original reachedTime.
            if (!values.containsKey("reachedTime")) {
                values.setProperty("reachedTime", now);
            }
        });
        Updates.Info update = Updates.available(activity);
        if (update == null || decor == null) {
            return;
        }
        // One notice per update version.
        if (State.get(activity, "update", "noticed", "")
                .equals(Long.toString(update.versionCode))) {
            return;
        }
        State.put(activity, "update", "noticed", Long.toString(update.versionCode));
        banner(decor, Texts.fmt(activity, Texts.UPDATE_BANNER, update.versionName));
    }

    public boolean mightNeedTextureConversion() {
        // True only when the mode reads the cache and its formats are known not to fit.
        Spec.Mode mode = spec.mode(renderer() != null ? renderer() : spec.defaultMode);
        return mode != null && distribution.readsCache(mode)
                && Boolean.FALSE.equals(TextureFormats.supports(
                textureCaps(activity, mode, Gpu.get(activity)), spec.formats(distribution)));
    }
}
