/*
 * Holds one media item of an article, built from JSON or restored from a Parcel. The "mediaType"
 * code "P" maps to Photo and "W" to WebLink, with any other value or none becoming Unknown. The
 * media URL is passed through PetUtils.getPhotoUrl. The parcel form starts with an int version,
 * then the fields in a fixed order that the reading constructor must follow.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.TaggedData;
import com.qualavik.mylittlepet.manager.PetUtils;

import util.JsonUtil;

import org.json.JSONObject;

public class ArticleMediaData extends TaggedData implements Parcelable {
    public enum MediaType {
        Unknown,
        Photo,
        WebLink,
    }
    protected String mediaUid;
    protected MediaType mediaType;
    protected String url;
    protected String caption;

    public ArticleMediaData(JSONObject jobj) {
        mediaUid = JsonUtil.getJsonString(jobj, "mediaUid");

        String type = JsonUtil.getJsonString(jobj, "mediaType");
        if( "P".equals(type))
            mediaType = MediaType.Photo;
        else if ( "W".equals(type))
            mediaType = MediaType.WebLink;
        else
            mediaType = MediaType.Unknown;

        url = PetUtils.getPhotoUrl(JsonUtil.getJsonString(jobj, "mediaUrl"));
        caption = JsonUtil.getJsonString(jobj, "mediaCaption");
    }

    public String getMediaUid() {
        return mediaUid;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getUrl() {
        return url;
    }

    public String getMediaCaption() {
        return caption;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The reader skips this value, but it has to be written so that the field positions match.
        dest.writeInt(1); // version
        dest.writeString(mediaUid);
        // The enum is stored by ordinal, so reordering MediaType changes what earlier parcels
        // decode to.
        dest.writeInt(mediaType.ordinal());
        dest.writeString(url);
        dest.writeString(caption);
    }

    public static final Parcelable.Creator<ArticleMediaData> CREATOR = new Parcelable.Creator<ArticleMediaData>() {
        @Override
        public ArticleMediaData createFromParcel(Parcel in) {
            return new ArticleMediaData(in);
        }

        @Override
        public ArticleMediaData[] newArray(int size) {
            return new ArticleMediaData[size];
        }
    };

    protected ArticleMediaData(Parcel in) {
        in.readInt(); // version
        mediaUid = in.readString();
        try {
            // An ordinal outside MediaType falls back to Unknown instead of failing the read.
            mediaType = MediaType.values()[in.readInt()];
        } catch ( Throwable ignored ) {
            mediaType = MediaType.Unknown;
        }
        url = in.readString();
        caption = in.readString();
    }
}
