/*
 * Sets up the application process and reports usage to analytics. Two AppInstance extensions log a
 * spent-credits event and a once-per-day active-user event. MyApplication supplies the framework's
 * handlers and adapters. initSingletons registers persistent types, broadcast receivers,
 * notification channels and two event observers. The suspend initSingletonThreaded, which
 * needInitSingletonThreaded answers true for, loads preferences and starts the data managers, then
 * calls initLoginBaseSingletons. That step does nothing without an account and runs again when
 * event 15 is dispatched; event 10002 sends the push token. lastReportDAUDate is shared: the
 * threaded start loads it from preferences, and checkReportDAU reads and updates it.
 */
package com.qualavik.mylittlepet

import android.os.Bundle
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.ServiceLogManager
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import android.os.Build
import android.os.Process
import com.qualavik.appframework.analytics.AnalyticsAdapter
import com.qualavik.appframework.base.AppState
import com.qualavik.appframework.billing.InAppAdapter
import com.qualavik.appframework.network.ProtocolHandler
import com.qualavik.appframework.notification.FCMMessageHandler
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.popup.CommonPopupHandler
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.applepiebase.HellopetApplication
import com.qualavik.facebookoauthadapter.FacebookAnalyticsAdapter
import com.qualavik.firebaseanalyticsadapter.FirebaseAnalyticsAdapter
import com.qualavik.googleinappadapter.GoogleInAppAdapter
import com.qualavik.mylittlepet.base.HellopetProtocolHandler
import com.qualavik.mylittlepet.base.MyPopupHandler
import com.qualavik.mylittlepet.chatbot.data.ChatbotRawData
import com.qualavik.mylittlepet.chatbot.data.CooltimeManager
import com.qualavik.mylittlepet.chatbot.data.DayPlan
import com.qualavik.mylittlepet.chatbot.data.Doctor
import com.qualavik.mylittlepet.chatbot.data.Field
import com.qualavik.mylittlepet.chatbot.data.Plan
import com.qualavik.mylittlepet.chatbot.data.Prompt
import com.qualavik.mylittlepet.chatbot.data.ScheduleManager
import com.qualavik.mylittlepet.chatbot.data.Schedules
import com.qualavik.mylittlepet.commands.GetLauncherListCommand
import com.qualavik.mylittlepet.data.Achievement
import com.qualavik.mylittlepet.data.AchievementRewardInfo
import com.qualavik.mylittlepet.data.AddHeartInfo
import com.qualavik.mylittlepet.data.AttReward
import com.qualavik.mylittlepet.data.BanInfo
import com.qualavik.mylittlepet.data.BlockedUser
import com.qualavik.mylittlepet.data.CookieInfo
import com.qualavik.mylittlepet.data.ExclamationData
import com.qualavik.mylittlepet.data.FeedItem
import com.qualavik.mylittlepet.data.FriendPet
import com.qualavik.mylittlepet.data.GameItemInfo
import com.qualavik.mylittlepet.data.GameMission
import com.qualavik.mylittlepet.data.HeartReward
import com.qualavik.mylittlepet.data.HeartTable
import com.qualavik.mylittlepet.data.HelloPetFriend
import com.qualavik.mylittlepet.data.HelpItem
import com.qualavik.mylittlepet.data.HonorFriend
import com.qualavik.mylittlepet.data.InteractiveLog
import com.qualavik.mylittlepet.data.MString
import com.qualavik.mylittlepet.data.MissionData
import com.qualavik.mylittlepet.data.MyItemInfo
import com.qualavik.mylittlepet.data.NewsCountInfo
import com.qualavik.mylittlepet.data.NotiPopupData
import com.qualavik.mylittlepet.data.PackageItemInfo
import com.qualavik.mylittlepet.data.PetGiftInfo
import com.qualavik.mylittlepet.data.PetHeartCoolTime
import com.qualavik.mylittlepet.data.PlayingToy
import com.qualavik.mylittlepet.data.Problem
import com.qualavik.mylittlepet.data.RawDataItem
import com.qualavik.mylittlepet.data.RawDataPet
import com.qualavik.mylittlepet.data.RoadProc
import com.qualavik.mylittlepet.data.RoomItemInfo
import com.qualavik.mylittlepet.data.ThemeData
import com.qualavik.mylittlepet.data.TodayHeartInfo
import com.qualavik.mylittlepet.data.UserPetActions
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.data.UserRoomInfo
import com.qualavik.mylittlepet.data.VisitingPetInfo
import com.qualavik.mylittlepet.data.WaitingFriend
import com.qualavik.mylittlepet.global.AchievementManager
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.ChanceManager
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.DailyNewsMngr
import com.qualavik.mylittlepet.global.ExclamationMngr
import com.qualavik.mylittlepet.global.GameConfig
import com.qualavik.mylittlepet.global.GameDataManager
import com.qualavik.mylittlepet.global.GlobalStateManager
import com.qualavik.mylittlepet.global.HeartManager
import com.qualavik.mylittlepet.global.InteractiveBalloonMngr
import com.qualavik.mylittlepet.global.NewsCountMngr
import com.qualavik.mylittlepet.global.NewsManager
import com.qualavik.mylittlepet.global.NotiPopupManager
import com.qualavik.mylittlepet.global.PetAlarmManager
import com.qualavik.mylittlepet.global.ProblemManager
import com.qualavik.mylittlepet.global.PushNotiManager
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.global.RoadPushManager
import com.qualavik.mylittlepet.global.SpeechSessionMngr
import com.qualavik.mylittlepet.global.StreetPetManager
import com.qualavik.mylittlepet.global.ToyManager
import com.qualavik.mylittlepet.global.WordManager
import com.qualavik.mylittlepet.pet.ActionFrame
import com.qualavik.mylittlepet.pet.ItemInfo
import com.qualavik.mylittlepet.pet.ObjAction
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.PetBalloon
import com.qualavik.mylittlepet.pet.PetBitmapCache
import com.qualavik.mylittlepet.pet.PetInfo
import com.qualavik.mylittlepet.pet.Scenario
import com.qualavik.mylittlepet.pet.ScenarioAction
import com.qualavik.mylittlepet.receivers.AppInstallReceiver
import com.qualavik.mylittlepet.receivers.BatteryInfoReceiver
import com.qualavik.mylittlepet.receivers.CommandReceiver
import com.qualavik.mylittlepet.receivers.ConfigChangeReceiver
import com.qualavik.mylittlepet.receivers.HelloPetAlarmReceiver
import com.qualavik.mylittlepet.receivers.ScreenOffReceiver
import com.qualavik.mylittlepet.receivers.ScreenOnReceiver
import com.qualavik.mylittlepet.receivers.TimeChangeReceiver
import com.qualavik.mylittlepet.receivers.UserPresentReceiver
import com.qualavik.mylittlepet.receivers.WifiStateReceiver
import com.qualavik.mylittlepet.sns.SNSFriend
import com.qualavik.mylittlepet.ui.home.GetDailyDataMngr
import com.qualavik.mylittlepet.ui.offerwall.OfferwallManager
import com.qualavik.mylittlepet.ui.petcafe.ArticleComment
import com.qualavik.mylittlepet.ui.petcafe.ArticleData
import com.qualavik.mylittlepet.ui.petcafe.ArticleMediaData
import com.qualavik.mylittlepet.ui.petcafe.CommonInfoArticleData
import com.qualavik.mylittlepet.ui.petcafe.CookieChanceArticleData
import com.qualavik.mylittlepet.ui.petcafe.NativeAdArticleData
import com.qualavik.mylittlepet.ui.petcafe.PetChance2ArticleData
import com.qualavik.mylittlepet.ui.petcafe.PetInfoArticleData
import com.qualavik.mylittlepet.ui.petcafe.PetRecommendArticleData
import com.qualavik.mylittlepet.ui.petcafe.PkgChanceArticleData
import com.facebook.ads.AudienceNetworkAds

/**
 * Logs a spent-credits event to the Facebook App Events logger, using the product id as the
 * content id and the cookie count as the value. For example, 30 cookies are logged as 30.0. Every
 * Throwable is caught and dropped, so a logging failure never reaches the caller.
 */
fun AppInstance.trackCookieEvent(productId:String, cookie:Int) {
    try {
        val bundle = Bundle()
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product")
        bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId)
        AppEventsLogger.newLogger(context).logEvent(AppEventsConstants.EVENT_NAME_SPENT_CREDITS, cookie.toFloat(), bundle)

    } catch (ex: Throwable) { }
}

fun AppInstance.checkReportDAU() {
    // Without an account nothing is reported and the stored date is left unchanged, so the first
    // report comes on the first call after an account exists.
    if(MyProfile.hasAccount == false)
        return

    val now = System.currentTimeMillis()
    // Reports only when now and the last report fall on different days, as MyTime.isSameDay
    // decides. A second call on the same day does nothing.
    if(MyTime.isSameDay(now, MyApplication.lastReportDAUDate.toMillis(false)) == false) {
        AnalyticsManager.reportEvent("dau")
        ServiceLogManager.sendServiceLog()
        AppEventsLogger.newLogger(context).logEvent("DAU")

        // Updates both the in-memory date and the preference. Later calls in this process see
        // today's report, and so does the next process start, which reloads the preference in
        // initSingletonThreaded.
        MyApplication.lastReportDAUDate.set(now)
        PrefUtil.setConfigLong("LastDAUReportDate", now)
    }
}

class MyApplication : HellopetApplication(), OnEventDispatchedListener {

    override val appName get() = "MyLittlePet"
    /**
     * Follows the DEBUG flag of the build type.
     */
    override val isDebuggable : Boolean
        get() = BuildConfig.DEBUG

    /**
     * Answering true asks for initSingletonThreaded to be run in addition to initSingletons.
     */
    override fun needInitSingletonThreaded() = true

    /**
     * Returns whatever the base class chooses; this override changes nothing.
     */
    override val initialAppState : AppState
        get() = super.initialAppState

    override fun initSingletons() {
        super.initSingletons()

        // Registers the persistent type ids before the other setup in this method.
        registerPersistents()

        // Initialises the ads SDK with the application context.
        AudienceNetworkAds.initialize(this)

        // Constants.init comes first, so the launcher command and receivers below run with
        // constants set up.
        Constants.init(this)
        // Only starts the launcher list command; nothing here waits for its result.
        val cmd = GetLauncherListCommand()
        cmd.execute()


        initReceivers()

        // Offerwall and cooltime managers start here whether or not an account exists.
        OfferwallManager.init(this)
        CooltimeManager.init()

        createNotificationChannel()

        // Observers are registered after the setup above. onEventDispatched routes each of these
        // ids to its own branch.
        EventDispatcher.registerObserver(10002, this)
        EventDispatcher.registerObserver(15, this)
    }

    override suspend fun initSingletonThreaded() {
        super.initSingletonThreaded()

        // Writes nothing unless Logger.canLog allows it.
        logProcessInfo()

        // Clears the temp folder once for each boolean argument.
        Constants.clearTempFolder(true)
        Constants.clearTempFolder(false)

        // Defaults to false when the preference was never saved.
        Constants.IS_SCENARIO_HISTORY_ON = PrefUtil.getConfigBool("scenarioHistory", false)
        // The preference is stored as a Long. The current SPEECH_VOLUME_TYPE is the default, so
        // with no saved value the field keeps its value after the round trip through Long and Int.
        Constants.SPEECH_VOLUME_TYPE = PrefUtil.getConfigLong("SpeechVolumeType", Constants.SPEECH_VOLUME_TYPE.toLong()).toInt()

        MString.updateCurrentLocale(this)
        // Parses the stored gender string as an Int and uses it as the enum ordinal. With no saved
        // value, "1" selects the second UserGender constant.
        MString.userGender = MString.UserGender.values()[Integer.valueOf(PrefUtil.getStrValue("setting.user.gender", "1")!!)]
        // Loads the last DAU report time that checkReportDAU compares against; it is 0 when none
        // was saved.
        lastReportDAUDate.set(PrefUtil.getConfigLong("LastDAUReportDate", 0))

        // Seeds the blocked-app list on the first run only, before the data managers start.
        applyDefaultBlockApps()

        // Config and raw data load before MyProfile.init, and the managers that follow run after
        // both.
        AppConfig.init()
        RawData.current.init(this)
        ChatbotRawData.init(this)
        PetBitmapCache.init()
        GameConfig.init(this)

        ProblemManager.init()
        // MyProfile must be initialised before initLoginBaseSingletons, which reads
        // MyProfile.hasAccount to decide whether to run.
        MyProfile.init(this)

        // 로그인 없이 사용하는 싱글턴은 여기서 초기화
        StreetPetManager.init()
        // Starts the managers that do not need an account, including the global state,
        // achievements, speech sessions, words and object resources.
        GlobalStateManager.init(this)
        AchievementManager.init(this)
        SpeechSessionMngr.init()
        WordManager.init(this)
        ObjResManager.init(this)

        // Scheduling runs with or without an account. RoadPushManager.init runs only inside
        // initLoginBaseSingletons.
        RoadPushManager.schedule()

        // News is set up without an account, while the news count and daily news managers wait for
        // the account-only step.
        NewsManager.init(this)

        // 일일 리포트 체크
        HelloPetAlarmReceiver.checkDailyReport(this)

        // Runs last, so every account-independent manager above is ready first.
        initLoginBaseSingletons()
    }

    /**
     * Can run twice in one process: at the end of initSingletonThreaded and again on event 15. The
     * early return skips everything without an account. The method keeps no flag, so each call
     * with an account repeats every step below.
     */
    private fun initLoginBaseSingletons() {
        if (!MyProfile.hasAccount) return

        // 로그인된 상태에서만 사용하는 싱글턴은 여기서 초기화
        GetDailyDataMngr.startCheck()
        // Starts the daily data check, then asks PetAlarmManager to reserve app recovery with 0 as
        // the second argument.
        PetAlarmManager.reserveAppRecovery(this, 0)
        ToyManager.init()
        HeartManager.init()
        NotiPopupManager.init()
        // ServiceLogManager starts only with an account. checkReportDAU likewise sends service
        // logs only when an account exists.
        ServiceLogManager.init()
        ChanceManager.init()
        RoadPushManager.init()
        ExclamationMngr.init(this)
        InteractiveBalloonMngr.init(this)
        NewsCountMngr.init(this)
        DailyNewsMngr.init(this)
        // Game data is the last manager set up before the time and alarm checks that follow.
        GameDataManager.init(this)

        // 시간 변화 체크
        TimeChangeReceiver.checkLocalChange(false)

        // 0시에 이벤트 받기 위해 알람 설정
        HelloPetAlarmReceiver.reserveZeroTimeEvent(this)

        // 스케쥴매니저 초기화
        ScheduleManager.init()
    }

    /**
     * Each of these getters builds a new handler instance every time it is read.
     */
    override val protocolHandler: ProtocolHandler get() = HellopetProtocolHandler()
    override val commonPopupHandler: CommonPopupHandler get() = MyPopupHandler()
    /**
     * Analytics events go to both a Firebase and a Facebook adapter, and each read builds a new
     * array.
     */
    override val analyticsAdapters: Array<AnalyticsAdapter> get() = arrayOf<AnalyticsAdapter>(FirebaseAnalyticsAdapter(), FacebookAnalyticsAdapter())
    override fun getFCMMessageHandler(): FCMMessageHandler = MyFCMMessageHandler()

    override fun newInAppAdapter(): InAppAdapter {
        // Returns a new GoogleInAppAdapter on each call.
        return GoogleInAppAdapter()
    }

    companion object {
        /**
         * A shared, mutable day marker. Internal visibility lets the top-level checkReportDAU
         * extension read and set it.
         */
        internal val lastReportDAUDate = MyTime()
    }

    private fun logProcessInfo() {
        // Returns before the process lookup when logging is off, so that lookup is skipped
        // entirely.
        if (!Logger.canLog)
            return

        val pid = Process.myPid()
        val name = AppUtil.getProcessNameByPID(this, pid)

        // The log line holds the pid, SDK_INT and the process name found for that pid.
        Logger.writeLog("MyPet Application Started!! : "+pid+", OS VersionCode : "+Build.VERSION.SDK_INT +", ProcessName : "+name)
        Logger.writeLog("Current Time : "+System.currentTimeMillis())
        Logger.writeLog("Memroy : "+ AppUtil.getTotalRAM())
    }

    private fun initReceivers() {
        // One variable is reused, but each assignment creates a new IntentFilter, so every
        // registration keeps its own filter.
        var filter : IntentFilter

        // Screen on and off broadcasts reach only receivers registered at runtime, which is why
        // they are registered here in code.
        filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        registerReceiver(ScreenOffReceiver(), filter)
        filter = IntentFilter(Intent.ACTION_SCREEN_ON)
        registerReceiver(ScreenOnReceiver(), filter)
        // ACTION_BATTERY_CHANGED is sticky, so the receiver also gets the last battery broadcast
        // as soon as it is registered.
        filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        registerReceiver(BatteryInfoReceiver(), filter)
        filter = IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
        registerReceiver(ConfigChangeReceiver(), filter)

        // The literal is the value of WifiManager.NETWORK_STATE_CHANGED_ACTION.
        filter = IntentFilter("android.net.wifi.STATE_CHANGE")
        registerReceiver(WifiStateReceiver(), filter)
        filter = IntentFilter(Intent.ACTION_USER_PRESENT)
        registerReceiver(UserPresentReceiver(), filter)

        filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED)
        // Package broadcasts carry a package: data Uri, and a filter without this scheme would
        // match none of them.
        filter.addDataScheme("package")
        val appInstallReceiver = AppInstallReceiver()
        registerReceiver(appInstallReceiver, filter)

        // One receiver instance gets three registrations, covering time, time zone and locale
        // changes.
        val timeChangeReceiver = TimeChangeReceiver()
        filter = IntentFilter(Intent.ACTION_TIME_CHANGED)
        registerReceiver(timeChangeReceiver, filter)
        filter = IntentFilter(Intent.ACTION_TIMEZONE_CHANGED)
        registerReceiver(timeChangeReceiver, filter)
        filter = IntentFilter(Intent.ACTION_LOCALE_CHANGED)
        registerReceiver(timeChangeReceiver, filter)

        // Uses a custom action name. ContextCompat lets the export flag be passed on every API
        // level.
        filter = IntentFilter("com.qualavik.mylittlepet.EXT_COMMAND")
        // sent by other apps, not the system: Android 14 wants that said for an app of targetSdk 34
        ContextCompat.registerReceiver(this, CommandReceiver(), filter, ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * eventId is nullable. A null or any other id matches no branch and is ignored.
     */
    override fun onEventDispatched(eventId: Int?, param: Any?) {
        when(eventId) {
            15 -> {
                // Reruns the account-only setup, which returns at once if MyProfile.hasAccount is
                // still false.
                initLoginBaseSingletons()
            }

            10002 -> {
                // Event 10002 sends the FCM token through PushNotiManager.
                PushNotiManager.sendFCMToken()
            }
        }
    }

    private fun applyDefaultBlockApps() {
        // The flag makes this a one-time seed; on later starts the stored list is left as it is.
        if (PrefUtil.getConfigBool("setting.home.block_apps.loadFromBundle", false))
            return

        // A comma-separated list of package names, stored as a single string.
        val defaultList = "com.ibk.onebankA,kvp.jjy.MispAndroid320,nh.smart,com.shcard.smartpay,com.kbstar.kbbank,com.shinhan.sbanking,com.wr.alrim,com.wooribank.pib.smart,com.hyundaicard.appcard,com.shinhancard.smartshinhan,com.ubikey,com.lumensoft.touchenappfree,com.hanaskcard.paycla,com.wooribank.pot.smart,com.kbcard.cxh.appcard,com.lcacApp,nh.smart.signone,com.shinhan.smartcaremgr,com.lotte.lottesmartpay,com.ibk.neobanking,com.kftc.bankpay.android,com.hanabank.ebk.channel.android.hananbank,kr.co.samsungcard.mpocket,com.shinhancard.smartshinhan.mini,com.kbcard.kbkookmincard,kr.or.kftc.mobilewallet,net.ib.android.smcard,nh.smart.mobilecard,com.shinhan.speedup,kr.co.uplus.ecredit,com.wooricard.smartapp,nh.smart.card,com.samsungcard.certi,com.inicis.kpay,com.IBK.SmartPush.app,com.kt.ollehusimmanager,com.keb.android.mbank,com.epost.psf.sdsi,com.idongbusmart,com.smartlotte,com.smg.spbs,com.shinhancard.wallet,com.bccard.mobilecard,com.hanaskcard.rocomo.potal,kr.or.giro.android,kr.co.dgb.dgbp,com.hanaskcard.app.touchstamp,kr.co.bsbank.sbp.smart,hyundai.hi.smart.android.activity,com.wooribank.smart.mwib,com.linkzen.app,nh.smart.opensign,kr.go.wetax.android,com.hanaskcard.mobilecard.module,com.wooriwm.mugsmart,com.bccard.bcsmartapp,com.sc.danb.scbankapp,com.samsungpop.android.mpop.main,com.citibank.cardapp,com.samsungfire.insurance,com.crosscert.android,com.cs.android.SlifeCustomer,com.wooribank.ansimi,com.dreamsecurity.skt.usim,com.miraeasset.MStockPlus,com.initech.moasign.client,com.knb.psb,com.yelopay.mobile.google.app,kr.co.deotis.axa,com.thek.onedaycar,com.dunamu.trading,com.bestez.dwsmart.neo.trade,com.ibk.tm,com.shinhan.smartfund,com.kftc.citismb,com.nonghyupcard,com.lig.lignfc,com.ssg.serviceapp.android.egiftcertificate,com.mobilestudio.mycreditmanager,com.hanwha.hima,com.kiwoom.m,com.shinhaninvest.mts,com.keb.android.mcard,com.hanaskcard.mobilecard.app,net.ib.asp.android.kamco.mb,viva.republica.toss,com.lguopg.paynow,com.dreamsecurity.smartsafecert,com.ibk.scbs,com.kftc.dgbsmb,com.cu.sb,com.hyundaiCard.HyundaiCardMPoint,com.kbstar.minibank,com.woorifis.stax,com.keb.android.KEBSmartFXRate,kr.co.youfirst.portal,com.project.loan,com.project.limit_loan,mysmartw.android,iutf.micb.android,kr.go.hometax.taxsavecons,com.kr.meritzfire,kr.com.hanguk,com.miraeasset.pushagent,com.kjbank.smart.pbanking,com.minwise.safepayment,com.kwic.insclaim,com.hanawm.hanaphone,com.daishin,com.sktelecom.tsmartpay,com.wooriwm.txsmart,com.AFSSHLife,com.nhlife.customer.mobile,com.ilk.visa3d,com.raonsecure.mobiletoken,nh.smart.nhibzbanking,com.kica.android.app,com.kbstar.kbbiz,com.skp.android.paypin,com.kftc.kjbsmb,com.korealife.app.customer,com.cabsoft.oksavingbank,com.pilot,com.ibk.neobanking.silver,educar.hybrid.android,com.xenixstudio.kepco,com.inglife.mcustomer,com.koreacb.allcredit,com.kbsec.mts.iplustarngm,kr.or.crefia.cardpoint,com.daishin.creon,com.hyundai.capital,com.shinhaninvest.mts.slite,com.lguplus.mobiletoken,com.kftc.shsmb,com.bccard.mcardapp,com.lguplus.smartotp,com.wr.pib.quick,nh.smart.speed,com.dreamsecurity.pcro,com.zester.KYOBOC,com.xenixstudio.kepcomini,com.shinhan.asset,kr.co.heungkuklife.mplaza,com.lguplus.usimsvcm,com.hanabank.ebk.channel.mini,kr.co.metlife.mulan.android,com.nps.sample,com.raonsecure.ktmobiletoken,com.kftc.jbsmb,com.welcomeloan.mobile,com.tmoney.mvno,com.dongbulife.m,kr.or.mobilefinancialinfo.android,com.miraeasset.mobileweb,com.hsb.loan,kr.go.hf.hfappandroid,com.safeon.approval,com.dongbusec.xts,com.kbcard.cxh.shop.app,common.tyli.we.mobile,com.fok.fundsupermarket,kr.co.koreastock.mts.android,com.ATsolution.KWTStock,kr.or.crefia.cardsales,com.allianz.cssp.app,kr.or.kbiz.mobile,com.shinhan.sbizbank,com.mMiraeAssetLife,kr.co.kdblife.mics,com.shinhan.sbankmini,kr.com.xingqs,com.hanabank.ewallet,com.hmc.mobile,com.kb.pfms,kr.co.linkzen.kiwoomfx,ib.hk.milebox,ibk.android.ibkmv,com.eugenefn.mobile,com.goodi.scatchplus,kr.co.koreastock.homepage.android,ib.hd.milebox,com.kbsavings.android,com.daishin.push,com.truefriend.eFriendFinger,com.woori.smartgoods,com.wr.biz.sb,ni.mh.android.launcher,com.yessign.cert.android,com.wooribank.smlg_android,com.samsungpop.android.mpop.forgnstk,com.workspace.SecurityCard,nh.smart.pension,kr.co.bsbank.sbe.smart,kr.co.tsis.chinaebank,com.gusoft.loan911s,com.directcare,com.samsungpop.android.mpop.assetmng,com.ATsolution.EXTStock,kr.co.kbliSmart,com.hanabank.ebk.channel.android.cpb,com.eg.android.AlipayGphone,com.ibk.mobile,com.bestez.dwsmart.smartneoglobal,com.softronic.crpQ,com.epost.psf.sz,kr.co.ajucapital.mobile.cus,com.minwise.securesms,kr.co.linkzen.kiwoomherosd,com.fsb,com.kftc.jejusmb,com.ATsolution.HStock,kr.co.wowtv.StockWinShinhan,kr.koscom.dmcmobile.mz,kr.go.hometax.taxsavebusn,com.kbstar.smartotp"

        // The list is written before the flag, so a process that ends between the two writes seeds
        // the list again on the next start instead of skipping it.
        PrefUtil.setConfigString("setting.home.block_apps", defaultList)
        PrefUtil.setConfigBool("setting.home.block_apps.loadFromBundle", true)
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later, a channel must exist before notifications can be posted to it.
            // Creating a channel whose id already exists keeps the user's settings, so this can
            // run on every start.
            val am = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // channel id, channel name, importance
            var channel = NotificationChannel(getString(R.string.default_notification_channel_id), getString(R.string.channel_name_default), NotificationManager.IMPORTANCE_DEFAULT)
            am.createNotificationChannel(channel)

            // IMPORTANCE_MIN keeps the quick-menu channel silent and shows it without a status bar
            // icon.
            channel = NotificationChannel(getString(R.string.quickmenu_notification_channel_id), getString(R.string.channel_name_quickmenu), NotificationManager.IMPORTANCE_MIN)
            am.createNotificationChannel(channel)
        }
    }

    /**
     * Gives each persistent class a fixed numeric id. Ids run from 1 to 63 in this list, and each
     * is used exactly once.
     */
    private fun registerPersistents() {
        PersistentMngr.registerPersistent(1, GameItemInfo::class.java)
        PersistentMngr.registerPersistent(2, GameMission::class.java)
        PersistentMngr.registerPersistent(3, ExclamationData::class.java)
        PersistentMngr.registerPersistent(4, InteractiveLog::class.java)
        PersistentMngr.registerPersistent(5, NewsCountInfo::class.java)
        PersistentMngr.registerPersistent(6, BlockedUser::class.java)
        PersistentMngr.registerPersistent(7, RoomItemInfo::class.java)
        PersistentMngr.registerPersistent(8, RawDataPet::class.java)
        PersistentMngr.registerPersistent(9, RawDataItem::class.java)
        PersistentMngr.registerPersistent(10, SNSFriend::class.java)
        PersistentMngr.registerPersistent(11, PetInfo::class.java)
        PersistentMngr.registerPersistent(12, ItemInfo::class.java)
        PersistentMngr.registerPersistent(13, UserPetInfo::class.java)
        PersistentMngr.registerPersistent(14, VisitingPetInfo::class.java)
        PersistentMngr.registerPersistent(15, PackageItemInfo::class.java)
        PersistentMngr.registerPersistent(16, ThemeData::class.java)
        PersistentMngr.registerPersistent(17, UserPetActions::class.java)
        PersistentMngr.registerPersistent(18, BanInfo::class.java)
        PersistentMngr.registerPersistent(19, RoadProc::class.java)
        PersistentMngr.registerPersistent(20, AttReward::class.java)
        PersistentMngr.registerPersistent(21, ObjAction::class.java)
        PersistentMngr.registerPersistent(22, Scenario::class.java)
        PersistentMngr.registerPersistent(23, ScenarioAction::class.java)
        PersistentMngr.registerPersistent(24, ActionFrame::class.java)
        PersistentMngr.registerPersistent(25, PetBalloon::class.java)
        PersistentMngr.registerPersistent(26, AchievementRewardInfo::class.java)
        PersistentMngr.registerPersistent(27, FriendPet::class.java)
        PersistentMngr.registerPersistent(28, CookieInfo::class.java)
        PersistentMngr.registerPersistent(29, HelloPetFriend::class.java)
        PersistentMngr.registerPersistent(30, WaitingFriend::class.java)
        PersistentMngr.registerPersistent(31, ArticleMediaData::class.java)
        PersistentMngr.registerPersistent(32, PetRecommendArticleData::class.java)
        PersistentMngr.registerPersistent(33, ArticleData::class.java)
        PersistentMngr.registerPersistent(34, CookieChanceArticleData::class.java)
        PersistentMngr.registerPersistent(35, NativeAdArticleData::class.java)
        PersistentMngr.registerPersistent(36, PetChance2ArticleData::class.java)
        PersistentMngr.registerPersistent(37, PetInfoArticleData::class.java)
        PersistentMngr.registerPersistent(38, PkgChanceArticleData::class.java)
        PersistentMngr.registerPersistent(39, CommonInfoArticleData::class.java)
        PersistentMngr.registerPersistent(40, MyItemInfo::class.java)
        PersistentMngr.registerPersistent(41, FeedItem::class.java)
        PersistentMngr.registerPersistent(42, TodayHeartInfo::class.java)
        PersistentMngr.registerPersistent(43, HeartTable::class.java)
        PersistentMngr.registerPersistent(44, HeartReward::class.java)
        PersistentMngr.registerPersistent(45, MissionData::class.java)
        PersistentMngr.registerPersistent(46, Achievement::class.java)
        PersistentMngr.registerPersistent(47, AddHeartInfo::class.java)
        PersistentMngr.registerPersistent(48, NotiPopupData::class.java)
        PersistentMngr.registerPersistent(49, HonorFriend::class.java)
        PersistentMngr.registerPersistent(50, PlayingToy::class.java)
        PersistentMngr.registerPersistent(51, PetGiftInfo::class.java)
        PersistentMngr.registerPersistent(52, PetHeartCoolTime::class.java)
        PersistentMngr.registerPersistent(53, Problem::class.java)
        PersistentMngr.registerPersistent(54, ArticleComment::class.java)
        PersistentMngr.registerPersistent(55, UserRoomInfo::class.java)
        PersistentMngr.registerPersistent(56, HelpItem::class.java)
        PersistentMngr.registerPersistent(57, MString::class.java)

        // Ids 58 to 63 go to the chatbot data types.
        PersistentMngr.registerPersistent(58, Doctor::class.java)
        PersistentMngr.registerPersistent(59, Prompt::class.java)
        PersistentMngr.registerPersistent(60, Field::class.java)
        PersistentMngr.registerPersistent(61, Plan::class.java)
        PersistentMngr.registerPersistent(62, DayPlan::class.java)
        PersistentMngr.registerPersistent(63, Schedules::class.java)
    }
}
