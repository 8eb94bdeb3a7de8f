package com.velsator.staticrecomp;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the libc calls behind android.system.Os (libcore.io.Linux) that the host leaves
 * unbacked: the process environment (getenv, setenv, unsetenv), through which the game screen
 * hands its settings to the game runtime, and rename. The environment starts from the JVM's own;
 * Robolectric's other Linux calls are kept.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLibc extends org.robolectric.shadows.ShadowLinux {
    private static final Map<String, String> environment = new HashMap<>(System.getenv());

    @Implementation
    protected String getenv(String name) {
        synchronized (environment) {
            return environment.get(name);
        }
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        synchronized (environment) {
            if (overwrite || !environment.containsKey(name)) environment.put(name, value);
        }
    }

    @Implementation
    protected void unsetenv(String name) {
        synchronized (environment) {
            environment.remove(name);
        }
    }

    /** Moves the file in one step, replacing the target, as rename(2) does. */
    @Implementation
    protected void rename(String from, String to) throws ErrnoException {
        try {
            Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (environment) {
            environment.clear();
            environment.putAll(System.getenv());
        }
    }
}
