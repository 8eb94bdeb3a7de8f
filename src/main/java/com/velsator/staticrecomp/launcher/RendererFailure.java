package com.velsator.staticrecomp.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

// A renderer failure marker kept per distribution beside its launch record, and the rules that
// decide whether it should be shown.
final class RendererFailure {
    static final String HEADER = "port-renderer-failure 1";

    static final String START = "start";

    static final String LOST = "lost";
    static final String ANSWERED = "rendererFailureAnswered";

    static final int MAX_REASON = 480;
    static final int DEFAULT_WINDOW_SECONDS = 30;
    // Sentinel for a distance from the last present that cannot be known.
    static final long UNKNOWN = Long.MIN_VALUE;

    // Tolerance when comparing the marker's times with the launch record's.
    private static final long SLACK_MS = 2000;

    final long pid, time;
    final String kind, renderer, reason;
    // Filled in by the reader from the launch record.
    boolean inRules, answered;
    // Milliseconds since the last present, or -1 when unknown.
    final long sincePresent;
    RendererFailure(long pid, String kind, String renderer, long time, long sincePresent, String reason) {
        this.pid = pid;
        // Any kind other than LOST becomes START; parse already rejects unknown kinds.
        this.kind = LOST.equals(kind) ? LOST : START;
        this.renderer = renderer != null ? renderer : "";
        this.time = time;
        // Every negative distance is stored as -1.
        this.sincePresent = sincePresent < 0 ? -1 : sincePresent;
        this.reason = reason != null ? reason : "";
    }

    static File file(File folder, String distribution) {
        return new File(folder, "renderer-failure-" + distribution + ".txt");
    }

    static void answered(Context context, Spec.Distribution distribution) {
        State.put(context, State.launch(distribution.id), ANSWERED, "1");
    }

    // The marker is accepted only if it belongs to the launch the launch record describes.
    static RendererFailure last(Context context, Spec spec, Spec.Distribution distribution) {
        Properties launch = State.read(context, State.launch(distribution.id));
        return last(State.folder(context), distribution.id, launch, Launch.build(context),
                Launch.reachedFrame(context, distribution, launch), spec.rendererFailureWindowMs);
    }

    static RendererFailure last(File folder, String distribution, Properties launch, String build,
                                boolean frameConnected, long window) {
        // A marker counts only for the same build and for a launch marked as started.
        if (!build.equals(launch.getProperty("build")) || !"1".equals(launch.getProperty("started"))) {
            return null;
        }
        File file = file(folder, distribution);
        long started = State.getLong(launch, "time", 0L);
        // A marker last modified well before the launch started belongs to an earlier run. With a
        // launch time of 10000, a marker modified at 8500 still counts, and one at 7999 does not.
        if (!file.isFile() || file.lastModified() + SLACK_MS < started) {
            return null;
        }
        RendererFailure failure = read(file);
        // A marker time of 0 carries no time, so only the file date is checked.
        if (failure == null || failure.time > 0 && failure.time + SLACK_MS < started) {
            return null;
        }
        long pid = State.getLong(launch, "pid", 0L);
        // A launch pid of 0 is unknown, and then any marker pid is accepted.
        if (pid > 0 && failure.pid != pid) {
            return null;
        }
        if (failure.renderer.isEmpty()) {
            failure = failure.withRenderer(launch.getProperty("renderer", ""));
        }
        failure.inRules = failure.inRules(failure.since(
                State.getLong(launch, "reachedTime", 0L), frameConnected), window);
        failure.answered = "1".equals(launch.getProperty(ANSWERED));
        return failure;
    }

    // Single-line, bounded projection: control characters become spaces.
    static String line(String text, int max) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // The limit counts characters before trimming, so the result may be shorter than max.
        for (int i = 0; i < text.length() && out.length() < max; i++) {
            char c = text.charAt(i);
            out.append(c < 0x20 || c == 0x7f ? ' ' : c);
        }
        return out.toString().trim();
    }

    // A record without the header line or with an unknown kind is rejected.
    static RendererFailure parse(String text) {
        if (text == null) {
            return null;
        }
        // A limit of -1 keeps trailing empty fields, so a final newline does not shift the lines.
        String[] lines = text.split("\n", -1);
        // A header with no line after it is rejected.
        if (lines.length < 2 || !HEADER.equals(lines[0].trim())) {
            return null;
        }
        Properties p = new Properties();
        for (int i = 1; i < lines.length; i++) {
            int separator = lines[i].indexOf('=');
            if (separator > 0) {
                p.setProperty(lines[i].substring(0, separator), lines[i].substring(separator + 1).replace("\r", ""));
            }
        }
        String kind = p.getProperty("kind", "");
        if (!START.equals(kind) && !LOST.equals(kind)) {
            return null;
        }
        return new RendererFailure(State.getLong(p, "pid", 0L), kind, p.getProperty("renderer", "").trim(),
                State.getLong(p, "time_ms", 0L), State.getLong(p, "since_present_ms", -1L),
                p.getProperty("reason", "").trim());
    }

    // The failure to show for a launch, or null once it was answered or falls outside the rules.
    static RendererFailure pending(Context context, Spec spec, Spec.Distribution distribution) {
        RendererFailure failure = last(context, spec, distribution);
        return failure == null || !failure.inRules || failure.answered ? null : failure;
    }

    // Reads are bounded in size because the file is parsed before it is trusted.
    static RendererFailure read(File file) {
        // The cap also keeps the length cast to int in range.
        if (!file.isFile() || file.length() > 4096) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int count;
            // read may return fewer bytes than asked for. The loop stops early if the file shrank,
            // and only the bytes read are decoded.
            while (offset < data.length && (count = in.read(data, offset, data.length - offset)) > 0) {
                offset += count;
            }
            return parse(new String(data, 0, offset, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    static String text(long pid, String kind, String renderer, long time, long sincePresent, String reason) {
        StringBuilder text = new StringBuilder(HEADER).append('\n')
                .append("pid=").append(pid).append('\n')
                .append("kind=").append(LOST.equals(kind) ? LOST : START).append('\n')
                .append("renderer=").append(line(renderer, 64)).append('\n')
                .append("time_ms=").append(time).append('\n')
                .append("since_present_ms=").append(sincePresent < 0 ? -1 : sincePresent).append('\n')
                .append("reason=").append(line(reason, MAX_REASON)).append('\n');
        return text.toString();
    }

    static void write(File file, long pid, String kind, String renderer, long time, long sincePresent, String reason) throws IOException {
        byte[] data = text(pid, kind, renderer, time, sincePresent, reason).getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            out.getFD().sync();
        }
    }

    // A lost renderer counts within the window after the last present; a failed start counts only
    // when no distance is known. An unknowable distance never counts.
    boolean inRules(long since, long window) {
        if (since == UNKNOWN) {
            return false;
        }
        // With a 30000 window, a lost renderer 12000 ms after the frame counts and one 45000 ms
        // after does not. A failed start counts only when no distance exists (-1).
        return LOST.equals(kind) ? since < 0 || since <= window : since < 0;
    }

    // Milliseconds from the reached frame to the failure, -1 when there is nothing to measure, and
    // UNKNOWN when a frame was reached but no times say when.
    long since(long reached, boolean frameConnected) {
        if (sincePresent >= 0) {
            return sincePresent;
        }
        if (reached > 0 && time > 0) {
            // A failure stamped before the reached frame has nothing to measure.
            return time >= reached ? time - reached : -1;
        }
        return frameConnected ? UNKNOWN : -1;
    }

    String summary() {
        return "renderer failure: " + (reason.isEmpty() ? kind : reason);
    }

    // A copy naming the given renderer; the file on disk is not changed.
    RendererFailure withRenderer(String renderer) {
        RendererFailure copy = new RendererFailure(pid, kind, renderer, time, sincePresent, reason);
        copy.inRules = inRules;
        copy.answered = answered;
        return copy;
    }
}
