/*
 * Holds the cookie chance article, read from a JSON object that carries only a text field. It adds
 * no fields of its own, so it is written to and read from a Parcel entirely by BaseArticleData.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public class CookieChanceArticleData extends BaseArticleData implements Parcelable {
    public CookieChanceArticleData(JSONObject article) {
        super(ArticleType.CookieChance);

        // Uses a fixed negative uid instead of one from the JSON. The sibling classes use "-1",
        // "-2" and "-4".
        articleUid = "-3";
        text = JsonUtil.getJsonString(article, "text");
    }

    public static final Parcelable.Creator<CookieChanceArticleData> CREATOR = new Parcelable.Creator<CookieChanceArticleData>() {
        public CookieChanceArticleData createFromParcel(Parcel in) {
            return new CookieChanceArticleData(in);
        }

        public CookieChanceArticleData[] newArray(int size) {
            return new CookieChanceArticleData[size];
        }
    };

    protected CookieChanceArticleData(Parcel parcel) {
        // There is no writeToParcel override, so the base writes and reads all of this object's
        // state.
        super(parcel);
    }
}
