/*
 * Drives the Game files section of the launcher page under Robolectric, using folders, ZIPs and
 * installers that the tests build in external storage. Each test clicks views by tag and answers
 * the picker the page started, either as a system picker or through FileBrowserActivity with
 * browse. It then waits with until or finish while the page's worker thread and the main looper
 * run. The static helpers are shared with GameFilesRulesTest. until and finish poll Work.current
 * and the latest AlertDialog, so each test starts with Work.current cleared.
 */
package com.velsator.staticrecomp.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.system.Os;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velsator.staticrecomp.Start;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Game files section, driven from the launcher page with files the tests make. */
@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {
    /**
     * The two files that gameFolder and zip put in place as the edition's required files.
     */
    static final String IDX = "textures-s3.idx", DAT = "textures-s3.dat";

    LauncherActivity page;
    Spec spec;
    Spec.Distribution edition;
    /** The edition's game folder, {storage}/game. */
    File game;

    @Before
    public void open() throws Exception {
        // Work.current is static, so a finished job from an earlier test would let finish return
        // at once.
        Work.current = null;
        page = (LauncherActivity) Start.open();
        spec = Spec.get(page);
        edition = spec.distributions.get(0);
        // The folder the first distribution's game part is imported into, which the tests check
        // after each job.
        game = Install.folder(page, spec, edition, edition.part("game"));
    }

    @Test
    public void importsAFolderPickedInTheSystemPicker() throws Exception {
        grantNotifications();
        File source = gameFolder("PCGame");
        // A system picker answers both of Pickers' actions.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "Picker";
        PackageManager pm = page.getPackageManager();
        shadowOf(pm).addResolveInfoForIntent(Pickers.systemIntent(Pickers.FOLDER, null), picker);
        shadowOf(pm).addResolveInfoForIntent(Pickers.systemIntent(Pickers.ZIP, null), picker);

        click(root(page), "Import from a folder…");
        Intent started = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.getAction());
        // The tree URI names PCGame on the primary volume, which the page resolves to that folder
        // in external storage.
        shadowOf(page).receiveResult(started, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(Storage.EXTERNAL, "primary:PCGame")));
        until(() -> texts(dialog()).contains("Import the game files?"));
        assertTrue(text(dialog()).contains(source.getPath() + " → " + game.getPath()));

        click(root(dialog()), "Copy");
        finish();
        assertTrue(texts(root(page)).contains("Done"));
        // Both folders hold DAT afterwards, because the folder is copied, not moved.
        assertTrue(new File(game, DAT).isFile() && new File(source, DAT).isFile());
        assertEquals(game.getPath(), State.get(page, State.CHOICES, "part.velsator.game", ""));
        assertTrue(texts(root(page)).contains("Ready to play"));
    }

    @Test
    public void unpacksAZipWhoseNameCarriesItsMd5AndDeletesIt() throws Exception {
        grantNotifications();
        File zip = md5Named(zip(new File(external(), "game.zip")));

        click(root(page), "Import from a ZIP…");
        browse(page, zip.getName());
        until(() -> texts(dialog()).contains("Import the game files?"));
        // The MD5 check runs before the confirmation, since its dialog is expected to have been
        // shown.
        assertTrue(shown("Checking the archive's MD5…"));

        click(root(dialog()), "Unpack");
        finish();
        assertTrue(new File(game, "readme.txt").isFile() && new File(game, DAT).isFile());
        assertTrue(texts(root(page)).contains("Ready to play"));
        assertTrue(text(dialog()).contains("Delete the archive " + zip.getName()));
        // The positive button accepts the offer to delete the archive.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(zip.exists());
    }

    @Test
    public void playsFromAStoredArchive() throws Exception {
        grantNotifications();
        File zip = zip(new File(external(), "stored.zip"));

        click(root(page), "Import from a ZIP…");
        browse(page, "stored.zip");
        // Without an MD5 in its name, the archive is also offered for playing in place.
        until(() -> texts(dialog()).contains("Play from the archive"));
        click(root(dialog()), "Play from the archive");
        assertEquals("Preparing the archive", Work.current.title);
        finish();

        // The compressed file is beside the archive; the stored ones are read from it.
        assertTrue(new File(game, "readme.txt").isFile());
        // readme.txt was deflated and so was extracted. DAT was stored and stays inside the
        // archive, read through the mount descriptor file.
        assertFalse(new File(game, DAT).exists());
        assertTrue(new File(State.folder(page), "mount-velsator-game.zmi").isFile());
        assertEquals(zip.getPath(), Install.mount(page, edition, edition.part("game")));
        assertTrue(Install.ready(page, spec, edition));
        assertTrue(texts(root(page)).contains("Ready to play"));
        VelsatorFiles.launcher(page, game, edition);
        // Once launcher has been set up for that folder, read serves DAT's stored bytes, "dat",
        // from the archive.
        assertEquals("dat", new String(VelsatorFiles.read(game, DAT)));
        VelsatorFiles.verifyOnce(game);
        // verifyOnce is expected to leave a receipt for the mount descriptor file.
        assertTrue(ZipIntegrity.receipt(new File(State.folder(page), "mount-velsator-game.zmi")).isFile());

        // Play: the game screen hands the archive's descriptor to the game, which shows its first frame.
        Start.play(page);
        // The launch state's reached key turns to "1" once the game has shown its first frame.
        until(() -> "1".equals(State.get(page, State.launch(edition.id), "reached", null)));
        assertEquals(new File(State.folder(page), "mount-velsator-game.zmi").getAbsolutePath(),
                Os.getenv("PORT_MOUNT_GAME"));
        // The descriptor is open on the archive.
        assertEquals(zip.getCanonicalPath(),
                new File("/proc/self/fd/" + Os.getenv("PORT_MOUNT_FD_GAME")).getCanonicalPath());
    }

    @Test
    public void readsAGogSetupWithTheHelper() throws Exception {
        // The stand-in for the helper goes where Gog runs it from.
        File libraries = new File(page.getFilesDir(), "lib");
        libraries.mkdirs();
        File helper = new File(libraries, spec.gogInstaller);
        Files.copy(new File("stubs/libgoginstaller.sh").toPath(), helper.toPath());
        helper.setExecutable(true);
        // Pointing nativeLibraryDir at this folder is what lets the copied script be found as the
        // helper.
        page.getApplicationInfo().nativeLibraryDir = libraries.getPath();
        File setup = new File(external(), "setup_game.exe");
        Files.write(setup.toPath(), "MZ not an installer".getBytes());

        click(root(page), "Install from GOG…");
        browse(page, "setup_game.exe");
        // innoextract, which the helper hands on to, cannot read it.
        until(() -> text(dialog()).contains("Could not read the GOG installer"));
        assertTrue(text(dialog()).contains("Done with 1 error."));
    }

    @Test
    public void recoversAnInterruptedImportAtStart() throws Exception {
        // A staging folder beside the game folder, together with an importing choice, looks like
        // an import that was cut off midway.
        File staging = new File(game.getPath() + Install.PART);
        assertTrue(staging.mkdirs());
        State.put(page, State.CHOICES, "importing", game.getPath());

        // Opening the page again runs the recovery, which removes the staging folder and clears
        // the choice.
        LauncherActivity again = (LauncherActivity) Start.open();
        assertTrue(text(dialog()).contains("The last import was interrupted"));
        assertFalse(staging.exists());
        assertEquals("", State.get(again, State.CHOICES, "importing", ""));
    }

    @Test
    public void showsTheRunningJobAndStopsIt() throws Exception {
        File source = gameFolder("Slow");
        // The copy waits on this pipe until the test writes to it.
        File pipe = new File(source, "zz.pipe");
        // Opening a FIFO for reading blocks until a writer opens it, so the copy halts at this
        // file until the test writes to it.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());

        click(root(page), "Import from a folder…");
        browse(page, "Slow");
        until(() -> texts(dialog()).contains("Import the game files?"));
        click(root(dialog()), "Copy");
        // Before the first job: the notification question, then Android's own prompt.
        assertTrue(text(dialog()).contains("Android will ask to allow notifications"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);

        until(() -> "zz.pipe".equals(Work.current.file));
        // 600 ms of looper time lets the card redraw with the job's current file and counts.
        idle(600);
        List<String> card = texts(root(page));
        assertTrue(card.contains("Copying") && card.contains("zz.pipe"));
        // Two of the three files are copied before the pipe blocks the copy.
        assertTrue(card.stream().anyMatch(line -> line.contains("files: 2 / 3")));
        assertFalse(root(page).findViewWithTag("Play").isEnabled());
        click(root(page), "Stop");
        assertTrue(text(dialog()).contains("Stop? What was done so far is removed."));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Writing one byte lets the blocked copy go on, so it can notice the stop and end.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(1);
        }
        finish();
        assertTrue(texts(root(page)).contains("Stopped; nothing was changed."));
        // Stopping removes what had been copied, so the game folder does not exist.
        assertFalse(game.exists());
    }

    @Test
    public void builtInBrowserPicksEachKind() throws Exception {
        File folder = new File(external(), "Folder");
        folder.mkdirs();
        for (String name : new String[] {"a.zip", "b.exe", "c.so"})
            Files.write(new File(external(), name).toPath(), "junk".getBytes());
        // Row i lists what kind i+1 shows: the folder alone, then with a.zip, then with b.exe,
        // then with a.zip and c.so.
        String[][] listed = {{"Folder"}, {"Folder", "a.zip"}, {"Folder", "b.exe"}, {"Folder", "a.zip", "c.so"}};
        // Indexing with kind - 1 over four rows takes FOLDER to be 1 and DRIVER to be 4.
        for (int kind = Pickers.FOLDER; kind <= Pickers.DRIVER; kind++) {
            Pickers.pick(page, kind, 9, external(), true);
            FileBrowserActivity browser = browser(shadowOf(page).getNextStartedActivityForResult().intent);
            assertEquals(List.of(listed[kind - 1]), rows(browser));
        }
        // A picked ZIP reaches the page, which reads it.
        click(root(page), "Import from a ZIP…");
        browse(page, "a.zip");
        // a.zip holds "junk", so reading it as a ZIP fails.
        until(() -> text(dialog()).contains("This is not a ZIP archive, or it is damaged."));
    }

    // ---- helpers, shared with GameFilesRulesTest ----

    static void grantNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    static File external() {
        return Environment.getExternalStorageDirectory();
    }

    /** A folder in storage with the edition's required files. */
    static File gameFolder(String name) throws IOException {
        File folder = new File(external(), name);
        folder.mkdirs();
        Files.write(new File(folder, IDX).toPath(), "idx".getBytes());
        Files.write(new File(folder, DAT).toPath(), "dat".getBytes());
        return folder;
    }

    /** A ZIP with the required files stored below Game/ and a deflated readme beside them. */
    static File zip(File file) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : new String[] {IDX, DAT}) {
                // Each entry's content is the last three letters of its name, "idx" or "dat".
                byte[] data = name.substring(name.length() - 3).getBytes();
                ZipEntry entry = new ZipEntry("Game/" + name);
                // A STORED entry needs its size and CRC-32 set before putNextEntry, or
                // ZipOutputStream throws a ZipException.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
            }
            // The readme uses the default method, deflate, so the archive mixes both kinds of
            // entry.
            out.putNextEntry(new ZipEntry("Game/readme.txt"));
            out.write("read me, read me, read me".getBytes());
        }
        return file;
    }

    /** The file renamed to carry its MD5 in its name. */
    static File md5Named(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
            hex.append(String.format("%02x", b));
        // Whatever the old name was, the file becomes game_md5_<hex>.zip in the same folder.
        File named = new File(file.getParent(), "game_md5_" + hex + ".zip");
        assertTrue(file.renameTo(named));
        return named;
    }

    static FileBrowserActivity browser(Intent started) {
        // setup runs the activity through create, start and resume, so its list is filled.
        return Robolectric.buildActivity(FileBrowserActivity.class, started).setup().get();
    }

    /** The names the browser lists. */
    static List<String> rows(FileBrowserActivity browser) {
        ListView list = find(root(browser), ListView.class);
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(texts(list.getAdapter().getView(i, null, list)).get(0).replaceFirst("^\\S+\\s+", ""));
        return names;
    }

    /**
     * Answers the picker the page started with the built-in browser: opens the named row (a file
     * is picked by that), and in a folder picker chooses the folder shown.
     */
    static void browse(Activity page, String row) {
        Intent started = shadowOf(page).getNextStartedActivityForResult().intent;
        FileBrowserActivity browser = browser(started);
        ListView list = find(root(browser), ListView.class);
        // indexOf gives -1 for a missing row, which the assertion reports along with the row name.
        int position = rows(browser).indexOf(row);
        assertTrue(row, position >= 0);
        list.performItemClick(null, position, position);
        // Clicking a file row finishes the browser. A folder row only opens that folder, so the
        // folder is then chosen with the button.
        if (!browser.isFinishing()) click(root(browser), "Choose this folder");
        assertTrue(browser.isFinishing());
        // The browser's result is handed back to the page as if the system had delivered it.
        shadowOf(page).receiveResult(started, shadowOf(browser).getResultCode(),
                shadowOf(browser).getResultIntent());
        idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first and returns the first view of the type in child order, or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static View root(AlertDialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    static AlertDialog dialog() {
        // The latest alert dialog, which may already be dismissed, or null.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> texts(View view) {
        return Start.texts(view);
    }

    static List<String> texts(AlertDialog dialog) {
        // A null or hidden dialog gives an empty list, so conditions polled by until never throw
        // on it.
        return dialog == null || !dialog.isShowing() ? List.of() : texts(root(dialog));
    }

    static String text(AlertDialog dialog) {
        return String.join("\n", texts(dialog));
    }

    /** Whether a dialog with this title was shown. */
    static boolean shown(String title) {
        // Walks every dialog shown so far, not only the latest one.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && title.equals(
                    String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) return true;
        return false;
    }

    static void click(View root, String tag) {
        View view = root.findViewWithTag(tag);
        assertNotNull(tag, view);
        // Fails with the tag's name if no view carries that tag, and otherwise clicks it and runs
        // the looper.
        view.performClick();
        idle();
    }

    static void idle() {
        // Runs the main looper's tasks that are already due, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(long ms) {
        // Moves the looper's clock forward and runs whatever falls due, such as delayed redraws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the page's threads and looper run until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 10 ms for worker threads and runs 10 ms of looper time. After 1500
        // rounds, about 15 seconds, it gives up and the final assertion fails.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the running job to end and for the page to show its result. */
    static void finish() throws InterruptedException {
        // Waits for a job to exist and report finished, then gives the page 600 ms of looper time
        // to show the result.
        until(() -> Work.current != null && Work.current.finished);
        idle(600);
    }
}
