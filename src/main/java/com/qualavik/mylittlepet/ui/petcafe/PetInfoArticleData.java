/*
 * Holds a pet information article with a pet id and text read from JSON under the fixed uid "-1".
 * writeToParcel appends petId after the base fields, and the Parcel constructor reads it back in
 * that same order.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public class PetInfoArticleData extends BaseArticleData implements Parcelable {
    String petId;
    public PetInfoArticleData(JSONObject article) {
        super(ArticleType.PetInfo);
        articleUid = "-1";
        petId = JsonUtil.getJsonString(article, "petId");
        text = JsonUtil.getJsonString(article, "text");
    }

    public String getPetId() {
        return petId;
    }

    public static final Parcelable.Creator<PetInfoArticleData> CREATOR = new Parcelable.Creator<PetInfoArticleData>() {
        public PetInfoArticleData createFromParcel(Parcel in) {
            return new PetInfoArticleData(in);
        }

        public PetInfoArticleData[] newArray(int size) {
            return new PetInfoArticleData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // This must stay the last write, because the Parcel constructor reads petId right after
        // the base fields.
        parcel.writeString(petId);
    }

    protected PetInfoArticleData(Parcel parcel) {
        super(parcel);
        // The base fields are read first, so this read lines up with the write in writeToParcel.
        petId = parcel.readString();
    }
}
