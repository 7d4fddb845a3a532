/*
 * Describes one purchasable cookie pack: store item id, base count, bonus count and a display
 * price. When built from JSON, the price comes from InAppBilling and can be replaced later through
 * updatePrice. All four values go through Parcels, with the price kept as the stored string.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualavik.mylittlepet.billing.InAppBilling;

import util.JsonUtil;

import org.json.JSONObject;

public class CookieInfo extends TaggedData implements Parcelable {
    String itemId;
    String price;
    int count;
    int bonus;

    public CookieInfo(JSONObject node) {
        itemId = JsonUtil.getJsonString(node, "itemId");
        count = JsonUtil.getJsonInt(node, "count", 0);
        bonus = JsonUtil.getJsonInt(node, "bonus", 0);
        // The price is read from the billing singleton at parse time, so it holds whatever that
        // instance returns for itemId at that moment. updatePrice replaces it afterwards.
        price = InAppBilling.getInstance().getItemPrice(itemId);
    }

    public int getBonus() {
        return bonus;
    }

    public int getCount() {
        return count;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPrice() {
        return price;
    }

    public int getTotalCount() {
        // Base count plus bonus, e.g. count 100 with bonus 20 gives 120.
        return count + bonus;
    }

    public void updatePrice(String price) {
        this.price = price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemId);
        dest.writeInt(count);
        dest.writeInt(bonus);
        dest.writeString(price);
    }

    public static final Creator<CookieInfo> CREATOR = new Creator<CookieInfo>() {
        @Override
        public CookieInfo createFromParcel(Parcel in) {
            return new CookieInfo(in);
        }

        @Override
        public CookieInfo[] newArray(int size) {
            return new CookieInfo[size];
        }
    };

    protected CookieInfo(Parcel in) {
        itemId = in.readString();
        count = in.readInt();
        bonus = in.readInt();
        price = in.readString();
    }
}
