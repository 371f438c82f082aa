/*
 * The device's part around the app under Robolectric, for the tests and the start: it builds the
 * real MainActivity from the app's manifest, delivers the services that it starts and binds
 * (Robolectric records both but runs neither), stands in for the audio decoder with a
 * ShadowMediaPlayer media info for Station.STREAM, and runs the main looper's clock.
 */
package it.alnelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

final class Host {
    /** The folder that the tests' stand-in server serves; tests write its files. */
    static final Path STUB = Path.of("target", "stub");

    final Application app = RuntimeEnvironment.getApplication();
    final RadioService radio;
    final ActivityController<MainActivity> screen;
    /** A live stream has no end; a day of playing stands for it. */
    static final int LIVE = 24 * 60 * 60 * 1000;
    /** The decoder of the player that RadioService created last. */
    ShadowMediaPlayer player;
    /** What RadioService last gave its media session, by call: setPlaybackState, setMetadata. */
    final Map<String, Object> session = new HashMap<>();

    /** The stream takes prepareDelay ms to start playing; a negative delay never prepares. */
    Host(int prepareDelay) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(Station.STREAM)),
                new ShadowMediaPlayer.MediaInfo(LIVE, prepareDelay));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
        radio = Robolectric.buildService(RadioService.class).create().get();
        MediaSession media = ReflectionHelpers.getField(radio, "session");
        Object binder = ReflectionHelpers.getField(media, "mBinder");
        ReflectionHelpers.setField(media, "mBinder", Proxy.newProxyInstance(binder.getClass().getClassLoader(),
                binder.getClass().getInterfaces(), (proxy, call, args) -> {
                    if (args != null && args.length > 0) session.put(call.getName(), args[0]);
                    return call.invoke(binder, args);
                }));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), radio.onBind(null));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        run(0);
    }

    /**
     * Starts the stand-in server once, in its own JVM (the sandbox's TLS provider can't serve),
     * on a copy of the stream's audio under STUB.
     */
    static void serve() throws Exception {
        Files.createDirectories(STUB);
        Files.copy(Path.of("stubs", "tone.aac"), STUB.resolve("tone.aac"), StandardCopyOption.REPLACE_EXISTING);
        if (listening()) return;
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/test-classes", "server.StubServer", STUB.toString()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
    }

    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void write(String file, String text) throws Exception {
        Files.writeString(STUB.resolve(file), text);
    }

    /** Hands the intents that the app started to RadioService, as the system would. */
    void deliver() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            radio.onStartCommand(i, 0, 1);
        }
        run(0);
    }

    /** Sends a transport control (onPlay, onPause, onStop) to the media session, as the system does. */
    void control(String command) throws Exception {
        Object stub = ReflectionHelpers.getField(ReflectionHelpers.getField(radio, "session"), "mCbStub");
        stub.getClass().getMethod(command, String.class, int.class, int.class).invoke(stub, "android", 0, 0);
        run(0);
    }

    void click(int id) {
        screen.get().findViewById(id).performClick();
        deliver();
    }

    String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /** Lets ms of the main looper's clock pass. */
    void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the update check's thread, then runs what it left for the main looper. */
    void settle() throws InterruptedException {
        run(0);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("RGP-update-check")) t.join(10_000);
        }
        run(0);
    }

    /** Runs the main looper while background threads work, until done or 10 s have passed. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }
}
