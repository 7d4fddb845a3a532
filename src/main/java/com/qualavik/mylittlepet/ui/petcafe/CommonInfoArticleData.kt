/*
 * Event, info and ad entries built from JSON text, link and "org" fields. It keeps
 * BaseArticleData's header order and appends link then orgText, in the same order for Parcel and
 * DataWriter.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONObject

class CommonInfoArticleData: BaseArticleData {
    lateinit var link: String
    lateinit var orgText: String

    constructor(data: JSONObject, articleType: ArticleType): super(articleType) {
        // The uid is the negated ordinal, so Event gives "-4", Info "-5" and Ad "-6", and every
        // entry of one type shares the same uid.
        articleUid = "" + (-articleType.ordinal)
        text = JSONUtil.getJsonString(data, "text", "")!!
        link = JSONUtil.getJsonString(data, "link", "")!!
        // The "org" field is stored as orgText.
        orgText = JSONUtil.getJsonString(data, "org", "")!!
    }
    override fun describeContents(): Int { return 0 }
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The header is written first, because the Parcel constructor reads it through super
        // before reading link and orgText.
        super.writeToParcel(dest, flags)
        dest.writeString(link)
        dest.writeString(orgText)
    }
    constructor(src: Parcel): super(src) {
        link = src.readString() ?: ""
        orgText = src.readString() ?: ""
    }
    companion object CREATOR : Parcelable.Creator<CommonInfoArticleData> {
        override fun createFromParcel(parcel: Parcel): CommonInfoArticleData = CommonInfoArticleData(parcel)
        override fun newArray(size: Int): Array<CommonInfoArticleData?> = arrayOfNulls<CommonInfoArticleData>(size)
    }

    override fun serialize(writer: DataWriter) {
        // The same order as writeToParcel, matched by the DataReader constructor.
        super.serialize(writer)

        writer.writeString(link)
        writer.writeString(orgText)
    }

    constructor(reader: DataReader): super(reader) {
        link = reader.readString() ?: ""
        orgText = reader.readString() ?: ""
    }
}
