package com.velsator.staticrecomp.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Port-specific hooks into the launcher template.
 *
 * A hooks class is named in the port spec; absent or broken, the defaults below are in effect.
 */
public interface PortHooks {

    /** The class named in the spec, or the defaults. */
    static PortHooks of(Context app) {
        // An empty name means no hooks class is configured.
        final String name = Spec.get(app).hooks;
        if (!name.isEmpty()) {
            try {
                // Needs an accessible no-argument constructor. A missing class or constructor, a
                // throwing constructor, or a class that does not implement PortHooks is logged,
                // and the defaults are used instead. Each call makes a new instance.
                return (PortHooks) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.e("Launcher", "hooks " + name + ": " + e);
            }
        }
        // An anonymous instance that keeps every default below unchanged.
        return new PortHooks() {};
    }

    /** Libraries the port packs. Default: none. */
    default Set<String> packedLibraries(Context app) {
        // The empty set is immutable, so callers must copy it before adding.
        return Collections.emptySet();
    }

    /** App data to migrate. Default: nothing. */
    default void migrate(Context app) {}

    /** A port-specific start question, or null; the port answers through {@link #startOfferAnswer}. */
    default String[] startOffer(Context app) {
        return null;
    }

    /** The answer to {@link #startOffer}. Default: true. */
    default boolean startOfferAnswer(Context app, boolean yes) {
        return true;
    }

    /** Where the engine's log is. Default: none. */
    default String logFile(Context app, String env) {
        return null;
    }

    /** Extra launcher buttons. Default: none. */
    default void addLauncherActions(Activity chooser, LinearLayout strip) {}

    /** An ETC2 start offer, or null. */
    default String[] startOfferEtc2(Context app) {
        return null;
    }

    /** Warning text for an option value, or null. */
    default CharSequence optionWarning(Context app, String key, String value) {
        return null;
    }

    /** Which renderer is active, or null. */
    default String renderer(Context app) {
        return null;
    }

    /** Sets the renderer. Default: no-op. */
    default void setRenderer(Context app, String renderer) {}

    /** A problem with one option's value, or null. */
    default String optionProblem(Context app, String key, String value) {
        return null;
    }

    /** An editor view for the option, or null for the generic one. */
    default View optionEditor(Context app, String key) {
        return null;
    }

    /** Handles an Activity result for an option editor; returns true when it was handled. */
    default boolean optionResult(Activity chooser, int request, int result, Intent data) {
        return false;
    }

    /** Per-launch preparation. Default: nothing. */
    default void prepare(Context app, String distributionId, Intent start) {}

    /**
     * Checks the engine libraries. Returns the archive to extract for this launch, or null for
     * the default.
     */
    default File checkLibraries(Context app, String variant, List<String> members)
            throws IOException {
        return null;
    }

    /** Called after the libraries were checked. Default: nothing. */
    default void checkedLibraries(Context app, String variant, File checked) {}

    /** A problem with the installation, or null. */
    default String installationProblem(Context app, String sdk, String variant, File dataRoot) {
        return null;
    }

    /** Missing installation files. Default: none. */
    default List<String> missing(Context app, String sdk, String variant, File dataRoot) {
        // The empty list is immutable. An empty result reports nothing missing.
        return Collections.emptyList();
    }

    /** Verifies the installation. Default: nothing. */
    default void verifyInstallation(Context app, String sdk, String variant, File dataRoot)
            throws IOException {}

    /** Whether to offer ETC2. Default: false. */
    default boolean offerEtc2(Context app, boolean driverBroken,
            boolean sharedBroken, boolean sharedEtc2, boolean ldPreload, boolean rendererOverridden) {
        return false;
    }

    /** A problem with the renderer combination, or null. */
    default String rendererProblem(Context app, String key, String value, String kind) {
        return null;
    }

    /** Like {@link #rendererProblem} but a warning, or null. */
    default String rendererWarning(Context app, String key, String value, String kind) {
        return null;
    }
}
