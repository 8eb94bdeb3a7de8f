/*
 * Fetches a GitHub repository's release list as JSON through a six-hour file cache, and downloads
 * single files with a byte limit, optional progress and optional cancellation. releases serves a
 * fresh cache through read, otherwise calls http, stores the response with write and stamps the
 * time, and falls back to a stale cache when the network fails. download streams a response
 * straight into its destination file.
 */
package com.velsator.staticrecomp.launcher;

import android.content.Context;
import android.os.CancellationSignal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

final class VelsatorGithub {
    /**
     * Six hours, 21600000 ms.
     */
    private static final long FRESH_MS = 6L * 60 * 60 * 1000;
    /**
     * Applied to both connecting and each read.
     */
    private static final int TIMEOUT_MS = 20_000;

    private VelsatorGithub() {}

    static void download(Context context,
                         String url,
                         File destination,
                         long maximumBytes) throws IOException {
        download(context, url, destination, maximumBytes, null, null);
    }

    /**
     * Cancellation is checked before connecting, after the response code, per chunk and after
     * copying; the listener disconnects on a new thread so the cancelling thread does not run the
     * disconnect itself.
     */
    static void download(Context context,
                         String url,
                         File destination,
                         long maximumBytes,
                         CancellationSignal cancellation,
                         Work.Job progress) throws IOException {
        if (cancellation != null && cancellation.isCanceled()) throw new Failure(Failure.CANCELLED, null);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(url).openConnection();
        if (cancellation != null) cancellation.setOnCancelListener(() -> new Thread(
                connection::disconnect, "turnip-cancel").start());
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", context.getPackageName());
            connection.setRequestProperty("Accept", "application/octet-stream");
            int code = connection.getResponseCode();
            if (cancellation != null && cancellation.isCanceled()) throw new Failure(Failure.CANCELLED, null);
            if (code != 200) throw new IOException("HTTP " + code);
            long length = connection.getContentLengthLong();
            // An unknown length (-1) is reported as total 0.
            if (progress != null) progress.total = length > 0 ? length : 0;
            // Rejects an oversized advertised length early; the per-chunk check below still counts
            // real bytes when the header is absent.
            if (length > maximumBytes) throw new IOException("file is too large");
            File parent = destination.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                throw new IOException("cannot create " + parent);
            // The destination is written directly, so a failed or cancelled download leaves the
            // bytes copied so far.
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(destination)) {
                byte[] buffer = new byte[64 * 1024];
                long copied = 0;
                int count;
                while ((count = input.read(buffer)) > 0) {
                    if (cancellation != null && cancellation.isCanceled())
                        throw new Failure(Failure.CANCELLED, null);
                    copied += count;
                    if (copied > maximumBytes) throw new IOException("file is too large");
                    output.write(buffer, 0, count);
                    if (progress != null) progress.done = copied;
                }
            }
            if (cancellation != null && cancellation.isCanceled()) throw new Failure(Failure.CANCELLED, null);
        } catch (IOException e) {
            // An I/O error caused by the cancel-driven disconnect is reported as a cancellation.
            if (cancellation != null && cancellation.isCanceled()) throw new Failure(Failure.CANCELLED, null);
            throw e;
        } finally {
            // Cleared before disconnecting so a later cancel no longer touches this connection.
            if (cancellation != null) cancellation.setOnCancelListener(null);
            connection.disconnect();
        }
    }

    /**
     * Returns the UTF-8 body of a 200 response, limited to maximumBytes.
     */
    private static String http(Context context, String url, int maximumBytes)
            throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            connection.setRequestProperty("User-Agent", context.getPackageName());
            int code = connection.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8 * 1024];
                int count;
                while ((count = input.read(buffer)) > 0) {
                    // Checked before writing, e.g. with a 2 MiB cap, 2097000 bytes buffered plus
                    // 8192 more is rejected.
                    if (output.size() + count > maximumBytes)
                        throw new IOException("response is too large");
                    output.write(buffer, 0, count);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads a local file into a UTF-8 string under the same kind of byte cap as http.
     */
    private static String read(File file, int maximumBytes) throws IOException {
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8 * 1024];
            int count;
            while ((count = input.read(buffer)) > 0) {
                if (output.size() + count > maximumBytes)
                    throw new IOException(file.getName() + " is too large");
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static JSONArray releases(Context context, String repo) throws IOException {
        // Only "owner/name" with word characters, dots and dashes passes; '/' becomes '_' for the
        // cache file names.
        if (repo == null || !repo.matches("[\\w.-]+/[\\w.-]+"))
            throw new IOException("invalid repository");
        String safe = repo.replace('/', '_');
        File cache = new File(State.folder(context), "github-" + safe + ".json");
        File stamp = new File(State.folder(context), "github-" + safe + ".stamp");
        // The absolute difference keeps the cache fresh within six hours on either side, even if
        // the clock moved back.
        if (cache.isFile() && stamp.isFile() && Math.abs(System.currentTimeMillis()
                - stamp.lastModified()) < FRESH_MS) {
            try {
                return new JSONArray(read(cache, 2 * 1024 * 1024));
            } catch (JSONException ignored) {
                // An unparsable cache is deleted and the list refetched.
                cache.delete();
            }
        }
        try {
            String raw = http(context,
                    "https://api.github.com/repos/" + repo + "/releases?per_page=10",
                    2 * 1024 * 1024);
            // Parsed before caching, so invalid JSON is never stored.
            JSONArray result = new JSONArray(raw);
            write(cache, raw);
            // The isFile check covers a stamp created by someone else between exists and
            // createNewFile.
            if (!stamp.exists() && !stamp.createNewFile() && !stamp.isFile())
                throw new IOException("cannot stamp " + repo);
            // If the time cannot be set the stamp is deleted, so the next call fetches again.
            if (!stamp.setLastModified(System.currentTimeMillis())) stamp.delete();
            return result;
        } catch (JSONException e) {
            throw new IOException("GitHub releases", e);
        } catch (IOException e) {
            // On a network failure a stale cache that still parses is returned; otherwise the
            // original error is thrown.
            if (!cache.isFile()) throw e;
            try {
                return new JSONArray(read(cache, 2 * 1024 * 1024));
            } catch (JSONException parse) {
                throw e;
            }
        }
    }

    /**
     * The temporary copy is synced before replacing; between delete and rename no cache file
     * exists, and releases then treats the cache as absent.
     */
    private static void write(File file, String contents) throws IOException {
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(contents.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        if (file.exists() && !file.delete())
            throw new IOException("cannot replace " + file.getName());
        if (!temporary.renameTo(file))
            throw new IOException("cannot store " + file.getName());
    }
}
