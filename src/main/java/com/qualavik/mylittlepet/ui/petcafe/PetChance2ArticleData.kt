/*
 * Article data of type PetChance2 that holds only the shared text. It can be built from a JSON
 * object, a Parcel or a DataReader, and adds no fields, so all writing and reading stays with
 * BaseArticleData.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.os.Parcel
import android.os.Parcelable

import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.util.JSONUtil

import org.json.JSONObject

class PetChance2ArticleData : BaseArticleData {
    constructor(data: JSONObject): super(ArticleType.PetChance2) {
        articleUid = "-4"
        text = JSONUtil.getJsonString(data, "text", "")!!
    }
    constructor(parcel: Parcel) : super(parcel)
    constructor(reader: DataReader): super(reader) {
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PetChance2ArticleData> {
        override fun createFromParcel(parcel: Parcel): PetChance2ArticleData {
            // Android rebuilds instances through this CREATOR, and all field reading happens in
            // the base constructor.
            return PetChance2ArticleData(parcel)
        }

        override fun newArray(size: Int): Array<PetChance2ArticleData?> {
            return arrayOfNulls(size)
        }
    }
}
