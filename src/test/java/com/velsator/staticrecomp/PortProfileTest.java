/*
 * Checks PortProfile. leaf turns a requested userdata folder name into a checked leaf. prepare
 * moves an old app-private profile into storage/Velsator/<leaf>, backs up files that differ and
 * writes a receipt. A temporary folder supplies the storage and files roots for each test, and
 * write, sha256 and read are the fixture helpers. A symbolic link as the storage root or as the
 * profile folder is expected to be refused.
 */
package com.velsator.staticrecomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PortProfileTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void leafNames() throws Exception {
        // Null and empty both fall back to the default leaf.
        assertEquals("userdata", PortProfile.leaf(null));
        assertEquals("userdata", PortProfile.leaf(""));
        assertEquals("userdata-qa-smoke_1", PortProfile.leaf("userdata-qa-smoke_1"));
        // These are refused: a name without the userdata prefix, an empty QA suffix, a dot, a
        // slash, and a QA suffix of 49 characters.
        for (String bad : new String[] {"profile", "userdata-qa-", "userdata-qa-a.b", "userdata/..",
                "userdata-qa-" + "x".repeat(49)}) {
            try {
                PortProfile.leaf(bad);
                fail(bad);
            } catch (IOException expected) {
                assertEquals("Invalid userdata folder name", expected.getMessage());
            }
        }
    }

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Gives the lowercase hex SHA-256 of the UTF-8 bytes, the same form that the backup folder
        // names and the receipt lines are checked against.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    @Test
    public void migrationMovesTheOldProfileKeepingWhatDiffers() throws Exception {
        File storage = temp.newFolder("storage");
        File files = temp.newFolder("files");
        File old = new File(files, "profile");
        write(new File(old, "saves/slot1.sav"), "slot one");
        write(new File(old, "config.ini"), "old config");
        write(new File(files, "port-settings.txt"), "settings");
        File profile = new File(storage, "Velsator/userdata");
        // The new profile already has a config.ini that differs from the old one, so the migration
        // has to choose between them.
        write(new File(profile, "config.ini"), "new config");

        // prepare is expected to return the canonical profile folder.
        assertEquals(profile.getCanonicalFile(), PortProfile.prepare(storage, old, "userdata"));
        assertEquals("slot one", read(new File(profile, "saves/slot1.sav")));
        assertEquals("new config", read(new File(profile, "config.ini")));
        // The copy already in storage wins. The old, differing file is kept under
        // .migration-backup, in a folder named by the hash of the old content.
        assertEquals("old config", read(new File(profile,
                ".migration-backup/" + sha256("old config") + "/config.ini")));
        // port-settings.txt sits beside the old profile in the files folder and is moved into the
        // profile as well.
        assertEquals("settings", read(new File(profile, "port-settings.txt")));
        String receipt = read(new File(storage, "Velsator/.userdata-migration-v1.txt"));
        assertTrue(receipt.startsWith("Velsator private-profile migration v1\n"));
        // Each receipt line is the hash, a tab, the old relative path, a tab, and the new relative
        // path.
        assertTrue(receipt.contains(sha256("slot one") + "\tsaves/slot1.sav\tsaves/slot1.sav\n"));
        assertFalse(old.exists());
        assertFalse(new File(files, "port-settings.txt").exists());

        // A QA profile is only created; an old profile stays where it is.
        write(new File(old, "a.sav"), "a");
        File qa = PortProfile.prepare(storage, old, "userdata-qa-smoke");
        assertTrue(qa.isDirectory());
        // The file written into the old profile after the migration is still the old profile's
        // only entry.
        assertArrayEquals(new String[] {"a.sav"}, old.list());
    }

    @Test
    public void linkedStorageOrProfileIsRefused() throws Exception {
        File storage = temp.newFolder("storage");
        File link = new File(temp.getRoot(), "link");
        Files.createSymbolicLink(link.toPath(), storage.toPath());
        refused(link, "Storage root is a symbolic link");
        Files.createDirectories(new File(storage, "Velsator").toPath());
        // Storage itself is a real folder now, but Velsator/userdata is a link to another folder.
        Files.createSymbolicLink(new File(storage, "Velsator/userdata").toPath(),
                temp.newFolder("elsewhere").toPath());
        refused(storage, "Profile directory is not a real directory");
    }

    private void refused(File storage, String why) {
        try {
            // The old profile path does not exist, so only the link checks can fail.
            PortProfile.prepare(storage, new File(temp.getRoot(), "none/profile"), "userdata");
            fail(why);
        } catch (IOException expected) {
            assertEquals(why, expected.getMessage());
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
