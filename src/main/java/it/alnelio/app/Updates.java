/*
 * Looks for a newer build of the app on a remote HTTPS endpoint and tells the user through a
 * system notification, an in-app dialog, or both. There are two ways in: schedule registers a
 * persisted periodic job for UpdateJob, and check runs a single fetch on a background thread for
 * MainActivity. After fetching, check calls notifyIfNew and then shows a dialog on the UI thread.
 * The static CHECKING flag lets only one in-app check run at a time. The PREF preferences file
 * holds the throttle timestamps and the last notified and offered version codes, which both paths
 * read and write.
 */
package it.alnelio.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/**
 * Static helpers only; the private constructor stops instances being created.
 */
final class Updates {
    /**
     * Returns JSON metadata that fetch hands to UpdateInfo.parse; PAGE is the download page opened
     * in a browser.
     */
    static final String API = "https://www.radio-updates.example/_functions/rgpUpdate";
    static final String PAGE = "https://www.radio-updates.example/app";
    static final String CHANNEL = "rgp_updates";
    /**
     * Request code passed to requestPermissions by the prompt's allow button.
     */
    static final int PERMISSION_REQUEST = 401;
    /**
     * Keys kept here are permissionAsked, lastNotified, lastOpenCheck, lastOffered and
     * lastOfferTime.
     */
    private static final String PREF = "rgp_update_check";
    /**
     * Used both as the notification id and as the PendingIntent request code, so cancel(NOTICE)
     * removes the same notice that notify posted.
     */
    private static final int NOTICE = 101;
    /**
     * Lets schedule recognise its own pending job among the app's jobs.
     */
    private static final int JOB_ID = 75173;
    /**
     * True while an in-app check is between winning compareAndSet and finishing its network fetch.
     */
    private static final AtomicBoolean CHECKING = new AtomicBoolean(false);

    private Updates() {
    }

    /**
     * Reads the long version code on API 28+ and the int versionCode below that. On failure it
     * returns Long.MAX_VALUE, so no remote code compares as newer and no update is offered.
     */
    static long current(Context c) {
        try {
            PackageInfo i = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? i.getLongVersionCode() : i.versionCode;
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }

    static String currentName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Scans the pending jobs first, because scheduling the same JOB_ID again would replace the
     * existing job and restart its timing. Any RuntimeException is swallowed, so the caller goes
     * on without periodic checks.
     */
    static void schedule(Context c) {
        try {
            JobScheduler s = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (s == null) {
                return;
            }
            boolean exists = false;
            for (JobInfo j : s.getAllPendingJobs()) {
                if (j.getId() == JOB_ID) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // The period is 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours, and the
                // job only runs when some network is available.
                s.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, UpdateJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .setPeriodic(6L * 60L * 60L * 1000L)
                        .build());
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * A blocking call, so it must run off the main thread. Redirects are turned off, so a 3xx
     * reply reaches the non-200 branch and throws. Connect and read each time out after 6 seconds.
     */
    static UpdateInfo fetch() throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(API).openConnection();
        c.setConnectTimeout(6000);
        c.setReadTimeout(6000);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "RGP Radio Android/1.1");
        c.setUseCaches(false);
        try {
            int code = c.getResponseCode();
            // A missing endpoint means the update service is not active yet
            if (code == 404) {
                return UpdateInfo.parse("{\"enabled\":false}");
            }
            if (code != 200) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] b = new byte[1024];
                int n;
                while ((n = in.read(b)) != -1) {
                    // Caps the body at 8192 bytes. For example, after eight full 1024-byte reads
                    // out.size() is 8192, so a ninth read of any length throws.
                    if (out.size() + n > 8192) {
                        throw new IOException("Metadata too large");
                    }
                    out.write(b, 0, n);
                }
                return UpdateInfo.parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every exit, including the 404 return and thrown exceptions.
            c.disconnect();
        }
    }

    /**
     * Returns false on API 33+ without POST_NOTIFICATIONS. Below API 24, areNotificationsEnabled
     * is not available, so notifications count as enabled there.
     */
    static boolean canNotify(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager m = c.getSystemService(NotificationManager.class);
        return m != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || m.areNotificationsEnabled());
    }

    /**
     * Returns true only when it shows the dialog. The permissionAsked flag is written before
     * showing, so the prompt appears once until app data is cleared.
     */
    static boolean permissionPrompt(MainActivity a) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || canNotify(a)
                || a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (a.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("permissionAsked", false)) {
            return false;
        }
        a.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("permissionAsked", true).apply();
        new AlertDialog.Builder(a)
                .setTitle("Avvisi aggiornamenti")
                .setMessage("Vuoi ricevere una notifica quando sarà pronta una nuova versione dell’app RGP?")
                .setNegativeButton("Più tardi", null)
                .setPositiveButton("Consenti", (d, w) -> a.requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST))
                .setOnDismissListener(d -> {
                    // Dismissing the prompt, by either button, starts the automatic check that
                    // waited for it, but only while the activity is still visible.
                    if (a.updateVisible()) {
                        check(a, false);
                    }
                })
                .show();
        return true;
    }

    static void openPage(Context c) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE));
        // A non-Activity context has no task to launch into, so NEW_TASK is needed there. If no
        // browser exists, the tap does nothing.
        if (!(c instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            c.startActivity(i);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Synchronized so that the periodic job and the in-app thread cannot both pass the
     * lastNotified test and post twice for the same code.
     */
    static synchronized void notifyIfNew(Context c, UpdateInfo info) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        if (m == null) {
            return;
        }
        // If updates are disabled or the remote code is not newer, any notice already posted is
        // withdrawn.
        if (!info.enabled || info.code <= current(c)) {
            m.cancel(NOTICE);
            return;
        }
        if (!canNotify(c)) {
            return;
        }
        SharedPreferences p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Each code is notified once. With lastNotified 12, code 12 returns here, while code 13
        // posts and then records 13.
        if (p.getInt("lastNotified", 0) >= info.code) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            m.createNotificationChannel(new NotificationChannel(CHANNEL, "Aggiornamenti app RGP",
                    NotificationManager.IMPORTANCE_DEFAULT));
            NotificationChannel sameChannel = m.getNotificationChannel(CHANNEL);
            // If the user has muted the channel, it returns without recording the code, so
            // unmuting later still lets this version notify.
            if (sameChannel != null && sameChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return;
            }
        }
        // The tap on the notice body and the "Aggiorna ora" action share this one intent, which
        // opens PAGE.
        PendingIntent action = PendingIntent.getActivity(c, NOTICE,
                new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
        b.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Aggiornamento RGP disponibile")
                .setContentText("Versione " + info.name + " • Tocca per aggiornare")
                .setContentIntent(action)
                .setAutoCancel(true)
                .addAction(new Notification.Action.Builder(android.R.drawable.stat_sys_download,
                        "Aggiorna ora", action).build());
        try {
            m.notify(NOTICE, b.build());
            // Recorded only after notify succeeds; a SecurityException leaves lastNotified
            // unchanged, so a later run tries again.
            p.edit().putInt("lastNotified", info.code).apply();
        } catch (SecurityException ignored) {
        }
    }

    static void check(MainActivity a, boolean manual) {
        Context app = a.getApplicationContext();
        SharedPreferences p = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Automatic checks are throttled to one per 10 minutes (600,000 ms); manual checks skip
        // this test.
        if (!manual && now - p.getLong("lastOpenCheck", 0) < 10L * 60L * 1000L) {
            return;
        }
        // A check already in flight makes this call a no-op, and only manual callers are told
        // about it.
        if (!CHECKING.compareAndSet(false, true)) {
            if (manual) {
                Toast.makeText(a, "Controllo già in corso…", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (manual) {
            Toast.makeText(a, "Controllo nuova versione…", Toast.LENGTH_SHORT).show();
        }
        // The timestamp is written only after winning the flag, so a skipped call does not move
        // the throttle window.
        p.edit().putLong("lastOpenCheck", now).apply();
        new Thread(() -> {
            UpdateInfo info = null;
            try {
                info = fetch();
            } catch (Exception ignored) {
            }
            // Cleared right after the network step, whether or not it succeeded, because fetch
            // errors are caught above.
            CHECKING.set(false);
            if (info != null) {
                notifyIfNew(app, info);
            }
            // An effectively final copy that the UI lambda can capture.
            UpdateInfo result = info;
            a.runOnUiThread(() -> {
                // Nothing is shown when a.updateVisible() is false; the notification may still
                // have been posted.
                if (!a.updateVisible()) {
                    return;
                }
                // A null result means fetch failed, and only a manual check reports that.
                if (result == null) {
                    if (manual) {
                        new AlertDialog.Builder(a)
                                .setTitle("Aggiornamenti")
                                .setMessage("Impossibile raggiungere il servizio. Riprova più tardi.")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                    return;
                }
                if (!result.enabled) {
                    if (manual) {
                        new AlertDialog.Builder(a)
                                .setTitle("Aggiornamenti")
                                .setMessage("Il servizio aggiornamenti non è ancora attivo.")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                    return;
                }
                if (result.code <= current(app)) {
                    if (manual) {
                        new AlertDialog.Builder(a)
                                .setTitle("Aggiornamenti")
                                .setMessage("L'app è già aggiornata (versione "
                                        + currentName(app) + ").")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                    return;
                }
                long dayAgo = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
                // An automatic offer of the same code is shown at most once per 24 hours. For
                // example, code 14 offered at 09:00 stays silent on reopening at 18:00, but shows
                // again after 09:00 the next day or at once for code 15. Manual checks always show
                // it.
                if (!manual
                        && p.getInt("lastOffered", 0) == result.code
                        && p.getLong("lastOfferTime", 0) > dayAgo) {
                    return;
                }
                // Recorded before the dialog appears, so it counts as offered even if the user
                // dismisses it.
                p.edit().putInt("lastOffered", result.code)
                        .putLong("lastOfferTime", System.currentTimeMillis()).apply();
                new AlertDialog.Builder(a)
                        .setTitle("Nuova versione " + result.name)
                        .setMessage((result.notes.isEmpty()
                                ? "È disponibile un aggiornamento dell’app Onda Alpina."
                                : result.notes) + "\n\nScarica l'APK dal sito ufficiale e conferma l'installazione.")
                        .setNegativeButton("Più tardi", null)
                        .setPositiveButton("Aggiorna ora", (d, w) -> openPage(a))
                        .show();
            });
        }, "RGP-update-check").start();
    }
}
