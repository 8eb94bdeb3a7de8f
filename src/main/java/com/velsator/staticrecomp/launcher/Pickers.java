package com.velsator.staticrecomp.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

/** Which file picker a dialog gets: the system's if it answers, ours if it does not. */
final class Pickers {

    static final String[] DOCUMENTS_UI = {
            "com.google.android.documentsui", "com.android.documentsui"
    };
    static final int OK = 0;
    static final int FOLDER = 1;
    static final int DISABLED = 1;   // the system picker is installed but switched off
    static final int MISSING = 2;    // there is no system picker to switch back on
    /** A result sooner than this after the start counts as an instant cancel. */
    private static final long INSTANT_CANCEL_MS = 400;
    static final int ZIP = 2;
    static final int GOG = 3;

    static final int DRIVER = 4;
    /**
     * uptimeMillis does not jump when the wall clock is changed, so the elapsed time cannot go
     * negative.
     */
    private static long launched;   // uptime at the last system-picker start; 0 = nothing in flight
    /** Which Documents UI is switched off, for the settings button to act on. */
    private static String disabledPackage;
    /**
     * Counts until resetInstantCancels(); two instant cancels make preferBuiltIn() true.
     */
    private static int instantCancels;

    private Pickers() {}

    static String disabledPackage() {
        return disabledPackage;
    }

    /** Whether the system picker came back right after it was started. Clears as it answers. */
    static boolean instantCancel() {
        // Example: started at uptime 10000 and answered at 10250; 250 < 400, so it counts.
        final boolean instant = launched != 0
                && SystemClock.uptimeMillis() - launched < INSTANT_CANCEL_MS;
        // Cleared on every answer so that one start is judged at most once.
        launched = 0;
        if (instant) instantCancels++;
        return instant;
    }

    /** Opens the app details of a switched-off picker, or the app list when that screen is missing. */
    static void openSettings(Activity self, String disabled) {
        try {
            self.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", disabled, null)));
        } catch (ActivityNotFoundException e) {
            self.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    /**
     * The file picker. Ours is shown when the caller or the user asked for it, after repeated
     * instant cancels, when no system picker is available, or when starting it fails.
     */
    static boolean pick(Activity self, int kind, int requestCode, File root, boolean preferBuiltIn) {
        // The system picker is tried only when neither the caller, the stored choice nor the
        // instant cancels prefer ours, and both picker actions resolve.
        if (!preferBuiltIn && !preferBuiltIn(self) && state(self) == OK) {
            try {
                // Stamped before the start so that instantCancel() measures from it.
                launched = SystemClock.uptimeMillis();
                self.startActivityForResult(systemIntent(kind, root), requestCode);
                return true;
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.w("Launcher", "system picker: " + e);
            }
        }
        // Reached on request or after the system start threw. The caller always gets true.
        final Intent builtIn = new Intent(self, FileBrowserActivity.class).putExtra("mode", kind);
        if (root != null) builtIn.putExtra("start", root.getAbsolutePath());
        self.startActivityForResult(builtIn, requestCode);
        return true;
    }

    /** The built-in browser when the user chose it, or after two instant cancels. */
    static boolean preferBuiltIn(Context context) {
        return "1".equals(State.get(context, "choices",
                "builtInBrowser", "0")) || instantCancels >= 2;
    }

    /** Forgets the instant cancels and a system-picker start that is still in flight. */
    static void resetInstantCancels() {
        launched = 0;
        instantCancels = 0;
    }

    static int state(Context context) {
        final PackageManager pm = context.getPackageManager();
        // Cleared first so that a picker switched back on since the last call is not reported. If
        // both packages are off, the later one in DOCUMENTS_UI is kept.
        disabledPackage = null;
        for (String owner : DOCUMENTS_UI) {
            try {
                final int s = pm.getApplicationEnabledSetting(owner);
                if (s == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        || s == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                        || s == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                    disabledPackage = owner;
                }
            } catch (IllegalArgumentException unknownPackage) { // not installed
            }
        }
        // Both actions must resolve: one picker does not imply the other.
        final boolean hasChooser = !pm.queryIntentActivities(systemIntent(FOLDER, null), 0).isEmpty()
                && !pm.queryIntentActivities(systemIntent(ZIP, null), 0).isEmpty();
        // OK even when a Documents UI is switched off, as long as some app answers both actions.
        // disabledPackage may then still be set.
        if (hasChooser) return OK;
        return disabledPackage != null ? DISABLED : MISSING;
    }

    static Intent systemIntent(int kind, File root) {
        final Intent intent;
        if (kind == FOLDER) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, kind == DRIVER
                    ? new String[] {"application/zip", "application/x-zip-compressed",
                            "application/x-zip", "application/x-sharedlib",
                            "application/x-shared-library", "application/octet-stream"}
                    : new String[] {"application/zip", "application/x-zip-compressed",
                            "application/x-zip", "application/octet-stream"});
        }
        // The persistable flag lets the receiver keep access across restarts through
        // takePersistableUriPermission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // There is no initial location when root is null or Storage gives no document for it.
        final Uri initial = root == null ? null : Storage.documentOf(root);
        if (initial != null) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
        return intent;
    }
}
