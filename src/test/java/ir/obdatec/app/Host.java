/*
 * Test helpers that reach into a running MainActivity through Robolectric shadows. They call
 * methods of the ObdatecAndroid JavaScript interface by reflection, report which
 * MessageListenService starts and stops the app has made, and list the notifications it shows on
 * the messages channel. The start and stop lookups consume the shadow's queues, so each call sees
 * only what happened since the previous call of the same kind.
 */
package ir.obdatec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** What the tests and the start ask of the running app. */
final class Host {
    private Host() {}

    /** Calls the ObdatecAndroid object that a running MainActivity registers, as the page would. */
    static Object call(MainActivity activity, String name, Object... args) throws Exception {
        Object bridge = shadowOf(activity.getBridgeWebView()).getJavascriptInterface("ObdatecAndroid");
        // Matches on the name alone and takes the first public method found, so args must fit that
        // method's parameters or invoke throws.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Needed because invoking a public method through a class that is not public fails
                // without it.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The app's last start of MessageListenService since the last look, or null. */
    static Intent listenerStarted() {
        return lastListener(true);
    }

    /** The app's last stop of MessageListenService since the last look, or null. */
    static Intent listenerStopped() {
        return lastListener(false);
    }

    private static Intent lastListener(boolean started) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent last = null;
        // Drains the whole started or stopped queue and keeps the last intent for the listener
        // service; intents for other services are discarded along the way.
        for (Intent i; (i = started ? app.getNextStartedService() : app.getNextStoppedService()) != null; ) {
            if (i.getComponent().getClassName().equals(MessageListenService.class.getName())) last = i;
        }
        return last;
    }

    /** The notifications the app shows now on its direct-messages channel. */
    static List<Notification> messageNotifications() {
        NotificationManager nm = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Only the messages channel counts, so notifications on any other channel, such as
            // CHANNEL_SERVICE, are left out.
            if (MessageListenService.CHANNEL_MESSAGES.equals(n.getChannelId())) shown.add(n);
        }
        return shown;
    }
}
