/*
 * Models a notice popup: text, image, link target and time windows, built from server JSON or a
 * push Intent. The no-argument constructor builds a built-in helper notice instead. Many methods
 * first compare noticeUid with HELPER_UID. The helper takes its message, button name and
 * description from string resources, starts the pet service instead of a link, and has its own
 * show rules. Parceling begins with a version int, written as 1 and skipped on read.
 */
package com.qualavik.mylittlepet.data;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.ResourceUtil;
import com.qualavik.mylittlepet.ui.home.PetService;
import com.qualavik.mylittlepet.ui.noti.NotiListActivity;
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity;

import util.DateTimeUtils;
import util.JsonUtil;
import util.PrefStore;
import util.StringHelper;
import util.UrlUtil;

import org.json.JSONObject;

public class NotiPopupData implements Parcelable {
    protected String noticeUid;
    protected String type;
    protected String title;
    protected String message;
    protected String imageUrl;
    protected String target;
    protected String url;
    protected long beginDate;
    protected long endDate;
    protected long showBeginDate;
    protected long showEndDate;
    protected long regDate;
    /**
     * A nonzero value hides the popup for the rest of the calendar day containing that time.
     */
    protected long blockShowDate;
    protected boolean blockForever;

    /**
     * Builds the helper notice. noticeUid and url equal HELPER_UID, so the helper branches apply.
     * The message stays null because getMessage supplies it, and showEndDate -1 keeps isExpired
     * false.
     */
    public NotiPopupData() {
        noticeUid = HELPER_UID;
        type = "N";
        title = "";
        message = null;
        imageUrl = "res:/2131231539";
        target = "3";
        url = HELPER_UID;
        beginDate = -1;
        endDate = -1;
        showBeginDate = -1;
        showEndDate = -1;
        regDate = -1;
        blockShowDate = 0;
        blockForever = false;
    }

    public NotiPopupData(JSONObject json) {
        noticeUid = JsonUtil.getJsonString(json, "noticeUid");
        type = JsonUtil.getJsonString(json, "type");
        title = JsonUtil.getJsonString(json, "title");
        message = JsonUtil.getJsonString(json, "message");
        imageUrl = JsonUtil.getJsonString(json, "imageUrl");
        target = JsonUtil.getJsonString(json, "target");
        url = JsonUtil.getJsonString(json, "url");
        // JSON seconds become milliseconds. A missing showEndDate becomes 0, so isAvailable is
        // false and isExpired is true.
        beginDate = JsonUtil.getJsonLong(json, "beginDate", 0) * 1000L;
        endDate = JsonUtil.getJsonLong(json, "endDate", 0) * 1000L;
        showBeginDate = JsonUtil.getJsonLong(json, "showBeginDate", 0) * 1000L;
        showEndDate = JsonUtil.getJsonLong(json, "showEndDate", 0) * 1000L;
        regDate = JsonUtil.getJsonLong(json, "regDate", 0) * 1000L;
        blockShowDate = 0;
        blockForever = false;
    }

    public NotiPopupData(Intent intent)
    {
        // The uid comes from the "feedUid" extra; times are scaled from seconds as in the JSON
        // constructor.
        noticeUid = intent.getStringExtra("feedUid");
        type = intent.getStringExtra("type");
        title = intent.getStringExtra("title");
        message = intent.getStringExtra("message");
        imageUrl = intent.getStringExtra("imageUrl");
        target = intent.getStringExtra("target");
        url = intent.getStringExtra("url");
        beginDate = intent.getLongExtra("beginDate", 0) * 1000L;
        endDate = intent.getLongExtra("endDate", 0) * 1000L;
        showBeginDate = intent.getLongExtra("showBeginDate", 0) * 1000L;
        showEndDate = intent.getLongExtra("showEndDate", 0) * 1000L;
        regDate = intent.getLongExtra("regDate", 0) * 1000L;
        blockShowDate = 0;
        blockForever = false;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        if (HELPER_UID.equals(noticeUid))
            return ResourceUtil.getResString(R.string.setting_item_usage_access_desc);

        return message;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTarget() {
        return target;
    }

    public String getUrl() {
        return url;
    }

    public long getBeginDate() {
        return beginDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getNoticeUid() { return noticeUid; }

    public long getShowBeginDate() {
        return showBeginDate;
    }

    public long getShowEndDate() {
        return showEndDate;
    }

    public long getRegDate() {
        return regDate;
    }

    public long getBlockShowDate() {
        return blockShowDate;
    }

    public boolean getBlockForever() { return blockForever; }

    public void setBlockShowDate(long date) {
        blockShowDate = date;
    }

    public void setBlockForever(boolean v) { blockForever = v; }

    /**
     * A non-empty url takes precedence over target; target "2" opens the pet park screen and any
     * other target opens the notice list.
     */
    public void executeLink(Context context) {
        if (HELPER_UID.equals(noticeUid)) {
            PetService.startService(context, "pet.action.start.helper");
            return;
        }

        if (! StringHelper.isEmpty(url)) {
            UrlUtil.executeUrl(context, url);
            return;
        } else if ("2".equals(getTarget())) {
            Intent intent = new Intent(context, PetParkActivity.class);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, NotiListActivity.class);
            context.startActivity(intent);
        }
    }

    public String getLinkButtonName() {
        if (HELPER_UID.equals(noticeUid))
            return ResourceUtil.getResString(R.string.noti_ui_link_shortcut_helper);

        return ResourceUtil.getResString(R.string.noti_ui_link_shortcut);
    }

    public String getDetailDesc() {
        if (HELPER_UID.equals(noticeUid))
            return ResourceUtil.getResString(R.string.noti_ui_helper_desc);

        return null;
    }

    /**
     * The helper shows only on API 21 or later, only while UrlUtil's usage-stats check returns
     * false, and only once the run-count preference reaches 5. Its block flags and show window are
     * not consulted.
     */
    public boolean isAvailable() {
        if (HELPER_UID.equals(noticeUid)) {
            if (Build.VERSION.SDK_INT < 21)
                return false;

            if (UrlUtil.checkUsageStatOn(AppState.getInstance().getContext()))
                return false;

            // 앱 런카운트가 5 이상일 때만 표시
            long appRunCount = PrefStore.getConfigLong(AppState.getInstance().getContext(), "app.info.run_count", 0);
            return appRunCount >= 5;
        }

        // For other notices a forever block is checked first, then a block on the same day. The
        // show window is inclusive at both ends: with 1000 to 5000, a now of 5000 shows and 5001
        // does not.
        long now = System.currentTimeMillis();
        if (blockForever)
            return false;
        if (blockShowDate != 0 && DateTimeUtils.isSameDay(now, blockShowDate))
            return false;

        return (now >= showBeginDate && now <= showEndDate);
    }

    /**
     * -1 marks a notice with no end, as on the helper; a JSON notice lacking showEndDate holds 0
     * and counts as expired.
     */
    public boolean isExpired() {
        if (showEndDate == -1)
            return false;

        long now = System.currentTimeMillis();
        return now > showEndDate;
    }

    /**
     * Marker uid shared by the no-argument constructor and every helper test in this class.
     */
    public static String HELPER_UID = "helper";

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Discards the version int, then reads fields in writeToParcel order; blockForever travels as
     * 1 or 0.
     */
    protected NotiPopupData(Parcel in) {
        in.readInt();   // version
        noticeUid = in.readString();
        type = in.readString();
        title = in.readString();
        message = in.readString();
        imageUrl = in.readString();
        target = in.readString();
        url = in.readString();
        beginDate = in.readLong();
        endDate = in.readLong();
        showBeginDate = in.readLong();
        showEndDate = in.readLong();
        regDate = in.readLong();
        blockShowDate = in.readLong();
        blockForever = (in.readInt() == 1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1);   // version
        dest.writeString(noticeUid);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(imageUrl);
        dest.writeString(target);
        dest.writeString(url);
        dest.writeLong(beginDate);
        dest.writeLong(endDate);
        dest.writeLong(showBeginDate);
        dest.writeLong(showEndDate);
        dest.writeLong(regDate);
        dest.writeLong(blockShowDate);
        dest.writeInt(blockForever ? 1 : 0);
    }

    public static final Creator<NotiPopupData> CREATOR = new Creator<NotiPopupData>() {
        @Override
        public NotiPopupData createFromParcel(Parcel in) {
            return new NotiPopupData(in);
        }

        @Override
        public NotiPopupData[] newArray(int size) {
            return new NotiPopupData[size];
        }
    };
}
