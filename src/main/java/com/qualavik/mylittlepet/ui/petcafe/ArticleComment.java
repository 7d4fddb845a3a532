/*
 * Holds one comment on a pet-cafe article, built from a JSON object and sent between components as
 * a Parcelable. The JSON constructor renames and converts fields on the way in, and the Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.manager.PetUtils;

import util.JsonUtil;

import org.json.JSONObject;

public class ArticleComment implements Parcelable {
    protected String commentUid;
    protected String comment;
    protected long regDate;
    protected String memberUid;
    protected String nickname;
    protected String profileImage;
    protected int masterGrade;

    public ArticleComment(JSONObject jsonObject) {
        // The author's uid comes from the "regUid" key and is stored as memberUid.
        commentUid = JsonUtil.getJsonString(jsonObject, "commentUid");
        comment = JsonUtil.getJsonString(jsonObject, "comment");
        // Scales the stored value by 1000, e.g. 1500 becomes 1500000; a missing key gives 0.
        regDate = JsonUtil.getJsonLong(jsonObject, "regDate", 0) * 1000;
        memberUid = JsonUtil.getJsonString(jsonObject, "regUid");
        nickname = JsonUtil.getJsonString(jsonObject, "nickname");
        profileImage = JsonUtil.getJsonString(jsonObject, "profileImage");
        // The raw image value is replaced by the URL that PetUtils.getPhotoUrl builds from it.
        profileImage = PetUtils.getPhotoUrl(profileImage);
        masterGrade = JsonUtil.getJsonInt(jsonObject, "masterGrade", 0);
    }

    public String getComment() {
        return comment;
    }

    public String getCommentUid() {
        return commentUid;
    }

    public int getMasterGrade() {
        return masterGrade;
    }

    public String getMemberUid() {
        return memberUid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public long getRegDate() {
        return regDate;
    }

    public void setMasterGrade(int masterGrade) {
        this.masterGrade = masterGrade;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeToParcel and the Parcel constructor must change together, since each field is read
        // back by position.
        dest.writeInt(1);       // version marker, skipped when reading

        dest.writeString(this.commentUid);
        dest.writeString(this.comment);
        dest.writeLong(this.regDate);
        dest.writeString(this.memberUid);
        dest.writeString(this.nickname);
        dest.writeString(this.profileImage);
        dest.writeInt(this.masterGrade);
    }

    public ArticleComment() {
    }

    protected ArticleComment(Parcel in) {
        // Consumes the leading int written first by writeToParcel and ignores its value.
        in.readInt();
        this.commentUid = in.readString();
        this.comment = in.readString();
        this.regDate = in.readLong();
        this.memberUid = in.readString();
        this.nickname = in.readString();
        this.profileImage = in.readString();
        this.masterGrade = in.readInt();
    }

    public static final Parcelable.Creator<ArticleComment> CREATOR = new Parcelable.Creator<ArticleComment>() {
        @Override
        public ArticleComment createFromParcel(Parcel source) {
            return new ArticleComment(source);
        }

        @Override
        public ArticleComment[] newArray(int size) {
            return new ArticleComment[size];
        }
    };
}
