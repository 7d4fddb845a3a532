/*
 * Holds a general information article built from a JSON object, keeping its text, link and
 * organization text on top of the fields in BaseArticleData. It is Parcelable, so the constructor
 * that reads a Parcel must read fields in the same order that writeToParcel writes them.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;

import org.json.JSONObject;

public class CommonInfoArticleData extends BaseArticleData implements Parcelable {
    protected String link;
    protected String orgText;

    public CommonInfoArticleData(JSONObject article, ArticleType subType) {
        super(subType);
        // The uid is the negated ordinal of the subtype. For example, ordinal 5 gives "-5", and
        // ordinal 0 gives "0".
        articleUid = "" + -subType.ordinal();
        text = JsonUtil.getJsonString(article, "text");
        link = JsonUtil.getJsonString(article, "link");
        orgText = JsonUtil.getJsonString(article, "org");
    }

    public String getLink() {
        return link;
    }

    public String getOrgText() {
        return orgText;
    }

    public static final Parcelable.Creator<CommonInfoArticleData> CREATOR
            = new Parcelable.Creator<CommonInfoArticleData>() {
        public CommonInfoArticleData createFromParcel(Parcel in) {
            return new CommonInfoArticleData(in);
        }

        public CommonInfoArticleData[] newArray(int size) {
            return new CommonInfoArticleData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The base fields go first, then link and orgText. The Parcel constructor reads them back
        // in this same order.
        super.writeToParcel(parcel, i);
        parcel.writeString(link);
        parcel.writeString(orgText);
    }

    protected CommonInfoArticleData(Parcel parcel) {
        // The base reads its own fields first, so the reads below match the order of the writes in
        // writeToParcel.
        super(parcel);
        link = parcel.readString();
        orgText = parcel.readString();
    }
}
