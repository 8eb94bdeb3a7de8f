package com.velsator.staticrecomp.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.velsator.staticrecomp.Start;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherPageTest {
    @Test
    public void pageShowsTheEditionItsStatusAndPlay() throws Exception {
        Activity page = Start.open();
        View root = page.getWindow().getDecorView();
        assertTrue(Start.texts(root).contains("Full game  1.0"));
        assertTrue(Start.texts(root).contains("Not found yet"));
        assertFalse(root.findViewWithTag("Play").isEnabled());

        // With the game's files in the edition's folder the edition is ready and Play is enabled.
        Spec spec = Spec.get(page);
        Spec.Distribution d = spec.distributions.get(0);
        File folder = Install.folder(page, spec, d, d.part("game"));
        folder.mkdirs();
        for (String name : d.part("game").required) Files.write(new File(folder, name).toPath(), new byte[] {1});
        ((LauncherActivity) page).build();
        assertTrue(Start.texts(root).contains("Ready to play"));
        assertTrue(root.findViewWithTag("Play").isEnabled());
    }
}
