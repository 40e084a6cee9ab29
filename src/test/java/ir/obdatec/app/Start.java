/*
 * Runs the app under Robolectric as a phone launch would: MainActivity goes through its full
 * start-up lifecycle and its bridge WebView is inspected. Without the companion property the run
 * ends there. Otherwise the key is read while the activity is in front, then the activity is
 * paused and stopped, the credentials are stored through Host, and MessageListenService is started
 * with Host's intent. A timed loop then pumps the main looper and prints each message notification
 * the first time it appears.
 */
package ir.obdatec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Robolectric's part of a phone launching the app (see README). It launches MainActivity
 * and prints the WebView's URL and whether ObdatecAndroid is attached. Given -Dcompanion=<server
 * URL> and -Dtoken, it writes the app's key to -Djwk (target/companion-jwk.json), stores those
 * credentials as the page does, hides the app and prints each notification for -Dseconds (60).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = app.get().getBridgeWebView();
        System.out.println("WebView at " + webView.getUrl());
        System.out.println("ObdatecAndroid attached: "
                + (shadowOf(webView).getJavascriptInterface("ObdatecAndroid") != null));
        String companion = System.getProperty("companion");
        if (companion == null) return;

        Files.writeString(Path.of(System.getProperty("jwk", "target/companion-jwk.json")),
                (String) Host.call(app.get(), "getCompanionPublicKeyJwk"));
        app.pause().stop();
        // The API base is the companion URL with /api appended, so a companion of X gives X/api;
        // the last argument is passed as null.
        Host.call(app.get(), "setCompanionToken", System.getProperty("token"), companion + "/api", companion, null);
        Robolectric.buildService(MessageListenService.class, Host.listenerStarted()).create().startCommand(0, 1);
        // Deadline in wall-clock milliseconds: with no -Dseconds this is 1000 × 60 = 60000 ms from
        // now.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60);
        Set<Notification> shown = new HashSet<>();
        // Each round runs 100 ms of queued main-looper work, then sleeps 100 ms of real time so
        // that work on other threads can arrive before the next check.
        for (; System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (Notification n : Host.messageNotifications()) {
                // Set.add returns false for a notification already printed, so each one is printed
                // only once.
                if (shown.add(n)) {
                    System.out.println("Notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
                }
            }
        }
    }
}
