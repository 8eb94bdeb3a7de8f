/*
 * Opens the launcher page with Start.open and checks what it shows for the first edition: its
 * title and version, whether its files were found, and whether Play is enabled. It also checks
 * that a running game offers a button to return to it. Each test first changes what the page
 * reads: files in the edition's install folder, or the process and task lists of the
 * ActivityManager shadow. It then calls build() so the page reads them again.
 */
package com.velsator.staticrecomp.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.view.View;

import com.velsator.staticrecomp.Start;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppTask;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherPageTest {
    @Test
    public void pageShowsTheEditionItsStatusAndPlay() throws Exception {
        Activity page = Start.open();
        View root = page.getWindow().getDecorView();
        assertTrue(Start.texts(root).contains("Full game  1.0"));
        assertTrue(Start.texts(root).contains("Not found yet"));
        // Until the required files exist, the edition reads as not found and Play stays disabled.
        assertFalse(root.findViewWithTag("Play").isEnabled());

        // With the game's files in the edition's folder the edition is ready and Play is enabled.
        Spec spec = Spec.get(page);
        Spec.Distribution d = spec.distributions.get(0);
        File folder = Install.folder(page, spec, d, d.part("game"));
        folder.mkdirs();
        // The test writes a one-byte file for each name in the game part's required list. That is
        // enough for the page to call the edition ready after build().
        for (String name : d.part("game").required) Files.write(new File(folder, name).toPath(), new byte[] {1});
        ((LauncherActivity) page).build();
        assertTrue(Start.texts(root).contains("Ready to play"));
        assertTrue(root.findViewWithTag("Play").isEnabled());
    }

    @Test
    public void runningEditionOffersTheReturnToTheGame() throws Exception {
        Activity page = Start.open();
        Spec.Distribution d = Spec.get(page).distributions.get(0);
        // The game's process is alive and its task holds the game screen.
        ActivityManager manager = page.getSystemService(ActivityManager.class);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // The process takes the name that Launch.process gives this edition, which is how the page
        // finds the game among the running processes.
        process.processName = Launch.process(page, d);
        shadowOf(manager).setProcesses(List.of(process));
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseActivity = new ComponentName(page, d.activity);
        // The id differs from the launcher's own task id, so the game's task is a separate task
        // from the page's.
        info.persistentId = page.getTaskId() + 1;
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        shadowOf(manager).setAppTasks(List.of(task));

        ((LauncherActivity) page).build();
        View root = page.getWindow().getDecorView();
        root.findViewWithTag("Return to the game").performClick();
        // Clicking the button moves the game's AppTask to the front.
        assertTrue(shadowOf(task).hasMovedToFront());
    }
}
