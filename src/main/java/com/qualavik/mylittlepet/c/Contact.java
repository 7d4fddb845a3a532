package com.qualavik.mylittlepet.c;

import android.graphics.Bitmap;

/**
 * Holder filled by the lookup tasks; any field stays null when not found.
 */
public class Contact {
    public String displayName;
    public String phoneNumber;
    public String photoUri;
    public Bitmap photoBitmap;
}
