/*
 * Builds a plain-text support report and puts it on the clipboard. report gathers package, build
 * and device details, and the caller supplies the game, GPU status, renderer, texture and
 * last-error text. copy returns whether the clipboard accepted the report.
 */
package com.velsator.staticrecomp.launcher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/** Builds a support report and copies it to the clipboard. */
final class Diagnostics {
  static String report(Context context, String game, String status, String renderer, String textures,
      String lastError) {
    // Stays "?" when the package lookup fails.
    String version = "?";
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // The long version code follows the version name in parentheses.
      version = info.versionName + " (" + info.getLongVersionCode() + ")";
    } catch (PackageManager.NameNotFoundException ignored) {}
    return "Package: " + context.getPackageName()
        + "\nVersion: " + version
        + "\nGame: " + game
        + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
        + "\nDevice: " + VelsatorDevice.deviceName()
        + "\nABI: " + String.join(", ", Build.SUPPORTED_ABIS)
        + "\nRAM: " + VelsatorDevice.memory(context)
        + "\nGPU: " + status
        + "\nRenderer: " + renderer
        + "\nInstall: " + VelsatorDevice.installKind(context)
        + "\nTextures: " + textures
        + "\nLast error: " + ((lastError == null || lastError.isEmpty())
            ? "none" : lastError);
  }

  static boolean copy(Context context, String report) {
    try {
      ClipboardManager manager = context.getSystemService(ClipboardManager.class);
      // Returns false when the device offers no clipboard service.
      if (manager == null) return false;
      manager.setPrimaryClip(ClipData.newPlainText("Launcher diagnostics", report));
      return true;
    } catch (RuntimeException ignored) {
      return false;
    }
  }
}
