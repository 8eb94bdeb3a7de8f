/*
 * Starts the game activity for a result, watches how it ends, and either shows a crash report or
 * returns to the launcher. Before launching, onCreate writes a session file with the start time,
 * renderer and renderer-only flag. A later onCreate without saved state that finds this file tries
 * to report the earlier run instead of launching again. When the game returns anything but a clean
 * result, report() gathers the crash marker, the matching Android exit record, renderer failure
 * info and log tails, saves a text report and shows a dialog. close() retires the session file and
 * reopens the launcher.
 */
package com.velsator.staticrecomp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.velsator.staticrecomp.launcher.VelsatorHooks;
import com.velsator.staticrecomp.launcher.Launch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.time.Instant;
import java.util.Locale;

public final class GameWatchActivity extends Activity {
	private static final String STORAGE_ERROR = "crash monitor storage";
	/**
	 * Launch time in milliseconds; crash markers and exit records older than this are ignored.
	 */
	private long started;
	/**
	 * Set once the game delivered a result; onResume only retries the report after that.
	 */
	private boolean returned;
	/**
	 * Once true, report() returns true at once, so no second dialog appears.
	 */
	private boolean shown;
	private int exitCode;
	private String startupError;
	private String renderer;
	private boolean rendererOnly;

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		if (state != null) {
			started = state.getLong("started");
			returned = state.getBoolean("returned");
			exitCode = state.getInt("exitCode");
			startupError = state.getString("startupError");
			renderer = state.getString("renderer");
			rendererOnly = state.getBoolean("rendererOnly");
			return;
		}
		try {
			// The session holds up to three lines: start time, renderer, and "1" or "0" for
			// renderer-only; for example "123\nvk\n1" splits into ["123", "vk", "1"], and a null
			// renderer comes back as an empty string.
			String[] values = CrashReport.tail(session(),
					128).trim().split("\n", 3);
			// An empty first line means there is no session. If report() finds nothing to report,
			// a fresh launch follows.
			if (!values[0].isEmpty()) {
				started = Long.parseLong(values[0]);
				renderer = values.length > 1 ? values[1] : null;
				rendererOnly = values.length == 3 && values[2].equals("1");
				if (report()) return;
			}
		} catch (IOException | NumberFormatException e) {
			Log.e("Velsator", STORAGE_ERROR, e);
		}
		// The time is taken before the game starts, so anything the game leaves afterwards counts
		// as newer.
		started = System.currentTimeMillis();
		renderer = getIntent().getStringExtra("renderer");
		rendererOnly = getIntent().getBooleanExtra(
				"crash.rendererOnly", false);
		try {
			// Written before launching so a later onCreate can find this run.
			CrashReport.write(session(), started + "\n" +
					(renderer == null ? "" : renderer) + "\n" +
					(rendererOnly ? "1" : "0"));
		} catch (IOException e) {
			Log.e("Velsator", STORAGE_ERROR, e);
		}
		String game = getIntent().getStringExtra("crash.game");
		if (game == null || game.isEmpty()) {
			game = "com.velsator.staticrecomp.MainActivity";
		}
		// The game receives every extra this activity got, plus crash.watched.
		Intent child = new Intent().setClassName(this, game);
		if (getIntent().getExtras() != null) {
			child.putExtras(getIntent().getExtras());
		}
		child.putExtra("crash.watched", true);
		startActivityForResult(child, 1);
	}

	@Override protected void onActivityResult(int request, int result,
			Intent data) {
		super.onActivityResult(request, result, data);
		// Only request code 1, used in onCreate, is handled.
		if (request != 1) return;
		returned = true;
		exitCode = data != null ?
				data.getIntExtra("crash.exitCode", 0) : 0;
		startupError = data != null ?
				data.getStringExtra("crash.startupError") : null;
		// A clean end needs both RESULT_OK and exit code 0; a cancelled result or a nonzero code
		// goes through report() after 600 ms, and a run with nothing to report still ends in
		// close().
		if (result == RESULT_OK && exitCode == 0) {
			close();
		} else {
			new Handler().postDelayed(() -> {
				if (!isFinishing() && !report()) close();
			}, 600);
		}
	}

	@Override protected void onResume() {
		super.onResume();
		// A second delayed attempt covers a resume after the result. isFinishing and shown keep it
		// from acting after close() or a shown dialog.
		if (!returned || shown) return;
		new Handler().postDelayed(() -> {
			if (!isFinishing() && !shown && !report()) close();
		}, 650);
	}

	@Override protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Keys match those restored in onCreate.
		state.putLong("started", started);
		state.putBoolean("returned", returned);
		state.putInt("exitCode", exitCode);
		state.putString("startupError", startupError);
		state.putString("renderer", renderer);
		state.putBoolean("rendererOnly", rendererOnly);
	}

	/**
	 * Returns true when the end was handled (dialog shown or launcher reopened for another
	 * renderer). Returns false when there is nothing worth reporting or when any exception occurs.
	 */
	private boolean report() {
		if (shown) return true;
		String distribution = getIntent().getStringExtra(
				"launcher.distribution");
		try {
			// When the launcher takes over with the next renderer, no dialog is shown.
			if (VelsatorHooks.rendererFailureOffered(this,
					distribution)) {
				Log.i("Velsator", "renderer failure recorded; " +
						"the launcher offers the next renderer");
				shown = true;
				close();
				return true;
			}
		} catch (RuntimeException e) {
			Log.e("Velsator", "renderer failure record", e);
		}
		try {
			File crash = crashFile();
			String javaStack = "";
			// The marker is read only if it was modified at or after launch and is a regular file,
			// not a symbolic link; at most 8192 bytes are read.
			if (crash.lastModified() >= started &&
					Files.isRegularFile(crash.toPath(),
							LinkOption.NOFOLLOW_LINKS)) {
				try (InputStream input = Files.newInputStream(
						crash.toPath(), LinkOption.NOFOLLOW_LINKS)) {
					javaStack = new String(readTracePrefix(input, 8192),
							StandardCharsets.UTF_8).trim();
				} catch (IOException e) {
					Log.w("Velsator", "Cannot read crash marker", e);
				}
			}
			ApplicationExitInfo exit = exitInfo();
			String rendererFailure =
					VelsatorHooks.rendererFailureReason(this, distribution);
			// A quiet exit, such as a user stop or a package update, is reported only when a
			// renderer failure is known.
			if (rendererFailure == null && quiet(exit, javaStack)) {
				return false;
			}
			if (javaStack.isEmpty() && exit == null &&
					exitCode == 0 && rendererFailure == null) {
				return false;
			}
			boolean rendererManaged =
					VelsatorHooks.watchedRenderer(renderer);
			String title = say(
					"The game crashed", "Игра завершилась с ошибкой");
			String rendererHint = "";
			if (rendererManaged) {
				boolean panvk = VelsatorHooks.panvkRenderer(renderer);
				title = panvk ? say("PanVK stopped", "Сбой PanVK") :
						say("Native Vulkan stopped",
								"Сбой нативного Vulkan");
				rendererHint = say(
						"Open Renderer in the launcher to select a driver " +
								"or retry this one.",
						"В разделе рендеринга лаунчера можно выбрать " +
								"драйвер или повторить попытку с текущим.");
				// Renderer-only runs get a short dialog with the startup error and the hint; no
				// report file is written.
				if (rendererOnly) {
					shown = true;
					new AlertDialog.Builder(this)
							.setTitle(title)
							.setMessage(startupError != null ? startupError +
									"\n\n" + rendererHint : rendererHint)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									(d, w) -> close())
							.show();
					return true;
				}
			}
			boolean russian = russian();
			boolean nativeSignal = javaStack.startsWith("Native signal ");
			String reason;
			// Reason priority: startup error, then a Java stack from the marker, then renderer
			// failure, exit code, Android exit record, and finally a native signal journal.
			if (startupError != null) {
				reason = startupError;
			} else if (!javaStack.isEmpty() && !nativeSignal) {
				reason = javaStack;
			} else if (rendererFailure != null) {
				reason = rendererFailure;
			} else if (exitCode != 0) {
				reason = (russian ? "Игра завершилась с кодом " :
						"Game exited with code ") + exitCode;
			} else if (exit != null) {
				reason = CrashReport.exitReason(exit.getReason(),
						exit.getStatus(), exit.getDescription(), russian);
			} else if (nativeSignal) {
				reason = CrashReport.signalReason(javaStack, russian);
			} else {
				reason = say("Game process stopped unexpectedly",
						"Процесс игры неожиданно завершился");
			}

			String detail = javaStack.startsWith("Java ") ?
					CrashReport.shorten(javaStack, 4000) : "";
			// A "Java " reason with at least two newlines is cut to its first two lines; for "Java
			// E\nat a\nat b" the summary is "Java E\nat a".
			String summary = reason.startsWith("Java ") &&
					reason.indexOf('\n') >= 0 &&
					reason.indexOf('\n', reason.indexOf('\n') + 1) >= 0 ?
					reason.substring(0, reason.indexOf('\n',
							reason.indexOf('\n') + 1)) : reason;
			String note = exit == null ? "" : "\n" + say(
					"Android exit reason: ", "Причина выхода Android: ") +
					exit.getReason() + ", status: " + exit.getStatus();
			// text becomes the saved file; copy shares its header but carries the shortened
			// summary for the clipboard.
			StringBuilder text = new StringBuilder()
					.append("Velsator crash report")
					.append("\nTime: ").append(Instant.now());
			try {
				text.append("\nVersion: ").append(getPackageManager()
						.getPackageInfo(getPackageName(), 0).versionName);
			} catch (Exception ignored) {}
			text.append("\nDevice: ").append(Build.MANUFACTURER).append(' ')
					.append(Build.MODEL)
					.append("\nAndroid: ").append(Build.VERSION.RELEASE)
					.append(" (API ").append(Build.VERSION.SDK_INT).append(")")
					.append("\nBuild fingerprint: ").append(Build.FINGERPRINT)
					.append("\nRenderer: ").append(renderer)
					.append("\n\n");
			String clipboard = CrashReport.shorten(summary, 1200) + note;
			StringBuilder copy = new StringBuilder(text.toString())
					.append(clipboard);
			text.append(reason).append(note);
			if (nativeSignal && exit != null) {
				text.append("\nNative journal: ").append(javaStack);
			}
			if (exit != null) {
				String memory = "\nLast PSS (KiB): " + exit.getPss() +
						"\nLast RSS (KiB): " + exit.getRss();
				text.append(memory);
				copy.append(memory);
			}
			// The same name is used in the log directory and in the files directory.
			String name = "crashes/velsator-" +
					System.currentTimeMillis() + ".txt";
			File reportFile = new File(getFilesDir(), name);
			File sharedReport = new File(CrashReport.logDirectory(
					getFilesDir()), name);
			if (exit != null) {
				try (InputStream trace = exit.getTraceInputStream()) {
					if (trace != null) {
						// For a native crash on API 31 or later, the trace is saved as a
						// tombstone. Its native stack becomes the detail, and an abort message is
						// taken from its first 64 KiB.
						if (exit.getReason() ==
								ApplicationExitInfo.REASON_CRASH_NATIVE &&
								Build.VERSION.SDK_INT >= 31) {
							File tombstone = CrashReport.saveTombstone(
									sharedReport, reportFile, trace);
							String line = "\nAndroid tombstone: " +
									tombstone.getAbsolutePath();
							text.append(line);
							copy.append(line);
							detail = CrashReport.nativeStackTrace(tombstone);
							try (InputStream saved = Files.newInputStream(
									tombstone.toPath(),
									LinkOption.NOFOLLOW_LINKS)) {
								String abort = CrashReport.nativeAbortMessage(
										readTracePrefix(saved, 65536));
								if (!abort.isEmpty()) {
									text.append("\nAbort message: ")
											.append(abort);
									copy.append("\nAbort message: ")
											.append(CrashReport.shorten(
													abort, 800));
								}
							}
						} else {
							// Any other trace is read up to 64 KiB into the report. It becomes the
							// detail only when the marker gave no Java stack.
							String log = new String(
									readTracePrefix(trace, 65536),
									StandardCharsets.UTF_8);
							text.append("\n\n--- Android trace ---\n")
									.append(log);
							if (detail.isEmpty()) {
								detail = CrashReport.shorten(log.trim(), 4000);
							}
						}
					}
				} catch (IOException e) {
					// A trace read failure is noted in both texts, shortened to 320 characters for
					// the clipboard.
					String error = "\nAndroid trace: " + e;
					text.append(error);
					copy.append(CrashReport.shorten(error, 320));
				}
			}
			// Up to 32 KiB from the end of each log is added. A read failure writes the exception
			// text in its place.
			for (String log : new String[] {"render.log", "native.log"}) {
				text.append("\n\n--- ").append(log).append(" ---\n");
				try {
					String tail = CrashReport.logTail(getFilesDir(),
							log, 32 * 1024);
					text.append(tail);
					CrashReport.appendClipboardLog(copy, log, tail);
				} catch (IOException e) {
					text.append(e.toString());
				}
			}
			// Prefer the log directory; fall back to the files directory.
			try {
				CrashReport.write(sharedReport, text.toString());
				// From here on, reportFile names the file actually written, so the dialog shows the
				// right path.
				reportFile = sharedReport;
			} catch (IOException e) {
				// When both paths are the same, retrying cannot help. The exception reaches the
				// outer catch and report() returns false.
				if (sharedReport.equals(reportFile)) throw e;
				CrashReport.write(reportFile, text.toString());
			}
			// Retired once the report is saved, so a later onCreate does not report this run
			// again.
			if (session().exists() && !session().delete()) {
				Log.w("Velsator", "Cannot retire crash session");
			}
			shown = true;
			String saved = say("Report saved: ", "Отчёт сохранён: ") +
					reportFile.getAbsolutePath();
			String message = clipboard + "\n\n" + saved;
			copy.append("\n\n").append(saved);
			if (!detail.isEmpty()) {
				copy.append("\n\n--- Stack trace ---\n").append(detail);
			}
			String report = copy.toString();
			// The positive button is given its listener in the show listener so that copying does
			// not dismiss the dialog.
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(rendererManaged ? rendererHint + "\n\n" + message : message)
					.setPositiveButton(say("Copy to clipboard",
							"Скопировать в буфер обмена"), null)
					.setNegativeButton(rendererManaged ?
							say("Launcher", "В лаунчер") :
							say("Exit", "Выйти"), (d, w) -> {
						// Renderer problems lead back to the launcher; other crashes end the whole
						// task.
						if (rendererManaged) close();
						else finishAndRemoveTask();
					})
					.setCancelable(false)
					.create();
			dialog.setOnShowListener(d -> dialog
					.getButton(AlertDialog.BUTTON_POSITIVE)
					.setOnClickListener(v -> Toast.makeText(this,
							CrashReport.copy(this, report) ?
									say("Report copied", "Отчёт скопирован") :
									say("Could not copy the report",
											"Не удалось скопировать отчёт"),
							Toast.LENGTH_SHORT).show()));
			dialog.show();
			return true;
		} catch (Exception e) {
			Log.e("Velsator", "crash report", e);
			return false;
		}
	}

	/**
	 * Searches up to 16 recent exit records for the first one from the main process, whose name
	 * equals the package name, with a timestamp at or after launch.
	 */
	private ApplicationExitInfo exitInfo() {
		ActivityManager manager = (ActivityManager) getSystemService(
				ACTIVITY_SERVICE);
		if (manager == null) return null;
		for (ApplicationExitInfo exit : manager
				.getHistoricalProcessExitReasons(getPackageName(), 0, 16)) {
			if (getPackageName().equals(exit.getProcessName()) &&
					exit.getTimestamp() >= started) {
				return exit;
			}
		}
		return null;
	}

	/**
	 * An exit is quiet only with no Java stack, a zero exit code and an exit record. Since &&
	 * binds tighter than ||, the zero-status check applies only to REASON_EXIT_SELF.
	 */
	private boolean quiet(ApplicationExitInfo exit, String javaStack) {
		if (javaStack != null && !javaStack.isEmpty() ||
				exitCode != 0 || exit == null) {
			return false;
		}
		int reason = exit.getReason();
		return reason == ApplicationExitInfo.REASON_USER_REQUESTED ||
				reason == ApplicationExitInfo.REASON_USER_STOPPED ||
				reason == ApplicationExitInfo.REASON_PACKAGE_UPDATED ||
				reason == ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE ||
				reason == ApplicationExitInfo.REASON_EXIT_SELF &&
						exit.getStatus() == 0;
	}

	/**
	 * Removes the session, reopens the launcher with the same distribution extra, then finishes.
	 */
	private void close() {
		if (session().exists() && !session().delete()) {
			Log.w("Velsator", "Cannot retire crash session");
		}
		Launch.openLauncher(this,
				getIntent().getStringExtra("launcher.distribution"));
		finish();
	}

	/**
	 * The crash.language extra overrides the device locale; "ru" or "ru-RU" both give true.
	 */
	private boolean russian() {
		String language = getIntent().getStringExtra("crash.language");
		if (language == null) language = Locale.getDefault()
				.getLanguage();
		return language.startsWith("ru");
	}

	/**
	 * Russian text is used as given; English text goes through Launch.translated.
	 */
	private String say(String english, String russian) {
		return russian() ? russian : Launch.translated(this, english);
	}

	private File crashFile() {
		return new File(getFilesDir(), "velsator-crash.txt");
	}

	private File session() {
		return new File(getFilesDir(), "velsator-crash-session.txt");
	}

	/**
	 * Reads until the limit or end of stream. Each read asks only for what remains, so the result
	 * never exceeds the limit; with a limit of 8192 and a 5000-byte stream it returns 5000 bytes.
	 */
	private static byte[] readTracePrefix(InputStream input,
			int bytes) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (output.size() < bytes) {
			int read = input.read(buffer, 0,
					Math.min(buffer.length, bytes - output.size()));
			if (read < 0) break;
			output.write(buffer, 0, read);
		}
		return output.toByteArray();
	}
}
