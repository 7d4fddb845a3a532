/*
 * Shows an article's photos in a scrolling list inside a popup, with close, info and share
 * buttons. createView builds the list from the Photo-type media URLs and hides the body behind a
 * loading view. Each page holder loads its bitmap on a ThreadCommand, stores it in the shared
 * image cache and calls showBody, which reveals the body no sooner than 600 ms after createView
 * ran. Sharing first writes the images to JPEG files on a background command, keeps their URIs in
 * savedUris and hands them to the activity. Closing slides the content down and dismisses when the
 * animation ends.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.ImageUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.base.BaseItemAdapter
import com.qualavik.mylittlepet.base.BaseItemViewHolder
import com.qualavik.mylittlepet.base.LayoutViewHolder
import com.qualavik.mylittlepet.chatbot.data.ChatbotRawData
import com.qualavik.mylittlepet.chatbot.data.PhotoListReq
import com.qualavik.mylittlepet.chatbot.data.SimpleImageCache
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.ui.petcafe.MediaType

import java.io.File

import org.json.JSONException
import org.json.JSONObject

class CaptureImagePopupView(
    context: Context,
    controller: LightPopupViewController,
    var request: PhotoListReq
) : LightPopupView(context, controller) {
    /**
     * Stays true until the first image is applied; showBody clears it so the reveal runs once.
     */
    var isLoading: Boolean = true
    /**
     * Elapsed-realtime timestamp from createView, used by showBody to keep the loading view up for
     * a minimum time.
     */
    var showTime: Long = 0
    @SetViewId(R.id.listView) lateinit var listView: RecyclerView
    @SetViewId(R.id.vLoading) lateinit var vLoading: View

    @SetViewId(R.id.flBackground) lateinit var flBackground: View
    @SetViewId(R.id.llBody) lateinit var llBody: View
    @SetViewId(R.id.btnClose) lateinit var btnClose: View
    @SetViewId(R.id.btnInfo) lateinit var btnInfo: View

    /**
     * Set in createView; show and the page holders dereference it with !!, so they assume
     * createView has already run.
     */
    var adapter: BaseItemAdapter<String>? = null
    var imageCache: SimpleImageCache
    /**
     * Null until a save succeeds; onShareClick uses null to choose between saving and sharing the
     * saved files.
     */
    var savedUris: ArrayList<Uri>? = null

    init {
        this.imageCache = SimpleImageCache(5)
    }

    override fun createView(): View {
        AnalyticsManager.reportEvent("capture_viewer", null)
        val view = LayoutInflater.from(context).inflate(R.layout.popup_capture_image, this, false)

        // Runs before any lateinit view field is touched below.
        AnnotationUtil.connectViewIds(this, view)

        val itemAdapter = object : BaseItemAdapter<String>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemViewHolder {
                return createPageViewHolder(parent)
            }
        }
        itemAdapter.addList(getImageUrls(), true, false)
        listView.adapter = itemAdapter
        adapter = itemAdapter

        // The info button and the pastel background both depend on a chatbot id; without one the
        // button is disabled and drawn at half opacity.
        val hasChatbot = !StringUtil.isEmpty(request.articleData.chatbotId())
        btnInfo.isEnabled = hasChatbot
        btnInfo.alpha = if(hasChatbot) 1f else 0.5f

        // The body starts transparent and the close button hidden; showBody restores both once an
        // image is shown.
        llBody.alpha = 0f
        btnClose.visibility = View.INVISIBLE
        // 로딩 중에 클릭 방지
        vLoading.isClickable = true
        showTime = SystemClock.elapsedRealtime()

        if (hasChatbot) {
            // A missing or malformed color field is ignored and the default background is kept.
            try {
                val json = JSONObject(request.articleData.jsonData)
                // The stored color is shifted down by one to get the pastel index, and
                // coerceAtLeast stops it going negative: color 3 gives index 2, color 0 gives
                // index 0.
                val color = json.getInt("color") - 1
                flBackground.setBackgroundColor(Constants.getPastelColor(color.coerceAtLeast(0)))
                llBody.setBackgroundColor(Constants.getPastelColor(color.coerceAtLeast(0)))
            } catch (e: JSONException) {
            }
        }
        return view
    }

    override fun show() {
        // 사진이 없을 경우 멈춰 버리는 경우 방지
        super.show()
        // With no photos, no holder ever calls showBody, so the loading view is hidden here and a
        // message is shown whose callback closes the popup if it is still available.
        if (adapter!!.items.size == 0 ) {
            vLoading.visibility = View.INVISIBLE
            baseActivity?.showMessage(getString(R.string.image_error)) {
                if (!isPopupUnavail()) {
                    closePopupView()
                }
            }
        }
    }

    /**
     * Keeps only Photo media, mapped through getLargePhotoUrl in source order; called for the
     * adapter and again on the share thread.
     */
    private fun getImageUrls(): List<String> {
        val imageUrls = mutableListOf<String>()
        for (item in request.articleData.mediaData) {
            if (item.mediaType == MediaType.Photo) {
                imageUrls.add(AppInstance.getLargePhotoUrl(item.url))
            }
        }
        return imageUrls
    }

    fun createPageViewHolder(parent: ViewGroup) : BaseItemViewHolder {
        return object : LayoutViewHolder(parent, R.layout.view_episode_page) {
            @SetViewId(R.id.ivPhoto) lateinit var ivPhoto: ImageView

            /**
             * The in-flight load, cleared when its listener runs or when it is cancelled.
             */
            var imageCommand: Command? = null
            var imageUrl: String? = null
            /**
             * The last loaded bitmap; together with imageUrl it lets bindData skip reloading the
             * same page.
             */
            var bitmap: Bitmap? = null

            override fun bindData(position: Int) {
                val url = adapter!!.getItem(position)
                if (url == imageUrl && bitmap != null) {
                    return
                }
                imageUrl = url
                requestImage()
            }

            /**
             * When the layout stops being ready, the pending load is cancelled and the image
             * cleared; when it is ready again, the current URL is requested once more, often
             * hitting the cache.
             */
            override fun handleOnLayoutReadyChanged(isReady: Boolean) {
                super.handleOnLayoutReadyChanged(isReady)
                if (!isReady) {
                    cancelImageCommand()
                } else if (imageUrl != null) {
                    requestImage()
                }
            }

            fun requestImage() {
                // A cache hit is applied at once; a miss drops any earlier request before starting
                // a new one.
                val cached = imageCache.getCache(imageUrl!!)
                if (cached != null) {
                    applyImage(cached)
                } else {
                    cancelImageCommand()
                    imageCommand = ThreadCommand()
                        .threadProc { command ->
                            val url = command.data as String
                            command.data(ImageUtil.loadImageFromUrl(url))
                        }
                        .data(imageUrl)
                        .listener { command ->
                            imageCommand = null
                            // A null result leaves the page blank and does not reveal the body.
                            val loaded = command.data as Bitmap?
                            if (loaded != null) {
                                bitmap = loaded
                                imageCache.addCache(imageUrl!!, loaded)
                                applyImage(bitmap!!)
                            }
                        }
                        .execute()
                }
            }

            fun applyImage(bitmap: Bitmap) {
                ivPhoto.setImageBitmap(bitmap)
                val lp = ivPhoto.layoutParams
                // The height follows the bitmap's aspect ratio at the current width, in integer
                // arithmetic: a 1000x500 bitmap in a 720 px wide view gets height 360, and a width
                // of 0 gives height 0.
                lp.height = ivPhoto.width * bitmap.height / bitmap.width
                ivPhoto.layoutParams = lp

                showBody()
            }

            fun cancelImageCommand() {
                if (imageCommand != null) {
                    val command = imageCommand ?: return
                    imageCommand = null
                    command.cancel()
                }
                // The image is cleared even when no load was pending.
                ivPhoto.setImageBitmap(null)
            }
        }
    }

    @OnClick(R.id.btnInfo)
    fun onInfoClick(v: View) {
        // Does nothing when there is no chatbot id or ChatbotRawData has no matching entry.
        val chatbotId = request.articleData.chatbotId() ?: return
        val item = ChatbotRawData.findDoctor(chatbotId)
        if (item == null) return
        DoctorInfoPopupView(context, popupController, item).show()
    }

    @OnClick(R.id.btnShare)
    fun onShareClick(v: View) {
        // The first tap saves and then shares; later taps reuse the saved files. The popup closes
        // only when shareImages returns true.
        if (savedUris == null) saveImages() else if (shareImages()) closePopupView()
    }

    private fun saveImages() {
        showLoadingPopupView()
        ThreadCommand()
            .threadProc { command ->
                val imageUrls = getImageUrls()
                val uris = ArrayList<Uri>()
                // Files go under the app's private files directory as photo_1.dat, photo_2.dat and
                // so on, in list order.
                val folder = AppInstance.context.filesDir.toString() + "/iChatbot/temp"
                FileUtil.makeDirectory(folder)
                var index = 1
                for (url in imageUrls) {
                    val imagePath = "$folder/photo_${index++}.dat"
                    // Cached bitmaps are reused; the others are downloaded again on this
                    // background thread.
                    val bitmap = imageCache.getCache(url) ?: ImageUtil.loadImageFromUrl(url)
                    // A failed download sets error -2 and a failed write sets -1; either one stops
                    // the loop, so later images are not saved.
                    if (bitmap == null) {
                        // 에러
                        command.errorCode(-2)
                        break
                    }

                    if (!ImageUtil.saveBitmapToJpg(bitmap, imagePath, 90)) {
                        command.errorCode(-1)
                        break
                    }

                    uris.add(Uri.fromFile(File(imagePath)))
                }
                // Data is set even after a break, so it can hold a partial list.
                command.data(uris)
            }
            .listener { command ->
                if (isPopupUnavail()) return@listener
                hideLoadingPopupView()
                // On failure, savedUris stays null, so the next tap tries the save again.
                if (!command.isSucceeded) {
                    // 에러 발생
                    baseActivity?.showMessage(getString(R.string.image_error))
                } else {
                    @Suppress("UNCHECKED_CAST")
                    savedUris = command.data as ArrayList<Uri>?
                    if (shareImages()) closePopupView()
                }
            }
            .execute()
    }

    private fun shareImages(): Boolean {
        // Returns false when there is no activity.
        val activity = baseActivity as BaseAppActivity? ?: return false
        return activity.shareEpisodeImages(savedUris!!)
    }

    fun showBody() {
        if (!isLoading) return
        isLoading = false
        // The remainder of a 600 ms minimum loading time: if the first image arrives 250 ms after
        // createView, the reveal waits 350 ms; at 700 ms, delay is -100 and the reveal happens
        // now.
        val delay = 600 - (SystemClock.elapsedRealtime() - showTime)
        if (delay < 0) {
            vLoading.visibility = View.INVISIBLE
            btnClose.visibility = View.VISIBLE
            llBody.alpha = 1f
        } else {
            baseActivity?.addManagedTimer(delay, 0, null                                ) {
                vLoading.visibility = View.INVISIBLE
                btnClose.visibility = View.VISIBLE
                llBody.alpha = 1f
            }
        }
    }

    @OnClick(R.id.btnClose)
    fun onCloseClick(v: View) {
        closePopupView()
    }

    override fun closePopupView() : Boolean {
        // Returns true only once the popup is already dismissed; while it is sliding out, repeat
        // calls do nothing and return false.
        if (dismissed) return true
        if (dismissing) return false
        dismissing = true
        startSlideAnim(false)
        return false
    }

    var slideAnimator : ValueAnimator? = null

    // 전환 애니메이션 실행
    private fun startSlideAnim(show: Boolean) {
        cancelAnimator()

        slideAnimator = if(show) ObjectAnimator.ofFloat(0f, 1f) else ObjectAnimator.ofFloat(1f, 0f)
        slideAnimator?.let { anim ->
            anim.duration = 380
            anim.setTarget(contentView)
            anim.interpolator = DecelerateInterpolator()
            anim.addUpdateListener(object : AnimUtil.SimpleValueAnimationUpdateListener(null) {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    // The identity check ignores callbacks from an animator that was cancelled and
                    // replaced.
                    if (slideAnimator !== animation) return
                    val progress = animation.animatedValue as Float
                    // Progress 1 leaves the content in place and 0 moves it down by its full
                    // height; at progress 0.5 a 1000 px view sits 500 px lower.
                    contentView.translationY = (1f - progress) * contentView.height
                }
            })
            anim.addListener(object : AnimUtil.SimpleValueAnimationListener(null) {
                override fun onAnimationEnd(animation: Animator) {
                    if (slideAnimator !== animation) return
                    slideAnimator = null
                    if (!show) {
                        // Dismissal happens only at the end of the hide animation.
                        dismiss()
                    }
                }
            })
            anim.start()
        }
    }

    /**
     * The field is cleared before cancel, so the end callback fails its identity check and does
     * not dismiss a second time.
     */
    private fun cancelAnimator() {
        if (slideAnimator != null) {
            val anim = slideAnimator
            slideAnimator = null
            anim?.cancel()
        }
    }

    override fun dismiss() {
        // Stops any running slide so its callbacks do not act on a dismissed popup.
        cancelAnimator()
        super.dismiss()
    }
}
