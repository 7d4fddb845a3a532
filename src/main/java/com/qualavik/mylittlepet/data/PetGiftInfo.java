/*
 * Holds the friend a pet gift goes to, fixed at construction, plus a gift message and an order id.
 * The message and order id are set afterwards and start as null. Parceling writes and reads the
 * four strings in one order: uid, name, message, order id.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PetGiftInfo implements Parcelable {
    String friendName;
    String friendUid;
    String giftMessage;
    String orderId;

    public PetGiftInfo(String uid, String name) {
        friendUid = uid;
        friendName = name;
    }

    public String getFriendUid() {
        return friendUid;
    }

    public String getFriendName() {
        return friendName;
    }

    public String getGiftMessage() {
        return giftMessage;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setGiftMessage(String message) {
        giftMessage = message;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(friendUid);
        dest.writeString(friendName);
        dest.writeString(giftMessage);
        dest.writeString(orderId);
    }

    /**
     * Must mirror writeToParcel exactly; swapping two reads would put the uid into the name field
     * and the name into the uid field.
     */
    protected PetGiftInfo(Parcel in) {
        friendUid = in.readString();
        friendName = in.readString();
        giftMessage = in.readString();
        orderId = in.readString();
    }

    public static final Creator<PetGiftInfo> CREATOR = new Creator<PetGiftInfo>() {
        @Override
        public PetGiftInfo createFromParcel(Parcel in) {
            return new PetGiftInfo(in);
        }

        @Override
        public PetGiftInfo[] newArray(int size) {
            return new PetGiftInfo[size];
        }
    };
}
