/*
 * Builds a developer command menu from a catalog text that native code supplies, and sends the
 * chosen command id back to native code along with the catalog's epoch. A root dialog splits
 * commands into two groups, each group opens a sorted, searchable list, and commands in the unsafe
 * group need a confirmation step first. poll is meant to run repeatedly: it closes the menu when
 * the two low bits of the native state are not both set, and re-reads the catalog when those bits
 * have just become set or no entries are loaded. At most one dialog is tracked in current at a
 * time, and labels fall back to their English key when the catalog has none.
 */
package com.velsator.staticrecomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

final class DebugCommands {
	/**
	 * Preference key that is set to true once the hint toast has actually appeared; after that,
	 * poll never shows the hint again.
	 */
	private static final String HINT = "hold-menu-hint-v1-shown";

	/**
	 * One command line from the catalog. For kind 0, a state below 2 shows as Off or On and a
	 * state of 3 shows as Applied, which makes selecting the entry only rebuild the list.
	 */
	private static final class Entry {
		String id, name;
		boolean safe;
		int state, kind;
	}

	private final Activity activity;
	private final SharedPreferences preferences;
	private final TouchControls controls;
	private final ArrayList<Entry> entries = new ArrayList<>();
	private final HashMap<String, String> words = new HashMap<>();
	/**
	 * Epoch of the last accepted catalog; it is passed to native code with each command and with
	 * the hint report.
	 */
	private long epoch;
	private boolean incomplete, hintPending;
	private AlertDialog current;
	/**
	 * State from the previous poll; menuAt and the catalog re-read both test its two low bits.
	 */
	private int lastState;

	DebugCommands(Activity activity, TouchControls controls) {
		this.activity = activity;
		this.controls = controls;
		preferences = activity.getSharedPreferences("developer-menu", Activity.MODE_PRIVATE);
	}

	private static native String nativeCatalog();
	private static native boolean nativeExecute(String id, long epoch);
	private static native int nativeState();
	private static native boolean nativeMenuAt(float x, float y);
	private static native void nativeHintShown(String text, long epoch);
	private static native void nativeModal(boolean open);

	private AlertDialog.Builder dialog() {
		return new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
	}

	/**
	 * Removes the old dialog's dismiss listener before dismissing it, so replacing one dialog with
	 * another skips the close side effects. The new dialog's listener acts only while that dialog
	 * is still current, so a stale dismissal does nothing.
	 */
	private void display(AlertDialog.Builder builder, Runnable cancel) {
		if (current != null) { current.setOnDismissListener(null); current.dismiss(); }
		AlertDialog alert = builder.create();
		current = alert;
		alert.setOnCancelListener(d -> { if (cancel == null) close(); else cancel.run(); });
		alert.setOnDismissListener(d -> {
			if (current == alert) {
				current = null; nativeModal(false); controls.cancel();
				((MainActivity) activity).developerClosed();
			}
		});
		nativeModal(true);
		alert.show();
	}

	private void root() {
		display(dialog()
			.setTitle(word("Title"))
			.setItems(new String[] { word("Safe"), word("Unsafe") }, (d, item) -> group(item == 0))
			.setNegativeButton(word("Close"), (d, item) -> close()), null);
	}

	private void group(boolean safe) {
		ArrayList<Entry> subset = new ArrayList<>();
		for (Entry entry : entries)
			if (entry.safe == safe) subset.add(entry);
		Collator collator = Collator.getInstance();
		subset.sort((left, right) -> collator.compare(left.name, right.name));

		AlertDialog.Builder builder = dialog();
		LinearLayout layout = new LinearLayout(builder.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		EditText search = new EditText(builder.getContext());
		search.setSingleLine(true);
		search.setHint(word("Search"));
		layout.addView(search);
		ListView list = new ListView(builder.getContext());
		ArrayList<Entry> filtered = new ArrayList<>(subset);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(
			builder.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
		// Case-insensitive substring match on the name and id joined together. For example, the
		// query "fps" matches an entry named "Show FPS". filtered is kept in step with the adapter
		// rows, so a clicked position maps straight to its entry.
		Runnable filter = () -> {
			String query = search.getText().toString().toLowerCase(Locale.ROOT);
			filtered.clear(); adapter.clear();
			for (Entry entry : subset) {
				if ((entry.name + " " + entry.id).toLowerCase(Locale.ROOT).contains(query)) {
					filtered.add(entry);
					// Gives "  [On]" for state 1, "  [Off]" for any state below 2 other than 1,
					// and "  [Applied]" for state 3, but only for kind 0; every other entry gets
					// no suffix.
					String suffix = entry.kind == 0 && entry.state < 2
						? "  [" + word(entry.state == 1 ? "On" : "Off") + "]"
						: entry.kind == 0 && entry.state == 3
							? "  [" + word("Applied") + "]" : "";
					adapter.add(entry.name + suffix);
				}
			}
			adapter.notifyDataSetChanged();
		};
		list.setAdapter(adapter);
		// Runs once with an empty query so the whole group is listed before any typing.
		filter.run();
		search.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { filter.run(); }
			@Override public void afterTextChanged(Editable s) {}
		});
		list.setOnItemClickListener((parent, view, position, id) -> select(filtered.get(position), safe));
		// Sets the list to 55% of the screen height; on a 2000 px tall screen that is 1100 px.
		int height = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.55f);
		layout.addView(list, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, height));
		builder.setTitle(word(safe ? "Safe" : "Unsafe") + (incomplete ? " \u2014 " + word("Incomplete") : ""))
			.setView(layout)
			.setNegativeButton(word("Back"), (d, item) -> root())
			.setNeutralButton(word("Refresh"), (d, item) -> {
				// If native code accepts the refresh, the catalog is re-read 400 ms later and this
				// group reopens only if a dialog is still open and the read succeeds; until then
				// the root dialog is shown.
				if (nativeExecute("refresh", epoch))
					controls.postDelayed(() -> { if (active() && read()) group(safe); }, 400);
				root();
			});
		// Cancelling the list returns to the root dialog instead of closing the menu.
		display(builder, this::root);
	}

	private void select(Entry entry, boolean safe) {
		if (entry.kind == 0 && entry.state == 3) { group(safe); return; }
		// Unsafe commands need confirmation, and cancelling that step returns to the unsafe list.
		if (!safe) {
			display(dialog().setTitle(word("Confirm"))
				.setMessage(entry.name + "\n\n" + word("Warning"))
				.setPositiveButton(word("Execute"), (d, item) -> execute(entry))
				.setNegativeButton(word("Cancel"), (d, item) -> group(false)),
				() -> group(false));
		} else execute(entry);
	}

	private void execute(Entry entry) {
		String result = nativeExecute(entry.id, epoch) ? word("Queued") : word("Rejected");
		close();
		Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
	}

	// Catalog: first line is the epoch, then "T" label, "C" command and "X" incomplete-flag lines.
	private boolean read() {
		String text = nativeCatalog();
		// A failed read returns false before any field is touched, so the previous entries, labels
		// and epoch stay in place.
		if (text == null || text.isEmpty()) return false;
		String[] lines = text.split("\n");
		long requestEpoch;
		try { requestEpoch = Long.parseLong(lines[0]); } catch (RuntimeException e) { return false; }
		ArrayList<Entry> parsed = new ArrayList<>();
		HashMap<String, String> labels = new HashMap<>();
		boolean partial = false;
		try {
			for (int i = 1; i < lines.length; i++) {
				// The limit of 6 lets the final name field contain tabs. Lines with any other tag
				// or field count are skipped.
				String[] fields = lines[i].split("\t", 6);
				if (fields.length == 3 && fields[0].equals("T")) labels.put(fields[1], fields[2]);
				else if (fields.length == 6 && fields[0].equals("C")) {
					Entry entry = new Entry();
					entry.id = fields[1]; entry.safe = fields[2].equals("1");
					// A non-numeric state or kind throws, and the catch below then rejects the
					// whole catalog.
					entry.state = Integer.parseInt(fields[3]); entry.kind = Integer.parseInt(fields[4]);
					entry.name = fields[5]; parsed.add(entry);
				} else if (fields.length == 2 && fields[0].equals("X")) partial = !fields[1].equals("0");
			}
		} catch (RuntimeException failure) { return false; }
		// A catalog without a Title label is rejected. Stored state is replaced only after every
		// check has passed.
		if (!labels.containsKey("Title")) return false;
		epoch = requestEpoch; entries.clear(); entries.addAll(parsed);
		words.clear(); words.putAll(labels); incomplete = partial;
		return true;
	}

	private String word(String english) {
		String value = words.get(english);
		return value != null ? value : english;
	}

	boolean active() { return current != null; }

	void close() {
		// Clears current and removes the listener before dismissing, so the dismiss listener does
		// not repeat this cleanup. The cleanup still runs when no dialog is open.
		AlertDialog alert = current; current = null;
		if (alert != null) alert.setOnDismissListener(null);
		if (alert != null) alert.dismiss();
		nativeModal(false); controls.cancel();
		((MainActivity) activity).developerClosed();
	}

	boolean menuAt(float x, float y) {
		// Only answers when no dialog is open and the last polled state had both low bits set;
		// native code then decides based on the coordinates.
		return !active() && (lastState & 3) == 3 && nativeMenuAt(x, y);
	}

	void poll() {
		int state = nativeState();
		if ((state & 3) != 3) {
			if (active()) close();
			lastState = state; return;
		}
		// The result of read is ignored here; a failed read keeps the previously loaded catalog.
		if ((lastState & 3) != 3 || entries.isEmpty()) read();
		lastState = state;
		if (hintPending || preferences.getBoolean(HINT, false) || active()
				|| !activity.hasWindowFocus() || activity.isFinishing()
				|| activity.isDestroyed() || !words.containsKey("Hint")) return;
		String hint = word("Hint");
		long hintEpoch = epoch;
		Toast toast = Toast.makeText(activity, hint, Toast.LENGTH_LONG);
		// Setting this flag before show stops later polls from queueing more toasts; it is cleared
		// when the toast hides. The preference is saved only once the toast is shown, together
		// with the epoch captured when the toast was built.
		hintPending = true;
		toast.addCallback(new Toast.Callback() {
			@Override public void onToastHidden() { hintPending = false; }
			@Override public void onToastShown() {
				preferences.edit().putBoolean(HINT, true).apply();
				nativeHintShown(hint, hintEpoch);
			}
		});
		toast.show();
	}

	void show() {
		if (activity.isFinishing() || activity.isDestroyed()) return;
		// Each opening re-reads the catalog and does nothing if the state is not ready or the
		// catalog is rejected.
		if ((nativeState() & 3) != 3 || !read()) return;
		controls.cancel(); controls.hideKeyboard(); root();
	}
}
