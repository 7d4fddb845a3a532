/*
 * Holds a pet recommendation article with text and a pet id read from JSON under the fixed uid
 * "-2". It parcels petId after the base fields, so the write in writeToParcel and the read in the
 * Parcel constructor must stay in the same order.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public class PetRecommendArticleData extends BaseArticleData implements Parcelable {
    protected String petId;

    public PetRecommendArticleData(JSONObject article) {
        super(ArticleType.PetRecommend);

        articleUid = "-2";
        text = JsonUtil.getJsonString(article, "text");
        // The pet id is read from the same JSON object as the text.
        petId = JsonUtil.getJsonString(article, "petId");
    }

    public String getPetId() {
        return petId;
    }

    public static final Parcelable.Creator<PetRecommendArticleData> CREATOR = new Parcelable.Creator<PetRecommendArticleData>() {
        public PetRecommendArticleData createFromParcel(Parcel in) {
            return new PetRecommendArticleData(in);
        }

        public PetRecommendArticleData[] newArray(int size) {
            return new PetRecommendArticleData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // petId is written after the base fields, and the Parcel constructor expects it in that
        // position.
        parcel.writeString(petId);
    }

    protected PetRecommendArticleData(Parcel parcel) {
        super(parcel);
        // This read must follow super(parcel), so it lines up with the write in writeToParcel.
        petId = parcel.readString();
    }
}
