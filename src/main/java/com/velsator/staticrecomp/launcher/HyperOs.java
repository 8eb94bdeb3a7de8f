package com.velsator.staticrecomp.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Vendor game-tool notice: vendor detection, the once-per-run latch, the "never" choice and the
 * cascade of intents that open the vendor's game tool.
 */
final class HyperOs {

    /**
     * Vendor codes: vendor() returns 0 to 5, and advice(), system(), tool() and way() switch on
     * them, so a new vendor needs a case in each.
     */
    static final int OPLUS = 3;

    /** ColorOS, OxygenOS and realme UI game tool. */
    static final String GAME_ASSISTANT = "com.oplus.games";
    /**
     * Action started at step index 2 of the OPLUS cascade, inside GAME_ASSISTANT.
     */
    static final String GAME_ASSISTANT_MAIN = "com.oplus.games.action.desktop.space.main";

    /** Xiaomi Game Turbo, hosted by the Security app. */
    static final String GAME_TURBO = "com.miui.gamebooster.action.ACCESS_MAINACTIVITY";
    static final String GAME_TURBO_MAIN = "com.miui.gamebooster.ui.GameBoosterMainActivity";
    static final String SECURITY = "com.miui.securitycenter";

    static final String GAMING_HUB = "com.samsung.android.game.gamehome";

    /** Choice key remembering that the user does not want the notice again. */
    static final String NEVER = "hyperos.notice.never";
    /**
     * Extra key sent only on step 0 of the Game Turbo cascade, with ADD_GAMES as its value.
     */
    static final String ENTRY = "track_gamebooster_enter_way";

    /** Vendor values. */
    static final int NONE = 0;
    static final int XIAOMI = 1;

    static final int SAMSUNG = 2;
    static final int VIVO = 4;
    static final int HONOR = 5;
    /**
     * open() tries steps 0 to STEPS - 1; way() maps each vendor onto these indices and returns
     * null for steps a vendor lacks.
     */
    static final int STEPS = 4;   // with the entry extra, without it, the main activity by name, the launcher
    /** Value passed under ENTRY on the first step. */
    static final String ADD_GAMES = "00009";
    /**
     * Anchored at the start and case-sensitive: "OS2.0.1" matches, "V14.0.2" and "os1.0" do not.
     * Whatever follows the prefix is ignored.
     */
    private static final Pattern VERSION = Pattern.compile("^OS\\d+\\.\\d+");
    /** Set once the notice was shown in this process. */
    private static boolean shown;

    private HyperOs() {}

    /**
     * Texts are ordered English, Russian, German, Polish to match the lang index of pick(). NONE
     * and unknown codes get "".
     */
    static String advice(int vendor, int lang) {
        switch (vendor) {
            case XIAOMI:
                return pick(lang,
                        "add it to Game Turbo (Security app → Game Turbo → add game) and restart the game.",
                        "добавьте её в Game Turbo (приложение «Безопасность» → Game Turbo → добавить игру) и перезапустите игру.",
                        "f\u00fcgen Sie es zu Game Turbo hinzu (App \u201eSicherheit\u201c \u2192 Game Turbo \u2192 Spiel hinzuf\u00fcgen) und starten Sie das Spiel neu.",
                        "dodaj j\u0105 do Game Turbo (aplikacja \u201eBezpiecze\u0144stwo\u201d \u2192 Game Turbo \u2192 dodaj gr\u0119) i uruchom gr\u0119 ponownie.");
            case SAMSUNG:
                return pick(lang,
                        "add it to Gaming Hub (Gaming Hub → ⋮ → add games), select the performance profile in Game Booster and restart the game.",
                        "добавьте её в Gaming Hub (Gaming Hub → ⋮ → добавить игры), выберите в Game Booster профиль производительности и перезапустите игру.",
                        "f\u00fcgen Sie es zu Gaming Hub hinzu (Gaming Hub \u2192 \u22ee \u2192 Spiele hinzuf\u00fcgen), w\u00e4hlen Sie in Game Booster das Leistungsprofil und starten Sie das Spiel neu.",
                        "dodaj j\u0105 do Gaming Hub (Gaming Hub \u2192 \u22ee \u2192 dodaj gry), wybierz w Game Booster profil wydajno\u015bci i uruchom gr\u0119 ponownie.");
            case OPLUS:
                return pick(lang,
                        "add it to Game Assistant (Game Assistant → Add games), turn on GT mode or Pro Gamer mode there and restart the game.",
                        "добавьте её в «Мастер игр» («Мастер игр» → «Добавить игры»), включите там «Режим GT» или «игровой режим Pro» и перезапустите игру.",
                        "f\u00fcgen Sie es zum Spielassistenten hinzu (Spielassistent \u2192 \u201eSpiele hinzuf\u00fcgen\u201c), schalten Sie dort den GT-Modus oder den Pro Gamer-Modus ein und starten Sie das Spiel neu.",
                        "dodaj j\u0105 do Asystenta gier (Asystent gier \u2192 \u201eDodaj gry\u201d), w\u0142\u0105cz tam Tryb GT lub Tryb Pro Gamer i uruchom gr\u0119 ponownie.");
            case VIVO:
                return pick(lang,
                        "add it to Ultra Game Mode (Settings → Ultra Game Mode → add game) and restart the game.",
                        "добавьте её в Ultra Game Mode (Настройки → Ultra Game Mode → добавить игру) и перезапустите игру.",
                        "f\u00fcgen Sie es zum Ultra Game Mode hinzu (Einstellungen \u2192 Ultra Game Mode \u2192 Spiel hinzuf\u00fcgen) und starten Sie das Spiel neu.",
                        "dodaj j\u0105 do Ultra Game Mode (Ustawienia \u2192 Ultra Game Mode \u2192 dodaj gr\u0119) i uruchom gr\u0119 ponownie.");
            case HONOR:
                return pick(lang,
                        "add it to Game Manager (Settings → Apps → Game Manager → Add games) and restart the game.",
                        "добавьте её в Game Manager (Настройки → Приложения → Game Manager → добавить игры) и перезапустите игру.",
                        "f\u00fcgen Sie es zum Game Manager hinzu (Einstellungen \u2192 Apps \u2192 Game Manager \u2192 Spiele hinzuf\u00fcgen) und starten Sie das Spiel neu.",
                        "dodaj j\u0105 do Game Manager (Ustawienia \u2192 Aplikacje \u2192 Game Manager \u2192 dodaj gry) i uruchom gr\u0119 ponownie.");
            default:
                return "";
        }
    }

    /** Xiaomi with a HyperOS incremental version ("OSx.y..."). */
    static boolean detected() {
        return detected(Build.MANUFACTURER, Build.VERSION.INCREMENTAL);
    }

    static boolean detected(String manufacturer, String incremental) {
        // A null incremental yields false rather than throwing. The manufacturer's case is
        // ignored; the version prefix's is not.
        return "Xiaomi".equalsIgnoreCase(manufacturer)
                && incremental != null && VERSION.matcher(incremental).find();
    }

    /** Whether this launch should show the notice. */
    static boolean due(Context context, Spec spec) {
        // Short-circuits left to right, so the stored choice is read only when the spec enables
        // the notice, it has not been shown in this process and the vendor is known.
        return spec.hyperosNotice && !shown && vendor() != NONE && !never(context);
    }

    /**
     * One Game Turbo step:
     *
     * 0 — the Game Turbo action with the entry extra.
     * 1 — the same without the extra.
     * 2 — the main activity by class name.
     * 3 — the Security app's launcher intent.
     */
    static Intent intent(Context context, int step) {
        // Any step other than 0 to 2 falls to the launcher intent. getLaunchIntentForPackage
        // returns null when the Security app has no launcher entry, and open() skips null.
        switch (step) {
            case 0:
                return new Intent(GAME_TURBO)
                        .setPackage(SECURITY)
                        .putExtra(ENTRY, ADD_GAMES)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            case 1:
                return new Intent(GAME_TURBO).setPackage(SECURITY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            case 2:
                return new Intent().setClassName(SECURITY, GAME_TURBO_MAIN)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            default:
                return context.getPackageManager().getLaunchIntentForPackage(SECURITY);
        }
    }

    /** Remembers the user's "don't show again"; false clears it. */
    static void never(Context context, boolean yes) {
        // Only "1" is stored; false passes null, which never(Context) reads back as the default
        // "0".
        State.put(context, "choices", NEVER, yes ? "1" : null);
    }

    static boolean never(Context context) {
        // Anything but "1", including a missing entry, lets the notice show again.
        return "1".equals(State.get(context, "choices", NEVER, "0"));
    }

    /**
     * Walk the cascade and start the first step the OS accepts. Steps the preflight refuses are
     * skipped and logged.
     */
    static boolean open(Activity game) {
        final int vendor = vendor();
        // Language 0 gives the English name, used only for logging. Vendors without a tool get
        // null here, and way() gives them no intent at any step, so the loop returns false.
        final String tool = tool(vendor, 0);
        for (int step = 0; step < STEPS; step++) {
            final Intent target = way(game, vendor, step);
            if (target == null) continue;
            final String refuses = refusal(game, target);
            if (refuses != null) {
                // Steps are logged 1-based: index 2 shows as "step 3".
                Log.w("Launcher", tool + ", step " + (step + 1) + " skipped: " + refuses);
                continue;
            }
            // The preflight passes intents it cannot resolve, so starting can still fail. Catching
            // both exceptions moves on to the next step instead of ending the walk.
            try {
                game.startActivity(target);
                return true;
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.w("Launcher", tool + ", step " + (step + 1) + ": " + e);
            }
        }
        return false;
    }

    /** The text for `lang`, or the first one when the index is out of range. */
    private static String pick(int lang, String... texts) {
        // Example: lang 2 gives the third text; lang 7 or -1 gives the first.
        return texts[lang < 0 || lang >= texts.length ? 0 : lang];
    }

    /** Static so the flag outlives the Activity. */
    static void shown() {
        shown = true;
    }

    /** The system name the notice uses. */
    static String system(int vendor, String manufacturer) {
        switch (vendor) {
            case XIAOMI: return "HyperOS";
            // The brand is compared ignoring case; an unlisted brand of the family gets the family
            // default.
            case OPLUS: return "realme".equalsIgnoreCase(manufacturer) ? "realme UI"
                    : "OnePlus".equalsIgnoreCase(manufacturer) ? "OxygenOS" : "ColorOS";
            case VIVO: return "iQOO".equalsIgnoreCase(manufacturer) ? "iQOO" : "vivo";
            case HONOR: return "MagicOS";
            case SAMSUNG: return "One UI";
            default: return "";
        }
    }

    /** The game tool's name, or null for vendors without one that can be opened. */
    static String tool(int vendor, int lang) {
        switch (vendor) {
            case XIAOMI: return "Game Turbo";
            case SAMSUNG: return "Gaming Hub";
            case OPLUS: return pick(lang, "Game Assistant", "Мастер игр", "Spielassistent", "Asystent gier");
            default: return null;
        }
    }

    static int vendor() {
        return vendor(Build.MANUFACTURER, Build.VERSION.INCREMENTAL);
    }

    static int vendor(String manufacturer, String incremental) {
        if (manufacturer == null) return NONE;
        final String m = manufacturer.toLowerCase(Locale.ROOT);
        // Lowercased with Locale.ROOT so the match does not depend on the device language. A
        // Xiaomi device without a HyperOS version gets NONE.
        if (m.equals("xiaomi")) return detected(manufacturer, incremental) ? XIAOMI : NONE;
        if (m.equals("samsung")) return SAMSUNG;
        if (m.equals("realme") || m.equals("oppo") || m.equals("oneplus")) return OPLUS;
        if (m.equals("vivo") || m.equals("iqoo")) return VIVO;
        if (m.equals("honor")) return HONOR;
        return NONE;
    }

    /** The intent for one step of one vendor's cascade, or null when the step does not apply. */
    static Intent way(Context context, int vendor, int step) {
        switch (vendor) {
            // Xiaomi uses all four steps. Samsung uses only the launcher at step 3. OPLUS uses the
            // main action at step 2 and the launcher at step 3.
            case XIAOMI: return intent(context, step);
            case SAMSUNG:
                return step == 3
                        ? context.getPackageManager().getLaunchIntentForPackage(GAMING_HUB)
                        : null;
            case OPLUS:
                if (step == 2) {
                    return new Intent(GAME_ASSISTANT_MAIN)
                            .setPackage(GAME_ASSISTANT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                return step == 3 ? context.getPackageManager().getLaunchIntentForPackage(GAME_ASSISTANT)
                        : null;
            default: return null;
        }
    }

    /**
     * Why the OS would refuse `intent`, or null when nothing speaks against it — checked without
     * starting it: the target must be exported and its permission held.
     */
    static String refusal(Context context, Intent intent) {
        final ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        final ActivityInfo activity = info == null ? null : info.activityInfo;
        // Returning null leaves the decision to startActivity, whose exceptions open() catches.
        if (activity == null) return null; // not resolvable here; starting it may still work
        // Starting another app's non-exported activity throws SecurityException; reporting it here
        // skips the step without trying it.
        if (!activity.exported) return activity.name + " is not exported";
        if (activity.permission != null
                && context.checkSelfPermission(activity.permission)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return activity.name + " requires " + activity.permission;
        }
        return null;
    }
}
