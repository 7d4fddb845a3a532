package com.qualavik.mylittlepet.ui.main;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.RoomItemInfo;
import com.qualavik.mylittlepet.data.ThemeData;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.en.R;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.manager.AchievementManager;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.HeartManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.RoomItemEditor;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.HorizontalScrollViewEx;
import com.qualavik.mylittlepet.ui.common.OverlayView;
import com.qualavik.mylittlepet.ui.photo.PhotoDecodeTask;
import com.qualavik.mylittlepet.ui.photo.PhotoPicker;
import com.qualavik.mylittlepet.ui.photo.PhotoStateData;
import com.facebook.drawee.view.SimpleDraweeView;

import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import util.Dialogs;
import util.DisplayUtil;
import util.JsonUtil;
import util.Logger;
import util.PrefStore;
import util.StringHelper;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Room screen for the user's own room or a friend's room; ownerType decides which, and many
 * refreshes run only when it is Me.
 */
public class NewMyRoomActivity extends BaseRoomActivity implements View.OnClickListener, Command.CommandListener, PhotoPicker.OnPhotoLoadedListener, HorizontalScrollViewEx.HorizontalViewSizeListener {
    JSONObject roomJson;
    String friendUid;
    int selectedPage;
    String newPetName;
    boolean isVideoAdShown;
    String myMemberUid;
    boolean isShareReady;
    long decoOrderTime;
    DelayedCommand pendingCommand;
    boolean saleInfoLoaded;
    String newPetUid;
    UserPetInfo selectedPet;
    PhotoPicker photoController;
    protected boolean isCookieReady;
    protected boolean pendingEditMode;
    protected FrameLayout mainLayer;
    protected boolean startRoomMode;
    protected boolean needsReload;
    boolean isFriend;
    String ownerUid;
    ArrayAdapter<RawDataItem> itemAdapter;
    int itemAreaSize;
    int buttonAreaSize;
    OwnerType ownerType;
    ArrayList<Command> pendingCommands;
    OverlayView overlayView;
    boolean isFirstLoad;
    boolean isRoomReady;

    enum OwnerType { Unknown, Me, BestFriend, Friend }

    enum RoomMode { Init, Play, PetMenu, Edit, Empty }

    @Override
    public void onUICommand(int commandID, Object data, int param1, int param2) {
        switch (commandID) {
            case 7:
                if (needsReload) {
                    reloadRoomControls();
                }
                updateRoomHeader();
                // The next popup is shown only after a pet or package chance popup closes.
                if (data != null && (data instanceof PetChancePopup || data instanceof PackageChancePopup)) {
                    showNextPopup();
                }
                break;
            case 12:
                refreshAll();
                break;
            case 18:
                openMyCookie();
                break;
            case 5:
                shareActionToKakao(param1, (String)data);
                break;
            case 26:
                applyTheme((ThemeData)data);
                break;
            case 27:
                // Re-reads the current room from the profile by its number so its header shows the
                // latest data.
                currentRoom = MyProfile.getRooms().findMyRoomByNo(currentRoom.getRoomNo());
                updateRoomHeader();
                break;
            case 23:
                showRoomMenu();
                break;
            case 24:
                requestMovePet((UserPetInfo)data);
                break;
            case 22:
                selectRoom(param1);
                break;
            case 25:
                // Only marks the room dirty; the reload happens on the next command 7.
                needsReload = true;
                break;
            default:
                super.onUICommand(commandID, data, param1, param2);
                break;
        }
    }

    @Override
    public void onViewSizeChanged(HorizontalScrollViewEx view, int width, int height, int oldWidth, int oldHeight) {
        // A zero height is ignored; only a real size triggers a reload.
        if (height > 0) {
            // reload the room controls once the new size has been applied
            DelayedCommand command = new DelayedCommand(1L);
            command.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    NewMyRoomActivity.this.reloadRoomControls();
                }
            });
            command.execute();
        }
    }

    @Override
    protected boolean isFriendRoom() {
        return ownerType == OwnerType.Friend;
    }

    void showRoomMenu() {
        MovePetPopup popup = new MovePetPopup(this, popupController, this, currentRoom.getRoomNo());
        popup.show();
    }

    void sendLike() {
        // The like description balloon is hidden before the like is sent.
        View v = mainLayer.findViewById(R.id.layer_like_balloon);
        if (v != null) {
            v.clearAnimation();
            v.setVisibility(View.INVISIBLE);
        }

        Dialogs.showProgress(this);
        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("SetLike"));
        request.setOnCommandResult(this);
        request.addPostBodyVariable("friendUid", friendUid);
        // Tags route responses: 11 for SetLike, 5 for SetPetName, 1 for SetRoomDeco.
        request.setTag(11);
        request.execute();
    }

    void updateLikeBalloon() {
        if (currentRoom == null) {
            return;
        }

        // check like ballon
        View likeBalloon = mainLayer.findViewById(R.id.layer_like);
        boolean canShow = false;

        if (friendUid != null && isFriend && roomJson != null) {
            // Server dates arrive in seconds and are scaled to milliseconds so they compare with
            // the server clock; a missing date reads as 0.
            long roomNoticeDate = JsonUtil.getJsonLong(roomJson, "roomNoticeDate", 0L) * 1000l;
            long likeDate = JsonUtil.getJsonLong(roomJson, "likeDate", 0l) * 1000l;
            int roomNotice = JsonUtil.getJsonInt(roomJson, "roomNotice", 0);
            long currentTime = ServerTimeUtil.getCurrentServerTime();

            // Shown only when the last like is older than the room notice, the notice is less than
            // 24 hours old (86400000 ms), and the notice points at this room, which must be the
            // default room.
            canShow = (likeDate < roomNoticeDate && currentTime < roomNoticeDate + 86400000L && roomNotice == currentRoom.getRoomNo() && currentRoom.isDefault());
        }

        likeBalloon.setVisibility(canShow ? View.VISIBLE : View.GONE);

        if (canShow) {
            AnimationDrawable anim = (AnimationDrawable) ((ImageView)likeBalloon.findViewById(R.id.iv_like)).getDrawable();
            anim.start();

            // The description balloon appears once; the flag is cleared at once, so later showings
            // keep it invisible.
            boolean isFirst = PrefStore.getBoolValue(this, "can.show.like.desc", true);
            View likeDescLayer = likeBalloon.findViewById(R.id.layer_like_balloon);
            likeDescLayer.setVisibility(isFirst ? View.VISIBLE : View.INVISIBLE);
            if (isFirst) {
                PrefStore.setBoolValue(this, "can.show.like.desc", false);
                HelloPetFriend friend = new HelloPetFriend(roomJson);
                String desc = String.format(getString(R.string.myroom_ui_like_room_desc), friend.getName());
                TextView tvDesc = (TextView)likeDescLayer.findViewById(R.id.tv_like_desc);
                tvDesc.setText(desc);
                ViewAnimationHelper.fadeOutAndHideView(likeDescLayer, 2000L, 5000L);
            }
        }
    }

    void checkDecoAchievement() {
        // The deco achievement is requested first when it has a reward and is not yet achieved.
        // Otherwise edit mode opens directly if sale info is loaded, or sale info is fetched
        // first.
        if (AchievementManager.getInstance().getAchievementReward("deco") != null && !AchievementManager.getInstance().isAchieved("deco")) {
            requestDecoAchievement();
        } else {
            if (saleInfoLoaded) {
                showEditMode();
            } else {
                requestItemInfo();
            }
        }
    }

    void setPetName(String name) {
        newPetName = name;

        Dialogs.showProgress(this);
        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("SetPetName"));
        MyProfile.getInstance().addUserDataSerial(request, 1, false);

        request.addPostBodyVariable("petUid", selectedPet.getObjId());
        request.addPostBodyVariable("name", name);

        // The new name travels with the request as its data.
        request.setData(name);
        request.setTag(5);
        request.setOnCommandResult(this);
        request.execute();
    }

    protected void refreshProfile() {
        // update profile info
        if (mainLayer != null && ownerType == OwnerType.Me) {
            TextView tv = (TextView) mainLayer.findViewById(R.id.tv_my_nickname);
            tv.setText(MyProfile.getProfile().getNickname(false));

            ViewAnimationHelper.setMasterGrade((ImageView)mainLayer.findViewById(R.id.iv_master_grade), MyProfile.getProfile().getMasterGrade());

            tv = (TextView) mainLayer.findViewById(R.id.tv_heart_count);
            tv.setText(MyProfile.getProfile().getHeartCountString());
            tv = (TextView) mainLayer.findViewById(R.id.tv_edit_heart);
            tv.setText(MyProfile.getProfile().getHeartCountString());
            tv = (TextView) mainLayer.findViewById(R.id.btn_main_cookie);
            tv.setText(StringHelper.getCommaNumber(MyProfile.getProfile().getCookieCount()));

            SimpleDraweeView iv = (SimpleDraweeView) mainLayer.findViewById(R.id.iv_my_profile);
            iv.setOnClickListener(this);
            String imagePath = MyProfile.getProfile().getProfileImage();
            // An empty image path clears the profile picture.
            if (StringHelper.isEmpty(imagePath)) {
                iv.setImageURI(null);
            } else {
                iv.setImageURI(Uri.parse(imagePath));
            }

            advanceChance();
        }
    }

    @Override
    protected void handleOnCreate(final Bundle savedInstanceState) {
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "handleOnCreate");
        }
        setContentView(R.layout.activity_new_my_room);
        super.handleOnCreate(savedInstanceState);
        setYoutubeBranchIcon();

        // The photo picker is rebuilt only when a capture was in progress when the state was
        // saved.
        if (PhotoPicker.isCapturing(savedInstanceState)) {
            photoController = new PhotoPicker();
            photoController.handleOnCreate(savedInstanceState, this);
        }

        newPetUid = getIntent().getStringExtra("newPetUid");

        friendUid = readFriendUid();
        // A null or empty uid means the user's own room. It is normalized to null so later null
        // checks on friendUid mean "own room".
        if (StringHelper.isEmpty(friendUid)) {
            ownerUid = MyProfile.getInstance().getMemberUid();
            friendUid = null;
        }

        itemAreaSize = DisplayUtil.PixelFromDP(180.0F);
        buttonAreaSize = (int)AppState.getInstance().VpToPixel(50.0F);

        // register observer
        EventDispatcher.getInstance().registerObserver(49, this);
        EventDispatcher.getInstance().registerObserver(27, this);
        EventDispatcher.getInstance().registerObserver(60, this);
        EventDispatcher.getInstance().registerObserver(74, this);
        EventDispatcher.getInstance().registerObserver(90, this);
        EventDispatcher.getInstance().registerObserver(93, this);
        EventDispatcher.getInstance().registerObserver(94, this);
        EventDispatcher.getInstance().registerObserver(99, this);
        myMemberUid = MyProfile.getInstance().getMemberUid();
        checkStorageSpace();
    }

    protected void onFeedResult(ApiRequest cmd) {
        // The finished command leaves the pending list whatever its outcome.
        pendingCommands.remove(cmd);

        int errorCode = cmd.getErrorCode();
        PetControl control = (PetControl) cmd.getData();
        if (errorCode == 0) {
            MyProfile.getInstance().setLoginData(cmd.getBody(), false);

            // set feeding scenario
            int feedCount = 0;
            if (control != null) {
                control.playNewScenarioByEvent("feed", true);
                control.getUserPetInfo().updateFeedTime(ServerTimeUtil.getCurrentServerTime());
                feedCount = 1;
            } else {
                // With no single target, every pet is fed, each starting 500 ms after the previous
                // one: the third pet starts at 1000 ms. feedCount ends equal to the pet count.
                long delay = 0l;
                for (PetControl petControl: petControls) {
                    petControl.playNewScenarioByEvent("feed", null, true, delay, null);
                    petControl.getUserPetInfo().updateFeedTime(ServerTimeUtil.getCurrentServerTime());
                    delay += 500L;
                    feedCount++;
                }
            }

            refreshOwnerView();
            showMinusAnimation(feedCount);
            AppState.getInstance().trackCookieEvent("feed", feedCount);
        } else {
            Dialogs.showAlertOK(this, cmd.getErrorMsg());
        }
        // Feed buttons are refreshed on both success and failure.
        updateFeedButtons();
    }


    protected void saveRoomDeco(boolean isNotice) {
        // Stamped only while zero; a nonzero value is reused, so repeated saves send the same
        // orderId.
        if (decoOrderTime == 0l) {
            decoOrderTime = ServerTimeUtil.getCurrentServerTime();
        }
        isShareReady = isNotice;

        Dialogs.showProgress(this);
        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("SetRoomDeco"));
        request.setOnCommandResult(this);
        request.setTag(1);

        RoomItemEditor.CostMode costMode = RoomItemEditor.getInstance().getCostMode();
        // "H" when paying with hearts, "C" for any other cost mode.
        request.addPostBodyVariable("costType", (costMode == RoomItemEditor.CostMode.Heart) ? "H" : "C");

        request.addPostBodyVariable("roomNo", "" + currentRoom.getRoomNo());
        request.addPostBodyVariable("orderId",  "" + decoOrderTime);

        if (isNotice) {
            request.addPostBodyVariable("isNotice", "Y");
        }

        // Runs before the item strings are built, so they reflect the checked added items.
        RoomItemEditor.getInstance().checkAddedItems();
        ArrayList<RoomItemInfo> photoList = new ArrayList<RoomItemInfo>();
        // The added- and modified-item strings both append to photoList, so its order, and the
        // img_N names built from it, follow the order of these calls.
        String strAddedItems = RoomItemEditor.getInstance().getAddedItemsString(photoList);
        String strRemovedItems = RoomItemEditor.getInstance().getRemovedItemsString();
        String strModifiedItems = RoomItemEditor.getInstance().getModifiedItemsString(photoList);

        request.setData(RoomItemEditor.getInstance().getNeededCost());

        // Each item list is posted only when non-null, so an empty category sends no field.
        if (strAddedItems != null) {
            request.addPostBodyVariable("itemsAdd", strAddedItems);
        }

        if (strRemovedItems != null) {
            request.addPostBodyVariable("itemsDel", strRemovedItems);
        }

        if (strModifiedItems != null) {
            request.addPostBodyVariable("itemsMod", strModifiedItems);
        }

        // With no photos the request goes out at once; otherwise it waits until all photos are
        // decoded.
        int cnt = photoList.size();
        if (cnt == 0) {
            request.execute();
        } else {
            PhotoStateData[] pictures = new PhotoStateData[cnt];
            RoomItemInfo info;
            for (int i=0; i<cnt; i++) {
                info = photoList.get(i);
                pictures[i] = new PhotoStateData(info.getItemData());
                if (info.getObjId() == null) {
                    // New photos have no objId and are named by their 1-based position. For [new,
                    // existing "p9", new] the names are img_1, p9, img_3.
                    pictures[i].setData("img_" + (i + 1));  // set filename
                } else {
                    pictures[i].setData(info.getObjId());
                }
            }

            PhotoDecodeTask task = new PhotoDecodeTask(pictures, 1024, 160, 160, false);

            // The request rides on the task so the completion listener can finish and send it.
            task.setData(request);
            task.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    // all photos loaded
                    PhotoDecodeTask task = (PhotoDecodeTask)cmd;
                    PhotoStateData[] pictures = task.getPhotoList();
                    int cnt = pictures.length;

                    boolean success = true;
                    for (PhotoStateData photo: pictures) {
                        // A single photo without a bitmap or thumbnail aborts the whole save.
                        // Progress is hidden, a low-memory alert is shown, and the deco request is
                        // never executed.
                        if (photo.getBitmap() == null || photo.getThumbnail() == null) {
                            success = false;
                            break;
                        }
                    }

                    if (!success) {
                        Dialogs.hideProgress(NewMyRoomActivity.this);
                        Dialogs.showAlertOK(NewMyRoomActivity.this, getString(R.string.photo_alert_low_memory));
                        return;
                    }

                    StringBuffer buffer = new StringBuffer();
                    ApiRequest request = (ApiRequest)cmd.getData();

                    // image[i] and thumb[i] are 0-based and follow the same order as the comma
                    // list in imageInfo. For three photos the list could be "img_1,p9,img_3".
                    for (int i=0; i<cnt; i++) {
                        PhotoStateData photo = pictures[i];
                        request.addJPGBitmapVariable("image[" + i + "]", photo.getBitmap());
                        request.addJPGBitmapVariable("thumb[" + i + "]", photo.getThumbnail());

                        if (i > 0) {
                            buffer.append(",");
                        }
                        buffer.append(photo.getData());
                    }
                    request.addPostBodyVariable("imageInfo", buffer.toString());

                    request.execute();
                }
            });

            task.execute();
        }
    }

    void updateRoomHeader() {
        if (currentRoom == null) {
            return;
        }

        // For the user's own room, the room is re-read from the profile before the header is
        // drawn.
        if (ownerType == OwnerType.Me) {
            currentRoom = MyProfile.getRooms().findMyRoomByNo(currentRoom.getRoomNo());
        }

        ((TextView)mainLayer.findViewById(R.id.tv_my_room_name)).setText(currentRoom.getRoomName());

        boolean isDefault = currentRoom.isDefault();
        mainLayer.findViewById(R.id.iv_default_room).setVisibility(isDefault ? View.VISIBLE : View.GONE);

        int colorIndex = currentRoom.getColor();
        int resID;

        // Folds any color index into 1..7 so room colors repeat every seven: 8 gives 1, 9 gives 2,
        // 14 gives 7. Zero or negative indexes come out at 0 or below and fall to the default
        // background.
        switch (((colorIndex - 1) % 7) + 1) {
            case 2:
                resID = R.drawable.bg_btn_room_2;
                break;
            case 3:
                resID = R.drawable.bg_btn_room_3;
                break;
            case 4:
                resID = R.drawable.bg_btn_room_4;
                break;
            case 5:
                resID = R.drawable.bg_btn_room_5;
                break;
            case 6:
                resID = R.drawable.bg_btn_room_6;
                break;
            case 7:
                resID = R.drawable.bg_btn_room_7;
                break;
            default:
                resID = R.drawable.bg_btn_room_1;
                break;
        }

        mainLayer.findViewById(R.id.view_bg_my_room_button).setBackgroundResource(resID);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        onResumeRefresh();
    }

    void onSaleInfoResult(ApiRequest cmd) {
        if (cmd.getErrorCode() == 0) {
            saleInfoLoaded = true;
            RawDataCache cache = RawDataCache.getInstance();
            cache.updateItemSaleInfo(cmd.getBody());
        } else {
            // A failed sale-info request is tolerated when cached item data exists (nonzero date).
            // Only with no cache does it alert and stay out of edit mode.
            if (RawDataCache.getInstance().getRawDataItemsDate() == 0) {
                Dialogs.showAlertOK(this, cmd.getErrorMsg());
                return;
            }
        }

        // show edit mode
        showEditMode();
    }

    void showEditMode() {
        HeartManager.getInstance().syncCount(true);
        isCookieReady = false;
        // While a video ad is available, edit mode is deferred through pendingEditMode instead of
        // being entered now.
        if (!isVideoAdAvailable()) {
            setUiMode(RoomMode.Edit, false);
        } else {
            pendingEditMode = true;
        }
    }

    protected void updateCostView() {
        boolean isHeart = (RoomItemEditor.getInstance().getCostMode() == RoomItemEditor.CostMode.Heart);
        int cost = RoomItemEditor.getInstance().getNeededCost();

        int id = isHeart ? R.id.tv_heart_cost : R.id.tv_cookie_cost;
        TextView tv = (TextView) findViewById(id);
        // With no cost view present, the adapter is not invalidated either.
        if (tv == null) {
            return;
        }

        String strCost = StringHelper.getCommaNumber(cost);
        tv.setText(strCost);

        if (itemAdapter != null) {
            itemAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        updateVideoAdButton();
    }

    protected void onRoomInfoResult(ApiRequest request) {
        // On error, retry asks for the user info again and cancel closes the screen. Nothing from
        // the body is read.
        if (request.getErrorCode() != 0) {
            Dialogs.showAlertConfirm(this, true, request.getErrorMsg(), getString(R.string.common_button_retry), getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestUserInfo();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            return;
        }

        // Requires a non-null friendUid; this result is handled as a friend's room, never as Me.
        if (friendUid.equals(MyProfile.getProfile().getBestFriendUid())) {
            ownerType = OwnerType.BestFriend;
        } else {
            ownerType = OwnerType.Friend;
        }

        roomJson = request.getBody();

        // A missing isFriend field counts as "N".
        isFriend = "Y".equals(JsonUtil.getJsonString(roomJson, "isFriend", "N"));

        // get rooms
        JSONArray jsonArray;
        int i, cnt;

        jsonArray = JsonUtil.getJsonArray(roomJson, "rooms");
        cnt = jsonArray.length();

        rooms = new UserRoomInfo[cnt];
        for (i=0; i<cnt; i++) {
            rooms[i] = new UserRoomInfo(JsonUtil.getJsonObject(jsonArray, i));
        }

        // load user's pets
        jsonArray = JsonUtil.getJsonArray(roomJson, "pets");
        cnt = jsonArray.length();

        pets = new UserPetInfo[cnt];
        for (i=0; i<cnt; i++) {
            pets[i] = new UserPetInfo(JsonUtil.getJsonObject(jsonArray, i));
            // Pets are tagged with the friend uid only when viewing a friend's room.
            if (friendUid != null) {
                pets[i].setFriendUid(friendUid);
            }
        }

        if (ownerType == OwnerType.BestFriend) {
            HeartManager.getInstance().updateBestFriendTodayHeartInfo(roomJson, true);
        }
        // updateLikeBalloon returns early while currentRoom is null, so it runs after the mode is
        // set.
        setUiMode(defaultRoomMode(), true);
        updateLikeBalloon();
    }

    void updateChanceLayer(boolean isShownPopup) {
        View layer = findViewById(R.id.layer_chance);
        // The chance layer is hidden in edit mode or when ads are not shown.
        layer.setVisibility((isEditMode() || !isAdsShown()) ? View.GONE : View.VISIBLE);

        if (isShownPopup) {
            ImageView ivIcon = (ImageView)layer.findViewById(R.id.iv_chance_anim);
            TextView tvTitle = (TextView)layer.findViewById(R.id.tv_chance_name);

            ivIcon.setImageResource(R.drawable.anim_pet_chance_2);
            tvTitle.setText(getString(R.string.myroom_ui_title_pet_chance_2));

            AnimationDrawable anim = (AnimationDrawable)(ivIcon.getDrawable());
            anim.start();
        }

        String pcProc = MyProfile.getProfile().getPc2Proc();
        // Time left in the 24-hour window that starts at the pc2 begin date; negative once the
        // window has passed.
        long remainTime = (MyProfile.getProfile().getPc2BeginDate() + 3600000 * 24L) - ServerTimeUtil.getCurrentServerTime();
        int minute = (int)(remainTime / 3600000L);

        int hours = minute / 24;
        int minutes = minute - (hours * 24);

        // A null process text is formatted as an empty string.
        if (pcProc == null) {
            pcProc = "";
        }
        String html = String.format(getString(R.string.myroom_ui_chance_remain), hours, minutes, pcProc);

        TextView tvTime =(TextView)layer.findViewById(R.id.tv_chance_remain_time);
        tvTime.setText(Html.fromHtml(html));
    }
}
