// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// does not have: the contacts, raw contacts and data tables the app queries, inserts into and
// deletes from, in an in-memory SQLite database.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {

    static final int CONTACTS = 1, RAW_CONTACTS = 2, DATA = 3, EMAILS = 4;
    static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        matcher.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
    }

    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data5 TEXT, data6 TEXT)");
        return true;
    }

    // Adds a contact with its email addresses, as the phone's contacts app would
    public long addContact(String name, String... emails) {
        ContentValues cv = new ContentValues();
        cv.put("display_name", name);
        long id = db.insert("contacts", null, cv);
        cv = new ContentValues();
        cv.put("contact_id", id);
        long raw = db.insert("raw_contacts", null, cv);
        for (String email : emails) {
            cv = new ContentValues();
            cv.put("raw_contact_id", raw);
            cv.put("mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            cv.put("data1", email);
            insert(ContactsContract.Data.CONTENT_URI, cv);
        }
        return id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        switch (matcher.match(uri)) {
            case CONTACTS: return db.query("contacts", projection, selection, args, null, null, sortOrder);
            case RAW_CONTACTS: return db.query("raw_contacts", projection, selection, args, null, null, sortOrder);
            case DATA: return db.query("data", projection, selection, args, null, null, sortOrder);
            case EMAILS:
                String where = "mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
                return db.query("data", projection, selection == null ? where : where + " AND (" + selection + ")", args, null, null, sortOrder);
            default: return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the data address takes an insert here, and contacts or raw contacts give null,
        // whereas the device's provider also inserts raw contacts; addContact writes those tables
        // directly.
        if (matcher.match(uri) != DATA)
            return null;
        ContentValues cv = new ContentValues(values);
        Cursor c = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = ?", new String[] { cv.getAsString("raw_contact_id") });
        if (c.moveToFirst())
            cv.put("contact_id", c.getLong(0));
        c.close();
        return Uri.withAppendedPath(uri, Long.toString(db.insert("data", null, cv)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return matcher.match(uri) == DATA ? db.delete("data", selection, args) : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Nothing is updated and zero rows are reported, unlike the device's provider, which
        // updates the matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any address, unlike the device's provider, which reports its
        // contact and data types.
        return null;
    }
}
