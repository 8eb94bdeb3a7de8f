/*
 * Drives the Renderer section of the launcher page. It covers mode status texts, the switch away
 * from a chosen mode that the graphics-driver check rules out, and the offer of another renderer
 * after a recorded failure. It also covers a workaround toggle reaching the game's environment,
 * and importing, downloading, reusing and cancelling Turnip drivers. ProbeStandIn.device sets what
 * the driver check reports, and ProbeStandIn.run is called wherever a check is pending and must
 * return true. The main looper is idled after each check so the page redraws. Two tests run
 * TurnipDownload directly, without the page, to check cache reuse and cancellation.
 */
package com.velsator.staticrecomp.launcher;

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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.system.Os;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsator.staticrecomp.GithubStandIn;
import com.velsator.staticrecomp.Host;
import com.velsator.staticrecomp.ProbeStandIn;
import com.velsator.staticrecomp.Start;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Renderer section of the launcher page, with the probe and GitHub stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RendererSectionTest {
    /**
     * The start of a mode's status text while the driver check has not answered yet; tests match
     * it with startsWith.
     */
    private static final String CHECKING = "available · checking the graphics driver…";
    /**
     * The system Vulkan mode's label once the check has answered with version 1.3.128, the version
     * given to ProbeStandIn.device.
     */
    private static final String SYSTEM = "Vulkan 1.3.128 (system driver)";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device() throws IOException {
        // Every test starts from the same device: all-files access on, and a GPU named Adreno (TM)
        // 740 with Vulkan 1.3.128, as the check will report.
        Host.device(true);
        ProbeStandIn.carry(app);
        ProbeStandIn.device(0x5143, "Adreno (TM) 740", "1.3.128");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void forgetTheLastJob() {
        // Work.current is static. Clearing it keeps a job from one test from ending another test's
        // waitFor early.
        Work.current = null;
    }

    @Test
    public void listShowsEachModeAndKeepsTheChoice() throws Exception {
        Activity page = Start.open();
        List<String> texts = texts(page);
        assertTrue(texts.contains("Vulkan (Turnip)"));
        // Before the check answers, the GPU and Vulkan version show as "?" and texture support is
        // listed as not checked.
        assertTrue(texts.contains(CHECKING + "\nMesa's Turnip driver for Adreno GPUs.\nMinimum: Android API 30 · Vulkan 1.1"
                + "\nGPU: ? · Vulkan ?\nTextures · Support not checked: DXT1, DXT3, DXT5"));
        // Turnip is not checked yet: it may be chosen, and it is marked.
        click(page, "Vulkan (Turnip)");
        assertEquals("vulkan-turnip", State.get(app, State.CHOICES, "renderer.velsator", null));
        View turnip = view(page, "Vulkan (Turnip)");
        assertTrue(turnip.isSelected());
        // Child 0 of the mode's row is its title. It is drawn in Ui.WARNING while the mode is
        // chosen but not yet checked.
        assertEquals(Ui.WARNING, ((TextView) ((LinearLayout) turnip).getChildAt(0)).getCurrentTextColor());

        // The check finds this build without the port's Turnip library: the Play card switches.
        assertTrue(ProbeStandIn.run());
        idle(Duration.ofSeconds(1));
        texts = texts(page);
        assertTrue(texts.contains("available\nThe system Vulkan driver.\nMinimum: Android API 30 · Vulkan 1.1"
                + "\nGPU: Adreno (TM) 740 · Vulkan 1.3.128\nTextures · All the game's textures are supported"));
        String why = "Vulkan is unavailable: dlopen failed: library \"libvulkan_freedreno.so\" not found";
        // The message names the library that failed to load and the mode chosen in its place,
        // which is the system Vulkan mode.
        assertTrue(texts.contains("The selected renderer Vulkan (Turnip) is no longer available here (" + why
                + "). Switched to " + SYSTEM + "."));
        // The mode is now disabled in the list, not only unselected.
        assertFalse(view(page, "Vulkan (Turnip)").isEnabled());
    }

    @Test
    public void probeRunsWhenThePageOpensAndOnCheckAgain() throws Exception {
        Activity page = Start.open();
        assertTrue(texts(page).stream().anyMatch(t -> t.startsWith(CHECKING)));
        // Check again appears only after a check has answered.
        assertNull(view(page, "Check again"));
        assertTrue(ProbeStandIn.run());
        idle(Duration.ofSeconds(1));
        assertFalse(texts(page).stream().anyMatch(t -> t.startsWith(CHECKING)));
        assertTrue(texts(page).contains(SYSTEM));

        // Check again starts a new check, so the status reads checking again until run() answers
        // it.
        click(page, "Check again");
        assertTrue(texts(page).stream().anyMatch(t -> t.startsWith(CHECKING)));
        assertTrue(ProbeStandIn.run());
        idle(Duration.ofSeconds(1));
        assertTrue(texts(page).contains(SYSTEM));
    }

    @Test
    public void failedRendererIsNamedAndAnotherOffered() throws Exception {
        Start.open();
        assertTrue(ProbeStandIn.run());
        // Declined: the answer is recorded and the dialog is not offered again.
        failed("vulkan-turnip");
        Activity page = reopen();
        // Opening the page after the failure brings up the offer dialog without any click.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vulkan (Turnip) could not start on this device, so the game was stopped. No other renderer"
                + " was started in its place.\n\nDetails: vkCreateDevice failed\n\nStart the game with " + SYSTEM
                + "? It becomes the selected renderer.", shadowOf(dialog).getMessage().toString());
        assertTrue(texts(page).contains("The last start with Vulkan (Turnip) did not reach the menu (renderer failure:"
                + " vkCreateDevice failed). If the game does not start, choose " + SYSTEM + "."));
        // Declining clears what RendererFailure.pending returns for this edition.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Spec spec = Spec.get(app);
        assertNull(RendererFailure.pending(app, spec, spec.distributions.get(0)));

        // Accepted: the offered renderer is chosen and the game starts with it.
        failed("vulkan-turnip");
        page = reopen();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Start with " + SYSTEM, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Accepting stores "vulkan" as the chosen renderer. It also starts the game with the same
        // id in EXTRA_RENDERER.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("vulkan", State.get(app, State.CHOICES, "renderer.velsator", null));
        Intent game = shadowOf(page).getNextStartedActivity();
        assertEquals("vulkan", game.getStringExtra(Launch.EXTRA_RENDERER));
    }

    @Test
    public void workaroundToggleReachesTheGame() throws Exception {
        // The check now reports a different GPU, and the page then shows the workaround toggle
        // tagged with that GPU's name.
        ProbeStandIn.device(0x13b5, "Mali-G710", "1.3.255");
        File game = Launch.folder(app, "velsator", "game");
        game.mkdirs();
        for (String name : new String[] {"textures-s3.idx", "textures-s3.dat"}) new File(game, name).createNewFile();
        Activity page = Start.open();
        assertTrue(ProbeStandIn.run());
        idle(Duration.ofSeconds(1));
        click(page, "Mali: set dynamic state again in every pass");
        // The toggle stores "0" under option.fix_mali_dynamic_state, with the same "option."
        // prefix the Options section uses.
        assertEquals("0", State.get(app, State.CHOICES, "option.fix_mali_dynamic_state", null));
        // The Renderer card holds it; the Options section does not list it.
        assertFalse(texts(page).contains("fix_mali_dynamic_state"));

        Start.play(page);
        // Start.play hands this option to the game as an environment variable: PORT_OPTION_
        // followed by the key in upper case.
        assertEquals("0", Os.getenv("PORT_OPTION_FIX_MALI_DYNAMIC_STATE"));
    }

    @Test
    public void ownTurnipDriverFromAFileCanBeUndoneAndCleanedUp() throws Exception {
        Activity page = Start.open();
        assertTrue(ProbeStandIn.run());
        // Machine 0xb7 gives a file that this import accepts. The file named in
        // refusedDriverFileLeavesTheDriverAsItWas uses 0x3e and is refused.
        File library = elf(temp.newFile("libvulkan_freedreno.so"), 1, 0xb7);
        click(page, "Own driver…");
        Intent picker = shadowOf(page).getNextStartedActivity();
        // The picker is FileBrowserActivity in Pickers.DRIVER mode. receiveResult hands the
        // library's path back as the picked file.
        assertEquals(Pickers.DRIVER, picker.getIntExtra(FileBrowserActivity.MODE, 0));
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(FileBrowserActivity.RESULT,
                library.getPath()));
        assertTrue(texts(page).contains("Copying the driver…"));
        // The copy runs in the background, so the test polls until its progress text is gone.
        waitFor(() -> !texts(page).contains("Copying the driver…"));
        assertTrue(texts(page).contains("Turnip driver: libvulkan_freedreno.so"));
        // The check runs again for the new driver, which Turnip then uses.
        assertTrue(ProbeStandIn.run());
        idle(Duration.ofSeconds(1));
        // After the import, the Turnip mode is labelled with Vulkan 1.3.289 and is enabled.
        assertTrue(view(page, "Vulkan 1.3.289 (Turnip)").isEnabled());

        // Going back to the port's driver leaves the imported one unused. Deleting unused drivers
        // then empties VulkanDriver.TURNIP.unused and removes the button.
        click(page, "Use the port's driver");
        assertTrue(texts(page).contains("Turnip driver: the port's own"));
        assertTrue(ProbeStandIn.run());
        click(page, "Delete unused external drivers");
        assertTrue(VulkanDriver.TURNIP.unused(app).isEmpty());
        assertNull(view(page, "Delete unused external drivers"));
    }

    @Test
    public void turnipReleasesShowOneAtATimeAndDownload() throws Exception {
        // Release folders go under the temp root at the first Turnip repository's path, and
        // GithubStandIn.start reads the same root.
        String repository = Spec.get(app).turnipRepositories.get(0);
        File releases = new File(temp.getRoot(), repository);
        File older = new File(releases, "v24.1"), newer = new File(releases, "v25.0");
        older.mkdirs();
        newer.mkdirs();
        Files.write(new File(older, ".notes").toPath(), "Adreno 7xx fixes".getBytes(StandardCharsets.UTF_8));
        driverZip(new File(older, "turnip.zip"));
        // The newer release holds only a text file, which gives the message that it has no driver
        // packages.
        Files.write(new File(newer, "readme.txt").toPath(), "build log".getBytes(StandardCharsets.UTF_8));
        // Modification times set the order: v25.0 is newer, so it is shown first and v24.1 is
        // reached through Older release.
        older.setLastModified(1_000_000);
        newer.setLastModified(2_000_000);
        Activity page = Start.open();
        assertTrue(ProbeStandIn.run());
        try (GithubStandIn github = GithubStandIn.start(temp.getRoot())) {
            click(page, "Download a Turnip driver");
            assertTrue(texts(page).contains("Turnip repositories"));
            click(page, repository);
            waitFor(() -> !texts(page).contains("Loading releases…"));
            List<String> texts = texts(page);
            assertTrue(texts.contains("Turnip release: v25.0"));
            assertTrue(texts.contains("No release notes."));
            assertTrue(texts.contains("This release has no driver packages (.zip or .so)."));
            click(page, "Older release");
            assertTrue(texts(page).contains("Adreno 7xx fixes"));
            click(page, "turnip.zip");
            // The download finishes in the background, and the extra second of looper time lets
            // its result reach the page.
            waitFor(() -> Work.current.finished);
            idle(Duration.ofSeconds(1));
        }
        assertNull(Work.current.failure);
        // The installed title comes from the name field in the package's meta.json.
        assertTrue(texts(page).contains("Turnip driver: Turnip v24.1"));
        assertTrue(ProbeStandIn.run());
    }

    @Test
    public void modeIsRuledOutByTheGpu() {
        Spec spec = Spec.get(app);
        Spec.Distribution d = spec.distributions.get(0);
        // By the GL strings while the probe has not answered, and by the probe's vendor when it has.
        Gpu mali = new Gpu("Mali-G710", "ARM", "OpenGL ES 3.2", 0x30002, 0, null);
        // Renderers.evaluate gives the status of each mode, and status picks one mode by its id.
        Renderers.Status turnip = Renderers.status(Renderers.evaluate(app, spec, d, mali, false), "vulkan-turnip");
        assertFalse(turnip.available);
        // With no probe report yet, the reason quotes the GL renderer string.
        assertEquals("Requires a Qualcomm Adreno GPU. Detected Mali-G710", turnip.reason);
        // A probe report is written under Probe.key(app) with a stock vendor and device name. The
        // reason then names the probe's device, since the GL strings are empty.
        Probe.write(new File(State.folder(app), Probe.REPORT), Probe.key(app)
                + "\nstock.status=ok\nstock.vendor=13b5\nstock.device=Mali-G78\n");
        Gpu unknown = new Gpu("", "", "", 0x30002, 0, null);
        turnip = Renderers.status(Renderers.evaluate(app, spec, d, unknown, false), "vulkan-turnip");
        assertEquals("Requires a Qualcomm Adreno GPU. Detected Mali-G78", turnip.reason);
    }

    @Test
    public void refusedDriverFileLeavesTheDriverAsItWas() throws Exception {
        Activity page = Start.open();
        // The file is named like a PanVK library, but its machine field differs from the one
        // accepted in the import test above, so the import refuses it.
        File x86 = elf(temp.newFile("libvulkan_panfrost.so"), 1, 0x3e);
        click(page, "PanVK driver (the port's own)");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(FileBrowserActivity.RESULT, x86.getPath()));
        waitFor(() -> !texts(page).contains("Copying the driver…"));
        assertEquals("Could not import the PanVK driver (not an AArch64 shared library)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused import chooses nothing and leaves the PanVK folder empty. The folder must
        // exist, since File.list returns null for a missing folder.
        assertNull(VulkanDriver.PANVK.chosen(app));
        assertEquals(0, VulkanDriver.PANVK.folder(app).list().length);
    }

    @Test
    public void cachedDownloadIsReusedWithoutTheNetwork() throws Exception {
        // The owner/turnip/v1 path matches the owner, repository and tag in the download URL.
        File release = new File(temp.getRoot(), "owner/turnip/v1");
        release.mkdirs();
        driverZip(new File(release, "turnip.zip"));
        String url = "https://github.com/owner/turnip/releases/download/v1/turnip.zip";
        TurnipDownload first = new TurnipDownload(app, "turnip.zip", url);
        try (GithubStandIn github = GithubStandIn.start(temp.getRoot())) {
            // The first run downloads through GithubStandIn. The server is closed before the
            // second run, so that run cannot reach it.
            first.run();
        }
        assertNull(first.failure);
        File driver = VulkanDriver.TURNIP.chosen(app);
        // reset forgets the chosen driver, so the second run has to choose it again from the
        // cached download.
        VulkanDriver.TURNIP.reset(app);
        TurnipDownload again = new TurnipDownload(app, "turnip.zip", url);
        again.run();
        assertNull(again.failure);
        assertEquals("Turnip v24.1", again.installedTitle);
        // It is the same file as after the first run, so the cached copy was reused.
        assertEquals(driver, VulkanDriver.TURNIP.chosen(app));
    }

    @Test
    public void cancelledDownloadSelectsNothingAndLeavesNoPart() throws Exception {
        // The local HTTP server accepts the request and then blocks until release is counted down,
        // so the download is held mid-request.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        java.util.concurrent.CountDownLatch asked = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        server.createContext("/", exchange -> {
            asked.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        try {
            TurnipDownload job = new TurnipDownload(app, "turnip.zip",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/turnip.zip");
            Thread thread = new Thread(job);
            thread.start();
            // The test waits until the request has reached the server, so the cancel hits a
            // running download.
            assertTrue(asked.await(10, java.util.concurrent.TimeUnit.SECONDS));
            job.cancel();
            thread.join(10_000);
            // Cancelling records Failure.CANCELLED, leaves no partial target file, and chooses no
            // driver.
            assertEquals(Failure.CANCELLED, job.failure.code);
            assertFalse(job.target.exists());
            assertNull(VulkanDriver.TURNIP.chosen(app));
        } finally {
            // Unblocks the handler so its thread can finish before the server stops.
            release.countDown();
            server.stop(0);
        }
    }

    /** Writes an ELF64 shared-object header for the given e_machine; seed makes files differ. */
    private static File elf(File file, int seed, int machine) throws IOException {
        // 64 bytes is the size of an ELF64 header. Only the identity bytes, the type, the low byte
        // of e_machine and one seed byte are set; the rest stays zero.
        byte[] header = new byte[64];
        header[0] = 0x7f;
        header[1] = 'E';
        header[2] = 'L';
        header[3] = 'F';
        header[4] = 2;
        header[5] = 1;
        header[16] = 3;
        header[18] = (byte) machine;
        // Only this byte differs between files with the same machine, which gives them different
        // contents.
        header[40] = (byte) seed;
        Files.write(file.toPath(), header);
        return file;
    }

    /** A driver package: meta.json naming its library, and the library. */
    private static void driverZip(File zip) throws IOException {
        // The library uses the same machine as the imported driver, and it is deleted once copied
        // into the zip.
        File library = elf(File.createTempFile("lib", ".so"), 3, 0xb7);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("meta.json"));
            // libraryName must match the library's zip entry below. name becomes the installed
            // driver's title, Turnip v24.1.
            out.write("{\"name\": \"Turnip v24.1\", \"libraryName\": \"libvulkan_freedreno.so\"}"
                    .getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("libvulkan_freedreno.so"));
            out.write(Files.readAllBytes(library.toPath()));
        }
        library.delete();
    }

    /** A renderer failure as the game records it, for a start with the given renderer. */
    private void failed(String renderer) throws IOException {
        File folder = State.folder(app);
        // Records a start first, then the failure file for the same edition and renderer. Its
        // message, vkCreateDevice failed, is what the dialog and page quote.
        Launch.recordStart(folder, "velsator", Launch.build(app), renderer);
        RendererFailure.write(RendererFailure.file(folder, "velsator"), 0, RendererFailure.START, renderer,
                System.currentTimeMillis(), -1, "vkCreateDevice failed");
    }

    /** The page as the game's watcher opens it after a failure. */
    private Activity reopen() {
        // The two extras name the edition to show. setup() runs the whole lifecycle, so the offer
        // dialog is already up on return.
        Intent intent = new Intent(app, LauncherActivity.class).putExtra("launcher.show", true)
                .putExtra(Launch.EXTRA_DISTRIBUTION, "velsator");
        Activity page = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        idle();
        return page;
    }

    private static List<String> texts(Activity page) {
        return Start.texts(page.getWindow().getDecorView());
    }

    private static View view(Activity page, String tag) {
        return page.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static void click(Activity page, String tag) {
        View view = view(page, tag);
        assertNotNull(tag, view);
        view.performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Lets background work post back to the page until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 20 ms sleep, about 10 s in all, each followed by a main-looper
        // idle, before the final assert.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
