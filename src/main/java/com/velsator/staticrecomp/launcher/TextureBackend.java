/*
 * Lets the UI drive texture conversion, scanning, undo, quality choice and mod handling through
 * one interface. Default overloads drop arguments and chain to shorter forms: convert with an
 * excluded list falls through to convert(archive, targets, cap), and the longer scan and undo
 * forms do likewise. An implementation only has to supply the three-argument convert,
 * single-argument scan and undo, message, cancel and progress. The mod, quality and removal
 * defaults report nothing pending or supported.
 */
package com.velsator.staticrecomp.launcher;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** The texture toolset, seen from the UI. The overloads with a default fall back to the simpler
 *  forms, so a backend implements only what it supports. */
public interface TextureBackend {
    /**
     * With the default canEncode, only exactly these two values pass; any other value, 3 included,
     * is rejected.
     */
    int ETC2 = 1, ASTC = 2;

    default boolean canEncode(int format) { return format == ETC2 || format == ASTC; }

    int convert(File archive, int targets, int cap);

    default int convert(File archive, int targets, int cap, File filesDir, int which) {
        return convert(archive, targets, cap);
    }

    default int convert(File archive, File folder, int targets, int cap, File filesDir,
                        int which) {
        return convert(archive, targets, cap, filesDir, which);
    }

    /**
     * The default ignores excluded, so every texture is converted.
     */
    default int convert(File archive, File folder, int targets, int cap, File filesDir,
                        int which, List<String> excluded) {
        return convert(archive, folder, targets, cap, filesDir, which);
    }

    /**
     * The default converts nothing and returns 1.
     */
    default int convertMods(Context context, List<Mod> selectedMods) { return 1; }

    default String currentMod() { return ""; }

    default boolean selective() { return false; }

    default List<Mod> pendingMods(Context context, String reference, File pompeiiRoot) {
        return Collections.emptyList();
    }

    default void markMods(Context context, List<Mod> selectedMods, boolean frosted) {}

    String message();

    Scan scan(File archive);

    default Scan scan(File archive, File convertedArchive, int bar) { return scan(archive); }

    default Scan scan(File archive, File filesDir, File convertedArchive, int bar) {
        return scan(archive, convertedArchive, bar);
    }

    /**
     * The default removes nothing and returns -1.
     */
    default int removeOriginals(File archive) { return -1; }

    void cancel();

    long[] progress();

    int undo(File archive);

    default int undo(File archive, File filesDir) { return undo(archive); }

    /**
     * Mutable result of scan(), with public fields set by the implementation.
     */
    final class Scan {
        public long bytes, textures, convertedTextures, convertedBytes;
        public int converted;
        public boolean estimated, originalsRemoved, sampled, unreadableArchive;
        public List<String> formats, convertedFormats;
        public String failure;
    }

    /** A pending mod: its archive, key, size and whether it is offered. */
    final class Mod {
        public final File archive;
        public final String key;
        public final long bytes;
        public final boolean offered;
        public Mod(File archive, String key, long bytes, boolean offered) {
            this.archive = archive;
            this.key = key;
            this.bytes = bytes;
            this.offered = offered;
        }
    }

    /**
     * null by default, meaning no quality choices.
     */
    default List<String> qualities(Context context, File resource,
                                   File pompeiiResourceDir) { return null; }

    default int quality(Context context, File resource, File pompeiiResourceDir) { return 0; }

    default void setQuality(Context context, File resource, File pompeiiResourceDir, int index) {}

    default boolean unreadableArchive() { return false; }
}
