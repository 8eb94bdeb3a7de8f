/*
 * Draws a small heads-up display over the game showing the frame rate, and optionally a
 * frame-interval graph, a min/max range and system lines. A main-thread tick polls the Source,
 * updates the sampled rate and the graph bitmap, then invalidates the view so onDraw repaints from
 * that state. System lines come from a separate HandlerThread and are handed over through a
 * volatile array. start() begins both loops, stop() ends them, and detaching from the window calls
 * stop().
 */
package com.velsator.staticrecomp.launcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

/**
 * Small optional HUD drawn over the game.
 */
public final class FpsOverlay extends View {
    /**
     * Graph height in bitmap rows; onDraw also uses it as a height in HUD units, because the
     * bitmap is stretched by unit.
     */
    private static final int GRAPH_HEIGHT = 40;
    /**
     * Vertical step between text rows, in HUD units.
     */
    private static final float LINE = 15f;
    private static final float VALUE_X = 91f;
    /**
     * Tick period while the FRAMES field is shown; otherwise the tick runs every 500 ms.
     */
    private static final long REDRAW_MS = 50L;
    /**
     * Delay between two system samples on the sampler thread.
     */
    private static final long SYSTEM_MS = 1_000L;

    /**
     * The counter returned by read is compared between polls to get the rate; a smaller value than
     * the last anchor is treated as a restart.
     */
    public interface Source {
        /** Fills the frame intervals and returns the frame counter. */
        long read(int[] intervals);
    }

    private final Source source;
    /**
     * Field bits from HudField.read; FRAMES sets the fast tick and graph refresh, and any other
     * bit creates a SystemInfo.
     */
    private final int mask;
    private final Bitmap graph;
    private final int[] graphPixels;
    private final SystemInfo system;
    /**
     * Pixels per HUD unit, derived from the display density; every text position, text size and
     * graph rectangle is multiplied by it.
     */
    private final float unit;
    /**
     * Frame rate mapped to the full graph height; refresh replaces it with the display refresh
     * rate, rounded and at least 1 (59.94 Hz gives 60).
     */
    private int graphScale = 60;
    /**
     * Reused on every draw to avoid allocating.
     */
    private final int[] locationInWindow = new int[2];
    /**
     * Refilled by the source on each refresh; entries of zero or less count as empty.
     */
    private final int[] intervals = new int[FpsCounter.POINTS];
    private final Rect graphSource = new Rect(0, 0, FpsCounter.POINTS, GRAPH_HEIGHT);
    private final RectF graphTarget = new RectF();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * No anti-aliasing flag, unlike the text paints.
     */
    private final Paint pixels = new Paint();
    /** Main thread, shared with drawing and lifecycle. */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself only while running, so clearing running and removing callbacks in stop() ends
     * the chain.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            if (running) {
                handler.postDelayed(this, (mask & HudField.FRAMES) != 0 ? REDRAW_MS : 500L);
            }
        }
    };

    // Frame-rate sampling state.
    private boolean running;
    /**
     * -1 means no time anchor exists yet.
     */
    private long sampleFrames = -1L;
    private long sampleUs;
    private String frameRate = FpsCounter.frameRate(0, 0);
    /**
     * Interval extremes as FpsCounter.tenths returns them, formatted later by
     * FpsCounter.milliseconds; both are 0 when no interval is positive.
     */
    private long min;
    private long max;

    /** Null unless the fps_counter option is "1" or "2". */
    public static FpsOverlay create(Activity activity, Source source) {
        for (Spec.Option option : Spec.get(activity).options) {
            if ("fps_counter".equals(option.key)) {
                String value = Launch.option(activity, option);
                return create(activity, value, source,
                        () -> activity.getIntent().getStringExtra("renderer"), () -> 0, null);
            }
        }
        return null;
    }

    public static FpsOverlay create(Context context, String value, Source source,
            Supplier<String> renderer,
            DoubleSupplier refresh,
            Supplier<String> network) {
        // A frames-only mask builds no SystemInfo, so start() creates no sampler thread.
        if (!"1".equals(value) && !"2".equals(value)) return null;
        int mask = HudField.read(context, value);
        SystemInfo system = (mask & ~HudField.FRAMES) != 0
                ? new SystemInfo(context, mask, renderer, refresh, network) : null;
        return new FpsOverlay(context, source, mask, system);
    }

    private FpsOverlay(Context context, Source source, int mask, SystemInfo system) {
        super(context);
        this.source = source;
        this.system = system;
        this.mask = mask;
        // One bitmap column per interval; graphPixels holds the same area row by row.
        graph = HudField.GRAPH.in(mask)
                ? Bitmap.createBitmap(FpsCounter.POINTS, GRAPH_HEIGHT, Bitmap.Config.ARGB_8888) : null;
        graphPixels = graph != null ? new int[FpsCounter.POINTS * GRAPH_HEIGHT] : null;
        unit = FpsCounter.hudScale(getResources().getDisplayMetrics().density);
        Typeface monospace = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        fill.setTypeface(monospace);
        outline.setTypeface(monospace);
        // The black stroke is drawn under the fill, which keeps the text readable on any
        // background.
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeJoin(Paint.Join.ROUND);
        outline.setColor(Color.BLACK);
        // The overlay takes no touches, focus or accessibility, so input goes to the views beneath
        // it.
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Insets are in window coordinates, so the view's own position is subtracted. With a top inset
     * of 80 px and the view at y = 30, the canvas shifts down 50; a view already past the inset
     * shifts 0. Before insets exist, nothing moves.
     */
    private void moveIntoSafeArea(Canvas canvas) {
        WindowInsets insets = getRootWindowInsets();
        if (insets == null) return;
        Insets cutout = insets.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout());
        getLocationInWindow(locationInWindow);
        // Keep the HUD clear of system bars and the display cutout.
        canvas.translate(Math.max(0, cutout.left - locationInWindow[0]),
                Math.max(0, cutout.top - locationInWindow[1]));
    }

    private void refresh() {
        long nowUs = SystemClock.elapsedRealtimeNanos() / 1_000L;
        long current = source.read(intervals);
        if (sampleFrames < 0 || current < sampleFrames) {
            // The first poll only anchors time; a restarted game anchors again.
            sampleFrames = current;
            sampleUs = nowUs;
        } else if (nowUs - sampleUs >= FpsCounter.UPDATE_US) {
            frameRate = FpsCounter.frameRate(current - sampleFrames, nowUs - sampleUs);
            sampleFrames = current;
            sampleUs = nowUs;
        }
        if (graph != null && getDisplay() != null) {
            // Tracks the display's current refresh rate on every poll, so the graph scale follows
            // rate changes.
            graphScale = Math.max(1, Math.round(getDisplay().getRefreshRate()));
        }
        if ((mask & HudField.FRAMES) != 0) refreshGraph();
        invalidate();
    }

    /**
     * Finds min and max over the positive intervals in one pass and, when a graph exists, redraws
     * each column. The bar takes the fpsHeight fraction of GRAPH_HEIGHT, at least one row. A
     * fraction of 0.5 gives 20 rows, so height is 20 and rows 20 to 39 take the color. An empty
     * interval leaves the column fully transparent.
     */
    private void refreshGraph() {
        long minimumTenths = Long.MAX_VALUE;
        long maximumTenths = 0L;
        for (int i = 0; i < FpsCounter.POINTS; i++) {
            int value = intervals[i];
            if (value > 0) {
                long tenths = FpsCounter.tenths(value);
                minimumTenths = Math.min(minimumTenths, tenths);
                maximumTenths = Math.max(maximumTenths, tenths);
            }
            if (graph == null) continue;
            int height = value > 0 ? GRAPH_HEIGHT
                    - Math.max(1, Math.round(FpsCounter.fpsHeight(value, graphScale)
                            * GRAPH_HEIGHT)) : GRAPH_HEIGHT;
            int color = FpsCounter.color(value);
            for (int row = 0; row < GRAPH_HEIGHT; row++) {
                graphPixels[row * FpsCounter.POINTS + i] = row >= height ? color : 0;
            }
        }
        // One upload of the whole buffer, with a stride of one row of POINTS pixels.
        if (graph != null) graph.setPixels(graphPixels, 0, FpsCounter.POINTS, 0, 0,
                FpsCounter.POINTS, GRAPH_HEIGHT);
        // Long.MAX_VALUE means no positive interval was seen, so min falls back to 0.
        min = minimumTenths == Long.MAX_VALUE ? 0L : minimumTenths;
        max = maximumTenths;
    }

    /**
     * Position and size are in HUD units. Paint setup runs only when the size changes. Spacing is
     * measured with zero letter spacing, then set so each glyph advances 0.75 em. At 16 px, a "0"
     * of 9.6 px is 0.6 em, which gives 0.15 em spacing and a 12 px advance.
     */
    private void text(Canvas canvas, String value, float x, float y, float size, int color) {
        size *= unit;
        if (fill.getTextSize() != size) {
            fill.setTextSize(size);
            fill.setLetterSpacing(0f);
            float spacing = 0.75f - fill.measureText("0") / size;
            fill.setLetterSpacing(spacing);
            outline.setTextSize(size);
            outline.setLetterSpacing(spacing);
            outline.setStrokeWidth(size * 0.12f);
        }
        fill.setColor(color);
        // The outline goes first so the fill covers the inner half of its stroke.
        canvas.drawText(value, x * unit, y * unit, outline);
        canvas.drawText(value, x * unit, y * unit, fill);
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring keeps the safe-area shift from leaking past this draw.
        int transform = canvas.save();
        moveIntoSafeArea(canvas);
        float baseline = 24f;
        text(canvas, "FPS:", 8f, baseline, 16f, FpsCounter.LABEL);
        text(canvas, frameRate, 68f, baseline, 16f, Color.WHITE);

        if (graph != null) {
            baseline += 8f;
            // The graph keeps an 8-unit margin from the view's right edge and is stretched to fit
            // this rectangle.
            graphTarget.set(8f * unit, baseline * unit, Math.min((8f + FpsCounter.POINTS) * unit,
                    getWidth() - 8f * unit), (baseline + GRAPH_HEIGHT) * unit);
            canvas.drawBitmap(graph, graphSource, graphTarget, pixels);
            // Labels the scale inside the bottom of the graph, for example "0–60 FPS".
            text(canvas, "0–" + graphScale + " FPS", 10f, baseline + GRAPH_HEIGHT - 2f, 9f,
                    Color.WHITE);
            baseline += GRAPH_HEIGHT;
        }

        if (HudField.RANGE.in(mask)) {
            baseline += LINE;
            text(canvas, "min / max", 8f, baseline, 12f, FpsCounter.LABEL);
            text(canvas, FpsCounter.milliseconds(min) + " / " + FpsCounter.milliseconds(max)
                    + " ms", 99f, baseline, 12f, Color.WHITE);
        }

        baseline += 4f;
        // The volatile field is read once, so the loop works on one consistent array even if the
        // sampler swaps it.
        for (String[] metric : lines) {
            baseline += LINE;
            text(canvas, metric[0], 8f, baseline, 12f, FpsCounter.LABEL);
            text(canvas, metric[1], 99f, baseline, 12f, Color.WHITE);
        }
        canvas.restoreToCount(transform);
    }

    /**
     * Does nothing while already running. It clears the anchor so the first tick only anchors
     * time, and creates a sampler thread only when system lines exist and no thread is alive.
     */
    public void start() {
        if (running) return;
        running = true;
        sampleFrames = -1L;
        frameRate = FpsCounter.frameRate(0, 0);
        handler.post(tick);
        if (system != null && sampler == null) {
            // System sampling may block, so it runs on its own thread.
            sampler = new HandlerThread("fps-counter");
            sampler.start();
            samplerHandler = new Handler(sampler.getLooper());
            samplerHandler.post(sampleSystem);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
        if (sampler != null) {
            // samplerHandler is cleared first, so a sample already in progress sees the change and
            // neither publishes nor reposts.
            Handler target = samplerHandler;
            samplerHandler = null;
            target.removeCallbacks(sampleSystem);
            sampler.quitSafely();
            sampler = null;
        }
    }

    private HandlerThread sampler;
    private volatile Handler samplerHandler;
    /**
     * Written whole by the sampler thread and read in onDraw on the main thread; volatile makes
     * each new array visible.
     */
    private volatile String[][] lines = new String[0][];

    private final Runnable sampleSystem = new Runnable() {
        @Override
        public void run() {
            Handler target = samplerHandler;
            // Drops runs that belong to an earlier sampler, such as a stale post after a restart.
            if (target == null || target.getLooper() != Looper.myLooper()) return;
            try {
                String[][] result = system.sample();
                if (target == samplerHandler) lines = result;
            } catch (RuntimeException exception) {
                Log.w("Launcher", "FPS counter system lines", exception);
            }
            if (target == samplerHandler) target.postDelayed(this, SYSTEM_MS);
        }
    };
}
