/*
 * Describes one step of a scenario: which action ids or category to play, where and how large to
 * show it, how long it lasts, optional balloons, a sound, and follow-up state or UI commands. It
 * is built from a JSON object or a Parcel. The JSON path throws JSONException when both ids and
 * category are missing, or when an ObjBase or ScreenBase spawn mode has no position. The parcel
 * format starts with a version marker, which lets readFromParcel also accept a layout that begins
 * directly with the id string. getDuration chooses between the fixed duration and a random value
 * inside durationRange.
 */
package com.qualavik.mylittlepet.pet;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.manager.PetUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.JsonUtil;
import util.Logger;
import util.StringHelper;

public class ScenarioAction implements Parcelable {
    /**
     * Split from a comma list; this is an empty array when no id is given.
     */
    String []actionIds;
    String category;
    /**
     * Left null, not empty, when there are no balloons.
     */
    PetBalloon []balloons;
    ObjAction.SpawnType positionMode;
    /**
     * Required for the ObjBase and ScreenBase spawn modes; for other modes it may be null.
     */
    Point position;
    long duration;
    String targetType;
    float scaleX;
    float scaleY;
    String sound;
    long soundDelay;
    String stateAction;
    String uiCmd;
    String direction;

    String durationRange;    // "min-max"; the duration is picked randomly within it

    public ScenarioAction(Parcel p) {
        readFromParcel(p);
    }

    public ScenarioAction(JSONObject data) throws JSONException {
        // "actionNo" is accepted as a fallback key when "actionId" is absent.
        String s = JsonUtil.getJsonString(data, "actionId");
        if (s == null)
            s = JsonUtil.getJsonString(data, "actionNo");
        actionIds = (StringHelper.isEmpty(s) ? new String[0] : s.split(","));

        category = JsonUtil.getJsonString(data, "category");

        // An entry must name at least one action id or a category.
        if (actionIds.length == 0 && StringHelper.isEmpty(category))
            throw new JSONException("Invalid JSON Format!!");

        try {
            // posMode is 1-based in JSON, so the default Random.ordinal()+1 maps back to Random.
            // An out-of-range value such as 0 indexes -1, throws, and also falls back to Random.
            positionMode = ObjAction.SpawnType.values()[JsonUtil.getJsonInt(data, "posMode", ObjAction.SpawnType.Random.ordinal() + 1) - 1];
        } catch (Throwable e) {
            positionMode = ObjAction.SpawnType.Random;
        }

        position = JsonUtil.getJsonPoint(data, "pos", null);

        if ((positionMode == ObjAction.SpawnType.ObjBase || positionMode == ObjAction.SpawnType.ScreenBase) && position == null)
            throw new JSONException("Invalid JSON Format!!");

        targetType = JsonUtil.getJsonString(data, "targetType");

        duration = JsonUtil.getJsonLong(data, "duration", 0);

        JSONArray arr = JsonUtil.getJsonArray(data, "balloons");
        int bCnt = (arr == null) ? 0 : arr.length();
        if (bCnt > 0) {
            this.balloons = new PetBalloon[bCnt];

            for (int i=0; i<arr.length(); i++) {
                JSONObject item = JsonUtil.getJsonObject(arr, i);
                balloons[i] = new PetBalloon(item);
            }
        }

        // Both scales default to 1.0 when absent.
        scaleX = JsonUtil.getJsonFloat(data, "scaleX", 1.0f);
        scaleY = JsonUtil.getJsonFloat(data, "scaleY", 1.0f);
        validateScale();

        sound = JsonUtil.getJsonString(data, "sound", null);
        soundDelay = JsonUtil.getJsonLong(data, "soundDelay", 0);

        stateAction = JsonUtil.getJsonString(data, "stateAction");
        if (stateAction == null || stateAction.length() == 0)
            stateAction = null;

        durationRange = JsonUtil.getJsonString(data, "durationRange", null);
        if (durationRange == null || durationRange.length() == 0)
            durationRange = null;

        // uiCmd keeps an empty string as given, while stateAction, durationRange and direction
        // turn an empty string into null.
        uiCmd = JsonUtil.getJsonString(data, "uiCmd", null);

        direction = JsonUtil.getJsonString(data, "direction", null);
        if ( direction == null || direction.length() == 0 )
            direction = null;
    }

    void validateScale() {
        float MAX_SCALE = 10.0f;
        if ( scaleX < 0 || scaleX > MAX_SCALE  || scaleY < 0 || scaleY > MAX_SCALE ) {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "Scale Error!!");
            int zero = (10 / 0);
            Logger.writeLog(Logger.TAG_LIFECYCLE, "" + zero);
        }
    }

    void readFromParcel(Parcel in) {
        // The first string is a version marker when it starts with 'v', and the writer always
        // emits "v2". Otherwise the string is already the action id list of the unversioned
        // layout, which carries no stateAction or durationRange.
        String version = in.readString();
        String s = null;
        if (version != null && version.startsWith("v"))
            s = in.readString();
        else {
            s = version;
            version = null;
        }
        actionIds = (StringHelper.isEmpty(s) ? new String[0] : s.split(","));

        category = in.readString();

        try {
            // In the parcel the ordinal is 0-based, unlike the 1-based JSON posMode; an unknown
            // ordinal falls back to Random.
            positionMode = ObjAction.SpawnType.values()[in.readInt()];
        } catch (Throwable e) {
            positionMode = ObjAction.SpawnType.Random;
        }

        // One flag byte tells whether x and y follow.
        int flag = in.readByte();
        if ( flag == 0 )
            position = null;
        else {
            position = new Point();
            position.x = in.readInt();
            position.y = in.readInt();
        }

        targetType = in.readString();
        duration = in.readLong();

        int bCnt = in.readInt();
        if (bCnt > 0) {
            balloons = new PetBalloon[bCnt];
            in.readTypedArray(balloons, PetBalloon.CREATOR);
        }

        scaleX = in.readFloat();
        scaleY = in.readFloat();
        validateScale();

        sound = in.readString();
        soundDelay = in.readLong();

        // Any versioned layout carries stateAction, but only version 2 and later carry
        // durationRange; for "v2", substring(1) gives 2. The unversioned layout leaves both null.
        if ( version != null )
        {
            stateAction = in.readString();
            int ver = Integer.valueOf(version.substring(1));
            if ( ver >= 2 )
            {
                durationRange = in.readString();
            }
        }
        uiCmd = in.readString();
        direction = in.readString();
    }

    public String[] getActionIds() {
        return actionIds;
    }

    public PetBalloon[] getBalloons() {
        return balloons;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Each id must be numeric, because it is parsed with Integer.valueOf to look up its ObjAction
     * in res and append that action's name.
     */
    public String getDetails(ObjResource res) {
        StringBuilder sb = new StringBuilder();
        sb.append("actionIds-");
        if ( actionIds != null && actionIds.length > 0 ) {
            for (int i=0; i<actionIds.length; i++) {
                ObjAction act = res.getObjActionById(Integer.valueOf(actionIds[i]));
                if ( i > 0 )
                    sb.append(',');
                sb.append(actionIds[i]);
                sb.append('(');
                sb.append(act.getName());
                sb.append(')');
            }
        }
        sb.append(", category-");
        sb.append(category);
        sb.append(", posMode-");
        sb.append(positionMode.ordinal() + "(" + positionMode.toString() + ")");
        sb.append(", scale-");
        sb.append(scaleX + "x" + scaleY);
        sb.append(", duration-");
        sb.append(duration);
        sb.append(", range-");
        sb.append(durationRange);
        sb.append(", sound-");
        sb.append(sound);
        sb.append(", balloons-[");
        if ( this.balloons != null ) {
            for (int i = 0; i < this.balloons.length; i++) {
                sb.append("\n--[").append(i).append("] ");
                sb.append(this.balloons[i].toString());
            }
        }
        sb.append(']');
        sb.append(", stateAction-");
        sb.append(stateAction);
        sb.append(", uiCmd-");
        sb.append(uiCmd);
        sb.append(", direction-");
        sb.append(direction);
        return sb.toString();
    }

    public String getDirection() {return direction;}

    /**
     * A durationRange overrides the fixed duration. For "1000-3000", the result is 1000 plus
     * getRandomInt(2000), and a fresh value is drawn on every call.
     */
    public long getDuration() {
        if ( durationRange != null ) {
            String []ranges = durationRange.split("-");
            long range1 = Long.valueOf(ranges[0]);
            long result = range1;
            if ( ranges.length == 1 )
                result += PetUtils.getRandomInt(0);
            else {
                result += PetUtils.getRandomInt((int) (Long.valueOf(ranges[1]) - result));
            }
            return result;
        }

        return duration;
    }

    public Point getPosition() {
        return position;
    }

    public ObjAction.SpawnType getPositionMode() {
        return positionMode;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public String getSound() {
        return sound;
    }

    public long getSoundDelay() {
        return soundDelay;
    }

    public String getStateAction() {
        return stateAction;
    }

    public String getTargetItemType() {
        return targetType;
    }

    public String getUiCmd() {
        return uiCmd;
    }

    /**
     * Comma-joins the action ids. writeToParcel sends this text, so readFromParcel depends on the
     * format to split it back.
     */
    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        for (int i=0; i<actionIds.length; i++) {
            if (i != 0)
                buff.append(',');
            buff.append(actionIds[i]);
        }
        return buff.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Always writes the newest layout, so readFromParcel takes the versioned path and reads
        // both stateAction and durationRange.
        dest.writeString("v2");      // version marker
        dest.writeString(toString());
        dest.writeString(category);
        dest.writeInt(positionMode.ordinal());
        if ( position == null )
            dest.writeByte((byte)0);
        else
        {
            dest.writeByte((byte)1);
            dest.writeInt(position.x);
            dest.writeInt(position.y);
        }
        dest.writeString(targetType);
        dest.writeLong(duration);
        int bCnt = (balloons == null) ? 0 : balloons.length;
        dest.writeInt(bCnt);
        if (bCnt > 0)
            dest.writeTypedArray(balloons, 0);
        dest.writeFloat(scaleX);
        dest.writeFloat(scaleY);
        dest.writeString(sound);
        dest.writeLong(soundDelay);
        dest.writeString(stateAction);
        dest.writeString(durationRange);
        dest.writeString(uiCmd);
        dest.writeString(direction);
    }

    public final static Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ScenarioAction createFromParcel(Parcel source) {
            return new ScenarioAction(source);
        }

        @Override
        public ScenarioAction[] newArray(int size) {
            return new ScenarioAction[size];
        }
    };
}
