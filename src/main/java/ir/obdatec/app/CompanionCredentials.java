/*
 * Stores a companion token, API and socket base URLs and a user id in encrypted shared
 * preferences, reopening the encrypted store through prefs on every call. save writes the values
 * in one batch. The getters never throw: they return null, or the built-in default URL, when a
 * value is absent or the store cannot be opened. hasToken treats an empty token like a missing
 * one, and after clear the URL getters fall back to their defaults.
 */
package ir.obdatec.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

public final class CompanionCredentials {
    private static final String PREFS = "obdatec_companion_creds";
    private static final String KEY_TOKEN = "companion_token";
    private static final String KEY_API = "api_url";
    private static final String KEY_SOCKET = "socket_url";
    private static final String KEY_USER_ID = "user_id";

    private static final String DEFAULT_API = "https://play.service.example/api";
    private static final String DEFAULT_SOCKET = "https://play.service.example";

    private CompanionCredentials() {}

    /**
     * Builds an AES-256-GCM master key and opens the named file with it; keys are encrypted
     * deterministically with SIV so lookups by name still work, while values use GCM. Any failure
     * propagates to the caller.
     */
    private static SharedPreferences prefs(Context context) throws Exception {
        MasterKey key = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
        return EncryptedSharedPreferences.create(
                context,
                PREFS,
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    public static void save(
            Context context, String token, String apiUrl, String socketUrl, String userId
    ) throws Exception {
        SharedPreferences.Editor ed = prefs(context).edit();
        // The token is always written, even when null; a null value passed to putString removes
        // the key.
        ed.putString(KEY_TOKEN, token);
        // A null or empty URL leaves any earlier stored URL untouched, so the getters keep
        // returning it or the default.
        if (apiUrl != null && !apiUrl.isEmpty()) ed.putString(KEY_API, apiUrl);
        if (socketUrl != null && !socketUrl.isEmpty()) ed.putString(KEY_SOCKET, socketUrl);
        // Unlike the URLs, an empty user id is stored.
        if (userId != null) ed.putString(KEY_USER_ID, userId);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // failed disk write is not reported here.
        ed.apply();
    }

    public static void clear(Context context) {
        try {
            // Errors opening the store are swallowed, so clear can return without having removed
            // anything.
            prefs(context).edit().clear().apply();
        } catch (Exception ignored) {}
    }

    public static String getToken(Context context) {
        try {
            return prefs(context).getString(KEY_TOKEN, null);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getApiUrl(Context context) {
        try {
            String v = prefs(context).getString(KEY_API, DEFAULT_API);
            // A stored empty string also maps to the default, so "" yields DEFAULT_API.
            return v != null && !v.isEmpty() ? v : DEFAULT_API;
        } catch (Exception e) {
            return DEFAULT_API;
        }
    }

    public static String getSocketUrl(Context context) {
        try {
            String v = prefs(context).getString(KEY_SOCKET, DEFAULT_SOCKET);
            return v != null && !v.isEmpty() ? v : DEFAULT_SOCKET;
        } catch (Exception e) {
            return DEFAULT_SOCKET;
        }
    }

    public static String getUserId(Context context) {
        try {
            return prefs(context).getString(KEY_USER_ID, null);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hasToken(Context context) {
        String t = getToken(context);
        return t != null && !t.isEmpty();
    }
}
