/*
 * Exercises the launcher's game-file branches under Robolectric, using GameFilesTest's helpers to
 * click tagged views, answer pickers with the built-in browser and wait on dialogs. One test
 * injects a spec through Spec's static loaded field and checks how a folder import settles
 * editions that share a folder group. The other checks an MD5 mismatch and stopping a long MD5
 * check. Work.current is cleared before each test and the injected spec after it, since both are
 * static and outlive a single test.
 */
package com.velsator.staticrecomp.launcher;

import static com.velsator.staticrecomp.launcher.GameFilesTest.browse;
import static com.velsator.staticrecomp.launcher.GameFilesTest.click;
import static com.velsator.staticrecomp.launcher.GameFilesTest.dialog;
import static com.velsator.staticrecomp.launcher.GameFilesTest.external;
import static com.velsator.staticrecomp.launcher.GameFilesTest.md5Named;
import static com.velsator.staticrecomp.launcher.GameFilesTest.root;
import static com.velsator.staticrecomp.launcher.GameFilesTest.text;
import static com.velsator.staticrecomp.launcher.GameFilesTest.texts;
import static com.velsator.staticrecomp.launcher.GameFilesTest.until;
import static com.velsator.staticrecomp.launcher.GameFilesTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.velsator.staticrecomp.Start;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The branches the game files jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameFilesRulesTest {
    @Before
    public void idle() {
        // Without this, a job left over from an earlier test would be seen by this one.
        Work.current = null;
    }

    @After
    public void bundledSpec() throws Exception {
        // Null clears the injected spec, so later Spec.get calls do not see the one a test put in.
        loaded(null);
    }

    /** Serves this spec instead of port.json. */
    private static void loaded(Spec spec) throws Exception {
        Field loaded = Spec.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, spec);
    }

    /**
     * The spec JSON uses unquoted keys and single-quoted strings, which the org.json parser
     * accepts.
     */
    @Test
    public void folderImportSettlesAmbiguityKeepsOtherEditionsAndFindsNothing() throws Exception {
        // Two editions share a folder group; a third has its own folder.
        loaded(new Spec(new JSONObject("{schema: 1, app: {label: 'T', storage: 'T'}, distributions: ["
                + "{id: 'full', title: 'Full', activity: 'a.B', parts: [{id: 'game', folderGroup: 'pc', required: ['full.dat']}]},"
                + "{id: 'gold', title: 'Gold', activity: 'a.B', parts: [{id: 'game', folderGroup: 'pc', required: ['full.dat']}]},"
                + "{id: 'demo', title: 'Demo', activity: 'a.B', parts: [{id: 'game', required: ['demo.dat']}]}]}"),
                new JSONObject()));
        // Older holds the same required file as PC, so either could belong to the pc group. Empty
        // holds no files.
        File pc = folder("PC", "full.dat"), older = folder("Older", "full.dat"), demo = folder("Demo", "demo.dat");
        folder("Empty");
        LauncherActivity page = (LauncherActivity) Start.open();
        Spec spec = Spec.get(page);
        Spec.Distribution full = spec.distribution("full");
        // Folders the two grouped editions chose earlier, each on its own.
        State.put(page, State.CHOICES, "part.full.game", pc.getPath());
        State.put(page, State.CHOICES, "part.gold.game", older.getPath());
        assertTrue(Install.ambiguous(page, spec, full, full.part("game")));
        assertFalse(Install.ready(page, spec, full));

        pick(page, "PC");
        until(() -> texts(dialog()).contains("Import the game files?"));
        click(root(dialog()), "Use this folder");
        // Confirming stores the folder under the group's key, part.pc.game, rather than under each
        // edition, and that settles the ambiguity.
        assertEquals(pc.getPath(), State.get(page, State.CHOICES, "part.pc.game", ""));
        assertFalse(Install.ambiguous(page, spec, full, full.part("game")));
        assertTrue(Install.ready(page, spec, full));

        pick(page, "Demo");
        // The Demo folder holds only demo.dat. It is recorded for Demo while the dialog reports
        // that Full was not found there.
        until(() -> text(dialog()).contains("Full was not found in " + demo.getPath()
                + ". The other editions' folders were kept."));
        assertEquals(demo.getPath(), State.get(page, State.CHOICES, "part.demo.game", ""));

        pick(page, "Empty");
        until(() -> text(dialog()).contains("No game files were found there."));
    }

    @Test
    public void md5MismatchRefusesTheArchiveAndStopEndsTheCheck() throws Exception {
        LauncherActivity page = (LauncherActivity) Start.open();
        // md5Named first gives game.zip its real MD5 name, and the rename then swaps in an MD5
        // that does not match the archive.
        File wrong = new File(external(), "game_md5_0123456789abcdef0123456789abcdef.zip");
        assertTrue(md5Named(zip(new File(external(), "game.zip"))).renameTo(wrong));
        click(root(page), "Import from a ZIP…");
        browse(page, wrong.getName());
        until(() -> text(dialog()).contains("The archive's MD5 checksum does not match the checksum"
                + " in its file name (0123456789abcdef0123456789abcdef)."));

        // A large (sparse) archive: its check is stopped long before it could end.
        File large = new File(external(), "large_md5_00112233445566778899aabbccddeeff.zip");
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            // setLength to 4 GiB makes a sparse file without writing its bytes, so the check has
            // far more to read than the test waits for.
            file.setLength(4L << 30);
        }
        click(root(page), "Import from a ZIP…");
        browse(page, large.getName());
        until(() -> texts(dialog()).contains("Checking the archive's MD5…"));
        // The negative button stops the running check.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        GameFilesTest.idle();
        // The time is taken after the looper has handled the stop, so the two-second limit
        // measures only how long the launcher-files thread takes to end.
        long stopped = System.nanoTime();
        until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("launcher-files")));
        assertTrue(System.nanoTime() - stopped < 2_000_000_000L);
        assertFalse(dialog().isShowing());
    }

    /**
     * Makes a folder in external storage holding one-byte files with the given names.
     */
    private static File folder(String name, String... files) throws Exception {
        File folder = new File(external(), name);
        folder.mkdirs();
        for (String file : files) Files.write(new File(folder, file).toPath(), new byte[] {1});
        return folder;
    }

    /**
     * Starts a folder import and answers the picker by choosing the named folder.
     */
    private static void pick(LauncherActivity page, String folder) {
        click(root(page), "Import from a folder…");
        browse(page, folder);
    }
}
