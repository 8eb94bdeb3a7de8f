/*
 * Deletes files under a root that match cleanup globs, in two stages. scan walks the tree in
 * case-insensitive name order, skips links and special files, and enters only directories some
 * glob could still match. Each hit is recorded with its size, modification time and file key.
 * Job.work first checks every recorded file against those values and against the root, deleting
 * nothing if any check fails. It then deletes the files and removes parent directories left empty,
 * deepest first.
 */
package com.velsator.staticrecomp.launcher;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Scans for files matching cleanup globs and deletes them after checking they are unchanged. */
final class Cleanup {
  private Cleanup() {}

  static final class Entry {
    final File file;
    final long size;
    final long modified;
    /**
     * Some file systems give no file key; when it is null, only size and time are compared.
     */
    final Object key;

    Entry(File file, BasicFileAttributes attributes) {
      this.file = file;
      size = attributes.size();
      modified = attributes.lastModifiedTime().toMillis();
      key = attributes.fileKey();
    }
  }

  static final class Plan {
    final File root;
    final List<Entry> files;
    final long bytes;

    Plan(File root, List<Entry> files) {
      this.root = root;
      this.files = Collections.unmodifiableList(files);
      long total = 0;
      for (Entry entry : files) total += entry.size;
      bytes = total;
    }
  }

  static Plan scan(File root, List<Spec.Category> categories) throws IOException {
    List<Glob> globs = new ArrayList<>();
    for (Spec.Category category : categories) globs.addAll(category.globs);
    List<Entry> files = new ArrayList<>();
    // With no globs or no directory at the root, the plan is empty and deletes nothing.
    if (!globs.isEmpty() && root.isDirectory()) walk(root, "", globs, files);
    return new Plan(root, files);
  }

  private static void walk(File directory, String prefix, List<Glob> globs,
                           List<Entry> out) throws IOException {
    File[] children = directory.listFiles();
    // One unreadable directory fails the whole scan instead of giving a partial plan.
    if (children == null) throw new IOException("Cannot read " + directory);
    Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
    for (File child : children) {
      // Relative paths always use "/" and are what the globs match against.
      String relative = prefix + child.getName();
      BasicFileAttributes attributes = Files.readAttributes(child.toPath(),
          BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      if (attributes.isSymbolicLink() || attributes.isOther()) continue;
      if (attributes.isDirectory()) {
        boolean descend = false;
        for (Glob glob : globs)
          if (glob.mayMatchBelow(relative)) { descend = true; break; }
        if (descend) walk(child, relative + "/", globs, out);
      } else if (attributes.isRegularFile()) {
        for (Glob glob : globs)
          if (glob.matches(relative)) { out.add(new Entry(child, attributes)); break; }
      }
    }
  }

  static final class Job extends Work.Job {
    final Plan plan;

    Job(Context context, Plan plan) {
      super(Texts.SPACE, Texts.t(context, Texts.JOB_CLEAN), plan.root);
      this.plan = plan;
      total = plan.bytes;
      itemsTotal = plan.files.size();
    }

    @Override void work() throws IOException {
      // The trailing separator stops a sibling such as /data/game2 from passing as being inside
      // /data/game.
      String rootPath = plan.root.getCanonicalPath() + File.separator;
      for (Entry expected : plan.files) {
        BasicFileAttributes current;
        try {
          current = Files.readAttributes(expected.file.toPath(), BasicFileAttributes.class,
              LinkOption.NOFOLLOW_LINKS);
        } catch (IOException missing) {
          // A file that vanished or cannot be read counts as changed.
          throw new Failure(Failure.CHANGED, expected.file.getPath());
        }
        if (!current.isRegularFile() || current.size() != expected.size
            || current.lastModifiedTime().toMillis() != expected.modified
            || (expected.key != null && !expected.key.equals(current.fileKey()))
            || !expected.file.getCanonicalPath().startsWith(rootPath))
          throw new Failure(Failure.CHANGED, expected.file.getPath());
      }

      List<File> directories = new ArrayList<>();
      for (Entry entry : plan.files) {
        file = entry.file.getName();
        // Bytes count only successful deletes, while items count every attempt.
        if (entry.file.delete()) done += entry.size;
        itemsDone++;
        // Collects every ancestor up to, but not including, the root.
        for (File parent = entry.file; (parent = parent.getParentFile()) != null &&
            !parent.equals(plan.root);)
          if (!directories.contains(parent)) directories.add(parent);
      }
      Collections.sort(directories,
          (a, b) -> b.getAbsolutePath().length() - a.getAbsolutePath().length());
      for (File directory : directories) {
        String[] remaining = directory.list();
        // Only empty directories are removed, and a failed delete is ignored.
        if (remaining != null && remaining.length == 0) directory.delete();
      }
    }
  }
}
