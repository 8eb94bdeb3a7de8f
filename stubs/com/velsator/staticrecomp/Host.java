package com.velsator.staticrecomp;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import java.io.File;
import java.time.Instant;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the device's own records of this app, which the Robolectric host leaves empty:
 * the shared storage volume, the package that owns the app's uid, the folder of its native
 * libraries, the wall clock, and whether the player allowed all-files access.
 */
public final class Host {
    private Host() {
    }

    public static void device(boolean allFilesAccess) {
        Application app = RuntimeEnvironment.getApplication();
        int uid = Process.myUid();
        app.getApplicationInfo().uid = uid;
        // The folder the APK's native libraries are unpacked to; it holds what a run puts there.
        File libraries = new File(app.getDataDir(), "lib");
        libraries.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = libraries.getPath();
        // The wall clock, which the host starts near 1970 while files get the real time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // There is no network here: GitHub is reached only through its stand-in.
        GithubStandIn.route();
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, app.getPackageName());
        StorageManager storage = app.getSystemService(StorageManager.class);
        if (storage.getStorageVolumes().isEmpty()) {
            shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary",
                    Environment.getExternalStorageDirectory(), "Internal storage",
                    UserHandle.getUserHandleForUid(uid), Environment.MEDIA_MOUNTED)
                    .setIsPrimary(true).setIsEmulated(true).build());
            ShadowEnvironment.addExternalDir("emulated");
        }
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(),
                allFilesAccess ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
