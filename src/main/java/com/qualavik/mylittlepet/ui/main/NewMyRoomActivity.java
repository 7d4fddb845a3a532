/*
 * Drives the room screen as a mode machine over RoomMode: setUiMode swaps the bottom layer held in
 * petLayer for a layout that fits the mode, wires its buttons, and rebuilds the room's controls
 * when forced or when moving into or out of Edit. For the owner, room, pet, toy and profile data
 * are read from the MyProfile singleton; for anyone else they come from the server reply kept in
 * roomJson. Most server replies either hand a whole "pets" or "toys" block to setLoginData or
 * patch the local record and save it to file. In Edit mode, placement, z-order and removal of
 * items are recorded in the shared RoomItemEditor, whose change lists and needed cost saveRoomDeco
 * sends. Timed work (heart reset, chance banner refresh, hourly refresh, video ad checks) runs on
 * DelayedCommand objects that are cancelled before being replaced.
 */
package com.qualavik.mylittlepet.ui.main;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.RoadProc;
import com.qualavik.mylittlepet.data.RoomItemInfo;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.RoomItemEditor;
import com.qualavik.mylittlepet.manager.SoundManager;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.c.GifExportTask;
import com.qualavik.mylittlepet.ui.common.HorizontalListView;
import com.qualavik.mylittlepet.ui.common.HorizontalScrollViewEx;
import com.qualavik.mylittlepet.ui.common.PopupView;
import com.qualavik.mylittlepet.ui.friend.FriendListActivity;
import com.qualavik.mylittlepet.ui.friend.UserLogActivity;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.qualavik.mylittlepet.ui.photo.PhotoPicker;
import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import util.Dialogs;
import util.JsonUtil;
import util.PrefStore;
import java.util.ArrayList;
import org.json.JSONObject;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import com.facebook.drawee.view.SimpleDraweeView;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.IdObject;
import com.qualavik.mylittlepet.data.MString;
import com.qualavik.mylittlepet.data.MyItemInfo;
import com.qualavik.mylittlepet.data.NotiPopupData;
import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.data.ThemeData;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.manager.AchievementManager;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.ChanceManager;
import com.qualavik.mylittlepet.manager.ExclamationManager;
import com.qualavik.mylittlepet.manager.HeartManager;
import com.qualavik.mylittlepet.manager.NotiPopupManager;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.ProblemStore;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.manager.SpeechSessionManager;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.manager.VisitingPetManager;
import com.qualavik.mylittlepet.offerwall.CookieChanceActivity;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.pet.Scenario;
import com.qualavik.mylittlepet.pet.VisitingPetInfo;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.NewPetBadgePopup;
import com.qualavik.mylittlepet.popup.NotiPopupDialog;
import com.qualavik.mylittlepet.popup.PetActionPopup;
import com.qualavik.mylittlepet.popup.SaveDecoPopup;
import com.qualavik.mylittlepet.popup.VoiceCommandPopup;
import com.qualavik.mylittlepet.speech.SpeechInput;
import com.qualavik.mylittlepet.ui.common.EditTextDialog;
import com.qualavik.mylittlepet.ui.common.OverlayView;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.qualavik.mylittlepet.ui.masterroad.RoadActivity;
import com.qualavik.mylittlepet.ui.masterroad.RoadStartActivity;
import com.qualavik.mylittlepet.ui.petcafe.ArticleListActivity;
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity;
import com.qualavik.mylittlepet.ui.petpark.ToyStoreActivity;
import com.qualavik.mylittlepet.ui.photo.PhotoDecodeTask;
import com.qualavik.mylittlepet.ui.photo.PhotoStateData;
import java.io.File;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import util.DisplayUtil;
import util.FileUtils;
import util.Logger;
import util.StringHelper;

/**
 * 새로운 마이룸 구현
 * 사용자 정보를 불러와서 벽지/바닥/펫/아이템을 배치 후 화면에 보여주고,
 * 상호작용(펫 선택, 아이템 선택/이동, 편집 모드 등) 을 처리한다.
 * <p>
 * The room screen for the user's own room or a friend's room. It switches between play, pet menu
 * and edit modes and handles item placement, the road badge and pet-related server replies.
 * ownerType decides which buttons and menus are offered, and many refreshes run only when it
 * is Me. showNextPopup sequences the startup popups for the owner. Every ApiRequest started
 * here reports back to this listener and is told apart by its tag.
 */
public class NewMyRoomActivity extends BaseRoomActivity implements View.OnClickListener, Command.CommandListener, PhotoPicker.OnPhotoLoadedListener, HorizontalScrollViewEx.HorizontalViewSizeListener {

    /**
     * In this class only the chanceType field uses it, and that field stays at None; the banner
     * rotation in advanceChance works on ChanceKind instead.
     */
    enum ChanceType {
        None, MainPetChance, MainPetChance2, MainCookieChance
    }

    /**
     * Stays Unknown until handleOnCreate2 sets Me for the user's own room, or onRoomInfoResult and
     * updateFriendType pick BestFriend or Friend by comparing friendUid with the profile's
     * best-friend uid; reloadRoomControls and refreshOwnerView do nothing while it is Unknown.
     */
    enum OwnerType {
        Unknown,
        Me,             // 내 방
        BestFriend,     // 짝꿍의 방
        Friend,         // 일반 Friend 방
    }

    // 현재 Mode 표시
    enum RoomMode {
        Init,               // 초기화 전
        Play,               // 일반 Playing Mode
        PetMenu,            // 펫 관련 메뉴들이 표시되는 모드
        Edit,               // Edit 모드
        Empty,              // 빈 모드 (남의 방에서의 초기 모드)
    }

    /**
     * Kind stored in chanceMode: advanceChance compares the new kind with it and replays the
     * banner's appear animation only when the kind changes, so the timed refreshes that follow
     * just update the text.
     */
    enum ChanceKind {
        None,
        MainPetChance,
        MainPetChance2,
        MainCookieChance
    }

    /**
     * Static, so checkStorageSpace writes its test file once per process rather than once per
     * activity instance.
     */
    static boolean isRoomLoaded;

    ImageView iconView;
    TextView labelView;
    JSONObject roomJson;
    String friendUid;
    UserPetInfo mainPetInfo;
    int currentRoomIndex;
    String actionTag;
    String pendingMessage;
    boolean isFriend;
    UserPetInfo pendingPetInfo;
    boolean isBackgroundSet;
    /**
     * Timer that puts the static heart image back after the add-heart frame animation;
     * playHeartAnimation cancels it before starting a new one so an earlier timer cannot cut a new
     * animation short.
     */
    DelayedCommand heartAnimCommand;
    String targetPetUid;
    /**
     * Notice flag of the last saveRoomDeco call; the retry button in onDecoCookieResult resends
     * with it, so a retried save keeps the same choice.
     */
    boolean isShareReady;
    long lastTimestamp;
    DelayedCommand delayedCommand;
    boolean isWaiting;
    View overlayView;
    boolean isRequesting;
    boolean isReloading;
    String pendingName;
    UserPetInfo selectedPet;
    PhotoPicker photoPicker;
    DelayedCommand chanceCommand;
    boolean hasShownGuide;
    boolean isRoomChanged;
    boolean isMenuAnimating;
    protected boolean isDirty;
    /**
     * Current mode; setUiMode is its only writer, and it has no value until handleOnCreate2 forces
     * Init.
     */
    RoomMode roomMode;
    protected boolean isCookieReady;
    protected FrameLayout mainLayer;
    protected FrameLayout petLayer;		// 클릭시 나오는 펫메뉴, 아이템 편집 메뉴 등 레이어
    protected LinearLayout bottomBar;
    protected boolean editModeOn;
    protected boolean isEditLocked;
    /**
     * Marks the room for rebuilding (resetRoomControls, UI command 25); reloadRoomControls clears
     * it, and dismissMenu and onUICommand case 7 act only while it is set.
     */
    protected boolean needsReload;
    DelayedCommand nextChanceCommand;
    /**
     * Set by checkStoragePermission when the capture bar slides in; showPetMenu ignores pet taps
     * while it is true.
     */
    protected boolean inputLocked;
    boolean isRoomReady;
    String ownerUid;
    HorizontalListView itemListView;
    /**
     * Item whose menu is showing in Edit mode; the item menu's buttons read it at click time, and
     * setUiMode and removeTempView reset it to null.
     */
    ItemControl selectedItem;
    ItemControl lastPlacedItem;
    ItemInfo.ItemCategory currentCategory;      // 현재 선택된 카테고리
    Point touchPoint;
    ArrayAdapter<RawDataItem> itemAdapter;
    // 선택된 아이템의 메뉴 Layer
    protected View itemMenuView;
    int touchX;
    int touchY;
    boolean isTouchMoved;
    final int REQUEST_PICK_PHOTO = 1;
    final int REQUEST_CROP_PHOTO = 2;
    final int REQUEST_RENAME_PET = 3;
    final int REQUEST_SHOP = 4;
    final int REQUEST_FRIEND = 5;
    final int REQUEST_COOKIE = 6;
    final int REQUEST_MOUND = 7;
    final int REQUEST_USER_LOG = 8;
    final int REQUEST_PET_LIST = 9;
    final int REQUEST_ROOM_LIST = 10;
    final int REQUEST_ACHIEVEMENT = 11;
    final int REQUEST_SETTING = 12;
    protected boolean isFirstLoad = true;
    OwnerType ownerType = OwnerType.Unknown;
    /**
     * Requests and timers still in flight that other code inspects: isPetInDialog looks for
     * feeding requests (tag 3) and hasMyItem for toy-use requests (tag 8); each completion
     * callback removes its own entry.
     */
    ArrayList<Command> pendingCommands = new ArrayList<>();
    String lastStateCode = "0";
    ChanceType chanceType = ChanceType.None;
    PopupView guidePopup = null;
    PopupView noticePopup = null;
    /**
     * Forces updateRoadButton to show the badge once even when the road button was tapped before;
     * cleared as soon as the badge is shown.
     */
    boolean roadBadgePending = false;
    boolean isInitialized = false;
    /**
     * Completion callback of the chance timer started in scheduleCommand; advanceChance schedules
     * that timer again, so the banner keeps refreshing until cancelPendingCommand runs.
     */
    Command.CommandListener chanceListener = new Command.CommandListener() {
        @Override
        public void onCommandCompleted(Command command) {
            advanceChance();
        }
    };

    TextView bubbleView;
    String newPetName;
    boolean hasHelloPending;
    UserPetInfo helloPetInfo;
    /**
     * Set by useToyItem when a toy-use request goes out and cleared in onToyUseResult; while set,
     * further toy taps return at once, so only one toy-use request is in flight at a time.
     */
    boolean isPendingReload;
    String pendingText;
    long cookieUpdateTime;
    /**
     * Pet uid from the intent extra "newPetUid"; loadPendingPet consumes it once to play that
     * pet's arrival action.
     */
    String newPetUid;
    PhotoPicker photoController;
    /**
     * Lets startAttendanceIfRewarded open the attendance screen at most once per activity
     * instance, although showNextPopup may run many times.
     */
    boolean attendanceChecked;
    boolean roadProcChecked;
    protected boolean guestMode;
    /**
     * True while the voice panel replaces the pet button panel; setButtonPanelHidden is its only
     * writer, and setUiMode and unregisterObservers put the buttons back before going on.
     */
    boolean buttonPanelHidden;
    /**
     * Flipped by toggleMenuPanels and passed as the show flag to each panel's slide animation;
     * showPetMenu and dismissMenu toggle when it is false, checkStoragePermission when it is true.
     */
    protected boolean initialized;
    EditTextDialog renameDialog;
    View dialogView;			// 저장소 접근 권한이 없어 다이얼로그를 띄울 때의 기준 뷰
    boolean isEditDirty, isVoiceMode;
    String currentTheme;        // 현재 적용된 테마
    boolean isAdsBlocked;
    boolean logEnabled;
    String logState;
    protected FrameLayout buttonLayer;
    final int cookieMarginX, cookieMarginY;
    ImageView micImageView;
    /**
     * alertDialog and animatorOutPanel hold the open pet-name dialogs of showPetNameEditDialog and
     * showPetNameDialog; showPetPrompt returns true while either is set, so no second name dialog
     * is stacked on the first.
     */
    EditTextDialog alertDialog;
    EditTextDialog animatorOutPanel;
    /**
     * Guards showNotiPopup so notice popups, and the run counter it bumps, are handled once per
     * activity instance.
     */
    boolean chanceShown;
    /**
     * Guards showRateDialog so the rating counter moves at most once per activity instance.
     */
    boolean rateChecked;
    /**
     * Timer for the next hourly refresh; scheduleHourlyRefresh replaces it and cancelDayTimer
     * stops it.
     */
    DelayedCommand pendingCommand;
    ChanceKind chanceMode;
	ChanceKind chanceKind;
	EditTextDialog editDialog;
	EditTextDialog subEditDialog;
	final int itemGridSize;
	final int roomPadding;
	final int toolbarHeight;
	Command.CommandListener commandListener;
	// Video ad related
	DelayedCommand animatorOut;
	/**
	 * Timer driving the chance banner refresh; scheduleCommand replaces it and
	 * cancelPendingCommand stops it, which onDestroy, advanceChance and unregisterObservers call.
	 */
	DelayedCommand pendingCommand2;
    JSONObject ownerProfileJson;        // 방주인 프로필 정보
    // 이름 변경 중인 펫 정보
    UserPetInfo renamingPet;
    int selectedPage;
    boolean isVideoAdShown;
    String myMemberUid;
    /**
     * Server time of the first save attempt, sent as orderId; kept across retries of the same save
     * and reset to 0 after a successful one, so each completed save gets a new id.
     */
    long decoOrderTime;
    /**
     * Set once item sale info has loaded; checkDecoAchievement then enters edit mode without
     * requesting item info again.
     */
    boolean saleInfoLoaded;
    /**
     * Set by showEditMode when a video ad is available, leaving Edit mode to be entered later
     * instead of at once.
     */
    protected boolean pendingEditMode;
    protected boolean startRoomMode;
    int itemAreaSize;
    int buttonAreaSize;
	UserPetInfo mainPetInfo2;
	String ownerMemberUid;

    // Shows the "new" badge on the road button while the current stage goal is reached or the button was never tapped
    private void updateRoadButton() {
        // Nothing is touched while either the guide or the notice popup reference is set; an
        // inactive road hides both the button and its badge.
        if (noticePopup == null && guidePopup == null) {
            RoadProc roadProc = MyProfile.getProfile().getRoadProc();
            if (!roadProc.isActivated()) {
                setRoadButtonVisibility(View.GONE);
                return;
            }
            boolean goalReached;
            // The goal counts as reached only after stage 0. Type "A" compares state and goal as
            // exact strings; other types parse both as integers, so state "7" with goal "5" counts
            // as reached, and a non-numeric value throws NumberFormatException out of this method.
            if (roadProc.getStage() > 0) {
                if ("A".equalsIgnoreCase(roadProc.getType())) {
                    goalReached = roadProc.getState().equals(roadProc.getGoal());
                } else {
                    goalReached = Integer.parseInt(roadProc.getState()) >= Integer.parseInt(roadProc.getGoal());
                }
            } else {
                goalReached = false;
            }
            if (mainLayer != null) {
                // The badge stays hidden only when the road button was tapped before, the goal is
                // not reached and no badge is pending; any other case starts the button's frame
                // animation and shows the badge.
                if (PrefStore.getBoolValue(this, "road_btn_clicked", false) && !goalReached && !roadBadgePending) {
                    mainLayer.findViewById(R.id.iv_new_road).setVisibility(View.GONE);
                } else {
                    // The cast to AnimationDrawable fails if the button image is not a frame
                    // animation; the catch swallows that and the badge is left as it was.
                    // roadBadgePending is cleared first, so it is cleared even then.
                    try {
                        roadBadgePending = false;
                        ((AnimationDrawable) ((ImageView) mainLayer.findViewById(R.id.btn_road)).getDrawable()).start();
                        mainLayer.findViewById(R.id.iv_new_road).setVisibility(View.VISIBLE);
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }

    /**
     * Stops the road button's frame animation and hides its badge; does nothing before mainLayer
     * exists, and ignores a drawable that is not an AnimationDrawable.
     */
    private void stopRoadAnimation() {
        FrameLayout layer = mainLayer;
        if (layer == null)
            return;
        try {
            ((AnimationDrawable) ((ImageView) layer.findViewById(R.id.btn_road)).getDrawable()).stop();
            mainLayer.findViewById(R.id.iv_new_road).setVisibility(View.GONE);
        } catch (Throwable e) {
        }
    }

    /**
     * Hiding the button also hides its badge; making it visible leaves the badge as
     * updateRoadButton last set it.
     */
    private void setRoadButtonVisibility(int visibility) {
        FrameLayout layer = mainLayer;
        if (layer != null) {
            layer.findViewById(R.id.btn_road).setVisibility(visibility);
            if (visibility == View.GONE) {
                mainLayer.findViewById(R.id.iv_new_road).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reply to a pet name request. When the body carries a "pets" block the whole login data is
     * replaced and selectedPet is looked up again by uid so it refers to the refreshed list;
     * otherwise the name sent with the request, kept as its data, is applied locally and the pet
     * list is saved.
     */
    void handlePetUpdateResult(ApiRequest request) {
        if (request.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, request.getErrorMsg());
            return;
        }

        JSONObject body = request.getBody();
        if (body == null || JsonUtil.getJsonObject(body, "pets") == null) {
            selectedPet.renamePet((String)request.getData());
            MyProfile.getPets().saveToFile(this, true);
        } else {
            MyProfile.getInstance().setLoginData(body, false);

            selectedPet = MyProfile.getPets().findMyPetInfoFromPetUid(selectedPet.getObjId());
        }

        // The profile and header are refreshed before showAdoptCompleted, which puts the pet at
        // home and shows the badge popup or an adoption alert.
        refreshOwnerView();

        showAdoptCompleted(selectedPet.getPetId(), selectedPet.getObjId());
    }

    protected void openFriendList() {
        Intent intent = new Intent(this, FriendListActivity.class);
        startActivity(intent);
    }

    /**
     * Reply to the member recovery request. On success the profile takes the new member uid and
     * login data, event 15 is dispatched and the main menu restarts with "myroom"; on failure the
     * retry button calls requestRecoveryMember again and cancel does nothing.
     */
    void handleMemberUidResult(ApiRequest request) {
        if (request.getErrorCode() == 0)
        {
            MyProfile.getProfile().changeMemberUid(JsonUtil.getJsonString(request.getBody(), "memberUid"));
            MyProfile.getInstance().setLoginData(request.getBody(), true);

            EventDispatcher.getInstance().dispatchEvent(15, null);
            MainActivity.startMainMenu(this, "myroom");
        } else {
            Dialogs.showAlertConfirm(this, true, request.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestRecoveryMember();
                        }
                    }, null);
        }
    }

    /**
     * Plays the add-heart frame animation once and schedules its reset. The timer length is the
     * sum of the frame durations: five frames of 100 ms give 500 ms, after which the static heart
     * image is put back.
     */
    void playHeartAnimation()
    {
        ImageView iv_heart_ani = (ImageView)this.mainLayer.findViewById(R.id.iv_heart_ani);

        iv_heart_ani.setImageResource(R.drawable.heart_add_anim);
        AnimationDrawable anim = (AnimationDrawable)iv_heart_ani.getDrawable();
        // A drawable that is not a frame animation ends the call before any timer is set.
        if(anim == null)
            return;

        // A running reset timer is cancelled so it cannot swap the image back in the middle of
        // this new run.
        if (heartAnimCommand != null) {
            heartAnimCommand.cancel();
        }

        long duration = 0;
        for (int i = 0; i < anim.getNumberOfFrames(); i++)
            duration += anim.getDuration(i);

        anim.start();

        heartAnimCommand = new DelayedCommand(duration);
        // Kept in pendingCommands while waiting; the completion removes it and checks mainLayer
        // again before touching the view, since the layer may be gone by then.
        pendingCommands.add(heartAnimCommand);
        heartAnimCommand.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                pendingCommands.remove(command);
                heartAnimCommand = null;
                if (mainLayer != null) {
                    ImageView iv_heart_ani2 = (ImageView) mainLayer.findViewById(R.id.iv_heart_ani);
                    if (iv_heart_ani2 != null)
                        iv_heart_ani2.setImageResource(R.drawable.heart_add_1);
                }
            }
        });
        heartAnimCommand.execute();
    }

    protected void addItemToRoom(RawDataItem rawItem)
    {
        ItemInfo.ItemCategory category = ItemInfo.getItemCategoryFromUid(rawItem.getObjId());
        // A floor must already be placed before anything but a floor is added, and a wallpaper
        // before anything but a wallpaper or floor; otherwise the call returns without placing
        // anything.
        if (category != ItemInfo.ItemCategory.Floor) {
            if (findControlByCategory(ItemInfo.ItemCategory.Floor) == null)
                return;
        }
        if (category != ItemInfo.ItemCategory.Wallpaper && category != ItemInfo.ItemCategory.Floor) {
            if (findControlByCategory(ItemInfo.ItemCategory.Wallpaper) == null)
                return;
        }
        // items of the default theme can only be placed as often as they are owned
        if ("00".equals(rawItem.getTheme())) {
            // Example: with 2 owned and 2 already in the editor, the count check returns before a
            // third copy is placed.
            int myItemCount = RoomItemEditor.getInstance().getMyItemCount(rawItem.getObjId());
            if (RoomItemEditor.getInstance().getEditingItemCount(rawItem.getObjId()) >= myItemCount)
                return;
        }

        int insertIndex = -1;
        // New items start at the horizontal centre of the visible part of the room, as a fraction
        // of roomWidth, and half way down. With scrollX 400, a 720 px wide scroll view and
        // roomWidth 2560, x is (400 + 360) / 2560, about 0.30, before it goes to findFreePosition.
        PointF position = findFreePosition((roomScroll.getScrollX() + roomScroll.getWidth()/2.0f) / roomWidth, 0.5f);
        Integer sortOrder = null;
        // Wallpaper and floor replace what is there: every control of the same category is removed
        // from the editor, the item layer and zOrderList, and the new one takes the first removed
        // control's z-order and child index so it sits in the same layer slot.
        if (category == ItemInfo.ItemCategory.Wallpaper || category == ItemInfo.ItemCategory.Floor)
        {
            ArrayList<ItemControl> arr = findControlsByCategory(category);
            // With no control of this category to replace, an error alert is shown, its button
            // reloads the room controls, and nothing is added.
            if (arr.size() == 0) {
                Dialogs.showAlertOK(this, getString(R.string.myroom_ui_edit_room_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reloadRoomControls();
                    }
                });
                return;
            }
            for (ItemControl control : arr) {
                // Choosing the background that is already the only one of its kind changes
                // nothing.
                if (control.getUserItemInfo().getItemId().equals(rawItem.getObjId()) && arr.size() == 1) {
                    return;
                }
                // Backgrounds are placed at the room origin, not at the free position found above.
                position.x = 0;
                position.y = 0;
                if (sortOrder == null) {
                    sortOrder = control.getUserItemInfo().getZOrder();
                    insertIndex = itemLayer.indexOfChild(control);
                }
                RoomItemEditor.getInstance().removeItem(control.getUserItemInfo());
                itemLayer.removeView(control);
                zOrderList.remove(control);
            }
        }


        // Other items go one above the current top z-order, so a top of 12 gives 13.
        if (sortOrder == null)
        {
            // 벽지, 바닥을 제외한 일반아이템의 경우..
            sortOrder = getTopZOrder() + 1;
        }

        Point pos = new Point();
        RoomItemInfo item = new RoomItemInfo(currentRoom.getRoomNo(), rawItem.getObjId(), position.x, position.y, sortOrder);

        // insertIndex stays -1 unless a replaced background supplied its child index.
        lastPlacedItem = createItemControl(item, pos, insertIndex);

        RoomItemEditor.getInstance().addItem(item);
        RoomItemEditor.getInstance().checkAddedItems();
        updateCostView();
    }

    /**
     * Reply to a rename of the pet shown in the pet menu; the same split as handlePetUpdateResult
     * between a server "pets" block and a local rename, after which both the owner view and the
     * pet menu's name labels are refreshed.
     */
    void handleMainPetRenameResult(ApiRequest request) {
        if (request.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, request.getErrorMsg());
            return;
        }

        JSONObject body = request.getBody();
        if (JsonUtil.getJsonObject(body, "pets") == null) {
            mainPet.getUserPetInfo().renamePet((String)request.getData());
            MyProfile.getPets().saveToFile(this, true);
        } else {
            MyProfile.getInstance().setLoginData(body, false);
        }

        refreshOwnerView();
        refreshPetMenuName();

        Dialogs.showAlertOK(this, getString(R.string.myroom_renamed));
    }

    /**
     * Selects control and shows the item menu. The menu view is inflated into itemLayer only on
     * first use; later calls bring it to the front so it stays above items added since. Its button
     * listeners read selectedItem when clicked, so one set of listeners serves whichever item is
     * selected.
     */
    protected void showItemMenu(ItemControl control)
    {
        selectedItem = control;
        if (itemMenuView == null)
        {
            itemMenuView = inflateView(R.layout.view_item_menu);
            itemLayer.addView(itemMenuView);

            itemMenuView.findViewById(R.id.btn_remove_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeSelectedItem();
                }
            });

            itemMenuView.findViewById(R.id.btn_flip_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    flipItemDirection();
                }
            });

            View.OnClickListener zOrderListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectedItem != null)
                        toggleItemZOrder(selectedItem);
                }
            };
            itemMenuView.findViewById(R.id.btn_zorder_item).setOnClickListener(zOrderListener);

            itemMenuView.findViewById(R.id.btn_change_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickPhoto();
                }
            });

            // move item
            itemMenuView.findViewById(R.id.btn_move_item).setOnTouchListener(new View.OnTouchListener() {
                Point lastPos;
                boolean isMoving;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch(motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            isMoving = true;
                            lastPos = new Point((int)motionEvent.getRawX(), (int)motionEvent.getRawY());
                            ((ViewGroup)view.getParent()).requestDisallowInterceptTouchEvent(true);

                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isMoving = false;
                            ((ViewGroup)view.getParent()).requestDisallowInterceptTouchEvent(false);
                            // The new position is written to the editor only when the finger lifts
                            // or the gesture is cancelled, not on every move.
                            updateItemPosition(selectedItem);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (isMoving && selectedItem != null) {
                                int x = (int)motionEvent.getRawX();
                                int y = (int)motionEvent.getRawY();
                                int movedX = x - lastPos.x;
                                int movedY = y - lastPos.y;
                                Point pos = selectedItem.getObjPosition();
                                selectedItem.moveObjPosition(new Point(pos.x + movedX, pos.y + movedY), true);
                                lastPos.set(x, y);
                            }
                            break;
                    }
                    // Returning true from ACTION_DOWN is what makes the handle receive the
                    // following move and up events.
                    return isMoving;
                }
            });
        } else {
            itemMenuView.bringToFront();
        }
        updateItemButtons();
        updateItemOverlayPosition();
        SoundManager.getInstance().playSound(null, "[item_tap.ogg]", 0);
    }

    boolean isAdsShown() {
        return RawDataCache.getInstance().isAdsView();
    }

    /**
     * Reply to the decoration achievement request. After the profile takes the new login data and
     * badges update, the alert's button calls checkDecoAchievement again, which goes on towards
     * edit mode once the achievement is achieved or has no reward.
     */
    void handleRewardResult(ApiRequest request) {
        if (request.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, request.getErrorMsg());
            return;
        }

        JSONObject body = request.getBody();
        MyProfile.getInstance().setLoginData(body, false);

        updateNewBadges();

        Dialogs.showAlertOK(this, getString(R.string.achievement_alert_edit_reward),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkDecoAchievement();
                    }
                });
    }

    /**
     * Banned users get a message instead. In another owner's room the log opens for that friend,
     * whose name is read from roomJson.
     */
    protected void openUserLog() {
        if (MyProfile.getProfile().showBannedMessage(this))
            return;

        Intent intent = new Intent(NewMyRoomActivity.this, UserLogActivity.class);
        if (ownerType != OwnerType.Me) {
            intent.putExtra("friendUid", friendUid);
            intent.putExtra("friendName", new HelloPetFriend(roomJson).getName());
        }
        startActivity(intent);
    }

    protected boolean hasAudioPermission()
    {
        // Below Android 6.0 permissions are granted at install, so only newer versions check at
        // run time.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tears down every room control and sets needsReload so a later reload rebuilds them. Skipped
     * in Edit mode and once the activity is closed; the mode is reset first only when a main pet
     * exists.
     */
    void resetRoomControls() {
        if (roomMode != RoomMode.Edit && !isActivityClosed) {
            if (mainPet != null)
                setUiMode(defaultRoomMode(), true);
            needsReload = true;
            itemLayer.removeAllViews();
            allControls.clear();
            zOrderList.clear();
            petControls.clear();
        }
    }

    protected void openMyCookie()
    {
        Intent intent = new Intent(this, MyCookieActivity.class);
        startActivity(intent);
    }

    /**
     * Switches to roomNo and forces Edit mode, so the room is rebuilt and reloadRoomControls
     * starts the editor on the newly chosen room.
     */
    void enterEditMode(int roomNo) {
        currentRoom = findRoomByNo(roomNo);
        setUiMode(RoomMode.Edit, true);
        updateRoomHeader();
    }

    /**
     * Renders the pet's action to a GIF with GifExportTask behind a progress dialog, then offers
     * it to a chat app through shareGif. Any non-zero error code is reported as insufficient
     * storage. The action id goes into currentRoomIndex and the title into actionTag before the
     * task starts.
     */
    protected void shareActionToKakao(int actionId, String title)
    {
        currentRoomIndex = actionId;
        actionTag = title;

        String petId = mainPetInfo.getPetId();

        Dialogs.showProgress(this);

        ObjAction action = ObjResourceManager.getInstance().loadObjResource(this, "pet",  petId).getObjActionById(currentRoomIndex);

        GifExportTask task = new GifExportTask(petId, action, actionTag);
        task.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                Dialogs.hideProgress(NewMyRoomActivity.this);

                int errCode = command.getErrorCode();
                if (errCode != 0) {
                    Dialogs.showAlertOK(NewMyRoomActivity.this, getString(R.string.myroom_alert_insufficient_storage));
                } else {
                    String filename = ((GifExportTask)command).getFilename();
                    shareGif(filename, "com.kakao.talk", getString(R.string.home_ui_app_kakao_talk));
                }
            }
        });
        task.execute();
    }

    /**
     * Floats a "-n" label for one second: it rises by 1.5 times its own height while fading from
     * full to 0.2 alpha on a decelerating curve, then is hidden. Feeding three pets shows "-3".
     */
    protected void showMinusAnimation(int i) {
        final TextView tv_minus_n = (TextView)findViewById(R.id.tv_minus_n);
        tv_minus_n.setText("-" + i);
        tv_minus_n.setVisibility(View.VISIBLE);

        AnimationSet aniSet = new AnimationSet(true);
        aniSet.setDuration(1000);
        aniSet.setInterpolator(new DecelerateInterpolator());
        AlphaAnimation alphaAni = new AlphaAnimation(1f, 0.2f);
        alphaAni.setDuration(1000);

        aniSet.addAnimation(alphaAni);
        // The label is handed to the listener as its tag, so the end callback can clear and hide
        // it.
        alphaAni.setAnimationListener(new ViewAnimationHelper.TaggedAnimationListener(tv_minus_n) {
            @Override
            public void onAnimationEnd(Animation animation) {
                View view = (View)tag;
                view.clearAnimation();
                view.setVisibility(View.INVISIBLE);
            }
        });

        TranslateAnimation translateAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1.5f);
        translateAni.setDuration(1000);
        aniSet.addAnimation(translateAni);

        tv_minus_n.startAnimation(aniSet);

        SoundManager.getInstance().playSound(null, "[use_cookie.ogg]",  0);
    }

    @Override
    protected void onRoomStart() {
        refreshProfile();
    }

    /**
     * In Edit mode, unsaved changes need confirmation before the editor moves to another room;
     * otherwise the room switches at once, closing the pet menu first and reloading controls,
     * header and like balloon.
     */
    void selectRoom(final int roomNo) {
        if (this.roomMode == RoomMode.Edit)
        {
            if (RoomItemEditor.getInstance().isModified()) {
                Dialogs.showAlertConfirm(this, getString(R.string.myroom_alert_change_room_deco), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enterEditMode(roomNo);
                    }
                }, null);
                return;
            }
            enterEditMode(roomNo);
        } else {
            currentRoom = findRoomByNo(roomNo);
            exitPetMenu();
            reloadRoomControls();
            updateRoomHeader();
            updateLikeBalloon();
        }
    }

    void setPendingPet(UserPetInfo petInfo) {
        pendingPetInfo = petInfo;
    }

    protected void openMound() {
        startActivity(new Intent(this, MoundActivity.class));
    }

    // The top item goes right above the wallpaper (wallpaper and floor move below it); any other item goes to the top
    protected void toggleItemZOrder(ItemControl control) {
        // Example when the item is on top and the wallpaper has z-order 10: the wallpaper moves to
        // 9, the floor to 8 and the item takes 10, ending directly above the wallpaper.
        boolean isTopItem = getTopItem() == control;
        View zOrderButton = itemMenuView.findViewById(R.id.btn_zorder_item);
        // The z-order button flips its selected state on each press.
        zOrderButton.setSelected(!zOrderButton.isSelected());
        int zOrder;
        if (isTopItem) {
            ItemControl wallpaper = findControlByCategory(ItemInfo.ItemCategory.Wallpaper);
            RoomItemInfo wallpaperInfo = wallpaper.getUserItemInfo();
            zOrder = wallpaperInfo.getZOrder();
            wallpaperInfo.setZOrder(zOrder - 1);
            RoomItemEditor.getInstance().modifyItem(wallpaperInfo);
            RoomItemInfo floorInfo = findControlByCategory(ItemInfo.ItemCategory.Floor).getUserItemInfo();
            floorInfo.setZOrder(zOrder - 2);
            RoomItemEditor.getInstance().modifyItem(floorInfo);
            // Flagged as temporarily detached while it is removed and re-added right after the
            // wallpaper's child index; zOrderList gets the same reordering.
            control.setTemporaryDetach(true);
            itemLayer.removeView(control);
            itemLayer.addView(control, itemLayer.indexOfChild(wallpaper) + 1);
            control.setTemporaryDetach(false);
            zOrderList.remove(control);
            zOrderList.add(zOrderList.indexOf(wallpaper) + 1, control);
        } else {
            // Any other item goes one above the current top and to the front of both the layer and
            // zOrderList; the menu is shown again so it stays in front of the raised item.
            zOrder = getTopZOrder() + 1;
            control.bringToFront();
            zOrderList.remove(control);
            zOrderList.add(control);
            showItemMenu(control);
        }
        // The new z-order is recorded in the editor in both branches.
        control.getUserItemInfo().setZOrder(zOrder);
        RoomItemEditor.getInstance().modifyItem(control.getUserItemInfo());
    }

    /**
     * Reply to sending a heart. The profile takes myHeart; roomJson takes the friend's count and a
     * likeDate equal to roomNoticeDate, which makes likeDate < roomNoticeDate false in
     * updateLikeBalloon, so the balloon stays hidden when it is checked again 1.3 s later.
     */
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
            roomJson.put("likeDate", time);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        refreshOwnerView();

        playHeartAnimation();
        SoundManager.getInstance().playSound(null, "[heart_vanish.ogg]", 0);

        // Meanwhile the friend label is hidden and the touch animation plays on the balloon's
        // heart image.
        mainLayer.findViewById(R.id.tv_like_friend).setVisibility(View.INVISIBLE);
        ImageView heartImg = (ImageView) mainLayer.findViewById(R.id.iv_like);
        heartImg.setImageResource(R.drawable.heart_touch_anim);
        AnimationDrawable frameAnimation = (AnimationDrawable) heartImg.getDrawable();
        frameAnimation.start();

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

    /**
     * Opens the attendance screen at most once per activity instance and only while the profile
     * has today's reward pending; returning true ends this round of showNextPopup.
     */
    boolean startAttendanceIfRewarded() {
        if (attendanceChecked) return false;
        if (!MyProfile.getProfile().hasTodayAttReward()) return false;

        attendanceChecked = true;
        Intent i = new Intent(this, AttendanceCheckActivity.class);
        startActivity(i);
        return true;
    }

    /**
     * Same handling as handlePetUpdateResult: a server "pets" block replaces the login data and
     * selectedPet is looked up again, otherwise the requested name is applied locally and saved;
     * then the adoption-complete flow runs.
     */
    void onRenamePetResult(ApiRequest request) {
        if (request.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, request.getErrorMsg());
        }
        else {
            JSONObject jsonResult = request.getBody();
            if (jsonResult!=null && JsonUtil.getJsonObject(jsonResult, "pets")!=null) {
                MyProfile.getInstance().setLoginData(jsonResult, false);
                selectedPet = MyProfile.getPets().findMyPetInfoFromPetUid(selectedPet.getObjId());
            }
            else {
                String petName = (String) request.getData();
                selectedPet.renamePet(petName);
                MyProfile.getPets().saveToFile(this, true);
            }

            refreshOwnerView();
            showAdoptCompleted(selectedPet.getPetId(), selectedPet.getObjId());
        }
    }

    /**
     * Plays the arrival action of selectedPet on its own full-screen layer. Chick pets use action
     * 6, other pets the action found in the "event" category. A missing pet, id, resource or
     * action ends the call without showing anything.
     */
    void showPetActionLayer() {
        if (selectedPet == null) return;
        String petId = selectedPet.getPetId();
        if (petId == null) return;

        ObjResourceManager resManager = ObjResourceManager.getInstance();
        ObjResource res = resManager.loadObjResource(this, "pet", petId);
        if (res == null) return;

        ObjAction action;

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
        // The loop stops right after the removal, which keeps the for-each iterator from stepping
        // over the changed list.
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
            // Scale is relative to a 1280-wide base, so roomWidth 2560 gives 2.0. The pet is
            // centred horizontally on screen and placed at half the room height.
            pet.changeBaseImageScale(roomWidth / 1280.0f);
            pet.moveObjPosition(new Point(dispWidth / 2, layerHeight / 2), true);
            pet.setFixedActionId(action.getActionId());

            // The first action callback is the fixed action starting and is skipped; the next new
            // action ends the display by clearing the layer.
            pet.setObjScenarioEvent(new ObjControl.ScenarioListener() {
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

            // The initial state is registered before setResInfo is called for the pet.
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

    /**
     * Runs once per process. Creating a 30 MiB file (31,457,280 bytes) tests whether that much
     * space is free; failure shows a toast and records a problem entry.
     */
    void checkStorageSpace() {
        if (isRoomLoaded) return;
        isRoomLoaded = true;

        // 임시 파일에 저장 시도
        String fname = getFilesDir() + "/SPC.dat";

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

    /**
     * Reply to the decoration save. On failure, retry resends with the same notice flag and
     * decoOrderTime, so the server sees the same order id; cancel drops the edits and refetches
     * user data.
     */
    protected void onDecoCookieResult(ApiRequest request) {
        int nError = request.getErrorCode();

        if (nError != 0) {
            Dialogs.showAlertConfirm(this, true, request.getErrorMsg(),
                    getString(R.string.common_button_retry), getString(R.string.common_button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            // Zeroing decoOrderTime makes the next save take a new order id.
            cookieUpdateTime = 0;
            decoOrderTime = 0l;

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
            // Request data is the needed cost set by saveRoomDeco: above 10 the pets play "deco2"
            // with the cookie sound, otherwise "deco1"; so 12 gives deco2 and 10 gives deco1.
            int usedCount = (Integer) request.getData();
            boolean cookie_used = usedCount > 10;
            String soundEvent = cookie_used ? "deco2" : "deco1";
            for (PetControl pet : petControls) {
                pet.playNewScenarioByEvent(soundEvent, true);
            }

            if (cookie_used)
                SoundManager.getInstance().playSound(null, "[use_cookie.ogg]", 0);
            else
                SoundManager.getInstance().playSound(null, "[deco_complete.ogg]", 0);

            AppState.getInstance().trackCookieEvent("deco", (Integer) request.getData());
        }
    }

    protected void openPetCafe() {
        if (MyProfile.getProfile().showBannedMessage(this)) return;

        Intent i = new Intent(this, ArticleListActivity.class);
        startActivity(i);
    }

    /**
     * Consumes helloPetInfo: it is cleared before the search, so the hello plays at most once, on
     * the first room pet with the same uid; with no match it is just dropped.
     */
    void greetHelloPet() {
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

    /**
     * Reply to a toy use. The pending flag and list entry are cleared first so toys can be tapped
     * again. On success a "toys" block replaces the login data, otherwise the used stack is marked
     * locally and saved; the play animation then starts, with the best friend's uid in the best
     * friend's room.
     */
    void onToyUseResult(ApiRequest request) {
        isPendingReload = false;
        pendingCommands.remove(request);

        if (request.getErrorCode() != 0) {
            updateToyControls();
            Dialogs.showAlertOK(this, request.getErrorMsg());
        }
        else {
            MyItemInfo info = (MyItemInfo) request.getData();

            JSONObject jsonResult = request.getBody();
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
        // In a friend's room a toast says the pets cannot be played with, but the menu still
        // opens, with its buttons disabled by setupRoomControls.
        if (ownerType==OwnerType.Friend) {
            String msg = getString(R.string.myroom_ui_cant_play);
            showToast(msg);
        }
        boolean startVoiceRecog = buttonPanelHidden;    // 아래에서 버튼이 켜질 수 있으므로 그 전에 저장.
        if (!initialized) {
            toggleMenuPanels();
        }
        setUiMode(RoomMode.PetMenu, false);

        // A speech session on the previously active pet is stopped before the new pet becomes
        // active.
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

        // The English locale shows month string, two-digit day, a dot and two-digit year: day 5 of
        // 2021 with month string "Mar" gives "Mar05.21". Other locales use the system date format.
        if (MString.isEnglishLocale()) {
            msg = String.format("%2$s%3$02d.%1$02d",
                    adoptTime.year % 100,
                    monthStr,
                    adoptTime.monthDay);
        }
        else {
            msg = DateUtils.formatDateTime(this, adoptDate, DateUtils.FORMAT_SHOW_DATE);
        }

        msg = String.format(getString(R.string.myroom_ui_pet_detail), msg);

        boolean notOwner = ownerType!=OwnerType.Me;
        // For the owner, a pet whose getAlterName() is 0 shows its rename icon at half opacity,
        // matching showRenamePetDialog's refusal for such pets; other owners see no rename icon.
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

        // Voice input restarts only if the voice panel was up before this call.
        if (startVoiceRecog) {
            startVoiceRecognition();
        }
    }

    /**
     * Re-derives Friend or BestFriend from the current best-friend uid, and resets the UI mode
     * only when the type actually changes; does nothing in the user's own room, where friendUid is
     * null.
     */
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
        if (type!=ownerType) {
            ownerType = type;
            setUiMode(defaultRoomMode(), true);
        }
    }

    boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    protected void openPetPark() {
        Intent i = new Intent(this, PetParkActivity.class);
        startActivity(i);
    }

    /**
     * Removes the item menu and drops the selection; does nothing when no menu is shown.
     */
    protected void removeTempView() {
        if (itemMenuView==null) return;
        itemLayer.removeView(itemMenuView);
        itemMenuView = null;
        selectedItem = null;
    }

    /**
     * Both the localized pet-name placeholder and "[PET_NAME]" are replaced by the active pet's
     * name before the text goes into the bubble.
     */
    protected void showVoiceText(String text) {
        if (activePet!=null && bubbleView!=null) {
            UserPetInfo petInfo = activePet.getUserPetInfo();
            String petName = petInfo.getName();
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

        // From here hasNew holds the pet cafe notice flag, and checkLastPetCafeArticle runs only
        // when no such notice is showing.
        hasNew = MyProfile.getUserActionData().hasPetCafeNoti();
        mainLayer.findViewById(R.id.iv_new_pet_cafe).setVisibility(hasNew ? View.VISIBLE : View.GONE);

        // 로드맵 버튼 표시(보이기/안보이기)
        boolean newGuide = ownerType != OwnerType.Me || !MyProfile.getProfile().getRoadProc().isActivated();
        setRoadButtonVisible(newGuide ? View.GONE : View.VISIBLE);

        if (!hasNew) {
            MyProfile.getUserActionData().checkLastPetCafeArticle();
        }
    }

    /**
     * Ends the arrival action: clears selectedPet and the action layer, removes "newPetUid" from
     * the intent so that extra is not read again, reloads the room so the removed pet control
     * comes back, and then asks for any pending pet name.
     */
    void clearPetAction() {
        selectedPet = null;
        FrameLayout mainLayer = (FrameLayout) this.findViewById(R.id.layer_pet_action);
        if (mainLayer!=null) {
            mainLayer.removeAllViews();
            mainLayer.setVisibility(View.GONE);
        }
        Intent i = this.getIntent();
        i.removeExtra("newPetUid");

        reloadRoomControls();
        updateNewBadges();
        showPetPrompt();
    }

    /**
     * Opens the road screen when the road is started or completed, or the start screen otherwise;
     * returns false without opening anything when there is no active road.
     */
    protected boolean handleRoadProc() {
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

    /**
     * Consumes newPetUid once; true only when the pet was found and its arrival action started.
     */
    boolean loadPendingPet() {
        if (newPetUid !=null) {
            selectedPet = MyProfile.getPets().findMyPetInfoFromPetUid(newPetUid);
            newPetUid =null;

            if (selectedPet!=null) {
                showPetActionLayer();
                return true;
            }
        }
        return false;
    }

    /**
     * Hides the play buttons and wires the edit panel, including the two cost-mode switches that
     * change how the editor prices changes.
     */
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

        // The toggle hint balloon shows on the first three entries only: the stored counter goes
        // 3, 2, 1, 0 and then the balloon stays hidden.
        int count = PrefStore.getIntValue(this, "ToggleBalloonCounter", 3);
        if (count > 0) {
            count--;
            PrefStore.setIntValue(this, "ToggleBalloonCounter", count);
            View balloon = layer.findViewById(R.id.tv_toggle_balloon);
            balloon.setVisibility(View.VISIBLE);
            ViewAnimationHelper.fadeOutAndHideView(balloon, 1000, 3000);
        }
    }

    void showToast(String text) {
        TextView tv = findViewById(R.id.tv_toast_message);
        tv.setText(text);
        tv.setVisibility(View.VISIBLE);

        ViewAnimationHelper.fadeOutAndHideView(tv, 1000, 1000);
    }

    /**
     * Returns true while a name dialog is open, and after opening one: a pet received as a gift
     * comes first, then an unnamed pet. showNextPopup stops at a true result.
     */
    boolean showPetPrompt() {
        if (this.animatorOutPanel != null)
            return true;

        if (this.alertDialog != null)
            return true;

        // 선물로 받은 펫이 있는지 확인
        UserPetInfo upi = MyProfile.getPets().getFriendGiftPet();
        if (upi != null) {
            showPetNameDialog2(upi);
            return true;
        }

        // 이름 없는 펫이 있는지 확인
        upi = MyProfile.getPets().getUnnamedPetInfo();
        if (upi != null) {
            showPetNameDialog(upi);
            return true;
        }

        return false;
    }

    /**
     * Button set used in Init mode: everything that needs a known owner is hidden. The log button
     * shows only in manager mode or when logEnabled is set.
     */
    protected void setupMyRoomButtons() {
        this.buttonLayer.findViewById(R.id.btn_main_cookie).setVisibility(View.GONE);
        this.buttonLayer.findViewById(R.id.btn_deco).setVisibility(View.GONE);

        this.buttonLayer.findViewById(R.id.layer_my_room_button).setVisibility(View.VISIBLE);
        this.buttonLayer.findViewById(R.id.layer_profile_panel).setVisibility(View.VISIBLE);

        boolean isTester = MyProfile.getUserActionData().isMngrMode();
        this.buttonLayer.findViewById(R.id.btn_log).setVisibility((isTester || this.logEnabled) ? View.VISIBLE : View.GONE);
        this.buttonLayer.findViewById(R.id.btn_pet_park).setVisibility(View.GONE);
        this.buttonLayer.findViewById(R.id.btn_mound).setVisibility(View.GONE);
        this.buttonLayer.findViewById(R.id.btn_pet_cafe).setVisibility(View.GONE);
        this.buttonLayer.findViewById(R.id.btn_branch).setVisibility(View.GONE);
        this.updateVideoAdButton();

        this.setRoadButtonVisible(View.GONE);
    }

    protected void openToyStore() {
        Intent intent = new Intent(this, ToyStoreActivity.class);
        startActivity(intent);
    }

    @Override
    protected boolean canGoBack()
    {
        // Back navigation is allowed in the user's own room and the best friend's room, but not
        // while editing.
        return ((this.ownerType == OwnerType.Me) || (this.ownerType == OwnerType.BestFriend)) && !this.isEditMode();
    }

    /**
     * Shows pending notice popups once per activity instance. The app run counter is bumped before
     * the check, so it counts once per instance even when nothing is shown; dismissing the popup
     * continues the chain with showNextPopup.
     */
    boolean showNotiPopup()
    {
        if (this.chanceShown)
            return false;

        // 앱 기동횟수 + 1
        long count = PrefStore.getConfigLong(this, "app.info.run_count", 0);
        PrefStore.setConfigLong(this, "app.info.run_count", ++count);

        chanceShown = true;

        NotiPopupManager mgr = NotiPopupManager.getInstance();
        NotiPopupData npd[] = mgr.getAvailNotiPopup();
        if (npd.length == 0)
            return false;

        NotiPopupDialog dlg = new NotiPopupDialog(this, npd);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                NewMyRoomActivity.this.showNextPopup();
            }
        });
        dlg.show();
        return true;
    }

    /**
     * Button set for Empty mode in a plain friend's room: profile, decorating and navigation
     * buttons are hidden.
     */
    protected void setupFriendButtons() {
        this.buttonLayer.findViewById(R.id.btn_main_cookie).setVisibility(View.GONE);
        this.buttonLayer.findViewById(R.id.tv_edit_heart).setVisibility(View.GONE);
        this.buttonLayer.findViewById(R.id.layer_profile_panel).setVisibility(View.GONE);
        this.buttonLayer.findViewById(R.id.btn_deco).setVisibility(View.GONE);
        this.buttonLayer.findViewById(R.id.layer_my_room_button).setVisibility(View.GONE);
        this.buttonLayer.findViewById(R.id.btn_pet_park).setVisibility(View.GONE);
        this.buttonLayer.findViewById(R.id.btn_mound).setVisibility(View.GONE);
        this.buttonLayer.findViewById(R.id.btn_pet_cafe).setVisibility(View.GONE);
        this.buttonLayer.findViewById(R.id.btn_branch).setVisibility(View.GONE);
        this.updateVideoAdButton();

        this.setRoadButtonVisible(View.GONE);
    }

    /**
     * Asks for a name for an unnamed pet, using the species name from its resource, or a generic
     * word when none loads. The pet travels as the dialog's data, so the result names the pet the
     * dialog was opened for.
     */
    void showPetNameDialog(UserPetInfo upi) {
        this.selectedPet = upi;

        ObjResourceManager orm = ObjResourceManager.getInstance();

        ObjResource res = orm.loadObjResource(this, "pet", upi.getPetId());
        String petName = (res == null) ? getString(R.string.common_ui_pet) : res.getObjInfo().getName();

        String msgFormat = getString(R.string.myroom_alert_input_pet_name);
        String msg = String.format(msgFormat, petName);

        this.animatorOutPanel = Dialogs.showAlertEdit(this, msg, "", "", getString(R.string.myroom_ui_pet_name),
                new Dialogs.AlertEditListener()
                {
                    @Override
                    public void onAlertEditResult(int tag, Object data, String name)
                    {
                        NewMyRoomActivity.this.selectedPet = (UserPetInfo) data;
                        NewMyRoomActivity.this.setPetName(name);
                        NewMyRoomActivity.this.animatorOutPanel = null;
                    }

                    @Override
                    public void onAlertEditCancelled(int tag, Object data)
                    {
                        NewMyRoomActivity.this.animatorOutPanel = null;
                    }
                }, 0, upi, null, null);
    }

    @Override
    protected boolean isInteractive()
    {
        // Only plain friends' rooms are non-interactive; best friends' rooms are interactive.
        return (ownerType != OwnerType.Friend);
    }

    /**
     * Plays one received hello in the owner's room outside Edit mode. A hello from a street pet is
     * removed and false returned, so that round of showNextPopup moves on.
     */
    boolean showReceivedHello()
    {
        if ((this.ownerType != OwnerType.Me) || (this.roomMode == RoomMode.Edit))
            return false;

        VisitingPetManager vpm = VisitingPetManager.getInstance();
        VisitingPetInfo info = vpm.getRemainReceivedHello();
        if (info == null)
            return false;

        // 거리의 펫에 대해서는 헬로를 전달하지 않는다
        if (info.isStreetPet()) {
            vpm.removeReceivedHello(info);
            return false;
        }

        Intent intent = new Intent(this, PlayHelloActivity.class);
        intent.putExtra("petInfo", info);
        startActivity(intent);
        return true;
    }

    /**
     * Button set for PetMenu mode. Profile buttons follow the owner type, then the pet menu's
     * buttons are wired; in a friend's room all five are disabled at half opacity, in the best
     * friend's room only hello.
     */
    protected void setupRoomControls()
    {
        this.buttonLayer.findViewById(R.id.btn_main_cookie).setVisibility((ownerType == OwnerType.Friend) ? View.GONE : View.VISIBLE);
        this.buttonLayer.findViewById(R.id.tv_edit_heart).setVisibility(View.GONE);
        this.buttonLayer.findViewById(R.id.btn_deco).setVisibility((ownerType == OwnerType.Me) ? View.VISIBLE : View.GONE);
        this.buttonLayer.findViewById(R.id.layer_my_room_button).setVisibility(View.VISIBLE);
        this.buttonLayer.findViewById(R.id.layer_profile_panel).setVisibility(View.VISIBLE);
        this.buttonLayer.findViewById(R.id.btn_pet_park).setVisibility((ownerType == OwnerType.Me) ? View.VISIBLE : View.GONE);
        this.buttonLayer.findViewById(R.id.btn_mound).setVisibility((ownerType == OwnerType.Me) ? View.VISIBLE : View.GONE);
        this.buttonLayer.findViewById(R.id.btn_pet_cafe).setVisibility(View.GONE);
        this.buttonLayer.findViewById(R.id.btn_branch).setVisibility((ownerType == OwnerType.Me) ? View.VISIBLE : View.GONE);

        this.updateVideoAdButton();

        boolean showRoad = (ownerType == OwnerType.Me) && MyProfile.getProfile().getRoadProc().isActivated();
        this.setRoadButtonVisible(showRoad ? View.VISIBLE : View.GONE);

        // 펫 제어시 보여지는 메뉴 설정
        LinearLayout lv = (LinearLayout) petLayer.findViewById(R.id.layer_button_panel);

        lv.findViewById(R.id.btn_pet_menu_close).setOnClickListener(this);

        View bottomMenu = lv.findViewById(R.id.layer_bottom_menu);
        bottomMenu.setVisibility(View.VISIBLE);

        View btnHomeToggle = bottomMenu.findViewById(R.id.btn_home_toggle);
        btnHomeToggle.setOnClickListener(this);

        View btnFeeding = bottomMenu.findViewById(R.id.btn_feeding);
        btnFeeding.setOnClickListener(this);

        View btnVoice = bottomMenu.findViewById(R.id.btn_voice);
        btnVoice.setOnClickListener(this);

        View btnHello = bottomMenu.findViewById(R.id.btn_hello);
        btnHello.setOnClickListener(this);

        View btnKakao = bottomMenu.findViewById(R.id.btn_kakao);
        btnKakao.setOnClickListener(this);

        if (this.ownerType == OwnerType.Friend) {
            btnHomeToggle.setEnabled(false); btnHomeToggle.setAlpha(0.5f);
            btnFeeding.setEnabled(false); btnFeeding.setAlpha(0.5f);
            btnVoice.setEnabled(false); btnVoice.setAlpha(0.5f);
            btnKakao.setEnabled(false); btnKakao.setAlpha(0.5f);
            btnHello.setEnabled(false); btnHello.setAlpha(0.5f);
        } else if (this.ownerType == OwnerType.BestFriend) {
            btnHello.setEnabled(false); btnHello.setAlpha(0.5f);
        }

        // 음성 펫 인식중 메시지용 뷰, 음성명령버튼 설정
        View voicePanel = petLayer.findViewById(R.id.layer_voice_panel);
        voicePanel.setVisibility(View.INVISIBLE);

        // The bubble is where showVoiceText puts recognized speech.
        this.bubbleView = voicePanel.findViewById(R.id.tv_recognized_text);

        voicePanel.findViewById(R.id.btn_voice_guide).setOnClickListener(this);

        this.micImageView = voicePanel.findViewById(R.id.btn_voice_mic);
        this.micImageView.setOnClickListener(this);

        voicePanel.findViewById(R.id.btn_voice_pet_menu_close).setOnClickListener(this);
    }

    void openUserProfile() {
        Intent intent = new Intent(this, UserProfileActivity.class);
        if (ownerType != OwnerType.Me) {
            intent.putExtra("friendUid", friendUid);
            intent.putExtra("hideVisit", true);
        }
        startActivity(intent);
    }

    @Override
    protected void hideBottomMenu(boolean reload) {
        bottomBar.setVisibility(View.GONE);

        super.hideBottomMenu(reload);
    }

    /**
     * Shows at most one startup popup per call, in a fixed priority order, and returns true when
     * one was shown; later popups come up when a dismiss or close callback calls this again, as
     * the notice popup and chance popups do. Only the owner's room takes part.
     */
    protected boolean showNextPopup() {
        if (this.ownerType != OwnerType.Me)
            return false;

        if (showRecoveryAlert())
            return true;
        // isEditLocked gives one chance to open the road screens before the other popups; it is
        // cleared whether or not a road screen opens.
        if (isEditLocked) {
            isEditLocked = false;
            if (this.handleRoadProc()) {
                return true;
            }
        }
        if (this.startAttendanceIfRewarded())
            return true;

        if (this.showNotiPopup())
            return true;

        if (this.showChancePopupIfNeeded())
            return true;

        if (this.showReceivedHello())
            return true;

        if (this.showPetPrompt())
            return true;

        if (this.loadPendingPet())
            return true;

        if (this.showRoadPrompt())
            return true;

        if (this.showRateDialog())
            return true;

        return false;
    }

    /**
     * Button set for Play mode plus the toy strip: up to three toys in the order RawDataCache
     * lists them, sharing the width left after the toy store and feed-all buttons.
     */
    protected void setupToyPanel() {
        this.buttonLayer.findViewById(R.id.btn_main_cookie).setVisibility((ownerType == OwnerType.Friend) ? View.GONE : View.VISIBLE);
        this.buttonLayer.findViewById(R.id.tv_edit_heart).setVisibility(View.GONE);
        this.buttonLayer.findViewById(R.id.layer_profile_panel).setVisibility(View.VISIBLE);
        this.buttonLayer.findViewById(R.id.btn_deco).setVisibility((ownerType == OwnerType.Me) ? View.VISIBLE : View.GONE);
        this.buttonLayer.findViewById(R.id.layer_my_room_button).setVisibility(View.VISIBLE);
        this.buttonLayer.findViewById(R.id.btn_pet_park).setVisibility((ownerType == OwnerType.Me) ? View.VISIBLE : View.GONE);
        this.buttonLayer.findViewById(R.id.btn_mound).setVisibility((ownerType == OwnerType.Me) ? View.VISIBLE : View.GONE);
        this.buttonLayer.findViewById(R.id.btn_pet_cafe).setVisibility(View.GONE);
        this.buttonLayer.findViewById(R.id.btn_branch).setVisibility((ownerType == OwnerType.Me) ? View.VISIBLE : View.GONE);

        this.updateVideoAdButton();

        boolean showRoad = (ownerType == OwnerType.Me) && MyProfile.getProfile().getRoadProc().isActivated();
        this.setRoadButtonVisible(showRoad ? View.VISIBLE : View.GONE);

        // Example: 1080 px display, 50 dp = 150 px at 3x density, store and feed-all buttons 200
        // px each: 1080 - 150 - 200 - 200 = 530, so three toys get 176 px each and each preview is
        // centred at x = 88.
        int totalWidth = DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(50);

        View btn_toy_store = petLayer.findViewById(R.id.btn_toy_store);
        btn_toy_store.setOnClickListener(this);

        int viewWidth = totalWidth - DisplayUtil.getViewSize(btn_toy_store).x;

        View btn_feed_all = petLayer.findViewById(R.id.btn_feed_all);
        btn_feed_all.setOnClickListener(this);

        viewWidth = viewWidth - DisplayUtil.getViewSize(btn_feed_all).x;

        // 보유한 장난감 순서대로 아이템을 생성한다.
        LinearLayout lv = (LinearLayout) petLayer.findViewById(R.id.layer_toy_list);

        RawDataCache rdc = RawDataCache.getInstance();

        RawDataItem ri[] = rdc.getItemInfos(ItemInfo.ItemCategory.Toy, null);

        int visibleItemCount = (ri.length < 3) ? ri.length : 3;
        RawDataItem itemInfo[] = new RawDataItem[visibleItemCount];
        for (int i = 0; i < visibleItemCount; i++)
            itemInfo[i] = ri[i];

        LayoutInflater inflater = this.getLayoutInflater();
        // Width 0 with weight 1 lets the layout split the row equally; itemWidth only positions
        // each preview inside its cell.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        int offsetY = DisplayUtil.PixelFromDP(16);
        int itemWidth = (visibleItemCount > 0) ? (viewWidth / visibleItemCount) : 0;
        for (int i = 0; i < visibleItemCount; i++) {
            RawDataItem obj = itemInfo[i];

            View view = ViewAnimationHelper.safeInflate(inflater, R.layout.view_toy_item, null);

            ItemControl obs = view.findViewById(R.id.item_control);
            obs.setViewScale(0.5f);
            obs.setTouchable(false);
            obs.moveObjPosition(new Point(itemWidth / 2, offsetY), false);
            obs.setEditingMode(true);
            obs.setResetEvent("preview");
            obs.setResInfo("item", obj.getObjId());
            obs.setObjResourceEvent(this);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RawDataItem item = (RawDataItem) v.getTag();
                    useToyItem(item);
                }
            });

            // The toy's raw data rides on the view's tag for the click listener.
            view.setTag(obj);
            this.updateToyCount(obs);
            lv.addView(view, params);
        }
    }

    /**
     * show picks the listening or voice-found animation and starts it; hiding puts back the static
     * first frame.
     */
    protected void setMicAnimation(boolean show, boolean voiceFound) {
        if (this.micImageView == null) {
            return;
        }

        if (show) {
            int resId = voiceFound ? R.drawable.mic_found_anim2 : R.drawable.mic_anim2;
            this.micImageView.setImageResource(resId);

            AnimationDrawable ad = (AnimationDrawable) this.micImageView.getDrawable();
            if (ad == null)
                return;

            if (show)
                ad.start();
        } else {
            int resId = R.drawable.img_mic_anim2_1;
            this.micImageView.setImageResource(resId);
        }
    }

    /**
     * Shown only when a recovery uid exists and isFirstLoad is false; isFirstLoad is then set so
     * the alert is offered once.
     */
    boolean showRecoveryAlert() {
        if (!StringHelper.isEmpty(MyProfile.getProfile().getRecoveryUid()) && !isFirstLoad) {
            isFirstLoad = true;

            String message = getString(R.string.etc_alert_recovery);
            Dialogs.showAlertConfirm(this, true, message, R.string.etc_button_recovery, R.string.common_button_later,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            NewMyRoomActivity.this.requestRecoveryMember();
                        }
                    }, null);

            return true;
        }

        return false;
    }

    /**
     * Answers from the first pending feeding request (tag 3) only. Its data is the fed pet for a
     * single feed and null for feed-all, and a null means every pet is involved. A null pc
     * compares an empty uid.
     */
    protected boolean isPetInDialog(PetControl pc) {
        String petId = (pc == null) ? "" : pc.getUserPetInfo().getObjId();

        for (Command cmd : pendingCommands) {
            if (cmd.getTag() == 3) {
                PetControl pcCmd = (PetControl)cmd.getData();
                if (pcCmd == null)
                    return true;

                return petId.equals(pcCmd.getUserPetInfo().getObjId());
            }
        }

        return false;
    }

    protected void showInfoDialog()
    {
        VoiceCommandPopup popup = new VoiceCommandPopup(this);
        popup.show();
    }

    /**
     * Acts only while needsReload is set: hides the capture bar, toggles the menu panels when
     * initialized is false, and reloads the room when updateRoad is true.
     */
    @Override
    protected void dismissMenu(boolean updateRoad) {
        if (!needsReload)
            return;

        needsReload = false;
        ViewAnimationHelper.moveAndHideView(false, bottomBar, 0, 0.5f);
        if (!initialized)
            this.toggleMenuPanels();

        if (updateRoad)
            this.reloadRoomControls();
    }

    /**
     * Counts checks in a persistent counter, once per activity instance, and asks for a rating
     * exactly on the ninth: a stored 8 becomes 9 and the prompt shows; from 10 on it does not. An
     * empty prompt string skips it.
     */
    boolean showRateDialog() {
        if (this.rateChecked)
            return false;

        rateChecked = true;

        // 리뷰 요청 체크 횟수 + 1
        long count = PrefStore.getConfigLong(this, "app.reivew.check.count", 0)+1;
        PrefStore.setConfigLong(this, "app.reivew.check.count", count);

        if (count == 9) {
            String message = getString(R.string.myroom_ui_confirm_rate);
            if (!StringHelper.isEmpty(message)) {
                Dialogs.showAlertConfirm(this, true, message, getString(R.string.common_button_rate), getString(R.string.close),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                NewMyRoomActivity.this.openAppRating();
                            }
                        }, null);

                return true;
            }
        }

        return false;
    }

    /**
     * True when a toy-use request (tag 8, from useToyItem) for itemId is still pending.
     */
    protected boolean hasMyItem(String itemId) {
        for (Command cmd : pendingCommands) {
            if (cmd.getTag() == 8) {
                MyItemInfo itemInfo = (MyItemInfo)cmd.getData();
                if (itemInfo.getItemId().equals(itemId))
                    return true;
            }
        }

        return false;
    }

    @Override
    protected float getDimAlpha()
    {
        // Plain friends' rooms get no dimming.
        if (ownerType == OwnerType.Friend)
            return 0;

        return 1.0f;
    }

    /**
     * Opens the road screens unless the road is inactive, voice mode is on, or the road was hidden
     * earlier today (stored date "hideRoadDate"); a stored 0 means it was never hidden.
     */
    boolean showRoadPrompt() {
        if (!MyProfile.getProfile().getRoadProc().isActivated())
            return false;

        if (this.isVoiceMode)
            return false;

        long oldDate = PrefStore.getLongValue(this, "hideRoadDate", 0);
        if ((oldDate != 0) && DateUtils.isToday(oldDate))
            return false;

        handleRoadProc();
        return true;
    }

    /**
     * The list is two fixed entries followed by every theme, so a tap at index which maps to
     * themes[which - 2]: index 3 picks the second theme. Indexes 0 and 1 build the "0" and "-1"
     * pseudo-themes that applyTheme handles specially.
     */
    void showThemeDialog() {
        ArrayList<String> themes = new ArrayList<>();

        themes.add(this.getString(R.string.myroom_ui_theme_all));
        themes.add(this.getString(R.string.myroom_ui_theme_my_items));

        ThemeData td[] = RawDataCache.getInstance().getThemes();
        for (ThemeData data : td)
            themes.add(data.getThemeName());

        AlertDialog.Builder sb = new AlertDialog.Builder(this);
        CharSequence items[] = themes.toArray(new String[0]);
        sb.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case 0: {
                        ThemeData td1 = new ThemeData("0", NewMyRoomActivity.this.getString(R.string.myroom_ui_theme_all));
                        NewMyRoomActivity.this.applyTheme(td1);
                    }
                    break;

                    case 1: {
                        ThemeData td2 = new ThemeData("-1", NewMyRoomActivity.this.getString(R.string.myroom_ui_theme_my_items));
                        NewMyRoomActivity.this.applyTheme(td2);
                    }
                    break;

                    default: {
                        // 앞의 두 항목(전체, 보유 아이템) 이후부터 테마 목록
                        ThemeData data = RawDataCache.getInstance().getThemes()[which - 2];
                        NewMyRoomActivity.this.applyTheme(data);
                    }
                }
            }
        });

        sb.show();
    }

	@Override
	protected String getRoomKey()
	{
		if(ownerType == OwnerType.Me)
			return "myroom";
		if(ownerType == OwnerType.BestFriend)
			return "bffroom";
		return "froom";
	}

	@Override
	protected String getBestFriendUid()
	{
		if(ownerType == OwnerType.BestFriend)
			return friendUid;
		return null;
	}

	void scheduleCommand(long milliSec)
	{
		// Only one chance timer runs: any earlier one is cancelled before the new one starts, and
		// its completion calls advanceChance, which schedules the next.
		cancelPendingCommand();
		pendingCommand2 = new DelayedCommand(milliSec);
		pendingCommand2.setOnCommandResult(chanceListener);
		pendingCommand2.execute();
	}
	// Chance popup 을 표시해야 할 경우 true 를 리턴함
	boolean showChancePopupIfNeeded()
	{
		// Checks in order, each showing one popup and returning true: the first pet chance ever
		// (pref flag), any room popup ChanceManager asks for, a package offer whose end date
		// differs from the last one shown, and a second pet chance whose begin date differs from
		// the last one shown. Storing the date first means each offer pops up once per distinct
		// date.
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

	/**
	 * Video ad check loop, only while resumed with an ad object. An ad without content marks video
	 * as not ready and refreshes the button; an ad with content schedules another check in 30 s,
	 * which stops once the activity is destroyed. The old timer is cancelled first so only one
	 * loop runs.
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
		if(MyProfile.getProfile().showBannedMessage(this)) return;
		// With no friends the friend list opens instead of the hello screen.
		if(MyProfile.getProfile().getFriendCount() == 0)
		{
			openFriendList();
			return;
		}

		Intent intent = new Intent(this, SendHelloActivity.class);
		intent.putExtra("petInfo", petControl.getUserPetInfo());
		startActivity(intent);
	}

	// 다음 정시가 되는 시점에 갱신을 수행한다.
	void scheduleHourlyRefresh()
	{
		cancelDayTimer();
		Time now = new Time();
		now.setToNow();

		// Example at 14:37:20: the time is cut to 14:00:00, one hour is added to reach 15:00:00,
		// and the delay is 22 min 40 s plus 1 s, 1,361,000 ms. The extra second lands the timer
		// after the hour boundary, and notifyHourChanged schedules the next one.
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
		// Without storage permission on Android 6.0+, the icon is kept as dialogView and the
		// permission is requested with code 28 instead of showing the popup.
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
		if(roomMode != RoomMode.PetMenu) return;
		setUiMode(defaultRoomMode(), false);
	}

	protected void checkCookieForCount()
	{
		final int userCookieCount = MyProfile.getProfile().getCookieCount();
		final int needFeedingCount = pendingFeeds.size();

		// Feeding all costs one cookie per pending feed; short of that, the alert offers the
		// cookie shop. Example: 3 pending feeds with 2 cookies shows the alert.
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

		// A null pet means feed-all; requestFeeding then sends the first room pet's uid.
		requestFeeding(needFeedingCount, null);
	}

	protected void openRoadStartActivity()
	{
		Intent intent = new Intent(this, RoadStartActivity.class);
		startActivity(intent);
	}

	/**
	 * Puts the adopted pet at home, first moving one home pet out when three are there. With five
	 * badges or fewer the badge popup shows, and its UI command 7 asks for pending pet names;
	 * otherwise an alert leads to the arrival action, offering a switch to the default room when
	 * the current room is not it.
	 */
	void showAdoptCompleted(String petId, String petName)
	{
		setPetAtHome();
		int badgeCount = MyProfile.getPets().getMyBadgeCount(petId);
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

		// Feeding one pet costs one cookie; with none left the alert offers the cookie shop.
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
		// Without the microphone permission on Android 6.0+, the permission is requested with code
		// 26 and recognition does not start.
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
		// Pets that support recording get the recognizer or the recorder depending on
		// PetUtils.getRandomInt(2); other pets always get the recognizer.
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
		// Without changes, Play mode is entered unforced, and the room still reloads because
		// setUiMode refreshes on any move out of Edit. With changes, confirmation clears the
		// editor before leaving.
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

		// A room not laid out yet (height 0) is skipped with needsReload left as it was;
		// onViewSizeChanged reloads once a height is known.
		if(roomView.getHeight() == 0)
			return;

		needsReload = false;

		if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "reloadRoomControls");

		if(ownerType == OwnerType.Unknown)
		{
			if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Unknown Type");
			return;
		}

		// The owner's rooms and pets are re-read from MyProfile and currentRoom is swapped for the
		// fresh object with the same number; other rooms need the roomJson reply before anything
		// can be shown.
		if(ownerType == OwnerType.Me)
		{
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

		// Room choice: currentRoom, else the room number from getRoomNo2 when non-zero, else the
		// default room, else the first room. Example: no current room, number 0 and no default
		// room gives roomInfos[0].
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

		// In Edit mode the editor restarts on currentRoom after the controls are rebuilt.
		if (roomMode == RoomMode.Edit)
			RoomItemEditor.getInstance().startEdit(currentRoom);

		updateFeedButtons();
		updateRoomHeader();
	}

	/**
	 * Uses one toy of this kind from the stack with the earliest positive expiry date; a stack
	 * with expiry 0 never replaces the current choice. Example: stacks (count 0), (count 2, expiry
	 * 500), (count 1, expiry 300) give a total of 3 and spend the expiry-300 stack.
	 */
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

		// With no toys left, an alert built from the toy's name offers the toy store.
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

		// The flag blocks further taps until the reply; the request is kept in pendingCommands
		// with tag 8 so hasMyItem can find it, and carries the chosen stack as data for the reply.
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

	/**
	 * Removes the selected item from the layer, z-order list, control list and editor, then
	 * updates the cost; the menu removal runs last and any error there is ignored.
	 */
	protected void removeSelectedItem()
	{
		itemLayer.removeView(selectedItem);
		zOrderList.remove(selectedItem);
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The chance timer is stopped so it does not call back into a destroyed activity.
		cancelPendingCommand();
	}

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

	void showRenamePetDialog()
	{
		// Only the owner can rename, and only a pet with renames left; a getAlterName() of 0 gets
		// an alert instead. The pet is passed as dialog data, so the request names that pet.
		if((petControl == null) || (ownerType != OwnerType.Me)) return;
		final UserPetInfo petInfo = petControl.getUserPetInfo();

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
		// Loads the friend's room behind a progress dialog with tag 2 and the friend's uid;
		// onRoomInfoResult's retry button calls this again.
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
		// Checks run in order: a wallpaper and a floor must be present, and an unchanged room
		// offers to leave Edit mode. Then the needed cost decides: 0 asks a plain confirmation, a
		// shortfall shows how much is missing, under 50 asks a short confirmation, and 50 or more
		// opens SaveDecoPopup, whose second answer becomes the notice flag.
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
			// Example: needing 120 with 80 owned shows 120 and 40; the cookie version also offers
			// the shop.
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
					// The popup is told whether the user has friends and whether the current room
					// is other than the default one.
					boolean hasFriend = MyProfile.getProfile().getFriendCount() > 0;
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
		// Sends the date of the cached item data with tag 9 behind a progress dialog.
		Dialogs.showProgress(this);

		ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("GetItemInfo"));
		request.setTag(9);
		request.addPostBodyVariable("updateDate", RawDataCache.getInstance().getRawDataItemsDate() + "");
		request.setOnCommandResult(this);
		request.execute();
	}

    /**
     * Confirms moving the current pet into or out of the home set before togglePetAtHome; adding
     * is refused while three pets are already at home.
     */
    protected void confirmHomePetToggle() {
        UserPetInfo pi = currentPet.getUserPetInfo();

        String petUid = pi.getObjId();
        boolean isAtHome = MyProfile.getPets().isPetAtHome(petUid);

        String name;
        String word;

        if ( !isAtHome ) {
            // 집에 둘 수 있는 펫 수 제한
            if ( MyProfile.getPets().getHomePetCount() >= 3 ) {
                Dialogs.showAlertOK(this, getString(R.string.myroom_alert_max_home_pet));
                return;
            }
            name = pi.getName();
            word = StringHelper.getBottomLetterEulRul(name);
            Dialogs.showAlertConfirm(this, String.format(getString(R.string.myroom_alert_confirm_home_pet), name, word),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            togglePetAtHome();
                        }}, null);
        } else {
            name = pi.getName();
            word = StringHelper.getBottomLetterEulRul(name);
            Dialogs.showAlertConfirm(this, String.format(getString(R.string.myroom_alert_confirm_myroom_pet), name, word),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            togglePetAtHome();
                        }}, null);
        }
    }

    /**
     * Returns the first control of that category in itemControls order, or null.
     */
    protected ItemControl findControlByCategory(ItemInfo.ItemCategory category) {
        for (ItemControl ic : itemControls) {
            if ( category == ic.getItemCategory() )
                return ic;
        }
        return null;
    }

    /**
     * Asks the server to move pi into the current room, tagged 12, with pi as data for the reply.
     */
    void requestMovePet(UserPetInfo pi) {
        Dialogs.showProgress(this);
        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("MovePet"));
        MyProfile.getInstance().addUserDataSerial(request, 33, false);
        request.addPostBodyVariable("petUids", pi.getObjId());
        request.addPostBodyVariable("roomNo", ""+currentRoom.getRoomNo());

        request.setData(pi);
        request.setTag(12);
        request.setOnCommandResult(this);
        request.execute();
    }

    /**
     * Changes only the local home flag and the buttons; no request is sent.
     */
    protected void togglePetAtHome() {
        if ( currentPet == null )
            return;

        String petUid = currentPet.getUserPetInfo().getObjId();
        boolean isAtHome = MyProfile.getPets().isPetAtHome(petUid);
        MyProfile.getPets().setIsPetAtHome(petUid, !isAtHome);

        updateHomeToggleButtons();
    }

    @Override
    protected void onRefresh(boolean force) {
        // Refresh order: base refresh, profile and header, room controls, badges, then the popup
        // chain.
        super.onRefresh(force);

        refreshOwnerView();

        reloadRoomControls();

        updateNewBadges();
        showNextPopup();
    }

    // 지정된 Category와 일치하는 모든 ItemControl을 반환한다.
    protected ArrayList<ItemControl> findControlsByCategory(ItemInfo.ItemCategory category) {
        ArrayList<ItemControl> list = new ArrayList<>();
        for (ItemControl ic : itemControls) {
            if ( category == ic.getItemCategory() )
                list.add(ic);
        }
        return list;
    }

    /**
     * renamingPet is kept so isRenamingPet can report this pet; the new name rides as request
     * data, tagged 6.
     */
    void requestPetRename(final UserPetInfo pi, final String newName) {
        renamingPet = pi;
        Dialogs.showProgress(this);

        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("SetPetName"));
        MyProfile.getInstance().addUserDataSerial(request, 1, false);
        request.setOnCommandResult(this);
        request.setData(newName);
        request.setTag(6);
        request.addPostBodyVariable("petUid", pi.getObjId());
        request.addPostBodyVariable("name", newName);
        request.execute();
    }

    /**
     * Flips initialized and slides the function menu, profile panel, room button and pet layer to
     * match; when the flag becomes false while buttonPanelHidden is set,
     * setButtonPanelVisible(false, false) runs first.
     */
    void toggleMenuPanels() {
        initialized = !initialized;
        if ( !initialized ) {
            if ( buttonPanelHidden )
                setButtonPanelVisible(false, false);
        }

        ViewAnimationHelper.moveAndHideView(initialized, mainLayer.findViewById(R.id.layer_func_menu), -0.5f, 0);

        ViewAnimationHelper.moveAndHideView(initialized, mainLayer.findViewById(R.id.layer_profile_panel), 0.5f, 0);
        ViewAnimationHelper.moveAndHideView(initialized, mainLayer.findViewById(R.id.layer_my_room_button), 0, -0.5f);

        if ( petLayer != null )
            ViewAnimationHelper.moveAndHideView(initialized, petLayer, 0, 0.5f);
    }

    /**
     * Linear search of userRooms by number; null when none are loaded or none match.
     */
    UserRoomInfo findRoomByNo(int roomNo) {
        if ( userRooms == null )
            return null;

        for (UserRoomInfo ui : userRooms) {
            if ( roomNo == ui.getRoomNo() )
                return ui;
        }
        return null;
    }

    // 방꾸미기 사용 업적 처리
    void requestDecoAchievement() {
        Dialogs.showProgress(this);

        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("SetAchievement"));
        request.setOnCommandResult(this);
        request.setTag(10);     // 방꾸미기 업적 처리
        request.addPostBodyVariable("type", "deco");
        request.execute();
    }

    /**
     * Only Play mode has the toy strip, so other modes return early; each toy cell's count and
     * lock state is refreshed.
     */
    void updateToyControls() {
        if ( roomMode != RoomMode.Play || petLayer == null )
            return;

        LinearLayout toyList = (LinearLayout) petLayer.findViewById(R.id.layer_toy_list);
        if ( toyList == null ) {
            return;
        }

        int cnt = toyList.getChildCount();
        for ( int i = 0; i < cnt; i++ ) {
            View child = toyList.getChildAt(i);

            ItemControl ic = (ItemControl) child.findViewById(R.id.item_control);
            if ( ic == null )
                continue;

            updateToyCount(ic);
        }
    }

    // 시간 변경 이벤트를 방 안의 오브젝트들에 전달한다
    void notifyHourChanged() {
        if ( objectLayer != null ) {
            Time time = new Time();
            time.setToNow();
            // The event parameter is weekday and hour: Wednesday at 15:00 gives "3_15", since
            // Time.weekDay counts from Sunday as 0. Objects whose play is stopped are skipped.
            String weekHour = time.weekDay + "_" + time.hour;
            String[] params = new String[] { weekHour };
            for ( int i = 0, cnt = objectLayer.getChildCount(); i < cnt; i++ ) {
                View child = objectLayer.getChildAt(i);
                if ( !(child instanceof ObjControl) )
                    continue;

                ObjControl oc = (ObjControl) child;
                if ( oc.isPlayStopped() )
                    continue;

                // 새로운 주기를 호출한다
                oc.playNewScenarioByEvent("hourChange", params, true, null);
            }
        }

        // 다음 노티를 예약한다.
        scheduleHourlyRefresh();
    }

    /**
     * When an ad is already held, its content is checked first and the request skipped if it is
     * still usable; otherwise a new video ad is requested when the cache allows it.
     */
    void requestVideoAd() {
        if ( Logger.canLog ) {
            Logger.writeLog("MainVideo", "requestVideoAd");
        }

        if ( hasVideoAd() ) {
            checkVideoAdValid();

            // 그래도 여전히 VideoAd가 사용가능하다면 여기서 끝낸다
            if ( hasVideoAd() ) {
                if ( Logger.canLog ) {
                    Logger.writeLog("MainVideo", "requestVideoAd - Already Fill");
                }
                return;
            }
        }

        if ( RawDataCache.getInstance().canMainVideoAd() ) {
            requestAd("VideoAd");
        } else {
            if ( Logger.canLog ) {
                Logger.writeLog("MainVideo", "requestVideoAd - Blocked");
            }
        }
    }

    // 현재 찬스 종류에 맞게 찬스 표시를 전환한다.
    void advanceChance() {
        cancelPendingCommand();

        // Pet chance and second pet chance refresh every second so the remaining time stays
        // current; the cookie chance every 5 seconds. Each branch passes whether the kind changed,
        // so the appear animation plays only on a switch.
        if ( ChanceManager.getInstance().getCurrentChanceType() == ChanceManager.ChanceType.PetChance ) {
            boolean animated = chanceMode != ChanceKind.MainPetChance;
            chanceMode = ChanceKind.MainPetChance;
            updateChanceLayer2(animated);

            scheduleCommand(1000);
        } else {
            // 펫 찬스를 봐야 하는 경우
            if ( MyProfile.getProfile().isPetChance2Avail() ) {
                boolean animated = chanceMode != ChanceKind.MainPetChance2;
                chanceMode = ChanceKind.MainPetChance2;
                updateChanceLayer(animated);

                scheduleCommand(1000);
            } else {
                boolean animated = chanceMode != ChanceKind.MainCookieChance;
                chanceMode = ChanceKind.MainCookieChance;
                showCookieChance(animated);

                scheduleCommand(5000);
            }
        }
    }

    // 선택된 아이템을 좌우 반전
    protected void flipItemDirection() {
        ObjControlBase.Direction d = this.selectedItem.getPetDirection();
        if ( d == ObjControlBase.Direction.Left )
            this.selectedItem.setPetDirection(ObjControlBase.Direction.Right);
        else
            this.selectedItem.setPetDirection(ObjControlBase.Direction.Left);
        // The frame is reloaded so the new direction shows at once; the direction is then copied
        // into the item's data for the editor.
        this.selectedItem.reloadCurrentFrame();

        this.selectedItem.getUserItemInfo().setDirection(this.selectedItem.getPetDirection());

        // 바로 저장을 시킨다.
        RoomItemEditor editor = RoomItemEditor.getInstance();
        editor.modifyItem(this.selectedItem.getUserItemInfo());
    }

    /**
     * Lists the category's default-theme ("00") items with side padding of display width / 5.5,
     * e.g. 196 px on a 1080 px display, and marks the matching category button as selected.
     */
    protected void loadCategory(ItemInfo.ItemCategory category) {
        if ( currentCategory == category )
            return;

        RawDataItem[] items = RawDataCache.getInstance().getItemInfos(category, "00");
        itemAdapter = new ItemPreviewAdapter(this, items);

        int padding = (int) (DisplayUtil.getDisplayWidth(false)/5.5f);
        itemListView.setAdapter(itemAdapter, padding);

        // 선택 상태를 변경한다
        View btn = findViewById(R.id.btn_category_wallpaper);
        btn.setSelected(category == ItemInfo.ItemCategory.Wallpaper);

        btn = findViewById(R.id.btn_category_floor);
        btn.setSelected(category == ItemInfo.ItemCategory.Floor);

        btn = findViewById(R.id.btn_category_wall_deco);
        btn.setSelected(category == ItemInfo.ItemCategory.WallDeco);

        btn = findViewById(R.id.btn_category_floor_deco);
        btn.setSelected(category == ItemInfo.ItemCategory.FloorDeco);

        btn = findViewById(R.id.btn_category_pet_item);
        btn.setSelected(category == ItemInfo.ItemCategory.PetItem);
    }

    // 쿠키 찬스바
    void showCookieChance(boolean animated) {
        View layer = findViewById(R.id.layer_chance);
        int visible = isEditMode() || !isAdsShown() ? View.GONE : View.VISIBLE;
        layer.setVisibility(visible);

        if ( animated ) {
            // 애니메이션 나타나기
            ImageView img = (ImageView) layer.findViewById(R.id.iv_chance_anim);
            img.setImageResource(RawDataCache.getInstance().getCookieChanceRewardAnimResId());
            ((AnimationDrawable)img.getDrawable()).start();     // 애니메이션 시작
        }

        TextView tv = (TextView) layer.findViewById(R.id.tv_chance_name);
        tv.setText(getString(R.string.myroom_ui_title_cookie_chance));

        // 진행 정보가 있어야 보여줌
        String remainTime = MyProfile.getProfile().getC2Proc();
        if ( remainTime != null ) {
            String[] dummy = remainTime.split("/");

            tv = (TextView) layer.findViewById(R.id.tv_chance_remain_time);
            tv.setText(String.format("%s/%s", dummy[0], dummy[1]));
        }
    }

    // 현재 방에 대한 초기 모드를 결정함. 남의 방이면 Empty 모드로 시작한다.
    protected RoomMode defaultRoomMode() {
        if ( ownerType == OwnerType.Friend )
            return RoomMode.Empty;
        return RoomMode.Play;
    }

    // 새로운 아이템이 선택됨
    void selectItem(ItemControl ic) {
        if ( this.selectedItem == ic )
            return;

        // 아이템 설정 데이터가 없는 아이템은 지원하지 않음
        String itemId = ic.getUserItemInfo().getItemId();
        if ( RawDataCache.getInstance().findItemData(itemId) == null )
            return;

        // 배경과 바닥 Category는 Item 메뉴를 표시하지 않는다.
        ItemInfo.ItemCategory category = ic.getItemCategory();
        if ( category == ItemInfo.ItemCategory.Wallpaper || category == ItemInfo.ItemCategory.Floor ) {
            // 현재 선택된 이미지는 선택 해제 처리
            removeTempView();
            return;
        }

        // 여기까지 왔다면 ItemMenu를 표시한다.
        showItemMenu(ic);
    }

    /**
     * Shows the heart or cookie variant of the edit panel and of the main cost label, then
     * refreshes the cost.
     */
    void updateCostModeViews() {
        RoomItemEditor editor = RoomItemEditor.getInstance();
        boolean isHeart = editor.getCostMode() == RoomItemEditor.CostMode.Heart;
        FrameLayout fl = (FrameLayout) findViewById(R.id.layer_edit_panel);
        fl.findViewById(R.id.layer_heart_mode).setVisibility(isHeart ? View.VISIBLE : View.GONE);
        fl.findViewById(R.id.layer_cookie_mode).setVisibility(isHeart ? View.GONE : View.VISIBLE);

        mainLayer.findViewById(R.id.tv_edit_heart).setVisibility(isHeart ? View.VISIBLE : View.GONE);
        mainLayer.findViewById(R.id.btn_main_cookie).setVisibility(isHeart ? View.GONE : View.VISIBLE);

        updateCostView();
    }

    // MainActivity가 아니면 Intent로 전달된 friend uid를 반환한다.
    protected String getFriendUid() {
        if ( this instanceof MainActivity )
            return null;
        return getIntent().getStringExtra("friendUid");
    }

    // 선택된 아이템에 넣을 사진을 앨범에서 고른다.
    void pickPhotoForItem() {
        if ( selectedItem == null )
            return;

        photoPicker = new PhotoPicker();
        photoPicker.takeSinglePhotoFromAlbum(this, 3, this);
    }

    /**
     * Photo items offer changing the photo instead of flipping; the z-order button shows selected
     * when the item is on top.
     */
    void updateItemMenuButtons() {
        if ( selectedItem == null || itemMenuView == null )
            return;

        boolean hasPhoto = selectedItem.hasPhotoConatiner();
        itemMenuView.findViewById(R.id.btn_change_photo).setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
        itemMenuView.findViewById(R.id.btn_flip_item).setVisibility(!hasPhoto ? View.VISIBLE : View.GONE);

        // 맨 위에 있는 아이템이면 선택 상태로 표시
        boolean isTop = getTopItemControl() == selectedItem;
        itemMenuView.findViewById(R.id.btn_zorder_item).setSelected(isTop);
    }

    /**
     * A friend's room opened inside MainActivity ignores the room number extra and uses 0.
     */
    protected int getRoomNoExtra() {
        if ( this instanceof MainActivity && getIntent().getStringExtra("friendUid") != null )
            return 0;
        return getIntent().getIntExtra("roomNo", 0);
    }

    // 테마를 적용한다. "0"은 카테고리 선택, "-1"은 내가 가진 아이템 목록
    protected void applyTheme(ThemeData theme) {
        currentTheme = theme.getTheme();
        if ( "0".equals(currentTheme) ) {
            petLayer.findViewById(R.id.layer_category_panel).setVisibility(View.VISIBLE);
            petLayer.findViewById(R.id.tv_theme_name).setVisibility(View.GONE);
            loadCategory(ItemInfo.ItemCategory.Wallpaper);
        } else {
            petLayer.findViewById(R.id.layer_category_panel).setVisibility(View.GONE);
            TextView tv = (TextView) petLayer.findViewById(R.id.tv_theme_name);
            tv.setVisibility(View.VISIBLE);
            tv.setText(theme.getThemeName());

            HashMap<String, Boolean> added = new HashMap<>();
            ArrayList<RawDataItem> list = new ArrayList<>();
            if ( "-1".equals(currentTheme) ) {
                // 중복된 아이템은 한 번만 추가한다
                MyItemInfo[] myItems = MyProfile.getItems().getMyItemInfos();
                for (MyItemInfo mi : myItems) {
                    String itemId = mi.getItemId();
                    RawDataItem item = RawDataCache.getInstance().findItemData(itemId);
                    if ( item != null && !added.containsKey(itemId) ) {
                        added.put(itemId, Boolean.TRUE);
                        list.add(item);
                    }
                }
            } else {
                // Any other theme lists every raw item whose theme code matches, in cache order.
                for (RawDataItem item : RawDataCache.getInstance().getItemRawData()) {
                    if ( currentTheme.equals(item.getTheme()) )
                        list.add(item);
                }
            }

            itemAdapter = new ItemPreviewAdapter(this, list.toArray(new RawDataItem[0]));
            int padding = (int) (DisplayUtil.getDisplayWidth(false)/5.5f);
            itemListView.setAdapter(itemAdapter, padding);
        }
    }

    // 먹이주기 버튼의 활성 상태를 갱신한다.
    void updateFeedButtons() {
        if ( petLayer == null || ownerType == OwnerType.Friend )
            return;

        // Play mode uses the feed-all button and PetMenu the single feed button; other modes have
        // neither. The button is disabled with no pets in the room or when feeding is disabled for
        // currentPet.
        View btn = null;
        if ( roomMode == RoomMode.Play )
            btn = petLayer.findViewById(R.id.btn_feed_all);
        else if ( roomMode == RoomMode.PetMenu )
            btn = petLayer.findViewById(R.id.btn_feeding);

        if ( btn == null )
            return;

        boolean enabled = !petControls.isEmpty() && !isFeedingDisabled(currentPet);
        btn.setEnabled(enabled);
        btn.setAlpha(enabled ? 1.0f : 0.5f);
    }

    @Override
    protected boolean isEditMode() {
        return roomMode == RoomMode.Edit;
    }

    // 가장 위에 있는 아이템의 ZOrder를 반환한다.
    protected int getTopZOrder() {
        // Takes the last control in itemControls as the top one; 0 when the room has no items.
        int cnt = itemControls.size();
        if ( cnt == 0 )
            return 0;
        return itemControls.get(cnt - 1).getUserItemInfo().getZOrder();
    }

    /**
     * Feeds nothing when the room has no pets. The uid sent is pc's, or the first room pet's for
     * feed-all, and "cookie" carries the count. Data is set to pc only when the count is 1, which
     * onFeedResult and isPetInDialog read; the request sits in pendingCommands until its reply.
     */
    protected void requestFeeding(int cookieCount, PetControl pc) {
        if ( petControls.size() == 0 )
            return;

        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("FeedingPet"));
        MyProfile.getInstance().addUserDataSerial(request, 191, false);
        pendingCommands.add(request);
        if ( pc != null )
            request.addPostBodyVariable("petUid", pc.getUserPetInfo().getObjId());
        else
            request.addPostBodyVariable("petUid", petControls.get(0).getUserPetInfo().getObjId());
        request.addPostBodyVariable("cookie", ""+cookieCount);
        request.setTag(3);
        if ( cookieCount == 1 )
            request.setData(pc);
        request.setOnCommandResult(this);
        request.execute();

        updateFeedButtons();
    }

    // 방주인 프로필을 표시한다.
    protected void updateOwnerProfile() {
        if ( ownerProfileJson == null )
            return;

        HelloPetFriend friend = new HelloPetFriend(ownerProfileJson);

        TextView tv = (TextView) mainLayer.findViewById(R.id.tv_my_nickname);
        String name = friend.getName();
        tv.setText(Html.fromHtml(ownerType == OwnerType.BestFriend
                ? name + "<FONT color='#858585'> | " + getString(R.string.friend_btn_couple) + "</FONT>"
                : name));

        ViewAnimationHelper.setMasterGrade((ImageView) mainLayer.findViewById(R.id.iv_master_grade), friend.getMasterGrade());

        tv = (TextView) mainLayer.findViewById(R.id.tv_heart_count);
        tv.setText(friend.getHeartCountString());

        tv = (TextView) mainLayer.findViewById(R.id.btn_main_cookie);
        tv.setText(StringHelper.getCommaNumber(MyProfile.getProfile().getCookieCount()));

        SimpleDraweeView iv = (SimpleDraweeView) mainLayer.findViewById(R.id.iv_my_profile);
        iv.setOnClickListener(this);
        String imageUrl = friend.getImageUrl();
        if ( StringHelper.isEmpty(imageUrl) )
            iv.setImageURI((Uri) null);
        else
            iv.setImageURI(Uri.parse(imageUrl));
    }

    @Override
    boolean isRenamingPet(String petUid) {
        return renamingPet != null && renamingPet.getObjId().equals(petUid);
    }

    // 가장 위에 있는 아이템을 반환한다. 없으면 NULL.
    protected ItemControl getTopItemControl() {
        int cnt = itemControls.size();
        if ( cnt == 0 )
            return null;
        return itemControls.get(cnt - 1);
    }

    @Override
    public void onUICommand(int commandID, Object data, int param1, int param2) {
        // UI commands from popups. Case 7 follows a popup closing: a pending reload runs and the
        // header updates, and the popup chain continues only after a chance or package popup.
        // Unknown ids go to the base class.
        switch (commandID) {
            case 7:
                if (needsReload) {
                    reloadRoomControls();
                }
                updateRoomHeader();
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
                // Re-reads the current room from the profile so header changes show.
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
                // Only marks the room for rebuilding; the rebuild waits for the next reload
                // trigger.
                needsReload = true;
                break;
            default:
                super.onUICommand(commandID, data, param1, param2);
                break;
        }
    }

    @Override
    public void onViewSizeChanged(HorizontalScrollViewEx view, int width, int height, int oldWidth, int oldHeight) {
        // Zero heights are ignored because reloadRoomControls skips a room that is not laid out.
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
        // Hides the like description balloon at once, then sends the like for friendUid (tag 11)
        // behind a progress dialog.
        View v = mainLayer.findViewById(R.id.layer_like_balloon);
        if (v != null) {
            v.clearAnimation();
            v.setVisibility(View.INVISIBLE);
        }

        Dialogs.showProgress(this);
        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("SetLike"));
        request.setOnCommandResult(this);
        request.addPostBodyVariable("friendUid", friendUid);
        request.setTag(11);
        request.execute();
    }

    /**
     * Shows the like balloon in a friend's room when all hold: the notice came after the last
     * like, less than 24 h (86,400,000 ms) have passed since the notice, and the notice is for the
     * current room, which is the default room. Dates in roomJson are seconds and are turned into
     * milliseconds first.
     */
    void updateLikeBalloon() {
        if (currentRoom == null) {
            return;
        }

        // check like ballon
        View likeBalloon = mainLayer.findViewById(R.id.layer_like);
        boolean canShow = false;

        if (friendUid != null && isFriend && roomJson != null) {
            long roomNoticeDate = JsonUtil.getJsonLong(roomJson, "roomNoticeDate", 0L) * 1000l;
            long likeDate = JsonUtil.getJsonLong(roomJson, "likeDate", 0l) * 1000l;
            int roomNotice = JsonUtil.getJsonInt(roomJson, "roomNotice", 0);
            long currentTime = ServerTimeUtil.getCurrentServerTime();

            // Example: notice at 1,000 s, like at 900 s, now 5 h after the notice, in the noticed
            // default room: the balloon shows.
            canShow = (likeDate < roomNoticeDate && currentTime < roomNoticeDate + 86400000L && roomNotice == currentRoom.getRoomNo() && currentRoom.isDefault());
        }

        likeBalloon.setVisibility(canShow ? View.VISIBLE : View.GONE);

        if (canShow) {
            AnimationDrawable anim = (AnimationDrawable) ((ImageView)likeBalloon.findViewById(R.id.iv_like)).getDrawable();
            anim.start();

            // The description shows once, tracked by the pref "can.show.like.desc", naming the
            // friend, and then fades out.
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
        // Requests the decoration achievement first when it has a reward and is not achieved;
        // otherwise enters edit mode, loading item info first when sale info is missing.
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

    /**
     * Names selectedPet through the server with tag 5, keeping the name in newPetName and as
     * request data.
     */
    void setPetName(String name) {
        newPetName = name;

        Dialogs.showProgress(this);
        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("SetPetName"));
        MyProfile.getInstance().addUserDataSerial(request, 1, false);

        request.addPostBodyVariable("petUid", selectedPet.getObjId());
        request.addPostBodyVariable("name", name);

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
        // The layout is set before the base setup runs.
        setContentView(R.layout.activity_new_my_room);
        super.handleOnCreate(savedInstanceState);
        setYoutubeBranchIcon();

        // A photo capture interrupted by recreation is resumed through a new PhotoPicker.
        if (PhotoPicker.isCapturing(savedInstanceState)) {
            photoController = new PhotoPicker();
            photoController.handleOnCreate(savedInstanceState, this);
        }

        newPetUid = getIntent().getStringExtra("newPetUid");

        friendUid = readFriendUid();
        // An empty friend uid means the user's own room: ownerUid becomes the member uid and
        // friendUid is set to null, which the rest of the code treats as the own room.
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
        // Kept so onResumeRefresh can notice a change of member uid.
        myMemberUid = MyProfile.getInstance().getMemberUid();
        checkStorageSpace();
    }

    /**
     * Reply to a feeding request. A single feed plays "feed" on that pet; feed-all plays it on
     * each room pet 500 ms apart, so three pets start at 0, 500 and 1000 ms. Fed pets get the
     * server time as feed time, and the count shows as a minus label.
     */
    protected void onFeedResult(ApiRequest cmd) {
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
        updateFeedButtons();
    }


    /**
     * Sends the editor's changes for the current room. The order id is the time of the first
     * attempt and stays for retries; cost type is "H" for hearts and "C" otherwise; the needed
     * cost goes along as request data.
     */
    protected void saveRoomDeco(boolean isNotice) {
        if (decoOrderTime == 0l) {
            decoOrderTime = ServerTimeUtil.getCurrentServerTime();
        }
        isShareReady = isNotice;

        Dialogs.showProgress(this);
        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("SetRoomDeco"));
        request.setOnCommandResult(this);
        request.setTag(1);

        RoomItemEditor.CostMode costMode = RoomItemEditor.getInstance().getCostMode();
        request.addPostBodyVariable("costType", (costMode == RoomItemEditor.CostMode.Heart) ? "H" : "C");

        request.addPostBodyVariable("roomNo", "" + currentRoom.getRoomNo());
        request.addPostBodyVariable("orderId",  "" + decoOrderTime);

        if (isNotice) {
            request.addPostBodyVariable("isNotice", "Y");
        }

        // checkAddedItems runs before the change strings are built; photoList is handed to the
        // added and modified string builders, which fill it.
        RoomItemEditor.getInstance().checkAddedItems();
        ArrayList<RoomItemInfo> photoList = new ArrayList<RoomItemInfo>();
        String strAddedItems = RoomItemEditor.getInstance().getAddedItemsString(photoList);
        String strRemovedItems = RoomItemEditor.getInstance().getRemovedItemsString();
        String strModifiedItems = RoomItemEditor.getInstance().getModifiedItemsString(photoList);

        request.setData(RoomItemEditor.getInstance().getNeededCost());

        if (strAddedItems != null) {
            request.addPostBodyVariable("itemsAdd", strAddedItems);
        }

        if (strRemovedItems != null) {
            request.addPostBodyVariable("itemsDel", strRemovedItems);
        }

        if (strModifiedItems != null) {
            request.addPostBodyVariable("itemsMod", strModifiedItems);
        }

        int cnt = photoList.size();
        // Without photos the request goes out now; otherwise it waits until every photo is
        // decoded.
        if (cnt == 0) {
            request.execute();
        } else {
            PhotoStateData[] pictures = new PhotoStateData[cnt];
            RoomItemInfo info;
            for (int i=0; i<cnt; i++) {
                info = photoList.get(i);
                pictures[i] = new PhotoStateData(info.getItemData());
                // New photos are named img_1, img_2 and so on by position; existing ones keep
                // their uid.
                if (info.getObjId() == null) {
                    pictures[i].setData("img_" + (i + 1));  // set filename
                } else {
                    pictures[i].setData(info.getObjId());
                }
            }

            PhotoDecodeTask task = new PhotoDecodeTask(pictures, 1024, 160, 160, false);

            task.setData(request);
            task.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    // all photos loaded
                    PhotoDecodeTask task = (PhotoDecodeTask)cmd;
                    PhotoStateData[] pictures = task.getPhotoList();
                    int cnt = pictures.length;

                    // One photo whose bitmap or thumbnail failed aborts the save with a low-memory
                    // alert, and the request is not sent.
                    boolean success = true;
                    for (PhotoStateData photo: pictures) {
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

                    // Each photo adds image[i] and thumb[i] parts, and imageInfo lists their names
                    // comma-separated in the same order, e.g. "img_1,img_2".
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
        // Refreshes room name, default marker and colour. In the user's own room currentRoom is
        // first replaced with the profile's latest copy.
        if (currentRoom == null) {
            return;
        }

        if (ownerType == OwnerType.Me) {
            currentRoom = MyProfile.getRooms().findMyRoomByNo(currentRoom.getRoomNo());
        }

        ((TextView)mainLayer.findViewById(R.id.tv_my_room_name)).setText(currentRoom.getRoomName());

        boolean isDefault = currentRoom.isDefault();
        mainLayer.findViewById(R.id.iv_default_room).setVisibility(isDefault ? View.VISIBLE : View.GONE);

        int colorIndex = currentRoom.getColor();
        int resID;

        // Colour indexes wrap in sevens: 8 maps to 1 and 9 to 2. Java's remainder keeps the sign,
        // so 0 gives 0 and falls to the default background 1.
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

    /**
     * Item sale info reply. A failure is tolerated when item data is cached (date non-zero) and
     * edit mode opens with it; with no cached data the error is shown and edit mode does not open.
     */
    void onSaleInfoResult(ApiRequest cmd) {
        if (cmd.getErrorCode() == 0) {
            saleInfoLoaded = true;
            RawDataCache cache = RawDataCache.getInstance();
            cache.updateItemSaleInfo(cmd.getBody());
        } else {
            if (RawDataCache.getInstance().getRawDataItemsDate() == 0) {
                Dialogs.showAlertOK(this, cmd.getErrorMsg());
                return;
            }
        }

        // show edit mode
        showEditMode();
    }

    /**
     * Syncs the heart count and clears isCookieReady; when a video ad is available, edit mode
     * waits with pendingEditMode set.
     */
    void showEditMode() {
        HeartManager.getInstance().syncCount(true);
        isCookieReady = false;
        if (!isVideoAdAvailable()) {
            setUiMode(RoomMode.Edit, false);
        } else {
            pendingEditMode = true;
        }
    }

    /**
     * Shows the needed cost in the heart or cookie label, then invalidates the item list so its
     * previews redraw.
     */
    protected void updateCostView() {
        boolean isHeart = (RoomItemEditor.getInstance().getCostMode() == RoomItemEditor.CostMode.Heart);
        int cost = RoomItemEditor.getInstance().getNeededCost();

        int id = isHeart ? R.id.tv_heart_cost : R.id.tv_cookie_cost;
        TextView tv = (TextView) findViewById(id);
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

    /**
     * Reply to the friend room request. Failure offers retry or closes the screen. Success sets
     * Friend or BestFriend, keeps the body as roomJson, builds rooms and pets from its arrays
     * (pets tagged with the friend's uid), updates the best friend's heart info, and forces the
     * default mode so the room is built.
     */
    protected void onRoomInfoResult(ApiRequest request) {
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

        if (friendUid.equals(MyProfile.getProfile().getBestFriendUid())) {
            ownerType = OwnerType.BestFriend;
        } else {
            ownerType = OwnerType.Friend;
        }

        roomJson = request.getBody();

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
            if (friendUid != null) {
                pets[i].setFriendUid(friendUid);
            }
        }

        if (ownerType == OwnerType.BestFriend) {
            HeartManager.getInstance().updateBestFriendTodayHeartInfo(roomJson, true);
        }
        setUiMode(defaultRoomMode(), true);
        updateLikeBalloon();
    }

    void updateChanceLayer(boolean isShownPopup) {
        View layer = findViewById(R.id.layer_chance);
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
        // Remaining time is begin date plus 24 h minus now. minute is remainTime / 3,600,000; 30 h
        // left gives minute 30, hours 1 and minutes 6, which go into the text with the progress
        // value.
        long remainTime = (MyProfile.getProfile().getPc2BeginDate() + 3600000 * 24L) - ServerTimeUtil.getCurrentServerTime();
        int minute = (int)(remainTime / 3600000L);

        int hours = minute / 24;
        int minutes = minute - (hours * 24);

        if (pcProc == null) {
            pcProc = "";
        }
        String html = String.format(getString(R.string.myroom_ui_chance_remain), hours, minutes, pcProc);

        TextView tvTime =(TextView)layer.findViewById(R.id.tv_chance_remain_time);
        tvTime.setText(Html.fromHtml(html));
    }

	@Override
	protected void handleOnCreate2() {
		// Wires the main panel, hides the capture bar and labels, and starts in Init. An Unknown
		// owner with a friend uid requests the friend's room and returns early; without one it
		// becomes Me and the room is shown at once.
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

	/**
	 * Capture flow: without storage permission on 6.0+ it asks first (code 28, anchored at the
	 * capture button); otherwise input is locked, the menu panels are toggled when initialized is
	 * true, and the capture bar slides in.
	 */
	@Override
	protected void checkStoragePermission() {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				dialogView = mainLayer.findViewById(R.id.btn_capture);
				requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.etc_permission_storage, 28);
				return;
			}
		}

		inputLocked = true;
		if(initialized) {
			toggleMenuPanels();
		}
		ViewAnimationHelper.moveAndHideView(true, bottomBar, 0, .5f);
	}


	/**
	 * Converts the control's screen position to room coordinates and records it in the editor; a
	 * null item or item data does nothing.
	 */
	void updateItemPosition(ObjControlBase item) {
		ItemControl control = (ItemControl)item;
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
		// At most three home pets: when three are home, the first home pet is moved out before
		// selectedPet goes home.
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
		// Remaining time from ChanceManager in whole hours, split into days and hours: 50 h gives
		// 2 days and 2 hours.
		int remainHour = (int)(remainTime / 60 / 60 / 1000);
		int remainDay = remainHour / 24;
		remainHour -= remainDay * 24;

		if(procName == null) {
			procName = "";
		}

		String s = getString(R.string.myroom_ui_chance_remain);
		s = String.format(s, remainDay, remainHour, procName);

		TextView remainTimeView = layer.findViewById(R.id.tv_chance_remain_time);
		remainTimeView.setText(Html.fromHtml(s));
	}


	/**
	 * Reply to moving a pet. A "pets" block replaces login data; otherwise the pet's room number
	 * is set to roomInfo's and saved. Event 59 carries the pet, and outside Edit mode its control
	 * is added and the room pets refreshed.
	 */
	void handleRoomResponse(ApiRequest cmd) {
		if(cmd.getErrorCode() != 0) {
			Dialogs.showAlertOK(this, cmd.getErrorMsg());
			return;
		}

		UserPetInfo info = (UserPetInfo) cmd.getData();
		JSONObject json = cmd.getBody();
		if (json != null && JsonUtil.getJsonObject(json, "pets") != null) {
			MyProfile.getInstance().setLoginData(cmd.getBody(), false);
		} else {
			info.setRoomNo(roomInfo.getRoomNo());
			MyProfile.getPets().saveToFile(this, true);
		}
		EventDispatcher.getInstance().dispatchEvent(59, info);
		if(roomMode != RoomMode.Edit) {
			this.addPetControl(info, new Point());
			refreshRoomPets();
		}
	}

	protected void setUiMode(RoomMode newMode, boolean isForced) {
		if(Logger.canLog) {
			Logger.writeLog(Logger.TAG_LIFECYCLE, "SetUIMode : " + newMode.toString() + ", force : " + isForced);
		}

		// The same mode is ignored unless forced. The room is rebuilt when forced or when entering
		// or leaving Edit. The old bottom layer is removed and the new mode's layout inflated at
		// the bottom; Init and Empty have none.
		if(isForced == false && roomMode == newMode) {
			return;
		}

		// Closing the voice panel here also stops any speech session, so each mode starts with the
		// button panel.
		if(buttonPanelHidden) {
			setButtonPanelHidden(false, false);
		}

		int resId = 0;
		// isVisible records whether a layer existed before; only then does the new layer slide in.
		boolean isVisible = petLayer != null;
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

		// Entering Edit with items selects the top item and lists the owned items; an empty room
		// starts at the wallpaper category.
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

	/**
	 * Re-reads the pet in the pet menu from the profile after a rename and updates both name
	 * labels; only in PetMenu mode.
	 */
	void refreshPetMenuName() {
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

	/**
	 * The owner gets the colour popup; others get the room info popup with the friend's name from
	 * roomJson.
	 */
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
		// The same state returns early. Showing the buttons again also stops the selected pet's
		// speech session.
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

			SpeechSessionManager.getInstance().stopSession(selectedPetControl, false);
		}
	}

	/**
	 * The count cell is the control's grandparent view; the label sums all stacks of this toy, so
	 * 2 + 1 gives "x 3", and a locked toy is dimmed and disabled.
	 */
	protected void updateToyItemView(ItemControl control) {
		String toyId = control.getObjId();
		View itemView = (View)control.getParent().getParent();
		TextView countView = itemView.findViewById(R.id.tv_remain_toy_count);

		MyItemInfo[] toyInfos = MyProfile.getToys().findMyToyInfos(toyId);
		int count = 0;
		for(MyItemInfo info : toyInfos) {
			count += info.getCnt();
		}
		countView.setText("x " + StringHelper.getCommaNumber(count));

		boolean isLocked = isToyLocked(toyId);
		itemView.setAlpha(isLocked ? 0.5f : 1.0f);
		itemView.setEnabled(!isLocked);
	}

	void loadMyRoomData() {
		// Re-reads the owner's rooms and pets, outside Edit mode only.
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
		// Shows the other owner's profile or the user's own, then the header; nothing while the
		// owner is Unknown.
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
	 * Removes the same eleven observer ids onResumeRefresh registers, closes the voice panel and
	 * stops the chance timer.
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
		// The cookie chance popup flag is cleared first, even without an account. Then pet chance,
		// second pet chance, or the cookie chance screen, in that order.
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


		// Shows the video ad button only in the owner's room in Play or PetMenu mode with video
		// ads enabled; showing it starts the validity loop.
		boolean isShow = isVideoAdEnabled() && ((roomMode == RoomMode.Play || roomMode == RoomMode.PetMenu) && ownerType == OwnerType.Me);
		videAdView.setVisibility(isShow ? View.VISIBLE : View.GONE);
		if(isShow) {
			checkVideoAdValid();
		}
	}

	protected void onResumeRefresh() {
		EventDispatcher dispatcher = EventDispatcher.getInstance();

		// Registers the observers that unregisterObservers removes.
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
		// Outside Init, a changed member uid in the user's own room forces the default mode;
		// otherwise, outside Edit, the room reloads when flagged or when the pet count differs,
		// and a dirty state refetches user data and skips the popup chain for this resume.
		if(roomMode != RoomMode.Init) {
			refreshOwnerView();

			updateToyControls();
			updateFeedButtons();

			if(friendUid == null && !myMemberUid.equals(MyProfile.getInstance().getMemberUid())) {
				setUiMode(defaultRoomMode(), true);
			}
			else if(roomMode != RoomMode.Edit) {
				// the shown pets no longer match the room's visible pets
				boolean needRefresh = roomInfo == null || petControls.size() != MyProfile.getPets().getVisiblePetInfos(roomInfo.getRoomNo()).length;
				// Example: 2 pet controls shown while the profile lists 3 visible pets for the
				// room reloads the owner's room.
				boolean needFetchItems = ownerType == OwnerType.Me && needRefresh;

				if(needsReload || needFetchItems) {
					reloadRoomControls();
				}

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
		// The hourly timer is restarted on every resume.
		scheduleHourlyRefresh();

		if(needShowPopup) {
			showNextPopup();
		}
	}

	/**
	 * Name dialog for an unnamed pet; the pet rides as dialog data, and the dialog stays in
	 * alertDialog until it is confirmed or cancelled.
	 */
	void showPetNameEditDialog(UserPetInfo info) {
		selectedPet = info;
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
}
