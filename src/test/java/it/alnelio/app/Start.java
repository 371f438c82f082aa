/*
 * The start's launcher, run by stubs/run beside the stand-in server: it opens the app's screen in
 * its host here, Robolectric, through Host, and prints what the user sees: dialogs and toasts,
 * then the state and title while it plays until the stand-in's title shows, then the stop.
 */
package it.alnelio.app;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private Host host;
    private AlertDialog dialog;
    private String toast;
    private String screen = "";

    @Test public void start() throws Exception {
        String title = Files.readString(Path.of("stubs", "title.txt")).trim();
        host = new Host(0);
        System.out.println(host.text(R.id.name));
        show();
        if (dialog != null && dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
            press("Più tardi");
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        host.settle();
        show();
        press(host.text(R.id.play));
        host.click(R.id.play);
        if (!Host.await(() -> show().endsWith(title))) throw new AssertionError("no title from the stream");
        press(host.text(R.id.play));
        host.click(R.id.play);
        show();
    }

    private static void press(String button) {
        System.out.println("> " + button);
    }

    /** Prints what changed on the screen since the last call and returns the screen's line. */
    private String show() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d != dialog) {
            dialog = d;
            System.out.println("[" + shadowOf(d).getTitle() + "] " + shadowOf(d).getMessage());
        }
        String t = ShadowToast.getTextOfLatestToast();
        if (t != null && !t.equals(toast)) System.out.println("(" + (toast = t) + ")");
        String now = host.text(R.id.state) + " · " + host.text(R.id.title);
        if (!now.equals(screen)) System.out.println(screen = now);
        return now;
    }
}
