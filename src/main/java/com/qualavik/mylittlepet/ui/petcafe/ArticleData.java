/*
 * Holds one pet-cafe article parsed from JSON: author info, text, counters, like state and an
 * array of media items. ArticleCardView reads it to bind the card, and it travels between screens
 * as a Parcelable whose write and read order must stay mirrored, starting with the BaseArticleData
 * part. updateLiked and updateCommentCount let the UI change the counters locally, and
 * getShortText trims long text to five measured lines for display.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Context;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.MyProfile;

import util.JsonUtil;
import util.StringHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleData extends BaseArticleData implements Parcelable {
    protected HelloPetFriend friendInfo;
    protected int commentCount;
    protected int likeCount;
    protected int petCount;
    protected long regDate;
    protected boolean liked;
    protected ArticleMediaData[] mediaData;
    protected String publicType;
    protected String regUid;

    public ArticleData(JSONObject jsonObject) {
        super(BaseArticleData.ArticleType.Article);
        articleUid = JsonUtil.getJsonString(jsonObject, "articleUid");
        // The author's details are parsed from the same top-level JSON object as the article.
        friendInfo = new HelloPetFriend(jsonObject);
        text = JsonUtil.getJsonString(jsonObject, "text");
        commentCount = JsonUtil.getJsonInt(jsonObject, "commentCnt", 0);
        likeCount = JsonUtil.getJsonInt(jsonObject, "likeCnt", 0);
        petCount = JsonUtil.getJsonInt(jsonObject, "petCount", 0);
        // Scaled by 1000 like ArticleComment.regDate; a missing key gives 0.
        regDate = JsonUtil.getJsonLong(jsonObject, "regDate", 0) * 1000;
        // Only the exact string "Y" counts as liked; any other value or a missing key is false.
        liked = "Y".equals(JsonUtil.getJsonString(jsonObject, "liked"));
        publicType = JsonUtil.getJsonString(jsonObject, "publicType");
        regUid = JsonUtil.getJsonString(jsonObject, "regUid");

        JSONArray mediaArray = JsonUtil.getJsonArray(jsonObject, "media");
        // A missing media array yields an empty array rather than null, so callers can loop over
        // getMediaData without a null check.
        int mediaCount = (mediaArray==null) ? 0: mediaArray.length();
        mediaData = new ArticleMediaData[mediaCount];
        for (int i=0; i<mediaCount; i++) {
            JSONObject mediaObject = JsonUtil.getJsonObject(mediaArray, i);
            mediaData[i] = new ArticleMediaData(mediaObject);
        }
    }

    public int getCommentCount() {
        return commentCount;
    }

    public HelloPetFriend getFriendInfo() {
        return friendInfo;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public ArticleMediaData[] getMediaData() {
        return mediaData;
    }

    public int getPetCount() {
        return petCount;
    }

    public String getPublicType() {
        return publicType;
    }

    public long getRegDate() {
        return regDate;
    }

    public String getRegUid() {
        return regUid;
    }

    /**
     * Measures up to five lines with the view's Paint, each line taking as many characters as fit
     * in maxWidth. If text is still left after five lines and the fifth line is longer than 10
     * characters, it cuts 10 characters before the end of line five and appends an ellipsis and a
     * grey "more" label as HTML; otherwise it returns the full text. Example: 20 characters fit
     * per line and the text has 150 characters, so line five ends at 100 and 90 characters are
     * kept.
     */
    public String getShortText(TextView textView, float maxWidth) {
        if (StringHelper.isEmpty(text))
            return text;

        Paint paint = textView.getPaint();
        Context context = textView.getContext();

        int start = 0;
        int length = text.length();

        int lineCount = 5;     // 너비를 계산하기 위해 최대 5줄만 처리
        int end = 0;
        int lineNumber;
        String rowText = "";
        for (lineNumber=0; lineNumber<lineCount; lineNumber++) {
            int lineWidth = paint.breakText(text, start, length, true, maxWidth, null);
            end = start + lineWidth;
            rowText = text.substring(start, end);
            if (end>=length)
                break;

            start = end;        // next line
        }
        // Reached only when the loop ran all five lines without reaching the end of the text.
        if (lineNumber==lineCount) {
            // append "..." string
            final int OmisionCount = 10;
            if (rowText.length()>OmisionCount) {
                StringBuilder sb = new StringBuilder();
                sb.append(text.substring(0, end - OmisionCount));
                sb.append("... <font color=\"#999999\">");
                sb.append(context.getString(R.string.petcafe_ui_more));
                sb.append("</font>");
                return sb.toString();
            }
        }
        return text;
    }

    public boolean isLiked() {
        return liked;
    }

    /**
     * Compares the author uid from friendInfo, not regUid, with the signed-in member's uid.
     */
    public boolean isMyArticle() {
        String myUid =  MyProfile.getInstance().getMemberUid();
        return myUid.equals(friendInfo.getMemberUid());
    }

    public void updateCommentCount(int count) {
        commentCount = count;
    }

    /**
     * A repeated call with the current value is ignored, so the count moves by at most one for
     * each real change.
     */
    public void updateLiked(boolean value) {
        if (liked == value)
            return;
        liked = value;
        if (value)
            likeCount++;
        else
            likeCount--;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The BaseArticleData fields come first, matching super(in) in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.friendInfo, flags);
        dest.writeInt(this.commentCount);
        dest.writeInt(this.likeCount);
        dest.writeInt(this.petCount);
        dest.writeLong(this.regDate);
        // The boolean is stored as one byte, 1 for true, and read back as nonzero.
        dest.writeByte(this.liked ? (byte) 1 : (byte) 0);
        dest.writeTypedArray(this.mediaData, flags);
        dest.writeString(this.publicType);
        dest.writeString(this.regUid);
    }

    /**
     * Reads each field in the same order writeToParcel writes it; the media array is rebuilt
     * through ArticleMediaData.CREATOR.
     */
    protected ArticleData(Parcel in) {
        super(in);
        this.friendInfo = in.readParcelable(HelloPetFriend.class.getClassLoader());
        this.commentCount = in.readInt();
        this.likeCount = in.readInt();
        this.petCount = in.readInt();
        this.regDate = in.readLong();
        this.liked = in.readByte() != 0;
        this.mediaData = in.createTypedArray(ArticleMediaData.CREATOR);
        this.publicType = in.readString();
        this.regUid = in.readString();
    }

    public static final Parcelable.Creator<ArticleData> CREATOR = new Parcelable.Creator<ArticleData>() {
        @Override
        public ArticleData createFromParcel(Parcel source) {
            return new ArticleData(source);
        }

        @Override
        public ArticleData[] newArray(int size) {
            return new ArticleData[size];
        }
    };
}
