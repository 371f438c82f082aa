/*
 * The app's screen: the station's name, the player's state and title, one play/stop button, the
 * station's links and a manual update check. While started it binds RadioService and observes
 * it, so every publish refreshes the views; when the screen comes up it asks for the notification
 * permission once or runs the automatic update check.
 */
package it.alnelio.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Button;
import android.widget.TextView;

public final class MainActivity extends Activity {
    private TextView state;
    private TextView title;
    private Button play;
    private RadioService radio;
    /**
     * True between onStart and onStop; Updates reads it through updateVisible.
     */
    private boolean started;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            radio = ((RadioService.LocalBinder) service).service();
            // Publishes come from the main handler already; runOnUiThread keeps any other caller safe.
            radio.observe(() -> runOnUiThread(MainActivity.this::refresh));
        }
        @Override public void onServiceDisconnected(ComponentName name) { radio = null; refresh(); }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.main);
        ((TextView) findViewById(R.id.name)).setText(Station.NAME);
        state = findViewById(R.id.state);
        title = findViewById(R.id.title);
        play = findViewById(R.id.play);
        play.setOnClickListener(v -> {
            Intent intent = new Intent(this, RadioService.class);
            if (radio != null && radio.active()) startService(intent.setAction(RadioService.STOP));
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent.setAction(RadioService.PLAY));
            else startService(intent.setAction(RadioService.PLAY));
        });
        findViewById(R.id.website).setOnClickListener(v -> open(Station.WEBSITE));
        findViewById(R.id.whatsapp).setOnClickListener(v -> open(Station.WHATSAPP));
        findViewById(R.id.update).setOnClickListener(v -> Updates.check(this, true));
        refresh();
        Updates.schedule(this);
    }

    @Override protected void onStart() {
        super.onStart();
        started = true;
        bindService(new Intent(this, RadioService.class), connection, BIND_AUTO_CREATE);
        if (!Updates.permissionPrompt(this)) Updates.check(this, false);
    }

    @Override protected void onStop() {
        started = false;
        if (radio != null) radio.observe(null);
        radio = null;
        unbindService(connection);
        super.onStop();
    }

    boolean updateVisible() { return started && !isFinishing(); }

    private void refresh() {
        state.setText(radio == null ? "PRONTA" : radio.state());
        title.setText(radio == null ? Station.NAME : radio.title());
        play.setText(radio != null && radio.active() ? "Interrompi" : "Ascolta");
    }

    /**
     * A missing browser does nothing, as in Updates.openPage.
     */
    private void open(String address) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
