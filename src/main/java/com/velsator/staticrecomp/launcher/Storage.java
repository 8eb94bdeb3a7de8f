package com.velsator.staticrecomp.launcher;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Storage helpers: permissions, volumes, and mapping document URIs to plain paths and back. */
final class Storage {
    static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    static final String LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK";

    /** Document provider authorities whose ids can be mapped to paths. */
    static final String EXTERNAL = "com.android.externalstorage.documents";
    static final String DOWNLOADS = "com.android.providers.downloads.documents";

    /** One mounted storage volume. */
    static final class Volume {
        final File root;
        final String title;
        final boolean removable;
        Volume(File root, String title, boolean removable) {
            this.root = root; this.title = title; this.removable = removable;
        }
    }

    private Storage() {}

    /** Every mounted volume with a directory; falls back to primary external storage when none is reported. */
    static List<Volume> volumes(Context c) {
        final List<Volume> out = new ArrayList<>();
        final StorageManager sm = (StorageManager) c.getSystemService(Context.STORAGE_SERVICE);
        if (sm != null) for (final StorageVolume v : sm.getStorageVolumes()) {
            final File dir = v.getDirectory();
            if (dir == null || !Environment.MEDIA_MOUNTED.equals(v.getState())) continue;
            out.add(new Volume(dir, v.isPrimary() ? Texts.t(c, Texts.INTERNAL) : v.getDescription(c),
                    v.isRemovable()));
        }
        if (out.isEmpty())
            out.add(new Volume(Environment.getExternalStorageDirectory(), Texts.t(c, Texts.INTERNAL), false));
        return out;
    }

    static boolean granted(Context c, String permission) {
        // A permission the system does not know about is treated as not needed.
        if (!known(c, permission)) return true;
        return c.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean known(Context c, String permission) {
        try {
            c.getPackageManager().getPermissionInfo(permission, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the file lies inside this app's own internal or external storage directories. */
    static boolean own(Context c, File f) {
        final String p = f.getAbsolutePath();
        final List<File> mine = new ArrayList<>();
        mine.add(c.getFilesDir());
        mine.add(c.getCacheDir());
        for (final File d : c.getExternalFilesDirs(null)) if (d != null) mine.add(d.getParentFile());
        for (final File d : mine) {
            if (d == null) continue;
            final String dp = d.getAbsolutePath();
            if (p.equals(dp) || p.startsWith(dp + "/")) return true;
        }
        return false;
    }

    /** Usable space for a path that may not exist yet, measured at its nearest existing directory. */
    static long free(File f) {
        for (File d = f; d != null; d = d.getParentFile())
            if (d.isDirectory()) return d.getUsableSpace();
        return 0;
    }

    static void appSettings(Activity a) {
        try {
            a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", a.getPackageName(), null)));
        } catch (ActivityNotFoundException e) {
            Log.w("Launcher", "app settings: " + e);
        }
    }

    // -- documents -----------------------------------------------------------------------------------

    /** The document's display name, else the resolved file's name, else the URI's last path segment. */
    static String displayName(Context c, Uri uri, File file) {
        try {
            try (Cursor cur = c.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cur != null && cur.moveToFirst()) {
                    final String n = cur.getString(0);
                    if (n != null && !n.isEmpty()) return n;
                }
            }
        } catch (RuntimeException e) {
            Log.w("Launcher", "document name: " + e);
        }
        if (file != null) return file.getName();
        final String seg = uri.getLastPathSegment();
        return seg != null ? new File(seg).getName() : null;
    }

    /** The external-storage document URI for a path, or null if it is not under an addressable volume. */
    static Uri documentOf(File f) {
        final String root = Environment.getExternalStorageDirectory().getPath();
        final String path = f.getPath();
        final String docId;
        if (path.equals(root)) docId = "primary:";
        else if (path.startsWith(root + "/")) docId = "primary:" + path.substring(root.length() + 1);
        else {
            // Other volumes are addressed as <volume>:<relative>, the volume being the /storage directory name.
            final Matcher m = Pattern.compile("^/storage/([^/]+)(?:/(.*))?$").matcher(path);
            if (!m.matches()) return null;
            if (m.group(1).equals("emulated") || m.group(1).equals("self")) return null;
            docId = m.group(1) + ":" + (m.group(2) != null ? m.group(2) : "");
        }
        return DocumentsContract.buildDocumentUri(EXTERNAL, docId);
    }

    /** A plain file the open descriptor refers to, or null. Candidates come from the document id and from
     *  the descriptor's /proc link; one is accepted only if it is a file whose size matches the descriptor. */
    static File fileOf(Uri uri, ParcelFileDescriptor pfd) {
        long fdSize = -1;
        try { fdSize = Os.fstat(pfd.getFileDescriptor()).st_size; } catch (Exception e) {}

        final List<String> cands = new ArrayList<>();
        try {
            final File viaApi = documentPath(uri.getAuthority(), DocumentsContract.getDocumentId(uri));
            if (viaApi != null) cands.add(viaApi.getPath());
        } catch (RuntimeException ignored) {}
        try {
            final String link = Os.readlink("/proc/self/fd/" + pfd.getFd());
            cands.add(link);
            // Map internal mount paths back to their /storage equivalents.
            final Matcher mr = Pattern.compile("^/data/media/(\\d+)/(.*)$").matcher(link);
            if (mr.matches()) cands.add("/storage/emulated/" + mr.group(1) + "/" + mr.group(2));
            final Matcher re = Pattern.compile("^/mnt/[a-z_]+/\\d+/emulated/(\\d+)/(.*)$").matcher(link);
            if (re.matches()) cands.add("/storage/emulated/" + re.group(1) + "/" + re.group(2));
            final Matcher mn = Pattern.compile(
                    "^/mnt/[a-z_]+/\\d+/([0-9A-Fa-f]{4}-[0-9A-Fa-f]{4})/(.*)$").matcher(link);
            if (mn.matches()) cands.add("/storage/" + mn.group(1) + "/" + mn.group(2));
            final Matcher mw = Pattern.compile("^/mnt/media_rw/([^/]+)/(.*)$").matcher(link);
            if (mw.matches()) cands.add("/storage/" + mw.group(1) + "/" + mw.group(2));
        } catch (Exception ignored) {}
        for (final String p : cands) {
            final File f = new File(p);
            if (!f.isFile()) continue;
            if (fdSize >= 0 && f.length() != fdSize) continue;
            return f;
        }
        return null;
    }

    static File documentPath(String authority, String docId) {
        if (docId == null) return null;
        // The downloads provider's "raw:" ids are absolute paths.
        if (DOWNLOADS.equals(authority) && docId.startsWith("raw:"))
            return new File(docId.substring(4));
        // Only the external-storage provider's ids name paths.
        if (!EXTERNAL.equals(authority)) return null;
        final int colon = docId.indexOf(':');
        final String uuid = colon < 0 ? docId : docId.substring(0, colon);
        final String rest = colon < 0 ? "" : docId.substring(colon + 1);
        final File base;
        if (uuid.equals("primary")) base = Environment.getExternalStorageDirectory();
        else if (uuid.equals("home")) base = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_DOCUMENTS);
        else base = new File("/storage", uuid);
        return rest.isEmpty() ? base : new File(base, rest);
    }

    /** The path behind a granted tree URI, or null. */
    static File treePath(Uri tree) {
        try {
            return documentPath(tree.getAuthority(), DocumentsContract.getTreeDocumentId(tree));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static boolean allFiles(Context c) {
        return Environment.isExternalStorageManager();
    }

    static void requestAllFiles(Activity a, int code) {
        try {
            a.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + a.getPackageName())));
        } catch (ActivityNotFoundException e) {
            a.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    /** Whether the descriptor can be seeked to its end (not a pipe or socket). */
    static boolean seekable(ParcelFileDescriptor pfd) {
        try {
            return Os.lseek(pfd.getFileDescriptor(), 0, OsConstants.SEEK_END) >= 0;
        } catch (Exception e) {
            return false;
        }
    }
}
