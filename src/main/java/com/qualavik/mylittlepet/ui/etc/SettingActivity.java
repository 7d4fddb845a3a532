/*
 * Settings screen built on SNSActivity. It filters a fixed table of SettingItem rows by API level
 * and resource flags, binds them to a customised SettingAdapter, and reacts to row changes by
 * starting PetService actions, updating managers or requesting runtime permissions. Server work
 * (profile, SNS sync and disconnect, friend notification, coupon, deregister) goes through
 * ApiRequest objects tagged with TAG_ constants, so the single onCommandCompleted can route each
 * reply. An SNS connection result is synced with the server and may open a chain of dialogs to
 * choose between the existing account and overwriting it. A PhotoPicker supplies profile photos,
 * and a command fills the block-apps choices with launcher apps.
 */
package com.qualavik.mylittlepet.ui.etc;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.SettingAdapter;
import com.qualavik.mylittlepet.animation.SettingItem;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.MString;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.BadWordFilter;
import com.qualavik.mylittlepet.manager.ExclamationManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.manager.SoundManager;
import com.qualavik.mylittlepet.manager.TimeStateManager;
import com.qualavik.mylittlepet.popup.PetScaleDialog;
import com.qualavik.mylittlepet.push.PushNotificationHandler;
import com.qualavik.mylittlepet.sns.SNSActivity;
import com.qualavik.mylittlepet.sns.SNSActivity.SNSResult;
import com.qualavik.mylittlepet.sns.SNSActivity.SNSType;
import com.qualavik.mylittlepet.sns.SNSFriend;
import com.qualavik.mylittlepet.ui.common.EditTextDialog;
import com.qualavik.mylittlepet.ui.common.PopupMessageDialog;
import com.qualavik.mylittlepet.ui.home.PetService;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.photo.PhotoDecodeTask;
import com.qualavik.mylittlepet.ui.photo.PhotoPicker;
import com.qualavik.mylittlepet.ui.photo.PhotoStateData;

import app.command.ApiRequest;
import app.command.Command;
import app.command.EventDispatcher;
import app.command.ThreadCommand;

import util.BitmapUtils;
import util.Dialogs;
import util.DisplayUtil;
import util.JsonUtil;
import util.PrefStore;
import util.StringHelper;
import util.UrlUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class SettingActivity extends SNSActivity implements AdapterView.OnItemClickListener, View.OnClickListener, Command.CommandListener, PhotoPicker.OnPhotoLoadedListener {
	/**
	 * Created in setupListView. It is refreshed with notifyDataSetChanged whenever a profile,
	 * permission or server result changes what a row shows.
	 */
	SettingAdapter configAdapter;
	/**
	 * Rows actually shown, derived in onCreate from allConfigItems after filtering. findConfigItem
	 * searches only this array, so keys that were filtered out are not found.
	 */
	SettingItem[] configItems;
	/**
	 * One-entry list returned by getListItemStrings for the version row. It is filled in onCreate
	 * from the app version.
	 */
	String[] versionStrings;
	ListView listView;
	/**
	 * Parallel to appLabels: the same index describes the same launcher activity. Both stay null
	 * until InstalledAppsCommand completes, and getBlockAppItems returns an empty array until
	 * then.
	 */
	String[] packageNames;
	String[] appLabels;

	/**
	 * Created for each photo pick, or restored in onCreate when a capture was in progress.
	 * Activity results, permission results and saved state are offered to it first while it
	 * exists.
	 */
	PhotoPicker photoPicker;

	@Override
	public void onClick(View v) {
		// Clicks come from the close button and from views inside the account and user-auth rows,
		// which bindAccountRow and bindUserAuthRow register with this activity.
		switch (v.getId())
		{
		case R.id.btn_close:
			finish();
			break;

		case R.id.image_user_profile:
		case R.id.btn_edit_profile_image:
			pickProfilePhoto();
			break;

		case R.id.text_acccount_nickname:
			editNickname();
			break;

		case R.id.btn_setting_facebook:
			toggleFacebook();
			break;

		case R.id.btn_setting_google:
			toggleGoogle();
			break;
		}		
	}

	/**
	 * Set on each ApiRequest. onCommandCompleted switches on these tags to pick the result
	 * handler.
	 */
	final int TAG_SYNC_ACCOUNT		= 1;
	final int TAG_DEREGISTER 		= 2;
	final int TAG_DISCONNECT_SNS 	= 3;
	final int TAG_PROMOTION_CODE 	= 4;
	final int TAG_SET_PROFILE		= 5;
	final int TAG_SET_NOTIFICATION	= 6;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The picker is rebuilt before anything else, so a camera or album result that arrives
		// after the activity is recreated still reaches it in onActivityResult.
		if (PhotoPicker.isCapturing(savedInstanceState))
		{
			photoPicker = new PhotoPicker();
			photoPicker.handleOnCreate(savedInstanceState, this);
		}

		boolean supportGender = getResources().getBoolean(R.bool.need_gender);
		boolean is0rLower = Build.VERSION.SDK_INT < 21;
		boolean supportMission = getResources().getBoolean(R.bool.support_interactive_balloon);

		// Rows are dropped by key: the usage-access button below API 21, gender when need_gender
		// is false, and the exclamation toggle when support_interactive_balloon is false. The
		// remaining rows keep their order.
		ArrayList<SettingItem> avaliableItems = new ArrayList<SettingItem>();
		for (SettingItem item: allConfigItems)
		{
			if (is0rLower && "setting.app.accessibility".equals(item.key))
				continue;
			else if ((!supportGender) && "setting.user.gender".equals(item.key))
				continue;
			else if ((!supportMission) && "setting.home.show_exclamation".equals(item.key))
				continue;

			avaliableItems.add(item);
		}
		configItems = avaliableItems.toArray(new SettingItem[0]);

		setContentView(R.layout.activity_setting);
		versionStrings = new String[1];
		versionStrings[0] = UrlUtil.getAppVersion(this);
		// The filter never removes KEY_VERSION, which is last in allConfigItems, so the final
		// element is the version row that receives the version string.
		configItems[configItems.length-1].value = versionStrings[0];

		// The friend-notification row holds "0" when the profile reports friend notifications on
		// and "1" when they are off. refreshFriendNotiItem keeps this same mapping after server
		// replies.
		findConfigItem("setting.noti.use_friend_noti").value = MyProfile.getProfile().isFriendNoti()? "0" : "1";
		
		setupListView();
		
		// Loads the launcher apps for the block-apps row. On completion both arrays are stored and
		// the list refreshed, so the MultiList dialog gets its choices.
		Command command = new InstalledAppsCommand();
		command.setOnCommandResult(new Command.CommandListener() {
			
			@Override
			public void onCommandCompleted(Command command) {
				InstalledAppsCommand cmd = (InstalledAppsCommand)command;
				packageNames = cmd.getPackageNames();
				appLabels = cmd.getAppNames();
				configAdapter.notifyDataSetChanged();
			}
		});
		command.execute();
	}

	@Override
	protected String getTrackingName() {
		return "설정";
	}

	void setupListView()
	{
		findViewById(R.id.btn_close).setOnClickListener(this);

		// The anonymous subclass supplies row overlays and reacts to value changes. It also feeds
		// list choices and inflates the custom rows keyed "account", "userAuth" and "petcafe".
		configAdapter = new SettingAdapter(this, configItems) {
			@Override
			protected View getRowOverlay(SettingItem item)
			{
				// Below API 22 no overlay is used. Otherwise, while usage-stat access is off, each
				// row gets a guide mask, and tapping the mask starts the helper service action.
				if (Build.VERSION.SDK_INT < 22)
					return null;
				
				if (!UrlUtil.checkUsageStatOn(SettingActivity.this))
				{
					// The flee row gets a downward arrow drawn below the guide text. Every other
					// row gets an upward arrow above it.
					boolean arrowUp = !"setting.home.flee".equals(item.key);
					View overlay = SettingActivity.this.inflateView(R.layout.view_helper_mask);
					TextView guideText = (TextView)overlay.findViewById(R.id.tv_helper_guide);
					Drawable drawable = BitmapUtils.getDrawable(getContext(), arrowUp? R.drawable.img_guide_arrow_up: R.drawable.img_guide_arrow);
					// setCompoundDrawables draws with the bounds the drawable already has, so they
					// are set to the intrinsic size first, or the arrow would have empty bounds.
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					if (arrowUp)
						guideText.setCompoundDrawables(null, drawable, null, null);
					else
						guideText.setCompoundDrawables(null, null, null, drawable);
					overlay.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startHelper();
						}
					});					
					return overlay;
				}
				return null;
			}

			@Override
			protected void onItemValueChanged(SettingItem item) {
				// Runs after a row's value changes, with item.value already holding the new value
				// ("1" or "0" for checkboxes). Only the first matching branch runs.
				String key = item.key;

				// Pet visibility switching on is also reported to ServerTimeUtil. In either state
				// the service is asked to refresh its notification.
				if (KEY_PET_VISIBLE.equals(key)) {
					if ("1".equals(item.value))
						ServerTimeUtil.setHomePetVisible(true);
					PetService.startService(SettingActivity.this, "pet.action.update.notification");
				}
				else if (KEY_PET_VISIBLE.equals(key) || KEY_TOUCH_PET.equals(key) || KEY_SHOW_CONTROL.equals(key))
				{
					if (KEY_PET_VISIBLE.equals(key) && "1".equals(item.value))
						ServerTimeUtil.setHomePetVisible(true);
					PetService.startService(SettingActivity.this, "pet.action.update.notification");
				}
				else if (KEY_BLOCK_APPS.equals(key))
					PetService.startService(SettingActivity.this, "pet.action.update.blocked");
				else if (KEY_PET_SOUND.equals(key)) {
					SoundManager sndMgr = SoundManager.getInstance();
					sndMgr.updateSoundSetting("1".equals(item.value));
				}
				else if (KEY_USE_SENSOR.equals(key))
					PetService.startService(SettingActivity.this, "pet.action.update.sensor");
				else if (KEY_FLEE_MODE.equals(key))
					EventDispatcher.getInstance().dispatchEvent(23, null);
				else if (KEY_BATTERY_USAGE.equals(key))
					ServerTimeUtil.updateBatteryUsage();
				else if (KEY_USE_FENCE.equals(key))
					PetService.startService(SettingActivity.this, "pet.action.fence.mode");
				else if (KEY_BALLOON_INTEREST.equals(key))
					TimeStateManager.getInstance().updateTimeStateEnable();
				else if (KEY_FRIEND_NOTI.equals(key)) {
					// Toggles against the profile's current flag, not item.value. The profile flag
					// itself flips only when the server confirms, in onSetNotificationResult.
					setFriendNotification(!MyProfile.getProfile().isFriendNoti());
				}
				else if (KEY_TOUCH_VOICE.equals(key) && "1".equals(item.value))
					updateTouchVoice(true);
				else if (KEY_ABSENT_NOTIFICATION.equals(key) && "1".equals(item.value))
					updateAbsentNotification(true);
				else if (KEY_SHOW_EXCLAMATION.equals(key)) {
					ExclamationManager.getInstance().setVisible("1".equals(item.value));
				}
				else if (KEY_GENDER.equals(key)) {
					// The stored value is a Gender ordinal, so "1" selects values()[1]. A value
					// outside the enum's range would throw ArrayIndexOutOfBoundsException.
					MString.Gender gender = MString.Gender.values()[Integer.valueOf(item.value)];
					MString.setUserGender(gender);
				}
			}

			@Override
			public String[] getListItemStrings(SettingItem item, boolean loadingValue)
			{
				// loadingValue chooses between stored values and display labels. For block apps,
				// true returns package names and false returns app labels, both at matching
				// indexes.
				String[] listItems = null;
				if (item.key.equals(KEY_VERSION))
					listItems = versionStrings;
				else if (item.key.equals(KEY_BLOCK_APPS))
					listItems = getBlockAppItems(loadingValue);
				else
					listItems = super.getListItemStrings(item, loadingValue);
				return listItems;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				SettingItem item = getItem(position);
				// Custom rows are inflated fresh on every call and ignore convertView. Their bind
				// methods therefore re-read profile state each time the list refreshes.
				if ("account".equals(item.key))
				{
					View accountView = SettingActivity.this.inflateView(R.layout.row_config_account, parent);
					bindAccountRow(accountView);
					return accountView;
				}
				else if ("userAuth".equals(item.key))
				{
					View userAuthView = SettingActivity.this.inflateView(R.layout.row_config_user_auth, parent);
					bindUserAuthRow(userAuthView);
					return userAuthView;
				}
				else if ("petcafe".equals(item.key))
				{
					View petcafeView = SettingActivity.this.inflateView(R.layout.row_config_petcafe, parent);
					bindPetcafeRow(petcafeView);
					return petcafeView;
				}
				else
					return super.getView(position, convertView, parent);
			}
		};
		listView = (ListView)findViewById(R.id.list_view);
		listView.setAdapter(configAdapter);
		listView.setOnItemClickListener(this);
		
		int pixel = DisplayUtil.PixelFromDP(10);
		
		TextView copyrightText = new TextView(this);
		copyrightText.setText(R.string.app_copyright);
		copyrightText.setTextColor(0xFF808080);
		copyrightText.setTextSize(11);
		copyrightText.setPadding(pixel, pixel, pixel, pixel);
		listView.addFooterView(copyrightText);
	}

	void bindPetcafeRow(View petcafeView)
	{
		// Both pet-cafe checkboxes show as checked when no preference is stored. Each change is
		// written immediately as "1" or "0".
		final String CHECK_COMMENT = "setting.noti.petcafe.comment";
		final String CHECK_FRIEND = "setting.noti.petcafe.friend";
		CheckBox check = (CheckBox)petcafeView.findViewById(R.id.check_value_comment);
		check.setChecked("1".equals(PrefStore.getConfigString(this, CHECK_COMMENT, "1")));
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PrefStore.setConfigString(getApplicationContext(), CHECK_COMMENT, isChecked? "1" : "0");
			}
		});

		check = (CheckBox)petcafeView.findViewById(R.id.check_value_friend);
		check.setChecked("1".equals(PrefStore.getConfigString(this, CHECK_FRIEND, "1")));
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PrefStore.setConfigString(getApplicationContext(), CHECK_FRIEND, isChecked? "1" : "0");
			}
		});
	}

	void bindUserAuthRow(View userAuthView)
	{
		// The warning text and each SNS button's selected state mirror the profile. A list refresh
		// after a sync or disconnect therefore updates them.
		boolean accountIntegreated = MyProfile.getProfile().isSNSConnected();
		TextView warningText = (TextView)userAuthView.findViewById(R.id.tv_sns_warning);
		warningText.setText(accountIntegreated? R.string.setting_item_connect_account_warning_on : R.string.setting_item_connect_account_warning_off);

		boolean facebookConnected = MyProfile.getProfile().isFacebookConnected();
		userAuthView.findViewById(R.id.btn_setting_facebook).setSelected(facebookConnected);
		userAuthView.findViewById(R.id.btn_setting_facebook).setOnClickListener(this);

		boolean googleConnected = MyProfile.getProfile().isGoogleConnected();
		userAuthView.findViewById(R.id.btn_setting_google).setSelected(googleConnected);
		userAuthView.findViewById(R.id.btn_setting_google).setOnClickListener(this);
	}

	void bindAccountRow(View accountView)
	{
		String nickname = MyProfile.getProfile().getNickname(false);

		TextView nicknameText = (TextView)accountView.findViewById(R.id.text_acccount_nickname);
		nicknameText.setText(nickname);
		nicknameText.setOnClickListener(this);

		// The member uid is formatted into the setting_ui_account_no pattern.
		ViewAnimationHelper.setTextView(accountView, R.id.text_acccount_id, String.format(PetUtils.getResString(R.string.setting_ui_account_no), MyProfile.getInstance().getMemberUid()));

		ViewAnimationHelper.setPhotoImageView(accountView, R.id.image_user_profile, MyProfile.getProfile().getProfileImage());
		accountView.findViewById(R.id.image_user_profile).setOnClickListener(this);
		accountView.findViewById(R.id.btn_edit_profile_image).setOnClickListener(this);
	}

	SettingItem findConfigItem(String key)
	{
		// Linear search by key. It returns null for a key filtered out in onCreate, and callers
		// use the result without a null check.
		for (SettingItem item: configItems)
			if (key.equals(item.key))
				return item;
		return null;
	}
	
	String[] getBlockAppItems(boolean getPackages)
	{
		if (packageNames == null)
			return new String[0];
		
		if (getPackages)
			return packageNames;
		
		return appLabels;
	}

	/**
	 * Set by ConnectAnywayListener before reconnecting, so that syncExternalAuth sends
	 * overWrite=Y. signoutSNSAccount clears it.
	 */
	boolean overwriteAccount;
	/**
	 * Set true while the use-existing or overwrite choice is on screen. Either button clears it.
	 */
	boolean overwritePending;

	/**
	 * With refresh true (the row was switched on), a missing READ_CONTACTS or READ_PHONE_STATE
	 * permission stores "0" and requests the missing permissions with code 27. With refresh false
	 * (the permission result), it stores "1" if all are granted, or resets the row to "0". Below
	 * API 23 nothing happens.
	 */
	void updateAbsentNotification(boolean refresh)
	{
		if (Build.VERSION.SDK_INT < 23)
			return;

		ArrayList<String> requiredPermissions = new ArrayList<String>();

		if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			requiredPermissions.add(android.Manifest.permission.READ_CONTACTS);
		if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
			requiredPermissions.add(android.Manifest.permission.READ_PHONE_STATE);

		boolean permissionGranted = requiredPermissions.size() == 0;

		if (refresh)
		{
			if (permissionGranted)
				return;
			else {
				PrefStore.setConfigString(this, KEY_ABSENT_NOTIFICATION, "0");

				boolean requestPermission = false;
				// A rationale dialog comes first if any one missing permission reports that a
				// rationale should be shown. Otherwise the system request is made directly.
				for (String permission: requiredPermissions)
				{
					if (shouldShowRequestPermissionRationale(permission))
					{
						requestPermission = true;
					}
				}

				if (requestPermission)
				{
					final ArrayList<String> missingPermissions = requiredPermissions;
					Dialogs.showAlertOK(this, getString(R.string.etc_permission_absent),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (Build.VERSION.SDK_INT >= 23)
										requestPermissions(missingPermissions.toArray(new String[0]), 27);
								}
							});
				}
				else
				{
					requestPermissions(requiredPermissions.toArray(new String[0]), 27);
				}
			}
		}
		else
		{
			if (permissionGranted)
				PrefStore.setConfigString(this, KEY_ABSENT_NOTIFICATION, "1");
			else {
				SettingItem item = findConfigItem(KEY_ABSENT_NOTIFICATION);
				item.value = "0";
				configAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Same pattern as updateAbsentNotification, for RECORD_AUDIO alone. Request code 26 leads back
	 * here through onRequestPermissionsResult with refresh false.
	 */
	void updateTouchVoice(boolean refresh)
	{
		if (Build.VERSION.SDK_INT < 23)
			return;

		boolean permissionGranted = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
		if (refresh)
		{
			if (permissionGranted)
				return;
			else
			{
				PrefStore.setConfigString(this, KEY_TOUCH_VOICE, "0");
				requestPermission(android.Manifest.permission.RECORD_AUDIO,
						R.string.etc_permission_audio, 26);
			}
		}

		else {
			if (permissionGranted)
				PrefStore.setConfigString(this, KEY_TOUCH_VOICE, "1");
			else {
				SettingItem item = findConfigItem(KEY_TOUCH_VOICE);
				item.value = "0";
				configAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onUserDataLoaded(boolean complete)
	{
		super.onUserDataLoaded(complete);
		// The null check skips the refresh when no adapter has been built yet.
		if (configAdapter != null)
			configAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void handleSNSConnected(SNSResult result)
	{
		syncExternalAuth(result);
	}

	/**
	 * Sends the SNS profile uid, the auth token and the account type. The reply returns under
	 * TAG_SYNC_ACCOUNT to onAccountSyncResult, and the progress shown here is hidden in
	 * onCommandCompleted.
	 */
	void syncExternalAuth(SNSResult result)
	{
		Dialogs.showProgress(this);
		
		ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("SyncExternalAuth"));
		MyProfile.getInstance().addUserDataSerial(request, 191, false);

		request.addPostBodyVariable("userId", result.getMyProfile().getUid());
		request.addPostBodyVariable("token", result.getAuthToken());
		request.addPostBodyVariable("type", result.getSNSAccountTypeStr());

		// Google logins add loginType=S. A pending overwrite choice adds overWrite=Y, and that
		// flag is only set by ConnectAnywayListener.
		if (result.getSnsAccountType() == SNSType.Google)
			request.addPostBodyVariable("loginType", "S");
		if (overwriteAccount)
			request.addPostBodyVariable("overWrite", "Y");

		request.setTag(TAG_SYNC_ACCOUNT);
		request.setOnCommandResult(this);
		request.execute();
	}

	/**
	 * Compares the server's memberUid with the local one. If they match, the login data is applied
	 * and the SNS profile is offered for import. If they differ and the account is not SNS-linked,
	 * the user picks between the existing account and overwriting it. If they differ but the
	 * account is already linked, only a duplicate alert is shown. RetryAccountSyncListener calls
	 * this again with the same request.
	 */
	void onAccountSyncResult(ApiRequest request)
	{
		// On error the SNS session is dropped, and user data is refetched once the alert is
		// dismissed.
		if (request.getErrorCode() != 0)
		{
			signoutSNSAccount();
			Dialogs.showAlertOK(SettingActivity.this, request.getErrorMsg(),
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					fetchUserData(true, -1);
				}
			});
			return;
		}

		final String memberUid = JsonUtil.getJsonString(request.getBody(), "memberUid");
		final JSONObject body = request.getBody();

		if (!memberUid.equals(MyProfile.getInstance().getMemberUid()))
		{
			if (!MyProfile.getProfile().isSNSConnected())
			{
				overwritePending = true;
				// Use existing: the last push-date key is removed, and the local member uid and
				// login data switch to the server's account. Event 15 is then dispatched, and the
				// SNS profile is offered for import before signing out.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						overwritePending = false;
						PrefStore.removeValue(SettingActivity.this, PushNotificationHandler.getLastGCMDateKey());
						MyProfile.getProfile().changeMemberUid(JsonUtil.getJsonString(body, "memberUid"));
						MyProfile.getInstance().setLoginData(body, true, true);						
						EventDispatcher.getInstance().dispatchEvent(15, null);						
						configAdapter.notifyDataSetChanged();
						importSnsProfile(true);
						signoutSNSAccount();
					}
				};

				// Overwrite leads to OverwriteWarningListener, which asks once more before
				// reconnecting with the overwrite flag.
				Dialogs.showAlertConfirm(SettingActivity.this, false, PetUtils.getResString(R.string.setting_alert_overwrite_account),
						R.string.setting_button_use_existing, R.string.setting_button_overwrite,
						listener, new OverwriteWarningListener(this, request));
			}
			else
				Dialogs.showAlertOK(SettingActivity.this, PetUtils.getResString(R.string.setting_alert_duplicate_account));				
		}
		else
		{
			MyProfile.getInstance().setLoginData(request.getBody(), false);
			importSnsProfile(true);
			signoutSNSAccount();
		}
		// Refreshed on every non-error path, so the account row picks up any new nickname, uid or
		// link state.
		configAdapter.notifyDataSetChanged();
	}


	/**
	 * overwriteAccount is cleared before the base sign-out, so an overwrite choice does not carry
	 * over to a later SNS session.
	 */
	@Override
	public void signoutSNSAccount()
	{
		overwriteAccount = false;
		super.signoutSNSAccount();
	}
	
	/**
	 * Skips when the user has already edited their profile or there is no successful SNS result.
	 * With confirm true it asks first and recurses with false on yes. The import sends only the
	 * name when the SNS profile has no image URL; otherwise it downloads the image first.
	 */
	void importSnsProfile(boolean confirm)
	{
		if (MyProfile.getProfile().isProfileModified())
			return;
		if (snsResult == null || !snsResult.isSucceeded())
			return;
		
		if (confirm)
		{
			Dialogs.showAlertConfirm(this, getString(R.string.setting_alert_confirm_import_profile), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							importSnsProfile(false);
						}
					}, 
					null);
		}
		else
		{
			SNSFriend profile = snsResult.getMyProfile();
			if (StringHelper.isEmpty(profile.getProfileUrl()))
				updateProfile(profile.getName(), null, null);
			else
				downloadProfileImage(profile.getProfileUrl());
			
		}
	}
	
	/**
	 * Downloads the image in the background into a new photo file and builds a thumbnail with size
	 * argument 160. If the download or the thumbnail fails, updateProfile gets only the SNS name.
	 * snsResult is read again in onPostExecute.
	 */
	void downloadProfileImage(final String imageUrl)
	{
		Dialogs.showProgress(this);
		AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
			Bitmap fullBitmap;
			Bitmap thumbnail;
			
			@Override
			protected Void doInBackground(String... args) {
				String fileName = PetUtils.getNewPhotoFilename(true);
				fullBitmap = BitmapUtils.downloadImageFromUrl(args[0], fileName, false);
				if (fullBitmap != null)
					thumbnail = BitmapUtils.createThumbnail(fullBitmap, 160);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Dialogs.hideProgress(SettingActivity.this);
				if (thumbnail != null)
				{
					SNSFriend profile = snsResult.getMyProfile();
					updateProfile(profile.getName(), fullBitmap, thumbnail);
				}
				else
				{
					SNSFriend profile = snsResult.getMyProfile();
					updateProfile(profile.getName(), null, null);
				}
			}
		};
		task.execute(imageUrl);
	}

	/**
	 * Cuts the nickname to max_name_length characters: with a limit of 8, a 10-character name
	 * keeps its first 8. It is then rejected with an alert if BadWordFilter returns a message. The
	 * nickname travels as request data so that onSetProfileResult can apply it when the reply has
	 * no body. Images are attached only when fullImage is present.
	 */
	void updateProfile(String nickname, Bitmap fullImage, Bitmap thumbnail)
	{
		int maxNicknameLength = getResources().getInteger(R.integer.max_name_length);
		if (nickname != null && nickname.length() > maxNicknameLength)
			nickname = nickname.substring(0, maxNicknameLength);
		
		String errorMsg = BadWordFilter.getInstance().checkBadWords(nickname);
		if (errorMsg != null)
		{
			Dialogs.showAlertOK(this, errorMsg);
			return;
		}
		Dialogs.showProgress(this);
		
		ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("SetProfile"));
		MyProfile.getInstance().addUserDataSerial(request, 0, false);
		request.setTag(TAG_SET_PROFILE);
		request.setData(nickname);
		request.setOnCommandResult(this);

		request.addPostBodyVariable("nickname", nickname);

		if (fullImage != null)
		{
			request.addJPGBitmapVariable("image", fullImage);
			request.addJPGBitmapVariable("thumb", thumbnail);
		}

		request.execute();
	}

	void editNickname()
	{
		Dialogs.AlertEditListener listener = new Dialogs.AlertEditListener() {

			@Override
			public void onAlertEditResult(int requestCode, Object extra,
					String text) {
				// Surrounding whitespace is removed before the length cut and the bad-word check
				// in updateProfile.
				text = text.trim();
				updateProfile(text, null, null);
			}

			@Override
			public void onAlertEditCancelled(int requestCode, Object extra) {
			}
		};

		Dialogs.showAlertEdit(this, getString(R.string.setting_alert_edit_nickname), getString(R.string.setting_alert_edit_nickname_desc), "", "", listener);
	}

	void pickProfilePhoto()
	{
		photoPicker = new PhotoPicker();
		// A fresh picker replaces any earlier one. Its results return through onActivityResult and
		// onRequestPermissionsResult, which offer them to the picker first.
		photoPicker.takeSinglePhotoFromAlbum(this, 3, this);
	}

	@Override
	public void onPhotoLoaded(String[] photoPaths)
	{
		// Only the first path is used, and an empty result is ignored.
		if (photoPaths == null || photoPaths.length == 0)
			return;

		PhotoStateData[] photos = { new PhotoStateData(photoPaths[0]) };
		Dialogs.showProgress(this);

		PhotoDecodeTask task = new PhotoDecodeTask(photos, 1024, 160, 160, false);
		task.setOnCommandResult(new Command.CommandListener() {

			@Override
			public void onCommandCompleted(Command command) {
				Dialogs.hideProgress(SettingActivity.this);
				PhotoStateData[] photoList = ((PhotoDecodeTask)command).getPhotoList();
				PhotoStateData photo = null;
				// A decode that yields no bitmap is reported as low memory. Otherwise the current
				// nickname is resent together with the decoded image and thumbnail.
				if (photoList != null && photoList.length > 0 && photoList[0].getBitmap() != null)
					photo = photoList[0];

				if (photo == null)
					Dialogs.showAlertOK(SettingActivity.this, getString(R.string.photo_alert_low_memory));
				else
					updateProfile(MyProfile.getProfile().getNickname(true), photo.getBitmap(), photo.getThumbnail());
			}
		});
		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (photoPicker != null)
		{
			// The picker consumes its own results; anything it does not claim goes to the base
			// class.
			if (photoPicker.handleOnActivityResult(requestCode, resultCode, data))
				return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (photoPicker != null)
			photoPicker.handleOnSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// skipNextResume starts true, so the resume right after onCreate does not redo the list
		// just built. Later resumes redraw rows, which re-reads state such as usage-stat access.
		if (skipNextResume)
			skipNextResume = false;
		else {
			configAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (photoPicker != null)
		{
			if (photoPicker.handleOnRequestPermissionsResult(this, requestCode, permissions, grantResults))
				return;
		}
		// Codes 26 and 27 are the touch-voice and away-notification requests. refresh=false tells
		// those methods to store or reset the row from the result.
		if (requestCode == 26)
			updateTouchVoice(false);
		else if (requestCode == 27)
			updateAbsentNotification(false);
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	boolean skipNextResume = true;
	
	/**
	 * Connects when Facebook is unlinked. When it is linked, asks before disconnecting, and
	 * appends the extra warning if Google is not linked, meaning Facebook is the only linked
	 * account.
	 */
	void toggleFacebook()
	{
		if (!MyProfile.getProfile().isFacebookConnected())
			connectSNS(SNSType.Facebook, false);
		else
		{
			String message = PetUtils.getResString(R.string.setting_alert_disconnect_facebook);
			if (!MyProfile.getProfile().isGoogleConnected())
				message += PetUtils.getResString(R.string.setting_alert_warning_disconnect);

			Dialogs.showAlertConfirm(this, message, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							disconnectSNS(SNSType.Facebook);
						}
					}, 
					null);
		}
	}

	/**
	 * Mirror of toggleFacebook, with the roles of Google and Facebook swapped.
	 */
	void toggleGoogle()
	{
		if (!MyProfile.getProfile().isGoogleConnected())
			connectSNS(SNSType.Google, false);
		else
		{
			String message = PetUtils.getResString(R.string.setting_alert_disconnect_google);
			if (!MyProfile.getProfile().isFacebookConnected())
				message += PetUtils.getResString(R.string.setting_alert_warning_disconnect);

			Dialogs.showAlertConfirm(this, message, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							disconnectSNS(SNSType.Google);
						}
					}, 
					null);
		}
	}

	/**
	 * Two confirmations. onItemClick passes false, which shows setting_alert_deregister_2.
	 * Accepting calls this again with true, which shows setting_alert_deregister, and accepting
	 * that sends the request.
	 */
	void confirmDeregister(final boolean firstStep)
	{
		String message = firstStep? 
				PetUtils.getResString(R.string.setting_alert_deregister) :
					PetUtils.getResString(R.string.setting_alert_deregister_2);
		PopupMessageDialog.setMinWidth(DisplayUtil.PixelFromDP(300));

		Dialogs.showAlertConfirm(this, true, message,
				R.string.setting_button_deregister, R.string.common_button_cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!firstStep)
					confirmDeregister(true);
				else
					requestDeregister();
			}
		}, null);
	}

	void requestDeregister()
	{
		Dialogs.showProgress(this);
		
		ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("Deregister"));
		request.setTag(TAG_DEREGISTER);
		request.setOnCommandResult(this);
		request.execute();
	}

	@Override
	public void onCommandCompleted(Command c) {
		
		// Every request routed here shows progress before it runs, so progress is hidden first.
		// handleApiError may consume the reply before the tag switch runs.
		Dialogs.hideProgress(this);
		if (handleApiError((ApiRequest) c))
			return;

		switch (c.getTag())
		{
		case TAG_DEREGISTER:
			onDeregisterResult((ApiRequest)c);
			break;

		case TAG_SYNC_ACCOUNT:
			onAccountSyncResult((ApiRequest)c);
			break;

		case TAG_DISCONNECT_SNS:
			onDisconnectResult((ApiRequest)c);
			break;

		case TAG_SET_PROFILE:
			onSetProfileResult((ApiRequest)c);
			break;

		case TAG_PROMOTION_CODE:
			onPromotionResult((ApiRequest)c);
			break;

		case TAG_SET_NOTIFICATION:
			onSetNotificationResult((ApiRequest)c);
			break;
		}
	}

	
	void onDeregisterResult(ApiRequest request)
	{
		if (request.getErrorCode() != 0)
		{
			Dialogs.showAlertOK(SettingActivity.this, request.getErrorMsg());
			return;
		}
		
		logoutAndExit();
	}

	void onDisconnectResult(ApiRequest request)
	{
		// Whatever the outcome, user data is refetched so the SNS buttons match the server. On
		// error this happens only after the alert is dismissed.
		if (request.getErrorCode() != 0)
		{
			Dialogs.showAlertOK(this, request.getErrorMsg(),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							fetchUserData(true, 0);							
						}
					});
			return;
		}
		else
			fetchUserData(true, 0);
	}

	void onSetNotificationResult(ApiRequest request)
	{
		// The request asked for the inverse of the profile flag, so success flips that flag
		// locally. On error the row is redrawn from the unchanged flag, which undoes the checkbox
		// change.
		if (request.getErrorCode() != 0)
		{
			refreshFriendNotiItem();
			Dialogs.showAlertOK(this, request.getErrorMsg());
		}
		else 
		{
			MyProfile.getProfile().setFriendNoti(!MyProfile.getProfile().isFriendNoti());
			refreshFriendNotiItem();
		}
	}

	void refreshFriendNotiItem() {
		SettingItem item = findConfigItem(KEY_FRIEND_NOTI);
		item.value = MyProfile.getProfile().isFriendNoti()? "0" : "1";
		configAdapter.notifyDataSetChanged();
	}

	void onSetProfileResult(ApiRequest request)
	{
		if (request.getErrorCode() != 0)
		{
			Dialogs.showAlertOK(this, request.getErrorMsg());
			return;
		}

		// Without a body, the nickname saved as request data is applied locally. With a body, the
		// returned login data replaces the profile.
		if (request.getBody() == null)
		{
			String nickname = (String)request.getData();
			MyProfile.getProfile().changeNickname(nickname);
		}
		else {
			MyProfile.getInstance().setLoginData(request.getBody(), false);		
		}

        if (configAdapter != null)
			configAdapter.notifyDataSetChanged();
	}

	void onPromotionResult(ApiRequest request)
	{
		if (request.getErrorCode() != 0)
		{
			Dialogs.showAlertOK(this, request.getErrorMsg());
			return;
		}

		JSONObject body = request.getBody();
		// Applies the returned login data, then alerts with the request's message.
		MyProfile.getInstance().setLoginData(body, false);
		Dialogs.showAlertOK(this, request.getErrorMsg());
	}

	void setFriendNotification(boolean enable)
	{
		Dialogs.showProgress(this);
		
		ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("SetNotification"));
		request.addPostBodyVariable("friendNoti", enable? "Y" : "N");
		request.setOnCommandResult(this);
		request.setTag(TAG_SET_NOTIFICATION);
		request.execute();
	}

	void disconnectSNS(SNSType accountType)
	{
		Dialogs.showProgress(this);
		ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("DisconnectExternalAuth"));
		// The server receives "G" for Google and "F" for every other type.
		request.addPostBodyVariable("type", accountType == SNSType.Google? "G" : "F");
		request.setTag(TAG_DISCONNECT_SNS);
		request.setOnCommandResult(this);
		request.execute();		
	}

	void logoutAndExit()
	{
		// Clears cached mission data and the login, then stops PetService and starts it again with
		// the notification-update action. Finally it opens the main menu and closes this screen.
		RawDataCache.getInstance().delteMissionData();
		MyProfile.getInstance().logout();
		PetService.stopService(this);
		PetService.startService(this, "pet.action.update.notification");
		MainActivity.startMainMenu(this, null);
		finish();
	}

	void openBugReport()
	{
		startActivity(new Intent(this, BugReportActivity.class));
	}

	void openAgreement()
	{
		String text = getString(R.string.etc_url_agreement);
		UrlUtil.executeUrl(this, text);
	}

	void openPrivacy()
	{
		String text = getString(R.string.etc_url_privacy);
		UrlUtil.executeUrl(this, text);
	}

	void submitCoupon(final String couponText)
	{
		// 19 characters is four groups of four digits joined by three dashes. A wrong length shows
		// an alert, then reopens the dialog with the entered text.
		if (couponText.length() != 19)
		{
			Dialogs.showAlertOK(this, getString(R.string.setting_alert_coupon_length),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showCouponDialog(couponText);
					}
				});
			return;
		}
		
		Dialogs.showProgress(this);
		
		ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("SetPromotionCode"));
		request.addPostBodyVariable("pCode", couponText);
		request.setTag(TAG_PROMOTION_CODE);
		request.setOnCommandResult(this);
		request.execute();
	}

	void showCouponDialog(String defaultCoupon)
	{
		// EditTextDialog takes its configuration through static setters, so these calls must come
		// before showAlertEdit opens the dialog.
		EditTextDialog.setMaxTextLength(19);
		EditTextDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
		EditTextDialog.setTextWatcher(new TextWatcher() {
			
			// Guards against re-entry, because setText inside afterTextChanged fires this watcher
			// again.
			boolean formatting = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (formatting)
					return;
				formatting = true;
				
				EditText editText = EditTextDialog.getEditText();
				
				int selectionPos = editText.getSelectionStart();
				String cur = editText.getText().toString();
				int curLength = cur.length();

				// XXXX-XXXX-XXXX-XXXX 형태로 만든다
				String newCoupon = "";
				// Strips dashes and regroups the digits in fours. "12345" becomes "1234-5".
				// Deleting the 5 leaves "1234-", which becomes "1234".
				String noDash = cur.replace("-", "");
		        while (noDash.length() > 4)
		        {
		            if (newCoupon.length() > 0)
		                newCoupon += "-";
		            newCoupon += noDash.substring(0, 4);
		            noDash = noDash.substring(4);
		        }
		        if (noDash.length() > 0)
		        {
		            if (newCoupon.length() > 0)
		                newCoupon += "-";
		            newCoupon += noDash.substring(0, noDash.length());
		        }
		        int newLength = newCoupon.length();
				if (!cur.equals(newCoupon))
				{
					editText.setText(newCoupon);
					// The cursor moves by the change in length. Going from "12345" to "1234-5"
					// moves it one step right; going from "1234-" to "1234" moves it one step
					// left.
					selectionPos += newLength - curLength;
					editText.setSelection(selectionPos);
				}
				formatting = false;
			}
		});
		Dialogs.showAlertEdit(this, getString(R.string.setting_alert_coupon), "", defaultCoupon,
				"XXXX-XXXX-XXXX-XXXX", 
				new Dialogs.AlertEditListener() {
					@Override
					public void onAlertEditResult(int requestCode, Object extra,
							String text) {
						// The entered text goes to submitCoupon. If its length is wrong, the
						// dialog is reopened with that text.
						submitCoupon(text);
					}
					
					@Override
					public void onAlertEditCancelled(int requestCode, Object extra) {
					}
				});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (configAdapter == null)
			return;
		if (position >= configAdapter.getCount())
			return;

		SettingItem item = configAdapter.getItem(position);
		// Button rows dispatch by key, and the version row is ignored. The remaining rows open a
		// choice dialog when they are of type List or MultiList; other types do nothing here.
		if (item.key.equals(KEY_VERSION))
			return;
		if (item.key.equals("setting.app.report.bug"))
			openBugReport();
		else if (item.key.equals("setting.app.coupon"))
			showCouponDialog("");
		else if (item.key.equals("setting.app.agreement"))
			openAgreement();
		else if (item.key.equals("setting.app.privacy"))
			openPrivacy();
		else if (item.key.equals("setting.app.accessibility"))
			startHelper();
		else if (item.key.equals("petControl"))
			showPetControl();
		else if  (item.key.equals("setting.deregister"))
			confirmDeregister(false);
		else
		{
			switch (item.itemType)
			{
			case List:
				configAdapter.showListItemDialog(this, item);
				break;

			case MultiList:
				configAdapter.showMultiListItemDialog(this, item);
				break;
			}
		}
	}

	void showPetControl()
	{
		new PetScaleDialog(this, popupController).show();
	}
	
	void startHelper()
	{
		// Also reached by tapping the usage-access overlay drawn in getRowOverlay.
		PetService.startService(getApplicationContext(), "pet.action.start.helper");
	}

	/**
	 * Row keys that onItemValueChanged, onItemClick, getView and the permission methods compare
	 * against.
	 */
	final static String KEY_ACCOUNT = "account";
	final static String KEY_GENDER = "setting.user.gender";
	final static String AUTH_SETTGIGS = "userAuth";

	final static String KEY_PET_VISIBLE = "setting.home.visible_pet";
	final static String KEY_TOUCH_PET = "setting.home.enable_touch_pet";
	final static String KEY_SHOW_CONTROL = "setting.home.show_noti_control";
	final static String KEY_BLOCK_APPS = "setting.home.block_apps";

	final static String KEY_NOTIFICATION = "setting.noti.use_status_noti";
	final static String KEY_PETCAFE_NOTI = "petcafe";
	final static String KEY_PET_SOUND = "setting.noti.pet_sound";
	final static String KEY_FRIEND_NOTI = "setting.noti.use_friend_noti";
	final static String KEY_ABSENT_NOTIFICATION = "setting.noti.absent_noti";
	final static String KEY_COMMENT_NOTI = "setting.noti.comment.noti";

	final static String KEY_USE_SENSOR = "setting.sensor.use_sensor";
	final static String KEY_FLEE_MODE = "setting.home.flee";

	final static String KEY_DEREGISTER = "setting.deregister";
	final static String KEY_VERSION = "setting.app.version";
	final static String KEY_BATTERY_USAGE = "setting.home.battery.rate";
	final static String KEY_TOUCH_VOICE = "setting.home.touch_voice";
    final static String KEY_USE_FENCE = "setting.home.use.fence";
    final static String KEY_BALLOON_INTEREST = "setting.balloon.interest";
    final static String KEY_SHOW_EXCLAMATION = "setting.home.show_exclamation";

	/**
	 * Full row table in display order, filtered in onCreate into configItems. KEY_VERSION must
	 * stay last, because onCreate writes the version string into the final row.
	 */
	final SettingItem[] allConfigItems = new SettingItem[] {
			new SettingItem(SettingItem.ItemType.Custom, KEY_ACCOUNT, R.string.setting_section_my_profile, 0, null),
			new SettingItem(SettingItem.ItemType.List, KEY_GENDER, R.string.setting_item_user_gender, R.string.setting_item_user_gender_desc, "1", "gender_list", "gender_list_value", true),
			new SettingItem(SettingItem.ItemType.Custom, AUTH_SETTGIGS, R.string.setting_section_user_auth, 0, null),
			
			new SettingItem(R.string.setting_section_home),
			new SettingItem(SettingItem.ItemType.CheckBox, KEY_SHOW_CONTROL, R.string.setting_item_quick_menu, R.string.setting_item_quick_menu_desc, "1", null, null, true),
			new SettingItem(SettingItem.ItemType.CheckBox, KEY_TOUCH_PET, R.string.setting_item_touch_pet, R.string.setting_item_touch_pet_desc, "1", null, null, true),
			new SettingItem(SettingItem.ItemType.CheckBox, KEY_PET_VISIBLE, R.string.setting_item_show_pet, R.string.setting_item_show_pet_desc, "1", null, null, true),
			new SettingItem(SettingItem.ItemType.Button, "petControl", R.string.setting_item_pet_control, R.string.setting_item_pet_control_desc, "", null, null, false),
			new SettingItem(SettingItem.ItemType.CheckBox, KEY_FLEE_MODE, R.string.setting_item_flee_on_app, R.string.setting_item_flee_on_app_desc, "1", null, null, true, true),
			new SettingItem(SettingItem.ItemType.Button, "setting.app.accessibility", R.string.setting_item_usage_access, R.string.setting_item_usage_access_desc, "", null, null, false),
			new SettingItem(SettingItem.ItemType.MultiList, KEY_BLOCK_APPS, R.string.setting_item_hide_app, R.string.setting_item_hide_app_desc, "", "xxx", "xxx", true, true),
			new SettingItem(SettingItem.ItemType.List, KEY_BATTERY_USAGE, R.string.setting_item_save_mode, R.string.setting_item_save_mode_desc, "0", "battery_usage", "battery_usage_value", true),
			new SettingItem(SettingItem.ItemType.CheckBox, KEY_USE_FENCE, R.string.setting_item_use_fence, R.string.setting_item_use_fence_desc, "1", null, null, true),
			new SettingItem(SettingItem.ItemType.MultiList, KEY_BALLOON_INTEREST, R.string.setting_item_balloon_interest, R.string.setting_item_balloon_interest_desc, "f,w,n,s,p", "balloon_interest", "balloon_interest_value", true),
			new SettingItem(SettingItem.ItemType.CheckBox, KEY_TOUCH_VOICE, R.string.setting_item_touch_voice, R.string.setting_item_touch_voice_desc, "0", null, null, true),
			new SettingItem(SettingItem.ItemType.CheckBox, KEY_SHOW_EXCLAMATION, R.string.setting_item_show_exclamation, R.string.setting_item_show_exclamation_desc, "1", null, null, true),

			new SettingItem(R.string.setting_section_notice),
			new SettingItem(SettingItem.ItemType.CheckBox, KEY_NOTIFICATION, R.string.setting_item_use_push_noti, R.string.setting_item_use_push_noti_desc, "1", null, null, true),
			new SettingItem(SettingItem.ItemType.Custom, KEY_PETCAFE_NOTI, R.string.setting_item_use_petcafe_noti, 0, null),
			new SettingItem(SettingItem.ItemType.CheckBox, KEY_ABSENT_NOTIFICATION, R.string.setting_item_use_away_noti, R.string.setting_item_use_away_noti_desc, "0", null, null, true),
			new SettingItem(SettingItem.ItemType.CheckBox, KEY_COMMENT_NOTI, R.string.setting_item_use_comment_noti, R.string.setting_item_use_comment_noti_desc, "1", null, null, true),
			new SettingItem(SettingItem.ItemType.CheckBox, KEY_FRIEND_NOTI, R.string.setting_item_use_friend_noti, R.string.setting_item_use_friend_noti_desc, "", null, null, false),

			new SettingItem(R.string.setting_section_sound),
			new SettingItem(SettingItem.ItemType.CheckBox, KEY_PET_SOUND, R.string.setting_item_use_sound, R.string.setting_item_use_sound_desc, "1", null, null, true),

			new SettingItem(R.string.setting_section_sensor),
			new SettingItem(SettingItem.ItemType.CheckBox, KEY_USE_SENSOR, R.string.setting_item_use_sensor, R.string.setting_item_use_sensor_desc, "0", null, null, true),

			new SettingItem(R.string.setting_section_etc),
			new SettingItem(SettingItem.ItemType.Button, KEY_DEREGISTER, R.string.setting_item_deregister, R.string.setting_item_deregister_desc, "", null, null, false),
			new SettingItem(SettingItem.ItemType.Button, "setting.app.report.bug", R.string.setting_item_report_bug, R.string.setting_item_report_bug_desc, "", null, null, false),
			new SettingItem(SettingItem.ItemType.Button, "setting.app.coupon", R.string.setting_item_promotion, R.string.setting_item_promotion_desc, "", null, null, false),
			new SettingItem(SettingItem.ItemType.Button, "setting.app.agreement", R.string.setting_item_agreement, 0, "", null, null, false),
			new SettingItem(SettingItem.ItemType.Button, "setting.app.privacy", R.string.setting_item_privacy, 0, "", null, null, false),
			new SettingItem(SettingItem.ItemType.List, KEY_VERSION, R.string.setting_item_version, 0, "", null, null, false),

	};

	/**
	 * Queries launcher activities (ACTION_MAIN with CATEGORY_LAUNCHER) and records each one's
	 * package name and label at the same index. A package with several launcher activities appears
	 * once per activity.
	 */
	class InstalledAppsCommand extends ThreadCommand
	{
		String[] packages;
		String[] appLabels;
		
		public String[] getAppNames()
		{
			return appLabels;
		}

		public String[] getPackageNames()
		{
			return packages;
		}
		
		@Override
		public void handleCommand() {
			ArrayList<String> resultPackages = new ArrayList<String>();
			ArrayList<String> resultAppLabels = new ArrayList<String>();

			final PackageManager pm = getPackageManager();
			
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        
	        ArrayList<ResolveInfo> pkgAppsList = new ArrayList<ResolveInfo>(pm.queryIntentActivities( mainIntent, 0));
			int appCount = pkgAppsList.size();
			for (int i=0; i<appCount; i++)
			{
				ResolveInfo info = pkgAppsList.get(i);
				String pkg = info.activityInfo.packageName;
				if (pkg.equals(null))
					continue;
				
				CharSequence seq = info.loadLabel(pm);
				String appName = seq.toString();
				
				resultPackages.add(pkg);
				resultAppLabels.add(appName);
			}			
			// The arrays are assigned only after the loop. The completion listener registered in
			// onCreate reads them through the getters.
			packages = resultPackages.toArray(new String[0]);
			appLabels = resultAppLabels.toArray(new String[0]);
		}		
	}

}
