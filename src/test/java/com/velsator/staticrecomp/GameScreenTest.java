/*
 * Robolectric tests that press Play on the launcher page, build the watcher activity from the
 * intent it starts, then build MainActivity from the intent the watcher starts for a result, and
 * drive the runtime that screen publishes as GameRuntime.current. Each test calls play() first,
 * which fills watch, game and gameIntent; start() reuses gameIntent for a fresh screen, and
 * report() sends a result back on it. Assertions read what the runtime recorded and the properties
 * files kept under filesDir/launcher, with the main looper run by hand after each step.
 */
package com.velsator.staticrecomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velsator.staticrecomp.launcher.FpsOverlay;
import com.velsator.staticrecomp.launcher.Launch;
import com.velsator.staticrecomp.launcher.LauncherActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The game screen, from Play on the launcher page through the watcher to the stand-in runtime. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity watch;
    /**
     * Replaced on every start(), so after a second start() it is the newer screen.
     */
    private MainActivity game;
    /**
     * receiveResult must be given this same intent to route a result back to the watcher.
     */
    private Intent gameIntent;

    /** Play on the launcher page, the watcher it starts and the game screen the watcher starts. */
    private GameRuntime play() throws Exception {
        // The device's record of where the APK's native libraries were extracted.
        app.getApplicationInfo().nativeLibraryDir =
                new File(app.getFilesDir().getParentFile(), "lib").getPath();
        Host.device(true);
        // The game folder gets both texture files before Play is pressed.
        File folder = Launch.folder(app, "velsator", "game");
        folder.mkdirs();
        for (String name : new String[] {"textures-s3.idx", "textures-s3.dat"}) {
            Files.write(new File(folder, name).toPath(), new byte[] {1});
        }
        Activity page = Start.open();
        // The Play view is found by its tag; the looper runs before the started intent is read,
        // since the click's work may be posted.
        page.getWindow().getDecorView().findViewWithTag("Play").performClick();
        idle();
        // The watcher launches the game for a result during setup(), so the intent can be read
        // right after.
        watch = Robolectric.buildActivity(GameWatchActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        gameIntent = shadowOf(watch).getNextStartedActivityForResult().intent;
        return start();
    }

    /** Creates the game screen from the watcher's intent and waits for the runtime's start. */
    private GameRuntime start() {
        game = Robolectric.buildActivity(MainActivity.class, gameIntent).setup().get();
        // Read right after setup, so it is the runtime this screen created; its own work is
        // drained before the main looper runs.
        GameRuntime runtime = GameRuntime.current;
        runtime.idle();
        idle();
        return runtime;
    }

    private static void idle() {
        // Runs tasks already due on the main looper without moving its clock; delayed posts need
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the looper clock, firing delayed posts such as the 1000 ms hold, 300 ms text
        // dialog and 700 ms report waits below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A missing record throws FileNotFoundException and fails the test.
     */
    private Properties record(String name) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(
                new File(app.getFilesDir(), "launcher/" + name + ".properties"))) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Read-modify-write, so earlier choices survive; a choice must be written before the screen is
     * created, which is why level 2 is written before the second start().
     */
    private void choose(String key, String value) throws IOException {
        File file = new File(app.getFilesDir(), "launcher/choices.properties");
        file.getParentFile().mkdirs();
        Properties choices = new Properties();
        if (file.isFile()) try (FileInputStream in = new FileInputStream(file)) {
            choices.load(in);
        }
        choices.setProperty(key, value);
        try (FileOutputStream out = new FileOutputStream(file)) {
            choices.store(out, null);
        }
    }

    /**
     * Depth-first in child order returning the first match, so the first TextView under the decor
     * is taken as the status line.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View decor(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** The texts a view draws. */
    private static List<String> drawn(View view) {
        // Only strings passed to the drawText(String, float, float, Paint) overload are collected;
        // other overloads are not recorded.
        List<String> texts = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void key(int action, int code, int source) {
        long now = SystemClock.uptimeMillis();
        // Device id 5 is set here and appears as the device in the runtime's gamepad entries.
        game.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, 0, 5, 0, 0, source));
    }

    @Test
    public void playUnpacksTheRuntimeAndShowsTheFirstFrame() throws Exception {
        // One MiB plus 4096 bytes with a varying pattern, so the size runs past the 1 << 20 given
        // to pack and a byte compare checks every part.
        byte[] library = new byte[(1 << 20) + 4096];
        for (int i = 0; i < library.length; i++) library[i] = (byte) (i * 31 >> 7);
        String packed = NativeLibraryTest.pack(library, 1 << 20).getPath();
        app.getApplicationInfo().sharedLibraryFiles = new String[] {packed};

        GameRuntime runtime = play();
        File unpacked = new File(app.getFilesDir(), "native/libfrostpunk_runtime.so");
        // The runtime is handed the unpacked path under filesDir/native, whose bytes must equal
        // the original.
        assertEquals(unpacked.getPath(), runtime.library);
        assertArrayEquals(library, Files.readAllBytes(unpacked.toPath()));
        File profile = new File(Environment.getExternalStorageDirectory(), "Velsator/userdata");
        // Compared with the canonical path, so the runtime's profile path is expected already
        // resolved.
        assertEquals(profile.getCanonicalPath(), runtime.profile);
        assertTrue(profile.isDirectory());
        assertTrue(runtime.frameRates.length >= 2);
        // The first frame hid the status line and marked the launch reached.
        TextView status = find(game.getWindow().getDecorView(), TextView.class);
        assertEquals(View.GONE, status.getVisibility());
        assertEquals("1", record("launch-velsator").getProperty("reached"));

        // A nonempty status shows exactly that text; an empty one hides the line again.
        runtime.status("Saving the game…");
        idle();
        assertEquals(Arrays.asList("Saving the game…"), Start.texts(game.getWindow().getDecorView()));
        runtime.status("");
        idle();
        assertEquals(View.GONE, status.getVisibility());
    }

    @Test
    public void touchBackAndGamepadReachTheRuntime() throws Exception {
        GameRuntime runtime = play();
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 110, 200);
        touch(MotionEvent.ACTION_UP, 110, 200);
        // Back taps Escape in the game.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, InputDevice.SOURCE_GAMEPAD);
        // The runtime passes a gamepad's axes and keys on to Java, which sends them back.
        runtime.gamepad(0, -1, 5, InputDevice.SOURCE_JOYSTICK, new float[] {0.5f, -1f});
        runtime.gamepad(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 5, InputDevice.SOURCE_GAMEPAD,
                null);
        idle();
        // Down, move and up arrive as pointer actions 0, 2 and 1; Back gives one "key 111", the
        // Escape code; button A (96) passes while volume up does not.
        assertEquals(Arrays.asList("pointer 0 0 100 200", "pointer 2 0 110 200",
                "pointer 1 0 110 200", "key 111", "gamepad 5 96 down", "axes 5 [0.5, -1.0]",
                "gamepad 5 96 up"), runtime.input);
    }

    @Test
    public void holdOpensTheDeveloperMenuThatRunsACommand() throws Exception {
        GameRuntime runtime = play();
        touch(MotionEvent.ACTION_DOWN, 50, 60);
        // Holding a finger still for a second counts as a hold.
        idleFor(1000);
        // The hold released the finger in the game and opened the menu.
        assertTrue(runtime.input.contains("pointer 3 0 50 60"));
        assertTrue(runtime.modal);
        // The first menu item opens the command list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        ListView commands = find(decor(ShadowAlertDialog.getLatestAlertDialog()), ListView.class);
        assertEquals("Add 100 coal", commands.getAdapter().getItem(0));
        commands.performItemClick(null, 0, 0);
        idle();
        // One queued command shows as a count of 1 and a "Queued" toast, and modal is cleared.
        assertEquals(1, runtime.commandState("coal"));
        assertEquals("Queued", ShadowToast.getTextOfLatestToast());
        assertFalse(runtime.modal);
    }

    @Test
    public void gameTextFieldIsEditedAndSubmitted() throws Exception {
        GameRuntime runtime = play();
        runtime.focusTextField();
        idleFor(300);
        Dialog input = ShadowDialog.getLatestDialog();
        assertTrue(input instanceof TextInputDialog && input.isShowing());
        assertTrue(game.keepNativeInputFocus());
        assertEquals("New London", find(decor(input), EditText.class).getText().toString());
        find(decor(input), EditText.class).setText("Winterhome");
        // Edits reach the runtime as typed, with no looper run in between.
        assertEquals("Winterhome", runtime.text);
        for (View button : buttons(decor(input))) {
            if (((Button) button).getText().toString().equals("OK")) button.performClick();
        }
        idle();
        // OK submits the text, closes the dialog and releases native input focus.
        assertEquals("Winterhome", runtime.submitted);
        assertFalse(input.isShowing());
        assertFalse(game.keepNativeInputFocus());
    }

    private static List<View> buttons(View view) {
        // Unlike find(), collects every Button, nested ones included.
        List<View> found = new ArrayList<>();
        if (view instanceof Button) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(buttons(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    @Test
    public void fpsDisplayDrawsTheFieldsOfEachLevel() throws Exception {
        choose("option.fps_counter", "1");
        play();
        // The sleep lets real time pass as well; the check below needs a drawn "x / y ms" entry
        // whose figures both start with a digit from 1 to 9.
        Thread.sleep(100);
        idleFor(600);
        List<String> frames = drawn(find(game.getWindow().getDecorView(), FpsOverlay.class));
        assertTrue(frames.contains("FPS:") && frames.contains("min / max"));
        assertFalse(frames.contains("CPU:"));
        assertTrue(String.join("|", frames).matches(".*\\|[1-9][0-9.]* / [1-9][0-9.]* ms\\|.*"));

        // Level 2 adds the system fields, sampled on their own thread.
        choose("option.fps_counter", "2");
        start();
        FpsOverlay overlay = find(game.getWindow().getDecorView(), FpsOverlay.class);
        // Polls up to 50 times at 100 ms, about five seconds, since the looper cannot drain the
        // sampling thread.
        for (int i = 0; i < 50 && !drawn(overlay).contains("CPU:"); i++) Thread.sleep(100);
        assertTrue(drawn(overlay).contains("CPU:"));
    }

    @Test
    public void photoGestureHelpTessellationAndPointer() throws Exception {
        // Registers the MediaStore provider so the photo can be added to the gallery.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        GameRuntime runtime = play();
        File photo = runtime.photo();
        idle();
        File gallery = new File(Environment.getExternalStorageDirectory(),
                "Pictures/Velsator/" + photo.getName());
        // The toast names the gallery path, and the copy matches the photo byte for byte.
        assertEquals(gallery.getPath(), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(gallery.toPath()));

        runtime.gestureHelp();
        idle();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Gestures", shadowOf(help).getTitle());
        TouchControls controls = find(game.getWindow().getDecorView(), TouchControls.class);
        assertTrue(controls.getContentDescription().toString().startsWith("Tap to select."));
        help.dismiss();

        runtime.askTessellation();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive answer is the runtime's first recorded tessellation reply.
        assertEquals(Boolean.TRUE, runtime.tessellation.get(0));

        assertTrue(runtime.pointer(true));
        idle();
        assertEquals(PointerIcon.getSystemIcon(game, PointerIcon.TYPE_ARROW),
                game.getWindow().getDecorView().getPointerIcon());
    }

    @Test
    public void cleanExitReturnsToTheLauncher() throws Exception {
        GameRuntime runtime = play();
        runtime.exit(0);
        idle();
        assertTrue(game.isFinishing());
        assertEquals("0", record("launch-velsator").getProperty("exit"));
        // The game's result is handed to the watcher by hand, keyed by gameIntent.
        shadowOf(watch).receiveResult(gameIntent, shadowOf(game).getResultCode(),
                shadowOf(game).getResultIntent());
        idle();
        assertTrue(watch.isFinishing());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(watch).getNextStartedActivity().getComponent().getClassName());
        // A clean exit leaves no crash session file behind.
        assertFalse(new File(app.getFilesDir(), "velsator-crash-session.txt").exists());
    }

    /** The watcher's report, once the game's result came back: its text, saved and copied. */
    private String report(int result, Intent data) throws IOException {
        shadowOf(watch).receiveResult(gameIntent, result, data);
        // The report dialog is posted with a delay, covered by 700 ms.
        idleFor(700);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        String message = shadowOf(dialog).getMessage().toString();
        // 14 is the length of "Report saved: "; the text after the last such marker is the saved
        // file's path.
        String saved = message.substring(message.lastIndexOf("Report saved: ") + 14);
        String text = new String(Files.readAllBytes(new File(saved).toPath()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Report copied", ShadowToast.getTextOfLatestToast());
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0)
                .getText().toString();
        assertTrue(copied.startsWith("Velsator crash report") && copied.contains(saved));
        // Joining message and file lets one contains() check cover both.
        return message + "\n" + text;
    }

    @Test
    public void crashGivesTheSavedCopyableReport() throws Exception {
        GameRuntime runtime = play();
        runtime.crash();
        // The watcher gets RESULT_CANCELED with no data; the report still names the native crash
        // and the journal's signal line.
        String report = report(Activity.RESULT_CANCELED, null);
        assertTrue(report, report.contains("Crash in native game code"));
        assertTrue(report, report.contains("Native journal: Native signal SIGSEGV"));
    }

    @Test
    public void startupErrorGivesTheReport() throws Exception {
        GameRuntime.startupError = "PanVK: cannot create the Vulkan device";
        play();
        // The startup error makes the game finish itself and store the message under "failed".
        assertTrue(game.isFinishing());
        assertEquals("PanVK: cannot create the Vulkan device",
                record("launch-velsator").getProperty("failed"));
        // The game's own result code and intent are forwarded here.
        String report = report(shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        assertTrue(report, report.contains("PanVK: cannot create the Vulkan device"));
    }
}
