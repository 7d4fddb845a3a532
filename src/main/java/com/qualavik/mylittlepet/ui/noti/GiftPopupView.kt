/*
 * Builds a reward popup from a JSON object. createView reads its "type" field and inflates one of
 * several layouts, filling it from other fields of that object and from loaded pet or item
 * resources. Each layout is bound to this view through AnnotationUtil.connectViewIds, so the
 * @OnClick handlers below act on whichever of their buttons that layout contains. Every branch
 * ends by running the same scale-and-fade animation on its reward container, and a gift sound
 * plays once the view is built. The navigation handlers open a main menu section through the
 * hosting activity and then close the popup.
 */
package com.qualavik.mylittlepet.ui.noti

import android.content.Context
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.ScaleAnimation
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.SoundManager
import com.qualavik.mylittlepet.pet.ItemControl
import com.qualavik.mylittlepet.pet.ItemInfo
import com.qualavik.mylittlepet.pet.ObjAction
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.pet.PetInfo
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.util.setTextView
import org.json.JSONObject

/**
 * rewardData is read only while createView builds the layout. The listener is not a constructor
 * argument of the base popup, so it is assigned in init.
 */
class GiftPopupView(context: Context, controller: LightPopupViewController, val rewardData : JSONObject, listener: OnUICommandListener) : LightPopupView(context, controller) {

    init {
        this.listener = listener
    }

    override fun createView(): View {
        // A missing type defaults to "1", the action reward. "4" and "5" share the single-chance
        // layout and "6" uses the double one. "I" and "T" both show an item, and any other value
        // falls through to the purchase layout.
        val type = JSONUtil.getJsonString(rewardData, "type", "1")!!
        val view = when(type) {
            "1" -> showActionReward()
            "2" -> showCookieReward(JSONUtil.getJsonInt(rewardData, "cookie", 0))
            "4" -> showCookieChanceReward(false)
            "5" -> showCookieChanceReward(false)
            "6" -> showCookieChanceReward(true)
            "I" -> showItemReward()
            "T" -> showItemReward()
            "P" -> showPetReward()
            else -> showPurchaseReward()
        }

        // The sound plays after whichever branch built the view, so every reward type plays it.
        SoundManager.playSound(null, "[gift_popup.ogg]", 0L)
        return view
    }

    private fun showActionReward() : View {
        val layoutView = safeInflate(R.layout.activity_receive_gift_action, this)
        AnnotationUtil.connectViewIds(this, layoutView)

        // These placeholders stay on screen if the pet resource fails to load. In that case idx
        // stays 0.
        var petName = "..."
        var idx = 0
        var actionName = "..."
        val actionId = JSONUtil.getJsonInt(rewardData, "actionId", 0)
        val petId = JSONUtil.getJsonString(rewardData, "petId", "")!!
        val petRes = ObjResManager.loadObjResource(context, "pet", petId)
        if (petRes != null)
        {
            // The control is pinned to the rewarded action id, with touch and movement turned off.
            layoutView.findViewById<PetControl>(R.id.pet_control).apply {
                isTouchable = false
                canMove = false
                isFixedPosition = true
                fixedActionId = actionId
                ignoreFrameScale = true
                setResInfo("pet", petId)
            }

            val pinfo = petRes.objInfo as PetInfo
            petName = pinfo.name.toString()

            // idx is the 1-based position of the rewarded action among the pet's General actions;
            // for example, a match at list index 2 is shown as number 3. The loop stops at the
            // first match. An id that matches nothing leaves idx at 0 and the action name as
            // "...".
            val actions = petRes.getActionsByType(ObjAction.ActionType.General)
            for ((i, a) in actions.withIndex()) if (a!!.actionId == actionId) {
                actionName = a.name.toString()
                idx = i + 1
                break
            }
        }

        layoutView.findViewById<TextView>(R.id.tv_pet_action_no).apply {
            // The format string receives the pet name, the action number and the action name, in
            // that order.
            val msg = String.format(getString(R.string.noti_ui_gift_action_no), petName, idx, actionName)
            text = msg
        }

        val rewardContainer = layoutView.findViewById<View>(R.id.layer_reward_container_action)
        animateRewardView(rewardContainer)
        return layoutView
    }

    /**
     * The OK and close buttons share this handler.
     */
    @OnClick(ids = [R.id.btn_ok, R.id.btn_close])
    fun onCloseClick() {
        closePopupView()
    }

    @OnClick(R.id.btn_petpark)
    fun onPetParkClick() {
        // If baseActivity is null, the click is ignored and the popup stays open.
        val activity = baseActivity ?: return
        MainActivity.startMainMenu(activity, "petpark")
        closePopupView()
    }
    /**
     * Both store buttons open the same "offerwall" menu section.
     */
    @OnClick(ids = [R.id.btn_cookie_store, R.id.btn_ad_store])
    fun onCookieStoreClick() {
        val activity = baseActivity ?: return
        MainActivity.startMainMenu(activity, "offerwall")
        closePopupView()
    }

    @OnClick(R.id.btn_myroom)
    fun onMyRoomClick(){
        val activity = baseActivity ?: return
        MainActivity.startMainMenu(activity, "myroom")
        closePopupView()
    }

    /**
     * Grows the view from 20% to full size and fades it from 20% to full opacity over 500 ms.
     * AnimationSet(true) makes both animations share one decelerating interpolator, so they slow
     * sharply toward the end together. The pivot is given in pixels in the view's own coordinates.
     * Pivot x is half the display width, which is the view's centre only when the view spans the
     * full width. Pivot y is half of the y value from DisplayUtil.getViewSize.
     */
    private fun animateRewardView(view : View) {
        val viewSize = DisplayUtil.getViewSize(view)
        val set = AnimationSet( true ).apply {
            duration = 500
            interpolator = DecelerateInterpolator(3.0f)

            addAnimation(ScaleAnimation(0.2f, 1.0f, 0.2f, 1.0f,
                DisplayUtil.getDisplayWidth(false) / 2.0f,
                viewSize.y / 2.0f))
            addAnimation(AlphaAnimation(0.2f, 1.0f))
        }
        view.startAnimation(set)
    }

    private fun showCookieReward(count : Int) : View {
        val layoutView = safeInflate(R.layout.activity_receive_gift_cookie, this)
        AnnotationUtil.connectViewIds(this, layoutView)

        // The amount comes from the "cookie" field, 0 if absent, and is shown with grouping
        // commas.
        val strCookie = String.format( getString(R.string.notice_ui_gift_cookie), StringUtil.getCommaNumber(count))
        ControlUtil.setTextView(layoutView, R.id.tv_cookie_reward_count, strCookie)

        // The current total is read from MyProfile when the popup is built, so it shows whatever
        // the profile holds at that moment.
        val curCookieCount = MyProfile.mpProfile.cookieCount
        val strCurCookie =  String.format( getString(R.string.noti_ui_current_cookie),
            StringUtil.getCommaNumber(curCookieCount))

        ControlUtil.setTextView(layoutView, R.id.tv_cookie_current_count, strCurCookie)

        val rewardContainer = layoutView.findViewById<View>(R.id.layer_reward_container_cookie)
        animateRewardView(rewardContainer)
        return layoutView
    }

    /**
     * doublePrice selects the background image, the label and the description together. Type "6"
     * passes true, and types "4" and "5" pass false.
     */
    private fun showCookieChanceReward(doublePrice : Boolean) : View {
        val layoutView = safeInflate(R.layout.activity_receive_gift_cookie_chance, this)
        AnnotationUtil.connectViewIds(this, layoutView)
        val tvCookieChance = layoutView.findViewById<TextView>(R.id.tv_cookie_chance)
        if ( doublePrice) {
            tvCookieChance.setBackgroundResource(R.drawable.img_cookie_chance_double)
            tvCookieChance.text = getString(R.string.noti_ui_cookie_chance_double)

            val strDesc = getString(R.string.noti_ui_cookie_chance_double_desc)
            ControlUtil.setTextView(layoutView, R.id.tv_reward_cookie_chance_desc, strDesc)
        } else {
            tvCookieChance.setBackgroundResource(R.drawable.img_cookie_chance)
            tvCookieChance.text = getString(R.string.noti_ui_cookie_chance_plus)

            val strDesc = getString(R.string.noti_ui_chance_reward_desc)
            ControlUtil.setTextView(layoutView, R.id.tv_reward_cookie_chance_desc, strDesc)
        }

        val rewardContainer = layoutView.findViewById<View>(R.id.layer_reward_container_ad)
        animateRewardView(rewardContainer)
        return layoutView
    }

    /**
     * Used for any unlisted type; it reads nothing from rewardData and only shows a fixed layout.
     */
    private fun showPurchaseReward() : View {
        val layoutView = safeInflate(R.layout.activity_receive_gift_purchase, this)
        AnnotationUtil.connectViewIds(this, layoutView)

        val rewardContainer = layoutView.findViewById<View>(R.id.layer_reward_container_purchase)
        animateRewardView(rewardContainer)
        return layoutView
    }

    /**
     * Types "I" and "T" both end up here and read the "itemId" field. If the resource fails to
     * load, the item control is left unset and the name shows "...".
     */
    private fun showItemReward() : View {
        val layoutView = safeInflate(R.layout.activity_receive_gift_item, this)
        AnnotationUtil.connectViewIds(this, layoutView)

        val itemId = JSONUtil.getJsonString(rewardData, "itemId", "")!!
        var itemName = "..."

        val itemRes = ObjResManager.loadObjResource(context, "item", itemId)
        if (itemRes != null)
        {
            layoutView.findViewById<ItemControl>(R.id.item_control).apply {
                isTouchable = false
                canMove = false
                isFixedPosition = true
                ignoreFrameScale = true
                // Unlike the pet controls in this popup, the item control is put in preview mode,
                // with reset event "preview", before its resource is set.
                setIsPreview(true)
                resetEvent = "preview"
                setResInfo("item", itemId)
            }

            val iinfo = itemRes.objInfo as ItemInfo
            itemName = iinfo.name.toString()
        }

        layoutView.findViewById<TextView>(R.id.tv_gift_name).apply {
            val msg = String.format( getString(R.string.noti_ui_gift_item), itemName)
            text = msg
        }

        val rewardContainer = layoutView.findViewById<View>(R.id.layer_reward_container_item)
        animateRewardView(rewardContainer)
        return layoutView
    }

    /**
     * Follows the same steps as showItemReward but reads "petId". Unlike showActionReward it fixes
     * no action on the pet control.
     */
    private fun showPetReward() : View {
        val layoutView = safeInflate(R.layout.activity_receive_gift_pet, this)
        AnnotationUtil.connectViewIds(this, layoutView)

        val petId = JSONUtil.getJsonString(rewardData, "petId", "")!!
        var petName = "..."

        val petRes = ObjResManager.loadObjResource(context, "pet", petId)
        if (petRes != null)
        {
            layoutView.findViewById<PetControl>(R.id.pet_control).apply {
                isTouchable = false
                canMove = false
                isFixedPosition = true
                ignoreFrameScale = true
                setResInfo("pet", petId)
            }

            val pinfo = petRes.objInfo as PetInfo
            petName = pinfo.name.toString()
        }

        layoutView.findViewById<TextView>(R.id.tv_gift_name).apply {
            // The pet name is formatted with the same gift string the item reward uses.
            val msg = String.format( getString(R.string.noti_ui_gift_item), petName)
            text = msg
        }

        val rewardContainer = layoutView.findViewById<View>(R.id.layer_reward_container_pet)
        animateRewardView(rewardContainer)
        return layoutView
    }


}
