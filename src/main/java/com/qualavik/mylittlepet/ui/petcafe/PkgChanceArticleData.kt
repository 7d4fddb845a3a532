/*
 * Holds a package-type article that can be built from JSON, from a DataReader, or from a Parcel.
 * The JSON path fixes the uid at "-5" and reads only the text.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.os.Parcel
import android.os.Parcelable

import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.util.JSONUtil

import org.json.JSONObject

class PkgChanceArticleData : BaseArticleData {

    constructor(data: JSONObject) : super(ArticleType.Package) {
        // Every instance built from JSON gets the same fixed uid.
        articleUid = "-5"

        // An empty string is passed as the default for a missing "text" key.
        val sText = JSONUtil.getJsonString(data, "text", "")
        text = sText!!
    }

    constructor(reader: DataReader) : super(reader)

    constructor(parcel: Parcel) : super(parcel)

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Parcel can rebuild instances through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<PkgChanceArticleData> {
        override fun createFromParcel(parcel: Parcel): PkgChanceArticleData {
            return PkgChanceArticleData(parcel)
        }

        override fun newArray(size: Int): Array<PkgChanceArticleData?> {
            return arrayOfNulls(size)
        }
    }


}
