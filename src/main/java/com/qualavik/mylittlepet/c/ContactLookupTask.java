/*
 * Resolves a phone number to a contact through the contacts phone-lookup provider and fills a
 * PetContact with the display name, photo URI and a small photo bitmap. Only the first matching
 * row is used. errorCode marks a missing lookup URI (-1) or a failed query (-2). The static
 * last-call and last-SMS contacts are holders that other code sets and reads; this class never
 * writes them.
 */
package com.qualavik.mylittlepet.c;

import com.qualavik.mylittlepet.commands.PetContact;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import app.command.ThreadCommand;

import com.qualavik.mylittlepet.manager.AppState;

import util.BitmapUtils;
import util.DisplayUtil;

public class ContactLookupTask extends ThreadCommand {
    /**
     * Created in the constructor with only phoneNumber set; handleCommand fills the rest, so those
     * fields stay null when no contact matches.
     */
    PetContact contact;

    public static PetContact lastCallContact;
    public static PetContact lastSMSContact;

    public static PetContact getLastCallContact() { return lastCallContact; }
    public static PetContact getLastSMSContact() { return lastSMSContact; }

    public static void setLastCallContact(PetContact contact) { lastCallContact = contact; }
    public static void setLastSMSContact(PetContact contact) { lastSMSContact = contact; }

    public ContactLookupTask(String phoneNumber) {
        contact = new PetContact();
        contact.phoneNumber = phoneNumber;
    }

    public PetContact getContact() { return contact; }

    @Override
    public void handleCommand() {
        Context context = AppState.getInstance().getContext();
        ContentResolver resolver = context.getContentResolver();

        Uri uri;

        // Encoding keeps characters such as '+' or '#' in the number inside a single path segment
        // of the filter URI.
        uri=Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contact.phoneNumber));

        if ( uri == null ) {
            errorCode = -1;
            return;
        }

        String[] projection={
            PhoneLookup.DISPLAY_NAME,
            PhoneLookup.PHOTO_THUMBNAIL_URI
        };

        Cursor cursor = null;

        // Any exception from the query, such as a missing contacts permission, is swallowed and
        // leaves cursor null, which reports -2 below.
        try {
            cursor = resolver.query(uri, projection, null, null, null);
        } catch (Throwable t) {

        }

        if ( cursor == null ) {
            errorCode = -2;
            return;
        }

        if (cursor.moveToNext()) {
            contact.displayName = cursor.getString(0);
            contact.photoUri = cursor.getString(1);

            if ( contact.photoUri != null ) {
                contact.photoBitmap = BitmapUtils.decodeBitmapFromUri(context, Uri.parse(contact.photoUri), 300);
                if ( contact.photoBitmap != null ) {
                    int sz = DisplayUtil.PixelFromDP(20.0f);
                    try {
                        // Shrinks the decoded photo to a square 20 dp on each side, in pixels; if
                        // scaling throws, the decoded bitmap is kept unscaled.
                        contact.photoBitmap = Bitmap.createScaledBitmap(contact.photoBitmap, sz, sz, false);
                    } catch (Throwable t) {

                    }
                }
            }
        }

        cursor.close();
    }

}
