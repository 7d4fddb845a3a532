/*
 * Holds the second pet chance article, read from a JSON object that carries only a text field. It
 * adds no fields, so all of its Parcel state is written and read by BaseArticleData.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public class PetChance2ArticleData extends BaseArticleData implements Parcelable {
    public PetChance2ArticleData(JSONObject article) {
        super(ArticleType.PetChance2);

        // A fixed negative uid marks this as a built-in entry. The sibling classes use "-1" to
        // "-3".
        articleUid = "-4";
        text = JsonUtil.getJsonString(article, "text");
    }

    public static final Parcelable.Creator<PetChance2ArticleData> CREATOR = new Parcelable.Creator<PetChance2ArticleData>() {
        public PetChance2ArticleData createFromParcel(Parcel in) {
            return new PetChance2ArticleData(in);
        }

        public PetChance2ArticleData[] newArray(int size) {
            return new PetChance2ArticleData[size];
        }
    };

    protected PetChance2ArticleData(Parcel parcel) {
        super(parcel);
    }
}
