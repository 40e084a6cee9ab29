package ir.obdatec.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Host stand-in for the phone's contacts provider, which Robolectric lacks: registered for
 * ContactsContract.AUTHORITY, it keeps the address book's phone rows (number, display name) in a
 * SQLite table and answers the Phone content URI with the projection and sort order it is given.
 */
public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phone (_id INTEGER PRIMARY KEY, " + Phone.NUMBER + " TEXT, "
                + Phone.DISPLAY_NAME + " TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Every URI reads the one phone table, unlike the platform provider, which answers each
        // contacts URI from its own data.
        return db.query("phone", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(Phone.CONTENT_URI, db.insert("phone", null, values));
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
