/*
 * Holds a native ad slot in the article list. Its uid comes from the "serial" field of the JSON,
 * and no text is read. It has no fields of its own, so BaseArticleData writes and reads all of its
 * Parcel state.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public class NativeAdArticleData extends BaseArticleData implements Parcelable {
    public NativeAdArticleData(JSONObject article, ArticleType subType) {
        super(subType);

        // Unlike the fixed entries, the uid here comes from the server data.
        articleUid = JsonUtil.getJsonString(article, "serial");
    }

    public static final Parcelable.Creator<NativeAdArticleData> CREATOR = new Parcelable.Creator<NativeAdArticleData>() {
        public NativeAdArticleData createFromParcel(Parcel in) {
            return new NativeAdArticleData(in);
        }

        public NativeAdArticleData[] newArray(int size) {
            return new NativeAdArticleData[size];
        }
    };

    protected NativeAdArticleData(Parcel parcel) {
        super(parcel);
    }
}
