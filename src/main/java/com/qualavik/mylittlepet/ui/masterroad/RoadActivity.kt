/*
 * Shows the master road missions as pages in a ViewPager: one RoadFragment per mission, plus a
 * RoadCompletedFragment when the road is finished. User data is requested on setup and on every
 * resume. Each time it arrives, through handleOnUserDataReady or EVENT_USERDATA_READY, updateData
 * reloads the stage and state from the profile's roadProc and rebuilds the pages. The first
 * arrival also creates the adapter and may fetch newer mission data. Child pages reach this
 * activity through EventDispatcher events, which are registered only while it is resumed, to start
 * a video ad, show the tutorial layer or claim a stage reward.
 */
package com.qualavik.mylittlepet.ui.masterroad

import android.os.Bundle
import android.text.format.DateUtils
import android.util.Pair
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.data.formatter.IGaFormatter
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.singleClick
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.commands.GetRoadDataCommand
import com.qualavik.mylittlepet.data.MissionData
import com.qualavik.mylittlepet.data.RoadProc
import com.qualavik.mylittlepet.global.HeartManager
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.videoad.AdColonyVideoAdAdapter
import com.qualavik.mylittlepet.videoad.VideoAdAdapter
import com.qualavik.mylittlepet.videoad.VideoAdAdapterListener

class RoadActivity: BaseAppActivity(), VideoAdAdapterListener, OnEventDispatchedListener {

    /**
     * An empty array makes updateData reload missions from RawData.current.
     */
    private var missions = arrayOf<MissionData>()

    /**
     * This keeps initControls and the version check to the first user-data callback only.
     */
    private var needInit: Boolean = true

    @SetViewId(R.id.view_pager)
    lateinit var viewPager: ViewPager

    @SetViewId(R.id.btn_hide_road_today)
    lateinit var btnHideRoadToday: TextView

    /**
     * This is the page count the adapter reports: normally missions.size, or one more when the
     * road is complete, to make room for the completion page.
     */
    private var count: Int = 0

    /**
     * The stage is 1-based, so its pager page index is currentStage - 1.
     */
    private var currentStage: Int = 0
    private var roadProc: RoadProc? = null
    private var currentState: String? = null

    override fun getContentLayoutId(): Int {
        return R.layout.activity_road
    }

    override fun getScreenName(): String {
        return "master_road"
    }

    override fun initContentView() {
        connectViewIds()
        requestAllUserData(false, 0)
        initVideoAdapters()
        HeartManager.syncCount(true)
    }

    private fun requestMissionData() {
        showLoadingPopupView()

        GetRoadDataCommand(false).tag(CID_GET_MISSION_DATA)
            .listener { cmd ->
                if (isActivityDestroyed) return@listener
                hideLoadingPopupView()
                parseMissionData(cmd as JSONCommand)
            }.execute()
    }

    private fun parseMissionData(command: JSONCommand) {
        // The first callback retries the request and the second closes the activity.
        if (command.isFailed) {
            showConfirmMessage("", command.errorMsg, {
                 requestMissionData()
            }, {
                finish()
            }, 3)

            return
        }
        // Clearing missions makes updateData take the mission list and count from RawData again.
        missions = arrayOf()
        updateData()
    }

    override fun handleOnUserDataReady(succeeded: Boolean) {
        super.handleOnUserDataReady(succeeded)

        updateData()

        if (needInit) {
            needInit = false
            initControls()

            val roadProc = MyProfile.mpProfile.roadProc
            // Mission data is fetched only when the profile's road version is newer than the one
            // RawData holds.
            if (roadProc.version > RawData.current.roadVersion) {
                requestMissionData()
            }
        }
    }

    override fun onContentViewPause() {
        super.onContentViewPause()
        // Unregistering here pairs with the registering in onContentViewResume, so events are
        // handled only while the screen is in front.
        EventDispatcher.unregisterObserver(EVENT_START_VIDEO_AD, this)
        EventDispatcher.unregisterObserver(EVENT_HANDLE_TUTORIAL, this)
        EventDispatcher.unregisterObserver(EVENT_HANDLE_REWARD_REQUEST, this)
        EventDispatcher.unregisterObserver(EVENT_USERDATA_READY, this)
    }

    override fun onContentViewResume() {
        super.onContentViewResume()

        requestAllUserData(false, 0)

        EventDispatcher.registerObserver(EVENT_START_VIDEO_AD, this)
        EventDispatcher.registerObserver(EVENT_HANDLE_TUTORIAL, this)
        EventDispatcher.registerObserver(EVENT_HANDLE_REWARD_REQUEST, this)
        EventDispatcher.registerObserver(EVENT_USERDATA_READY, this)
    }

    private fun updateData() {
        // RawData 에서 미션 데이터 획득
        if (missions.isEmpty()) {
            missions = RawData.current.missions
            count = missions.size
        }

        // 유저 데이터에서 현재 스테이지 정보 획득
        val profile = MyProfile.mpProfile
        roadProc = profile.roadProc
        currentStage = roadProc!!.stage
        // For example, with 10 missions a stage of -1 gives currentStage 11 and count 11, so page
        // index 10 is the completion page.
        if (currentStage == -1) {
            // 완료 상태.. 마지막 페이지 보여지게
            currentStage = missions.size + 1
            count = currentStage
        }
        currentState = roadProc!!.state

        notifyDataSetChanged()
    }

    private fun notifyDataSetChanged() {
        // Before initControls sets the adapter this is null, so nothing is refreshed or moved.
        val adapter = viewPager.adapter
        adapter?.let {
            it.notifyDataSetChanged()
            viewPager.setCurrentItem(currentStage - 1, true)
        }
    }

    private inner class RoadAdapter(fm: FragmentManager): FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // With 10 missions and count 11, position 10 is the completion page; otherwise
            // position indexes missions directly.
            if (missions.size < count && position == count - 1) {
                // 제일 마지막은 완료 페이지 보여준다
                return RoadCompletedFragment.newInstance()
            }
            return RoadFragment.newInstance(missions[position], currentStage, currentState ?: "")
        }

        override fun getCount(): Int {
            return this@RoadActivity.count
        }

        // notifyDataSetChanged 호출시에 새로 보여지거로
        override fun getItemPosition(obj: Any): Int {
            // Every page is rebuilt, so each fragment is created again with the current stage and
            // state.
            return POSITION_NONE
        }
    }

    private fun initControls() {
        viewPager.apply {
            // The adapter is an inner class and reads missions, count and the stage fields
            // straight from the activity, so it sees later updates.
            adapter = RoadAdapter(supportFragmentManager)

            setPadding(getDp2px(20f), getDp2px(17f), getDp2px(20f), getDp2px(20f))
            // The side padding, together with clipToPadding off and the page margin, lets the
            // neighbouring pages show at the edges.
            clipToPadding = false
            pageMargin = getDp2px( 12f)

            setCurrentItem(currentStage - 1, true)
        }

        // '오늘은 그만 볼래요' 버튼 액션 처리
        val longValue = PrefUtil.getLongValue("hideRoadDate", 0L)
        // The stored value is a millisecond timestamp, and 0 means it was never saved.
        if (longValue != 0L && DateUtils.isToday(longValue)) {
            // 오늘 띄우지 않음으로 저장되어 있으면 버튼을 숨긴다
            btnHideRoadToday.visibility = View.GONE
        } else {
            btnHideRoadToday.visibility = View.VISIBLE
        }

    }

    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        finish()
    }

    @OnClick(R.id.btn_hide_road_today)
    fun onHideRoadTodayClick() {
        // '오늘의 그만 볼래요' 클릭으로 호출된 경우
        // 오늘 날짜로 저장
        PrefUtil.setLongValue("hideRoadDate", System.currentTimeMillis())
        finish()
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {
        when (eventId) {
            EVENT_START_VIDEO_AD -> startVideoAd()

            // 유저 데이터 binding 완료시 호출되어 화면 업데이트 처리
            EVENT_USERDATA_READY -> updateData()

            EVENT_HANDLE_TUTORIAL -> handleTutorial()

            EVENT_HANDLE_REWARD_REQUEST -> {
                // Senders must pass an android.util.Pair of the stage number and the pet names;
                // anything else fails this cast.
                val pair = param as Pair<Int, String>
                requestReceiveRoadReward(pair.first, pair.second)
            }
        }
    }

    private fun handleTutorial() {
        // 입양은 창에 안내창 보여줘서 완료 버튼 누를 수 있게..
        findViewById<View>(R.id.layer_popup).visibility = View.GONE
        findViewById<View>(R.id.layer_tutorial).visibility = View.VISIBLE
        // Tapping the tutorial layer closes the activity.
        findViewById<View>(R.id.layer_tutorial).singleClick {
            finish()
        }
    }

    private fun requestReceiveRoadReward(stage: Int, petNames: String) {
        showLoadingPopupView()
        val cmd = JSONCommand(AppInstance.getAPIUrl("ReceiveRoadReward"))
        MyProfile.addUserDataSerial(cmd, 0xbf, false)
        cmd.param("stage", "${stage}")
            .listener {
                if (isActivityDestroyed) return@listener
                hideLoadingPopupView()
                handleReceiveRoadReward(it as JSONCommand, petNames)

                // Analytics are reported only on success, after handleReceiveRoadReward has shown
                // its message.
                if ((it as JSONCommand).isSucceeded) {
                    // 유저 액션 보고
                    AnalyticsManager.reportEvent("road_master", Bundle().apply {
                        putString("name", "stage${stage}")
                    })
                }
            }.execute()
    }

    private fun handleReceiveRoadReward(cmd: JSONCommand, petNames: String) {
        if (cmd.isFailed) {
            showMessage(cmd.errorMsg)
            return
        }

        // The response body is stored first, so the default room name read next comes from the
        // updated data.
        MyProfile.setLoginData(cmd.getBody(), false)
        val locName = MyProfile.mpRooms.getDefaultRoomInfo().roomName
        // The pet names go through IGaFormatter, the room name gets one of the given suffixes from
        // applyLetterBottom, and dismissing the message closes the activity.
        showMessage(
            String.format(getString(R.string.road_pet_adopt_complete),
                IGaFormatter.apply(petNames),
                StringUtil.applyLetterBottom(locName, "으로", "로"))) {
            finish()
        }
    }

    // video ad adapter handling
    private var videoAdAdapter: VideoAdAdapter? = null
    private var videoAdapterClosed = false

    private fun startVideoAd() {
        // Any previous adapter is closed and a new one is built for each ad; the loading popup
        // shown here is hidden in onVideoAdResult.
        closeVideoAdAdapter()
        showLoadingPopupView()
        videoAdapterClosed = false
        initVideoAdapters()
        if (videoAdAdapter != null)
            videoAdAdapter!!.start(this, this)
    }

    /**
     * Results that arrive after destroy are ignored, and only failures show a message, chosen by
     * whether no ad was available.
     */
    override fun onVideoAdResult(succeeded: Boolean, isNoAd: Boolean) {
        if (isActivityDestroyed) return
        hideLoadingPopupView()
        if (!succeeded) {
            val strMsg = if (isNoAd) R.string.mycookie_alert_no_video_ad else R.string.json_err_server_error
            showMessage(getString(strMsg))
        }
    }

    private fun initVideoAdapters() {
        videoAdAdapter = AdColonyVideoAdAdapter("YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID")
        videoAdAdapter?.init(this, null)
        videoAdapterClosed = true
    }

    private fun closeVideoAdAdapter() {
        if (videoAdAdapter != null) {
            val adapter = videoAdAdapter
            // The field is cleared before close so it never points at an adapter that has been
            // closed.
            videoAdAdapter = null
            adapter?.close()
        }
    }

    companion object {
        private const val CID_GET_MISSION_DATA = (1)

        /**
         * These ids must match the ones the child pages dispatch.
         */
        private const val EVENT_USERDATA_READY = 25
        private const val EVENT_START_VIDEO_AD = 95
        private const val EVENT_HANDLE_TUTORIAL = 96
        private const val EVENT_HANDLE_REWARD_REQUEST = 97
    }

}
