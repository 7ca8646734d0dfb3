/*
 * Resolves a phone number to a contact display name once, in the constructor, by querying the
 * contacts PhoneLookup filter URI; getName then returns the stored result. The number itself is
 * the fallback whenever the input is empty, the query returns no row, or the name column is empty.
 */
package com.alrodor.paythru;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

/**
 * Simple class to lookup a person name given for a number and return it.
 * If lookup fails then number is returned. The name is set either to the
 * resolved name or to the given <code>number</code> depending on success.
 */
public final class ContactNameResolver {

    /**
     * Number for which contact was sought.
     */
    private final String number;

    /**
     * Contact person name resolved from number or number if lookup failed.
     */
    private String name;

    /**
     * Initialize instance for lookup of name for the given number.
     *
     * @param context This is a valid Context for the contentResolver.
     * @param number This is the number for which name is looked up.
     */
    public ContactNameResolver(Context context, String number) {
    	   this.number = number;
        // The fallback is set first, so every early exit leaves name equal to number, which is
        // null when the number was null.
        this.name = this.number;
        if (this.number == null || this.number.length() == 0) {
            // Nothing to look up
            Log.d("Contact", "Lookup on empty number gives nothing");
        } else {
            // Create Uri
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(this.number));
            // Create query
            String[] projection = new String[] {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME};
            // Execute query 
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            try {
                // Only the first matching row is read, and a null cursor counts as no match.
                if (cursor != null && cursor.moveToFirst()) {
                    // Column 1 of the projection is the display name
                    this.name = cursor.getString(1);
                    if (this.name == null || this.name.length() == 0) this.name = this.number;
                }
            } finally {
                // The finally block closes the cursor even when reading the column throws.
                if (cursor != null) cursor.close();
            }
        }
    }

    /**
     * Get the contact name (or number if lookup failed).
     */
    public final String getName() {
	   return name;
    }
}
