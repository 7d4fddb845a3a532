/*
 * Shows a paged puzzle leaderboard with three tabs, backed by a JSONListView that calls back into
 * this activity to build requests, page and parse. Choosing a tab stores its index, resets the
 * page counter and reloads the list. getAPICommand then asks GetGameRankList for type tab+1 and
 * the next page, getPrevUid decides from hasMore whether another page follows, and parseItems
 * assigns display ranks before ItemViewHolder binds the rows. The ranking counters are shared
 * between successive parseItems calls, so pages must be parsed in order. The user's own rank is
 * cached per tab and shown in a separate header.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.HttpCommand
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.toHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.controls.JSONListView
import com.qualavik.mylittlepet.ui.controls.JSONListViewBase
import com.qualavik.mylittlepet.ui.controls.JSONListViewEvent
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity
import com.qualavik.mylittlepet.util.TimeUtil
import com.qualavik.mylittlepet.util.setMasterGrade

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PuzzleRankingActivity : BaseAppActivity(), JSONListViewEvent<JSONObject> {
    @SetViewId(R.id.list_view) lateinit var listView: JSONListView
    @SetViewId(R.id.tv_empty_list) lateinit var tvEmptyList: TextView
    @SetViewId(R.id.tv_my_rank) lateinit var tvMyRank: TextView
    @SetViewId(R.id.tv_friend_score_tab) lateinit var tvFriendScoreTab: TextView
    @SetViewId(R.id.tv_score_tab) lateinit var tvScoreTab: TextView
    @SetViewId(R.id.tv_level_tab) lateinit var tvLevelTab: TextView

    /**
     * Index of the active tab, 0 to 2, matching tvFriendScoreTab, tvScoreTab and tvLevelTab; it is
     * sent to the server as type 1 to 3 and indexes myRankings.
     */
    private var currentTab: Int = 0
    /**
     * Together with lastItemCount and lastRank, this holds running state for tie-aware ranking
     * across pages: the last compared value, the items counted since the first page, and the rank
     * given to the last item.
     */
    private var lastScore: Int = 0
    private var lastItemCount: Int = 0
    private var lastRank: Int = 0
    /**
     * Holds the user's own rank for each tab, taken from the server's myRank; 0 means not known
     * yet and shows as a dash.
     */
    private val myRankings = intArrayOf(0,0,0)
    /**
     * Last page number requested; getPrevUid hands it back, so the next request asks for pageNo +
     * 1.
     */
    private var pageNo: Int = 0

    override fun getScreenName(): String = "퍼즐랭킹"

    override fun getContentLayoutId(): Int = R.layout.activity_puzzle_ranking

    override fun initContentView() {
        connectViewIds()
        listView.listener = this
        listView.emptyView = tvEmptyList

        // Opens on the first tab, which also starts the first load.
        selectTab(0)
    }

    @OnClick(R.id.iv_close) fun onCloseClick() { finish() }

    @OnClick(R.id.tv_friend_score_tab) fun onFriendScoreTabClick() { selectTab(0) }
    @OnClick(R.id.tv_score_tab) fun onScoreTabClick() { selectTab(1) }
    @OnClick(R.id.tv_level_tab) fun onLevelTabClick() { selectTab(2) }

    private fun selectTab(idx: Int) {
        currentTab = idx
        pageNo = 0
        // currentTab and pageNo are set before reloading because getAPICommand reads both.
        listView.reloadList()

        tvFriendScoreTab.isSelected = idx == 0
        tvFriendScoreTab.typeface = if (idx == 0) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        tvScoreTab.isSelected = idx == 1
        tvScoreTab.typeface = if (idx == 1) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        tvLevelTab.isSelected = idx == 2
        tvLevelTab.typeface = if (idx == 2) Typeface.DEFAULT_BOLD else Typeface.DEFAULT

        // Shows the cached rank for the new tab at once; it is replaced when a response carries
        // myRank.
        updateMyRank()
    }

    override fun getAPICommand(listView: JSONListViewBase<JSONObject>, prevUid: Int): JSONCommand {
        // When prevUid is 0, which parseItems treats as the first page, this requests page 1;
        // later calls get the previous page number back and ask for the next one.
        pageNo = prevUid + 1
        val command: HttpCommand = JSONCommand(AppInstance.getAPIUrl("GetGameRankList"))
            .param("type", (currentTab + 1).toString())
            .param("page", pageNo.toString())
        return command as JSONCommand
    }

    override fun getPrevUid(listView: JSONListViewBase<JSONObject>, data: JSONObject?): Int {
        // Returns -1 to stop paging unless hasMore is Y; otherwise the current page number becomes
        // the next prevUid.
        return if ("Y" == JSONUtil.getJsonString(data!!, "hasMore")) pageNo else -1
    }

    override fun parseItems(listView: JSONListViewBase<JSONObject>, data: JSONObject?, prevUid: Int): JSONArray? {
        // The rank is stored under whichever tab is active when the response is parsed.
        if (data!!.has("myRank")) {
            myRankings[currentTab] = JSONUtil.getJsonInt(data, "myRank", 0)
            updateMyRank()
        }

        // Only the first page resets the counters, so later pages continue numbering and tie
        // detection from where the previous page stopped.
        if (prevUid == 0) {
            lastItemCount = 0
            lastScore = 0
        }

        // Items sharing the same score (or level) keep the same rank
        var rank = lastRank
        // A missing ranking array becomes an empty list, which leaves the counters unchanged.
        val items = JSONUtil.getJsonArray(data, "ranking") ?: JSONArray()
        for (i in 0 until items.length()) {
            ++lastItemCount
            val obj = JSONUtil.getJsonObject(items, i)!!
            // The level tab ranks by level; the other two tabs rank by score.
            val score = JSONUtil.getJsonInt(obj, if (currentTab == 2) "level" else "score", 0)
            // The rank changes only when the value drops below the previous one, or when there is
            // no previous value (lastScore 0), and it then equals the item's position. For
            // example, scores 500, 500, 300 get ranks 1, 1, 3.
            if (lastScore == 0 || score < lastScore) {
                lastScore = score
                rank = lastItemCount
            }
            try {
                // The computed rank is written into the item itself, and bindData reads it back
                // from the rank field.
                obj.put("rank", rank)
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
        }
        // Carried into the next page so that a tie spanning a page boundary keeps its rank.
        lastRank = rank
        return items
    }

    /**
     * Every row uses the same layout.
     */
    override fun getItemViewType(listView: JSONListViewBase<JSONObject>, position: Int, data: JSONObject): Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JSONListViewBase.BaseViewHolder<JSONObject> {
        val itemView: View = safeInflate(R.layout.view_game_ranking)
        return ItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: JSONListViewBase.BaseViewHolder<JSONObject>, position: Int, data: JSONObject) {
        holder.bindData(position, data)
    }

    private fun updateMyRank() {
        val rank = myRankings[currentTab]
        if (rank != 0) {
            // Fills the game_ui_game_rank string with the rank formatted by getCommaNumber.
            tvMyRank.text = String.format(getString(R.string.game_ui_game_rank), StringUtil.getCommaNumber(rank))
        } else {
            tvMyRank.text = String.format(getString(R.string.game_ui_game_rank), "-")
        }
    }

    override fun checkOnRefresh(): Boolean = false
    override fun onJSONError(command: JSONCommand): Boolean = false
    override fun onJSONListViewStateChange(listView: JSONListViewBase<JSONObject>, isLoading: Boolean, itemCount: Int) { }
    override fun needPauseAPICommand(command: JSONCommand): Boolean = false

    /**
     * Row view for one ranking entry; as an inner class it reads currentTab and starts activities
     * through the enclosing activity.
     */
    inner class ItemViewHolder(itemView: View): JSONListViewBase.BaseViewHolder<JSONObject>(itemView) {
        @SetViewId(R.id.item_root_view) lateinit var itemRootView: View
        @SetViewId(R.id.iv_profile) lateinit var ivProfile: ImageView
        @SetViewId(R.id.tv_rank) lateinit var tvRank: TextView
        @SetViewId(R.id.iv_master_grade) lateinit var ivGrade: ImageView
        @SetViewId(R.id.tv_nickname) lateinit var tvNickname: TextView
        @SetViewId(R.id.tv_score) lateinit var tvScore: TextView
        @SetViewId(R.id.tv_date) lateinit var tvDate: TextView

        /**
         * Kept so the click handler can open the profile of the most recently bound row.
         */
        var itemData: JSONObject? = null

        init {
            // Binds the annotated view fields from the row view; this must happen before bindData
            // uses them.
            AnnotationUtil.connectViewIds(this, itemView)
        }

        override fun bindData(position: Int, data: JSONObject) {
            itemData = data
            val rank = JSONUtil.getJsonInt(data, "rank", 0)
            tvRank.text = rank.toString()
            val nickname = JSONUtil.getJsonString(data, "nickname")
            tvNickname.text = nickname
            val profileImage = JSONUtil.getJsonString(data, "profileImage")
            Constants.setProfileImage(ivProfile, profileImage)
            ControlUtil.setMasterGrade(ivGrade, JSONUtil.getJsonInt(data, "masterGrade", 0))
            // regDate is read as seconds and multiplied by 1000 to get milliseconds; a missing
            // value gives 0.
            tvDate.text = String.format(this@PuzzleRankingActivity.getString(R.string.game_ui_achieve_date),
                TimeUtil.getHallOfFameTimeString(JSONUtil.getJsonLong(data, "regDate", 0) * 1000))
            val level = JSONUtil.getJsonInt(data, "level", 0)
            val score = StringUtil.getCommaNumber(JSONUtil.getJsonInt(data, "score", 0))
            // On the level tab the level is bold with the score in brackets; on the other tabs the
            // score is bold with the level in brackets.
            val text: String =
                if (currentTab == 2) String.format("<B>lv.%d</B> (%s)", level, score)
                else String.format("<B>%s</B> (lv.%d)", score, level)
            tvScore.text = text.toHtml
            itemRootView.tag = data
            val memberUid = JSONUtil.getJsonString(data, "memberUid", "")
            // Highlights the row that belongs to the signed-in profile.
            val selected = MyProfile.memberUid == memberUid
            itemView.isSelected = selected
        }

        @OnClick(R.id.item_root_view) fun onItemClick() {
            // Does nothing if no data has been bound yet.
            itemData?.let { data ->
                val friendUid = JSONUtil.getJsonString(data, "memberUid")
                val intent = Intent(applicationContext, UserProfileActivity::class.java).apply {
                    // Passes the row's memberUid as the friendUid extra for the profile screen.
                    putExtra("friendUid", friendUid)
                }
                startActivity(intent)
            }
        }
    }
}
