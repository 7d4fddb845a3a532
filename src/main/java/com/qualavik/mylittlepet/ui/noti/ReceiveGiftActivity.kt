/*
 * Shows a gift screen that fetches a heart reward from the server, plays a loading animation for
 * at least two seconds, then plays a box-opening animation and shows the result popup. On first
 * creation, initContentView opens box 2 right away and sends the request. After recreation with
 * saved reward data, it skips the request and goes straight to the box animation. rewardData and
 * selectedId are kept in the instance state for that purpose. While the loading image is shown,
 * isLoading blocks the back button. A failure hides the loading image and offers a retry or close
 * dialog.
 */
package com.qualavik.mylittlepet.ui.noti

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.SoundManager
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.ui.home.PetService
import org.json.JSONObject

open class ReceiveGiftActivity : BaseAppActivity() {
    @SetViewId(R.id.btn_gift_2)
    lateinit var btnGift2: View
    @SetViewId(R.id.layer_step_select)
    lateinit var vStepSelect: View

    @SetViewId(R.id.iv_gift_balloon_pet)
    lateinit var ivGiftBalloonPet: ImageView
    @SetViewId(R.id.iv_box_open)
    lateinit var ivBoxOpen: ImageView

    @SetViewId(R.id.iv_loading)
    lateinit var ivLoading: ImageView

    private var rewardData: JSONObject? = null
    /**
     * View id of the opened box; it picks one of three drawable sets. An id matching no box leaves
     * the image unchanged.
     */
    private var selectedId: Int = 0

    private var isLoading: Boolean = false
    /**
     * Elapsed-realtime start of the current request, used to work out how much of the minimum
     * loading time remains.
     */
    private var startLoadingTime = 0L

    override fun getContentLayoutId(): Int {
        return R.layout.activity_receive_gift
    }

    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Restored values decide in initContentView whether the request is sent again.
            this.selectedId = savedInstanceState.getInt(ARG_SELECTED_ID, 0)
            val jsonText = savedInstanceState.getString(ARG_DAILY_REWARD_DATA)
            this.rewardData = JSONUtil.parseJSONString(jsonText)
        }
    }

    override fun initContentView() {
        connectViewIds()

        // Falls back to the first home pet, then to the first owned pet.
        var petInfo = intent.getParcelableExtra<UserPetInfo>(ARG_PET_INFO)
        if ( petInfo == null ) {
            val petInfos = MyProfile.mpPets.getMyPetInfos()
            if (petInfos.isNotEmpty()) {
                petInfo = MyProfile.mpPets.getMyFirstHomePet()
                if ( petInfo == null ) {
                    petInfo = petInfos[0]
                }
            }
        }
        val petId = petInfo!!.petId
        val picResId = ObjResManager.loadPetIconBitmap(petId, "pet_large_" + petId + ".png", R.drawable.pet_large_default)
        ivGiftBalloonPet.setImageBitmap(picResId)

        // A restored reward means the server already answered, so only the animation is replayed
        // and no second reward request is sent.
        if (this.rewardData != null) {
            this.vStepSelect.visibility = View.GONE
            this.showBoxOpenAnimation()
        } else {
            // There is no selection step: box 2 is opened automatically.
            this.openGiftBox(btnGift2)
        }

        PetService.startService(this, "pet.action.try.hide")

        SoundManager.playSound(null, "[gift_show.ogg]", 0)
    }

    override fun getScreenName(): String {
        return "선물받기"
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (this.rewardData != null) {
            // JSONObject is stored as its JSON text because a Bundle cannot hold it; preOnCreate
            // parses it back.
            outState.putString(ARG_DAILY_REWARD_DATA, this.rewardData!!.toString())
        }
        outState.putInt(ARG_SELECTED_ID, this.selectedId)
    }

    override fun onBackPressed() {
        // Back is ignored while loading, so the screen cannot be left mid-request.
        if (this.isLoading) {
            return
        }
        super.onBackPressed()
    }

    private fun openGiftBox(boxView: View) {
        // Recorded before the request so that showLoadingImage and showBoxOpenAnimation use the
        // matching box drawables.
        this.selectedId = boxView.id
        this.vStepSelect.visibility = View.GONE

        this.sendGetDailyRewardRequest()
    }

    private fun showBoxOpenAnimation() {
        this.ivBoxOpen.visibility = View.VISIBLE

        when (this.selectedId) {
            R.id.btn_gift_1 -> this.ivBoxOpen.setImageResource(R.drawable.box_1_anim)
            R.id.btn_gift_2 -> this.ivBoxOpen.setImageResource(R.drawable.box_2_anim)
            R.id.btn_gift_3 -> this.ivBoxOpen.setImageResource(R.drawable.box_3_anim)
        }
        // A null drawable just skips starting the frame animation.
        val imgAnim = this.ivBoxOpen.drawable as AnimationDrawable?
        imgAnim?.start()

        // The popup is scheduled on its own timer, independent of the fade-out below.
        DelayCommand(600)
            .listener({ this.showGiftResult() })
            .execute()

        AnimUtil.fadeOutView(this.ivBoxOpen, 200, 200,  {
            this.ivBoxOpen.clearAnimation()
            this.ivBoxOpen.visibility = View.GONE
        })
    }

    private fun sendGetDailyRewardRequest() {
        this.startLoadingTime = SystemClock.elapsedRealtime()
        this.showLoadingImage()

        val cmd = JSONCommand(AppInstance.getAPIUrl("GetHeartReward"))
        MyProfile.addUserDataSerial(cmd, 191, false)
        cmd.listener {
            // The response can arrive after the activity is destroyed; it is ignored then.
            if (this.isActivityDestroyed) return@listener
            val cmd = it as JSONCommand
            if (cmd.isSucceeded) {
                val body = cmd.getBody()
                // An empty body is treated as a format error and goes to the retry dialog.
                if (body.length() == 0) {
                    this.handleJSONError(this.getString(R.string.json_err_invalid_format))
                    return@listener
                }
                this.rewardData = JSONUtil.getJsonObject(body, "reward")
                MyProfile.setLoginData(body, false)

                // keep the loading animation on screen for at least 2 seconds
                var waitTime =  2000L - (SystemClock.elapsedRealtime() - this.startLoadingTime)
                // For example, a response after 500 ms waits 1500 ms. One after 2500 ms gives
                // -500, clamped to 1 ms so the delayed step still runs.
                if (waitTime < 0) waitTime = 1
                DelayCommand(waitTime)
                    .listener({
                        this.hideLoadingImage()
                        this.showBoxOpenAnimation()
                    }).execute()
            } else {
                // A null error message becomes empty dialog text.
                this.handleJSONError(cmd.errorMsg ?: "")
            }
        }.execute()
        SoundManager.playSound(null, "[gift_open.ogg]", 0)
    }

    private fun handleJSONError(message: String) {
        // Hiding first resets isLoading; otherwise the retry's showLoadingImage would return early
        // at its guard.
        this.hideLoadingImage()
        // The first callback resends the whole request and the second closes the screen.
        this.showConfirmMessage("", message, {
            this.sendGetDailyRewardRequest()
        }, {
            this@ReceiveGiftActivity.finish()
        }, 3)
    }

    private fun showLoadingImage() {
        // A repeated call does not restart the scale-in animation.
        if (this.isLoading) return
        this.isLoading = true
        this.ivLoading.visibility = View.VISIBLE
        when (this.selectedId) {
            R.id.btn_gift_1 -> this.ivLoading.setImageResource(R.drawable.box_1_loading_anim)
            R.id.btn_gift_2 -> this.ivLoading.setImageResource(R.drawable.box_2_loading_anim)
            R.id.btn_gift_3 -> this.ivLoading.setImageResource(R.drawable.box_3_loading_anim)
        }
        val imgAnim = this.ivLoading.drawable as AnimationDrawable?
        if (imgAnim != null) {
            imgAnim.start()
        }

        // Grows the loading image from 20% to full size around its centre over 400 ms.
        val anim = ScaleAnimation(0.2f, 1f, 0.2f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
        anim.duration = 400
        this.ivLoading.startAnimation(anim)
    }

    private fun hideLoadingImage() {
        if (!this.isLoading) return
        this.isLoading = false
        this.ivLoading.visibility = View.GONE
    }

    private fun showGiftResult() {
        // The delayed call may fire after destruction.
        if ( this.isActivityDestroyed ) return

        // The popup relies on rewardData having been set by a response or a restore. Only
        // commandId 10001 from the popup closes the activity.
        GiftPopupView(this, popupController as LightPopupViewController, this.rewardData!!, {
            if (it.commandId == 10001) {
                this.finish()
            }
        }).show()
    }

    companion object {
        /**
         * Keys shared by the launching intent extra and the saved instance state.
         */
        private val ARG_PET_INFO = "petInfo"

        private val ARG_DAILY_REWARD_DATA = "rewardData"
        private val ARG_SELECTED_ID = "selectedId"
    }
}
