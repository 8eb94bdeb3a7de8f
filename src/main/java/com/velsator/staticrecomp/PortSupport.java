/*
 * Three independent static helpers for an activity: capturePreviousExit records the last exit of
 * this process as JSON in the app's files directory on a background thread, requestStorageAccess
 * sends the user to system settings to grant all-files access, and showHelp shows a one-button
 * message dialog.
 */
package com.velsator.staticrecomp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.AtomicFile;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/** Support helpers: previous-exit capture, storage access request and help dialogs. */
final class PortSupport {

	/**
	 * Looks at up to 64 exit records for the package and keeps the first whose process name
	 * matches the current process. Any failure, JSON or file I/O included, is only logged by
	 * exception class name.
	 */
	static void capturePreviousExit(Context context) {
		final Context appContext = context.getApplicationContext();
		new Thread(() -> {
			try {
				final ActivityManager manager =
						(ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
				if (manager == null) return;
				final String processName = Application.getProcessName();
				ApplicationExitInfo previous = null;
				for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(
						appContext.getPackageName(), 0, 64)) {
					if (processName.equals(exit.getProcessName())) {
						previous = exit;
						break;
					}
				}
				// Written even with no matching record, then holding just schema 1 and available
				// false.
				JSONObject report = new JSONObject()
						.put("schema", 1)
						.put("available", previous != null);
				if (previous != null) {
					report.put("timestamp_ms", previous.getTimestamp())
							.put("reason", previous.getReason())
							.put("status", previous.getStatus())
							.put("importance", previous.getImportance())
							.put("pss_kb", previous.getPss())
							.put("rss_kb", previous.getRss());
					Log.i("VelsatorSupport", "FP_PREVIOUS_EXIT reason="
							+ previous.getReason() + " status=" + previous.getStatus());
				}
				// AtomicFile replaces last-exit.json only at finishWrite; failWrite discards a
				// partial write before the error goes on to the outer catch.
				AtomicFile file = new AtomicFile(new File(appContext.getFilesDir(), "last-exit.json"));
				FileOutputStream output = null;
				try {
					output = file.startWrite();
					output.write((report.toString() + "\n").getBytes(StandardCharsets.UTF_8));
					file.finishWrite(output);
				} catch (Exception error) {
					if (output != null) file.failWrite(output);
					throw error;
				}
			} catch (Exception error) {
				Log.w("VelsatorSupport", "FP_PREVIOUS_EXIT unavailable type="
						+ error.getClass().getSimpleName());
			}
		}, "VelsatorExitInfo").start();
	}

	/**
	 * Does nothing for a finishing or destroyed activity. The toast is Russian when the default
	 * language is "ru", else English; the app-specific settings screen is tried first, then the
	 * general list, and if neither exists only a warning is logged.
	 */
	static void requestStorageAccess(Activity activity) {
		if (activity.isFinishing() || activity.isDestroyed()) return;
		final boolean russian = Locale.getDefault().getLanguage().equals("ru");
		Toast.makeText(activity, russian
				? "Разрешите Velsator доступ к файлам и запустите игру снова. "
						+ "Сохранения будут доступны после переустановки."
				: "Allow Velsator to access files, then start the game again. "
						+ "Your saved games will survive reinstalling the app.",
				Toast.LENGTH_LONG).show();
		final Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
				Uri.parse("package:" + activity.getPackageName()));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException ignored) {
			try {
				activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
			} catch (ActivityNotFoundException error) {
				Log.w("VelsatorSupport", "FP_STORAGE_PERMISSION settings_unavailable");
			}
		}
	}

	/**
	 * Returns null without showing anything when the activity is finishing or destroyed, so
	 * callers must check; the close button has no listener and only dismisses.
	 */
	static AlertDialog showHelp(Activity activity, String title, String body, String close) {
		if (activity.isFinishing() || activity.isDestroyed()) return null;
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(body)
				.setPositiveButton(close, null)
				.create();
		dialog.show();
		return dialog;
	}
}
