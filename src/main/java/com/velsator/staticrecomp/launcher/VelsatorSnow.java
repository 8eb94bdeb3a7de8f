/*
 * Draws 150 drifting snowflakes onto a canvas as one path per frame. Each call advances flake
 * positions by the real time since the previous moving frame, plus a shared wind gust, and
 * respawns flakes that leave through the sides or bottom. All state is reset whenever the surface
 * size or density changes.
 */
package com.velsator.staticrecomp.launcher;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;

import java.util.concurrent.ThreadLocalRandom;

final class VelsatorSnow {
    private static final int COUNT = 150;
    private final float[] x = new float[COUNT];
    private final float[] y = new float[COUNT];
    private final float[] vx = new float[COUNT];
    private final float[] vy = new float[COUNT];
    private final float[] size = new float[COUNT];
    private final Path flakes = new Path();
    private int width;
    private int height;
    private float density;
    private long lastFrame = -1L;

    void draw(Canvas canvas, Paint paint, int width, int height,
            float density, boolean moving, int color) {
        // A size or density change scatters every flake across the new area and drops the timing,
        // so the first frame after that does not move.
        if (this.width != width || this.height != height || this.density != density) {
            this.width = width;
            this.height = height;
            this.density = density;
            for (int i = 0; i < COUNT; i++) reset(i, true, 0.0f);
            lastFrame = -1L;
        }
        long now = SystemClock.uptimeMillis();
        long elapsed = lastFrame < 0 ? 0 : now - lastFrame;
        // Motion uses the real frame gap only when it is between 1 and 100 ms. Longer pauses, the
        // first frame, and frames drawn with moving false all get dt 0, so flakes freeze rather
        // than jump.
        float dt = moving && elapsed > 0 && elapsed <= 100 ? elapsed / 1000.0f : 0.0f;
        float wind = gust(dt > 0.0f ? (lastFrame + now) / 2000.0 : now / 1000.0);
        // Clearing lastFrame while not moving makes the next moving frame start from dt 0.
        lastFrame = moving ? now : -1L;
        // Velocities are in units per second scaled by density: vx 2, no wind, dt 0.016 and
        // density 2 move a flake about 0.96 px.
        float scale = dt * density * 15.0f;
        paint.setColor(color);
        paint.setAlpha(77);
        flakes.rewind();
        for (int i = 0; i < COUNT; i++) {
            x[i] += (vx[i] + wind) * scale;
            y[i] += vy[i] * scale;
            float radius = size[i] * density;
            // The top edge is not checked because vy is always positive, so flakes only move
            // downward.
            if (x[i] < -radius || x[i] > width + radius || y[i] > height + radius) {
                reset(i, false, wind);
            }
            flakes.addCircle(x[i], y[i], size[i] * density, Path.Direction.CW);
        }
        canvas.drawPath(flakes, paint);
    }

    /**
     * With 0 seconds every term is 0. The extra term adds up to 4 only while the slow sine is
     * above 0.5, which produces a strong gust roughly every 12.6 seconds.
     */
    static float gust(double seconds) {
        double slow = Math.sin(seconds * 0.5);
        return (float) (Math.sin(seconds * 2.0) * 0.75 + slow * 0.5
                + Math.sin(seconds * 3.5) * 0.25 + Math.max(0.0, slow - 0.5) * 8.0);
    }

    private void reset(int index, boolean anywhere, float wind) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        vx[index] = random.nextFloat() * 2.0f + 1.0f;
        vy[index] = random.nextFloat() * 2.5f + 1.5f;
        size[index] = random.nextFloat() * 1.5f + 0.5f;
        x[index] = random.nextFloat() * width;
        y[index] = random.nextFloat() * height;
        if (anywhere) return;
        float lateral = vx[index] + wind;
        float top = width * vy[index];
        float sides = height * Math.abs(lateral);
        // The entry edge is chosen in proportion to how much flow crosses it. With width 1000, vy
        // 2, height 2000 and lateral 1, the top and side weights are both 2000, giving even odds.
        // A side entry comes from the upwind edge and keeps its random height.
        if (random.nextFloat() * (top + sides) < top) {
            y[index] = -size[index] * density;
        } else {
            x[index] = lateral >= 0.0f ? -size[index] * density : width + size[index] * density;
        }
    }
}
