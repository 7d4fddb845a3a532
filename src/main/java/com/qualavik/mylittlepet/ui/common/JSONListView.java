/*
 * Filters items for the JSON list. An item of type CR, CL, CW or CM is dropped when its friendUid
 * belongs to a blocked user: it returns null, which the base class skips. All other items pass
 * through unchanged.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import com.qualavik.mylittlepet.manager.MyProfile;

import util.JsonUtil;

import org.json.JSONObject;

public class JSONListView extends JSONListViewBase<JSONObject> {

    public JSONListView(Context context) {
        super(context);
    }

    public JSONListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected JSONObject convertItem(JSONObject obj) {
        String type = JsonUtil.getJsonString(obj, "type");
        boolean checkUserBlock = "CR".equals(type) || "CL".equals(type) || "CW".equals(type) || "CM".equals(type);
        if(checkUserBlock) {
            String friendUid = JsonUtil.getJsonString(obj, "friendUid");
            if(MyProfile.getBlockUser().isBlockedUser(friendUid))
                obj = null;
        }
        return obj;
    }
}
