/*
 * Pairs a pet id with a pet name and carries both through Parcels behind a version number.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendPet extends TaggedData implements Parcelable {
    String petId;
    String petName;

    public FriendPet(String petId, String petName) {
        this.petId = petId;
        this.petName = petName;
    }

    /**
     * Reads and discards the version, then the id and name in the order writeToParcel writes them.
     * The Parcel constructor delegates here.
     */
    protected void readFromParcel(Parcel in) {
        in.readInt();    // version
        petId = in.readString();
        petName = in.readString();
    }

    public String getPetId() {
        return petId;
    }

    public String getPetName() {
        return petName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1);
        dest.writeString(petId);
        dest.writeString(petName);
    }

    public static final Creator<FriendPet> CREATOR = new Creator<FriendPet>() {
        @Override
        public FriendPet createFromParcel(Parcel in) {
            return new FriendPet(in);
        }

        @Override
        public FriendPet[] newArray(int size) {
            return new FriendPet[size];
        }
    };

    public FriendPet(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
