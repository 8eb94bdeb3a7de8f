package com.velsator.staticrecomp.launcher;

import android.content.Context;
import android.content.Intent;

/**
 * Velsator's launch hooks: migrates the old native-Vulkan setting and routes
 * launches through the crash/renderer watchdog activity.
 */
public final class VelsatorHooks implements PortHooks {
    static final String ASKED_NATIVE = "asked.nativeVulkan";

    public static final String NATIVE_PANVK_RENDERER = "vulkan-panvk";

    public static final String NATIVE_RENDERER = "vulkan";

    public static final String NATIVE_TURNIP_RENDERER = "vulkan-turnip";

    public static boolean panvkRenderer(String name) {
        return NATIVE_PANVK_RENDERER.equals(name);
    }

    /** Whether a renderer failure is waiting to be offered for the given distribution (or the first one). */
    public static boolean rendererFailureOffered(Context context, String distributionId) {
        Spec spec = Spec.get(context);
        // A null or unknown id falls back to the first distribution, so the spec must list at
        // least one.
        Spec.Distribution distribution = distributionId != null ? spec.distribution(distributionId) : null;
        return RendererFailure.pending(context, spec,
                distribution == null ? spec.distributions.get(0) : distribution) != null;
    }

    /** Summary of the last renderer failure for the given distribution (or the first one), or null. */
    public static String rendererFailureReason(Context context, String distributionId) {
        Spec spec = Spec.get(context);
        Spec.Distribution distribution = distributionId != null ? spec.distribution(distributionId) : null;
        RendererFailure failure = RendererFailure.last(context, spec,
                distribution == null ? spec.distributions.get(0) : distribution);
        return failure != null ? failure.summary() : null;
    }

    /** Every renderer runs under the renderer-init watchdog. */
    public static boolean watchedRenderer(String name) { return true; }

    @Override
    public void migrate(Context appContext) {
        // Map the old native-Vulkan checkbox to the shared renderer selection
        // exactly once, then retire the key.
        if (State.get(appContext, "choices", "option.native_vulkan", null) == null) return;
        // The old key is removed whatever its value; only "1" selects native Vulkan and records
        // that the question was already asked.
        State.update(appContext, "choices", choices -> {
            if ("1".equals(choices.remove("option.native_vulkan"))) {
                choices.setProperty("renderer.velsator", NATIVE_RENDERER);
                choices.setProperty(ASKED_NATIVE, "1");
            }
        });
    }

    @Override
    public void prepare(Context appContext, String distributionId, Intent launch) {
        // The crash option wraps every launch. Watched renderers are wrapped
        // regardless of the crash option; "crash.rendererOnly" then marks
        // that forced wrap.
        String crash = State.get(appContext, "choices", "option.crash_monitor", "1");
        // A missing option counts as on, and so does "true" in any case.
        boolean crashMonitor = "1".equals(crash) || "true".equalsIgnoreCase(crash);
        if (!crashMonitor && !watchedRenderer(launch.getStringExtra("renderer"))) {
            return;
        }
        // Read the original target before setClassName replaces the component; with no component
        // set, MainActivity is the target.
        String target = launch.getComponent() != null
                ? launch.getComponent().getClassName()
                : "com.velsator.staticrecomp.MainActivity";
        launch.setClassName(appContext.getPackageName(),
                "com.velsator.staticrecomp.GameWatchActivity");
        launch.putExtra("crash.game", target);
        launch.putExtra("crash.language", Texts.language(appContext));
        // True only when the crash option is off and the wrap comes from the renderer watchdog
        // alone.
        launch.putExtra("crash.rendererOnly", !crashMonitor);
    }
}
