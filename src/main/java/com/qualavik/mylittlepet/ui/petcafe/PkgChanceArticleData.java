/*
 * Article model of the Package type built from a JSON object, carrying only its "text" field under
 * the fixed article uid "-5", and Parcelable through its base class.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public class PkgChanceArticleData extends BaseArticleData implements Parcelable {
    public PkgChanceArticleData(JSONObject obj) {
        super(ArticleType.Package);
        articleUid = "-5";
        text = JsonUtil.getJsonString(obj, "text");
    }

    /**
     * Parcel creator used to pass these items between components; reading is left entirely to the
     * base constructor.
     */
    public static final Creator<PkgChanceArticleData> CREATOR = new Creator<PkgChanceArticleData>() {
        @Override
        public PkgChanceArticleData createFromParcel(Parcel in) {
            return new PkgChanceArticleData(in);
        }

        @Override
        public PkgChanceArticleData[] newArray(int size) {
            return new PkgChanceArticleData[size];
        }
    };

    protected PkgChanceArticleData(Parcel in) {
        super(in);
    }
}
