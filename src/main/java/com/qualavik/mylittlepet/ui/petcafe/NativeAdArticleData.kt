/*
 * Article entry for a native ad, keyed by the "serial" field of its JSON, which becomes
 * articleUid. A missing serial gives "". The parcel and DataReader constructors pass straight to
 * BaseArticleData, and the CREATOR companion lets Android rebuild the entry from a Parcel.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONObject

class NativeAdArticleData : BaseArticleData {
    constructor(data: JSONObject, articleType: ArticleType) : super(articleType) {
        val serial = JSONUtil.getJsonString(data, "serial", "")!!
        this.articleUid = serial
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel) : super(parcel)
    constructor(reader: DataReader) : super(reader)

    companion object CREATOR : Parcelable.Creator<NativeAdArticleData> {
        override fun createFromParcel(parcel: Parcel): NativeAdArticleData {
            return NativeAdArticleData(parcel)
        }

        override fun newArray(size: Int): Array<NativeAdArticleData?> {
            return arrayOfNulls(size)
        }
    }
}
