package com.velsator.staticrecomp;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stands in for the native host of android.app.NativeActivity, whose onCreate casts the class
 * loader and loads native code, which cannot run on the JVM. It does the host's part of onCreate
 * (the content view the game draws on), starts the game runtime (GameRuntime) on its own thread
 * where the native activity would load it, and then runs Activity.onCreate.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle saved) {
        View content = new View(realActivity);
        realActivity.setContentView(content);
        content.requestFocus();
        GameRuntime.start((MainActivity) realActivity);
        reflector(ActivityReflector.class, realActivity).onCreate(saved);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle saved);
    }
}
