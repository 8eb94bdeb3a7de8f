/*
 * Finds downloadable resource packs among a repository's release assets, then installs one into
 * the game folder only after checking it against a manifest bundled in the app's assets. The
 * install path reads the manifest, downloads the archive under a byte cap, and streams every
 * listed payload into a ".part" file while checking its length and SHA-256. Only when all payloads
 * pass are the parts renamed over the real files, followed by a copy of the manifest. The archive
 * and any leftover parts are removed whether the install succeeds or fails.
 */
package com.velsator.staticrecomp.launcher;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

final class VelsatorPacks {
    /**
     * 64 MiB (67,108,864 bytes). It caps the advertised asset size, the download itself, and the
     * summed payload sizes.
     */
    static final long MAX_BYTES = 64L * 1024L * 1024L;

    private VelsatorPacks() {}

    static final class Offer {
        final String kind;
        final String name;
        final String url;
        final long size;

        Offer(String kind, String name, String url, long size) {
            this.kind = kind; this.name = name; this.url = url; this.size = size;
        }
    }

    /**
     * Returns at most one offer per requested kind, in the order of kinds, and silently omits any
     * kind that has no matching asset.
     */
    static List<Offer> offers(Context context, String repository, List<String> kinds)
            throws Exception {
        if (repository == null || repository.isEmpty() || kinds.isEmpty()) {
            return Collections.emptyList();
        }
        JSONArray releases = VelsatorGithub.releases(context, repository);
        List<Offer> result = new ArrayList<>();
        for (String kind : kinds) {
            Offer offer = find(releases, kind);
            if (offer != null) result.add(offer);
        }
        return result;
    }

    /**
     * Scans releases in the order the listing returns them and skips drafts and malformed entries.
     * The first asset whose name fits the kind wins, so a kind present in several releases
     * resolves to the earliest listed one.
     */
    private static Offer find(JSONArray releases, String kind) {
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.optJSONObject(i);
            if (release == null || release.optBoolean("draft")) continue;
            JSONArray assets = release.optJSONArray("assets");
            if (assets == null) continue;
            for (int j = 0; j < assets.length(); j++) {
                JSONObject asset = assets.optJSONObject(j);
                if (asset == null) continue;
                if (named(kind, asset.optString("name"))) {
                    return new Offer(kind, asset.optString("name"),
                            asset.optString("browser_download_url"), asset.optLong("size"));
                }
            }
        }
        return null;
    }

    /**
     * Only the asset name is lowercased, so kind must already be lowercase; kind "hd" matches
     * "HD.zip" and "Velsator-hd.zip".
     */
    static boolean named(String kind, String name) {
        // A null name is treated as empty, which matches no kind.
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return lower.equals(kind + ".zip") || lower.equals("velsator-" + kind + ".zip");
    }

    static void install(Context context, File gameDirectory, Offer offer) throws Exception {
        // This rejects an oversized pack before anything touches the disk; the download and the
        // payload sum are capped again further on.
        if (offer.size > MAX_BYTES) throw new IOException("resource pack is too large");
        if (!gameDirectory.isDirectory() && !gameDirectory.mkdirs()) {
            throw new IOException("Cannot create the game folder");
        }
        JSONObject manifest = manifest(context, offer.kind);
        JSONObject required = manifest.getJSONObject("payloads");
        List<String> names = new ArrayList<>();
        for (Iterator<String> keys = required.keys(); keys.hasNext(); ) names.add(keys.next());
        // Payload names are sorted so extraction order is deterministic. The partials list is
        // filled in this same order, which lets the rename loop below pair partials.get(i) with
        // names.get(i).
        Collections.sort(names);
        File archive = new File(gameDirectory, offer.kind + ".download");
        try {
            VelsatorGithub.download(context, offer.url, archive, MAX_BYTES);
            List<File> partials = new ArrayList<>();
            long total = 0;
            try (ZipFile zip = new ZipFile(archive)) {
                // Archives with more than 64 entries are refused, even if the manifest's payloads
                // are present.
                if (zip.size() > 64) throw new IOException("resource pack has too many files");
                for (String name : names) {
                    // Payload names must be plain file names, so no entry can be written outside
                    // the game folder.
                    if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) throw new IOException("invalid resource name");
                    ZipEntry entry = zip.getEntry(name);
                    JSONObject expected = required.getJSONObject(name);
                    long bytes = expected.getLong("bytes");
                    // The entry must exist under exactly this name, must not be a directory, and
                    // must declare the manifest's byte count. An entry whose size the archive does
                    // not record reports -1 and fails here.
                    if (entry == null || !name.equals(entry.getName()) || entry.isDirectory()
                            || entry.getSize() != bytes) {
                        throw new IOException("resource pack lacks " + name);
                    }
                    total += bytes;
                    if (total > MAX_BYTES) throw new IOException("resource pack is too large");
                    File partial = new File(gameDirectory, name + ".part");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream in = zip.getInputStream(entry);
                         FileOutputStream out = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[65536];
                        long copied = 0;
                        // The copy stops as soon as it passes the declared size, so an entry
                        // cannot write more than the manifest allows even if its header lied.
                        for (int read; (read = in.read(buffer)) > 0; ) {
                            copied += read;
                            if (copied > bytes) throw new IOException("resource pack entry grew: " + name);
                            digest.update(buffer, 0, read);
                            out.write(buffer, 0, read);
                        }
                        // hex gives lowercase digits and the comparison is exact, so the
                        // manifest's sha256 values must be lowercase hex.
                        if (copied != bytes || !hex(digest.digest()).equals(expected.getString("sha256"))) {
                            throw new IOException("resource checksum mismatch: " + name);
                        }
                    }
                    partials.add(partial);
                }
            }
            // Renaming starts only after every payload has been verified, so a bad pack leaves the
            // existing game files in place.
            for (int i = 0; i < names.size(); i++) replace(partials.get(i), new File(gameDirectory, names.get(i)));
            partials.clear();
            // The bundled manifest is copied next to the payloads as "<kind>.json" and is written
            // last, after every payload is stored.
            writeAsset(context, "game-data-" + offer.kind + ".json", new File(gameDirectory, offer.kind + ".json"));
        } finally {
            // Cleanup covers both outcomes. After a successful rename the ".part" files are
            // already gone, so only failed runs leave parts to delete.
            if (archive.exists() && !archive.delete()) archive.deleteOnExit();
            for (String name : names) {
                File partial = new File(gameDirectory, name + ".part");
                if (partial.exists() && !partial.delete()) partial.deleteOnExit();
            }
        }
    }

    private static JSONObject manifest(Context context, String kind) throws Exception {
        try (InputStream input = context.getAssets().open("game-data-" + kind + ".json")) {
            byte[] bytes = readAll(input, 1024 * 1024);
            JSONObject value = new JSONObject(new String(bytes, "UTF-8"));
            // Only schema 1 is understood, and the manifest must name the requested kind, so one
            // kind's manifest cannot be installed for another.
            if (value.getInt("schema") != 1 || !kind.equals(value.getString("kind"))) {
                throw new IOException("Unknown resource schema");
            }
            return value;
        }
    }

    private static byte[] readAll(InputStream input, int limit) throws IOException {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int read; (read = input.read(buffer)) > 0; ) {
            // The check runs before each write, so the result never exceeds the limit; manifest
            // reads pass 1 MiB.
            if (output.size() + read > limit) throw new IOException("resource metadata is too large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static void replace(File source, File target) throws IOException {
        // The old target is deleted before the rename. If the rename then fails, the target is
        // already gone and the exception names it.
        if (target.exists() && !target.delete()) throw new IOException("cannot replace " + target.getName());
        if (!source.renameTo(target)) throw new IOException("cannot store " + target.getName());
    }

    private static void writeAsset(Context context, String asset, File target) throws IOException {
        File partial = new File(target.getParentFile(), target.getName() + ".part");
        try (InputStream input = context.getAssets().open(asset);
             FileOutputStream output = new FileOutputStream(partial)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read);
        }
        replace(partial, target);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        // Masking with 255 turns a signed byte into 0–255 before formatting, so a byte of -1
        // prints as "ff" rather than a sign-extended value.
        for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 255));
        return text.toString();
    }
}
