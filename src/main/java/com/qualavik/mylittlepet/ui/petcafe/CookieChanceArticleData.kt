/*
 * Cookie-chance entry built from JSON text, with no fields beyond the base header.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONObject

class CookieChanceArticleData: BaseArticleData {
    constructor(data: JSONObject): super(ArticleType.CookieChance) {
        // "-3" is the negated CookieChance ordinal, the same scheme CommonInfoArticleData uses.
        articleUid = "-3"
        text = JSONUtil.getJsonString(data, "text", "")!!
    }
    override fun describeContents(): Int { return 0 }
    /**
     * There are no extra fields, so the inherited writeToParcel and serialize cover everything
     * this class restores.
     */
    constructor(src: Parcel): super(src) { }
    companion object CREATOR : Parcelable.Creator<CookieChanceArticleData> {
        override fun createFromParcel(parcel: Parcel): CookieChanceArticleData = CookieChanceArticleData(parcel)
        override fun newArray(size: Int): Array<CookieChanceArticleData?> = arrayOfNulls<CookieChanceArticleData>(size)
    }

    constructor(reader: DataReader): super(reader) { }
}
