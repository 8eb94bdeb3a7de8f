/*
 * Turns byte and item counts into a localized status text with elapsed time, transfer rate and a
 * remaining-time estimate. describe reads the monotonic clock in milliseconds and hands it to
 * update, which keeps the rate state in the private fields and publishes elapsedSeconds,
 * bytesPerSecond, remainingSeconds and percent for describe to format. The first update fixes the
 * start time, so one instance should follow one job.
 */
package com.velsator.staticrecomp.launcher;

import java.util.Locale;

/** Progress details with localized units. */
final class WorkProgress {
    private long started = -1;
    private long changed, sampled, previous, previousTotal;
    private int samples;
    private double speed;
    long elapsedSeconds, bytesPerSecond;
    long remainingSeconds = -1;
    int percent = -1;

    /**
     * Below an hour the format is m:ss, from an hour on it is h:mm:ss: 125 gives 2:05, 3725 gives
     * 1:02:05, and negative input clamps to 0:00.
     */
    static String duration(long seconds) {
        seconds = Math.max(0, seconds);
        return seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Uses decimal steps of 1000 and keeps one decimal only below 10: 1,234,567 bytes divides
     * twice to 1.23 and prints as 1.2 MB, while 0 prints as 0 B.
     */
    private static String size(Locale locale, long bytes) {
        double value = Math.max(0, bytes);
        String unit = "B";
        String[] units = {"kB", "MB", "GB", "TB"};
        for (String candidate : units) {
            if (value < 1000) break;
            value /= 1000;
            unit = candidate;
        }
        return String.format(locale, value >= 10 || value == 0 ? "%.0f %s" : "%.1f %s", value, unit);
    }

    String describe(String language, boolean textures, long doneBytes, long totalBytes,
            long items, long totalItems) {
        update(System.nanoTime() / 1_000_000, doneBytes, totalBytes);
        // Only the first entry of a comma-separated list counts and underscores become hyphens, so
        // "de_DE, en" yields tag de-DE and language de; the tag's locale also sets the number
        // separators that size uses.
        String tag = language.split(",")[0].trim().replace('_', '-');
        String lang = tag.split("-")[0];
        String[] names = "ru".equals(lang) || "be".equals(lang)
                ? new String[] {"файлы", "текстуры", "прошло", "осталось"}
                : "uk".equals(lang) ? new String[] {"файли", "текстури", "минуло", "залишилося"}
                : "de".equals(lang) ? new String[] {"Dateien", "Texturen", "vergangen", "verbleibend"}
                : "pl".equals(lang) ? new String[] {"pliki", "tekstury", "upłynęło", "pozostało"}
                : "fr".equals(lang) ? new String[] {"fichiers", "textures", "écoulé", "restant"}
                : "es".equals(lang) ? new String[] {"archivos", "texturas", "transcurrido", "restante"}
                : "it".equals(lang) ? new String[] {"file", "texture", "trascorso", "rimanente"}
                : "pt".equals(lang) ? new String[] {"arquivos", "texturas", "decorrido", "restante"}
                : "ja".equals(lang) ? new String[] {"ファイル", "テクスチャ", "経過", "残り"}
                : "zh".equals(lang) ? new String[] {"文件", "纹理", "已用时间", "剩余时间"}
                : new String[] {"files", "textures", "elapsed", "remaining"};
        Locale locale = Locale.forLanguageTag(tag);
        // The result reads like "45% · 1.2 MB / 3.0 MB · files: 3 / 10", then on a second line
        // "elapsed: 0:07 · 150 kB/s · remaining: ~0:12"; each unknown part is left out.
        String first = (percent < 0 ? "" : percent + "% · ") + size(locale, doneBytes)
                + (totalBytes > 0 ? " / " + size(locale, totalBytes) : "");
        String second = totalItems > 0 || items > 0
                ? first + " · " + names[textures ? 1 : 0] + ": " + Math.max(0, items)
                        + (totalItems > 0 ? " / " + totalItems : "")
                : first;
        String third = second + "\n" + names[2] + ": " + duration(elapsedSeconds);
        if (bytesPerSecond > 0) third += " · " + size(locale, bytesPerSecond) + "/s";
        if (remainingSeconds >= 0) third += " · " + names[3] + ": ~" + duration(remainingSeconds);
        return third;
    }

    void update(long now, long done, long total) {
        done = Math.max(0, done);
        if (started < 0) started = now;
        elapsedSeconds = Math.max(0, now - started) / 1000;
        percent = total > 0 ? (int) Math.min(100, done * 100.0 / total) : -1;
        // Restarts the measurement on the first call, a backward clock step, a shrinking done
        // count or a changed total, since older samples then describe a different transfer.
        if (samples == 0 || now < sampled || done < previous || total != previousTotal) {
            speed = 0;
            samples = 1;
            sampled = changed = now;
            previous = done;
            previousTotal = total;
        } else if (now - sampled >= 500) {
            if (done > previous) {
                double instant = (done - previous) * 1000.0 / (now - sampled);
                speed = speed == 0 ? instant : speed * .75 + instant * .25;
                samples++;
                changed = now;
            }
            sampled = now;
            previous = done;
        }
        if (now - changed >= 3000) { // No progress for three seconds: drop the rate.
            speed = 0;
            samples = 1;
        }
        // An estimate needs five elapsed seconds and three blended rates after a restart, because
        // samples restarts at 1; 50,000,000 bytes left at 2,000,000 B/s gives 25 seconds.
        bytesPerSecond = (long) speed;
        // Show an estimate only after enough measured samples of recent work.
        remainingSeconds = total > done && elapsedSeconds >= 5 && samples >= 4 && speed > 0
                ? (long) Math.ceil((total - done) / speed) : -1;
    }
}
