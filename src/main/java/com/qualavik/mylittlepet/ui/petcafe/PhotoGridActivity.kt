/*
 * Shows a three-column grid of photo articles loaded page by page from the "GetPhotoList" API,
 * switching between the "NEW" and "HOT" listings and supporting pull-to-refresh. requestPhotoList
 * cancels any pending command before sending a new one and keeps it in listCommand. Its listener
 * clears the adapter on a reload, stores the next cursor and more-pages flag, and appends articles
 * whose author is not blocked. Binding a cell near the end of the list in getView asks for the
 * next page. Event 71 removes a blocked member's articles already shown, and the observer is
 * unregistered in onDestroy.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.toHtml
import com.qualavik.appframework.util.singleClick
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.data.MString
import com.qualavik.mylittlepet.global.MyProfile
import com.bumptech.glide.Glide

import java.util.Locale

class PhotoGridActivity : BaseAppActivity(), SwipeRefreshLayout.OnRefreshListener, OnEventDispatchedListener {
    @SetViewId(R.id.view_swipe_refresh) private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    @SetViewId(R.id.grid_view) private lateinit var gridView: GridView
    @SetViewId(R.id.tv_recent_hot) private lateinit var tvRecentHot: TextView
    @SetViewId(R.id.tv_issue_hot) private lateinit var tvIssueHot: TextView
    private lateinit var adapter: ArrayAdapter<ArticleData>
    /**
     * Side in pixels of each square cell, a third of the width DisplayUtil reports, so 1080 gives
     * 360.
     */
    private var itemSize = 0
    /**
     * True only when the last response had "hasMore" equal to "Y"; getView needs it before it
     * fetches another page.
     */
    private var hasMore = false
    /**
     * Paging cursor sent as "prevUid". Null marks the next response as a fresh list, so the
     * adapter is cleared before items are added.
     */
    private var prevUid: String? = null
    /**
     * Non-null while a request is pending; getView checks it so scrolling does not start duplicate
     * page requests.
     */
    private var listCommand: Command? = null
    private var target:String = ""

    override fun getScreenName() = "PhotoGrid"
    override fun getContentLayoutId() = R.layout.activity_photo_grid

    override fun onEventDispatched(eventId: Int, param: Any?) {
        // Event 71 carries the uid of a member who was just blocked
        if (eventId == 71) {
            blockMemberUid(param as String)
        }
    }

    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)
        itemSize = DisplayUtil.getDisplayWidth(false)/3
        // Falls back to an empty string when the intent has no "target" extra.
        target = intent.getStringExtra("target") ?: ""
    }

    override fun onDestroy() {
        super.onDestroy()
        // The reference is dropped and the pending request cancelled so no response is handled for
        // this screen.
        listCommand?.let {
            listCommand = null
            it.cancel()
        }
        EventDispatcher.unregisterObserver(71, this)
    }

    override fun initContentView() {
        connectViewIds()
        swipeRefreshLayout.setOnRefreshListener(this)

        initAdapter()
        selectTarget("NEW")
        EventDispatcher.registerObserver(71, this)
    }

    @OnClick(R.id.btn_close)
    @Suppress("unused")
    fun onCloseClick() {
        finish()
    }

    @OnClick(R.id.tv_recent_hot)
    fun onRecentHotClick() {
        selectTarget("NEW")
    }

    @OnClick(R.id.tv_issue_hot)
    fun onIssueHotClick() {
        selectTarget("HOT")
    }

    private fun initAdapter() {
        adapter = object:ArrayAdapter<ArticleData>(this, 0) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) : View {
                // Recycled rows are reused as they are. Only newly inflated rows get their photo
                // layer sized to itemSize by itemSize.
                var convertView = convertView ?: run {
                    safeInflate(R.layout.row_photo_item).apply {
                        findViewById<View>(R.id.layer_photo).layoutParams = LinearLayout.LayoutParams(itemSize, itemSize)
                    }
                }
                initPhotoItem(convertView, getItem(position)!!)

                // Load the next page once the grid nears the end of the list
                if (hasMore && position >= count - 12 && listCommand == null) {
                    requestPhotoList(false)
                }
                return convertView
            }
        }
        gridView.adapter = adapter
    }

    /**
     * Reloads from the first page for the given listing and bolds the matching tab label through
     * HTML markup.
     */
    private fun selectTarget(target: String) {
        this.target = target
        requestPhotoList(true)

        if ("NEW" == target) {
            tvRecentHot.text = ("<B>" + getString(R.string.petcafe_ui_recent_hot) + "</B>").toHtml
            tvIssueHot.text = getString(R.string.petcafe_ui_issue_hot).toHtml
        } else {
            tvIssueHot.text = ("<B>" + getString(R.string.petcafe_ui_issue_hot) + "</B>").toHtml
            tvRecentHot.text = getString(R.string.petcafe_ui_recent_hot).toHtml
        }
    }

    fun initPhotoItem(convertView: View, articleData: ArticleData) {
        val mediaData = articleData.mediaData

        if (mediaData.size == 0) return
        // Only the first media entry of type Photo is shown. The article is stored as the view's
        // tag, so the click handler reads whatever item is currently bound to this view.
        for (data in mediaData) {
            if (data.mediaType != MediaType.Photo) continue
            val url = data.url
            val iv = convertView.findViewById<ImageView>(R.id.iv_photo)
            Glide.with(iv).load(url).into(iv)
            iv.tag = articleData
            iv.singleClick {
                val articleData = it.tag as ArticleData
                onClickPhoto(articleData)
            }
            break
        }
    }

    private fun onClickPhoto(articleData: ArticleData) {
        val intent = Intent(this, ArticleDetailActivity::class.java).apply {
            putExtra("articleData", articleData as Parcelable)
        }
        startActivity(intent)
    }

    internal fun requestPhotoList(reload:Boolean) {
        // A reload passes null as the cursor, so the server returns the first page.
        listCommand?.cancel()
        if (reload) {
            prevUid = null
            swipeRefreshLayout.isRefreshing = true
        }
        val cmd = JSONCommand(AppInstance.getAPIUrl("GetPhotoList"))
        prevUid?.let {
            cmd.param("prevUid", it)
        }

        // The language filter comes from the pet cafe setting or the country code, upper-cased
        // with Locale.ROOT so the result does not depend on the device locale.
        listCommand = cmd.param("target", target).param("langFilter", PrefUtil.getConfigString("setting.language.petcafe", MString.countryCode)!!.uppercase(Locale.ROOT)).listener {
                listCommand = null
                // A response that arrives after the activity is destroyed is ignored, and no views
                // are touched.
                if (isActivityDestroyed) return@listener
                swipeRefreshLayout.isRefreshing = false
                handleGetPhotoListCommand(it as JSONCommand)

        }.execute()

    }

    private fun handleGetPhotoListCommand(command:JSONCommand) {
        if (command.isFailed) {
            showErrorMessage(command.errorMsg)
        } else {
            // A null cursor here means this response answers a reload, because requestPhotoList
            // cleared it before sending.
            if (prevUid == null) {
                adapter.clear()
            }
            prevUid = JSONUtil.getJsonString(command.getBody(), "prevUid")
            hasMore = "Y" == JSONUtil.getJsonString(command.getBody(), "hasMore")
            val jsonArray = JSONUtil.getJsonArray(command.getBody(), "articleList")
            jsonArray?.let {
                for (i in 0 until it.length()) {
                    val json = JSONUtil.getJsonObject(it, i)!!
                    val articleData = ArticleData(json)
                    if (!MyProfile.mpBlockUser.isBlockedUser(articleData.regUid)) {
                        adapter.add(articleData)
                    }
                }
            }
            // The empty-list text is shown only when nothing is left after blocked authors are
            // filtered out; otherwise the message is hidden.
            if (adapter.count == 0) showErrorMessage(getString(R.string.petcafe_ui_user_empty_text)) else showErrorMessage(null)
            adapter.notifyDataSetChanged()
        }
    }


    override fun onRefresh() {
        requestPhotoList(true)
    }

    private fun showErrorMessage(errorMessage:String?) {
        // Null hides the message view. Text is rendered as HTML, so newlines become <BR/> tags.
        val errorTextView = findViewById<TextView>(R.id.tv_error_message)
        errorMessage?.let {
            errorTextView.text = it.replace("\n", "<BR/>").toHtml
            errorTextView.visibility = View.VISIBLE
        } ?: run {
            errorTextView.visibility = View.GONE
        }
    }

    private fun blockMemberUid(memberUid:String) {
        // Walks from the end so that removing an item does not shift the positions still to be
        // visited. Only Article-type entries by that member are removed.
        for (i in adapter.count-1 downTo 0) {
            val articleData = adapter.getItem(i)!!
            if (articleData.articleType == ArticleType.Article && memberUid == articleData.regUid) {
                adapter.remove(articleData)
                adapter.notifyDataSetChanged()
            }
        }
    }
}
