/*
 * Holds an item's per-level costs and effects, parsed from '/'-separated JSON strings where index
 * i serves level i+1. Lookups for out-of-range levels return defaults or clamp rather than throw.
 * Both arrays travel through Parcels as string arrays, and a null array comes back null.
 */
package com.qualavik.mylittlepet.data;

import android.os.Parcel;
import android.os.Parcelable;

import util.JsonUtil;
import util.StringHelper;

import org.json.JSONObject;

public class GameItemInfo implements Parcelable {
    String itemId;
    String[] costs;
    String[] effects;

    public GameItemInfo(JSONObject node) {
        itemId = JsonUtil.getJsonString(node, "id");
        String cost = JsonUtil.getJsonString(node, "cost");
        // An empty or absent cost string leaves costs null, which getMaxLevel reports as 0 levels.
        if ( !StringHelper.isEmpty(cost) )
            costs = cost.split("/");
        else
            costs = null;

        String effect = JsonUtil.getJsonString(node, "effect");
        if ( !StringHelper.isEmpty(effect) )
            effects = effect.split("/");
        else
            effects = null;
    }

    /**
     * Level 1 maps to index 0, and a level of 0 or below is treated as level 1. A level past the
     * list costs 0. For example, with costs "10/20/30", level 2 gives 20 and level 5 gives 0.
     */
    public int getCost(int level) {
        int index = level - 1;
        if ( index < 0 )
            index = 0;

        if ( costs != null && index < costs.length )
            return Integer.valueOf(costs[index]);
        return 0;
    }

    /**
     * Unlike getCost, a level below 1 gives 0, and a level past the list keeps the last effect.
     * For example, with effects "0.1/0.2", level 1 gives 0.1 and level 4 gives 0.2.
     */
    public float getEffect(int level) {
        int index = level - 1;
        if ( index < 0 )
            return 0.0f;

        if ( effects == null || effects.length == 0 )
            return 0.0f;

        if ( index >= effects.length )
            index = effects.length -1;

        return Float.valueOf(effects[index]);
    }

    public String getItemId() {
        return itemId;
    }

    /**
     * The level count comes from costs alone; the number of effects plays no part.
     */
    public int getMaxLevel() {
        if ( costs == null )
            return 0;
        return costs.length;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1);
        dest.writeString(itemId);
        dest.writeStringArray(costs);
        dest.writeStringArray(effects);
    }

    public static final Creator<GameItemInfo> CREATOR = new Creator<GameItemInfo>() {
        @Override
        public GameItemInfo createFromParcel(Parcel in) {
            return new GameItemInfo(in);
        }

        @Override
        public GameItemInfo[] newArray(int size) {
            return new GameItemInfo[size];
        }
    };

    protected GameItemInfo(Parcel in) {
        in.readInt();    // version
        itemId = in.readString();
        costs = in.createStringArray();
        effects = in.createStringArray();
    }
}
