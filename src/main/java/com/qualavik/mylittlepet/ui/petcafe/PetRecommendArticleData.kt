/*
 * Article data of type PetRecommend that carries the text and a petId. It uses the base layout
 * plus one trailing string: the writers put petId last and both restoring constructors read it
 * last. Any new field must therefore be added at the same position in the writers and the readers.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.os.Parcel
import android.os.Parcelable

import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.util.JSONUtil

import org.json.JSONObject

class PetRecommendArticleData : BaseArticleData {
    var petId = ""

    constructor(data: JSONObject) : super(ArticleType.PetRecommend) {
        articleUid = "-2"
        // Keys missing from the JSON fall back to the empty-string default passed here.
        text = JSONUtil.getJsonString(data, "text", "")!!
        petId = JSONUtil.getJsonString(data, "petId", "")!!
    }

    constructor(parcel: Parcel) : super(parcel) {
        petId = parcel.readString() ?: ""
    }

    constructor(reader: DataReader) : super(reader) {
        // A null read from the stream is stored as an empty string.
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

    companion object CREATOR : Parcelable.Creator<PetRecommendArticleData> {
        override fun createFromParcel(parcel: Parcel): PetRecommendArticleData {
            return PetRecommendArticleData(parcel)
        }

        override fun newArray(size: Int): Array<PetRecommendArticleData?> {
            return arrayOfNulls(size)
        }
    }
}
