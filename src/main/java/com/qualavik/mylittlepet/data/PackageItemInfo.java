/*
 * Describes a package offer parsed from a slash-separated string, with a price that the caller
 * sets later. It travels through a Parcel or a namespaced Bundle. Parcels begin with a "v1" tag,
 * but the Parcel constructor also accepts data without a tag.
 */
package com.qualavik.mylittlepet.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PackageItemInfo implements Parcelable {
    String itemId;
    String petId;
    String orgPrice;
    String percent;
    int spin;
    int cookie;
	/**
	 * Not part of the source string; stays null until setPrice is called.
	 */
	String price;

    /**
     * Order is itemId/cookie/spin/petId/orgPrice[/percent]. "gold/100/3/p1/4.99/20" gives cookie
     * 100, spin 3 and percent "20". Fewer than five parts throws ArrayIndexOutOfBoundsException,
     * and a non-numeric cookie or spin throws NumberFormatException.
     */
    public PackageItemInfo(String str) {
        String[] strArr = str.split("/");
        itemId = strArr[0];
        cookie = Integer.valueOf(strArr[1]);
        spin = Integer.valueOf(strArr[2]);
        petId = strArr[3];
        orgPrice = strArr[4];
        percent = "";
        if (strArr.length > 5)
            percent = strArr[5];
    }

    public String getItemId() {
        return itemId;
    }

    public int getCookie() {
        return cookie;
    }

    public int getSpin() {
        return spin;
    }

    public String getPetId() {
        return petId;
    }

    public String getOrgPrice() {
        return orgPrice;
    }

    public String getPercent() {
        return percent;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString("v1");
        dest.writeString(itemId);
        dest.writeInt(cookie);
        dest.writeInt(spin);
        dest.writeString(petId);
        dest.writeString(orgPrice);
        dest.writeString(price);
        dest.writeString(percent);
    }

    /**
     * A first string starting with "v" is a version tag, so "v1" gives version 1 and the item id
     * follows. Otherwise that string is the item id, version stays 0 and percent is not read,
     * leaving it null.
     */
    protected PackageItemInfo(Parcel in) {
        int version = 0;
        String str = in.readString();
        if (str.startsWith("v")) {
            version = Integer.valueOf(str.substring(1));
            itemId = in.readString();
        } else {
            itemId = str;
        }

        cookie = in.readInt();
        spin = in.readInt();
        petId = in.readString();
        orgPrice = in.readString();
        price = in.readString();
        if (version >= 1)
            percent = in.readString();
    }

    public static final Creator<PackageItemInfo> CREATOR = new Creator<PackageItemInfo>() {
        @Override
        public PackageItemInfo createFromParcel(Parcel in) {
            return new PackageItemInfo(in);
        }

        @Override
        public PackageItemInfo[] newArray(int size) {
            return new PackageItemInfo[size];
        }
    };

    /**
     * The namespace must match saveInstanceState; missing ints come back as 0 and missing strings
     * as null.
     */
    public PackageItemInfo(Bundle bundle, String nmspc) {
        itemId = bundle.getString(nmspc + "itemId");
        cookie = bundle.getInt(nmspc + "cookie");
        spin = bundle.getInt(nmspc + "spin");
        petId = bundle.getString(nmspc + "petId");
        orgPrice = bundle.getString(nmspc + "orgPrice");
        price = bundle.getString(nmspc + "price");
        percent = bundle.getString(nmspc + "percent");
    }

    public void saveInstanceState(Bundle bundle, String nmspc) {
        bundle.putString(nmspc + "itemId", itemId);
        bundle.putInt(nmspc + "cookie", cookie);
        bundle.putInt(nmspc + "spin", spin);
        bundle.putString(nmspc + "petId", petId);
        bundle.putString(nmspc + "orgPrice", orgPrice);
        bundle.putString(nmspc + "price", price);
        bundle.putString(nmspc + "percent", percent);
    }
}
