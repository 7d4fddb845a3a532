/*
 * Shows a start screen with a start button, a close button and a hide-for-today button that stays
 * hidden once pressed earlier the same local day. The start button runs GetRoadDataCommand behind
 * a loading popup. On success the screen dispatches event 93, reports an analytics event and
 * closes. On failure it shows the command's error message and stays open.
 */
package com.qualavik.mylittlepet.ui.masterroad

import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.commands.GetRoadDataCommand

class RoadStartActivity : BaseAppActivity() {

    @SetViewId(R.id.btn_hide_road_today)
    lateinit var btnHideRoadToday : TextView

    override fun getContentLayoutId(): Int {
        return R.layout.activity_road_start
    }

    override fun getScreenName(): String {
        return "RoadStart"
    }

    override fun initContentView() {
        connectViewIds()

        // The saved value is a millisecond timestamp written by onHideRoadTodayClick, and 0 is the
        // default when none has been saved.
        val hideRoadDate = PrefUtil.getLongValue("hideRoadDate", 0)
        if ( hideRoadDate != 0L && DateUtils.isToday(hideRoadDate)) {
            btnHideRoadToday.visibility = View.GONE
        } else {
            btnHideRoadToday.visibility = View.VISIBLE
        }
    }

    @OnClick(R.id.btn_hide_road_today)
    fun onHideRoadTodayClick() {
        // The current time is saved rather than a date, so initContentView can test it with
        // DateUtils.isToday and the button shows again on the next local day.
        PrefUtil.setLongValue("hideRoadDate", System.currentTimeMillis())
        finish()
    }

    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        finish()
    }

    @OnClick(R.id.btn_start)
    fun onStartClick() {
        requestStartRoad()
    }

    private fun requestStartRoad() {
        showLoadingPopupView()
        // The listener runs when the command completes, which may be after the activity is
        // destroyed. The destroyed check then returns before hiding the popup, showing a message
        // or finishing.
        GetRoadDataCommand(true).listener { command ->
            if ( isActivityDestroyed) return@listener
            hideLoadingPopupView()

            if (command.isFailed) {
                showMessage(command.errorMsg)
            } else {
                // The event and the report both happen before finish().
                EventDispatcher.dispatchEvent(93, null)
                AnalyticsManager.reportEvent("road_master", Bundle().apply {
                    putString("name", "stage0")
                })

                finish()
            }
        }.execute()
    }
}
