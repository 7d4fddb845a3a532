/*
 * Plain holder for a contact's name, number, photo URI and bitmap.
 */
package com.qualavik.mylittlepet.commands;

import android.graphics.Bitmap;

public class PetContact {
    public String displayName;
    public String phoneNumber;
    public String photoUri;
    public Bitmap photoBitmap;
}
