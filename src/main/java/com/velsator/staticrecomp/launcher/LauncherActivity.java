package com.velsator.staticrecomp.launcher;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
        Work.Job job = followed;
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

    /** Duties at start: the GPU probe and a renderer failure to offer. */
    private void rendererStart() {
    }

    /** The renderer notes of the Play card. */
    private void rendererNotes(LinearLayout card) {
    }

    private void renderer() {
    }

    private boolean rendererResult(int request, int result, Intent data) {
        return false;
    }

    // ---- Options and textures ----

    private void options() {
    }

    private void textures() {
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
