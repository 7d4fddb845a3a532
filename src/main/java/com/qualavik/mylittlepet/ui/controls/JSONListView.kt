/*
 * A JSON list whose items stay raw JSON objects, with entries tied to blocked users filtered out.
 * Rows of the four listed types are dropped when their friendUid is blocked in the profile, and
 * every other row passes through unchanged.
 */
package com.qualavik.mylittlepet.ui.controls

import android.content.Context
import android.util.AttributeSet
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.global.MyProfile
import org.json.JSONObject

class JSONListView : JSONListViewBase<JSONObject> {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs : AttributeSet?) : super(context, attrs)

    override fun parseItemData(data : JSONObject) : JSONObject? {
        val type = JSONUtil.getJsonString(data, "type")
        if ("CR" == type || "CL" == type || "CW" == type || "CM" == type) {
            val friendUid = JSONUtil.getJsonString(data, "friendUid") ?: ""
            if (MyProfile.mpBlockUser.isBlockedUser(friendUid)) {
                // Returning null makes the base list skip this entry without adding a row.
                return null
            }
        }
        return data
    }
}
