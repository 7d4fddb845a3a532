/*
 * Finds contacts with an event falling on today's month and day. handleCommand scans every
 * contact_event data row and keeps the matches with their event type and raw contact id. It then
 * looks up each match's name with one extra query per contact. Results collect in eventContacts,
 * which getEventContacts exposes once handleCommand has run.
 */
package com.qualavik.mylittlepet.c;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Data;
import android.text.format.Time;

import app.command.ThreadCommand;

import com.qualavik.mylittlepet.commands.EventContact;
import com.qualavik.mylittlepet.manager.AppState;

import java.util.ArrayList;

public class EventContactLoader extends ThreadCommand {
    ArrayList<EventContact> eventContacts = new ArrayList<EventContact>();


    /**
     * Reads the structured-name row of the given raw contact and returns its data1 column. Returns
     * an empty string when the query gives no cursor or no row.
     */
    String lookupContactName(EventContact ec) {
        Context context = AppState.getInstance().getContext();

        String selectId = ""+ec.contactId;

        String where = "raw_contact_id=? and mimetype=?";
        String[] selectionArgs = { selectId, "vnd.android.cursor.item/name" };

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(Data.CONTENT_URI, null, where, selectionArgs, Data.RAW_CONTACT_ID);
        if ( cursor == null ) return "";

        String rt = "";
        if ( cursor.moveToNext() ) {
            int idx = cursor.getColumnIndex("data1");
            rt = cursor.getString(idx);
        }
        cursor.close();

        return rt;
    }


    public ArrayList<EventContact> getEventContacts() { return eventContacts; }


    @Override
    public void handleCommand() {
        Time now = new Time();
        now.setToNow();
        // Time.month is zero-based, so March gives 2 and mmm becomes 3 to match the stored date.
        int mmm = now.month + 1;
        int ddd = now.monthDay;

        Context context = AppState.getInstance().getContext();
        ContentResolver resolver = context.getContentResolver();

        String where = "mimetype=?";
        final String[] selectionArgs = { "vnd.android.cursor.item/contact_event" };

        Cursor cursor = null;

        try {
            cursor = resolver.query(Data.CONTENT_URI, null, where, selectionArgs, Data.RAW_CONTACT_ID);

        } catch (Throwable t) {

        }

        if ( cursor == null ) return;

        while (cursor.moveToNext()) {
            String sss = cursor.getString(cursor.getColumnIndex("data1"));
            if ( sss == null || sss.length() == 0 ) continue;

            // event date is stored as yyyy-MM-dd
            String[] ss = sss.split("-");

            int m,d;
            try {
                if ( ss.length < 3 ) continue;

                // Taking the last two fields handles dates with or without a leading year.
                // '1990-03-15' splits to three fields and '--03-15' to four ('', '', '03', '15'),
                // and both give m=3, d=15. Non-numeric fields throw and skip the row.
                m = Integer.valueOf(ss[ss.length - 2]);
                d = Integer.valueOf(ss[ss.length - 1]);

                if ( m != mmm || d != ddd ) continue;
            } catch (Throwable t) {
                continue;
            }

            int evtype = cursor.getInt(cursor.getColumnIndex("data2"));

            EventContact eventContact = new EventContact();
            eventContact.eventType = evtype;
            eventContact.contactId = cursor.getInt(cursor.getColumnIndex("raw_contact_id"));

            eventContacts.add(eventContact);
        }

        cursor.close();

        // Names are fetched after the event cursor is closed, so only one cursor is open at a
        // time.
        for ( int xx=0; xx < eventContacts.size(); xx++ ) {
            EventContact contact = eventContacts.get(xx);
            String name = lookupContactName(contact);
            contact.name = name;
        }
    }
}
