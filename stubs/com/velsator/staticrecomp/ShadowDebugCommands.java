package com.velsator.staticrecomp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the game runtime's natives of the developer menu (DebugCommands). */
@Implements(DebugCommands.class)
public class ShadowDebugCommands {
    @Implementation
    protected static String nativeCatalog() {
        return GameRuntime.current.catalog();
    }

    @Implementation
    protected static boolean nativeExecute(String id, long epoch) {
        return GameRuntime.current.execute(id, epoch);
    }

    @Implementation
    protected static int nativeState() {
        return GameRuntime.current.state();
    }

    @Implementation
    protected static boolean nativeMenuAt(float x, float y) {
        return GameRuntime.current.menuAt(x, y);
    }

    @Implementation
    protected static void nativeHintShown(String text, long epoch) {
        GameRuntime.current.hints.add(text);
    }

    @Implementation
    protected static void nativeModal(boolean open) {
        GameRuntime.current.modal = open;
    }
}
