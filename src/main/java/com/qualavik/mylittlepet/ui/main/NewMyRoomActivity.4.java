package com.qualavik.mylittlepet.ui.main;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.Time;
import android.view.View;
import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;
import util.Dialogs;
import util.Logger;
import util.PrefStore;
import util.StringHelper;
import com.qualavik.mylittlepet.data.MyItemInfo;
import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.en.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.ChanceManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.ProblemStore;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.RoomItemEditor;
import com.qualavik.mylittlepet.manager.SpeechSessionManager;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.NewPetBadgePopup;
import com.qualavik.mylittlepet.popup.PetActionPopup;
import com.qualavik.mylittlepet.popup.SaveDecoPopup;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.speech.SpeechInput;
import com.qualavik.mylittlepet.ui.common.EditTextDialog;
import com.qualavik.mylittlepet.ui.common.HorizontalScrollViewEx;
import com.qualavik.mylittlepet.ui.masterroad.RoadActivity;
import com.qualavik.mylittlepet.ui.masterroad.RoadStartActivity;
import com.qualavik.mylittlepet.ui.photo.PhotoPicker;
import java.util.ArrayList;
import org.json.JSONObject;

public class NewMyRoomActivity extends BaseRoomActivity
			implements View.OnClickListener, Command.CommandListener, PhotoPicker.OnPhotoLoadedListener,
			HorizontalScrollViewEx.HorizontalViewSizeListener
{
	JSONObject roomJson;
	String friendUid;
	UserPetInfo mainPetInfo;
	int currentRoomIndex;
	boolean isPendingReload;
	View dialogView;
	OwnerType ownerType;
	ChanceKind chanceKind;
	EditTextDialog editDialog;
	EditTextDialog subEditDialog;
	final int itemGridSize;
	final int roomPadding;
	final int toolbarHeight;

	protected boolean editModeOn, isEditLocked, inputLocked;
	protected boolean needsReload;

	Command.CommandListener commandListener;

	ArrayList<Command> pendingCommands;

	enum OwnerType
	{
		Unknown,
		Me,
		BestFriend,
		Friend
	}

	@Override
	protected String getRoomKey()
	{
		// Unknown and Friend both map to the friend room key.
		if(ownerType == OwnerType.Me)
			return "myroom";
		if(ownerType == OwnerType.BestFriend)
			return "bffroom";
		return "froom";
	}

	@Override
	protected String getBestFriendUid()
	{
		// Null for every owner type except BestFriend.
		if(ownerType == OwnerType.BestFriend)
			return friendUid;
		return null;
	}

	void scheduleCommand(long milliSec)
	{
		// Only one delayed command is kept; scheduling again drops the previous one before it
		// fires.
		cancelPendingCommand();
		pendingCommand2 = new DelayedCommand(milliSec);
		pendingCommand2.setOnCommandResult(commandListener);
		pendingCommand2.execute();
	}

	boolean chanceShown;
	// Chance popup 을 표시해야 할 경우 true 를 리턴함
	boolean showChancePopupIfNeeded()
	{
		if(ChanceManager.getInstance().getCurrentChanceType() == ChanceManager.ChanceType.PetChance)
		{
			if(PrefStore.getBoolValue(this, "chance.pet.first", true))
			{
				PrefStore.setBoolValue(this, "chance.pet.first", false);
				showChancePopup();
				return true;
			}
		}

		if(ChanceManager.getInstance().checkNeedMyRoomPopup())
		{
			showChancePopup();
			return true;
		}

		if(MyProfile.getProfile().isShowPackage())
		{
			long lastDate = PrefStore.getLongValue(this, "chance.package.discount", 0);
			if(MyProfile.getProfile().getPackageEndDate() != lastDate)
			{
				PrefStore.setLongValue(this, "chance.package.discount", MyProfile.getProfile().getPackageEndDate());
				showRoomPopup();
				return true;
			}
		}

		if(MyProfile.getProfile().isPetChance2Avail())
		{
			long lastDate = PrefStore.getLongValue(this, "chance.pet.vip", 0);

			if(MyProfile.getProfile().getPc2BeginDate() != lastDate)
			{
				PrefStore.setLongValue(this, "chance.pet.vip", MyProfile.getProfile().getPc2BeginDate());
				showChancePopup();
				return true;
			}
		}

		return false;
	}

	// Video ad related
	DelayedCommand animatorOut;

	/**
	 * While the ad stays available, this re-checks itself every 30,000 ms. The old timer is
	 * cancelled first so only one chain runs. The chain stops when the activity is not resumed,
	 * the ad is gone or invalid, or the activity is destroyed.
	 */
	protected void checkVideoAdValid()
	{
		if(Logger.canLog) Logger.writeLog("MainVideo", "checkVideoAdValidate");

		if(!isResumed() || (videoAd == null))
		{
			Logger.writeLog("MainVideo", "checkVideoAdValidate - No Video");
			return;
		}

		if(animatorOut != null)
		{
			animatorOut.cancel();
			animatorOut = null;
		}

		if(!videoAd.isContentAvailable())
		{
			Logger.writeLog("MainVideo", "checkVideoAdValidate - Invalid");
			videoReady = false;
			updateVideoAdButton();
			return;
		}
		Logger.writeLog("MainVideo", "checkVideoAdValidate - Valid");
		animatorOut = new DelayedCommand(30000);
		animatorOut.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command command)
			{
				animatorOut = null;

				if(destroyed) return;

				checkVideoAdValid();
			}
		});
		animatorOut.execute();
	}


	protected void sendHelloToFriend()
	{
		// Banned users stop here. Users with no friends are sent to the friend list instead of the
		// hello screen.
		if(MyProfile.getProfile().showBannedMessage(this)) return;
		if(MyProfile.getProfile().getFriendCount() == 0)
		{
			openFriendList();
			return;
		}

		Intent intent = new Intent(this, SendHelloActivity.class);
		intent.putExtra("petInfo", petControl.getUserPetInfo());
		startActivity(intent);
	}

	DelayedCommand pendingCommand;

	// 다음 정시가 되는 시점에 갱신을 수행한다.
	void scheduleHourlyRefresh()
	{
		// Cancels any earlier hour timer first so only one refresh is ever pending. Example: at
		// 14:37:20 the time is cut to 14:00:00, moved one hour to 15:00:00, and the delay is 22
		// min 40 s plus 1000 ms, i.e. 1,361,000 ms. The extra second makes the callback land just
		// after the hour has turned, not just before it.
		cancelDayTimer();
		Time now = new Time();
		now.setToNow();

		long curr = now.toMillis(true);
		now.set(0, 0, now.hour, now.monthDay, now.month, now.year);
		now.set(now.toMillis(true) + 3600000);
		long delay = now.toMillis(true) - curr + 1000;

		pendingCommand = new DelayedCommand(delay);
		pendingCommand.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command command)
			{
				notifyHourChanged();
			}
		});
		pendingCommand.execute();
	}

	protected void showPetInfoPopup(final View ivPetIcon)
	{
		// From Android M the storage permission is requested at runtime (request code 28). The
		// icon is kept in dialogView before returning so the result handler can use it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				dialogView = ivPetIcon;
				requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.etc_permission_storage, 28);

				return;
			}
		}

		mainPetInfo = petControl.getUserPetInfo();
		new PetActionPopup(this, popupController, this, petControl.getUserPetInfo()).show();
	}

	protected void openRoadActivity()
	{
		Intent intent = new Intent(this, RoadActivity.class);
		startActivity(intent);
	}

	void exitPetMenu()
	{
		// Does nothing unless the room is currently in PetMenu mode.
		if(roomMode != RoomMode.PetMenu) return;
		setUiMode(defaultRoomMode(), false);
	}

	protected void checkCookieForCount()
	{
		final int userCookieCount = MyProfile.getProfile().getCookieCount();
		final int needFeedingCount = pendingFeeds.size();

		// Every pending feed costs one cookie. Example: 3 pending feeds with 2 cookies shows the
		// no-cookie alert and feeds none.
		if(userCookieCount < needFeedingCount)
		{
			Dialogs.showAlertConfirm(this, true, PetUtils.getResString(R.string.menu_alert_no_cookie), PetUtils.getResString(R.string.common_button_ok), PetUtils.getResString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					openMyCookie();
				}
			}, null);
			return;
		}

		requestFeeding(needFeedingCount, null);
	}

	protected void openRoadStartActivity()
	{
		Intent intent = new Intent(this, RoadStartActivity.class);
		startActivity(intent);
	}

	String newPetUid;

	void showAdoptCompleted(String petId, String petName)
	{
		setPetAtHome();
		int badgeCount = MyProfile.getPets().getMyBadgeCount(petId);
		// Five badges or fewer shows the badge popup, whose UI command 7 leads to the pet prompt.
		// With more badges only an alert is shown.
		if(badgeCount <= 5)
		{
			BasePopup dlg = new NewPetBadgePopup(this, popupController, petId, petName, true);
			dlg.setUiCommandListener(new UICommandListener() {
				@Override
				public void onUICommand(int type, Object value, int arg1, int arg2)
				{
					if(type == 7)
						showPetPrompt();
				}
			});
			dlg.show();
		}
		else
		{
			// In a non-default room the alert names the default room and switches to it before
			// showing the pet actions.
			if(currentRoom.isDefault())
			{
				Dialogs.showAlertOK(this, getString(R.string.park_alert_adopt_completed), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showPetActionLayer();
					}
				});
			}
			else
			{
				String msg = getString(R.string.park_alert_adopt_completed_defaultroom);
				msg = String.format(msg, MyProfile.getRooms().getDefaultRoomInfo().getRoomName());
				Dialogs.showAlertOK(this, true, msg, getString(R.string.popup_ui_goto_see), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						newPetUid = selectedPet.getObjId();
						newPetUid = null;
						selectRoom(MyProfile.getRooms().getDefaultRoomInfo().getRoomNo());
						showPetActionLayer();
					}
				});
			}
		}
	}

	// 펫을 선택하고 먹이를 주는 작업을 한다.
	protected void checkCookieForPet()
	{
		if(petControl == null) return;

		int userCookieCount = MyProfile.getProfile().getCookieCount();
		int needFeedingCount = 1;

		if(userCookieCount < needFeedingCount)
		{
			Dialogs.showAlertConfirm(this, true, PetUtils.getResString(R.string.menu_alert_no_cookie), PetUtils.getResString(R.string.common_button_ok), PetUtils.getResString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					openMyCookie();
				}
			}, null);
			return;
		}

		requestFeeding(needFeedingCount, petControl);
	}

	protected void startVoiceRecognition()
	{
		// From Android M the audio permission is requested at runtime with request code 26, and
		// the session is not started.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			{
				requestPermission(Manifest.permission.RECORD_AUDIO, R.string.etc_permission_audio, 26);

				return;
			}
		}

		AppState.getInstance().trackScreenView("마이룸음성인식");

		setButtonPanelVisible(true, true);
		// Pets that support recording get the recognizer or the recorder with even odds; other
		// pets always get the recognizer.
		if(petControl.supportVoiceRecord())
		{
			if(PetUtils.getRandomInt(2) == 0)
				SpeechSessionManager.getInstance().startSession(this, petControl, SpeechInput.SpeechType.Recognizer, true);
			else
				SpeechSessionManager.getInstance().startSession(this, petControl, SpeechInput.SpeechType.Recorder, true);
		}
		else
			SpeechSessionManager.getInstance().startSession(this, petControl, SpeechInput.SpeechType.Recognizer, true);
	}

	protected void cancelDecoEdit()
	{
		// The editor is cleared before leaving edit mode, after a confirm when there are unsaved
		// changes.
		if(RoomItemEditor.getInstance().isModified())
		{
			Dialogs.showAlertConfirm(this, getString(R.string.myroom_alert_cancel_deco), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					RoomItemEditor.getInstance().clear();
					setUiMode(RoomMode.Play, true);
				}
			}, null);
		}
		else
		{
			RoomItemEditor.getInstance().clear();
			setUiMode(RoomMode.Play, false);
		}
	}

	protected void reloadRoomControls()
	{
		if(destroyed) return;

		// Before layout the room view has height 0, so nothing is built. needsReload is cleared
		// only after this check, so a reload asked for too early stays flagged.
		if(roomView.getHeight() == 0)
			return;

		needsReload = false;

		if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "reloadRoomControls");

		if(ownerType == OwnerType.Unknown)
		{
			if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Unknown Type");
			return;
		}

		if(ownerType == OwnerType.Me)
		{
			// For the own room, infos are re-read from the profile. currentRoom is looked up again
			// by number so it points into the fresh array; it becomes null if that room no longer
			// exists.
			roomInfos = MyProfile.getRooms().getMyRoomInfos();
			petInfos = MyProfile.getPets().getMyPetInfos();
			if(currentRoom != null)
				currentRoom = MyProfile.getRooms().findMyRoomByNo(currentRoom.getRoomNo());
		}
		else if(roomJson == null)
			return;

		if((roomInfos == null) || (roomInfos.length == 0))
		{
			ProblemStore.getInstance().writeProblem(new Problem("ROOM", "No RoomInfo!!"));
			return;
		}

		// Room choice falls back in order: the current room, the room from getRoomNo2 when it is
		// non-zero, the first default room, then the first room.
		UserRoomInfo roomInfo = currentRoom;
		if(roomInfo == null)
		{
			int roomNo = getRoomNo2();
			if(roomNo != 0)
				roomInfo = findRoomByNo(roomNo);
			if (roomInfo == null)
			{
				for (UserRoomInfo info : roomInfos)
				{
					if (info.isDefault())
					{
						roomInfo = info;
						break;
					}
				}
			}
		}

		if(roomInfo == null)
			roomInfo = roomInfos[0];

		applyRoomData(roomInfo, petInfos);

		// Edit mode is started again on the rebuilt room so the editor follows the reloaded data.
		if (roomMode == RoomMode.Edit)
			RoomItemEditor.getInstance().startEdit(currentRoom);

		updateFeedButtons();
		updateRoomHeader();
	}

	ItemControl selectedItem;

	void useToyItem(RawDataItem toy)
	{
		if (isPendingReload) return;

		String itemId = toy.getObjId();
		MyItemInfo[] myToys = MyProfile.getToys().findMyToyInfos(itemId);
		MyItemInfo myToy = null;
		int itemCount = 0;

		// 사용 가능한 아이템중에서 가장 유효기간이 짧은 것을 찾는다.
		for (MyItemInfo info : myToys)
		{
			int cnt = info.getCnt();
			if (cnt == 0) continue;

			itemCount += cnt;
			if (myToy == null)
			{
				myToy = info;
				continue;
			}

			long expiredDate = info.getExpiredDate();
			if ((expiredDate > 0) && (expiredDate < myToy.getExpiredDate()))
			{
				myToy = info;
			}
		}

		// With no usable toy, myToy is still null, so this return must come before any use of
		// myToy below.
		if(itemCount == 0)
		{
			ItemInfo itemInfo = ObjResourceManager.getInstance().loadObjResource(this, "item", itemId).getObjInfo();

			String name = itemInfo.getName();
			String iga = StringHelper.getBottomLetterIGA(name);
			String msg = String.format(getString(R.string.myroom_alert_no_toys), name, iga);

			Dialogs.showAlertConfirm(this, msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					openToyStore();
				}
			}, null);

			return;
		}

		// Set before the request is sent so a second tap returns at the guard above until the
		// reply arrives. Tag 8 lets onCommandCompleted tell this reply apart, and the chosen
		// MyItemInfo rides along as the request data.
		isPendingReload = true;
		ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("UseItem"));
		MyProfile.getInstance().addUserDataSerial(request, 16, false);
		pendingCommands.add(request);
		request.setTag(8);
		request.setData(myToy);
		request.setOnCommandResult(this);
		request.addPostBodyVariable("itemId", itemId);
		request.addPostBodyVariable("itemUid", myToy.getObjId());
		request.execute();

		updateToyControls();
	}

	protected void removeSelectedItem()
	{
		// The item is removed from the view, the control list and the editor before the cost is
		// recomputed. selectedItem must be non-null here. Any Throwable from removing the temp
		// view is swallowed.
		roomLayer.removeView(selectedItem);
		itemControls.remove(selectedItem);
		RoomItemEditor.getInstance().removeItem(selectedItem.getUserItemInfo());
		updateCostView();
		selectedItem = null;

		try
		{
			removeTempView();
		}
		catch (Throwable ignored) {}
	}

	DelayedCommand pendingCommand2;

	void cancelPendingCommand()
	{
		if(pendingCommand2 != null)
		{
			pendingCommand2.cancel();
			pendingCommand2 = null;
		}
	}

	void cancelDayTimer()
	{
		if(pendingCommand != null)
		{
			pendingCommand.cancel();
			pendingCommand = null;
		}
	}

	boolean attendanceChecked;
	boolean isAdsBlocked;
	boolean isEditDirty;
	boolean isShareReady;

	void showRenamePetDialog()
	{
		if((petControl == null) || (ownerType != OwnerType.Me)) return;
		final UserPetInfo petInfo = petControl.getUserPetInfo();

		// An alter-name value of 0 blocks renaming and only shows the already-renamed notice.
		// Renaming applies only to the own room.
		if(petInfo.getAlterName() == 0)
		{
			Dialogs.showAlertOK(this, getString(R.string.myroom_already_renamed));
			return;
		}

		String title = String.format(getString(R.string.myroom_alert_input_new_name), petInfo.getName());
		Dialogs.showAlertEdit(this, title, "", "", getString(R.string.myroom_ui_pet_name), new Dialogs.AlertEditListener() {
			@Override
			public void onAlertEditResult(int type, Object data, String value)
			{
				requestPetRename((UserPetInfo) data, value);
			}

			@Override
			public void onAlertEditCancelled(int type, Object data) {}
		}, 0, petInfo, getString(R.string.common_button_modify), getString(R.string.common_button_cancel));
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// 친구방 관련
	//
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected void requestUserInfo()
	{
		// Shows progress first; the reply comes back to this activity with tag 2.
		Dialogs.showProgress(this);
		ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("GetUserInfo"));
		request.setOnCommandResult(this);
		request.setTag(2);
		request.addPostBodyVariable("targetUid", friendUid);
		request.execute();
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Deco 관련
	///////////////////////////////////////////////////////////////////////////////////
	protected void showSaveDecoDialog()
	{
		// A room cannot be saved without both a wallpaper and a floor item.
		if (RoomItemEditor.getInstance().hasItemCategory(ItemInfo.ItemCategory.Wallpaper) == false)
		{
			Dialogs.showAlertOK(this, getString(R.string.myroom_ui_edit_no_wallpaper));
			return;
		}
		if (RoomItemEditor.getInstance().hasItemCategory(ItemInfo.ItemCategory.Floor) == false)
		{
			Dialogs.showAlertOK(this, getString(R.string.myroom_ui_edit_no_floor));
			return;
		}

		boolean useHeart = RoomItemEditor.getInstance().getCostMode() == RoomItemEditor.CostMode.Heart;

		if (RoomItemEditor.getInstance().isModified() == false)
		{
			Dialogs.showAlertConfirm(this, getString(R.string.myroom_alert_no_change), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					RoomItemEditor.getInstance().clear();
					setUiMode(RoomMode.Play, false);
				}
			}, null);

			return;
		}

		// Cost path: 0 gives a plain confirm. Short funds give a notice for hearts, or a shop
		// offer for cookies. Below 50 gives a simple confirm, and 50 or more gives SaveDecoPopup.
		// Example: need 120 with 80 owned reports a shortfall of 40.
		int needCost = RoomItemEditor.getInstance().getNeededCost();

		if(needCost == 0)
		{
			Dialogs.showAlertConfirm(this, getString(R.string.myroom_alert_save_changes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					saveRoomDeco(false);
				}
			}, null);
		}
		else
		{
			int myCost = MyProfile.getProfile().getMyCost();
			if(myCost < needCost)
			{
				if (useHeart)
				{
					String msg = getString(R.string.myroom_alert_save_need_more_heart);
					msg = String.format(msg, StringHelper.getCommaNumber(needCost), StringHelper.getCommaNumber(needCost - myCost));
					Dialogs.showAlertOK(this, msg);
				}
				else
				{
					String msg = getString(R.string.myroom_alert_save_need_more_cookie);

					msg = String.format(msg, StringHelper.getCommaNumber(needCost), StringHelper.getCommaNumber(needCost - myCost));
					Dialogs.showAlertConfirm(this, msg, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							openMyCookie();
						}
					}, null);
				}
			}
			else
			{
				if(needCost < 50)
				{
					int resId;
					if (useHeart)
						resId = R.string.myroom_alert_save_changes_some_heart;
					else
						resId = R.string.myroom_alert_save_changes_some_cookie;

					String msg = String.format(getString(resId), StringHelper.getCommaNumber(needCost));
					Dialogs.showAlertConfirm(this, msg, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							saveRoomDeco(false);
						}
					}, null);
				}
				else
				{
					boolean hasFriend = MyProfile.getProfile().getFriendCount() > 0;
					// The set-as-default option is offered only when the edited room is not
					// already the default room.
					boolean showDefaultOption = MyProfile.getRooms().getDefaultRoomInfo().getRoomNo() != currentRoom.getRoomNo();
					int resId;

					if (useHeart)
						resId = R.string.myroom_alert_save_changes_some_heart;
					else
						resId = R.string.myroom_alert_save_confirm_many_cookie;

					String msg = String.format(getString(resId), StringHelper.getCommaNumber(needCost));
					new SaveDecoPopup(this, popupController, hasFriend, showDefaultOption, msg, new SaveDecoPopup.SaveDecoListener() {
						@Override
						public void onSaveDecoResult(boolean ok, boolean defaultRoom)
						{
							if (!ok) return;
							saveRoomDeco(defaultRoom);
						}
					}).show();
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Request methods
	////////////////////////////////////////////////////////////////////////////////////////////////////
	void requestItemInfo()
	{
		Dialogs.showProgress(this);

		ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("GetItemInfo"));
		request.setTag(9);
		// The cached raw data date is sent as text alongside the request.
		request.addPostBodyVariable("updateDate", RawDataCache.getInstance().getRawDataItemsDate() + "");
		request.setOnCommandResult(this);
		request.execute();
	}

	enum RoomMode
	{
		Init,
		Play,
		PetMenu,
		Edit,
		Empty,
	}

	RoomMode roomMode;

	PhotoPicker photoController;

	UserPetInfo selectedPet;
}
