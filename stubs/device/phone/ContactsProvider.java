/*
 * A STAND-IN for the phone's address book (the system contacts provider behind ContactsContract),
 * which is the device's, not the app's. Tests and the start register it in Robolectric with the
 * rows they give it; it answers the app's queries: the phone numbers with display names
 * (CommonDataKinds.Phone.CONTENT_URI) and the lookup of a name by number (PhoneLookup).
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts: (name, number) rows, numbers as the user typed them.
 */
public class ContactsProvider extends ContentProvider {

    private static final List<String[]> rows = new ArrayList<>();

    /**
     * Gives the phone these contacts (name, number, name, number, ...) and registers the provider.
     */
    public static void install(String... namesAndNumbers) {
        rows.clear();
        for (int i = 0; i + 1 < namesAndNumbers.length; i += 2) {
            rows.add(new String[]{namesAndNumbers[i], namesAndNumbers[i + 1]});
        }
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * All phone rows, or for PhoneLookup.CONTENT_FILTER_URI/<number> those whose number matches;
     * any sort order sorts by name.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean lookup = uri.getPathSegments().get(0).equals(PhoneLookup.CONTENT_FILTER_URI.getLastPathSegment());
        List<String[]> found = new ArrayList<>();
        for (String[] row : rows) {
            if (!lookup || sameNumber(digits(row[1]), digits(uri.getLastPathSegment()))) {
                found.add(row);
            }
        }
        if (sortOrder != null) {
            found.sort((a, b) -> a[0].compareToIgnoreCase(b[0]));
        }
        String[] columns = projection != null ? projection : new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (String[] row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equals(Phone._ID)) {
                    values[i] = rows.indexOf(row) + 1;
                } else if (columns[i].equals(Phone.DISPLAY_NAME)) {
                    values[i] = row[0];
                } else if (columns[i].equals(Phone.NUMBER) || columns[i].equals(PhoneLookup.NUMBER)) {
                    values[i] = row[1];
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * Same digits, or one ends with the other over at least 7 digits ("2125550100" and "12125550100");
     * leading zeros (a trunk 0) are left out first ("07700 900123" and "447700900123").
     */
    private static boolean sameNumber(String a, String b) {
        return a.equals(b) || Math.min(a.length(), b.length()) >= 7 && (a.endsWith(b) || b.endsWith(a));
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("\\D", "").replaceFirst("^0+", "");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
