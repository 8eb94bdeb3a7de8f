/*
 * Checks how HudField.read chooses the HUD field mask for a frame-rate level. Level "1" defaults
 * to FRAMES and level "2" to every field. A value stored under HudField.key(level) replaces the
 * default for that level only.
 */
package com.velsator.staticrecomp.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HudFieldTest {
    @Test
    public void defaultsPerLevelAndTheStoredChoice() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(HudField.FRAMES, HudField.read(context, "1"));
        int all = HudField.read(context, "2");
        for (HudField field : HudField.values()) assertTrue(field.in(all));

        int chosen = HudField.GRAPH.bit | HudField.BATTERY.bit;
        // The choice is stored as decimal text, and read parses it back. Here it is the GRAPH bit
        // ORed with the BATTERY bit.
        State.put(context, State.CHOICES, HudField.key("2"), Integer.toString(chosen));
        assertEquals(chosen, HudField.read(context, "2"));
        assertEquals(HudField.FRAMES, HudField.read(context, "1"));
    }
}
