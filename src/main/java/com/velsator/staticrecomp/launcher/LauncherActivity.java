/*
 * Builds the launcher's single scrolling page, which has a header, a Play card and one card per
 * section, and rebuilds it from scratch through build() whenever anything it shows changes. Each
 * section method reads fields such as selected, folded, the Turnip browser, the texture check and
 * the pack search, so every handler updates those fields and then calls build(). Long work runs
 * either as a Work.Job, started by startJob() and followed by tick() every 500 ms, or on a plain
 * thread through background(), which hands the result back on the UI thread. Picker answers come
 * back through onActivityResult, which tries the port hooks first, then the game-file import and
 * then the driver install.
 */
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
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.IntSupplier;
import java.util.zip.CRC32;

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

    /**
     * Loaded once in onCreate and read by every section builder and by the jobs started from this
     * page.
     */
    private Spec spec;
    private Ui ui;
    private PortHooks hooks;
    private LinearLayout page;
    /**
     * The edition that every card describes. onCreate picks it from the intent extra, else from
     * the stored "last" choice, else the first distribution. Only a tap on an edition in the Play
     * card changes it afterwards.
     */
    private Spec.Distribution selected;
    /**
     * Runs tick and probePoll on the main thread. onPause removes tick, while probePoll is removed
     * only when probeStart posts it again.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The Texts ids of the sections the player folded. */
    private final Set<Integer> folded = new HashSet<>();
    /** The running job that the progress card follows, and what runs when it succeeds. */
    private Work.Job followed;
    /**
     * Set only when Work.start accepts a job, so a later startJob replaces it. tick() clears it
     * before it runs, so it runs at most once, and only when the job ended without a failure.
     */
    private Runnable after;
    /** The finished job whose result the player dismissed. */
    private Work.Job dismissed;
    /**
     * Views of the current progress card. jobCard creates them anew on every build, and progress()
     * updates them in place between builds.
     */
    private TextView jobFile, jobLines;
    private ProgressBar jobBar;
    /**
     * Kept in a field because each evaluation of this::tick makes a new object. removeCallbacks
     * only matches the instance that was posted.
     */
    private final Runnable tick = this::tick;
    /** The renderers of the selected edition, judged once for each build of the page. */
    private List<Renderers.Status> statuses;

    /**
     * The order matters here: the selected edition and the first build() come before the start
     * duties. rendererFailure reads statuses, which build() fills.
     */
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
        // The intent's extras are read only here. onNewIntent stores a new intent but does not
        // choose an edition or start a game from it.
        Intent intent = getIntent();
        selected = spec.distribution(intent.getStringExtra(Launch.EXTRA_DISTRIBUTION));
        if (selected == null) selected = spec.distribution(State.get(this, State.CHOICES, "last", ""));
        if (selected == null) selected = spec.distributions.get(0);
        // Migration is skipped while any edition reports a running game. It runs before the first
        // build so the page already shows where the files ended up.
        if (Launch.migrationPending() && !anyRunning()) Launch.migrate(this, hooks);
        // gameFilesStart and rendererStart may open dialogs over the page. rendererStart's failure
        // offer needs the statuses that this build computes.
        build();
        gameFilesStart();
        rendererStart();
        // app.autoLaunch starts a ready edition at once, except on a deliberate return from the game.
        if (intent.getBooleanExtra(Launch.EXTRA_PLAY, false) || spec.autoLaunch
                && !intent.getBooleanExtra("launcher.show", false) && Launch.ready(this).contains(selected.id))
            play(selected);
    }

    /**
     * visible is true between onStart and onStop, which covers paused but still partly shown
     * states too.
     */
    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
    }

    /**
     * The page is rebuilt on every return because a job, a permission or a setting may have
     * changed while it was away. tick() then resumes following a running job.
     */
    @Override
    protected void onResume() {
        super.onResume();
        build();
        tick();
        noticesStart();
    }

    /**
     * Following stops while the page is paused, and onResume's tick() picks it up again.
     */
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
        // The new intent is stored so that getIntent() returns it later. The page is rebuilt so
        // that jobCard shows the job the notification points at.
        super.onNewIntent(intent);
        setIntent(intent);
        build();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Each of the three handlers returns true when the request code is its own. optionResult
        // rebuilds here, and the other two rebuild themselves.
        super.onActivityResult(request, result, data);
        if (hooks.optionResult(this, request, result, data)) build();
        else if (!gameFilesResult(request, result, data)) rendererResult(request, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Cards read the grants while they are built, such as the local network notice in
        // lastFailure. Any answer therefore only needs a rebuild, and the results are not
        // examined.
        build();
    }

    private boolean anyRunning() {
        // True as soon as one edition reports running; with no distributions it is false.
        for (Spec.Distribution d : spec.distributions) if (Launch.running(this, d)) return true;
        return false;
    }

    /** Lays the whole page out anew from the current state. */
    void build() {
        // followed is cleared and then set again by jobCard only when the current job's section
        // card is built. A job whose card is skipped, as textures() can do, is picked up by tick's
        // fallback.
        page.removeAllViews();
        followed = null;
        // Computed once per build for the selected edition. The first Gpu.get in the process may
        // wait up to five seconds for its GL thread on this main thread.
        statuses = Renderers.evaluate(this, spec, selected, Gpu.get(this), false);
        // The calls run in screen order: each card is appended to page as it is made.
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
        // The card and its heading are added even when folded, so a folded section still shows its
        // title and state.
        LinearLayout card = ui.card(page);
        // The section's Texts id is also its fold key in folded.
        boolean open = !folded.contains(title);
        // Toggling the heading updates folded and rebuilds, so the fold state lasts only as long
        // as this activity instance.
        card.addView(ui.foldHeading(Texts.t(this, title), state, stateColour, open, now -> {
            if (now) folded.remove(title);
            else folded.add(title);
            build();
        }));
        // The progress card is added before the fold check. A running job therefore stays visible,
        // and stays followed, even when its section is folded.
        jobCard(card, title);
        return open ? card : null;
    }

    private void header() {
        // The title uses the UI's title font at 26 sp, and the subtitle appears only when the spec
        // has one.
        TextView title = ui.label(Texts.of(this, spec.title), 26, ui.text);
        title.setTypeface(ui.titleFont);
        page.addView(title);
        if (spec.subtitle != null) page.addView(ui.label(Texts.of(this, spec.subtitle), 14, ui.muted));
        LinearLayout strip = new LinearLayout(this);
        // The hooks may add buttons to the strip. An empty strip is not added, so it leaves no
        // gap.
        hooks.addLauncherActions(this, strip);
        if (strip.getChildCount() > 0) page.addView(strip);
    }

    // ---- Play ----

    private void playCard() {
        // Ready means the edition's activity is in this build and Install reports its files as
        // ready. The heading shows READY only then.
        boolean ready = Launch.present(this, selected) && Install.ready(this, spec, selected);
        LinearLayout card = section(Texts.PLAY, ready ? Texts.t(this, Texts.READY) : null, ui.good);
        if (card == null) return;
        for (Spec.Distribution d : spec.distributions) {
            // An edition with a version shows it after two spaces, for example a title and "1.2"
            // become the title, two spaces, then "1.2".
            String title = Texts.of(this, d.title) + (d.version.isEmpty() ? "" : "  " + d.version);
            // Choosing an edition sets selected and rebuilds, so every section, the renderer
            // statuses included, switches to it.
            card.addView(ui.choice(title, status(d), d == selected, true, () -> {
                selected = d;
                build();
            }));
        }
        TextView play;
        // While the edition's game runs, the main button resumes it instead of starting another
        // one.
        if (Launch.running(this, selected)) {
            play = ui.button(Texts.t(this, Texts.RETURN), Ui.PRIMARY, selected.theme,
                    () -> Launch.resume(this, selected));
            ui.attention(play, true);
        } else {
            play = ui.button(Texts.t(this, Texts.PLAY), Ui.PRIMARY, selected.theme, () -> play(selected));
            ui.attention(play, false);
            // Play stays disabled while the files are not ready or while Work reports that the
            // running job blocks playing.
            Ui.enable(play, ready && !Work.blocksPlay());
            // The hint about game files appears only when the edition is in this build but its
            // files are not ready.
            if (!ready && Launch.present(this, selected))
                card.addView(ui.label(Texts.t(this, Texts.CHOOSE_GAME_FILES), 13, ui.muted));
        }
        card.addView(ui.buttons(play));
        rendererNotes(card);
        lastFailure(card);
    }

    /** Ready, the files that are missing, not found yet, or not in this build. */
    private String status(Spec.Distribution d) {
        // The checks run in order: not in build, then ready, then what is missing.
        if (!Launch.present(this, d)) return Texts.t(this, Texts.NOT_IN_BUILD);
        if (Install.ready(this, spec, d)) return Texts.t(this, Texts.READY);
        List<String> missing = new ArrayList<>();
        boolean found = false;
        for (Spec.Part part : d.parts) {
            File folder = Install.folder(this, spec, d, part);
            // found becomes true as soon as any part has an existing folder. Then every part's
            // missing names go into one comma-separated list, such as "a.dat, b.dat". With no
            // folder at all, the text is NOT_FOUND_YET.
            found |= folder != null && folder.isDirectory();
            missing.addAll(Install.missing(part, folder));
        }
        return found ? Texts.fmt(this, Texts.MISSING, String.join(", ", missing))
                : Texts.t(this, Texts.NOT_FOUND_YET);
    }

    /** Starts the edition with the renderer the player chose, or the best one available. */
    void play(Spec.Distribution d) {
        // The renderers are judged anew for d rather than taken from statuses, which belong to
        // selected and were computed at the last build.
        String renderer = effective(d, Renderers.evaluate(this, spec, d, Gpu.get(this), false));
        try {
            // When the edition's activity is not in this build, the start throws
            // ActivityNotFoundException and the player gets NOT_IN_BUILD instead.
            Launch.start(this, d, renderer, hooks);
        } catch (ActivityNotFoundException notInBuild) {
            tell(Texts.t(this, Texts.NOT_IN_BUILD));
        }
    }

    /** The renderer an edition starts with: the player's choice while it can run, else the best. */
    private String effective(Spec.Distribution d, List<Renderers.Status> statuses) {
        // The explicit flag tells Renderers whether the player picked the renderer or it came from
        // a default.
        return Renderers.effective(spec.defaultMode, statuses, Renderers.chosen(this, spec, d, hooks),
                Renderers.explicitChoice(this, spec, d, hooks) != null);
    }

    /** A message with OK. */
    void tell(CharSequence message) {
        ui.show(ui.dialog().setMessage(message).setPositiveButton(Texts.t(this, Texts.OK), null));
    }

    // ---- Background work ----

    /**
     * Starts a job, after asking once for the notification permission on API 33 and up; after
     * runs on this page when the job succeeds. False when another job is running.
     */
    boolean startJob(Work.Job job, Runnable after) {
        // This returns false at once when a job is running, before any prompt.
        if (Work.busy()) return false;
        // The key is written before the prompt shows, so the question is asked at most once per
        // install, whatever the answer.
        String asked = "asked.notifications";
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && State.get(this, State.CHOICES, asked, null) == null) {
            // The dismiss listener calls startJob again. The key is now set, so that second call
            // goes straight to Work.start. True is returned although the job has not started yet.
            State.put(this, State.CHOICES, asked, "1");
            ui.show(ui.dialog().setTitle(Texts.t(this, Texts.NOTIFY_TITLE))
                    .setMessage(Texts.t(this, Texts.PERM_NOTIFY))
                    .setPositiveButton(Texts.t(this, Texts.OK), (dialog, which) -> requestPermissions(
                            new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS))
                    .setOnDismissListener(dialog -> startJob(job, after)));
            return true;
        }
        // after is stored only when Work accepted the job. The rebuild adds its progress card, and
        // tick() starts following it.
        if (!Work.start(this, job)) return false;
        this.after = after;
        build();
        tick();
        return true;
    }

    /** Work for a thread of its own. */
    private interface Step<T> {
        /**
         * Unlike Runnable, a step may throw checked exceptions, which reach then as its second
         * argument.
         */
        T run() throws Exception;
    }

    /**
     * Runs step on its own thread, with a note while it runs (none for -1), then hands its result
     * or failure to then on this page.
     */
    private <T> Thread background(int note, Step<T> step, BiConsumer<T, Exception> then) {
        // The wait note cannot be cancelled, so it stays until the step ends.
        AlertDialog wait = note < 0 ? null
                : ui.show(ui.dialog().setMessage(Texts.t(this, note)).setCancelable(false));
        // Every call gets a new thread. The caller receives it, and openArchive uses it to
        // interrupt a running MD5 check.
        Thread thread = new Thread(() -> {
            T value = null;
            Exception failure = null;
            try {
                value = step.run();
            } catch (Exception e) {
                failure = e;
            }
            // Effectively final copies for the UI lambda. Exactly one of result and error is
            // non-null, unless the step itself returned null.
            T result = value;
            Exception error = failure;
            runOnUiThread(() -> {
                // The note is dismissed even for a destroyed page, but then is skipped there, so
                // late results never touch a dead activity.
                if (wait != null) wait.dismiss();
                if (!isDestroyed()) then.accept(result, error);
            });
        }, "launcher-page");
        thread.start();
        return thread;
    }

    /** The progress card of the section's job: title, file, progress, Stop, then the result. */
    private void jobCard(LinearLayout card, int section) {
        // Work.current is a single job. Only the card whose section id matches it gets the
        // progress card, and a dismissed finished job shows nothing.
        Work.Job job = Work.current;
        if (job == null || job.section != section || job == dismissed) return;
        card.addView(ui.label(job.title, 15, ui.text));
        if (!job.finished) {
            // While the job runs, the card shows title, file, bar, progress text and Stop. Stop
            // cancels the job only after a confirming dialog.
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
            // The new views are filled at once, so the card does not show empty lines until the
            // next tick.
            progress(job);
            return;
        }
        // A job that ended before the page was built again is followed once more, so its after runs.
        if (after != null) followed = job;
        // A finished job shows DONE or its failure text until OK stores it as dismissed.
        // Dismissing one job does not hide a later one.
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
        // This is removed first because onResume and startJob both call tick(), and there must
        // never be two ticks pending.
        handler.removeCallbacks(tick);
        // A job that ended before its card was built still gets its after.
        Work.Job job = followed == null && after != null && Work.current.finished ? Work.current : followed;
        // Neither a followed job nor a pending after: nothing to follow, and no tick is posted
        // again.
        if (job == null) return;
        if (job.finished) {
            // after is taken and cleared before the rebuild. The rebuild shows the result card,
            // and after runs only when the job had no failure, so a failed job drops it.
            Runnable then = after;
            after = null;
            build();
            if (then != null && job.failure == null) then.run();
            return;
        }
        progress(job);
        // The bar and text are refreshed twice a second until the job finishes or the page pauses.
        handler.postDelayed(tick, 500);
    }

    // ---- Game files ----

    /** The GOG installer and edition whose destination folder is being picked, else null. */
    private Gog.Info gogInfo;
    /**
     * Set together with gogInfo when the player chooses another destination folder.
     * gameFilesResult reads it with the PICK_FOLDER answer.
     */
    private Spec.Distribution gogEdition;

    /** A picked ZIP archive, read and planned. */
    private static final class Archive {
        /**
         * name is the shown file name, and source is what IndexJob stores for the game to reopen:
         * the absolute path, or the URI string for a document.
         */
        String name, source;
        /**
         * The file behind the descriptor, or null when Storage.fileOf finds none for a document.
         */
        File file;
        /**
         * Null for a path from the built-in browser. Set for a picked document, whose read grant
         * and deletion go through the content resolver.
         */
        Uri uri;
        /**
         * Opened on the reader thread. From then on, a job, or close() on a refusal or a cancelled
         * question, is responsible for closing it.
         */
        Zip zip;
        List<Install.ArchivePart> plans;
        /** The compressed bytes unpacked beside it when it is played from, -1 when it cannot be. */
        long sidecar = -1;
    }

    /** Duties at start: an interrupted import. */
    private void gameFilesStart() {
        // Resets the pickers' record of instant cancels on every page creation.
        Pickers.resetInstantCancels();
        // "importing" holds the folder of an import in progress and is empty when none is
        // recorded.
        String importing = State.get(this, State.CHOICES, "importing", "");
        // A GOG job of this process may still be writing there.
        if (importing.isEmpty() || Work.busy()) return;
        // The key is cleared after the recovery attempt, so a recovery is tried only once.
        if (Install.recover(new File(importing))) tell(Texts.t(this, Texts.INTERRUPTED));
        State.put(this, State.CHOICES, "importing", null);
    }

    private void gameFiles() {
        LinearLayout card = section(Texts.GAME_FILES, null, ui.muted);
        if (card == null) return;
        for (Spec.Part part : selected.parts) {
            // A non-empty mount means the part is played from an archive, so the row shows that
            // source rather than the folder path.
            String mount = Install.mount(this, selected, part);
            card.addView(ui.choice(Texts.of(this, part.title), mount.isEmpty()
                    ? Install.folder(this, spec, selected, part).getPath() : mount, false, true, null));
            if (part.fixed) card.addView(ui.label(Texts.t(this, Texts.FIXED_HINT), 12, ui.muted));
        }
        if (spec.gameFilesHint != null)
            card.addView(ui.label(Texts.of(this, spec.gameFilesHint), 13, ui.muted));
        // The false and true arguments differ only for GOG among these pickers. Their meaning is
        // up to Pickers.pick.
        TextView folder = ui.button(Texts.t(this, Texts.IMPORT_FOLDER), Ui.SECONDARY,
                () -> Pickers.pick(this, Pickers.FOLDER, PICK_FOLDER, spec.storageRoot(), false));
        TextView archive = ui.button(Texts.t(this, Texts.IMPORT_ARCHIVE), Ui.SECONDARY,
                () -> Pickers.pick(this, Pickers.ZIP, PICK_ZIP, spec.storageRoot(), false));
        // All import buttons are disabled while a job runs, because startJob would refuse a second
        // one.
        Ui.enable(folder, !Work.busy());
        Ui.enable(archive, !Work.busy());
        card.addView(ui.buttons(folder, archive));
        if (!spec.gogInstaller.isEmpty()) {
            card.addView(ui.label(Texts.t(this, Texts.GOG_HINT), 12, ui.muted));
            // The system picker offers only ZIP types, and Gog needs a plain file.
            TextView gog = ui.button(Texts.t(this, Texts.GOG_IMPORT), Ui.SECONDARY,
                    () -> Pickers.pick(this, Pickers.GOG, PICK_GOG, spec.storageRoot(), true));
            Ui.enable(gog, !Work.busy());
            card.addView(ui.buttons(gog));
        }
        // With a working system picker, the toggle stores "1" or clears the key. Otherwise the
        // card explains that the built-in browser is used, and a disabled picker gets a button to
        // its settings.
        int picker = Pickers.state(this);
        if (picker == Pickers.OK) {
            card.addView(ui.toggle(Texts.t(this, Texts.ALWAYS_BUILTIN), null,
                    "1".equals(State.get(this, State.CHOICES, "builtInBrowser", "0")),
                    on -> State.put(this, State.CHOICES, "builtInBrowser", on ? "1" : null)));
        } else {
            card.addView(ui.label(Texts.t(this, picker == Pickers.DISABLED
                    ? Texts.PICKER_DISABLED_BUILTIN : Texts.PICKER_MISSING_BUILTIN), 12, ui.muted));
            if (picker == Pickers.DISABLED) card.addView(ui.buttons(ui.button(Texts.t(this, Texts.ENABLE),
                    Ui.QUIET, () -> Pickers.openSettings(this, Pickers.disabledPackage()))));
        }
    }

    private boolean gameFilesResult(int request, int result, Intent data) {
        // Other request codes return false so that onActivityResult can try rendererResult.
        if (request != PICK_FOLDER && request != PICK_ZIP && request != PICK_GOG) return false;
        // Every answer to these pickers is reported here, cancellations included.
        Pickers.instantCancel();
        // The pending GOG install is taken only by a folder answer, but it is cleared on every
        // answer. A cancelled destination pick therefore never applies to a later folder import.
        Gog.Info gog = request == PICK_FOLDER ? gogInfo : null;
        gogInfo = null;
        if (result != RESULT_OK || data == null) return true;
        // The built-in browser answers with a path, the system picker with a document.
        String path = data.getStringExtra(FileBrowserActivity.RESULT);
        Uri uri = path == null ? data.getData() : null;
        if (path == null && uri == null) return true;
        // An archive is handled for both answer forms. openArchive gets a File from the built-in
        // browser, or the document URI.
        if (request == PICK_ZIP) {
            openArchive(path != null ? new File(path) : null, uri);
            return true;
        }
        // A picked folder document becomes a path through its tree URI. A picked GOG setup must
        // resolve to a plain file on the device.
        File picked = path != null ? new File(path)
                : request == PICK_FOLDER ? Storage.treePath(uri) : localFile(uri);
        // No path: a folder gets E_NO_PATH, and a GOG setup gets the REMOTE failure text.
        if (picked == null) tell(request == PICK_FOLDER ? Texts.t(this, Texts.E_NO_PATH)
                : Texts.failure(this, new Failure(Failure.REMOTE, null)));
        else if (request == PICK_GOG) readSetup(picked);
        else if (gog != null) installGog(gog, gogEdition, Install.target(picked,
                Install.folder(this, spec, gogEdition, gogEdition.parts.get(0)).getName()));
        else importFolder(picked);
        return true;
    }

    /**
     * A question with a row of answers and Cancel; cancel runs when it closes without an answer.
     */
    private void ask(String title, CharSequence message, Map<String, Runnable> answers,
            Runnable cancel) {
        // The answers go in a custom view as buttons, because an AlertDialog offers only three
        // buttons of its own.
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(ui.dp(24), ui.dp(8), ui.dp(24), 0);
        content.addView(ui.label(message, 14, ui.text));
        // Single-element arrays let the button lambdas reach the dialog made after them and record
        // that an answer was given.
        AlertDialog[] dialog = new AlertDialog[1];
        boolean[] answered = {false};
        List<TextView> buttons = new ArrayList<>();
        // Buttons follow the map's iteration order. Callers pass a LinkedHashMap, so the order is
        // the order of put.
        for (Map.Entry<String, Runnable> answer : answers.entrySet())
            buttons.add(ui.button(answer.getKey(), Ui.SECONDARY, () -> {
                // The flag is set before dismiss, so the dismiss listener skips cancel. That
                // listener also fires for Cancel, Back and an outside tap.
                answered[0] = true;
                dialog[0].dismiss();
                answer.getValue().run();
            }));
        content.addView(ui.buttons(buttons.toArray(new TextView[0])));
        dialog[0] = ui.show(ui.dialog().setTitle(title).setView(content)
                .setNegativeButton(Texts.t(this, Texts.CANCEL), null)
                .setOnDismissListener(d -> {
                    if (!answered[0] && cancel != null) cancel.run();
                }));
    }

    /** A picked document as a plain file, or null when it is not one on the device. */
    private File localFile(Uri uri) {
        // The descriptor is closed when the method returns, and any IO or runtime failure makes
        // the document count as not local.
        try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r")) {
            return descriptor == null ? null : Storage.fileOf(uri, descriptor);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Finds the game files from a picked folder and asks how to import them. */
    private void importFolder(File start) {
        // The search runs on a thread behind the SEARCHING note. It returns two lists: the parts
        // of the selected edition, and those of the other editions.
        background(Texts.SEARCHING, () -> {
            List<Install.Found> mine = new ArrayList<>();
            // Only finds for selected go into mine. Install.others gets them too, so it can tell
            // the rest apart.
            for (Install.Found found : Install.discover(spec, start))
                if (found.distribution == selected) mine.add(found);
            return List.of(mine, Install.others(spec.distributions, selected, start, mine));
        }, (found, failure) -> {
            if (failure != null) {
                tell(Texts.failure(this, Failure.of(failure)));
                return;
            }
            List<Install.Found> mine = found.get(0), others = found.get(1);
            // A find for this edition leads to the import question. Nothing at all gives
            // NOTHING_FOUND. Only other editions' files are adopted in place, and the player is
            // told this edition was not there.
            if (!mine.isEmpty()) {
                askImport(mine, others);
            } else if (others.isEmpty()) {
                tell(Texts.t(this, Texts.NOTHING_FOUND));
            } else {
                adopt(others, List.of(), null);
                tell(Texts.fmt(this, Texts.NO_EDITION, Texts.of(this, selected.title), start.getPath()));
            }
        });
    }

    /** The import question: copy, move or use the found folders in place. */
    private void askImport(List<Install.Found> mine, List<Install.Found> others) {
        // The three lists are parallel, one entry per found part in the order of mine, and CopyJob
        // gets them together.
        List<File> sources = new ArrayList<>(), targets = new ArrayList<>();
        List<List<Glob>> needed = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        boolean fixed = false;
        for (Install.Found found : mine) {
            File folder = Install.folder(this, spec, found.distribution, found.part);
            // A fixed part always goes to its own folder. Any other part gets a target from its
            // edition folder and the found folder's name.
            File target = found.part.fixed ? folder : Install.target(folder, found.folder.getName());
            // One fixed part among the finds is enough to remove the Use here answer.
            fixed |= found.part.fixed;
            sources.add(found.folder);
            targets.add(target);
            needed.add(found.part.needed);
            if (body.length() > 0) body.append("\n\n");
            body.append(Texts.fmt(this, Texts.IMPORT_BODY, Texts.of(this, found.part.title),
                    found.folder.getPath(), target.getPath(), Texts.size(this, Storage.free(target))));
            // list() is null for a missing target, so REPLACE is added only when the target
            // already holds entries.
            String[] held = target.list();
            if (held != null && held.length > 0) body.append('\n').append(Texts.t(this, Texts.REPLACE));
        }
        // Insertion order gives Copy, Move, then Use here.
        Map<String, Runnable> answers = new LinkedHashMap<>();
        // The other editions' parts found there keep their folders.
        answers.put(Texts.t(this, Texts.COPY), () -> startJob(new Install.CopyJob(this, sources,
                targets, needed), () -> adopt(others, mine, targets)));
        // Move passes no needed list, unlike Copy. adopt then records the targets for this
        // edition's parts.
        answers.put(Texts.t(this, Texts.MOVE), () -> startJob(new Install.MoveJob(this, sources,
                targets), () -> adopt(others, mine, targets)));
        // A fixed part is read only from its own folder.
        if (!fixed) answers.put(Texts.t(this, Texts.USE_HERE),
                () -> adopt(others, mine, null));
        // A cancelled import needs no clean-up, so there is no cancel action.
        ask(Texts.t(this, Texts.IMPORT_TITLE), body, answers, null);
    }

    /**
     * Chooses the found folders of the other editions, and those of this one or the targets they
     * went to.
     */
    private void adopt(List<Install.Found> others, List<Install.Found> mine, List<File> targets) {
        // Other editions always keep the folders where they were found.
        for (Install.Found part : others) Install.choose(this, part.distribution, part.part, part.folder);
        // targets, when given, must match mine by index, as askImport builds them. A null targets
        // list means the parts are used where they were found.
        for (int i = 0; i < mine.size(); i++) {
            Install.Found part = mine.get(i);
            Install.choose(this, part.distribution, part.part,
                    targets == null ? part.folder : targets.get(i));
        }
        settle();
    }

    /** After new game files: the user folders of the parts now present, and the page anew. */
    private void settle() {
        // settle() runs after every change of the game files: adopting, unpacking, indexing and
        // GOG.
        Install.ensureUserFolders(this, spec);
        build();
    }

    /** Opens a picked ZIP (a path or a document), checks its MD5 when its name carries one, plans it. */
    private void openArchive(File file, Uri uri) {
        // Only the descriptor is opened here on the main thread. Reading and planning run on the
        // background thread below.
        Archive archive = new Archive();
        ParcelFileDescriptor descriptor;
        try {
            if (uri != null) {
                descriptor = getContentResolver().openFileDescriptor(uri, "r");
                // A null descriptor is treated like a missing document and reported through the
                // catch below.
                if (descriptor == null) throw new FileNotFoundException(uri.toString());
                // A pipe or socket (a file in a cloud) cannot be read as an archive.
                if (!Storage.seekable(descriptor)) {
                    // The descriptor is closed before the throw because no stream owns it yet.
                    descriptor.close();
                    throw new Failure(Failure.REMOTE, null);
                }
                archive.file = Storage.fileOf(uri, descriptor);
                archive.name = Storage.displayName(this, uri, archive.file);
                archive.source = uri.toString();
                archive.uri = uri;
            } else {
                // A path from the built-in browser is opened read-only, and its name and source
                // come from the file itself.
                descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                archive.file = file;
                archive.name = file.getName();
                archive.source = file.getAbsolutePath();
            }
        } catch (IOException | RuntimeException e) {
            // Opening failures are shown as a message, and nothing stays open.
            tell(Texts.failure(this, Failure.of(e)));
            return;
        }
        // The channel takes the descriptor over through the auto-closing stream, so closing the
        // channel or the Zip built on it also releases the descriptor.
        FileChannel channel = new ParcelFileDescriptor.AutoCloseInputStream(descriptor).getChannel();
        // A name without an MD5 gives null. Then no check runs, and the plain READING note shows
        // instead.
        String md5 = ArchiveMd5.expected(archive.name);
        // The Stop action of the check dialog is made before the thread exists, so it reaches the
        // thread through this holder.
        Thread[] reader = new Thread[1];
        ArchiveCheckDialog check = md5 == null ? null
                : new ArchiveCheckDialog(this, ui, () -> reader[0].interrupt());
        // -1 means no wait note when the check dialog is shown, so only one dialog is on screen.
        reader[0] = background(check == null ? Texts.READING : -1, () -> {
            try {
                if (check != null) {
                    check.start(archive.name);
                    // A mismatch fails with MD5_MISMATCH and carries the expected sum.
                    if (!ArchiveMd5.matches(channel, md5, check))
                        throw new Failure(Failure.MD5_MISMATCH, md5);
                }
                // The sidecar size is worked out here, off the main thread, because it reads each
                // part's entries.
                archive.zip = new Zip(channel);
                archive.plans = Install.plan(archive.zip, spec);
                archive.sidecar = sidecarBytes(archive.zip, archive.plans);
                return archive;
            } catch (Exception e) {
                // On any failure the channel is closed before the rethrow, since no Zip will own
                // it.
                channel.close();
                throw e;
            }
        }, (read, failure) -> {
            // The check dialog closes on every outcome, before any message.
            if (check != null) check.close();
            if (failure != null) {
                // A stopped check needs no word.
                if (check == null || !check.cancelled()) tell(Texts.failure(this, Failure.of(failure)));
            } else if (read.plans.isEmpty()) {
                // No part was found, and no question will take the Zip, so it is closed here.
                close(read.zip);
                tell(Texts.t(this, Texts.NOTHING_FOUND));
            } else {
                // From here on askArchive owns the open Zip.
                askArchive(read);
            }
        });
    }

    /**
     * The bytes of the compressed files that are unpacked beside the archive when its parts are
     * played from it, or -1 when a part may not be, or its required files are compressed.
     */
    private static long sidecarBytes(Zip zip, List<Install.ArchivePart> plans) {
        // For example, two plans each serving one mountable part, with all required files stored
        // and sidecar bytes of 10 MB and 0, give 10 MB.
        long sidecar = 0;
        for (Install.ArchivePart plan : plans) for (Install.ArchivePart served : plan.served()) {
            // One part that cannot be mounted rules out playing from the archive for all of them.
            if (!served.part.mount) return -1;
            StoredArchive.Plan index;
            try {
                index = StoredArchive.plan(zip, plan.root, served.part.needed);
            } catch (IOException e) {
                // An entry list that cannot be planned also means the archive cannot be played
                // from.
                return -1;
            }
            for (String path : served.part.required) {
                // A required path ending in "/" counts as stored unless a matching item says
                // otherwise. Keys go through StoredArchive.key on both sides, and the last
                // matching item decides.
                boolean stored = path.endsWith("/");
                for (StoredArchive.Item item : index.items)
                    if (StoredArchive.key(item.path).equals(StoredArchive.key(path))) stored = item.stored();
                if (!stored) return -1;
            }
            sidecar += index.sidecarBytes;
        }
        // Without plans, -1, so the play-from-archive answer is not offered.
        return plans.isEmpty() ? -1 : sidecar;
    }

    private static void close(Zip zip) {
        // Close failures are ignored because the archive was only read.
        try {
            zip.close();
        } catch (IOException ignored) {
            // Only read from.
        }
    }

    /** The archive question: unpack it, or play from it when its parts allow that. */
    private void askArchive(Archive archive) {
        List<File> targets = new ArrayList<>();
        // The extension is removed case-insensitively and only at the end: "Game.ZIP" becomes
        // "Game".
        String stem = archive.name.replaceFirst("(?i)\\.zip$", "");
        for (Install.ArchivePart plan : archive.plans) {
            File folder = Install.folder(this, spec, plan.distribution, plan.part);
            // As in askImport, a fixed part unpacks into its own folder, and any other part into a
            // target named after the archive stem.
            targets.add(plan.part.fixed ? folder : Install.target(folder, stem));
        }
        // The distinct targets, by plan index, are both the ones shown and the ones given to the
        // unpack job and to unpacked.
        List<File> distinct = Install.distinct(archive.plans, targets);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < archive.plans.size(); i++) {
            List<String> titles = new ArrayList<>();
            // A plan can serve several parts, so its paragraph names all of their titles.
            for (Install.ArchivePart served : archive.plans.get(i).served())
                titles.add(Texts.of(this, served.part.title));
            if (body.length() > 0) body.append("\n\n");
            body.append(Texts.fmt(this, Texts.IMPORT_BODY, String.join(", ", titles), archive.name,
                    distinct.get(i).getPath(), Texts.size(this, Storage.free(distinct.get(i)))));
        }
        Map<String, Runnable> answers = new LinkedHashMap<>();
        // When startJob refuses because another job runs, nothing will use the Zip, so it is
        // closed.
        answers.put(Texts.t(this, Texts.UNPACK), () -> {
            if (!startJob(new Install.UnpackJob(this, archive.zip, archive.plans, distinct),
                    () -> unpacked(archive, distinct))) close(archive.zip);
        });
        // Play from archive is offered only for sidecar values of 0 or more, with a note of the
        // bytes that will be unpacked beside it.
        if (archive.sidecar >= 0) {
            body.append("\n\n").append(Texts.fmt(this, Texts.ARCHIVE_STORED,
                    Texts.size(this, archive.sidecar)));
            answers.put(Texts.t(this, Texts.PLAY_FROM_ARCHIVE), () -> {
                // The game process reopens the document, so the grant must outlive this page.
                if (archive.uri != null) {
                    try {
                        getContentResolver().takePersistableUriPermission(archive.uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException e) {
                        // A refused persistable grant is only logged, and indexing goes ahead.
                        Work.warn("archive permission: " + e, e);
                    }
                }
                // After indexing, settle() makes the user folders and rebuilds. The IndexJob has
                // already chosen the folders.
                if (!startJob(new IndexJob(this, archive.zip, archive.plans, archive.source),
                        this::settle)) close(archive.zip);
            });
        }
        // The cancel action closes the Zip only when the question closes without an answer. Each
        // answer takes the Zip over.
        ask(Texts.t(this, Texts.IMPORT_TITLE), body, answers, () -> close(archive.zip));
    }

    /** After unpacking: the parts served take their new folders, then the archive may go. */
    private void unpacked(Archive archive, List<File> targets) {
        // Every part served by plan i takes target i, matching how the unpack job was given the
        // targets.
        for (int i = 0; i < archive.plans.size(); i++)
            for (Install.ArchivePart served : archive.plans.get(i).served())
                Install.choose(this, served.distribution, served.part, targets.get(i));
        settle();
        // The offer names the first target, the archive and its length, read from the Zip after
        // the unpack job has finished.
        ui.show(ui.dialog().setMessage(Texts.fmt(this, Texts.DELETE_ARCHIVE, targets.get(0).getPath(),
                        archive.name, Texts.size(this, archive.zip.length())))
                .setPositiveButton(Texts.t(this, Texts.DELETE), (d, w) -> {
                    boolean gone;
                    try {
                        // A document is deleted through the documents provider and a plain file
                        // directly. A false return or an exception both end in READ_ONLY.
                        gone = archive.uri != null
                                ? DocumentsContract.deleteDocument(getContentResolver(), archive.uri)
                                : archive.file.delete();
                    } catch (IOException | RuntimeException e) {
                        gone = false;
                    }
                    if (!gone) tell(Texts.failure(this, new Failure(Failure.READ_ONLY, archive.name)));
                })
                .setNegativeButton(Texts.t(this, Texts.KEEP), null));
    }

    /**
     * Plays parts from a stored ZIP: unpacks the compressed files of each part beside it, writes
     * the part's index to mount-&lt;edition&gt;-&lt;part&gt;.zmi and selects the archive.
     */
    static final class IndexJob extends Work.Job {
        /**
         * The application context keeps the job from holding this activity while it runs in the
         * background.
         */
        final Context context;
        final Zip zip;
        final List<Install.ArchivePart> plans;
        /** The archive as the game reopens it: a path or a content URI. */
        final String source;

        IndexJob(Context ctx, Zip zip, List<Install.ArchivePart> plans, String source) {
            super(Texts.t(ctx, Texts.JOB_INDEX), null);
            this.context = ctx.getApplicationContext();
            this.zip = zip;
            this.plans = plans;
            this.source = source;
        }

        /**
         * Two passes: first every served part is planned, so total and itemsTotal are known before
         * any byte is copied. Then each part's compressed entries are unpacked and its index is
         * written.
         */
        @Override
        void work() throws IOException {
            Spec spec = Spec.get(context);
            List<Install.ArchivePart> parts = new ArrayList<>();
            List<StoredArchive.Plan> indexes = new ArrayList<>();
            List<File> written = new ArrayList<>();
            try {
                for (Install.ArchivePart plan : plans) for (Install.ArchivePart served : plan.served()) {
                    StoredArchive.Plan index = StoredArchive.plan(zip, plan.root, served.part.needed);
                    parts.add(served);
                    indexes.add(index);
                    total += index.sidecarBytes;
                    itemsTotal += index.sidecarFiles;
                }
                // One 1 MiB buffer is reused for every entry.
                byte[] buffer = new byte[1048576];
                for (int i = 0; i < parts.size(); i++) {
                    File folder = Install.folder(context, spec, parts.get(i).distribution, parts.get(i).part);
                    // A part folder that is missing and cannot be made fails the job with
                    // READ_ONLY.
                    if (!folder.isDirectory() && !folder.mkdirs()) throw new Failure(Failure.READ_ONLY, folder.getPath());
                    for (StoredArchive.Item item : indexes.get(i).items) {
                        // Stored entries are skipped here: only compressed ones are unpacked
                        // beside the archive.
                        if (item.stored()) continue;
                        // file names the current entry in the progress card.
                        file = item.path;
                        File out = new File(folder, item.path);
                        File parent = out.getParentFile();
                        if (!parent.isDirectory() && !parent.mkdirs())
                            throw new Failure(Failure.READ_ONLY, parent.getPath());
                        // The file is listed before it is written, so a partly written file is
                        // deleted on failure too.
                        written.add(out);
                        CRC32 crc = new CRC32();
                        long length = 0;
                        try (InputStream in = zip.open(item.entry); OutputStream to = new FileOutputStream(out)) {
                            // check() runs once per chunk of up to 1 MiB. done adds up over all
                            // entries, and the first pass summed the same sidecar bytes into
                            // total.
                            for (int read; (read = in.read(buffer)) > 0;) {
                                check();
                                to.write(buffer, 0, read);
                                crc.update(buffer, 0, read);
                                length += read;
                                done += read;
                            }
                        }
                        // The copy must match the entry's size and CRC-32. Otherwise the job fails
                        // with CORRUPT for that path.
                        if (length != item.entry.size || crc.getValue() != item.entry.crc)
                            throw new Failure(Failure.CORRUPT, item.path);
                        itemsDone++;
                    }
                }
                // One more check() after the last entry, before any index is written.
                check();
                // The fingerprint is taken once and written into every part's index together with
                // the archive length.
                byte[] fingerprint = StoredArchive.fingerprint(zip);
                for (int i = 0; i < parts.size(); i++) {
                    Spec.Distribution d = parts.get(i).distribution;
                    Spec.Part part = parts.get(i).part;
                    // For edition "pc" and part "game" the index goes to mount-pc-game.zmi in
                    // State's folder.
                    StoredArchive.writeIndex(indexes.get(i), zip.length(), fingerprint,
                            new File(State.folder(context), "mount-" + d.id + "-" + part.id + ".zmi"));
                    // The part keeps its usual folder, and the separate mount key records the
                    // archive source.
                    Install.choose(context, d, part, Install.folder(context, spec, d, part));
                    State.put(context, State.CHOICES, Install.key(d, part) + ".mount", source);
                }
            } catch (IOException | RuntimeException failure) {
                // A failure deletes every unpacked file in written and rethrows.
                for (File out : written) out.delete();
                throw failure;
            } finally {
                // The Zip is closed whether the job succeeds or fails, so an IndexJob that has
                // started owns it.
                close(zip);
            }
        }
    }

    /** Reads a picked GOG setup, then asks for the edition and the destination. */
    private void readSetup(File setup) {
        // Reading the setup runs on a thread behind GOG_READING.
        background(Texts.GOG_READING, () -> Gog.inspect(this, setup), (info, failure) -> {
            if (failure != null) {
                tell(Texts.failure(this, Failure.of(failure)));
                return;
            }
            // With no matching edition the player gets GOG_NOT_FOUND. A single one goes straight
            // to the destination question, and several are offered as a list.
            List<Spec.Distribution> editions = Gog.distributions(info, spec);
            if (editions.isEmpty()) {
                tell(Texts.t(this, Texts.GOG_NOT_FOUND));
            } else if (editions.size() == 1) {
                gogDestination(info, editions.get(0));
            } else {
                String[] titles = new String[editions.size()];
                for (int i = 0; i < titles.length; i++) titles[i] = Texts.of(this, editions.get(i).title);
                ui.show(ui.dialog().setTitle(Texts.t(this, Texts.GOG_EDITION))
                        .setItems(titles, (d, which) -> gogDestination(info, editions.get(which))));
            }
        });
    }

    /** The destination question: the edition's folder, or a game folder in another one. */
    private void gogDestination(Gog.Info info, Spec.Distribution edition) {
        // Only the edition's first part is installed from a GOG setup.
        Spec.Part part = edition.parts.get(0);
        File folder = Install.folder(this, spec, edition, part);
        // A fixed part's folder is used as it is. Otherwise the target comes from the folder and
        // its own name.
        File target = part.fixed ? folder : Install.target(folder, folder.getName());
        Map<String, Runnable> answers = new LinkedHashMap<>();
        answers.put(Texts.t(this, Texts.OK), () -> installGog(info, edition, target));
        // Another folder stores the setup and edition and opens the folder picker. gameFilesResult
        // then installs into a target inside the picked folder.
        if (!part.fixed) answers.put(Texts.t(this, Texts.FOLDER), () -> {
            gogInfo = info;
            gogEdition = edition;
            Pickers.pick(this, Pickers.FOLDER, PICK_FOLDER, spec.storageRoot(), false);
        });
        ask(Texts.t(this, Texts.IMPORT_TITLE), Texts.fmt(this, Texts.IMPORT_BODY,
                Texts.of(this, edition.title), info.setup.getName(), target.getPath(),
                Texts.size(this, Storage.free(target))) + "\n\n" + Texts.t(this, Texts.GOG_DESTINATION),
                answers, null);
    }

    /**
     * Only a successful job clears "importing", so after a failed or stopped one gameFilesStart
     * can find the key at a later start.
     */
    private void installGog(Gog.Info info, Spec.Distribution edition, File target) {
        startJob(new Gog.Job(this, info, edition, target), () -> {
            State.put(this, State.CHOICES, "importing", null);
            settle();
        });
    }

    // ---- Renderer ----

    /** The driver being imported from a file, or null. */
    private VulkanDriver copying;
    /** The Turnip download browser: null while closed, "" for the repository list, else the
     *  repository whose releases (null while loading) show one at a time. */
    private String turnipRepository, turnipError;
    /**
     * The releases of turnipRepository: null while loading, and empty after a failure or when
     * there are none.
     */
    private List<JSONObject> turnipReleases;
    /**
     * The index into turnipReleases of the release shown. 0 is the newest, and it is reset when a
     * repository is opened.
     */
    private int turnipRelease;
    /**
     * Kept in a field so that removeCallbacks matches the posted instance.
     */
    private final Runnable probePoll = this::probePoll;

    /** Duties at start: the GPU probe and a renderer failure to offer. */
    private void rendererStart() {
        // A failure reported by the last start is offered once per page creation, for the edition
        // selected at start.
        probeStart();
        RendererFailure failure = RendererFailure.pending(this, spec, selected);
        if (failure != null) rendererFailure(failure);
    }

    /** The renderer notes of the Play card. */
    private void rendererNotes(LinearLayout card) {
        // The Play card's notes come from the statuses computed by this build and from the last
        // probe report.
        Map<String, String> report = Probe.report(this);
        String chosen = Renderers.chosen(this, spec, selected, hooks);
        boolean explicit = Renderers.explicitChoice(this, spec, selected, hooks) != null;
        String effective = effective(selected, statuses);
        Renderers.Status wanted = Renderers.status(statuses, chosen);
        Renderers.Status used = Renderers.status(statuses, effective);
        List<String> notes = new ArrayList<>();
        // A chosen renderer that is not the one that will run gets a note. An explicit choice
        // reads as switched, a default as a fallback, and the reason is UNAVAILABLE when none is
        // given.
        if (!effective.equals(chosen) && wanted != null)
            notes.add(Texts.fmt(this, explicit ? Texts.R_SWITCHED : Texts.N_FALLBACK, title(chosen, report),
                    wanted.reason != null ? wanted.reason : Texts.t(this, Texts.UNAVAILABLE), title(effective, report)));
        // checked is the first status in list order, other than the one used, that is available
        // and verified.
        Renderers.Status checked = null;
        for (Renderers.Status status : statuses)
            if (checked == null && status != used && status.available && status.verified) checked = status;
        // A usable but unverified renderer is flagged only when a verified alternative exists to
        // name.
        if (used != null && used.available && !used.verified && checked != null)
            notes.add(Texts.fmt(this, Texts.N_UNCHECKED, title(effective, report), title(checked.mode.id, report)));
        // A failure note is shown only when the edition is not running. An empty failed value
        // means no renderer was named, so the default text is used.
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
        for (Renderers.Status status : statuses) {
            Spec.Mode mode = status.mode;
            // The driver key picks the probe report's entries for this mode: for a key s,
            // "s.device", "s.driver" and "s.api".
            String seat = mode.driverKey();
            String device = gpu.renderer, driver = gpu.glesDriver, api = null;
            // A Vulkan mode takes its device from the report for its key, else the report's stock
            // device, else the GL renderer. Its driver is "" without a report.
            if (mode.vulkanKind()) {
                device = report == null ? device
                        : report.getOrDefault(seat + ".device", report.getOrDefault("stock.device", device));
                driver = report == null ? "" : report.getOrDefault(seat + ".driver", "");
                api = report == null ? null : report.get(seat + ".api");
            }
            // Without a reported API version, the system's Vulkan version is shown, and "?" when
            // the system has no Vulkan. GLES modes get this line too.
            if (api == null) api = gpu.vulkan == 0 ? "?" : Gpu.version(gpu.vulkan);
            List<String> lines = new ArrayList<>();
            lines.add(Texts.t(this, status.available ? Texts.AVAILABLE : Texts.UNAVAILABLE)
                    + (status.reason == null ? "" : " · " + status.reason));
            String warning = hooks.rendererWarning(this, mode.id, device, driver);
            if (warning != null) lines.add(warning);
            if (mode.description != null) lines.add(Texts.of(this, mode.description));
            // A mode's minimum graphics version is added only when it is non-zero.
            String graphics = mode.vulkanKind() ? "Vulkan" + (mode.vulkan == 0 ? "" : " " + Gpu.version(mode.vulkan))
                    : "OpenGL ES" + (mode.gles == 0 ? "" : " " + Renderers.glVersion(mode.gles));
            // The shown minimum Android level is the higher of the mode's and the app's own.
            lines.add(Texts.fmt(this, Texts.MODE_MIN, Math.max(mode.minSdk, getApplicationInfo().minSdkVersion),
                    graphics));
            lines.add(Texts.fmt(this, Texts.GPU, device.isEmpty() ? "?" : device, api));
            if (spec.textureSection) {
                // Texture lines appear only with a texture section. A mode that does not read the
                // converted cache says the original textures are used.
                if (!selected.readsCache(mode)) lines.add(Texts.t(this, Texts.TEX_MODE_ORIGINAL));
                lines.add(RendererInfo.textures(this, Launch.textureCaps(this, mode, gpu), spec.formats(selected),
                        selected.textureFormats != null ? selected.textureFormats : mode.originalFormats));
            }
            // An unavailable mode is shown but gets no click action. Choosing a mode stores it for
            // the edition and rebuilds.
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
        // Retry is offered only for a carried report with no probe running. Deleting the report
        // file lets driverChanged start a fresh probe.
        if (Probe.carried(this) && !Probe.running(this))
            card.addView(ui.buttons(ui.button(Texts.t(this, Texts.RETRY_CHECK), Ui.QUIET, () -> {
                new File(State.folder(this), Probe.REPORT).delete();
                driverChanged();
            })));
        // Workarounds that are toggles store "1" or "0" under option.<key>, the same keys Launch
        // reads for options. The others are shown as a title and hint.
        for (VelsatorDevice.Workaround w : VelsatorDevice.workarounds(this, chosenMode, report)) {
            if (w.toggle) {
                card.addView(ui.toggle(w.title, w.hint, w.on,
                        on -> State.put(this, State.CHOICES, "option." + w.key, on ? "1" : "0")));
            } else {
                card.addView(ui.label(w.title, 15, ui.text));
                card.addView(ui.label(w.hint, 12, ui.muted));
            }
        }
        // A driver row appears only when the spec has a mode for that driver.
        if (Probe.turnipMode(spec) != null) driver(card, VulkanDriver.TURNIP);
        if (Probe.panvkMode(spec) != null) driver(card, VulkanDriver.PANVK);
        // The clean-up button removes unused Turnip and PanVK packages in one step, then
        // driverChanged reruns the probe.
        if (!VulkanDriver.TURNIP.unused(this).isEmpty() || !VulkanDriver.PANVK.unused(this).isEmpty())
            card.addView(ui.buttons(ui.button(Texts.t(this, Texts.TURNIP_CLEAN), Ui.QUIET, () -> driverStep(() -> {
                VulkanDriver.TURNIP.removeUnused(this);
                VulkanDriver.PANVK.removeUnused(this);
            }))));
    }

    /** A mode's title as the renderer list shows it; an unknown id as it is. */
    private String title(String id, Map<String, String> report) {
        // An id that is not in the spec, such as a renderer from an older choice, is shown as it
        // is.
        Spec.Mode mode = spec.mode(id);
        return mode == null ? id : RendererInfo.title(mode.kind, mode.title, Texts.t(this, Texts.VK_SYSTEM),
                mode.gles, mode.vulkan, report);
    }

    /** The Turnip or PanVK driver in use, how to choose one from a file, and going back to the port's. */
    private void driver(LinearLayout card, VulkanDriver driver) {
        boolean turnip = driver == VulkanDriver.TURNIP;
        String title = driver.title(this);
        // An empty driver title means the port's own driver, shown as TURNIP_BUILTIN for both
        // kinds.
        title = Texts.fmt(this, turnip ? Texts.TURNIP_DRIVER : Texts.PANVK_DRIVER,
                title.isEmpty() ? Texts.t(this, Texts.TURNIP_BUILTIN) : title);
        // While a package is being copied for this driver, its hint says so, and both drivers'
        // rows are disabled.
        String hint = Texts.t(this, copying == driver ? Texts.TURNIP_COPYING : turnip ? Texts.TURNIP_HINT : Texts.PANVK_HINT);
        Runnable pick = () -> Pickers.pick(this, Pickers.DRIVER, turnip ? PICK_DRIVER : PICK_PANVK, null, false);
        // PanVK has no button text of its own: its row, which says to choose a package, picks it.
        card.addView(ui.choice(title, hint, false, copying == null, turnip || copying != null ? null : pick));
        List<TextView> buttons = new ArrayList<>();
        // Only Turnip gets a separate Choose button, hidden while a copy runs.
        if (turnip && copying == null) buttons.add(ui.button(Texts.t(this, Texts.TURNIP_CHOOSE), Ui.SECONDARY, pick));
        // Reset appears only when a driver has been chosen from a file.
        if (driver.chosen(this) != null)
            buttons.add(ui.button(Texts.t(this, Texts.TURNIP_RESET), Ui.QUIET, () -> driverStep(() -> driver.reset(this))));
        if (turnip && !spec.turnipRepositories.isEmpty())
            buttons.add(ui.button(Texts.t(this, Texts.TURNIP_DOWNLOAD), Ui.SECONDARY, () -> {
                // The Download button toggles the browser between closed (null) and the repository
                // list (""). It also closes it while a repository is open.
                turnipRepository = turnipRepository == null ? "" : null;
                build();
            }));
        if (!buttons.isEmpty()) card.addView(ui.buttons(buttons.toArray(new TextView[0])));
        // The browser is only for Turnip and only while it is open.
        if (turnip && turnipRepository != null) turnipBrowser(card);
    }

    /** The repositories, then the releases of the chosen one, one at a time with their driver files. */
    private void turnipBrowser(LinearLayout card) {
        card.addView(ui.label(Texts.t(this, Texts.TURNIP_REPOS), 13, ui.muted));
        // The open repository is marked as chosen, and tapping one loads its releases.
        for (String repository : spec.turnipRepositories)
            card.addView(ui.choice(repository, null, repository.equals(turnipRepository), true,
                    () -> turnipReleases(repository)));
        // "" shows only the repository list.
        if (turnipRepository.isEmpty()) return;
        // An error shows in the error colour. Otherwise a null list reads as loading, and an empty
        // one as no releases.
        if (turnipError != null || turnipReleases == null || turnipReleases.isEmpty()) {
            card.addView(ui.label(turnipError != null ? turnipError : Texts.t(this, turnipReleases == null
                    ? Texts.TURNIP_LOADING : Texts.TURNIP_NO_RELEASES), 13, turnipError != null ? ui.error : ui.muted));
            return;
        }
        JSONObject release = turnipReleases.get(turnipRelease);
        // A name that is JSON null or empty falls back to tag_name.
        String name = release.isNull("name") ? "" : release.optString("name", "");
        card.addView(ui.label(Texts.t(this, Texts.TURNIP_RELEASE) + ": "
                + (name.isEmpty() ? release.optString("tag_name", "") : name), 15, ui.text));
        String body = release.isNull("body") ? "" : release.optString("body", "").trim();
        card.addView(ui.label(body.isEmpty() ? Texts.t(this, Texts.TURNIP_NO_NOTES) : body, 12, ui.muted));
        JSONArray assets = release.optJSONArray("assets");
        boolean none = true;
        // Only assets whose names end in .zip or .so, in any case, are offered. Each starts a
        // download job, then driverChanged reruns the probe, and rows are disabled while any job
        // runs.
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
        // The list is newest first, so Newer goes down the index and Older goes up. Each button
        // appears only where a release exists in that direction.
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
        // The state is reset and rebuilt first, so the card shows loading at once.
        turnipRepository = repository;
        turnipReleases = null;
        turnipError = null;
        turnipRelease = 0;
        build();
        Context app = getApplicationContext();
        background(-1, () -> {
            List<JSONObject> releases = new ArrayList<>();
            JSONArray all = VelsatorGithub.releases(app, repository);
            for (int i = 0; i < all.length(); i++) {
                JSONObject release = all.optJSONObject(i);
                // Null entries and drafts are skipped, and the order of the GitHub answer is kept.
                if (release != null && !release.optBoolean("draft")) releases.add(release);
            }
            return releases;
        }, (releases, failure) -> {
            // A reply for a repository that is no longer shown is dropped. Opening A and then B
            // ignores A's late answer.
            if (!repository.equals(turnipRepository)) return;
            // A failure leaves an empty list and an error text, so the card shows the error rather
            // than loading.
            turnipReleases = failure == null ? releases : new ArrayList<>();
            turnipError = failure == null ? null : Texts.failure(this, Failure.of(failure));
            build();
        });
    }

    /** A driver change made on the page. */
    private interface DriverStep {
        /**
         * Like Runnable, but the change may throw IOException, which driverStep shows.
         */
        void run() throws IOException;
    }

    /** Makes a driver change; the failure shows in a dialog. */
    private void driverStep(DriverStep step) {
        // driverChanged runs after a failure too, so the page and the probe follow whatever the
        // step left on disk.
        try {
            step.run();
        } catch (IOException e) {
            tell(Texts.failure(this, Failure.of(e)));
        }
        driverChanged();
    }

    /** The driver check runs again for the drivers now chosen. */
    private void driverChanged() {
        // The probe is restarted before the rebuild, so the page can already show it running.
        probeStart();
        build();
    }

    /** Starts the driver check unless it answered for the current drivers, and follows it. */
    private void probeStart() {
        Probe.start(this, spec);
        // At most one probePoll is pending. It is posted only when the probe actually started.
        handler.removeCallbacks(probePoll);
        if (Probe.running(this)) handler.postDelayed(probePoll, 500);
    }

    /** Shows the renderers anew once the driver check has answered. */
    private void probePoll() {
        // The page polls every 500 ms and rebuilds once the probe has ended.
        if (Probe.running(this)) handler.postDelayed(probePoll, 500);
        else build();
    }

    /** Names the renderer that failed at the last start and offers another one to start with. */
    private void rendererFailure(RendererFailure failure) {
        // The edition is captured, so the answers apply to the one that failed even if selected
        // changes while the dialog is open.
        Spec.Distribution d = selected;
        Map<String, String> report = Probe.report(this);
        // A replacement is tried first, then the next status after the failed renderer. With
        // neither, the dialog only explains.
        Renderers.Status offer = Renderers.replacement(statuses, failure.renderer, spec.defaultMode, true);
        if (offer == null) offer = Renderers.next(statuses, failure.renderer);
        String message = Texts.fmt(this, RendererFailure.LOST.equals(failure.kind) ? Texts.RF_LOST : Texts.RF_START,
                title(failure.renderer, report));
        if (!failure.reason.isEmpty()) message += "\n\n" + Texts.fmt(this, Texts.RF_DETAIL, failure.reason);
        message += "\n\n" + (offer == null ? Texts.t(this, Texts.RF_NONE)
                : Texts.fmt(this, Texts.RF_OFFER, title(offer.mode.id, report)));
        // Every way out of the dialog marks the failure answered: cancel, OK, Cancel or starting
        // with the offer. So it is offered once.
        AlertDialog.Builder dialog = ui.dialog().setTitle(Texts.t(this, Texts.RF_TITLE)).setMessage(message)
                .setOnCancelListener(x -> RendererFailure.answered(this, d));
        if (offer == null) {
            dialog.setPositiveButton(Texts.t(this, Texts.OK), (x, w) -> RendererFailure.answered(this, d));
        } else {
            String id = offer.mode.id;
            // Starting with the offer stores it as the edition's renderer before play, so play's
            // renderer choice picks it up.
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
        // Other codes return false. This is the last handler onActivityResult tries.
        if (request != PICK_DRIVER && request != PICK_PANVK) return false;
        Pickers.instantCancel();
        if (result != RESULT_OK || data == null) return true;
        VulkanDriver driver = request == PICK_DRIVER ? VulkanDriver.TURNIP : VulkanDriver.PANVK;
        // The built-in browser answers with a path, the system picker with a document.
        String path = data.getStringExtra(FileBrowserActivity.RESULT);
        // A path comes from the built-in browser and a document from the system picker. Only one
        // of source and uri is non-null.
        File source = path != null ? new File(path) : null;
        Uri uri = path != null ? null : data.getData();
        Context app = getApplicationContext();
        // copying disables both drivers' rows until the install thread answers.
        copying = driver;
        build();
        // The installed value is not used. The probe reruns either way, and a refusal shows its
        // message in the driver's error text.
        background(-1, () -> driver.install(app, uri, source), (installed, refusal) -> {
            copying = null;
            driverChanged();
            if (refusal != null) tell(Texts.fmt(this, driver == VulkanDriver.TURNIP ? Texts.E_TURNIP
                    : Texts.E_PANVK, String.valueOf(refusal.getMessage())));
        });
        return true;
    }

    // ---- Options and textures ----

    /** The texture backend named in port.json, made on first use; null without one. */
    private TextureBackend textureBackend;
    /** The last texture check, and whether one is running. */
    private TextureCheck textureCheck;
    /**
     * Set while checkTextures' thread runs. textures() starts no other check and hides the actions
     * meanwhile.
     */
    private boolean textureChecking;
    /** The quality the player picked for the next conversion (true: the Switch mip trim), or
     *  null for the quality of the converted textures. */
    private Boolean textureTrim;

    /** What a texture check found, for one state of the game folder. */
    private static final class TextureCheck {
        /**
         * key is textureKey of the folder when checked, and quality is the converted textures'
         * quality, null when none are converted.
         */
        String key, quality;
        /**
         * Set on the check thread, and replaced by an empty scan carrying a failure text when the
         * check throws.
         */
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
            // The stored value wins. With none stored, the edition's introDefault decides whether
            // the intro is skipped.
            boolean skip = "1".equals(State.get(this, State.CHOICES, key, selected.introDefault ? "1" : "0"));
            card.addView(ui.toggle(Texts.t(this, Texts.SKIP_INTRO), null, skip, on -> {
                // A failed save tells the player and rebuilds, so the toggle shows the value still
                // stored.
                if (!State.put(this, State.CHOICES, key, on ? "1" : "0")) {
                    tell(Texts.t(this, Texts.E_SAVE_OPTION));
                    build();
                }
            }));
        }
        for (Spec.Option option : spec.options(selected.id)) {
            // Launch keeps a 64-bit-only option off in a 32-bit process, so it is not offered there.
            if (option.arm64Only && !Process.is64Bit()) continue;
            // Renderer settings are the Renderer card's workaround toggles.
            if (option.rendererSetting) continue;
            // A hook editor replaces the standard toggle or choice list for its key, and the HUD
            // button as well.
            View editor = hooks.optionEditor(this, option.key);
            if (editor != null) {
                card.addView(editor);
                continue;
            }
            String value = Launch.option(this, option);
            String title = Texts.of(this, option.title);
            String hint = option.hint != null ? Texts.of(this, option.hint) : null;
            // An option without choices is a toggle storing "1" or "0". It rebuilds only when some
            // renderer mode needs the option.
            if (option.choices.isEmpty()) {
                card.addView(ui.toggle(title, hint, Renderers.on(value),
                        on -> setOption(option, on ? "1" : "0", spec.modesNeed(option.key))));
            } else {
                card.addView(ui.label(title, 15, ui.text));
                if (hint != null) card.addView(ui.label(hint, 12, ui.muted));
                // choices and choiceTitles are parallel lists. Picking a choice always rebuilds,
                // to move the mark.
                for (int i = 0; i < option.choices.size(); i++) {
                    String choice = option.choices.get(i);
                    card.addView(ui.choice(Texts.of(this, option.choiceTitles.get(i)), null,
                            choice.equals(value), true, () -> setOption(option, choice, true)));
                }
            }
            // HUD settings are offered under the FPS counter option only when the spec has the
            // performance HUD.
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
        // A problem from the hooks blocks the save entirely. A successful save may still carry a
        // warning.
        String problem = hooks.optionProblem(this, option.key, value);
        boolean saved = problem == null
                && State.put(this, State.CHOICES, "option." + option.key, value);
        // At most one message shows: the problem first, then a failed save, then the warning.
        CharSequence note = problem != null ? problem
                : !saved ? Texts.t(this, Texts.E_SAVE_OPTION)
                : hooks.optionWarning(this, option.key, value);
        if (note != null) tell(note);
        // An unsaved value always rebuilds, so the control returns to the value still stored.
        if (rebuild || !saved) build();
    }

    /** The FPS display settings: the display level ("1" or "2"), then its fields. */
    private void hudLevels(Spec.Option option) {
        // Only levels "1" and "2" have field sets. Their titles come from the option's choice
        // titles, or the raw value when the option has no such choice.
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
        // The ticks start from the stored mask, or the level's default from HudField.read.
        HudField[] fields = HudField.values();
        String[] names = new String[fields.length];
        boolean[] on = new boolean[fields.length];
        int mask = HudField.read(this, level);
        for (int i = 0; i < fields.length; i++) {
            names[i] = fieldTitle(fields[i]);
            on[i] = fields[i].in(mask);
        }
        // The ticks change only the local array, and nothing is saved unless OK is pressed.
        ui.show(ui.dialog().setTitle(title)
                .setMultiChoiceItems(names, on, (dialog, which, checked) -> on[which] = checked)
                .setNegativeButton(Texts.t(this, Texts.CANCEL), null)
                .setPositiveButton(Texts.t(this, Texts.OK), (dialog, which) -> {
                    // For example GRAPH and CPU ticked give 1 | 4 = 5, stored as "5".
                    int chosen = 0;
                    for (int i = 0; i < fields.length; i++) if (on[i]) chosen |= fields[i].bit;
                    if (!State.put(this, State.CHOICES, HudField.key(level), Integer.toString(chosen)))
                        tell(Texts.t(this, Texts.E_SAVE_OPTION));
                }));
    }

    /** A field's name from its constant: CPU_TEMP gives "CPU temp", BATTERY gives "Battery". */
    private static String fieldTitle(HudField field) {
        // Words of up to three letters are written in capitals. Only the first longer word gets a
        // capital, so GPU_TEMP gives "gpu" as "GPU", then "temp" as it is, making "GPU temp".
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
        // The card exists only with a texture section, a "game" part and a backend that could be
        // made.
        if (!spec.textureSection || part == null || textureBackend() == null) return;
        LinearLayout card = section(Texts.TEXTURES, null, 0);
        if (card == null) return;
        TextureBackend backend = textureBackend;
        card.addView(ui.label(Texts.t(this, Texts.TEX_WHY), 13, ui.muted));
        if (spec.textureHint != null) card.addView(ui.label(Texts.of(this, spec.textureHint), 13, ui.muted));
        String renderer = Renderers.chosen(this, spec, selected, hooks);
        Spec.Mode mode = spec.mode(renderer);
        Map<String, String> report = Probe.report(this);
        // With no probe report or no known mode, DXT support is shown as unknown.
        card.addView(ui.label(Texts.t(this, report == null || mode == null ? Texts.TEX_DXT_UNKNOWN
                : VelsatorDevice.dxt(report, mode) ? Texts.TEX_DXT_YES : Texts.TEX_DXT_NO), 13, ui.text));
        // The scan and its actions need installed files, so only the explanation shows until then.
        if (!Install.ready(this, spec, selected)) return;
        File folder = Install.folder(this, spec, selected, part);
        // Actions and the quality choice are disabled while any job or check runs.
        boolean idle = !Work.busy() && !textureChecking;
        TextureCheck check = textureCheck;
        // A check holds only for the same folder and modification time. A stale or missing one
        // starts a new check when idle and shows nothing more until it answers.
        if (check == null || !check.key.equals(textureKey(folder))) {
            if (idle) checkTextures(folder, null);
            return;
        }
        TextureBackend.Scan scan = check.scan;
        // A failed check shows its message and no actions.
        if (scan.failure != null) {
            card.addView(ui.label(Texts.t(this, Texts.TEX_CHECK_FAILED), 14, ui.error));
            card.addView(ui.label(scan.failure, 12, ui.muted));
            return;
        }
        // Originals found are shown as a count and size, estimated or exact. Nothing to convert
        // and nothing converted reads TEX_NOTHING.
        if (scan.textures > 0)
            card.addView(ui.label(Texts.fmt(this, scan.estimated ? Texts.TEX_ESTIMATE : Texts.TEX_FOUND,
                    scan.textures, Texts.size(this, scan.bytes)), 14, ui.text));
        else if (scan.converted == 0)
            card.addView(ui.label(Texts.t(this, Texts.TEX_NOTHING), 14, ui.text));
        if (scan.sampled) card.addView(ui.label(Texts.t(this, Texts.TEX_SAMPLE), 12, ui.muted));
        if (scan.converted != 0)
            card.addView(ui.label(Texts.fmt(this, Texts.TEX_STATUS, formatName(scan.converted)), 14, ui.good));
        if (scan.originalsRemoved) card.addView(ui.label(Texts.t(this, Texts.TEX_GONE), 12, ui.muted));
        // The quality line is shown in the error colour when the converted textures do not serve
        // the quality picked.
        if (check.quality != null)
            card.addView(ui.label(Texts.fmt(this, Texts.TEX_QUALITY_LINE, qualityName(check.quality)), 12,
                    check.covers ? ui.muted : ui.error));
        List<TextView> actions = new ArrayList<>();
        // Conversion is offered only when originals exist and nothing is converted. Each format
        // needs the backend able to encode it, the device able to sample it and the chosen
        // renderer able to read it.
        if (scan.textures > 0 && scan.converted == 0) {
            for (int target : new int[] {TextureBackend.ETC2, TextureBackend.ASTC}) {
                boolean device = target == TextureBackend.ETC2 ? VelsatorDevice.etc2(report, mode)
                        : VelsatorDevice.astc(report, mode);
                // A finished conversion clears the check, so the rebuild scans again.
                if (backend.canEncode(target) && device && VelsatorTextures.rendererReads(renderer, target))
                    actions.add(ui.button(Texts.fmt(this, Texts.TEX_CONVERT, formatName(target)), Ui.SECONDARY,
                            () -> startJob(new TextureJob(this, backend, folder, target), () -> {
                                textureCheck = null;
                                build();
                            })));
            }
            if (actions.isEmpty()) card.addView(ui.label(Texts.t(this, Texts.TEX_NO_TARGET), 13, ui.error));
        }
        // Undo and deleting the originals run through checkTextures, which scans again after the
        // action.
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
        // All actions are hidden while a job or check runs.
        if (idle && !actions.isEmpty()) card.addView(ui.buttons(actions.toArray(new TextView[0])));
        if (backend instanceof VelsatorTextures && (scan.textures > 0 || scan.converted != 0)) {
            // Without a pick, the mark follows the converted quality: "switch" means trimmed, and
            // anything else, none included, means PC.
            boolean trim = textureTrim != null ? textureTrim : "switch".equals(check.quality);
            card.addView(ui.label(Texts.t(this, Texts.TEX_QUALITY), 14, ui.text));
            for (boolean value : new boolean[] {false, true})
                card.addView(ui.choice(qualityName(value ? "switch" : "pc"), null, value == trim, idle, () -> {
                    // A new quality clears the check, so the next build checks again with the
                    // picked trim.
                    textureTrim = value;
                    textureCheck = null;
                    build();
                }));
        }
    }

    /** The backend named in port.json; null (and logged) when it cannot be made. */
    private TextureBackend textureBackend() {
        // A backend that cannot be made leaves the field null, so each later call tries again and
        // logs again.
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
        // Folder path plus modification time, so a change of the folder's time makes the stored
        // check stale.
        return folder.getAbsolutePath() + ":" + folder.lastModified();
    }

    private static String formatName(int target) {
        // Any value other than ETC2 is named ASTC.
        return target == TextureBackend.ETC2 ? "ETC2" : "ASTC";
    }

    private static String qualityName(String quality) {
        // Any quality other than "switch", null included, is named PC.
        return "switch".equals(quality) ? "Switch" : "PC";
    }

    /**
     * Runs a texture action (undo, delete the originals) if there is one, then checks the
     * textures anew, off the main thread. A failed action shows the backend's message.
     */
    private void checkTextures(File folder, IntSupplier action) {
        // The selected edition, the picked quality and the backend are captured now, so changes on
        // the page while the thread runs do not affect this check.
        textureChecking = true;
        TextureBackend backend = textureBackend;
        Spec.Distribution d = selected;
        Boolean picked = textureTrim;
        Context app = getApplicationContext();
        new Thread(() -> {
            // The action's result decides the message. A negative result shows the backend's
            // message, which is read right after the action.
            int result = action != null ? action.getAsInt() : 0;
            String message = backend.message();
            TextureCheck check = new TextureCheck();
            check.key = textureKey(folder);
            try {
                // A game played from an archive is prepared through VelsatorFiles before the scan,
                // so the scan sees its files.
                if (!Install.mount(app, d, d.part("game")).isEmpty()) VelsatorFiles.launcher(app, folder, d);
                if (backend instanceof VelsatorTextures) {
                    try {
                        check.quality = VelsatorTextures.convertedQuality(folder);
                    } catch (IOException notConverted) {
                        // An IOException here means nothing converted, so the quality is null.
                        check.quality = null;
                    }
                    boolean trim = picked != null ? picked : "switch".equals(check.quality);
                    ((VelsatorTextures) backend).quality(trim);
                    // With nothing converted, there is nothing to serve, and covers stays true.
                    check.covers = check.quality == null || VelsatorTextures.coversQuality(folder, trim);
                }
                check.scan = backend.scan(folder);
            } catch (IOException | RuntimeException e) {
                check.scan = new TextureBackend.Scan();
                check.scan.failure = e.getMessage();
            }
            // The result is handed to the main thread. That is where the flag clears and the page
            // rebuilds.
            handler.post(() -> {
                textureChecking = false;
                textureCheck = check;
                if (result < 0) tell(Texts.fmt(this, Texts.E_IO, message));
                build();
            });
        }, "textures").start();
        // This immediate rebuild hides the actions while the thread runs.
        build();
    }

    /** Converts the game's textures into one format, following the backend's progress. */
    private static final class TextureJob extends Work.Job {
        /**
         * The backend does the conversion, and this job forwards Stop and copies its progress.
         */
        private final TextureBackend backend;
        private final int format;

        TextureJob(Context ctx, TextureBackend backend, File folder, int format) {
            // The folder given to the job becomes its target, which work() converts.
            super(Texts.TEXTURES, Texts.t(ctx, Texts.JOB_TEXTURES), folder);
            this.backend = backend;
            this.format = format;
        }

        @Override
        void cancel() {
            super.cancel();
            // Stop is passed to the backend as well as marking the job cancelled.
            backend.cancel();
        }

        @Override
        void work() throws Exception {
            // -1 stays when convert never returns a value, so the job fails.
            int[] result = {-1};
            Thread convert = new Thread(() -> result[0] = backend.convert(target, format,
                    Runtime.getRuntime().availableProcessors()), "texture-convert");
            convert.start();
            // The job copies progress every 250 ms and passes a pending Stop again while the
            // conversion thread lives.
            while (convert.isAlive()) {
                // convert() clears the backend's stop flag as it begins, so a Stop is passed on again.
                if (cancelled) backend.cancel();
                follow();
                convert.join(250);
            }
            follow();
            // A non-zero result is CANCELLED after a Stop, otherwise IO with the backend's
            // message.
            if (result[0] != 0)
                throw cancelled ? new Failure(Failure.CANCELLED, null) : new Failure(Failure.IO, backend.message());
        }

        /** Copies the backend's progress {done, total, bytesDone, bytesTotal} into the job. */
        private void follow() {
            // The order of the backend's array is items done, items total, bytes done, bytes
            // total.
            long[] progress = backend.progress();
            itemsDone = progress[0];
            itemsTotal = progress[1];
            done = progress[2];
            total = progress[3];
        }
    }

    // ---- Storage, language, updates, about, resource packs, notices ----

    /** The notice dialog on screen, so that a return to the page does not stack another one. */
    private AlertDialog notice;
    /** The player put the all-files access notice off while this page lives. */
    private boolean filesLater;
    /** Storage: the files to remove are being counted; the last clean-up's result line. */
    private boolean counting;
    /**
     * The last clean-up line, in the colour stored in cleanedColour, shown until the next count
     * starts.
     */
    private String cleaned;
    private int cleanedColour;
    /** Updates: a check is running. */
    private boolean checkingUpdates;
    /** Resource packs: the offers found (null before a search), the search and its error. */
    private List<VelsatorPacks.Offer> packOffers;
    /**
     * findingPacks disables the Find button. packsError holds the failure text of the last search.
     */
    private boolean findingPacks;
    private String packsError;
    /** The only pack kind besides the bundled interface that VelsatorData accepts. */
    private static final String PACK = "switch-ui";

    /** Duties on every return to the page: permissions, notices and the automatic update check. */
    private void noticesStart() {
        // The update check is due on its own schedule and does not wait for a notice.
        if (Updates.due(this) && !checkingUpdates) checkUpdates();
        if (notice != null && notice.isShowing()) return;
        // At most one notice per return, in order: all-files access, then local network, then the
        // game-mode tip.
        if (spec.allFilesAccess && !Storage.allFiles(this) && !filesLater) {
            notice = ui.show(ui.dialog().setTitle(Texts.t(this, Texts.NEEDS_FILES_ACCESS))
                    .setMessage(Texts.t(this, Texts.PERM_FILES))
                    .setPositiveButton(Texts.t(this, Texts.ALLOW), (d, w) -> Storage.requestAllFiles(this, 0))
                    .setNegativeButton(Texts.t(this, Texts.NOT_NOW), (d, w) -> filesLater = true));
        } else if (spec.localNetwork && !Storage.granted(this, Storage.LOCAL_NETWORK)
                && State.get(this, State.CHOICES, "asked.localNetwork", null) == null) {
            // The local network question is recorded before it shows, so it is asked once per
            // install. The Play card keeps offering the permission afterwards.
            State.put(this, State.CHOICES, "asked.localNetwork", "1");
            notice = ui.show(ui.dialog().setTitle(Texts.t(this, Texts.LAN_TITLE))
                    .setMessage(Texts.t(this, Texts.LAN_WHY))
                    .setPositiveButton(Texts.t(this, Texts.ALLOW), (d, w) -> requestLocalNetwork())
                    .setNegativeButton(Texts.t(this, Texts.NOT_NOW), null));
        } else if (HyperOs.due(this, spec)) {
            // The tip is recorded as shown before it appears.
            HyperOs.shown();
            gameModeTip();
        }
    }

    private void requestLocalNetwork() {
        // The answer comes back through onRequestPermissionsResult, which rebuilds.
        requestPermissions(new String[] {Storage.LOCAL_NETWORK}, PERMISSIONS);
    }

    /** The vendor's game mode keeps an unlisted app slow: why, and a way to its game tool. */
    private void gameModeTip() {
        // The tip's title, text and tool depend on the vendor, and on Texts' column where that
        // applies.
        int vendor = HyperOs.vendor();
        int column = Texts.column(this);
        String system = HyperOs.system(vendor, Build.MANUFACTURER);
        String tool = HyperOs.tool(vendor, column);
        AlertDialog.Builder tip = ui.dialog().setTitle(Texts.fmt(this, Texts.HYPEROS_TITLE, system))
                .setMessage(Texts.fmt(this, Texts.HYPEROS_WHY, system, HyperOs.advice(vendor, column)))
                .setNegativeButton(Texts.t(this, Texts.HYPEROS_NEVER), (d, w) -> {
                    HyperOs.never(this, true);
                    build();
                })
                .setNeutralButton(Texts.t(this, Texts.HYPEROS_CLOSE), null);
        // The Open button appears only when a tool is known. A failed open names the tool in the
        // message.
        if (tool != null) tip.setPositiveButton(Texts.fmt(this, Texts.HYPEROS_OPEN, tool), (d, w) -> {
            if (!HyperOs.open(this)) tell(Texts.fmt(this, Texts.HYPEROS_FAILED, tool));
        });
        notice = ui.show(tip);
    }

    /**
     * How the last start ended, on the Play card, with the diagnostic report; and the local
     * network permission the notice said can be allowed later on this card.
     */
    private void lastFailure(LinearLayout card) {
        // A refusal and the last exit are read for the selected edition, and either, both or
        // neither can show.
        String refused = Launch.refusal(this, selected);
        String exit = Launch.lastExit(this, selected);
        if (refused != null) card.addView(ui.label(Texts.fmt(this, Texts.REFUSED, refused), 13, ui.error));
        if (exit != null) {
            card.addView(ui.label(Texts.t(this, Texts.LAST_CRASH), 13, ui.text));
            card.addView(ui.label(exit, 13, ui.error));
        }
        if (spec.localNetwork && !Storage.granted(this, Storage.LOCAL_NETWORK)) {
            card.addView(ui.label(Texts.t(this, Texts.PERM_LAN), 13, ui.muted));
            card.addView(ui.buttons(ui.button(Texts.t(this, Texts.ALLOW), Ui.SECONDARY, this::requestLocalNetwork)));
        }
        // The report carries the refusal when there is one, otherwise the last exit, which may be
        // null.
        String error = refused != null ? refused : exit;
        card.addView(ui.buttons(ui.button(Texts.t(this, Texts.COPY_DIAGNOSTICS), Ui.QUIET,
                () -> copyReport(error))));
    }

    /** Copies the support report: the edition, GPU, renderer, textures and the last error. */
    private void copyReport(String error) {
        // The GPU line reads "?" when the GL renderer is unknown, and "-" for Vulkan without a
        // version.
        Gpu gpu = Gpu.get(this);
        String status = (gpu.renderer.isEmpty() ? "?" : gpu.renderer) + ", Vulkan "
                + (gpu.vulkan == 0 ? "-" : Gpu.version(gpu.vulkan));
        String chosen = Renderers.chosen(this, spec, selected, hooks);
        Spec.Mode mode = spec.mode(chosen);
        String textures = "-";
        Spec.Part part = selected.part("game");
        if (spec.textureSection && part != null) {
            try {
                int format = VelsatorTextures.convertedFormat(Install.folder(this, spec, selected, part));
                // A failure to read the converted format puts its message in the report instead.
                textures = format == TextureBackend.ETC2 ? "ETC2" : format == TextureBackend.ASTC ? "ASTC" : "original";
            } catch (IOException e) {
                textures = e.getMessage();
            }
        }
        String report = Diagnostics.report(this, Texts.of(this, selected.title) + " " + selected.version,
                status, mode != null ? mode.title : chosen, textures, error);
        Toast.makeText(this, Texts.t(this, Diagnostics.copy(this, report) ? Texts.DIAGNOSTICS_COPIED
                : Texts.E_CLIPBOARD), Toast.LENGTH_SHORT).show();
    }

    private void storage() {
        // The clean-up appears only when the spec has categories, and the folder rows follow it.
        LinearLayout card = section(Texts.SPACE, null, ui.muted);
        if (card == null) return;
        if (!spec.categories.isEmpty()) {
            for (Spec.Category category : spec.categories)
                card.addView(ui.choice(Texts.of(this, category.title), Texts.of(this, category.hint),
                        false, true, null));
            // While counting, the scan line replaces the last result, and the button is disabled.
            if (counting) card.addView(ui.label(Texts.t(this, Texts.CLEAN_SCAN), 13, ui.muted));
            else if (cleaned != null) card.addView(ui.label(cleaned, 13, cleanedColour));
            TextView clean = ui.button(Texts.t(this, Texts.CLEAN), Ui.SECONDARY, this::clean);
            Ui.enable(clean, !counting);
            card.addView(ui.buttons(clean));
        }
        for (Spec.Folder folder : spec.folders) {
            // A folder's hint is added under its path on a new line, and a tap opens it.
            File path = spec.resolve(this, folder.path);
            String hint = Texts.of(this, folder.hint);
            card.addView(ui.choice(Texts.of(this, folder.title),
                    hint.isEmpty() ? path.getPath() : path.getPath() + "\n" + hint, false, true,
                    () -> openFolder(path)));
        }
    }

    /** Shows a folder in the system's file manager, else in the built-in browser. */
    private void openFolder(File folder) {
        // A folder with no document URI takes the same way as a missing file manager: the built-in
        // browser.
        Uri document = Storage.documentOf(folder);
        try {
            if (document == null) throw new ActivityNotFoundException();
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(document, DocumentsContract.Document.MIME_TYPE_DIR));
        } catch (ActivityNotFoundException noFileManager) {
            startActivity(new Intent(this, FileBrowserActivity.class)
                    .putExtra(FileBrowserActivity.START, folder.getAbsolutePath()));
        }
    }

    /** Counts the files of the clean-up categories, per part of the edition, off the main thread. */
    private void clean() {
        // Counting clears the last result and rebuilds to show the scan line.
        counting = true;
        cleaned = null;
        build();
        Spec.Distribution d = selected;
        background(-1, () -> {
            // The categories are grouped by part id, keeping the spec's order, so each part folder
            // is scanned once.
            Map<String, List<Spec.Category>> byPart = new LinkedHashMap<>();
            for (Spec.Category category : spec.categories)
                byPart.computeIfAbsent(category.part, part -> new ArrayList<>()).add(category);
            List<Cleanup.Plan> plans = new ArrayList<>();
            for (Map.Entry<String, List<Spec.Category>> entry : byPart.entrySet()) {
                Spec.Part part = d.part(entry.getKey());
                // Categories of parts the selected edition does not have are skipped, and so are
                // parts with nothing to remove.
                if (part == null) continue;
                Cleanup.Plan plan = Cleanup.scan(Install.folder(this, spec, d, part), entry.getValue());
                if (!plan.files.isEmpty()) plans.add(plan);
            }
            return plans;
        }, (plans, failure) -> {
            counting = false;
            // A failure becomes an empty plan list plus its text, which cleanAsk shows in place of
            // the question.
            cleanAsk(failure == null ? plans : new ArrayList<>(),
                    failure == null ? null : Texts.failure(this, Failure.of(failure)));
        });
    }

    private void cleanAsk(List<Cleanup.Plan> plans, String failed) {
        // For example, plans of 3 and 2 files give a count of 5 and the sum of their bytes.
        int count = 0;
        long bytes = 0;
        for (Cleanup.Plan plan : plans) {
            count += plan.files.size();
            bytes += plan.bytes;
        }
        // A failure or nothing to remove becomes the card's result line, and no question is asked.
        cleaned = failed != null ? failed : count == 0 ? Texts.t(this, Texts.CLEAN_NONE) : null;
        cleanedColour = failed != null ? ui.error : ui.muted;
        build();
        if (cleaned != null) return;
        ui.show(ui.dialog().setMessage(Texts.fmt(this, Texts.CLEAN_ASK, count, Texts.size(this, bytes)))
                .setPositiveButton(Texts.t(this, Texts.DELETE), (d, w) -> cleanUp(plans, 0, 0))
                .setNegativeButton(Texts.t(this, Texts.CANCEL), null));
    }

    /** Deletes one part's files after another, then tells how much was freed. */
    private void cleanUp(List<Cleanup.Plan> plans, int index, long freed) {
        // Each plan is its own job. Its after starts the next with the freed bytes added, so plans
        // freeing 100 and 50 bytes report 150 at the end. A failed job ends the chain.
        Cleanup.Job job = new Cleanup.Job(this, plans.get(index));
        startJob(job, () -> {
            if (index + 1 < plans.size()) {
                cleanUp(plans, index + 1, freed + job.done);
                return;
            }
            cleaned = Texts.fmt(this, Texts.CLEAN_DONE, Texts.size(this, freed + job.done));
            cleanedColour = ui.good;
            build();
        });
    }

    private void language() {
        // An empty stored language follows the system.
        String chosen = State.get(this, State.CHOICES, "language", "");
        LinearLayout card = section(Texts.LANGUAGE, chosen.isEmpty()
                ? Texts.t(this, Texts.SYSTEM_LANGUAGE) : languageName(chosen), ui.muted);
        if (card == null) return;
        card.addView(ui.choice(Texts.t(this, Texts.SYSTEM_LANGUAGE), null, chosen.isEmpty(), true,
                () -> chooseLanguage(null)));
        for (String tag : spec.languages)
            card.addView(ui.choice(languageName(tag), null, tag.equals(chosen), true,
                    () -> chooseLanguage(tag)));
    }

    /** A language's own name for itself: "English", "Русский", "Deutsch". */
    private static String languageName(String tag) {
        // For "ru" the display name in Russian is "русский", which becomes "Русский". An empty
        // display name falls back to the tag.
        Locale locale = Locale.forLanguageTag(tag);
        String name = locale.getDisplayName(locale);
        return name.isEmpty() ? tag : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /** Stores the language (null follows the system) and lays the page out in it. */
    private void chooseLanguage(String tag) {
        State.put(this, State.CHOICES, "language", tag);
        // Texts' cache is reset before the rebuild, so every card is laid out in the new language.
        Texts.reset();
        build();
    }

    private void updates() {
        // The updates card has no fold heading and no job card. It shows only when the spec
        // enables updates.
        if (!spec.updates) return;
        LinearLayout card = ui.card(page);
        Updates.Info info = Updates.available(this);
        String error = Updates.lastError(this);
        if (checkingUpdates) {
            card.addView(ui.label(Texts.t(this, Texts.CHECKING), 14, ui.muted));
        } else if (info != null) {
            card.addView(ui.label(Texts.fmt(this, Texts.UPDATE_AVAILABLE, info.versionName,
                    Updates.installedName(this)), 15, ui.good));
            if (!info.notes.isEmpty()) {
                card.addView(ui.label(Texts.t(this, Texts.WHATS_NEW), 14, ui.text));
                card.addView(ui.label(info.notes, 13, ui.muted));
            }
            if (!Updates.sameSigner(this, info))
                card.addView(ui.label(Texts.t(this, Texts.UPDATE_SIGNER), 13, Ui.WARNING));
            // Download opens the APK link, else the release page, else the repository's releases.
            String link = !info.apkUrl.isEmpty() ? info.apkUrl
                    : !info.page.isEmpty() ? info.page : spec.githubUrl("/releases");
            card.addView(ui.buttons(ui.button(Texts.t(this, Texts.DOWNLOAD), Ui.SECONDARY, () -> view(link)),
                    ui.button(Texts.t(this, Texts.SKIP_VERSION), Ui.QUIET, () -> {
                        Updates.skip(this, info.versionCode);
                        build();
                    })));
        }
        // An error shows after a check ends. Up to date shows only once some check has been
        // recorded.
        if (!checkingUpdates && error != null) {
            card.addView(ui.label(Texts.fmt(this, Texts.UPDATE_FAILED, error), 13, ui.error));
        } else if (!checkingUpdates && info == null
                && State.getLong(State.read(this, State.UPDATE), "checked", 0) > 0) {
            card.addView(ui.label(Texts.t(this, Texts.UP_TO_DATE), 14, ui.muted));
        }
        TextView check = ui.button(Texts.t(this, Texts.CHECK_UPDATES), Ui.SECONDARY, this::checkUpdates);
        Ui.enable(check, !checkingUpdates);
        card.addView(ui.buttons(check));
        card.addView(ui.toggle(Texts.t(this, Texts.UPDATE_AUTO), null, Updates.automatic(this),
                on -> State.put(this, State.CHOICES, "updates.auto", on ? "1" : "0")));
    }

    /** Asks GitHub for a newer release off the main thread; Updates keeps the answer or error. */
    private void checkUpdates() {
        // The flag disables the button and shows CHECKING until the thread ends.
        checkingUpdates = true;
        build();
        Context app = getApplicationContext();
        new Thread(() -> {
            try {
                Updates.check(app);
            } catch (IOException recorded) {
                // Updates.lastError has it.
            } finally {
                // The flag is cleared even after a failure. The rebuild is skipped for a destroyed
                // page.
                runOnUiThread(() -> {
                    checkingUpdates = false;
                    if (!isDestroyed()) build();
                });
            }
        }, "launcher-updates").start();
    }

    /** Opens a web address in the browser. */
    private void view(String url) {
        // Without a browser the link is only logged as a warning.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException noBrowser) {
            Work.warn("no browser for " + url, noBrowser);
        }
    }

    private void about() {
        // The version line always shows, while the build text and GitHub links show only when the
        // spec has them.
        LinearLayout card = section(Texts.ABOUT, null, ui.muted);
        if (card == null) return;
        card.addView(ui.label(Texts.fmt(this, Texts.VERSION, Updates.installedName(this)), 15, ui.text));
        String build = spec.buildText("build");
        if (!build.isEmpty()) card.addView(ui.label(Texts.fmt(this, Texts.BUILD, build), 13, ui.muted));
        String github = spec.githubUrl("");
        if (github != null) card.addView(ui.buttons(
                ui.button(Texts.t(this, Texts.GITHUB), Ui.SECONDARY, () -> view(github)),
                ui.button(Texts.t(this, Texts.RELEASES), Ui.SECONDARY, () -> view(spec.githubUrl("/releases")))));
        if (!spec.licenses.isEmpty()) card.addView(ui.label(Texts.t(this, Texts.LICENSES), 14, ui.text));
        for (Spec.License license : spec.licenses) {
            // A licence without a title is listed by its file name.
            String title = license.title != null ? Texts.of(this, license.title) : new File(license.path).getName();
            card.addView(ui.choice(title, null, false, true, () -> license(title, license.path)));
        }
        // The game-mode tip can only come up where a vendor's game mode is known.
        if (spec.hyperosNotice && HyperOs.vendor() != HyperOs.NONE)
            card.addView(ui.toggle(Texts.t(this, Texts.HYPEROS_SETTING), null, !HyperOs.never(this),
                    on -> HyperOs.never(this, !on)));
    }

    /** A bundled licence text in a dialog. */
    private void license(String title, String path) {
        // A licence that cannot be read shows the failure text in the same dialog.
        String text;
        try {
            text = Spec.asset(this, path);
        } catch (IOException e) {
            text = Texts.failure(this, Failure.of(e));
        }
        ui.show(ui.dialog().setTitle(title).setMessage(text).setPositiveButton(Texts.t(this, Texts.OK), null));
    }

    private void packs() {
        // The card needs a GitHub repository in the spec and a "game" part.
        Spec.Part part = selected.part("game");
        if (spec.github.isEmpty() || part == null) return;
        File game = Install.folder(this, spec, selected, part);
        LinearLayout card = ui.card(page);
        card.addView(ui.heading(VelsatorDevice.tr(this, "Resource packs", "Наборы ресурсов")));
        // The error of the last pack install is kept under the "resources" store and shown until a
        // pack is installed.
        String error = State.get(this, "resources", PACK + ".error", null);
        if (VelsatorData.installed(this, game, PACK))
            card.addView(ui.label(VelsatorDevice.tr(this, "Interface pack: installed",
                    "Набор интерфейса: установлен"), 14, ui.good));
        else card.addView(ui.label(error != null ? error : VelsatorDevice.tr(this,
                "Interface pack: not installed", "Набор интерфейса: не установлен"), 14,
                error != null ? ui.error : ui.muted));
        if (findingPacks) card.addView(ui.label(Texts.t(this, Texts.TURNIP_LOADING), 13, ui.muted));
        else if (packsError != null) card.addView(ui.label(packsError, 13, ui.error));
        else if (packOffers != null && packOffers.isEmpty())
            card.addView(ui.label(VelsatorDevice.tr(this, "The releases have no resource packs.",
                    "В релизах нет наборов ресурсов."), 13, ui.muted));
        // Each offer starts a PackJob, and on its success a VelsatorData job for the same game
        // folder. Offers are disabled while a job runs.
        if (packOffers != null) for (VelsatorPacks.Offer offer : packOffers)
            card.addView(ui.choice(offer.name, Texts.size(this, offer.size), false, !Work.busy(),
                    () -> startJob(new PackJob(this, game, selected, offer),
                            () -> startJob(new VelsatorData(this, game), null))));
        TextView find = ui.button(VelsatorDevice.tr(this, "Find resource packs", "Найти наборы ресурсов"),
                Ui.SECONDARY, this::findPacks);
        Ui.enable(find, !findingPacks);
        card.addView(ui.buttons(find));
    }

    /** Looks for the pack among the port's GitHub releases, off the main thread. */
    private void findPacks() {
        // The search clears the last error and rebuilds to show loading.
        findingPacks = true;
        packsError = null;
        build();
        Context app = getApplicationContext();
        background(-1, () -> VelsatorPacks.offers(app, spec.github, List.of(PACK)), (offers, failure) -> {
            findingPacks = false;
            // A failure leaves the offers null, so the empty-releases line is not shown, only the
            // error.
            packOffers = offers;
            packsError = failure == null ? null : Texts.failure(this, Failure.of(failure));
            build();
        });
    }

    /** Downloads a resource pack into the game folder; the VelsatorData job then verifies it. */
    private static final class PackJob extends Work.Job {
        /**
         * The application context keeps this job from holding the activity.
         */
        private final Context context;
        private final File game;
        private final Spec.Distribution distribution;
        private final VelsatorPacks.Offer offer;

        /**
         * The job is filed under the Play section, so its progress card appears on the Play card.
         */
        PackJob(Context context, File game, Spec.Distribution distribution, VelsatorPacks.Offer offer) {
            super(Texts.PLAY, VelsatorDevice.tr(context, "Installing the resource pack", "Установка набора ресурсов"),
                    game);
            this.context = context.getApplicationContext();
            this.game = game;
            this.distribution = distribution;
            this.offer = offer;
        }

        @Override
        void work() throws Exception {
            // The progress card names the pack being installed.
            file = offer.name;
            // A stored ZIP is mounted here first, so that the VelsatorData job checks it too.
            VelsatorFiles.launcher(context, game, distribution);
            VelsatorPacks.install(context, game, offer);
        }
    }
}
