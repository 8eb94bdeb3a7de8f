/*
 * Runs a fullscreen, transparent dialog that edits one native text field. create pulls a snapshot
 * from native code, holding a token, a length limit, the starting text and three optional labels,
 * and builds the dialog only when the required parts are present. Once the dialog is shown, each
 * text edit is pushed at once through nativeReplace and selection moves are pushed one frame
 * later. Confirming sends the text with submit set and closes only if native code accepts it. Any
 * other way of closing puts back the starting text. The flags ready, finished and closing keep
 * these paths from overlapping.
 */
package com.velsator.staticrecomp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.window.OnBackInvokedDispatcher;

import java.util.function.Consumer;

/**
 * Edits a native text field through an Android input. Text and selection changes are mirrored
 * back into the native field; the fullscreen transparent window shows only a strip above the keyboard.
 */
final class TextInputDialog extends Dialog {
  /**
   * Parsed from snapshot[0] and sent with every nativeReplace call to name the native field being
   * edited.
   */
  private final long token;
  private final CursorEditor editor;
  /**
   * Kept unfiltered so cancel can put back exactly the text the native field started with.
   */
  private final String original;
  /**
   * Posted for selection changes and removed before every direct apply, so a stale pending push
   * never runs after a newer one or after the dialog closes.
   */
  private final Runnable echo = () -> apply(false);
  /**
   * True only from the show listener until dismissal, so the setText and setSelection calls made
   * during construction are never pushed to native code.
   */
  private boolean ready;
  /**
   * Once set, apply returns false and neither listener pushes anything more.
   */
  private boolean finished;
  /**
   * Lets the body of cancel run only once, whichever of the Back key, the back callback, the
   * button or dismiss reaches it first.
   */
  private boolean closing;

  private TextInputDialog(Activity activity, String[] snapshot, Runnable dismissed,
                          Consumer<Float> alpha) {
    super(activity, android.R.style.Theme_Material_NoActionBar);
    // parseLong throws on non-numeric text; create checks only that the entry is non-null.
    token = Long.parseLong(snapshot[0]);
    original = snapshot[2];
    // Twelve density-independent pixels converted to pixels; at density 2.75 this is 33 px, and
    // the vertical padding is 33 / 2 = 16 px by integer division.
    int pad = Math.round(activity.getResources().getDisplayMetrics().density * 12f);
    FrameLayout root = new FrameLayout(getContext());
    root.setForceDarkAllowed(false);
    LinearLayout panel = new LinearLayout(getContext());
    panel.setOrientation(LinearLayout.HORIZONTAL);
    panel.setGravity(Gravity.CENTER_VERTICAL);
    panel.setBackgroundColor(0xFF182027);
    panel.setPadding(pad, pad / 2, pad, pad / 2);
    panel.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    panel.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
    editor = new CursorEditor(getContext());
    editor.setSingleLine(true);
    editor.setTextSize(20f);
    editor.setTextColor(0xFFFFFFFF);
    editor.setHintTextColor(0xFFAAB8C2);
    editor.setHint(label(snapshot[3], "Enter text"));
    editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    editor.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
        | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    // Keep autofill away from the game text.
    editor.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    editor.setSaveEnabled(false);
    // snapshot[1] is the maximum length. The filter is set before setText, so it also limits the
    // starting text shown in the editor.
    editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(snapshot[1]))});
    editor.setText(original);
    editor.setSelection(editor.length());
    // A width of 0 with weight 1 gives the editor whatever width the two buttons leave.
    panel.addView(editor, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    Button cancel = new Button(getContext());
    Button confirm = new Button(getContext());
    cancel.setText(label(snapshot[4], "Cancel"));
    confirm.setText(label(snapshot[5], "OK"));
    panel.addView(cancel);
    panel.addView(confirm);
    root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    setContentView(root);
    setCanceledOnTouchOutside(false);
    editor.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }
      public void onTextChanged(CharSequence text, int start, int before, int count) {}
      public void afterTextChanged(Editable text) {
        // The current selection goes with this push, so any pending selection echo is dropped as
        // redundant.
        if (ready && !finished) { editor.removeCallbacks(echo); apply(false); }
      }
    });
    confirm.setOnClickListener(view -> commit());
    cancel.setOnClickListener(view -> cancel());
    editor.setOnEditorActionListener((view, actionId, event) -> {
      // Accepts either the IME Done action or a hardware Enter key; anything else is passed on by
      // returning false.
      if (actionId != EditorInfo.IME_ACTION_DONE &&
          (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) return false;
      // A hardware Enter sends both down and up events. Committing only on down, or when there is
      // no event, commits once, while returning true consumes both events.
      if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) commit();
      return true;
    });
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      // Ignoring visibility keeps room for bars and cutouts even while they are hidden.
      Insets safe = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() |
          WindowInsets.Type.displayCutout());
      // The panel sits above whichever is taller, the navigation area or the keyboard.
      int bottom = Math.max(safe.bottom, insets.getInsets(WindowInsets.Type.ime()).bottom);
      FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) panel.getLayoutParams();
      p.leftMargin = safe.left;
      p.rightMargin = safe.right;
      p.bottomMargin = bottom;
      panel.setLayoutParams(p);
      int height = activity.getWindow().getDecorView().getHeight();
      // Reports the share of the activity height the panel and keyboard leave uncovered. For
      // example, height 2400, bottom 900 and panel 150 give 1 - 1050/2400 = 0.5625. The value is
      // clamped to 0..1 and is 1 before layout, when the height is still 0.
      alpha.accept(height > 0 ? Math.max(0f, Math.min(1f,
          1f - (bottom + panel.getHeight()) / (float) height)) : 1f);
      return insets;
    });
    // Runs on every close path. It clears ready so late selection events post nothing, restores
    // alpha to 1 and tells the caller.
    setOnDismissListener(dialog -> {
      editor.removeCallbacks(echo);
      ready = false;
      activity.getSystemService(InputMethodManager.class)
          .hideSoftInputFromWindow(editor.getWindowToken(), 0);
      alpha.accept(1f);
      dismissed.run();
    });
    setOnShowListener(dialog -> {
      getWindow().setBackgroundDrawable(new ColorDrawable(0));
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND |
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // Not fitting system windows passes raw insets to the root listener. ADJUST_NOTHING below
      // stops the keyboard from resizing the window, so that listener is the only thing that moves
      // the panel.
      getWindow().setDecorFitsSystemWindows(false);
      getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      // Lay out into cutout areas; the insets listener turns them into panel margins.
      WindowManager.LayoutParams attrs = getWindow().getAttributes();
      attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
      getWindow().setAttributes(attrs);
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
          WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
      // From API 33 the Back gesture goes through this callback. Overlay priority routes it to
      // cancel ahead of normal handlers.
      if (Build.VERSION.SDK_INT >= 33)
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_OVERLAY, this::cancel);
      ready = true;
      editor.requestFocus();
      // Asks for a fresh insets pass so the panel margins and alpha are set before the keyboard
      // appears.
      editor.requestApplyInsets();
      // Posted so the keyboard request runs after focus has been taken, and skipped if the dialog
      // closed in between.
      editor.post(() -> {
        if (isShowing()) activity.getSystemService(InputMethodManager.class)
            .showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
      });
    });
  }

  /**
   * Sends the whole text and selection. getSelectionStart and getSelectionEnd return -1 when there
   * is no selection, so both are clamped to 0. The native result is returned unchanged.
   */
  private boolean apply(boolean submit) {
    if (finished) return false;
    return nativeReplace(token, editor.getText().toString(), Math.max(0, editor.getSelectionStart()),
        Math.max(0, editor.getSelectionEnd()), submit);
  }

  private void commit() {
    editor.removeCallbacks(echo);
    // If native code rejects the submit, the dialog stays open with the edits intact. finished is
    // set before super.dismiss so the dismiss override does not reroute to cancel.
    if (apply(true)) { finished = true; hideIme(); super.dismiss(); }
  }

  private final class CursorEditor extends EditText {
    CursorEditor(Context context) { super(context); }

    @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        // Handle Back before the IME does, so it always cancels the dialog.
        if (event.getAction() == KeyEvent.ACTION_UP) cancel();
        return true;
      }
      return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Several selection changes in one pass are merged into one posted echo, because each change
     * replaces the pending one.
     */
    @Override protected void onSelectionChanged(int start, int end) {
      super.onSelectionChanged(start, end);
      if (ready && !finished) { removeCallbacks(echo); post(echo); }
    }
  }

  static TextInputDialog create(Activity activity, Runnable dismissed, Consumer<Float> alpha) {
    String[] snapshot = nativeSnapshot();
    // Returns null when the snapshot is missing, has the wrong size or lacks the token, limit or
    // text. The three label entries may be null because label supplies defaults.
    return snapshot == null || snapshot.length != 6 || snapshot[0] == null || snapshot[1] == null ||
        snapshot[2] == null ? null : new TextInputDialog(activity, snapshot, dismissed, alpha);
  }

  @Override public void cancel() {
    if (closing) return;
    closing = true;
    editor.removeCallbacks(echo);
    // Restores the starting text with the caret at its end, but only if no commit has already been
    // accepted.
    if (!finished) nativeReplace(token, original, original.length(), original.length(), false);
    finished = true;
    hideIme();
    super.cancel();
  }

  /**
   * Routes outside dismissals to cancel unless a commit was accepted, so the native text never
   * stays half-edited.
   */
  @Override public void dismiss() {
    if (finished) super.dismiss();
    else cancel();
  }

  private void hideIme() {
    getContext().getSystemService(InputMethodManager.class)
        .hideSoftInputFromWindow(editor.getWindowToken(), 0);
  }

  private static String label(String value, String fallback) {
    // Null and empty labels both fall back to the default wording.
    return value == null || value.isEmpty() ? fallback : value;
  }

  static native boolean nativeEnabled();
  private static native String[] nativeSnapshot();
  private static native boolean nativeReplace(long token, String text, int selection, int selectionEnd,
      boolean submit);
}
