/*
 * Checks the Options section of the launcher page. Option values are shown as views tagged with
 * their labels, and a click stores the value in State.CHOICES under the option key with an
 * "option." prefix. The FPS field choices made in a dialog reach the HUD that FpsOverlay.create
 * builds. PortHooks can refuse one value and attach a warning to another. Two tests read private
 * fields by reflection, FpsOverlay's mask and LauncherActivity's hooks, so renaming either field
 * breaks them.
 */
package com.velsator.staticrecomp.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.velsator.staticrecomp.Start;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OptionsPageTest {
    /**
     * Idles the main looper so the click's handlers have run before the test reads any state.
     */
    private static void click(View root, String tag) {
        root.findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when nothing was stored, which is also how a refused value shows.
     */
    private static String choice(Context context, String key) {
        return State.get(context, State.CHOICES, key, null);
    }

    @Test
    public void optionsAreShownWithTheirValuesAndSaved() throws Exception {
        Activity page = Start.open();
        View root = page.getWindow().getDecorView();
        assertTrue(Start.texts(root).contains("Watches the game and shows a report when it stops unexpectedly."));
        // At first the Off value of the frame-rate option is selected, since nothing has been
        // stored yet.
        assertTrue(root.findViewWithTag("Off").isSelected());

        click(root, "Crash reports");
        // The key is crash_monitor with the "option." prefix, and the value is stored as text.
        assertEquals("0", choice(page, "option.crash_monitor"));
        click(root, "Frame rate");
        assertEquals("1", choice(page, "option.fps_counter"));
        // Selection moves with the stored value: the clicked view is selected and Off no longer
        // is.
        assertTrue(root.findViewWithTag("Frame rate").isSelected());
        assertFalse(root.findViewWithTag("Off").isSelected());
        // The edition has an intro, skipped by default.
        click(root, "Skip the opening videos");
        // Intro choices are stored per edition, under "intro." followed by the edition's id.
        assertEquals("0", choice(page, "intro.velsator"));
    }

    @Test
    public void fpsDisplayFieldsReachTheGameHud() throws Exception {
        Activity page = Start.open();
        View root = page.getWindow().getDecorView();
        // Frame rate and system is fps_counter's value "2", as the hooks test below shows. Item 1
        // of the settings dialog then leads to the field list.
        click(root, "Frame rate and system");
        click(root, "FPS display settings");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Level 2 shows every field until the player turns some off.
        AlertDialog fields = ShadowAlertDialog.getLatestAlertDialog();
        // The list follows HudField order, so a field's ordinal() is its position in the list.
        assertEquals("CPU temp", fields.getListView().getAdapter().getItem(HudField.CPU_TEMP.ordinal()));
        // Each click clears a field that started out checked, here GRAPH and CPU.
        shadowOf(fields).clickOnItem(HudField.GRAPH.ordinal());
        shadowOf(fields).clickOnItem(HudField.CPU.ordinal());
        fields.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The game's HUD, made as MainActivity makes it, draws the fields chosen for its level.
        FpsOverlay hud = FpsOverlay.create(page, intervals -> 0);
        Field mask = FpsOverlay.class.getDeclaredField("mask");
        mask.setAccessible(true);
        // The HUD's mask is ALL with the GRAPH and CPU bits removed, the same set saved in the
        // dialog.
        assertEquals(HudField.ALL & ~HudField.GRAPH.bit & ~HudField.CPU.bit, mask.getInt(hud));
    }

    @Test
    public void hooksVetoAValueAndWarnAboutAnother() throws Exception {
        Activity page = Start.open();
        View root = page.getWindow().getDecorView();
        Field hooks = LauncherActivity.class.getDeclaredField("hooks");
        hooks.setAccessible(true);
        // The test swaps in its own hooks and calls build(), so it decides which values are
        // refused and which carry a warning.
        hooks.set(page, new PortHooks() {
            @Override
            public String optionProblem(Context app, String key, String value) {
                // Only crash_monitor set to "0" is refused; every other value passes.
                return "crash_monitor".equals(key) && "0".equals(value) ? "Needed here" : null;
            }

            @Override
            public CharSequence optionWarning(Context app, String key, String value) {
                // Any option whose new value is "2" gets the warning; in this test that is
                // fps_counter.
                return "2".equals(value) ? "Costs battery" : null;
            }
        });
        ((LauncherActivity) page).build();

        click(root, "Crash reports");
        // The refusal appears as a dialog message and nothing is stored. Launch.option still gives
        // "1" for crash_monitor.
        assertEquals("Needed here", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(choice(page, "option.crash_monitor"));
        assertEquals("1", Launch.option(page, "crash_monitor"));

        click(root, "Frame rate and system");
        // A warning does not block the change: its text is shown and "2" is stored anyway.
        assertEquals("Costs battery", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("2", choice(page, "option.fps_counter"));
    }
}
