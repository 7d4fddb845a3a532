/*
 * Hosts a tabbed screen of offerwall adapters that waits for pet info before building its content.
 * It makes one tab per configured offerwall name that OfferwallManager can resolve, selects the
 * first one, and shows that adapter's content in adContainer. Some adapter activities are run
 * inside this screen through a LocalActivityManager. Each lifecycle callback is forwarded to both
 * that manager and OfferwallManager, so their order must be kept. The chance buttons refresh on
 * resume and on the chance-changed event, and the top region collapses on its own after a delay
 * unless the user toggles it first.
 */
package com.qualavik.mylittlepet.ui.offerwall

import android.animation.ValueAnimator
import android.app.LocalActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.popup.DialogPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.commands.GetPetInfoCommand
import com.qualavik.mylittlepet.data.ExclamationData
import com.qualavik.mylittlepet.global.ChanceManager
import com.qualavik.mylittlepet.global.ExclamationMngr
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.ui.main.PetChancePopupView
import com.qualavik.mylittlepet.ui.petpark.CookieHistoryActivity

/**
 * Registered for EVENT_CHANCE_CHANGED in initContentView and unregistered in onDestroy, so events
 * only arrive while the content view exists.
 */
class OfferwallActivity : BaseAppActivity(), OnEventDispatchedListener {
    @SetViewId(R.id.layer_tabs) lateinit var tabContainer : LinearLayout
    @SetViewId(R.id.layer_ad_container) lateinit var adContainer : FrameLayout
    @SetViewId(R.id.layer_top_region) lateinit var topRegionView : View
    @SetViewId(R.id.tv_pet_count) lateinit var tvPetCount : TextView
    @SetViewId(R.id.tv_best_count) lateinit var tvBestCount : TextView
    @SetViewId(R.id.btn_cookie_chance) lateinit var btnCookieChance : View
    @SetViewId(R.id.btn_pet_chance) lateinit var btnPetChance : ImageView
    @SetViewId(R.id.btn_toggle_updown) lateinit var btnToggleUpDown : View

    /**
     * Flipped on every toggle and mirrored into btnToggleUpDown's selected state, which is how the
     * button shows the current direction.
     */
    private var isTopCollapsed = false

    /**
     * Set only when a permission prompt was issued for this adapter; onRequestPermissionsResult
     * reads it to resume once all permissions are granted.
     */
    private var pendingAdapter : OfferwallAdapter? = null
    /**
     * The embeddable adapter currently shown; it is deactivated before a new one replaces it and
     * again on destroy.
     */
    private var lastTabAdapter : OfferwallAdapter? = null
    /**
     * Created in preOnCreate, before any lifecycle dispatch below uses it.
     */
    private lateinit var manager : LocalActivityManager
    /**
     * Gate for content creation: preInitContentView refuses to build the UI until this is true.
     */
    private var hasPetInfo = false
    /**
     * Prevents a second pet-info request while one is in flight, both from preInitContentView and
     * from onContentViewResume.
     */
    private var requestingPetInfo = false

    /**
     * Expanded height of the top region in pixels; the toggle animation scales it by a factor
     * between 0 and 1.
     */
    private var topRegionHeight = 0
    private var collapseTimer : Command? = null

    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)

        // Computed before content exists so toggleTopRegion can use it without measuring the view.
        topRegionHeight = getDp2px(95f)

        OfferwallManager.handleOnCreate(this)

        // Restores the embedded activities' state that onSaveInstanceState stored under
        // STATES_KEY; it stays null on a fresh start.
        var bundle : Bundle? = null
        savedInstanceState?.getBundle(STATES_KEY)?.let {
            bundle = it
        }
        manager = LocalActivityManager(this, true)
        manager.dispatchCreate(bundle)
    }

    /**
     * Returning false defers content creation; handlePetInfosCommand calls this again once pet
     * info arrives.
     */
    override fun preInitContentView(savedInstanceState: Bundle?): Boolean {
        if (!super.preInitContentView(savedInstanceState)) {
            return false
        }

        if (hasPetInfo) {
            return true
        }

        // The first call starts the request, and later calls made while it is pending just keep
        // deferring.
        if (!requestingPetInfo) {
            requestPetInfos()
        }
        return false
    }

    override fun initContentView() {
        connectViewIds()
        initAdTabs()

        // Registered after the views are connected, so updateChanceProgress can safely touch them
        // when the event fires.
        EventDispatcher.registerObserver(EVENT_CHANCE_CHANGED, this)

        ExclamationMngr.resetExclamation(ExclamationData.ExclamationType.CookieCharge)

        requestAllUserData(true, 5)
    }

    @OnClick(R.id.btn_history)
    fun onHistoryClick() {
        startHistory()
    }

    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        finish()
    }

    @OnClick(R.id.btn_help)
    fun onHelpClick() {
        AppUtil.executeUrl(this, getString(R.string.etc_url_help_cookie))
    }

    @OnClick(R.id.btn_pet_chance)
    fun onPetChanceClick() {
        showPetChancePopup()
    }

    @OnClick(R.id.btn_cookie_chance)
    fun onCookieChanceClick() {
        showCookieChanceActivity()
    }
    @OnClick(R.id.btn_toggle_updown)
    fun onUpDownClick() {
        toggleTopRegion()
    }

    /**
     * Cancels any earlier timer first, so only one auto-collapse is ever pending.
     */
    private fun startCollapseTimer() {
        stopCollapseTImer()
        collapseTimer = DelayCommand(5000).listener { command ->
            if (isActivityDestroyed) {
                return@listener
            }
            toggleTopRegion()
        }.execute()
    }

    /**
     * Clears the field before cancelling, so the timer is never left referenced after being
     * cancelled.
     */
    private fun stopCollapseTImer() {
        collapseTimer?.let {
            collapseTimer = null
            it.cancel()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Deactivates the shown adapter before OfferwallManager and the embedded activities are
        // torn down.
        lastTabAdapter?.onDeactivate()
        OfferwallManager.handleOnDestroy()
        manager.dispatchDestroy(true)

        EventDispatcher.unregisterObserver(EVENT_CHANCE_CHANGED, this)
        stopCollapseTImer()
    }

    /**
     * Saves the embedded activities' state; preOnCreate reads it back from the same key.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val state = manager.saveInstanceState()
        state?.let {
            outState.putBundle(STATES_KEY, it)
        }
    }

    /**
     * An adapter that cannot embed is simply launched; the selected tab, lastTabAdapter and
     * container stay as they were.
     */
    private fun startOfferwallAdapter(adapter : OfferwallAdapter) {
        if (!adapter.canEmbed()) {
            adapter.startOfferwall(this, adContainer)
            return
        }

        this.lastTabAdapter?.onDeactivate()
        this.lastTabAdapter = adapter

        // Highlights only the tab whose tag is this adapter, since addTab stores the adapter in
        // each tab's tag.
        for (i in 0 until tabContainer.childCount) {
            val childView = tabContainer.getChildAt(i)
            childView.isSelected = (childView.tag == adapter)
        }

        // Removes the previous embedded activities and views, then shows a loading text until the
        // adapter adds its own content.
        manager.removeAllActivities()
        adContainer.removeAllViews()

        val msg = getString(R.string.common_ui_loading)
        showErrorMsg(msg)

        adapter.startOfferwall(this, adContainer)
        // Activated only after startOfferwall, pairing with the onDeactivate call made on the next
        // switch or on destroy.
        this.lastTabAdapter!!.onActivate()
    }

    /**
     * Shows a loading popup and, on completion, clears the in-flight flag before handling the
     * result.
     */
    private fun requestPetInfos() {
        requestingPetInfo = true

        showLoadingPopupView()
        GetPetInfoCommand(false).listener { command ->
            if (isActivityDestroyed) {
                return@listener
            }

            requestingPetInfo = false
            hideLoadingPopupView()
            handlePetInfosCommand(command as JSONCommand)
        }.execute()
    }

    private fun handlePetInfosCommand(command: JSONCommand) {
        // On failure the dialog offers a retry, which calls requestPetInfos again, or closing the
        // screen; no content is built.
        if (command.isFailed) {
            val callback = { _ : DialogPopupView ->
                requestPetInfos()
            }
            val finish = { _ : DialogPopupView -> finish()}
            showConfirmMessage("", command.errorMsg, callback, finish, 3)
            return
        }

        hasPetInfo = true

        // Replays the deferred creation with the original create bundle; hasPetInfo is now true,
        // so it proceeds unless the base check fails.
        if (!isContentViewReady) {
            if (preInitContentView(onCreateBundle)) {
                executeInitContentView()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        manager.dispatchResume()
        OfferwallManager.handleOnResume()
    }

    override fun onContentViewResume() {
        super.onContentViewResume()

        // Refreshes user data on every content resume except while the pet-info request is still
        // pending.
        if (!requestingPetInfo) {
            requestAllUserData(true, 5)
        }

        updateChanceProgress()
    }

    override fun onPause() {
        super.onPause()
        manager.dispatchPause(isFinishing)
        OfferwallManager.handleOnPause()
    }

    override fun onStart() {
        super.onStart()
        OfferwallManager.handleOnStart()
    }

    override fun onStop() {
        super.onStop()
        manager.dispatchStop()
        OfferwallManager.handleOnStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // OfferwallManager gets the first chance to consume the result; only unconsumed results
        // reach the base class.
        if (OfferwallManager.handleOnActivityResult(requestCode, resultCode, data)) {
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Any single denial closes the whole screen, so grantResults of [GRANTED, DENIED] calls
        // finish().
        if (requestCode == OFFERWALL_PERMISSION_REQUEST_CODE) {
            // Empty results mean the prompt was cancelled, not granted.
            if (grantResults.isEmpty()) return
            for (r in grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    finish()
                    return
                }
            }

            // Retries with reqPermission false so the check is not repeated and no second prompt
            // loops back here.
            pendingAdapter?.let {
                selectAdapter(it, false)
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Names that OfferwallManager cannot resolve are skipped and get no tab; the first resolved
     * adapter is selected with a permission check and starts the auto-collapse timer.
     */
    private fun initAdTabs() {
        val offerwallNames = RawData.current.freeOfferWalls
        var firstAdapter : OfferwallAdapter? = null

        for (offerwallName in offerwallNames) {
            OfferwallManager.getAdapter(offerwallName)?.let { adapter ->
                if (firstAdapter == null) {
                    firstAdapter = adapter
                }
                addTab(adapter, tabContainer)
            }
        }
        firstAdapter?.let { adapter ->
            selectAdapter(adapter, true)
            startCollapseTimer()
        } ?: run {
            // With no resolvable offerwall, only a message fills the ad area and no timer starts.
            val msg = getString(R.string.mycookie_no_offerwall)
            showErrorMsg(msg)
        }
    }

    /**
     * Adds a centred grey label on top of whatever adContainer already holds;
     * startOfferwallAdapter clears the container before calling it.
     */
    private fun showErrorMsg(msg : String) {
        val errorView = TextView(applicationContext)
        errorView.text = msg
        errorView.textSize = 15f
        errorView.setTextColor(0xff999999.toInt())
        errorView.gravity = Gravity.CENTER
        val p = getDp2px(20f)
        errorView.setPadding(p, p, p, p)
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.CENTER
        adContainer.addView(errorView, lp)
    }

    /**
     * Ignored unless the current chance type is PetChance, the only state in which
     * updateChanceProgress shows this button.
     */
    private fun showPetChancePopup() {
        if (ChanceManager.currentChanceType != ChanceManager.ChanceType.PetChance) {
            return
        }

        PetChancePopupView(this, popupController as LightPopupViewController, null,false).show()
    }

    private fun showCookieChanceActivity() {
        val i = Intent(this, CookieChanceActivity::class.java)
        super.startActivity(i)
    }

    private fun startHistory() {
        val i = Intent(this, CookieHistoryActivity::class.java)
        super.startActivity(i)
    }

    /**
     * Each tab is followed by a weight-1 spacer, so tabs spread across the row; the adapter stored
     * in the tag drives both clicks and highlighting.
     */
    private fun addTab(adapter: OfferwallAdapter, container: LinearLayout) : View {
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        lp.setMargins(getDp2px(5f), 0, getDp2px(5f), 0)

        val tabView = safeInflate(R.layout.view_offerwall_tab) as TextView
        tabView.text = adapter.getDisplayName()
        container.addView(tabView, lp)
        tabView.tag = adapter
        tabView.setOnClickListener { v ->
            val a = v.tag as OfferwallAdapter
            selectAdapter(a, true)
        }
        val spacer = View(this)
        val lp2 = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
        lp2.weight = 1f
        container.addView(spacer, lp2)

        return tabView
    }

    /**
     * When permissions must be requested, the adapter is parked in pendingAdapter and started
     * later from onRequestPermissionsResult.
     */
    fun selectAdapter(adapter: OfferwallAdapter, reqPermission: Boolean) {
        val permissions = adapter.getNeededPermission()

        // check permission status
        if (reqPermission && !checkPermissions(adapter, permissions)) {
            this.pendingAdapter = adapter
            return
        }
        startOfferwallAdapter(adapter)
    }

    /**
     * Returns true below API 23, when permissions is null, or when all are granted. Otherwise it
     * requests only the missing ones, first showing an explanation if any of them needs a
     * rationale, and returns false.
     */
    fun checkPermissions(adapter: OfferwallAdapter, permissions: Array<String>?) : Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        permissions?.let {
            val reqPermissions = ArrayList<String>()
            var showReasonDialog = false
            for (p in it) {
                if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    reqPermissions.add(p)
                    if (shouldShowRequestPermissionRationale(p)) {
                        showReasonDialog = true
                    }
                }
            }
            if (reqPermissions.isNotEmpty()) {
                if (showReasonDialog) {
                    val strReason = String.format(getString(R.string.etc_permission_offerwall), adapter.getNeededPermissionNames())
                    showMessage(strReason) { _ ->
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            return@showMessage
                        }
                        val arr = arrayOfNulls<String>(reqPermissions.size)
                        val ret = reqPermissions.toArray(arr)
                        this.requestPermissions(ret, OFFERWALL_PERMISSION_REQUEST_CODE)
                    }
                } else {
                    val arr = arrayOfNulls<String>(reqPermissions.size)
                    val ret = reqPermissions.toArray(arr)
                    this.requestPermissions(ret, OFFERWALL_PERMISSION_REQUEST_CODE)
                }
                return false
            }
        }

        return true
    }

    /**
     * Intents whose component OfferwallManager wants embedded are started in the local manager
     * under one fixed id, and their window is added full size to adContainer. Intents without a
     * component, or not marked for embedding, go through the normal launch.
     */
    override fun startActivity(intent: Intent) {
        intent.component?.let { component ->
            if (OfferwallManager.needEmbed(component.shortClassName)) {
                // The launch is deferred through a one-step DelayCommand, and any failure is
                // printed and swallowed, so the caller never sees it.
                DelayCommand(1).data(intent).listener { command ->
                    val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    try {
                        val actInfo = manager.startActivity(UNIQUE_PER_ACTIVITY_STRING, command.data as Intent)
                        adContainer.addView(actInfo.decorView, lp)
                    } catch (e : Throwable) {
                        e.printStackTrace()
                    }
                }.execute()
            } else {
                super.startActivity(intent)
            }
        } ?: run {
            super.startActivity(intent)
        }
    }

    /**
     * Stopping the timer first means a manual toggle cancels any pending auto-collapse.
     */
    private fun toggleTopRegion() {
        stopCollapseTImer()

        // Looked up by the same id as topRegionView and used only as the animator's target.
        val v = findViewById<View>(R.id.layer_top_region)
        isTopCollapsed = !isTopCollapsed
        btnToggleUpDown.isSelected = isTopCollapsed
        val animator = ValueAnimator()
        animator.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            // The height is the animated factor times the full height, so with topRegionHeight 285
            // a value of 0.5 gives 142.
            val h = (topRegionHeight * value).toInt()
            val lp = topRegionView.layoutParams as LinearLayout.LayoutParams
            lp.height = h
            topRegionView.layoutParams = lp
            // Hidden only when a collapse reaches exactly 0; expanding makes it visible before the
            // animation starts.
            if (isTopCollapsed && value == 0f) {
                topRegionView.visibility = View.GONE
            }
        }
        animator.duration = 100
        animator.setTarget(v)
        if (isTopCollapsed) {
            animator.setFloatValues(1f, 0f)
        } else {
            topRegionView.visibility = View.VISIBLE
            animator.setFloatValues(0f, 1f)
        }
        animator.start()
    }

    /**
     * In PetChance mode only the animated pet button shows; otherwise the cookie button shows two
     * counts. Each count is the part of the profile string before the first "/", so "3/10" shows
     * 3, and an empty string shows "-".
     */
    private fun updateChanceProgress() {
        if (ChanceManager.currentChanceType == ChanceManager.ChanceType.PetChance) {
            btnPetChance.visibility = View.VISIBLE
            btnCookieChance.visibility = View.GONE

            try {
                btnPetChance.setImageResource(R.drawable.anim_pet_chance)
                val animationDrawable = btnPetChance.drawable as AnimationDrawable
                animationDrawable.start()
            } catch (e: Throwable) {
            }
        } else {
            btnPetChance.visibility = View.GONE
            btnCookieChance.visibility = View.VISIBLE

            val proc = MyProfile.mpProfile.c2Proc
            if (proc.isEmpty()) {
                tvBestCount.text = "-"
            } else {
                val values = proc.split("/")
                tvBestCount.text = String.format("%s", values[0])
            }

            val petProc = MyProfile.mpProfile.pProc
            if (petProc.isEmpty()) {
                tvPetCount.text = "-"
            } else {
                val values = petProc.split("/")
                tvPetCount.text = String.format("%s", values[0])
            }
        }
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {
        if (eventId == EVENT_CHANCE_CHANGED) {
            updateChanceProgress()
        }
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_offerwall
    }

    override fun getScreenName(): String {
        return "offerwall"
    }

    /**
     * STATES_KEY names the saved Bundle of embedded activities; UNIQUE_PER_ACTIVITY_STRING is the
     * single id that startActivity reuses for every embedded launch.
     */
    companion object {
        private const val STATES_KEY = "android:states"
        private const val EVENT_CHANCE_CHANGED = 25
        private const val OFFERWALL_PERMISSION_REQUEST_CODE = 29
        private const val UNIQUE_PER_ACTIVITY_STRING = "unique_per_activity_string"
    }
}
