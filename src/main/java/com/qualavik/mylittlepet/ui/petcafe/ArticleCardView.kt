/*
 * A FrameLayout card that inflates one article layout and fills it from an ArticleData in either
 * List or Detail mode. setArticleData stores the data and mode, then updateInfo sets panel
 * visibility and the hashtag text, and refreshes the comment count, like count, author row and
 * media, in that order. Navigation builds an Intent and hands it to EventDispatcher under event
 * 91, and a web link tap sends event 100 with its URL. Like, delete and more actions go to the
 * listener with this card as the argument.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.singleClick
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.getToHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.chatbot.ui.ChatContainerView
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity
import com.qualavik.mylittlepet.util.TimeUtil
import com.qualavik.mylittlepet.util.setMasterGrade
import com.qualavik.mylittlepet.util.setTextView

class ArticleCardView: FrameLayout
{
    // Root of the inflated layout. Nearly every sub-view lookup goes through it, but tv_content is
    // looked up on this view instead.
    private lateinit var container: View
    private lateinit var chatContainerView: ChatContainerView
    private lateinit var photoContainerView: PhotoContainerView

    // Stays null until setArticleData. The updaters and the profile click read it with !!, so they
    // throw if they run while it is still null.
    var articleData: ArticleData? = null
    var listener: ArticleCardViewListener? = null
    var viewType: ArticleViewType = ArticleViewType.Detail

    // Both constructors inflate the layout right away, so child views exist before any setter
    // runs.
    constructor(context: Context) : super(context) {
        initControls()
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        initControls()
    }

    // Replaces both the data and the mode and then rebuilds the views. A null data leaves the
    // views as they were, because updateInfo returns early.
    fun setArticleData(data: ArticleData?, viewType: ArticleViewType)
    {
        articleData = data
        this.viewType = viewType

        updateInfo()
    }

    private fun updateInfo()
    {
        if( articleData == null ) return

        // Only List mode adds 15dp of bottom padding. Nothing here sets it back to zero.
        if( viewType == ArticleViewType.List )
            setPadding(0, 0, 0, getDp2px( 15f))

        // In Detail mode the edit panel shows for the user's own article and the friend panel for
        // anyone else's. In List mode both panels are gone.
        container.findViewById<View>(R.id.layer_edit_panel).visibility = if( viewType == ArticleViewType.Detail && articleData!!.isMyArticle ) View.VISIBLE else View.GONE
        container.findViewById<View>(R.id.layer_friend_panel).visibility = if( viewType == ArticleViewType.Detail && !articleData!!.isMyArticle ) View.VISIBLE else View.GONE

        val tag_content = findViewById<HashTagTextView>(R.id.tv_content)
        tag_content.setTaggedText(articleData!!.text)
        // Only List mode limits the text to 5 lines and makes both the text and the whole card
        // open the detail screen. Detail mode installs neither handler here.
        if( viewType == ArticleViewType.List ) {
            tag_content.maxLines = 5
            tag_content.singleClick {
                // 상세페이지 보기를 요청한다.
                startDetailAcitivity()
            }

            // 카드 전체 클릭 시 상세보기로 이동
            this.singleClick {
                startDetailAcitivity()
            }
        }

        updateCommentCount()
        updateLikeCount()
        updateFriendInfo()
        updateContent()
    }

    private fun initControls()
    {
        // Inflated without a parent, then added with MATCH_PARENT width and WRAP_CONTENT height.
        container = ControlUtil.safeInflate(context, R.layout.view_pet_cafe_article,null) as View
        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) )

        // 프로필 레이어를 누르면 해당 유저 페이지로 이동한다.
        container.findViewById<View>(R.id.layer_profile).singleClick { showUserProfile(articleData!!.friendInfo.memberUid) }

        // 좋아요
        container.findViewById<View>(R.id.tv_like_count).singleClick { toggleLike() }

        // 댓글 (상세보기 페이지로 이동한다.)
        container.findViewById<View>(R.id.tv_comment_count).singleClick { startDetailAcitivity() }

        // Edit, delete and more are only reachable through the edit panel and more button that
        // updateInfo shows or hides. Delete and more defer entirely to the listener.
        container.findViewById<View>(R.id.tv_edit_article).singleClick { startEditArticle() }
        container.findViewById<View>(R.id.tv_delete_article).singleClick { listener?.confirmDeleteCard(this) }
        container.findViewById<View>(R.id.btnMore).singleClick { listener?.showMorePopup(this) }

        // Hidden until updateInfo decides ownership.
        container.findViewById<View>(R.id.layer_edit_panel).visibility = View.GONE


        // Cached here so updateContent can switch between chat and photo display without looking
        // them up again.
        chatContainerView = container.findViewById(R.id.chat_container)
        photoContainerView = container.findViewById(R.id.photo_container)
    }

    // Each link preview is appended in list order with a 10dp bottom margin, so the previews stack
    // vertically.
    private fun addLinkMedia(container: LinearLayout, mediaData: ArticleMediaData)
    {
        val linkView = createWebMediaView(mediaData)
        val margin = getDp2px(10f)
        val layoutParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParam.setMargins(0, 0, 0, margin)
        container.addView(linkView, layoutParam)
    }

    private fun startDetailAcitivity()
    {
        val intent = Intent(context, ArticleDetailActivity::class.java)
        // The same "articleData" extra key is used by the edit screen.
        intent.putExtra("articleData", articleData)
        EventDispatcher.dispatchEvent(91, intent)
    }

    private fun createWebMediaView(mediaData: ArticleMediaData): View
    {
        val view = WebLinkPreviewView(context)
        view.url = mediaData.url

        // The click reads the URL back from the clicked view rather than capturing mediaData.
        view.singleClick { wv ->
            val url = (wv as WebLinkPreviewView).url
            EventDispatcher.dispatchEvent(100, url)
        }
        return view
    }

    private fun toggleLike()
    {
        listener?.toggleLikeArticle(this)
    }

    fun updateLikeCount()
    {
        val html: String
        // When liked, the label is orange and the count grey. When not liked, the label keeps the
        // default text color.
        if( articleData!!.isLiked ) {
            html = String.format("<FONT color=\"#f77c33\">%s</FONT> <FONT color=\"#494949\">%s</FONT>", context.getString(R.string.petcafe_ui_like), StringUtil.getCommaNumber(articleData!!.likeCount))
        }
        else {
            html = String.format("%s <FONT color=\"#494949\">%s</FONT>", context.getString(R.string.petcafe_ui_like), StringUtil.getCommaNumber(articleData!!.likeCount))
        }

        val like_count = container.findViewById<TextView>(R.id.tv_like_count)
        like_count.text = getToHtml(html)
    }

    private fun updateFriendInfo()
    {
        // Everything in the author row comes from friendInfo except the post time and pet count,
        // which come from articleData itself.
        val friendInfo = articleData!!.friendInfo

        // 닉네임 / 마스터 등급
        ControlUtil.setTextView(container, R.id.tv_row_title, friendInfo.name)
        val ivMasterGrade = container.findViewById<ImageView>(R.id.iv_master_grade)
        ControlUtil.setMasterGrade(ivMasterGrade, friendInfo.masterGrade)

        // 게시물 작성 시간
        ControlUtil.setTextView(container, R.id.tv_row_desc, TimeUtil.getPetCafeRecentTimeString(articleData!!.regDate))

        // 프로필 이미지
        val imageView = container.findViewById<ImageView>(R.id.image_user_profile)
        Constants.setProfileImage(imageView, friendInfo.imageUrl)

        // 베프 하트
        val isBestFriend = friendInfo.memberUid == MyProfile.mpProfile.bestFriendUid
        container.findViewById<View>(R.id.iv_couple).visibility = if( isBestFriend ) View.VISIBLE else View.INVISIBLE

        // 펫/하트 카운트
        ControlUtil.setTextView(container, R.id.tv_pet_count, StringUtil.getCommaNumber(articleData!!.petCount))
        ControlUtil.setTextView(container, R.id.tv_heart_count, friendInfo.getHeartCountString())

        // 방 컬러링
        val roomIconSize = getDp2px(23f)
        val inflater = LayoutInflater.from(context)

        // This local container shadows the field for the rest of the method.
        val container = container.findViewById<LinearLayout>(R.id.layer_room_container)
        val layoutParam = LinearLayout.LayoutParams(roomIconSize, roomIconSize)
        // Cleared first, so calling the method again does not add a second set of room icons.
        container.removeAllViews()

        // Builds one icon for each room index 1 to 14. A colored room is fully opaque and any
        // other room is drawn at 0.15 alpha. For example, if only room 3 has a color, 13 of the
        // icons are faded.
        for( i in 1..14 ) {
            val roomLayer = ControlUtil.safeInflate(inflater, R.layout.view_friend_room, this) as View

            val roomIcon = roomLayer.findViewById<ImageView>(R.id.iv_room)
            roomIcon.setImageResource(Constants.getRoomImageRes(i))
            roomIcon.alpha = if (friendInfo.hasRoomColor(i)) 1.0f else 0.15f

            roomLayer.findViewById<View>(R.id.tv_default).visibility = if (friendInfo.isRoomDefault(i)) View.VISIBLE else View.INVISIBLE

            container.addView(roomLayer, layoutParam)
        }
    }

    fun updateCommentCount()
    {
        val html = String.format("%s <FONT color=\"#494949\">%s</FONT>", context.getString(R.string.petcafe_ui_show_comments), StringUtil.getCommaNumber(articleData!!.commentCount))
        val tvCount = container.findViewById<TextView>(R.id.tv_comment_count)
        tvCount.text = getToHtml(html)

        // The comment count is clickable only in List mode. In Detail mode it is disabled.
        tvCount.isEnabled = viewType == ArticleViewType.List
    }

    private fun updateContent()
    {
        // A local copy shadows the property, so the rest of the method uses a non-null value
        // without !!.
        val articleData = articleData ?: return
        // 링크 미디어 노출
        val linkContainer = container.findViewById<LinearLayout>(R.id.layer_link_container)
        linkContainer.removeAllViews()

        val mediaList = articleData.mediaData

        val webMedias = ArrayList<ArticleMediaData>()

        // Only WebLink media go into the link container. Other media types are ignored here.
        for( data in mediaList ) {
            if( data.mediaType == MediaType.WebLink ) webMedias.add(data)
        }

        for( data in webMedias ) addLinkMedia(linkContainer, data)

        // The container collapses when it has no links.
        linkContainer.visibility = if( linkContainer.childCount > 0 ) View.VISIBLE else View.GONE

        // jsonData => ChatData
        // photoData => photo
        val jsonData = articleData.jsonData

        // Chat and photo views are mutually exclusive. A non-empty jsonData shows the chat view.
        // Otherwise photoData drives the photo view, which is gone when there are no photos.
        if( !StringUtil.isEmpty(jsonData) ) {
            chatContainerView.articleData = articleData
            chatContainerView.visibility = View.VISIBLE

            photoContainerView.visibility = View.GONE
        }
        else {
            // The photo list is copied into a new ArrayList before being passed to the photo view.
            val points = ArrayList(articleData.photoData)

            photoContainerView.visibility = if (points.isNotEmpty())  View.VISIBLE else View.GONE
            if( points.isNotEmpty() ) {
                photoContainerView.setArticleMediaData(this, points)
            }

            chatContainerView.visibility = View.GONE
        }
    }
    
    private fun startEditArticle()
    {
        val intent = Intent(context, WriteArticleActivity::class.java)
        intent.putExtra("articleData", articleData)
        EventDispatcher.dispatchEvent(91, intent)
    }

    private fun showUserProfile(friendUid:String)
    {
        val intent = Intent(context, UserProfileActivity::class.java)
        // For the user's own uid, no friendUid extra is sent, so the profile screen receives only
        // the bare intent.
        if( friendUid != MyProfile.memberUid )
            intent.putExtra("friendUid", friendUid)

        EventDispatcher.dispatchEvent(91, intent)
    }

}
