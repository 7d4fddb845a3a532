/*
 * Finds a phone number for a contact name; its execute first goes through the contacts-permission
 * check of ContactPermissionTask. The first phone row whose display name contains the given text
 * fills contact.phoneNumber. No match or any error leaves it null.
 */
package com.qualavik.mylittlepet.c;

import com.qualavik.mylittlepet.commands.PetContact;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.qualavik.mylittlepet.manager.AppState;

public class PhoneNumberLookupTask extends ContactPermissionTask {
    PetContact contact;

    public PhoneNumberLookupTask(String displayName) {
        contact = new PetContact();
        contact.displayName = displayName;
    }

    public PetContact getContact() { return contact; }


    @Override
    public void handleCommand() {
        Context context = AppState.getInstance().getContext();

        String selectName = "display_name like ?";
        // The name is wrapped in % for a substring match; any % or _ inside the name also acts as
        // a LIKE wildcard.
        String[] selectArgs = new String[]{ "%" + contact.displayName + "%" };
        String[] proj = new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER };

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, proj, selectName, selectArgs, null);
            if (cursor.moveToFirst()) {
                String hp = cursor.getString(0);
                contact.phoneNumber = hp;
            }
        } catch (Throwable e) {

        }

        if ( cursor != null )
            cursor.close();
    }
}
