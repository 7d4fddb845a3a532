/*
 * Shows a tappable info balloon built either from a push-notification Intent or from a PetBalloon
 * whose text is a tag such as "[DATA_WEATHER...]". Each constructor parses its source right away,
 * filling balloonText, infoType, bgResId, linkUrl and actionText. initControls renders balloonText
 * through BalloonContentView and returns false when there is no text or it fails to parse. A link
 * or an intent adds a button that launches the intent or opens the URL and then closes the
 * balloon. Closing always goes through decoControl as a "hideBalloon" event, which is also what a
 * tap on the pet triggers.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.DailyNewsMngr
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.NewsManager
import com.qualavik.mylittlepet.global.ProblemManager
import com.qualavik.mylittlepet.global.PushNotiManager
import java.util.Locale

class InfoBalloonDecoView : BaseBalloonDecoView {
    /**
     * Assigned only in initControls after the text checks pass; reading it earlier throws.
     */
    lateinit var balloonView : FrameLayout
    var balloonText : String? = null
    var infoType : InfoType = InfoType.News
    var bgResId : Int = 0
    var linkUrl : String? = null
    var actionText : String? = null
    var notiIntent : Intent? = null
    var hasButton : Boolean = false

    override fun supportDirection() : Boolean { return false }
    override fun isTouchable() : Boolean { return true }
    override fun getDecoViewType() : DecoViewType { return DecoViewType.InfoBalloon }
    /**
     * Tapping the pet dismisses the balloon.
     */
    override fun handlePetClick() { handleCloseBalloon() }


    constructor(
            context: Context?,
            isDesktopMode: Boolean,
            decoControl: IDecoControl?,
            notiIntent: Intent?,
            decoder: IBalloonTagDecoder?) :
            super(context!!, isDesktopMode, decoControl!!, null, decoder!!) {

        this.notiIntent = notiIntent
        parseIntent()
    }

    constructor(
            context: Context,
            isDesktopMode: Boolean,
            decoControl: IDecoControl,
            balloon : PetBalloon,
            decoder: IBalloonTagDecoder) :
            super(context, isDesktopMode, decoControl, balloon, decoder) {

        parseBalloon()
    }

    fun handleEventAction() {
        if (notiIntent != null) {
            // The new-task flag lets startActivity work from a context that is not an Activity.
            notiIntent!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context!!.startActivity(notiIntent)
        }
        else {
            // Only link clicks are reported, labelled with the Korean name from getInfoTypeStr.
            AnalyticsManager.reportEvent("link_click", Bundle().apply { putString("name", getInfoTypeStr()) })
            AppUtil.executeUrl(context, linkUrl)
        }
        handleCloseBalloon()
    }

    fun handleCloseBalloon() {
        if (decoControl != null) {
            if (notiIntent != null) {
                // For a notification balloon, null is passed to setLastNotiIntent before the hide
                // request.
                MyProfile.mpUserActionData.setLastNotiIntent(null, true)
            }
            decoControl!!.notifyEventDecoView(this, "hideBalloon", 0)
        }
    }

    fun getInfoTypeStr() : String {
        // The when covers all seven InfoType values, so every type has a label.
        when (infoType) {
            InfoType.News -> return "뉴스"
            InfoType.Weather -> return "날씨"
            InfoType.PetInfo -> return "펫정보"
            InfoType.Help -> return "도움말"
            InfoType.Fortune -> return "운세"
            InfoType.Saying -> return "명언"
            InfoType.Noti -> return "알림"
        }
    }


    protected fun parseBalloon() {
        // A missing balloon or missing text gives an empty tag.
        val tag = balloon?.balloonText?.toString() ?: ""

        if (tag.startsWith("[DATA_NEWS")) {
            infoType = InfoType.News

            // Drops the six characters of "[DATA_" and cuts at the first ']', so "[DATA_NEWS_TOP]"
            // gives "NEWS_TOP". The tag must have at least six characters and contain ']', or
            // substring throws.
            var s = tag.substring(6)    // [DATA_
            s = s.substring(0, s.indexOf(']'))  // ]

            // With no news item, balloonText stays null and initControls later returns false.
            var newsItem = NewsManager.getNewsFeed(s)?.getNext()
            if (newsItem != null) {
                balloonText = newsItem.title
                linkUrl = newsItem.link
            }
            else {
                // news feed를 얻지 못했으면 마지막 problem을 기록
                val problem = NewsManager.getLastProblem()
                if (problem != null) {
                    ProblemManager.writeProblem(problem)
                }
            }

            bgResId = R.drawable.bg_balloon_news_new
            actionText = context!!.getString(R.string.notice_button_detail)
        }
        else {
            // Every tag not starting with "[DATA_NEWS" arrives here, so the same length and ']'
            // requirement applies.
            var s = tag.substring(6)    // [DATA_
            s = s.substring(0, s.indexOf(']'))  // ]

            // news key는 소문자로 조회한다.
            balloonText = DailyNewsMngr.getNewsText(s.lowercase(Locale.getDefault()))
            // Without text, infoType stays News and bgResId stays 0, and initControls returns
            // false.
            if (balloonText == null) return

            // Prefixes are matched on the original tag, not the lowercased key. A key that matches
            // none of them keeps the defaults and has no link.
            if (tag.startsWith("[DATA_WEATHER")) {
                infoType = InfoType.Weather
                linkUrl = context!!.getString(R.string.etc_url_weather)
                bgResId = R.drawable.bg_balloon_weather_new
                actionText = context!!.getString(R.string.notice_button_detail)
            }
            else if (tag.startsWith("[DATA_PET")) {
                // The pet, help, fortune and saying types set no link, so they get no button.
                infoType = InfoType.PetInfo
                bgResId = R.drawable.bg_balloon_pet_new
            }
            else if (tag.startsWith("[DATA_HELP")) {
                infoType = InfoType.Help
                bgResId = R.drawable.bg_balloon_help_new
            }
            else if (tag.startsWith("[DATA_FORTUNE")) {
                infoType = InfoType.Fortune
                bgResId = R.drawable.bg_balloon_fortune_xxx
            }
            else if (tag.startsWith("[DATA_SAYING")) {
                infoType = InfoType.Saying
                bgResId = R.drawable.bg_balloon_saying_new
            }
        }
    }

    private fun parseIntent() {
        infoType = InfoType.Noti
        actionText = context!!.getString(R.string.notice_button_action)
        bgResId = R.drawable.bg_balloon_noti_new
        // Without an intent this returns before balloonText is set, leaving it null, although the
        // type, action text and background were already filled in.
        balloonText = PushNotiManager.getNotiMessageFromIntent(context, notiIntent ?: return)
    }

    override fun initControls() : Boolean {
        val contentView = BalloonContentView(context!!, true)
        // Returning false before anything is inflated leaves the view empty.
        if (contentView.parsePetBalloonText(balloonText ?: return false, decoder) == false) {
            return false
        }

        balloonView = safeInflate(R.layout.view_info_balloon) as FrameLayout
        // contentView points at the inflated balloon root, not at the text view built above.
        this.contentView = balloonView

        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.CENTER_HORIZONTAL
        balloonView.findViewById<FrameLayout>(R.id.text_info_detail_container).addView(contentView, lp)


        // balloon layer click event
        val balloonLayer = balloonView.findViewById<View>(R.id.layer_balloon)
        balloonLayer.setBackgroundResource(bgResId)

        hasButton = false
        // The button appears only when there is somewhere to go: a URL from news or weather, or a
        // notification intent.
        if (this.linkUrl != null || notiIntent != null) {
            hasButton = true
            val button = balloonView.findViewById<View>(R.id.btn_balloon_link) as TextView
            button.text = actionText
            button.visibility = View.VISIBLE
            button.setOnClickListener { handleEventAction() }
        }

        // A tap on the body of a notification balloon behaves like the button; for other types it
        // only closes the balloon.
        balloonLayer.setOnClickListener {
            if (notiIntent != null)
                handleEventAction()
            else
                handleCloseBalloon()
        }


        addView(balloonView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))

        // Measured after the balloon is added, so ptSize covers the whole view.
        ptSize = DisplayUtil.getViewSize(this)
        return true
    }
}
