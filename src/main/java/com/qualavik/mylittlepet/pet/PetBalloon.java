/*
 * One speech balloon a pet may show: its type, localized text, display duration, delay and show
 * probability, plus optional limits by action, mode and hour of day. It is loaded from JSON or
 * built directly, and it is passed as a Parcelable. Text that starts with one of the listed
 * "[DATA_" prefixes marks a data balloon. Callers filter candidates with canApplyMode and
 * canApplyTimeRanges, and record show and hide times so getShowDuration can report how long the
 * balloon stayed visible.
 */
package com.qualavik.mylittlepet.pet;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.MString;
import com.qualavik.mylittlepet.data.TaggedData;

import org.json.JSONObject;

import util.JsonUtil;
import util.StringHelper;

public class PetBalloon extends TaggedData implements Parcelable {
	public static final int TAG_GUIDE = 1;

	public enum BalloonType {None, General, Noti}

	BalloonType balloonType;
	MString text; // balloon 표시할 문자열
	long duration; // balloon Text 표시 duration
	long delay;
	float percent; // balloon 표시할 확률
	long showStartTime;    // 보여지기 시작한 시간, 보이는 시간 추정용, getShowDuration 함수에서 사용한다.
	long hideTime;            // 가려진 시간 설정

	boolean dataBalloon;	// [DATA_ 로 시작하는 DATA Balloon 이면 true
	String actionIds;			// 이 풍선이 말풍선으로 사용될 resAction id
	String modes; // 동작모드에 따른 제한처리
	String timeRanges; // 시간제한처리 -- 1-10,20-24 등이 설정되어있다면 1~10시와 20~24시에는 이 풍선을 보여준다.

	public PetBalloon(JSONObject jsonObj) {
		try {
			// An index outside the enum, such as 5, throws and falls back to General. A missing
			// key gives index 0, which is None.
			balloonType = BalloonType.values()[JsonUtil.getJsonInt(jsonObj, "balloonType", 0)];
		} catch(Throwable e) {
			balloonType = BalloonType.General;
		}
		text = new MString(jsonObj, "balloon");
		dataBalloon = isDataPrefixed(text.toString());
		duration = JsonUtil.getJsonLong(jsonObj, "balloonDuration", 0);
		delay = JsonUtil.getJsonLong(jsonObj, "balloonDelay", 0);
		percent = JsonUtil.getJsonFloat(jsonObj, "balloonPercent", 0);
		actionIds = JsonUtil.getJsonString(jsonObj, "targetActions");
		modes = JsonUtil.getJsonString(jsonObj, "balloonModes");
		timeRanges = JsonUtil.getJsonString(jsonObj, "balloonTimes");
	}

    /**
     * Only these six prefixes count; a bare "[DATA_" or lower-case text does not.
     */
    boolean isDataPrefixed(String balloonText) {
        if(balloonText == null) return false;
        if(balloonText.startsWith("[DATA_NEWS")) return true;
        if(balloonText.startsWith("[DATA_WEATHER")) return true;
        if(balloonText.startsWith("[DATA_PET")) return true;
        if(balloonText.startsWith("[DATA_HELP")) return true;
        if(balloonText.startsWith("[DATA_FORTUNE")) return true;
        if(balloonText.startsWith("[DATA_SAYING")) return true;
        return false;
    }

	public PetBalloon(BalloonType balloonType, String text, long duration, long delay) {
		this.balloonType = balloonType;
		this.text = new MString(text);
		this.duration = duration;
		this.delay = delay;
		dataBalloon = isDataPrefixed(text);
	}

	public PetBalloon(BalloonType balloonType, String text, long duration, long delay, int tag, Object data) {
		this.balloonType = balloonType;
		this.text = new MString(text);
		this.duration = duration;
		this.delay = delay;
		this.tag = tag;
		this.data = data;
		dataBalloon = isDataPrefixed(text);
	}

	void readFromParcel(Parcel src) {
		try {
			// The read order must match writeToParcel exactly: type ordinal, text, duration,
			// percent, actionIds, modes, timeRanges, then delay. dataBalloon is recomputed from
			// the text rather than stored.
			balloonType = BalloonType.values()[src.readInt()];
		} catch(Throwable e) {
			balloonType = BalloonType.General;
		}
		text = src.readParcelable(MString.class.getClassLoader());
		duration = src.readLong();
		percent = src.readFloat();
		actionIds = src.readString();
		modes = src.readString();
		timeRanges = src.readString();
		delay = src.readLong();
		dataBalloon = isDataPrefixed(text.toString());
	}

	public boolean canApplyMode(String mode) {
		// With no modes, the balloon never matches a specific mode, while isDefaultApplyModes
		// treats the same case as applying to all modes. Matching is handed to
		// StringHelper.containsString from index 0.
		if (StringHelper.isEmpty(modes)) return false;
		return StringHelper.containsString(modes, mode, 0);
	}

	public boolean canApplyTimeRanges(int hours) {
		// With no time limit, every hour is allowed. Each comma-separated entry is either
		// "from-to" or a single hour, and a single hour such as "7" matches only hour 7. A
		// non-numeric entry makes Integer.valueOf throw NumberFormatException.
		if (StringHelper.isEmpty(timeRanges)) return true;

		String[] ranges = timeRanges.split(",");
		for (int i = 0; i < ranges.length; i++) {
			String[] values = ranges[i].split("-");
			int fromTime = Integer.valueOf(values[0]);
			int toTime = values.length > 1 ? Integer.valueOf(values[1]) : fromTime;
			if(fromTime > toTime) {
				// 10-5 이렇게 설정된 경우에는 10~29시로 변환해서 확인해야한다.
				toTime = toTime + 24;
				if (hours + 24 >= fromTime && hours + 24 <= toTime) return true;
			}
			if (hours >= fromTime && hours <= toTime) return true;
		}

		return false;
	}

	public String getActionIds() {
		return actionIds;
	}

	public String getBalloonText() {
		return text.toString();
	}

	public BalloonType getBalloonType() {
		return balloonType;
	}

	public long getDelay() {
		return delay;
	}

	public long getDuration() {
		return duration;
	}

	public float getPercent() {
		return percent;
	}

	public long getShowDuration() {
		// Meaningful only after both setShowTime and setHideTime have been called for the same
		// showing; if neither was set, it returns zero.
		return hideTime - showStartTime;
	}

	public boolean hasModesConstraints() {
		return !StringHelper.isEmpty(modes);
	}

	public boolean hasTimeRangesConstraints() {
		return !StringHelper.isEmpty(timeRanges);
	}

	public boolean isDataBalloon() {
		return dataBalloon;
	}

	public boolean isDefaultApplyModes() {
		return StringHelper.isEmpty(modes) || modes.equals("all");
	}

	public boolean isDefaultApplyTimeRanges() {
		return StringHelper.isEmpty(timeRanges);
	}

	public void setHideTime(long time) {
		hideTime = time;
	}

	public void setShowTime(long time) {
		showStartTime = time;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("BalloonType : ").append(balloonType.toString());
		sb.append(", Text : ").append(text);
		sb.append(", Duration : ").append(duration);
		sb.append(", Delay : ").append(delay);
		sb.append(", Actions : ").append(actionIds);
		sb.append(", Modes : ").append(modes);
		sb.append(", TimeRanges : ").append(timeRanges);
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(balloonType.ordinal());
		dest.writeParcelable(text, flags);
		dest.writeLong(duration);
		dest.writeFloat(percent);
		dest.writeString(actionIds);
		dest.writeString(modes);
		dest.writeString(timeRanges);
		dest.writeLong(delay);
	}


	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public PetBalloon createFromParcel(Parcel parcel) {
			return new PetBalloon(parcel);
		}

		@Override
		public PetBalloon[] newArray(int i) {
			return new PetBalloon[i];
		}
	};

	public PetBalloon(Parcel src) {
		readFromParcel(src);
	}
}
