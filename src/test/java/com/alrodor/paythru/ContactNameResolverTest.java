/*
 * Checks that ContactNameResolver gives a phone number's contact name and falls back to the number
 * itself. It does this by registering a fake contacts provider under the com.android.contacts
 * authority. The provider counts its queries, so the tests can also prove that an empty or null
 * number makes no lookup at all.
 */
package com.alrodor.paythru;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactNameResolverTest {

    /** The phone's contacts: +4611 is Anna, +4622 is saved without a name. */
    public static class Contacts extends ContentProvider {
        static int queries;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            queries++;
            // MatrixCursor.addRow throws unless the projection has exactly two columns, so these
            // rows fit only a two-column query; an unknown number, such as +4633, gets an empty
            // cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            String number = uri.getLastPathSegment();
            if (number.equals("+4611")) cursor.addRow(new Object[] {1, "Anna"});
            // +4622 has a row whose name is null, and the test expects the number back in that
            // case.
            if (number.equals("+4622")) cursor.addRow(new Object[] {2, null});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUpContacts() {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // queries is static, so it would carry over from the previous test if it were not zeroed
        // here.
        Contacts.queries = 0;
    }

    private static String name(String number) {
        return new ContactNameResolver(RuntimeEnvironment.getApplication(), number).getName();
    }

    @Test
    public void numberGivesContactNameElseTheNumber() {
        assertEquals("Anna", name("+4611"));
        assertEquals("+4622", name("+4622"));
        assertEquals("+4633", name("+4633"));
        assertEquals(3, Contacts.queries);
    }

    @Test
    public void emptyNumberLooksNothingUp() {
        assertEquals("", name(""));
        assertEquals(null, name(null));
        assertEquals(0, Contacts.queries);
    }
}
