package it.alnelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private static final String DESCRIPTOR = "{\"enabled\":true,\"packageName\":\"it.alnelio.app\","
            + "\"versionCode\":%d,\"versionName\":\"%s\",\"notes\":\"%s\"}";

    @BeforeClass public static void serve() throws Exception {
        Host.serve();
    }

    @Before public void newer() throws Exception {
        Host.write("update.json", DESCRIPTOR.formatted(12, "1.2", "Titoli in diretta più rapidi."));
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static Notification notice() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(101);
    }

    /** The latest dialog's title and message, then forgets it. */
    private static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting lets the next call return null unless a new dialog appeared in between.
        ShadowAlertDialog.reset();
        return d == null ? null : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    /** Moves a stored time stamp back, as if that much time had passed since. */
    private static void back(String key, long ms) {
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("rgp_update_check", 0);
        // commit writes at once, so the next check already sees the older stamp; a missing key
        // starts from 0.
        p.edit().putLong(key, p.getLong(key, 0) - ms).commit();
    }

    /** The user leaves the screen and comes back to it. */
    private static void reopen(Host host) throws InterruptedException {
        // stop then start runs onStart again, which either asks for the permission or runs the
        // automatic check.
        host.screen.stop().start();
        host.settle();
    }

    /** Starts UpdateJob as the system does for the scheduled job and waits until it finishes. */
    private static void runJob() throws Exception {
        UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
        // The job's parameters are passed as null; await idles the looper until the job reports it
        // has finished.
        job.onStartJob(null);
        assertTrue(Host.await(() -> shadowOf(job).getIsJobFinished()));
    }

    @Test public void backgroundJobNotifiesOnceAndWithdraws() throws Exception {
        Host host = new Host(0);
        JobScheduler jobs = host.app.getSystemService(JobScheduler.class);
        // Opening the screen schedules one persisted job with id 75173.
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertTrue(jobs.getPendingJob(75173).isPersisted());
        grant();
        runJob();
        Notification first = notice();
        assertEquals("rgp_updates", first.getChannelId());
        runJob();
        // A second run with the same version must leave the same notification object; an older
        // descriptor withdraws it.
        assertSame(first, notice());
        Host.write("update.json", DESCRIPTOR.formatted(11, "1.1", ""));
        runJob();
        assertNull(notice());
    }

    @Test public void permissionAskedOnceAndLaterStartsTheCheck() throws Exception {
        Host host = new Host(0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Avvisi aggiornamenti: Vuoi ricevere una notifica quando sarà pronta una nuova versione dell’app RGP?", dialog());
        // Without the permission the screen asks instead of checking; declining still starts the
        // check, which offers 1.2.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(dialog().startsWith("Nuova versione 1.2: Titoli in diretta più rapidi."));
        Host.write("update.json", DESCRIPTOR.formatted(13, "1.3", ""));
        back("lastOpenCheck", 10 * 60 * 1000);
        reopen(host);
        assertTrue(dialog().startsWith("Nuova versione 1.3"));
    }

    @Test public void automaticCheckEveryTenMinutesOfferOncePerDay() throws Exception {
        grant();
        Host host = new Host(0);
        host.settle();
        assertTrue(dialog().startsWith("Nuova versione 1.2"));
        Host.write("update.json", DESCRIPTOR.formatted(13, "1.3", ""));
        // Worked steps: 9 minutes back is too soon for a check, 10 is enough; 1.3 is offered right
        // after 1.2 as a new version, then stays hidden at 23 hours since its offer and shows
        // again at 24.
        back("lastOpenCheck", 9 * 60 * 1000);
        reopen(host);
        assertNull(dialog());
        back("lastOpenCheck", 60 * 1000);
        reopen(host);
        assertTrue(dialog().startsWith("Nuova versione 1.3"));
        back("lastOpenCheck", 10 * 60 * 1000);
        back("lastOfferTime", 23 * 60 * 60 * 1000);
        reopen(host);
        assertNull(dialog());
        back("lastOpenCheck", 10 * 60 * 1000);
        back("lastOfferTime", 60 * 60 * 1000);
        reopen(host);
        assertTrue(dialog().startsWith("Nuova versione 1.3"));
    }

    @Test public void manualCheckReportsEachResult() throws Exception {
        grant();
        Host host = new Host(0);
        host.settle();
        dialog();
        host.click(R.id.update);
        // A click while a check runs only toasts that one is running.
        assertEquals("Controllo nuova versione…", ShadowToast.getTextOfLatestToast());
        host.click(R.id.update);
        assertEquals("Controllo già in corso…", ShadowToast.getTextOfLatestToast());
        host.settle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog().startsWith("Nuova versione 1.2"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(0);
        Intent page = shadowOf(host.screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(Updates.PAGE), page.getData());

        Host.write("update.json", DESCRIPTOR.formatted(11, "1.1", ""));
        host.click(R.id.update);
        host.settle();
        // Each outcome has its own message: up to date for an older version, not active yet when
        // update.json is missing, unreachable when a directory stands in its place.
        assertEquals("Aggiornamenti: L'app è già aggiornata (versione 1.1).", dialog());
        Files.delete(Host.STUB.resolve("update.json"));
        host.click(R.id.update);
        host.settle();
        assertEquals("Aggiornamenti: Il servizio aggiornamenti non è ancora attivo.", dialog());
        Files.createDirectory(Host.STUB.resolve("update.json"));
        host.click(R.id.update);
        host.settle();
        // The directory goes before the assertion so a failure still leaves the folder free for
        // the next test's file.
        Files.delete(Host.STUB.resolve("update.json"));
        assertEquals("Aggiornamenti: Impossibile raggiungere il servizio. Riprova più tardi.", dialog());
    }

    @Test public void nothingShownOnceTheScreenIsGone() throws Exception {
        grant();
        Host host = new Host(0);
        host.settle();
        dialog();
        // performClick skips host.click's looper run, and finish comes before settle, so the
        // result arrives after updateVisible turns false and must show nothing.
        host.screen.get().findViewById(R.id.update).performClick();
        host.screen.get().finish();
        host.settle();
        assertNull(dialog());
    }

    @Test public void oversizedDescriptorIsRefused() throws Exception {
        // 8192 characters of notes push the descriptor past fetch's size limit, so it throws
        // IOException instead of parsing.
        Host.write("update.json", DESCRIPTOR.formatted(12, "1.2", "x".repeat(8192)));
        assertThrows(IOException.class, Updates::fetch);
    }

    @Test public void noNoticeWhenNotificationsAreOffOrMuted() throws Exception {
        UpdateInfo newer = Updates.fetch();
        NotificationManager m = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Without POST_NOTIFICATIONS no notice is posted; once granted, a channel under
        // Updates.CHANNEL at IMPORTANCE_NONE still blocks it.
        Updates.notifyIfNew(RuntimeEnvironment.getApplication(), newer);
        assertNull(notice());
        grant();
        m.createNotificationChannel(new NotificationChannel(Updates.CHANNEL, "Aggiornamenti", NotificationManager.IMPORTANCE_NONE));
        Updates.notifyIfNew(RuntimeEnvironment.getApplication(), newer);
        assertNull(notice());
    }
}
