package com.velsator.staticrecomp.launcher;

import android.content.Context;

/** The fields of the in-game FPS display, one bit each. */
enum HudField {
    GRAPH, RANGE, CPU, CLOCK, LOAD, CPU_TEMP, GPU, DRIVER, API, GPU_TEMP, RAM, THERMAL, BATTERY,
    POWER, SCREEN;

    /** The fields that come from the frame times alone. */
    static final int FRAMES = GRAPH.bit | RANGE.bit;
    /** Every field. */
    static final int ALL = (1 << values().length) - 1;

    final int bit = 1 << ordinal();

    boolean in(int mask) {
        return (mask & bit) != 0;
    }

    /** The choices key that holds the player's fields of display level "1" or "2". */
    static String key(String value) {
        return "hud." + value;
    }

    /** The fields of display level "1" or "2": the player's choice, else the frame fields for
     *  level 1 and every field for level 2. */
    static int read(Context context, String value) {
        String stored = State.get(context, State.CHOICES, key(value), "");
        try {
            if (!stored.isEmpty()) return Integer.parseInt(stored) & ALL;
        } catch (NumberFormatException e) {
            // Unreadable: the default below.
        }
        return "1".equals(value) ? FRAMES : ALL;
    }
}
