package com.velsator.staticrecomp;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsator.staticrecomp.launcher.FpsOverlay;
import com.velsator.staticrecomp.launcher.VelsatorData;
import com.velsator.staticrecomp.launcher.VelsatorTextures;
import com.velsator.staticrecomp.launcher.Launch;

import java.io.File;
import java.io.IOException;

public final class MainActivity extends android.app.NativeActivity {
  private volatile String pending = "Velsator static recompilation\nWaiting for original game data and native runtime";
  private volatile File activeProfile;
  private TextView status;
  private AlertDialog tessellationWarning;
  private AlertDialog startupFailure;
  private AlertDialog gestureHelp;
  private TouchControls controls;
  private FpsOverlay fpsOverlay;
  private Launch launch;
  private volatile boolean presented;
  private String startupError;
  private final java.util.concurrent.atomic.AtomicLong pointerSequence = new java.util.concurrent.atomic.AtomicLong();

  private native static void nativeTessellationAnswer(boolean accepted);

  public void onNativeGamepad(int action, int code, int device, int source, float[] axes) {
    runOnUiThread(() -> {
      if (controls == null) return;
      if (code >= 0) {
        var time = android.os.SystemClock.uptimeMillis();
        controls.gamepadKey(new android.view.KeyEvent(time, time, action, code, 0, 0, device, 0, 0, source));
      } else if (axes != null) {
        controls.gamepadAxes(device, source, axes);
      }
    });
  }

  @Override public void onWindowFocusChanged(boolean focused) {
    if (!focused && controls != null) {
      controls.cancel();
    }
    super.onWindowFocusChanged(focused);
    if (focused) {
      immersive();
    }
  }

  @Override public void onCreate(Bundle saved) {
    try {
      CrashReport.configureLogs(getFilesDir(), getIntent().getBooleanExtra("crash.watched", false) && !getIntent().getBooleanExtra("crash.rendererOnly", false));
    } catch (Exception ignored) {
      android.util.Log.w("Velsator", "Cannot configure logs", ignored);
    }
    allowRotation();
    installCrashHandler();
    setResult(android.app.Activity.RESULT_OK);
    launch = Launch.attach(this);
    launch.starting();
    try {
      VelsatorData.attach(this);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot validate game resource packages", e);
    }
    super.onCreate(saved);
    allowRotation();
    PortSupport.capturePreviousExit(this);
    setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    immersive();
    status = new TextView(this);
    status.setTextColor(Color.WHITE);
    status.setBackgroundColor(0x99101820);
    status.setTextSize(13);
    status.setPadding(20, 10, 20, 10);
    status.setText(pending);
    addContentView(status, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP));
    if (getPackageName().equals("com.velsator.staticrecomp")) {
      controls = new TouchControls(this);
      controls.attach(this);
      fpsOverlay = FpsOverlay.create(this, TouchControls::frameTimes);
      if (fpsOverlay != null) {
        controls.addOverlay(fpsOverlay);
        fpsOverlay.start();
      }
      if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
    }
  }

  @Override protected void onDestroy() {
    if (tessellationWarning != null) tessellationWarning.dismiss();
    if (startupFailure != null) startupFailure.dismiss();
    if (gestureHelp != null) gestureHelp.dismiss();
    if (controls != null) controls.close();
    super.onDestroy();
  }

  private void immersive() {
    getWindow().getDecorView().setForceDarkAllowed(false);
    getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    var controller = getWindow().getInsetsController();
    if (controller != null) {
      controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      controller.hide(WindowInsets.Type.systemBars());
    }
    var params = getWindow().getAttributes();
    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    getWindow().setAttributes(params);
  }

  private void installCrashHandler() {
    var previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, problem) -> {
      try {
        var text = new java.io.StringWriter();
        problem.printStackTrace(new java.io.PrintWriter(text));
        try (var out = new java.io.FileOutputStream(new File(getFilesDir(), "velsator-crash.txt"))) {
          out.write(("Java " + thread.getName() + '\n' + text).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
      } catch (Throwable ignored) {
      }
      if (previous != null) previous.uncaughtException(thread, problem);
    });
  }

  private static int[] frameRates(Display.Mode selected, Display.Mode[] modes) {
    var values = new java.util.TreeSet<Integer>();
    for (var mode : modes) {
      var rate = Math.round(mode.getRefreshRate());
      if (mode.getPhysicalWidth() == selected.getPhysicalWidth() && mode.getPhysicalHeight() == selected.getPhysicalHeight() && 0 < rate && rate <= 1000) values.add(rate);
    }
    var current = Math.round(selected.getRefreshRate());
    if (0 < current && current <= 1000) values.add(current);
    var result = new int[values.size() + 1];
    result[0] = current;
    var position = 1;
    for (var rate : values) result[position++] = rate;
    return result;
  }

  private void allowRotation() {
    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
  }

  void developerClosed() {
    if (!isFinishing() && !isDestroyed()) immersive();
  }

  public String prepareNativeProfile() throws IOException {
    var intended = getIntent().getStringExtra("userdata");
    var requested = PortProfile.leaf(intended == null ? android.system.Os.getenv("PORT_USERDATA") : intended);
    if (!android.os.Environment.isExternalStorageManager()) {
      runOnUiThread(() -> PortSupport.requestStorageAccess(this));
      throw new IOException("Allow file access for Velsator, then start the game again to use persistent saved games.");
    }
    activeProfile = PortProfile.prepare(android.os.Environment.getExternalStorageDirectory(), new File(getFilesDir(), "profile"), requested);
    android.util.Log.i("VelsatorSupport", "FP_PROFILE_READY persistent=1");
    return activeProfile.getPath();
  }

  public String prepareNativeRuntime() throws IOException {
    var directory = android.system.Os.getenv("PORT_PART_GAME");
    VelsatorTextures.recover(directory == null ? new File(getExternalFilesDir(null), "game") : new File(directory));
    return NativeLibrary.prepare(this, this::showNativeStatus);
  }

  public String exportPhoto(String value) {
    Uri uri = null;
    try {
      var source = new File(value).getCanonicalFile();
      var profile = activeProfile;
      if (profile == null) throw new IOException("Game profile is not ready");
      var allowed = new File(profile, "Pictures/Velsator").getCanonicalFile();
      if (!allowed.equals(source.getParentFile()) || !source.getName().endsWith(".png")) throw new IOException("Invalid game photo path");
      var values = new android.content.ContentValues();
      values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, source.getName());
      values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
      values.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Velsator");
      values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 1);
      uri = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) throw new IOException("Cannot create gallery photo");
      try (var input = new java.io.FileInputStream(source); var output = getContentResolver().openOutputStream(uri)) {
        if (output == null) throw new IOException("Cannot open gallery photo");
        var buffer = new byte[65536];
        for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
      }
      values.clear();
      values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
      if (getContentResolver().update(uri, values, null, null) != 1) throw new IOException("Cannot publish gallery photo");
      String location = null;
      try (var cursor = getContentResolver().query(uri, new String[] { android.provider.MediaStore.Images.Media.DATA }, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) location = cursor.getString(0);
      }
      if (location == null || location.isEmpty()) throw new IOException("Cannot resolve gallery photo path");
      android.util.Log.i("VelsatorPhoto", "PHOTO_EXPORTED " + uri);
      final var displayed = location;
      runOnUiThread(() -> Toast.makeText(this, displayed, Toast.LENGTH_LONG).show());
      return location;
    } catch (IOException | RuntimeException error) {
      if (uri != null) {
        try {
          getContentResolver().delete(uri, null, null);
        } catch (RuntimeException ignored) {
        }
      }
      android.util.Log.e("VelsatorPhoto", "Gallery export failed; original photo remains in the game profile", error);
      runOnUiThread(() -> Toast.makeText(this, value, Toast.LENGTH_LONG).show());
      return null;
    }
  }

  @Override public void onBackPressed() {
    if (controls != null && controls.hideKeyboard()) return;
    if (controls != null) {
      controls.cancel();
      controls.pulse(android.view.KeyEvent.KEYCODE_ESCAPE);
    } else super.onBackPressed();
  }

  @Override public boolean dispatchKeyEvent(android.view.KeyEvent event) {
    if (controls != null && controls.gamepadKey(event)) return true;
    return super.dispatchKeyEvent(event);
  }

  @Override public boolean dispatchGenericMotionEvent(android.view.MotionEvent event) {
    if (controls != null && controls.gamepadMotion(event)) return true;
    return super.dispatchGenericMotionEvent(event);
  }

  public boolean keepNativeInputFocus() {
    return controls != null && controls.textInputActive();
  }

  public void onGamepadAttached() {
    allowRotation();
  }

  @Override protected void onPause() {
    if (fpsOverlay != null) fpsOverlay.stop();
    if (controls != null) {
      controls.cancel();
      controls.hideKeyboard();
    }
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    if (fpsOverlay != null) fpsOverlay.start();
  }

  // Native status messages may start with a control character that selects a command.
  public void showNativeStatus(String value) {
    if (value.equals("\u0001")) {
      gamePresented();
      return;
    }
    if (value.isEmpty() && !presented) {
      showNativeStatus("Loading game resources…");
      return;
    }
    if (value.startsWith("\u0005")) launch.failed(value.substring(1));
    else if (
      value.startsWith("Native game runtime returned") ||
      value.startsWith("Missing ") ||
      value.startsWith("Cannot ")
    ) launch.failed(value);
    if (value.startsWith("\u0005")) {
      var message = value.substring(1);
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed() || message.equals(startupError)) return;
        startupError = message;
        if (message.startsWith("PanVK: ") && getIntent().getBooleanExtra("crash.watched", false)) {
          setResult(android.app.Activity.RESULT_CANCELED, new Intent().putExtra("crash.exitCode", 78).putExtra("crash.startupError", message));
          finish();
          return;
        }
        if (controls != null) controls.failed();
        if (status != null) {
          status.setText(message);
          status.setVisibility(android.view.View.VISIBLE);
        }
        if (tessellationWarning != null) tessellationWarning.dismiss();
        if (startupFailure != null) startupFailure.dismiss();
        var ru = java.util.Locale.getDefault().getLanguage().equals("ru");
        startupFailure = new AlertDialog.Builder(this)
          .setTitle(ru ? "Не удалось запустить игру" : "Game could not start")
          .setMessage(message)
          .setPositiveButton(ru ? "Открыть лаунчер" : "Open launcher", (dialog, which) -> {
            var intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
              startActivity(intent);
              finish();
            }
          })
          .setNegativeButton(ru ? "Закрыть" : "Close", null)
          .show();
      });
      return;
    }
    if (value.equals("\u0004")) {
      runOnUiThread(() -> {
        if (controls != null) {
          controls.cancel();
          controls.hideKeyboard();
        }
      });
      return;
    }
    if (value.startsWith("\u0003")) {
      exportPhoto(value.substring(1));
      return;
    }
    pending = value;
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (status != null) {
          status.setText(value);
          status.setVisibility(value.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
        }
      }
    });
  }

  public void gamePresented() {
    presented = true;
    showNativeStatus("");
    runOnUiThread(() -> {
      if (controls != null) controls.presented();
      launch.firstFrame(null);
    });
  }

  public void onNativeExiting(int code) {
    if (launch != null) launch.exiting(code, null);
  }

  public boolean showPointer(boolean visible) {
    if (isFinishing() || isDestroyed()) {
      android.util.Log.e("VelsatorProbe", "ANDROID_POINTER_FAILED stage=activity_stopped accepted=0");
      return false;
    }
    final var sequence = pointerSequence.incrementAndGet();
    final var type = visible ? android.view.PointerIcon.TYPE_ARROW : android.view.PointerIcon.TYPE_NULL;
    final var accepted = new java.util.concurrent.atomic.AtomicBoolean(true);
    final var applied = new java.util.concurrent.CountDownLatch(1);
    android.util.Log.i("VelsatorProbe", "ANDROID_POINTER_REQUEST sequence=" + sequence + " visible=" + (visible ? 1 : 0) + " type=" + type);
    try {
      runOnUiThread(new Runnable() {
        @Override public void run() {
          if (sequence != pointerSequence.get()) {
            android.util.Log.i("VelsatorProbe", "ANDROID_POINTER_SUPERSEDED sequence=" + sequence + " type=" + type);
            applied.countDown();
            return;
          }
          try {
            if (isFinishing() || isDestroyed()) throw new IllegalStateException("Activity stopped before pointer apply");
            final var view = getWindow().getDecorView();
            final var icon = android.view.PointerIcon.getSystemIcon(MainActivity.this, type);
            if (icon == null) throw new IllegalStateException("System pointer icon is NULL");
            view.setPointerIcon(icon);
            if (view.getPointerIcon() != icon) throw new IllegalStateException("View pointer-icon readback differs");
            android.util.Log.i("VelsatorProbe", "ANDROID_POINTER_APPLIED sequence=" + sequence + " visible=" + (visible ? 1 : 0) + " type=" + type + " same_object=1");
          } catch (RuntimeException error) {
            accepted.set(false);
            android.util.Log.e("VelsatorProbe", "ANDROID_POINTER_FAILED stage=apply sequence=" + sequence + " type=" + type, error);
          } finally {
            applied.countDown();
          }
        }
      });
    } catch (RuntimeException error) {
      android.util.Log.e("VelsatorProbe", "ANDROID_POINTER_FAILED stage=enqueue sequence=" + sequence + " type=" + type, error);
      return false;
    }
    // From the native thread the apply is only posted; its answer is awaited, and one that does
    // not come (the UI thread may itself be waiting on the native thread) counts as a failure.
    try {
      if (!applied.await(1, java.util.concurrent.TimeUnit.SECONDS)) return false;
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      return false;
    }
    return accepted.get();
  }

  public int[] getFrameRates() {
    var display = getDisplay();
    if (display == null) display = getWindowManager().getDefaultDisplay();
    return frameRates(display.getMode(), display.getSupportedModes());
  }

  public void localizeTouchControls(String languageCode, String contentDescription) {
    runOnUiThread(() -> {
      if (controls != null) controls.localize(languageCode, contentDescription);
    });
  }

  public void showGestureHelp(String title, String message, String close) {
    runOnUiThread(() -> {
      if (controls != null) {
        controls.cancel();
        controls.hideKeyboard();
        controls.setContentDescription(message);
      }
      if (gestureHelp != null) gestureHelp.dismiss();
      gestureHelp = PortSupport.showHelp(this, title, message, close);
    });
  }

  public void showTessellationWarning(String title, String message, String positive, String negative) {
    runOnUiThread(() -> {
      if (isFinishing() || isDestroyed()) {
        nativeTessellationAnswer(false);
        return;
      }
      if (tessellationWarning != null) return;
      if (controls != null) {
        controls.cancel();
        controls.hideKeyboard();
      }
      tessellationWarning = new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positive, (dialog, which) -> nativeTessellationAnswer(true))
        .setNegativeButton(negative, (dialog, which) -> nativeTessellationAnswer(false))
        .create();
      tessellationWarning.setOnDismissListener(dialog -> {
        nativeTessellationAnswer(false);
        tessellationWarning = null;
        developerClosed();
      });
      tessellationWarning.show();
    });
  }
}
