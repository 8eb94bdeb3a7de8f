/*
 * Downloads a Turnip driver into the driver folder and selects it. The URL's SHA-256 is the key
 * into the "turnip-cache" settings: a hit is reselected, and a miss is downloaded into a temporary
 * .part file, unpacked, selected and recorded. check() runs between steps so a cancel stops the
 * job before the next one. The finally block deletes the .part file on every path.
 */
package com.velsator.staticrecomp.launcher;

import android.content.Context;
import android.os.CancellationSignal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Downloads a Turnip driver and selects it. A URL downloaded before is served from the driver
 *  cache, provided the cached file still matches the SHA-256 in its name. */
final class TurnipDownload extends Work.Job {
    /**
     * Set only once a driver has been selected.
     */
    String installedTitle;
    private final Context context;
    /**
     * Passed to the download so that cancel() also stops a transfer in progress.
     */
    private final CancellationSignal cancellation = new CancellationSignal();
    private final String url;

    TurnipDownload(Context context, String title, String url) {
        super(Texts.RENDERER, Texts.fmt(context, Texts.DOWNLOADING, title),
            new File(context.getCacheDir(), "turnip-download.part"));
        this.context = context.getApplicationContext();
        this.url = url;
        // The title is used as the job's file name and is passed to unpack.
        file = title;
    }

    @Override
    void cancel() {
        // Cancels the job and the in-flight download together.
        super.cancel();
        cancellation.cancel();
    }

    @Override
    void work() throws Exception {
        try {
            check();
            // Hashing the URL turns any URL into a fixed-length cache key.
            String urlKey = VulkanDriver.hex(MessageDigest.getInstance("SHA-256")
                .digest(url.getBytes(StandardCharsets.UTF_8)));
            String cached = State.get(context, "turnip-cache", urlKey, "");
            File cachedDriver = new File(VulkanDriver.TURNIP.folder(context), cached);
            // A hit needs a name of the form libturnip-<64 hex>.so, the file present, and its
            // current hash equal to the name's; otherwise the driver is downloaded again. An empty
            // entry fails the pattern.
            if (cached.matches("libturnip-[0-9a-f]{64}[.]so")
                    && cachedDriver.isFile()
                    && cached.equals("libturnip-" + VulkanDriver.sha(cachedDriver) + ".so")) {
                check();
                installedTitle = VulkanDriver.TURNIP.select(context, cachedDriver,
                    State.get(context, "turnip-cache", cached + ".title", cached));
                return;
            }
            // download at most 256 MiB
            VelsatorGithub.download(context, url, target, 256L << 20, cancellation, this);
            check();
            File folder = VulkanDriver.TURNIP.folder(context);
            if (!folder.isDirectory() && !folder.mkdirs())
                throw new IOException("cannot create " + folder);
            // installed[0] is the unpacked file name and installed[1] its title.
            String[] installed = VulkanDriver.TURNIP.unpack(target, file, folder);
            check();
            installedTitle = VulkanDriver.TURNIP.select(context, new File(folder, installed[0]),
                installed[1]);
            // The name recorded is the one select() chose, which a later cache hit must find in
            // the driver folder.
            String cachedName = VulkanDriver.TURNIP.chosen(context).getName();
            // If the cache cannot be saved the job fails, even though the driver is already
            // selected.
            if (!State.update(context, "turnip-cache", settings -> {
                settings.setProperty(urlKey, cachedName);
                settings.setProperty(cachedName + ".title", installedTitle);
            })) throw new IOException("cannot save the driver cache");
        } finally {
            // deleteOnExit is the fallback when the .part file cannot be deleted now.
            if (target.exists() && !target.delete()) target.deleteOnExit();
        }
    }
}
