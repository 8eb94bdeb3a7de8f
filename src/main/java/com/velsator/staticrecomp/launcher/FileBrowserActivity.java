/*
 * Shows a directory browser and returns one chosen path to the caller through the activity result.
 * onCreate builds the title, path line, button bar and list, then picks a start directory. show()
 * refills the shared items list, either with one directory's entries filtered by mode or, when
 * given null, with the root listing of volumes, Downloads and the game's storage folder. The field
 * current links the steps: null means the root listing, which hides the bar and makes back cancel
 * the picker. Row badges are worked out on one background thread and cached by absolute path for
 * the adapter to read on the main thread.
 */
package com.velsator.staticrecomp.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-app file picker that browses the file tree directly; listing needs all-files access.
 */
public final class FileBrowserActivity extends Activity {
  /** Intent extra: int picker mode. */
  static final String MODE = "mode";
  /** Intent extra: String absolute starting directory. */
  static final String START = "start";
  /** Result extra: the chosen path. */
  static final String RESULT = "path";

  private Ui ui;
  private Spec spec;

  private TextView path;
  private TextView up;
  private TextView select;
  private TextView empty;
  private LinearLayout bar;
  private ListView list;
  private Adapter adapter;
  /**
   * Backs the adapter and the click listener, which reads it by position. Only show() refills it,
   * always followed by notifyDataSetChanged.
   */
  private final List<Item> items = new ArrayList<>();

  /** 1 picks a folder, 2 a .zip, 3 an .exe, 4 a .zip or .so. */
  private int mode;
  /**
   * Directory being listed, or null for the root listing. back(), up(), choose(), the bar's
   * visibility and badge scheduling all test it.
   */
  private File current;
  /**
   * Typed as Object and cast back in onDestroy. It is assigned only on API 33 and up, so on older
   * levels it stays null.
   */
  private Object backCallback;

  private static final class Item {
    final File file;
    final String title;
    final String detail;
    final boolean folder;

    Item(File file, String title, String detail, boolean folder) {
      this.file = file;
      this.title = title;
      this.detail = detail;
      this.folder = folder;
    }
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    ui = new Ui(this);
    spec = Spec.get(this);
    // With no extra the picker falls back to folder mode.
    mode = getIntent().getIntExtra(MODE, Pickers.FOLDER);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(ui.backdrop());
    root.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));

    // The title follows the mode; any mode other than ZIP, GOG or DRIVER gets the folder title.
    TextView title =
        ui.label(
            Texts.t(
                this,
                mode == Pickers.ZIP
                    ? Texts.BROWSER_ZIP
                    : (mode == Pickers.DRIVER
                        ? Texts.BROWSER_DRIVER
                        : (mode == Pickers.GOG ? Texts.GOG_PICK : Texts.BROWSER_FOLDER))),
            20,
            ui.text);
    title.setTypeface(ui.titleFont);
    root.addView(title);
    path = ui.label("", 12, ui.muted);
    root.addView(path);

    bar = new LinearLayout(this);
    up = ui.button("↑  " + Texts.t(this, Texts.BROWSER_UP), 1, this::up);
    select = ui.button(Texts.t(this, Texts.BROWSER_SELECT), 0, this::choose);
    select.setTextSize(15);
    bar.addView(up, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout.LayoutParams second =
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.4f);
    second.leftMargin = ui.dp(8);
    bar.addView(select, second);
    LinearLayout.LayoutParams barParams =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    barParams.topMargin = ui.dp(6);
    barParams.bottomMargin = ui.dp(6);
    root.addView(bar, barParams);

    FrameLayout body = new FrameLayout(this);
    list = new ListView(this);
    list.setDivider(null);
    list.setDividerHeight(ui.dp(6));
    adapter = new Adapter();
    list.setAdapter(adapter);
    list.setOnItemClickListener((parent, view, position, id) -> open(items.get(position)));
    body.addView(list);

    empty = ui.label("", 15, ui.muted);
    empty.setGravity(Gravity.CENTER);
    body.addView(
        empty,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER));
    root.addView(
        body,
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    setContentView(root);
    ui.edgeToEdge(root);

    // Gesture back on API 33 and up comes through this callback, and onBackPressed handles the
    // key. Both end in back().
    if (Build.VERSION.SDK_INT >= 33) {
      OnBackInvokedCallback callback = this::back;
      backCallback = callback;
      getOnBackInvokedDispatcher()
          .registerOnBackInvokedCallback(
              OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    // Start at the requested path's nearest directory, else at the last folder used.
    String start = getIntent().getStringExtra(START);
    File dir = start == null ? null : new File(start);
    while (dir != null && !dir.isDirectory()) dir = dir.getParentFile();
    if (dir == null) {
      String last = State.get(this, "choices", "browser.last", "");
      if (!last.isEmpty() && new File(last).isDirectory()) {
        dir = new File(last);
      }
    }
    // A null dir here produces the root listing.
    show(dir);
  }

  @Override
  protected void onResume() {
    // onResume also runs right after onCreate, so the first listing is built twice.
    super.onResume();
    // The storage grant may have changed while away: list again.
    show(current);
  }

  @Override
  public void onBackPressed() {
    back();
  }

  private void back() {
    if (current == null) {
      // Back from the root listing cancels the picker.
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    up();
  }

  private void up() {
    if (current == null) return;
    // A volume root goes straight back to the root listing.
    for (Storage.Volume v : Storage.volumes(this)) {
      // A volume root's own parent is not offered, so up from it always returns to the roots.
      if (v.root.equals(current)) {
        show(null);
        return;
      }
    }
    File parent = current.getParentFile();
    // A null parent (the filesystem root) and a parent that cannot be read both lead to the root
    // listing.
    if (parent == null || !parent.canRead()) parent = null; // unreadable parent: go to roots
    show(parent);
  }

  private void show(File dir) {
    items.clear();
    empty.setText("");
    empty.setOnClickListener(null);
    // The grant is checked on every listing, so revoking it in settings shows its effect on the
    // next show().
    boolean granted = Storage.allFiles(this);

    // A non-null dir without the grant falls to the root branch, which resets current to null.
    if (dir != null && granted) {
      current = dir;
      path.setText(dir.getPath());
      File[] kids = dir.listFiles();
      // listFiles returns null when the directory cannot be read. current stays set in that case,
      // so the bar and the up button remain usable.
      if (kids == null) {
        empty.setText(Texts.t(this, Texts.BROWSER_DENIED));
      } else {
        // Folders sort first, then names compare without case. For example, a.zip, c/, b.zip, A/
        // becomes A/, c/, a.zip, b.zip.
        Arrays.sort(
            kids,
            (a, b) -> {
              if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
              return a.getName().compareToIgnoreCase(b.getName());
            });
        for (File k : kids) {
          // Dot-prefixed names are hidden, folders included.
          if (k.getName().startsWith(".")) continue;
          String lower = k.getName().toLowerCase(Locale.ROOT);
          // Folders are listed in every mode. In the file test, && binds before ||, so ZIP or DRIVER
          // takes .zip, DRIVER also .so, GOG .exe, and FOLDER no files.
          if (k.isDirectory()) {
            items.add(new Item(k, k.getName(), null, true));
          } else if ((mode == Pickers.ZIP || mode == Pickers.DRIVER)
                  && lower.endsWith(".zip")
              || (mode == Pickers.DRIVER && lower.endsWith(".so"))
              || (mode == Pickers.GOG && lower.endsWith(".exe"))) {
            items.add(new Item(k, k.getName(), Texts.size(this, k.length()), false));
          }
        }
        // The empty message also appears when files exist but none pass the mode filter.
        if (items.isEmpty()) empty.setText(Texts.t(this, Texts.BROWSER_EMPTY));
      }
    } else {
      current = null;
      path.setText(granted ? "" : Texts.t(this, Texts.PERM_FILES));
      // Roots: every storage volume, Downloads and the game's storage folder.
      for (Storage.Volume v : Storage.volumes(this)) {
        // Each volume row shows its path and its free space.
        items.add(
            new Item(
                v.root,
                v.title,
                v.root.getPath() + " · " + Texts.fmt(this, Texts.FREE, Texts.size(this, v.root.getUsableSpace())),
                true));
      }
      File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      if (downloads.isDirectory()) {
        items.add(new Item(downloads, Texts.t(this, Texts.DOWNLOADS), downloads.getPath(), true));
      }
      File base = spec.storageRoot();
      // The game's folder is offered only when the spec names storage and that folder already
      // exists.
      if (!spec.storage.isEmpty() && base.isDirectory()) {
        items.add(new Item(base, spec.label, base.getPath(), true));
      }
      // The roots are built and then discarded, so without the grant the list is empty and only
      // the tappable message remains.
      if (!granted) {
        // Without the grant, offer the settings screen instead of the roots.
        items.clear();
        empty.setText(Texts.t(this, Texts.PERM_FILES));
        // After the settings screen returns, onResume runs show() again with the new grant.
        empty.setOnClickListener(v -> Storage.requestAllFiles(this, 1));
      }
    }
    // At the root listing the whole bar is hidden. Select appears only in folder mode inside a
    // directory.
    up.setVisibility(current != null ? View.VISIBLE : View.GONE);
    select.setVisibility(mode == Pickers.FOLDER && current != null ? View.VISIBLE : View.GONE);
    bar.setVisibility(current != null ? View.VISIBLE : View.GONE);
    adapter.notifyDataSetChanged();
    // Each new listing scrolls back to the top.
    list.setSelection(0);
  }

  private void open(Item item) {
    if (item.folder) {
      show(item.file);
      return;
    }
    // Remembers the file's folder, so a later launch without a start path opens there.
    State.put(this, "choices", "browser.last", item.file.getParent());
    setResult(RESULT_OK, new Intent().putExtra(RESULT, item.file.getAbsolutePath()));
    finish();
  }

  private void choose() {
    // Guards against a stray click, since the button is hidden in these cases anyway.
    if (current == null || mode != Pickers.FOLDER) return;
    State.put(this, "choices", "browser.last", current.getAbsolutePath());
    setResult(RESULT_OK, new Intent().putExtra(RESULT, current.getAbsolutePath()));
    finish();
  }

  /**
   * A missing key means the path has not been queued. A key mapped to null means it is queued or
   * has no badge, and a string is the finished badge. The map is read and written only on the main
   * thread.
   */
  private final Map<String, String> badges = new HashMap<>();
  /**
   * One worker thread scans rows in queue order. onDestroy stops it.
   */
  private final ExecutorService badgeWork = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Adds what a row holds to its detail line: for a folder the parts already present in it, for
   * a zip the parts it carries. Scored off the main thread and cached per path.
   */
  private void badge(Item item, TextView detail) {
    String key = item.file.getAbsolutePath();
    if (badges.containsKey(key)) {
      String badge = badges.get(key);
      detail.setText(join(item.detail, badge));
      return;
    }
    // Reserve the row before queuing, so rebinding a recycled view does not queue the same file
    // again.
    badges.put(key, null);
    badgeWork.execute(
        () -> {
          String badge = null;
          try {
            // A folder is tested against every part of every distribution.
            if (item.folder) {
              // A folder badge names the parts whose files are already in it.
              List<String> present = new ArrayList<>();
              for (Spec.Distribution dist : spec.distributions) {
                for (Spec.Part part : dist.parts) {
                  if (Install.present(part, item.file)) present.add(Texts.of(this, part.title));
                }
              }
              if (!present.isEmpty()) {
                badge = Texts.fmt(this, Texts.HAS_GAME, String.join(", ", present));
              }
            } else if (mode == Pickers.ZIP) {
              try (FileInputStream in = new FileInputStream(item.file);
                  Zip archive = new Zip(in.getChannel())) {
                List<String> names = new ArrayList<>();
                boolean allStored = true;
                for (Install.ArchivePart part : Install.plan(archive, spec)) {
                  names.add(Texts.of(this, part.part.title));
                  // allStored stays true only if every planned part has compressed == 0. For
                  // example, parts with 0 and 0 add the stored note, while 0 and 5 do not. With no
                  // parts there is no badge at all.
                  allStored &= part.compressed == 0;
                }
                if (!names.isEmpty()) {
                  badge = Texts.fmt(this, Texts.HAS_GAME, String.join(", ", names));
                  if (allStored) badge += " · " + Texts.t(this, Texts.ZIP_STORED);
                }
              }
            }
          } catch (Exception ignored) {
            // A file that cannot be read simply gets no badge.
          }
          // Copies the value into an effectively final local for the posted lambda.
          String result = badge;
          handler.post(
              () -> {
                // The result is written on the main thread. notifyDataSetChanged then rebinds the
                // rows, and badge() finds the cached key and sets the text.
                badges.put(key, result);
                adapter.notifyDataSetChanged();
              });
        });
  }

  /**
   * Joins two detail parts, skipping empty ones. For example, join("1.2 MB", null) gives "1.2 MB",
   * and join("a", "b") gives "a · b".
   */
  private static String join(String first, String second) {
    if (first == null || first.isEmpty()) return second;
    if (second == null || second.isEmpty()) return first;
    return first + " · " + second;
  }

  @Override
  protected void onDestroy() {
    // Interrupts a running scan and drops queued ones, so posts from the worker stop once it
    // halts.
    badgeWork.shutdownNow();
    if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
      getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((OnBackInvokedCallback)backCallback);
    }
    super.onDestroy();
  }

  private final class Adapter extends BaseAdapter {
    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Positions serve as ids, since items is rebuilt on every show().
      return position;
    }

    @Override
    public View getView(int position, View convert, ViewGroup parent) {
      Item item = items.get(position);
      LinearLayout row;
      TextView label;
      TextView sub;
      // A recycled row is assumed to hold the label at child 0 and the detail at child 1, as built
      // below.
      if (convert instanceof LinearLayout) {
        row = (LinearLayout)convert;
        label = (TextView)row.getChildAt(0);
        sub = (TextView)row.getChildAt(1);
      } else {
        row = new LinearLayout(FileBrowserActivity.this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10));
        row.setMinimumHeight(ui.dp(52));
        GradientDrawable box = new GradientDrawable();
        box.setColor(ui.cell);
        box.setCornerRadius(ui.dp(12));
        row.setBackground(box);
        label = ui.label("", 16, ui.text);
        sub = ui.label("", 12, ui.muted);
        row.addView(label);
        row.addView(sub);
      }
      label.setText((item.folder ? "📁  " : "📦  ") + item.title);
      sub.setText(item.detail != null ? item.detail : "");
      // Badges are computed only inside a directory, never for the root listing's rows.
      if (current != null) badge(item, sub);
      // Rows with a badge are highlighted.
      String known = badges.get(item.file.getAbsolutePath());
      // Only a finished, non-null badge highlights the row. Rows that are queued or have no badge
      // keep the normal colour.
      label.setTextColor(known != null ? ui.accent : ui.text);
      // The detail line collapses when there is neither a size nor a badge, as with plain folders.
      sub.setVisibility(sub.getText().length() > 0 ? View.VISIBLE : View.GONE);
      return row;
    }
  }
}
