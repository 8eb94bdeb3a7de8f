/*
 * Background job that fetches a turnip driver from a URL and makes it the chosen driver, reusing
 * an earlier download when it can. A SHA-256 of the URL keys a saved cache entry holding the
 * installed file name. On a miss it downloads into a part file in the cache dir, installs it and
 * records the name and title. The part file is deleted afterwards either way.
 */
package com.velsator.staticrecomp.launcher;

import android.content.Context;
import android.os.CancellationSignal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class VelsatorDriverDownload extends Work.Job {
    /**
     * Handed to the download so that cancel also stops a transfer in progress.
     */
    private final CancellationSignal cancellation = new CancellationSignal();
    private final Context context;
    private final String url;
    /**
     * Set by work to the title of the driver that ends up selected, whether cached or new.
     */
    String installedTitle;

    VelsatorDriverDownload(Context context, String title, String url) {
        super(Texts.RENDERER, VelsatorDevice.tr(context, "Downloading ", "Скачивание ") + title,
                new File(context.getCacheDir(), "turnip-download.part"));
        this.context = context.getApplicationContext();
        this.url = url;
        this.file = title;
    }

    @Override
    void cancel() {
        super.cancel();
        cancellation.cancel();
    }

    @Override
    void work() throws Exception {
        try {
            check();
            String urlKey = VelsatorFiles.hex(MessageDigest.getInstance("SHA-256")
                    .digest(url.getBytes(StandardCharsets.UTF_8)));
            String cachedName = State.get(context, "turnip-cache", urlKey, "");
            File cachedFile = new File(VulkanDriver.TURNIP.folder(context), cachedName);
            // Reuses the file only when the stored name has the expected form and still equals the
            // hash of the file on disk; otherwise it downloads again.
            if (cachedName.matches("libturnip-[0-9a-f]{64}[.]so") && cachedFile.isFile()
                    && cachedName.equals("libturnip-" + VulkanDriver.sha(cachedFile) + ".so")) {
                check();
                installedTitle = VulkanDriver.TURNIP.select(context, cachedFile,
                        State.get(context, "turnip-cache", cachedName + ".title", cachedName));
                return;
            }
            // The size limit 268435456 is 256 MiB.
            VelsatorGithub.download(context, url, target, 268435456L, cancellation, this);
            check();
            installedTitle = VulkanDriver.TURNIP.install(context, null, target);
            String installedName = VulkanDriver.TURNIP.chosen(context).getName();
            // If saving the cache entry fails, the job fails even though the driver is already
            // installed.
            if (!State.update(context, "turnip-cache", properties -> {
                properties.setProperty(urlKey, installedName);
                properties.setProperty(installedName + ".title", installedTitle);
            })) throw new IOException("cannot save the driver cache");
        } finally {
            if (target.exists() && !target.delete()) target.deleteOnExit();
        }
    }
}
