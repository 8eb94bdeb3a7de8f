/*
 * Shows a progress dialog for an MD5 check that runs on another thread. The hashing thread writes
 * byte counts through update, and a main-thread Runnable reads them every 150 ms. start builds the
 * dialog on the main thread. close removes every pending post, including the refresh loop and a
 * start that has not run yet, then dismisses. cancel, from the button or a back dismissal, marks
 * the check cancelled, closes the dialog and runs the caller's stop action.
 */
package com.velsator.staticrecomp.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Small cancellable progress dialog shown while a local archive's MD5 is checked.
 */
final class ArchiveCheckDialog implements ArchiveMd5.Progress {
  private final Activity activity;
  private final Ui ui;
  private final String language;
  private final Runnable stop;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final WorkProgress meter = new WorkProgress();
  private AlertDialog dialog;
  private ProgressBar bar;
  private TextView amount;
  /**
   * Volatile because the hashing thread writes it and the main thread reads it. A total of -1
   * means the size is not yet known.
   */
  private volatile long done;
  private volatile long total = -1L;
  private boolean cancelled;
  private boolean closed;

  ArchiveCheckDialog(Activity activity, Ui ui, Runnable stop) {
    this.activity = activity;
    this.ui = ui;
    language = Texts.language(activity);
    this.stop = stop;
  }

  void start(String name) {
    handler.post(() -> {
      // close may run before this post does; in that case, or if the activity is going away, no
      // dialog is built.
      if (closed || activity.isFinishing() || activity.isDestroyed()) return;
      LinearLayout content = new LinearLayout(activity);
      content.setOrientation(LinearLayout.VERTICAL);
      content.setPadding(ui.dp(24), ui.dp(12), ui.dp(24), 0);
      content.addView(ui.label(name, 14, ui.text));
      bar = ui.progress();
      LinearLayout.LayoutParams barParams =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(8));
      barParams.topMargin = barParams.bottomMargin = ui.dp(12);
      content.addView(bar, barParams);
      amount = ui.label("", 13, ui.text);
      content.addView(amount);
      dialog = ui.show(ui.dialog()
          .setTitle(Texts.t(activity, Texts.VERIFY_MD5))
          .setView(content)
          .setNegativeButton(Texts.t(activity, Texts.CANCEL), (d, w) -> cancel())
          .setOnCancelListener(d -> cancel()));
      dialog.setCanceledOnTouchOutside(false);
      // The first refresh runs at once, and it keeps reposting itself until close clears the
      // handler.
      refresh.run();
    });
  }

  @Override public void update(long current, long length) {
    total = length;
    done = current;
  }

  boolean cancelled() { return cancelled; }

  void close() {
    closed = true;
    handler.removeCallbacksAndMessages(null);
    if (dialog != null) dialog.dismiss();
  }

  private void cancel() {
    // Both the negative button and the cancel listener call this, and the closed check makes the
    // stop action run only once.
    if (closed) return;
    cancelled = true;
    close();
    stop.run();
  }

  private final Runnable refresh = new Runnable() {
    @Override public void run() {
      long current = done;
      long length = total;
      bar.setIndeterminate(length < 0);
      if (length >= 0) {
        // A zero length shows a full bar. Double arithmetic avoids long overflow; with max 100, 50
        // MB done of 200 MB gives 25.
        bar.setProgress(length == 0 ? bar.getMax()
            : (int) Math.min(bar.getMax(), (double) current * bar.getMax() / length));
      }
      amount.setText(meter.describe(language, false, current, length, 0, 0));
      handler.postDelayed(this, 150);
    }
  };
}
