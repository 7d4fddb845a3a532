/*
 * Shows the daily gift box over a pet, with its looping frame animation. A tap on the box opens
 * the gift screen and hides the balloon. The companion's instance points at whichever of these
 * views was attached most recently, so other code can test with hasInstance() whether one is on
 * screen.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.ui.noti.ReceiveGiftActivity
import com.qualavik.mylittlepet.ui.noti.ReceiveGiftActivity2

// 펫위에 표시되는 말풍선
class DailyGiftBalloonDecoView(context: Context, isDesktopMode: Boolean, decoControl: IDecoControl, var petInfo: UserPetInfo) : BaseBalloonDecoView(context, isDesktopMode,  decoControl, null, null) {

    override fun getDecoViewType(): DecoViewType {
        return DecoViewType.TodayGift
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        instance = this
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clear only if this view is still the current one. A newer balloon attached before this
        // one detaches keeps its reference.
        if (instance == this)
            instance = null
    }

    override fun initControls() : Boolean {
        val contentView = safeInflate(R.layout.view_small_gift_balloon) as LinearLayout
        this.contentView = contentView
        addView(contentView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        contentView.setOnClickListener {
            // 박스를 눌렀으면, 화면을 띄운다.
            startReceiveGiftActivity()
        }
        val imageView = contentView.findViewById<ImageView>(R.id.iv_giftbox)
        // The layout's iv_giftbox drawable must be an AnimationDrawable, or this cast throws.
        var frameAnim = imageView.drawable as AnimationDrawable
        frameAnim.start()
        // ptSize is taken after the content view is added, so it covers the inflated balloon.
        ptSize = DisplayUtil.getViewSize(this)
        return true
    }

    protected fun startReceiveGiftActivity() {
        val decoControl = this.decoControl
        if (decoControl == null)
            return
        // While the pet is in a hidden action, taps on the box do nothing.
        if ((decoControl.getDecoControlView() as PetControl).isHiddenAction)
            return

        val intent : Intent
        // In desktop mode the screen opens with FLAG_ACTIVITY_NEW_TASK, which Android requires
        // when the context is not an Activity. It also gets the "menu" = "gift" extra. Otherwise
        // the second gift activity is used without these.
        if (isDesktopMode) {
            intent = Intent(context, ReceiveGiftActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("menu", "gift")
        } else {
            intent = Intent(context, ReceiveGiftActivity2::class.java)
        }
        // Both variants receive isSmallGift = true and the pet info.
        intent.putExtra("isSmallGift", true)
        intent.putExtra("petInfo", petInfo)
        context.startActivity(intent)
        hide()
    }

    override fun supportDirection(): Boolean {
        return false
    }

    override fun isTouchable(): Boolean {
        return true
    }
    companion object {
        var instance:DailyGiftBalloonDecoView? = null
        fun hasInstance(): Boolean {
            return instance != null
        }
    }
}
