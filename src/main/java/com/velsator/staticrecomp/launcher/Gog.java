/*
 * Imports the game files packed in a GOG setup executable into a target directory, using a native
 * helper bundled with the app. `inspect` checks that the setup starts with "MZ", runs the helper
 * with --port-info under a 30-second timeout, and `parse` turns its tab-separated GOG2 and FILE
 * lines into an Info holding a lowercase path-to-size map. `distributions` and `contains` match
 * that map against the spec's single-part distributions. A Job re-inspects the setup, extracts the
 * wanted files into a ".part" directory, checks every staged file against the recorded sizes, and
 * then swaps that directory into the target, keeping a ".old" backup until the move succeeds.
 */
package com.velsator.staticrecomp.launcher;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

final class Gog {
    /**
     * Holds what parse read: files maps each lowercased relative path to its size in the helper's
     * output order, and id, count, bytes and split come from the single GOG2 line.
     */
    static final class Info {
        final Map<String, Long> files = new LinkedHashMap<>();
        final File setup;
        String id;
        int count;
        long bytes;
        boolean split;
        Info(File setup) { this.setup = setup; }
    }
    static final class Job extends Work.Job {
        final Context context;
        final Info info;
        final Spec.Distribution distribution;
        final Spec.Part part;
        /**
         * Volatile because the monitor thread reads it while the work thread assigns it.
         */
        volatile Process process;
        /**
         * writing is the file the helper most recently announced, and completed sums the lengths
         * of files announced before it; both are touched only while holding the job's lock, by the
         * reader loop and by the monitor thread.
         */
        File writing;
        long completed;
        Job(Context context, Info info, Spec.Distribution distribution, File target) {
            super(Texts.t(context, Texts.GOG_INSTALLING), target);
            this.context = context.getApplicationContext();
            this.info = info;
            this.distribution = distribution;
            // Only the first part is used; distributions() offers only distributions with exactly
            // one part.
            this.part = distribution.parts.get(0);
            // Progress totals count only files the part needs, e.g. wanted files of 10 MB and 5 MB
            // plus one unwanted file give total 15 MB and itemsTotal 2.
            for (Map.Entry<String, Long> f : info.files.entrySet())
                if (Install.wanted(f.getKey(), part.needed)) {
                    total += f.getValue(); itemsTotal++;
                }
        }
        @Override void work() throws Exception {
            check();
            // Inspecting again means a setup replaced since the Info was built fails with CHANGED
            // instead of extracting content nobody matched.
            Info fresh = inspect(context, info.setup);
            if (!fresh.id.equals(info.id) || !fresh.files.equals(info.files)) throw new Failure(Failure.CHANGED, info.setup.getPath());
            String setup = info.setup.getCanonicalPath();
            // The setup must not sit at or under target, target.part or target.old, because commit
            // and cleanup move or delete those paths; appending the separator keeps a sibling such
            // as "game2" from matching "game".
            for (String suffix : new String[] {"", ".part", ".old"}) {
                String output = new File(target.getPath() + suffix).getCanonicalPath();
                if (setup.equals(output) || setup.startsWith(output + File.separator)) throw new Failure(Failure.UNSAFE, info.setup.getPath());
            }
            if (Install.isLink(target)) throw new Failure(Failure.UNSAFE, target.getPath());
            PortHooks hooks = PortHooks.of(context);
            String problem = hooks.installationProblem(context, distribution.id, part.id, target);
            if (problem != null) throw new IOException(problem);
            // Asks for the wanted bytes plus 64 MiB of headroom, so a 1 GiB total needs
            // 1,140,850,688 bytes free in the target's parent.
            long requirement = total + 64L * 1024L * 1024L;
            long free = Storage.free(target.getParentFile());
            if (free < requirement) throw new Failure(Failure.FULL, null, requirement, free);
            File staging = new File(target.getPath() + ".part");
            File backup = new File(target.getPath() + ".old");
            // A leftover staging or backup path is never reused, so the cleanup below and commit
            // only act on paths this run created or moved.
            if (staging.exists() || Install.isLink(staging) || backup.exists() || Install.isLink(backup)) {
                throw new Failure(Failure.READ_ONLY, "Reserved import path already exists: " + staging + " / " + backup);
            }
            File parent = staging.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) throw new Failure(Failure.READ_ONLY, parent.getPath());
            if (!staging.mkdir()) throw new Failure(Failure.READ_ONLY, staging.getPath());
            State.put(context, "choices", "importing", target.getAbsolutePath());
            Thread monitor = null;
            try {
                // The empty marker is made first; validate later demands it at the staging root
                // with length zero, and it moves into the target with everything else.
                File marker = new File(staging, ".nomedia");
                if (!marker.createNewFile()) throw new Failure(Failure.READ_ONLY, marker.getPath());
                List<String> command = new ArrayList<>();
                // Each wanted path goes in as an --include pattern prefixed with "/", and the
                // setup path comes last.
                Collections.addAll(command,
                        executable(context), "--extract", "--test", "--exclude-temp",
                        "--color=0", "--progress=0", "--no-extract-unknown",
                        "--collisions=error", "--output-dir", staging.getAbsolutePath());
                for (String file : info.files.keySet()) if (Install.wanted(file, part.needed)) {
                    command.add("--include"); command.add("/" + file);
                }
                command.add(info.setup.getAbsolutePath());
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
                // Every 100 ms this kills the helper once cancelled and sets done to completed
                // plus the current length of writing, so progress advances while a large file is
                // still being written.
                monitor = new Thread(() -> {
                    try {
                        while (process.isAlive()) {
                            if (cancelled) { process.destroyForcibly(); return; }
                            synchronized (Job.this) {
                                done = completed + (writing == null ? 0 : writing.length());
                            }
                            Thread.sleep(100L);
                        }
                    } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
                }, "gog-cancel");
                monitor.setDaemon(true);
                monitor.start();
                // Keeps only the last six output lines, for the error message if the helper fails.
                List<String> tail = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        process.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        check();
                        if (line.length() > 4096) throw new IOException("GOG output line exceeds limit");
                        if (tail.size() == 6) tail.remove(0);
                        tail.add(line);
                        // A line such as ` - "Data\a.pak"` announces a file: the text between the
                        // quote at index 3 and the next quote becomes "Data/a.pak"; end > 4 skips
                        // an empty name.
                        if (line.startsWith(" - \"")) {
                            int end = line.indexOf('"', 4);
                            if (end > 4) {
                                file = line.substring(4, end).replace('\\', '/');
                                File output = new File(staging, file);
                                // Rejects any announced name that resolves outside staging, such
                                // as one containing "../".
                                if (!output.getCanonicalPath().startsWith(
                                        staging.getCanonicalPath() + File.separator)) throw new Failure(Failure.UNSAFE, file);
                                synchronized (Job.this) {
                                    // When a new file starts, the previous file is taken as
                                    // finished and its final length moves into completed.
                                    if (writing != null) completed += writing.length();
                                    writing = output;
                                    done = completed + writing.length();
                                }
                                itemsDone++;
                            }
                        }
                    }
                }
                check();
                // A nonzero exit fails the job with the last lines of helper output appended.
                if (process.waitFor() != 0) throw new IOException(Texts.t(context, Texts.GOG_BAD_INPUT)
                        + "\n" + tail(tail));
                // validate rejects extra files, links and wrong sizes; the loop after it catches
                // wanted files that never appeared.
                validate(staging, "");
                for (Map.Entry<String, Long> expected : info.files.entrySet()) {
                    if (!Install.wanted(expected.getKey(), part.needed)) continue;
                    File output = Install.child(staging, expected.getKey());
                    if (output == null || !output.isFile() || output.length() != expected.getValue())
                        throw new Failure(Failure.CORRUPT, expected.getKey());
                }
                List<String> missing = Install.missing(part, staging);
                if (!missing.isEmpty())
                    throw new IOException(Texts.fmt(context, Texts.MISSING, String.join(", ", missing)));
                // The installation hook runs a second time, now on the staged tree, and
                // verification follows, both before anything replaces the target.
                String ownershipProblem = hooks.installationProblem(context, distribution.id, part.id, staging);
                if (ownershipProblem != null) throw new IOException(ownershipProblem);
                hooks.verifyInstallation(context, distribution.id, part.id, staging);
                check();
                commit(staging, target, backup);
                // A fixed part needs no choice recorded after the commit.
                if (!part.fixed) Install.choose(context, distribution, part, target);
                done = total; itemsDone = itemsTotal;
            } catch (IOException error) {
                // Killing the helper on cancel makes reads or the exit check fail, so an
                // IOException raised after cancellation is reported as CANCELLED.
                if (cancelled) throw new Failure(Failure.CANCELLED, null);
                throw error;
            } finally {
                // Runs on every exit path; after a successful commit the staging directory has
                // already been moved to the target.
                if (process != null && process.isAlive()) process.destroyForcibly();
                if (monitor != null) monitor.interrupt();
                Install.delete(staging);
            }
        }
        // Moves an existing target aside, puts the staged tree in its place and
        // restores the previous target if that move fails.
        private void commit(File staging, File target, File backup) throws IOException {
            // Checked again because time has passed since work() checked it.
            if (backup.exists() || Install.isLink(backup)) throw new Failure(Failure.READ_ONLY, backup.getPath());
            boolean existed = target.exists();
            if (existed) Files.move(target.toPath(), backup.toPath());
            try {
                Files.move(staging.toPath(), target.toPath());
            } catch (IOException error) {
                // The backup returns only when the target path is still free, so a partly moved
                // tree is never overwritten.
                if (existed && !target.exists()) Files.move(backup.toPath(), target.toPath());
                throw error;
            }
            // The old tree is removed only once the new one is in place.
            if (existed) Install.delete(backup);
        }
        /**
         * Walks the staged tree recursively, prefix being the relative path of root with a
         * trailing "/"; links anywhere fail as UNSAFE, and an empty directory passes.
         */
        private void validate(File root, String prefix) throws IOException {
            check();
            if (Install.isLink(root)) throw new Failure(Failure.UNSAFE, root.getPath());
            if (prefix.isEmpty()) {
                File marker = new File(root, ".nomedia");
                if (Install.isLink(marker) || !marker.isFile() || marker.length() != 0L)
                    throw new Failure(Failure.CORRUPT, ".nomedia");
            }
            File[] entries = root.listFiles();
            if (entries == null) throw new IOException("GOG output is missing: " + root);
            for (File entry : entries) {
                check();
                if (Install.isLink(entry)) throw new Failure(Failure.UNSAFE, entry.getPath());
                if (prefix.isEmpty() && entry.getName().equals(".nomedia")) continue;
                String relative = prefix + entry.getName();
                if (entry.isDirectory()) validate(entry, relative + "/");
                else {
                    // Keys were lowercased by parse, so lookups lowercase too, while error
                    // messages keep the on-disk case.
                    String key = relative.toLowerCase(Locale.ROOT);
                    Long expected = info.files.get(key);
                    if (expected == null || !Install.wanted(key, part.needed)
                            || entry.length() != expected)
                        throw new Failure(Failure.CORRUPT, relative);
                }
            }
        }
    }
    /**
     * Keeps single-part distributions whose part the setup contains; for a non-empty folderGroup
     * every part of every distribution in that group must be contained, and only the first such
     * distribution in a group is kept. For example, two contained distributions in group "A": the
     * first is added, and the second is skipped because groups.add returns false.
     */
    static List<Spec.Distribution> distributions(Info info, Spec spec) {
        List<Spec.Distribution> result = new ArrayList<>();
        Set<String> groups = new HashSet<>();
        for (Spec.Distribution distribution : spec.distributions) {
            if (distribution.parts.size() != 1) continue;
            Spec.Part part = distribution.parts.get(0);
            if (!contains(info, part)) continue;
            if (!part.folderGroup.isEmpty()) {
                boolean matched = true;
                for (Spec.Distribution candidate : spec.distributions)
                    for (Spec.Part candidatePart : candidate.parts)
                        if (part.folderGroup.equals(candidatePart.folderGroup) && !contains(info, candidatePart))
                            matched = false;
                if (!matched || !groups.add(part.folderGroup)) continue;
            }
            result.add(distribution);
        }
        return result;
    }
    /**
     * Required paths are compared in lower case; one ending in "/" matches any key with that
     * prefix, so "Data/" matches "data/x.bin", while any other needs an exact key with a nonzero
     * size.
     */
    static boolean contains(Info info, Spec.Part part) {
        for (String path : part.required) {
            String value = path.toLowerCase(Locale.ROOT);
            if (value.endsWith("/")) {
                boolean found = false;
                for (String key : info.files.keySet()) if (key.startsWith(value)) { found = true; break; }
                if (!found) return false;
            } else if (!info.files.containsKey(value) || info.files.get(value) == 0L) return false;
        }
        return true;
    }
    /**
     * The helper lives in the app's native library directory under the name given by the spec.
     */
    private static String executable(Context context) {
        return new File(context.getApplicationInfo().nativeLibraryDir,
                Spec.get(context).gogInstaller).getAbsolutePath();
    }
    static Info inspect(Context context, File setup) throws IOException {
        // Accepts a readable file of 2 bytes up to 8 GiB whose first two bytes are the DOS
        // executable signature "MZ".
        if (!setup.isFile() || !setup.canRead() || setup.length() < 2L || setup.length() > 8L * 1024L * 1024L * 1024L)
            throw new IOException(Texts.t(context, Texts.GOG_BAD_INPUT));
        try (FileInputStream input = new FileInputStream(setup)) {
            if (input.read() != 'M' || input.read() != 'Z')
                throw new IOException(Texts.t(context, Texts.GOG_BAD_INPUT));
        }
        Process process = new ProcessBuilder(executable(context), "--port-info", setup.getAbsolutePath())
                .redirectErrorStream(true).start();
        // Kills the metadata helper if it runs longer than 30 seconds.
        Thread monitor = new Thread(() -> {
            try { if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly(); }
            catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }, "gog-metadata-timeout");
        monitor.setDaemon(true);
        monitor.start();
        // Output is capped at 4096 characters per line and 101,024 lines before parsing starts.
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() > 4096 || lines.size() >= 101024)
                    throw new IOException("GOG metadata exceeds limits");
                lines.add(line);
            }
            if (process.waitFor() != 0)
                throw new IOException(Texts.t(context, Texts.GOG_BAD_INPUT) + "\n" + tail(lines));
            return parse(setup, lines);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt(); throw new IOException("GOG inspection interrupted", error);
        } finally { process.destroy(); monitor.interrupt(); }
    }
    /**
     * Lines other than GOG2 and FILE are ignored, and every number error becomes an IOException.
     * For example, "GOG2\t123\t2\t300\t0" followed by "FILE\t100\ta.bin" and "FILE\t200\tb/c.bin"
     * passes, since the count of 2 and the 300 bytes both match.
     */
    static Info parse(File setup, List<String> output) throws IOException {
        Info info = new Info(setup); long bytes = 0;
        try {
            for (String value : output) {
                if (value.startsWith("GOG2\t")) {
                    String[] part = value.split("\t", -1);
                    // The GOG2 line may appear only once, with exactly five fields, an id of 1 to
                    // 20 digits, a count of 1 to 100,000, 1 byte to 32 GiB and a split flag of "0"
                    // or "1".
                    if (part.length != 5 || info.id != null || !part[1].matches("[0-9]{1,20}"))
                        throw new IOException("Invalid GOG metadata");
                    info.id = part[1]; info.count = Integer.parseInt(part[2]);
                    info.bytes = Long.parseLong(part[3]);
                    if ((!part[4].equals("0") && !part[4].equals("1")) || info.count < 1
                            || info.count > 100_000 || info.bytes < 1
                            || info.bytes > 32L * 1024L * 1024L * 1024L)
                        throw new IOException("Invalid GOG size");
                    info.split = part[4].equals("1");
                } else if (value.startsWith("FILE\t")) {
                    // FILE lines must follow GOG2; the -1 limit keeps trailing empty fields, so
                    // "FILE\t5\t" splits into three parts and fails on its empty path.
                    String[] part = value.split("\t", -1);
                    if (info.id == null || part.length != 3 || part[2].length() > 2048
                            || part[2].matches(".*[\\p{Cntrl}\"].*"))
                        throw new IOException("Invalid GOG file path");
                    String clean = Install.relative(part[2]);
                    String key = part[2].toLowerCase(Locale.ROOT); long size = Long.parseLong(part[1]);
                    // The path must already be in the form Install.relative returns and must be
                    // new once lowercased, so "A.bin" after "a.bin" is a duplicate.
                    if (clean == null || clean.isEmpty() || !clean.equals(part[2])
                            || size < 0 || size > 32L * 1024L * 1024L * 1024L
                            || info.files.put(key, size) != null || info.files.size() > 100_000)
                        throw new IOException("Invalid or duplicate GOG file");
                    bytes += size; if (bytes > 32L * 1024L * 1024L * 1024L)
                        throw new IOException("GOG payload exceeds 32 GiB");
                }
            }
        } catch (NumberFormatException error) { throw new IOException("Invalid GOG number", error); }
        // The FILE lines must add up to exactly the count and byte total that GOG2 declared.
        if (info.id == null || info.files.size() != info.count || bytes != info.bytes)
            throw new IOException("Incomplete GOG metadata");
        return info;
    }
    private static String tail(List<String> output) {
        // Joins up to the last six lines with newlines, or all of them when there are fewer.
        return String.join("\n", output.subList(Math.max(0, output.size() - 6), output.size()));
    }
}
