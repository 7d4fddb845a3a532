package com.qualavik.mylittlepet.ui.main;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.IdObject;
import com.qualavik.mylittlepet.data.MString;
import com.qualavik.mylittlepet.data.MyItemInfo;
import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.data.RoadProc;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.en.R;
import com.qualavik.mylittlepet.manager.AchievementManager;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.ExclamationManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.ProblemStore;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.RoomItemEditor;
import com.qualavik.mylittlepet.manager.SoundManager;
import com.qualavik.mylittlepet.manager.SpeechSessionManager;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.pet.Scenario;
import com.qualavik.mylittlepet.ui.common.EditTextDialog;
import com.qualavik.mylittlepet.ui.common.HorizontalListView;
import com.qualavik.mylittlepet.ui.common.HorizontalScrollViewEx;
import com.qualavik.mylittlepet.ui.petcafe.ArticleListActivity;
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity;
import com.qualavik.mylittlepet.ui.photo.PhotoPicker;

import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;

import util.Dialogs;
import util.DisplayUtil;
import util.FileUtils;
import util.JsonUtil;
import util.PrefStore;
import util.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 새로운 마이룸 구현
 * 사용자 정보를 불러와서 벽지/바닥/펫/아이템을 배치 후 화면에 보여주고,
 * 상호작용(펫 선택, 아이템 선택/이동, 편집 모드 등) 을 처리한다.
 */

public class NewMyRoomActivity extends BaseRoomActivity 
        implements View.OnClickListener, Command.CommandListener,
        PhotoPicker.OnPhotoLoadedListener, HorizontalScrollViewEx.HorizontalViewSizeListener
{
    static boolean isRoomLoaded;

    TextView bubbleView;
    JSONObject roomJson;
    String friendUid;
    String newPetName;
    boolean hasHelloPending;
    UserPetInfo helloPetInfo;
    boolean isPendingReload;
    DelayedCommand heartAnimCommand;
    String pendingText;
    boolean isShareReady;
    long cookieUpdateTime;
    String newPetUid;
    UserPetInfo selectedPet;
    PhotoPicker photoController;
    boolean attendanceChecked;
    boolean roadProcChecked;
    protected boolean guestMode;
    protected FrameLayout mainLayer;
    protected FrameLayout petLayer;
    protected boolean editModeOn;
    protected boolean inputLocked;
    HorizontalListView itemListView;
    ItemControl selectedItem;
    protected View itemMenuView;
    boolean buttonPanelHidden;
    protected boolean initialized;
    OwnerType ownerType;
    ArrayList<Command> pendingCommands;
    EditTextDialog renameDialog;

    enum OwnerType
    {
        Unknown,
        Me,
        BestFriend,
        Friend
    }

    enum RoomMode {
        Init,
        Play,
        PetMenu,
        Edit,
        Empty
    }

    void onHeartResult(ApiRequest request) {
        if (request.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, request.getErrorMsg());
            return;
        }

        JSONObject body = request.getBody();
        long myHeart = JsonUtil.getJsonLong(body, "myHeart", 0);
        long friendHeart = JsonUtil.getJsonLong(body, "friendHeart", 0);

        MyProfile.getProfile().updateHeart(myHeart);

        // 하트 전송 후 친구네 방에서는 하트 아이콘이 사라지도록 함.
        try {
            roomJson.put("heart", friendHeart);
            long time = JsonUtil.getJsonLong(roomJson, "roomNoticeDate", 0);
            // likeDate is set to roomNoticeDate (0 when absent) so the room records a like for the
            // current notice.
            roomJson.put("likeDate", time);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        refreshOwnerView();

        playHeartAnimation();
        SoundManager.getInstance().playSound(null, "[heart_vanish.ogg]", 0);

        mainLayer.findViewById(R.id.tv_like_friend).setVisibility(View.INVISIBLE);
        ImageView heartImg = (ImageView) mainLayer.findViewById(R.id.iv_like);
        heartImg.setImageResource(R.drawable.heart_touch_anim);
        AnimationDrawable frameAnimation = (AnimationDrawable) heartImg.getDrawable();
        frameAnimation.start();

        // The 1300 ms command stays in pendingCommands until it completes, then refreshes the like
        // balloon.
        DelayedCommand cmd = new DelayedCommand(1300);
        pendingCommands.add(cmd);
        cmd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                pendingCommands.remove(command);
                updateLikeBalloon();
            }
        });
        cmd.execute();
    }

    void showRoomPopup() {
        PackageChancePopup popup = new PackageChancePopup(this, popupController, this);
        popup.show();
    }

    boolean startAttendanceIfRewarded() {
        if (attendanceChecked) return false;
        if (!MyProfile.getProfile().hasTodayAttReward()) return false;

        // Set before starting the activity, so this instance opens the attendance screen at most
        // once.
        attendanceChecked = true;
        Intent i = new Intent(this, AttendanceCheckActivity.class);
        startActivity(i);
        return true;
    }

    void onRenamePetResult(ApiRequest request) {
        if (request.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, request.getErrorMsg());
        }
        else {
            JSONObject jsonResult = request.getBody();
            if (jsonResult!=null && JsonUtil.getJsonObject(jsonResult, "pets")!=null) {
                MyProfile.getInstance().setLoginData(jsonResult, false);
                // Looked up again so selectedPet points at the entry in the pet data just loaded,
                // not at the object from before the refresh.
                selectedPet = MyProfile.getPets().findMyPetInfoFromPetUid(selectedPet.getObjId());
            }
            else {
                // The server sent no pet list, so the new name carried in the request data is
                // applied locally and saved instead.
                String petName = (String) request.getData();
                selectedPet.renamePet(petName);
                MyProfile.getPets().saveToFile(this, true);
            }

            refreshOwnerView();
            showAdoptCompleted(selectedPet.getPetId(), selectedPet.getObjId());
        }
    }

    void showPetActionLayer() {
        if (selectedPet == null) return;
        String petId = selectedPet.getPetId();
        if (petId == null) return;

        ObjResourceManager resManager = ObjResourceManager.getInstance();
        ObjResource res = resManager.loadObjResource(this, "pet", petId);
        if (res == null) return;

        ObjAction action;

        // Chicks use a fixed action id, and other pets use their "event" category action. Without
        // either, nothing is shown and the existing pet stays in the room.
        if (PetInfo.isChick(petId)) {
            action = res.getObjActionById(6);
        }
        else {
            action = res.getObjActionByCategory("event");
        }
        if (action == null) return;

        ExclamationManager.getInstance().resetExclamation(ExclamationData.ExclamationType.Adoption);

        // adopt 액션을 보여주기 전에 현재 있는 해당 Pet 을 제거함.
        String petObjId = selectedPet.getObjId();
        // The loop breaks right after removing from petControls, because continuing a for-each
        // over a list that was just modified would throw ConcurrentModificationException. Only the
        // first control with the matching objId is removed.
        for (PetControl pet : petControls) {
            if (petObjId.equals(pet.getUserPetInfo().getObjId())) {
                petControls.remove(pet);
                objControls.remove(pet);
                objectLayer.removeView(pet);
                break;
            }
        }

        try {
            FrameLayout mainLayer = (FrameLayout) this.findViewById(R.id.layer_pet_action);
            mainLayer.removeAllViews();
            mainLayer.setVisibility(View.VISIBLE);

            PetControl pet = new PetControl(this, false);
            mainLayer.addView(pet);
            pet.setTouchable(false);

            int layerHeight = roomLayer.getHeight();
            if (layerHeight == 0)  // 방 높이가 0 이라는건 처음 생성될 때라서 그려지기 전임.
                layerHeight = DisplayUtil.getDisplayHeight(false) - DisplayUtil.PixelFromDP(25.0f);
            int dispWidth = DisplayUtil.getDisplayWidth(false);
            // Scales the pet relative to a 1280-wide reference, so a roomWidth of 1920 gives a
            // scale of 1.5.
            pet.changeBaseImageScale(roomWidth / 1280.0f);
            // Centres the pet horizontally on the display width and vertically on the room layer
            // height.
            pet.moveObjPosition(new Point(dispWidth / 2, layerHeight / 2), true);
            pet.setFixedActionId(action.getActionId());

            pet.setObjScenarioEvent(new ObjControl.ScenarioListener() {
                // The first onObjPlayNewAction call is for the fixed adopt action itself, so it is
                // skipped. The next action means the adopt action has ended, and the overlay is
                // then cleared.
                boolean skipFirst = true;
                @Override
                public void onObjHasNoScenario(ObjControl obj, String eventName) {
                }
                @Override
                public void onObjPlayNewScenario(ObjControl obj, Scenario scenario) {
                }
                @Override
                public void onObjPlayNewAction(ObjControl obj, ObjAction action) {
                    if (skipFirst) {
                        skipFirst = false;
                        return;
                    }
                    if (roomLayer != null)
                        clearPetAction();
                }
            });

            if (PetInfo.isChick(selectedPet.getPetId())) {
                // 병아리는 egg 상태부터 시작함
                HashMap<String, Boolean> stateMap = new HashMap<>();
                stateMap.put("egg", true);
                PetControl.setInitialState(selectedPet.getObjId(), stateMap);
            }

            pet.setResInfo("pet", selectedPet.getPetId());
        }
        catch (Throwable e) {
            if (roomLayer != null)
                clearPetAction();
        }
    }

    void checkStorageSpace() {
        // The flag is static and set before the probe runs, so the probe runs at most once per
        // process, not once per activity instance.
        if (isRoomLoaded) return;
        isRoomLoaded = true;

        // 임시 파일에 저장 시도
        String fname = getFilesDir() + "/SPC.dat";

        // Writes a 30 MB (31,457,280 byte) file as a free-space probe. A failed write shows the
        // low-storage toast and records a NO_SPACE problem.
        boolean result = FileUtils.createEmptyFile(fname, 30*1024*1024);
        if (!result) {
            Toast.makeText(this, getString(R.string.etc_toast_insufficient_storage), Toast.LENGTH_LONG).show();
            ProblemStore.getInstance().writeProblem(new Problem("NO_SPACE", "Insufficient Storage"));
        }
        // 현재 코드에서는 저장 용량 너무 적음 토스트 표시용으로만 사용하므로
        // 파일 생성이 성공하더라도 반드시 지워야함.
        File tmp = new File(fname);
        tmp.delete();
    }

    protected void onDecoCookieResult(ApiRequest request) {
        int nError = request.getErrorCode();

        if (nError != 0) {
            Dialogs.showAlertConfirm(this, true, request.getErrorMsg(),
                    getString(R.string.common_button_retry), getString(R.string.common_button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry resends the save with the same isShareReady value as the
                            // failed attempt.
                            saveRoomDeco(isShareReady);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 실패한 경우엔 원래 마이룸 상태로 되돌리고 복귀함.
                            // refresh 하기 전에 에디터 내용을 클리어해서 현재 상태가 보이지 않게 함.
                            RoomItemEditor.getInstance().clear();
                            setUiMode(RoomMode.Play, false);
                            fetchUserData(true,-1);
                        }
                    }
                    );
        }
        else {
            // Cleared only after a successful save.
            cookieUpdateTime = 0;

            // 현재 방 번호를 저장해 놓고, MyProfile 의 데이터를 갱신.
            int roomNo = currentRoom.getRoomNo();
            MyProfile profile = MyProfile.getInstance();
            profile.setLoginData(request.getBody(), false);

            RoomItemEditor.getInstance().clear();
            myRoomInfos = MyProfile.getRooms().getMyRoomInfos();
            myPetInfos = MyProfile.getPets().getMyPetInfos();

            // 마이룸 정보를 갱신한 후 편집 모드는 종료.
            currentRoom = findRoomByNo(roomNo);
            setUiMode(RoomMode.Play, false);
            int usedCount = (Integer) request.getData();
            // A count above 10 counts as using cookies: 11 plays "deco2" and the cookie sound,
            // while 10 plays "deco1" and the deco-complete sound. The request data must be an
            // Integer or the cast throws.
            boolean cookie_used = usedCount > 10;
            String soundEvent = cookie_used ? "deco2" : "deco1";
            for (PetControl pet : petControls) {
                pet.playNewScenarioByEvent(soundEvent, true);
            }

            if (cookie_used)
                SoundManager.getInstance().playSound(null, "[use_cookie.ogg]", 0);
            else
                SoundManager.getInstance().playSound(null, "[deco_complete.ogg]", 0);

            // The same Integer used-count from the request data is reported to tracking.
            AppState.getInstance().trackCookieEvent("deco", (Integer) request.getData());
        }
    }

    protected void openPetCafe() {
        if (MyProfile.getProfile().showBannedMessage(this)) return;

        Intent i = new Intent(this, ArticleListActivity.class);
        startActivity(i);
    }

    void greetHelloPet() {
        // helloPetInfo is cleared before the search, so the greeting is tried only once, even when
        // no matching pet control exists yet.
        IdObject petInfo = helloPetInfo;
        if (petInfo == null) return;

        String objId = petInfo.getObjId();
        helloPetInfo = null;
        for (PetControl pet : petControls) {
            if (objId.equals(pet.getUserPetInfo().getObjId())) {
                pet.playNewScenarioByEvent("hello", true);
                return;
            }
        }
    }

    void onToyUseResult(ApiRequest request) {
        // Both flags are cleared before the error check, so a failed toy use also leaves no
        // pending reload and no tracked request.
        isPendingReload = false;
        pendingCommands.remove(request);

        if (request.getErrorCode() != 0) {
            updateToyControls();
            Dialogs.showAlertOK(this, request.getErrorMsg());
        }
        else {
            MyItemInfo info = (MyItemInfo) request.getData();

            JSONObject jsonResult = request.getBody();
            // A full toys list from the server replaces the profile data. Otherwise only this item
            // is marked used and saved locally.
            if (jsonResult!=null && JsonUtil.getJsonObject(jsonResult, "toys")!=null) {
                MyProfile.getInstance().setLoginData(jsonResult, false);
            }
            else {
                info.setUsed();
                MyProfile.getToys().saveToFile(this, true);
            }

            updateToyControls();
            // 놀아주기 애니메이션
            if (ownerType == OwnerType.BestFriend) {
                String friendUid = MyProfile.getProfile().getBestFriendUid();
                startToyPlay(RawDataCache.getInstance().findItemData(info.getItemId()), friendUid);
            }
            else {
                startToyPlay((RawDataCache.getInstance().findItemData(info.getItemId())), null);
            }
        }
    }

    // 펫이 눌려졌을 때 처리하는 함수.
    protected void showPetMenu(PetControl pet) {
        if (inputLocked) {
            return;
        }
        // Friends only see a toast here. The method does not return, so the pet menu still opens.
        if (ownerType==OwnerType.Friend) {
            String msg = getString(R.string.myroom_ui_cant_play);
            showToast(msg);
        }
        boolean startVoiceRecog = buttonPanelHidden;    // 아래에서 버튼이 켜질 수 있으므로 그 전에 저장.
        if (!initialized) {
            toggleMenuPanels();
        }
        setUiMode(RoomMode.PetMenu, false);

        if (this.activePet != null) {
            SpeechSessionManager.getInstance().stopSession(activePet, false);
        }
        this.activePet = pet;

        LinearLayout buttonPanel = (LinearLayout) petLayer.findViewById(R.id.layer_button_panel);
        View voicePanel = petLayer.findViewById(R.id.layer_voice_panel);

        UserPetInfo petInfo = this.activePet.getUserPetInfo();
        String msg;
        // 펫 이름 만들기
        long adoptDate = petInfo.getRegDate();
        Time adoptTime = new Time();
        adoptTime.set(adoptDate);
        Time curTime = new Time();
        curTime.setToNow();
        curTime.set(0, 0, 0, curTime.monthDay, curTime.month, curTime.year);
        String monthStr = StringHelper.getMonthStr(adoptTime.month);

        if (MString.isEnglishLocale()) {
            // Arguments are used out of order: month string, then day, then two-digit year. year %
            // 100 with %02d keeps two digits, so a remainder of 7 prints as "07", and day 5 prints
            // as "05".
            msg = String.format("%2$s%3$02d.%1$02d",
                    adoptTime.year % 100,
                    monthStr,
                    adoptTime.monthDay);
        }
        else {
            msg = DateUtils.formatDateTime(this, adoptDate, DateUtils.FORMAT_SHOW_DATE);
        }

        msg = String.format(getString(R.string.myroom_ui_pet_detail), msg);

        // The rename icon is hidden in any room that is not the user's own. For the owner it is
        // dimmed to half alpha when getAlterName() is 0.
        boolean notOwner = ownerType!=OwnerType.Me;
        boolean dimRename = !notOwner && petInfo.getAlterName()==0;
        ViewAnimationHelper.setTextView(buttonPanel, R.id.tv_pet_name, petInfo.getName());
        ViewAnimationHelper.setTextView(buttonPanel, R.id.tv_pet_detail, msg);
        buttonPanel.findViewById(R.id.iv_pet_name).setAlpha(dimRename ? 0.5f : 1.0f);
        buttonPanel.findViewById(R.id.iv_pet_name).setVisibility((notOwner) ? View.GONE: View.VISIBLE);
        ViewAnimationHelper.setTextView(voicePanel, R.id.tv_voice_pet_name, petInfo.getName());
        ViewAnimationHelper.setTextView(voicePanel, R.id.tv_voice_pet_detail, msg);
        voicePanel.findViewById(R.id.iv_voice_pet_name).setAlpha(dimRename ? 0.5f : 1.0f);
        voicePanel.findViewById(R.id.iv_voice_pet_name).setVisibility((notOwner) ? View.GONE: View.VISIBLE);

        buttonPanel.findViewById(R.id.layer_pet_name).setOnClickListener(this);
        voicePanel.findViewById(R.id.layer_voice_pet_name).setOnClickListener(this);

        String objId = activePet==null ? null : activePet.getObjId();
        String imgName = "pet_small_" + objId + ".png";

        Bitmap bm = ObjResourceManager.getInstance().loadPetIconBitmap(objId, imgName, R.drawable.pet_small_default);

        // 펫 아이콘 표시
        ImageView img = (ImageView) buttonPanel.findViewById(R.id.iv_pet_face);
        img.setImageBitmap(bm);

        img = (ImageView) voicePanel.findViewById(R.id.iv_voice_pet_face);
        img.setImageBitmap(bm);

        updateHomeToggleButtons();
        updateFeedButtons();

        if (startVoiceRecog) {
            startVoiceRecognition();
        }
    }

    void updateFriendType() {
        if (friendUid==null) return;
        OwnerType type;
        String bstUid = MyProfile.getProfile().getBestFriendUid();
        if (friendUid.equals(bstUid)) {
            type = OwnerType.BestFriend;
        }
        else {
            type = OwnerType.Friend;
        }
        // setUiMode runs only when the owner type actually changes, so repeated calls do not reset
        // the UI.
        if (type!=ownerType) {
            ownerType = type;
            setUiMode(defaultRoomMode(), true);
        }
    }

    boolean hasStoragePermission() {
        // Below API 23 (M), storage permission is granted at install, so only M and later need the
        // runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    protected void openPetPark() {
        Intent i = new Intent(this, PetParkActivity.class);
        startActivity(i);
    }

    protected void removeTempView() {
        if (itemMenuView==null) return;
        objectLayer.removeView(itemMenuView);
        itemMenuView = null;
        selectedItem = null;
    }

    protected void showVoiceText(String text) {
        if (activePet!=null && bubbleView!=null) {
            UserPetInfo petInfo = activePet.getUserPetInfo();
            String petName = petInfo.getName();
            // Replaces both the localized pet-name placeholder and the literal "[PET_NAME]" tag
            // with the active pet's name.
            text = text.replace(getString(R.string.etc_voice_scenario_pet_name), petName).replace("[PET_NAME]", petName);
            bubbleView.setText(text);
            bubbleView.setVisibility(View.VISIBLE);
        }
    }

    void updateNewBadges() {
        boolean hasNew = MyProfile.getUserActionData().hasNewLog();
        mainLayer.findViewById(R.id.tv_new_log).setVisibility(hasNew ? View.VISIBLE : View.GONE);
        // 데코 표시
        AchievementManager achMan = AchievementManager.getInstance();
        boolean decoFirstTried = achMan.isAchieved("deco");
        mainLayer.findViewById(R.id.tv_new_deco).setVisibility(decoFirstTried ? View.GONE : View.VISIBLE);

        hasNew = MyProfile.getUserActionData().hasPetCafeNoti();
        mainLayer.findViewById(R.id.iv_new_pet_cafe).setVisibility(hasNew ? View.VISIBLE : View.GONE);

        // 로드맵 버튼 표시(보이기/안보이기)
        boolean newGuide = ownerType != OwnerType.Me || !MyProfile.getProfile().getRoadProc().isActivated();
        setRoadButtonVisible(newGuide ? View.GONE : View.VISIBLE);

        // hasNew was reassigned above and now reflects only the pet cafe notification.
        // checkLastPetCafeArticle runs only when there is none.
        if (!hasNew) {
            MyProfile.getUserActionData().checkLastPetCafeArticle();
        }
    }

    void clearPetAction() {
        selectedPet = null;
        FrameLayout mainLayer = (FrameLayout) this.findViewById(R.id.layer_pet_action);
        if (mainLayer!=null) {
            mainLayer.removeAllViews();
            mainLayer.setVisibility(View.GONE);
        }
        Intent i = this.getIntent();
        // Removes the extra so the intent no longer carries the pet whose adopt action was just
        // shown.
        i.removeExtra("newPetUid");

        reloadRoomControls();
        updateNewBadges();
        showPetPrompt();
    }

    protected boolean handleRoadProc() {
        // Marked as checked even when the road proc is missing or inactive and false is returned.
        roadProcChecked = true;
        RoadProc roadProc = MyProfile.getProfile().getRoadProc();
        if (roadProc==null || !roadProc.isActivated()) {
            return false;
        }

        if (roadProc.isStarted() || roadProc.isCompleted()) {
            openRoadActivity();
        }
        else {
            openRoadStartActivity();
        }
        return true;
    }

    boolean loadPendingPet() {
        if (newPetUid !=null) {
            selectedPet = MyProfile.getPets().findMyPetInfoFromPetUid(newPetUid);
            // newPetUid is consumed here even when no matching pet is found, so a stale uid is
            // never retried.
            newPetUid =null;

            if (selectedPet!=null) {
                showPetActionLayer();
                return true;
            }
        }
        return false;
    }

    protected void showEditPanel() {
        mainLayer.findViewById(R.id.layer_chance).setVisibility(View.GONE);
        mainLayer.findViewById(R.id.btn_deco).setVisibility(View.GONE);
        mainLayer.findViewById(R.id.layer_my_room_button).setVisibility(View.GONE);
        mainLayer.findViewById(R.id.layer_profile_panel).setVisibility(View.GONE);
        mainLayer.findViewById(R.id.btn_pet_park).setVisibility(View.GONE);
        mainLayer.findViewById(R.id.btn_mound).setVisibility(View.GONE);
        mainLayer.findViewById(R.id.btn_pet_cafe).setVisibility(View.GONE);
        mainLayer.findViewById(R.id.btn_branch).setVisibility(View.GONE);
        hideOwnerPanel();
        setRoadButtonVisible(View.GONE);
        FrameLayout layer = (FrameLayout) this.findViewById(R.id.layer_edit_panel);
        layer.findViewById(R.id.btn_edit_save).setOnClickListener(this);
        layer.findViewById(R.id.btn_category_wallpaper).setOnClickListener(this);
        layer.findViewById(R.id.btn_category_floor).setOnClickListener(this);
        layer.findViewById(R.id.btn_category_wall_deco).setOnClickListener(this);
        layer.findViewById(R.id.btn_category_floor_deco).setOnClickListener(this);
        layer.findViewById(R.id.btn_category_pet_item).setOnClickListener(this);
        layer.findViewById(R.id.btn_edit_close).setOnClickListener(this);
        layer.findViewById(R.id.btn_change_theme).setOnClickListener(this);
        layer.findViewById(R.id.btn_to_cookie_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RoomItemEditor.getInstance().setCostMode(RoomItemEditor.CostMode.Cookie );
            }
        });
        layer.findViewById(R.id.btn_to_heart_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RoomItemEditor.getInstance().setCostMode(RoomItemEditor.CostMode.Heart );
            }
        });

        updateCostModeViews();

        itemListView = (HorizontalListView) layer.findViewById(R.id.item_list_view);

        // The toggle balloon appears on at most three edit panel openings: the count starts at 3,
        // drops by one each time it is shown, and stops at 0.
        int count = PrefStore.getIntValue(this, "ToggleBalloonCounter", 3);
        if (count > 0) {
            count--;
            PrefStore.setIntValue(this, "ToggleBalloonCounter", count);
            View balloon = layer.findViewById(R.id.tv_toggle_balloon);
            balloon.setVisibility(View.VISIBLE);
            ViewAnimationHelper.fadeOutAndHideView(balloon, 1000, 3000);
        }
    }
}
