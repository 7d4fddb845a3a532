/*
 * Acts as the starting activity: it holds back the room screen behind a series of checks and
 * routes incoming intents to other screens. preInitContentView runs these gates in order: the exit
 * flag, the base checks, the overlay permission, the resource download, account registration and
 * the user data reload. Each gate that fails returns false and later calls
 * tryExecuteInitContentView from its own callback, so the chain starts over. Once the content view
 * is ready, checkIntent uses lastIntent once and dispatches it as a share, a deep link, a menu
 * command or a notification payload. The companion keeps the latest live instance so its static
 * helpers can start screens, falling back to the application context in a new task.
 */
package com.qualavik.mylittlepet.ui.main

import com.qualavik.appframework.util.Logger
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsControllerCompat
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.checkReportDAU
import com.qualavik.mylittlepet.chatbot.data.ChatbotRawData
import com.qualavik.mylittlepet.chatbot.ui.DoctorActivity
import com.qualavik.mylittlepet.data.ExclamationData
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.GameDataManager
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.PushNotiManager
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.ui.etc.HelpListActivity
import com.qualavik.mylittlepet.ui.etc.SettingActivity
import com.qualavik.mylittlepet.ui.friend.FriendListActivity
import com.qualavik.mylittlepet.ui.friend.PetBookActivity
import com.qualavik.mylittlepet.ui.friend.UserLogActivity
import com.qualavik.mylittlepet.ui.home.PetService
import com.qualavik.mylittlepet.ui.noti.NotiListActivity
import com.qualavik.mylittlepet.ui.noti.ReceiveGiftActivity
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity
import com.qualavik.mylittlepet.ui.petcafe.ArticleDetailActivity
import com.qualavik.mylittlepet.ui.petcafe.ArticleListActivity
import com.qualavik.mylittlepet.ui.petcafe.WriteArticleActivity
import com.qualavik.mylittlepet.ui.petpark.CookieHistoryActivity
import com.qualavik.mylittlepet.ui.petpark.FortuneWheelActivity
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity
import com.qualavik.mylittlepet.ui.popups.DownloadResPopupView
import com.qualavik.mylittlepet.ui.puzzle.PuzzleGameActivity
import com.qualavik.mylittlepet.util.ColorUtil

/**
 * Log tag made from Logger.appName with a "_Recover" suffix, used when user data has to be
 * reloaded.
 */
val Logger.TAG_RECOVER: String
    get() = Logger.appName + "_Recover"

class MainActivity : EditRoomActivity() {

    /**
     * Not null while the download popup is open, which keeps checkNeedDownloadResource from
     * opening a second one.
     */
    private var downloadResPopupView: DownloadResPopupView? = null

    /**
     * The intent waiting to be dispatched; set on a fresh create and in onNewIntent, and cleared
     * by checkIntent so each one is handled once.
     */
    private var lastIntent:Intent? = null
    /**
     * Set when the launch asked for exitApp; onContentViewResume then skips its flag clearing and
     * service start.
     */
    private var exiting = false
    /**
     * True while the overlay permission alert is on screen, so repeated checks do not stack
     * alerts.
     */
    private var isPermissionAlert = false
    /**
     * True while the overlay settings or registration screen is open; needDelayActivityResult then
     * returns false.
     */
    private var bypassActivityResult = false

    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)
        if(Logger.canLog)
            Logger.writeLog(String.format("MainActivity Flags : %x", intent.flags))
        // After recreation from saved state, lastIntent stays null, so the original launch intent
        // is not dispatched again.
        if(savedInstanceState == null)
            lastIntent = intent
        if(Logger.canLog)
            Logger.writeLog("MainActivity onCreate : " + lastIntent)
        // A previous instance is dropped and event 102 is dispatched with this activity before it
        // takes over.
        if(Companion.instance != null)
        {
            Companion.instance = null
            EventDispatcher.dispatchEvent(102, this)
        }
        // onDestroy clears this only if it is still the current instance.
        Companion.instance = this
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        PetService.hideAllPets(true)
        checkNotiPermission()
        window.statusBarColor = ColorUtil.getColor(R.color.colorBlack)
        val windowController = WindowInsetsControllerCompat(window, window.decorView)
        windowController.isAppearanceLightStatusBars = false
    }
    override fun preInitContentView(savedInstanceState:Bundle?):Boolean {
        // Checked before the base class so that an exit launch does no setup at all.
        if(intent.getBooleanExtra("exitApp", false))
        {
            exiting = true
            finish()
            return false
        }

        if(!super.preInitContentView(savedInstanceState))
            return false
        // Each false below has arranged its own later retry: the alert or settings result, the
        // download popup command, the registration result, or handleOnUserDataReady.
        if(!checkSystemAlertPermission())
            return false
        if(!checkNeedDownloadResource())
            return false
        // With no account, the registration screen opens and its result either finishes this
        // activity or restarts setup.
        if(!MyProfile.hasAccount)
        {
            showRegisterActivity()
            return false
        }
        if(!checkNeedReloadUserData())
            return false
        refreshCurrentRoomInfos(false)
        return true
    }

    override fun initContentView() {
        super.initContentView()
        AppConfig.isImportantActivityResumed = true
        GameDataManager.checkDayChange()
        MyProfile.mpUserActionData.checkLastPetCafeArticle()
        // The daily-active report check runs on every content setup.
        AppInstance.checkReportDAU()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The check stops an older instance being destroyed from clearing a newer one.
        if(Companion.instance == this) Companion.instance = null
    }

    override fun onContentViewResume() {
        super.onContentViewResume()
        AppConfig.isImportantActivityResumed = true
        // The badge count is reset on every resume.
        PushNotiManager.setBadgeCount(0)
        if(!exiting)
        {
            clearIsExitFlag()
            checkPetServiceRunning()
        }
    }

    override fun onContentViewPause() {
        super.onContentViewPause()
        AppConfig.isImportantActivityResumed = false
    }

    private fun checkNotiPermission() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
        {
            val permission = Manifest.permission.POST_NOTIFICATIONS
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(arrayOf(permission), 37)
        }
    }

    private fun checkSystemAlertPermission(): Boolean {
        // While an alert is already pending, setup stays blocked without showing another.
        if(isPermissionAlert) return false
        if(AppUtil.checkCanDrawOverlays(this)) return true
        isPermissionAlert = true
        // When the alert closes, the permission is checked again: if granted, setup restarts; if
        // not, the system overlay settings for this package open.
        showMessage(getString(R.string.etc_alert_permission_window))  {
            isPermissionAlert = false
            if(AppUtil.checkCanDrawOverlays(this))
                tryExecuteInitContentView()
            else {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                bypassActivityResult = true
                try
                {
                    checkOverlayLauncher.launch(intent)
                }catch(e: Throwable) {
                    // No settings screen to grant it: handled as a denied permission.
                    finish()
                }
            }
        }
        return false
    }

    /**
     * Declared as a property initialiser so that it is registered before the activity starts, as
     * the Activity Result API requires.
     */
    private val checkOverlayLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The permission is checked again 50 ms after returning; if it is still denied, the
        // activity finishes.
        DelayCommand(50).listener {
            if(AppUtil.checkCanDrawOverlays(this))
                tryExecuteInitContentView()
            else
                finish()
        }.execute()
    }

    private fun checkNeedReloadUserData(): Boolean {
        // With no account there is no user data to reload, so this gate passes.
        if(!MyProfile.hasAccount) return true
        if(MyProfile.isLoginDataReady()) return true

        if(Logger.canLog)
            Logger.writeLog(Logger.TAG_RECOVER, "Reload User Data")
        // The result comes back through handleOnUserDataReady, which restarts setup or offers a
        // retry.
        requestAllUserData(true, -1)
        return false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if(Logger.canLog)
            Logger.writeLog("onNewIntent")
        // An exitApp intent finishes at once, even if it arrives after the screen is ready.
        if(intent.getBooleanExtra("exitApp", false))
        {
            finish()
            return
        }
        // Stored before checkIntent; if the content view is not ready yet, checkIntent leaves it
        // in place for later.
        lastIntent = intent
        checkIntent()
    }

    private fun clearIsExitFlag() {
        // Writes the preference only when it is set.
        var value = PrefUtil.getBoolValue("isExit", false)
        if(value)
           PrefUtil.setBoolValue("isExit", false)
    }

    private fun handleHelloPetLink(data: Uri): Boolean {
        if(Logger.canLog)
            Logger.writeLog("handleHelloPetLink : $data")
        var host = data.host
        // For "kakaolink" links, the command is read from the "cmd" query parameter instead of the
        // host.
        if("kakaolink" == host)
            host = data.getQueryParameter("cmd")

        // Only "invite" maps straight to an activity, which receives the link URI as its data.
        val cls = when(host) {
            "invite" ->  FriendListActivity::class.java
            else -> null
        }
        if(cls != null)
        {
            val intent = Intent(this, cls)
            intent.data = data
            startActivity(intent)
            return true
        }

        if("menu" == host)
        {
            // A "menu" link without "cmd" counts as handled and opens nothing.
            val menu = data.getQueryParameter("cmd") ?: return true
            if(handleMenuCommand(menu, null))
                return true
        }
        return false
    }

    private fun handleMenuCommand(menu: String, srcIntent: Intent?): Boolean {
        // Without an account nothing opens, and false lets the caller try other routes.
        if(!MyProfile.hasAccount) return false
        if(Logger.canLog)
            Logger.writeLog("handleHelloPetLink : $menu")
        var intent:Intent? = null
        when(menu) {
            "hello" -> {
                // When a ban message is shown, no screen opens.
                if(MyProfile.mpProfile.showBannedMessage(this)) return false
                intent = Intent(this, SendHelloActivity::class.java)
                if(srcIntent != null)
                    intent.putExtra("petInfo", srcIntent.getParcelableExtra<Parcelable>("petInfo"))
            }
            "gift" -> {
                intent = Intent(this, ReceiveGiftActivity::class.java)
                if(srcIntent != null)
                    intent.putExtra("petInfo", srcIntent.getParcelableExtra<Parcelable>("petInfo"))
            }
            "myroom" ->
            {
                val friendUid = srcIntent?.getStringExtra("friendUid")
                if(friendUid != null)
                {
                    intent = Intent(this, FriendRoomActivity::class.java)
                    intent.putExtra("friendUid", srcIntent.getStringExtra("friendUid"))
                    // roomNo is read as an int extra; if that is absent, a string extra is parsed,
                    // else 0. Example: a string extra "3" gives 3, and "x" gives 0.
                    intent.putExtra("roomNo", srcIntent.getIntExtra("roomNo", srcIntent.getStringExtra("roomNo")?.toIntOrNull() ?: 0))
                }
            }
            "petbook"-> intent = Intent(this, PetBookActivity::class.java)
            "friend" -> intent = Intent(this, FriendListActivity::class.java)
            "cookie" -> intent = Intent(this, MyCookieActivity::class.java)
            "history" -> intent = Intent(this, CookieHistoryActivity::class.java)
            "noti"-> intent = Intent(this, NotiListActivity::class.java)
            "game"-> {
                // The game opens only when isAllowHungry is set; otherwise a message is shown and
                // false is returned.
                if(MyProfile.mpProfile.isAllowHungry)
                    intent = Intent(this, PuzzleGameActivity::class.java)
                else
                    showMessage(getString(R.string.game_ui_need_more_heart))
            }
            "playHello"-> {
                intent = Intent(this, PlayHelloActivity::class.java)
                intent.putExtra("petInfo", srcIntent?.getParcelableExtra<Parcelable>("petInfo"))
            }
            "petDetail"-> {
                intent = Intent(this, PetDetailActivity::class.java)
                if(srcIntent != null)
                    intent.putExtra("petId", srcIntent.getStringExtra("petId"))
            }
            "petpark"-> {
                intent = Intent(this, PetParkActivity::class.java)
                if(srcIntent != null)
                    intent.putExtra("complete", srcIntent.getBooleanExtra("complete", false))
            }
            "petcafe"-> {
                if(MyProfile.mpProfile.showBannedMessage(this)) return false
                intent = Intent(this, ArticleListActivity::class.java)
            }
            "petspin"-> intent = Intent(this, FortuneWheelActivity::class.java)
            "attendance"-> intent = Intent(this, AttendanceCheckActivity::class.java)
            "masterroad"-> { needMasterRoadPopup = true; return false }
            "offerwall"-> intent = Intent(this, OfferwallActivity::class.java)
            "help"-> intent = Intent(this, HelpListActivity::class.java)
            "setting"-> intent = Intent(this, SettingActivity::class.java)
            else -> if(menu.startsWith("chat?"))
            {
                // The menu text gets a scheme prefix so that its query can be parsed; for example,
                // "chat?petId=7" gives petId "7". A missing petId or doctor counts as handled and
                // opens nothing.
                val uri = Uri.parse("hellopet://" + menu)
                val petId = uri.getQueryParameter("petId") ?: return true
                val doctor = ChatbotRawData.findDoctorWithPetId(petId) ?: return true
                intent = Intent(this, DoctorActivity::class.java)
                intent.putExtra("doctor", doctor)
            }
        }
        if(intent != null)
        {
            startActivity(intent)
            return true
        }
        return false
    }

    private fun handleNotiCommand(srcIntent: Intent): Boolean {
        // The target route is tried first; if it declines, the type route is tried.
        var target = srcIntent.getStringExtra("target")
        if(target != null && handleNotiCommandByTarget(target, srcIntent))
            return true
        var notiType = srcIntent.getStringExtra("type")
        return if(notiType != null) handleNotiCommandByType(notiType, srcIntent) else false
    }

    private fun handleNotiCommandByType(notiType: String, srcIntent: Intent): Boolean {
        var intent:Intent? = null
        when(notiType) {
            "BA",
            "BW",
            "FA",
            "FD",
            "FJ" ,
            "FN",
            "FW",
            "GR",
            "PC"
                -> return startFriendRoomActivity(srcIntent.getStringExtra("friendUid"), srcIntent.getIntExtra("roomNo", srcIntent.getStringExtra("roomNo")?.toIntOrNull() ?: 0))
            "FG"
                -> return handleMenuCommand("myroom", null)
            "HA"
                -> {
                    intent = Intent(this, PetDetailActivity::class.java)
                    intent.putExtra("petId", srcIntent.getStringExtra("petId"))
                }
            "FM",
            "PM"
                -> { intent = Intent(this, PetBookActivity::class.java); if("FM" == notiType) intent.putExtra("friendUid", srcIntent.getStringExtra("friendUid")) }
            "CR",
            "CM",
            "CL",
            "CW"
                -> {
                    if(MyProfile.mpProfile.showBannedMessage(this)) return false
                    intent = Intent(this, ArticleDetailActivity::class.java)
                    intent.putExtra("articleUid", srcIntent.getStringExtra("param"))
                }
            "GC"
                -> {
                    if(MyProfile.mpProfile.showBannedMessage(this)) return false
                    intent = Intent(this, UserLogActivity::class.java)
                }
            "BQ",
            "FQ"
            -> {
                intent = Intent(this, FriendListActivity::class.java)
                intent.putExtra("type", notiType)
                // Only String extras are copied across; extras of other types are skipped.
                val extras = srcIntent.extras
                if(extras != null)
                {
                    for(key in extras.keySet())
                    {
                        val value = extras.get(key) as? String ?: continue
                        intent.putExtra(key, value)
                    }
                }
            }
            "AP",
            "FC",
            "FL",
            "HQ",
            "HR",
            "NT",
            "SG"-> { intent = Intent(this, NotiListActivity::class.java)
                // isGift is true only for "SG", and the filter defaults to "P".
                intent.putExtra("isGift", "SG" == notiType)
                intent.putExtra("filter", srcIntent.getStringExtra("filter") ?: "P")
            }
            "ZZ"-> { val data = srcIntent.getParcelableExtra<ExclamationData>("data");
                if(data != null && data.yesAction())
                    return true
                else
                    return false
            }
        }
        if(intent != null)
        {
            startActivity(intent)
            return true
        }
        return false
    }

    private fun handleNotiCommandByTarget(target: String, srcIntent: Intent): Boolean {
        var intent:Intent? = null
        when(target) {
            "1" -> { intent = Intent(this, NotiListActivity::class.java)
                intent.putExtra("isGift", "SG" == srcIntent.getStringExtra("type"))
                intent.putExtra("filter", srcIntent.getStringExtra("filter") ?: "P")
            }
            "2" -> intent = Intent(this, PetParkActivity::class.java)
            "3" -> return AppUtil.executeUrl(this, srcIntent.getStringExtra("url"))
            "4" -> { intent = Intent(this, PetDetailActivity::class.java); intent.putExtra("petId", srcIntent.getStringExtra("petId")) }
            "5" -> { handleMenuCommand(srcIntent.getStringExtra("menu") ?: return true, srcIntent); return true }
        }
        if(intent != null)
        {
            startActivity(intent)
            return true
        }
        return false
    }

    override fun checkIntent(): Boolean {
        // Before the content view is ready, lastIntent is kept, so a later call can still handle
        // it.
        if(!isContentViewReady) return false
        if(Logger.canLog)
            Logger.writeLog("checkIntent : $lastIntent")

        val intent = lastIntent ?: return false
        // Cleared before dispatching, so each intent is handled at most once.
        lastIntent = null
        // Shared content always goes to article writing and counts as handled.
        if(Intent.ACTION_SEND == intent.action) {
            handleSendAction(intent)
            return true
        }

        if(intent.getBooleanExtra("exitApp", false))
        {
            if(Logger.canLog)
                Logger.writeLog("Exit App")
            finish()
            return false
        }
        val data = intent.data
        // Routes are tried in order: deep link, then menu extra, then notification payload; the
        // first one that returns true wins.
        if(data != null && handleHelloPetLink(data)) return true

        val menu = intent.getStringExtra("menu")
        if(menu != null && handleMenuCommand(menu, intent)) return true
        // getIntentFromNoti sets notiType, which marks intents built from push data.
        if(intent.getStringExtra("notiType") != null && handleNotiCommand(intent)) return true
        if(Logger.canLog)
            Logger.writeLog("No Menu Command")
        return false
    }

    private fun handleSendAction(srcIntent: Intent) {
        if(!MyProfile.hasAccount) return
        val text = srcIntent.getStringExtra(Intent.EXTRA_TEXT)
        val intent = Intent(this, WriteArticleActivity::class.java)
        // Empty shared text is not passed on.
        if(text != null && text.length>0)
            intent.putExtra("text", text)

        startActivity(intent)
    }

    override fun checkNeedDownloadResource():Boolean {
        // An open popup blocks setup; a check that has already passed lets it through.
        if(downloadResPopupView != null) return false
        if(resDownloadChecked) return true

        if(!ObjResManager.needResDonwload) return true

        downloadResPopupView = DownloadResPopupView(this, popupController as LightPopupViewController,{ cmd ->
            when(cmd.commandId) {
                // An intParam1 of 0 marks the download as done, and setup restarts. Any other
                // value offers a retry, while cancel clears needEditMode if it is set and
                // otherwise finishes.
                38 -> {
                    downloadResPopupView = null
                    if(cmd.intParam1 == 0)
                    {
                        resDownloadChecked = true
                        tryExecuteInitContentView()
                    }
                    else
                        showConfirmMessage("", getString(R.string.etc_alert_download_res_failed), {
                            tryExecuteInitContentView()
                        }, {
                            if(needEditMode) needEditMode = false
                            else
                                finish()
                        }, 3)
                }
                // Finishes only if the popup is still tracked.
                10001 ->
                    if (downloadResPopupView != null) {
                        downloadResPopupView = null
                        finish()
                    }
            }
        })
        // Setup resumes from the popup's command callback.
        downloadResPopupView!!.show()
        return false
    }

    private fun checkPetServiceRunning() {
        // The service is started only when it is not already running.
        if(PetService.isServiceRunning()) return
        PetService.startService(this, null)
    }

    private fun startFriendRoomActivity(friendUid: String?, roomNo: Int): Boolean {
        if(StringUtil.isEmpty(friendUid))
            return false
        if(!MyProfile.hasAccount) return false
        val intent = Intent(this, FriendRoomActivity::class.java)
        // A room number of 0 is left out of the intent.
        if(roomNo != 0) intent.putExtra("roomNo", roomNo)
        intent.putExtra("friendUid", friendUid)
        startActivity(intent)
        return true
    }

    override fun handleOnUserDataReady(succeeded: Boolean) {
        // Before the screen is ready, a failure offers a retry or exit; after it is ready, the
        // base class handles the result.
        if (!isContentViewReady) {
            if (!succeeded) {
                showConfirmMessage(
                    "",
                    getString(R.string.common_alert_error_userinfo),
                    { tryExecuteInitContentView() },
                    { finish() },
                    3
                )
            } else {
                tryExecuteInitContentView()
            }
        } else {
            super.handleOnUserDataReady(succeeded)
        }
    }

    override fun needDelayActivityResult(): Boolean {
        if(bypassActivityResult) return false
        return super.needDelayActivityResult()
    }

    private fun showRegisterActivity() {
        if(Logger.canLog)
            Logger.writeLog("showRegisterPopup")
        bypassActivityResult = true
        // If no account exists when registration returns, the activity finishes; otherwise setup
        // restarts.
        registerLauncher.launch(Intent(this, StartPetActivity::class.java))
    }

    private val registerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        bypassActivityResult = false
        if(!MyProfile.hasAccount)
            finish()
        else
            tryExecuteInitContentView()
    }

    override fun onBackPressed() {
        // Back first closes any open popup.
        if(tryDismissPopupView()) return
        super.onBackPressed()
    }

    override val isStartActivity: Boolean
        get() = true

    override fun getScreenName(): String {
        return "MainActivity"
    }

    companion object {
        /**
         * The most recently created MainActivity; onDestroy clears it.
         */
        private var instance:MainActivity? = null

        fun getMainMenuIntent(context: Context, menu: String?): Intent
        {
            var intent = Intent(context, MainActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity in the
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            if(menu != null)
                intent.putExtra("menu", menu)
            return intent
        }

        fun startMainMenu(context:Context, menu: String): Boolean {
            return startMainActivity(getMainMenuIntent(context, menu))
        }

        fun startPetDetail(context:Context, petId: String): Boolean {
            val intent = getMainMenuIntent(context, "petDetail")
            intent.putExtra("petId", petId)
            return startMainActivity(intent)
        }

        fun startMainActivity(intent: Intent): Boolean {
            try {
                // A live instance starts the screen itself; otherwise the application context
                // needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                if(instance?.isActivityDestroyed == false)
                {
                    instance?.startActivity(intent)
                    return true
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                AppInstance.context.startActivity(intent)
                return true
            }
            catch(e:Throwable)
            {
                e.printStackTrace()
            }
            // Returns false when starting the activity threw.
            return false
        }

        fun getIntentFromNoti(context: Context, srcIntent: Intent?): Intent
        {
            var intent = getMainMenuIntent(context, null)
            srcIntent?.let { src ->
                val extras = src.extras!!
                for(key in extras.keySet())
                {
                    // Every extra is turned into text, which is why the room number is also read
                    // back as a parsed string.
                    val value = extras.get(key).toString()
                    if(Logger.canLog)
                        Logger.writeLog("Push Noti Data - $key : $value")
                    intent.putExtra(key, value)
                }
                // This marker makes checkIntent route the intent to handleNotiCommand.
                intent.putExtra("notiType", "GCM")
            }
            return intent
        }
    }
}
