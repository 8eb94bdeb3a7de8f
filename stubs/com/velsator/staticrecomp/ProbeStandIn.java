package com.velsator.staticrecomp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.velsator.staticrecomp.launcher.Probe;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for libportprobe (Probe.nativeProbe) and the device's Vulkan drivers it loads, which
 * cannot run on the JVM: a Robolectric shadow that answers in the probe's "seat.key=value" lines,
 * computed from the stand-in GPU and from the driver it is given. No driver given means the
 * system's own driver for the GPU; a driver file (a path, or a name in the library folder) is
 * loaded as the device's linker would (it must be an ELF64 AArch64 shared object) and then runs as
 * Mesa's Turnip or PanVK, which only drive Adreno or Mali GPUs. A driver's features follow the
 * Vulkan version it offers. The APK's libportprobe.so is an empty file here (carry), and the
 * system's start of the Probe service in its own process is played by run. It extends the
 * host's shadow of Service, which Probe's other Service calls still reach.
 */
@Implements(Probe.class)
public final class ProbeStandIn extends ShadowService {
    private static final int QUALCOMM = 0x5143, ARM = 0x13b5, IMAGINATION = 0x1010;
    /** Mesa's drivers offer this Vulkan version. */
    private static final String MESA = "1.3.289";
    /** The stand-in GPU: PCI vendor id, name, and the Vulkan version of the system driver. */
    private static int vendor = QUALCOMM;
    private static String name = "Adreno (TM) 740";
    private static String system = "1.3.128";

    /** Makes the stand-in GPU another one, until the next call. */
    public static void device(int vendorId, String gpu, String systemVulkan) {
        vendor = vendorId;
        name = gpu;
        system = systemVulkan;
    }

    /** Puts libportprobe.so into the app's native library folder (Host.device sets it). */
    public static void carry(Context context) throws IOException {
        new File(context.getApplicationInfo().nativeLibraryDir, "libportprobe.so").createNewFile();
    }

    /**
     * Does what the system does for the Probe service the app started: runs it in a new process
     * (so nothing of an earlier probe process is left) and returns when it ended. False when no
     * probe was started.
     */
    public static boolean run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !Probe.class.getName().equals(intent.getComponent().getClassName()));
        if (intent == null) return false;
        ReflectionHelpers.setStaticField(Probe.class, "started", false);
        Robolectric.buildService(Probe.class, intent).create().startCommand(0, 1);
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("vulkan-probe")) thread.join(10_000);
        return true;
    }

    @Implementation
    protected static String nativeProbe(String libraryDir, String driver, boolean panvk) {
        if (driver == null) {
            int id = vendor == QUALCOMM ? 8 : vendor == ARM ? 9 : vendor == IMAGINATION ? 7 : 0;
            return answer("stock", system, id, "system driver");
        }
        String seat = panvk ? "panvk" : "turnip";
        File file = driver.startsWith("/") ? new File(driver) : new File(libraryDir, driver);
        String problem = load(file);
        if (problem != null) return seat + ".status=error\n" + seat + ".error=dlopen failed: " + problem + "\n";
        if (vendor != (panvk ? ARM : QUALCOMM))
            return seat + ".status=error\n" + seat + ".error=vkCreateInstance: no GPU this driver supports\n";
        return answer(seat, MESA, panvk ? 20 : 18, panvk ? "Mesa PanVK" : "Mesa Turnip");
    }

    /** Why the linker would refuse the file, or null. */
    private static String load(File file) {
        byte[] h = new byte[20];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (in.read(h) != h.length) return "\"" + file.getName() + "\" is too small to be an ELF executable";
        } catch (IOException e) {
            return "library \"" + file.getName() + "\" not found";
        }
        boolean elf = h[0] == 0x7f && h[1] == 'E' && h[2] == 'L' && h[3] == 'F' && h[4] == 2 && h[5] == 1;
        if (!elf || h[16] != 3 || h[17] != 0 || h[18] != (byte) 0xb7 || h[19] != 0)
            return "\"" + file.getName() + "\" is not an AArch64 shared object";
        return null;
    }

    /** The lines for a driver that loaded: its identity, formats and the features of its version. */
    private static String answer(String seat, String api, int driverId, String driverName) {
        String[] parts = api.split("\\.");
        int minor = Integer.parseInt(parts[1]);
        boolean bc = vendor == QUALCOMM;
        // Bits 0-15 are the BC formats, 16-25 ETC2 and EAC, 26-53 ASTC (TextureFormats' order).
        long formats = (bc ? 0xffffL : 0) | 0x3ffL << 16 | ((1L << 28) - 1) << 26;
        StringBuilder out = new StringBuilder();
        String missing = (minor < 3 ? "vulkan13" : "") + (bc ? "" : (minor < 3 ? "," : "") + "bcTextures");
        line(out, seat, "status", missing.isEmpty() ? "ok" : "missing");
        if (!missing.isEmpty()) line(out, seat, "missing", missing);
        line(out, seat, "vendor", Integer.toHexString(vendor));
        line(out, seat, "device", name);
        line(out, seat, "driver", driverName + " " + api);
        line(out, seat, "api", api);
        line(out, seat, "loader", system);
        line(out, seat, "driverId", Integer.toString(driverId));
        line(out, seat, "driverVersion", Integer.toHexString(Integer.parseInt(parts[0]) << 22 | minor << 12
                | (parts.length > 2 ? Integer.parseInt(parts[2]) : 0)));
        line(out, seat, "gpuType", "1");
        line(out, seat, "formats", Long.toHexString(formats));
        line(out, seat, "bc", bc ? "111" : "000");
        line(out, seat, "astc", "1");
        line(out, seat, "etc2", "1");
        line(out, seat, "bgra", "1");
        // Core from Vulkan 1.1, 1.2 and 1.3 on; the rest every Android driver has.
        for (String feature : new String[] {"androidSurface", "swapchain", "graphicsQueue",
                "maintenance1", "shaderDrawParameters"}) line(out, seat, feature, "1");
        for (String feature : new String[] {"vulkanMemoryModel", "partiallyBound"})
            line(out, seat, feature, minor >= 2 ? "1" : "0");
        for (String feature : new String[] {"dynamicRendering", "synchronization2", "nullDescriptor",
                "robustBufferAccess2"}) line(out, seat, feature, minor >= 3 ? "1" : "0");
        return out.toString();
    }

    private static void line(StringBuilder out, String seat, String key, String value) {
        out.append(seat).append('.').append(key).append('=').append(value).append('\n');
    }
}
