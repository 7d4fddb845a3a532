/*
 * Shows a profile popup, either the signed-in user's own profile or another user's, picked by
 * whether the intent's friend uid is null or matches the signed-in member uid. Another user's data
 * comes from a GetUserInfo request into profileJson, while the own profile reads cached MyProfile
 * and RawDataCache data and a user-data refresh. The user can send friend and best-friend
 * requests, change the nickname or profile photo, and open the pet book or room screens. All
 * server calls report to onCommandCompleted, which routes each one by its integer tag. Several
 * success dialogs set finishOnReturn, so the popup closes on the next user-data refresh.
 */
package com.qualavik.mylittlepet.ui.friend;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.FriendPet;
import com.qualavik.mylittlepet.data.HeartReward;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.data.cache.UserProfile;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.BadWordFilter;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.PetMasterBadgeView;
import com.qualavik.mylittlepet.ui.main.NewMyRoomActivity;
import com.qualavik.mylittlepet.ui.photo.PhotoDecodeTask;
import com.qualavik.mylittlepet.ui.photo.PhotoPicker;
import com.qualavik.mylittlepet.ui.photo.PhotoStateData;
import com.facebook.drawee.view.SimpleDraweeView;

import app.command.ApiRequest;
import app.command.Command;
import app.command.EventDispatcher;
import util.Dialogs;
import util.DisplayUtil;
import util.JsonUtil;
import util.StringHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfileActivity extends BaseActivity implements Command.CommandListener, PhotoPicker.OnPhotoLoadedListener {

    /**
     * Uid of the profile's owner, read from the "friendUid" intent extra. A null value means the
     * signed-in user's own profile.
     */
    String friendUid;
    /**
     * Set from the "hideVisit" extra. When true, another user's profile hides its visit-room
     * button and wires no click handler to it.
     */
    boolean hideVisitButton;
    /**
     * Body of the last successful GetUserInfo response, assigned only in onUserInfoResult. While
     * it is null, another user's profile shows "-" placeholders and no room or badge data.
     */
    JSONObject profileJson;
    /**
     * Set when a photo pick starts, or when onCreate restores a capture in progress. The lifecycle
     * overrides forward to it only when it is non-null.
     */
    PhotoPicker photoPicker;
    /**
     * Set by success dialogs just before they refresh user data, so onUserDataLoaded closes the
     * popup after rebinding.
     */
    boolean finishOnReturn;

    /**
     * Fixed screen name passed to the base activity's tracking hook.
     */
    @Override
    protected String getTrackingName() {
        return "프로필";
    }

    /**
     * Single callback for every ApiRequest this activity sends. It hides the progress dialog
     * first, then routes by tag: 1 user info, 2 friend request, 3 and 4 best-friend request or
     * delete, 5 profile save. Any other tag only hides the progress dialog.
     */
    @Override
    public void onCommandCompleted(Command command) {

        Dialogs.hideProgress(this);

        switch (command.getTag()) {
            case 1:
                onUserInfoResult((ApiRequest)command);
                break;
            case 2:
                onFriendRequestResult((ApiRequest)command);
                break;
            case 3:
            case 4:
                onBestFriendResult((ApiRequest)command);
                break;
            case 5:
                onSetProfileResult((ApiRequest)command);
                break;
        }

    }

    void onUserInfoResult(ApiRequest request) {

        // On failure the popup offers retry or cancel. Retry repeats the whole request, and cancel
        // closes the popup, because a foreign profile has nothing useful to show without data.
        if (request.getErrorCode() != 0) {
            Dialogs.showAlertConfirm(this, true, request.getErrorMsg(), getString(R.string.common_button_retry), getString(R.string.common_button_cancel),
            new DialogInterface.OnClickListener() {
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

        // setupListeners is called again on success so that bindUserProfile replaces the
        // placeholder values with the fetched JSON. Re-registering the click listeners just
        // replaces the earlier ones.
        profileJson = request.getBody();
        setupListeners();

    }

    void requestUserInfo() {

        // The own profile needs no GetUserInfo call. It refreshes cached user data instead, and
        // the result reaches the screen through onUserDataLoaded.
        if (isMyProfile()) {
            fetchUserData(true, 191);
        }
        else {
            Dialogs.showProgress(this);

            ApiRequest apiRequest = new ApiRequest(this, PetUtils.getAPIUrl("GetUserInfo"));
            apiRequest.addPostBodyVariable("targetUid", friendUid);
            apiRequest.setOnCommandResult(this);
            apiRequest.setTag(1);
            apiRequest.execute();
        }
    }

    /**
     * True for a null uid or the signed-in member's own uid. This decides the layout, which bind
     * method runs, which data source is used, and whether openPetBook passes the uid.
     */
    boolean isMyProfile() {
        return  (friendUid == null) ||
                friendUid.equals(MyProfile.getInstance().getMemberUid());
    }

    /**
     * Wires the close and pet-book handlers and then binds the content. It runs once from onCreate
     * before any data arrives, and again after GetUserInfo succeeds.
     */
    void setupListeners() {

        findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_petbook_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPetBook();
            }
        });

        if (isMyProfile()) {
            bindMyProfile();
        }
        else {
            bindUserProfile();
        }

    }

    /**
     * Level 0 gets a dedicated "no level" string. Any other level is comma-grouped by
     * StringHelper.getCommaNumber and inserted into the level format, for example 12345 becomes
     * "12,345".
     */
    String getLevelText(int lv) {
        if (lv == 0) {
            return getString(R.string.game_ui_no_level);
        }
        else {
            return String.format(getString(R.string.game_ui_profile_level), StringHelper.getCommaNumber(lv));
        }
    }

    /**
     * Binds another user's profile from profileJson, or "-" placeholders while it is null. It then
     * chooses the friend buttons from the isFriend flag and the locally cached best-friend uid,
     * and rebuilds the 14 room slots and badge only when JSON is present.
     */
    void bindUserProfile() {

        // Stays false while no JSON has arrived, so the placeholder state shows the request-friend
        // button.
        boolean isMyFriend = false;

        if (profileJson == null) {
            ViewAnimationHelper.setPhotoImageView((SimpleDraweeView) findViewById(R.id.iv_profile), null);
            ViewAnimationHelper.setTextView(this, R.id.tv_nickname, "-");
            ViewAnimationHelper.setMasterGrade((ImageView)findViewById(R.id.iv_master_grade), 0);
            ViewAnimationHelper.setTextView(this, R.id.tv_heart_count, "-");
            ViewAnimationHelper.setTextView(this, R.id.tv_friend_count, "-");
            ViewAnimationHelper.setTextView(this, R.id.tv_pet_count, "-");
            ViewAnimationHelper.setTextView(this, R.id.tv_game_level, "-");
        }
        else {
            ViewAnimationHelper.setPhotoImageView((SimpleDraweeView) findViewById(R.id.iv_profile), JsonUtil.getJsonString(profileJson, "profileImage"));
            ((TextView)findViewById(R.id.tv_nickname)).setText(JsonUtil.getJsonString(profileJson, "nickname"));
            int grade = JsonUtil.getJsonInt(profileJson, "masterGrade", 0);
            ViewAnimationHelper.setMasterGrade((ImageView)findViewById(R.id.iv_master_grade), grade);
            ((TextView)findViewById(R.id.tv_heart_count)).setText(PetUtils.getHeartCountString(JsonUtil.getJsonInt(profileJson, "heart", 0)));
            ((TextView)findViewById(R.id.tv_game_level)).setText(getLevelText(JsonUtil.getJsonInt(profileJson, "level", 0)));

            // Only the exact value "Y" counts as a friend. A missing key defaults to "N".
            isMyFriend = "Y".equals(JsonUtil.getJsonString(profileJson, "isFriend", "N"));

            ViewAnimationHelper.setTextView(this, R.id.tv_friend_count, StringHelper.getCommaNumber(JsonUtil.getJsonInt(profileJson, "friendCnt", 0)));

            JSONArray petArray = JsonUtil.getJsonArray(profileJson, "pets");
            // For another user the pet count is the raw length of the pets array. The own profile
            // counts only pets whose status is 1.
            ViewAnimationHelper.setTextView(this, R.id.tv_pet_count, StringHelper.getCommaNumber(petArray.length()));
        }

        String bestFriendUid = MyProfile.getProfile().getBestFriendUid();
        // Best-friend state comes from the signed-in user's cached profile, not from the fetched
        // JSON, so clearing it locally flips these views at once.
        boolean isMyBestFriend = friendUid.equals(bestFriendUid);

        // For a friend, only one of the two best-friend buttons shows: "on" when this user is not
        // yet the best friend, "off" when they already are.
        if (isMyFriend) {
            findViewById(R.id.btn_request_friend).setVisibility(View.GONE);

            View btnOn = findViewById(R.id.btn_best_friend_on);
            btnOn.setVisibility(isMyBestFriend ? View.GONE : View.VISIBLE);
            btnOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmSetBestFriend();
                }
            });
            View btnOff = findViewById(R.id.btn_best_friend_off);
            btnOff.setVisibility(isMyBestFriend ? View.VISIBLE : View.GONE);
            btnOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmResetBestFriend();
                }
            });
        }
        else {
            // For a non-friend, the request button shows and both best-friend buttons are hidden.
            View btnRequest = findViewById(R.id.btn_request_friend);
            btnRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRequestFriend();
                }
            });
            btnRequest.setVisibility(View.VISIBLE);

            findViewById(R.id.btn_best_friend_on).setVisibility(View.GONE);
            findViewById(R.id.btn_best_friend_off).setVisibility(View.GONE);
        }

        findViewById(R.id.iv_best_friend).setVisibility(isMyBestFriend ? View.VISIBLE : View.GONE);

        if (hideVisitButton) {
            findViewById(R.id.btn_visit_room).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.btn_visit_room).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMyRoom();
                }
            });

            // The two room labels are mutually exclusive and switch on best-friend status. They
            // are only updated when the visit button is shown.
            findViewById(R.id.tv_friend_room).setVisibility(isMyBestFriend? View.GONE : View.VISIBLE);
            findViewById(R.id.tv_best_friend_room).setVisibility(isMyBestFriend? View.VISIBLE : View.GONE);
        }

        // json 데이터 있을때는 방 소유 정보를 갱신한다.
        if (profileJson !=  null) {
            // Turns each entry of the "rooms" array into a UserRoomInfo so the slot loop below can
            // test ownership and default status by color.
            JSONArray roomArray = JsonUtil.getJsonArray(profileJson, "rooms");
            UserRoomInfo[] roomList = new UserRoomInfo[roomArray.length()];
            for(int i = 0 ; i < roomList.length ; i++) {
                roomList[i] = new UserRoomInfo(JsonUtil.getJsonObject(roomArray, i));
            }

            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout container = findViewById(R.id.layer_room_container);
            int roomSize = DisplayUtil.PixelFromDP(36.5f);
            LinearLayout.LayoutParams roomParam = new LinearLayout.LayoutParams(roomSize, roomSize);
            // The container is cleared first because this method runs on every rebind. Without
            // this, each refresh would append another 14 slots.
            container.removeAllViews();

            // One slot per room color 1 through 14, whether owned or not. Unowned rooms are dimmed
            // to 0.15 alpha. The default label uses INVISIBLE rather than GONE, so every slot
            // keeps the same layout.
            for(int color = 1 ; color <= 14 ; color++) {
                View slotView = ViewAnimationHelper.safeInflate(inflater, R.layout.view_friend_room, null);
                ImageView imgRoom = (ImageView)slotView.findViewById(R.id.iv_room);
                imgRoom.setImageResource(PetUtils.getRoomImageRes(color));

                boolean isOwned = isRoomOwned(roomList, color);
                imgRoom.setAlpha(isOwned ? 1.0f : 0.15f);

                slotView.findViewById(R.id.tv_default).setVisibility(isRoomDefault(roomList, color) ? View.VISIBLE : View.INVISIBLE);
                container.addView(slotView, roomParam);
            }

            PetMasterBadgeView masterBadgeView = findViewById(R.id.view_badge);
            // Wraps the same JSON to find the most recent badge pet and the badge count for that
            // pet id, which feed the badge view.
            HelloPetFriend friend = new HelloPetFriend(profileJson);
            FriendPet lastBadge = friend.getLastBadgeInfo();
            masterBadgeView.setBadgeInfo(lastBadge.getPetId(), friend.getBadgeCountWithPetId(lastBadge.getPetId()));
            masterBadgeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPetBook();
                }
            });
        }
    }

    /**
     * Binds the signed-in user's profile from cached data. That includes heart-reward progress,
     * the edit handlers for photo and nickname, the badge, and the 14 room slots. It runs from
     * setupListeners, onUserDataLoaded and after a successful profile save.
     */
    void bindMyProfile() {

        UserProfile profile = MyProfile.getProfile();
        ViewAnimationHelper.setPhotoImageView((SimpleDraweeView) findViewById(R.id.iv_profile), profile.getProfileImage());
        ((TextView)findViewById(R.id.tv_nickname)).setText(profile.getNickname(false));
        ViewAnimationHelper.setMasterGrade((ImageView)findViewById(R.id.iv_master_grade), profile.getMasterGrade());
        ((TextView)findViewById(R.id.tv_heart_count)).setText(profile.getHeartCountString());
        ((TextView)findViewById(R.id.tv_game_level)).setText(getLevelText(profile.getGameLevel()));

        ViewAnimationHelper.setTextView(this, R.id.tv_friend_count, StringHelper.getCommaNumber(profile.getFriendCount()));

        UserPetInfo[] petList = MyProfile.getPets().getMyPetInfos();
        // Counts only pets whose status is 1, so pets in other states are excluded from the shown
        // total.
        int petCount = 0;
        for(UserPetInfo pet : petList) {
            if (pet.getStatus() == 1) petCount++;
        }
        ViewAnimationHelper.setTextView(this, R.id.tv_pet_count, StringHelper.getCommaNumber(petCount));

        long heart = profile.getHeart();
        HeartReward[] rewards = RawDataCache.getInstance().getHeartRewards();
        // Three slots: [0] the last reached reward, [1] the next unreached one, [2] the one after
        // it. Any slot can stay null.
        HeartReward[] rewardSlot = new HeartReward[] {null, null, null};

        // Walks the rewards in array order. Each reached goal overwrites slot 0, the first
        // unreached goal fills slot 1, and the second fills slot 2 and stops the loop. With goals
        // 100, 300, 600 and 1000 and 350 hearts, the slots become 300, 600 and 1000.
        for(int i = 0 ; i < rewards.length ; i++) {
            HeartReward reward = rewards[i];
            long goal = reward.getGoal();
            if (heart >= goal) {
                rewardSlot[0] = reward;
            }
            else {
                if (rewardSlot[1] != null) {
                    rewardSlot[2] = reward;
                    break;
                }
                rewardSlot[1] = reward;
            }
        }

        bindRewardSlot((FrameLayout) findViewById(R.id.layer_reward_1), rewardSlot[0], 0);
        bindRewardSlot((FrameLayout) findViewById(R.id.layer_reward_2), rewardSlot[1], 1);
        bindRewardSlot((FrameLayout) findViewById(R.id.layer_reward_3), rewardSlot[2], 2);

        String nextRewardText;
        // With no unreached reward, a fixed "no next reward" message shows. Otherwise the gap is
        // shown: in the example above, 600 minus 350 gives 250.
        if (rewardSlot[1] == null) {
            nextRewardText = getString(R.string.toystore_alert_no_next_reward);
        }
        else {
            long left = rewardSlot[1].getGoal() - heart;
            nextRewardText = String.format(getString(R.string.toystore_alert_reward_balloon), StringHelper.getCommaNumber(left));
        }

        ((TextView)findViewById(R.id.tv_next_heart_reward)).setText(Html.fromHtml(nextRewardText.replace("\n", "<BR/>")));

        // touch events
        findViewById(R.id.btn_edit_profile_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickProfileImage();
            }
        });

        findViewById(R.id.layer_nickname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNicknameEditDialog();
            }
        });

        // load pet master medal
        PetMasterBadgeView masterBadgeView = findViewById(R.id.view_badge);
        // The own badge comes from the cached pet list: its most recent badge pet, plus the badge
        // count for that pet id.
        UserPetInfo lastBadge = MyProfile.getPets().getLastBadgeInfo();
        masterBadgeView.setBadgeInfo(lastBadge.getPetId(), MyProfile.getPets().getMyBadgeCount(lastBadge.getPetId()));
        masterBadgeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPetBook();
            }
        });

        // load rooms
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout container = findViewById(R.id.layer_room_container);
            int roomSize = DisplayUtil.PixelFromDP(36.5f);
            LinearLayout.LayoutParams roomParam = new LinearLayout.LayoutParams(roomSize, roomSize);
            // Cleared before rebuilding, since this method runs again after every data refresh and
            // profile save.
            container.removeAllViews();

            UserRoomInfo[] roomList = MyProfile.getRooms().getMyRoomInfos();
            // Same 14-slot layout as another user's profile, but ownership comes from the cached
            // room list.
            for(int color = 1 ; color <= 14 ; color++) {
                View slotView = ViewAnimationHelper.safeInflate(inflater, R.layout.view_friend_room, null);
                ImageView imgRoom = (ImageView)slotView.findViewById(R.id.iv_room);
                imgRoom.setImageResource(PetUtils.getRoomImageRes(color));

                boolean isOwned = isRoomOwned(roomList, color);
                imgRoom.setAlpha(isOwned ? 1.0f : 0.15f);

                slotView.findViewById(R.id.tv_default).setVisibility(isRoomDefault(roomList, color) ? View.VISIBLE : View.INVISIBLE);
                container.addView(slotView, roomParam);
            }
        }

    }

    /**
     * A foreign profile passes its uid so the pet book shows that user's pets. The own profile
     * passes no extra.
     */
    void openPetBook() {
        Intent intent = new Intent(this, PetBookActivity.class);
        if (!isMyProfile()) intent.putExtra("friendUid", friendUid);
        startActivity(intent);
    }

    /**
     * Passes friendUid as it stands, so the room screen gets the visited user's uid.
     */
    void openMyRoom() {
        Intent intent = new Intent(this, NewMyRoomActivity.class);
        intent.putExtra("friendUid", friendUid);
        startActivity(intent);
    }

    /**
     * A new picker is created for each pick and kept in the field, so the activity-result,
     * permission and save-state callbacks can reach it.
     */
    void pickProfileImage() {
        photoPicker = new PhotoPicker();
        photoPicker.takeSinglePhotoFromAlbum(this, 3, this);
    }

    /**
     * The entered text is trimmed and saved with no image. Length and bad-word checks happen in
     * saveProfile.
     */
    void showNicknameEditDialog() {
        Dialogs.showAlertEdit(this, getString(R.string.setting_alert_edit_nickname), getString(R.string.setting_alert_edit_nickname_desc), "", "",
        new Dialogs.AlertEditListener() {
            @Override
            public void onAlertEditResult(int code, Object tag, String enteredText) {
                String nickname = enteredText.trim();
                saveProfile(nickname, null, null);
            }

            @Override
            public void onAlertEditCancelled(int code, Object tag) {

            }
        });

    }

    /**
     * Shared by the nickname edit and the photo upload. The nickname is cut to the max_name_length
     * resource and checked by BadWordFilter. A non-null message from the filter is shown and
     * nothing is sent; otherwise a SetProfile request with tag 5 goes out.
     */
    void saveProfile(String nickname, Bitmap image, Bitmap thumb) {
        int nicknameLen = getResources().getInteger(R.integer.max_name_length);
        // A null nickname skips truncation. For example, with a limit of 10, a 14-character name
        // is cut to its first 10 characters.
        if (nickname != null && nickname.length() > nicknameLen) {
            nickname = nickname.substring(0, nicknameLen);
        }

        String showMsg = BadWordFilter.getInstance().checkBadWords(nickname);
        if (showMsg != null) {
            Dialogs.showAlertOK(this, showMsg);
        }
        else {
            Dialogs.showProgress(this);

            ApiRequest apiRequest = new ApiRequest(this, PetUtils.getAPIUrl("SetProfile"));
            MyProfile.getInstance().addUserDataSerial(apiRequest, 0, false);
            apiRequest.setTag(5);
            // The nickname is stored on the request, so onSetProfileResult can apply it locally if
            // the response has no body.
            apiRequest.setData(nickname);

            apiRequest.setOnCommandResult(this);
            apiRequest.addPostBodyVariable("nickname", nickname);
            // Both full image and thumbnail are attached only for a photo update. A nickname-only
            // save sends text fields alone.
            if (image != null) {
                apiRequest.addJPGBitmapVariable("image", image);
                apiRequest.addJPGBitmapVariable("thumb", thumb);
            }
            apiRequest.execute();
        }
    }


    /**
     * Only the first picked file is used. It is decoded in the background, and a successful decode
     * triggers a profile save that keeps the current nickname.
     */
    @Override
    public void onPhotoLoaded(String[] filenames) {
        if (filenames == null || filenames.length == 0) return;

        PhotoStateData[] loadList = new PhotoStateData[1];
        loadList[0] = new PhotoStateData(filenames[0]);

        Dialogs.showProgress(this);

        PhotoDecodeTask decodeTask = new PhotoDecodeTask(loadList, 1024, 160, 160, false);
        decodeTask.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                Dialogs.hideProgress(UserProfileActivity.this);

                PhotoDecodeTask decTask = (PhotoDecodeTask)command;
                PhotoStateData[] photoList = decTask.getPhotoList();
                PhotoStateData photoData = null;
                // A missing list, an empty list, or a null bitmap all count as a failed decode.
                // They show the low-memory alert instead of uploading.
                if (photoList != null && photoList.length > 0 && photoList[0].getBitmap() != null) {
                    photoData = photoList[0];
                }

                if (photoData == null) {
                    Dialogs.showAlertOK(UserProfileActivity.this, getString(R.string.photo_alert_low_memory));
                }
                else {
                    // Sends the current nickname along with the new images, so the save keeps it.
                    saveProfile(MyProfile.getProfile().getNickname(true), photoData.getBitmap(), photoData.getThumbnail());
                }

            }
        });
        decodeTask.execute();

    }



    /**
     * The picker is restored before anything else, so a capture that was in progress when the
     * activity was recreated can still deliver its result. The layout depends on isMyProfile, so
     * the intent extras are read before setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PhotoPicker.isCapturing(savedInstanceState)) {
            photoPicker = new PhotoPicker();
            photoPicker.handleOnCreate(savedInstanceState, this);
        }

        friendUid = getIntent().getStringExtra("friendUid");
        hideVisitButton = getIntent().getBooleanExtra("hideVisit", false);

        setContentView(isMyProfile() ? R.layout.activity_my_profile : R.layout.activity_user_profile);
        // The first bind happens before any data arrives. A foreign profile shows placeholders
        // until GetUserInfo returns.
        setupListeners();

        requestUserInfo();
    }

    /**
     * Rebinds whichever profile view applies whenever base user data loads. When a success dialog
     * has set finishOnReturn, the popup closes after this refresh.
     */
    @Override
    protected void onUserDataLoaded(boolean updated) {
        super.onUserDataLoaded(updated);

        if (isMyProfile()) {
            bindMyProfile();
        }
        else {
            bindUserProfile();
        }

        if (finishOnReturn) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The picker gets the first chance to handle the result. The super method runs only when
        // no picker exists or the picker doesn't claim the request.
        if (photoPicker == null || !photoPicker.handleOnActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same forwarding order as activity results, for permission responses the picker may be
        // waiting on.
        if (photoPicker == null || !photoPicker.handleOnRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the picker's state so onCreate can detect and restore an in-progress capture.
        if (photoPicker != null) {
            photoPicker.handleOnSaveInstanceState(outState);
        }
    }

    /**
     * Sends a friend request with a message built from the signed-in user's nickname. A profile
     * already marked as a friend gets an "already friend" alert and no request.
     */
    void requestFriend() {
        String message = String.format(PetUtils.getResString(R.string.popup_alert_invite_friend), MyProfile.getProfile().getNickname(false));

        if (friendUid != null && profileJson != null && "Y".equals(JsonUtil.getJsonString(profileJson, "isFriend", "N"))) {
            // 이미 친구
            Dialogs.showAlertOK(this, getString(R.string.friend_alert_already_friend));
            return;
        }

        Dialogs.showProgress(this);
        ApiRequest apiRequest = new ApiRequest(this, PetUtils.getAPIUrl("RequestFriend"));
        apiRequest.addPostBodyVariable("friendUid", friendUid);
        apiRequest.addPostBodyVariable("friendMessage", message);
        apiRequest.setTag(2);
        apiRequest.setOnCommandResult(this);
        apiRequest.execute();
    }

    void onFriendRequestResult(ApiRequest apiRequest) {
        if (apiRequest.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, apiRequest.getErrorMsg());
        }
        else {
            Dialogs.showAlertOK(this, getString(R.string.friend_alert_sent_friend_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closing waits until the user dismisses the dialog. The flag is set before
                    // the refresh so onUserDataLoaded sees it.
                    finishOnReturn = true;
                    fetchUserData(true, 191);
                }
            });

            // Dispatches event 70 with no payload right after showing the success dialog, without
            // waiting for it to be dismissed.
            EventDispatcher.getInstance().dispatchEvent(70, null);
        }
    }

    /**
     * One method for both directions. A delete calls DeleteFriend with no message and tag 4. A
     * request calls RequestFriend with a message and tag 3. Both send isBF "Y".
     */
    void requestBestFriendChange(boolean delete) {

        Dialogs.showProgress(this);
        ApiRequest apiRequest = new ApiRequest(this, PetUtils.getAPIUrl(delete ? "DeleteFriend" : "RequestFriend"));
        apiRequest.setOnCommandResult(this);
        apiRequest.addPostBodyVariable("friendUid", friendUid);
        if (!delete) apiRequest.addPostBodyVariable("friendMessage", getString(R.string.friend_ui_friend_message));
        apiRequest.addPostBodyVariable("isBF", "Y");
        apiRequest.setTag(delete ? 4 : 3);
        apiRequest.execute();
    }

    void onBestFriendResult(ApiRequest apiRequest) {

        // On failure the user data is refreshed without setting finishOnReturn, so the popup stays
        // open.
        if (apiRequest.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, apiRequest.getErrorMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    fetchUserData(true, 191);
                }
            });
            return;
        }

        boolean isReq = apiRequest.getTag() == 3;

        // After a delete, the local best-friend uid is cleared and the view rebound right away, so
        // the buttons flip before the dialog shows. A request changes nothing locally, since it is
        // only sent.
        if (!isReq) {
            MyProfile.getProfile().clearBestFriendUid();
            bindUserProfile();
        }

        Dialogs.showAlertOK(this, getString(isReq ? R.string.friend_alert_couple_req_sent : R.string.friend_alert_couple_deleted), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishOnReturn = true;
                fetchUserData(true, 191);
            }
        });

        EventDispatcher.getInstance().dispatchEvent(70, null);
    }

    /**
     * With no response body, only the stored nickname is applied locally. With a body, the whole
     * login data is reloaded from it. Either way the own profile is rebound.
     */
    void onSetProfileResult(ApiRequest apiRequest) {

        if (apiRequest.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, apiRequest.getErrorMsg());
            return;
        }

        if (apiRequest.getBody() == null) {
            MyProfile.getProfile().changeNickname((String)apiRequest.getData());
        }
        else {
            MyProfile.getInstance().setLoginData(apiRequest.getBody(), false);
        }

        bindMyProfile();
    }

    /**
     * Adds a non-interactive, uncached item preview at 0.7 scale, centered at 27dp in both axes.
     * Only the "item" type gets the "preview" reset event. The view is added to the container
     * before its resource info is set.
     */
    void addItemControl(FrameLayout container, String resType, String itemName) {
        ItemControl item = new ItemControl(this, false);
        item.setCanMove(false);
        item.setIgnorePositionOffset(true);
        item.setTouchable(false);
        item.setNeedCache(false);
        item.setViewScale(0.7f);
        if (resType.equals("item")) item.setResetEvent("preview");

        int center = DisplayUtil.PixelFromDP(27f);
        item.moveObjPosition(new Point(center, center), false);

        container.addView(item);
        item.setResInfo(resType, itemName);
    }

    void addImageView(FrameLayout container, int resId) {
        ImageView view = new ImageView(this);
        view.setImageResource(resId);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        container.addView(view, params);
    }

    /**
     * Fills one reward slot; a null reward leaves it empty. Slot 0 shows the rewarded mark, the
     * description and the actual reward art. Slots 1 and 2 show the goal count and a question
     * image. Only slot 1, the next target, is drawn at full alpha; slots 0 and 2 are dimmed to
     * 0.3.
     */
    void bindRewardSlot(FrameLayout container, HeartReward reward, int index) {
        container.removeAllViews();
        if (reward == null) return;

        View itemView = inflateView(R.layout.view_profile_reward);
        container.addView(itemView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        long goal = reward.getGoal();

        if (index == 0) {
            itemView.findViewById(R.id.iv_rewarded).setVisibility(View.VISIBLE);
            ((TextView)itemView.findViewById(R.id.tv_need_heart)).setVisibility(View.GONE);
        }
        else {
            itemView.findViewById(R.id.iv_rewarded).setVisibility(View.GONE);
            TextView textView = (TextView)itemView.findViewById(R.id.tv_need_heart);
            textView.setVisibility(View.VISIBLE);
            textView.setText(StringHelper.getCommaNumber(goal));
        }

        TextView tvName = (TextView)itemView.findViewById(R.id.tv_reward_name);
        tvName.setText(index == 0 ? reward.getRewardDesc() : "");
        tvName.setAlpha(index == 1 ? 1.0f : 0.3f);

        FrameLayout rewardContainer = itemView.findViewById(com.google.android.material.R.id.container);

        if (index == 0) {
            // reward
            switch(reward.getRewardType()) {
                case Cookie:
                    addImageView(rewardContainer, R.drawable.img_cookie);
                    break;
                case Action:
                    addImageView(rewardContainer, R.drawable.img_gift_action);
                    break;
                case Pet:
                    addItemControl(rewardContainer, "pet", reward.getReward());
                    break;
                case Item:
                    addItemControl(rewardContainer, "item", reward.getReward());
                    break;
            }
        }
        else {
            addImageView(rewardContainer, R.drawable.img_reward_question);
        }

        rewardContainer.setAlpha(index == 1 ? 1.0f : 0.3f);

    }

    /**
     * Linear scan over the list. An empty list means no room is owned.
     */
    boolean isRoomOwned(UserRoomInfo[] roomList, int color) {
        for(UserRoomInfo info : roomList) {
            if (color == info.getColor()) return true;
        }
        return false;
    }

    /**
     * Returns the default flag of the first entry with a matching color, or false when the color
     * is not owned.
     */
    boolean isRoomDefault(UserRoomInfo[] roomList, int color) {
        for(UserRoomInfo info : roomList) {
            if (color == info.getColor()) return info.isDefault();
        }
        return false;
    }

    /**
     * Stops when the ban check reports a sanction, or when the user fails the pet-cafe rule. The
     * rule's alert shows the allowed count from RawDataCache. Otherwise it asks for confirmation
     * and then calls requestFriend.
     */
    void confirmRequestFriend() {
        // check constraints
        if (MyProfile.getProfile().showBannedMessage(this)) {
            // 제재로 인해 친구신청 불가
            return;
        }

        if (!MyProfile.getProfile().isAllowPetcafe()) {
            Dialogs.showAlertOK(this, String.format(getString(R.string.request_friend_constraints), RawDataCache.getInstance().getPetCafeAllowCnt()));
            return;
        }

        String nickname = JsonUtil.getJsonString(profileJson, "nickname");

        Dialogs.showAlertConfirm(this, String.format(getString(R.string.friend_alert_confirm_friend_request), nickname), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestFriend();
            }
        }, null);

    }

    void confirmSetBestFriend() {

        // check constraints
        if (MyProfile.getProfile().showBannedMessage(this)) {
            // 제재로 인해 친구신청 불가
            return;
        }

        // The signed-in user may have only one best friend. Any non-empty cached best-friend uid
        // blocks a new request.
        if (!StringHelper.isEmpty(MyProfile.getProfile().getBestFriendUid())) {
            Dialogs.showAlertOK(this, getString(R.string.friend_alert_already_couple));
            return;
        }

        String nickname = JsonUtil.getJsonString(profileJson, "nickname");

        // After formatting, replace collapses a doubled suffix sequence in the message into a
        // single one.
        Dialogs.showAlertConfirm(this, String.format(getString(R.string.friend_alert_set_best_friend), nickname).replace("님님", "님"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestBestFriendChange(false);
            }
        }, null);

    }

    /**
     * Unlike setting a best friend, removing one runs no ban or existing-best-friend check before
     * asking for confirmation.
     */
    void confirmResetBestFriend() {
        String nickname = JsonUtil.getJsonString(profileJson, "nickname");

        Dialogs.showAlertConfirm(this, String.format(getString(R.string.friend_alert_reset_best_friend), nickname).replace("님님", "님"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestBestFriendChange(true);
            }
        }, null);

    }

}
