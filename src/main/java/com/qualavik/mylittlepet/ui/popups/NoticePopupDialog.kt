/*
 * Shows a queue of notice popups one at a time inside a single dialog, stepping through the array
 * in order. showNextPopup advances currentIndex and then does one of two things: past the end it
 * dismisses the dialog, otherwise it redraws the views for that entry. An entry whose noticeUid
 * equals the helper UID is drawn in the helper frame, and any other entry in the notice frame. The
 * close buttons and the back key block the current entry for today, may also block it forever, and
 * then advance. The link button and the banner open the entry's link without advancing.
 */
package com.qualavik.mylittlepet.ui.popups

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.NotiPopupData
import com.qualavik.mylittlepet.global.NotiPopupManager
import com.qualavik.mylittlepet.util.setTextView
import com.bumptech.glide.Glide

class NoticePopupDialog constructor(context : Context, private val popupData : Array<NotiPopupData>) : Dialog(context, R.style.TransPopup), View.OnClickListener {
    /**
     * Starts at -1 so that the first showNextPopup call lands on 0. Every method that reads
     * popupData[currentIndex] depends on that call having run first.
     */
    private var currentIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_notification)
        // initControls already shows the first entry, so it must run after setContentView has
        // created the views it looks up.
        initControls()

        AnalyticsManager.reportEvent("notice_popup")
    }

    private fun initControls() {
        findViewById<View>(R.id.btn_close).setOnClickListener(this)
        findViewById<View>(R.id.btn_noti_close).setOnClickListener(this)

        showNextPopup()
    }

    /**
     * The back key acts like a close button: it blocks the current entry for today and moves on to
     * the next entry, rather than dismissing the whole queue.
     */
    override fun onBackPressed() {
        handleCloseToday()
    }

    /**
     * With an empty array, the first call moves from -1 to 0, which is already past the end, so
     * the dialog dismisses without showing anything.
     */
    private fun showNextPopup() {
        currentIndex ++
        if(currentIndex >= popupData.size) {
            dismiss()
        }
        else {
            updateControls()
        }
    }

    private fun updateControls() {
        val data = popupData[currentIndex]

        val bgView = findViewById<View>(R.id.popup_bg)
        val btnClose = bgView.findViewById<View>(R.id.btn_close)
        btnClose.setOnClickListener(this)

        // The helper UID decides which of the two frames is made visible; the other frame is set
        // to GONE.
        if(data.noticeUid == NotiPopupData.getHELPER_UID()) {
            updateHelperControls()
        }
        else {
            updateNotiControls()
        }
    }

    private fun updateHelperControls() {
        val data = popupData[currentIndex]

        val helperLayer = findViewById<View>(R.id.layer_helper_frame)
        helperLayer.visibility = View.VISIBLE
        findViewById<View>(R.id.layer_noti_frame).visibility = View.GONE

        val message = data.message
        // An empty message hides the message view, but its text is still set afterwards.
        val msgVisible = if(message.isEmpty()) false else true
        helperLayer.findViewById<View>(R.id.tv_message).visibility =
            if(msgVisible) View.VISIBLE else View.GONE
        ControlUtil.setTextView(helperLayer, R.id.tv_message, message)

        // detail desc, link
        helperLayer.findViewById<View>(R.id.btn_link).setOnClickListener(this)
        var detailDesc = data.getDetailDesc()
        val hideDesc = if(detailDesc.isEmpty()) true else false
        findViewById<View>(R.id.tv_detail_desc).run {
            if(hideDesc) {
                visibility = View.GONE
            }
            else {
                (this as TextView).text = detailDesc
                visibility = View.VISIBLE
            }
        }

        // Stores the current time in milliseconds under last.helper.date each time a helper entry
        // is displayed.
        PrefUtil.setConfigLong("last.helper.date", System.currentTimeMillis())
    }

    private fun updateNotiControls() {
        val data = popupData[currentIndex]

        val notiLayer = findViewById<View>(R.id.layer_noti_frame)
        notiLayer.visibility = View.VISIBLE
        findViewById<View>(R.id.layer_helper_frame).visibility = View.GONE

        ControlUtil.setTextView(notiLayer, R.id.tv_banner_title, data.title)

        // banner image
        val imageUrl = data.imageUrl
        // The banner is as wide as the display minus 27dp, and its height is 354/720 of that
        // width. For a width of 1053 px, the height is 1053 * 354 / 720 = 517 with integer
        // division.
        val screenWidth = DisplayUtil.getDisplayWidth(false) - getDp2px(27.0f)
        val bannerHeight = screenWidth * 354 / 720

        notiLayer.findViewById<View> (R.id.iv_noti_banner).run {
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight)
            layoutParams = lp


            // Glide shows bg_menu_logo until the image at imageUrl has loaded.
            Glide.with(this).load(imageUrl)
                .placeholder(R.drawable.bg_menu_logo)
                .into(this as ImageView)

            // A banner tap goes through onClick to handleNotiLink.
            setOnClickListener(this@NoticePopupDialog)
        }

        // Types "E" and "P" get their own label and text color. Any other type, including an empty
        // one, falls back to the generic notice label and color.
        val typeString = getNotiTypeString(data.type)
        notiLayer.findViewById<TextView> (R.id.tv_noti_type).run {
            text = typeString
            setBackgroundResource(getTypeBGResource(data.type))
            setTextColor(getTypeTextColor(data.type))
        }

        // The checkbox is cleared for every new notice, so a check on one entry does not carry
        // over to the next.
        findViewById<View>(R.id.btn_noti_close_today).run {
            (this as CheckBox).isChecked = false
        }
    }

    private fun getNotiTypeString(type : String) : String {
        return when {
            "E" == type -> {context.getString(R.string.noti_ui_type_event)}
            "P" == type -> {context.getString(R.string.noti_ui_type_petpark)}
            else -> {context.getString(R.string.noti_ui_type_noti)}
        }
    }

    private fun getTypeBGResource(type : String) : Int {
        return when {
            "E" == type -> {R.drawable.bg_btn_noti_type_noti}
            "P" == type -> {R.drawable.bg_btn_noti_type_noti}
            else -> {R.drawable.bg_btn_noti_type_noti}
        }
    }

    private fun getTypeTextColor(type : String) : Int {
        return when {
            "E" == type -> {0xFFF55998.toInt()}
            "P" == type -> {0xFFFFCE55.toInt()}
            else -> {0xFFF8941F.toInt()}
        }
    }

    override fun onClick(v: View) {
        when(v.id) {
            // Both close buttons share one path with the back key.
            R.id.btn_close, R.id.btn_noti_close -> {
                handleCloseToday()
            }
            R.id.btn_link, R.id.iv_noti_banner -> {
                handleNotiLink()
            }
        }
    }

    private fun handleCloseToday() {
        val data = popupData[currentIndex]

        // Every closed entry is blocked for today, whether it is a helper entry or a notice.
        NotiPopupManager.blockToday(data)

        // 도움말이 아닌 공지는 체크되어 있으면 다시 보지 않도록 처리한다.
        if (data.noticeUid != NotiPopupData.getHELPER_UID()) {
            findViewById<View>(R.id.btn_noti_close_today).run {
                if ((this as CheckBox).isChecked) {
                    NotiPopupManager.blockForever(data);
                }
            }
        }

        // Advancing happens only after blocking, so both blocks are recorded against the entry
        // that was on screen.
        showNextPopup()
    }

    private fun handleNotiLink() {
        val data = popupData[currentIndex]

        // The dialog stays on the same entry after the link runs.
        data.executeLink(context)
    }
}
