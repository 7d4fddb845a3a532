/*
 * A view that shows a link preview (title, description, domain and image) for the URL assigned to
 * url. Setting url stops any pending request, then shows a preview from the shared cache or starts
 * a WebLinkCommand whose listener caches a successful result and displays it. A command's tag
 * marks whether its result is still wanted: new commands get 1, and stopLoad sets 0 so the
 * listener ignores them. Detaching from the window also stops the pending command.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.util.HashMap

class WebLinkPreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null): FrameLayout(context, attrs) {
    companion object {
        /**
         * Shared by every instance and keyed by URL; only successful results are added, and
         * nothing in this class removes entries.
         */
        var linkCache = HashMap<String, LinkCache>()
    }
    private lateinit var tvTitle: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvDomain: TextView

    /**
     * The request whose result this view still wants, or null.
     */
    private var httpCommand: Command? = null
    private var linkUrl: String? = null
    var url: String?
    set(value) {
        // Stopping first keeps a slower earlier request from overwriting the preview of the new
        // URL.
        stopLoad()
        linkUrl = value

        // A null or empty URL shows the fallback layout without any request.
        if (StringUtil.isEmpty(value)) {
            showError()
            return
        }

        val cached = linkCache[value]
        if (cached == null) {
            httpCommand = WebLinkCommand(value!!)
                    .tag(1)
                    .listener { command ->
                        if (command.tag == 0) {
                            return@listener
                        }
                        val linkPreview = (command as WebLinkCommand).result
                        if (linkPreview != null) {
                            (linkCache as MutableMap<String?, LinkCache>)[linkUrl] = linkPreview
                            try {
                                // Exceptions while showing the preview are swallowed; the result
                                // is already cached.
                                showPreview(linkPreview)
                            } catch (t: Throwable) {
                            }
                        }
                        else {
                            // Failures are not cached, so setting the same URL again retries the
                            // fetch.
                            showError()
                        }
                    }
                    .execute()
        }
        else {
            // Show cached data
            showPreview(cached)
        }
    }
    get() { return linkUrl }

    private fun initControls() {
        val view = ControlUtil.safeInflate(context, R.layout.view_web_preview, null)
        addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        this.tvTitle = view.findViewById(R.id.tv_title)
        this.tvDesc = view.findViewById(R.id.tv_desc)
        this.tvDomain = view.findViewById(R.id.tv_domain)
    }

    init {
        initControls()
    }

    /**
     * This does not interrupt the running command; it only clears the reference and sets tag 0,
     * which the listener checks.
     */
    private fun stopLoad() {
        if (httpCommand != null) {
            val cmd = httpCommand as Command
            httpCommand = null
            cmd.tag(0)
        }
    }

    private fun showPreview(linkCache: LinkCache) {
        // With neither title nor description, the raw link is shown as the description.
        if (linkCache.title.isEmpty() && linkCache.desc.isEmpty()) {
            tvTitle.text = ""
            tvDesc.text = linkUrl
        }
        else {
            tvTitle.text = linkCache.title
            tvDesc.text = linkCache.desc
        }
        tvDomain.text = getUrlDomain()

        val iv = findViewById<ImageView>(R.id.iv_web_preview)
        val imageUrl = linkCache.imageUrl
        // An empty imageUrl shows the default link icon.
        if (!imageUrl.isNullOrEmpty()) {
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            Glide.with(iv)
                    .load(linkCache.imageUrl)
                    .listener(object : RequestListener<Drawable> {
                        // Returning true stops Glide from applying its own error handling, and the
                        // default link icon is shown instead.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                            iv.scaleType = ImageView.ScaleType.CENTER
                            iv.setImageResource(R.drawable.img_web_link)
                            return true
                        }

                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            // Returning false lets Glide put the loaded image into the view.
                            return false
                        }
                    })
                    .into(iv)
        }
        else {
            // Clearing cancels any earlier Glide load for this ImageView so an old image cannot
            // arrive after the default icon is set.
            Glide.with(iv).clear(iv)
            iv.setImageResource(R.drawable.img_web_link)
            iv.scaleType = ImageView.ScaleType.CENTER
        }
    }

    /**
     * Returns the URL's host, or an empty string when the URL is null, has no host, or parsing
     * throws.
     */
    fun getUrlDomain(): String {
        val linkUrl = this.linkUrl ?: return ""
        return try {
            Uri.parse(linkUrl).host ?: ""
        }
        catch(t: Throwable) {
            ""
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stopping here keeps a command that finishes later from updating a detached view.
        stopLoad()
    }

    /**
     * Shows the raw link, its domain and the default icon when there is no URL or the fetch gave
     * no result.
     */
    private fun showError() {
        tvTitle.text = ""
        tvDesc.text = linkUrl
        tvDomain.text = getUrlDomain()
        val iv = findViewById<ImageView>(R.id.iv_web_preview)
        iv.setImageResource(R.drawable.img_web_link)
        iv.scaleType = ImageView.ScaleType.CENTER
    }
}
