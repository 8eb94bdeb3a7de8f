package com.velsator.staticrecomp;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the descriptor handover that the host lacks (libcore's calls behind it are missing
 * here): ParcelFileDescriptor.detachFd gives up the open descriptor and returns its number, which
 * stays open for its new owner, the game runtime; closing the ParcelFileDescriptor afterwards leaves
 * it alone. fromFd takes a descriptor by number as a new ParcelFileDescriptor of its own on the same
 * file, opened for reading (the descriptors handed over here are read-only). Robolectric's other
 * ParcelFileDescriptor behaviour is kept.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {
    /** The files whose descriptors were handed over, kept open for the rest of the process. */
    private static final List<RandomAccessFile> detached = new ArrayList<>();

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        synchronized (detached) {
            detached.add(ReflectionHelpers.getField(this, "file"));
        }
        ReflectionHelpers.setField(this, "closed", true);
        // As on a device, the ParcelFileDescriptor itself counts as closed.
        ParcelFileDescriptor self = ReflectionHelpers.getField(this, "realObject");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(self, "mGuard"), "close");
        ReflectionHelpers.setField(self, "mClosed", true);
        return fd;
    }

    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        return ParcelFileDescriptor.open(new File("/proc/self/fd/" + fd), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
