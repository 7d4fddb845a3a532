/*
 * Holds one image row from the platform media store as a value object. An item can be built from a
 * cursor whose columns match getProjection, copied from another item, or rebuilt from a Parcel.
 * Two items are equal exactly when their origId matches, so lists and view tags compare by media
 * row alone. The thumbnail bitmap is assigned later by LoadThumbnailCommand and is never written
 * to a parcel.
 */
package com.qualavik.multiphotoselector

import android.annotation.SuppressLint
import android.database.Cursor
import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns

import java.util.Objects

class AlbumItem : Parcelable {
    var origId: Long = 0
    var imagePath: String? = null
    /**
     * Kept in milliseconds: the cursor constructor scales the store's seconds value by 1000, so it
     * can stand in for dateTaken.
     */
    var date: Long = 0     // date modified
    var dateTaken: Long = 0 // (camera) date taken

    var orientation: Int = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var placeName: String? = null

    /**
     * Stays null until a thumbnail load assigns it; it is lost when the item goes through a
     * Parcel.
     */
    var thumbnail: Bitmap? = null

    companion object CREATOR : Parcelable.Creator<AlbumItem> {
        /**
         * These are the columns the cursor constructor reads. A query without one of them makes
         * getColumnIndex return -1 for that column.
         */
        fun getProjection(): Array<String> {
            return arrayOf(MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DATE_MODIFIED,
                    MediaStore.MediaColumns.DATE_TAKEN,
                    MediaColumns.ORIENTATION,
                    MediaStore.Images.Media.LATITUDE,
                    MediaStore.Images.Media.LONGITUDE,
                )
        }

        override fun createFromParcel(parcel: Parcel): AlbumItem {
            return AlbumItem(parcel)
        }

        /**
         * The returned slots are all null, for the Parcelable machinery to fill.
         */
        override fun newArray(size: Int): Array<AlbumItem?> {
            return Array<AlbumItem?>(size, {i -> null})
        }
    }

    @SuppressLint("Range")
    constructor(cursor: Cursor) {
        origId = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
        imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA))
        // The store's seconds become milliseconds here. For example, 1500 becomes 1,500,000.
        date = 1000 * cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED))
        dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN))
        // A zero taken date means the camera gave none, so the modified time is used instead and
        // dateTaken is never left at zero.
        if (dateTaken == 0L) {
            dateTaken = date
        }

        orientation = cursor.getInt(cursor.getColumnIndex(MediaColumns.ORIENTATION))
        latitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE))
        longitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE))
        placeName = null

        thumbnail = null
    }

    constructor(srcItem: AlbumItem) {
        this.origId = srcItem.origId
        this.imagePath = srcItem.imagePath
        this.date = srcItem.date
        this.dateTaken = srcItem.dateTaken
        // The fallback is repeated so that copying an item made by other means still yields a
        // non-zero dateTaken.
        if (this.dateTaken == 0L) {
            this.dateTaken = this.date
        }
        this.orientation = srcItem.orientation
        this.latitude = srcItem.latitude
        this.longitude = srcItem.longitude
        this.placeName = srcItem.placeName
        // Only the Bitmap reference is copied, so both items share one bitmap object.
        this.thumbnail = srcItem.thumbnail
    }

    /**
     * Reads must happen in exactly the order writeToParcel writes, because Parcel fields carry no
     * names.
     */
    constructor(parcel: Parcel) {
        this.origId = parcel.readLong()
        this.imagePath = parcel.readString()
        this.date = parcel.readLong()
        this.dateTaken = parcel.readLong()

        this.orientation = parcel.readInt()
        this.latitude = parcel.readDouble()
        this.longitude = parcel.readDouble()
        this.placeName = parcel.readString()

        // the thumbnail is not written to the parcel
        this.thumbnail = null
    }

    /**
     * Only origId is compared, so two items for the same media row are equal even if their paths,
     * dates or thumbnails differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is AlbumItem) return false
        if (origId == other.origId) return true
        return false
    }

    override fun hashCode(): Int {
        // Only origId is hashed, which keeps hashCode consistent with equals.
        return Objects.hash(origId)
    }

    /** Parcelable **/
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Any field added here must be added at the same position in the Parcel constructor.
        parcel.writeLong(origId)
        parcel.writeString(imagePath)
        parcel.writeLong(date)
        parcel.writeLong(dateTaken)

        parcel?.writeInt(orientation)
        parcel?.writeDouble(latitude)
        parcel?.writeDouble(longitude)
        parcel?.writeString(placeName)
    }

    override fun describeContents(): Int {
        return 0
    }
}
