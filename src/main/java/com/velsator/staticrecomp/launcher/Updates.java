/*
 * Finds whether a newer build of this app has been published in the GitHub repository named by
 * Spec, and reads that result back for the launcher. check tries three sources in turn: the
 * update.json asset of the latest release, that same asset found through the releases API, and
 * finally the newest non-draft release in the release list. Each source yields an Info, either
 * from parse or, when a release has no manifest, from fromRelease. record writes the Info into the
 * "update" state, and available, due, lastError and skip later read or change that state without
 * touching the network.
 */
package com.velsator.staticrecomp.launcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the GitHub releases of the port for a newer APK and keeps the result
 * in the "update" state.
 */
final class Updates {
    /**
     * Six hours, or 21,600,000 ms, between automatic checks; due compares it with the stored
     * "checked" time.
     */
    static final long INTERVAL_MS = 6L * 60L * 60L * 1000L;
    /**
     * Largest response body get accepts (1 MiB); the release list is allowed twice this.
     */
    private static final int LIMIT = 1024 * 1024;
    /**
     * Applied separately to connecting and to each read, so a slow download can take longer than
     * 15 s in total.
     */
    private static final int TIMEOUT_MS = 15_000;

    private Updates() {
    }

    /**
     * Matches the asset name exactly and returns the download URL of the first match, or null when
     * there is no assets array, no match, or no URL field.
     */
    private static String assetUrl(JSONObject release, String name) {
        JSONArray assets = release.optJSONArray("assets");
        if (assets == null) {
            return null;
        }
        for (int index = 0; index < assets.length(); index++) {
            JSONObject item = assets.optJSONObject(index);
            if (item != null && name.equals(item.optString("name"))) {
                return item.optString("browser_download_url", null);
            }
        }
        return null;
    }

    static boolean automatic(Context c) {
        // Only the exact stored value "0" turns automatic checks off; a missing setting defaults
        // to "1", which leaves them on.
        return !"0".equals(State.get(c, "choices", "updates.auto", "1"));
    }

    static Info available(Context c) {
        Properties state = State.read(c, "update");
        long code = State.getLong(state, "versionCode", 0L);
        // Because a shown code must be above the installed code, which is at least 0, the default
        // skipped value of -1 can never match. For example, with installed 40, stored 41 and
        // skipped 41, nothing is offered until a code of 42 or higher is recorded.
        if (code <= installedCode(c) || code == State.getLong(state, "skipped", -1L)) {
            return null;
        }
        Info value = new Info();
        value.versionCode = code;
        value.versionName = state.getProperty("versionName", "");
        value.tag = state.getProperty("tag", "");
        value.page = state.getProperty("page", "");
        value.notes = state.getProperty("notes", "");
        value.apkName = state.getProperty("apkName", "");
        value.apkUrl = state.getProperty("apkUrl", "");
        value.size = State.getLong(state, "apkSize", 0L);
        value.sha256 = state.getProperty("sha256", "");
        value.signer = state.getProperty("signer", "");
        value.minSdk = (int) State.getLong(state, "minSdk", 0L);
        // A stored build that needs a newer SDK than the device has is hidden, not reported as an
        // error.
        return value.minSdk <= Build.VERSION.SDK_INT ? value : null;
    }

    static Info check(Context c) throws IOException {
        Spec spec = Spec.get(c);
        if (spec.github.isEmpty()) {
            throw new IOException("no GitHub repository in port.json");
        }
        IOException pageError = null;
        String json = null;
        try {
            json = get(c, "https://github.com/" + spec.github + "/releases/latest/download/update.json");
        } catch (IOException error) {
            pageError = error;
            try {
                JSONObject release = new JSONObject(get(c, "https://api.github.com/repos/" + spec.github + "/releases/latest"));
                String asset = assetUrl(release, "update.json");
                if (asset == null) {
                    // This throw is caught by the catch just below, so a release without an
                    // update.json asset leads on to the release list, and pageError is still kept.
                    throw pageError;
                }
                json = get(c, asset);
            } catch (JSONException | IOException ignored) {
                json = null;
            }
        }
        // A manifest that was downloaded but cannot be parsed ends the check at once; the release
        // list is tried only when no manifest text was fetched.
        if (json != null) {
            try {
                Info info = parse(c, json);
                record(c, info, null);
                return info;
            } catch (JSONException error) {
                record(c, null, error.getMessage());
                throw new IOException("update.json: " + error.getMessage(), error);
            }
        }
        try {
            Info info = fromReleaseList(c, spec.github);
            record(c, info, null);
            return info;
        } catch (JSONException | IOException error) {
            // When the first request failed, its message is the one stored and rethrown, not the
            // message from the release list fallback.
            record(c, null, pageError != null ? pageError.getMessage() : error.getMessage());
            if (pageError != null) {
                throw pageError;
            }
            if (error instanceof IOException) {
                throw (IOException) error;
            }
            throw new IOException(error);
        }
    }

    /** Three-way comparison for dotted release names such as 1.8.2. */
    private static int compareVersions(String left, String right) {
        // Missing trailing terms count as 0, so "1.8" equals "1.8.0", and terms compare as
        // numbers, so "1.10" is newer than "1.9".
        int[] a = versionTuple(left);
        int[] b = versionTuple(right);
        int limit = Math.max(a.length, b.length);
        for (int index = 0; index < limit; index++) {
            int x = index < a.length ? a[index] : 0;
            int y = index < b.length ? b[index] : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    static boolean due(Context c) {
        if (!Spec.get(c).updates || !automatic(c)) {
            return false;
        }
        long checked = State.getLong(State.read(c, "update"), "checked", 0L);
        // Math.abs also makes a check due when the "checked" time lies more than six hours in the
        // future, as after the clock is turned back. A time of 0, meaning never checked, is always
        // due.
        return Math.abs(System.currentTimeMillis() - checked) > INTERVAL_MS;
    }

    /**
     * Builds an Info from a release that has no manifest. sha256, signer and minSdk stay empty or
     * 0, so sameSigner passes and available's SDK filter never hides the result.
     */
    private static Info fromRelease(Context c, JSONObject release) {
        Info value = new Info();
        value.tag = release.optString("tag_name", "");
        value.page = release.optString("html_url", "");
        value.notes = release.optString("body", "");
        value.versionName = value.tag.startsWith("v") || value.tag.startsWith("V")
                ? value.tag.substring(1) : value.tag;
        JSONArray assets = release.optJSONArray("assets");
        if (assets != null) {
            for (int index = 0; index < assets.length(); index++) {
                JSONObject asset = assets.optJSONObject(index);
                // Only the first asset whose name ends in ".apk" is used.
                if (asset != null && asset.optString("name").endsWith(".apk")) {
                    value.apkName = asset.optString("name");
                    value.apkUrl = asset.optString("browser_download_url", "");
                    value.size = asset.optLong("size", 0L);
                    break;
                }
            }
        }
        long installed = installedCode(c);
        // No real version code is known, so one is made up from the installed code. For a tag
        // "v1.9.0" against installed "1.8.2" with code 40, versionName becomes "1.9.0" and
        // versionCode 41, which available then offers. An equal or older tag gets 40, which
        // available rejects.
        value.versionCode = compareVersions(value.versionName, installedName(c)) > 0
                ? installed + 1L : installed;
        return value;
    }

    private static Info fromReleaseList(Context c, String github) throws IOException, JSONException {
        JSONArray releases = new JSONArray(get(
                c, "https://api.github.com/repos/" + github + "/releases?per_page=10", 2 * LIMIT));
        // Only the first non-null, non-draft entry is looked at. It is used whether or not it
        // carries a manifest, and later releases are never tried.
        for (int index = 0; index < releases.length(); index++) {
            JSONObject release = releases.optJSONObject(index);
            if (release != null && !release.optBoolean("draft")) {
                String manifest = assetUrl(release, "update.json");
                if (manifest != null) {
                    return parse(c, get(c, manifest));
                }
                return fromRelease(c, release);
            }
        }
        // Reached when the list is empty or holds only drafts or non-objects.
        throw new IOException("no GitHub release");
    }

    private static String get(Context c, String url) throws IOException {
        return get(c, url, LIMIT);
    }

    private static String get(Context c, String url, int limit) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Following redirects lets download URLs that answer with a redirect be read through
            // to the final body.
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", c.getPackageName() + "/" + installedName(c));
            int status = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as a failure.
            if (status != 200) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) > 0; ) {
                    output.write(buffer, 0, read);
                    // The size is checked after each chunk, so a body of exactly limit bytes is
                    // accepted and one byte more fails.
                    if (output.size() > limit) {
                        throw new IOException("response is too large");
                    }
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs whether the request succeeded or failed, so the connection is released in every
            // case.
            connection.disconnect();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking with 255 avoids sign extension, so byte -1 becomes "ff", not "ffffffff". The
            // output is two lowercase digits per byte.
            out.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        return out.toString();
    }

    private static PackageInfo installed(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    static long installedCode(Context c) {
        PackageInfo value = installed(c);
        // An unknown package counts as version 0, so any recorded code of 1 or more looks newer.
        return value == null ? 0L : value.getLongVersionCode();
    }

    static String installedName(Context c) {
        PackageInfo value = installed(c);
        return value == null || value.versionName == null ? "" : value.versionName;
    }

    static String installedSigner(Context c) {
        try {
            PackageInfo value = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            Signature[] signatures = value.signingInfo == null
                    ? null : value.signingInfo.getApkContentsSigners();
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // Only the first signer in the APK contents is hashed. The result is lowercase hex, or
            // "" when it cannot be read.
            return hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException ignored) {
            return "";
        }
    }

    static String lastError(Context c) {
        // Gives null before any check and after a successful one, because record removes "error"
        // on success.
        return State.read(c, "update").getProperty("error");
    }

    static Info parse(Context c, String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // A missing schema reads as 0 and is rejected, so a manifest must state schema 1.
        if (root.optInt("schema", 0) != 1) {
            throw new JSONException("schema " + root.optInt("schema"));
        }
        String pkg = root.optString("package", "");
        // A manifest that leaves out "package" is accepted for any app.
        if (!pkg.isEmpty() && !pkg.equals(c.getPackageName())) {
            throw new JSONException("package " + pkg);
        }
        JSONObject latest = root.optJSONObject("latest");
        Info value = new Info();
        if (latest == null) {
            // Without "latest", the Info keeps versionCode 0, which available never offers.
            return value;
        }
        // Unlike the other fields, versionCode is required; getLong throws when it is missing, and
        // check then records that message.
        value.versionCode = latest.getLong("versionCode");
        value.versionName = latest.optString("versionName", "");
        value.tag = latest.optString("tag", "");
        value.page = latest.optString("page", "");
        value.notes = latest.optString("notes", "");
        JSONObject apk = latest.optJSONObject("apk");
        if (apk != null) {
            value.apkName = apk.optString("name", "");
            value.apkUrl = apk.optString("url", "");
            value.size = apk.optLong("size", 0L);
            value.sha256 = apk.optString("sha256", "");
            value.signer = apk.optString("signer", "");
            value.minSdk = apk.optInt("minSdk", 0);
        }
        return value;
    }

    private static void record(Context c, Info info, String error) {
        State.update(c, "update", state -> {
            // The time is stamped even when the check fails, so due waits a full interval before
            // retrying.
            state.setProperty("checked", Long.toString(System.currentTimeMillis()));
            if (error != null) {
                state.setProperty("error", error);
                // Returning here leaves the previously recorded release in place, so available can
                // still offer it after a failed check.
                return;
            }
            state.remove("error");
            state.setProperty("versionCode", Long.toString(info.versionCode));
            state.setProperty("versionName", info.versionName);
            state.setProperty("tag", info.tag);
            state.setProperty("page", info.page);
            state.setProperty("notes", info.notes);
            state.setProperty("apkName", info.apkName);
            state.setProperty("apkUrl", info.apkUrl);
            state.setProperty("apkSize", Long.toString(info.size));
            state.setProperty("sha256", info.sha256);
            state.setProperty("signer", info.signer);
            state.setProperty("minSdk", Integer.toString(info.minSdk));
        });
    }

    static boolean sameSigner(Context c, Info info) {
        String current = installedSigner(c);
        // The match is skipped when either hash is unknown, and it ignores case because
        // installedSigner yields lowercase hex.
        return info.signer.isEmpty() || current.isEmpty() || current.equalsIgnoreCase(info.signer);
    }

    static void skip(Context c, long code) {
        // Hides only this exact code; any later build with a higher code is offered again.
        State.put(c, "update", "skipped", Long.toString(code));
    }

    private static int[] versionTuple(String text) {
        if (text == null) {
            return new int[0];
        }
        final int maxTerms = 8;
        final int maxDigits = 100_000_000;
        final int padding = '.';
        int[] parts = new int[maxTerms];
        int value = -1;
        int count = 0;
        for (int i = 0; i <= text.length() && count < maxTerms; ++i) {
            // One virtual '.' past the end of the text flushes the last number without a separate
            // step after the loop.
            int character = i < text.length() ? text.charAt(i) : padding;
            // Digits stop being added once the value reaches 100,000,000, so the largest term is
            // 999,999,999 and the int cannot overflow. A further digit then ends the parse.
            if (character >= '0' && character <= '9' && value < maxDigits) {
                if (value < 0) {
                    value = 0;
                }
                value = value * 10 + character - '0';
            } else if (value >= 0) {
                parts[count++] = value;
                value = -1;
                // After a term, anything other than '.' ends parsing, so "1.2-beta" gives [1, 2].
                if (character != '.') {
                    break;
                }
            } else if (count > 0) {
                break;
            }
        }
        return Arrays.copyOf(parts, count);
    }

    /**
     * All text fields start as "" and the numbers as 0, so a new Info holds no null fields when
     * record copies it into the state.
     */
    static final class Info {
        long versionCode;
        int minSdk;
        long size;
        String versionName = "";
        String tag = "";
        String page = "";
        String notes = "";
        String apkName = "";
        String apkUrl = "";
        String sha256 = "";
        String signer = "";
    }
}
