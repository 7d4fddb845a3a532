/*
 * Shows a comment log for the signed-in user or, when a friend uid is passed in the intent, for
 * that friend, and lets the user post and delete comments. initContentView wires the views and
 * starts the first page request. Paged results come back through onCommandCompleted, which routes
 * them by command tag. The list handler builds the adapter on first use, reverses each page into
 * it and scrolls. Shared fields tie the steps together: listCommand blocks overlapping list
 * requests, prevUid is the paging cursor, and selectedItem carries the row being deleted across
 * the confirmation dialog.
 */
package com.qualavik.mylittlepet.ui.friend

import android.content.Intent
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.OnCommandCompletedListener
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.SimpleTextWatcher
import com.qualavik.appframework.util.getToHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.WordManager
import com.qualavik.mylittlepet.util.TimeUtil
import com.qualavik.mylittlepet.util.setMasterGrade
import com.qualavik.mylittlepet.util.setTextView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Receives the list and delete results through onCommandCompleted; the write request uses its own
 * lambda listener instead.
 */
class UserLogActivity : BaseAppActivity(), OnCommandCompletedListener {
    @SetViewId(R.id.list_view)     lateinit var listView : ListView
    @SetViewId(R.id.et_comment)    lateinit var etComment : EditText
    @SetViewId(R.id.tv_title)      lateinit var tvTitle : TextView
    @SetViewId(R.id.btn_write_comment) lateinit var btnWriteComment : ImageButton

    /**
     * Set on every reset and cleared after the first page is handled, so the read date is stored
     * once per reset.
     */
    private var needUpdateLastDate = false
    /**
     * Copy of the stored read date in milliseconds, taken on reset; 0 turns off the isNew marking.
     */
    private var lastReadDate = 0L
    private var friendName = ""
    /**
     * An empty value means the log being shown is the user's own.
     */
    internal var friendUid = ""
    /**
     * True while a write is in flight; blocks a second send and keeps the send button disabled.
     */
    private var isSending = false

    override fun getScreenName(): String {
        return "user_log"
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_user_log
    }

    override fun initContentView() {
        // A missing extra becomes an empty string, so an intent without extras opens the user's
        // own log.
        friendUid = intent.getStringExtra("friendUid") ?: ""
        friendName = intent.getStringExtra("friendName") ?: ""

        connectViewIds()

        etComment.addTextChangedListener(object: SimpleTextWatcher() {
            override fun afterTextChanged(p0: Editable?) {
                updateSendEnable()
            }
        })

        // Sets the starting state: with an empty field the button starts disabled and half
        // transparent.
        updateSendEnable()

        listView.setEmptyView(findViewById(R.id.layer_empty_view))

        // The request is asynchronous, so the title below is set before any rows arrive.
        requestNextItems(true)

        if (friendUid.isEmpty()) {
            var message = getString(R.string.comment_ui_my_comments)
            tvTitle.text = message.getToHtml()
        } else {
            var format = getString(R.string.comment_ui_friend_comments)
            var message = String.format(format, friendName)
            tvTitle.text = message.getToHtml()
        }
    }

    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        finish()
    }

    @OnClick(R.id.btn_write_comment)
    fun onWriteCommentClick() {
        if (isSending) return

        // A non-empty ban message blocks writing and is shown instead.
        val banMessage = MyProfile.mpProfile.getBannedMessage()
        if (banMessage.isNotEmpty())  {
            showMessage(banMessage)
            return
        }

        sendWriteLogReuqest()
    }

    /**
     * Inflates an error row whose title holds the no-item text.
     */
    private fun createEmptyView(): View {
        val view = safeInflate(R.layout.row_error_item)
        ControlUtil.setTextView(view, R.id.tv_row_title, getString(R.string.comment_alert_no_item))

        return view
    }


    /**
     * True only when the last response had hasMore equal to Y.
     */
    internal var hasMore = false
    /**
     * Paging cursor from the last response; null means the next response is handled as a first
     * page.
     */
    private var prevUid: String? = null
    /**
     * Non-null while a list request is in flight; cleared in handleCommentListCommnad.
     */
    private var listCommand: Command? = null
    /**
     * Created on the first list response; while null, list requests show the loading popup and
     * writes are ignored.
     */
    internal var adapter: ArrayAdapter<JSONObject>? = null
    /**
     * Raw string from the first page, checked by substring match on each row's regUid.
     */
    private var blockList: String? = null

    internal fun requestNextItems(reset: Boolean) {
        // Drops the call if a list request is already running, so page loads never overlap.
        if (listCommand != null) return

        if (adapter == null) {
            showLoadingPopupView()
        }

        if (reset) {
            prevUid = null
            needUpdateLastDate = true
            lastReadDate = MyProfile.mpUserActionData.lastReadFeedDate
        }

        // The own member uid stands in for the target when no friend uid was given.
        listCommand = JSONCommand(AppInstance.getAPIUrl("GetCommentList"))
                .param("targetUid", if (friendUid.isEmpty()) MyProfile.memberUid else friendUid)
                .param("prevUid", prevUid ?: "")
                .tag(CID_COMMENT_LIST)
                .listener(this)
                .execute()
    }

    /**
     * Holds the row chosen for deletion until the confirm callback and the delete result use it.
     */
    private var selectedItem: JSONObject? = null

    internal fun confirmDelete(data: JSONObject) {
        selectedItem = data

        showConfirmMessage("", getString(R.string.comment_alert_confirm_delete),
                { sendDeleteReuqest() },
                null, 5)
    }

    private fun sendDeleteReuqest() {
        if (selectedItem == null) return

        showLoadingPopupView()

        val command = JSONCommand(AppInstance.getAPIUrl("DeleteComment"))
        // A missing commentUid is sent as an empty string.
        val commentUid = JSONUtil.getJsonString(selectedItem!!, "commentUid", "")!!

        command.param("commentUid", commentUid)
                .tag(CID_DELETE_LOG)
                .listener(this)
                .execute()
    }

    override fun onCommandCompleted(command: Command) {
        // Results that arrive after the activity is destroyed are dropped before any view is
        // touched.
        if (isActivityDestroyed) return

        hideLoadingPopupView()

        // Tags other than these two are ignored.
        when (command.tag) {
            CID_DELETE_LOG -> handleDeleteLogCommand(command as JSONCommand)
            CID_COMMENT_LIST -> handleCommentListCommnad(command as JSONCommand)
        }
    }

    private fun handleCommentListCommnad(command: JSONCommand) {
        // Cleared before the success check, so a failed load can be retried.
        listCommand = null
        if (!command.isSucceeded) {
            showMessage(command.errorMsg)
            return
        }

        val bodyJson = command.getBody()
        hasMore = "Y" == JSONUtil.getJsonString(bodyJson, "hasMore")
        // Must be read before prevUid is overwritten on the next line, since it records whether
        // this response answers a reset.
        val reqReset = prevUid == null
        prevUid = JSONUtil.getJsonString(bodyJson, "prevUid", null)

        if (reqReset) {
            // Block list is taken only from the first page and kept for the later pages.
            blockList = JSONUtil.getJsonString(bodyJson, "blockList", "")
        }

        val list = JSONUtil.getJsonArray(bodyJson, "commentList") ?: JSONArray()

        // New-comment dots and the read date apply only to the user's own log.
        if (friendUid.isEmpty()) {
            var readMaxDate = 0L
            val size = list.length()
            for (i in 0 until size) {
                val obj = JSONUtil.getJsonObject(list, i)!!

                // Converts seconds to milliseconds, for example 1000 becomes 1000000, to match
                // lastReadDate.
                val regDate = JSONUtil.getJsonLong(obj, "regDate", 0L) * 1000L
                if (regDate > readMaxDate) {
                    readMaxDate = regDate
                }

                // Marks rows newer than the stored read date; the flag is read back in getView.
                if (lastReadDate != 0L && regDate > lastReadDate) {
                    try {
                        obj.put("isNew", 1)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            if (needUpdateLastDate) {
                needUpdateLastDate = false
                MyProfile.mpUserActionData.resetReadLogDate(readMaxDate)
            }
        }

        val selection = listView.lastVisiblePosition
        if (adapter == null) {
            adapter = object: ArrayAdapter<JSONObject>(this@UserLogActivity, 0) {
                // Two view types keep recycled rows on the right layout: type 0 for the user's own
                // rows and type 1 for others.
                override fun getViewTypeCount(): Int {
                    return 2
                }

                override fun getItemViewType(position: Int): Int {
                    val obj = adapter!!.getItem(position)!!
                    return if (MyProfile.memberUid != JSONUtil.getJsonString(obj, "regUid")) 1 else 0
                }

                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val obj = adapter!!.getItem(position)!!

                    val isMyLog = MyProfile.memberUid == JSONUtil.getJsonString(obj, "regUid")

                    // Reusing convertView is sound because getItemViewType already matched the
                    // layout to the row's owner.
                    val view = convertView ?: (safeInflate(if (isMyLog) R.layout.row_log_item_mine else R.layout.row_log_item_friend))

                    val ivProfile = view.findViewById<ImageView>(R.id.image_user_profile)
                    // The optional views are looked up and set only when the inflated layout has
                    // them.
                    if (ivProfile != null) {
                        val imageUrl = JSONUtil.getJsonString(obj, "profileImage", "")!!
                        Constants.setProfileImage(ivProfile, imageUrl)
                    }

                    val tvName = view.findViewById<TextView>(R.id.tv_user_name)
                    if (tvName != null) {
                        tvName.text = JSONUtil.getJsonString(obj, "nickname")
                    }

                    if (!isMyLog) {
                        // Grade badge is set only on other users' rows.
                        ControlUtil.setMasterGrade(view.findViewById<ImageView>(R.id.iv_master_grade), JSONUtil.getJsonInt(obj, "masterGrade", 0))
                    }

                    val newDot = view.findViewById<View>(R.id.view_new_dot)
                    if (newDot != null) {
                        newDot.visibility = if (JSONUtil.getJsonInt(obj, "isNew", 0) == 1) View.VISIBLE else View.GONE
                    }

                    val tvLog = view.findViewById<TextView>(R.id.tv_log_content)
                    tvLog.text = JSONUtil.getJsonString(obj, "comment")

                    // Own comments, or any comment on the user's own log, can be deleted by long click
                    if (isMyLog || friendUid.isEmpty()) {
                        // The item rides on the view tag because recycled views change rows; the
                        // listener reads it back at click time.
                        tvLog.tag = obj
                        tvLog.setOnLongClickListener { v ->
                            val data = v.tag as JSONObject
                            // Rechecks ownership from the tagged item, since the tag may now hold
                            // a different row.
                            val isMyLog = MyProfile.memberUid == JSONUtil.getJsonString(data, "regUid")
                            if (isMyLog || friendUid.isEmpty()) {
                                confirmDelete(data)
                                true
                            } else {
                                false
                            }
                        }
                    }

                    // A regDate that is not a number falls back to 0.
                    val regDate = JSONUtil.getJsonString(obj, "regDate", "0")!!.toLongOrNull() ?: 0L
                    (view.findViewById<View>(R.id.tv_row_regdate) as TextView).text = TimeUtil.getRecentTimeString(regDate * 1000L)

                    val layerProfile = view.findViewById<View>(R.id.layer_profile_panel)
                    if (layerProfile != null) {
                        // Reads the item from the tag set just after this listener; a row by the
                        // user opens the profile without a friendUid.
                        layerProfile.setOnClickListener { v ->
                            val data = v.tag as JSONObject

                            val intent = Intent(this@UserLogActivity, UserProfileActivity::class.java)
                            // A row without regUid opens nothing.
                            val regUid = JSONUtil.getJsonString(data, "regUid") ?: return@setOnClickListener
                            if (regUid != MyProfile.memberUid) {
                                intent.putExtra("friendUid", regUid)
                            }

                            startActivity(intent)
                        }
                        layerProfile.tag = obj
                    }

                    // Older items sit at the top, so load the next page when nearing it
                    if (hasMore && position < 3 && listCommand == null) {
                        requestNextItems(false)
                    }

                    return view
                }
            }

            listView.adapter = adapter
        }

        if (reqReset) {
            // Only a reset page replaces the current rows; later pages add to them.
            adapter!!.clear()
        }

        val size = list.length()
        var inserted = 0
        for (i in 0 until size) {
            val obj = JSONUtil.getJsonObject(list, i)!!
            val regUid = JSONUtil.getJsonString(obj, "regUid", "")!!
            // Skip comments from blocked users, but always keep the user's own
            val isBlocked = (blockList != null && blockList!!.contains(regUid))
                    || MyProfile.mpBlockUser.isBlockedUser(regUid)
            if (!isBlocked || regUid == MyProfile.memberUid) {
                // Inserting each row at index 0 reverses the page, so a page A, B, C ends up as C,
                // B, A at the top.
                adapter!!.insert(obj, 0)
                inserted++
            }
        }
        adapter!!.notifyDataSetChanged()

        if (reqReset) {
            // After a reset the list holds only this page, so inserted - 1 is the bottom row.
            listView.setSelection(inserted - 1)
        } else {
            // Keeps the row the user was looking at in place after rows are added above it. For
            // example, last visible 10 plus 20 inserted rows gives 30.
            listView.setSelection(selection + inserted)
        }
    }

    private fun handleDeleteLogCommand(command: JSONCommand) {
        if (!command.isSucceeded) {
            showMessage(command.errorMsg)
            return
        }

        // Removes the row kept in selectedItem when the user confirmed.
        adapter?.remove(selectedItem)
        adapter?.notifyDataSetChanged()
    }

    private fun sendWriteLogReuqest() {
        // Writing is ignored until the first list response has created the adapter.
        if (adapter == null) return

        // Trims all characters up to and including space from both ends.
        val comment = etComment.text.toString().trim { it <= ' ' }
        if (comment.isEmpty()) return

        // A non-empty result is a message to show, and the comment is not sent.
        val filteredText = WordManager.checkBadWords(comment)
        if (filteredText.isNotEmpty()) {
            showMessage(filteredText)
            return
        }

        isSending = true
        // isSending is set first so that the watcher fired by clearing the field disables the
        // button.
        etComment.setText("")

        JSONCommand(AppInstance.getAPIUrl("SetComment"))
                .param("targetUid", if (friendUid.isEmpty()) MyProfile.memberUid else friendUid)
                .param("comment", comment)
                .data(comment)
                .listener { cmd ->
                    if (!isActivityDestroyed) {
                        handleWriteLogCommand(cmd as JSONCommand)
                    }
                }
                .execute()
    }

    private fun handleWriteLogCommand(command: JSONCommand) {
        isSending = false
        if (adapter == null) return

        if (!command.isSucceeded) {
            // Puts the text back; the watcher fires with isSending now false and enables the
            // button again.
            etComment.setText(command.data as String)
            showMessage(command.errorMsg) {
                // Reloads the list from the start once the error message is dismissed.
                requestNextItems(true)
            }
            return
        }

        val bodyJson = command.getBody()

        // Adds the new comment at the bottom; with 5 rows it goes in at index 5, and that row is
        // then scrolled to.
        val selection = adapter!!.count
        adapter!!.insert(bodyJson, selection)
        adapter!!.notifyDataSetChanged()
        listView.setSelection(selection)

        val regDate = JSONUtil.getJsonString(bodyJson, "regDate", "0")!!.toLong() * 1000
        // On the user's own log, the read date moves to the new comment's time, so later loads do
        // not mark it new.
        if (friendUid.isEmpty()) MyProfile.mpUserActionData.resetReadLogDate(regDate)
    }

    private fun updateSendEnable() {
        val comment = etComment.text.toString().trim { it <= ' ' }
        // Enabled only when not sending and the trimmed text is non-empty.
        val enabled = if (isSending || comment.isEmpty()) false else true

        btnWriteComment.isEnabled = enabled
        btnWriteComment.alpha = if (enabled) 1.0f else 0.5f
    }

    companion object {
        /**
         * Tags that onCommandCompleted uses to route results.
         */
        const val CID_COMMENT_LIST = 2
        const val CID_DELETE_LOG = 1
        const val LOAD_NEXT_POSITION = 3
    }
}
