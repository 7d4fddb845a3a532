/*
 * Holds one picked photo's URI, user comment and per-photo data string together with its decoded
 * bitmap and thumbnail. Only the three strings are parcelled, so after the object is restored from
 * a Parcel its bitmaps are null until decoded again.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class PhotoStateData implements Parcelable {
    String uri;                // 사진 uri
    Bitmap bitmap;      // 원본 사진
    Bitmap thumbnail;   // 썸네일
    String comment;     // 사용자 코멘트
    String data;        // 사진별 데이터 String

    public PhotoStateData(String uri) {
        this.uri = uri;
    }

    /**
     * Reads fields in the same order writeToParcel writes them. Changing one order without the
     * other would mix up the fields.
     */
    protected PhotoStateData(Parcel in) {
        uri = in.readString();
        comment = in.readString();
        data = in.readString();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getComment() {
        return comment;
    }

    public String getData() {
        return data;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Only drops this object's references. Bitmap.recycle is not called, so the memory is freed
     * once nothing else holds the bitmaps.
     */
    public void recycle() {
        if (bitmap != null) {
            bitmap = null;
        }
        if (thumbnail != null) {
            thumbnail = null;
        }
    }

    public void setData(String data) {
        this.data = data;
    }

    public void updateBitmaps(Bitmap bitmap, Bitmap thumbnail) {
        this.bitmap = bitmap;
        this.thumbnail = thumbnail;
    }

    public void updateComment(String comment) {
        this.comment = comment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(comment);
        dest.writeString(data);
    }

    public static final Creator<PhotoStateData> CREATOR = new Creator<PhotoStateData>() {
        @Override
        public PhotoStateData createFromParcel(Parcel in) {
            return new PhotoStateData(in);
        }

        @Override
        public PhotoStateData[] newArray(int size) {
            return new PhotoStateData[size];
        }
    };
}
