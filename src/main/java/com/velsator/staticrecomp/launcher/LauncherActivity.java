package com.velsator.staticrecomp.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher page: the editions and Play, then one card per section. Background work shows as a
 * progress card inside the card of its section.
 */
public final class LauncherActivity extends Activity {
    /** True while the page is on screen; Work announces a finished job only while it is false. */
    static boolean visible;

    /** Request codes of the pickers and the permission prompts. */
    static final int PICK_FOLDER = 1, PICK_ZIP = 2, PICK_GOG = 3, PICK_DRIVER = 4, PICK_PANVK = 5,
            PERMISSIONS = 6;

    private Spec spec;
    private Ui ui;
    private PortHooks hooks;
    private LinearLayout page;
    private Spec.Distribution selected;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The Texts ids of the sections the player folded. */
    private final Set<Integer> folded = new HashSet<>();
    /** The running job that the progress card follows, and what runs when it succeeds. */
    private Work.Job followed;
    private Runnable after;
    /** The finished job whose result the player dismissed. */
    private Work.Job dismissed;
    private TextView jobFile, jobLines;
    private ProgressBar jobBar;
    private final Runnable tick = this::tick;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        spec = Spec.get(this);
        ui = new Ui(this);
        hooks = PortHooks.of(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(ui.backdrop());
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(24));
        scroll.addView(page);
        setContentView(scroll);
        ui.edgeToEdge(scroll);
        Intent intent = getIntent();
        selected = spec.distribution(intent.getStringExtra(Launch.EXTRA_DISTRIBUTION));
        if (selected == null) selected = spec.distribution(State.get(this, State.CHOICES, "last", ""));
        if (selected == null) selected = spec.distributions.get(0);
        if (Launch.migrationPending() && !anyRunning()) Launch.migrate(this, hooks);
        build();
        gameFilesStart();
        rendererStart();
        // app.autoLaunch starts a ready edition at once, except on a deliberate return from the game.
        if (intent.getBooleanExtra(Launch.EXTRA_PLAY, false) || spec.autoLaunch
                && !intent.getBooleanExtra("launcher.show", false) && Launch.ready(this).contains(selected.id))
            play(selected);
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        build();
        tick();
        noticesStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
    }

    /** The Work notification reopens the page to show the current job. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        build();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (hooks.optionResult(this, request, result, data)) build();
        else if (!gameFilesResult(request, result, data)) rendererResult(request, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        build();
    }

    private boolean anyRunning() {
        for (Spec.Distribution d : spec.distributions) if (Launch.running(this, d)) return true;
        return false;
    }

    /** Lays the whole page out anew from the current state. */
    void build() {
        page.removeAllViews();
        followed = null;
        header();
        playCard();
        gameFiles();
        renderer();
        options();
        textures();
        storage();
        language();
        updates();
        about();
        packs();
    }

    /**
     * A card with a fold heading and, for the section's job, its progress card. Returns the card
     * while it is open, else null.
     */
    private LinearLayout section(int title, String state, int stateColour) {
        LinearLayout card = ui.card(page);
        boolean open = !folded.contains(title);
        card.addView(ui.foldHeading(Texts.t(this, title), state, stateColour, open, now -> {
            if (now) folded.remove(title);
            else folded.add(title);
            build();
        }));
        jobCard(card, title);
        return open ? card : null;
    }

    private void header() {
        TextView title = ui.label(Texts.of(this, spec.title), 26, ui.text);
        title.setTypeface(ui.titleFont);
        page.addView(title);
        if (spec.subtitle != null) page.addView(ui.label(Texts.of(this, spec.subtitle), 14, ui.muted));
        LinearLayout strip = new LinearLayout(this);
        hooks.addLauncherActions(this, strip);
        if (strip.getChildCount() > 0) page.addView(strip);
    }

    // ---- Play ----

    private void playCard() {
        boolean ready = Launch.present(this, selected) && Install.ready(this, spec, selected);
        LinearLayout card = section(Texts.PLAY, ready ? Texts.t(this, Texts.READY) : null, ui.good);
        if (card == null) return;
        for (Spec.Distribution d : spec.distributions) {
            String title = Texts.of(this, d.title) + (d.version.isEmpty() ? "" : "  " + d.version);
            card.addView(ui.choice(title, status(d), d == selected, true, () -> {
                selected = d;
                build();
            }));
        }
        TextView play;
        if (Launch.running(this, selected)) {
            play = ui.button(Texts.t(this, Texts.RETURN), Ui.PRIMARY, selected.theme,
                    () -> Launch.resume(this, selected));
            ui.attention(play, true);
        } else {
            play = ui.button(Texts.t(this, Texts.PLAY), Ui.PRIMARY, selected.theme, () -> play(selected));
            ui.attention(play, false);
            Ui.enable(play, ready && !Work.blocksPlay());
            if (!ready && Launch.present(this, selected))
                card.addView(ui.label(Texts.t(this, Texts.CHOOSE_GAME_FILES), 13, ui.muted));
        }
        card.addView(ui.buttons(play));
        rendererNotes(card);
        lastFailure(card);
    }

    /** Ready, the files that are missing, not found yet, or not in this build. */
    private String status(Spec.Distribution d) {
        if (!Launch.present(this, d)) return Texts.t(this, Texts.NOT_IN_BUILD);
        if (Install.ready(this, spec, d)) return Texts.t(this, Texts.READY);
        List<String> missing = new ArrayList<>();
        boolean found = false;
        for (Spec.Part part : d.parts) {
            File folder = Install.folder(this, spec, d, part);
            found |= folder != null && folder.isDirectory();
            missing.addAll(Install.missing(part, folder));
        }
        return found ? Texts.fmt(this, Texts.MISSING, String.join(", ", missing))
                : Texts.t(this, Texts.NOT_FOUND_YET);
    }

    /** Starts the edition with the renderer the player chose, or the best one available. */
    void play(Spec.Distribution d) {
        String chosen = Renderers.chosen(this, spec, d, hooks);
        List<Renderers.Status> statuses = Renderers.evaluate(this, spec, d, Gpu.get(this), false);
        String renderer = Renderers.effective(spec.defaultMode, statuses, chosen,
                Renderers.explicitChoice(this, spec, d, hooks) != null);
        try {
            Launch.start(this, d, renderer, hooks);
        } catch (ActivityNotFoundException notInBuild) {
            ui.show(ui.dialog().setMessage(Texts.t(this, Texts.NOT_IN_BUILD))
                    .setPositiveButton(Texts.t(this, Texts.OK), null));
        }
    }

    // ---- Background work ----

    /**
     * Starts a job, after asking once for the notification permission on API 33 and up; after
     * runs on this page when the job succeeds. False when another job is running.
     */
    boolean startJob(Work.Job job, Runnable after) {
        if (Work.busy()) return false;
        String asked = "asked.notifications";
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && State.get(this, State.CHOICES, asked, null) == null) {
            State.put(this, State.CHOICES, asked, "1");
            ui.show(ui.dialog().setTitle(Texts.t(this, Texts.NOTIFY_TITLE))
                    .setMessage(Texts.t(this, Texts.PERM_NOTIFY))
                    .setPositiveButton(Texts.t(this, Texts.OK), (dialog, which) -> requestPermissions(
                            new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS))
                    .setOnDismissListener(dialog -> startJob(job, after)));
            return true;
        }
        if (!Work.start(this, job)) return false;
        this.after = after;
        build();
        tick();
        return true;
    }

    /** The progress card of the section's job: title, file, progress, Stop, then the result. */
    private void jobCard(LinearLayout card, int section) {
        Work.Job job = Work.current;
        if (job == null || job.section != section || job == dismissed) return;
        card.addView(ui.label(job.title, 15, ui.text));
        if (!job.finished) {
            followed = job;
            jobFile = ui.label("", 12, ui.muted);
            jobBar = ui.progress();
            jobLines = ui.label("", 12, ui.muted);
            card.addView(jobFile);
            card.addView(jobBar);
            card.addView(jobLines);
            card.addView(ui.buttons(ui.button(Texts.t(this, Texts.STOP), Ui.SECONDARY, () ->
                    ui.show(ui.dialog().setMessage(Texts.t(this, Texts.STOP_ASK))
                            .setPositiveButton(Texts.t(this, Texts.STOP), (d, w) -> job.cancel())
                            .setNegativeButton(Texts.t(this, Texts.CONTINUE), null)))));
            progress(job);
            return;
        }
        boolean ok = job.failure == null;
        card.addView(ui.label(ok ? Texts.t(this, Texts.DONE) : Texts.failure(this, job.failure), 14,
                ok ? ui.good : ui.error));
        card.addView(ui.buttons(ui.button(Texts.t(this, Texts.OK), Ui.QUIET, () -> {
            dismissed = job;
            build();
        })));
    }

    private void progress(Work.Job job) {
        jobFile.setText(job.file);
        jobBar.setIndeterminate(job.total <= 0);
        jobBar.setProgress(job.permille());
        jobLines.setText(job.progressText(this));
    }

    /** Follows the running job while the page is on screen, and shows its result when it ends. */
    private void tick() {
        handler.removeCallbacks(tick);
        // A job that ended before its card was built still gets its after.
        Work.Job job = followed == null && after != null && Work.current.finished ? Work.current : followed;
        if (job == null) return;
        if (job.finished) {
            Runnable then = after;
            after = null;
            build();
            if (then != null && job.failure == null) then.run();
            return;
        }
        progress(job);
        handler.postDelayed(tick, 500);
    }

    // ---- Game files ----

    /** Duties at start: an interrupted import. */
    private void gameFilesStart() {
    }

    private void gameFiles() {
    }

    private boolean gameFilesResult(int request, int result, Intent data) {
        return false;
    }

    // ---- Renderer ----

    /** The driver being imported from a file, or null. */
    private VulkanDriver copying;
    /** The Turnip download browser: null while closed, "" for the repository list, else the
     *  repository whose releases (null while loading) show one at a time. */
    private String turnipRepository, turnipError;
    private List<JSONObject> turnipReleases;
    private int turnipRelease;
    private final Runnable probePoll = this::probePoll;

    /** Duties at start: the GPU probe and a renderer failure to offer. */
    private void rendererStart() {
        probeStart();
        RendererFailure failure = RendererFailure.pending(this, spec, selected);
        if (failure != null) rendererFailure(failure);
    }

    /** The renderer notes of the Play card. */
    private void rendererNotes(LinearLayout card) {
        Map<String, String> report = Probe.report(this);
        String chosen = Renderers.chosen(this, spec, selected, hooks);
        boolean explicit = Renderers.explicitChoice(this, spec, selected, hooks) != null;
        List<Renderers.Status> statuses = Renderers.evaluate(this, spec, selected, Gpu.get(this), false);
        String effective = Renderers.effective(spec.defaultMode, statuses, chosen, explicit);
        Renderers.Status wanted = Renderers.status(statuses, chosen);
        Renderers.Status used = Renderers.status(statuses, effective);
        List<String> notes = new ArrayList<>();
        if (!effective.equals(chosen) && wanted != null)
            notes.add(Texts.fmt(this, explicit ? Texts.R_SWITCHED : Texts.N_FALLBACK, title(chosen, report),
                    wanted.reason != null ? wanted.reason : Texts.t(this, Texts.UNAVAILABLE), title(effective, report)));
        Renderers.Status checked = null;
        for (Renderers.Status status : statuses)
            if (checked == null && status != used && status.available && status.verified) checked = status;
        if (used != null && used.available && !used.verified && checked != null)
            notes.add(Texts.fmt(this, Texts.N_UNCHECKED, title(effective, report), title(checked.mode.id, report)));
        String failed = Launch.running(this, selected) ? null : Renderers.failed(this, selected);
        if (failed != null) {
            String exit = Launch.lastExit(this, selected);
            String last = exit == null ? "" : Texts.fmt(this, Texts.LAST_EXIT, exit);
            Renderers.Status next = failed.isEmpty() ? null : Renderers.next(statuses, failed);
            notes.add(next == null ? Texts.fmt(this, Texts.N_FAILED_DEFAULT, last)
                    : Texts.fmt(this, Texts.N_FAILED, title(failed, report), last, title(next.mode.id, report)));
        }
        for (String note : notes) card.addView(ui.label(note, 13, Ui.WARNING));
    }

    private void renderer() {
        Map<String, String> report = Probe.report(this);
        String chosen = Renderers.chosen(this, spec, selected, hooks);
        Spec.Mode chosenMode = spec.mode(chosen);
        LinearLayout card = section(Texts.RENDERER, title(chosen, report), ui.muted);
        if (card == null) return;
        Gpu gpu = Gpu.get(this);
        card.addView(ui.label(Texts.t(this, Texts.SELECTED_RENDERER), 13, ui.muted));
        for (Renderers.Status status : Renderers.evaluate(this, spec, selected, gpu, false)) {
            Spec.Mode mode = status.mode;
            String seat = mode.driverKey();
            String device = gpu.renderer, driver = gpu.glesDriver, api = null;
            if (mode.vulkanKind()) {
                device = report == null ? device
                        : report.getOrDefault(seat + ".device", report.getOrDefault("stock.device", device));
                driver = report == null ? "" : report.getOrDefault(seat + ".driver", "");
                api = report == null ? null : report.get(seat + ".api");
            }
            if (api == null) api = gpu.vulkan == 0 ? "?" : Gpu.version(gpu.vulkan);
            List<String> lines = new ArrayList<>();
            lines.add(Texts.t(this, status.available ? Texts.AVAILABLE : Texts.UNAVAILABLE)
                    + (status.reason == null ? "" : " · " + status.reason));
            String warning = hooks.rendererWarning(this, mode.id, device, driver);
            if (warning != null) lines.add(warning);
            if (mode.description != null) lines.add(Texts.of(this, mode.description));
            String graphics = mode.vulkanKind() ? "Vulkan" + (mode.vulkan == 0 ? "" : " " + Gpu.version(mode.vulkan))
                    : "OpenGL ES" + (mode.gles == 0 ? "" : " " + Renderers.glVersion(mode.gles));
            lines.add(Texts.fmt(this, Texts.MODE_MIN, Math.max(mode.minSdk, getApplicationInfo().minSdkVersion),
                    graphics));
            lines.add(Texts.fmt(this, Texts.GPU, device.isEmpty() ? "?" : device, api));
            if (spec.textureSection) {
                if (!selected.readsCache(mode)) lines.add(Texts.t(this, Texts.TEX_MODE_ORIGINAL));
                lines.add(RendererInfo.textures(this, Launch.textureCaps(this, mode, gpu), spec.formats(selected),
                        selected.textureFormats != null ? selected.textureFormats : mode.originalFormats));
            }
            View row = ui.choice(title(mode.id, report), String.join("\n", lines), mode.id.equals(chosen),
                    status.available, !status.available ? null : () -> {
                        Renderers.choose(this, selected, hooks, mode.id);
                        build();
                    });
            // An unverified mode may be chosen, but it is marked.
            if (status.available && !status.verified)
                ((TextView) ((LinearLayout) row).getChildAt(0)).setTextColor(Ui.WARNING);
            card.addView(row);
        }
        if (Probe.carried(this) && !Probe.running(this))
            card.addView(ui.buttons(ui.button(Texts.t(this, Texts.RETRY_CHECK), Ui.QUIET, () -> {
                new File(State.folder(this), Probe.REPORT).delete();
                driverChanged();
            })));
        for (VelsatorDevice.Workaround w : VelsatorDevice.workarounds(this, chosenMode, report)) {
            if (w.toggle) {
                card.addView(ui.toggle(w.title, w.hint, w.on,
                        on -> State.put(this, State.CHOICES, "option." + w.key, on ? "1" : "0")));
            } else {
                card.addView(ui.label(w.title, 15, ui.text));
                card.addView(ui.label(w.hint, 12, ui.muted));
            }
        }
        if (Probe.turnipMode(spec) != null) driver(card, VulkanDriver.TURNIP);
        if (Probe.panvkMode(spec) != null) driver(card, VulkanDriver.PANVK);
        if (!VulkanDriver.TURNIP.unused(this).isEmpty() || !VulkanDriver.PANVK.unused(this).isEmpty())
            card.addView(ui.buttons(ui.button(Texts.t(this, Texts.TURNIP_CLEAN), Ui.QUIET, () -> driverStep(() -> {
                VulkanDriver.TURNIP.removeUnused(this);
                VulkanDriver.PANVK.removeUnused(this);
            }))));
    }

    /** A mode's title as the renderer list shows it; an unknown id as it is. */
    private String title(String id, Map<String, String> report) {
        Spec.Mode mode = spec.mode(id);
        return mode == null ? id : RendererInfo.title(mode.kind, mode.title, Texts.t(this, Texts.VK_SYSTEM),
                mode.gles, mode.vulkan, report);
    }

    /** The Turnip or PanVK driver in use, how to choose one from a file, and going back to the port's. */
    private void driver(LinearLayout card, VulkanDriver driver) {
        boolean turnip = driver == VulkanDriver.TURNIP;
        String title = driver.title(this);
        title = Texts.fmt(this, turnip ? Texts.TURNIP_DRIVER : Texts.PANVK_DRIVER,
                title.isEmpty() ? Texts.t(this, Texts.TURNIP_BUILTIN) : title);
        String hint = Texts.t(this, copying == driver ? Texts.TURNIP_COPYING : turnip ? Texts.TURNIP_HINT : Texts.PANVK_HINT);
        Runnable pick = () -> Pickers.pick(this, Pickers.DRIVER, turnip ? PICK_DRIVER : PICK_PANVK, null, false);
        // PanVK has no button text of its own: its row, which says to choose a package, picks it.
        card.addView(ui.choice(title, hint, false, copying == null, turnip || copying != null ? null : pick));
        List<TextView> buttons = new ArrayList<>();
        if (turnip && copying == null) buttons.add(ui.button(Texts.t(this, Texts.TURNIP_CHOOSE), Ui.SECONDARY, pick));
        if (driver.chosen(this) != null)
            buttons.add(ui.button(Texts.t(this, Texts.TURNIP_RESET), Ui.QUIET, () -> driverStep(() -> driver.reset(this))));
        if (turnip && !spec.turnipRepositories.isEmpty())
            buttons.add(ui.button(Texts.t(this, Texts.TURNIP_DOWNLOAD), Ui.SECONDARY, () -> {
                turnipRepository = turnipRepository == null ? "" : null;
                build();
            }));
        if (!buttons.isEmpty()) card.addView(ui.buttons(buttons.toArray(new TextView[0])));
        if (turnip && turnipRepository != null) turnipBrowser(card);
    }

    /** The repositories, then the releases of the chosen one, one at a time with their driver files. */
    private void turnipBrowser(LinearLayout card) {
        card.addView(ui.label(Texts.t(this, Texts.TURNIP_REPOS), 13, ui.muted));
        for (String repository : spec.turnipRepositories)
            card.addView(ui.choice(repository, null, repository.equals(turnipRepository), true,
                    () -> turnipReleases(repository)));
        if (turnipRepository.isEmpty()) return;
        if (turnipError != null || turnipReleases == null || turnipReleases.isEmpty()) {
            card.addView(ui.label(turnipError != null ? turnipError : Texts.t(this, turnipReleases == null
                    ? Texts.TURNIP_LOADING : Texts.TURNIP_NO_RELEASES), 13, turnipError != null ? ui.error : ui.muted));
            return;
        }
        JSONObject release = turnipReleases.get(turnipRelease);
        String name = release.isNull("name") ? "" : release.optString("name", "");
        card.addView(ui.label(Texts.t(this, Texts.TURNIP_RELEASE) + ": "
                + (name.isEmpty() ? release.optString("tag_name", "") : name), 15, ui.text));
        String body = release.isNull("body") ? "" : release.optString("body", "").trim();
        card.addView(ui.label(body.isEmpty() ? Texts.t(this, Texts.TURNIP_NO_NOTES) : body, 12, ui.muted));
        JSONArray assets = release.optJSONArray("assets");
        boolean none = true;
        for (int i = 0; assets != null && i < assets.length(); i++) {
            JSONObject asset = assets.optJSONObject(i);
            String file = asset == null ? "" : asset.optString("name", "");
            String lower = file.toLowerCase(Locale.ROOT);
            if (!lower.endsWith(".zip") && !lower.endsWith(".so")) continue;
            none = false;
            String url = asset.optString("browser_download_url", "");
            card.addView(ui.choice(file, Texts.size(this, asset.optLong("size")), false, !Work.busy(),
                    () -> startJob(new TurnipDownload(this, file, url), this::driverChanged)));
        }
        if (none) card.addView(ui.label(Texts.t(this, Texts.TURNIP_NO_FILES), 13, ui.muted));
        List<TextView> pager = new ArrayList<>();
        if (turnipRelease > 0) pager.add(ui.button(Texts.t(this, Texts.TURNIP_NEWER), Ui.QUIET, () -> {
            turnipRelease--;
            build();
        }));
        if (turnipRelease < turnipReleases.size() - 1) pager.add(ui.button(Texts.t(this, Texts.TURNIP_OLDER), Ui.QUIET, () -> {
            turnipRelease++;
            build();
        }));
        if (!pager.isEmpty()) card.addView(ui.buttons(pager.toArray(new TextView[0])));
    }

    /** Loads the repository's releases off the main thread, newest first, drafts left out. */
    private void turnipReleases(String repository) {
        turnipRepository = repository;
        turnipReleases = null;
        turnipError = null;
        turnipRelease = 0;
        build();
        Context app = getApplicationContext();
        new Thread(() -> {
            List<JSONObject> releases = new ArrayList<>();
            String error = null;
            try {
                JSONArray all = VelsatorGithub.releases(app, repository);
                for (int i = 0; i < all.length(); i++) {
                    JSONObject release = all.optJSONObject(i);
                    if (release != null && !release.optBoolean("draft")) releases.add(release);
                }
            } catch (IOException e) {
                error = Texts.failure(app, Failure.of(e));
            }
            String failed = error;
            runOnUiThread(() -> {
                if (!repository.equals(turnipRepository)) return;
                turnipReleases = releases;
                turnipError = failed;
                build();
            });
        }, "turnip-releases").start();
    }

    /** A driver change made on the page. */
    private interface DriverStep {
        void run() throws IOException;
    }

    /** Makes a driver change; the failure shows in a dialog. */
    private void driverStep(DriverStep step) {
        try {
            step.run();
        } catch (IOException e) {
            ui.show(ui.dialog().setMessage(Texts.failure(this, Failure.of(e)))
                    .setPositiveButton(Texts.t(this, Texts.OK), null));
        }
        driverChanged();
    }

    /** The driver check runs again for the drivers now chosen. */
    private void driverChanged() {
        probeStart();
        build();
    }

    /** Starts the driver check unless it answered for the current drivers, and follows it. */
    private void probeStart() {
        Probe.start(this, spec);
        handler.removeCallbacks(probePoll);
        if (Probe.running(this)) handler.postDelayed(probePoll, 500);
    }

    /** Shows the renderers anew once the driver check has answered. */
    private void probePoll() {
        if (Probe.running(this)) handler.postDelayed(probePoll, 500);
        else build();
    }

    /** Names the renderer that failed at the last start and offers another one to start with. */
    private void rendererFailure(RendererFailure failure) {
        Spec.Distribution d = selected;
        Map<String, String> report = Probe.report(this);
        List<Renderers.Status> statuses = Renderers.evaluate(this, spec, d, Gpu.get(this), false);
        Renderers.Status offer = Renderers.replacement(statuses, failure.renderer, spec.defaultMode, true);
        if (offer == null) offer = Renderers.next(statuses, failure.renderer);
        String message = Texts.fmt(this, RendererFailure.LOST.equals(failure.kind) ? Texts.RF_LOST : Texts.RF_START,
                title(failure.renderer, report));
        if (!failure.reason.isEmpty()) message += "\n\n" + Texts.fmt(this, Texts.RF_DETAIL, failure.reason);
        message += "\n\n" + (offer == null ? Texts.t(this, Texts.RF_NONE)
                : Texts.fmt(this, Texts.RF_OFFER, title(offer.mode.id, report)));
        AlertDialog.Builder dialog = ui.dialog().setTitle(Texts.t(this, Texts.RF_TITLE)).setMessage(message)
                .setOnCancelListener(x -> RendererFailure.answered(this, d));
        if (offer == null) {
            dialog.setPositiveButton(Texts.t(this, Texts.OK), (x, w) -> RendererFailure.answered(this, d));
        } else {
            String id = offer.mode.id;
            dialog.setPositiveButton(Texts.fmt(this, Texts.RF_START_WITH, title(id, report)), (x, w) -> {
                RendererFailure.answered(this, d);
                Renderers.choose(this, d, hooks, id);
                play(d);
                build();
            }).setNegativeButton(Texts.t(this, Texts.CANCEL), (x, w) -> RendererFailure.answered(this, d));
        }
        ui.show(dialog);
    }

    private boolean rendererResult(int request, int result, Intent data) {
        if (request != PICK_DRIVER && request != PICK_PANVK) return false;
        Pickers.instantCancel();
        if (result != RESULT_OK || data == null) return true;
        VulkanDriver driver = request == PICK_DRIVER ? VulkanDriver.TURNIP : VulkanDriver.PANVK;
        // The built-in browser answers with a path, the system picker with a document.
        String path = data.getStringExtra(FileBrowserActivity.RESULT);
        File source = path != null ? new File(path) : null;
        Uri uri = path != null ? null : data.getData();
        Context app = getApplicationContext();
        copying = driver;
        build();
        new Thread(() -> {
            String refusal = null;
            try {
                driver.install(app, uri, source);
            } catch (IOException | RuntimeException e) {
                refusal = String.valueOf(e.getMessage());
            }
            String refused = refusal;
            runOnUiThread(() -> {
                copying = null;
                driverChanged();
                if (refused != null) ui.show(ui.dialog().setMessage(Texts.fmt(this,
                        driver == VulkanDriver.TURNIP ? Texts.E_TURNIP : Texts.E_PANVK, refused))
                        .setPositiveButton(Texts.t(this, Texts.OK), null));
            });
        }, "driver-install").start();
        return true;
    }

    // ---- Options and textures ----

    /** The texture backend named in port.json, made on first use; null without one. */
    private TextureBackend textureBackend;
    /** The last texture check, and whether one is running. */
    private TextureCheck textureCheck;
    private boolean textureChecking;
    /** The quality the player picked for the next conversion (true: the Switch mip trim), or
     *  null for the quality of the converted textures. */
    private Boolean textureTrim;

    /** What a texture check found, for one state of the game folder. */
    private static final class TextureCheck {
        String key, quality;
        TextureBackend.Scan scan;
        /** Whether the converted textures serve the quality picked. */
        boolean covers = true;
    }

    private void options() {
        LinearLayout card = section(Texts.OPTIONS, null, 0);
        if (card == null) return;
        if (spec.optionsHint != null) card.addView(ui.label(Texts.of(this, spec.optionsHint), 13, ui.muted));
        if (selected.intro) {
            String key = "intro." + selected.id;
            boolean skip = "1".equals(State.get(this, State.CHOICES, key, selected.introDefault ? "1" : "0"));
            card.addView(ui.toggle(Texts.t(this, Texts.SKIP_INTRO), null, skip, on -> {
                if (!State.put(this, State.CHOICES, key, on ? "1" : "0")) {
                    tell(Texts.t(this, Texts.E_SAVE_OPTION));
                    build();
                }
            }));
        }
        for (Spec.Option option : spec.options(selected.id)) {
            // Launch keeps a 64-bit-only option off in a 32-bit process, so it is not offered there.
            if (option.arm64Only && !Process.is64Bit()) continue;
            View editor = hooks.optionEditor(this, option.key);
            if (editor != null) {
                card.addView(editor);
                continue;
            }
            String value = Launch.option(this, option);
            String title = Texts.of(this, option.title);
            String hint = option.hint != null ? Texts.of(this, option.hint) : null;
            if (option.choices.isEmpty()) {
                card.addView(ui.toggle(title, hint, Renderers.on(value),
                        on -> setOption(option, on ? "1" : "0", spec.modesNeed(option.key))));
            } else {
                card.addView(ui.label(title, 15, ui.text));
                if (hint != null) card.addView(ui.label(hint, 12, ui.muted));
                for (int i = 0; i < option.choices.size(); i++) {
                    String choice = option.choices.get(i);
                    card.addView(ui.choice(Texts.of(this, option.choiceTitles.get(i)), null,
                            choice.equals(value), true, () -> setOption(option, choice, true)));
                }
            }
            if ("fps_counter".equals(option.key) && spec.performanceHud)
                card.addView(ui.buttons(ui.button(Texts.t(this, Texts.HUD_SETTINGS), Ui.SECONDARY,
                        () -> hudLevels(option))));
        }
    }

    /**
     * Saves an option's new value unless the hooks find a problem with it, then shows the problem,
     * a failed save or the hooks' warning. The page is rebuilt when asked (a choice, or an option
     * that enables a renderer mode) and to show the value kept when the new one was not saved.
     */
    private void setOption(Spec.Option option, String value, boolean rebuild) {
        String problem = hooks.optionProblem(this, option.key, value);
        boolean saved = problem == null
                && State.put(this, State.CHOICES, "option." + option.key, value);
        CharSequence note = problem != null ? problem
                : !saved ? Texts.t(this, Texts.E_SAVE_OPTION)
                : hooks.optionWarning(this, option.key, value);
        if (note != null) tell(note);
        if (rebuild || !saved) build();
    }

    /** A message with OK. */
    private void tell(CharSequence message) {
        ui.show(ui.dialog().setMessage(message).setPositiveButton(Texts.t(this, Texts.OK), null));
    }

    /** The FPS display settings: the display level ("1" or "2"), then its fields. */
    private void hudLevels(Spec.Option option) {
        String[] levels = {"1", "2"};
        String[] titles = new String[levels.length];
        for (int i = 0; i < levels.length; i++) {
            int at = option.choices.indexOf(levels[i]);
            titles[i] = at < 0 ? levels[i] : Texts.of(this, option.choiceTitles.get(at));
        }
        ui.show(ui.dialog().setTitle(Texts.t(this, Texts.HUD_SETTINGS))
                .setItems(titles, (dialog, which) -> hudFields(levels[which], titles[which])));
    }

    /** The fields of one display level, saved as the mask that HudField.read reads. */
    private void hudFields(String level, String title) {
        HudField[] fields = HudField.values();
        String[] names = new String[fields.length];
        boolean[] on = new boolean[fields.length];
        int mask = HudField.read(this, level);
        for (int i = 0; i < fields.length; i++) {
            names[i] = fieldTitle(fields[i]);
            on[i] = fields[i].in(mask);
        }
        ui.show(ui.dialog().setTitle(title)
                .setMultiChoiceItems(names, on, (dialog, which, checked) -> on[which] = checked)
                .setNegativeButton(Texts.t(this, Texts.CANCEL), null)
                .setPositiveButton(Texts.t(this, Texts.OK), (dialog, which) -> {
                    int chosen = 0;
                    for (int i = 0; i < fields.length; i++) if (on[i]) chosen |= fields[i].bit;
                    if (!State.put(this, State.CHOICES, HudField.key(level), Integer.toString(chosen)))
                        tell(Texts.t(this, Texts.E_SAVE_OPTION));
                }));
    }

    /** A field's name from its constant: CPU_TEMP gives "CPU temp", BATTERY gives "Battery". */
    private static String fieldTitle(HudField field) {
        StringBuilder out = new StringBuilder();
        for (String word : field.name().toLowerCase(Locale.ROOT).split("_")) {
            if (word.length() <= 3) word = word.toUpperCase(Locale.ROOT);
            else if (out.length() == 0) word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
            out.append(out.length() > 0 ? " " : "").append(word);
        }
        return out.toString();
    }

    private void textures() {
        Spec.Part part = selected.part("game");
        if (!spec.textureSection || part == null || textureBackend() == null) return;
        LinearLayout card = section(Texts.TEXTURES, null, 0);
        if (card == null) return;
        TextureBackend backend = textureBackend;
        card.addView(ui.label(Texts.t(this, Texts.TEX_WHY), 13, ui.muted));
        if (spec.textureHint != null) card.addView(ui.label(Texts.of(this, spec.textureHint), 13, ui.muted));
        String renderer = Renderers.chosen(this, spec, selected, hooks);
        Spec.Mode mode = spec.mode(renderer);
        Map<String, String> report = Probe.report(this);
        card.addView(ui.label(Texts.t(this, report == null || mode == null ? Texts.TEX_DXT_UNKNOWN
                : VelsatorDevice.dxt(report, mode) ? Texts.TEX_DXT_YES : Texts.TEX_DXT_NO), 13, ui.text));
        if (!Install.ready(this, spec, selected)) return;
        File folder = Install.folder(this, spec, selected, part);
        boolean idle = !Work.busy() && !textureChecking;
        TextureCheck check = textureCheck;
        if (check == null || !check.key.equals(textureKey(folder))) {
            if (idle) checkTextures(folder, null);
            return;
        }
        TextureBackend.Scan scan = check.scan;
        if (scan.failure != null) {
            card.addView(ui.label(Texts.t(this, Texts.TEX_CHECK_FAILED), 14, ui.error));
            card.addView(ui.label(scan.failure, 12, ui.muted));
            return;
        }
        if (scan.textures > 0)
            card.addView(ui.label(Texts.fmt(this, scan.estimated ? Texts.TEX_ESTIMATE : Texts.TEX_FOUND,
                    scan.textures, Texts.size(this, scan.bytes)), 14, ui.text));
        else if (scan.converted == 0)
            card.addView(ui.label(Texts.t(this, Texts.TEX_NOTHING), 14, ui.text));
        if (scan.sampled) card.addView(ui.label(Texts.t(this, Texts.TEX_SAMPLE), 12, ui.muted));
        if (scan.converted != 0)
            card.addView(ui.label(Texts.fmt(this, Texts.TEX_STATUS, formatName(scan.converted)), 14, ui.good));
        if (scan.originalsRemoved) card.addView(ui.label(Texts.t(this, Texts.TEX_GONE), 12, ui.muted));
        if (check.quality != null)
            card.addView(ui.label(Texts.fmt(this, Texts.TEX_QUALITY_LINE, qualityName(check.quality)), 12,
                    check.covers ? ui.muted : ui.error));
        List<TextView> actions = new ArrayList<>();
        if (scan.textures > 0 && scan.converted == 0) {
            for (int target : new int[] {TextureBackend.ETC2, TextureBackend.ASTC}) {
                boolean device = target == TextureBackend.ETC2 ? VelsatorDevice.etc2(report, mode)
                        : VelsatorDevice.astc(report, mode);
                if (backend.canEncode(target) && device && VelsatorTextures.rendererReads(renderer, target))
                    actions.add(ui.button(Texts.fmt(this, Texts.TEX_CONVERT, formatName(target)), Ui.SECONDARY,
                            () -> startJob(new TextureJob(this, backend, folder, target), () -> {
                                textureCheck = null;
                                build();
                            })));
            }
            if (actions.isEmpty()) card.addView(ui.label(Texts.t(this, Texts.TEX_NO_TARGET), 13, ui.error));
        }
        if (scan.converted != 0 && !scan.originalsRemoved) {
            actions.add(ui.button(Texts.t(this, Texts.TEX_UNDO), Ui.SECONDARY,
                    () -> checkTextures(folder, () -> backend.undo(folder))));
            // Originals that are still there beside the converted textures can be deleted.
            if (scan.textures > 0)
                actions.add(ui.button(Texts.fmt(this, Texts.TEX_REMOVE, Texts.size(this, scan.bytes)),
                        Ui.QUIET, () -> ui.show(ui.dialog()
                                .setMessage(Texts.fmt(this, Texts.TEX_REMOVE_ASK, Texts.size(this, scan.bytes)))
                                .setPositiveButton(Texts.t(this, Texts.DELETE),
                                        (dialog, which) -> checkTextures(folder, () -> backend.removeOriginals(folder)))
                                .setNegativeButton(Texts.t(this, Texts.CANCEL), null))));
        }
        if (idle && !actions.isEmpty()) card.addView(ui.buttons(actions.toArray(new TextView[0])));
        if (backend instanceof VelsatorTextures && (scan.textures > 0 || scan.converted != 0)) {
            boolean trim = textureTrim != null ? textureTrim : "switch".equals(check.quality);
            card.addView(ui.label(Texts.t(this, Texts.TEX_QUALITY), 14, ui.text));
            for (boolean value : new boolean[] {false, true})
                card.addView(ui.choice(qualityName(value ? "switch" : "pc"), null, value == trim, idle, () -> {
                    textureTrim = value;
                    textureCheck = null;
                    build();
                }));
        }
    }

    /** The backend named in port.json; null (and logged) when it cannot be made. */
    private TextureBackend textureBackend() {
        if (textureBackend == null && !spec.textureBackend.isEmpty()) {
            try {
                textureBackend = (TextureBackend) Class.forName(spec.textureBackend)
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.e("Launcher", "textures " + spec.textureBackend + ": " + e);
            }
        }
        return textureBackend;
    }

    /** A check holds while the game folder is the same and unchanged. */
    private static String textureKey(File folder) {
        return folder.getAbsolutePath() + ":" + folder.lastModified();
    }

    private static String formatName(int target) {
        return target == TextureBackend.ETC2 ? "ETC2" : "ASTC";
    }

    private static String qualityName(String quality) {
        return "switch".equals(quality) ? "Switch" : "PC";
    }

    /**
     * Runs a texture action (undo, delete the originals) if there is one, then checks the
     * textures anew, off the main thread. A failed action shows the backend's message.
     */
    private void checkTextures(File folder, IntSupplier action) {
        textureChecking = true;
        TextureBackend backend = textureBackend;
        Spec.Distribution d = selected;
        Boolean picked = textureTrim;
        Context app = getApplicationContext();
        new Thread(() -> {
            int result = action != null ? action.getAsInt() : 0;
            String message = backend.message();
            TextureCheck check = new TextureCheck();
            check.key = textureKey(folder);
            try {
                if (!Install.mount(app, d, d.part("game")).isEmpty()) VelsatorFiles.launcher(app, folder, d);
                if (backend instanceof VelsatorTextures) {
                    try {
                        check.quality = VelsatorTextures.convertedQuality(folder);
                    } catch (IOException notConverted) {
                        check.quality = null;
                    }
                    boolean trim = picked != null ? picked : "switch".equals(check.quality);
                    ((VelsatorTextures) backend).quality(trim);
                    check.covers = check.quality == null || VelsatorTextures.coversQuality(folder, trim);
                }
                check.scan = backend.scan(folder);
            } catch (IOException | RuntimeException e) {
                check.scan = new TextureBackend.Scan();
                check.scan.failure = e.getMessage();
            }
            handler.post(() -> {
                textureChecking = false;
                textureCheck = check;
                if (result < 0) tell(Texts.fmt(this, Texts.E_IO, message));
                build();
            });
        }, "textures").start();
        build();
    }

    /** Converts the game's textures into one format, following the backend's progress. */
    private static final class TextureJob extends Work.Job {
        private final TextureBackend backend;
        private final int format;

        TextureJob(Context ctx, TextureBackend backend, File folder, int format) {
            super(Texts.TEXTURES, Texts.t(ctx, Texts.JOB_TEXTURES), folder);
            this.backend = backend;
            this.format = format;
        }

        @Override
        void cancel() {
            super.cancel();
            backend.cancel();
        }

        @Override
        void work() throws Exception {
            int[] result = {-1};
            Thread convert = new Thread(() -> result[0] = backend.convert(target, format,
                    Runtime.getRuntime().availableProcessors()), "texture-convert");
            convert.start();
            while (convert.isAlive()) {
                // convert() clears the backend's stop flag as it begins, so a Stop is passed on again.
                if (cancelled) backend.cancel();
                follow();
                convert.join(250);
            }
            follow();
            if (result[0] != 0)
                throw cancelled ? new Failure(Failure.CANCELLED, null) : new Failure(Failure.IO, backend.message());
        }

        /** Copies the backend's progress {done, total, bytesDone, bytesTotal} into the job. */
        private void follow() {
            long[] progress = backend.progress();
            itemsDone = progress[0];
            itemsTotal = progress[1];
            done = progress[2];
            total = progress[3];
        }
    }

    // ---- Storage, language, updates, about, resource packs, notices ----

    /** Duties on every return to the page: permissions, notices and the automatic update check. */
    private void noticesStart() {
    }

    /** How the last start ended, on the Play card. */
    private void lastFailure(LinearLayout card) {
    }

    private void storage() {
    }

    private void language() {
    }

    private void updates() {
    }

    private void about() {
    }

    private void packs() {
    }
}
