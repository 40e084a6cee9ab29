package ir.obdatec.stubs;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.security.Security;

import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in for what a phone has around the app and Robolectric lacks (robolectric.properties
 * makes it the application): an installed WebView package for Capacitor's version check, and the
 * AndroidKeyStore provider.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        // A fixed WebView version, where a phone reports the installed one.
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // A new keystore for each new application, as for a fresh install.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }
}
