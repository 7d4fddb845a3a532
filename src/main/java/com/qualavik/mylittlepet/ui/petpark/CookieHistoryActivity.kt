/*
 * Shows the user's cookie history. On content setup it requests GetCookieHistory from the server
 * behind a loading popup. It turns the response's history array into a list of JSON rows and binds
 * them to the list view through an inline adapter. Each row shows text, a relative date and a
 * signed, colored cookie count.
 */
package com.qualavik.mylittlepet.ui.petpark

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.util.TimeUtil
import org.json.JSONObject

class CookieHistoryActivity : BaseAppActivity() {
    @SetViewId(R.id.list_view)
    lateinit var listView : ListView

    override fun getContentLayoutId(): Int = R.layout.activity_cookie_history

    override fun getScreenName(): String = "cookie_history"

    /**
     * View ids must be connected before the request, since the response handler writes listView.
     */
    override fun initContentView() {
        connectViewIds()

        sendCookieHistoryRequest()
    }

    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        finish()
    }

    // 쿠키쇼핑 히스토리 요청
    private fun sendCookieHistoryRequest() {
        showLoadingPopupView()

        val cmd = JSONCommand(AppInstance.getAPIUrl("GetCookieHistory"))
        cmd.listener { command ->
            if (isActivityDestroyed) return@listener

            hideLoadingPopupView()
            handleCookieHistoryCommand(command as JSONCommand)
        }

        cmd.execute()
    }

    private fun handleCookieHistoryCommand(command: JSONCommand) {
        if (command.isFailed) {
            showMessage(command.errorMsg)
            return
        }

        try {
            // A missing history array ends silently with no adapter set; a malformed entry throws
            // and shows the format error instead.
            val jsonArray = JSONUtil.getJsonArray(command.getBody(), "history") ?: return

            val list = ArrayList<JSONObject>()
            for (i in 0 until jsonArray.length()) {
                list.add(jsonArray.getJSONObject(i))
            }

            // Layout id 0 is passed because getView inflates row_cookie_history itself and reuses
            // convertView when one is given.
            listView.adapter = object : ArrayAdapter<JSONObject>(this@CookieHistoryActivity, 0, list.toTypedArray()) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    var v = convertView
                    if (v == null) {
                        v = safeInflate(R.layout.row_cookie_history, parent)
                    }

                    initItemControl(v, getItem(position)!!)
                    return v
                }
            }
        } catch (e: Throwable) {
            showMessage(getString(R.string.json_err_invalid_format))
        }
    }

    fun initItemControl(convertView: View, item: JSONObject) {
        val CookieCount = JSONUtil.getJsonInt(item, "cookie", 0)

        var t = convertView.findViewById<View>(R.id.tv_row_title) as TextView
        t.text = JSONUtil.getJsonString(item, "text")

        val d = JSONUtil.getJsonString(item, "regDate", "0")
        // regDate is in seconds and is scaled to milliseconds; a missing value defaults to "0",
        // while a non-numeric value throws here, outside the earlier try.
        val time = java.lang.Long.parseLong(d!!) * 1000

        val dateString = TimeUtil.getRecentTimeString(time)
        t = convertView.findViewById<View>(R.id.tv_row_regdate) as TextView
        t.text = dateString

        t = convertView.findViewById<View>(R.id.tv_cookie_count) as TextView

        // The sign is written after the number: -5 gives "5-", 3 gives "3+", and 0 gives "0+".
        if (CookieCount < 0) {
            t.text = (-1 * CookieCount).toString() + "-"
        } else {
            t.text = CookieCount.toString() + "+"
        }

        t.setTextColor(if (CookieCount < 0) -0x3400 else -0xbc5303)
    }
}
