/*
 * Runs the app's startup sequence on top of the room screen, then routes incoming intents to other
 * screens. Startup goes from the overlay permission check to the device id wait, the raw data
 * check, the account and login check and the resource download popup, ending in refreshMainMenu.
 * runDailyChecks then sets startupDone and replays the superclass setup hooks that were held back
 * until then. Until startupDone is set, the overridden lifecycle hooks skip their inherited
 * versions. Intents from onCreate or onNewIntent wait in pendingIntent until checkPendingIntent
 * passes them to the share, deep-link, menu or notification handlers, any of which may start
 * another activity.
 */
package com.qualavik.mylittlepet.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;

import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.RawDataBase;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.ChanceManager;
import com.qualavik.mylittlepet.manager.GameDataManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.popup.DownloadResPopup;
import com.qualavik.mylittlepet.push.PushNotificationHandler;
import com.qualavik.mylittlepet.ui.etc.HelpListActivity;
import com.qualavik.mylittlepet.ui.etc.SettingActivity;
import com.qualavik.mylittlepet.ui.friend.FriendListActivity;
import com.qualavik.mylittlepet.ui.friend.PetBookActivity;
import com.qualavik.mylittlepet.ui.friend.UserLogActivity;
import com.qualavik.mylittlepet.ui.home.PetService;
import com.qualavik.mylittlepet.ui.noti.NotiListActivity;
import com.qualavik.mylittlepet.ui.noti.ReceiveGiftActivity;
import com.qualavik.mylittlepet.ui.petcafe.ArticleDetailActivity;
import com.qualavik.mylittlepet.ui.petcafe.ArticleListActivity;
import com.qualavik.mylittlepet.ui.petcafe.WriteArticleActivity;
import com.qualavik.mylittlepet.ui.petpark.FortuneWheelActivity;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity;
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity;
import com.qualavik.mylittlepet.ui.puzzle.PuzzleGameActivity;

import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;

import util.Dialogs;
import util.JsonUtil;
import util.Logger;
import util.PrefStore;
import util.StringHelper;
import util.UrlUtil;

import device.DeviceInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends NewMyRoomActivity
{
	/**
	 * Intent still waiting to be dispatched. It is set from onCreate (fresh start only) or
	 * onNewIntent, and checkPendingIntent clears it before handling, so each intent is acted on
	 * once.
	 */
	Intent pendingIntent;
	/**
	 * False until runDailyChecks runs for the first time. While false, the overridden hooks skip
	 * their superclass versions and onResumeRefresh restarts the overlay check instead.
	 */
	boolean startupDone;
	/**
	 * When true, checkOverlayPermission returns false at once, without checking or scheduling a
	 * poll.
	 */
	boolean overlayCheckStopped;
	/**
	 * True while the overlay permission alert is on screen, so repeated checks can't stack a
	 * second alert.
	 */
	boolean overlayAlertShowing;

	/**
	 * Download popup created by isVideoAdAvailable. It stays non-null until its listener reports
	 * completion, and while it is non-null refreshMainMenu's first-entry gate returns early.
	 */
	DownloadResPopup updateDialog;
	/**
	 * Set once refreshMainMenu passes its first-entry gate. Until then, a login command or a
	 * granted permission runs the full chain through checkUdid; afterwards it only rechecks login.
	 */
	boolean mainMenuShown;
	/**
	 * The 50 ms overlay poll now scheduled, kept so cancelPendingCommand2 can cancel it before the
	 * next check or on destroy.
	 */
	DelayedCommand pendingDelayCommand;

	/**
	 * Every push extra is copied as its toString() value, so numbers arrive as strings. notiType
	 * GCM makes checkPendingIntent hand the intent to handleNotiCommand. With CLEAR_TOP and
	 * SINGLE_TOP, an existing top instance receives the intent through onNewIntent.
	 */
	public static Intent getIntentFromNoti(Context context, Intent pushIntent) 
	{
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		if (pushIntent != null)
		{
			Bundle bundle = pushIntent.getExtras();
			for(String key : bundle.keySet())
			{
				String value = bundle.get(key).toString();
				if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Push Noti Data - "+key+" : "+value);
				intent.putExtra(key, value);
			}
			
			intent.putExtra("notiType", "GCM");
		}
		return intent;
	}
	
	/**
	 * Uses the same flags as getIntentFromNoti. The menu extra, when given, is later passed to
	 * handleMenuCommand.
	 */
	public static Intent getMainMenuIntent(Context context, String menu) 
	{
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		if (menu != null)
			intent.putExtra("menu", menu);
		
		return intent;
	}
	
	/**
	 * Unlike getMainMenuIntent, no flags are set here. The launch goes through
	 * AppState.startMainActivity, and a null context falls back to the AppState context.
	 */
	public static void startMainMenu(Context context, String menu)
	{
		if (context == null) context = AppState.getInstance().getContext();
	    Intent intent = new Intent(context, MainActivity.class);
	    if(menu != null)
	    	intent.putExtra("menu", menu);
	    AppState.getInstance().startMainActivity(intent);
	}

	/**
	 * The petDetail menu makes handleMenuCommand forward petId to PetDetailActivity, but only when
	 * an account exists.
	 */
	public static void startPetDetail(Context context, String petId)
	{
		if (context == null) context = AppState.getInstance().getContext();
	    Intent intent = new Intent(context, MainActivity.class);
    	intent.putExtra("menu", "petDetail");
    	intent.putExtra("petId", petId);
	    AppState.getInstance().startMainActivity(intent);
	}

	/** 
	 * intent에 따른 실행 처리 
	 * @return 만약 다른 팝업이 활성화되어야할 경우는 false
	 */

	boolean checkPendingIntent()
	{
		// Checks run in a fixed order: text share (returns true), exit request (finishes, returns
		// false), deep link, menu extra, then notification. A handler that reports it started a
		// screen ends the check with false, so refreshMainMenu skips its popup and daily checks.
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "checkIntent : " + pendingIntent);
		
		Intent intent = pendingIntent;
		if (intent == null) return true; // OK
			
		// Cleared before handling, so later refreshMainMenu or onNewIntent calls don't dispatch
		// the same intent again.
		pendingIntent = null;
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			// 텍스트 공유로 실행된 경우
			handleShareText(intent);
			return true;
		}
		
		if(intent.getBooleanExtra("exitApp", false))
		{
			if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Exit App");
			finish();
			return false;
		}
			
		// Intent의 Uri 값을 체크해서 처리해준다.
		Uri uri = intent.getData();
		if(uri != null) {
			if (handleDeepLink(uri)) return false;
		}

		String menu = intent.getStringExtra("menu");
		if (menu != null) {
			// If a handler started nothing, for example a menu value with no account, control
			// falls through to the next check.
			if (handleMenuCommand(menu, intent)) return false;
		}

		String noti = intent.getStringExtra("notiType");
		if (noti != null) {
			if (handleNotiCommand(intent)) return false;
		}

		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "No Menu Command");
		
		return true;
	}

	/** 사용자 상태를 체크하여 표시해야 하는 메뉴를 표시한다. */
	void checkLoginState()
	{
		// There are three outcomes. With no account, the register screen opens (request 22). With
		// an account but incomplete login data, user data is fetched again. Otherwise the main
		// menu is refreshed.
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "checkLoginState");

		// 계정이 없다면 등록 화면을 표시한다.
		if(MyProfile.getInstance().hasAccount())
		{
			// 데이터가 잘못되었을 경우는 리커버한다.
			if (!MyProfile.getInstance().isLoginDataReady())
				recoverApp();
			else {
				refreshMainMenu();
			}
		}
		else
		{
			showRegisterPopup();
		}
	}

	/** 펫 서비스 상태 체크 및 실행 */
	void ensurePetServiceRunning()
	{
		// The service starts only when it isn't already running, so repeated refreshes don't start
		// it twice.
		if (PetService.isServiceRunning()) return;

		PetService.startService(this, null);
	}

	void checkRawData()
	{
		if (Logger.canLog) Logger.writeLog("checkRawData");

		// A cached version of zero or less, or a needUpdate extra equal to "1", leads to the
		// request below; otherwise the flow goes straight to the login check.
		int curVer = RawDataCache.getInstance().getDataVersion();
		boolean needUpdate = "1".equals(getIntent().getStringExtra("needUpdate"));
		if (needUpdate || curVer <= 0)
		{
			Dialogs.showProgress(this);
			// A prepared result with errorCode 0 and version "1.(curVer+1)" is attached to the
			// request; for example, curVer 0 gives "1.1". The listener passes the finished command
			// to handleRawDataResult.
			JSONObject json = JsonUtil.parseJSONString("{\"errorCode\" : 0," +
					"\"errorMsg\" : \"OK\", \"version\" : \"1." + (curVer + 1) + "\", \"body\" : {}}");

			ApiRequest cmd = new ApiRequest(this, PetUtils.getAPIUrl("VirtualRawData"));
			cmd.setOnCommandResult(new Command.CommandListener() {
				@Override
				public void onCommandCompleted(Command command) {
					// The callback can arrive after destruction, so it stops before touching the
					// progress dialog.
					if(destroyed) return;
					Dialogs.hideProgress(MainActivity.this);
					handleRawDataResult((ApiRequest)command);
				}
			});
			cmd.setTestResultData(json);
			cmd.execute();
		}
		else
		{
			checkLoginState();
		}
	}

	boolean checkOverlayPermission(final long startTime)
	{
		// Cancels any earlier poll, including when called from the poll itself, so only one
		// polling chain is alive.
		cancelPendingCommand2();

		// 팝업 표시 중이거나 체크가 중지된 경우에는 체크하지 않는다.
		if (overlayAlertShowing || overlayCheckStopped) return false;
		
		// With startTime three seconds ahead (from onResumeRefresh), a missing permission is
		// checked again every 50 ms, about 60 times. The alert appears only if permission is still
		// missing after the deadline.
		if (UrlUtil.checkCanDrawOverlays(this) == false) {
			// 시간이 지나면 팝업 표시한다!
			if (SystemClock.elapsedRealtime() > startTime) {
				overlayAlertShowing = true;
				Dialogs.showAlertOK(this, true, getString(R.string.etc_alert_permission_window), getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						overlayAlertShowing = false;
						try {
							// Rechecked on click, since permission may have been granted while the
							// alert was open. The settings screen returns as request 15, and
							// onActivityResult finishes if permission is still denied.
							if (!UrlUtil.checkCanDrawOverlays(MainActivity.this)) {
								Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 
										Uri.parse("package:"+getPackageName()));
						        startActivityForResult(intent, 15);
							}
						} catch(Throwable t) {
							// 설정 화면을 열 수 없으면 퍼미션 승인 안함과 같이 처리한다.
							finish();
						}
					}
				});
			} else {
				// 잠시 후 다시 체크한다.
				DelayedCommand cmd = new DelayedCommand(50);
				cmd.setOnCommandResult(new Command.CommandListener() {
					@Override
					public void onCommandCompleted(Command command) {
						checkOverlayPermission(startTime);
					}});
				pendingDelayCommand = cmd;
				cmd.execute();
			}
		} else {
			// permission 처리후 메인화면 표시가 되어있지 않다면 UDID를 체크해서 입장을 허용한다.
			if (mainMenuShown == false)
				checkUdid();
			else
				checkLoginState();
			// This granted branch is the only one that returns true; the alert and polling
			// branches return false.
			return true;
		}
		return false;
	}
	/** UDID Ready 상태 체크 */
	void checkUdid()
	{
		// While the device id is null, this polls every 10 ms behind a progress dialog. Once the
		// id is available it moves on to checkRawData; a destroyed activity ends the loop.
		String openUDID = DeviceInfo.getOpenUDID();
		if( Logger.canLog ) Logger.writeLog( Logger.TAG_LIFECYCLE, "checkUdid : " + openUDID );
		if( openUDID == null ) 
		{
			// 아직 준비안됨. 아주 잠시 기다려 준다.
			Dialogs.showProgress(this);
			
			DelayedCommand cmd = new DelayedCommand(10);
			cmd.setOnCommandResult(new Command.CommandListener() {
				@Override
				public void onCommandCompleted(Command command) {
					if(destroyed) return;
					Dialogs.hideProgress(MainActivity.this);
					checkUdid();
				}});
			cmd.execute();
			return;
		}

		checkRawData();
	}

	/**
	 * Nulls the reference after cancelling, so a second call does nothing.
	 */
	void cancelPendingCommand2() {
		if (pendingDelayCommand != null) {
			pendingDelayCommand.cancel();
			pendingDelayCommand = null;
		}
	}

	void clearExitFlag() {
		// 종료 플래그가 셋팅되어 있다면 제거한다.
		if(PrefStore.getBoolValue(this, "isExit", false) == true) {
			// The preference is only written back when it is currently true.
			PrefStore.setBoolValue(this, "isExit", false);
		}
	}

	// 외부에서 넘어오는 링크를 처리함!
	boolean handleDeepLink(Uri uri) {
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "handleHelloPetLink : "+uri);

		String host = uri.getHost();
		// For one specific host, the command comes from the cmd query parameter; otherwise the
		// host itself is the command. Only invite is mapped, opening FriendListActivity with the
		// original uri as data. True is returned only when that activity starts.
		String command = "kakaolink".equals(host) ? uri.getQueryParameter("cmd") : host;
		Class<? extends Activity> cls = null;
		if ("invite".equals(command))
			cls = FriendListActivity.class;

		if(cls != null) {
			Intent intent = new Intent(this, cls);
			intent.setData(uri);
			startActivity(intent);
			return true;
		}

		return false;
	}

	/** 메뉴 커맨드여부를 체크하여 처리하고, true를 리턴한다 */
	boolean handleMenuCommand(String menu, Intent intent)
	{
		// Without an account nothing opens and false is returned, letting checkPendingIntent go on
		// to the notification check.
		if(MyProfile.getInstance().hasAccount() == false)
			return false;
			
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "handleHelloPetLink : "+menu);

		Intent target = null;
		if ("cookie".equals(menu))
			target = new Intent(this, MyCookieActivity.class);
		else if ("playHello".equals(menu)) {
			target = new Intent(this, PlayHelloActivity.class);
			target.putExtra("petInfo", (Parcelable) intent.getParcelableExtra("petInfo"));
		} else if ("hello".equals(menu)) {
			// When showBannedMessage returns true, target stays null, so a banned user gets no
			// screen and false.
			if (!MyProfile.getProfile().showBannedMessage(this)) {
				target = new Intent(this, SendHelloActivity.class);
				if(intent != null) { // 헬로하기 버튼으로 시작할 때는 intent가 없다.
					target.putExtra("petInfo", (Parcelable) intent.getParcelableExtra("petInfo"));
				}
			}
		} else if ("myroom".equals(menu)) {
			if (intent != null && intent.getStringExtra("friendUid") != null) {
				target = new Intent(this, NewMyRoomActivity.class);
				target.putExtra("friendUid", intent.getStringExtra("friendUid"));
				// roomNo may be stored as an int or, via getIntentFromNoti, as a string.
				// getIntExtra falls back to the parsed string when no int is stored, so "3" gives
				// 3. Without a friendUid, nothing opens.
				target.putExtra("roomNo", intent.getIntExtra("roomNo", StringHelper.parseInt(intent.getStringExtra("roomNo"))));
			}
		}
		else if ("noti".equals(menu))
			target = new Intent(this, NotiListActivity.class);
		else if ("petpark".equals(menu)) {
			target = new Intent(this, PetParkActivity.class);
			if(intent != null) // 미니게임이 정상 실행된 경우임!!!
				target.putExtra("complete", intent.getBooleanExtra("complete", false));
		} else if ("friend".equals(menu))
			target = new Intent(this, FriendListActivity.class);
		else if ("setting".equals(menu))
			target = new Intent(this, SettingActivity.class);
		else if ("gift".equals(menu)) {
			target = new Intent(this, ReceiveGiftActivity.class);
			if (intent != null)
				target.putExtra("petInfo", (Parcelable) intent.getParcelableExtra("petInfo"));
		} else if ("petDetail".equals(menu)) {
			target = new Intent(this, PetDetailActivity.class);
			if (intent != null)
				target.putExtra("petId", intent.getStringExtra("petId"));
		} else if ("offerwall".equals(menu))
			target = new Intent(this, OfferwallActivity.class);
		else if ("masterroad".equals(menu)) // 마스터 로드
		{
			// 메뉴에게 에디트 모드 처리함!
			isEditLocked = true;
			// Only sets the edit lock and returns false, so the caller goes on to its remaining
			// checks.
			return false;
		} else if ("petcafe".equals(menu)){
			if (!MyProfile.getProfile().showBannedMessage(this))
				target = new Intent(this, ArticleListActivity.class);
		}
		else if ("petspin".equals(menu))
			target = new Intent(this, FortuneWheelActivity.class);
		else if ("attendance".equals(menu))
			target = new Intent(this, AttendanceCheckActivity.class);
		else if ("help".equals(menu))
			target = new Intent(this, HelpListActivity.class);
		else if ("petbook".equals(menu))
			target = new Intent(this, PetBookActivity.class);
		else if ("game".equals(menu)) {
			// The puzzle game opens only when isAllowHungry allows it; otherwise an alert is shown
			// and the method ends with false.
			if(MyProfile.getProfile().isAllowHungry())
				target = new Intent(this, PuzzleGameActivity.class);
			else
				Dialogs.showAlertOK(this, getString(R.string.game_ui_need_more_heart));
		}

		// True only when a screen was started. Cases that show a dialog instead still return
		// false.
		if (target != null) {
			startActivity(target);
			return true;
		} else
			return false;
	}

	/** 메인메뉴 refresh 처리 */
	void refreshMainMenu()
	{
		// On first entry it waits while a download popup is open, or when isVideoAdAvailable opens
		// one. isVideoAdAvailable's first call sets isCookieReady and returns true only if it
		// showed a popup. That popup's listener calls back here on success.
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "refreshMainMenu : "+mainMenuShown);

		// 최초 진입한 경우는 리소스 업데이트를 먼저 확인한다.
		if (mainMenuShown == false) {
			if( updateDialog != null) {
				// 다이얼로그 아직 처리중!!!!
				return;
			}
			if( isCookieReady == false && isVideoAdAvailable() ) {
				// 아직 데이터 다 안받음!!!
				return;
			}

			// Set before the rest, so later calls skip the first-entry gate.
			mainMenuShown = true;
		}

		ensurePetServiceRunning();	// PetService 상태 체크
		// intent에 따른 실행 처리
		if (checkPendingIntent() == false)
			return;

		// The chance popup is shown only while not paused. In every other case runDailyChecks
		// runs, which also completes startup on its first pass.
		if (paused == false && ChanceManager.getInstance().needShowCookieChancePopup()) {
			showChancePopup();
		} else {
			runDailyChecks();
		}
	}

	/** 첫 실행이거나 계정이 아직 없는 경우 사용자 계정 선택을 위한 팝업을 표시함 */
	
	void showRegisterPopup() 
	{
		// Stops a second StartPetActivity from opening on top of the first.
		if( StartPetActivity.hasInstance() ) {
			// 이미 start pet 팝업 표시중임
			return ;
		}
		
		if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "showRegisterPopup");
		Intent intent = new Intent(this, StartPetActivity.class);
		// Request code 22 is matched in onActivityResult, where a non-OK result finishes this
		// activity.
		startActivityForResult(intent, 22);
	}

	@Override
	protected void handleOnUserDataReady(boolean success)
	{
		// After startup, the inherited handling applies. Before startup, this result drives the
		// startup chain instead.
		if( startupDone ) {
			super.handleOnUserDataReady(success);
			return;
		}

		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "handleOnUserDataReady : " + success);

		// 사용자 정보를 받지 못한 경우는 재시도 또는 종료
		if (!success && !MyProfile.getInstance().isLoginDataReady()) {
			// Shown only when the fetch failed and no usable login data exists. Confirm retries
			// through recoverApp; the other button finishes the activity.
			Dialogs.showAlertConfirm(this, getString(R.string.common_alert_error_userinfo), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					recoverApp();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		} else {
			refreshMainMenu();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if (Logger.canLog) Logger.writeLog(String.format("MainActivity Flags : %x", getIntent().getFlags()));
		
		// An exit request finishes before the layout is set, so nothing else in onCreate runs.
		boolean exitApp = getIntent().getBooleanExtra("exitApp", false);
		if (exitApp) {
			finish();
			return ;
		}
		
		// Only a fresh start queues the launch intent; an activity restored from saved state
		// leaves pendingIntent null.
		if (savedInstanceState == null) {
			pendingIntent = getIntent();
		}

		if( Logger.canLog ) Logger.writeLog( Logger.TAG_LIFECYCLE, "MainActivity onCreate : " + pendingIntent);
		
		setContentView(R.layout.activity_main);
		
		clearExitFlag();

		// onCreate 초기화 처리
		PetService.hideAllPets(true);
	}

	@Override
	protected void handleOnCreate3(Bundle savedInstanceState) {
		// Superclass setup is deferred until runDailyChecks sets startupDone and calls this again
		// with null.
		if( startupDone ) {
			super.handleOnCreate3(savedInstanceState);
		}
	}

	@Override
	protected void handleOnCreate2() {
		// Deferred the same way as handleOnCreate3, and replayed right after it by runDailyChecks.
		if( startupDone ) {
			super.handleOnCreate2();
		}
	}
	
	
	// Activity가 파괴됨 => 옵저버 해지!
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Also cancels the overlay poll, whose callback doesn't check destroyed.
		EventDispatcher.getInstance().unregisterObserver(22, this);
		cancelPendingCommand2();
	}

	@Override
	protected void unregisterObservers() 
	{
		// Skipped before startup, as the deferred setup hooks were.
		if( startupDone ) {
			super.unregisterObservers();
		}
	}
    
	@Override
	public void onUICommand(int command, Object param, int sender, int arg) 
	{
		// Before the main menu has been shown, command 7 restarts the full startup chain.
		// Afterwards it rechecks login and then passes the command on.
		if (command == 7) {
			// 로그인 처리
			if (mainMenuShown == false)
				checkUdid();
			else {
				checkLoginState();
				super.onUICommand(command, param, sender, arg); // 반드시 checkLoginState() 후에 호출해야한다!
			}

		} else {
			super.onUICommand(command, param, sender, arg);
		}
	}
	
	@Override
	public void onEventDispatched(int event, Object param) 
	{
		// Event 92 is observed only between onResume and onPause; it sends the push token to the
		// server.
		if (event == 92) {
			// token 업데이트 되었을 때 서버에 푸시까지 등록하도록 한다.
			PushNotificationHandler.sendGCMToken();
		} else {
			super.onEventDispatched(event, param);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "onNewIntent");
		// Before the main menu is shown, the intent waits for refreshMainMenu to dispatch it;
		// after that, it is dispatched right away.
		pendingIntent = intent;
		// Activity가 BG에 있던 경우는 여기서 체크를 하고, join 된 경우는 Join 처리에서 체크를 한다!!!
		if (mainMenuShown)
			checkPendingIntent();
	}
	        	        
	@Override
	protected void onResume() 
	{
		// Set before super.onResume, and cleared before super.onPause.
		AppState.getInstance().setResumeImportantActivity(true);
		
		super.onResume();
		
		EventDispatcher.getInstance().registerObserver(92, this);
		
		// On an emulator, an alert whose button finishes the activity is shown, and the rest of
		// onResume is skipped.
		if (UrlUtil.isEmulator()) {
			Dialogs.showAlertOK(this, getString(R.string.popup_message_emulator), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			return ;
		}
		
		// Once destroyed, the badge reset is skipped.
		if( destroyed ) return;
		
		// 모든 푸시를 제거합니다.
		PushNotificationHandler.setBadgeCount(0);
	}
	
	@Override
	protected void onPause()
	{
		AppState.getInstance().setResumeImportantActivity(false);
		
		super.onPause();
		EventDispatcher.getInstance().unregisterObserver(92, this);
	}
	
	@Override
	public void onBackPressed() 
	{
		// An open popup view is closed first and consumes the back press.
		if (tryDismissPopupView())
			return ;

		super.onBackPressed();
	}

	@Override
	protected void onResumeRefresh() 
	{
		if( startupDone ) {
			super.onResumeRefresh();
		} else {
			// Before startup, every resume refresh restarts the overlay check with a three-second
			// deadline.
			checkOverlayPermission(SystemClock.elapsedRealtime() + 3000);
		}
	}
	
	@Override
	protected String getActivityName() {
		return "MainActivity";
	}

	@Override
	protected boolean isVideoAdAvailable()
	{
		// Runs once per isCookieReady cycle. The first call sets the flag and returns true only
		// when files need downloading and the popup was shown. Later calls return false until the
		// flag is reset, as the retry button does.
		if (isCookieReady) return false;
		
		isCookieReady = true;

		ArrayList<RawDataBase> list = ObjResourceManager.getInstance().getUpdateNeededFiles();
		if( list.size() == 0 ) return false;
			
		updateDialog = new DownloadResPopup(this, popupController, list);
		updateDialog.setUiCommandListener(new UICommandListener() {
			@Override
			public void onUICommand(int command, Object param, int sender, int arg) {
				// Command 7 finishes the activity only while the popup is still pending; once
				// updateDialog is null it does nothing.
				if( command == 7) {
					if(updateDialog != null) {
						updateDialog = null;
						finish();
					}
				} else if( command == 38 ) {
					updateDialog = null;
					// Sender 0 is the success path; any other sender is treated as a failed
					// download.
					if( sender == 0 ) {
						refreshMainMenu();
						if( editModeOn ) {
							// 에디트 모드에서 바로 확정한 경우임
							// 재진입이 필요함!
							editModeOn = false;
							// After a successful download started from edit mode, edit mode is
							// entered again.
							setUiMode(RoomMode.Edit, false);
						}
					} else {
						// 파일 다운로드에 실패한 경우임
						Dialogs.showAlertConfirm(MainActivity.this, getString(R.string.etc_alert_download_res_failed), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing isCookieReady lets isVideoAdAvailable rebuild the file
								// list and show a new popup. If nothing is left to download, the
								// menu is refreshed at once.
								isCookieReady = false;
								if (!isVideoAdAvailable())
									refreshMainMenu();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Declining while in edit mode only leaves edit mode; at startup
								// it finishes the activity.
								if( editModeOn ) {
									// 업데이트에 실패한 경우 그냥 edit mode 만 종료
									editModeOn = false;
								} else {
									finish();
								}
							}
						});
					}
				}
			}});

		updateDialog.show();

		return true;
	}
	
	void runDailyChecks() {
		// The first pass marks startup done and replays the skipped hooks in order:
		// handleOnCreate3, handleOnCreate2, then onResumeRefresh. These now reach the superclass.
		if( startupDone == false ) {
			startupDone = true;

			handleOnCreate3(null);
			handleOnCreate2();
			onResumeRefresh();
		}
		// These checks run on every call, not only the first.
		GameDataManager.getInstance().checkDayChange();
		
		MyProfile.getUserActionData().checkLastPetCafeArticle();
		
		AppState.getInstance().checkReportDAU();
	}

	// TEXT 공유 처리한다.
	void handleShareText(Intent intent) {
		// Without an account the shared text is ignored. Empty or missing text opens the editor
		// without a text extra.
		if (MyProfile.getInstance().hasAccount() == false) return ;
		
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		Intent article = new Intent(this, WriteArticleActivity.class);
		if (text != null && text.length() > 0)
			article.putExtra("text", text);
		startActivity(article);
	}
	
	void handleRawDataResult(ApiRequest cmd) {
		// handleApiError sees the result first; only results it doesn't handle are examined here.
		if( handleApiError(cmd) ) return ;
		
		int errorCode = cmd.getErrorCode();
		// Any non-zero code offers two choices: retry, which runs checkRawData again, or exit.
		if( errorCode != 0 ) {
			// 재시도 또는 종료
			Dialogs.showAlertConfirm(this, true, cmd.getErrorMsg(), R.string.common_button_retry, R.string.common_button_exit, 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					checkRawData();
				}}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}});
		} else { 
			checkLoginState();
		}
	}

	/** 로그인을 다시 동작하도록 한다 */
	void recoverApp() 
	{
		if (Logger.canLog) Logger.writeLog(Logger.TAG_RECOVER, "Recover App");
		fetchUserData(true, -1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Requests 22 and 15 are handled entirely here and never reach the superclass.
		switch(requestCode) {
		case 22:
			if (resultCode != RESULT_OK) {
				// 등록 취소
				if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Cancel Register");
				finish();
			}
			return ;
			
		case 15:
			if( UrlUtil.checkCanDrawOverlays(this) == false) {
				// 퍼미션 승인 안함
				finish();
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	boolean openFriendRoom(String friendUid, int roomNo) 
	{
		// Returns true only when an account exists and friendUid is non-empty; a roomNo of 0 is
		// left out of the intent.
		if( MyProfile.getInstance().hasAccount() == false ) return false;
		
		Intent intent = new Intent( this, NewMyRoomActivity.class );	  	// 친구방으로 이동
		if( roomNo != 0 ) intent.putExtra("roomNo", roomNo);
		
		if( !StringHelper.isEmpty(friendUid) ) {
			intent.putExtra( "friendUid", friendUid );
			startActivity( intent );
			return true;
		}
		return false;
	}

	boolean handleNotiCommand(Intent noti) {
		Intent intent = null;

		String type = noti.getStringExtra("type");
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "handleNotiCommand : "+type);

		String target = noti.getStringExtra( "target" );
		// Target values 1 to 5 pick a destination directly. Values 3, 4 and 5 return at once,
		// while 1 and 2 skip the type checks and are started at the end.
		if( target != null ) {
			// 광고, 링크 처리는 여기서!!!
			if ("1".equals(target)) { // 알림함
				intent = new Intent(MainActivity.this, NotiListActivity.class );
				intent.putExtra("isGift", "SG".equals(type));
				String filter = noti.getStringExtra("filter");
				intent.putExtra("filter", filter == null ? "P" : filter );
			} else if ("2".equals(target)) { // 펫파크
				intent = new Intent(MainActivity.this, PetParkActivity.class );
			} else if ("3".equals(target)) { // 웹 페이지 새창 열기(외부 링크 용)
				openUrl(noti.getStringExtra("url"));
				return true;
			} else if ("4".equals(target)) {
				startActivity(new Intent(MainActivity.this, PetDetailActivity.class).putExtra("petId", noti.getStringExtra("petId")));
				return true;
			} else if ("5".equals(target)) { // 메인메뉴
				// Returns true even when handleMenuCommand opened nothing.
				handleMenuCommand(noti.getStringExtra("menu"), noti);
				return true;
			}
		}

		if (intent == null) {
			// SC is never routed, so checkPendingIntent ends with true.
			if( "SC".equals(type) )
				return false;
			else if( "CR".equals(type) || "CW".equals(type) || "CL".equals(type) || "CM".equals(type) ) // 펫카페 관련 처리
			{
				// Banned users are kept out of the pet cafe and user log screens: the message is
				// shown and false is returned.
				if (MyProfile.getProfile().showBannedMessage(this))
					return false;

				String parma = noti.getStringExtra("param");
				intent = new Intent(this, ArticleDetailActivity.class);
				intent.putExtra("articleUid", parma);
			}
			else if( "GC".equals(type) )
			{
				if (MyProfile.getProfile().showBannedMessage(this))
					return false;

				intent = new Intent(this, UserLogActivity.class);
			}
			else if( "HA".equals(type) )
			{
				intent = new Intent(this, PetDetailActivity.class);
				String petId = noti.getStringExtra("petId");
				intent.putExtra("petId", petId);
			}

			// 친구 목록으로 이동한다.
			if( "FQ".equals(type) || "BQ".equals(type) ) {
				// FQ and BQ forward every extra through getStringExtra, so only string values
				// carry over. Types matched in the first chain keep their intent when nothing in
				// this second chain matches.
				intent = new Intent(this, FriendListActivity.class);
				intent.putExtra("type", type);
				// 모든 extra를 전달한다.
				for (String key : noti.getExtras().keySet()) {
					intent.putExtra(key, noti.getStringExtra(key));
				}
			} else if( "FN".equals(type) || "GR".equals(type) || "FJ".equals(type) || "FW".equals(type) || 
					"FA".equals(type) || "BW".equals(type) || "BA".equals(type) || 
					"FD".equals(type) || "PC".equals(type) ) {
				// 친구 방으로 이동
				openFriendRoom(noti.getStringExtra("friendUid"), noti.getIntExtra("roomNo", StringHelper.parseInt(noti.getStringExtra("roomNo"))));
				// Returns true whether or not openFriendRoom started the room.
				return true;
			}
			else if( "FG".equals(type) ) {
				// 내 방으로 이동
				return handleMenuCommand("myroom", null);
			}
			else if( "FC".equals(type) || "SG".equals(type) || "NT".equals(type) || "AP".equals(type) || "HQ".equals(type)
					|| "HR".equals(type) || "FL".equals(type))
			{
				// 선물/공지함으로 이동
				intent = new Intent(this, NotiListActivity.class);
				intent.putExtra("isGift", "SG".equals(type));
				String filter = noti.getStringExtra("filter");
				intent.putExtra("filter", filter == null ? "P" : filter );

			} else if( "FM".equals(type) || "PM".equals(type) ) {
				// 펫북으로 이동
				intent = new Intent( this, PetBookActivity.class );
				if( "FM".equals(type) ) {
					// 친구 미션 완료후 보내는 알림의 경우는 친구의 UID값을 들고 있음!
					String friendUid = noti.getStringExtra( "friendUid" );
					intent.putExtra( "friendUid", friendUid );
				}
			} else if( "ZZ".equals(type) ) {
				// 콜백 액션 처리한다!
				ExclamationData data = noti.getParcelableExtra("data");
				// ZZ returns true only when yesAction reports true; otherwise intent stays null
				// and false is returned.
				if( data != null && data.yesAction() )
					return true;
			}
		}
		
		// Reached with an intent from target 1 or 2, or from a type matched in either chain.
		if (intent == null)
			return false;

		startActivity(intent);
		return true;
	}
}
