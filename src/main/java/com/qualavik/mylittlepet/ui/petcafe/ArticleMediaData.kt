/*
 * Holds one media attachment of an article, read from JSON or restored from a Parcel or the app's
 * DataReader. Both write paths use the same order: a version int, uid, type ordinal, url, caption.
 * Each reading constructor must consume the values in exactly that order, so a field added to one
 * writer must be added to its matching constructor too.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.data.DataTagObject
import org.json.JSONObject

class ArticleMediaData: DataTagObject, Parcelable, Persistent {
    lateinit var mediaUid: String
    lateinit var mediaType: MediaType
    lateinit var url: String
    lateinit var mediaCaption: String

    constructor(data: JSONObject) {
        mediaUid = JSONUtil.getJsonString(data, "mediaUid", "")!!
        var typeStr = JSONUtil.getJsonString(data, "mediaType", "")!!
        // "P" maps to Photo and "W" to WebLink, and anything else, including a missing field, maps
        // to Unknown.
        mediaType = if ("P" == typeStr) MediaType.Photo else if ("W" == typeStr) MediaType.WebLink else MediaType.Unknown
        // The stored url is what AppInstance.getPhotoUrl returns, whatever the media type.
        url = AppInstance.getPhotoUrl(JSONUtil.getJsonString(data, "mediaUrl", "")!!)
        mediaCaption = JSONUtil.getJsonString(data, "mediaCaption", "")!!
    }

    override fun describeContents(): Int { return 0 }
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The leading 1 is a format version; the readers read it but do not branch on it.
        dest.writeInt(1)
        dest.writeString(mediaUid)
        // The type is stored by ordinal, so reordering MediaType changes how saved data decodes.
        dest.writeInt(mediaType.ordinal)
        dest.writeString(url)
        dest.writeString(mediaCaption)
    }
    constructor(src: Parcel) {
        @Suppress("UNUSED_VARIABLE") val version = src.readInt()
        mediaUid = src.readString() ?: ""
        // An ordinal out of range for MediaType falls back to Unknown instead of throwing.
        mediaType = try { MediaType.values()[src.readInt()] } catch(e: Throwable) { MediaType.Unknown }
        url = src.readString() ?: ""
        mediaCaption = src.readString() ?: ""
    }

    companion object CREATOR : Parcelable.Creator<ArticleMediaData> {
        override fun createFromParcel(parcel: Parcel): ArticleMediaData = ArticleMediaData(parcel)
        override fun newArray(size: Int): Array<ArticleMediaData?> = arrayOfNulls<ArticleMediaData>(size)
    }

    override fun serialize(writer: DataWriter) {
        writer.writeInt(1)

        writer.writeString(mediaUid)
        writer.writeInt(mediaType.ordinal)
        writer.writeString(url)
        writer.writeString(mediaCaption)
    }
    constructor(reader: DataReader) {
        @Suppress("UNUSED_VARIABLE") val version = reader.readInt()
        mediaUid = reader.readString() ?: ""
        mediaType = try { MediaType.values()[reader.readInt()] } catch(e: Throwable) { MediaType.Unknown }
        url = reader.readString() ?: ""
        mediaCaption = reader.readString() ?: ""
    }
    /**
     * Left empty because all reading happens in the DataReader constructor.
     */
    override fun deserialize(reader: DataReader) { }
}
