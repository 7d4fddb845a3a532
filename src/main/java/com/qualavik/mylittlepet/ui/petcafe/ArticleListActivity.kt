/*
 * Shows a paged pet-cafe article feed whose server query depends on how the screen was opened:
 * main list, a user's posts, a hashtag, notice, hot or the @ my-actions tabs. preOnCreate turns
 * the launch intent into flags, and those flags drive header visibility, the GetArticleList
 * parameters and whether native ads may appear. The list view calls back through the
 * JSONListViewEvent methods. getAPICommand builds each page request, and parseItems refreshes
 * tags, bookmarks and ad spacing on the first page and adds at most one promotional card.
 * getItemViewType and onCreateViewHolder then pick one of the inner holders. Ads taken from
 * AdPoolManager are inserted after the last visible row with a minimum spacing, kept in adMap
 * under negative serials and bound by NativeAdViewHolder, while bookmark and article changes
 * travel between screens as EventDispatcher events.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.data.formatter.IGaFormatter
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.singleClick
import com.qualavik.appframework.util.toHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.chatbot.ui.ChatbotListActivity
import com.qualavik.mylittlepet.data.ExclamationData
import com.qualavik.mylittlepet.data.MString
import com.qualavik.mylittlepet.data.RawDataPet
import com.qualavik.mylittlepet.global.AdPoolManager
import com.qualavik.mylittlepet.global.TAG_AD
import com.qualavik.mylittlepet.global.ExclamationMngr
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.NewsCountMngr
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.nativead.AdmobNativeAdItem
import com.qualavik.mylittlepet.nativead.BaseNativeAdItem
import com.qualavik.mylittlepet.nativead.DableNativeAdItem
import com.qualavik.mylittlepet.nativead.FBNativeAdItem
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.ObjResRequestListener
import com.qualavik.mylittlepet.pet.ObjResource
import com.qualavik.mylittlepet.pet.PetInfo
import com.qualavik.mylittlepet.ui.controls.JSONListViewBase
import com.qualavik.mylittlepet.ui.controls.JSONListViewEvent
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity
import com.qualavik.mylittlepet.util.TimeUtil
import com.qualavik.mylittlepet.util.setTextView

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Observes events 64, 68, 71 and 72 for its whole life and event 84 only while resumed. Each
 * handler in onEventDispatched casts the param to the type its sender uses.
 */
class ArticleListActivity : ArticleBaseActivity(), JSONListViewEvent<BaseArticleData>, OnEventDispatchedListener {

    /**
     * Selects what the my-actions request sends as target (member uid, LIKE or FRIEND) and which
     * empty-view art is shown.
     */
    enum class MyActionType { MyArticles, MyLikes, MyFriends }
    /**
     * Switches the hot list between the HOT and ISSUE targets and decides which tab label is bold.
     */
    enum class HotType { RecentHot, IssueHot }

    /**
     * Decremented before each ad insertion, so the first ad gets serial "-101" and the next
     * "-102". That string is both the adMap key and the serial of the inserted row.
     */
    var adSerial = -100
    var targetUid: String? = null
    var targetName: String? = null
    var hashTag: String? = null
    var isNotice = false
    var isHot = false
    var isMyActions = false
    var isMainList = false
    var hotType = HotType.RecentHot
    var myActionType = MyActionType.MyArticles
    var lastResumeTime: Long = 0
    /**
     * Set when event 64 arrives with no article, or when the screen resumes after more than five
     * minutes away. It is consumed on the next resume, which reloads the list.
     */
    var needReload = false
    /**
     * Bookmarked tags as the server lists them in myHashtags, or as changed locally. Null means
     * none are loaded. Entries are compared against the full hashTag text.
     */
    var bookmarkList: ArrayList<String>? = null
    var adMap = HashMap<String, BaseNativeAdItem>() // 광고 시리얼 -> 광고데이터
    var isScrolling: Boolean = false
    var adCheckComand: Command? = null
    /**
     * Index of the last inserted ad. It is seeded so that lastAdIndex + minAdSpan lands on the
     * first ad slot.
     */
    var lastAdIndex = 0
    /**
     * Minimum number of rows between ads, taken from the second field of petCafeAdSeq.
     */
    var minAdSpan = 0
    /**
     * Fixed once in preOnCreate. When false, the ad pool is never prepared and checkInsertAd
     * returns at once.
     */
    var adAvailable = false

    /**
     * These view fields are filled by connectViewIds(). Reading any of them before initContentView
     * runs it throws, because they are lateinit.
     */
    @SetViewId(R.id.layer_main_list_header) private lateinit var layerMainListHeader: View
    @SetViewId(R.id.layer_sub_list_header) private lateinit var layerSubListHeader: View
    @SetViewId(R.id.tv_title) private lateinit var tvTitle: TextView
    @SetViewId(R.id.tv_issue_hot) private lateinit var tvIssueHot: TextView
    @SetViewId(R.id.tv_recent_hot) private lateinit var tvRecentHot: TextView
    @SetViewId(R.id.list_view) private lateinit var listView: ArticleListView
    @SetViewId(R.id.layer_my_empty_view) private lateinit var emptyView: View
    @SetViewId(R.id.layer_tag_container) private lateinit var layerTagContainer: LinearLayout
    @SetViewId(R.id.btn_bookmark) private lateinit var btnBookMark: View
    @SetViewId(R.id.btn_photo_list) private lateinit var btnPhotoList: View
    @SetViewId(R.id.btn_plus_article) private lateinit var btnPlusArticle: View
    @SetViewId(R.id.layer_my_action_menu) private lateinit var layerMyActionMenu: View
    @SetViewId(R.id.layer_my_tags) private lateinit var myTagLayer: LinearLayout
    @SetViewId(R.id.tag_scroll_view) private lateinit var tagScrollView: View
    @SetViewId(R.id.btnChatbot) private lateinit var btnChatbot: View

    /**
     * Derives every mode flag from the intent before views exist. The tag comes from the hashTag
     * extra or, failing that, from the tag query parameter of the launch URI. Notice and hot are
     * matched against localized strings, so a tag equal to that text selects those modes. Any
     * other tag starting with @ selects my-actions, and no uid with no tag selects the main list.
     */
    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)

        hashTag = intent.getStringExtra("hashTag")
        if (hashTag == null) {
            val uri = intent.data
            hashTag = uri?.getQueryParameter("tag")
        }
        targetUid = intent.getStringExtra("targetUid")
        targetName = intent.getStringExtra("targetName")

        isNotice = hashTag != null && hashTag == getString(R.string.petcafe_ui_notice)
        isHot = hashTag != null && hashTag == getString(R.string.petcafe_ui_hot)
        // The elvis fallback makes a null tag count as not my-actions.
        isMyActions = !isNotice && !isHot && hashTag?.startsWith("@") ?: false
        isMainList = targetUid==null && hashTag==null

        // Ads depend on the mode and a per-mode RawData switch. hotType still holds its default
        // RecentHot here, so for the hot list the RecentHot clause is the one that applies. The
        // last clause is true only for a non-null tag without a leading @, because a null tag
        // makes the comparison null rather than false.
        adAvailable = (isMainList && RawData.current.canPetCafeAd(0)) ||
                (isHot && hotType==HotType.RecentHot && RawData.current.canPetCafeAd(1)) ||
                (isHot && hotType==HotType.IssueHot && RawData.current.canPetCafeAd(2)) ||
                (hashTag?.startsWith("@")==false && RawData.current.canPetCafeAd(3))
    }

    /**
     * connectViewIds must run before initControls, which reads the lateinit views. The observers
     * registered here are removed only in onDestroy. Opening this screen clears the pet-cafe
     * notification flag and exclamation badge, and the pet_cafe analytics event is reported only
     * for the main list.
     */
    override fun initContentView() {
        super.initContentView()

        connectViewIds()

        initControls()

        EventDispatcher.registerObserver(64, this)
        EventDispatcher.registerObserver(68, this)
        EventDispatcher.registerObserver(71, this)
        EventDispatcher.registerObserver(72, this)

        MyProfile.mpUserActionData.hasPetCafeNoti = false
        ExclamationMngr.resetExclamation(ExclamationData.ExclamationType.PetCafe)

        if (isMainList) AnalyticsManager.reportEvent("pet_cafe")
    }

    /**
     * Sets the title and the visible controls for the current mode. A hashTag title takes
     * precedence over targetName, and the user title bolds the name and renders it through toHtml.
     * The bookmark button appears only for ordinary tag lists, the photo button only on the main
     * list, and the write button on the main list and my-actions. The update calls at the end rely
     * on these flags and on the views being connected.
     */
    private fun initControls() {
        if (hashTag != null) {
            tvTitle.text = hashTag
        }
        else if (targetName != null) {
            val userName = String.format("<B>%s</B>", targetName)
            val htmlText = String.format(getString(R.string.petcafe_ui_detail_title), userName)
            tvTitle.text = htmlText.toHtml
        }

        layerMainListHeader.visibility = if (isMainList) View.VISIBLE else View.GONE
        layerSubListHeader.visibility = if (isMainList) View.GONE else View.VISIBLE

        listView.emptyView = emptyView
        listView.listener = this

        btnBookMark.visibility = if (!isMyActions && !isNotice && !isHot && hashTag!=null) View.VISIBLE else View.GONE

        updateBookmarkEnable()

        btnPhotoList.visibility = if (isMainList) View.VISIBLE else View.GONE
        btnPlusArticle.visibility =
            if (isMainList || isMyActions) View.VISIBLE
            else View.GONE

        btnChatbot.visibility = View.GONE

        layerMyActionMenu.visibility = if (isMyActions) View.VISIBLE else View.GONE

        tagScrollView.visibility = if (!isMainList) View.GONE else View.VISIBLE

        updateMyActionButtons()

        updateHotButtons()

        updateMyTagList()

        updateLangFilter()
    }

    @OnClick(R.id.btn_close_pet_cafe)
    fun onCloseClick() {
        finish()
    }

    @OnClick(R.id.btn_bookmark)
    fun onBookmarkClick() {
        toggleBookMark()
    }

    @OnClick(R.id.tv_recent_hot)
    fun onRecentHotClick() {
        // Each hot tab stores its mode, re-bolds the labels and reloads. On that reload,
        // getAPICommand reads hotType to choose HOT or ISSUE.
        hotType = HotType.RecentHot
        updateHotButtons()
        listView.reloadList()
    }

    @OnClick(R.id.tv_issue_hot)
    fun onIssueHotClick() {
        hotType = HotType.IssueHot
        updateHotButtons()
        listView.reloadList()
    }

    @OnClick(R.id.tv_my_friends)
    fun onMyFriendsClick() {
        // The my-actions tabs follow the same pattern. The write button is shown only while the
        // MyArticles tab is active.
        myActionType = MyActionType.MyFriends
        updateMyActionButtons()
        listView.reloadList()
        btnPlusArticle.visibility = View.GONE
    }

    @OnClick(R.id.btnChatbot)
    fun onChatbotClick() {
        startActivity(Intent(this, ChatbotListActivity::class.java))
    }

    @OnClick(R.id.btn_photo_list)
    fun onPhotoListClick() {
        showPhotoList()
    }

    @OnClick(R.id.btn_plus_article)
    fun onPlusArticleClick() {
        showNewArticleAcitvity()
    }

    @OnClick(R.id.tv_my_articles)
    fun onMyArticleClick() {
        myActionType = MyActionType.MyArticles
        updateMyActionButtons()
        listView.reloadList()
        btnPlusArticle.visibility = View.VISIBLE
    }

    @OnClick(R.id.tv_my_likes)
    fun onMyLikesClick() {
        myActionType = MyActionType.MyLikes
        updateMyActionButtons()
        listView.reloadList()
        btnPlusArticle.visibility = View.GONE
    }

    @OnClick(R.id.tv_lang_filter)
    fun onLangFilterClick() {
        selectPetCafeLanguage()
    }

    /**
     * Uses elapsedRealtime, so wall-clock changes do not affect the check. Example: paused at
     * 100000 ms and resumed at 450000 ms gives 350000 > 300000, so the list reloads. The very
     * first resume only records the time, because lastResumeTime is still 0. While resumed and ads
     * are allowed, event 84 is observed and one ad is requested from the pool.
     */
    override fun onContentViewResume() {
        super.onContentViewResume()

        val nowTime = SystemClock.elapsedRealtime()
        if (lastResumeTime!=0L && nowTime-lastResumeTime > (5*60*1000)) {
            needReload = true
        }
        lastResumeTime = nowTime

        if (needReload) {
            needReload = false
            listView.reloadList()
        }

        if (adAvailable) {
            EventDispatcher.registerObserver(84, this)
            AdPoolManager.prepare(1, true)
        }
    }

    /**
     * Mirrors the resume step: cancels any pending delayed ad check and stops observing event 84,
     * so ads are inserted only while the screen is in front.
     */
    override fun onContentViewPause() {
        super.onContentViewPause()

        cancelAdCheckCommand()

        EventDispatcher.unregisterObserver(84, this)
    }

    override fun onDestroy() {
        super.onDestroy()

        EventDispatcher.unregisterObserver(64, this)
        EventDispatcher.unregisterObserver(68, this)
        EventDispatcher.unregisterObserver(71, this)
        EventDispatcher.unregisterObserver(72, this)
    }

    private fun showPhotoList() {
        startActivity(Intent(this, PhotoGridActivity::class.java))
    }

    /**
     * Lists the labels from petcafe_lang_list with the current one checked. The chosen index is
     * mapped through petcafe_lang_list_value, so both arrays must keep the same order and length.
     * Saving the value before reloading lets getAPICommand send the new langFilter, and
     * updateLangFilter then refreshes the label.
     */
    private fun selectPetCafeLanguage() {
        val defLang = MString.countryCode
        val curLang = PrefUtil.getConfigString("setting.language.petcafe", defLang)
        val checkParam = getPetCafeLangeuageIndex(curLang!!)

        AlertDialog.Builder(this)

            .setSingleChoiceItems(R.array.petcafe_lang_list, checkParam) { di, which ->
                di.dismiss()

                val valList = resources.getStringArray(R.array.petcafe_lang_list_value)
                val lang = valList[which]
                PrefUtil.setConfigString("setting.language.petcafe", lang)

                listView.reloadList()

                updateLangFilter()
            }
            .show()
    }

    /**
     * Reads the saved language, defaulting to MString.countryCode, and shows its label. An unknown
     * saved value shows the first label, because the index lookup falls back to 0.
     */
    private fun updateLangFilter() {
        val defLang = MString.countryCode
        val curLang = PrefUtil.getConfigString("setting.language.petcafe", defLang)
        val checkParam = getPetCafeLangeuageIndex(curLang!!)

        val langArray = resources.getStringArray(R.array.petcafe_lang_list)
        ControlUtil.setTextView(this, R.id.tv_lang_filter, langArray[checkParam])
    }

    /**
     * Linear search of the value array that returns the first matching index, or 0 when nothing
     * matches. Example: values [x, y, z] with "z" gives 2.
     */
    private fun getPetCafeLangeuageIndex(curLang: String): Int {
        val valList = resources.getStringArray(R.array.petcafe_lang_list_value)
        var sel = 0
        for (i in valList.indices) {
            if (valList[i] == curLang) {
                sel = i
                break
            }
        }

        return sel
    }

    private fun startAdCheckCommand() {
        cancelAdCheckCommand()

        adCheckComand = DelayCommand(50)
            .listener {
                adCheckComand = null
                checkInsertAd(true)
            }
            .execute()
    }

    /**
     * Does nothing when no delayed check is pending. Otherwise it forgets the stored command and
     * then cancels it.
     */
    private fun cancelAdCheckCommand() {
        adCheckComand?.let {
            adCheckComand = null
            it.cancel()
        }
    }

    /**
     * Wraps the active tab label in <B> before toHtml and renders the other label plain.
     */
    private fun updateHotButtons() {
        if (hotType == HotType.RecentHot) {
            tvRecentHot.text = ("<B>" + getString(R.string.petcafe_ui_recent_hot) + "</B>").toHtml
            tvIssueHot.text = getString(R.string.petcafe_ui_issue_hot).toHtml
        } else if (hotType == HotType.IssueHot) {
            tvIssueHot.text = ("<B>" + getString(R.string.petcafe_ui_issue_hot) + "</B>").toHtml
            tvRecentHot.text = getString(R.string.petcafe_ui_recent_hot).toHtml
        }
    }

    override fun handleUpdateArticleData() {
        // Both handlers assume currentArticleData is set; the !! throws otherwise. The row is
        // updated or removed in place rather than reloading the list.
        listView.updateArticle(currentArticleData!!)
    }

    override fun handleDeleteArticleData() {
        listView.removeItem(currentArticleData!!)
    }

    // <JSONListViewEvent>
    override fun getAPICommand(
        listView: JSONListViewBase<BaseArticleData>,
        prevUid: Int
    ): JSONCommand {
        // Builds one GetArticleList page request. prevUid is sent only when positive, so the first
        // page (0) and the end marker (-1) omit it. At most one of target or tag is set, chosen in
        // this order: targetUid, notice, hot, my-actions, then plain hashtag. The main list sends
        // neither.
        val cmd = JSONCommand(AppInstance.getAPIUrl("GetArticleList"))
            if (prevUid > 0) {
                cmd.param("prevUid", "" + prevUid)
            }

            if (targetUid != null) {
                cmd.param("target", targetUid!!)
            } else if (isNotice) {
                cmd.param("target", "NOTICE")
            } else if (isHot) {
                when (hotType) {
                    HotType.RecentHot -> cmd.param("target", "HOT")
                    HotType.IssueHot -> cmd.param("target", "ISSUE")
                    else -> {}
                }
            } else if (isMyActions) {
                when (myActionType) {
                    MyActionType.MyArticles -> {
                        cmd.param("target", MyProfile.memberUid)
                    }
                    MyActionType.MyLikes -> {
                        cmd.param("target", "LIKE")
                    }
                    MyActionType.MyFriends -> {
                        cmd.param("target", "FRIEND")
                    }
                    else -> {}
                }
            } else if (hashTag != null) {
                // Every # is stripped, so the tag "#cat" is sent as tag=cat.
                cmd.param("tag", hashTag!!.replace("#", ""))
            }

        val defLang = MString.countryCode
        val lang = PrefUtil.getConfigString("setting.language.petcafe", defLang)
        // Uses the same preference key and default as the language dialog, uppercased with the
        // default locale.
        cmd.param("langFilter", lang!!.uppercase(Locale.getDefault()))

        return cmd
    }

    /**
     * Returns the server's prevUid only when hasMore is "Y", otherwise -1. The same -1 is used
     * when prevUid is missing. Example: hasMore "Y" with prevUid 812 gives 812 for the next
     * request, and hasMore "N" gives -1.
     */
    override fun getPrevUid(listView: JSONListViewBase<BaseArticleData>, data: JSONObject?): Int {
        return if ("Y" == JSONUtil.getJsonString(data!!, "hasMore")) {
            JSONUtil.getJsonInt(data, "prevUid", -1)
        } else -1
    }

    /**
     * Runs for every page, and prevUid 0 identifies the first page. Hashtags are passed outside
     * my-actions, but updateHashTags builds the strip only once. The uid of the first item is
     * passed to updateLastArticleUid on every non-empty page.
     */
    override fun parseItems(listView: JSONListViewBase<BaseArticleData>, data: JSONObject?, prevUid: Int): JSONArray? {
        if (!isMyActions) {
            val tags = JSONUtil.getJsonString(data!!, "hashtags", "")
            updateHashTags(tags!!)
        }

        val result = JSONUtil.getJsonArray(data!!, "articleList")

        if (result!=null && result.length() > 0) {
            val firstData = JSONUtil.getJsonObject(result, 0)
            val articleUid = JSONUtil.getJsonLong(firstData!!, "articleUid", 0)
            MyProfile.mpUserActionData.updateLastArticleUid(articleUid, true)
        }

        // First-page resets cover ad spacing, ban info, the bookmark list, the special card and
        // the ad map, so a reload starts ads again from the first slot.
        if (prevUid==0) {
            if (adAvailable) {
                // petCafeAdSeq is read as "first/span". Example "3/5": minAdSpan becomes 5 and
                // lastAdIndex 3-1-5 = -3, so the first target is -3+5 = 2, the third row. A value
                // without "/" throws here.
                val pcafeAdSeq = RawData.current.petCafeAdSeq
                val adSeqArr = pcafeAdSeq.split("/")
                minAdSpan = adSeqArr[1].toInt()
                lastAdIndex = adSeqArr[0].toInt() - 1 - minAdSpan
            }

            val jsonBanInfo = JSONUtil.getJsonObject(data, "banInfo")
            MyProfile.mpProfile.updateBanInfo(jsonBanInfo)

            // bookmarkList stays null if the server sends no myHashtags. Otherwise it holds the
            // space-separated tags, and the button state and my-tag strip are refreshed from it.
            bookmarkList = null
            val myHashTags = JSONUtil.getJsonString(data, "myHashtags")
            if (myHashTags!=null) {
                bookmarkList = ArrayList()
                for (tag in myHashTags.split(" ")) {
                    bookmarkList!!.add(tag)
                }
            }
            updateBookmarkEnable()
            updateMyTagList()

            // The card is inserted into the same array that is returned, so it becomes part of the
            // first page's items.
            addSpecialCard(result)

            adMap.clear()
        }

        return result
    }

    override fun getItemViewType(
        listView: JSONListViewBase<BaseArticleData>,
        position: Int,
        data: BaseArticleData
    ): Int {
        // These numbers must match the cases in onCreateViewHolder. A native-ad row looks up its
        // ad by articleUid, which holds the negative serial, and picks a layout by ad class
        // (FBNativeAdItem, DableNativeAdItem, AdmobNativeAdItem). Everything else, including plain
        // articles, is type 0.
        return when (data.articleType) {
            ArticleType.PetInfo -> 1
            ArticleType.PetRecommend -> 2
            ArticleType.CookieChance -> 3
            ArticleType.Event, ArticleType.Info, ArticleType.Ad -> 4
            ArticleType.PetChance2 -> 5
            ArticleType.Package -> 6
            ArticleType.NativeAd -> {
                val item = adMap[data.articleUid]
                when (item) {
                    is FBNativeAdItem -> 7
                    is DableNativeAdItem -> 8
                    is AdmobNativeAdItem -> 9
                    else -> 0
                }
            }
            else -> 0
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): JSONListViewBase.BaseViewHolder<BaseArticleData> {
        // Types 1 to 6 each inflate their own card layout. Types 7 to 9 share NativeAdViewHolder
        // with different layouts. Type 0 and any unknown type use an ArticleCardView built in
        // code.
        return when (viewType) {
            1 -> {
                val v = safeInflate(R.layout.view_pet_info_article, parent)
                PetInfoViewHolder(v)
            }

            2 -> {
                val v = safeInflate(R.layout.view_pet_recommend_article, parent)
                PetRecommendViewHolder(v)
            }

            3 -> {
                val v = safeInflate(R.layout.view_cookie_chance_article, parent)
                CookieChanceViewHolder(v)
            }

            4 -> {
                val v = safeInflate(R.layout.view_common_info_article, parent)
                CommonInfoViewHolder(v)
            }

            5 -> {
                val v = safeInflate(R.layout.view_pet_chance_2_article, parent)
                PetChance2ViewHolder(v)
            }

            6 -> {
                val v = safeInflate(R.layout.view_package_article, parent)
                PackageViewHolder(v)
            }

            7 -> {
                val v = safeInflate(R.layout.view_fb_native_ad, parent)
                NativeAdViewHolder(v)
            }

            8 -> {
                val v = safeInflate(R.layout.view_dable_native_ad, parent)
                NativeAdViewHolder(v)
            }
            9 -> {
                val v = safeInflate(R.layout.view_admob_unified_native_ad, parent)
                NativeAdViewHolder(v)
            }

            // 0
            else -> {
                val cardView = ArticleCardView(this)
                ArticleViewHolder(cardView)
            }
        }
    }

    override fun onBindViewHolder(
        holder: JSONListViewBase.BaseViewHolder<BaseArticleData>,
        position: Int,
        data: BaseArticleData
    ) {
        // Each holder casts data to the subtype implied by its view type.
        holder.bindData(position, data)
    }

    /**
     * Inserts at most one pooled ad per call. It stops when ads are off, while scrolling, or when
     * the pool is empty, and in that last case reloadOnFail requests another ad. The slot is
     * lastAdIndex + minAdSpan, but never earlier than the row after the last visible one.
     * Continuing the "3/5" example with 20 rows and last visible position 6: lastVisible is 7, so
     * target 2 is raised to 7. A later call with last visible position 9 targets 12. Had the last
     * visible position stayed 6, lastAdIndex 7 >= 6 would return.
     */
    private fun checkInsertAd(reloadOnFail: Boolean) {

        if (!adAvailable) {
            return
        }

        if (isScrolling)
            return

        if (!AdPoolManager.hasAvailableAd()) {
            if (reloadOnFail) {
                AdPoolManager.prepare(1, true)
            }

            return
        }

        val itemCount = listView.adapter.itemCount
        var targetIndex = lastAdIndex + minAdSpan // 하한선 지키기
        if (targetIndex > itemCount)
            return // 하한선 지키기

        // 마지막으로 보이는 위치 이후에 삽입

        val lastVisible = listView.getLastVisiblePosition() + 1
        if (lastAdIndex >= lastVisible - 1)
            return // 이미 끝까지 삽입했음

        if (targetIndex < lastVisible)
            targetIndex = lastVisible

        // lastAdIndex moves only once an ad is in hand, so an empty pop leaves the spacing
        // unchanged.
        val adItem = AdPoolManager.popAvailableAd() ?: return
        lastAdIndex = targetIndex

        // 광고데이터 삽입
        adSerial-- // 음수 시리얼을 사용한다
        val adClientId = "" + adSerial
        // Stored before insertion so that the row's view type and binding can find the ad by its
        // serial.
        adMap[adClientId] = adItem

        val adArticle = NativeAdArticleData(addNativeAdItem(adClientId), ArticleType.NativeAd)

        try {
            listView.insertItem(adArticle, targetIndex)
            if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "Ad Inserted At : $lastAdIndex")
        } catch (e: Throwable) {
        }

        // Refills the pool by one after each ad taken from it.
        AdPoolManager.prepare(1, true)
    }

    /**
     * Applies to the main list only, and only for a non-empty first page. Builders are tried in a
     * fixed priority, and each later one runs only when every earlier one returned null, so only
     * the winner and those tried before it touch their daily counters. The chosen card goes at
     * index 1, after the first article.
     */
    private fun addSpecialCard(items: JSONArray?) {
        if (!isMainList || items==null) {
            return
        }

        if (items.length() < 1)
            return

        var spcItem = addPetChance2Card()
        spcItem = spcItem ?: addPackageCard()
        spcItem = spcItem ?: addCookieChanceCard()
        spcItem = spcItem ?: addCommonArticle("event")
        spcItem = spcItem ?: addCommonArticle("info")
        spcItem = spcItem ?: addCommonArticle("ad")
        spcItem = spcItem ?: addPetRecommendCard()
        spcItem = spcItem ?: addPetInfoCard()

        if (spcItem != null) {
            JSONUtil.insertJSONObjectToArray(items, spcItem, 1)
        }
    }

    /**
     * Builds a minimal row with type nativeAd and the serial, which checkInsertAd wraps as
     * NativeAdArticleData.
     */
    private fun addNativeAdItem(serial: String) : JSONObject {
        val item = JSONObject()

        try {
            item.put("type", "nativeAd")
            item.put("serial", serial)
        } catch (ignored: JSONException) {
            ignored.printStackTrace()
        }

        return item
    }

    /**
     * Shown only when the profile allows packages, and at most three times per calendar day. A new
     * day stores the time with count 1. On the same day the count goes 1, 2, 3, and the fourth
     * call returns null. Clicking the card sets the count to 3, which hides it for the rest of
     * that day. The text is a random entry of package_cards.
     */
    private fun addPackageCard(): JSONObject? {
        if (!MyProfile.mpProfile.showPackage) {
            return null
        }

        // 3회/day
        val curTime = System.currentTimeMillis()
        val prevTime = PrefUtil.getLongValue("PKGCardExecDate", 0)
        if (MyTime.isSameDay(curTime, prevTime)) {
            val count = PrefUtil.getIntValue("PKGCardExecCount", 0)
            if (count >= 3) {
                return null
            }
            PrefUtil.setIntValue("PKGCardExecCount", count + 1)
        } else {
            PrefUtil.setLongValue("PKGCardExecDate", curTime)
            PrefUtil.setIntValue("PKGCardExecCount", 1)
        }

        val cardIds = resources.getStringArray(R.array.package_cards)
        val cardItem = JSONObject()

        try {
            cardItem.put("type", "pkgChance")
            cardItem.put("text", cardIds[AppInstance.getRandomInt(cardIds.size)])
        } catch (ignored: JSONException) {
            ignored.printStackTrace()
        }

        return cardItem
    }

    /**
     * Uses the same three-per-day counter under the PC2 keys, after the availability check and a
     * non-null pc2Info. A [PET_NAME] placeholder is replaced by the name for the pet id in the
     * fifth slash-separated field of pc2Info, passed through IGaFormatter.apply. If that field is
     * missing, the call returns null after the counter has already been increased.
     */
    private fun addPetChance2Card(): JSONObject? {
        if (!MyProfile.mpProfile.isPetChance2Avail()) {
            return null
        }

        val info = RawData.current.pc2Info ?: return null

        // 3회/day
        val curTime = System.currentTimeMillis()
        val prevTime = PrefUtil.getLongValue("PC2CardExecDate", 0)
        if (MyTime.isSameDay(curTime, prevTime)) {
            val count = PrefUtil.getIntValue("PC2CardExecCount", 0)
            if (count >= 3) {
                return null
            }
            PrefUtil.setIntValue("PC2CardExecCount", count + 1)
        } else {
            PrefUtil.setLongValue("PC2CardExecDate", curTime)
            PrefUtil.setIntValue("PC2CardExecCount", 1)
        }

        val cardIds = resources.getStringArray(R.array.pet_chance_2_cards)
        val cardItem = JSONObject()

        try {
            var text: String = cardIds[AppInstance.getRandomInt(cardIds.size)]
            if (text.contains("[PET_NAME]")) {
                val splitStr = info.split("/")
                if (splitStr.size < 5) {
                    return null
                }
                val petId = splitStr[4]
                val petName = ObjResManager.getPetName(petId)
                text = text.replace("[PET_NAME]", IGaFormatter.apply(petName))
            }

            cardItem.put("type", "petChance2")
            cardItem.put("text", text)
        } catch (ignored: JSONException) {
            ignored.printStackTrace()
            return null
        }

        return cardItem
    }

    /**
     * Eligible only on days where the day difference to regDate leaves remainder 4 when divided by
     * 5, that is days 4, 9, 14 and so on. After that, the same three-per-day counter applies under
     * the CC keys.
     */
    private fun addCookieChanceCard(): JSONObject? {
        // 5일마다
        val regDate = MyProfile.mpProfile.regDate
        val nowTime = System.currentTimeMillis()
        val diffDays = TimeUtil.getDiffDay(nowTime, regDate)
        if (diffDays%5 != 4) {
            return null
        }

        // 3회/day
        val prevTime = PrefUtil.getLongValue("CCCardExecDate", 0)
        if (MyTime.isSameDay(nowTime, prevTime)) {
            val count = PrefUtil.getIntValue("CCCardExecCount", 0)
            if (count >= 3) {
                return null
            }
            PrefUtil.setIntValue("CCCardExecCount", count + 1)
        } else {
            PrefUtil.setLongValue("CCCardExecDate", nowTime)
            PrefUtil.setIntValue("CCCardExecCount", 1)
        }

        val cardIds = resources.getStringArray(R.array.cookie_chance_cards)
        val cardItem = JSONObject()

        try {
            cardItem.put("type", "cookieChance")
            cardItem.put("text", cardIds[AppInstance.getRandomInt(cardIds.size)])
        } catch (ignored: JSONException) {
            ignored.printStackTrace()
            return null
        }

        return cardItem
    }

    /**
     * Requests a random available entry under tag + "0", such as event0, and expects "text|link".
     * Fewer than two parts yields null, and extra parts are ignored. The raw entry is kept under
     * org.
     */
    private fun addCommonArticle(tag: String): JSONObject? {
        val orgData = MyProfile.mpPets.getRandomAvailablePetInfo(tag + "0") ?: return null

        var splitData = orgData.split("|")
        if (splitData.size < 2) {
            return null
        }

        val text = splitData[0]
        val link = splitData[1]

        val cardItem = JSONObject()

        try {
            cardItem.put("type", tag)
            cardItem.put("text", text)
            cardItem.put("link", link)
            cardItem.put("org", orgData)

        } catch (ignored: JSONException) {
            ignored.printStackTrace()
            return null
        }

        return cardItem
    }

    /**
     * Entries from pet0 are either "text" or "petId|text". With a single part petId is null, and
     * org.json's put with a null value leaves petId out of the card.
     */
    private fun addPetInfoCard(): JSONObject? {
        val orgData = MyProfile.mpPets.getRandomPetInfo("pet0") ?: return null
        val splitData = orgData.split("|")
        val petId = if (splitData.size == 1) null
        else splitData[0]
        val text = if (splitData.size == 1) splitData[0]
        else splitData[1]

        val cardItem = JSONObject()
        try {
            cardItem.put("type", "petInfo")
            cardItem.put("text", text)
            cardItem.put("petId", petId)
        } catch (ignored: JSONException) {
            ignored.printStackTrace()
            return null
        }
        return cardItem
    }

    /**
     * Scans every catalog pet once, starting at a random index and wrapping. Chicks and owned pets
     * are skipped, and each remaining pet becomes the candidate. The scan stops at the first intro
     * pet, so a non-intro pet is chosen only when no intro candidate exists, and then it is the
     * last one scanned. Example: with 10 pets and start 7, the scan visits 7, 8, 9, then 0 to 6.
     */
    private fun addPetRecommendCard(): JSONObject? {
        // 보유하지 않은 펫 중 인트로 펫을 우선 선택
        val petList = RawData.current.rawDataPets
        val petListSize = petList.size

        val startIndex = AppInstance.getRandomInt(petListSize)

        var petItem: RawDataPet? = null
        for (i in 0 until petListSize) {
            val nowItem = petList[(startIndex + i) % petListSize]
            if (PetInfo.isChick(nowItem.objId) || MyProfile.mpPets.hasPetId(nowItem.objId)) {
                continue
            }

            petItem = nowItem
            if (nowItem.isIntro) {
                break
            }
        }
        if (petItem == null) {
            return null
        }

        // 약 50% 확률로만 카드 추가
        val rnd = AppInstance.getRandomInt(100)
        // The random draw happens after the scan, and any value above 50 drops the card.
        if (rnd > 50) {
            return null
        }

        val petId = petItem.objId
        val cardItem = JSONObject()

        try {
            cardItem.put("type", "petRecommend")
            cardItem.put("petId", petId)
            cardItem.put("text", "")
        } catch (ignored: JSONException) {
            ignored.printStackTrace()
            return null
        }

        return cardItem
    }

    /**
     * Builds the tag strip only once; later pages and reloads return early because the container
     * already has children. The mine, notice and hot tags come first, followed by the server's
     * space-separated tags in order.
     */
    private fun updateHashTags(tags: String?) {
        if (layerTagContainer.childCount > 0)
            return

        addHashTag(layerTagContainer, getString(R.string.petcafe_ui_tag_mine))
        addHashTag(layerTagContainer, getString(R.string.petcafe_ui_notice))
        addHashTag(layerTagContainer, getString(R.string.petcafe_ui_hot))

        if (tags != null) {
            tags.split(" ").forEach {
                addHashTag(layerTagContainer, it)
            }
        }
    }

    /**
     * Each tag becomes a white 13sp TextView with 6dp side padding that fills the strip's height.
     * Tapping it opens a new ArticleListActivity for that text, whose preOnCreate decides the
     * mode. So tags equal to the notice or hot strings, or starting with @, open those modes.
     */
    private fun addHashTag(container: LinearLayout, tag: String) {
        val spaceWidthPx = 6f.dp2px

        val tagView = TextView(this).apply {
            text = tag
            textSize = 13f
            setTextColor(Color.WHITE)
            setPadding(spaceWidthPx, 0, spaceWidthPx, 0)
            gravity = Gravity.CENTER

            this.singleClick {
                executeHashTag((it as TextView).text.toString())
            }
        }

        val viewLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)

        container.addView(tagView, viewLp)
    }

    private fun executeHashTag(tag: String) {
        val intent = Intent(this, ArticleListActivity::class.java)
        intent.putExtra("hashTag", tag)
        startActivity(intent)
    }

    private fun showPetDetail(petId: String) {
        // Chick ids are replaced by the fixed id "2010" before the detail screen opens.
        val actPetId = if (PetInfo.isChick(petId)) "2010" else petId
        val intent = Intent(this, PetDetailActivity::class.java)
        intent.putExtra("petId", actPetId)
        startActivity(intent)
    }

    /**
     * Called from PetRecommendBindDataListener with a loaded resource. It casts objInfo to PetInfo
     * and fills in the description and the formatted adopt-now line.
     */
    internal fun updatePetRecommendItemView(convertView: View, resource: ObjResource) {
        val petInfo = resource.objInfo as PetInfo

        ControlUtil.setTextView(convertView, R.id.tv_text, petInfo.desc)

        val petName = petInfo.name
        val nowPetName = String.format(getString(R.string.petcafe_ui_adopt_now_pet), petName)
        ControlUtil.setTextView(convertView, R.id.tv_adopt_now, nowPetName)
    }

    /**
     * Without a resource, the plain text is shown. With one, the pet name is prefixed in bold
     * inside escaped &lt; &gt;, so the angle brackets render literally through toHtml.
     */
    internal fun updatePetInfoItemView(convertView: View, articleData: PetInfoArticleData?, resource: ObjResource?) {
        if (articleData == null) {
            return
        }

        if (resource == null) {
            ControlUtil.setTextView(convertView, R.id.tv_text, articleData.text)
        } else {
            val text = "<B>&lt;" + resource.objInfo!!.name + "&gt;</B> " + articleData.text
            val tvText = convertView.findViewById<TextView>(R.id.tv_text)
            tvText.text = text.toHtml
        }
    }

    private fun showPetPark() {
        startActivity(Intent(this, PetParkActivity::class.java))
    }

    override fun onJSONListViewStateChange(
        listView: JSONListViewBase<BaseArticleData>,
        isLoading: Boolean,
        itemCount: Int
    ) {
        // When loading starts, the empty view is prepared in case the result is empty, with art
        // and text chosen by mode and tab; outside my-actions the image is hidden. When loading
        // ends, an ad insertion is tried, with a pool refill if no ad is ready.
        if (isLoading) {
            val img = emptyView.findViewById<ImageView>(R.id.iv_empty)
            val emptyText = emptyView.findViewById<TextView>(R.id.tv_empty_list)

            if (isMyActions) {
                if ((myActionType == MyActionType.MyLikes) || (myActionType == MyActionType.MyFriends)) {
                    img.setImageResource(R.drawable.img_like_article_empty)
                    emptyText.text = getString(R.string.petcafe_ui_like_empty_text)
                } else {
                    img.setImageResource(R.drawable.img_my_article_empty)
                    val text = getString(R.string.petcafe_ui_my_empty_text)
                    emptyText.text = String.format(text, MyProfile.mpProfile.getNickname(false))
                }
            } else {
                img.visibility = View.GONE
                emptyText.text = getString(R.string.petcafe_ui_user_empty_text)
            }
        } else {
            checkInsertAd(true)
        }
    }

    override fun onJSONError(command: JSONCommand): Boolean {
        // Puts the request's error message into the empty-list text.
        ControlUtil.setTextView(this, R.id.tv_empty_list, command.errorMsg)
        return false
    }
    // </JSONListViewEvent>

    override fun onEventDispatched(eventId: Int, param: Any?) {
        // Params are cast without checks for each event. 64 carries an ArticleData or null, 68 an
        // ArticleData, 71 a member uid String and 72 the bookmark list; a param of another type
        // throws ClassCastException.
        when (eventId) {
            64 -> {
                if (param == null) {
                    // A null param defers a full reload to the next resume instead of reloading
                    // now.
                    needReload = true
                } else {
                    listView.updateArticle(param as ArticleData)
                }
            }

            68 -> {
                listView.removeArticle(param as ArticleData)
            }

            71 -> {
                listView.blockMemberUid(param as String)
            }

            84 -> {
                // Unlike the load-finished path, a pool notification never triggers another
                // prepare.
                checkInsertAd(false)
            }

            72 -> {
                handleBookmarkChanged(param as ArrayList<String>)
            }
        }
    }

    // region <perform user actions>
    fun handleBookmarkChanged(list: ArrayList<String>) {
        // ArrayList equality compares contents, so only a list with different tags is copied. This
        // activity's own dispatch passes its own list object, so no copy is made. The copy keeps
        // later local add and remove calls from changing the list another sender dispatched.
        if (list != bookmarkList) {
            bookmarkList = ArrayList(list)
        }
        updateBookmarkEnable()
        updateMyTagList()
    }

    private fun showNewArticleAcitvity() {
        // Writing is blocked first when the profile is not allowed, with a message giving
        // petCafeAllowCnt, and then when getBannedMessage is non-empty. Only after both checks
        // does the writer open.
        if (!MyProfile.mpProfile.isAllowPetcafe) {
            val txt = String.format(getString(R.string.petcafe_constraints), RawData.current.petCafeAllowCnt)
            showMessage(txt)
            return
        }
        val bannedMessage = MyProfile.mpProfile.getBannedMessage()
        if (bannedMessage!!.isNotEmpty()) {
            showMessage(bannedMessage)
            return
        }
        startActivity(Intent(this, WriteArticleActivity::class.java))
    }

    private fun updateMyActionButtons() {
        // Bolds the active tab of the three and renders the other two plain, looking each view up
        // by id on every call.
        if (myActionType == MyActionType.MyArticles) {
            var tv = findViewById<TextView>(R.id.tv_my_articles)
            tv.text = ("<B>" + getString(R.string.petcafe_ui_my_articles) + "</B>").toHtml
            tv = findViewById(R.id.tv_my_likes)
            tv.text = getString(R.string.petcafe_ui_my_likes).toHtml
            tv = findViewById(R.id.tv_my_friends)
            tv.text = getString(R.string.petcafe_ui_my_friends).toHtml
        } else if (myActionType == MyActionType.MyLikes) {
            var tv = findViewById<TextView>(R.id.tv_my_likes)
            tv.text = ("<B>" + getString(R.string.petcafe_ui_my_likes) + "</B>").toHtml
            tv = findViewById(R.id.tv_my_articles)
            tv.text = getString(R.string.petcafe_ui_my_articles).toHtml
            tv = findViewById(R.id.tv_my_friends)
            tv.text = getString(R.string.petcafe_ui_my_friends).toHtml
        } else if (myActionType == MyActionType.MyFriends) {
            var tv = findViewById<TextView>(R.id.tv_my_friends)
            tv.text = ("<B>" + getString(R.string.petcafe_ui_my_friends) + "</B>").toHtml
            tv = findViewById(R.id.tv_my_articles)
            tv.text = getString(R.string.petcafe_ui_my_articles).toHtml
            tv = findViewById(R.id.tv_my_likes)
            tv.text = getString(R.string.petcafe_ui_my_likes).toHtml
        }
    }

    private fun toggleBookMark() {
        // Requires a tag of at least two characters, because the request drops the first
        // character. The current state is read before the call and the opposite flag is sent, so a
        // bookmarked tag sends isBookmark=N.
        if (hashTag == null || hashTag!!.length < 2)
            return

        val isMyBookMark = isBookmarked
        showLoadingPopupView()

        JSONCommand(AppInstance.getAPIUrl("SetBookmark"))
            .param("tag", hashTag!!.substring(1))
            .param("isBookmark", if (isMyBookMark) "N" else "Y")
            .listener { result ->
                if (isActivityDestroyed) return@listener
                hideLoadingPopupView()
                handleSetBookmarkCommand(result as JSONCommand)
            }.execute()
    }

    /**
     * True only when a list is loaded and contains hashTag exactly as shown, first character
     * included.
     */
    private val isBookmarked: Boolean
        get() {
            return bookmarkList != null
                    && hashTag != null
                    && bookmarkList!!.indexOf(hashTag!!) != -1
        }

    /**
     * On success, the local list is flipped to match the request. The tag is removed if present;
     * otherwise it is added at the front, and the list is created if needed. The updated list is
     * broadcast as event 72 to every registered list screen, including this one, and each
     * receiving handler refreshes its button and tag strip.
     */
    private fun handleSetBookmarkCommand(command: JSONCommand) {
        if (command.isFailed) {
            showMessage(command.errorMsg)
            return
        }

        if (this.isBookmarked) {
            bookmarkList!!.remove(hashTag!!)
        } else {
            if (bookmarkList == null) bookmarkList = ArrayList()
            bookmarkList!!.add(0, hashTag!!)
        }

        EventDispatcher.dispatchEvent(72, bookmarkList)
    }

    private fun updateBookmarkEnable() {
        btnBookMark.isSelected = this.isBookmarked
    }

    /**
     * Only the my-actions screen shows bookmarks. The strip is cleared first so that repeated
     * calls do not duplicate tags.
     */
    private fun updateMyTagList() {
        if (!isMyActions)
            return

        myTagLayer.removeAllViews()

        if (bookmarkList == null)
            return

        for (tag in bookmarkList!!) {
            addHashTag(myTagLayer, tag)
        }
    }

    private fun showFreeOfferWall() {
        startActivity(Intent(this, OfferwallActivity::class.java))
    }

    private fun showCookieStore() {
        startActivity(Intent(this, MyCookieActivity::class.java))
    }
    // endregion </perform user actions>

    override fun checkOnRefresh(): Boolean {
        return false
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_article_list
    }

    override fun getScreenName(): String {
        return "펫카페 글 목록"
    }

    override fun needPauseAPICommand(command: JSONCommand): Boolean {
        return false
    }

    /**
     * Default row holder: casts the data to ArticleData and hands this activity to the card as its
     * listener.
     */
    inner class ArticleViewHolder(itemView: View) :
        JSONListViewBase.BaseViewHolder<BaseArticleData>(itemView) {

        override fun bindData(position: Int, data: BaseArticleData) {
            val cardView = itemView as ArticleCardView
            val articleData = data as ArticleData

            cardView.setArticleData(articleData, ArticleViewType.List)
            cardView.listener = this@ArticleListActivity
        }
    }

    inner class PetInfoViewHolder(itemView: View) :
        JSONListViewBase.BaseViewHolder<BaseArticleData>(itemView) {
        var tvText: TextView = itemView.findViewById(R.id.tv_text)
        var articleData: PetInfoArticleData? = null

        override fun bindData(position: Int, data: BaseArticleData) {
            val activity = this@ArticleListActivity
            articleData = data as PetInfoArticleData

            // Cleared on bind so that a recycled view does not show the previous card's text while
            // the pet resource loads.
            tvText.text = ""

            itemView.singleClick {
                AnalyticsManager.reportEvent("pet_info_card")
                val petId = articleData!!.petId
                // An empty petId opens the pet park; any other id opens that pet's detail.
                if (petId.isEmpty())
                    activity.showPetPark()
                else
                    activity.showPetDetail(petId)
            }

            if (articleData!!.petId.isNotEmpty()) {
                // The listener reads holder.articleData when the result arrives, so the text
                // follows whatever the holder is bound to at that moment.
                ObjResManager.requestObjResource(
                    this@ArticleListActivity.applicationContext,
                    "pet",
                    articleData!!.petId,
                    PetInfoBindDataListener(this@ArticleListActivity, itemView, this)
                )
            } else {
                activity.updatePetInfoItemView(itemView, articleData, null)
            }
        }
    }

    /**
     * Forwards the resource, possibly null, to updatePetInfoItemView; a null resource falls back
     * to the plain text.
     */
    internal class PetInfoBindDataListener(private val activity: ArticleListActivity, private val convertView: View, private val holder: PetInfoViewHolder) : ObjResRequestListener {

        override fun onObjResourceResult(resource: ObjResource?) {
            activity.updatePetInfoItemView(convertView, holder.articleData, resource)
        }
    }

    inner class PetRecommendViewHolder(itemView: View) :
        JSONListViewBase.BaseViewHolder<BaseArticleData>(itemView) {
        var articleData: PetRecommendArticleData? = null
        var iv: ImageView = itemView.findViewById(R.id.iv_pet_face)
        var tvText: TextView = itemView.findViewById(R.id.tv_text)
        var tvAdoptNow: TextView = itemView.findViewById(R.id.tv_adopt_now)

        override fun bindData(position: Int, data: BaseArticleData) {
            val activity = this@ArticleListActivity
            articleData = data as PetRecommendArticleData

            val petId = articleData!!.petId
            // The icon is loaded directly with a default drawable. The description and adopt text
            // are cleared below and filled in later by the listener.
            iv.setImageBitmap(ObjResManager.loadPetIconBitmap(petId, "pet_large_$petId.png", R.drawable.pet_large_default))
            ObjResManager.requestObjResource(
                this@ArticleListActivity,
                "pet",
                petId,
                PetRecommendBindDataListener(
                    this@ArticleListActivity,
                    itemView
                )
            )

            tvText.text = ""
            tvAdoptNow.text = ""

            itemView.singleClick {
                AnalyticsManager.reportEvent("recommend_pet_card")
                activity.showPetDetail(articleData!!.petId)
            }
        }
    }

    /**
     * Ignores a null resource, so the cleared texts stay empty.
     */
    internal class PetRecommendBindDataListener(private val activity: ArticleListActivity, private val convertView: View) : ObjResRequestListener {

        override fun onObjResourceResult(resource: ObjResource?) {
            activity.updatePetRecommendItemView(convertView, resource ?: return)
        }
    }

    inner class CookieChanceViewHolder(itemView: View) :
        JSONListViewBase.BaseViewHolder<BaseArticleData>(itemView) {
        var tvText: TextView = itemView.findViewById(R.id.tv_text)
        var articleData: CookieChanceArticleData? = null

        override fun bindData(position: Int, data: BaseArticleData) {
            val activity = this@ArticleListActivity

            articleData = data as CookieChanceArticleData
            tvText.text = articleData!!.text

            itemView.singleClick {
                AnalyticsManager.reportEvent("cookie_chance_card")

                // Setting the CC daily count to 3 stops cookie cards for the rest of the stored
                // day. The row is then removed and the offerwall opened.
                PrefUtil.setIntValue("CCCardExecCount", 3)

                activity.listView.removeItem(articleData!!)
                activity.showFreeOfferWall()
            }
        }
    }

    inner class CommonInfoViewHolder(itemView: View) :
        JSONListViewBase.BaseViewHolder<BaseArticleData>(itemView) {
        var tvText: TextView = itemView.findViewById(R.id.tv_text)
        var ivArticle: ImageView = itemView.findViewById(R.id.iv_article_image)
        var articleData: CommonInfoArticleData? = null

        override fun bindData(position: Int, data: BaseArticleData) {
            val activity = this@ArticleListActivity

            articleData = data as CommonInfoArticleData

            // Ad-type cards report ad_view with their link on every bind, so a card that is
            // rebound reports again.
            if (articleData!!.articleType == ArticleType.Ad) {
                AnalyticsManager.reportEvent("ad_view", Bundle().also {
                    it.putString("name", articleData!!.link)
                })
            }

            tvText.text = articleData!!.text

            when (articleData!!.articleType) {
                ArticleType.Event -> ivArticle.setImageResource(R.drawable.img_special_event)
                ArticleType.Info -> ivArticle.setImageResource(R.drawable.img_special_info)
                ArticleType.Ad -> ivArticle.setImageResource(R.drawable.img_special_ad)
                else -> {}
            }

            // The click reports an event by card type, passes the original text to
            // NewsCountMngr.blockNewsExpression and then opens the link.
            itemView.singleClick {
                when (articleData!!.articleType) {
                    ArticleType.Info -> AnalyticsManager.reportEvent("info_card")
                    ArticleType.Ad -> {
                        AnalyticsManager.reportEvent("ad_card")
                        AnalyticsManager.reportEvent("ad_click", Bundle().also {
                            it.putString("name", articleData!!.link)
                        })
                    }
                    else -> AnalyticsManager.reportEvent("event_card")
                }
                NewsCountMngr.blockNewsExpression(articleData!!.orgText)
                AppUtil.executeUrl(activity, articleData!!.link, true)
            }
        }
    }

    inner class PetChance2ViewHolder(itemView: View) :
        JSONListViewBase.BaseViewHolder<BaseArticleData>(itemView) {
        var iv: ImageView = itemView.findViewById(R.id.iv_pet_chance_2)
        var tvText: TextView = itemView.findViewById(R.id.tv_text)
        var articleData: PetChance2ArticleData? = null

        override fun bindData(position: Int, data: BaseArticleData) {
            val activity = this@ArticleListActivity
            articleData = data as PetChance2ArticleData

            val d = iv.drawable
            // The layout's image must hold an AnimationDrawable, or this cast throws; the
            // animation is started on every bind.
            val ad = d as AnimationDrawable
            ad.start()

            tvText.text = articleData!!.text

            itemView.singleClick {
                AnalyticsManager.reportEvent("pet_chance_card_2")

                // The count is set to 3 so that no more PC2 cards appear today, then the row is
                // removed and the offerwall opened.
                PrefUtil.setIntValue("PC2CardExecCount", 3)

                activity.listView.removeItem(articleData!!)
                activity.showFreeOfferWall()
            }
        }
    }

    inner class PackageViewHolder(itemView: View) :
        JSONListViewBase.BaseViewHolder<BaseArticleData>(itemView) {
        var ivGiftBox: ImageView = itemView.findViewById(R.id.iv_gift_box)
        var tvText: TextView = itemView.findViewById(R.id.tv_text)
        var articleData: PkgChanceArticleData? = null

        override fun bindData(position: Int, data: BaseArticleData) {
            val activity = this@ArticleListActivity
            articleData = data as PkgChanceArticleData

            val d = ivGiftBox.drawable
            // Same requirement as above: the gift box image must hold an AnimationDrawable.
            val ad = d as AnimationDrawable
            ad.start()

            tvText.text = articleData!!.text

            itemView.singleClick {
                AnalyticsManager.reportEvent("package_card")

                // The count is set to 3 so that no more package cards appear today, then the row
                // is removed and the cookie store opened.
                PrefUtil.setIntValue("PKGCardExecCount", 3)

                activity.listView.removeItem(articleData!!)

                activity.showCookieStore()
            }
        }
    }

    inner class NativeAdViewHolder(itemView: View) : JSONListViewBase.BaseViewHolder<BaseArticleData>(itemView) {
        override fun bindData(position: Int, data: BaseArticleData) {
            data as NativeAdArticleData
            // Finds the ad by the row's serial and lets it fill the item view; if no ad is found,
            // the view stays as inflated.
            val adItem = adMap[data.articleUid]
            if (adItem != null) {
                adItem.setContentView(itemView as ViewGroup)
            }
        }
    }
}
