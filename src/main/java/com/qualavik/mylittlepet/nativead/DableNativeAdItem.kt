/*
 * Fetches one native ad as JSON over HTTP, downloads its thumbnail, and binds a title, image and
 * call-to-action button into a layout. loadAd first obtains the device advertising ID, cached in
 * the companion object for all instances, then requests the ad list, keeps the first entry in
 * adInfo and downloads its thumbnail; success is reported only once both exist. setContentView
 * sends an exposure log once per item, and taps on the image or button open the entry's link.
 */
package com.qualavik.mylittlepet.nativead

import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.HttpCommand
import com.qualavik.appframework.network.ResultType
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.ImageUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.util.setTextView
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.json.JSONObject

class DableNativeAdItem : BaseNativeAdItem() {
    private var adInfo: JSONObject? = null
    private var thumbnailBitmap: Bitmap? = null
    /**
     * Guards the exposure log so binding the same item again does not send it twice.
     */
    private var exposed = false

    override val layoutId: Int
        get() = R.layout.view_dable_native_ad

    init {
        expireTime = System.currentTimeMillis() + EXPIRE_TIME
    }

    override fun loadAd() {
        requestAdId()
    }

    override fun setContentView(contentView: ViewGroup) {
        if (adInfo == null) return
        // Binding before both the entry and its thumbnail exist leaves the layout untouched.
        if (thumbnailBitmap == null) return

        val title = JSONUtil.getJsonString(adInfo!!, "title", "")!!
        ControlUtil.setTextView(contentView, R.id.native_ad_title, title)

        val sizeMargin = getDp2px(17f)
        val imageWidth = DisplayUtil.getDisplayWidth(false) - sizeMargin * 2
        // The image spans the width less 17dp per side and keeps the thumbnail's aspect ratio;
        // e.g. 1080 px with 17dp = 51 px gives 978 wide, and a 600x400 thumbnail gives 978 * 400 /
        // 600 = 652 px tall.
        val imageHeight = imageWidth * thumbnailBitmap!!.height / thumbnailBitmap!!.width

        val imageView = contentView.findViewById<View>(R.id.native_ad_media) as ImageView
        val imageParam = LinearLayout.LayoutParams(imageWidth, imageHeight)
        imageParam.gravity = Gravity.CENTER_HORIZONTAL
        imageView.layoutParams = imageParam
        imageView.setImageBitmap(thumbnailBitmap)
        imageView.setOnClickListener { requestClick() }

        // 자세히 보기 버튼
        val button = contentView.findViewById<TextView>(R.id.native_ad_call_to_action)
        val drawable = petFaceDrawable
        if (drawable != null) {
            val height = drawable.intrinsicHeight
            drawable.setBounds(0, 0, drawable.intrinsicWidth, height)
        }
        button.setCompoundDrawables(drawable, null, null, null)
        button.setOnClickListener { requestClick() }

        if (!exposed) {
            exposed = true
            requestExpression()
        }
    }

    fun requestAdId() {
        // A cached ID skips the lookup and goes straight to the ad request.
        if (googleAdId != null) {
            requestAd()
            return
        }
        ThreadCommand().threadProc { command ->
            try {
                // Locking on the class and checking again keeps items that start together from
                // each querying the ID; a failure only prints the stack trace and leaves
                // googleAdId null, which the listener reports as an error.
                synchronized(DableNativeAdItem::class.java) {
                    if (googleAdId == null) googleAdId = AdvertisingIdClient.getAdvertisingIdInfo(AppInstance.context).id
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }.listener { command ->
            if (googleAdId == null) fireOnError("Failed To Load AdId")
            else {
                requestAd()
            }
        }.execute()
    }

    fun requestAd() {
        val context = AppInstance.context
        val adUrl = StringBuffer("https://api.dable.io/ads/services/")
        adUrl.append(context.getString(R.string.dable_service_name))
        adUrl.append("/users/")
        adUrl.append(googleAdId)
        adUrl.append("/multi?public_key=")
        adUrl.append(context.getString(R.string.dable_ad_id))
        // The service name and advertising ID go in the path and the public key in the query; dev
        // mode also appends no_log=1.
        adUrl.append("&uid_type=ADID&pixel_ratio=3")
        if (Constants.IS_DEV_MODE) {
            adUrl.append("&no_log=1")
        }

        val httpCommand = HttpCommand(adUrl.toString(), ResultType.JSONObject)
        httpCommand.listener { command: Command ->
            if (command.isFailed) {
                fireOnError(AppInstance.context.getString(R.string.json_err_server_error))
            } else {
                val result = (command as HttpCommand).result as JSONObject?
                if (result == null) {
                    fireOnError(AppInstance.context.getString(R.string.json_err_invalid_format))
                } else {
                    parseAdResponse(result)
                }
            }
        }.execute()
    }

    private fun parseAdResponse(response: JSONObject) {
        val resultArray = JSONUtil.getJsonArray(response, "result")
        // A missing or empty result array counts as an invalid format; otherwise only the first
        // entry is used.
        if (resultArray == null || resultArray.length() == 0) {
            fireOnError(AppInstance.context.getString(R.string.json_err_invalid_format))
            return
        }

        adInfo = JSONUtil.getJsonObject(resultArray, 0)
        // Thumbnail을 다운로드
        ThreadCommand().threadProc {
            val thumbnail = JSONUtil.getJsonString(adInfo!!, "thumbnail", "")!!
            // A missing thumbnail key yields an empty URL, and any null bitmap ends in "Download
            // Image Failed".
            thumbnailBitmap = ImageUtil.loadImageFromUrl(thumbnail)
        }.listener { command ->
            if (thumbnailBitmap == null) {
                fireOnError("Download Image Failed")
            } else {
                fireOnSuccess()
            }
        }.execute()
    }

    private fun requestExpression() {
        val info = adInfo ?: return
        val expUrl = JSONUtil.getJsonString(info, "exposelog_link", "")!!
        // The response of the exposelog_link request is not read.
        HttpCommand(expUrl, ResultType.Bytes).execute()
    }

    private fun requestClick() {
        val info = adInfo ?: return
        val clickUrl = JSONUtil.getJsonString(info, "link", "")!!
        AppUtil.executeUrl(AppInstance.context, clickUrl)
    }

    companion object {
        const val EXPIRE_TIME = (60 * 5 * 1000).toLong()
        /**
         * Shared by all items; once filled, later items reuse it without another lookup.
         */
        var googleAdId: String? = null
    }
}
