package com.velsator.staticrecomp.launcher;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A Vulkan driver the user may import and choose.
 */
enum VulkanDriver {
    /**
     * Each kind names this driver's folder and the prefix of its "choices" property keys, so
     * renaming one orphans the files and choices already saved under it.
     */
    TURNIP("turnip"), PANVK("panvk");

    /** Largest driver file accepted. */
    private static final long MAX_SIZE = 256L << 20;

    /** ELF: class 64, little endian. */
    private static final byte E_CLASS_64 = 2, E_DATA_LSB = 1;
    /** e_machine value for AArch64. */
    private static final int EM_AARCH64 = 183;

    /** Property holding the chosen driver's file name. */
    private final String key;
    /** Folder name and file name prefix for this driver. */
    private final String kind;
    /** Property holding the description shown for the chosen driver. */
    private final String titleKey;
    /** Library name inside meta.json. */
    private static final Pattern LIBRARY = Pattern.compile("\"libraryName\"\\s*:\\s*\"([^\"\\\\]+)\"");
    /** Description; the quoted value can contain escapes. */
    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    VulkanDriver(String kind) {
        this.kind = kind;
        this.key = kind + ".driver";
        this.titleKey = kind + ".title";
    }

    /** Rejects any ELF library that cannot be loaded on Android arm64. */
    static void check(File library) throws IOException {
        // The first 20 bytes of an ELF header: 16 bytes of e_ident, then e_type and e_machine as
        // 16-bit fields.
        byte[] h = new byte[20];
        try (RandomAccessFile in = new RandomAccessFile(library, "r")) {
            // A file shorter than the header is rejected rather than read as zeros.
            if (in.read(h) != h.length) throw new IOException("too short for a library");
        }
        boolean elf = h[0] == 0x7F && h[1] == 'E' && h[2] == 'L' && h[3] == 'F';
        if (!elf || h[4] != E_CLASS_64 || h[5] != E_DATA_LSB) throw new IOException("not a 64-bit library");
        // Little-endian 16-bit fields: bytes B7 00 at offsets 18 and 19 give 183, AArch64.
        int type = (h[16] & 0xFF) | ((h[17] & 0xFF) << 8);
        int machine = (h[18] & 0xFF) | ((h[19] & 0xFF) << 8);
        // Executables and relocatable objects fail here; only a shared object can be loaded as a
        // driver.
        if (type != 3 /* ET_DYN */ || machine != EM_AARCH64) throw new IOException("not an AArch64 shared library");
    }

    /** Copies at most {@code limit} bytes. */
    private static void copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buf = new byte[64 * 1024];
        for (long total = 0; ;) {
            int n = in.read(buf);
            if (n <= 0) break;
            total += n;
            // The chunk that crosses the limit is never written, but earlier chunks stay in the
            // output, so callers delete it on failure.
            if (total > limit) throw new IOException("larger than a driver can be");
            out.write(buf, 0, n);
        }
    }

    /** Lower-case hexadecimal without the platform locale. */
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // The 0xFF mask keeps negative bytes from widening: byte -1 becomes "ff", and 0x0A becomes
        // "0a".
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return out.toString();
    }

    /** Name, size and modification time, which change when the file does. */
    static String identity(File f) {
        // Gives "name:length:lastModified"; a null file gives the empty string.
        return f == null ? "" : f.getName() + ":" + f.length() + ":" + f.lastModified();
    }

    /** The only library in a driver package, for packages without meta.json. */
    private static ZipEntry only(ZipFile archive) {
        ZipEntry found = null;
        for (Enumeration<? extends ZipEntry> e = archive.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            if (entry.isDirectory() || !entry.getName().toLowerCase(Locale.ROOT).endsWith(".so")) continue;
            // A second library makes the choice ambiguous; null is then reported as a package
            // without its library.
            if (found != null) return null;
            found = entry;
        }
        return found;
    }

    /** Reads at most {@code limit} bytes and closes the stream. */
    private static byte[] read(InputStream in, int limit) throws IOException {
        // The caller's stream is a resource here too, so it is closed even when the limit is
        // exceeded.
        try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            copy(in, out, limit);
            return out.toByteArray();
        }
    }

    /**
     * Checks the library, moves it to a name made from its SHA-256, and returns
     * {name, description}. Shared by both import routes.
     */
    private String[] settle(File library, File folder, String description) throws IOException {
        // Checked before the move, so a rejected library stays a temporary file that the caller
        // deletes.
        check(library);
        // Equal contents give the same name, e.g. "libturnip-<64 hex digits>.so", so a reimport
        // replaces the identical file.
        String name = "lib" + kind + "-" + sha(library) + ".so";
        Files.move(library.toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A blank description falls back to the file name.
        return new String[]{name, description.trim().isEmpty() ? name : description.trim()};
    }

    /** SHA-256 of a file, for naming imported drivers uniquely. */
    static String sha(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0;) d.update(buf, 0, n);
            return hex(d.digest());
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this cannot happen.
            throw new AssertionError(impossible);
        }
    }

    /** Decodes JSON escapes; \n, \t and \r become spaces. */
    private static String unescape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash as the last character has nothing to escape and is kept as is.
            if (c != '\\' || i + 1 == value.length()) {
                out.append(c);
                continue;
            }
            char k = value.charAt(++i);
            if (k == 'u' && i + 4 < value.length()) {
                try {
                    out.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
                    i += 4;
                    continue;
                } catch (NumberFormatException ignore) {
                    // Malformed escapes keep the characters literally.
                }
            }
            // Other escapes yield the escaped character: \" gives ", \\ gives \ and an unknown \q
            // gives q.
            out.append(k == 'n' || k == 't' || k == 'r' ? ' ' : k);
        }
        return out.toString();
    }

    /** The selected driver file, or null when none is chosen or it is gone. */
    File chosen(Context ctx) {
        String name = State.get(ctx, "choices", key, "");
        // A stored name with a separator would point outside the folder, so it counts as no
        // choice.
        File f = name.isEmpty() || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 ? null
                : new File(folder(ctx), name);
        return f != null && f.isFile() ? f : null;
    }

    /** Storage for imported drivers, inside the launcher folder. */
    File folder(Context ctx) {
        return new File(State.folder(ctx), kind);
    }

    /**
     * Picks {@code source}, or - when it is null - the uri, for this driver: validates it and
     * selects it. Returns the description it was given.
     */
    String install(Context ctx, Uri uri, File source) throws IOException {
        File folder = folder(ctx);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot create " + folder);
        // The temporary file sits in the driver folder; its ".part" suffix keeps unused() from
        // listing it.
        File temp = File.createTempFile("picked-", ".part", folder);
        try (InputStream in = source != null ? new FileInputStream(source)
                : ctx.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(temp)) {
            // A provider may return a null stream, which counts as unreadable.
            if (in == null) throw new IOException("the file cannot be read");
            copy(in, out, MAX_SIZE);
        } catch (Throwable taken) {
            temp.delete();
            throw taken;
        }
        String name;
        try {
            String fallback = source != null ? source.getName() : Storage.displayName(ctx, uri, null);
            String[] settled = unpack(temp, fallback, folder);
            name = select(ctx, new File(folder, settled[0]), settled[1]);
        } finally {
            // Only the copy is deleted; the library kept was moved under its SHA-256 name inside
            // unpack.
            temp.delete();
        }
        return name;
    }

    /** Removes imported files the selection no longer uses and clears stale Turnip cache records. */
    void removeUnused(Context ctx) throws IOException {
        for (File old : unused(ctx))
            if (!old.equals(chosen(ctx)) && !old.delete() && old.exists())
                throw new IOException("cannot delete " + old.getName());
        if (this == TURNIP)
            State.update(ctx, "turnip-cache", p -> p.entrySet().removeIf(e -> {
                String key = (String) e.getKey();
                String value = key.endsWith(".title") ? key.substring(0, key.length() - ".title".length())
                        : (String) e.getValue();
                return !new File(folder(ctx), value).isFile();
            }));
    }

    /** Clears this driver's choice. */
    void reset(Context ctx) throws IOException {
        if (!State.update(ctx, "choices", p -> {
            p.remove(key);
            p.remove(titleKey);
        })) throw new IOException("cannot save the selected driver");
    }

    /** Keeps an archive file name from becoming a path or an unsuitable Vulkan loader name. */
    String safe(String name) {
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        StringBuilder out = new StringBuilder();
        for (char c : name.substring(slash + 1).toCharArray())
            out.append(c < 0x80 && (Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-')
                    ? c : '_');
        // Leading dots are removed, so ".." or a hidden name cannot result.
        String safe = out.toString().replaceAll("^\\.+", "");
        if (safe.isEmpty() || safe.equals("picked.part")) safe = "libvulkan_" + kind + ".so";
        // "driver" becomes "driver.so".
        return safe.endsWith(".so") ? safe : safe + ".so";
    }

    /** Validates a file already inside this driver's folder and persists it as current. */
    String select(Context ctx, File file, String description) throws IOException {
        // Canonical paths resolve links and "..", so the file must sit directly in this driver's
        // folder.
        if (!file.getCanonicalFile().getParentFile().equals(folder(ctx).getCanonicalFile()))
            throw new IOException("driver leaves its folder");
        // Checked again because a file may be selected without going through unpack.
        check(file);
        if (!State.update(ctx, "choices", p -> {
            p.setProperty(key, file.getName());
            p.setProperty(titleKey, description);
        })) throw new IOException("cannot save the selected driver");
        return description;
    }

    /** The description to show, or an empty text when no driver is chosen. */
    String title(Context ctx) {
        File chosen = chosen(ctx);
        // Without a saved description the file name is shown.
        return chosen == null ? "" : State.get(ctx, "choices", titleKey, chosen.getName());
    }

    /**
     * Turns a picked file into {@code {name, description}}. A ZIP package holds meta.json and the
     * library, or a single .so; whatever else is picked is taken as the library itself. Either
     * way it is named by its SHA-256.
     */
    String[] unpack(File source, String rawName, File folder) throws IOException {
        byte[] head = new byte[4];
        try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
            if (in.read(head) != head.length) throw new IOException("the file is empty");
        }
        // "PK\3\4" starts a ZIP local file header.
        if (head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
            try (ZipFile archive = new ZipFile(source)) {
                String meta = "";
                ZipEntry metaEntry = archive.getEntry("meta.json");
                // meta.json larger than 64 KiB is rejected by the limit.
                if (metaEntry != null) meta = new String(read(archive.getInputStream(metaEntry), 64 * 1024),
                        StandardCharsets.UTF_8);
                Matcher lib = LIBRARY.matcher(meta);
                Matcher named = NAME.matcher(meta);
                // libraryName in meta.json wins; without it the archive must hold exactly one .so.
                ZipEntry entry = lib.find() ? archive.getEntry(lib.group(1)) : only(archive);
                if (entry == null || entry.isDirectory()) throw new IOException(
                        metaEntry != null ? "the package lacks its library"
                                : "no meta.json and no single .so in the archive");
                String fallback = safe(entry.getName());
                File temp = File.createTempFile("library-", ".part", folder);
                try {
                    try (InputStream in = archive.getInputStream(entry);
                         OutputStream out = new FileOutputStream(temp)) {
                        copy(in, out, MAX_SIZE);
                    }
                    return settle(temp, folder, named.find() ? unescape(named.group(1)) : fallback);
                } finally {
                    temp.delete();
                }
            }
        }

        // A missing name falls back to "libvulkan_<kind>.so".
        String fallback = safe(rawName == null ? "" : rawName);
        File temp = File.createTempFile("library-", ".part", folder);
        try {
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(temp)) {
                copy(in, out, MAX_SIZE);
            }
            return settle(temp, folder, fallback);
        } finally {
            temp.delete();
        }
    }

    /** Regular files in this driver's folder that are not the current one. */
    List<File> unused(Context ctx) {
        List<File> stray = new ArrayList<>();
        File selected = chosen(ctx);
        File[] all = folder(ctx).listFiles();
        if (all != null) for (File f : all)
            if (f.isFile() && f.getName().endsWith(".so") && !f.equals(selected)) stray.add(f);
        return stray;
    }
}
