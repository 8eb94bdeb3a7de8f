package com.velsator.staticrecomp.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;

/**
 * Background work that must outlive the screen that started it. One job runs at a time.
 */
final class Work {
    private Work() {
    }

    /** The running job, or the last one that ran. */
    static volatile Job current;

    /** Whether a running job keeps the game from being played. */
    static boolean blocksPlay() {
        Job job = current;
        // A finished job never blocks play, whatever permitsPlay says.
        return job != null && !job.finished && !job.permitsPlay();
    }

    static boolean busy() {
        Job job = current;
        return job != null && !job.finished;
    }

    /**
     * Runs {@code job} off the screen and shows its progress. Only one runs at a time:
     * a second call is refused rather than queued.
     */
    static boolean start(Context ctx, Job job) {
        // The test and the assignment happen under one lock, so two callers cannot both start a
        // job.
        synchronized (Work.class) {
            if (current != null && !current.finished) return false;
            current = job;
        }
        // The job is published before its thread starts, so the service's first tick already sees
        // it.
        new Thread(job, "launcher-work").start();
        try {
            ctx.startForegroundService(new Intent(ctx, WorkService.class));
        } catch (RuntimeException unavailable) {
            /* The job runs even without the foreground service. */
            Log.w("Launcher", "work service: " + unavailable);
        }
        return true;
    }

    static void warn(String what, Throwable why) {
        try {
            Log.w("Launcher", what, why);
        } catch (RuntimeException logUnavailable) {
            /* Falls back to stderr where Log is unavailable. */
            System.err.println(what);
        }
    }

    /** One piece of background work. The subclass does the work. */
    static abstract class Job implements Runnable {
        final int section;

        final String title;
        /** The file currently being worked on. */
        volatile String file = "";

        final File target;

        final long started = System.currentTimeMillis();

        final WorkProgress meter = new WorkProgress();
        volatile long done, total;
        /** Items finished out of a run of them. */
        volatile long itemsDone, itemsTotal;

        /** Why it ended badly, or null. Read only after {@code finished} reads true. */
        volatile Failure failure;

        /** Set from another thread and checked by {@link #check()} between steps. */
        volatile boolean cancelled;

        volatile boolean finished;

        Job(String title, File target) {
            // Jobs that name no section belong to the game files section.
            this(Texts.GAME_FILES, title, target);
        }

        /** The explicit form, naming the section this work belongs to. */
        Job(int section, String title, File target) {
            this.section = section;
            this.title = title;
            this.target = target;
        }

        void cancel() {
            cancelled = true;
        }

        /** For use between steps by implementations that loop over more than one operation. */
        void check() throws Failure {
            // Code 11 marks cancellation; run() records it but does not log it.
            if (cancelled) throw new Failure(Failure.CANCELLED, null);
        }

        int permille() {
            // done 250 of total 1000 gives 250; done beyond total is capped at 1000, and an
            // unknown total gives 0.
            return (int) (total > 0 ? Math.min(1000, done * 1000 / total) : 0);
        }

        /** Whether the game may be played while this job runs. */
        boolean permitsPlay() {
            return false;
        }

        /** The progress line for this job. */
        String progressText(Context ctx) {
            return meter.describe(Texts.language(ctx), section == Texts.TEXTURES,
                    done, total, itemsDone, itemsTotal);
        }

        /** Runs the work and keeps whatever goes wrong in {@code failure}. */
        @Override
        public final void run() {
            try {
                work();
            } catch (Throwable tracked) {
                failure = Failure.of(tracked);
                if (failure.code != Failure.CANCELLED) warn(title + ": " + tracked, tracked);
            } finally {
                // Set last, so a reader that sees finished also sees the failure written before
                // it.
                finished = true;
            }
        }

        abstract void work() throws Exception;
    }

    /**
     * A foreground service that shows the running job's progress and holds a partial wake lock
     * while it runs.
     */
    public static final class WorkService extends Service {
        private static final String CHANNEL = "work";
        private static final int ONGOING = 1;

        private static final int RESULT = 2;
        private final Handler handler = new Handler(Looper.getMainLooper());

        private PowerManager.WakeLock wake;

        static void channel(Context ctx) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // Created only once; later calls leave an existing channel as it is.
            if (nm.getNotificationChannel(CHANNEL) == null)
                /* IMPORTANCE_LOW: shown without sound. */
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, Spec.get(ctx).label,
                        NotificationManager.IMPORTANCE_LOW));
        }

        /** The app's ic_notify when it has one, otherwise a system download icon. */
        static int icon(Context ctx, boolean ongoing) {
            int custom = ctx.getResources().getIdentifier("ic_notify", "drawable", ctx.getPackageName());
            // getIdentifier returns 0 when the drawable does not exist.
            return custom != 0 ? custom : ongoing ? android.R.drawable.stat_sys_download
                    : android.R.drawable.stat_sys_download_done;
        }

        private Notification notification(Job job, boolean running) {
            Intent open = new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent back = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder n = new Notification.Builder(this, CHANNEL)
                    .setContentIntent(back).setOnlyAlertOnce(true).setSmallIcon(icon(this, running)).setOngoing(running);
            if (job == null) return n.setContentTitle(Spec.get(this).label).build();
            n.setContentTitle(job.title);
            if (running) n.setContentText(job.progressText(this).replace('\n', ' '))
                    .setProgress(1000, job.permille(), job.total <= 0);
            else n.setContentText(Texts.t(this, Texts.DONE)).setAutoCancel(true);
            // From API 31 the notification is shown at once instead of after the system's delay.
            if (Build.VERSION.SDK_INT >= 31) n.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            return n.build();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        private final Runnable tick = new Runnable() {
            @Override public void run() {
                Job job = current;
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (job == null || job.finished) {
                    /* The result is only announced while the launcher is not on screen. */
                    if (job != null && !LauncherActivity.visible && job.failure == null)
                        nm.notify(RESULT, notification(job, false));
                    if (wake != null) wake.release();
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                    return;
                }
                nm.notify(ONGOING, notification(job, true));
                // The notification is refreshed once a second until the job finishes.
                handler.postDelayed(this, 1000);
            }
        };

        @Override
        public void onDestroy() {
            handler.removeCallbacks(tick);
            if (wake != null && wake.isHeld()) wake.release();
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int start) {
            channel(this);
            // Must follow startForegroundService promptly; with no job only the app label is
            // shown.
            startForeground(ONGOING, notification(current, true),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            if (wake == null) {
                wake = ((PowerManager) getSystemService(POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "launcher:work");
                // Not reference counted, so one release frees it.
                wake.setReferenceCounted(false);
                // A six-hour cap, 21,600,000 ms, frees the lock even if the service never stops.
                wake.acquire(6 * 60 * 60_000L);
            }
            // Repeated start commands would otherwise run two ticks at once.
            handler.removeCallbacks(tick);
            handler.post(tick);
            // Not restarted after being killed; the job thread would be gone too.
            return START_NOT_STICKY;
        }
    }
}
