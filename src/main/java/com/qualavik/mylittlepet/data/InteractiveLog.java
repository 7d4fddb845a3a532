/*
 * Records one interactive balloon shown for a pet: the pet uid, pet id, time, and an index into
 * the balloon strings PetIconLoader loads for that pet id. Each balloon string is split on '|'.
 * Fields 3 and 5 are the yes and no scenario texts, and fields 6 and 7 are optional actions that
 * yesAction and noAction hand to performAction. The Parcel form writes and reads the four fields
 * in the same order.
 */
package com.qualavik.mylittlepet.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.pet.PetIconLoader;
import com.qualavik.mylittlepet.ui.main.MainActivity;

import util.DateTimeUtils;
import util.UrlUtil;

public class InteractiveLog implements Parcelable {
    String petUid;
    String petId;
    long time;
    int resIndex;

    public InteractiveLog(String petUid, String petId, long time, int resIndex) {
        this.petUid = petUid;
        this.petId = petId;
        this.time = time;
        this.resIndex = resIndex;
    }

    /**
     * A null action or one shorter than 2 characters does nothing. An action containing "://" goes
     * to UrlUtil. One ending in "petDetail" opens the detail screen for the pet found by this
     * log's petUid among the user's pets. Any other action is passed to startMainMenu as a menu
     * key.
     */
    void performAction(Context context, String actionUrl) {
        if(actionUrl == null || actionUrl.length() < 2) return;
        if(actionUrl.contains("://"))
            UrlUtil.executeUrl(context, actionUrl);
        else if(actionUrl.endsWith("petDetail")){
            String petId = MyProfile.getPets().findMyPetInfoFromPetUid(this.petUid).getPetId();
            MainActivity.startPetDetail(context, petId);
        } else {
            MainActivity.startMainMenu(context, actionUrl);
        }
    }

    public static String [] getInfoStringArray(String petId) {
        return PetIconLoader.getInstance().loadPetInteractiveBalloons(petId);
    }

    public String getYesScenario() {
        // resIndex must be within the balloon array, and the entry needs at least 4 '|' fields
        // here and 6 for getNoScenario. Example: "a|b|c|d|e|f" gives "d" here and "f" for the no
        // scenario.
        String[] strs = getInfoStringArray(petId)[resIndex].split("\\|");
        return strs[3];
    }

    public String getNoScenario() {
        String[] strs = getInfoStringArray(petId)[resIndex].split("\\|");
        return strs[5];
    }

    public void yesAction() {
        Context context = AppState.getInstance().getContext();
        String[] strs = getInfoStringArray(petId)[resIndex].split("\\|");
        // An entry with fewer than 7 fields has no yes action, so nothing happens; noAction
        // likewise needs 8 fields.
        if(strs.length < 7) return;

        performAction(context, strs[6]);
    }

    public void noAction() {
        Context context = AppState.getInstance().getContext();
        String[] strs = getInfoStringArray(petId)[resIndex].split("\\|");
        if(strs.length < 8) return;

        performAction(context, strs[7]);

    }

    public String getPetId() {
        return petId;
    }

    public String getPetUid() {
        return petUid;
    }

    public int getResIndex() {
        return resIndex;
    }

    public long getTime() {
        return time;
    }

    /**
     * time is left unchanged, so the log keeps its original timestamp after being retargeted.
     */
    public void updateInfo(String petUid, String petId, int resIndex) {
        this.petUid = petUid;
        this.petId = petId;
        this.resIndex = resIndex;
    }

    @Override
    public String toString() {
        return petUid + " | " + DateTimeUtils.getDateTimeString(time) + " | " + resIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor: petUid, petId, time, resIndex.
        dest.writeString(this.petUid);
        dest.writeString(this.petId);
        dest.writeLong(this.time);
        dest.writeInt(this.resIndex);
    }

    protected InteractiveLog(Parcel in) {
        this.petUid = in.readString();
        this.petId = in.readString();
        this.time = in.readLong();
        this.resIndex = in.readInt();
    }

    public static final Creator<InteractiveLog> CREATOR = new Creator<InteractiveLog>() {
        @Override
        public InteractiveLog createFromParcel(Parcel source) {
            return new InteractiveLog(source);
        }

        @Override
        public InteractiveLog[] newArray(int size) {
            return new InteractiveLog[size];
        }
    };
}
