/*
 * Article data of type PetInfo that adds a petId to the base article fields. Values come from a
 * JSON object or are restored from a Parcel or a DataReader. serialize and writeToParcel append
 * petId after the base fields, and the matching constructors read it back after super has read its
 * part, so the two orders must stay in step.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.os.Parcel
import android.os.Parcelable

import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.util.JSONUtil

import org.json.JSONObject

class PetInfoArticleData : BaseArticleData {
    var petId = ""

    constructor(data: JSONObject) : super(ArticleType.PetInfo) {
        articleUid = "-1"
        petId = JSONUtil.getJsonString(data, "petId", "")!!
        text = JSONUtil.getJsonString(data, "text", "")!!
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        // A null string from the parcel becomes empty, so petId is never null.
        petId = parcel.readString() ?: ""
    }

    constructor(reader: DataReader) : super(reader) {
        petId = reader.readString() ?: ""
    }

    override fun serialize(writer: DataWriter) {
        super.serialize(writer)
        writer.writeString(petId)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(petId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PetInfoArticleData> {
        override fun createFromParcel(parcel: Parcel): PetInfoArticleData {
            return PetInfoArticleData(parcel)
        }

        override fun newArray(size: Int): Array<PetInfoArticleData?> {
            return arrayOfNulls(size)
        }
    }
}
