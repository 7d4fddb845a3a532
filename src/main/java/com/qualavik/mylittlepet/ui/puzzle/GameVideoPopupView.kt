/*
 * Popup offering ways past the game-play limit: buying an unlimited ticket with cookies, watching
 * a video or opening the offerwall. createView reads the Unlimited item's cost and effect from
 * GameDataManager to fill in the texts, and the buy and video buttons report commands 32 and 33
 * through fireUICommand before dismissing. If show throws, the popup fetches game data, stores it
 * in GameDataManager and calls show again; tryRecover limits this recovery to a single attempt.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.GameDataManager
import com.qualavik.mylittlepet.global.GameItemType
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity

class GameVideoPopupView(context: Context, controller: LightPopupViewController, listener: OnUICommandListener?) : LightPopupView(context, controller) {
    @SetViewId(R.id.text_message)
    lateinit var tvMessage: TextView
    @SetViewId(R.id.btn_buy_ticket)
    lateinit var btnBuyTicker: Button
    @SetViewId(R.id.btn_show_video)
    lateinit var btnShowVideo: View
    @SetViewId(R.id.btn_free_cookie)
    lateinit var btnFreeCookie: View
    @SetViewId(R.id.btn_close)
    lateinit var btnClose: View

    /**
     * Filled in by createView from the Unlimited item and used in both the button text and the
     * confirm message.
     */
    private var cookieCount = 0
    private var gameCount = 0

    init {
        this.listener = listener
    }

    /**
     * Set before the first fetch, so a second failure of show is swallowed without another
     * request.
     */
    private var tryRecover = false
    override fun show() {
        try {
            super.show()
        } catch (e: Throwable) {
            if (!tryRecover) requestGetGameData()
        }
    }

    private fun requestGetGameData() {
        tryRecover = true
        showLoadingPopupView()
        JSONCommand(AppInstance.getAPIUrl("GetGameData"))
                .param("updateDate", "0").param("lastRankDate", "0").listener { cmd: Command ->
                    val ac = popupController.getActivity()
                    // When the activity is missing or destroyed the result is dropped and the
                    // loading popup is not hidden.
                    if ((ac == null) || (ac.isActivityDestroyed)) return@listener
                    hideLoadingPopupView()
                    handleGetGameDataCommand(cmd as JSONCommand)
                }
                .execute()
    }

    private fun handleGetGameDataCommand(cmd: JSONCommand) {
        if (cmd.isFailed) {
            // A failure with tag 0 ends silently; any other failure offers a retry that calls
            // requestGetGameData again.
            if (cmd.tag == 0) return
            popupController.getActivity()?.showConfirmMessage("", cmd.errorMsg, { requestGetGameData() }, null, 3)
            return
        }
        val body = cmd.getBody()
        // The data is stored before show is retried, and that retry runs with tryRecover already
        // true.
        GameDataManager.updateData(body)
        show()
    }

    override fun createView(): View {
        val view = safeInflate(R.layout.popup_game_video)
        AnnotationUtil.connectViewIds(this, view)

        // The !! throws when GameDataManager has no Unlimited item; getCost(0) fills cookieCount
        // and getEffect(1), truncated to Int, fills gameCount.
        val costItem = GameDataManager.getItemInfo(GameItemType.Unlimited)!!
        cookieCount = costItem.getCost(0)
        gameCount = costItem.getEffect(1).toInt()
        // A zero effect falls back to 10 games.
        if (gameCount == 0) gameCount = 10

        val totalLimit = GameDataManager.defaultTotal
        tvMessage.text = String.format(context.getString(R.string.game_ui_limit_desc), totalLimit)
        btnBuyTicker.text = String.format(context.getString(R.string.game_ui_buy_unlimited_ticket), cookieCount, gameCount)

        // Command 32 is fired only after the user confirms, and the popup stays open if the user
        // does not confirm.
        btnBuyTicker.setOnClickListener {
            val msg = String.format(context.getString(R.string.game_ui_confirm_buy_unlimited_ticket), gameCount, cookieCount)
            baseActivity?.showConfirmMessage("", msg, {
                fireUICommand(32)
                dismiss()
                           }, null)
        }
        btnShowVideo.setOnClickListener {
            fireUICommand(33)
            dismiss()
        }
        // Opens OfferwallActivity without dismissing this popup.
        btnFreeCookie.setOnClickListener { view1: View? -> showOfferwall() }
        btnClose.setOnClickListener { view1: View? -> dismiss() }

        return view
    }

    private fun showOfferwall() {
        val intent = Intent(context, OfferwallActivity::class.java)
        baseActivity?.startActivity(intent)
    }

}
