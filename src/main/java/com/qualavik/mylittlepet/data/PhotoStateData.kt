/*
 * Holds a photo's URI, comment and a data string so they can be passed through a Parcel. The
 * bitmap and thumbnail exist only in memory and are never written, so a copy rebuilt from a Parcel
 * has both set to null.
 */
package com.qualavik.mylittlepet.data

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

class PhotoStateData(var uri : String) : Parcelable
{
    var bitmap : Bitmap? = null
    var thumbnail : Bitmap? = null
    var comment = ""
    var data : String = ""

    constructor(parcel : Parcel) : this(parcel.readString() ?: "") {
        comment = parcel.readString() ?: ""
        data = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uri)
        parcel.writeString(comment)
        parcel.writeString(data)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Only drops the references to both bitmaps; it does not call Bitmap.recycle.
    fun recycle()   {
        if (bitmap != null)
            bitmap = null
        if (thumbnail != null)
            thumbnail = null
    }

    companion object CREATOR : Parcelable.Creator<PhotoStateData> {
        override fun createFromParcel(parcel: Parcel): PhotoStateData {
            return PhotoStateData(parcel)
        }

        override fun newArray(size: Int): Array<PhotoStateData?> {
            return arrayOfNulls(size)
        }
    }
}
