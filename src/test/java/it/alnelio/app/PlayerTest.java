package it.alnelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.net.Uri;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @BeforeClass public static void serve() throws Exception {
        Host.serve();
    }

    @Before public void title() throws Exception {
        Host.write("title.txt", "Artista - Brano");
    }

    /**
     * Null when no notification with RadioService.NOTICE is showing, which the stop test relies
     * on.
     */
    private static Notification notice(Host host) {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(RadioService.NOTICE);
    }

    /** Tells the service of a focus change, as the system does. */
    private static void focus(Host host, int change) {
        // The listener comes from the last focus request, so this works only after play has asked
        // for focus; run(0) lets what the listener posted take effect.
        shadowOf(host.app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        host.run(0);
    }

    @Test public void openShowsStationPlayerAndControls() {
        Host host = new Host(0);
        assertEquals(Station.NAME, host.text(R.id.name));
        assertEquals("PRONTA", host.text(R.id.state));
        assertEquals("Stazione Esempio", host.text(R.id.title));
        assertEquals("Ascolta", host.text(R.id.play));
        assertEquals("Sito web", host.text(R.id.website));
        assertEquals("WhatsApp", host.text(R.id.whatsapp));
        assertEquals("Controlla aggiornamenti", host.text(R.id.update));
    }

    @Test public void playHoldsFocusNotificationAndSession() {
        Host host = new Host(0);
        // click delivers the PLAY intent and runs the looper, which with a prepare delay of 0 is
        // enough to reach STARTED.
        host.click(R.id.play);
        assertEquals("IN DIRETTA", host.text(R.id.state));
        assertEquals("Interrompi", host.text(R.id.play));
        assertEquals(ShadowMediaPlayer.State.STARTED, host.player.getState());
        assertNotNull(shadowOf(host.app.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
        assertEquals("rgp_live", notice(host).getChannelId());
        assertEquals(PlaybackState.STATE_PLAYING, ((PlaybackState) host.session.get("setPlaybackState")).getState());
    }

    @Test public void titleFollowsTheStreamEvery25Seconds() throws Exception {
        Host host = new Host(0);
        host.click(R.id.play);
        // The title is read on a worker thread, so await keeps idling the looper until it arrives
        // or 10 s pass.
        assertTrue(Host.await(() -> host.text(R.id.title).equals("Artista - Brano")));
        Host.write("title.txt", "Altra Artista - Altro Brano");
        // Moving the clock 25 s makes the next fetch due; the new title must reach the screen, the
        // notification and the session metadata alike.
        host.run(25_000);
        assertTrue(Host.await(() -> host.text(R.id.title).equals("Altra Artista - Altro Brano")));
        assertEquals("Altra Artista - Altro Brano", notice(host).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Altra Artista - Altro Brano",
                ((MediaMetadata) host.session.get("setMetadata")).getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("IN DIRETTA", host.text(R.id.state));
    }

    @Test public void icyMetadataIsNullWithoutMetaint() throws Exception {
        Files.delete(Host.STUB.resolve("title.txt"));
        assertNull(IcyMetadata.fetch());
    }

    @Test public void stopButtonStopsAndLeavesForeground() {
        Host host = new Host(0);
        host.click(R.id.play);
        // The second click finds radio.active() true and sends STOP, so the player must be
        // released (END) and the notification withdrawn.
        host.click(R.id.play);
        assertEquals("PRONTA", host.text(R.id.state));
        assertEquals("Ascolta", host.text(R.id.play));
        assertEquals(ShadowMediaPlayer.State.END, host.player.getState());
        assertNull(notice(host));
        assertEquals(PlaybackState.STATE_STOPPED, ((PlaybackState) host.session.get("setPlaybackState")).getState());
    }

    @Test public void notificationSessionAndNoisyAlsoStop() throws Exception {
        Host host = new Host(0);
        host.click(R.id.play);
        // Each stop route is tried from a fresh play: the notification's first action, the
        // session's onStop and onPause, and the noisy broadcast.
        notice(host).actions[0].actionIntent.send();
        host.deliver();
        assertEquals("PRONTA", host.text(R.id.state));
        host.click(R.id.play);
        host.control("onStop");
        assertEquals("PRONTA", host.text(R.id.state));
        host.click(R.id.play);
        host.control("onPause");
        assertEquals("PRONTA", host.text(R.id.state));
        host.click(R.id.play);
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.run(0);
        assertEquals("PRONTA", host.text(R.id.state));
    }

    @Test public void errorReconnectsAfterFiveSeconds() {
        Host host = new Host(0);
        host.click(R.id.play);
        ShadowMediaPlayer failed = host.player;
        // The retry must come exactly 5 s after the error: still reconnecting at 4,999 ms, playing
        // at 5,000 ms.
        failed.invokeErrorListener(1, 0);
        host.run(0);
        assertEquals("RICONNESSIONE", host.text(R.id.state));
        host.run(4_999);
        assertEquals("RICONNESSIONE", host.text(R.id.state));
        host.run(1);
        assertEquals("IN DIRETTA", host.text(R.id.state));
        // These callbacks come from the replaced player's shadow, so they must not disturb the new
        // player.
        failed.invokeErrorListener(1, 0);
        failed.invokeCompletionListener();
        host.run(0);
        assertEquals("IN DIRETTA", host.text(R.id.state));
    }

    @Test public void prepareTimeoutBacksOffThenGivesUp() {
        // A negative delay never prepares, so every attempt times out after 20 s.
        Host host = new Host(-1);
        host.click(R.id.play);
        host.run(19_999);
        assertEquals("CONNESSIONE IN CORSO", host.text(R.id.state));
        host.run(1);
        // Retries wait 5, 10, 20, 40 and 40 s, each followed by a 20 s timeout; the test expects
        // the give-up 235 s after the click (20 + 25 + 30 + 40 + 60 + 60).
        for (int delay : new int[] {5_000, 10_000, 20_000, 40_000, 40_000}) {
            assertEquals("RICONNESSIONE", host.text(R.id.state));
            host.run(delay - 1);
            assertEquals("RICONNESSIONE", host.text(R.id.state));
            host.run(1);
            assertEquals("CONNESSIONE IN CORSO", host.text(R.id.state));
            host.run(20_000);
        }
        assertEquals("CONNESSIONE NON RIUSCITA", host.text(R.id.state));
        assertEquals("Ascolta", host.text(R.id.play));
    }

    @Test public void transientLossPausesAndRegainResumes() {
        Host host = new Host(0);
        host.click(R.id.play);
        focus(host, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("PAUSA AUDIO", host.text(R.id.state));
        // A transient loss has no time limit: a minute later it is still paused.
        host.run(60_000);
        assertEquals("PAUSA AUDIO", host.text(R.id.state));
        focus(host, AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("IN DIRETTA", host.text(R.id.state));
    }

    @Test public void duckLossAndDeniedFocus() {
        Host host = new Host(0);
        host.click(R.id.play);
        focus(host, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking drops the volume to 0.2, regaining focus restores 1.0, and a permanent loss
        // shows AUDIO OCCUPATO.
        assertEquals(.2f, host.player.getLeftVolume(), 0);
        focus(host, AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, host.player.getLeftVolume(), 0);
        focus(host, AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("AUDIO OCCUPATO", host.text(R.id.state));
        ShadowAudioManager audio = shadowOf(host.app.getSystemService(AudioManager.class));
        // With the next focus request refused, play must not start and the button stays Ascolta.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        host.click(R.id.play);
        assertEquals("AUDIO NON DISPONIBILE", host.text(R.id.state));
        assertEquals("Ascolta", host.text(R.id.play));
    }

    @Test public void linksOpenWebsiteAndWhatsApp() {
        Host host = new Host(0);
        host.click(R.id.website);
        Intent site = shadowOf(host.screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse(Station.WEBSITE), site.getData());
        host.click(R.id.whatsapp);
        assertEquals(Uri.parse(Station.WHATSAPP), shadowOf(host.screen.get()).getNextStartedActivity().getData());
    }

    @Test public void notificationTapBringsTheScreenBack() throws Exception {
        Host host = new Host(0);
        host.click(R.id.play);
        notice(host).contentIntent.send();
        // The content intent's start is read from the application's shadow;
        // FLAG_ACTIVITY_SINGLE_TOP lets the tap reuse a screen already on top.
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }
}
