/*
 * Finds where a distribution's parts live, either in folders on the device or inside a zip
 * archive, remembers the chosen folders, and installs content into target folders. Folder choices
 * and mount selections are kept in the "choices" State store under key(), and parts in the same
 * folder group share one key; folder, ambiguous and ready read these values to decide where a
 * part's data is and whether it can be used. Folder discovery checks required paths through
 * missing and child, and child matches names case-insensitively. For archives, plan picks a root
 * for each part, strips that root from entry names and merges plans that share a root; target and
 * distinct choose free folders, and UnpackJob writes into them. UnpackJob, CopyJob and MoveJob
 * each fill a sibling ".part" folder and then call commit, which keeps the old target as ".old"
 * until the swap succeeds; recover cleans up what an interrupted run leaves behind.
 */
package com.velsator.staticrecomp.launcher;

import android.content.Context;
import android.os.Environment;

import com.velsator.staticrecomp.launcher.Spec.Distribution;
import com.velsator.staticrecomp.launcher.Spec.Part;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;

/** Distribution discovery and content installation for original game files. */
final class Install {
    /**
     * Suffixes added to a target's path. PART names the sibling folder a job fills before it
     * commits. OLD names the previous target, which is kept aside during a commit. recover looks
     * for both.
     */
    static final String PART = ".part", OLD = ".old";
    private Install() { }

    /** One resolved part of a discovered distribution. */
    static final class Found {
        /**
         * distribution and part are the matched manifest entries; folder is the directory where
         * every required path of the part was found.
         */
        final Distribution distribution; final Part part; final File folder;
        Found(Distribution d, Part p, File f) { distribution = d; part = p; folder = f; }
    }

    /** Archive entries selected for one part below one archive root. */
    static final class ArchivePart {
        /**
         * root is a lowercase archive prefix ending in a slash, or empty for the top of the
         * archive. entries and paths are parallel lists: each path is the entry's name with root's
         * components stripped and its original case kept.
         */
        final Distribution distribution; final Part part; final String root;
        final List<Zip.Entry> entries = new ArrayList<>();
        final List<String> paths = new ArrayList<>();
        /** Other parts merged into this plan because they share its root. */
        final List<ArchivePart> also = new ArrayList<>();
        /**
         * size is the sum of the entries' uncompressed sizes, since unpack checks the written
         * length against entry.size. compressed sums the same sizes, but only for entries whose
         * method is not STORED.
         */
        long size, compressed;
        ArchivePart(Distribution d, Part p, String r) { distribution = d; part = p; root = r; }
        /**
         * Returns this plan first, then every part that merge folded into it, so a merged plan can
         * be treated as installing all of those parts.
         */
        List<ArchivePart> served() {
            List<ArchivePart> all = new ArrayList<>();
            all.add(this); all.addAll(also);
            return all;
        }
    }

    /**
     * Preference key for a part's folder choice. Parts in the same folder group share one key, so
     * a folder chosen for one applies to all of them. Example: group "" in distribution "base"
     * with part "data" gives "part.base.data"; group "g" gives "part.g.data".
     */
    static String key(Distribution d, Part p) {
        return "part." + (p.folderGroup.isEmpty() ? d.id : p.folderGroup)
                + "." + p.id;
    }

    /** Whether this part has several equally plausible saved folders. */
    static boolean ambiguous(Context ctx, Spec spec, Distribution d, Part p) {
        // A part with no group, or whose group key already holds a choice, is settled. Only a
        // grouped part without such a choice can be ambiguous.
        if (p.folderGroup.isEmpty()
                || !State.get(ctx, "choices", key(d, p), "").isEmpty()) {
            return false;
        }
        return legacyFolders(ctx, spec, p).size() > 1;
    }

    /** Distinct folders used earlier by this part or its compatible group. */
    static List<File> legacyFolders(Context ctx, Spec spec, Part p) {
        List<File> result = new ArrayList<>();
        if (p.folderGroup.isEmpty()) return result;
        // Reads the choices saved under the form "part.<distribution>.<part>" for each part in the
        // same group. For grouped parts this differs from key().
        for (Distribution d : spec.distributions) {
            for (Part other : d.parts) {
                if (!p.folderGroup.equals(other.folderGroup)) continue;
                String saved = State.get(ctx, "choices",
                        "part." + d.id + "." + other.id, "");
                if (saved.isEmpty()) continue;
                File folder = new File(saved);
                boolean duplicate = false;
                for (File existing : result) {
                    // Two saved paths count as one when their canonical forms match, so different
                    // spellings of one folder are not listed twice. If canonicalisation fails,
                    // plain File equality decides.
                    try {
                        duplicate |= existing.getCanonicalFile()
                                .equals(folder.getCanonicalFile());
                    } catch (IOException e) {
                        duplicate |= existing.equals(folder);
                    }
                }
                if (!duplicate) result.add(folder);
            }
        }
        return result;
    }

    /** Effective root folder for one manifest part. */
    static File folder(Context ctx, Spec spec, Distribution d, Part p) {
        // Fixed parts always use the manifest folder. For other parts the group choice comes
        // first, then a single earlier folder. The manifest default applies only when there are
        // zero or several earlier folders.
        if (!p.fixed) {
            String key = key(d, p);
            String saved = State.get(ctx, "choices", key, "");
            if (!saved.isEmpty()) return new File(saved);
            List<File> legacy = legacyFolders(ctx, spec, p);
            if (legacy.size() == 1) return legacy.get(0);
        }
        return spec.resolve(ctx, p.folder);
    }

    /** Store the chosen folder for a part and drop its mount selection. */
    static void choose(Context ctx, Distribution d, Part p, File folder) {
        String key = key(d, p);
        // The folder is set and its ".mount" entry removed in one update, so a new folder never
        // sits next to a mount selection made for the previous one.
        State.update(ctx, "choices", props -> {
            props.setProperty(key, folder.getAbsolutePath());
            props.remove(key + ".mount");
        });
    }

    /** Record every not yet seen part whose required data is present in root. */
    private static void collect(List<Distribution> all, File root,
            List<Found> out, HashSet<String> seen) {
        for (Distribution d : all) for (Part p : d.parts) {
            // seen is keyed by distribution and part id. Once a part is found in one folder, later
            // folders that hold it are ignored, so the first match in discovery order wins.
            String k = d.id + "/" + p.id;
            if (!seen.contains(k) && present(p, root)) {
                seen.add(k); out.add(new Found(d, p, root));
            }
        }
    }

    /**
     * Look for parts in start, up to three of its parents, and a bounded
     * breadth-first walk of the folders below it.
     */
    static List<Found> discover(List<Distribution> dists, File start) {
        ArrayList<Found> found = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        File walk = start;
        // i runs from 0 to 3, so start and its first three ancestors are checked. A null start
        // skips this loop, and the method then returns the empty list.
        for (int i = 0; i <= 3 && walk != null; i++, walk = walk.getParentFile()) {
            collect(dists, walk, found, seen);
        }
        if (start == null || !start.isDirectory()) return found;
        // MAX limits the number of dequeued folders, counting ones that are skipped later. DEPTH
        // limits the levels below start: start has depth 0, so folders four levels down are
        // checked but their children are not listed.
        final int MAX = 512, DEPTH = 4;
        String rootPath;
        try { rootPath = start.getCanonicalPath(); } catch (IOException e) { return found; }
        // The prefix ends in a separator, so "/a/game" accepts "/a/game/x" but not "/a/games".
        String prefix = rootPath.endsWith(File.separator)
                ? rootPath : rootPath + File.separator;
        ArrayDeque<File> pending = new ArrayDeque<>();
        ArrayDeque<Integer> depths = new ArrayDeque<>();
        HashSet<String> visited = new HashSet<>();
        pending.add(start); depths.add(0);
        for (int visits = 0; !pending.isEmpty() && visits++ < MAX;) {
            File folder = pending.removeFirst();
            int depth = depths.removeFirst();
            String canonical;
            try { canonical = folder.getCanonicalPath(); }
            catch (IOException e) { continue; }
            // Folders whose canonical path leads outside start are skipped. visited stops a folder
            // reached by two routes from being processed twice.
            if (!canonical.equals(rootPath) && !canonical.startsWith(prefix)
                    || !visited.add(canonical)) continue;
            // start was already checked by the ancestor loop; seen makes checking it again
            // harmless.
            collect(dists, folder, found, seen);
            if (depth >= DEPTH) continue;
            File[] children = folder.listFiles(File::isDirectory);
            if (children == null) continue;
            // Sorting makes the walk order, and so the folder that wins for each part, the same on
            // every run. Names starting with a dot are not queued.
            Arrays.sort(children);
            for (File child : children) if (!child.getName().startsWith(".")) {
                pending.add(child); depths.add(depth + 1);
            }
        }
        return found;
    }

    static List<Found> discover(Distribution d, File start) {
        return discover(Collections.singletonList(d), start);
    }

    static List<Found> discover(Spec spec, File start) {
        return discover(spec.distributions, start);
    }

    /**
     * For a distribution with a single grouped part, look for folders holding
     * the required data of every part in that folder group, and report the
     * matches as that part.
     */
    static List<Found> discover(List<Distribution> all, Distribution d,
            File start) {
        // Unless there is exactly one part and it is grouped, this is the plain search for the
        // distribution alone.
        if (d.parts.size() != 1 || d.parts.get(0).folderGroup.isEmpty()) {
            return discover(d, start);
        }
        Part shared = d.parts.get(0);
        // The new part keeps the shared part's id and marker, but it requires every required path
        // of every part in the group across all distributions, with no duplicates. A folder
        // therefore matches only if it could serve any of those parts.
        Part expanded = new Part();
        expanded.id = shared.id;
        expanded.marker = shared.marker;
        for (Distribution other : all) {
            for (Part p : other.parts) {
                if (!shared.folderGroup.equals(p.folderGroup)) continue;
                for (String path : p.required) {
                    if (!expanded.required.contains(path)) {
                        expanded.required.add(path);
                    }
                }
            }
        }
        Distribution synthetic = new Distribution();
        synthetic.id = d.id;
        synthetic.parts.add(expanded);
        List<Found> found = new ArrayList<>();
        // Matches are reported as the real distribution and shared part, not as the objects built
        // above.
        for (Found f : discover(synthetic, start)) {
            found.add(new Found(d, shared, f.folder));
        }
        return found;
    }

    /** Whether the folder holds a part of owner or is one of the selected folders. */
    private static boolean holds(Distribution owner, List<Found> selected,
            File folder) {
        // A folder is excluded when it serves any part of owner or is the same canonical folder as
        // one already selected. If canonicalisation fails, plain File equality is used instead.
        for (Part p : owner.parts) if (present(p, folder)) return true;
        for (Found f : selected) {
            try {
                if (f.folder.getCanonicalFile().equals(folder.getCanonicalFile())) {
                    return true;
                }
            } catch (IOException e) {
                if (f.folder.equals(folder)) return true;
            }
        }
        return false;
    }

    /**
     * Non-fixed parts of other distributions found from the same start.
     * Parts already keyed by the selected distribution and folders it holds
     * are excluded.
     */
    static List<Found> others(List<Distribution> all, Distribution d, File start,
            List<Found> selected) {
        List<Found> result = new ArrayList<>();
        HashSet<String> selectedParts = new HashSet<>();
        // selectedParts starts with the keys of d's parts. Grouped parts share a key, so a part of
        // another distribution in the same group counts as already chosen.
        for (Part p : d.parts) selectedParts.add(key(d, p));
        for (Distribution dist : all) {
            if (dist.id.equals(d.id)) continue;
            boolean optional = false;
            for (Part p : dist.parts) {
                // A distribution is searched only if it has some non-fixed part whose key is not
                // yet taken.
                optional |= !p.fixed && !selectedParts.contains(key(dist, p));
            }
            if (!optional) continue;
            for (Found f : discover(all, dist, start)) {
                // add returns false for a key that is already present, so each key is reported
                // once: for the first distribution in list order and the first folder found for
                // it.
                if (f.part.fixed || !selectedParts.add(key(f.distribution, f.part))
                        || holds(d, selected, f.folder)) continue;
                result.add(f);
            }
        }
        return result;
    }

    /** Drop the first {@code dirs} directory components from a path. */
    static String strip(String path, int dirs) {
        int at = 0;
        // Each pass moves past the next slash. Example: "game/data/a.bin" with dirs 2 sets at to 5
        // and then to 10, returning "a.bin". plan passes entries that lie under a root, so they
        // have enough slashes; when a slash is missing, indexOf gives -1 and at goes back to 0.
        for (int i = 0; i < dirs; i++) at = path.indexOf('/', at) + 1;
        return path.substring(at);
    }

    /** Saved mount selection of a part, or an empty string. */
    static String mount(Context ctx, Distribution d, Part selected) {
        // The mount selection sits next to the folder choice, under the key plus ".mount"; choose
        // removes it.
        return State.get(ctx, "choices", key(d, selected) + ".mount", "");
    }

    /**
     * Texture cache folder: the assets folder itself when it is writable and
     * not removable, otherwise an app-private folder derived from it.
     */
    static File textureCacheRoot(Context ctx, Spec spec, Distribution d,
            File assets) {
        // Without a separate texture cache, textures go beside the assets.
        if (!spec.separateTextureCache) return assets;
        File canonical;
        try { canonical = assets.getCanonicalFile(); }
        catch (IOException e) { canonical = assets; }
        boolean removable = false;
        try {
            // isExternalStorageRemovable throws IllegalArgumentException for a path on no known
            // storage volume; such a path is treated as not removable.
            removable = Environment.isExternalStorageRemovable(canonical);
        } catch (IllegalArgumentException ignored) { }
        if (!removable && assets.canWrite()) return assets;
        // The folder name is a name-based UUID built from the distribution id, the canonical
        // assets path and the first part's mount selection. The same inputs always give the same
        // cache folder, and a different source or mount gives a different one. The distribution
        // must have at least one part.
        String identity = d.id + "\n" + canonical.getAbsolutePath() + "\n"
                + mount(ctx, d, d.parts.get(0));
        String name = UUID.nameUUIDFromBytes(
                identity.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(ctx.getFilesDir(), "texture-caches/" + name);
    }

    /** Required paths that are absent, unreadable or empty under the folder. */
    static List<String> missing(Part p, File root) {
        List<String> missing = new ArrayList<>();
        for (String path : p.required) {
            // With a null root, every required path is reported missing.
            File file = root == null ? null : child(root, path);
            // A trailing slash marks a required directory, which only has to exist. Any other path
            // must be a readable regular file.
            boolean ok = file != null && (path.endsWith("/")
                    ? file.isDirectory() : file.isFile() && file.canRead());
            if (!ok) missing.add(path);
            else if (!path.endsWith("/") && file.length() == 0) {
                missing.add(path + " (0 B)");
            }
        }
        return missing;
    }

    /** Whether the folder holds every required path of the part. */
    static boolean present(Part p, File folder) {
        return folder != null && folder.isDirectory() && missing(p, folder).isEmpty();
    }

    /** Every required part of a distribution is runnable here. */
    static boolean ready(Context ctx, Spec spec, Distribution distribution) {
        for (Part part : distribution.parts) {
            // An ambiguous part blocks readiness even when one of the candidate folders holds the
            // data, because folder() cannot tell which one to use.
            if (ambiguous(ctx, spec, distribution, part)) return false;
            String mounted = mount(ctx, distribution, part);
            // A part with a mount selection counts as ready when its file
            // "mount-<distribution>-<part>.zmi" exists in the state folder. The part's folder is
            // not checked in that case.
            if (!mounted.isEmpty() && new File(State.folder(ctx),
                    "mount-" + distribution.id + "-" + part.id + ".zmi").isFile()) continue;
            if (!present(part, folder(ctx, spec, distribution, part))) return false;
        }
        // A distribution with no parts is ready.
        return true;
    }

    /** Resolve a relative path below root, matching names case-insensitively if needed. */
    static File child(File root, String relative) {
        File current = root;
        // Empty components are skipped, so leading, trailing or doubled slashes do no harm.
        for (String name : relative.split("/")) {
            if (name.isEmpty()) continue;
            if (current == null) return null;
            File exact = new File(current, name);
            // The exact name is tried first. Only when it does not exist is the parent listed, and
            // the first name that is equal ignoring case is used, so "Data" finds "data".
            if (exact.exists()) { current = exact; continue; }
            File[] listed = current.listFiles();
            // If nothing matches, or the parent cannot be listed, current becomes null and the
            // result is null, whatever components follow.
            current = null;
            if (listed == null) continue;
            for (File f : listed) {
                if (f.getName().equalsIgnoreCase(name)) { current = f; break; }
            }
        }
        return current;
    }

    /** Create the user folders of a part inside root without leaving it. */
    static void createUserFolders(File root, Collection<String> folders) {
        for (String folder : folders) {
            try {
                // relative must return the name unchanged. This rejects backslashes, "." and ".."
                // parts, doubled, leading or trailing slashes, and absolute or drive paths.
                String normal = relative(folder);
                if (normal == null || normal.isEmpty() || !normal.equals(folder)) {
                    throw new IOException("Invalid user folder: " + folder);
                }
                File base = root.getCanonicalFile();
                File current = base;
                for (String name : folder.split("/")) {
                    // Each step reuses an existing entry that matches ignoring case, so an
                    // existing "Saves" is used for "saves" and no second folder is made.
                    File next = child(current, name);
                    current = next != null ? next : new File(current, name);
                    // A step fails if it is a symbolic link or if its canonical path lies outside
                    // the canonical root, so no folder is created through a link that leads out of
                    // the game folder.
                    if (isLink(current)
                            || !current.getCanonicalFile().toPath().startsWith(base.toPath())) {
                        throw new IOException("User folder leaves the game: " + folder);
                    }
                }
                // The second isDirectory check accepts a folder that was created by someone else
                // between the first check and mkdirs.
                if (!current.isDirectory() && !current.mkdirs() && !current.isDirectory()) {
                    throw new IOException("Cannot create user folder: " + current);
                }
            } catch (IOException | SecurityException e) {
                Work.warn("cannot prepare user folder " + folder, e);
            }
        }
    }

    /** Create user folders for every unmounted, unambiguous and present part. */
    static void ensureUserFolders(Context ctx, Spec spec) {
        for (Distribution d : spec.distributions) for (Part p : d.parts) {
            // Parts without user folders, mounted parts and ambiguous parts are skipped.
            if (p.userFolders.isEmpty() || !mount(ctx, d, p).isEmpty()
                    || ambiguous(ctx, spec, d, p)) continue;
            File folder = folder(ctx, spec, d, p);
            // A folder is touched only when the app owns its storage or has access to all files,
            // and the part's data is present there.
            if ((Storage.own(ctx, folder) || Storage.allFiles(ctx)) && present(p, folder)) {
                createUserFolders(folder, p.userFolders.keySet());
            }
        }
    }

    /** The target itself when empty, else a free folder named name (with a numeric suffix) inside it. */
    static File target(File target, String name) {
        String[] current = target.list();
        // A folder that is empty, or whose listing is null (for example because it does not
        // exist), is used as it is.
        if (current == null || current.length == 0) return target;
        File result = new File(target, name);
        // Example: if "game" and "game-2" already exist inside target, the result is "game-3".
        for (int i = 2; result.exists(); i++) result = new File(target, name + "-" + i);
        return result;
    }

    /** Give non-fixed plans that share a target a free numbered sibling folder. */
    static List<File> distinct(List<ArchivePart> plans, List<File> targets) {
        List<File> result = new ArrayList<>();
        HashSet<String> taken = new HashSet<>();
        for (int i = 0; i < targets.size(); i++) {
            File target = targets.get(i);
            // plans and targets are parallel lists. A fixed plan keeps its target even if it is
            // taken. A non-fixed plan that repeats an earlier target gets the first sibling
            // "name-N", from N = 2, that neither exists nor is taken. Example: two non-fixed plans
            // at ".../game" get ".../game" and ".../game-2".
            if (!plans.get(i).part.fixed && taken.contains(target.getAbsolutePath())) {
                File parent = target.getParentFile();
                String name = target.getName();
                for (int n = 2; ; n++) {
                    target = new File(parent, name + "-" + n);
                    if (!target.exists() && !taken.contains(target.getAbsolutePath())) break;
                }
            }
            taken.add(target.getAbsolutePath());
            result.add(target);
        }
        return result;
    }

    /** Unpacks planned archive parts into their target folders. */
    static final class UnpackJob extends Work.Job {
        final Context context; final Zip zip;
        final List<ArchivePart> plans; final List<File> targets;
        UnpackJob(Context ctx, Zip zip, List<ArchivePart> plans, List<File> targets) {
            // targets must not be empty, and it must line up with plans by index.
            super(Texts.t(ctx, Texts.JOB_UNPACK), targets.get(0));
            // The application context is stored rather than the one passed in. A null context
            // turns off both installation-problem checks.
            this.context = ctx != null ? ctx.getApplicationContext() : null;
            this.zip = zip; this.plans = plans; this.targets = targets;
            for (ArchivePart p : plans) {
                // Progress totals are the uncompressed sizes and entry counts of all plans.
                total += p.size; itemsTotal += p.entries.size();
            }
        }
        @Override void work() throws IOException {
            try {
                for (int index = 0; index < plans.size(); index++) {
                    unpack(plans.get(index), targets.get(index));
                }
            } finally {
                // The archive is closed after all plans, whether they succeed or fail, so the job
                // owns the Zip it was given.
                try { zip.close(); } catch (IOException ignored) { }
            }
        }

        private void unpack(ArchivePart plan, File target) throws IOException {
            // The port hook can reject the target before space is checked or any data is written.
            // Its message becomes the IOException text.
            String problem = context != null ? PortHooks.of(context)
                    .installationProblem(context, plan.distribution.id, plan.part.id, target) : null;
            if (problem != null) throw new IOException(problem);
            // The staging folder sits beside the target, so free space is measured on the target's
            // parent. It must cover the uncompressed size plus 64 MiB (67108864 bytes) of spare
            // room.
            long required = plan.size + 67108864L;
            long available = Storage.free(target.getParentFile());
            if (available < required) throw new Failure(Failure.FULL, null, required, available);
            File temp = staging(target);
            try {
                byte[] buffer = new byte[1048576];
                for (int i = 0; i < plan.entries.size(); i++) {
                    Zip.Entry entry = plan.entries.get(i);
                    String relative = plan.paths.get(i);
                    // Records on the job the path that is about to be written.
                    file = relative;
                    // The paths came through relative in plan, so they hold no ".." or absolute
                    // parts and stay inside temp.
                    File file = new File(temp, relative);
                    File parent = file.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new Failure(Failure.READ_ONLY, parent.getPath());
                    }
                    CRC32 crc = new CRC32();
                    long length = 0L;
                    try (InputStream in = zip.open(entry);
                         OutputStream out = new FileOutputStream(file)) {
                        for (int read; (read = in.read(buffer)) > 0;) {
                            // check() runs before each buffer is written.
                            check(); out.write(buffer, 0, read);
                            crc.update(buffer, 0, read);
                            length += read; done += read;
                        }
                    }
                    // Verify the written length and checksum against the entry.
                    if (length != entry.size || crc.getValue() != entry.crc) {
                        throw new Failure(Failure.CORRUPT, relative);
                    }
                    // An entry time of zero or less leaves the file with the time it was written.
                    if (entry.time > 0) file.setLastModified(entry.time);
                    itemsDone++;
                }
                // The second hook inspects the fully staged tree before it replaces anything, so
                // rejected content never reaches the target.
                check();
                String content = context != null ? PortHooks.of(context)
                        .installationProblem(context, plan.distribution.id, plan.part.id, temp) : null;
                if (content != null) throw new IOException(content);
                // The staged tree is swapped in only after every entry has been verified; until
                // then the old target stays as it was.
                commit(temp, target);
            } catch (IOException | RuntimeException failure) {
                // Any failure, including a runtime one, removes the staging tree and rethrows,
                // leaving the target untouched.
                delete(temp);
                throw failure;
            }
        }
    }

    /** Copies the wanted files of source folders into their targets. */
    static final class CopyJob extends Work.Job {
        final List<File> sources, targets; final List<List<Glob>> needed;
        CopyJob(Context ctx, List<File> sources, List<File> targets,
                List<List<Glob>> needed) {
            super(Texts.t(ctx, Texts.JOB_COPY), targets.get(0)); this.sources = sources;
            this.targets = targets; this.needed = needed;
        }

        private static void list(File root, String base, List<String> into,
                List<Glob> needed) throws IOException {
            // A folder that cannot be listed fails the whole job with an IO failure.
            File[] children = root.listFiles();
            if (children == null) throw new Failure(Failure.IO, root.getPath());
            Arrays.sort(children);
            for (File child : children) {
                // Symbolic links, whether to files or to folders, are neither copied nor followed.
                if (isLink(child)) continue;
                String name = base + child.getName();
                // Relative names use forward slashes. The glob filter applies to files only; every
                // directory is entered.
                if (child.isDirectory()) list(child, name + "/", into, needed);
                else if (wanted(name, needed)) into.add(name);
            }
        }

        @Override void work() throws IOException {
            List<List<String>> plan = new ArrayList<>();
            // Every source is listed and sized before anything is copied, so a target that is too
            // small fails the job before any data is written. Each target is checked on its own
            // against its plan plus 64 MiB.
            for (int i = 0; i < sources.size(); i++) {
                List<String> paths = new ArrayList<>();
                list(sources.get(i), "", paths, needed.get(i));
                long bytes = 0;
                for (String path : paths) bytes += new File(sources.get(i), path).length();
                long available = Storage.free(targets.get(i).getParentFile());
                if (available < bytes + 67108864L) {
                    throw new Failure(Failure.FULL, null, bytes + 67108864L, available);
                }
                total += bytes; itemsTotal += paths.size(); plan.add(paths);
            }
            for (int index = 0; index < sources.size(); index++) {
                copy(sources.get(index), targets.get(index), plan.get(index));
            }
        }

        private void copy(File source, File target, List<String> paths) throws IOException {
            File temp = staging(target);
            try {
                byte[] buffer = new byte[1048576];
                for (String path : paths) {
                    file = path;
                    File src = new File(source, path), dst = new File(temp, path);
                    File parent = dst.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new Failure(Failure.READ_ONLY, parent.getPath());
                    }
                    try (InputStream in = new FileInputStream(src);
                         OutputStream out = new FileOutputStream(dst)) {
                        for (int read; (read = in.read(buffer)) > 0;) {
                            check(); out.write(buffer, 0, read); done += read;
                        }
                    }
                    // The copy keeps the source file's modification time.
                    dst.setLastModified(src.lastModified());
                    itemsDone++;
                }
                // As in UnpackJob, the target is replaced only after every file has been written
                // to the staging tree.
                check(); commit(temp, target);
            } catch (IOException | RuntimeException failure) {
                delete(temp);
                throw failure;
            }
        }
    }

    /** Clean up leftovers of an interrupted staging or commit; true if any were found. */
    static boolean recover(File target) {
        // pending is a staging tree left by an interrupted job, and it is always thrown away.
        File pending = new File(target.getPath() + PART);
        File preserved = new File(target.getPath() + OLD);
        boolean recovered = false;
        if (pending.exists()) { delete(pending); recovered = true; }
        if (preserved.exists()) {
            // A preserved folder with no target means a commit stopped after moving the old target
            // aside, so the old target is restored. If the target exists, the commit had finished
            // and the leftover is deleted.
            if (!target.exists()) preserved.renameTo(target);
            else delete(preserved);
            recovered = true;
        }
        return recovered;
    }

    /** Create a fresh target-local staging tree and its empty root. */
    static File staging(File target) throws IOException {
        File temp = new File(target.getPath() + PART);
        // A staging tree left from an earlier run is removed first, so the new one starts empty.
        if (temp.exists()) delete(temp);
        // mkdirs also creates any missing parent folders of the target.
        if (!temp.mkdirs()) throw new Failure(Failure.READ_ONLY, temp.getParent());
        return temp;
    }

    /** Replace a target with the staged tree, keeping the old one until the swap succeeds. */
    static void commit(File temp, File target) throws IOException {
        File preserved = new File(target.getPath() + OLD);
        // The steps are: drop any stale OLD, move the current target to OLD, move the staged tree
        // to target, then delete OLD. If the second rename fails, the old target is renamed back.
        // If the process stops between steps, recover restores or removes what is left.
        if (preserved.exists()) delete(preserved);
        boolean replacing = target.exists();
        if (replacing && !target.renameTo(preserved)) {
            throw new Failure(Failure.READ_ONLY, target.getPath());
        }
        if (!temp.renameTo(target)) {
            if (replacing) preserved.renameTo(target);
            throw new Failure(Failure.READ_ONLY, target.getPath());
        }
        if (replacing) delete(preserved);
    }

    /** Delete a file or tree without following links; warn if something stays. */
    static void delete(File file) {
        // A directory that is a link is not entered, so only the link itself is removed and not
        // the tree it points to.
        File[] children = file.isDirectory() && !isLink(file) ? file.listFiles() : null;
        if (children != null) for (File child : children) delete(child);
        // The warning is given only when deletion failed and the file still exists.
        if (!file.delete() && file.exists()) Work.warn("cannot delete " + file, null);
    }

    static boolean isLink(File file) {
        try {
            // If toPath throws a RuntimeException, such as InvalidPathException, the file is
            // treated as not a link.
            return Files.isSymbolicLink(file.toPath());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Move selected root entries into a new target, never copying them. */
    static final class MoveJob extends Work.Job {
        final List<File> sources, targets;
        MoveJob(Context ctx, List<File> sources, List<File> targets) {
            super(Texts.t(ctx, Texts.JOB_MOVE), targets.get(0));
            this.sources = sources; this.targets = targets;
        }
        @Override void work() throws IOException {
            for (int i = 0; i < sources.size(); i++) {
                File source = sources.get(i), dest = targets.get(i);
                File parent = dest.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new Failure(Failure.READ_ONLY, parent.getPath());
                }
                // The source is renamed to dest plus PART and then committed like a staged tree. A
                // rename copies nothing, so when it cannot be done it fails with READ_ONLY.
                File temp = new File(dest.getPath() + PART);
                if (temp.exists()) delete(temp);
                if (!source.renameTo(temp)) throw new Failure(Failure.READ_ONLY, source.getPath());
                // If commit fails, the entry is renamed back to its source. Pairs moved earlier in
                // the loop stay moved.
                try { commit(temp, dest); }
                catch (IOException failure) { temp.renameTo(source); throw failure; }
            }
        }
    }

    /** Whether the path matches any glob, or no globs are given. */
    static boolean wanted(String path, List<Glob> needed) {
        // An empty glob list accepts every path.
        if (needed.isEmpty()) return true;
        for (Glob glob : needed) if (glob.matches(path)) return true;
        return false;
    }

    /** Fold non-fixed parts that share an archive root into one plan. */
    static List<ArchivePart> merge(List<ArchivePart> parts) {
        List<ArchivePart> merged = new ArrayList<>();
        for (ArchivePart part : parts) {
            ArchivePart host = null;
            // A fixed part always gets its own plan. A non-fixed part joins the first earlier
            // non-fixed plan that has the same root.
            if (!part.part.fixed) {
                for (ArchivePart existing : merged) {
                    if (!existing.part.fixed
                            && existing.root.equals(part.root)) {
                        host = existing; break;
                    }
                }
            }
            if (host == null) { merged.add(part); continue; }
            host.also.add(part);
            // Paths the host already has are skipped, so a file needed by two merged parts is
            // unpacked once. size and compressed grow only by the entries newly added.
            HashSet<String> present = new HashSet<>(host.paths);
            for (int i = 0; i < part.entries.size(); i++) {
                Zip.Entry entry = part.entries.get(i);
                if (!present.add(part.paths.get(i))) continue;
                host.entries.add(entry); host.paths.add(part.paths.get(i));
                host.size += entry.size;
                if (entry.method != Zip.STORED) host.compressed += entry.size;
            }
            // The host is sorted again after the new entries are added, so it still reads the
            // archive from front to back.
            inArchiveOrder(host);
        }
        return merged;
    }

    /** Map archive entries to the parts whose marker and required data they contain. */
    static List<ArchivePart> plan(Zip zip, Spec spec) throws IOException {
        return plan(zip, spec.distributions);
    }

    static List<ArchivePart> plan(Zip zip, List<Distribution> all)
            throws IOException {
        // Every entry name is normalised. One unsafe name anywhere stops the whole plan, even if
        // no part would use that entry.
        List<String> lowerPaths = new ArrayList<>(zip.entries.size());
        for (Zip.Entry entry : zip.entries) {
            String path = relative(entry.name);
            if (path == null) throw new Failure(Failure.UNSAFE, entry.name);
            // Names are lowercased and directories get a trailing slash, the form root expects
            // when it matches markers and required paths.
            lowerPaths.add(path.toLowerCase(Locale.ROOT)
                    + (entry.directory() ? "/" : ""));
        }
        List<ArchivePart> result = new ArrayList<>();
        for (Distribution d : all) for (Part p : d.parts) {
            // A part whose marker and required data are not found under one common root gets no
            // plan.
            String root = root(lowerPaths, p);
            if (root == null) continue;
            ArchivePart plan = new ArchivePart(d, p, root);
            for (int i = 0; i < zip.entries.size(); i++) {
                Zip.Entry entry = zip.entries.get(i);
                if (entry.directory() || !lowerPaths.get(i).startsWith(root)) continue;
                // Counts the components of root. Example: "game/data/" splits into three pieces,
                // so two components are stripped; the empty root "" strips none.
                int skip = root.split("/", -1).length - 1;
                // Stripping works on the name in its original case, so installed files keep the
                // archive's capitals.
                String target = strip(relative(entry.name), skip);
                if (target.isEmpty() || !wanted(target, p.needed)) continue;
                // Encrypted entries and unsupported methods fail the plan only when the entry is
                // selected for some part.
                if (entry.encrypted()) throw new Failure(Failure.ENCRYPTED, entry.name);
                if (!Zip.supported(entry.method)) {
                    throw new Failure(Failure.METHOD, Zip.methodName(entry.method));
                }
                plan.entries.add(entry); plan.paths.add(target);
                plan.size += entry.size;
                if (entry.method != Zip.STORED) plan.compressed += entry.size;
            }
            inArchiveOrder(plan); result.add(plan);
        }
        return merge(result);
    }

    /** Sort a part's entries and paths by the entries' header offsets. */
    private static void inArchiveOrder(ArchivePart part) {
        int count = part.entries.size();
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) order[i] = i;
        // Indices are sorted by local header offset, and both lists are reordered with that same
        // order so entries and paths stay aligned. Unpacking then reads the archive forward.
        Arrays.sort(order, (a, b) -> Long.compare(
                part.entries.get(a).header, part.entries.get(b).header));
        List<Zip.Entry> entries = new ArrayList<>(part.entries);
        List<String> paths = new ArrayList<>(part.paths);
        part.entries.clear(); part.paths.clear();
        for (int i : order) {
            part.entries.add(entries.get(i));
            part.paths.add(paths.get(i));
        }
    }

    /**
     * Find the shallowest archive root that holds the part's marker and all
     * of its required data.
     */
    private static String root(List<String> files, Part part) {
        String marker = part.marker.toLowerCase(Locale.ROOT);
        List<String> roots = new ArrayList<>();
        for (String file : files) {
            // A match at the top of the archive gives the empty root. A directory marker matches
            // any file below it.
            int where = file.equals(marker)
                    || marker.endsWith("/") && file.startsWith(marker) ? 0 : -1;
            if (where < 0) {
                // Otherwise the first "/marker" in the path gives a root ending in that slash, and
                // a file marker must end the path. Example: marker "data/" with file
                // "game/data/a.bin" gives "game/"; marker "main.exe" with file "x/main.exe" gives
                // "x/".
                int nested = file.indexOf("/" + marker);
                if (nested >= 0 && (marker.endsWith("/")
                        || file.endsWith("/" + marker))) where = nested + 1;
            }
            if (where >= 0 && !roots.contains(file.substring(0, where))) {
                roots.add(file.substring(0, where));
            }
        }
        // Sorting by component count puts the shallowest roots first. List.sort is stable, so
        // roots of equal depth keep their order of appearance.
        roots.sort((a, b) -> Integer.compare(
                a.split("/", -1).length, b.split("/", -1).length));
        for (String root : roots) {
            boolean valid = true;
            for (String path : part.required) {
                // Each candidate root is tested against every required path: a directory needs
                // some entry that starts with it, and a file needs an exact lowercase match.
                String needed = root + path.toLowerCase(Locale.ROOT);
                boolean found = false;
                for (String file : files) {
                    if (path.endsWith("/") ? file.startsWith(needed)
                            : file.equals(needed)) {
                        found = true; break;
                    }
                }
                if (!(valid &= found)) break;
            }
            // The first candidate that has all required paths wins; if none does, the result is
            // null.
            if (valid) return root;
        }
        return null;
    }

    /**
     * Normalize a path to a forward-slash relative form; null for absolute,
     * drive-letter, NUL-containing or parent-traversing paths.
     */
    static String relative(String name) {
        // Backslashes count as separators, so archives that use them resolve the same way as
        // others.
        name = name.replace('\\', '/');
        if (name.indexOf(0) >= 0 || name.startsWith("/") || name.matches("^[A-Za-z]:.*")) {
            return null;
        }
        StringBuilder path = new StringBuilder();
        for (String part : name.split("/")) {
            // Example: "./Game\Data//a.bin" becomes "Game/Data/a.bin", while "a/../b" returns null
            // instead of "b".
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) return null;
            if (path.length() > 0) path.append('/');
            path.append(part);
        }
        // A name made only of slashes and dots gives an empty string, not null.
        return path.toString();
    }

}
