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
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
        // A job that ended before the page was built again is followed once more, so its after runs.
        if (after != null) followed = job;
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

    /** The notice dialog on screen, so that a return to the page does not stack another one. */
    private AlertDialog notice;
    /** The player put the all-files access notice off while this page lives. */
    private boolean filesLater;
    /** Storage: the files to remove are being counted; the last clean-up's result line. */
    private boolean counting;
    private String cleaned;
    private int cleanedColour;
    /** Updates: a check is running. */
    private boolean checkingUpdates;
    /** Resource packs: the offers found (null before a search), the search and its error. */
    private List<VelsatorPacks.Offer> packOffers;
    private boolean findingPacks;
    private String packsError;
    /** The only pack kind besides the bundled interface that VelsatorData accepts. */
    private static final String PACK = "switch-ui";

    /** Duties on every return to the page: permissions, notices and the automatic update check. */
    private void noticesStart() {
        if (Updates.due(this) && !checkingUpdates) checkUpdates();
        if (notice != null && notice.isShowing()) return;
        if (spec.allFilesAccess && !Storage.allFiles(this) && !filesLater) {
            notice = ui.show(ui.dialog().setTitle(Texts.t(this, Texts.NEEDS_FILES_ACCESS))
                    .setMessage(Texts.t(this, Texts.PERM_FILES))
                    .setPositiveButton(Texts.t(this, Texts.ALLOW), (d, w) -> Storage.requestAllFiles(this, 0))
                    .setNegativeButton(Texts.t(this, Texts.NOT_NOW), (d, w) -> filesLater = true));
        } else if (spec.localNetwork && !Storage.granted(this, Storage.LOCAL_NETWORK)
                && State.get(this, State.CHOICES, "asked.localNetwork", null) == null) {
            State.put(this, State.CHOICES, "asked.localNetwork", "1");
            notice = ui.show(ui.dialog().setTitle(Texts.t(this, Texts.LAN_TITLE))
                    .setMessage(Texts.t(this, Texts.LAN_WHY))
                    .setPositiveButton(Texts.t(this, Texts.ALLOW), (d, w) -> requestLocalNetwork())
                    .setNegativeButton(Texts.t(this, Texts.NOT_NOW), null));
        } else if (HyperOs.due(this, spec)) {
            HyperOs.shown();
            gameModeTip();
        }
    }

    private void requestLocalNetwork() {
        requestPermissions(new String[] {Storage.LOCAL_NETWORK}, PERMISSIONS);
    }

    /** The vendor's game mode keeps an unlisted app slow: why, and a way to its game tool. */
    private void gameModeTip() {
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
        if (tool != null) tip.setPositiveButton(Texts.fmt(this, Texts.HYPEROS_OPEN, tool), (d, w) -> {
            if (!HyperOs.open(this)) ui.show(ui.dialog().setMessage(Texts.fmt(this, Texts.HYPEROS_FAILED, tool))
                    .setPositiveButton(Texts.t(this, Texts.OK), null));
        });
        notice = ui.show(tip);
    }

    /**
     * How the last start ended, on the Play card, with the diagnostic report; and the local
     * network permission the notice said can be allowed later on this card.
     */
    private void lastFailure(LinearLayout card) {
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
        String error = refused != null ? refused : exit;
        card.addView(ui.buttons(ui.button(Texts.t(this, Texts.COPY_DIAGNOSTICS), Ui.QUIET,
                () -> copyReport(error))));
    }

    /** Copies the support report: the edition, GPU, renderer, textures and the last error. */
    private void copyReport(String error) {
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
                textures = format == 1 ? "ETC2" : format == 2 ? "ASTC" : "original";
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
        LinearLayout card = section(Texts.SPACE, null, ui.muted);
        if (card == null) return;
        if (!spec.categories.isEmpty()) {
            for (Spec.Category category : spec.categories)
                card.addView(ui.choice(Texts.of(this, category.title), Texts.of(this, category.hint),
                        false, true, null));
            if (counting) card.addView(ui.label(Texts.t(this, Texts.CLEAN_SCAN), 13, ui.muted));
            else if (cleaned != null) card.addView(ui.label(cleaned, 13, cleanedColour));
            TextView clean = ui.button(Texts.t(this, Texts.CLEAN), Ui.SECONDARY, this::clean);
            Ui.enable(clean, !counting);
            card.addView(ui.buttons(clean));
        }
        for (Spec.Folder folder : spec.folders) {
            File path = spec.resolve(this, folder.path);
            String hint = Texts.of(this, folder.hint);
            card.addView(ui.choice(Texts.of(this, folder.title),
                    hint.isEmpty() ? path.getPath() : path.getPath() + "\n" + hint, false, true,
                    () -> openFolder(path)));
        }
    }

    /** Shows a folder in the system's file manager, else in the built-in browser. */
    private void openFolder(File folder) {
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
        counting = true;
        cleaned = null;
        build();
        Spec.Distribution d = selected;
        new Thread(() -> {
            Map<String, List<Spec.Category>> byPart = new LinkedHashMap<>();
            for (Spec.Category category : spec.categories)
                byPart.computeIfAbsent(category.part, part -> new ArrayList<>()).add(category);
            List<Cleanup.Plan> plans = new ArrayList<>();
            String error = null;
            try {
                for (Map.Entry<String, List<Spec.Category>> entry : byPart.entrySet()) {
                    Spec.Part part = d.part(entry.getKey());
                    if (part == null) continue;
                    Cleanup.Plan plan = Cleanup.scan(Install.folder(this, spec, d, part), entry.getValue());
                    if (!plan.files.isEmpty()) plans.add(plan);
                }
            } catch (IOException e) {
                error = Texts.failure(this, Failure.of(e));
            }
            String failed = error;
            runOnUiThread(() -> {
                counting = false;
                cleanAsk(plans, failed);
            });
        }, "launcher-clean").start();
    }

    private void cleanAsk(List<Cleanup.Plan> plans, String failed) {
        int count = 0;
        long bytes = 0;
        for (Cleanup.Plan plan : plans) {
            count += plan.files.size();
            bytes += plan.bytes;
        }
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
        Locale locale = Locale.forLanguageTag(tag);
        String name = locale.getDisplayName(locale);
        return name.isEmpty() ? tag : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /** Stores the language (null follows the system) and lays the page out in it. */
    private void chooseLanguage(String tag) {
        State.put(this, State.CHOICES, "language", tag);
        Texts.reset();
        build();
    }

    private void updates() {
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
            String link = !info.apkUrl.isEmpty() ? info.apkUrl
                    : !info.page.isEmpty() ? info.page : spec.githubUrl("/releases");
            card.addView(ui.buttons(ui.button(Texts.t(this, Texts.DOWNLOAD), Ui.SECONDARY, () -> view(link)),
                    ui.button(Texts.t(this, Texts.SKIP_VERSION), Ui.QUIET, () -> {
                        Updates.skip(this, info.versionCode);
                        build();
                    })));
        }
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
        checkingUpdates = true;
        build();
        Context app = getApplicationContext();
        new Thread(() -> {
            try {
                Updates.check(app);
            } catch (IOException recorded) {
                // Updates.lastError has it.
            } finally {
                runOnUiThread(() -> {
                    checkingUpdates = false;
                    if (!isDestroyed()) build();
                });
            }
        }, "launcher-updates").start();
    }

    /** Opens a web address in the browser. */
    private void view(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException noBrowser) {
            Work.warn("no browser for " + url, noBrowser);
        }
    }

    private void about() {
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
        String text;
        try {
            text = Spec.asset(this, path);
        } catch (IOException e) {
            text = Texts.failure(this, Failure.of(e));
        }
        ui.show(ui.dialog().setTitle(title).setMessage(text).setPositiveButton(Texts.t(this, Texts.OK), null));
    }

    private void packs() {
        Spec.Part part = selected.part("game");
        if (spec.github.isEmpty() || part == null) return;
        File game = Install.folder(this, spec, selected, part);
        LinearLayout card = ui.card(page);
        card.addView(ui.heading(VelsatorDevice.tr(this, "Resource packs", "Наборы ресурсов")));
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
        findingPacks = true;
        packsError = null;
        build();
        Context app = getApplicationContext();
        new Thread(() -> {
            List<VelsatorPacks.Offer> found = null;
            String error = null;
            try {
                found = VelsatorPacks.offers(app, spec.github, List.of(PACK));
            } catch (Exception e) {
                error = Texts.failure(app, Failure.of(e));
            }
            List<VelsatorPacks.Offer> offers = found;
            String failed = error;
            runOnUiThread(() -> {
                findingPacks = false;
                packOffers = offers;
                packsError = failed;
                if (!isDestroyed()) build();
            });
        }, "launcher-packs").start();
    }

    /** Downloads a resource pack into the game folder; the VelsatorData job then verifies it. */
    private static final class PackJob extends Work.Job {
        private final Context context;
        private final File game;
        private final Spec.Distribution distribution;
        private final VelsatorPacks.Offer offer;

        PackJob(Context context, File game, Spec.Distribution distribution, VelsatorPacks.Offer offer) {
            super(0, VelsatorDevice.tr(context, "Installing the resource pack", "Установка набора ресурсов"),
                    game);
            this.context = context.getApplicationContext();
            this.game = game;
            this.distribution = distribution;
            this.offer = offer;
        }

        @Override
        void work() throws Exception {
            file = offer.name;
            // A stored ZIP is mounted here first, so that the VelsatorData job checks it too.
            VelsatorFiles.launcher(context, game, distribution);
            VelsatorPacks.install(context, game, offer);
        }
    }
}
