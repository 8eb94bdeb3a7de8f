package com.velsator.staticrecomp.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Properties;

/**
 * Small properties files under the app's "launcher" folder.
 *
 * Every update takes a blocking FileLock on a dedicated sidecar file, and the
 * write lands through an fsync'd temp file that is then renamed over the
 * target.
 *
 * update() reports I/O failures by returning false instead of throwing.
 */
final class State {

    /** A read-modify-write in progress - the mutator sees the file's current
     *  content under the lock, so concurrent writers don't clobber each
     *  other's keys. */
    interface Change {
        /**
         * Mutates the properties in place while the lock is held; the result is what gets written.
         */
        void apply(Properties properties);
    }

    /**
     * File base names; each is stored as <name>.properties inside folder().
     */
    static final String CHOICES = "choices";
    static final String UPDATE = "update";

    private State() { }

    static File folder(Context context) {
        File dir = new File(context.getFilesDir(), "launcher");
        // A failed mkdirs is not reported here; later writes fail and update() returns false.
        if (!dir.isDirectory())
            dir.mkdirs();
        return dir;
    }

    static Properties read(Context context, String name) {
        return read(folder(context), name);
    }

    static Properties read(File dir, String name) {
        Properties properties = new Properties();
        File file = new File(dir, name + ".properties");
        // A missing file reads as empty. On a read or format error the error is logged, and
        // whatever was loaded up to that point is returned.
        if (file.isFile())
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException | IllegalArgumentException e) {
                Work.warn("state " + name + ": " + e, e);
            }
        return properties;
    }

    static String get(Context context, String name, String key, String fallback) {
        return read(context, name).getProperty(key, fallback);
    }

    /** A long-valued key, the fallback instead of a parse error. */
    static long getLong(Properties properties, String key, long fallback) {
        try {
            // An absent key parses "" and so also yields the fallback.
            return Long.parseLong(properties.getProperty(key, ""));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The key of the launch entry for this id. */
    static String launch(String id) {
        return "launch-" + id;
    }

    static boolean put(Context context, String name, String key, String value) {
        // A null value removes the key.
        return update(context, name, properties -> {
            if (value == null)
                properties.remove(key);         // an absent key reads as its fallback
            else
                properties.setProperty(key, value);
        });
    }

    /** Locked read-modify-write through an fsync'd temp file + rename. I/O
     *  failures are logged and reported as false. */
    static boolean update(Context context, String name, Change change) {
        return update(folder(context), name, change);
    }

    /** The engine behind {@link #update(Context, String, Change)}, working on a
     *  plain directory. */
    static synchronized boolean update(File dir, String name, Change change) {
        // The lock sits on a separate file because the target is replaced by rename; a lock on the
        // target would stay on the replaced file.
        try (RandomAccessFile channel = new RandomAccessFile(new File(dir, name + ".lock"), "rw");
             FileLock ignored = channel.getChannel().lock()) {  // blocks until other holders are done
            // Read under the lock so the change starts from the latest content, not a stale copy.
            Properties properties = read(dir, name);
            change.apply(properties);
            // A fixed temp name is enough because the lock admits one writer at a time.
            File tmp = new File(dir, name + ".tmp");
            File target = new File(dir, name + ".properties");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                properties.store(out, null);
                // Flushed to disk before the rename, so after a crash the target holds either the
                // old or the complete new content.
                out.getFD().sync();
            }
            // On POSIX the rename replaces the target in one step. Only on Windows is the target
            // deleted first, which briefly leaves no file.
            if (!tmp.renameTo(target)
                    && !(File.separatorChar == '\\' && target.delete() && tmp.renameTo(target)))    // Windows cannot rename over an existing target
                throw new IOException("cannot replace " + target);
            return true;
        } catch (IOException e) {
            Work.warn("state " + name + ": " + e, e);
            return false;
        }
    }
}
