/*
 * Reads every image row of the device's external media store into PhotoItem objects as a
 * background command, then orders them newest first by modification date. Callers read the list
 * through getResult once the command completes.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import app.command.ThreadCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhotoListLoadTask extends ThreadCommand {
    ContentResolver resolver;
    ArrayList<PhotoItem> photos = new ArrayList<>();

    public PhotoListLoadTask(ContentResolver resolver) {
        this.resolver = resolver;
    }

    void queryImages() {
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.ORIENTATION
        };
        // The empty selection with null arguments matches all rows, and the query already asks for
        // newest first by modification date.
        Cursor cursor = MediaStore.Images.Media.query(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                "", null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // Column indexes are looked up on each row. Each row becomes one PhotoItem holding the
        // media id, file path, modified date and stored orientation.
        while (cursor.moveToNext()) {
            PhotoItem item = new PhotoItem();
            item.origId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            item.imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            item.date = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
            item.orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
            photos.add(item);
        }
        cursor.close();
    }

    public ArrayList<PhotoItem> getResult() {
        return photos;
    }

    @Override
    public void handleCommand() {
        queryImages();
        // newest first
        Collections.sort(photos, new Comparator<PhotoItem>() {
            @Override
            public int compare(PhotoItem o1, PhotoItem o2) {
                // Larger dates sort first, so 500 comes before 300. Equal dates return 0, so the
                // stable sort keeps those rows in query order.
                if (o1.date == o2.date) return 0;
                else return o1.date > o2.date ? -1 : 1;
            }
        });
    }
}
