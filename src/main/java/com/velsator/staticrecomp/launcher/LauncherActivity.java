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
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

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
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.zip.CRC32;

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
        if (intent.getBooleanExtra(Launch.EXTRA_PLAY, false)) play(selected);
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
        if (after != null) followed = job;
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

    /** The GOG installer and edition whose destination folder is being picked, else null. */
    private Gog.Info gogInfo;
    private Spec.Distribution gogEdition;

    /** A picked ZIP archive, read and planned. */
    private static final class Archive {
        String name, source;
        File file;
        Uri uri;
        Zip zip;
        List<Install.ArchivePart> plans;
        /** The compressed bytes unpacked beside it when it is played from, -1 when it cannot be. */
        long sidecar = -1;
    }

    /** Work for a thread of its own. */
    private interface Step<T> {
        T run() throws Exception;
    }

    /** Duties at start: an interrupted import. */
    private void gameFilesStart() {
        Pickers.resetInstantCancels();
        String importing = State.get(this, State.CHOICES, "importing", "");
        // A GOG job of this process may still be writing there.
        if (importing.isEmpty() || Work.busy()) return;
        if (Install.recover(new File(importing))) alert(Texts.t(this, Texts.INTERRUPTED));
        State.put(this, State.CHOICES, "importing", null);
    }

    private void gameFiles() {
        LinearLayout card = section(Texts.GAME_FILES, null, ui.muted);
        if (card == null) return;
        for (Spec.Part part : selected.parts) {
            String mount = Install.mount(this, selected, part);
            card.addView(ui.choice(Texts.of(this, part.title), mount.isEmpty()
                    ? Install.folder(this, spec, selected, part).getPath() : mount, false, true, null));
            if (part.fixed) card.addView(ui.label(Texts.t(this, Texts.FIXED_HINT), 12, ui.muted));
        }
        if (spec.gameFilesHint != null)
            card.addView(ui.label(Texts.of(this, spec.gameFilesHint), 13, ui.muted));
        TextView folder = ui.button(Texts.t(this, Texts.IMPORT_FOLDER), Ui.SECONDARY,
                () -> Pickers.pick(this, Pickers.FOLDER, PICK_FOLDER, spec.storageRoot(), false));
        TextView archive = ui.button(Texts.t(this, Texts.IMPORT_ARCHIVE), Ui.SECONDARY,
                () -> Pickers.pick(this, Pickers.ZIP, PICK_ZIP, spec.storageRoot(), false));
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
        if (request != PICK_FOLDER && request != PICK_ZIP && request != PICK_GOG) return false;
        Pickers.instantCancel();
        Gog.Info gog = request == PICK_FOLDER ? gogInfo : null;
        gogInfo = null;
        if (result != RESULT_OK || data == null) return true;
        // The built-in browser answers with a path, the system picker with a document.
        String path = data.getStringExtra(FileBrowserActivity.RESULT);
        Uri uri = path == null ? data.getData() : null;
        if (path == null && uri == null) return true;
        if (request == PICK_ZIP) {
            openArchive(path != null ? new File(path) : null, uri);
            return true;
        }
        File picked = path != null ? new File(path)
                : request == PICK_FOLDER ? Storage.treePath(uri) : localFile(uri);
        if (picked == null) alert(request == PICK_FOLDER ? Texts.t(this, Texts.E_NO_PATH)
                : Texts.failure(this, new Failure(Failure.REMOTE, null)));
        else if (request == PICK_GOG) readSetup(picked);
        else if (gog != null) installGog(gog, gogEdition, Install.target(picked,
                Install.folder(this, spec, gogEdition, gogEdition.parts.get(0)).getName()));
        else importFolder(picked);
        return true;
    }

    private void alert(String message) {
        ui.show(ui.dialog().setMessage(message).setPositiveButton(Texts.t(this, Texts.OK), null));
    }

    /**
     * A question with a row of answers and Cancel; cancel runs when it closes without an answer.
     */
    private void ask(String title, CharSequence message, Map<String, Runnable> answers,
            Runnable cancel) {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(ui.dp(24), ui.dp(8), ui.dp(24), 0);
        content.addView(ui.label(message, 14, ui.text));
        AlertDialog[] dialog = new AlertDialog[1];
        boolean[] answered = {false};
        List<TextView> buttons = new ArrayList<>();
        for (Map.Entry<String, Runnable> answer : answers.entrySet())
            buttons.add(ui.button(answer.getKey(), Ui.SECONDARY, () -> {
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

    /**
     * Runs step on its own thread, with a note while it runs (none for -1), then hands its result
     * or failure to then on this page.
     */
    private <T> Thread background(int note, Step<T> step, BiConsumer<T, Exception> then) {
        AlertDialog wait = note < 0 ? null
                : ui.show(ui.dialog().setMessage(Texts.t(this, note)).setCancelable(false));
        Thread thread = new Thread(() -> {
            T value = null;
            Exception failure = null;
            try {
                value = step.run();
            } catch (Exception e) {
                failure = e;
            }
            T result = value;
            Exception error = failure;
            runOnUiThread(() -> {
                if (wait != null) wait.dismiss();
                if (!isDestroyed()) then.accept(result, error);
            });
        }, "launcher-files");
        thread.start();
        return thread;
    }

    /** A picked document as a plain file, or null when it is not one on the device. */
    private File localFile(Uri uri) {
        try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r")) {
            return descriptor == null ? null : Storage.fileOf(uri, descriptor);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Finds the game files from a picked folder and asks how to import them. */
    private void importFolder(File start) {
        background(Texts.SEARCHING, () -> {
            List<Install.Found> mine = new ArrayList<>();
            for (Install.Found found : Install.discover(spec, start))
                if (found.distribution == selected) mine.add(found);
            return List.of(mine, Install.others(spec.distributions, selected, start, mine));
        }, (found, failure) -> {
            if (failure != null) {
                alert(Texts.failure(this, Failure.of(failure)));
                return;
            }
            List<Install.Found> mine = found.get(0), others = found.get(1);
            if (!mine.isEmpty()) {
                askImport(mine, others);
            } else if (others.isEmpty()) {
                alert(Texts.t(this, Texts.NOTHING_FOUND));
            } else {
                adopt(others, List.of(), null);
                alert(Texts.fmt(this, Texts.NO_EDITION, Texts.of(this, selected.title), start.getPath()));
            }
        });
    }

    /** The import question: copy, move or use the found folders in place. */
    private void askImport(List<Install.Found> mine, List<Install.Found> others) {
        List<File> sources = new ArrayList<>(), targets = new ArrayList<>();
        List<List<Glob>> needed = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        boolean fixed = false;
        for (Install.Found found : mine) {
            File folder = Install.folder(this, spec, found.distribution, found.part);
            File target = found.part.fixed ? folder : Install.target(folder, found.folder.getName());
            fixed |= found.part.fixed;
            sources.add(found.folder);
            targets.add(target);
            needed.add(found.part.needed);
            if (body.length() > 0) body.append("\n\n");
            body.append(Texts.fmt(this, Texts.IMPORT_BODY, Texts.of(this, found.part.title),
                    found.folder.getPath(), target.getPath(), Texts.size(this, Storage.free(target))));
            String[] held = target.list();
            if (held != null && held.length > 0) body.append('\n').append(Texts.t(this, Texts.REPLACE));
        }
        Map<String, Runnable> answers = new LinkedHashMap<>();
        // The other editions' parts found there keep their folders.
        answers.put(Texts.t(this, Texts.COPY), () -> startJob(new Install.CopyJob(this, sources,
                targets, needed), () -> adopt(others, mine, targets)));
        answers.put(Texts.t(this, Texts.MOVE), () -> startJob(new Install.MoveJob(this, sources,
                targets), () -> adopt(others, mine, targets)));
        // A fixed part is read only from its own folder.
        if (!fixed) answers.put(Texts.t(this, Texts.USE_HERE),
                () -> adopt(others, mine, null));
        ask(Texts.t(this, Texts.IMPORT_TITLE), body, answers, null);
    }

    /**
     * Chooses the found folders of the other editions, and those of this one or the targets they
     * went to.
     */
    private void adopt(List<Install.Found> others, List<Install.Found> mine, List<File> targets) {
        for (Install.Found part : others) Install.choose(this, part.distribution, part.part, part.folder);
        for (int i = 0; i < mine.size(); i++) {
            Install.Found part = mine.get(i);
            Install.choose(this, part.distribution, part.part,
                    targets == null ? part.folder : targets.get(i));
        }
        settle();
    }

    /** After new game files: the user folders of the parts now present, and the page anew. */
    private void settle() {
        Install.ensureUserFolders(this, spec);
        build();
    }

    /** Opens a picked ZIP (a path or a document), checks its MD5 when its name carries one, plans it. */
    private void openArchive(File file, Uri uri) {
        Archive archive = new Archive();
        ParcelFileDescriptor descriptor;
        try {
            if (uri != null) {
                descriptor = getContentResolver().openFileDescriptor(uri, "r");
                if (descriptor == null) throw new FileNotFoundException(uri.toString());
                // A pipe or socket (a file in a cloud) cannot be read as an archive.
                if (!Storage.seekable(descriptor)) {
                    descriptor.close();
                    throw new Failure(Failure.REMOTE, null);
                }
                archive.file = Storage.fileOf(uri, descriptor);
                archive.name = Storage.displayName(this, uri, archive.file);
                archive.source = uri.toString();
                archive.uri = uri;
            } else {
                descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                archive.file = file;
                archive.name = file.getName();
                archive.source = file.getAbsolutePath();
            }
        } catch (IOException | RuntimeException e) {
            alert(Texts.failure(this, Failure.of(e)));
            return;
        }
        FileChannel channel = new ParcelFileDescriptor.AutoCloseInputStream(descriptor).getChannel();
        String md5 = ArchiveMd5.expected(archive.name);
        Thread[] reader = new Thread[1];
        ArchiveCheckDialog check = md5 == null ? null
                : new ArchiveCheckDialog(this, ui, () -> reader[0].interrupt());
        reader[0] = background(check == null ? Texts.READING : -1, () -> {
            try {
                if (check != null) {
                    check.start(archive.name);
                    if (!ArchiveMd5.matches(channel, md5, check))
                        throw new Failure(Failure.MD5_MISMATCH, md5);
                }
                archive.zip = new Zip(channel);
                archive.plans = Install.plan(archive.zip, spec);
                archive.sidecar = sidecarBytes(archive.zip, archive.plans);
                return archive;
            } catch (Exception e) {
                channel.close();
                throw e;
            }
        }, (read, failure) -> {
            if (check != null) check.close();
            if (failure != null) {
                // A stopped check needs no word.
                if (check == null || !check.cancelled()) alert(Texts.failure(this, Failure.of(failure)));
            } else if (read.plans.isEmpty()) {
                close(read.zip);
                alert(Texts.t(this, Texts.NOTHING_FOUND));
            } else {
                askArchive(read);
            }
        });
    }

    /**
     * The bytes of the compressed files that are unpacked beside the archive when its parts are
     * played from it, or -1 when a part may not be, or its required files are compressed.
     */
    private static long sidecarBytes(Zip zip, List<Install.ArchivePart> plans) {
        long sidecar = 0;
        for (Install.ArchivePart plan : plans) for (Install.ArchivePart served : plan.served()) {
            if (!served.part.mount) return -1;
            StoredArchive.Plan index;
            try {
                index = StoredArchive.plan(zip, plan.root, served.part.needed);
            } catch (IOException e) {
                return -1;
            }
            for (String path : served.part.required) {
                boolean stored = path.endsWith("/");
                for (StoredArchive.Item item : index.items)
                    if (StoredArchive.key(item.path).equals(StoredArchive.key(path))) stored = item.stored();
                if (!stored) return -1;
            }
            sidecar += index.sidecarBytes;
        }
        return plans.isEmpty() ? -1 : sidecar;
    }

    private static void close(Zip zip) {
        try {
            zip.close();
        } catch (IOException ignored) {
            // Only read from.
        }
    }

    /** The archive question: unpack it, or play from it when its parts allow that. */
    private void askArchive(Archive archive) {
        List<File> targets = new ArrayList<>();
        String stem = archive.name.replaceFirst("(?i)\\.zip$", "");
        for (Install.ArchivePart plan : archive.plans) {
            File folder = Install.folder(this, spec, plan.distribution, plan.part);
            targets.add(plan.part.fixed ? folder : Install.target(folder, stem));
        }
        List<File> distinct = Install.distinct(archive.plans, targets);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < archive.plans.size(); i++) {
            List<String> titles = new ArrayList<>();
            for (Install.ArchivePart served : archive.plans.get(i).served())
                titles.add(Texts.of(this, served.part.title));
            if (body.length() > 0) body.append("\n\n");
            body.append(Texts.fmt(this, Texts.IMPORT_BODY, String.join(", ", titles), archive.name,
                    distinct.get(i).getPath(), Texts.size(this, Storage.free(distinct.get(i)))));
        }
        Map<String, Runnable> answers = new LinkedHashMap<>();
        answers.put(Texts.t(this, Texts.UNPACK), () -> {
            if (!startJob(new Install.UnpackJob(this, archive.zip, archive.plans, distinct),
                    () -> unpacked(archive, distinct))) close(archive.zip);
        });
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
                        Work.warn("archive permission: " + e, e);
                    }
                }
                if (!startJob(new IndexJob(this, archive.zip, archive.plans, archive.source),
                        this::settle)) close(archive.zip);
            });
        }
        ask(Texts.t(this, Texts.IMPORT_TITLE), body, answers, () -> close(archive.zip));
    }

    /** After unpacking: the parts served take their new folders, then the archive may go. */
    private void unpacked(Archive archive, List<File> targets) {
        for (int i = 0; i < archive.plans.size(); i++)
            for (Install.ArchivePart served : archive.plans.get(i).served())
                Install.choose(this, served.distribution, served.part, targets.get(i));
        settle();
        ui.show(ui.dialog().setMessage(Texts.fmt(this, Texts.DELETE_ARCHIVE, targets.get(0).getPath(),
                        archive.name, Texts.size(this, archive.zip.length())))
                .setPositiveButton(Texts.t(this, Texts.DELETE), (d, w) -> {
                    boolean gone;
                    try {
                        gone = archive.uri != null
                                ? DocumentsContract.deleteDocument(getContentResolver(), archive.uri)
                                : archive.file.delete();
                    } catch (IOException | RuntimeException e) {
                        gone = false;
                    }
                    if (!gone) alert(Texts.failure(this, new Failure(Failure.READ_ONLY, archive.name)));
                })
                .setNegativeButton(Texts.t(this, Texts.KEEP), null));
    }

    /**
     * Plays parts from a stored ZIP: unpacks the compressed files of each part beside it, writes
     * the part's index to mount-&lt;edition&gt;-&lt;part&gt;.zmi and selects the archive.
     */
    static final class IndexJob extends Work.Job {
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
                byte[] buffer = new byte[1048576];
                for (int i = 0; i < parts.size(); i++) {
                    File folder = Install.folder(context, spec, parts.get(i).distribution, parts.get(i).part);
                    if (!folder.isDirectory() && !folder.mkdirs()) throw new Failure(Failure.READ_ONLY, folder.getPath());
                    for (StoredArchive.Item item : indexes.get(i).items) {
                        if (item.stored()) continue;
                        file = item.path;
                        File out = new File(folder, item.path);
                        File parent = out.getParentFile();
                        if (!parent.isDirectory() && !parent.mkdirs())
                            throw new Failure(Failure.READ_ONLY, parent.getPath());
                        written.add(out);
                        CRC32 crc = new CRC32();
                        long length = 0;
                        try (InputStream in = zip.open(item.entry); OutputStream to = new FileOutputStream(out)) {
                            for (int read; (read = in.read(buffer)) > 0;) {
                                check();
                                to.write(buffer, 0, read);
                                crc.update(buffer, 0, read);
                                length += read;
                                done += read;
                            }
                        }
                        if (length != item.entry.size || crc.getValue() != item.entry.crc)
                            throw new Failure(Failure.CORRUPT, item.path);
                        itemsDone++;
                    }
                }
                check();
                byte[] fingerprint = StoredArchive.fingerprint(zip);
                for (int i = 0; i < parts.size(); i++) {
                    Spec.Distribution d = parts.get(i).distribution;
                    Spec.Part part = parts.get(i).part;
                    StoredArchive.writeIndex(indexes.get(i), zip.length(), fingerprint,
                            new File(State.folder(context), "mount-" + d.id + "-" + part.id + ".zmi"));
                    Install.choose(context, d, part, Install.folder(context, spec, d, part));
                    State.put(context, State.CHOICES, Install.key(d, part) + ".mount", source);
                }
            } catch (IOException | RuntimeException failure) {
                for (File out : written) out.delete();
                throw failure;
            } finally {
                close(zip);
            }
        }
    }

    /** Reads a picked GOG setup, then asks for the edition and the destination. */
    private void readSetup(File setup) {
        background(Texts.GOG_READING, () -> Gog.inspect(this, setup), (info, failure) -> {
            if (failure != null) {
                alert(Texts.failure(this, Failure.of(failure)));
                return;
            }
            List<Spec.Distribution> editions = Gog.distributions(info, spec);
            if (editions.isEmpty()) {
                alert(Texts.t(this, Texts.GOG_NOT_FOUND));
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
        Spec.Part part = edition.parts.get(0);
        File folder = Install.folder(this, spec, edition, part);
        File target = part.fixed ? folder : Install.target(folder, folder.getName());
        Map<String, Runnable> answers = new LinkedHashMap<>();
        answers.put(Texts.t(this, Texts.OK), () -> installGog(info, edition, target));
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

    private void installGog(Gog.Info info, Spec.Distribution edition, File target) {
        startJob(new Gog.Job(this, info, edition, target), () -> {
            State.put(this, State.CHOICES, "importing", null);
            settle();
        });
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
