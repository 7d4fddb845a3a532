/*
 * Holds a problem id with a growing text log that callers extend through the append overloads and
 * reset with clear. It can travel between Android components as a Parcelable, writing the key and
 * then the log text and reading them back in that same order.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Problem implements Parcelable {
	String key;	// 문제 id
	StringBuffer log;
	
	/**
	 * A null log starts an empty buffer, so getLog returns "" instead of failing.
	 */
	public Problem(String key, String log) {
		this.key = key;
		if (log != null) {
			this.log = new StringBuffer(log);
		}
		else {
			this.log = new StringBuffer();
		}
	}
	public void append(String log) {
		this.log.append(log);
	}
	public void append(char c) {
		this.log.append(c);
	}
	public void append(int value) {
		this.log.append(value);
	}
	public void append(float value) {
		this.log.append(value);
	}
	public void clear() {		
		this.log = new StringBuffer();
	}
	/**
	 * Replaces the buffer with a fresh one seeded from the given text, e.g. clear("x") then
	 * append(1) makes getLog return "x1".
	 */
	public void clear(String log) {		
		this.log = new StringBuffer(log);
	}
	
	public String getKey() {
		return key;
	}
	public String getLog() {
		return log.toString();
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeString(log.toString());
	}
	
	public static final Parcelable.Creator<Problem> CREATOR = new Parcelable.Creator<Problem>() {
        @Override
        public Problem createFromParcel(Parcel in) {
            return new Problem(in);
        }

        @Override
        public Problem[] newArray(int size) {
            return new Problem[size];
        }
    };

    protected Problem(Parcel in) {
    	key = in.readString();
        log = new StringBuffer(in.readString());
    }
}
