// Stand-in for the Android contacts provider (authority com.android.contacts), which Robolectric does not have.
// It keeps contacts and their data rows in SQLite: rows are added through ContentResolver.insert on
// ContactsContract.Contacts.CONTENT_URI and ContactsContract.Data.CONTENT_URI, and queries on those URIs and on
// Phone.CONTENT_URI and Email.CONTENT_URI read them back. Tests and runs register it with
// Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts"); the app's manifest does not declare it.
package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int DATA = 2;
    private static final int PHONES = 3;
    private static final int EMAILS = 4;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        matcher.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
    }

    // Contacts with has_phone_number worked out from their data rows; its ? is the phone mimetype.
    private static final String CONTACTS_TABLE = "(SELECT contacts._id AS _id, contacts.display_name AS display_name,"
            + " contacts.photo_uri AS photo_uri, EXISTS (SELECT 1 FROM data WHERE data.contact_id = contacts._id"
            + " AND data.mimetype = ?) AS has_phone_number FROM contacts) AS contacts";

    // Data rows with their contact's display_name and photo_uri.
    private static final String DATA_TABLE = "(SELECT data._id AS _id, data.contact_id AS contact_id,"
            + " data.mimetype AS mimetype, data.data1 AS data1, data.data2 AS data2, data.data3 AS data3,"
            + " contacts.display_name AS display_name, contacts.photo_uri AS photo_uri"
            + " FROM data JOIN contacts ON contacts._id = data.contact_id) AS data";

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "contacts-standin.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo_uri TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
                    + " data1 TEXT, data2 TEXT, data3 TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (matcher.match(uri)) {
            // Direct inserts into contacts are accepted here, while the Android provider throws
            // UnsupportedOperationException for them.
            case CONTACTS:
                table = "contacts";
                break;
            case DATA:
                table = "data";
                break;
            default:
                return null;
        }
        // No change notification is sent after the insert, unlike the Android contacts provider,
        // which notifies observers of the changed URI.
        long id = helper.getWritableDatabase().insertOrThrow(table, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String[] args;
        switch (matcher.match(uri)) {
            case CONTACTS:
                builder.setTables(CONTACTS_TABLE);
                args = withFirst(Phone.CONTENT_ITEM_TYPE, selectionArgs);
                break;
            case DATA:
                builder.setTables(DATA_TABLE);
                args = selectionArgs;
                break;
            case PHONES:
                builder.setTables(DATA_TABLE);
                builder.appendWhere("mimetype = ?");
                args = withFirst(Phone.CONTENT_ITEM_TYPE, selectionArgs);
                break;
            case EMAILS:
                builder.setTables(DATA_TABLE);
                builder.appendWhere("mimetype = ?");
                args = withFirst(Email.CONTENT_ITEM_TYPE, selectionArgs);
                break;
            default:
                return null;
        }
        return builder.query(helper.getReadableDatabase(), projection, selection, args, null, null, sortOrder);
    }

    // The provider's own parameter comes first in the SQL, so its value goes before the caller's selectionArgs.
    private static String[] withFirst(String first, String[] rest) {
        int restLength = rest == null ? 0 : rest.length;
        String[] args = new String[restLength + 1];
        args[0] = first;
        if (rest != null) {
            System.arraycopy(rest, 0, args, 1, restLength);
        }
        return args;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike the Android provider, which returns the MIME type of a
        // contact or data URI.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes no row and reports 0, unlike the Android provider, which updates the matching
        // rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and reports 0, unlike the Android provider, which deletes the matching
        // rows.
        return 0;
    }
}
