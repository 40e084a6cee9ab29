/*
 * Drives the ObdatecContacts Capacitor plugin the way the bundled page does. The test posts a
 * message to the WebView's androidBridge interface and waits for the window.Capacitor.fromNative
 * script that Capacitor evaluates in reply. Contacts come from a stub provider registered under
 * the contacts authority and filled through the phone data URI. The tests cover which rows become
 * entries, and the rejection codes given when permission is missing, when no provider exists, or
 * when another origin's page asks.
 */
package ir.obdatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import ir.obdatec.stubs.ContactsProvider;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ContactsPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void launch() {
        // Without this grant the launch itself requests POST_NOTIFICATIONS, as MainActivityTest
        // shows, and that would spoil the later check that the contacts call requests nothing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Arguments alternate between name and number, so an odd count indexes past the end. The
     * provider is registered only here, so a test that never calls this has no address book at
     * all, and the refusal test depends on that.
     */
    private void addressBook(String... namesAndNumbers) {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            ContentValues row = new ContentValues();
            row.put(Phone.DISPLAY_NAME, namesAndNumbers[i]);
            row.put(Phone.NUMBER, namesAndNumbers[i + 1]);
            app.getContentResolver().insert(Phone.CONTENT_URI, row);
        }
    }

    /** Calls readPhoneContacts as Capacitor's page does and returns what Capacitor answers it. */
    private JSONObject readPhoneContacts() throws Exception {
        ShadowWebView web = shadowOf(activity.getBridgeWebView());
        Object androidBridge = web.getJavascriptInterface("androidBridge");
        Method postMessage = androidBridge.getClass().getMethod("postMessage", String.class);
        // Evaluating an empty script resets the last evaluated JavaScript, so an earlier
        // fromNative reply cannot be taken for this one.
        activity.getBridgeWebView().evaluateJavascript("", null);
        // callbackId 7 is checked on the reply to match it to this call.
        postMessage.invoke(androidBridge, "{\"callbackId\":\"7\",\"pluginId\":\"ObdatecContacts\","
                + "\"methodName\":\"readPhoneContacts\",\"options\":{}}");
        String prefix = "window.Capacitor.fromNative(";
        // Polls for up to ten seconds and idles the main looper each round, so any work posted
        // there runs before the last script is read.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                // Cuts off the prefix and the closing parenthesis, leaving only the JSON object
                // passed to fromNative.
                JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                assertEquals("7", answer.getString("callbackId"));
                return answer;
            }
        }
        throw new AssertionError("Capacitor never answered the page");
    }

    private void assertRejected(String code) throws Exception {
        JSONObject answer = readPhoneContacts();
        assertFalse(answer.getBoolean("success"));
        assertEquals(code, answer.getJSONObject("error").getString("code"));
    }

    @Test
    public void readPhoneContactsAnswersTheBundledPageOneEntryPerNumber() throws Exception {
        // Only two of these six rows survive. Blank and null numbers and the 129-digit number are
        // dropped. " 0912 000 " is trimmed and matches Zed's number, so that number appears once,
        // under Ali. The row with a null name is kept, with name as JSON null, and comes first.
        String tooLong = "9".repeat(129);
        addressBook("Zed", "0912 000", "Ali", " 0912 000 ", "Blank", "  ", null, "0935", "Long", tooLong,
                "Nil", null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        JSONObject answer = readPhoneContacts();
        assertTrue(answer.getBoolean("success"));
        JSONArray contacts = answer.getJSONObject("data").getJSONArray("contacts");
        assertEquals(2, contacts.length());
        assertEquals("0935", contacts.getJSONObject(0).getString("phone"));
        assertTrue(contacts.getJSONObject(0).isNull("name"));
        assertEquals("0912 000", contacts.getJSONObject(1).getString("phone"));
        assertEquals("Ali", contacts.getJSONObject(1).getString("name"));
    }

    @Test
    public void withoutTheGrantItRejectsAndAsksNothing() throws Exception {
        addressBook("Ali", "0912");
        assertRejected("CONTACTS_PERMISSION_DENIED");
        // The plugin rejects without prompting, since no permission request was recorded.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void anotherPageOrNoAddressBookIsRefused() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // With no provider registered the read fails. Once a provider exists but the WebView has
        // loaded another origin, it fails with the same code.
        assertRejected("CONTACTS_READ_FAILED");
        addressBook("Ali", "0912");
        activity.getBridgeWebView().loadUrl("https://elsewhere.example/");
        assertRejected("CONTACTS_READ_FAILED");
    }
}
