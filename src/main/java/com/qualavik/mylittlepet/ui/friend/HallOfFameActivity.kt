/*
 * Shows a ranking screen of five stacked tabs, one per master grade from 5 down to 1, where only
 * the selected tab stretches to fill the leftover height and holds a pull-to-refresh list of
 * honored friends. Each tab's state lives in a MasterLevelInfo: its pending request, loaded
 * honors, paging cursor, total count and the user's rank. Selecting a tab rebuilds the list views
 * and starts a first-page request. Each response appends honors to its own info and refreshes the
 * count labels on all tabs, but updates the list only if that info is still selected. Scrolling
 * near the end of the list asks for the next page using the stored cursor.
 */
package com.qualavik.mylittlepet.ui.friend

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.data.HonorFriend
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.util.TimeUtil
import com.qualavik.mylittlepet.util.setMasterGrade
import com.qualavik.mylittlepet.util.setTextView

class HallOfFameActivity : BaseAppActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Five entries ordered from grade 5 at index 0 to grade 1 at index 4. They are created in
     * initContentView before any other method reads them.
     */
    private lateinit var masterLevelInfo: Array<MasterLevelInfo>
    /**
     * Pixel height of a collapsed tab, set once in initControls and reused by updateHonorsList for
     * the unselected tabs.
     */
    private var tabHeight = 0
    private lateinit var listLayer : LinearLayout
    /**
     * These three views exist only for the selected tab. updateHonorsList nulls and recreates
     * them, so each use checks for null.
     */
    private var swipeRefreshLayout : SwipeRefreshLayout? = null
    private var listView : ListView? = null
    private var emptyView : FrameLayout? = null
    internal class MasterLevelInfo {
        var command : JSONCommand? = null
        var grade = ""
        var hasMore = false
        var honors = ArrayList<HonorFriend>()
        var totalCnt = 0
        var myRank = 0
        var prevUid : String? = null
        /**
         * Equality and hashCode use only grade, so two instances with the same grade compare
         * equal. selectTab, updateHonorsList and findViewWithTag all rely on this comparison.
         */
        override fun equals(other: Any?): Boolean {
            if (other is MasterLevelInfo) {
                if (grade != other.grade) return false
                else return true
            }
            return false
        }

        override fun hashCode(): Int {
            return grade.hashCode()
        }
    }
    /**
     * Starts as a blank instance with an empty grade, so it equals none of the five real entries
     * and the first selectTab call is not skipped.
     */
    internal var selectedInfo = MasterLevelInfo()

    override fun getContentLayoutId(): Int {
        return R.layout.activity_hall_of_fame
    }

    override fun getScreenName(): String {
        return "hall_of_fame"
    }

    override fun initContentView() {
        // Grades are assigned in array order from 5 down to 1, so index 0 gets "5" and index 4
        // gets "1".
        masterLevelInfo = arrayOf(MasterLevelInfo(), MasterLevelInfo(), MasterLevelInfo(), MasterLevelInfo(), MasterLevelInfo())
        var grade = 5
        for (info in masterLevelInfo) {
            info.grade = grade.toString()
            grade --
        }
        // Views must be connected and the tabs built before selectTab, because selectTab reaches
        // listLayer and the tab tags.
        connectViewIds()
        initControls()
        selectTab(masterLevelInfo[0])
    }

    private fun initControls() {
        tabHeight = 42.5f.getDp2px()
        listLayer = findViewById(R.id.layer_list)

        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tabHeight)
        // Tabs are added top to bottom, so child index i of listLayer matches masterLevelInfo[i].
        for (i in 0 until 5) {
            val tab = safeInflate(R.layout.view_petmaster_tab)
            listLayer.addView(tab, layoutParams)

            initLevelInfoTab(tab, masterLevelInfo[i])
        }
        findViewById<View>(R.id.btn_close).setOnClickListener { finish() }
        // Totals are still zero here, so the labels show zero until the first response arrives.
        updateMasterCounts()
    }

    private fun initLevelInfoTab(tab: View, info: MasterLevelInfo) {
        // The tag lets updateMasterCounts find this tab through findViewWithTag and lets
        // updateHonorsList tell which tab is selected.
        tab.tag = info

        // The number of visible stars equals the grade: grade 3 shows stars 1 to 3 and hides 4 and
        // 5.
        val grade = info.grade.toInt()
        tab.findViewById<View>(R.id.iv_profile_star_1).visibility = if (grade >= 1) View.VISIBLE else View.GONE
        tab.findViewById<View>(R.id.iv_profile_star_2).visibility = if (grade >= 2) View.VISIBLE else View.GONE
        tab.findViewById<View>(R.id.iv_profile_star_3).visibility = if (grade >= 3) View.VISIBLE else View.GONE
        tab.findViewById<View>(R.id.iv_profile_star_4).visibility = if (grade >= 4) View.VISIBLE else View.GONE
        tab.findViewById<View>(R.id.iv_profile_star_5).visibility = if (grade >= 5) View.VISIBLE else View.GONE

        val header = tab.findViewById<View>(R.id.layer_tab_header)
        header.tag = info
        header.setOnClickListener { selectTab(it.tag as MasterLevelInfo) }
    }

    private fun updateMasterCounts() {
        for (i in 0 until 5) {
            val info = masterLevelInfo[i]
            val tab = listLayer.findViewWithTag<View>(info)
            // A rank of 0 means no rank, so only the total is formatted. Otherwise both rank and
            // total go into the second string.
            val text = if (info.myRank == 0) {
                var s = getString(R.string.petbook_ui_petmaster_count_1)
                String.format(s, StringUtil.getCommaNumber(info.totalCnt))
            } else {
                var s = getString(R.string.petbook_ui_petmaster_count_2)
                String.format(s, StringUtil.getCommaNumber(info.myRank), StringUtil.getCommaNumber(info.totalCnt))
            }
            ControlUtil.setTextView(tab, R.id.tv_petmaster_count, text)
        }
    }

    private fun selectTab(info: MasterLevelInfo) {
        // Tapping the tab that is already open does nothing; pull-to-refresh reloads it instead.
        if (info == selectedInfo) return
        selectedInfo = info

        // The list is rebuilt before the request is sent, so the tab expands at once and shows any
        // honors it already holds.
        updateHonorsList(true)
        requestGetHonorList(info, null, true)
    }

    internal fun requestGetHonorList(info: MasterLevelInfo, prevUid : String?, delayedRefresing : Boolean) {
        // Cancels a request still pending for this info, so each grade tracks at most one command.
        info.command?.let {
            info.command = null
            it.cancel()
        }
        val cmd = JSONCommand(AppInstance.getAPIUrl("GetHonorList"))
        info.command = cmd
        // A non-null prevUid marks a next-page request. Otherwise the command is tagged 1 as a
        // first-page load, which tells the handler to clear the old honors and read myRank.
        if (prevUid != null) {
            cmd.param("prevUid", info.prevUid!!)
        } else {
            cmd.tag(1)
        }
        cmd.param("grade", info.grade)
                .data(info)
                .listener {
                    // Responses that arrive after the activity is destroyed are dropped.
                    if (isActivityDestroyed) return@listener
                    if (info.honors.isEmpty()) hideLoadingPopupView()
                    handleGetHonorListCommand(it as JSONCommand)
                }.execute()
        // The spinner is turned on only if this command is still the selected info's command when
        // the delay ends. A request that has already finished (its slot was nulled) or was
        // replaced leaves the spinner off.
        if (delayedRefresing) {
            DelayCommand(1).data(cmd).listener {
                if (isActivityDestroyed) return@listener
                if (it.data == selectedInfo.command) swipeRefreshLayout?.isRefreshing = true
            }.execute()
        }
    }

    private fun handleGetHonorListCommand(command: JSONCommand) {
        val info = command.data as MasterLevelInfo
        // The slot is cleared only if it still holds this command, since a newer request may have
        // replaced it.
        if (info.command == command) {
            info.command = null
        }

        val isSelected = (info == selectedInfo)
        if (isSelected) {
            swipeRefreshLayout?.isRefreshing = false
        }
        // On failure only the message is shown; honors, cursor and counts stay unchanged.
        if (!command.isSucceeded) {
            showMessage(command.errorMsg); return
        }

        val json = command.getBody()
        val clearAllHonors = (command.tag == 1)
        if (clearAllHonors) info.honors.clear()

        // For example, "10/20/30/40/50" sets grade 1 (index 4) to 10 and grade 5 (index 0) to 50.
        val tmp = JSONUtil.getJsonString(json, "totalCnt")
        if (tmp != null) {
            // counts arrive from grade 1 upward, while masterLevelInfo runs from grade 5 downward
            val tmps = tmp.split("/")
            for (i in 0 until 5) masterLevelInfo[5 - i - 1].totalCnt = tmps[i].toInt()
        }

        if (clearAllHonors) {
            // The rank is read only on a first-page load and kept for later pages. The default 0
            // selects the shorter count label.
            info.myRank = JSONUtil.getJsonInt(json, "myRank", 0)
        }
        // Cursor for the next page, passed back when the adapter asks for more rows.
        info.prevUid = JSONUtil.getJsonString(json, "prevUid")
        // Only the exact string "Y" counts as more pages being available.
        info.hasMore = ("Y" == JSONUtil.getJsonString(json, "hasMore"))

        val ja = JSONUtil.getJsonArray(command.getBody(), "honors")
        if (ja != null) {
            for (i in 0 until ja.length()) {
                val item = JSONUtil.getJsonObject(ja, i)!!
                info.honors.add(HonorFriend(item))
            }
        }
        // An unselected info still stores its honors, and they appear later when its tab is
        // selected.
        if (isSelected) updateHonorsList(clearAllHonors)

        // Labels are refreshed after every successful response, because totalCnt can change for
        // all five grades.
        updateMasterCounts()
    }

    private fun updateHonorsList(clearList : Boolean) {
        // Emptying the refresh layout's parent container also drops the empty view. The nulled
        // references make the loop below build new views.
        if (clearList) {
            swipeRefreshLayout?.let {
                it.removeAllViews()
                (it.parent as ViewGroup).removeAllViews()
                swipeRefreshLayout = null
                listView = null
                emptyView = null
            }
        }
        val itemHeightParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tabHeight)
        val flexibleHeightParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0)
        flexibleHeightParam.weight = 1.0f
        var grade = 5
        // Child order matches masterLevelInfo, so grade counts down from 5 in step with i. The
        // selected tab gets weight 1 to fill the space, while the others keep tabHeight.
        for (i in 0 until listLayer.childCount) {
            val listLayerItem = listLayer.getChildAt(i)
            val selected = (listLayerItem.tag == selectedInfo)
            listLayerItem.layoutParams = if (selected) flexibleHeightParam else itemHeightParam

            val listContainer = listLayerItem.findViewById<FrameLayout>(R.id.layer_list_container)
            // Views are built only when they are missing, so a call without clearList reuses the
            // current list.
            if (selected && swipeRefreshLayout == null)  {
                swipeRefreshLayout = SwipeRefreshLayout(applicationContext)
                swipeRefreshLayout!!.setOnRefreshListener(this)
                listContainer.addView(swipeRefreshLayout, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))

                listView = ListView(applicationContext)
                listView!!.setDivider(null)
                listView!!.dividerHeight = 0
                swipeRefreshLayout!!.addView(listView, 0, ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                // The empty view sits beside the refresh layout in the same container and stays
                // hidden until updateListView finds no rows.
                emptyView = createEmptyView(grade)
                emptyView!!.visibility = View.GONE
                listContainer.addView(emptyView, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))

            }
            grade --
        }
        updateListView()
    }

    private fun createEmptyView(grade: Int): FrameLayout {
        val layer = safeInflate(R.layout.view_empty_petmasters) as FrameLayout
        // Grades outside 1 to 5 fall back to the grade 1 trophy.
        layer.findViewById<ImageView>(R.id.iv_empty_image).setImageResource(when(grade) {
            1 -> R.drawable.img_trophy_1
            2 -> R.drawable.img_trophy_2
            3 -> R.drawable.img_trophy_3
            4 -> R.drawable.img_trophy_4
            5 -> R.drawable.img_trophy_5
            else -> R.drawable.img_trophy_1
        })
        return layer
    }

    private fun updateListView() {
        // There is nothing to fill while no tab list exists.
        if (listView == null) return
        var adapter: ArrayAdapter<HonorFriend>? = (listView!!.adapter as ArrayAdapter<HonorFriend>?)
        if (adapter == null) {
            // Each new ListView gets a fresh adapter, filled with every honor of the selected
            // info.
            adapter = object : ArrayAdapter<HonorFriend>(this, 0) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    var convertView = convertView
                    if (convertView == null) convertView = safeInflate(R.layout.view_petmaster_friend, parent)
                    initFriendItem(convertView, getItem(position)!!, position + 1)
                    // Prefetch rule: a row within the last five, more pages available and no
                    // request pending triggers the next page. With 20 rows, drawing position 15
                    // triggers it, and the non-null command blocks repeats while that request is
                    // pending.
                    if (selectedInfo.hasMore && selectedInfo.command == null && position >= count - 5) {
                        requestGetHonorList(selectedInfo, selectedInfo.prevUid, false)
                    }
                    return convertView!!
                }
            }
            for (friend in selectedInfo.honors) adapter.add(friend)
            listView!!.adapter = adapter
        } else {
            // Only honors beyond the adapter's count are added, which depends on honors growing by
            // appending. A first-page reload instead goes through updateHonorsList(true), which
            // builds a new adapter.
            for (i in adapter.count until selectedInfo.honors.size) {
                adapter.add(selectedInfo.honors[i])
            }
            adapter.notifyDataSetChanged()
        }
        emptyView!!.visibility = if (adapter.count == 0) View.VISIBLE else View.GONE
    }

    internal fun initFriendItem(convertView: View, friend: HonorFriend, rank: Int) {
        // Rank is position plus one, so the first row shows 1.
        ControlUtil.setTextView(convertView, R.id.tv_rank, StringUtil.getCommaNumber(rank))
        ControlUtil.setTextView(convertView, R.id.tv_nickname, friend.nickname)
        ControlUtil.setMasterGrade(convertView.findViewById<ImageView>(R.id.iv_master_grade), friend.masterGrade.toInt())
        Constants.setProfileImage(convertView.findViewById<ImageView>(R.id.iv_profile), friend.profileImage)
        ControlUtil.setTextView(convertView, R.id.tv_date, String.format(getString(R.string.petbook_ui_achieve_date), TimeUtil.getHallOfFameTimeString(friend.regDate)))
        ControlUtil.setTextView(convertView, R.id.tv_pet_count, StringUtil.getCommaNumber(friend.petCount))
        ControlUtil.setTextView(convertView, R.id.tv_heart_count, StringUtil.getCommaNumber(friend.heart))

        // Tagging the row with its current friend makes the click open whoever the recycled row
        // now shows.
        convertView.tag = friend
        convertView.setOnClickListener {
            showFriendProfile(it.tag as HonorFriend)
        }
    }

    private fun showFriendProfile(friend: HonorFriend) {
        val intent = Intent(this, UserProfileActivity::class.java)
        intent.putExtra("friendUid", friend.memberUid)
        startActivity(intent)
    }

    /**
     * Pull-to-refresh reloads the first page of the selected grade. The gesture already shows the
     * spinner, so no delayed spinner is scheduled.
     */
    override fun onRefresh() {
        requestGetHonorList(selectedInfo, null, false)
    }

}
