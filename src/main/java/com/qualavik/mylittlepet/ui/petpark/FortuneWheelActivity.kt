/*
 * Runs a prize wheel screen: a tap on the start button spends a spin, asks the server for the
 * reward, then animates the wheel so it stops on the slot the reply names. The path is
 * requestGetPetSpinReward, handleGetPetSpinRewardCommand, startRolling, then delayedShowGiftbox or
 * showSpinResult. A reward type above the basic range first makes showSpinResult flip to the bonus
 * wheel, which rolls again from the same stored reply before the result dialog opens. isSpinning,
 * isBonusSpin, ivCurrentWheel and resultReward are shared across these steps. A side panel shows
 * either a rewarded video button with a polled cooldown or a link to the offerwall.
 */
package com.qualavik.mylittlepet.ui.petpark

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.OnViewAnimationEnd
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.getToHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.SoundManager
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity
import com.qualavik.mylittlepet.videoad.AdmobVideoAdAdapter
import com.qualavik.mylittlepet.videoad.VideoAdAdapter
import com.qualavik.mylittlepet.videoad.VideoAdAdapterListener

import org.json.JSONObject

class FortuneWheelActivity : BaseAppActivity(), VideoAdAdapterListener, OnEventDispatchedListener {

    override fun getContentLayoutId(): Int = R.layout.activity_fortune_wheel
    override fun getScreenName(): String = "fortune_wheel"

    @SetViewId(R.id.layer_spin_container) lateinit var flContainer: FrameLayout
    @SetViewId(R.id.layer_spin_bg) lateinit var flBgLayer: FrameLayout
    @SetViewId(R.id.tv_desc) lateinit var tvDesc: TextView
    @SetViewId(R.id.tv_spin_desc) lateinit var tvSpinDesc: TextView
    @SetViewId(R.id.btn_start) lateinit var btnStart: View
    @SetViewId(R.id.iv_wheel) lateinit var ivWheel: ImageView
    @SetViewId(R.id.iv_anim_arrow) lateinit var ivAnimArrow: ImageView
    @SetViewId(R.id.layer_particles) lateinit var layerParticles: View
    @SetViewId(R.id.iv_particle_left_top) lateinit var ivParticleLeftTop: View
    @SetViewId(R.id.iv_particle_right_top) lateinit var ivParticleRightTop: View
    @SetViewId(R.id.iv_particle_left_bottom) lateinit var ivParticleLeftBottom: View
    @SetViewId(R.id.iv_particle_right_bottom) lateinit var ivParticleRightBottom: View
    @SetViewId(R.id.layer_ball_bulbs) lateinit var layerBulbs: View
    @SetViewId(R.id.layer_basic_spin) lateinit var basicLayer: View
    @SetViewId(R.id.layer_bonus_spin) lateinit var bonusLayer: View
    @SetViewId(R.id.iv_bonus_wheel) lateinit var ivBonusWheel: ImageView
    @SetViewId(R.id.layer_offerwall) lateinit var layerOfferwall: View
    @SetViewId(R.id.btn_show_offerwall) lateinit var btnShowOfferwall: View
    @SetViewId(R.id.tv_spin_point) lateinit var tvSpinPoint: TextView
    @SetViewId(R.id.layer_video_ad) lateinit var layerVideoAd: View
    @SetViewId(R.id.tv_petspin_video_progress) lateinit var tvVideoProgress: TextView
    @SetViewId(R.id.tv_play_petspin_video) lateinit var tvPlayVideo: TextView
    @SetViewId(R.id.btn_play_petspin_video) lateinit var btnPlayVideo: View
    @SetViewId(R.id.layer_gift_box) lateinit var layerGiftBox: View
    @SetViewId(R.id.iv_gift_box) lateinit var ivGiftBox: ImageView

    @SetViewId(R.id.pet_control) lateinit var petControl: PetControl

    /**
     * Six reward slots per wheel; startRolling lays them over twelve 30-degree sectors.
     */
    private val INDEX_COUNT = 6
    private val RESIST_ACCEL = -10.0f      // 휠 회전 감속감(가속도)
    private val MIN_TOTAL_ANGLE = 360.0f * 6   // 최소 여섯 바퀴 이상 회전
    private val WHEEL_TIME = 6.0f      // 회전 시간

    private var selectedIndex = 0       // 회전 결과 휠 인덱스(0~5)
    private var initialAngle = 0.0f     // 회전 초기 각도
    private var initialVelocity = 0.0f  // 회전 초기 속도

    /**
     * Set only by a successful reward request; spinIndex, startRolling's end listener and
     * showSpinResult read it with !!, so they must run after that request.
     */
    private var resultReward: JSONObject? = null
    /**
     * While true, the start button, offerwall button, video button, back key and close icon do
     * nothing. It stays true through the bonus transition and is cleared only in showSpinResult or
     * on a failed request.
     */
    private var isSpinning = false

    /**
     * The wheel that startRolling and updateRotation turn: ivWheel for a basic spin, ivBonusWheel
     * for a bonus spin.
     */
    private var ivCurrentWheel: ImageView? = null

    private var isBonusSpin = false
    private val TRANS_ANIM_TIME = 1000L

    private lateinit var videoAdAdapter: VideoAdAdapter
    /**
     * Starts true, so closeVideoAdAdapter does nothing before the first startVideoAd.
     */
    private var videoAdapterClosed = true
    private var updateCommand: Command? = null

    /**
     * The adapter is built before the content view, so the lateinit field exists before any click
     * or onDestroy touches it.
     */
    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)
        initVideoAdapters()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Matches the two registrations made in initContentView.
        EventDispatcher.unregisterObserver(25, this)
        EventDispatcher.unregisterObserver(82, this)
        closeVideoAdAdapter()
    }

    override fun initContentView() {
        connectViewIds()

        EventDispatcher.registerObserver(25, this)
        EventDispatcher.registerObserver(82, this)

        val msg = getString(R.string.spin_ui_desc)
        val desc = String.format(msg, 3)
        tvDesc.text = desc

        var spinDesc = getString(R.string.spin_ui_pet_spin_desc)
        spinDesc = spinDesc.replace("\n", "<BR/>")
        tvSpinDesc.text = getToHtml(spinDesc)

        // The container keeps a 360:421 width-to-height ratio, e.g. a 1080 px wide display gives
        // 1080 * 421 / 360 = 1263 px.
        val dispWidth = DisplayUtil.getDisplayWidth(false)

        val layoutHeight = dispWidth * 421 / 360
        val layoutParams = FrameLayout.LayoutParams(dispWidth, layoutHeight)
        layoutParams.gravity = Gravity.CENTER
        flContainer.layoutParams = layoutParams

        // Scale factor against a 360 dp design width, e.g. 1080 px at density 3 gives 1080 / 1080
        // = 1.0, so the background and gift box fit any screen width.
        val gapWidth = dispWidth.toFloat() / getDp2px(360.0f)
        flBgLayer.scaleX = gapWidth
        flBgLayer.scaleY = gapWidth
        val parentLayer = ivGiftBox.parent as View
        parentLayer.layoutParams = FrameLayout.LayoutParams(dispWidth, layoutHeight)
        ivGiftBox.scaleX = gapWidth
        ivGiftBox.scaleY = gapWidth

        showArrowAnim(true)

        // Each wheel starts at a random whole-degree angle from this call.
        ivWheel.rotation = AppInstance.getRandomInt(360).toFloat()
        ivBonusWheel.rotation = AppInstance.getRandomInt(360).toFloat()

        // A spin starts only on ACTION_UP and only when no spin is running. With no spins left, a
        // confirm dialog offers the offerwall instead. Returning isDown keeps the gesture consumed
        // from down to up.
        btnStart.setOnTouchListener(object : View.OnTouchListener {
            private var isDown = false
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_DOWN -> isDown = true
                    MotionEvent.ACTION_CANCEL -> isDown = false
                    MotionEvent.ACTION_UP -> {
                        if (!isSpinning) {
                            if (MyProfile.mpProfile.spin > 0) {
                                setSpinning(true)
                                requestGetPetSpinReward()
                            } else {
                                showConfirmMessage(getString(R.string.spin_alert_no_spin), { _ -> showOfferwall() }, null)
                            }
                            isDown = false
                        }
                    }
                }
                return isDown
            }
        })

        updateVideoAdButton()
        updateSpinPoint()

        showBasicWheel()

        // The pet is fixed at 60 dp by 40 dp and cannot be moved or touched.
        petControl.canMove = false
        petControl.isTouchable = false
        val startX = getDp2px(60.0f).toInt()
        val startY = getDp2px(40.0f).toInt()
        petControl.moveObjPosition(Point(startX, startY), true)
        petControl.setResInfo("pet", "1014")
    }

    override fun onBackPressed() {
        checkAndFinish()
    }

    override fun onContentViewResume() {
        super.onContentViewResume()

        // The blink loop stops on pause, so it is restarted here unless a spin is running.
        if (!isSpinning) {
            showStartButtonAnim(true)
        }

        // The cooldown may have run out while paused, and the poll was cancelled in
        // onContentViewPause.
        updateVideoAdButton()
    }

    override fun onContentViewPause() {
        super.onContentViewPause()

        showStartButtonAnim(false)
        stopUpdateCommand()
    }

    @OnClick(R.id.btn_show_offerwall)
    fun showOfferwall() {
        val intent = Intent(this, OfferwallActivity::class.java)
        startActivity(intent)
    }

    @OnClick(R.id.iv_close)
    fun onCloseClick() {
        checkAndFinish()
    }

    @OnClick(R.id.btn_play_petspin_video)
    fun onPlayVideoClick() {
        startVideoAd()
    }

    private fun initVideoAdapters() {
        videoAdAdapter = AdmobVideoAdAdapter("YOUR_ADMOB_VIDEO_AD_UNIT_ID", "TICKET")
        videoAdAdapter.init(this, null)
    }

    /**
     * If the drawable is not an AnimationDrawable, the cast throws and is caught, so the
     * visibility set just before stays in place.
     */
    private fun showArrowAnim(isOn: Boolean) {
        try {
            if (isOn) {
                ivAnimArrow.visibility = View.VISIBLE
                val avatarAnimation = ivAnimArrow.drawable as AnimationDrawable
                avatarAnimation.start()
            } else {
                ivAnimArrow.visibility = View.INVISIBLE
            }
        } catch (e: Throwable) {
        }

    }

    /**
     * Each blink re-arms itself on completion until the activity pauses or a spin starts. The off
     * branch clears the animation and restores full alpha, since a blink can be cut off mid-fade.
     */
    private fun showStartButtonAnim(isOn: Boolean) {
        if (isOn) {
            AnimUtil.blinkView(btnStart, 500L, 0.8f) {
                if (!isActivityPaused && !isSpinning) {
                    showStartButtonAnim(true)
                }
            }
        } else {
            btnStart.clearAnimation()
            btnStart.alpha = 1.0f
        }
    }

    /**
     * Undoes the bonus transition: the flip leaves ivWheel at alpha 0 and rotationY 180, and the
     * fades hid the basic border and arrow. Clearing isBonusSpin also ends the bulb and particle
     * loops.
     */
    private fun showBasicWheel() {
        isBonusSpin = false
        ivCurrentWheel = ivWheel
        // Normalizes rotation into [0, 360) to two decimals, e.g. 2232.0 gives 223200 % 36000 /
        // 100 = 72.0.
        initialAngle = ivCurrentWheel!!.rotation * 100 % 36000 / 100.0f

        basicLayer.visibility = View.VISIBLE
        bonusLayer.visibility = View.INVISIBLE
        ivWheel.alpha = 1.0f
        ivWheel.rotationY = 0.0f
        var view = findViewById<View>(R.id.iv_bonus_light)
        view.visibility = View.GONE
        basicLayer.findViewById<View>(R.id.view_basic_spin_border).visibility = View.VISIBLE
        basicLayer.findViewById<View>(R.id.view_basic_spin_border).alpha = 1.0f
        basicLayer.findViewById<View>(R.id.iv_basic_arrow).visibility = View.VISIBLE
        basicLayer.findViewById<View>(R.id.iv_basic_arrow).alpha = 1.0f
        btnStart.visibility = View.VISIBLE
        btnStart.alpha = 1.0f

        layerGiftBox.visibility = View.INVISIBLE
    }

    /**
     * Stopping before starting makes the frame animation replay from its first frame on every
     * reward.
     */
    private fun showGiftBox() {
        layerGiftBox.visibility = View.VISIBLE
        try {
            var avatarAnimation = ivGiftBox.drawable as AnimationDrawable
            avatarAnimation.stop()
            avatarAnimation = ivGiftBox.drawable as AnimationDrawable
            avatarAnimation.start()
        } catch (e: Throwable) {
        }


        // The result step runs two seconds after the box appears.
        DelayCommand(2000).listener { showSpinResult() }.execute()

        AnimUtil.fadeOutView(ivGiftBox, 500L, 1500L, object : OnViewAnimationEnd {
            override fun onViewAnimationEnd() {
                ivGiftBox.clearAnimation()
                layerGiftBox.visibility = View.INVISIBLE
            }
        })

    }

    /**
     * Reached only from showSpinResult when a basic spin returned a reward type above the basic
     * range. The second roll reuses the stored resultReward, so no new request is made.
     */
    private fun showBonusWheel() {
        isBonusSpin = true
        ivCurrentWheel = ivBonusWheel
        initialAngle = ivCurrentWheel!!.rotation * 100 % 36000 / 100.0f

        basicLayer.visibility = View.VISIBLE
        bonusLayer.visibility = View.VISIBLE

        // 테두리 변경
        AnimUtil.fadeInView(bonusLayer.findViewById(R.id.view_bonus_spin_border), TRANS_ANIM_TIME)
        AnimUtil.fadeOutAndHideView(basicLayer.findViewById(R.id.view_basic_spin_border), TRANS_ANIM_TIME, 0L)

        // 화살표 변환
        AnimUtil.fadeInView(bonusLayer.findViewById(R.id.iv_bonus_arrow), TRANS_ANIM_TIME)
        AnimUtil.fadeOutAndHideView(basicLayer.findViewById(R.id.iv_basic_arrow), TRANS_ANIM_TIME, 0)

        // 중앙 스타 등장
        val ivBonusLight = findViewById<View>(R.id.iv_bonus_light)
        ivBonusLight.visibility = View.VISIBLE
        AnimUtil.fadeInView(ivBonusLight, TRANS_ANIM_TIME)
        // 중앙 버튼 등장
        AnimUtil.fadeInView(bonusLayer.findViewById(R.id.btn_bonus_start), TRANS_ANIM_TIME)

        // Rolling waits for the start button fade and another second, so the bonus wheel has
        // finished flipping in before it turns.
        AnimUtil.fadeOutView(btnStart, TRANS_ANIM_TIME) {
            basicLayer.clearAnimation()
            basicLayer.visibility = View.INVISIBLE
            DelayCommand(1000).listener {
                startRolling(spinIndex)
            }.execute()
        }

        startBulbAnimation()
        flipSpinWheels()
        showParticles()

        SoundManager.playSound(null, "[fanfare.ogg]", 0L)
    }

    /**
     * step = 1000 / 11 = 90 ms in Long math, so bulb i fades in over 90 ms after a delay of 90 * i
     * ms. The eleventh bulb's end starts the sweep again for as long as the bonus state lasts.
     */
    private fun startBulbAnimation() {
        val step = TRANS_ANIM_TIME / 11
        for (i in 1..11) {
            val tag = "bulb_$i"
            // Bulbs are found by the tags bulb_1 through bulb_11 in layerBulbs.
            val view = layerBulbs.findViewWithTag<View>(tag)
            if (i == 11) {
                AnimUtil.fadeInView(view, step, step * i) {
                    if (isBonusSpin && !isActivityDestroyed) {
                        startBulbAnimation()
                    }
                }
            } else {
                AnimUtil.fadeInView(view, step, step * i)
            }
        }
    }

    /**
     * The four corner particles start 100 ms apart. The last one's completion calls this method
     * again, and the guard on the first line ends the loop.
     */
    private fun showParticles() {
        if (!isBonusSpin || isActivityDestroyed) return

        AnimUtil.moveAndHideView(true, ivParticleLeftTop, 1.0f, 1.0f, TRANS_ANIM_TIME, 0L)
        AnimUtil.moveAndHideView(true, ivParticleRightTop, -1.0f, 1.0f, TRANS_ANIM_TIME, 100L)
        AnimUtil.moveAndHideView(true, ivParticleLeftBottom, 1.0f, -1.0f, TRANS_ANIM_TIME, 200L)
        AnimUtil.moveAndHideView(true, ivParticleRightBottom, -1.0f, -1.0f, TRANS_ANIM_TIME, 300L) {
            showParticles()
        }
    }

    private fun flipSpinWheels() {
        // A large camera distance keeps the Y-axis flip from distorting the wheels in perspective.
        val dist = 3840 * resources.displayMetrics.density
        ivWheel.cameraDistance = dist
        ivBonusWheel.cameraDistance = dist

        val animator = ObjectAnimator()
        // The short dip to -0.1 before the climb to 1.0 tips the basic wheel backward before it
        // flips.
        animator.setFloatValues(0.0f, -0.1f, 0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f,)
        animator.addUpdateListener { animation ->
            updateFlipAnim(animation.animatedValue as Float)
        }
        animator.setDuration(TRANS_ANIM_TIME)
        animator.setTarget(ivWheel)
        animator.start()
    }

    /**
     * At t below 0.5 only the basic wheel shows, fading as it turns. From 0.5 only the bonus wheel
     * shows, starting at rotationY -90, edge-on, and ending at 0 and alpha 1. The basic wheel ends
     * at 180 behind it.
     */
    private fun updateFlipAnim(animProgress: Float) {
        var t = animProgress

        var basicAlpha = 0.0f
        var bonusAlpha = 0.0f
        if (t < 0.5f) {
            basicAlpha = 1 - t
        } else {
            bonusAlpha = t
        }
        ivWheel.alpha = basicAlpha
        ivBonusWheel.alpha = bonusAlpha

        val rotYVal = t * 180
        ivWheel.rotationY = rotYVal
        ivBonusWheel.rotationY = -180 + rotYVal
    }


    fun requestGetPetSpinReward() {
        showLoadingPopupView()

        val apiName = "GetSpinReward"
        val cmd = JSONCommand(AppInstance.getAPIUrl(apiName))
        // The numeric arguments are passed as given; their meaning lies in MyProfile.
        MyProfile.addUserDataSerial(cmd, 191, false)
        cmd.listener { command ->
            if (isActivityDestroyed) return@listener
            hideLoadingPopupView()
            handleGetPetSpinRewardCommand(command as JSONCommand)
        }.execute()
    }

    private fun handleGetPetSpinRewardCommand(cmd: JSONCommand) {
        // On failure the spin lock is released so the user can try again.
        if (cmd.isFailed) {
            setSpinning(false)
            showMessage(cmd.errorMsg)
            return
        }

        val body = cmd.getBody()
        resultReward = JSONUtil.getJsonObject(body, "reward")
        // Loading the reply into the profile updates the spin count before updateSpinPoint reads
        // it.
        MyProfile.setLoginData(body, false)
        updateSpinPoint()
        startRolling(spinIndex)
    }

    /**
     * The server's type is 1-based. Types 1 to 6 map directly to indexes 0 to 5. For a higher type
     * the basic wheel stops on the last slot, 5, and the bonus wheel stops on type - 7, e.g. type
     * 9 gives tm 8, basic index 5, bonus index 2.
     */
    private val spinIndex: Int get() {
        var tm = JSONUtil.getJsonInt(resultReward!!, "type", 1) - 1
        if (tm < INDEX_COUNT) return tm
        return if (isBonusSpin) tm - INDEX_COUNT else INDEX_COUNT - 1
    }

    private fun startRolling(index: Int) {
        ivCurrentWheel!!.clearAnimation()
        selectedIndex = index
        // Truncates to hundredths before the modulo, so a rotation left by an earlier spin folds
        // back into [0, 360).
        initialAngle = (ivCurrentWheel!!.rotation * 100).toInt() % 36000 / 100.0f

        // Each index is 30 degrees apart. gapAngle is clamped to 1..9, which adds 3 to 27 degrees
        // times randGap 3, so the stop varies within the sector.
        var targetAngle = 360.0f * index / (INDEX_COUNT * 2)                // 회전 결과 각도
        var randGap = (360 / (INDEX_COUNT * 2 * 10)).toFloat()      // 회전 결과 각도 +- 범위
        val rnd = AppInstance.getRandomInt(20) - 5      // -5 ~ 14  (+-5가 범위의 2배 가되므로)
        val gapAngle = if (rnd < 1) 1 else if (rnd > 9) 9 else rnd
        var totalAngle = MIN_TOTAL_ANGLE + targetAngle - initialAngle + gapAngle * randGap

        // Half the time the wheel stops on the sector directly opposite, six sectors away.
        if (AppInstance.getRandomInt(2) == 0) {
            totalAngle += 180.0f
        }

        // Picks v0 so that v0*T + a*T^2/2 equals totalAngle at T = 6 s: v0 = total/6 + 30, and
        // 6*v0 - 180 = total. The wheel therefore ends at initialAngle + totalAngle, e.g. index 2
        // with gapAngle 4 stops at 60 + 12 = 72 degrees mod 360, or 252 with the half turn.
        initialVelocity = totalAngle / WHEEL_TIME - RESIST_ACCEL * WHEEL_TIME / 2

        val animator = ObjectAnimator()
        animator.duration = (WHEEL_TIME * 1000).toLong()
        animator.setFloatValues(0.0f, 1.0f)
        animator.target = ivCurrentWheel
        // Progress passes through the interpolator before updateRotation turns it into time.
        // Progress 1 still maps to T, so the final angle does not change.
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener { animation ->
            updateRotation(animation.animatedValue as Float)
        }
        animator.addListener(object: AnimUtil.ObjAnimatorListener(null) {
            override fun onAnimationEnd(animation: Animator) {
                // A bonus roll, or a basic roll within the basic range, goes through the gift box.
                // A basic roll with a bonus type goes straight to showSpinResult, which starts the
                // bonus wheel.
                val tm = JSONUtil.getJsonInt(resultReward!!, "type", 1) - 1
                if (isBonusSpin || tm < INDEX_COUNT) {
                    delayedShowGiftbox()
                }
                else {
                    showSpinResult()
                }
            }
        })
        animator.start()

        SoundManager.playSound(null, "[wheel_6.ogg]", 0L)
    }

    /**
     * A loading popup covers the two-second wait, and the sound starts at once rather than when
     * the box appears.
     */
    private fun delayedShowGiftbox() {
        showLoadingPopupView()
        DelayCommand(2000).listener {
            if (isActivityDestroyed) return@listener
            hideLoadingPopupView()
            showGiftBox()
        }.execute()
        SoundManager.playSound(null, "[gift_open.ogg]", 0L)
    }

    private fun updateRotation(animProgress: Float) {
        val curTime = WHEEL_TIME * animProgress
        // Constant-deceleration position: angle = theta0 + v0*t + a*t^2/2, with a = RESIST_ACCEL.
        val curAngle = initialAngle + initialVelocity * curTime + RESIST_ACCEL * curTime * curTime / 2

        ivCurrentWheel?.rotation = curAngle
    }

    private fun showSpinResult() {
        val tm = JSONUtil.getJsonInt(resultReward!!, "type", 1) - 1
        // isBonusSpin is still true here after a bonus roll, so a high type does not start a
        // second bonus round.
        if (!isBonusSpin && tm >= INDEX_COUNT) {
            showBonusWheel()
        }
        else {
            // Only this branch releases the spin lock. During the bonus transition the lock stays
            // held.
            setSpinning(false)

            val dlg = SpinResultDialog(this, popupController as LightPopupViewController, resultReward!!, OnUICommandListener { command ->
                if (command.commandId == 10001) {
                    showBasicWheel()
                }
            })
            dlg.show()
        }
    }

    private fun setSpinning(spinning: Boolean) {
        isSpinning = spinning
        btnStart.isEnabled = !spinning
        btnShowOfferwall.isEnabled = !spinning
        showArrowAnim(!spinning)
        showStartButtonAnim(!spinning)
    }

    /**
     * Calls super.onBackPressed because this class's own onBackPressed routes back here and would
     * loop.
     */
    private fun checkAndFinish() {
        if (isSpinning) return
        super.onBackPressed()
    }

    private fun updateSpinPoint() {
        val point = MyProfile.mpProfile.spin
        tvSpinPoint.text = StringUtil.getCommaNumber(point)
    }


    //-----------------------------------------------------------------
    // 광고 관련 함수들

    private fun startVideoAd() {
        // Ads cannot start during a spin. Any earlier ad session is closed first, and the flag is
        // cleared before start so onDestroy will close this one.
        if (isSpinning) {
            return
        }

        closeVideoAdAdapter()
        showLoadingPopupView()
        videoAdapterClosed = false
        videoAdAdapter.start(this, this)
    }

    private fun closeVideoAdAdapter() {
        if (!videoAdapterClosed) {
            videoAdAdapter.close()
            videoAdapterClosed = true
        }
    }

    /**
     * Only hides the loading popup and reports failure. noAd chooses between the no-ad message and
     * a server error.
     */
    override fun onVideoAdResult(succeeded: Boolean, noAd: Boolean) {
        if (isActivityDestroyed) return

        hideLoadingPopupView()

        if (!succeeded) {
            showMessage(getString(if (noAd) R.string.mycookie_alert_no_video_ad else R.string.json_err_server_error))
        }
    }

    /**
     * sProc is read as a slash-separated pair, e.g. 2/5 shows 2/5. The video panel shows only when
     * the second part is above zero; otherwise the offerwall panel shows.
     */
    private fun updateVideoAdButton() {
        if (isActivityDestroyed) return

        val sProc = MyProfile.mpProfile.sProc
        val parts = if (sProc.isNotEmpty()) sProc.split("/") else null
        if (parts?.size?:0 > 1 && parts!![1].toInt() > 0) {
            layerVideoAd.visibility = View.VISIBLE
            layerOfferwall.visibility = View.GONE
            tvVideoProgress.text = "${parts[0]}/${parts[1]}"

            val curTime = System.currentTimeMillis()
            // Zero means the video is ready. Any other value is taken as the end time in
            // milliseconds, e.g. 95,000 ms ahead gives 95 s, shown as 1 minute 35 seconds.
            val coolDownMs = MyProfile.mpUserActionData.getVideoAdCoolTime(curTime)
            if (coolDownMs == 0L) {
                tvPlayVideo.text = getString(R.string.spin_ui_play_video)
                btnPlayVideo.isEnabled = true
            } else {
                val coolSec = ((coolDownMs - curTime) / 1000).toInt()
                val minute = coolSec / 60
                val second = coolSec - (minute * 60)

                val desc = if (minute == 0) {
                    String.format(getString(R.string.mycookie_ui_petspin_video_cooltime_2), second)
                } else {
                    String.format(getString(R.string.mycookie_ui_petspin_video_cooltime), minute, second)
                }
                tvPlayVideo.text = desc
                btnPlayVideo.isEnabled = false
                // Re-runs this method every 200 ms until the cooldown reads zero or the activity
                // pauses.
                startUpdateCommand()
            }
        } else {
            layerVideoAd.visibility = View.GONE
            layerOfferwall.visibility = View.VISIBLE
        }
    }

    private fun startUpdateCommand() {
        // Cancels any pending poll first, so at most one is queued.
        stopUpdateCommand()
        updateCommand = DelayCommand(200).listener { updateVideoAdButton() }.execute()
    }

    private fun stopUpdateCommand() {
        if (updateCommand != null) {
            val cmd = updateCommand!!
            // The field is cleared before the cancel, so later calls see no pending poll.
            updateCommand = null
            cmd.cancel()
        }
    }

    //-----------------------------------------------------------------
    // OnEventDispatchedListener

    override fun onEventDispatched(eventId: Int, param: Any?) {
        when (eventId) {
            25 -> {
                // This event refreshes both the video panel and the spin count shown.
                updateVideoAdButton()
                updateSpinPoint()
            }
            82 -> {
                // This event only reloads the user data; the numeric argument is passed as given.
                requestAllUserData(true, 191)
            }
        }
    }

}
