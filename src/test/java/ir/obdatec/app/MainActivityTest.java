/*
 * Exercises MainActivity's launch and the ObdatecAndroid bridge methods its page calls, using Host
 * to invoke them and to watch the listener service. Most checks read the shadow WebView's last
 * evaluated script and its value callback, which the test answers by hand to play the page's part.
 * The tests cover the launch state, opening a chat from a friendId extra, the staged back press,
 * and the delayed listener start when the app is hidden. They also cover notification, permission
 * and battery requests, external links, and how the installer is mapped to an install source.
 */
package ir.obdatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.getBridgeWebView());
    }

    @Test
    public void launchBuildsTheBridgeAndAttachesObdatecAndroid() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        // The bridge serves the bundled page from the local HTTPS origin, and the launch's last
        // script injects the payment channel.
        assertEquals("https://localhost", webView.getUrl());
        assertEquals("window.__OBDATEC_PAYMENT_CHANNEL__='direct';", web(activity).getLastEvaluatedJavascript());
        assertEquals("direct", Host.call(activity, "getPaymentChannel"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both channels exist right after launch, before any service has run.
        assertNotNull(nm.getNotificationChannel(MessageListenService.CHANNEL_SERVICE));
        assertNotNull(nm.getNotificationChannel(MessageListenService.CHANNEL_MESSAGES));
    }

    @Test
    public void notificationFriendIdOpensTheChatUntilThePageTakesIt() {
        // The id contains a quote and a backslash to show that it is escaped inside the JavaScript
        // string: ' becomes \' and \ becomes \\.
        Intent launch = new Intent(app, MainActivity.class).putExtra("friendId", "a'b\\c");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowWebView web = web(controller.get());
        assertTrue(web.getLastEvaluatedJavascript().contains("__obdatecOpenDirectChat('a\\'b\\\\c')"));
        // A "false" reply means the page did not take the chat, so the request stays pending. The
        // marker script shows whether the resume evaluates the request again.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        controller.get().getBridgeWebView().evaluateJavascript("marker", null);
        controller.pause().resume();
        // The resume repeated the call. A "true" reply settles it, so later resumes evaluate
        // nothing more.
        assertTrue(web.getLastEvaluatedJavascript().contains("('a\\'b\\\\c')"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        controller.get().getBridgeWebView().evaluateJavascript("marker", null);
        controller.pause().resume();
        // Neither the resume after the accepted call nor an empty friendId evaluates anything, so
        // the marker is still the last script.
        controller.newIntent(new Intent().putExtra("friendId", ""));
        assertEquals("marker", web.getLastEvaluatedJavascript());
        // A new intent that carries an id evaluates the open call at once, without waiting for a
        // resume.
        controller.newIntent(new Intent().putExtra("friendId", "7"));
        assertTrue(web.getLastEvaluatedJavascript().contains("__obdatecOpenDirectChat('7')"));
    }

    @Test
    public void backPressTriesThePageThenHistoryThenTheExitDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = web(activity);
        // Every press first asks the page's back handler, and a "true" reply means the page
        // handled it, so nothing else happens.
        activity.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("__obdatecBackHandler"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        web.setCanGoBack(true);
        // When the page answers "false" and the WebView has history, the WebView goes back exactly
        // once.
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        // With no history, a "false" from the page leads to the exit dialog script. A "true" reply
        // means the page showed its dialog, so the activity does not finish.
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(web.getLastEvaluatedJavascript().contains("__obdatecShowExitDialog"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        // Two "false" replies are needed, one to the back handler and one to the exit dialog,
        // before the activity finishes.
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hidingTheAppStartsTheListenerOnlyWithATokenAndAfterTheDelay() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Hidden with no token stored, nothing starts even after a full second.
        controller.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(Host.listenerStarted());

        controller.restart().resume();
        // A token stored while the app is visible starts nothing. Hiding the app then schedules
        // the start exactly one second later: nothing runs at 999 ms, and one more millisecond
        // starts it.
        Host.call(controller.get(), "setCompanionToken", "t", "", "", "u");
        assertNull(Host.listenerStarted());
        controller.pause().stop();
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertNull(Host.listenerStarted());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertNotNull(Host.listenerStarted());

        Host.listenerStopped();
        // Bringing the app back stops the listener.
        controller.restart();
        assertNotNull(Host.listenerStopped());
        controller.resume().pause().stop();
        // Showing the app again within the delay cancels the pending start, so a further second
        // passes with no start.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        controller.restart().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(Host.listenerStarted());

        // startMessageService does nothing while the activity is resumed. After only a pause,
        // without a stop, it starts the listener at once.
        Host.call(controller.get(), "startMessageService");
        assertNull(Host.listenerStarted());
        controller.pause();
        Host.call(controller.get(), "startMessageService");
        assertNotNull(Host.listenerStarted());
        Host.listenerStopped();
        // stopMessageService stops the listener directly.
        Host.call(controller.get(), "stopMessageService");
        assertNotNull(Host.listenerStopped());
    }

    @Test
    public void showMessageNotificationIsTitledWithTheFriendAndOpensTheirChat() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Arguments are friend id, title and text. Tapping reopens MainActivity with the id as
        // friendId, the extra that the launch turns into an open-chat call.
        Host.call(activity, "showMessageNotification", "42", "Sara", "hello");
        Notification notification = Host.messageNotifications().get(0);
        assertEquals("Sara", shadowOf(notification).getContentTitle());
        assertEquals("hello", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("42", tap.getStringExtra("friendId"));
    }

    @Test
    public void exitPermissionAndBatteryRequests() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the grant, launching requests POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.call(granted, "requestNotificationPermission");
        // Once granted, the bridge call does not ask again; after a denial it asks.
        assertNull(shadowOf(granted).getLastRequestedPermission());
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Host.call(granted, "requestNotificationPermission");
        assertNotNull(shadowOf(granted).getLastRequestedPermission());

        // With activity checking off, the direct request naming this app's package is started.
        Host.call(activity, "requestIgnoreBatteryOptimizations");
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals(Uri.parse("package:ir.obdatec.app"), request.getData());
        // With checking on and only the general settings page resolvable, the call falls back to
        // that action.
        shadowOf(app).checkActivities(true);
        resolvable(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        Host.call(activity, "requestIgnoreBatteryOptimizations");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        Host.call(activity, "exitApp");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storeAndBrowserPages() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.call(activity, "openStoreUpdate");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://store-site.example"), store.getData());

        // Web links go to the browser package by name. The scheme is matched without regard to
        // case, and the URI is passed on as given.
        Host.call(activity, "openInChrome", "HTTPS://example.org/a");
        Intent chrome = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", chrome.getPackage());
        assertEquals(Uri.parse("HTTPS://example.org/a"), chrome.getData());

        // Non-web schemes and relative paths start nothing.
        Host.call(activity, "openInChrome", "javascript:alert(1)");
        Host.call(activity, "openInChrome", "page.html");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With checking on, only the untargeted VIEW intent resolves, and the call starts it with
        // no package set.
        shadowOf(app).checkActivities(true);
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/b")));
        Host.call(activity, "openInChrome", "http://example.org/b");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertNull(browser.getPackage());
        assertEquals(Uri.parse("http://example.org/b"), browser.getData());
    }

    @Test
    public void installSourceNamesTheStoreThatInstalledTheApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first two columns fill the shadow's initiating and installer fields. A known store
        // in either field gives its short name, any other installer gives "other", and none at all
        // gives "unknown".
        String[][] cases = {
                { null, "com.farsitel.bazaar", "bazaar" },
                { "ir.mservices.market", null, "myket" },
                { null, "com.android.vending", "other" },
                { null, null, "unknown" },
        };
        for (String[] c : cases) {
            shadowOf(app.getPackageManager()).setInstallSourceInfo("ir.obdatec.app", c[0], c[1]);
            assertEquals(c[2], Host.call(activity, "getInstallSource"));
        }
    }

    /**
     * Registers a dummy handler so that, with activity checking on, this intent resolves and can
     * be started.
     */
    private void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
