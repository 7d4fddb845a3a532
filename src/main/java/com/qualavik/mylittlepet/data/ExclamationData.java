/*
 * Tracks one kind of prompt that falls due once its interval has passed since the last recorded
 * action, with a pending flag for whether it is raised. Texts and actions come from one entry of
 * the exclamation_info string array, picked by the type's ordinal and split on '|'. Slot 0 holds
 * messages, 1 to 4 hold the yes title, yes scenario, no title and no scenario, and 6 and 7 hold
 * optional yes and no action targets. State is stored in a Bundle under per-type keys, or parceled
 * without the pending flag.
 */
package com.qualavik.mylittlepet.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppContext;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.ResourceUtil;
import com.qualavik.mylittlepet.ui.main.MainActivity;

import util.UrlUtil;

public class ExclamationData implements Parcelable {
    /**
     * Ordinals index exclamation_info, form the Bundle keys and are what gets parceled. Inserting
     * or reordering constants shifts all three.
     */
    public enum ExclamationType {
        CookieCharge,   // 구매 권장
        Adoption,       // 새친구 맞이
        PetCafe,        // 펫 카페
        PlayPet,        // 펫놀이터
        MasterRoad,     // 마스터로드
        Game,           // 게임
    }

    ExclamationType type;
    long interval;
    long lastActionDate;
    /**
     * Set through resetAction and loadFromBundle and cleared by clearExclamation; it is not part
     * of the parcel.
     */
    boolean pending;

    public ExclamationData(ExclamationType type, long interval, long lastAction) {
        this.type = type;
        this.interval = interval;
        this.lastActionDate = lastAction;
    }

    /**
     * Null or shorter than two characters means no action. A value containing "://" goes to
     * UrlUtil, whose result is returned. Anything else goes to MainActivity.startMainMenu and
     * counts as done.
     */
    boolean executeAction(Context context, String url) {
        if ( url != null && url.length() >= 2 ) {
            if ( url.contains("://") )
                return UrlUtil.executeUrl(context, url);
            MainActivity.startMainMenu(context, url);
            return true;
        }
        return false;
    }

    public void clearExclamation() {
        pending = false;
    }

    public long getInterval() {
        return this.interval;
    }

    public  String getMessage() {
        Context context = AppContext.getInstance().getContext();
        // Indexed by ordinal, so the array needs an entry for every enum constant.
        String texts = context.getResources().getStringArray(R.array.exclamation_info)[type.ordinal()];
        String[] info = texts.split("\\|");

        // Slot 0 holds alternatives separated by '/', and ResourceUtil.getRandomInt over their
        // count picks one per call. For example, "a/b/c" yields one of three.
        String[] messages = info[0].split("/");
        int pos = ResourceUtil.getRandomInt(messages.length);
        return messages[pos];
    }

    public String getNoScenario() {
        Context context = AppContext.getInstance().getContext();
        String texts = context.getResources().getStringArray(R.array.exclamation_info)[type.ordinal()];
        String[] info = texts.split("\\|");
        return info[4];
    }

    public String getNoTitle() {
        Context context = AppContext.getInstance().getContext();
        String texts = context.getResources().getStringArray(R.array.exclamation_info)[type.ordinal()];
        String[] info = texts.split("\\|");
        return info[3];
    }

    /**
     * Returns the milliseconds left until due, or 0 when due. For example, interval 60000 with the
     * last action 45000 ms ago gives 15000, and exactly 60000 elapsed also gives 0. Past the
     * interval, MasterRoad returns 0 only while the profile's road proc exists, is activated and
     * is not completed; otherwise it returns a fixed 10000.
     */
    public long getRemainTime(long currentDate) {
        long elapsedTime = currentDate - lastActionDate;
        if ( elapsedTime > interval ) {
            if ( type == ExclamationType.MasterRoad ) {
                RoadProc proc = MyProfile.getProfile().getRoadProc();
                if ( proc != null && proc.isActivated() && !proc.isCompleted() )
                    return 0;
                return 10000;
            }
            return 0;
        }

        return interval - elapsedTime;
    }

    public String getYesScenario() {
        Context context = AppContext.getInstance().getContext();
        String texts = context.getResources().getStringArray(R.array.exclamation_info)[type.ordinal()];
        String[] info = texts.split("\\|");
        return info[2];
    }

    public String getYesTitle() {
        Context context = AppContext.getInstance().getContext();
        String texts = context.getResources().getStringArray(R.array.exclamation_info)[type.ordinal()];
        String[] info = texts.split("\\|");
        return info[1];
    }

    public boolean hasExclamation() {
        return pending;
    }

    /**
     * Keys include the type ordinal, so several instances can share one Bundle. saveToBundle
     * writes the same two keys, and missing keys give 0 and false.
     */
    public void loadFromBundle(Bundle bundle) {
        lastActionDate = bundle.getLong("lastActionDate_" + type.ordinal(), 0L);
        pending = bundle.getBoolean("hasExclamation_" + type.ordinal(), false);
    }

    public boolean noAction() {
        Context context = AppContext.getInstance().getContext();
        String texts = context.getResources().getStringArray(R.array.exclamation_info)[type.ordinal()];
        String[] info = texts.split("\\|");
        // With fewer than eight slots there is no no-action target, so this returns false.
        if ( info.length < 8 )
            return false;

        return executeAction(context, info[7]);
    }

    public void resetAction(long now, boolean pending) {
        lastActionDate = now;
        this.pending = pending;
    }

    public void saveToBundle(Bundle bundle) {
        bundle.putLong("lastActionDate_" + type.ordinal(), lastActionDate);
        bundle.putBoolean("hasExclamation_" + type.ordinal(), pending);
    }

    /**
     * Moves the last action 30 days back, so getRemainTime returns 0 for any interval up to 30
     * days.
     */
    public void test(long currentDate) {
        lastActionDate = currentDate - DateUtils.DAY_IN_MILLIS * 30;
    }

    @Override
    public String toString() {
        return type.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes version 1, then the type ordinal, interval and last action date. The Parcel
        // constructor reads them back in that order, and pending starts false.
        dest.writeInt(1);
        dest.writeInt(type.ordinal());
        dest.writeLong(interval);
        dest.writeLong(lastActionDate);
    }

    public static final Creator<ExclamationData> CREATOR = new Creator<ExclamationData>() {
        @Override
        public ExclamationData createFromParcel(Parcel in) {
            return new ExclamationData(in);
        }

        @Override
        public ExclamationData[] newArray(int size) {
            return new ExclamationData[size];
        }
    };

    public boolean yesAction() {
        Context context = AppContext.getInstance().getContext();
        String texts = context.getResources().getStringArray(R.array.exclamation_info)[type.ordinal()];
        String[] info = texts.split("\\|");
        // A seventh slot is needed for the yes-action target; without it this returns false.
        if ( info.length < 7 )
            return false;

        return executeAction(context, info[6]);
    }

    protected ExclamationData(Parcel in) {
        in.readInt();    // version
        type = ExclamationType.values()[in.readInt()];
        interval = in.readLong();
        lastActionDate = in.readLong();
    }
}
