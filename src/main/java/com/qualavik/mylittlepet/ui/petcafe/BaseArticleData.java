/*
 * Base of every pet-cafe list entry, holding its type, uid and text and able to travel in a
 * Parcel. Subclass constructors fill articleUid and text, since the type-only constructor sets
 * just the type. The parcel form is the type's ordinal, then uid, then text, read back in that
 * same order.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.TaggedData;

public class BaseArticleData extends TaggedData implements Parcelable {
    public enum ArticleType {
        Article,
        PetInfo,
        PetRecommend,
        CookieChance,
        Event,
        Info,
        Ad,
        NativeAd,
        PetChance2,
        Package
    }
    protected ArticleType articleType;
    protected String articleUid;
    protected String text;

    public BaseArticleData(ArticleType type) {
        articleType = type;
    }

    public ArticleType getArticleType() {
        return articleType;
    }

    public String getArticleUid() {
        return articleUid;
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Stored by ordinal with no version prefix, so ArticleType must keep its constant order
        // for old parcels to decode the same type.
        dest.writeInt(articleType.ordinal());
        dest.writeString(articleUid);
        dest.writeString(text);
    }

    public static final Parcelable.Creator<BaseArticleData> CREATOR = new Parcelable.Creator<BaseArticleData>() {
        @Override
        public BaseArticleData createFromParcel(Parcel in) {
            return new BaseArticleData(in);
        }

        @Override
        public BaseArticleData[] newArray(int size) {
            return new BaseArticleData[size];
        }
    };

    protected BaseArticleData(Parcel in) {
        articleType = ArticleType.values()[in.readInt()];
        articleUid = in.readString();
        text = in.readString();
    }
}
