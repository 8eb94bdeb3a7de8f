package com.velsator.staticrecomp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.Arrays;

/** Stands in for the game runtime's input and frame-time natives of TouchControls. */
@Implements(TouchControls.class)
public class ShadowTouchControls extends ShadowViewGroup {
    @Implementation
    protected static void nativePointer(int action, int id, float x, float y) {
        GameRuntime.current.record("pointer " + action + " " + id + " " + Math.round(x) + " "
                + Math.round(y));
    }

    @Implementation
    protected static void nativePulse(int key) {
        GameRuntime.current.record("key " + key);
    }

    @Implementation
    protected static void nativeGamepadKey(int device, int key, boolean down) {
        GameRuntime.current.record("gamepad " + device + " " + key + (down ? " down" : " up"));
    }

    @Implementation
    protected static void nativeGamepadAxes(int device, int source, float[] axes) {
        GameRuntime.current.record("axes " + device + " " + Arrays.toString(axes));
    }

    @Implementation
    protected static long nativeFrameTimes(int[] intervals) {
        return GameRuntime.current.frameTimes(intervals);
    }
}
