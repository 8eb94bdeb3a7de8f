/*
 * Runs each launcher section end to end under Robolectric. Every test arranges files or stored
 * state, opens the page with open(), clicks views found by their tag, and waits with until() while
 * background jobs run and the main looper advances. Release files go in tag-named folders under
 * the repository folder, inside the root passed to GithubStandIn.start. The page's update and pack
 * lookups read those folders. tearDown closes that server, calls Texts.reset(), and clears the
 * static Work.current, so no state carries over into the next test.
 */
package com.velsator.staticrecomp.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.velsator.staticrecomp.GithubStandIn;
import com.velsator.staticrecomp.Host;
import com.velsator.staticrecomp.Start;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** The launcher's storage, language, updates, about, resource pack, notice and last-failure parts. */
@RunWith(RobolectricTestRunner.class)
public class LauncherSectionsTest {
    /**
     * Root of the release tree; JUnit creates it before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GithubStandIn github;
    private File repository;
    private Application app;
    private Activity page;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // GitHub is the stand-in: update checks and resource packs go to it.
        github = GithubStandIn.start(folder.getRoot());
        // Each release of the velsator/staticrecomp repository is a subfolder named by its tag,
        // such as v1.1. The download URLs asserted below use the same owner, repository and tag
        // path.
        repository = new File(folder.getRoot(), "velsator/staticrecomp");
        // Granted before any page opens, so every page starts with notification access already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        // Work.current is static and outlives the activity. Clearing it stops a job left by one
        // test from satisfying a later test's wait on Work.current.
        github.close();
        Texts.reset();
        Work.current = null;
    }

    // ---- Storage ----

    @Test
    public void storageRemovesUnusedFilesAndOpensFolders() throws Exception {
        open();
        File game = gameFolder();
        // There are two unused files: a.log has 5 bytes and logs/b.log has 3, 8 bytes in all. That
        // is why both the question and the result quote Texts.size(app, 8).
        write(new File(game, "a.log"), "12345");
        write(new File(game, "logs/b.log"), "123");
        // This game data file must survive the cleanup.
        write(new File(game, "textures-s3.dat"), "keep");
        click("Remove files the game does not use…");
        // The dialog appears only once the scan has counted the files, so the test polls for it
        // instead of reading it at once.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove 2 files (" + Texts.size(app, 8) + ")? Saves and settings stay.",
                shadowOf(ask).getMessage().toString());
        press(ask, AlertDialog.BUTTON_POSITIVE);
        until(() -> shows("Freed: " + Texts.size(app, 8)));
        assertFalse(new File(game, "a.log").exists());
        // The logs folder is removed as well, once its only file is gone.
        assertFalse(new File(game, "logs").exists());
        assertTrue(new File(game, "textures-s3.dat").exists());

        click("Saved games and settings");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The folder is opened by a document URI. Its last segment is the primary-storage document
        // id of the Velsator/profile folder.
        assertEquals("primary:Velsator/profile", view.getData().getLastPathSegment());
    }

    @Test
    public void nothingToClean() throws Exception {
        open();
        write(new File(gameFolder(), "textures-s3.dat"), "keep");
        click("Remove files the game does not use…");
        // When only files that are kept remain, a message is shown instead of the question, so no
        // dialog was ever created.
        until(() -> shows("Nothing to remove."));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- Language ----

    @Test
    public void languageRebuildsThePageAndSystemFollowsTheDevice() throws Exception {
        open();
        // Choosing a language stores its code under the "language" choice and rebuilds the page.
        // Because tags are the visible texts, Play is now found by its translated label.
        click("Русский");
        assertEquals("ru", State.get(app, State.CHOICES, "language", null));
        assertNotNull(root().findViewWithTag("Играть"));
        // The system entry deletes the stored code instead of storing one. The page then follows
        // the device language, which is English under this test setup.
        click("Системный");
        assertNull(State.get(app, State.CHOICES, "language", null));
        assertNotNull(root().findViewWithTag("Play"));
    }

    // ---- Updates ----

    @Test
    public void updateFromUpdateJson() throws Exception {
        // The installed package gets a signing certificate made of the bytes 1, 2, 3. It does not
        // match the signer named in update.json, so the page warns that the release is signed with
        // another key.
        SigningInfo signer = new SigningInfo();
        shadowOf(signer).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signer;
        // The automatic check runs once its interval has passed since the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Updates.INTERVAL_MS + 1));
        open();
        // Nothing is released yet, so the automatic check failed.
        assertTrue(shows("Could not check for updates: HTTP 404"));
        File release = new File(repository, "v1.1");
        String apk = "https://github.com/velsator/staticrecomp/releases/download/v1.1/velsator-1.1.apk";
        // update.json sits in the v1.1 release folder. Its versionCode 2 is above the installed
        // build, which is 1 as the About test shows, so the update is offered.
        write(new File(release, "update.json"), "{\"schema\":1,\"latest\":{\"versionCode\":2,"
                + "\"versionName\":\"1.1\",\"notes\":\"Faster loading.\",\"apk\":{\"name\":\"velsator-1.1.apk\","
                + "\"url\":\"" + apk + "\",\"signer\":\"00ff\"}}}");
        click("Check for updates");
        until(() -> shows("Version 1.1 is available (installed: 1.0)."));
        assertTrue(shows("What's new"));
        assertTrue(shows("Faster loading."));
        assertTrue(shows("This release is signed with another key"));
        assertFalse(shows("Could not check"));
        click("Download");
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // Download opens the apk URL taken from update.json with a plain VIEW intent.
        assertEquals(apk, download.getDataString());

        // Automatic checks start out on. Turning them off stores "0", and Updates.due then stays
        // false even though the interval has long passed.
        assertTrue(Updates.automatic(app));
        click("Check for updates automatically");
        assertEquals("0", State.get(app, State.CHOICES, "updates.auto", null));
        assertFalse(Updates.due(app));
    }

    @Test
    public void newerReleaseWithoutUpdateJsonOffersItsApk() throws Exception {
        File release = new File(repository, "v1.2");
        // This release has no update.json, yet it is still offered. The apk found in it is linked
        // and its .notes text becomes the release notes. No signer is given, so there is no key
        // warning.
        write(new File(release, "velsator.apk"), "apk");
        write(new File(release, ".notes"), "Fixes.");
        open();
        click("Check for updates");
        until(() -> shows("Version 1.2 is available (installed: 1.0)."));
        assertTrue(shows("Fixes."));
        assertFalse(shows("signed with another key"));
        click("Download");
        assertEquals("https://github.com/velsator/staticrecomp/releases/download/v1.2/velsator.apk",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void skippedVersionStaysHidden() throws Exception {
        // Only versionCode and versionName are given, and that is enough for the offer.
        write(new File(repository, "v1.1/update.json"),
                "{\"schema\":1,\"latest\":{\"versionCode\":2,\"versionName\":\"1.1\"}}");
        open();
        click("Check for updates");
        until(() -> shows("Version 1.1 is available (installed: 1.0)."));
        // Skipping hides version 1.1 at once. It is remembered, so a fresh check also reports the
        // latest version.
        click("Skip this version");
        assertTrue(shows("This is the latest version."));
        click("Check for updates");
        // The end of the second check is marked by Checking… disappearing from the page.
        until(() -> !shows("Checking…"));
        assertTrue(shows("This is the latest version."));
        assertFalse(shows("Version 1.1 is available"));
    }

    // ---- About ----

    @Test
    public void aboutShowsVersionLinksAndLicences() throws Exception {
        open();
        assertTrue(shows("Version 1.0"));
        // The build line shows the package's versionName and versionCode, 1.0 and 1.
        assertTrue(shows("build 1.0 (1)"));
        click("GitHub");
        assertEquals("https://github.com/velsator/staticrecomp", shadowOf(app).getNextStartedActivity().getDataString());
        click("Releases");
        assertEquals("https://github.com/velsator/staticrecomp/releases",
                shadowOf(app).getNextStartedActivity().getDataString());
        click("Third-party software");
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Third-party software", shadowOf(licence).getTitle().toString());
        assertTrue(shadowOf(licence).getMessage().toString().startsWith("Apache Commons Compress"));
    }

    // ---- Resource packs ----

    @Test
    public void resourcePackInstallsAndIsVerified() throws Exception {
        // The pack holds exactly the bytes pinned by the shipped pack description, so verification
        // passes.
        pack(placeholder());
        open();
        assertTrue(shows("Interface pack: not installed"));
        click("Find resource packs");
        // The list of packs arrives after a lookup in the background. Each entry's tag is the
        // zip's file name.
        until(() -> root().findViewWithTag("switch-ui.zip") != null);
        click("switch-ui.zip");
        // There are two waits: first for the VelsatorData job held in Work.current to finish, then
        // for the page's status line to change.
        until(() -> Work.current instanceof VelsatorData && Work.current.finished);
        until(() -> shows("Interface pack: installed"));
        // The switch-ui.dat entry is unpacked into the game folder byte for byte.
        assertArrayEquals(placeholder(), Files.readAllBytes(new File(gameFolder(), "switch-ui.dat").toPath()));
    }

    @Test
    public void packWhoseChecksumDiffersIsRefused() throws Exception {
        byte[] changed = placeholder();
        // Flipping the lowest bit of the first byte is enough to change the checksum.
        changed[0] ^= 1;
        pack(changed);
        open();
        click("Find resource packs");
        until(() -> root().findViewWithTag("switch-ui.zip") != null);
        click("switch-ui.zip");
        // The mismatch is reported with the entry's name, and no file is left in the game folder.
        until(() -> shows("resource checksum mismatch: switch-ui.dat"));
        assertTrue(shows("Interface pack: not installed"));
        assertFalse(new File(gameFolder(), "switch-ui.dat").exists());
    }

    // ---- Notices ----

    @Test
    public void noticesAskForAccessAndShowTheGameModeTip() throws Exception {
        // Once the package manager knows Storage.LOCAL_NETWORK, opening the page brings up the LAN
        // dialog.
        PermissionInfo lan = new PermissionInfo();
        lan.name = Storage.LOCAL_NETWORK;
        shadowOf(app.getPackageManager()).addPermissionInfo(lan);
        open();
        AlertDialog network = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network games (LAN)", shadowOf(network).getTitle().toString());
        press(network, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Storage.LOCAL_NETWORK,
                shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shows("Network games over Wi-Fi (LAN) need access to devices on the local network."));
        shadowOf(app).grantPermissions(Storage.LOCAL_NETWORK);
        // The result arrives with request code PERMISSIONS and grant value 0, which is
        // PackageManager.PERMISSION_GRANTED. The notice line then goes away.
        page.onRequestPermissionsResult(LauncherActivity.PERMISSIONS, new String[] {Storage.LOCAL_NETWORK},
                new int[] {0});
        assertFalse(shows("need access to devices on the local network"));

        // All-files access taken away: asked on return, and not again once it is back.
        Host.device(false);
        // Pausing and resuming runs the page's resume checks again.
        resume();
        AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Needs access to all files", shadowOf(files).getTitle().toString());
        press(files, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(app).getNextStartedActivity().getAction());
        Host.device(true);
        resume();
        // No new dialog opens, so the latest dialog is still the access dialog, which was
        // dismissed and is no longer showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // On a device with a vendor game mode the tip comes up once; "Don't show again" is its toggle.
        ShadowBuild.setManufacturer("samsung");
        resume();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Smoother play on One UI", shadowOf(tip).getTitle().toString());
        // The negative button records the opt-out, so HyperOs.never becomes true. Clicking the
        // page's switch clears it again.
        press(tip, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(HyperOs.never(app));
        click("Game mode tip at start");
        assertFalse(HyperOs.never(app));
    }

    // ---- Last failure ----

    @Test
    public void lastFailureAndDiagnosticReport() throws Exception {
        // Stores a launch record for the current build with a failure reason and exit code 3,
        // under the key State.launch("velsator").
        State.update(app, State.launch("velsator"), launch -> {
            launch.setProperty("build", Launch.build(app));
            launch.setProperty("failed", "no runtime library");
            launch.setProperty("exit", "3");
        });
        open();
        assertTrue(shows("The last start stopped before the game began: no runtime library"));
        assertTrue(shows("Last game failure"));
        assertTrue(shows("exit 3"));
        click("Copy diagnostic report");
        assertEquals("Diagnostic report copied", ShadowToast.getTextOfLatestToast());
        String report = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0)
                .getText().toString();
        // The copied report gathers the edition and its version, the renderer, and the stored
        // failure reason.
        assertTrue(report.contains("Game: Full game 1.0"));
        assertTrue(report.contains("Renderer: Vulkan"));
        assertTrue(report.contains("Last error: no runtime library"));
    }

    // ---- Helpers ----

    /** Opens the page and waits for the automatic update check, when one was due. */
    private void open() throws Exception {
        page = Start.open();
        until(() -> !shows("Checking…"));
    }

    private void resume() {
        // Pausing and then resuming triggers the page's resume checks. Idling then lets any dialog
        // they post appear.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(page);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(page);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // A button's handler may post work to the main looper, and idle runs that work before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View root() {
        return page.getWindow().getDecorView();
    }

    private boolean shows(String part) {
        // This is a partial match: a text counts if it contains part anywhere.
        for (String line : Start.texts(root())) if (line.contains(part)) return true;
        return false;
    }

    private void click(String tag) {
        View view = root().findViewWithTag(tag);
        // The tag doubles as the assertion message, so a missing view is named in the failure.
        assertNotNull(tag, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the page's threads and jobs run until the condition holds. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        // There are at most 400 rounds, each a 20 ms real sleep plus 100 ms of looper time. That
        // is about 8 s of wall time and 40 s of simulated time before the final assert fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * This is the same folder that Install.folder gives the launcher for the first edition's game
     * part.
     */
    private File gameFolder() {
        Spec spec = Spec.get(app);
        Spec.Distribution d = spec.distributions.get(0);
        return Install.folder(app, spec, d, d.part("game"));
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parent folders, such as logs for logs/b.log.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The release asset switch-ui.zip holding switch-ui.dat. */
    private void pack(byte[] payload) throws Exception {
        // The zip becomes an asset of the release folder packs-1.
        File zip = new File(repository, "packs-1/switch-ui.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("switch-ui.dat"));
            out.write(payload);
            out.closeEntry();
        }
    }

    /** The interface pack's payload, the placeholder that the shipped game-data-switch-ui.json pins. */
    private static byte[] placeholder() throws Exception {
        // getResourceAsStream returns null for a missing resource, so a missing payload file fails
        // here with a NullPointerException.
        try (InputStream in = LauncherSectionsTest.class.getResourceAsStream("/packs/switch-ui.dat")) {
            return in.readAllBytes();
        }
    }
}
