/*
 * Sends the user to this app's store listing or to a web URL through ACTION_VIEW intents.
 * openUpdate picks a store by id, and each store helper tries the deep link, then the web listing,
 * both pinned to the store app, then the web listing in any handler. tryOpen signals failure only
 * through the exception from startActivity, which drives each fallback step. The class is static
 * and holds no state.
 */
package ir.obdatec.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens a store's app page directly (no product purchase), falling back
 * to the store's web page and then to any browser.
 *
 * Deep-link schemes:
 *   Myket:  myket://details?id=<pkg>
 *   Bazaar: bazaar://details?id=<pkg>
 */
public final class StorePages {

    private static final String TAG = "StorePages";
    private static final String MYKET_APP = "ir.mservices.market";
    private static final String BAZAAR_APP = "com.farsitel.bazaar";
    private static final String DIRECT_WEB = "https://store-site.example";

    private StorePages() {}

    /**
     * @param storeId "myket" | "bazaar" | anything else
     *                (falls back to direct-install page)
     */
    public static void openUpdate(Activity activity, String storeId) {
        if (activity == null) return;
        String pkg = activity.getPackageName();
        // The store id match is exact and case-sensitive, so "Myket" or null goes to the landing
        // page.
        if ("myket".equals(storeId)) {
            openMyket(activity, pkg);
        } else if ("bazaar".equals(storeId)) {
            openBazaar(activity, pkg);
        } else {
            // Unknown store — send to the direct landing page.
            openExternal(activity, DIRECT_WEB);
        }
    }

    private static void openMyket(Activity activity, String pkg) {
        String scheme = "myket://details?id=" + pkg;
        String web = "https://myket.ir/app/" + pkg;
        // With the package pinned, a missing or unable store app makes startActivity throw, so
        // tryOpen returns false and the next step runs.
        if (tryOpen(activity, scheme, MYKET_APP)) return;
        if (tryOpen(activity, web, MYKET_APP)) return;
        openExternal(activity, web);
    }

    private static void openBazaar(Activity activity, String pkg) {
        String scheme = "bazaar://details?id=" + pkg;
        String web = "https://cafebazaar.ir/app/" + pkg;
        if (tryOpen(activity, scheme, BAZAAR_APP)) return;
        if (tryOpen(activity, web, BAZAAR_APP)) return;
        openExternal(activity, web);
    }

    /**
     * Returns true once startActivity returns, meaning an activity was found, not that the page
     * loaded.
     */
    private static boolean tryOpen(
        Activity activity,
        String url,
        String preferredPackage
    ) {
        try {
            Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            );
            // setPackage limits resolution to that single app, so no chooser or other handler can
            // take the link.
            intent.setPackage(preferredPackage);
            // NEW_TASK lets the target open in its own task instead of the caller's.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "store intent failed: " + url, e);
            return false;
        }
    }

    /**
     * Last step with no package set; a failure here is only logged, so the user sees no reaction.
     */
    private static void openExternal(Activity activity, String url) {
        try {
            Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            );
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "external url failed: " + url, e);
        }
    }

    /**
     * Opens an http(s) URL in Chrome, falling back to any browser.
     * Other schemes are refused.
     */
    public static void openInChrome(Activity activity, String url) {
        if (activity == null || url == null || url.isEmpty()) return;
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            Log.w(TAG, "invalid url: " + url, e);
            return;
        }
        String scheme = uri.getScheme();
        // A string with no scheme, such as "example.com", yields a null scheme and is refused
        // here.
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            Log.w(TAG, "blocked non-http url: " + url);
            return;
        }
        try {
            Intent intent = new Intent(
                Intent.ACTION_VIEW,
                uri
            );
            intent.setPackage("com.android.chrome");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "Chrome not available, falling back", e);
            // The fallback drops the browser pin but reuses the URL already checked above.
            openExternal(activity, url);
        }
    }
}
