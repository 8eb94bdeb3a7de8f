package com.velsator.staticrecomp.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The GPU as the system and its GLES driver describe it: the GL strings from a pbuffer context,
 * the GLES version the device declares and the system's Vulkan version. Read once per process.
 */
final class Gpu {
    private static final Pattern ADRENO = Pattern.compile("Adreno[^0-9]*([0-9]+)");
    private static Gpu cached;

    /** GL_RENDERER, GL_VENDOR and GL_VERSION; "" when they could not be read. */
    final String renderer;
    final String vendor;
    final String glesDriver;
    /** reqGlEsVersion: major << 16 | minor. */
    final int gles;
    /** The system's packed Vulkan hardware version, 0 without Vulkan. */
    final int vulkan;
    /** The number of an "Adreno (TM) 740" renderer, else 0. */
    final int adreno;
    /** TextureFormats.gles over the compressed formats, null when unknown. */
    final Long formats;
    /** Whether the GL strings were read. */
    final boolean probed;

    Gpu(String renderer, String vendor, String glesDriver, int gles, int vulkan, Long formats) {
        this.renderer = renderer;
        this.vendor = vendor;
        this.glesDriver = glesDriver;
        this.gles = gles;
        this.vulkan = vulkan;
        this.formats = formats;
        this.probed = !renderer.isEmpty();
        Matcher m = ADRENO.matcher(renderer);
        this.adreno = m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    static synchronized Gpu get(Context context) {
        if (cached != null) return cached;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        int gles = am == null ? 0 : am.getDeviceConfigurationInfo().reqGlEsVersion;
        int vulkan = 0;
        FeatureInfo[] features = app.getPackageManager().getSystemAvailableFeatures();
        if (features != null) for (FeatureInfo f : features)
            if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(f.name)) vulkan = f.version;
        // The context is made on a thread of its own, so that a caller's current context stays.
        String[] strings = {"", "", ""};
        Long[] formats = {null};
        Thread thread = new Thread(() -> readGl(strings, formats), "gpu-strings");
        thread.start();
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (strings) {
            cached = new Gpu(strings[0], strings[1], strings[2], gles, vulkan, formats[0]);
        }
        return cached;
    }

    private static void readGl(String[] strings, Long[] formats) {
        try {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (display == null || display == EGL14.EGL_NO_DISPLAY) return;
            int[] version = new int[2];
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) return;
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            int[] attributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) return;
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            try {
                if (context == null || surface == null
                        || !EGL14.eglMakeCurrent(display, surface, surface, context)) return;
                int[] n = new int[1];
                GLES20.glGetIntegerv(GLES20.GL_NUM_COMPRESSED_TEXTURE_FORMATS, n, 0);
                int[] list = new int[Math.max(0, n[0])];
                if (list.length > 0) GLES20.glGetIntegerv(GLES20.GL_COMPRESSED_TEXTURE_FORMATS, list, 0);
                String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                synchronized (strings) {
                    if (renderer == null) return;
                    strings[0] = renderer;
                    strings[1] = String.valueOf(GLES20.glGetString(GLES20.GL_VENDOR));
                    strings[2] = String.valueOf(GLES20.glGetString(GLES20.GL_VERSION));
                    formats[0] = TextureFormats.gles(list);
                }
            } finally {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (surface != null) EGL14.eglDestroySurface(display, surface);
                if (context != null) EGL14.eglDestroyContext(display, context);
                EGL14.eglTerminate(display);
            }
        } catch (RuntimeException | LinkageError e) {
            // No GLES here: the strings stay "".
        }
    }

    /** Qualcomm by the GL vendor or an Adreno renderer; false when the strings are unknown. */
    boolean qualcomm() {
        return vendor.toLowerCase().contains("qualcomm") || adreno > 0;
    }

    /** A packed Vulkan version as text: "1.3", or "1.3.250" with a patch. */
    static String version(int v) {
        String text = ((v >>> 22) & 0x7f) + "." + ((v >>> 12) & 0x3ff);
        return (v & 0xfff) != 0 ? text + "." + (v & 0xfff) : text;
    }
}
