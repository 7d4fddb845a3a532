/*
 * Serves as the app's process-wide entry point, initializing shared singletons and settings in a
 * fixed order before any screen runs. onCreate first does setup that every process needs:
 * preferences, locale and gender strings, logging, server time, game config and app state. Only in
 * the main process (whose name has no ':') does it start the data managers, register broadcast
 * receivers, seed the blocked-app list and start account-bound services. startAccountServices runs
 * at startup and again whenever event 15 is dispatched, so account services can begin after
 * sign-in without a restart.
 */
package com.qualavik.mylittlepet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import c.n.b_2;

import com.qualavik.mylittlepet.data.MString;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AchievementManager;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.AlarmScheduler;
import com.qualavik.mylittlepet.manager.BadWordFilter;
import com.qualavik.mylittlepet.manager.BitmapCache;
import com.qualavik.mylittlepet.manager.ChanceManager;
import com.qualavik.mylittlepet.manager.ExclamationManager;
import com.qualavik.mylittlepet.manager.GameConfig;
import com.qualavik.mylittlepet.manager.GameDataManager;
import com.qualavik.mylittlepet.manager.HeartManager;
import com.qualavik.mylittlepet.manager.InteractiveManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.NewsExpressionLimiter;
import com.qualavik.mylittlepet.manager.NewsFeedManager;
import com.qualavik.mylittlepet.manager.NewsManager;
import com.qualavik.mylittlepet.manager.NotiPopupManager;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.PlayingToyManager;
import com.qualavik.mylittlepet.manager.ProblemStore;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.RoadPushScheduler;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.manager.ServiceLogSender;
import com.qualavik.mylittlepet.manager.SpeechSessionManager;
import com.qualavik.mylittlepet.manager.StreetPetManager;
import com.qualavik.mylittlepet.manager.TimeStateManager;
import com.qualavik.mylittlepet.offerwall.OfferwallManager;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.push.PushNotificationHandler;
import com.qualavik.mylittlepet.speech.AudioRecorder;
import com.qualavik.mylittlepet.c.AppInstallTask;
import com.qualavik.mylittlepet.ui.home.DailyDataManager;
import com.qualavik.mylittlepet.ui.receivers.AppInstallReceiver;
import com.qualavik.mylittlepet.ui.receivers.BatteryReceiver;
import com.qualavik.mylittlepet.ui.receivers.CommandReceiver;
import com.qualavik.mylittlepet.ui.receivers.HelloPetAlarmReceiver;
import com.qualavik.mylittlepet.ui.receivers.ScreenOffReceiver;
import com.qualavik.mylittlepet.ui.receivers.ScreenOffReceiver2;
import com.qualavik.mylittlepet.ui.receivers.ScreenOnReceiver;
import com.qualavik.mylittlepet.ui.receivers.TimeChangeReceiver;
import com.qualavik.mylittlepet.ui.receivers.UserPresentReceiver;
import com.qualavik.mylittlepet.ui.receivers.WifiStateReceiver;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.tapr.sdk.TapResearch;

import common.event.EventDispatcher;
import util.DisplayUtil;
import common.util.Logger;
import util.PrefStore;
import util.UrlUtil;
import device.DeviceInfo;

/**
 * Observes EventDispatcher only to rerun startAccountServices; the receiver fields keep the
 * instances created in registerReceivers.
 */
public class MyPetApplication extends b_2 implements EventDispatcher.EventObserver {
    /**
     * Preference flag recording that the default blocked-app list has already been written once.
     */
    private static final String PREF_BLOCK_APPS_LOADFROMBUNDLE = "setting.home.block_apps.loadFromBundle";

    /**
     * These fields are filled only by registerReceivers, which runs only in the main process; in
     * sub processes they stay null.
     */
    ScreenOnReceiver screenOnReceiver;
    ScreenOffReceiver2 screenOffReceiver;
    BatteryReceiver batteryReceiver;
    /**
     * Holds a ScreenOffReceiver instance, although registerReceivers registers it for
     * configuration-change broadcasts.
     */
    ScreenOffReceiver configurationChangeReceiver;
    WifiStateReceiver wifiStateReceiver;
    UserPresentReceiver userPresentReceiver;
    AppInstallReceiver appInstallReceiver;
    TimeChangeReceiver timeChangeReceiver;
    /**
     * Listens for the app-specific "com.qualavik.mylittlepet.EXT_COMMAND" broadcast action.
     */
    CommandReceiver commandReceiver;

    @Override
    public void onCreate() {

        // Order matters: PrefStore.initPref must run before the first PrefStore read below, and
        // Logger.init must run before the Logger.canLog checks.
        super.onCreate();

        //Facebook AudienceNetwork 초기화
        AudienceNetworkAds.initialize(this);

        // PetUtils 초기화
        PetUtils.init(this);

        // DisplayUtil 초기화
        DisplayUtil.init(this);

        // 환경설정 초기화
        PrefStore.initPref(this);

        // Read before Logger.init so the stored on/off switch decides whether logging is enabled;
        // it defaults to off.
        boolean loggerOn = PrefStore.getConfigBool(this, "Logger_OnOff", false);

        MString.updateCurrentLocale(this);
        String value = PrefStore.getStrValue(this, "setting.user.gender", "1");
        // The stored string is parsed as an index into the Gender enum's declaration order, so the
        // default "1" selects the second constant.
        MString.setUserGender(MString.Gender.values()[Integer.valueOf(value)]);

        // Debug switch copied into a static field so pet objects can check it without reading
        // preferences.
        ObjControlBase.SHOW_TOUCH_REGION = PrefStore.getConfigBool(this, "ShowTouchRegion", false);

        Logger.init(this, loggerOn);

        ServerTimeUtil.init(this);

        GameConfig.getInstance().init(this);

        // Runs after PrefStore and GameConfig are initialized, because it reads and writes a
        // stored preference.
        clampPetScale();

        int pid = android.os.Process.myPid();
        String processName = UrlUtil.getProcessNameByPID(this, pid);
        // Android names secondary processes "package:suffix", so a ':' marks this as a sub
        // process. A null name, when the lookup fails, counts as the main process.
        boolean isSubProcess = (processName != null && processName.contains(":"));

        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "MyPet Application Started!! : " + pid + ", OS VersionCode : " + Build.VERSION.SDK_INT
                + ", ProcessName : " + processName);

        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Current Time : " + System.currentTimeMillis());

        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Memroy : " + AppState.getInstance().getTotalRAM());

        // AppState and SpeechSessionManager are initialized in every process, before the
        // main-process check.
        AppState.getInstance().init(this);

        SpeechSessionManager.getInstance().init();

        // 메인 프로세스에서만 나머지 초기화를 진행한다.
        if (!isSubProcess) {
            // Everything in this block needs the main process; sub processes skip it but still get
            // notification channels and TapResearch setup after it.
            DeviceInfo.sync(this);

            PetUtils.IS_SCENARIO_HISTORY_ON = PrefStore.getConfigBool(this, "scenarioHistory", false);

            Fresco.initialize(this);

            MyProfile.getInstance().init(this);
            BitmapCache.getInstance().init(this);
            TimeStateManager.getInstance().init();
            StreetPetManager.getInstance().init();
            RawDataCache.getInstance().init(this);
            AchievementManager.getInstance().init(this);
            AudioRecorder.getInstance().init(this);
            NewsFeedManager.getInstance().init(this);
            ProblemStore.getInstance().init(this);
            ObjResourceManager.getInstance().init(this);

            // Scheduling happens here for every user, while RoadPushScheduler.init runs later only
            // inside startAccountServices when an account exists.
            RoadPushScheduler.getInstance().schedule();

            new AppInstallTask().execute();

            // Receivers are registered at runtime because screen on/off broadcasts are delivered
            // only to receivers registered from code.
            registerReceivers();

            initBlockedApps();

            // Clears both temp folders that PetUtils.clearTempFolder selects with its boolean
            // argument.
            PetUtils.clearTempFolder(true);
            PetUtils.clearTempFolder(false);

            HelloPetAlarmReceiver.checkDailyReport(this);

            // Returns at once when there is no account; the observer registered next lets it run
            // again once event 15 arrives.
            startAccountServices();

            // Registered after the first startAccountServices call, so the startup call and any
            // later dispatched event each trigger a separate run.
            EventDispatcher.getInstance().registerObserver(15, this);

            BadWordFilter.getInstance().init(this);

            OfferwallManager.getInstance().init(this);

            // Uses the current static value as the default, so it stays unchanged when nothing is
            // stored; the stored long is narrowed to int.
            PetUtils.SPEECH_VOLUME_TYPE = (int) PrefStore.getConfigLong(this, "SpeechVolumeType", PetUtils.SPEECH_VOLUME_TYPE);
        }

        // Runs in every process so that any process posting a notification on Android O and later
        // finds its channels already created.
        createNotificationChannels();

        TapResearch.configure("YOUR_TAPRESEARCH_API_TOKEN", this);
    }

    /**
     * Writes the default comma-separated list of package names only on first run, then sets the
     * flag. Later launches skip this, so a list the user edited under "setting.home.block_apps" is
     * not overwritten.
     */
    void initBlockedApps() {
        boolean loadFromBundle = PrefStore.getConfigBool(this, PREF_BLOCK_APPS_LOADFROMBUNDLE, false);

        if (!loadFromBundle) {
            PrefStore.setConfigString(this, "setting.home.block_apps", "com.ibk.onebankA,kvp.jjy.MispAndroid320,nh.smart,com.shcard.smartpay,com.kbstar.kbbank,com.shinhan.sbanking,com.wr.alrim,com.wooribank.pib.smart,com.hyundaicard.appcard,com.shinhancard.smartshinhan,com.ubikey,com.lumensoft.touchenappfree,com.hanaskcard.paycla,com.wooribank.pot.smart,com.kbcard.cxh.appcard,com.lcacApp,nh.smart.signone,com.shinhan.smartcaremgr,com.lotte.lottesmartpay,com.ibk.neobanking,com.kftc.bankpay.android,com.hanabank.ebk.channel.android.hananbank,kr.co.samsungcard.mpocket,com.shinhancard.smartshinhan.mini,com.kbcard.kbkookmincard,kr.or.kftc.mobilewallet,net.ib.android.smcard,nh.smart.mobilecard,com.shinhan.speedup,kr.co.uplus.ecredit,com.wooricard.smartapp,nh.smart.card,com.samsungcard.certi,com.inicis.kpay,com.IBK.SmartPush.app,com.kt.ollehusimmanager,com.keb.android.mbank,com.epost.psf.sdsi,com.idongbusmart,com.smartlotte,com.smg.spbs,com.shinhancard.wallet,com.bccard.mobilecard,com.hanaskcard.rocomo.potal,kr.or.giro.android,kr.co.dgb.dgbp,com.hanaskcard.app.touchstamp,kr.co.bsbank.sbp.smart,hyundai.hi.smart.android.activity,com.wooribank.smart.mwib,com.linkzen.app,nh.smart.opensign,kr.go.wetax.android,com.hanaskcard.mobilecard.module,com.wooriwm.mugsmart,com.bccard.bcsmartapp,com.sc.danb.scbankapp,com.samsungpop.android.mpop.main,com.citibank.cardapp,com.samsungfire.insurance,com.crosscert.android,com.cs.android.SlifeCustomer,com.wooribank.ansimi,com.dreamsecurity.skt.usim,com.miraeasset.MStockPlus,com.initech.moasign.client,com.knb.psb,com.yelopay.mobile.google.app,kr.co.deotis.axa,com.thek.onedaycar,com.dunamu.trading,com.bestez.dwsmart.neo.trade,com.ibk.tm,com.shinhan.smartfund,com.kftc.citismb,com.nonghyupcard,com.lig.lignfc,com.ssg.serviceapp.android.egiftcertificate,com.mobilestudio.mycreditmanager,com.hanwha.hima,com.kiwoom.m,com.shinhaninvest.mts,com.keb.android.mcard,com.hanaskcard.mobilecard.app,net.ib.asp.android.kamco.mb,viva.republica.toss,com.lguopg.paynow,com.dreamsecurity.smartsafecert,com.ibk.scbs,com.kftc.dgbsmb,com.cu.sb,com.hyundaiCard.HyundaiCardMPoint,com.kbstar.minibank,com.woorifis.stax,com.keb.android.KEBSmartFXRate,kr.co.youfirst.portal,com.project.loan,com.project.limit_loan,mysmartw.android,iutf.micb.android,kr.go.hometax.taxsavecons,com.kr.meritzfire,kr.com.hanguk,com.miraeasset.pushagent,com.kjbank.smart.pbanking,com.minwise.safepayment,com.kwic.insclaim,com.hanawm.hanaphone,com.daishin,com.sktelecom.tsmartpay,com.wooriwm.txsmart,com.AFSSHLife,com.nhlife.customer.mobile,com.ilk.visa3d,com.raonsecure.mobiletoken,nh.smart.nhibzbanking,com.kica.android.app,com.kbstar.kbbiz,com.skp.android.paypin,com.kftc.kjbsmb,com.korealife.app.customer,com.cabsoft.oksavingbank,com.pilot,com.ibk.neobanking.silver,educar.hybrid.android,com.xenixstudio.kepco,com.inglife.mcustomer,com.koreacb.allcredit,com.kbsec.mts.iplustarngm,kr.or.crefia.cardpoint,com.daishin.creon,com.hyundai.capital,com.shinhaninvest.mts.slite,com.lguplus.mobiletoken,com.kftc.shsmb,com.bccard.mcardapp,com.lguplus.smartotp,com.wr.pib.quick,nh.smart.speed,com.dreamsecurity.pcro,com.zester.KYOBOC,com.xenixstudio.kepcomini,com.shinhan.asset,kr.co.heungkuklife.mplaza,com.lguplus.usimsvcm,com.hanabank.ebk.channel.mini,kr.co.metlife.mulan.android,com.nps.sample,com.raonsecure.ktmobiletoken,com.kftc.jbsmb,com.welcomeloan.mobile,com.tmoney.mvno,com.dongbulife.m,kr.or.mobilefinancialinfo.android,com.miraeasset.mobileweb,com.hsb.loan,kr.go.hf.hfappandroid,com.safeon.approval,com.dongbusec.xts,com.kbcard.cxh.shop.app,common.tyli.we.mobile,com.fok.fundsupermarket,kr.co.koreastock.mts.android,com.ATsolution.KWTStock,kr.or.crefia.cardsales,com.allianz.cssp.app,kr.or.kbiz.mobile,com.shinhan.sbizbank,com.mMiraeAssetLife,kr.co.kdblife.mics,com.shinhan.sbankmini,kr.com.xingqs,com.hanabank.ewallet,com.hmc.mobile,com.kb.pfms,kr.co.linkzen.kiwoomfx,ib.hk.milebox,ibk.android.ibkmv,com.eugenefn.mobile,com.goodi.scatchplus,kr.co.koreastock.homepage.android,ib.hd.milebox,com.kbsavings.android,com.daishin.push,com.truefriend.eFriendFinger,com.woori.smartgoods,com.wr.biz.sb,ni.mh.android.launcher,com.yessign.cert.android,com.wooribank.smlg_android,com.samsungpop.android.mpop.forgnstk,com.workspace.SecurityCard,nh.smart.pension,kr.co.bsbank.sbe.smart,kr.co.tsis.chinaebank,com.gusoft.loan911s,com.directcare,com.samsungpop.android.mpop.assetmng,com.ATsolution.EXTStock,kr.co.kbliSmart,com.hanabank.ebk.channel.android.cpb,com.eg.android.AlipayGphone,com.ibk.mobile,com.bestez.dwsmart.smartneoglobal,com.softronic.crpQ,com.epost.psf.sz,kr.co.ajucapital.mobile.cus,com.minwise.securesms,kr.co.linkzen.kiwoomherosd,com.fsb,com.kftc.jejusmb,com.ATsolution.HStock,kr.co.wowtv.StockWinShinhan,kr.koscom.dmcmobile.mz,kr.go.hometax.taxsavebusn,com.kbstar.smartotp");
            PrefStore.setConfigBool(this, PREF_BLOCK_APPS_LOADFROMBUNDLE, true);
        }

    }

    /**
     * Sets a lower bound of 0.7 on the stored pet scale and leaves larger values alone. For
     * example, a stored 0.5 is rewritten as 0.7, while 0.7 or 1.2 stays the same; an unset value
     * reads as 1.0 and nothing is written.
     */
    void clampPetScale() {
        // PetScale 0.7 미만으로 설정된 경우 0.7 로 설정
        float petScale = PrefStore.getConfigFloat(getApplicationContext(), "setting.home.pet.scale", 1.0f);
        if (petScale < 0.7f) PrefStore.setConfigFloat(getApplicationContext(), "setting.home.pet.scale", 0.7f);
    }

    /**
     * Channel ids and names come from string resources, so the ids must match the ones used when
     * posting notifications.
     */
    void createNotificationChannels() {
        // NotificationChannel 들을 등록한다. (Only For Android O)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager no channels are created, and the method returns
            // quietly.
            if (notificationManager == null) return;

            // Calling createNotificationChannel with an existing id does not create a duplicate
            // channel, so running this on every launch is harmless.
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                    getString(R.string.channel_name_default), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

            // IMPORTANCE_MIN keeps the quick-menu notification silent and low in the shade, unlike
            // the default channel.
            NotificationChannel quickMenuChannel = new NotificationChannel(getString(R.string.quickmenu_notification_channel_id),
                    getString(R.string.channel_name_quickmenu), NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(quickMenuChannel);
        }
    }

    /**
     * Starts the services that need a signed-in profile. It is called from onCreate and from
     * onEventDispatched, so each call runs every init below again.
     */
    void startAccountServices() {
        if (!MyProfile.getInstance().hasAccount()) return;

        // An exception from the daily check is caught and printed so the rest of the account setup
        // still runs.
        try {
            DailyDataManager.startCheck();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The delay argument is 0.
        AlarmScheduler.getInstance().reserveAppRecovery(this, 0);

        PlayingToyManager.getInstance().init();
        HeartManager.getInstance().init();

        NotiPopupManager.getInstance().init();
        ServiceLogSender.getInstance().init();

        ChanceManager.getInstance().init();

        RoadPushScheduler.getInstance().init();

        ExclamationManager.getInstance().init(this);
        InteractiveManager.getInstance().init(this);
        NewsExpressionLimiter.getInstance().init(this);
        NewsManager.getInstance().init(this);
        GameDataManager.getInstance().init(this);

        // Sends the push token only here, so devices without an account don't send it during
        // startup.
        PushNotificationHandler.sendGCMToken();

        //시간 체크
        TimeChangeReceiver.checkLocalChange(false);

        // Schedules the midnight event after the account services above have been started.
        HelloPetAlarmReceiver.reserveZeroTimeEvent(this);
    }

    /**
     * Each receiver is registered against the application context and has no matching unregister
     * call, so receivers stay registered for the life of the process.
     */
    void registerReceivers() {

        IntentFilter screenOffIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new ScreenOffReceiver2();
        registerReceiver(screenOffReceiver, screenOffIntentFilter);

        IntentFilter screenOnIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenOnReceiver = new ScreenOnReceiver();
        registerReceiver(screenOnReceiver, screenOnIntentFilter);

        IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, batteryIntentFilter);

        IntentFilter configChangeFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        configurationChangeReceiver = new ScreenOffReceiver();
        registerReceiver(configurationChangeReceiver, configChangeFilter);

        // Literal action string for WifiManager.NETWORK_STATE_CHANGED_ACTION.
        IntentFilter wifiIntentFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");
        wifiStateReceiver = new WifiStateReceiver();
        registerReceiver(wifiStateReceiver, wifiIntentFilter);

        IntentFilter userPresentFilter = new IntentFilter("android.intent.action.USER_PRESENT");
        userPresentReceiver = new UserPresentReceiver();
        registerReceiver(userPresentReceiver, userPresentFilter);

        // Without a "package" data scheme this filter may not match package-added broadcasts,
        // which carry a package: URI as their data.
        IntentFilter appInstallFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        appInstallReceiver = new AppInstallReceiver();
        registerReceiver(appInstallReceiver, appInstallFilter);

        IntentFilter timeChangeFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        timeChangeReceiver = new TimeChangeReceiver();
        registerReceiver(timeChangeReceiver, timeChangeFilter);

        // The same TimeChangeReceiver instance handles time, time-zone and locale changes through
        // three separate registrations.
        IntentFilter timezoneChangeFilter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(timeChangeReceiver, timezoneChangeFilter);

        IntentFilter localeChangeFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(timeChangeReceiver, localeChangeFilter);

        IntentFilter commandFilter = new IntentFilter("com.qualavik.mylittlepet.EXT_COMMAND");
        commandReceiver = new CommandReceiver();
        registerReceiver(commandReceiver, commandFilter);

    }

    /**
     * Ignores eventId and param; it is only registered for event 15, so any dispatch of that event
     * restarts the account services.
     */
    @Override
    public void onEventDispatched(int eventId, Object param) {
        startAccountServices();
    }

    /**
     * Android only calls onTerminate in emulated environments, so on real devices this log line
     * normally never appears.
     */
    @Override
    public void onTerminate() {

        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "MyPet Application Terminated!");

        super.onTerminate();

    }

}
