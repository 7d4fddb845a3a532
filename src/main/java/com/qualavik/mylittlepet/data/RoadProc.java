/*
 * Parses and holds a road progress record given as a slash-separated string, and isStarted and
 * isCompleted read its state from the stage number. A null string yields an inactive record with
 * default fields. Equality compares only stage, goal and state, and the Parcel form carries stage,
 * goal, state, goalTargets and version.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

// -- Road 진행 상태
public class RoadProc implements Parcelable {
	int stage;			//!< 스테이지 번호 (0: 시작 안함, >0 진행중 , -1 완료됨)
	String type;		//!< 스테이지 형식 코드
	String goal;		//!< 목표 코드
	String state;		//!< 부가 정보
	String goalTargets;	//!< 목표 대상 (null일 수 있음)
	int version;		//!< 버전 (없으면 -1)
	boolean activated;	//!< activated infoString이 null 이 아닌 경우 (바른 정보인 경우) 만 true
	
	/**
	 * Expects at least four parts: stage/type/goal/state, then optional goalTargets and version.
	 * Worked: "3/A/B/C" gives stage 3, goalTargets null and version -1, while "3/A/B/C/T/2" also
	 * sets goalTargets "T" and version 2. Fewer than four parts throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric stage throws NumberFormatException.
	 */
	public RoadProc (String infoString) {
		activated = (infoString != null);
		if (!activated) return;
		
		String[] items = infoString.split("/");
		stage = Integer.parseInt(items[0]);
		type = items[1];
		goal = items[2];
		state = items[3];
		goalTargets = (items.length > 4 ? items[4] : null);
		version = (items.length > 5 ? Integer.parseInt(items[5]) : -1);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RoadProc)) return false;
		RoadProc target = (RoadProc)obj;
		// type, goalTargets, version and activated are ignored here, so records that differ only
		// in those count as equal.
		return (target.stage == stage && same(target.goal, goal) && same(target.state, state));
	}
	
	private static boolean same(String a, String b) {
		return (a == null ? b == null : a.equals(b));
	}
	
	public boolean isCompleted() { return stage == -1; }
	public boolean isStarted() { return stage > 0; }
	
	public boolean isActivated() { return activated; }
	public int getStage() { return stage; }
	public String getType() { return type; }
	public String getGoal() { return goal; }
	public String getState() { return state; }
	public String getGoalTargets() { return goalTargets; }
	public int getVersion() { return version; }

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(stage);
		dest.writeString(goal);
		dest.writeString(state);
		dest.writeString(goalTargets);
		dest.writeInt(version);
	}
	
	public static final Parcelable.Creator<RoadProc> CREATOR = new Parcelable.Creator<RoadProc>() {
        @Override
        public RoadProc createFromParcel(Parcel in) {
            return new RoadProc(in);
        }

        @Override
        public RoadProc[] newArray(int size) {
            return new RoadProc[size];
        }
    };

    /**
     * Reads fields in the same order that writeToParcel writes them.
     */
    protected RoadProc(Parcel in) {
    	stage = in.readInt();
    	goal = in.readString();
    	state = in.readString();
    	goalTargets = in.readString();
    	version = in.readInt();
    }
}
