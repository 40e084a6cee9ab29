/*
 * Exposes one web-callable method that lists the device's phone numbers with their contact names.
 * It checks the contacts permission and queries phone rows sorted by display name. It drops blank,
 * overlong and repeated numbers. It resolves only while the WebView shows a page from the bridge's
 * local origin, and every failure rejects with one of two error codes.
 */
package ir.obdatec.app;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.HashSet;
import java.util.Set;

/** Reads phone numbers and names from the address book and returns them to the bundled web app. */
@CapacitorPlugin(
        name = "ObdatecContacts",
        permissions = {
                @Permission(
                        alias = "contacts",
                        strings = { Manifest.permission.READ_CONTACTS }
                )
        }
)
public class ContactsPlugin extends Plugin {
    @PluginMethod
    public void readPhoneContacts(PluginCall call) {
        // Only checks the grant and never requests it, so the web side must obtain the permission
        // before calling.
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            call.reject("Contacts permission is required", "CONTACTS_PERMISSION_DENIED");
            return;
        }

        JSArray contacts = new JSArray();
        // Holds numbers already emitted; since rows arrive sorted by name, the alphabetically
        // first contact keeps a shared number.
        Set<String> seenPhones = new HashSet<>();
        try (
                Cursor cursor = getContext().getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[] {
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                        },
                        null,
                        null,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
                )
        ) {
            if (cursor == null) {
                call.reject("Could not read contacts", "CONTACTS_READ_FAILED");
                return;
            }
            while (cursor.moveToNext()) {
                // Indexes follow the projection order: 0 is the number and 1 is the display name,
                // which may be null.
                String phone = cursor.getString(0);
                if (phone == null) continue;
                phone = phone.trim();
                // Comparison is exact after trimming, so "0912 345" and "0912345" count as two
                // distinct numbers.
                if (phone.isEmpty() || phone.length() > 128) continue;
                if (!seenPhones.add(phone)) continue;
                JSObject contact = new JSObject();
                contact.put("phone", phone);
                contact.put("name", cursor.getString(1));
                contacts.put(contact);
            }
        } catch (SecurityException securityError) {
            call.reject("Contacts permission is required", "CONTACTS_PERMISSION_DENIED");
            return;
        } catch (RuntimeException error) {
            call.reject("Could not read contacts", "CONTACTS_READ_FAILED");
            return;
        }

        JSObject response = new JSObject();
        response.put("contacts", contacts);
        // Only hand the contacts to pages served from the bundled local origin.
        getBridge().executeOnMainThread(() -> {
            String currentUrl = getBridge().getWebView().getUrl();
            Uri localUrl = Uri.parse(getBridge().getLocalUrl());
            // A null URL becomes Uri.EMPTY, whose null scheme fails the equals check and leads to
            // rejection.
            Uri currentUri = currentUrl == null ? Uri.EMPTY : Uri.parse(currentUrl);
            if (
                    localUrl.getScheme().equals(currentUri.getScheme()) &&
                    localUrl.getAuthority().equals(currentUri.getAuthority())
            ) {
                call.resolve(response);
            } else {
                call.reject("Contacts are only available in the bundled app", "CONTACTS_READ_FAILED");
            }
        });
    }
}
