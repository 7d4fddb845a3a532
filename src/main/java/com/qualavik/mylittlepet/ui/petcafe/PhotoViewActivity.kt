/*
 * Shows a list of article photos full screen in a swipeable pager and can share the current photo
 * with a watermark. preOnCreate reads the photo list from the intent and blocks screenshots unless
 * the content is the user's own. initContentView builds an adapter that tags each page with its
 * large photo URL and returns that same string as the page key, so pages can be found again by
 * tag. Tapping a photo toggles the page counter and bottom panel, and changing page refreshes the
 * counter and caption. Sharing first checks storage permission and resumes from the permission
 * result, then copies the shown bitmap, draws a nickname watermark, saves it and opens a share
 * chooser.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.ImageUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener
import uk.co.senab.photoview.PhotoView

import java.io.File

class PhotoViewActivity : BaseAppActivity(), ViewPager.OnPageChangeListener, OnViewTapListener {
    override fun getScreenName(): String {
        return "사진 보기"
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_photo_list
    }

    @SetViewId(R.id.view_pager)
    private lateinit var viewPager: ViewPager
    @SetViewId(R.id.tv_page_no)
    private lateinit var tvPageNo: TextView
    @SetViewId(R.id.tv_comment)
    private lateinit var tvComment: TextView
    @SetViewId(R.id.layer_bottom_panel)
    private lateinit var bottomPanel: LinearLayout
    @SetViewId(R.id.layer_photo_comment)
    private lateinit var commentPanel: FrameLayout
    /**
     * Entries are typed nullable, but every reader dereferences them with !!, so the list must not
     * hold nulls.
     */
    private lateinit var photoList: ArrayList<ArticleMediaData?>
    /**
     * True while the page counter and bottom panel are hidden; taps flip it, and updatePageDetail
     * re-applies it when the caption panel reappears.
     */
    private var isControlHidden: Boolean = false
    private lateinit var adapter: PagerAdapter

    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)

        // A missing extra gives an empty list instead of null.
        photoList = intent.getParcelableArrayListExtra<ArticleMediaData?>("photoList") ?: ArrayList()
        // Defaults to false, so screenshots are blocked unless the caller marks the content as its
        // own.
        val myContent = intent.getBooleanExtra("myContent", false)

        // Block screenshots when viewing someone else's photos
        if(myContent == false) {
            try {
                // FLAG_SECURE keeps the window out of screenshots and recent-app thumbnails; a
                // failure is swallowed so the viewer still opens.
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            } catch (ignore: Throwable) {
            }
        }
    }

    override fun initContentView() {
        // Binds the @SetViewId fields, so it must run before updatePageDetail touches tvPageNo or
        // the panels.
        connectViewIds()
        val currentIdx = intent.getIntExtra("index", 0)
        // The page-change listener is only added after currentItem is set, so the first page's
        // counter and caption are filled in here by hand.
        updatePageDetail(currentIdx)

        initAdapter()
        viewPager.adapter = adapter
        viewPager.currentItem = currentIdx
        viewPager.addOnPageChangeListener(this)

        // Controls start shown without animation.
        setControlHidden(false, false)
    }

    private fun initAdapter() {
        adapter = object: PagerAdapter() {
            override fun getCount(): Int {
                return photoList.size
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                // instantiateItem returns the URL string and stores the same string as the page
                // tag, so a view matches its key when its tag equals it; two photos with the same
                // large URL would share a key, and findViewWithTag returns the first match.
                return obj == view.tag
            }

            @Suppress("DEPRECATION")
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val photoData = photoList[position]!!
                val photoUrl = AppInstance.getLargePhotoUrl(photoData.url)

                @SuppressLint("InflateParams")
                val pageLayer = safeInflate(R.layout.view_photo_page) as FrameLayout
                // The tag is the lookup key that destroyItem and sharePhoto use.
                pageLayer.tag = photoUrl

                val photoView = pageLayer.findViewById<PhotoView>(R.id.iv_photo)
                photoView.setZoomable(true)
                photoView.scaleType = ImageView.ScaleType.FIT_CENTER
                // Taps on the photo reach onViewTap and toggle the controls.
                photoView.setOnViewTapListener(this@PhotoViewActivity)

                container.addView(pageLayer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

                // Both callbacks hide the page's progress spinner and return false, so Glide still
                // sets the image or error state on the view itself.
                Glide.with(photoView).load(photoUrl).listener(object: RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                        // The photo's parent is the page layer; the safe cast skips the spinner if
                        // the view is no longer attached.
                        val p = photoView.parent as? ViewGroup
                        if (p != null)
                            p.findViewById<View>(R.id.progress).visibility = View.GONE
                        return false
                    }

                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        val p = photoView.parent as? ViewGroup
                        if (p != null)
                            p.findViewById<View>(R.id.progress).visibility = View.GONE
                        return false
                    }

                }).into(photoView)

                // The key is the URL string, not the view; isViewFromObject and destroyItem depend
                // on this.
                return photoUrl
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                // Finds the page through the tag set in instantiateItem.
                val view = container.findViewWithTag<View>(obj)
                container.removeView(view)
            }
        }
    }

    @OnClick(R.id.btn_share)
    fun onShareClick() {
        sharePhoto()
    }

    /**
     * Shows or hides the page counter and bottom panel; a bottom panel that is GONE is left alone
     * in every branch, so it never reappears here.
     */
    private fun setControlHidden(hide: Boolean, animate: Boolean) {
        this.isControlHidden = hide
        if(hide) {
            if(animate) {
                // The counter gets a negative offset and the bottom panel a positive one, so they
                // move in opposite directions.
                AnimUtil.moveAndHideView(false, tvPageNo, 0f, -0.5f)
                if(bottomPanel.visibility != View.GONE)
                    AnimUtil.moveAndHideView(false, bottomPanel, 0f, 0.5f)
            }
            else {
                // INVISIBLE rather than GONE keeps the layout in place and keeps GONE meaning that
                // the bottom panel is off for good.
                tvPageNo.visibility = View.INVISIBLE
                if(bottomPanel.visibility != View.GONE) {
                    bottomPanel.visibility = View.INVISIBLE
                }
            }
        }
        else {
            if(animate) {
                AnimUtil.moveAndHideView(true, tvPageNo, 0f, -0.5f)
                if(bottomPanel.visibility != View.GONE)
                    AnimUtil.moveAndHideView(true, bottomPanel, 0f, 0.5f)
            }
            else {
                tvPageNo.visibility = View.VISIBLE
                if(bottomPanel.visibility != View.GONE)
                    bottomPanel.visibility = View.VISIBLE
            }
        }
    }

    override fun onViewTap(view: View, x: Float, y: Float) {
        setControlHidden(!isControlHidden, true)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        updatePageDetail(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    private fun updatePageDetail(position: Int) {
        val photoData = photoList[position]!!
        // For example, position 0 in a list of 5 shows "1/5".
        tvPageNo.text = String.format("%d/%d", position+1, photoList.size)
        val comment = photoData.mediaCaption
        tvComment.text = comment
        // With a caption, a panel that was GONE becomes VISIBLE. setControlHidden is then re-run
        // without animation to match the current hidden state.
        if(comment.isEmpty()) {
            commentPanel.visibility = View.GONE
        }
        else {
            if(commentPanel.visibility == View.GONE) {
                commentPanel.visibility = View.VISIBLE
                // Uses no animation so the newly shown panel snaps to the current hidden state.
                setControlHidden(isControlHidden, false)
            }
        }
    }

    /**
     * Returns true when saving can go ahead now; otherwise it starts a permission request and
     * returns false, and onRequestPermissionsResult calls sharePhoto again once access is granted.
     * Below API 23 and from API 29 it returns true without asking.
     */
    private fun checkWritePermission() : Boolean {
        val writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= 29)
            return true


        var needPermissionCount = 0
        val strNeedPermissions = ArrayList<String>()
        var needRequestPermission = false

        for (strPermission in arrayOf(writePermission)) {
            if (checkSelfPermission(strPermission) != PackageManager.PERMISSION_GRANTED) {
                needPermissionCount++

                strNeedPermissions.add(strPermission)

                // A rationale is due when the user has already denied once, so a message is shown
                // before asking again.
                if (shouldShowRequestPermissionRationale(strPermission))
                    needRequestPermission = true
            }
        }

        if (needPermissionCount == 0)
            return true

        if (needRequestPermission) {
            showMessage(getString(R.string.etc_permission_storage)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    return@showMessage

                // Request code 28 must match the check in onRequestPermissionsResult.
                this@PhotoViewActivity.requestPermissions(strNeedPermissions.toTypedArray<String>(), 28)
            }

        } else {
            this@PhotoViewActivity.requestPermissions(strNeedPermissions.toTypedArray<String>(), 28)
        }

        return false
    }

    @SuppressLint("InlinedApi")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 28) {
            // Any denial ends the flow silently; an empty result array, as from a cancelled
            // request, falls through to sharePhoto, which checks the permission again.
            for (grant in grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    return
                }
            }

            sharePhoto()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun sharePhoto() {
        if(!checkWritePermission())
                return

        val targetFile = Constants.getNewExternalPhotoFilename(true)
        val photoUrl = AppInstance.getLargePhotoUrl(photoList[viewPager.currentItem]!!.url)

        // Only a page the pager has already built can be found; if there is none, nothing is
        // shared.
        val photoPageLayer = viewPager.findViewWithTag<View?>(photoUrl)
        photoPageLayer ?: return

        // The photo caption is used first, and the article text extra is used when the caption is
        // empty.
        var sText = photoList[viewPager.currentItem]!!.mediaCaption
        if (sText.isEmpty())
            sText = intent.getStringExtra("articleText") ?: ""

        val photoView = photoPageLayer.findViewById<PhotoView>(R.id.iv_photo)
        // Returns if the image is not a plain bitmap, such as while it is still loading.
        val bitmapDrawable = photoView.drawable as? BitmapDrawable ?: return
        val bitmap = bitmapDrawable.bitmap ?: return

        // A mutable ARGB_8888 copy is drawn on, so the bitmap shown on screen is not changed.
        val newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)

        // Text baseline sits 20 px above the bottom edge; in a 1080 px tall image the white text
        // is drawn at y 1060, x 10, and the black copy at y 1059, x 11.
        var offsetY = newBitmap.height - 20
        val textPaint = Paint()
        textPaint.textSize = 30.0f

        var nickname = intent.getStringExtra("nickname") ?: ""
        if(nickname.isEmpty()) {
            // Falls back to the user's own nickname when the intent gives none.
            nickname = MyProfile.mpProfile.getNickname(false)
        }

        // Watermark: white text with a black copy offset by one pixel
        val canvas = Canvas()
        canvas.setBitmap(newBitmap)
        textPaint.color = Color.WHITE
        canvas.drawText("$nickname - Hellopet", 10f, offsetY.toFloat(), textPaint)
        textPaint.color = Color.BLACK
        offsetY--
        canvas.drawText("$nickname - Hellopet", 11f, offsetY.toFloat(), textPaint)
        // Detaches the bitmap from the canvas before it is saved and recycled.
        canvas.setBitmap(null)

        val uri = ImageUtil.saveBitmapToExternal(this, newBitmap, targetFile, "HelloPet", true, 90, false)
        // The copy is recycled right after saving; only the returned URI is used afterwards.
        newBitmap.recycle()

        uri ?: return

        // A path that cannot be resolved becomes an empty string.
        var filePath = ImageUtil.getRealPathFromURI(this, uri)
        if (filePath == null)
            filePath = ""

        try {
            val hasText = if (sText.isNotEmpty()) true else false
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            // On API 24 to 28 the stream is a FileProvider URI built from the file path under the
            // authority packageName + ".provider"; on other versions the URI returned by the save
            // is sent as is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < 29) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@PhotoViewActivity, packageName + ".provider", File(filePath)))
            } else {
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            }

            if (hasText)
                // Text is attached only when a caption or article text exists.
                shareIntent.putExtra(Intent.EXTRA_TEXT, sText)

            val chooserIntent = Intent.createChooser(shareIntent, resources.getText(R.string.common_button_share))
            startActivity(chooserIntent)

        } catch (ignore: Throwable) {
        }
    }
}
