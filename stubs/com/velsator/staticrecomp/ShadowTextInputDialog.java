package com.velsator.staticrecomp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Stands in for the game runtime's natives of the text input (TextInputDialog): its one field. */
@Implements(TextInputDialog.class)
public class ShadowTextInputDialog extends ShadowDialog {
    @Implementation
    protected static boolean nativeEnabled() {
        return GameRuntime.current.wantsText;
    }

    @Implementation
    protected static String[] nativeSnapshot() {
        return GameRuntime.current.snapshot();
    }

    @Implementation
    protected static boolean nativeReplace(long token, String text, int selection, int selectionEnd,
            boolean submit) {
        return GameRuntime.current.replace(token, text, selection, selectionEnd, submit);
    }
}
