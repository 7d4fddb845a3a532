/*
 * Shows the two cookie chance offers with their rewards and progress counts, and opens the
 * offerwall when asked. Slash-separated strings from RawData.current.c2Info and from
 * MyProfile.mpProfile (c2Proc, pProc) are split into arrays and read by position through getCInfo,
 * which turns any missing field into "-". initControls fills the descriptions, rewards and badges
 * once. updateCookieChanceProgress fills the two count labels, and handleOnUserDataReady runs it
 * again, so the counts track the profile as it is refreshed.
 */
package com.qualavik.mylittlepet.ui.offerwall

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.util.toHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.pet.ObjResManager

class CookieChanceActivity : BaseAppActivity() {
    @SetViewId(R.id.tv_best_desc)
    lateinit var tvBestDesc: TextView

    @SetViewId(R.id.tv_best_reward_cookie)
    lateinit var tvBestRewardCookie: TextView

    @SetViewId(R.id.tv_best_reward_ticket)
    lateinit var tvBestRewardTicket: TextView

    @SetViewId(R.id.tv_best_count)
    lateinit var tvBestCount: TextView

    @SetViewId(R.id.tv_pet_desc)
    lateinit var tvPetDesc: TextView

    @SetViewId(R.id.tv_pet_count)
    lateinit var tvPetCount: TextView

    @SetViewId(R.id.iv_badge_1004)
    lateinit var ivBadge1004: ImageView

    @SetViewId(R.id.iv_badge_1014)
    lateinit var ivBadge1014: ImageView

    @SetViewId(R.id.iv_badge_1015)
    lateinit var ivBadge1015: ImageView

    override fun getScreenName(): String {
        return "cookie_chance"
    }
    override fun getContentLayoutId(): Int {
        return R.layout.activity_cookie_chance
    }

    override fun initContentView() {
        // initControls writes to the lateinit view fields, so the view binding has to run before
        // it.
        connectViewIds()
        initControls()
        requestAllUserData(true, 5)
    }

    private fun initControls() {
        val data = RawData.current.c2Info
        // The empty check matters because splitting an empty string gives one empty field, which
        // would print as a blank instead of "-".
        val ss: Array<String> = if(data.isEmpty()) arrayOf()
            else data.split("/").toTypedArray()
        var desc = getString(R.string.mycookie_ui_chance_type_best_desc)
        // Fields 1, 2 and 3 fill the three placeholders, and field 0 is not shown here; for c2Info
        // "a/b/c" field 3 is missing and becomes "-".
        desc = String.format(desc, getCInfo(ss,1), getCInfo(ss,2), getCInfo(ss,3))
        // Newlines in the resource become <BR/> so the line breaks survive the HTML conversion.
        tvBestDesc.text = desc.replace("\n", "<BR/>").toHtml
        tvBestRewardCookie.text = getCInfo(ss,2)
        tvBestRewardTicket.text = getCInfo(ss,3)

        val data2 = MyProfile.mpProfile.pProc
        val ss2: Array<String> = if(data2.isEmpty()) arrayOf()
            else data2.split("/").toTypedArray()
        var desc2 = getString(R.string.mycookie_ui_chance_type_pet_desc)
        // Only field 1 of pProc appears here, the same value shown after the slash in the pet
        // count.
        desc2 = String.format(desc2, getCInfo(ss2,1))
        tvPetDesc.text = desc2.replace("\n", "<BR/>").toHtml

        updateCookieChanceProgress()
        ivBadge1004.setImageBitmap(ObjResManager.loadPetIconBitmap("1004", "img_badge_1004_on.png", 0))
        ivBadge1014.setImageBitmap(ObjResManager.loadPetIconBitmap("1014", "img_badge_1014_on.png", 0))
        ivBadge1015.setImageBitmap(ObjResManager.loadPetIconBitmap("1015", "img_badge_1015_on.png", 0))
    }

    @OnClick(R.id.btn_offerwall)
    fun onOfferWallClick() {
        showOfferwall()
    }

    @OnClick(R.id.btn_close)
    fun onCloseClick() {
        finish()
    }

    /**
     * Returns field pos, or "-" when the array is empty or pos is past its end; for example,
     * ["3","10"] gives "3" for 0, "10" for 1 and "-" for 2.
     */
    private fun getCInfo(ss: Array<String>, pos: Int) : String {
        if (ss.isEmpty() ) return "-"
        else if(pos < ss.size) return ss[pos]
        return "-"
    }

    private fun showOfferwall() {
        val intent = Intent(this, OfferwallActivity::class.java)
        // With CLEAR_TOP and SINGLE_TOP, an OfferwallActivity already in the task is brought back
        // and the activities above it are dropped, instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    override fun handleOnUserDataReady(succeeded: Boolean) {
        super.handleOnUserDataReady(succeeded)
        updateCookieChanceProgress()
    }

    private fun updateCookieChanceProgress() {
        val data = MyProfile.mpProfile.c2Proc
        val ss: Array<String> = if(data.isEmpty()) arrayOf()
        else data.split("/").toTypedArray()
        // Shows fields 0 and 1 as current/target, so c2Proc "2/5" displays "2/5" and an empty
        // c2Proc displays "-/-".
        tvBestCount.text = String.format("%s/%s",
                getCInfo(ss, 0), getCInfo(ss, 1))

        val data2 = MyProfile.mpProfile.pProc
        val ss2: Array<String> = if(data2.isEmpty()) arrayOf()
        else data2.split("/").toTypedArray()
        tvPetCount.text = String.format("%s/%s",
                getCInfo(ss2, 0), getCInfo(ss2, 1))
    }
}
