/*
 * A frame that shows an article's media as a swipeable photo carousel that advances on its own.
 * setArticleMediaData removes any previous pager, and showPagingView then builds a new one whose
 * adapter maps many virtual positions onto the photo list, so swiping seems endless. A command
 * that reschedules itself advances one page per cycle. It stops while the user drags or the view
 * is detached, and it restarts when scrolling goes idle or the view is attached. Tapping a photo
 * packs the article's photo details into an Intent and dispatches it as an event.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.singleClick
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.controls.HackyViewPager
import com.bumptech.glide.Glide

import java.io.Serializable
import java.lang.reflect.Field

class PhotoContainerView : FrameLayout, ViewPager.OnPageChangeListener {
    companion object {
        /**
         * Virtual page count used for two or more photos; positions wrap onto real indices with
         * modulo.
         */
        private val MAX_ROTATING_COUNT = 5000
    }

    private var contentView : View ?= null
    private var photoViewPager : ViewPager ?= null
    private var photoList : ArrayList<ArticleMediaData> ? = null
    private var cardView: ArticleCardView ? = null

    constructor(ctx: Context): super(ctx) {
    }

    constructor(ctx: Context, attrs: AttributeSet?): super(ctx, attrs) {

    }

    fun setArticleMediaData(view: ArticleCardView?, data: ArrayList<ArticleMediaData>?) {
        // The old pager and its listener are removed before anything new is built, so repeated
        // calls never stack pagers. Null data leaves the frame empty.
        cardView = view
        photoList = data
        photoViewPager?.run {
            photoViewPager = null
            removeOnPageChangeListener(this@PhotoContainerView)
        }
        contentView?.run {
            contentView = null
            removeView(this)
        }

        // 사진이 없는 경우
        data ?: return

        // 뷰뻬지에 연결할 데이터를 준비
        showPagingView()
    }

    // 뷰뻬지 방식으로 사진들을 표현한다.
    private fun showPagingView() {

        val viewPager = HackyViewPager(context)
        photoViewPager = viewPager
        viewPager.addOnPageChangeListener(this)
        // 콘텐츠, 뷰페이지뷰이를 배치한다.
        contentView = viewPager
        val displayWidth = DisplayUtil.getDisplayWidth(false)
        val offset2 = getDp2px(17f) * 2
        // The height keeps the 271:360 dp ratio after 17dp is subtracted twice from both widths.
        // When the display is 360dp wide the result is exactly 271dp, and wider screens scale up
        // in proportion.
        val viewHeight = (displayWidth - offset2) * getDp2px(271f) / (getDp2px(360f) - offset2)
        addView(viewPager, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, viewHeight))
        viewPager.adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view == obj
            }

            override fun getCount(): Int {
                // A single photo gets one page so it cannot be swiped. An empty list gets none, so
                // instantiateItem never takes a modulo by zero.
                return when (photoList!!.size) {
                    0 -> 0
                    1 -> 1
                    else -> MAX_ROTATING_COUNT
                }
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // Example: with 3 photos, virtual position 2500 maps to index 1.
                val index = position % photoList!!.size
                val mediaData = photoList!![index]
                val view = createPhotoMediaView(mediaData, index)
                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }
        }

        // 페이지 변환 속도를 변경한다.
        changeScroller(viewPager)

        // 데이터가 2개 이상인 경우만 일정 시간 간격으로 페이지를 회전한다.
        if (photoList!!.size > 1) {
            // 무한히 회전시키기 위하여 중간위치로 보낸다.
            val initPosition = MAX_ROTATING_COUNT / 2
            // Starting near the middle leaves room in both directions: 2500 minus 2500 % 3 gives
            // 2499, which maps to the first photo.
            viewPager.setCurrentItem(initPosition - initPosition % photoList!!.size, false)
        }
        // 자동 페이지 회전을 시작한다.
        startAutoSlide(false)
    }

    fun createPhotoMediaView(mediaData: ArticleMediaData, position: Int): View {
        val photoView = ControlUtil.safeInflate(context, R.layout.view_media_photo, null) as FrameLayout

        // The tag holds the real photo index, not the virtual pager position.
        photoView.tag = position
        val singleImage = photoList!!.size == 1

        // 개수표시를 보여준다.
        val ivPageView = photoView.findViewById<TextView>(R.id.tv_page_count)
        ivPageView.text = String.format("%d/%d", position + 1, photoList!!.size)
        ivPageView.visibility = if (singleImage) View.GONE else View.VISIBLE

        // 코멘트등록이 된 경우 코멘트을 보여준다.
        var caption =mediaData.mediaCaption
        val isEmptyCaption = StringUtil.isEmpty(caption)
        val tvComment = photoView.findViewById<TextView>(R.id.tv_photo_comment)
        tvComment.text = caption
        // The caption and its gradient overlay are shown or hidden together.
        tvComment.visibility = if (isEmptyCaption) View.GONE else View.VISIBLE
        photoView.findViewById<View>(R.id.view_gradient).visibility = if (isEmptyCaption) View.GONE else View.VISIBLE

        // 사진을 갱신한다.
        val ivPhoto = photoView.findViewById<ImageView>(R.id.iv_photo)
        Glide.with(ivPhoto).load(mediaData.url).into(ivPhoto)
        photoView.singleClick { showPhotoList(mediaData) }
        return photoView
    }

    private fun showPhotoList(mediaData: ArticleMediaData) {

        val articleData = cardView?.articleData ?: return

        val list = articleData.mediaData

        // 목록보기에서는 사진들만 열람하게 하고 동영상은 열람하지 않게 한다.
        val selUrls : MutableList<String?> = mutableListOf()
        // Only photo entries are collected, so the selected index counts photos alone. It is -1 if
        // the tapped URL is not among them.
        for (child in list) {
            if (child.mediaType == MediaType.Photo) {
                selUrls.add(child.url)
            }
        }
        val selIndex = selUrls.indexOf(mediaData.url)

        // 자기글인가 알아본다.
        var isMyContent = articleData.regUid == MyProfile.memberUid
        // The intent carries whether the current member registered the article, along with the
        // list, the start index, the text and the friend name. It is dispatched through
        // EventDispatcher with id 91.
        val intent = Intent(context, PhotoViewActivity::class.java)
        intent.putExtra("myContent", isMyContent)
        intent.putExtra("photoList", photoList as Serializable?) // ArrayList<ArticleMediaData>는 Serializable이다.
        intent.putExtra("index", selIndex)
        intent.putExtra("articleText", articleData.text)
        intent.putExtra("nickname", articleData.friendInfo.name)
        EventDispatcher.dispatchEvent(91, intent)
    }

    private var slideCommand : Command? = null
    fun startAutoSlide(slideNext: Boolean) {
        // Cancelling first keeps at most one pending command, so repeated calls do not multiply
        // the timer.
        stopAutoSlide()
        val curView = photoViewPager
        if (curView == null || photoList!!.size < 2) {
            return
        }
        if (slideNext) {
            // Advancing past the last virtual page wraps from 4999 back to 0.
            curView.setCurrentItem((curView.currentItem + 1) % MAX_ROTATING_COUNT, true)
        }
        // Each run schedules the next call with slideNext true, which gives one page step per
        // cycle. Errors inside the callback are discarded.
        slideCommand = DelayCommand(1000).listener {
            try {
                startAutoSlide(true)
            } catch (e: Throwable) {
            }
        }.execute()
    }
    private fun stopAutoSlide() {
        slideCommand?.let { command ->
            slideCommand = null
            command.cancel()
        }
    }
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAutoSlide(false)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoSlide()
    }
    override fun onPageScrollStateChanged(state: Int) {
        // A user drag halts the timer. When the pager settles, the timer restarts without an
        // immediate jump.
        if (state == ViewPager.SCROLL_STATE_IDLE)
            startAutoSlide(false)
        else
            stopAutoSlide()
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageSelected(position: Int) {
    }

    private fun changeScroller(viewPager: ViewPager) {
        try {
            val viewPagerClass: Class<*> = ViewPager::class.java
            // Reflection replaces the pager's private scroller with a FixedSpeedScroller given
            // 800. If the field cannot be found or set, the default scroller stays.
            val scroller: Field = viewPagerClass.getDeclaredField("mScroller")
            scroller.setAccessible(true)

            scroller[viewPager] = FixedSpeedScroller(
                viewPager.context,
                800)
        } catch (ex: Throwable) {
        }
    }
}
