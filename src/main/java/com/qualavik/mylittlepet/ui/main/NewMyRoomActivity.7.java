package com.qualavik.mylittlepet.ui.main;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.IdObject;
import com.qualavik.mylittlepet.data.MyItemInfo;
import com.qualavik.mylittlepet.data.RoomItemInfo;
import com.qualavik.mylittlepet.data.ThemeData;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.en.R;
import com.qualavik.mylittlepet.manager.ChanceManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RoomItemEditor;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.manager.SpeechSessionManager;
import com.qualavik.mylittlepet.offerwall.CookieChanceActivity;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.ui.common.EditTextDialog;
import com.qualavik.mylittlepet.ui.common.HorizontalScrollViewEx;
import com.qualavik.mylittlepet.ui.photo.PhotoPicker;

import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import util.Dialogs;
import util.JsonUtil;
import util.Logger;
import util.StringHelper;

import java.io.File;
import org.json.JSONObject;

public class NewMyRoomActivity extends BaseRoomActivity implements View.OnClickListener, Command.CommandListener, PhotoPicker.OnPhotoLoadedListener, HorizontalScrollViewEx.HorizontalViewSizeListener {
	boolean isPendingReload;

	protected FrameLayout mainLayer;

	DelayedCommand heartAnimCommand;

	ItemInfo.ItemCategory currentCategory;

	String friendUid;
	protected FrameLayout petLayer;		// 클릭시 나오는 펫메뉴, 아이템 편집 메뉴 등 레이어
	String newPetUid;

	UserPetInfo selectedPet;

	enum OwnerType { Unknown, Me, BestFriend, Friend }
	OwnerType ownerType;

	DelayedCommand pendingCommand;

	protected LinearLayout bottomBar;
	UserPetInfo mainPetInfo2;

	protected boolean isEditLocked;
	protected boolean inputLocked;
	boolean hasHelloPending;
	protected boolean needsReload;
	protected boolean initialized;

	RoomMode roomMode;

	ItemControl selectedItem;
	JSONObject roomJson;
	String ownerMemberUid;

	protected boolean isDirty;

	protected View itemMenuView;
	boolean buttonPanelHidden;

	View dialogView;			// 저장소 접근 권한이 없어 다이얼로그를 띄울 때의 기준 뷰

	EditTextDialog alertDialog;
	boolean isAdsBlocked;

	Command.CommandListener commandListener;

	@Override
	protected void handleOnCreate2() {
		super.handleOnCreate2();

		if(Logger.canLog) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "handleOnCreate");
		}

		mainLayer = findViewById(R.id.layer_menu_panel);

		mainLayer.findViewById(R.id.btn_deco).setOnClickListener(this);
		mainLayer.findViewById(R.id.btn_main_cookie).setOnClickListener(this);
		mainLayer.findViewById(R.id.layer_my_heart_panel).setOnClickListener(this);
		mainLayer.findViewById(R.id.btn_log).setOnClickListener(this);
		mainLayer.findViewById(R.id.btn_capture).setOnClickListener(this);
		mainLayer.findViewById(R.id.btn_like).setOnClickListener(this);
		mainLayer.findViewById(R.id.layer_my_room_button).setOnClickListener(this);
		mainLayer.findViewById(R.id.btn_pet_park).setOnClickListener(this);
		mainLayer.findViewById(R.id.btn_pet_cafe).setOnClickListener(this);
		mainLayer.findViewById(R.id.btn_mound).setOnClickListener(this);
		mainLayer.findViewById(R.id.layer_chance).setOnClickListener(this);
		mainLayer.findViewById(R.id.btn_branch).setOnClickListener(this);
		mainLayer.findViewById(R.id.btn_video_ad).setOnClickListener(this);
		mainLayer.findViewById(R.id.btn_road).setOnClickListener(this);

		bottomBar = findViewById(R.id.layer_capture_panel);
		bottomBar.setVisibility(View.GONE);
		bottomBar.findViewById(R.id.btn_include_pet).setOnClickListener(this);
		bottomBar.findViewById(R.id.btn_exclude_pet).setOnClickListener(this);

		findViewById(R.id.tv_minus_n).setVisibility(View.GONE);
		mainLayer.findViewById(R.id.layer_like).setVisibility(View.GONE);

		setUiMode(RoomMode.Init, true);

		// A friend's room waits for user info before picking a mode. That path returns here and
		// skips the scroll listener set below.
		if(ownerType == OwnerType.Unknown) {
			if(friendUid != null) {
				requestUserInfo();
				return;
			}
			else {
				ownerType = OwnerType.Me;
				setUiMode(this.defaultRoomMode(), true);
				refreshOwnerView();
				updateFeedButtons();
			}
		}

		itemScrollView.setListener(this);
	}

	@Override
	protected void checkStoragePermission() {
		// Runtime permission checks apply only from API 23. When access is missing, the capture
		// button is kept as the anchor for the permission dialog, and request code 28 identifies
		// the reply.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				dialogView = mainLayer.findViewById(R.id.btn_capture);
				requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.etc_permission_storage, 28);
				return;
			}
		}

		// Input stays locked while the capture bar is up.
		inputLocked = true;
		// Menu panels are toggled only after setup has finished.
		if(initialized) {
			toggleMenuPanels();
		}
		ViewAnimationHelper.moveAndHideView(true, bottomBar, 0, .5f);
	}


	void updateItemPosition(ObjControlBase item) {
		ItemControl control = (ItemControl)item;
		// A null control or one without room item info is ignored. Otherwise the screen position
		// is converted to room coordinates and recorded with the editor.
		if(control == null) {
			return;
		}

		RoomItemInfo info = control.getUserItemInfo();
		if(info == null) {
			return;
		}

		Point xy = control.getObjPosition();
		PointF pos = toRoomPosition(xy.x, xy.y);

		info.setPosXY(pos.x, pos.y);

		RoomItemEditor.getInstance().modifyItem(info);
	}

	void setPetAtHome() {
		// At most three pets are at home. At three or more, the first home pet is sent out before
		// the selected pet is added.
		if(MyProfile.getPets().getHomePetCount() >= 3) {
			IdObject info = MyProfile.getPets().getFirstHomePetInfo(true);
			if(info != null) {
				MyProfile.getPets().setIsPetAtHome(info.getObjId(), false);
			}
		}

		MyProfile.getPets().setIsPetAtHome(selectedPet.getObjId(), true);

	}

	void updateChanceLayer2(boolean isSelected) {
		View layer = findViewById(R.id.layer_chance);

		boolean isShow = !isEditMode() && isAdsShown();
		layer.setVisibility(isShow ? View.VISIBLE : View.GONE);

		if(isSelected) {
			ImageView animView = layer.findViewById(R.id.iv_chance_anim);
			TextView nameView = layer.findViewById(R.id.tv_chance_name);

			animView.setImageResource(R.drawable.anim_pet_chance);
			nameView.setText(getString(R.string.myroom_ui_title_pet_chance));

			AnimationDrawable rocketAnimation = (AnimationDrawable) animView.getDrawable();
			rocketAnimation.start();
		}

		String procName = MyProfile.getProfile().getPcProc();
		long remainTime = ChanceManager.getInstance().getRemainChanceTime(ServerTimeUtil.getCurrentServerTime());
		// remainTime is in milliseconds and is split into whole days and leftover hours. For
		// example, 90,000,000 ms is 25 hours, which becomes 1 day and 1 hour.
		int remainHour = (int)(remainTime / 60 / 60 / 1000);
		int remainDay = remainHour / 24;
		remainHour -= remainDay * 24;

		// A null process name is shown as empty text instead of the word "null".
		if(procName == null) {
			procName = "";
		}

		String s = getString(R.string.myroom_ui_chance_remain);
		s = String.format(s, remainDay, remainHour, procName);

		TextView remainTimeView = layer.findViewById(R.id.tv_chance_remain_time);
		remainTimeView.setText(Html.fromHtml(s));
	}

	enum ChanceKind { None, MainPetChance, MainPetChance2, MainCookieChance }


	void handleRoomResponse(ApiRequest cmd) {
		if(cmd.getErrorCode() != 0) {
			Dialogs.showAlertOK(this, cmd.getErrorMsg());
			return;
		}

		UserPetInfo info = (UserPetInfo) cmd.getData();
		JSONObject json = cmd.getBody();
		// A body with "pets" replaces the whole profile from the server. Otherwise only the local
		// pet gets the current room number and is saved to file.
		if (json != null && JsonUtil.getJsonObject(json, "pets") != null) {
			MyProfile.getInstance().setLoginData(cmd.getBody(), false);
		} else {
			info.setRoomNo(roomInfo.getRoomNo());
			MyProfile.getPets().saveToFile(this, true);
		}
		EventDispatcher.getInstance().dispatchEvent(59, info);
		// In Edit mode the pet control is not added now; it is picked up when the room reloads
		// after leaving Edit.
		if(roomMode != RoomMode.Edit) {
			this.addPetControl(info, new Point());
			refreshRoomPets();
		}
	}

	/**
	 * Rebuilds the bottom panel for a room mode. Unless isForced is set, asking for the current
	 * mode does nothing. The old mode is read before roomMode is overwritten, so the refresh and
	 * slide-in decisions depend on this order.
	 */
	protected void setUiMode(RoomMode newMode, boolean isForced) {
		if(Logger.canLog) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "SetUIMode : " + newMode.toString() + ", force : " + isForced);
		}

		if(isForced == false && roomMode == newMode) {
			return;
		}

		if(buttonPanelHidden) {
			setButtonPanelHidden(false, false);
		}

		int resId = 0;
		// Captured before petLayer is removed below; the new panel slides in only if a panel was
		// already showing.
		boolean isVisible = petLayer != null;
		// Room controls are reloaded only when forced or when entering or leaving Edit. A move
		// between Play and PetMenu keeps the existing controls.
		boolean isNeedRefresh = isForced || (roomMode == RoomMode.Edit && newMode != RoomMode.Edit) || (roomMode != RoomMode.Edit && newMode == RoomMode.Edit);
		roomMode = newMode;

		if(petLayer != null) {
			petLayer.clearAnimation();
			rootLayout.removeView(petLayer);
			petLayer = null;
		}

		removeTempView();
		selectedItem = null;

		if(newMode != RoomMode.Edit) {
			currentCategory = null;
		}


		// The selected pet control survives only in PetMenu, so every other mode drops it.
		if(newMode != RoomMode.PetMenu) {
			selectedPetControl = null;
		}

		switch(newMode) {
			case Init:
				break;
			case Play:
				resId = R.layout.activity_new_my_room_play;
				break;
			case PetMenu:
				resId = R.layout.activity_new_my_room_pet_menu;
				break;
			case Edit:
				resId = R.layout.activity_new_my_room_edit;
				break;
			case Empty:
				break;
		}

		// Init and Empty inflate no layout, so petLayer stays null in those modes.
		if(resId != 0)
		{
			petLayer = (FrameLayout)inflateView(resId);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM;
			rootLayout.addView(petLayer, params);
		}


		switch(newMode)
		{
			case Init:
				setupMyRoomButtons();
				break;
			case Empty:
				setupFriendButtons();
				break;
			case Play:
				setupToyPanel();
				break;
			case Edit:
				showEditPanel();
				break;
			case PetMenu:
				setupRoomControls();
				break;
		}

		if(isNeedRefresh) {
			reloadRoomControls();
		}

		if(isVisible) {
			if(petLayer != null) {
				ViewAnimationHelper.moveAndHideView(true, petLayer, 0, .5f);
			}
		}

		refreshOwnerView();

		// Edit always opens with something selected: the top item under the "my items" theme, or
		// the wallpaper category when the room has no items.
		if(roomMode == RoomMode.Edit && selectedItem == null) {
			ItemControl item = this.getTopItem();
			if(item == null) {
				loadCategory(ItemInfo.ItemCategory.Wallpaper);
			}
			else {
				ThemeData data = new ThemeData("-1", getString(R.string.myroom_ui_theme_my_items));
				applyTheme(data);
				selectItem(item);
				updateCostView();
			}
		}
	}

	void refreshPetMenuName() {
		// Only PetMenu has a pet name to refresh. The pet info is reloaded by uid so the new name
		// is used.
		if(roomMode != RoomMode.PetMenu) {
			return;
		}

		String mainPetUid = selectedPetControl.getUserPetInfo().getObjId();
		UserPetInfo mainPetInfo = MyProfile.getPets().findMyPetInfoFromPetUid(mainPetUid);

		selectedPetControl.setUserPetInfo(mainPetInfo);

		View btnLayer = petLayer.findViewById(R.id.layer_button_panel);
		View voiceLayer = petLayer.findViewById(R.id.layer_voice_panel);

		ViewAnimationHelper.setTextView(btnLayer, R.id.tv_pet_name, mainPetInfo.getName());
		ViewAnimationHelper.setTextView(voiceLayer, R.id.tv_voice_pet_name, mainPetInfo.getName());
	}

	void showRoomInfoPopup() {
		if(roomInfo == null) {
			return;
		}

		if(ownerType == OwnerType.Me) {
			new RoomColorPopup(this, popupController, this, roomInfo.getColor()).show();
		}
		else {
			String friendName = new HelloPetFriend(roomJson).getName();
			new FriendRoomPopup(this, popupController, this, roomInfos, roomInfo, petInfos, friendName).show();
		}
	}

	// hidden: hides the button panel and shows the voice panel
	protected void setButtonPanelHidden(boolean hidden, boolean animate) {
		if(hidden == buttonPanelHidden) {
			return;
		}

		buttonPanelHidden = hidden;

		if(hidden) {
			if(animate) {
				ViewAnimationHelper.moveAndHideView(false, petLayer.findViewById(R.id.layer_button_panel), 0, .5f);
			}
			else {
				petLayer.findViewById(R.id.layer_button_panel).setVisibility(View.INVISIBLE);
			}

			if(animate) {
				ViewAnimationHelper.moveAndHideView(true, petLayer.findViewById(R.id.layer_voice_panel), 0, .5f);
			}
			else {
				petLayer.findViewById(R.id.layer_voice_panel).setVisibility(View.VISIBLE);
			}
		}
		else {
			if(animate) {
				ViewAnimationHelper.moveAndHideView(true, petLayer.findViewById(R.id.layer_button_panel), 0, .5f);
			}
			else {
				petLayer.findViewById(R.id.layer_button_panel).setVisibility(View.VISIBLE);
			}

			if(animate) {
				ViewAnimationHelper.moveAndHideView(false, petLayer.findViewById(R.id.layer_voice_panel), 0, .5f);
			}
			else {
				petLayer.findViewById(R.id.layer_voice_panel).setVisibility(View.INVISIBLE);
			}

			// Leaving voice mode stops the selected pet's speech session.
			SpeechSessionManager.getInstance().stopSession(selectedPetControl, false);
		}
	}

	protected void updateToyItemView(ItemControl control) {
		String toyId = control.getObjId();
		// The count label and lock state sit on the control's grandparent view.
		View itemView = (View)control.getParent().getParent();
		TextView countView = itemView.findViewById(R.id.tv_remain_toy_count);

		MyItemInfo[] toyInfos = MyProfile.getToys().findMyToyInfos(toyId);
		int count = 0;
		// One toy id can have several owned entries, so their counts are summed.
		for(MyItemInfo info : toyInfos) {
			count += info.getCnt();
		}
		countView.setText("x " + StringHelper.getCommaNumber(count));

		boolean isLocked = isToyLocked(toyId);
		// Locked toys are dimmed to half opacity and cannot be tapped.
		itemView.setAlpha(isLocked ? 0.5f : 1.0f);
		itemView.setEnabled(!isLocked);
	}

	void loadMyRoomData() {
		// Only the owner's room outside Edit reloads from the profile, so in-progress edit data is
		// not replaced.
		if(ownerType == OwnerType.Me && roomMode != RoomMode.Edit) {
			roomInfos = MyProfile.getRooms().getMyRoomInfos();
			petInfos = MyProfile.getPets().getMyPetInfos();
		}
	}

	protected void shareGif(String path, String subject, String text) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/gif");

			if(Build.VERSION.SDK_INT < 24) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			}
			else {
				intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(path)));
			}

			startActivity(Intent.createChooser(intent, getResources().getText(R.string.common_button_share)));
		} catch (Throwable e) {
		}
	}

	protected void refreshOwnerView() {
		// Nothing is drawn until the owner is known.
		if(ownerType == OwnerType.Unknown) {
			return;
		}

		if(ownerType != OwnerType.Me) {
			updateProfileView();
		}
		else {
			refreshProfile();
		}

		updateRoomHeader();
	}

	/**
	 * Must unregister the same event ids that onResumeRefresh registers, or this activity keeps
	 * receiving events after it leaves the screen.
	 */
	protected void unregisterObservers() {
		EventDispatcher dispatcher = EventDispatcher.getInstance();

		dispatcher.unregisterObserver(47, this);
		dispatcher.unregisterObserver(28, this);
		dispatcher.unregisterObserver(32, this);
		dispatcher.unregisterObserver(33, this);
		dispatcher.unregisterObserver(25, this);
		dispatcher.unregisterObserver(48, this);
		dispatcher.unregisterObserver(51, this);
		dispatcher.unregisterObserver(21, this);
		dispatcher.unregisterObserver(55, this);
		dispatcher.unregisterObserver(54, this);
		dispatcher.unregisterObserver(57, this);

		if(buttonPanelHidden) {
			setButtonPanelHidden(false, false);
		}

		cancelPendingCommand();
	}

	void showChancePopup()
	{
		// The pending popup flag is cleared before the account check, so it is reset even when no
		// popup is shown.
		ChanceManager.getInstance().setNeedCookieChancePopup(false);
		if(!MyProfile.getInstance().hasAccount()) {
			return;
		}

		if(ChanceManager.getInstance().getCurrentChanceType() == ChanceManager.ChanceType.PetChance) {
			new PetChancePopup(this, popupController, this, false).show();
		}
		else if(MyProfile.getProfile().isPetChance2Avail()) {
			new PetChancePopup(this, popupController, this, true).show();
		}
		else {
			startActivity(new Intent(this, CookieChanceActivity.class));
		}
	}

	protected void updateVideoAdButton() {
		View videAdView = mainLayer.findViewById(R.id.btn_video_ad);
		if(videAdView == null) {
			return;
		}


		// Shown only in the owner's own room, in Play or PetMenu.
		boolean isShow = isVideoAdEnabled() && ((roomMode == RoomMode.Play || roomMode == RoomMode.PetMenu) && ownerType == OwnerType.Me);
		videAdView.setVisibility(isShow ? View.VISIBLE : View.GONE);
		if(isShow) {
			checkVideoAdValid();
		}
	}

	protected void onResumeRefresh() {
		EventDispatcher dispatcher = EventDispatcher.getInstance();

		// This list must stay in step with unregisterObservers.
		dispatcher.registerObserver(47, this);
		dispatcher.registerObserver(28, this);
		dispatcher.registerObserver(32, this);
		dispatcher.registerObserver(33, this);
		dispatcher.registerObserver(25, this);
		dispatcher.registerObserver(48, this);
		dispatcher.registerObserver(51, this);
		dispatcher.registerObserver(21, this);
		dispatcher.registerObserver(55, this);
		dispatcher.registerObserver(54, this);
		dispatcher.registerObserver(57, this);

		boolean needShowPopup = true;
		// Init means setup has not finished, so only the hourly refresh and popup run.
		if(roomMode != RoomMode.Init) {
			refreshOwnerView();

			updateToyControls();
			updateFeedButtons();

			// With no friend uid, the room must belong to the signed-in member; otherwise the
			// default mode is rebuilt.
			if(friendUid == null && !ownerMemberUid.equals(MyProfile.getInstance().getMemberUid())) {
				setUiMode(defaultRoomMode(), true);
			}
			else if(roomMode != RoomMode.Edit) {
				// the shown pets no longer match the room's visible pets
				boolean needRefresh = roomInfo == null || petControls.size() != MyProfile.getPets().getVisiblePetInfos(roomInfo.getRoomNo()).length;
				// Items are refetched only for the owner's room.
				boolean needFetchItems = ownerType == OwnerType.Me && needRefresh;

				if(needsReload || needFetchItems) {
					reloadRoomControls();
				}

				// Dirty data triggers a full user fetch, and the popup is held back until then.
				if(isDirty) {
					isDirty = false;
					fetchUserData(true, -1);
					needShowPopup = false;
				}
				else {
					playHelloToPet();
					updateFriendType();
				}
			}

			requestVideoAd();
		}
		scheduleHourlyRefresh();

		if(needShowPopup) {
			showNextPopup();
		}
	}

	void showPetNameEditDialog(UserPetInfo info) {
		selectedPet = info;
		// The pet travels as the dialog tag. The result handler reads it back, so the rename
		// applies to the pet the dialog was opened for.
		alertDialog = Dialogs.showAlertEdit(this, PetUtils.getUnnamedPetAlertMessage(info), "", "",
				getString(R.string.myroom_ui_pet_name), new Dialogs.OnAlertEditListener() {
			@Override
			public void onAlertEditCancelled(int id, Object tag) {
				NewMyRoomActivity.this.alertDialog = null;
			}

			@Override
			public void onAlertEditResult(int id, Object tag, String text) {
				NewMyRoomActivity activity = NewMyRoomActivity.this;
				activity.selectedPet = (UserPetInfo) tag;
				activity.renamePet(text);
				NewMyRoomActivity.this.alertDialog = null;
			}
		}, 0, info, null, null);
	}

	void setYoutubeBranchIcon() {
		ViewGroup viewGroup = findViewById(R.id.btn_branch);
		if(viewGroup == null) {
			return;
		}


		isAdsBlocked = true;

		ImageView adBranchView = (ImageView)viewGroup.getChildAt(0);
		int resId = isAdsBlocked ? R.drawable.btn_myroom_youtube : R.drawable.icon_branch;
		adBranchView.setImageResource(resId);
	}

	protected boolean isPreviewMode() {
		return false;
	}

	@Override
	protected String getScreenName() {
		return "\ub274 \ub9c8\uc774\ub8f8";
	}

	@Override
	public void onObjResourceFailed(ObjControlBase item) {


	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_new_my_room;
	}

	enum RoomMode { Init, Play, PetMenu, Edit, Empty }
}
