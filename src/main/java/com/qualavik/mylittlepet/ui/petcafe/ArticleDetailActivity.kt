/*
 * Shows one article with its comment thread, where the user can page in older comments, write a
 * comment, delete their own and report others'. The article comes from the saved bundle, the
 * "articleData" extra, or a server fetch by uid. In the fetch case, setup of the content view
 * waits until handleGetArticleInfoCommand calls tryExecuteInitContentView. Every server call is a
 * JSONCommand with this activity as listener, and onCommandCompleted routes each result to a
 * handler by its tag. Count changes are broadcast as event 64, and incoming events 68 and 69 close
 * this screen or mark it for reload.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnCommandCompletedListener
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.SimpleTextWatcher
import com.qualavik.appframework.util.toHtml
import com.qualavik.appframework.util.singleClick
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.WordManager
import com.qualavik.mylittlepet.ui.etc.BugReportActivity
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity
import com.qualavik.mylittlepet.util.TimeUtil
import com.qualavik.mylittlepet.util.setMasterGrade
import com.qualavik.mylittlepet.util.setTextView

/**
 * Acts as listener for command results, dispatched events and long clicks on comment rows, and as
 * the card view's listener.
 */
class ArticleDetailActivity : ArticleBaseActivity(), OnCommandCompletedListener, OnEventDispatchedListener, View.OnLongClickListener {

    private lateinit var articleData: ArticleData
    /**
     * True once articleData holds a value, so it guards every read of the lateinit field. Its
     * value is read back from the saved bundle on recreation.
     */
    private var articleDataLoaded = false

    @SetViewId(R.id.btn_send) private lateinit var btnSend: View
    @SetViewId(R.id.tv_title) private lateinit var tvTitle: TextView
    @SetViewId(R.id.et_comment) private lateinit var etComment: EditText
    private lateinit var headerView: View
    private lateinit var btnMore: View
    @SetViewId(R.id.list_view) private lateinit var listView: ListView
    private lateinit var cardView: ArticleCardView
    /**
     * Set by confirmDeleteComment and read by both the delete request and its result handler, so
     * only one pending delete is tracked at a time.
     */
    private var selectedComment: ArticleComment? = null

    /**
     * Paging cursor taken from the last comment-list response. Null means the next request starts
     * from the first page, and its result clears the list.
     */
    private var prevUid: String? = null
    /**
     * Sent with every write request. It is set in preOnCreate and raised after each successful
     * write.
     */
    private var tseq: Int = 0
    private var hasMore: Boolean = false
    /**
     * Read from the first page's response and reused for later pages. Authors are matched by
     * substring containment.
     */
    private var blockList: String? = null
    /**
     * Set by event 69 and consumed the next time the content view resumes.
     */
    private var needReload: Boolean = false

    lateinit var adapter: ArrayAdapter<ArticleComment>

    /**
     * Returns true only when articleData is ready. Sources are tried in order: saved bundle,
     * "articleData" extra, then "articleUid" from the extra or the deep-link query. With none of
     * them the screen finishes. With only a uid it starts a fetch and returns false.
     */
    override fun preInitContentView(savedInstanceState: Bundle?): Boolean {
        if (!super.preInitContentView(savedInstanceState)) return false
        if (savedInstanceState != null) {
            articleDataLoaded = savedInstanceState.getBoolean("articleDataLoaded")
            if (articleDataLoaded) {
                // A true flag in the bundle is taken to mean the parcel is present too.
                articleData = savedInstanceState.getParcelable("articleData")!!
            }
        }
        if (!articleDataLoaded) {
            var articleData = intent.getParcelableExtra<ArticleData>("articleData")
            if (articleData == null) {
                val articleUid = intent.getStringExtra("articleUid") ?: intent.data?.getQueryParameter("articleUid")
                if (articleUid == null) {
                    finish()
                    return false
                }
                requestArticleInfo(articleUid)
                return false
            }
            this.articleData = articleData
            articleDataLoaded = true
        }
        return true
    }

    override fun initContentView() {
        super.initContentView()
        connectViewIds()
        // The friend's name is wrapped in bold tags, formatted into the title string, then
        // rendered as HTML by toHtml.
        val nickname = String.format("<B>%s</B>", articleData.friendInfo.name)
        val title = getString(R.string.petcafe_ui_detail_title).format(nickname)
        tvTitle.text = title.toHtml

        headerView = safeInflate(R.layout.view_article_detail_header)
        btnMore = headerView.findViewById<View>(R.id.btn_more)
        // Loads the next older page using the current prevUid cursor.
        btnMore.singleClick { requestArticleCommentList(false) }

        cardView = headerView.findViewById<ArticleCardView>(R.id.card_view).apply {
            setArticleData(this@ArticleDetailActivity.articleData, ArticleViewType.Detail)
            listener = this@ArticleDetailActivity
        }
        listView.addHeaderView(headerView)
        initAdapter()

        etComment.addTextChangedListener(object: SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSendButtonEnable()

            }
        })
        // Only non-blank text is sent. Returning false for blank input leaves the action to
        // default handling.
        etComment.setOnEditorActionListener { v, actionId, event ->
            if (v.text.toString().trim { it <= ' ' }.isEmpty()) return@setOnEditorActionListener false
            sendWriteCommentRequest()
            return@setOnEditorActionListener true
        }
        updateSendButtonEnable()

        // These observers are removed again in onDestroy.
        EventDispatcher.registerObserver(68, this)
        EventDispatcher.registerObserver(69, this)
        requestArticleCommentList(true)
    }

    override fun handleOnUserDataReady(succeeded: Boolean) {
        super.handleOnUserDataReady(succeeded)
    }

    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)
        // The value is seconds since the epoch. If it is not above the last value handed out, the
        // screen gets lastTSeq + 1, so no two screens share a value.
        tseq = (System.currentTimeMillis()/1000).toInt()
        if (tseq <= lastTSeq) tseq = lastTSeq + 1
        // lastTSeq lives in the companion, so it is shared by every instance of this screen in the
        // process.
        lastTSeq = tseq
    }

    override fun onDestroy() {
        super.onDestroy()
        EventDispatcher.unregisterObserver(68, this)
        EventDispatcher.unregisterObserver(69, this)
    }

    override fun onContentViewResume() {
        super.onContentViewResume()
        // The flag is cleared before the fetch, so one event causes one reload. Because
        // articleDataLoaded is already true, a successful fetch goes to updateArticleData rather
        // than repeating setup.
        if (needReload) {
            needReload = false
            requestArticleInfo(articleData.articleUid)
        }
    }

    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        finish()
    }

    @OnClick(R.id.btn_send)
    fun onSendClick() {
        sendWriteCommentRequest()
    }

    @OnClick(R.id.btn_other_articles)
    fun onOtherArticlesClick() {
        showOtherArticles()
    }

    /**
     * Uses two view types so recycling never hands a placeholder layout to a real comment or the
     * reverse. Type 1 is the placeholder, marked by an empty commentUid. Type 0 is a normal
     * comment.
     */
    private fun initAdapter() {
        val that = this
        adapter = object: ArrayAdapter<ArticleComment>(this, 0) {
            override fun getViewTypeCount(): Int {
                return 2
            }
            override fun getItemViewType(position: Int): Int {
                val item = adapter.getItem(position)!!
                return if (item.commentUid.isEmpty()) 1 else 0
            }
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val item = adapter.getItem(position)!!
                if (item.commentUid.isEmpty()) {
                    // The placeholder row has no data to bind, so a recycled view is returned
                    // unchanged.
                    return convertView ?: safeInflate(R.layout.row_article_comment_empty)
                }
                val view: View = convertView ?: safeInflate(R.layout.row_article_comment)
                that.initCommentView(view, item)
                return view
            }
        }
        listView.adapter = adapter
    }

    /**
     * Rebinds every field on each call because rows are recycled. The row's tag holds the comment
     * so onLongClick can recover it. A long click deletes only the user's own comment, while a
     * plain click offers a report for any row.
     */
    fun initCommentView(convertView: View, comment: ArticleComment) {
        convertView.findViewById<ImageView>(R.id.image_user_profile)!!.apply {
            Constants.setProfileImage(this, comment.profileImage, R.drawable.icon_noti_default)
            tag = comment
            singleClick { showProfile(comment.memberUid) }
        }

        convertView.findViewById<TextView>(R.id.tv_row_nickname)!!.apply {
            text = comment.nickname
            tag = comment
            singleClick { showProfile(comment.memberUid) }
        }
        ControlUtil.setMasterGrade(convertView.findViewById(R.id.iv_master_grade), comment.masterGrade)
        ControlUtil.setTextView(convertView, R.id.tv_row_regdate, TimeUtil.getPetCafeRecentTimeString(comment.regDate))
        ControlUtil.setTextView(convertView, R.id.tv_row_message, comment.comment)

        convertView.tag = comment
        convertView.setOnLongClickListener(this)
        convertView.singleClick { confirmReportComment(comment) }
    }

    private fun showProfile(memberUid: String) {
        val intent = Intent(this, UserProfileActivity::class.java)
        intent.putExtra("friendUid", memberUid)
        startActivity(intent)
    }

    /**
     * Reuses the list endpoint filtered by articleUid. The handler reads only the first element of
     * "articleList".
     */
    private fun requestArticleInfo(articleUid: String) {
        showLoadingPopupView()
        JSONCommand(AppInstance.getAPIUrl("GetArticleList"))
            .param("articleUid", articleUid)
            .tag(CID_GET_ARTICLE_INFO)
            .listener(this)
            .execute()
    }

    /**
     * With reload true the cursor is cleared and the first page is fetched. Otherwise the current
     * prevUid asks for the next older page.
     */
    private fun requestArticleCommentList(reload: Boolean) {
        if (reload) {
            prevUid = null
        }
        showLoadingPopupView()
        val command = JSONCommand(AppInstance.getAPIUrl("GetArticleCommentList"))
        prevUid?.let { command.param("prevUid", it) }
        command.param("articleUid", articleData.articleUid)
            .tag(CID_GET_COMMENT_LIST)
            .listener(this)
            .execute()
    }


    override fun onCommandCompleted(command: Command) {
        // Results arriving after destruction are dropped, since every handler touches views.
        if (isActivityDestroyed) return
        hideLoadingPopupView()

        when (command.tag) {
            CID_GET_COMMENT_LIST -> handleGetCommentListCommand(command as JSONCommand)
            CID_WRITE_ARTICLE_COMMENT -> handleWriteArticleCommentCommand(command as JSONCommand)
            CID_GET_ARTICLE_INFO -> handleGetArticleInfoCommand(command as JSONCommand)
            CID_DELETE_ARTICLE_COMMENT -> handleDeleteArticleComment(command as JSONCommand)
        }
    }

    /**
     * Closes this screen whenever the base class reports the block as handled.
     */
    override fun handleSetBlockUserCommand(command: JSONCommand): Boolean {
        if (super.handleSetBlockUserCommand(command)) {
            finish()
            return true
        }
        return false
    }

    /**
     * Returns true for no rows, or for a single row that is the placeholder. For example, one row
     * with an empty commentUid gives true, and two rows give false.
     */
    private fun isListEmpty(): Boolean {
        val count = adapter.count
        if (count == 0) return true
        if (count > 1) return false
        return adapter.getItem(0)!!.commentUid.isEmpty()
    }

    private fun handleWriteArticleCommentCommand(command: JSONCommand) {
        if (command.isFailed) {
            showMessage(command.errorMsg)
            return
        }
        // Moves past both this screen's value and the shared one, so the next write carries a new
        // value. For example, tseq 1001 and lastTSeq 1003 give 1004.
        tseq = maxOf(tseq, lastTSeq) + 1
        lastTSeq = tseq

        if (isListEmpty()) {
            // Drops the placeholder before a real comment is appended.
            if (adapter.count > 0) adapter.remove(adapter.getItem(0))
        }

        // An empty body carries no comment to show, so the whole list is reloaded from the first
        // page.
        if (command.getBody().length() == 0) {
            etComment.setText("")
            requestArticleCommentList(true)
        } else {
            // 정상적으로 댓글을 단 경우
            val newComment = ArticleComment(command.getBody())
            // The grade is overwritten with the current user's own profile grade.
            newComment.masterGrade = MyProfile.mpProfile.masterGrade
            adapter.add(newComment)
            adapter.notifyDataSetChanged()
            // New comments go last, so the list scrolls to the final row.
            listView.setSelection(adapter.count-1)
            etComment.setText("")
            articleData.updateCommentCount(articleData.commentCount+1)
            handleUpdateArticleData()
        }
    }

    private fun handleGetArticleInfoCommand(command: JSONCommand) {
        if (command.isFailed) {
            // The screen closes only after the user dismisses the message.
            showMessage(command.errorMsg) {
                finish()
            }
            return
        }

        val articleList = JSONUtil.getJsonArray(command.getBody(), "articleList")
        // A missing or empty list closes the screen without a message.
        if (articleList == null || articleList.length() == 0) {
            finish()
            return
        }
        val jo = JSONUtil.getJsonObject(articleList, 0)!!
        this.articleData = ArticleData(jo)
        // The first successful load finishes the deferred setup, and later loads only refresh the
        // card. Event 64 is dispatched in both cases.
        if (!articleDataLoaded) {
            articleDataLoaded = true
            tryExecuteInitContentView()
        } else {
            updateArticleData(this.articleData)
        }
        EventDispatcher.dispatchEvent(64, articleData)
    }

    private fun handleGetCommentListCommand(command: JSONCommand) {
        if (command.isFailed) {
            showMessage(command.errorMsg)
            return
        }

        val body = command.getBody()
        hasMore = "Y" == JSONUtil.getJsonString(body, "hasMore")
        updateHasMoreList()

        // Must be read before prevUid is overwritten below, because it tells a first page from an
        // older page.
        val fromFirst = prevUid == null
        if (fromFirst) {
            adapter.clear()
            blockList = JSONUtil.getJsonString(body, "blockList", "")
        }

        prevUid = JSONUtil.getJsonString(body, "prevUid")
        val oldCount = adapter.count

        // Records the first visible position and its top offset so the view can stay in place
        // after rows are inserted above it. If position 0 (the header) is first and another child
        // exists, the second child's offset is used.
        var prevPos = -1
        var prevTop = -1
        val childCount = listView.childCount
        if (!fromFirst && childCount > 0) {
            prevPos = listView.firstVisiblePosition
            val child = listView.getChildAt(if (prevPos == 0 && childCount > 1) 1 else 0)
            prevTop = child.top
        }

        JSONUtil.getJsonArray(body, "comments")?.let { ja ->
            for (i in 0 until ja.length()) {
                val jo = JSONUtil.getJsonObject(ja, i)!!
                val comment = ArticleComment(jo)

                // Comments from blocked users are skipped, except those written by the current
                // user.
                val isBlocked = blockList?.contains(comment.memberUid) == true
                        || MyProfile.mpBlockUser.isBlockedUser(comment.memberUid)
                if (isBlocked && comment.memberUid != MyProfile.memberUid) continue
                // Each comment is inserted at index 0, which reverses the response order. A
                // response of [c3, c2, c1] puts c1, c2, c3 ahead of the existing rows.
                adapter.insert(comment, 0)
            }
        }

        val newCount = adapter.count
        // This count covers only kept comments and is taken before any placeholder is added.
        if (newCount == 0) {
            adapter.add(ArticleComment()) // placeholder row for an empty list
        }
        adapter.notifyDataSetChanged()

        // Shifts the saved position by the number of rows added above it. For example, prevPos 3
        // with 5 new rows selects position 9 at the old offset.
        val diff = adapter.count - oldCount
        if (prevPos != -1 && diff > 0) {
            listView.setSelectionFromTop(prevPos + diff + 1, prevTop)
        }
        // The stored count is synced only after the last page has loaded. The visible count
        // excludes filtered comments.
        if (!hasMore && articleData.commentCount != newCount) {
            articleData.updateCommentCount(newCount)
            handleUpdateArticleData()
        }

    }

    /**
     * A ban message or a bad-word message stops the send before any request is made. The text is
     * trimmed of characters up to and including space.
     */
    private fun sendWriteCommentRequest() {
        val bannedMessage = MyProfile.mpProfile.getBannedMessage()
        if (bannedMessage.isNotEmpty()) {
            showMessage(bannedMessage)
            return
        }

        val comment = etComment.text.toString().trim { it <= ' ' }
        val msg = WordManager.checkBadWords(comment)
        if (msg.isNotEmpty()) {
            showMessage(msg)
            return
        }

        showLoadingPopupView()
        JSONCommand(AppInstance.getAPIUrl("WriteArticleComment"))
            .param("articleUid", articleData.articleUid)
            .param("comment", comment)
            .param("tseq", "$tseq")
            .tag(CID_WRITE_ARTICLE_COMMENT)
            .listener(this)
            .execute()
    }

    private fun updateHasMoreList() {
        // Hiding the button when no more pages exist also stops further paging requests.
        btnMore.visibility = if(hasMore) View.VISIBLE else View.GONE
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {
        when (eventId) {
            68 -> {
                // Event 68 carries an ArticleData, while event 69 carries a uid that is compared
                // directly.
                val articleUid = (param as ArticleData).articleUid
                if (articleUid == articleData.articleUid) finish()
            }
            69 -> {
                if (articleData.articleUid == param) {
                    needReload = true
                }
            }
        }
    }

    /**
     * Refreshes the card's counts first, then tells observers through event 64.
     */
    override fun handleUpdateArticleData() {
        cardView.updateLikeCount()
        cardView.updateCommentCount()
        EventDispatcher.dispatchEvent(64, articleData)
    }

    override fun handleDeleteArticleData() {
        // This screen observes event 68 itself, and since the uid matches, it finishes as a
        // result.
        EventDispatcher.dispatchEvent(68, articleData)
    }

    private fun updateArticleData(newData: ArticleData) {
        articleData = newData
        cardView.setArticleData(articleData, ArticleViewType.Detail)
    }

    private fun updateSendButtonEnable() {
        val enable = etComment.text.toString().trim { it <= ' ' }.isNotEmpty()
        btnSend.isEnabled = enable
        // A disabled button is shown at half opacity.
        btnSend.alpha = if (enable) 1.0.toFloat() else 0.5.toFloat()
    }

    private fun showOtherArticles() {
        // A true result means a ban message was shown, so navigation stops.
        if (MyProfile.mpProfile.showBannedMessage(this)) return
        val intent = Intent(this, ArticleListActivity::class.java)
        intent.putExtra("targetUid", articleData.friendInfo.memberUid)
        intent.putExtra("targetName", articleData.friendInfo.name)
        startActivity(intent)
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_article_detail
    }

    override fun getScreenName(): String {
        return "펫카페 상세"
    }

    override fun needShowUserDataProgress(): Boolean {
        return false
    }

    override fun onLongClick(v: View): Boolean {
        val comment = v.tag as ArticleComment
        if (comment.memberUid == MyProfile.memberUid) {
            confirmDeleteComment(comment)
            return true
        }
        // Returning false for other users' comments leaves the long click unconsumed.
        return false
    }

    private fun confirmDeleteComment(comment: ArticleComment) {
        // Kept for the confirm callback, which runs after this method has returned.
        selectedComment = comment
        val message = getString(R.string.petcafe_alert_delete_comment)
        showConfirmMessage("", message, { requestDeleteArticleComment() }, null)
    }

    private fun requestDeleteArticleComment() {
        showLoadingPopupView()
        JSONCommand(AppInstance.getAPIUrl("DeleteArticleComment"))
            .param("articleUid", articleData.articleUid)
            .param("commentUid", selectedComment!!.commentUid)
            .tag(CID_DELETE_ARTICLE_COMMENT)
            .listener(this)
            .execute()
    }

    private fun handleDeleteArticleComment(command: JSONCommand) {
        if (command.isFailed) {
            showMessage(command.errorMsg) {
                // After a failed delete, the article is re-fetched once the message is dismissed.
                requestArticleInfo(articleData.articleUid)
            }
            return
        }
        // The local list and the count change only after the server confirms the delete.
        adapter.remove(selectedComment)
        adapter.notifyDataSetChanged()
        articleData.updateCommentCount(articleData.commentCount-1)
        handleUpdateArticleData()
    }

    private fun confirmReportComment(comment: ArticleComment) {
        val message = getString(R.string.petcafe_confirm_report_comment)
        // The "[[NICKNAME]]" token in the string resource is replaced with the comment author's
        // name.
        showConfirmMessage(message.replace("[[NICKNAME]]", comment.nickname), {
            reportComment(comment)
        }, null)
    }

    private fun reportComment(comment: ArticleComment) {
        // The report screen gets both the uids and the parcelable article and comment objects.
        val intent = Intent(this, BugReportActivity::class.java)
        intent.putExtra("reportType", "comment")
        intent.putExtra("articleUid", articleData.articleUid)
        intent.putExtra("articleData", articleData)
        intent.putExtra("commentUid", comment.commentUid)
        intent.putExtra("commentData", comment)
        startActivity(intent)
    }

    companion object {
        /**
         * Shared by all instances in the process, so tseq values keep increasing across screens.
         */
        private var lastTSeq = 0

        /**
         * Tags that route each command result in onCommandCompleted.
         */
        private const val CID_GET_COMMENT_LIST = 1
        private const val CID_WRITE_ARTICLE_COMMENT = 2
        private const val CID_GET_ARTICLE_INFO = 3
        private const val CID_DELETE_ARTICLE_COMMENT = 4
    }
}
