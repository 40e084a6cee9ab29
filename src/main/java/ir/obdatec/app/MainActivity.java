package ir.obdatec.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Field;

/**
 * Hosts the Capacitor WebView, keeps the Android system bars visible and bridges native
 * features to the web app.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Request code sent with the POST_NOTIFICATIONS runtime request.
     */
    private static final int REQ_POST_NOTIFICATIONS = 4101;

    /** Delay before starting the background message listener after the app is hidden. */
    private static final long BACKGROUND_SERVICE_START_DELAY_MS = 1000L;

    /** True while the activity is in the foreground. */
    public static volatile boolean isAppInForeground = false;

    /** True after the JS interface + direct payment marker have been injected for this instance. */
    private boolean exitBridgeAttached = false;

    /** Retry counter for delayed attachExitBridge() invocations when the WebView isn't ready (cold start). */
    private int exitBridgeAttachAttempts = 0;

    /** Friend id from a notification intent extra, delivered once the WebView is ready. */
    private String pendingOpenFriendId = null;

    private final Handler serviceLifecycleHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so removeCallbacks can match the exact instance. The token is checked when
     * the runnable runs, so clearing credentials during the delay prevents the start.
     */
    private final Runnable startMessageServiceRunnable = new Runnable() {
        @Override public void run() {
            if (CompanionCredentials.hasToken(MainActivity.this)) {
                MessageListenService.start(MainActivity.this);
            }
        }
    };

    /** Lifecycle owner for direct billing. Initialized in onCreate and torn down in onDestroy. */
    private FlavorPayments flavorPayments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation and plugin registration come before super.onCreate, where BridgeActivity
        // builds the bridge with the registered plugins.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        registerPlugin(ContactsPlugin.class);
        super.onCreate(savedInstanceState);
        // Wire direct billing.
        flavorPayments = new FlavorPayments(this);
        flavorPayments.ensureSetup();
        ensureSystemBarsVisible();
        MessageListenService.ensureChannels(this);
        captureFriendIdFromIntent(getIntent());
        // The WebView may not exist yet; attachExitBridge schedules its own retries, and onResume
        // calls it again.
        attachExitBridge();
        maybeRequestNotificationPermission();
    }

    @Override
    public void onDestroy() {
        // Nulling the field turns late JavaScript payment calls into no-ops, because each one
        // checks for null.
        if (flavorPayments != null) {
            flavorPayments.dispose();
            flavorPayments = null;
        }
        super.onDestroy();
    }

    /** Exposes Capacitor's WebView to other components. */
    public WebView getBridgeWebView() {
        return resolveWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This static flag flips at resume and pause. It is read by the JavaScript-interface
        // callbacks to decide whether starting the background listener is allowed.
        isAppInForeground = true;
        ensureSystemBarsVisible();
        // Hook the bridge's WebView with the "ObdatecAndroid" JavaScript interface and the
        // direct payment marker, if that hasn't happened yet.
        attachExitBridge();
        // Deliver any pending friend id from a notification tap.
        deliverPendingFriendOpen();
    }

    @Override
    public void onPause() {
        isAppInForeground = false;
        super.onPause();
    }

    /** App came to foreground: cancel any pending delayed start and stop the background listener. */
    @Override
    public void onStart() {
        super.onStart();
        // Cancelling the pending start means returning within 1000 ms of onStop never launches the
        // service.
        serviceLifecycleHandler.removeCallbacks(startMessageServiceRunnable);
        stopService(new Intent(this, MessageListenService.class));
    }

    /** App went to background: schedule the background listener start after a short grace period. */
    @Override
    public void onStop() {
        super.onStop();
        // Removing before posting leaves at most one pending start even if onStop runs repeatedly.
        serviceLifecycleHandler.removeCallbacks(startMessageServiceRunnable);
        serviceLifecycleHandler.postDelayed(startMessageServiceRunnable, BACKGROUND_SERVICE_START_DELAY_MS);
    }

    /**
     * Forces the status and navigation bars visible with opaque black backdrops and dark-mode
     * glyphs, then re-applies the content padding because the system bar insets can change
     * when the bars are re-shown.
     */
    private void ensureSystemBarsVisible() {
        // Content draws behind the bars; the padding from applyContentSystemBarPadding keeps it
        // clear of them.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Opaque black status + navigation backdrops.
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        getWindow().setBackgroundDrawableResource(android.R.color.black);
        View decor = getWindow().getDecorView();
        androidx.core.view.WindowInsetsControllerCompat controller =
                androidx.core.view.WindowCompat.getInsetsController(getWindow(), decor);
        if (controller != null) {
            controller.show(androidx.core.view.WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(
                    androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE);
            controller.setAppearanceLightStatusBars(false);
            // Navigation glyphs are light to stay visible on the opaque black backdrop.
            controller.setAppearanceLightNavigationBars(false);
        }
        // Clears legacy visibility flags that could still hide the bars.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        applyContentSystemBarPadding();
    }

    /**
     * View-level inset listener: pads the content view by the system bar, display cutout and
     * IME insets, with a black background behind the bars.
     */
    private void applyContentSystemBarPadding() {
        applyContentSystemBarPadding(0);
    }

    /**
     * Retries every 50 ms, at most 30 times, which gives up after about 1.5 s.
     */
    private void applyContentSystemBarPadding(int attempt) {
        View content = findViewById(android.R.id.content);
        if (content == null) {
            // Cold start: setContentView hasn't laid out yet. Retry once a frame has had a
            // chance to settle — but cap retries so a permanently-missing content view can
            // never spin a self-posting runnable forever (mirror exitBridgeAttachAttempts).
            if (attempt >= 30) return;
            getWindow().getDecorView().postDelayed(
                    new Runnable() {
                        @Override public void run() {
                            applyContentSystemBarPadding(attempt + 1);
                        }
                    },
                    50L);
            return;
        }
        content.setBackgroundColor(Color.BLACK);
        // setOnApplyWindowInsetsListener replaces any earlier listener, so calling this again from
        // onResume does not stack listeners.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(content, (v, ins) -> {
            androidx.core.graphics.Insets b = ins.getInsets(
                    androidx.core.view.WindowInsetsCompat.Type.systemBars()
                            | androidx.core.view.WindowInsetsCompat.Type.displayCutout());
            androidx.core.graphics.Insets ime = ins.getInsets(
                    androidx.core.view.WindowInsetsCompat.Type.ime());
            // The IME inset already spans the navigation bar area, so the larger value is used
            // instead of the sum. For example, a bar of 48 and a keyboard of 900 pad 900.
            int bottom = Math.max(b.bottom, ime.bottom);
            v.setPadding(b.left, b.top, b.right, bottom);
            // Consume fully so the insets are not passed on to child views.
            return androidx.core.view.WindowInsetsCompat.CONSUMED;
        });
        // Forces an inset pass now so the padding applies without waiting for the next inset
        // change.
        androidx.core.view.ViewCompat.requestApplyInsets(content);
    }

    /** Handle notification intent arriving on a live activity. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls return this intent rather than the launch intent.
        setIntent(intent);
        captureFriendIdFromIntent(intent);
        deliverPendingFriendOpen();
    }

    /** Extract the friend id from the intent (cold start or live). */
    private void captureFriendIdFromIntent(Intent intent) {
        if (intent == null) return;
        String fid = intent.getStringExtra("friendId");
        // A newer notification overwrites a friend id that has not been delivered yet; only the
        // latest one opens.
        if (fid != null && !fid.isEmpty()) {
            pendingOpenFriendId = fid;
            // Clear so the same intent doesn't deliver it again.
            intent.removeExtra("friendId");
        }
    }

    /** Push the pending friend id into the WebView so the direct chat with that friend opens. */
    private void deliverPendingFriendOpen() {
        // The id stays pending until the page reports true, and onResume and onNewIntent both
        // retry delivery.
        if (pendingOpenFriendId == null || pendingOpenFriendId.isEmpty()) return;
        final String fid = pendingOpenFriendId;
        WebView wv = resolveWebView();
        if (wv == null) return;
        // Escape backslashes and single quotes for a single-quoted JS string literal.
        String safe = fid.replace("\\", "\\\\").replace("'", "\\'");
        String js = "(function(){try{if(window.__obdatecOpenDirectChat){window.__obdatecOpenDirectChat('"
                + safe + "');return true;}return false;}catch(e){return false;}})();";
        wv.evaluateJavascript(js, new android.webkit.ValueCallback<String>() {
            @Override public void onReceiveValue(String value) {
                // evaluateJavascript returns the result JSON-encoded, so a JS true arrives as the
                // string "true".
                if ("true".equalsIgnoreCase(value)) {
                    pendingOpenFriendId = null;
                }
                // If the JS callback isn't ready yet (cold start), keep pending and retry on next resume.
            }
        });
    }

    /** Android 13+ requires POST_NOTIFICATIONS runtime grant before notifications appear. */
    private void maybeRequestNotificationPermission() {
        // Below API 33, notifications need no runtime grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ActivityCompat.requestPermissions(
                this,
                new String[] { Manifest.permission.POST_NOTIFICATIONS },
                REQ_POST_NOTIFICATIONS);
    }

    /** Asks the system to exempt the app from battery optimizations. Best-effort. */
    private void requestIgnoreBatteryOptimizations() {
        // If the exemption request fails, this falls back to the general settings list. If that
        // fails too, nothing happens.
        try {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
                return; // already exempt
            }
            Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception e) {
            try {
                Intent i = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivity(i);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Registers the `ObdatecAndroid` JavaScript interface: `exitApp()` (back-button exit), the
     * message-listener service controls (`startMessageService` / `stopMessageService`),
     * companion credential save/clear methods, payment and store helpers, and the reliability
     * controls the web client invokes. Also injects the direct payment channel marker.
     *
     * If the WebView isn't attached yet (cold start), retries every 200 ms up to 25 times.
     * Idempotent via `exitBridgeAttached`.
     */
    private void attachExitBridge() {
        // The flag is per instance, so a recreated activity registers the interface on its new
        // WebView.
        if (exitBridgeAttached) return;
        WebView wv = resolveWebView();
        if (wv == null) {
            // Cold start: WebView not yet attached to window. Retry a bounded number of times.
            if (exitBridgeAttachAttempts < 25) {
                exitBridgeAttachAttempts++;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override public void run() { attachExitBridge(); }
                }, 200);
            }
            return;
        }
        // Methods marked @JavascriptInterface run on a WebView background thread, which is why
        // activity and service work is posted with runOnUiThread.
        wv.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void exitApp() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        MainActivity.this.finishAffinity();
                    }
                });
            }
            /** Starts the background listener only while the activity is backgrounded. */
            @JavascriptInterface
            public void startMessageService() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (!MainActivity.isAppInForeground) {
                            MessageListenService.start(MainActivity.this);
                        }
                    }
                });
            }
            /** Always stops the background listener service. */
            @JavascriptInterface
            public void stopMessageService() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Intent intent = new Intent(MainActivity.this, MessageListenService.class);
                        MainActivity.this.stopService(intent);
                    }
                });
            }
            /** Shows a notification for a message from the given friend. */
            @JavascriptInterface
            public void showMessageNotification(String friendId, String friendLabel, String preview) {
                // Runs directly on the bridge thread with the application context.
                MessageListenService.showMessageNotification(
                        MainActivity.this.getApplicationContext(), friendLabel, preview, friendId);
            }
            /** Triggers the runtime notification grant if not granted (Android 13+). */
            @JavascriptInterface
            public void requestNotificationPermission() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        MainActivity.this.maybeRequestNotificationPermission();
                    }
                });
            }
            /**
             * Returns the proof-of-possession public key as a JWK JSON string.
             * Returns "" on failure.
             */
            @JavascriptInterface
            public String getCompanionPublicKeyJwk() {
                try {
                    return PopSigner.getPublicKeyJwkJson();
                } catch (Exception e) {
                    return "";
                }
            }
            /** Persists Companion credentials for MessageListenService. */
            @JavascriptInterface
            public void setCompanionToken(String token, String apiUrl, String socketUrl, String userId) {
                // If saving throws, the start is skipped and the failure is swallowed.
                try {
                    CompanionCredentials.save(MainActivity.this.getApplicationContext(), token, apiUrl, socketUrl, userId);
                    // If the activity is currently backgrounded, start the service immediately
                    // instead of waiting for the next onStop lifecycle.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (!MainActivity.isAppInForeground) {
                                MessageListenService.start(MainActivity.this);
                            }
                        }
                    });
                } catch (Exception ignored) { }
            }
            /** Clears Companion credentials and immediately stops background polling. */
            @JavascriptInterface
            public void clearCompanionToken() {
                // Credentials are cleared synchronously before the stop is posted, so a start
                // scheduled afterwards finds no token.
                CompanionCredentials.clear(MainActivity.this.getApplicationContext());
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Intent intent = new Intent(MainActivity.this, MessageListenService.class);
                        MainActivity.this.stopService(intent);
                    }
                });
            }
            /** Opens the system battery-exemption request dialog (best-effort; user can deny). */
            @JavascriptInterface
            public void requestIgnoreBatteryOptimizations() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        MainActivity.this.requestIgnoreBatteryOptimizations();
                    }
                });
            }
            @JavascriptInterface
            public String getPaymentChannel() {
                // Matches the marker injected into the page at attach time.
                return "direct";
            }
            @JavascriptInterface
            public void openStoreUpdate() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        StorePages.openUpdate(MainActivity.this, "direct");
                    }
                });
            }
            @JavascriptInterface
            public void openInChrome(String url) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        StorePages.openInChrome(MainActivity.this, url);
                    }
                });
            }
            @JavascriptInterface
            public String getInstallSource() {
                return InstallSource.resolve(MainActivity.this);
            }

            @JavascriptInterface
            public void purchaseMyketProduct(String productId, String packageKey, String clientNonce) {
                // Payment calls run on the bridge thread without posting. They return silently
                // once onDestroy has disposed the payments object.
                if (flavorPayments == null) return;
                flavorPayments.purchaseMyket(productId, packageKey, clientNonce);
            }
            @JavascriptInterface
            public void consumeMyketPurchase(String token, String productId, String packageKey) {
                if (flavorPayments == null) return;
                flavorPayments.consumeMyket(token, productId, packageKey);
            }
            @JavascriptInterface
            public void queryMyketPurchases(String productIds) {
                if (flavorPayments == null) return;
                flavorPayments.queryMyket(productIds);
            }

            @JavascriptInterface
            public void purchaseBazaarProduct(String productId, String packageKey, String clientNonce) {
                if (flavorPayments == null) return;
                flavorPayments.purchaseBazaar(productId, packageKey, clientNonce);
            }
            @JavascriptInterface
            public void consumeBazaarPurchase(String token, String productId) {
                if (flavorPayments == null) return;
                flavorPayments.consumeBazaar(token, productId);
            }
            @JavascriptInterface
            public void queryBazaarPurchases(String productIds) {
                if (flavorPayments == null) return;
                flavorPayments.queryBazaar(productIds);
            }
        }, "ObdatecAndroid");
        // This sets the global only on the document loaded right now; getPaymentChannel() gives
        // the same value on demand.
        wv.evaluateJavascript("window.__OBDATEC_PAYMENT_CHANNEL__='direct';", null);
        // Set only after both steps, so a failed attempt is retried.
        exitBridgeAttached = true;
    }

    /**
     * Locate the Capacitor BridgeActivity's WebView: through the bridge first, then by
     * reflecting on BridgeActivity's fields.
     */
    private WebView resolveWebView() {
        // First try the getter on `Bridge`.
        try {
            // The getter can throw before the bridge is built; in that case the reflection
            // fallback is used.
            com.getcapacitor.Bridge bridge = getBridge();
            if (bridge != null && bridge.getWebView() != null) return bridge.getWebView();
        } catch (RuntimeException ignored) { /* bridge not ready */ }
        // Fallback: grab the first non-null field via reflection.
        Object v = null;
        try {
            // Field names are tried in order, and the first non-null value wins.
            for (String name : new String[] { "bridgeWebView", "webView" }) {
                try {
                    Field f = BridgeActivity.class.getDeclaredField(name);
                    f.setAccessible(true);
                    v = f.get(this);
                    if (v != null) break;
                } catch (NoSuchFieldException ignored) { }
            }
        } catch (ReflectiveOperationException ignored) {
            // A missing field only moves on to the next name, but any other reflection failure
            // gives up with null.
            return null;
        }
        if (v instanceof WebView) return (WebView) v;
        return null;
    }

    /**
     * Delegates back-press to the webapp's `__obdatecBackHandler`. Three outcomes:
     *   • `true`  → JS handled the back press; we just return.
     *   • `false` + WebView can go back → native `webView.goBack()` handles in-page navigation.
     *   • `false` + WebView at home  → invoke `__obdatecShowExitDialog`. If that returns true
     *     the webapp shows its exit dialog; otherwise we fall through to super().
     */
    @Override
    public void onBackPressed() {
        // evaluateJavascript is asynchronous, so this press is consumed now and the system default
        // runs later from the callback.
        final WebView wv = resolveWebView();
        if (wv == null) {
            super.onBackPressed();
            return;
        }
        // Step 1: try the webapp's own back handler first.
        String checkJs = "(function(){try{return !!(window.__obdatecBackHandler && window.__obdatecBackHandler());}catch(e){return false;}})();";
        wv.evaluateJavascript(checkJs, new android.webkit.ValueCallback<String>() {
            @Override public void onReceiveValue(String value) {
                if ("true".equalsIgnoreCase(value)) return;
                if (wv.canGoBack()) {
                    wv.goBack();
                    return;
                }
                // Step 2: WebView at home → ask the webapp to show its exit dialog. If it
                // returns true we're done; otherwise actually go back.
                String exitJs = "(function(){try{return !!(window.__obdatecShowExitDialog && window.__obdatecShowExitDialog());}catch(e){return false;}})();";
                wv.evaluateJavascript(exitJs, new android.webkit.ValueCallback<String>() {
                    @Override public void onReceiveValue(String value2) {
                        if (!"true".equalsIgnoreCase(value2)) {
                            // MainActivity.super reaches BridgeActivity's handler. Calling
                            // onBackPressed() here would re-enter this override.
                            MainActivity.super.onBackPressed();
                        }
                    }
                });
            }
        });
    }
}
