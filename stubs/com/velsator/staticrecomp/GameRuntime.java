package com.velsator.staticrecomp;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.os.Looper;
import android.system.Os;
import android.system.OsConstants;

import org.robolectric.shadows.ShadowActivityManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the native game runtime that MainActivity's NativeActivity loads: a plain game on
 * its own thread, started by ShadowNativeActivity. It calls MainActivity's callbacks in the order
 * the real runtime does (prepareNativeRuntime, prepareNativeProfile, getFrameRates,
 * localizeTouchControls, the loading status, then the first frame), then renders frames by its own
 * clock until the game screen goes. Through the shadows of the app's natives it records the input
 * it is sent (pointer, key, gamepad keys and axes), keeps a small developer catalog whose commands
 * change its state, one editable text field, and the tessellation answers. A run can ask it to
 * exit with a code, to crash with a native signal, or (before Play) to report a startup error.
 */
public final class GameRuntime {
    private static final long FRAME_NS = 16_666_667L;
    private static final long TOKEN = 7;

    /** The runtime of the game screen created last; the natives' shadows answer from it. */
    static volatile GameRuntime current;
    /** When set, the next run reports this startup error instead of showing its first frame. */
    static volatile String startupError;

    private final MainActivity activity;
    private final LinkedBlockingQueue<Runnable> work = new LinkedBlockingQueue<>();
    private volatile boolean presented, ended;

    /** What the runtime was handed: the library it loads, the profile, the display's rates. */
    volatile String library, profile;
    volatile int[] frameRates;
    /** Every input event the game received, one line each, e.g. "pointer 0 0 12 34". */
    final List<String> input = Collections.synchronizedList(new ArrayList<>());
    final List<Boolean> tessellation = Collections.synchronizedList(new ArrayList<>());

    /** The developer catalog: id to {safe, kind, state}; kind 0 toggles, kind 1 counts runs. */
    private final Map<String, int[]> commands = new LinkedHashMap<>();
    private final Map<String, String> names = new LinkedHashMap<>();
    private long epoch = 1;
    volatile boolean modal;
    final List<String> hints = Collections.synchronizedList(new ArrayList<>());

    /** The game's one text field: the city's name. */
    volatile String text = "New London";
    volatile boolean wantsText;
    volatile String submitted;

    /** The last 304 frame intervals in microseconds, oldest first, and the frame counter. */
    private final int[] intervals = new int[304];
    private long frames;

    private GameRuntime(MainActivity activity) {
        this.activity = activity;
        command("wireframe", "Wireframe", true, 0);
        command("coal", "Add 100 coal", true, 1);
        command("storm", "Start the storm", false, 1);
    }

    /** Loads the game for the game screen: its thread starts at once, as the native one does. */
    static void start(MainActivity activity) {
        GameRuntime runtime = new GameRuntime(activity);
        current = runtime;
        Thread thread = new Thread(runtime::run, "game-runtime");
        thread.setDaemon(true);
        thread.start();
    }

    private void command(String id, String name, boolean safe, int kind) {
        commands.put(id, new int[] {safe ? 1 : 0, kind, 0});
        names.put(id, name);
    }

    private void run() {
        try {
            startUp();
            long last = System.nanoTime();
            while (!ended && current == this && !activity.isDestroyed()) {
                Runnable job = work.poll(FRAME_NS, TimeUnit.NANOSECONDS);
                if (job != null) job.run();
                long now = System.nanoTime();
                if (presented && now - last >= FRAME_NS) {
                    frame((int) Math.min(Integer.MAX_VALUE, (now - last) / 1000));
                    last = now;
                }
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    /** The callbacks up to the first frame, or up to the startup error. */
    private void startUp() {
        try {
            library = activity.prepareNativeRuntime();
            profile = activity.prepareNativeProfile();
        } catch (IOException failure) {
            activity.showNativeStatus("\u0005" + failure.getMessage());
            return;
        }
        frameRates = activity.getFrameRates();
        activity.localizeTouchControls(Os.getenv("PORT_LANGUAGE"),
                "Game: tap to select, drag to look around, hold for the developer menu");
        activity.showNativeStatus("");
        String error = startupError;
        startupError = null;
        if (error != null) {
            activity.showNativeStatus("\u0005" + error);
            return;
        }
        presented = true;
        activity.showNativeStatus("\u0001");
    }

    private synchronized void frame(int micros) {
        System.arraycopy(intervals, 1, intervals, 0, intervals.length - 1);
        intervals[intervals.length - 1] = micros;
        frames++;
    }

    /** Runs a step on the runtime's thread and waits for it, as the native thread would act. */
    private <T> T on(Callable<T> step) {
        FutureTask<T> task = new FutureTask<>(step);
        work.add(task);
        try {
            return task.get(10, TimeUnit.SECONDS);
        } catch (Exception failure) {
            throw new IllegalStateException("The game runtime did not answer", failure);
        }
    }

    /** Waits until the runtime has done everything asked of it so far, its start included. */
    void idle() {
        on(() -> null);
    }

    // ---- what a run can ask of the game ----

    /** The player quits: the game says so, then finishes its activity (a clean exit for 0). */
    void exit(int code) {
        on(() -> {
            activity.onNativeExiting(code);
            ended = true;
            if (code == 0) activity.runOnUiThread(activity::finish);
            else died(ApplicationExitInfo.REASON_EXIT_SELF, code);
            return null;
        });
    }

    /** The game dies of a native signal: its crash marker and journal, then the process's end. */
    void crash() {
        on(() -> {
            int pid = android.os.Process.myPid();
            write(new File(activity.getFilesDir(), "velsator-crash.txt"),
                    "Native signal SIGSEGV (11) at 0x0 in thread game-runtime\n"
                            .getBytes(StandardCharsets.UTF_8));
            String journal = Os.getenv("PORT_CRASH_JOURNAL");
            if (journal != null && !journal.isEmpty()) {
                try (RandomAccessFile out = new RandomAccessFile(journal, "rw")) {
                    out.seek(0);
                    out.writeByte(OsConstants.SIGSEGV);
                    out.writeInt(Integer.reverseBytes(pid));
                }
            }
            ended = true;
            died(ApplicationExitInfo.REASON_CRASH_NATIVE, OsConstants.SIGSEGV);
            return null;
        });
    }

    /** The system's record of the game process's end. */
    private void died(int reason, int status) {
        ActivityManager manager = activity.getSystemService(ActivityManager.class);
        shadowOf(manager).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder
                .newBuilder()
                .setProcessName(activity.getPackageName())
                .setPid(android.os.Process.myPid())
                .setReason(reason)
                .setStatus(status)
                .setTimestamp(System.currentTimeMillis())
                .build());
    }

    /** A status line or command, as the game sends it. */
    void status(String value) {
        on(() -> {
            activity.showNativeStatus(value);
            return null;
        });
    }

    /** The player takes a photo: the game saves it in the profile and asks for the gallery copy. */
    File photo() {
        return on(() -> {
            File folder = new File(profile, "Pictures/Velsator");
            folder.mkdirs();
            File png = new File(folder, "photo-" + frames() + ".png");
            BufferedImage image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 16; x++) image.setRGB(x, x % 9, 0xE8742A);
            ImageIO.write(image, "png", png);
            activity.showNativeStatus("\u0003" + png.getPath());
            return png;
        });
    }

    void askTessellation() {
        on(() -> {
            activity.showTessellationWarning("Tessellation",
                    "This GPU may run slowly with tessellation. Turn it on?", "Turn on", "Keep off");
            return null;
        });
    }

    void gestureHelp() {
        on(() -> {
            activity.showGestureHelp("Gestures",
                    "Tap to select. Drag to look around. Hold to open the developer menu.", "Close");
            return null;
        });
    }

    /**
     * The game shows or hides the mouse pointer; the answer of showPointer. That waits for its
     * apply on the UI thread, which is the caller's, so the caller's looper runs meanwhile.
     */
    boolean pointer(boolean visible) throws Exception {
        FutureTask<Boolean> task = new FutureTask<>(() -> activity.showPointer(visible));
        work.add(task);
        while (!task.isDone()) shadowOf(Looper.getMainLooper()).idle();
        return task.get();
    }

    /** A gamepad event the game passes on to Java: a key, or axes when the code is negative. */
    void gamepad(int action, int code, int device, int source, float[] axes) {
        on(() -> {
            activity.onNativeGamepad(action, code, device, source, axes);
            return null;
        });
    }

    /** The player taps the game's name field, which then wants text. */
    void focusTextField() {
        wantsText = true;
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    // ---- the answers of the natives, through their shadows ----

    void record(String event) {
        input.add(event);
    }

    synchronized long frameTimes(int[] out) {
        int count = Math.min(out.length, intervals.length);
        System.arraycopy(intervals, intervals.length - count, out, out.length - count, count);
        return frames;
    }

    private synchronized long frames() {
        return frames;
    }

    /** Bits 0 and 1: the developer menu is available, while the game is running. */
    int state() {
        return presented && !ended ? 3 : 0;
    }

    synchronized String catalog() {
        StringBuilder text = new StringBuilder().append(epoch)
                .append("\nT\tTitle\tDeveloper menu")
                .append("\nT\tHint\tHold a finger on the game to open the developer menu");
        for (Map.Entry<String, int[]> entry : commands.entrySet()) {
            int[] c = entry.getValue();
            text.append("\nC\t").append(entry.getKey()).append('\t').append(c[0]).append('\t')
                    .append(c[1] == 0 ? c[2] : 0).append('\t').append(c[1]).append('\t')
                    .append(names.get(entry.getKey()));
        }
        return text.toString();
    }

    synchronized boolean execute(String id, long requestEpoch) {
        if (requestEpoch != epoch || state() != 3) return false;
        if (id.equals("refresh")) {
            epoch++;
            return true;
        }
        int[] command = commands.get(id);
        if (command == null) return false;
        command[2] = command[1] == 0 ? 1 - command[2] : command[2] + 1;
        return true;
    }

    /** The developer command's state: on (1) or off (0) for a toggle, the runs of an action. */
    synchronized int commandState(String id) {
        return commands.get(id)[2];
    }

    /** The menu opens anywhere on the game while it runs; the game has no other hold gesture. */
    boolean menuAt(float x, float y) {
        return state() == 3;
    }

    String[] snapshot() {
        return wantsText ? new String[] {Long.toString(TOKEN), "24", text, "Name of the city",
                null, null} : null;
    }

    boolean replace(long token, String value, int selection, int selectionEnd, boolean submit) {
        if (token != TOKEN || !wantsText) return false;
        text = value;
        record("text " + value + " " + selection + "-" + selectionEnd + (submit ? " submit" : ""));
        if (submit) {
            submitted = value;
            wantsText = false;
        }
        return true;
    }
}
