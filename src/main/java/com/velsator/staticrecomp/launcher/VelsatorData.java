/*
 * Copies the bundled UI payloads into the game folder and checks optional resource packages,
 * storing a SHA-256 fingerprint per kind in State. attach exports environment variables describing
 * the locale, installed packages, fan languages and texture quality, and it installs the bundled
 * UI first. work installs the bundled UI again, runs the game file check, then for each kind
 * clears the stored fingerprint, hashes every payload against its manifest, and stores the
 * fingerprint only on success. installed compares a freshly computed fingerprint with the stored
 * one, so a kind counts only after a full pass whose file stamps have not changed since.
 */
package com.velsator.staticrecomp.launcher;

import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Installs the bundled UI resources and verifies the optional resource packages.
 */
public final class VelsatorData extends Work.Job {
    /**
     * manifest rejects any other kind, and work checks them in this order.
     */
    static final String[] KINDS = {"port-ui", "switch-ui"};

    private final Context context;
    private final File game;

    /**
     * Only the application context is kept, so the job holds no Activity.
     */
    VelsatorData(Context context, File game) {
        super(Texts.PLAY, VelsatorDevice.tr(context, "Checking game resources",
                "Проверка ресурсов игры"), game);
        this.context = context.getApplicationContext();
        this.game = game;
    }

    public static void attach(Context context) throws Exception {
        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            if (manager != null) locales = manager.getSystemLocales();
        }
        // Only the primary system locale is passed on.
        Os.setenv("VELSATOR_SYSTEM_LANGUAGE", locales.isEmpty() ? "en"
                : locales.get(0).toLanguageTag(), true);
        VelsatorFiles.attach(context);
        File game = VelsatorFiles.game(context);
        bundled(context, game);
        // True only when the stored fingerprint matches the current files; bundled has just stored
        // it.
        boolean ui = installed(context, game, "port-ui");
        Os.setenv("VELSATOR_PORT_DATA", ui ? "1" : "0", true);
        // An optional array joined with commas, so ["de","pl"] becomes "de,pl" and a missing array
        // gives an empty value.
        JSONArray fanLanguages = ui ? manifest(context, "port-ui")
                .optJSONArray("fan_languages") : null;
        List<String> languages = new ArrayList<>();
        if (fanLanguages != null) for (int i = 0; i < fanLanguages.length(); i++) {
            languages.add(fanLanguages.getString(i));
        }
        Os.setenv("VELSATOR_FAN_LANGUAGES", String.join(",", languages), true);
        Os.setenv("VELSATOR_SWITCH_DATA",
                installed(context, game, "switch-ui") ? "1" : "0", true);
        // Converted textures are only reported once their conversion record exists.
        Os.setenv("VELSATOR_TEXTURE_QUALITY",
                new File(game, ".velsator-dxt/conversion.json").isFile()
                        ? VelsatorTextures.convertedQuality(game) : "pc", true);
    }

    /**
     * Synchronized so attach and work never copy the same files at once. Names must start with
     * "port-ui." and hold no separator, which keeps each destination inside the game folder.
     */
    private static synchronized void bundled(Context context, File game) throws Exception {
        if (!game.isDirectory()) throw new IOException("Game folder is missing");
        JSONObject manifest = manifest(context, "port-ui");
        JSONObject payloads = manifest.getJSONObject("payloads");
        for (Iterator<String> names = payloads.keys(); names.hasNext();) {
            String asset = names.next();
            if (!asset.startsWith("port-ui.") || asset.contains("/") || asset.contains("\\")) {
                throw new IOException("Invalid bundled resource name");
            }
            JSONObject expected = payloads.getJSONObject(asset);
            File destination = new File(game, asset);
            // Files already matching size and SHA-256 are not copied again.
            if (matches(destination, expected)) continue;
            // The copy goes to a temporary file in the same folder, is synced and checked again,
            // then renamed over the destination, so a partial file never takes the final name.
            File temporary = File.createTempFile("port-ui-", ".part", game);
            try {
                try (InputStream input = context.getAssets().open("port-ui/" + asset);
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) > 0;) {
                        output.write(buffer, 0, read);
                    }
                    output.getFD().sync();
                }
                if (!matches(temporary, expected)) {
                    throw new IOException("Bundled resource checksum mismatch: " + asset);
                }
                Os.rename(temporary.getAbsolutePath(), destination.getAbsolutePath());
            } finally {
                // After a successful rename the temporary file is gone, so this removes only
                // failed copies.
                if (temporary.exists()) temporary.delete();
            }
        }
        // The marker holds the manifest text, and fingerprint compares it with the manifest. It is
        // rewritten the same way only when missing or different.
        File marker = new File(game, "port-ui.json");
        byte[] expectedMarker = manifest.toString().getBytes(StandardCharsets.UTF_8);
        if (Files.isSymbolicLink(marker.toPath())) {
            throw new IOException("Resource marker is a symbolic link");
        }
        if (!marker.isFile() || marker.length() != expectedMarker.length
                || !Arrays.equals(Files.readAllBytes(marker.toPath()), expectedMarker)) {
            File temporary = File.createTempFile("port-ui-", ".part", game);
            try {
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    output.write(expectedMarker);
                    output.getFD().sync();
                }
                Os.rename(temporary.getAbsolutePath(), marker.getAbsolutePath());
            } finally {
                if (temporary.exists()) temporary.delete();
            }
        }
        // Failing to store the fingerprint is fatal; on success any earlier error record is
        // cleared.
        if (!State.put(context, "resources", "port-ui",
                fingerprint(context, game, "port-ui"))) {
            throw new IOException("Cannot record bundled UI verification");
        }
        State.put(context, "resources", "port-ui.error", null);
    }

    /** Hashes the manifest together with each payload's name and file stamp. */
    private static String fingerprint(Context context, File game, String kind) throws Exception {
        // Throws when the marker is missing or differs from the manifest text, or when any
        // payload's length differs from its "bytes". The digest covers the manifest text, then
        // each name followed by its VelsatorFiles.stamp value, so it needs no file reads beyond
        // the marker.
        JSONObject manifest = manifest(context, kind);
        JSONObject marker = new JSONObject(new String(VelsatorFiles.read(game,
                kind + ".json"), StandardCharsets.UTF_8));
        if (!marker.toString().equals(manifest.toString())) {
            throw new IOException("Resource data is for another port build");
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(manifest.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject payloads = manifest.getJSONObject("payloads");
        List<String> names = new ArrayList<>();
        for (Iterator<String> keys = payloads.keys(); keys.hasNext();) names.add(keys.next());
        // Sorting makes the digest independent of the JSON key order.
        Collections.sort(names);
        // Added after sorting, so the marker always comes last; it has no payload entry, so its
        // length check is skipped.
        names.add(kind + ".json");
        for (String name : names) {
            if (!name.equals(kind + ".json") && VelsatorFiles.length(game, name)
                    != payloads.getJSONObject(name).getLong("bytes")) {
                throw new IOException("Incomplete resource data");
            }
            sha.update(name.getBytes(StandardCharsets.UTF_8));
            sha.update(VelsatorFiles.stamp(game, name)
                    .getBytes(StandardCharsets.UTF_8));
        }
        return VelsatorFiles.hex(sha.digest());
    }

    static boolean installed(Context context, File game, String kind) {
        // Any exception, such as a missing file or another build's marker, reports the kind as not
        // installed.
        try {
            return fingerprint(context, game, kind)
                    .equals(State.get(context, "resources", kind, ""));
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Reads "game-data-<kind>.json" from assets with a limit of 1 << 20 = 1,048,576 bytes, checked
     * before each write, and requires schema 1 and a matching kind field.
     */
    private static JSONObject manifest(Context context, String kind) throws Exception {
        if (!Arrays.asList(KINDS).contains(kind)) {
            throw new IOException("Unknown resource kind");
        }
        try (InputStream input = context.getAssets().open("game-data-" + kind + ".json");
             ByteArrayOutputStream collected = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) > 0;) {
                if (collected.size() + read > (1 << 20)) {
                    throw new IOException("Resource metadata is too large");
                }
                collected.write(buffer, 0, read);
            }
            JSONObject manifest = new JSONObject(new String(collected.toByteArray(),
                    StandardCharsets.UTF_8));
            if (manifest.getInt("schema") != 1 || !kind.equals(manifest.getString("kind"))) {
                throw new IOException("Unknown resource schema");
            }
            return manifest;
        }
    }

    private static boolean matches(File file, JSONObject expected) throws Exception {
        // A symbolic link throws rather than returning false, so the caller aborts instead of
        // copying over it.
        if (Files.isSymbolicLink(file.toPath())) {
            throw new IOException("Resource is a symbolic link");
        }
        // A wrong length returns false before any hashing.
        if (!file.isFile() || file.length() != expected.getLong("bytes")) return false;
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) > 0;) sha.update(buffer, 0, read);
        }
        return VelsatorFiles.hex(sha.digest()).equals(expected.getString("sha256"));
    }

    /** The bundled UI is always present; other kinds need a matching marker and complete payloads. */
    static boolean packagePresent(Context context, File game, String kind) {
        // Other kinds are present when fingerprint succeeds, which needs a matching marker and
        // correct payload sizes but no stored value.
        if ("port-ui".equals(kind)) return true;
        try { fingerprint(context, game, kind); return true; }
        catch (Exception exception) { return false; }
    }

    /**
     * Progress from the game file check and from the package hashing shares done, total and file;
     * check() runs on every update.
     */
    @Override
    void work() throws Exception {
        bundled(context, game);
        VelsatorFiles.verifyOnce(game, (done, total, name) -> {
            this.done = done;
            this.total = total;
            file = name;
            check();
        });
        for (String kind : KINDS) {
            // Clearing the stored fingerprint first means a failed or interrupted pass leaves the
            // kind not installed.
            State.put(context, "resources", kind, "");
            if (!packagePresent(context, game, kind)) continue;
            try {
                String expected = fingerprint(context, game, kind);
                JSONObject payloads = manifest(context, kind).getJSONObject("payloads");
                for (Iterator<String> names = payloads.keys(); names.hasNext();) {
                    String asset = names.next();
                    file = asset;
                    JSONObject descriptor = payloads.getJSONObject(asset);
                    // Each payload adds its size to total, so progress spans both phases.
                    total += descriptor.getLong("bytes");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] buffer = new byte[1048576];
                    try (InputStream input = VelsatorFiles.reader(game, asset)) {
                        long seen = 0;
                        for (int read; (read = input.read(buffer)) > 0;) {
                            check();
                            digest.update(buffer, 0, read);
                            seen += read;
                            done += read;
                        }
                        // Both the byte count read and the hash must match the descriptor.
                        if (seen != descriptor.getLong("bytes")
                                || !VelsatorFiles.hex(digest.digest())
                                .equals(descriptor.getString("sha256"))) {
                            throw new IOException("Resource checksum mismatch: " + asset);
                        }
                    }
                }
                // The fingerprint is computed again, so a stamp that changed during hashing
                // discards the result.
                if (!expected.equals(fingerprint(context, game, kind))) {
                    throw new IOException("Resource data changed during verification");
                }
                State.put(context, "resources", kind, expected);
                State.put(context, "resources", kind + ".error", null);
            } catch (Failure failure) {
                throw failure;
            } catch (Exception exception) {
                // Optional data that fails verification is disabled rather than fatal.
                State.put(context, "resources", kind + ".error", exception.getMessage());
                Work.warn("Optional " + kind + " disabled", exception);
            }
        }
    }
}
