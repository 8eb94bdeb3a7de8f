/*
 * Builds the launcher's themed widgets. Colours and fonts are read once in the constructor from
 * the theme object of Spec, and any missing or unparseable value falls back to a built-in one. The
 * factory methods use those fields to make buttons, cards, rows, toggles, headings, progress bars
 * and dialogs for the given activity. Buttons are ActionButton instances: TextViews that draw a
 * pulsing glow and, while running, one of six particle effects clipped to their rounded shape,
 * switched by attention after creation. The water effect reads motion sensors only while its
 * button is visible and focused, and sizes its surface with waterLevel.
 */
package com.velsator.staticrecomp.launcher;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared theme and view factory for the launcher. */
final class Ui {
    /**
     * PRIMARY, SECONDARY and QUIET are style codes for button; WARNING is a colour value, not a
     * style code.
     */
    static final int PRIMARY = 0, SECONDARY = 1, QUIET = 2, WARNING = 0xffffd166;
    final Activity activity;
    /**
     * Gradient stops for backdrop, top to bottom; may hold a single colour.
     */
    final int[] background;
    /**
     * Each colour is resolved once from the theme, and a key that is missing or fails to parse
     * keeps its built-in fallback.
     */
    final int card, cardStroke, cell, accent, accentDark, primaryFill, text;
    final int playGlow, playParticles, playFill;
    final int muted, error, good;
    final Typeface titleFont, bold, regular;
    /**
     * Style name used by buttons whose own theme sets none; ActionButton maps it to a numeric
     * code.
     */
    final String playParticleStyle;

    Ui(Activity activity) {
        this.activity = activity;
        JSONObject theme = Spec.get(activity).theme;
        JSONArray gradient = theme.optJSONArray("background");
        int[] colours = new int[] { 0xff141a22, 0xff0b0f14, 0xff030405 };
        // An absent or empty background array keeps the three default stops. Otherwise each entry
        // is parsed on its own, and one that fails to parse becomes the fallback stop colour.
        if (gradient != null && gradient.length() > 0) {
            colours = new int[gradient.length()];
            for (int i = 0; i < colours.length; i++) colours[i] = parse(gradient.optString(i), 0xff0b0f14);
        }
        background = colours;
        card = colour(theme, "card", 0xeb181b22);
        cardStroke = colour(theme, "cardStroke", 0x40ffffff);
        cell = colour(theme, "cell", 0xff262a33);
        accent = colour(theme, "accent", 0xffe8742a);
        accentDark = colour(theme, "accentDark", 0xff9a4a16);
        primaryFill = colour(theme, "primaryFill", 0xff3a2414);
        text = colour(theme, "text", 0xfff2f4f7);
        // playGlow falls back to accent and playParticles to text, so those two must be resolved
        // first.
        playGlow = colour(theme, "playGlow", accent);
        playParticles = colour(theme, "playParticles", text);
        playFill = colour(theme, "playFill", 0xff000000);
        playParticleStyle = theme.optString("playParticleStyle", "magic");
        muted = colour(theme, "muted", 0xffa7afbc);
        error = colour(theme, "error", 0xffff8c7a);
        good = colour(theme, "good", 0xff9fd59a);
        titleFont = font(theme.optString("titleFont", "sans-serif-medium"));
        // Only titleFont follows the theme; bold and regular use fixed families.
        bold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        regular = Typeface.create("sans-serif", Typeface.NORMAL);
    }

    /**
     * A null theme, as passed by the three-argument button, yields the fallback. A missing key
     * reads as empty, which also yields the fallback.
     */
    private static int colour(JSONObject theme, String key, int fallback) {
        return theme != null ? parse(theme.optString(key, ""), fallback) : fallback;
    }

    /**
     * Merges system bars and the display cutout into one inset per side, returned as left, top,
     * right, bottom for edgeToEdge to index.
     */
    private static int[] edges(WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout());
        return new int[] { bars.left, bars.top, bars.right, bars.bottom };
    }

    /**
     * A disabled view is dimmed to 42% opacity, and full opacity returns when it is enabled again.
     */
    static void enable(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.42f);
    }

    /**
     * Strips one trailing "-bold" or "-italic" and turns it into a style. For example,
     * "serif-bold" becomes family "serif" with BOLD. "x-bold-italic" becomes family "x-bold" with
     * ITALIC, and names such as "sans-serif-medium" stay whole with NORMAL.
     */
    static Typeface font(String family) {
        int style = Typeface.NORMAL;
        if (family.endsWith("-bold")) {
            family = family.substring(0, family.length() - 5);
            style = Typeface.BOLD;
        } else if (family.endsWith("-italic")) {
            family = family.substring(0, family.length() - 7);
            style = Typeface.ITALIC;
        }
        return Typeface.create(family, style);
    }

    /**
     * Color.parseColor accepts hex forms such as #RRGGBB and #AARRGGBB plus a set of colour names.
     * Anything it rejects gives the fallback, and so does the empty string.
     */
    static int parse(String value, int fallback) {
        try {
            return value.isEmpty() ? fallback : Color.parseColor(value);
        } catch (IllegalArgumentException malformed) {
            return fallback;
        }
    }

    // Bisects for the surface height at which a tilted water plane fills 80%
    // of the button's area.
    static float waterLevel(float width, float height, float tilt) {
        // vertical is how far the surface rises from one side edge to the other. A near-flat
        // surface needs no search, since the level is then 20% of the height from the top.
        double vertical = Math.abs(tilt) * width;
        if (vertical < 1e-4) return height * 0.2f;
        // The range runs from half the rise above the top to half below the bottom, covering every
        // centre height at which the tilted line still crosses the box.
        double low = -vertical / 2, high = height + vertical / 2;
        for (int i = 0; i < 24; i++) {
            double level = (low + high) / 2;
            // top and bottom are the water depths at the deeper and shallower edges, measured up
            // from the floor at y = height with y growing downward; depth changes linearly between
            // them.
            double top = height - level + vertical / 2;
            double bottom = height - level - vertical / 2;
            double wet = Math.max(0, top);
            double over = Math.max(0, top - height);
            double dry = Math.max(0, bottom);
            double under = Math.max(0, bottom - height);
            // The bracket is the mean depth across the width: the integral of depth clamped to
            // 0..height, divided by the rise. Too much water means the surface must move down,
            // which is a larger level. Example: width 100, height 50, tilt 0.1 gives a rise of 10.
            // At level 10 the depths are 45 and 35, so the mean is (2025 − 1225) / 20 = 40 = 0.8 ×
            // 50, and the search settles at 10.
            if ((wet * wet - over * over - dry * dry + under * under) / (2 * vertical) > 0.8 * height) low = level;
            else high = level;
        }
        // 24 halvings shrink the range about sixteen million times, far below a pixel.
        return (float) ((low + high) / 2);
    }

    /** Toggle the running treatment without reconstructing a view. */
    void attention(TextView view, boolean running) {
        // The cast fails for any TextView not built by button. Effect 0 means no treatment, 1 the
        // idle glow and 2 running, so the first call of either kind turns the glow on.
        ActionButton button = (ActionButton) view;
        // The idle look is kept on entering the running treatment and put back on leaving it.
        if (running && button.effect != 2) {
            button.idleText = view.getTextColors();
            button.idleBackground = view.getBackground();
        } else if (!running && button.effect == 2) {
            view.setTextColor(button.idleText);
            view.setBackground(button.idleBackground);
        }
        button.effect = running ? 2 : 1;
        if (running) {
            view.setTextColor(text);
            // Only the stars style replaces the background while running, with an opaque starFill
            // body and an accentDark border under the star field. Other styles keep the idle
            // background and draw over it.
            if (button.particleStyle == 5) {
                GradientDrawable fill = new GradientDrawable();
                fill.setCornerRadius(dp(14));
                fill.setColor(button.starFill);
                fill.setStroke(dp(1), accentDark);
                view.setBackground(fill);
            }
        }
        // Invalidating starts onDraw, which keeps reposting itself while animations run.
        view.invalidate();
    }

    /**
     * A single stop is doubled so the gradient still has two colours and draws as a flat fill.
     */
    Drawable backdrop() {
        if (background.length == 1)
            return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { background[0], background[0] });
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, background);
    }

    TextView button(String label, int style, Runnable action) {
        return button(label, style, null, action);
    }

    /**
     * A non-null theme overrides primaryFill, accentDark and the play keys for this button alone.
     * Any style other than PRIMARY or SECONDARY is drawn as QUIET: transparent, with muted text.
     */
    TextView button(String label, int style, JSONObject theme, Runnable action) {
        TextView view = new ActionButton(theme);
        view.setText(label);
        // The tag is the label text, which findViewWithTag can match.
        view.setTag(label);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(style == PRIMARY ? 19 : 15);
        view.setTypeface(bold);
        view.setTextColor(style == PRIMARY ? accent : style == SECONDARY ? text : muted);
        view.setMinHeight(dp(style == PRIMARY ? 54 : 46));
        view.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(dp(style == PRIMARY ? 14 : 12));
        fill.setColor(style == PRIMARY ? colour(theme, "primaryFill", primaryFill)
                : style == SECONDARY ? cell : Color.TRANSPARENT);
        if (style == PRIMARY) fill.setStroke(dp(2), colour(theme, "accentDark", accentDark));
        GradientDrawable mask = new GradientDrawable();
        mask.setCornerRadius(dp(14));
        mask.setColor(0xffffffff);
        // The fill is the ripple's content and the white rounded mask bounds the press highlight,
        // keeping it inside the corners.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30ffffff), fill, mask));
        view.setFocusable(true);
        // action runs on every click and is called without a null check.
        view.setOnClickListener(clicked -> action.run());
        return view;
    }

    /**
     * Buttons share a row at equal widths when there are exactly two, or more than one on a wide
     * screen; otherwise they stack full width. For example, three buttons stack on a portrait
     * phone but share a row in landscape at 720dp or more.
     */
    LinearLayout buttons(TextView... values) {
        LinearLayout row = new LinearLayout(activity);
        boolean horizontal = values.length > 1 && (wide() || values.length == 2);
        row.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for (int index = 0; index < values.length; index++) {
            LinearLayout.LayoutParams params = horizontal
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 8dp gap goes before every button but the first: on the left in a row, on top in
            // a stack.
            if (index > 0) {
                int gap = dp(8);
                if (horizontal) params.leftMargin = gap;
                else params.topMargin = gap;
            }
            row.addView(values[index], params);
        }
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(10);
        row.setLayoutParams(layout);
        return row;
    }

    /**
     * With a parent, the panel is added at once with a 12dp top margin. With a null parent, the
     * same parameters are set on the panel so the caller can add it later.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(10), dp(16), dp(14));
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(card);
        fill.setCornerRadius(dp(16));
        fill.setStroke(dp(1), cardStroke);
        panel.setBackground(fill);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(12), 0, 0);
        if (parent != null) parent.addView(panel, params);
        else panel.setLayoutParams(params);
        return panel;
    }

    /** A selectable row with an optional detail line. */
    View choice(String title, CharSequence detail, boolean selected,
                boolean enabled, Runnable action) {
        // The row is tagged with its title and carries the selected and enabled flags for state
        // lookups. Without an action it is neither focusable nor clickable.
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setTag(title);
        row.setSelected(selected);
        row.setEnabled(enabled);
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(dp(12));
        fill.setColor(cell);
        // A selected row gets a 2dp accent border; a disabled one gets a muted title and 55%
        // opacity.
        if (selected) fill.setStroke(dp(2), accent);
        row.setBackground(fill);
        row.addView(label(title, 15, enabled ? text : muted));
        if (detail != null && detail.length() > 0) row.addView(label(detail, 12, muted));
        row.setAlpha(enabled ? 1f : 0.55f);
        if (action != null) {
            row.setFocusable(true);
            row.setOnClickListener(clicked -> action.run());
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        row.setLayoutParams(params);
        return row;
    }

    /**
     * Pass the builder to show so the dialog's buttons get the accent colour.
     */
    AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(activity,
                android.R.style.Theme_Material_Dialog_Alert);
    }

    /**
     * Rounds to whole pixels. For example, at density 2.75, dp(14) = 38.5 rounds to 39.
     */
    int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    void edgeToEdge(View root) {
        // Below API 35 the window stops fitting system windows and both bars are made transparent
        // so content draws behind them; from 35 on, these calls are skipped.
        if (Build.VERSION.SDK_INT < 35) activity.getWindow().setDecorFitsSystemWindows(false);
        if (Build.VERSION.SDK_INT < 35) {
            activity.getWindow().setStatusBarColor(0);
            activity.getWindow().setNavigationBarColor(0);
        }
        // The root's own padding is captured once, so each insets pass adds the current insets to
        // that base instead of piling onto the previous result.
        int left = root.getPaddingLeft(), top = root.getPaddingTop();
        int right = root.getPaddingRight(), bottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int[] safe = edges(insets);
            view.setPadding(left + safe[0], top + safe[1], right + safe[2], bottom + safe[3]);
            return insets;
        });
        // Requests a fresh insets pass so the padding applies even if insets were dispatched
        // before the listener was set.
        root.requestApplyInsets();
    }

    /**
     * Receives the new boolean from foldHeading and toggle clicks.
     */
    interface BoolSink { void set(boolean value); }

    /**
     * A collapsible section heading with an optional coloured state label at
     * its end; clicking reports the opposite of the current open state.
     */
    View foldHeading(String label, String state, int stateColour,
                     boolean open, BoolSink toggled) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(48));
        // The "fold:" prefix keeps this row's tag apart from rows tagged with the bare label.
        row.setTag("fold:" + label);
        // A down-pointing triangle marks an open section and a right-pointing one a closed
        // section.
        row.addView(heading((open ? "\u25be " : "\u25b8 ") + label));
        if (state != null && !state.isEmpty()) {
            TextView tag = label(state, 13, stateColour);
            tag.setTypeface(bold, Typeface.BOLD);
            tag.setGravity(Gravity.END);
            tag.setPadding(dp(8), 0, 0, 0);
            // Weight 1 gives the state label the leftover width, and END gravity pushes its text
            // to the far edge.
            row.addView(tag, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        row.setFocusable(true);
        // open is fixed when the row is built, so the caller must rebuild the heading after each
        // toggle; clicking a row that was not rebuilt reports the same value again.
        row.setOnClickListener(clicked -> toggled.set(!open));
        return row;
    }

    TextView heading(String value) {
        // Uppercasing uses the default locale, so case rules follow the device language.
        TextView view = label(value.toUpperCase(Locale.getDefault()), 12, accent);
        view.setTypeface(bold);
        view.setLetterSpacing(0.08f);
        view.setPadding(0, dp(6), 0, dp(4));
        return view;
    }

    /**
     * Base text factory shared by the other builders; the size is in sp.
     */
    TextView label(CharSequence value, float size, int colour) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(colour);
        view.setTypeface(regular);
        view.setLineSpacing(dp(1), 1.05f);
        view.setPadding(0, dp(3), 0, dp(2));
        return view;
    }

    /**
     * Max is 1000, so progress is given in thousandths: 250 shows a quarter-full bar.
     */
    ProgressBar progress() {
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        GradientDrawable track = new GradientDrawable(), fill = new GradientDrawable();
        track.setColor(cell);
        track.setCornerRadius(dp(4));
        fill.setColor(accent);
        fill.setCornerRadius(dp(4));
        LayerDrawable drawable = new LayerDrawable(new Drawable[] {
                track, new ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL) });
        // These ids let the ProgressBar find its track and the clip layer whose level it sets from
        // the progress.
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        bar.setProgressDrawable(drawable);
        bar.setIndeterminateTintList(ColorStateList.valueOf(accent));
        return bar;
    }

    AlertDialog show(AlertDialog.Builder builder) {
        // Dialog buttons exist only once the dialog is shown, so recolouring must follow show. A
        // button the dialog lacks comes back null and is skipped.
        AlertDialog dialog = builder.show();
        int[] ids = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL };
        for (int id : ids) {
            Button button = dialog.getButton(id);
            if (button != null) button.setTextColor(accent);
        }
        return dialog;
    }

    /**
     * Makes a row holding a text column and a custom-drawn pill, where the whole row is the one
     * focusable, clickable and accessible control.
     */
    View toggle(String title, String description, boolean checked, BoolSink changed) {
        LinearLayout row = new LinearLayout(activity);
        row.setTag(title);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        row.setMinimumHeight(dp(48));
        LinearLayout copy = new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);
        // The text column and the pill are hidden from accessibility, so services read only the
        // row's description: the title, then the description.
        copy.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        copy.addView(label(title, 15, text));
        if (description != null && !description.isEmpty()) copy.addView(label(description, 12, muted));
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A one-element array lets the click lambda, the pill's onDraw and the accessibility
        // delegate share and change the checked state.
        boolean[] state = { checked };
        View pill = new View(activity) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                // A radius of half the height makes the track a pill, and the knob sits at the
                // right end when checked. At 52 by 30dp the knob radius is 11.7dp, centred 15dp
                // from one end.
                float w = getWidth(), h = getHeight(), r = h / 2;
                p.setColor(state[0] ? accentDark : 0xff555a63);
                canvas.drawRoundRect(0, 0, w, h, r, r, p);
                p.setColor(state[0] ? accent : 0xffd7dae0);
                canvas.drawCircle(state[0] ? w - r : r, r, r * 0.78f, p);
            }
        };
        pill.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(52), dp(30));
        params.leftMargin = dp(12);
        row.addView(pill, params);
        row.setFocusable(true);
        row.setContentDescription(description == null || description.isEmpty()
                ? title : title + "\n" + description);
        // Reports the row as a checkable Switch with the current state, which a plain LinearLayout
        // does not carry.
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                event.setClassName(Switch.class.getName());
                event.setChecked(state[0]);
            }

            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                          AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Switch.class.getName());
                info.setCheckable(true);
                info.setChecked(state[0]);
            }
        });
        // The state flips first, then the caller is told, the pill redraws, and an event prompts
        // accessibility to reread the checked value.
        row.setOnClickListener(clicked -> {
            state[0] = !state[0];
            changed.set(state[0]);
            pill.invalidate();
            row.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        });
        return row;
    }

    /**
     * Wide means landscape with at least 720dp of width; buttons uses it to choose rows.
     */
    boolean wide() {
        return activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE
                && activity.getResources().getConfiguration().screenWidthDp >= 720;
    }

    /**
     * TextView built by button. It paints the glow and particle effects under its text and, for
     * the water style, follows device tilt and spin through sensor callbacks.
     */
    private final class ActionButton extends TextView implements SensorEventListener {
        /**
         * The colours come from the button's theme or the shared fields; particleStyle is a code
         * from 0 to 5.
         */
        final int glow, particles, particleStyle, starFill;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path clip = new Path();
        private final Matrix shift = new Matrix();
        /**
         * Six particles, each with a position as a fraction of the width and a phase in 0..1 that
         * staggers their cycles.
         */
        final float[] particleX = new float[6], particlePhase = new float[6];
        final LinearGradient sheen;
        /**
         * Set by attention: 0 no effect, 1 idle glow, 2 running.
         */
        int effect;
        /**
         * The idle look, saved on entering running and restored on leaving it.
         */
        ColorStateList idleText;
        Drawable idleBackground;
        private SensorManager sensors;
        private boolean listening;
        /**
         * tilt is the latest sensor reading in −1..1, waterTilt eases toward it frame by frame,
         * and ripple is an extra wave height in pixels from gyroscope spin.
         */
        private float tilt, ripple, waterTilt;
        private final Path water = new Path(), plumbob = new Path();
        /**
         * Created on the first running snow frame.
         */
        private VelsatorSnow snow;

        ActionButton(JSONObject theme) {
            super(Ui.this.activity);
            glow = colour(theme, "playGlow", Ui.this.playGlow);
            particles = colour(theme, "playParticles", Ui.this.playParticles);
            String style = theme == null
                    ? Ui.this.playParticleStyle : theme.optString("playParticleStyle",
                    Ui.this.playParticleStyle);
            // A name outside the six known ones falls back to the shared style. If that is also
            // unknown, the chain below maps it to 0, the code for magic.
            if (!"magic".equals(style) && !"snow".equals(style) && !"embers".equals(style)
                    && !"water".equals(style) && !"plumbob".equals(style)
                    && !"stars".equals(style)) style = Ui.this.playParticleStyle;
            // The codes are magic 0, snow 1, embers 2, water 3, plumbob 4 and stars 5.
            particleStyle = "stars".equals(style) ? 5
                    : "plumbob".equals(style) ? 4
                    : "water".equals(style) ? 3
                    : "snow".equals(style) ? 1 : "embers".equals(style) ? 2 : 0;
            starFill = colour(theme, "playFill", Ui.this.playFill);
            ThreadLocalRandom random = ThreadLocalRandom.current();
            // For non-plumbob styles, x is random between 10% and 90% of the width; every style
            // gets a random phase.
            for (int i = 0; i < particleX.length; i++) {
                // Plumbobs are spaced evenly across the button.
                particleX[i] = particleStyle == 4 ? (i + .5f) / particleX.length
                        : .1f + random.nextFloat() * .8f;
                particlePhase[i] = random.nextFloat();
            }
            // The sheen fades from the particle colour at zero alpha up to alpha 0x28 and back
            // over 80dp, a faint band that onDraw slides across the button.
            int rgb = particles & 0x00ffffff;
            sheen = new LinearGradient(0, 0, dp(80), 0, new int[] {
                    rgb, 0x28000000 | rgb, rgb }, null, Shader.TileMode.CLAMP);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // With no effect, or while disabled, only the text is drawn.
            if (effect != 0 && isEnabled()) {
                boolean animated = ValueAnimator.areAnimatorsEnabled();
                // Running stars skip the glow. They draw the star field over the fill set by
                // attention, then the text, and return.
                if (effect == 2 && particleStyle == 5) {
                    drawStars(canvas, animated);
                    super.onDraw(canvas);
                    return;
                }
                // One cycle lasts 3.6 seconds. With animations off the phase stays at .25, fixing
                // the pulse at .5.
                float phase = animated ? (SystemClock.uptimeMillis() % 3600) / 3600f : .25f;
                // The pulse is a raised cosine from 0 at phase 0 to 1 at phase .5 and back. At
                // phase .25 the fill alpha is 12 + .5 × 22 = 23 and the stroke alpha is 45 + .5 ×
                // 85 = 87.
                float pulse = (float) (.5 - Math.cos(phase * Math.PI * 2) * .5);
                float inset = dp(1);
                int count = canvas.save();
                // The clip from onSizeChanged keeps every effect inside the rounded shape. save
                // and restoreToCount remove it before the text is drawn.
                canvas.clipPath(clip);
                // The idle glow uses the accent colour and the running glow uses the glow colour.
                paint.setColor(effect == 2 ? glow : accent);
                paint.setAlpha((int) (12 + pulse * 22));
                canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(14), dp(14), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setAlpha((int) (45 + pulse * 85));
                // The 1dp inset keeps the 2dp stroke from being cut by the clip.
                canvas.drawRoundRect(inset, inset, getWidth() - inset, getHeight() - inset,
                        dp(13), dp(13), paint);
                paint.setStyle(Paint.Style.FILL);
                if (effect == 2 && particleStyle == 3)
                    drawWater(canvas, phase, animated);
                if (effect == 2 && particleStyle == 1) {
                    // The density is passed along with whether the snow may animate this frame.
                    if (snow == null) snow = new VelsatorSnow();
                    snow.draw(canvas, paint, getWidth(), getHeight(),
                            Ui.this.activity.getResources().getDisplayMetrics().density,
                            animated && hasWindowFocus()
                                    && getWindowVisibility() == VISIBLE && isShown(),
                            particles);
                }
                // Magic, embers and plumbob get the sliding sheen and the particle loop.
                if (effect == 2 && particleStyle != 3 && particleStyle != 1) {
                    // The translation carries the band from fully past the left edge at phase 0 to
                    // fully past the right edge at phase 1.
                    shift.setTranslate(-dp(80) + (getWidth() + dp(160)) * phase, 0);
                    sheen.setLocalMatrix(shift);
                    paint.setShader(sheen);
                    paint.setAlpha(255);
                    canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
                    paint.setShader(null);
                    paint.setColor(particles);
                    paint.setStrokeWidth(dp(1));
                    for (int index = 0; index < particleX.length; index++) {
                        // Each life runs from 0 to 1, offset by the particle's phase. sin(life·π)
                        // fades the particle in and out, and drift sways it by up to 2.5% of the
                        // width.
                        float life = (particlePhase[index] + phase) % 1;
                        float alpha = (float) Math.sin(life * Math.PI);
                        float drift = (float) Math.sin((particlePhase[index] + life)
                                * Math.PI * 2) * .025f;
                        float x = getWidth() * (particleX[index] + drift);
                        // Embers rise from 95% to 5% of the height over their life. The other
                        // styles hover near the middle, moved by drift up to a quarter of the
                        // height either way.
                        float y = getHeight() * (particleStyle == 1 ? .05f + life * .9f
                                : particleStyle == 2 ? .95f - life * .9f
                                : .5f + drift * 10f);
                        if (particleStyle == 4) drawPlumbob(canvas, x, y, alpha);
                        else {
                            float size = dp(1.5f) * (particleStyle == 1 ? .55f + alpha * .25f : alpha);
                            paint.setAlpha((int) (190 * alpha));
                            canvas.drawCircle(x, y, size * (particleStyle == 2 ? .7f : .35f), paint);
                            // Embers get a fainter streak trailing below the dot. Otherwise a
                            // horizontal stroke is added plus, for snow, two diagonals at 60
                            // degrees, or for the rest a vertical stroke and two 45-degree
                            // diagonals.
                            if (particleStyle == 2) {
                                paint.setAlpha((int) (85 * alpha));
                                canvas.drawLine(x, y + size * .4f, x, y + size * 3, paint);
                            } else {
                                canvas.drawLine(x - size * 2, y, x + size * 2, y, paint);
                                if (particleStyle == 1) {
                                    canvas.drawLine(x - size, y - size * 1.732f,
                                            x + size, y + size * 1.732f, paint);
                                    canvas.drawLine(x - size, y + size * 1.732f,
                                            x + size, y - size * 1.732f, paint);
                                } else {
                                    canvas.drawLine(x, y - size * 2, x, y + size * 2, paint);
                                    canvas.drawLine(x - size, y - size, x + size, y + size, paint);
                                    canvas.drawLine(x - size, y + size, x + size, y - size, paint);
                                }
                            }
                        }
                    }
                }
                canvas.restoreToCount(count);
                // Redraws are requested only while animating with the window focused and visible,
                // so hidden buttons end their loop. Snow redraws every frame; the rest redraw
                // about every 33ms.
                if (animated && hasWindowFocus() && getWindowVisibility() == VISIBLE && isShown()) {
                    if (effect == 2 && particleStyle == 1) postInvalidateOnAnimation();
                    else postInvalidateDelayed(33);
                }
            }
            super.onDraw(canvas);
        }

        /**
         * Accuracy changes are not used.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Attaching may start sensors if the water style's conditions hold.
            updateSensors();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Clearing listening on detach lets a later attach register again.
            if (sensors != null) sensors.unregisterListener(this);
            listening = false;
            super.onDetachedFromWindow();
        }

        // Draws a shaded diamond with a slight drop shadow.
        private void drawPlumbob(Canvas canvas, float x, float y, float alpha) {
            // The diamond is 14dp tall at full alpha and three quarters of that when faint, and
            // 0.6 times as wide as it is tall. Its shadow is offset .75dp right and 1dp down in
            // black at up to alpha 70.
            float half = dp(7) * (.75f + alpha * .25f), shortX = half * .6f;
            float offset = dp(.75f), drop = dp(1);
            plumbob.reset();
            plumbob.moveTo(x + offset, y - half + drop);
            plumbob.lineTo(x + shortX + offset, y + drop);
            plumbob.lineTo(x + offset, y + half + drop);
            plumbob.lineTo(x - shortX + offset, y + drop);
            plumbob.close();
            paint.setColor(0xff000000);
            paint.setAlpha((int) (70 * alpha));
            canvas.drawPath(plumbob, paint);
            plumbob.reset();
            plumbob.moveTo(x, y - half);
            plumbob.lineTo(x + shortX, y);
            plumbob.lineTo(x, y + half);
            plumbob.lineTo(x - shortX, y);
            plumbob.close();
            paint.setColor(particles);
            paint.setAlpha((int) (220 * alpha));
            canvas.drawPath(plumbob, paint);
            // The facets meet at a point a sixth of the half-height below the centre.
            float girdleY = y + half / 6;
            // Three facets shade the upper left, upper right and lower right faces.
            plumbob.reset();
            plumbob.moveTo(x, y - half);
            plumbob.lineTo(x - shortX, y);
            plumbob.lineTo(x, girdleY);
            plumbob.close();
            paint.setColor(0xffb8f580);
            paint.setAlpha((int) (220 * alpha));
            canvas.drawPath(plumbob, paint);
            plumbob.reset();
            plumbob.moveTo(x, y - half);
            plumbob.lineTo(x, girdleY);
            plumbob.lineTo(x + shortX, y);
            plumbob.close();
            paint.setColor(0xff56bf35);
            paint.setAlpha((int) (220 * alpha));
            canvas.drawPath(plumbob, paint);
            plumbob.reset();
            plumbob.moveTo(x, girdleY);
            plumbob.lineTo(x, y + half);
            plumbob.lineTo(x + shortX, y);
            plumbob.close();
            paint.setColor(0xff267d22);
            paint.setAlpha((int) (220 * alpha));
            canvas.drawPath(plumbob, paint);
        }

        // Stars drift across the button at three speeds and wrap around.
        private void drawStars(Canvas canvas, boolean animated) {
            // Stars travel across the width plus a 4dp margin on each side, so they enter and
            // leave just outside the edges.
            float width = getWidth(), height = getHeight(), margin = dp(4);
            float travel = width + margin * 2;
            // With animations off, time is 0 and the stars stand still.
            double time = animated ? SystemClock.uptimeMillis() / 1000.0 : 0;
            int count = canvas.save();
            canvas.clipPath(clip);
            // Each of the 32 stars is placed from its index alone, so no state is kept between
            // frames.
            for (int index = 0; index < 32; index++) {
                double seed = index;
                // Depth is the fractional part of the index times a fixed constant, mapped into
                // 8%..92% of the height. The start offset takes the same approach with another
                // constant over the travel.
                float depth = (float) ((seed * 0.754877666 % 1) * 0.84 + 0.08);
                double base = travel * (seed * 0.618033989 % 1);
                // Speed is 1, 2 or 3dp per second by index mod 3, and the modulo wraps each star
                // back to the start of its travel.
                float x = (float) ((base + dp(index % 3 + 1) * time) % travel) - margin;
                float y = depth * height;
                float radius = Math.max(.7f, dp(index % 7 == 0 ? 1.25f : .65f));
                paint.setColor(particles);
                // The alpha is 90 plus index × 47 mod 132, giving 90 to 221; index 3 gives 90 + 9
                // = 99.
                paint.setAlpha(90 + index * 47 % 132);
                canvas.drawCircle(x, y, radius, paint);
                // Every seventh star (indices 0, 7, 14, 21 and 28) is larger and gets a cross
                // whose arms reach twice its radius.
                if (index % 7 == 0) {
                    paint.setStrokeWidth(Math.max(1, dp(.5f)));
                    canvas.drawLine(x - radius * 2, y, x + radius * 2, y, paint);
                    canvas.drawLine(x, y - radius * 2, x, y + radius * 2, paint);
                }
            }
            canvas.restoreToCount(count);
            if (animated && hasWindowFocus() && getWindowVisibility() == VISIBLE && isShown())
                postInvalidateDelayed(50);
        }

        private void drawWater(Canvas canvas, float phase, boolean animated) {
            // The slope moves a quarter of the way toward the sensor tilt each frame and the
            // ripple loses 4% per frame, so both settle smoothly.
            waterTilt += (tilt - waterTilt) * .25f;
            ripple *= .96f;
            float width = getWidth(), height = getHeight();
            // With animations off, the water is flat and still.
            float slope = animated ? waterTilt : 0;
            // The surface is the centre height that keeps the water at 80% of the area for this
            // slope.
            float surface = Ui.waterLevel(width, height, slope);
            water.reset();
            // The outline starts at the bottom left, follows 49 surface points pivoting on the
            // centre, then closes along the bottom edge.
            water.moveTo(0, height);
            for (int index = 0; index <= 48; index++) {
                float x = index * width / 48;
                float wave = animated
                        ? (float) Math.sin(x / Math.max(1, width) * Math.PI * 4 + phase * Math.PI * 2)
                        * (dp(1.2f) + ripple) : 0;
                water.lineTo(x, (x - width / 2) * slope + surface + wave);
            }
            water.lineTo(width, height);
            water.close();
            paint.setColor(0xff146d86);
            paint.setAlpha(210);
            canvas.drawPath(water, paint);
            int count = canvas.save();
            // The bubbles are clipped to the water body.
            canvas.clipPath(water);
            paint.setColor(0xff80e8f0);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            for (int index = 0; index < particleX.length; index++) {
                float life = (particlePhase[index] + phase) % 1;
                // Each bubble rises from the floor to the local surface over its life, wobbles up
                // to 4dp sideways and fades in and out. Clamping the surface at 0 keeps its target
                // inside the view.
                float x = particleX[index] * width + (float) Math.sin(life * 8 + index) * dp(4);
                float waterSurface = (x - width / 2) * slope + surface;
                float floor = height, y = floor - (floor - Math.max(0, waterSurface)) * life;
                float radius = dp(index % 3 + 2);
                paint.setAlpha((int) (170 * Math.sin(life * Math.PI)));
                canvas.drawCircle(x, y, radius, paint);
                paint.setAlpha(90);
                canvas.drawCircle(x - radius * .3f, y - radius * .3f, dp(.6f), paint);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(count);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Gyroscope spin about the z axis adds to the ripple, capped at 4dp; these events
            // never change tilt.
            if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                ripple = Math.min(dp(4), ripple + Math.abs(event.values[2]) * dp(0.3f));
                return;
            }
            float sensorX = event.values[0];
            float sensorY = event.values[1];
            // Rotation values 1, 2 and 3 are the 90, 180 and 270 degree turns, remapped so that x
            // always runs across the screen as displayed.
            int rotation = getDisplay() != null ? getDisplay().getRotation() : 0;
            float x = rotation == 1 ? -sensorY : rotation == 3 ? sensorY
                    : rotation == 2 ? -sensorX : sensorX;
            float y = rotation == 1 ? sensorX : rotation == 3 ? -sensorX
                    : rotation == 2 ? -sensorY : sensorY;
            // Readings under 1 m/s² in the screen plane, as when the device lies flat, leave tilt
            // unchanged. Otherwise tilt is x over |y| with a divisor of at least 2, clamped to
            // −1..1. For example, x = 2 and y = 9.6 give about 0.21.
            if (Math.hypot(x, y) > 1)
                tilt = Math.max(-1, Math.min(1, x / Math.max(2, Math.abs(y))));
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // The clip is rebuilt for the new size; every effect in onDraw clips to it.
            clip.reset();
            clip.addRoundRect(0, 0, width, height, dp(14), dp(14), Path.Direction.CW);
        }

        @Override
        public void onWindowFocusChanged(boolean focused) {
            super.onWindowFocusChanged(focused);
            // Focus changes re-evaluate the sensors and invalidate, which restarts the redraw loop
            // or lets it stop.
            updateSensors();
            invalidate();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // Visibility changes gate the sensors and the redraw loop the same way focus changes
            // do.
            updateSensors();
            invalidate();
        }

        private void updateSensors() {
            // Only water buttons use sensors. Listening is wanted while attached, focused, visible
            // and shown with animations on, and the listening flag stops a repeat call from
            // registering twice.
            if (particleStyle != 3) return;
            boolean want = isAttachedToWindow() && hasWindowFocus()
                    && getWindowVisibility() == VISIBLE && isShown()
                    && ValueAnimator.areAnimatorsEnabled();
            if (want == listening) return;
            if (sensors == null)
                sensors = (SensorManager) Ui.this.activity.getSystemService(Context.SENSOR_SERVICE);
            if (sensors == null) return;
            listening = want;
            if (!listening) {
                sensors.unregisterListener(this);
                return;
            }
            // Gravity is preferred for tilt, with the accelerometer as fallback. The gyroscope is
            // added when present and feeds only the ripple.
            Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (sensor == null) sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            sensor = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (sensor != null) sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }
}
