package com.velsator.staticrecomp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, in the Robolectric host that stands in for the device: opens the app as the home
 * screen does (its launcher intent), prints the visible text of the page and saves a picture of it
 * as target/launcher.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
public class Start {
    @Test
    public void launcher() throws Exception {
        // The APK carries the GPU probe; the page shows its answer.
        Host.device(true);
        ProbeStandIn.carry(RuntimeEnvironment.getApplication());
        // GitHub serves the port's current release, so the automatic update check has its answer.
        File release = new File("target/github/velsator/staticrecomp/v1.0");
        release.mkdirs();
        java.nio.file.Files.write(new File(release, "update.json").toPath(),
                "{\"schema\": 1, \"latest\": {\"versionCode\": 1, \"versionName\": \"1.0\"}}".getBytes());
        Activity page;
        try (GithubStandIn github = GithubStandIn.start(new File("target/github"))) {
            page = open();
            ProbeStandIn.run();
            for (int i = 0; i < 20; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
                Thread.sleep(50);
            }
        }
        System.out.println("---- " + page.getClass().getSimpleName() + " ----");
        for (String line : texts(page.getWindow().getDecorView())) System.out.println(line);
        File png = new File("target/launcher.png");
        save(page.getWindow().getDecorView(), png);
        System.out.println("---- saved " + png.getAbsolutePath());
    }

    /** The activity the home screen would start, created and resumed. */
    public static Activity open() throws ClassNotFoundException {
        Host.device(true);
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    /** Presses Play on the launcher page: the watcher it starts, then the game screen the watcher starts. */
    public static Activity play(Activity page) {
        page.getWindow().getDecorView().findViewWithTag("Play").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Activity watch = Robolectric.buildActivity(GameWatchActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        return Robolectric.buildActivity(MainActivity.class,
                shadowOf(watch).getNextStartedActivityForResult().intent).setup().get();
    }

    /** The text of every shown TextView below the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Lays the view out at the screen's size and writes it as a PNG. */
    public static void save(View view, File png) throws Exception {
        int width = view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getResources().getDisplayMetrics().heightPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
