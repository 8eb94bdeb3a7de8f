package com.velsator.staticrecomp.launcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The FPS counter's numbers and labels, as pure functions without Android types.
 */
final class FpsCounter {
  /** Time between numeric readouts, in microseconds. */
  static final long UPDATE_US = 500_000L;

  static final int POINTS = 0x130;

  static final int VALUE = 0xFFFFFFFF;
  static final int LABEL = 0xFFFF8989;

  /** Frame time the graph's colour is measured against, in microseconds (about 60 FPS). */
  private static final float TARGET_US = 16666.6f;

  /** AThermalStatus names, indexed by status code. */
  private static final String[] THERMAL = {
    "none", "light", "moderate", "severe", "critical", "emergency", "shutdown"
  };

  /** Game mode names, indexed by mode. */
  private static final String[] GAME_MODE = {"", "standard", "performance", "battery", "custom"};

  private FpsCounter() {}

  /** Charge as a percentage of the scale, and the temperature given in tenths of a degree. */
  static String battery(int level, int scale, int temperature) {
    // Example: level 45 with scale 50 gives "90%", and temperature 372 gives "37.2 °C".
    // Integer.MIN_VALUE means no temperature; the result is empty when neither value is known.
    List<String> parts = new ArrayList<>();
    // A level below 0 or above the scale, or a scale of 0, is left out rather than shown.
    if (level >= 0 && scale > 0 && level <= scale) {
      parts.add(Math.round(level * 100f / scale) + "%");
    }
    if (temperature != Integer.MIN_VALUE) {
      parts.add(String.format(Locale.ROOT, "%.1f °C", temperature / 10.0));
    }
    return String.join(" · ", parts);
  }

  /** Per-logical-CPU scaling frequencies; empty string when no CPU reports one. */
  static String clocks(long[] kilohertz) {
    if (kilohertz.length == 0) return "";
    StringBuilder out = new StringBuilder();
    for (long khz : kilohertz) {
      if (out.length() > 0) out.append(" · ");
      // Kilohertz to gigahertz: 1800000 gives "1.80".
      out.append(String.format(Locale.ROOT, "%.2f", khz / 1e6));
    }
    return out.append(" GHz").toString();
  }

  /**
   * Colour for one frame time: green at the target, yellow at twice it, red from three times it
   * on; the channels are normalised together and stored as sRGB.
   */
  static int color(float us) {
    float ratio = us / TARGET_US;
    // At the target, ratio 1 gives r 0 and g 1, which is green. At ratio 2 both are 1, which is
    // yellow. From ratio 3 on, g is 0, which is red. Anything faster than the target stays green.
    float r = Math.min(Math.max(ratio - 1, 0), 1), g = Math.min(Math.max(3 - ratio, 0), 1);
    // norm is never 0, because r is 0 only at ratio ≤ 1 and g only at ratio ≥ 3. At ratio 2 each
    // channel is 180 linear, about 219 after srgb.
    float norm = (float) Math.sqrt(r * r + g * g);
    int red = srgb((int) (r / norm * 255));
    // Red goes in bits 16-23 and green in bits 8-15; blue stays 0.
    return 0xFF000000 | srgb((int) (g / norm * 255)) << 8 | red << 16;
  }

  /** Logical CPUs in a /sys cpulist string ("0-3,6"); 0 when it does not describe any. */
  static int cpuRangeCount(String list) {
    int cpus = 0;
    // Example: "0-3,6" counts 4 + 1 = 5. An empty string, a non-number or a part with two dashes
    // gives 0.
    for (String range : list.split(",")) {
      String[] bounds = range.trim().split("-");
      try {
        if (bounds.length == 1) {
          cpus += Integer.parseInt(bounds[0]) >= 0 ? 1 : 0;
        } else if (bounds.length == 2) {
          cpus += Integer.parseInt(bounds[1]) - Integer.parseInt(bounds[0]) + 1;
        } else {
          return 0;
        }
      } catch (NumberFormatException badList) {
        return 0;
      }
    }
    return cpus;
  }

  /** Bar height for a frame time's rate as a fraction of the panel, capped at 1. */
  static float fpsHeight(int frameUs, int fullScaleFps) {
    // The frame rate (1,000,000 / frameUs) divided by fullScaleFps, so a shorter frame time gives
    // a taller bar. A frame time of 0 or less gives no bar.
    return frameUs > 0 ? Math.min(1, 1_000_000f / frameUs / fullScaleFps) : 0;
  }

  /** Frames over a span in microseconds, as fps with one decimal. */
  static String frameRate(long count, long dtUs) {
    // Example: 30 frames over 500000 µs gives 600 tenths, shown as "60.0".
    long tenths = dtUs > 0 && count > 0 ? count * 10_000_000 / dtUs : 0;
    return tenths / 10 + "." + tenths % 10;
  }

  /** Overlay scale: 0.76 of the given factor, in quarter steps, clamped to [1, 4]. */
  static float hudScale(float density) {
    float factor = 0.76f;
    // Example: 2.2 gives 2.2 × 0.76 × 4 = 6.688, which rounds to 7, so the scale is 1.75.
    return Math.max(1, Math.min(4, Math.round(density * factor * 4) / 4f));
  }

  /**
   * The game's total core load, then up to three of the busiest entries.
   *
   * @param threads name and percentage pairs
   */
  static String load(double total, List<String[]> threads) {
    List<String[]> hot = new ArrayList<>(threads);
    // Busiest first. A percentage that does not parse throws NumberFormatException to the caller.
    hot.sort(
        (a, b) -> Double.compare(Double.parseDouble(b[1]), Double.parseDouble(a[1])));
    StringBuilder out = new StringBuilder(String.format(Locale.ROOT, "game %.1f cores", total));
    for (int i = 0; i < Math.min(3, hot.size()); i++) {
      long pct = Math.round(Double.parseDouble(hot.get(i)[1]));
      // The list is sorted in descending order, so once one entry rounds below 1%, the rest do
      // too.
      if (pct < 1) break;
      out.append(i == 0 ? " · " : ", ").append(hot.get(i)[0]).append(' ').append(pct).append('%');
    }
    return out.toString();
  }

  /** /proc/meminfo as name -> bytes. */
  static Map<String, Long> meminfo(String text) {
    Map<String, Long> values = new HashMap<>();
    for (String line : text.split("\n")) {
      // "MemTotal:   8000000 kB" splits into name, number and unit; the number is taken as kB.
      String[] parts = line.trim().split("[:\\s]+");
      if (parts.length >= 2) {
        try {
          // Lines whose second field is not a number are skipped.
          values.put(parts[0], Long.parseLong(parts[1]) * 1024);
        } catch (NumberFormatException ignored) {
        }
      }
    }
    return values;
  }

  /**
   * The game's memory against free and total RAM, all GB.
   *
   * @param residentBytes the game's memory
   * @param freeBytes free memory
   * @param totalBytes total memory
   */
  static String memory(long residentBytes, long freeBytes, long totalBytes) {
    // 1073741824 is 2^30, so GB here means binary gigabytes.
    return String.format(
        Locale.ROOT,
        "game %.2f GB · free %.2f / %.2f GB",
        residentBytes / 1073741824.0,
        freeBytes / 1073741824.0,
        totalBytes / 1073741824.0);
  }

  /** A stat in tenths of a millisecond as "x.y". */
  static String milliseconds(long tenths) {
    // Example: 125 gives "12.5".
    return tenths / 10 + "." + tenths % 10;
  }

  /** Instantaneous battery power from a signed current and the pack voltage; "" when unknown. */
  static String power(long microamps, int millivolts) {
    // Long.MIN_VALUE stands for an unknown current.
    if (microamps == Long.MIN_VALUE || millivolts <= 0) return "";
    // µA × mV is 1e-9 W: 500000 µA at 4000 mV gives 2.0 W. The sign only picks the label.
    double watts = Math.abs((double) microamps) * millivolts / 1e9;
    String label = microamps < 0 ? "battery draw" : microamps > 0 ? "charging" : "battery idle";
    return String.format(Locale.ROOT, "%.1f W · %s", watts, label);
  }

  /**
   * Resolution, refresh rate and the frame limit (omitted when there is no positive, finite
   * limit).
   */
  static String screen(int width, int height, float refreshRate, double limit) {
    StringBuilder out = new StringBuilder(width + "x" + height);
    if (refreshRate > 0) out.append(" · ").append(Math.round(refreshRate)).append(" Hz");
    if (Double.isFinite(limit) && limit > 0) {
      // Trailing zeros, and a then bare decimal point, are dropped.
      String fps = String.format(Locale.ROOT, "%.2f", limit).replaceFirst("\\.?0+$", "");
      // Example: 60.00 becomes "60" and 59.50 becomes "59.5".
      out.append(" · limit ").append(fps).append(" FPS");
    }
    return out.toString();
  }

  static String shorten(String process, int max) {
    // Cuts to max characters including the ellipsis. With max 8, a 10-character name becomes 7
    // characters plus "…"; max 0 or 1 leaves only "…".
    return process.length() > max ? process.substring(0, Math.max(0, max - 1)) + "…" : process;
  }

  /** Linear-light to sRGB. */
  static int srgb(int v) {
    double c = v / 255.0;
    // The sRGB transfer curve: linear below 0.0031308, otherwise the 1/2.4 power.
    c = c <= 0.0031308 ? c * 12.92 : 1.055 * Math.pow(c, 0.4166666666666667) - 0.055;
    return (int) Math.round(255 * Math.min(Math.max(c, 0), 1));
  }

  /** The process name from a /proc/[pid]/stat line ("pid (comm) ..."). */
  static String statName(String stat) {
    // Uses lastIndexOf because the name inside the parentheses may itself contain ")".
    int open = stat.indexOf('('), close = stat.lastIndexOf(')');
    return open < 0 || close <= open ? "?" : stat.substring(open + 1, close);
  }

  /** utime + stime from a /proc/[pid]/stat line, in clock ticks; -1 when unparsable. */
  static long statTicks(String stat) {
    int close = stat.lastIndexOf(')');
    if (close < 0) return -1;
    String[] fields = stat.substring(close + 1).trim().split("\\s+");
    // After the ")" the fields start at 3 (state): utime/stime are 14/15 of the line (1-based),
    // so 11/12 here.
    if (fields.length < 13) return -1;
    try {
      return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /** The value divided by 100, truncated. */
  static long tenths(int micros) {
    // Example: 1234 gives 12; negative values truncate toward zero.
    return (long) (micros / 100f);
  }

  static String thermal(int status, float headroom, int gameMode) {
    // An out-of-range status reads "unknown". Headroom 0.85 shows "85%", while NaN or negative
    // headroom is left out, as is a mode of 0 or one out of range.
    StringBuilder out =
        new StringBuilder(status >= 0 && status < THERMAL.length ? THERMAL[status] : "unknown");
    if (!Float.isNaN(headroom) && headroom >= 0) {
      out.append(String.format(Locale.ROOT, " · %d%% of the limit", Math.round(headroom * 100)));
    }
    if (gameMode > 0 && gameMode < GAME_MODE.length) out.append(" · mode ").append(GAME_MODE[gameMode]);
    return out.toString();
  }
}
