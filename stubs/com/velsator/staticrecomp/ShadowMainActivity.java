package com.velsator.staticrecomp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the game runtime's native of MainActivity: the tessellation answer. */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowNativeActivity {
    @Implementation
    protected static void nativeTessellationAnswer(boolean accepted) {
        GameRuntime.current.tessellation.add(accepted);
    }
}
