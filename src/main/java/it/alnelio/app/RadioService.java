/*
 * Plays one live audio stream with MediaPlayer as a foreground service and mirrors its status into
 * a MediaSession, a media notification and an optional bound Observer. begin requests audio focus
 * and then calls connect. The prepared listener starts playback and the 25-second title poll.
 * Errors, completion and the prepare timeout all go through failure, which schedules reconnect
 * with growing delays until MAX_RETRIES and then calls stopRadio. Stale callbacks are dropped by
 * comparing the player instance or the generation counter.
 */
package it.alnelio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RadioService extends Service {
    private static final String CHANNEL = "rgp_live";
    /**
     * Notification id shared by startForeground and notify, so each publish replaces the same
     * notification.
     */
    static final int NOTICE = 100;
    /**
     * Intent actions handled by onStartCommand; STOP is also the action behind the notification's
     * stop button.
     */
    static final String PLAY = "it.alnelio.app.PLAY";
    static final String STOP = "it.alnelio.app.STOP";
    /**
     * Failures allowed in a row before giving up; retries goes back to 0 whenever playback starts
     * or begin starts a new session.
     */
    static final int MAX_RETRIES = 5;
    private final LocalBinder binder = new LocalBinder();
    private final Handler main = new Handler(Looper.getMainLooper());
    private AudioManager audio;
    private MediaSession session;
    private MediaPlayer player;
    private AudioFocusRequest focusRequest;
    private Observer observer;
    /**
     * User-facing status text, shown in the notification and returned by state().
     */
    private String state = "PRONTA";
    private String title = "";
    /**
     * wanted means the user asked for playback, playing that audio is actually running, and
     * suspended that a transient focus loss paused it; connect, failure and both timers check
     * these before acting.
     */
    private boolean wanted;
    private boolean playing;
    private boolean suspended;
    private boolean foreground;
    /**
     * Set only in onDestroy, so posted runnables and publish stop touching released objects.
     */
    private boolean dead;
    private boolean haveFocus;
    /**
     * True while a title fetch is queued or running, so slow fetches never pile up on the worker.
     */
    private boolean metaBusy;
    private int retries;
    // Bumped on every player release so stale metadata results are discarded.
    private int generation;
    private Bitmap art;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Runs after the back-off delay and re-checks the flags, because the user may have stopped or
     * focus may have been lost meanwhile.
     */
    private final Runnable reconnect = () -> { if (wanted && !suspended) connect(); };
    /**
     * Reschedules itself every 25 seconds while playing. When a fetch is still in flight, the tick
     * skips fetching but keeps the timer going. It stops rescheduling once wanted or playing is
     * false, and releasePlayer and buffering also remove it.
     */
    private final Runnable metadata = new Runnable() {
        @Override public void run() {
            if (!wanted || !playing || dead) return;
            if (!metaBusy) {
                metaBusy = true;
                // Captured so that a result arriving after the player was released or replaced is
                // ignored.
                int currentGeneration = generation;
                worker.execute(() -> {
                    String currentTitle = null;
                    try { currentTitle = IcyMetadata.fetch(); } catch (Exception ignored) {}
                    String finalTitle = currentTitle;
                    main.post(() -> {
                        // Cleared before the checks, so even a discarded result frees the next
                        // tick to fetch.
                        metaBusy = false;
                        if (dead || generation != currentGeneration || !playing) return;
                        // A null, empty or unchanged title keeps the current one and skips a
                        // publish.
                        if (finalTitle != null && !finalTitle.isEmpty() && !finalTitle.equals(title)) {
                            title = finalTitle;
                            publish();
                        }
                    });
                });
            }
            main.postDelayed(this, 25000);
        }
    };
    /**
     * Stops playback when audio output becomes noisy, for example when headphones are unplugged.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) stopRadio("PRONTA");
        }
    };
    /**
     * Focus changes are posted to the main handler, so onFocus runs in order with the other state
     * changes made there.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = change -> main.post(() -> onFocus(change));
    /**
     * Fires 20 seconds after prepareAsync if the stream has not started; failure receives the
     * current player, so its identity check passes.
     */
    private final Runnable prepareTimeout = () -> { if (wanted && !playing && !suspended) failure(player); };

    @Override public void onCreate() {
        super.onCreate();
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        art = BitmapFactory.decodeResource(getResources(), R.drawable.rgp_icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, Station.NAME + " in diretta", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        session = new MediaSession(this, "RGP");
        // Transport controls are delivered on the main handler; pause is handled as a full stop,
        // the same as stop.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { begin(); }
            @Override public void onPause() { stopRadio("PRONTA"); }
            @Override public void onStop() { stopRadio("PRONTA"); }
        }, main);
        session.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(noisy, noisyFilter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(noisy, noisyFilter);
    }

    @Override public IBinder onBind(Intent intent) { return binder; }
    /**
     * An intent without PLAY or STOP, including a null one, stops the service unless playback is
     * wanted; START_NOT_STICKY keeps the system from recreating it after it is killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && PLAY.equals(intent.getAction())) begin();
        else if (intent != null && STOP.equals(intent.getAction())) stopRadio("PRONTA");
        else if (!wanted) stopSelf();
        return START_NOT_STICKY;
    }
    /**
     * Calls the new observer at once so it can read the current state; passing null detaches it.
     */
    void observe(Observer callback) { observer = callback; if (callback != null) callback.changed(); }
    boolean active() { return wanted; }
    boolean isPlaying() { return playing; }
    String state() { return state; }
    String title() { return title.isEmpty() ? Station.NAME : title; }

    private void begin() {
        if (dead) return;
        // A repeated play request only makes sure the service is in the foreground; it does not
        // restart the stream.
        if (wanted) {
            if (!foreground) { foreground = true; startForeground(NOTICE, notice()); }
            return;
        }
        wanted = true; suspended = false; retries = 0; title = "";
        state = "CONNESSIONE IN CORSO"; session.setActive(true);
        // Going foreground before the focus request means the denial path through stopRadio has a
        // foreground state to undo.
        foreground = true; startForeground(NOTICE, notice()); publish();
        if (!requestFocus()) { stopRadio("AUDIO NON DISPONIBILE"); return; }
        connect();
    }

    private boolean requestFocus() {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the request object is kept, so abandon can release exactly this
            // request.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setOnAudioFocusChangeListener(focus, main).build();
            result = audio.requestAudioFocus(focusRequest);
        } else {
            result = audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        // Only a granted result counts; any other result is treated as denied.
        haveFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return haveFocus;
    }

    /**
     * Releases focus only if it was granted, using the same API-level branch that requested it,
     * and always clears the stored request.
     */
    private void abandon() {
        if (haveFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
            else audio.abandonAudioFocus(focus);
        }
        haveFocus = false; focusRequest = null;
    }

    /**
     * Permanent loss stops playback. Transient loss releases the player and sets suspended, so
     * pending reconnects and late player callbacks do nothing. Ducking lowers the volume to 20
     * percent. Regaining focus reconnects if suspended and otherwise restores full volume.
     */
    private void onFocus(int change) {
        if (!wanted || dead) return;
        if (change == AudioManager.AUDIOFOCUS_LOSS) stopRadio("AUDIO OCCUPATO");
        else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            suspended = true; playing = false; main.removeCallbacks(reconnect);
            releasePlayer(); state = "PAUSA AUDIO"; publish();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (player != null) try { player.setVolume(.2f, .2f); } catch (Exception ignored) {}
        } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
            if (suspended) { suspended = false; connect(); }
            else if (player != null) try { player.setVolume(1f, 1f); } catch (Exception ignored) {}
        }
    }

    /**
     * Always discards any previous player first, which bumps generation and cancels the timers
     * tied to it.
     */
    private void connect() {
        if (!wanted || suspended) return;
        releasePlayer(); state = "CONNESSIONE IN CORSO"; title = ""; publish();
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(prepared -> {
                // Callbacks from a player that has since been replaced or released are ignored by
                // comparing it with the current field.
                if (prepared != player || !wanted || suspended) return;
                main.removeCallbacks(prepareTimeout);
                try {
                    prepared.start(); playing = true; retries = 0;
                    state = "IN DIRETTA"; publish();
                    // Removing before posting keeps exactly one metadata loop running.
                    main.removeCallbacks(metadata); main.post(metadata);
                } catch (Exception ex) { failure(prepared); }
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((MediaPlayer media, int what, int extra) -> { failure(media); return true; });
            // The live stream ending is treated like an error and leads to a reconnect.
            player.setOnCompletionListener(media -> failure(media));
            player.setOnInfoListener((media, what, extra) -> {
                if (media != player || !wanted) return false;
                // Buffering start pauses title polling and reports a non-playing state; buffering
                // end resumes both.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) { playing = false; state = "BUFFERING"; main.removeCallbacks(metadata); publish(); }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) { playing = true; state = "IN DIRETTA"; publish(); main.removeCallbacks(metadata); main.post(metadata); }
                return false;
            });
            player.setDataSource(this, Uri.parse(Station.STREAM));
            player.prepareAsync();
            // Removed either when preparation succeeds or when releasePlayer runs.
            main.postDelayed(prepareTimeout, 20_000);
        } catch (Exception exception) { failure(player); }
    }

    /**
     * Ignores failures from stale players and failures that arrive while stopped or suspended.
     * With MAX_RETRIES at 5 there are five reconnect attempts, and the sixth failure in a row ends
     * playback.
     */
    private void failure(MediaPlayer expected) {
        if (expected != player || !wanted || suspended) return;
        releasePlayer(); title = "";
        if (retries >= MAX_RETRIES) { stopRadio("CONNESSIONE NON RIUSCITA"); return; }
        // Exponential back-off: 5s, 10s, 20s, then 40s.
        long delay = 5_000L * (1L << Math.min(retries, 3));
        retries++; state = "RICONNESSIONE"; publish();
        main.removeCallbacks(reconnect); main.postDelayed(reconnect, delay);
    }

    private void releasePlayer() {
        // The generation bump invalidates any title fetch still in flight.
        generation++; playing = false; main.removeCallbacks(metadata);
        main.removeCallbacks(prepareTimeout);
        // The field is cleared before release, so listener calls arriving afterwards fail the
        // player identity check.
        MediaPlayer old = player; player = null;
        if (old != null) try { old.release(); } catch (Exception ignored) {}
    }

    /**
     * Full teardown shared by every stop path. It clears the flags, cancels reconnects, releases
     * the player and focus, and publishes finalState so observers and the notification see it.
     * Only then does it leave the foreground and stop the service.
     */
    void stopRadio(String finalState) {
        wanted = false; playing = false; suspended = false; title = ""; retries = 0;
        main.removeCallbacks(reconnect); releasePlayer(); abandon();
        state = finalState; publish(); session.setActive(false);
        if (foreground) { foreground = false; stopForeground(true); }
        stopSelf();
    }

    private Notification notice() {
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Distinct request codes 0 and 1 keep the open and stop PendingIntents from replacing each
        // other.
        PendingIntent content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, RadioService.class).setAction(STOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title())
                .setContentText(state.equals("IN DIRETTA") ? Station.NAME + " · AAC 192 kbps" : state)
                .setLargeIcon(art).setContentIntent(content).setOnlyAlertOnce(true)
                .setOngoing(wanted).setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause, "Interrompi", stop).build())
                .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0))
                .build();
    }

    private void publish() {
        if (dead) return;
        // Maps the flags to a session state: playing gives PLAYING, wanted and suspended gives
        // PAUSED, wanted otherwise gives BUFFERING, and anything else gives STOPPED.
        int mediaState = playing ? PlaybackState.STATE_PLAYING : wanted ? suspended ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_BUFFERING : PlaybackState.STATE_STOPPED;
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
                .setState(mediaState, PlaybackState.PLAYBACK_POSITION_UNKNOWN, playing ? 1 : 0).build());
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, Station.NAME)
                .putBitmap(MediaMetadata.METADATA_KEY_ART, art).build());
        // The notification is reposted only while in the foreground, so a stopped service does not
        // bring it back.
        if (foreground) getSystemService(NotificationManager.class).notify(NOTICE, notice());
        Observer callback = observer; if (callback != null) callback.changed();
    }

    @Override public void onDestroy() {
        // dead is set first, so late publish calls do nothing; then every pending main-handler
        // callback is removed before the player and focus are released.
        dead = true; main.removeCallbacksAndMessages(null); releasePlayer(); abandon();
        try { unregisterReceiver(noisy); } catch (Exception ignored) {}
        // A fetch that still posts a result after shutdownNow finds dead set and returns.
        worker.shutdownNow(); session.release(); observer = null; super.onDestroy();
    }
    interface Observer { void changed(); }
    /**
     * Lets a client in the same process get the service instance directly after binding.
     */
    final class LocalBinder extends Binder { RadioService service() { return RadioService.this; } }
}
