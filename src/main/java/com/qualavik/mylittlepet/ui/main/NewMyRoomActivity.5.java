package com.qualavik.mylittlepet.ui.main;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.format.Time;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.MyItemInfo;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.ThemeData;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.en.R;
import com.qualavik.mylittlepet.manager.ChanceManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.RoomItemEditor;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.EditTextDialog;
import com.qualavik.mylittlepet.ui.common.HorizontalListView;
import com.qualavik.mylittlepet.ui.common.HorizontalScrollViewEx;
import com.qualavik.mylittlepet.ui.photo.PhotoPicker;
import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;
import util.DisplayUtil;
import util.Dialogs;
import util.Logger;
import util.StringHelper;
import com.facebook.drawee.view.SimpleDraweeView;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;

/**
 * Room screen for both the user's own room and friends' rooms; every ApiRequest started here
 * reports back to this listener and is told apart by its tag.
 */
public class NewMyRoomActivity extends BaseRoomActivity implements View.OnClickListener, Command.CommandListener, PhotoPicker.OnPhotoLoadedListener, HorizontalScrollViewEx.HorizontalViewSizeListener {
    JSONObject ownerProfileJson;        // 방주인 프로필 정보

    DelayedCommand pendingCommand;

    // 이름 변경 중인 펫 정보
    UserPetInfo renamingPet;
    boolean isVoiceMode;

    PhotoPicker photoPicker;

    protected boolean isCookieReady;

    // 현재 Mode 표시
    enum RoomMode {
        Init,               // 초기화 전
        Play,               // 일반 Playing Mode
        PetMenu,            // 펫 관련 메뉴들이 표시되는 모드
        Edit,               // Edit 모드
        Empty,              // 빈 모드 (남의 방에서의 초기 모드)
    }
    RoomMode roomMode;

    protected boolean editModeOn;

    protected FrameLayout mainLayer;
    protected FrameLayout petLayer;

    protected boolean isEditLocked;

    protected boolean needsReload;
    DelayedCommand animatorOut;

    protected boolean isDirty;

    HorizontalListView itemListView;
    ItemControl selectedItem;
    ItemInfo.ItemCategory currentCategory;      // 현재 선택된 카테고리
    ArrayAdapter<RawDataItem> itemAdapter;

    // 선택된 아이템의 메뉴 Layer
    protected View itemMenuView;
    boolean buttonPanelHidden;

    String newPetUid;

    protected boolean initialized;

    String currentTheme;        // 현재 적용된 테마

    Command.CommandListener commandListener;

    enum ChanceKind {
        None,
        MainPetChance,
        MainPetChance2,
        MainCookieChance
    }
    ChanceKind chanceMode;
    EditTextDialog alertDialog;
    EditTextDialog animatorOutPanel;

    boolean isInitialized;

    boolean chanceShown;

    DelayedCommand heartAnimCommand;

    ArrayList<Command> pendingCommands;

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
                            // togglePetAtHome re-reads the current state, so it flips whatever is
                            // stored when OK is pressed.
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
    enum OwnerType {
        Unknown,
        Me,             // 내 방
        BestFriend,     // 짝꿍의 방
        Friend,         // 일반 Friend 방
    }
    OwnerType ownerType;

    protected ItemControl findControlByCategory(ItemInfo.ItemCategory category) {
        // Returns the first match in itemControls order.
        for (ItemControl ic : itemControls) {
            if ( category == ic.getItemCategory() )
                return ic;
        }
        return null;
    }

    void requestMovePet(UserPetInfo pi) {
        Dialogs.showProgress(this);
        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("MovePet"));
        MyProfile.getInstance().addUserDataSerial(request, 33, false);
        request.addPostBodyVariable("petUids", pi.getObjId());
        request.addPostBodyVariable("roomNo", ""+currentRoom.getRoomNo());

        request.setData(pi);
        // Tag 12 marks the MovePet result in onCommandResult. The pet is attached as data.
        request.setTag(12);
        request.setOnCommandResult(this);
        request.execute();
    }

    protected void togglePetAtHome() {
        if ( currentPet == null )
            return;

        String petUid = currentPet.getUserPetInfo().getObjId();
        boolean isAtHome = MyProfile.getPets().isPetAtHome(petUid);
        // Only the stored flag in MyProfile is flipped here. No request is sent.
        MyProfile.getPets().setIsPetAtHome(petUid, !isAtHome);

        updateHomeToggleButtons();
    }

    @Override
    protected void onRefresh(boolean force) {
        // The base refresh runs first, then the owner view, room controls, badges and the next
        // popup, in that order.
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

    void requestPetRename(final UserPetInfo pi, final String newName) {
        // Set before the request so that isRenamingPet is true for this pet while the rename is in
        // flight.
        renamingPet = pi;
        Dialogs.showProgress(this);

        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("SetPetName"));
        MyProfile.getInstance().addUserDataSerial(request, 1, false);
        request.setOnCommandResult(this);
        request.setData(newName);
        // Tag 6 marks the rename result, and the new name travels as data.
        request.setTag(6);
        request.addPostBodyVariable("petUid", pi.getObjId());
        request.addPostBodyVariable("name", newName);
        request.execute();
    }

    void toggleMenuPanels() {
        // The flag is flipped first, and every panel below animates from the new value. The menu
        // slides left, the profile right, the room button up and the pet layer down.
        initialized = !initialized;
        if ( !initialized ) {
            // When the panels go away, a hidden button panel is also set hidden again without
            // animation.
            if ( buttonPanelHidden )
                setButtonPanelVisible(false, false);
        }

        ViewAnimationHelper.moveAndHideView(initialized, mainLayer.findViewById(R.id.layer_func_menu), -0.5f, 0);

        ViewAnimationHelper.moveAndHideView(initialized, mainLayer.findViewById(R.id.layer_profile_panel), 0.5f, 0);
        ViewAnimationHelper.moveAndHideView(initialized, mainLayer.findViewById(R.id.layer_my_room_button), 0, -0.5f);

        if ( petLayer != null )
            ViewAnimationHelper.moveAndHideView(initialized, petLayer, 0, 0.5f);
    }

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
        // Tag 10 marks the deco achievement result. No user serial is added to this request.
        request.setTag(10);     // 방꾸미기 업적 처리
        request.addPostBodyVariable("type", "deco");
        request.execute();
    }

    void updateToyControls() {
        // Toy counts are shown only in Play mode.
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
            // Toy list children without an item_control view are skipped.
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
            // Time.weekDay runs 0 to 6 starting at Sunday, and hour runs 0 to 23. For example,
            // Wednesday at 14:05 gives "3_14".
            String weekHour = time.weekDay + "_" + time.hour;
            String[] params = new String[] { weekHour };
            for ( int i = 0, cnt = objectLayer.getChildCount(); i < cnt; i++ ) {
                View child = objectLayer.getChildAt(i);
                if ( !(child instanceof ObjControl) )
                    continue;

                ObjControl oc = (ObjControl) child;
                // Objects whose playback is stopped get no hourChange event.
                if ( oc.isPlayStopped() )
                    continue;

                // 새로운 주기를 호출한다
                oc.playNewScenarioByEvent("hourChange", params, true, null);
            }
        }

        // 다음 노티를 예약한다.
        scheduleHourlyRefresh();
    }

    void requestVideoAd() {
        if ( Logger.canLog ) {
            Logger.writeLog("MainVideo", "requestVideoAd");
        }

        if ( hasVideoAd() ) {
            // checkVideoAdValid may drop a loaded ad, so hasVideoAd is asked again before deciding
            // to skip the request.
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
        // Runs before any of the scheduleCommand calls below.
        cancelPendingCommand();

        if ( ChanceManager.getInstance().getCurrentChanceType() == ChanceManager.ChanceType.PetChance ) {
            // The appear animation only plays when the chance kind changes. A repeat call for the
            // same kind, or a first call while chanceMode is still null, is handled by this
            // comparison.
            boolean animated = chanceMode != ChanceKind.MainPetChance;
            chanceMode = ChanceKind.MainPetChance;
            updateChanceLayer2(animated);

            // Pet chances re-check after 1000 ms and the cookie chance after 5000 ms.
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
        // Any direction other than Left becomes Left.
        if ( d == ObjControlBase.Direction.Left )
            this.selectedItem.setPetDirection(ObjControlBase.Direction.Right);
        else
            this.selectedItem.setPetDirection(ObjControlBase.Direction.Left);
        // The frame is redrawn so the flip shows at once.
        this.selectedItem.reloadCurrentFrame();

        // The direction is written into the item info before modifyItem, so the saved data matches
        // the screen.
        this.selectedItem.getUserItemInfo().setDirection(this.selectedItem.getPetDirection());

        // 바로 저장을 시킨다.
        RoomItemEditor editor = RoomItemEditor.getInstance();
        editor.modifyItem(this.selectedItem.getUserItemInfo());
    }

    protected void loadCategory(ItemInfo.ItemCategory category) {
        // Picking the current category again does not rebuild the adapter. The same applies when
        // applyTheme("0") asks for Wallpaper while Wallpaper is already loaded.
        if ( currentCategory == category )
            return;

        RawDataItem[] items = RawDataCache.getInstance().getItemInfos(category, "00");
        itemAdapter = new ItemPreviewAdapter(this, items);

        // Side padding is the display width divided by 5.5 and truncated. For example, 1080 px
        // gives 196.
        int padding = (int) (DisplayUtil.getDisplayWidth(false)/5.5f);
        itemListView.setAdapter(itemAdapter, padding);

        // 선택 상태를 변경한다
        View btn = findViewById(R.id.btn_category_wallpaper);
        // Exactly one category button ends up selected: the one that matches.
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
        // The layer is hidden in edit mode or when ads are not shown, but its texts are still
        // filled in.
        int visible = isEditMode() || !isAdsShown() ? View.GONE : View.VISIBLE;
        layer.setVisibility(visible);

        if ( animated ) {
            // 애니메이션 나타나기
            ImageView img = (ImageView) layer.findViewById(R.id.iv_chance_anim);
            // The resource must be an AnimationDrawable, or the cast below fails.
            img.setImageResource(RawDataCache.getInstance().getCookieChanceRewardAnimResId());
            ((AnimationDrawable)img.getDrawable()).start();     // 애니메이션 시작
        }

        TextView tv = (TextView) layer.findViewById(R.id.tv_chance_name);
        tv.setText(getString(R.string.myroom_ui_title_cookie_chance));

        // 진행 정보가 있어야 보여줌
        String remainTime = MyProfile.getProfile().getC2Proc();
        if ( remainTime != null ) {
            // C2Proc must hold two parts split by '/', for example "3/10", which is shown as 3/10.
            // If it is null, the remaining-time text keeps its previous value.
            String[] dummy = remainTime.split("/");

            tv = (TextView) layer.findViewById(R.id.tv_chance_remain_time);
            tv.setText(String.format("%s/%s", dummy[0], dummy[1]));
        }
    }

    // 현재 방에 대한 초기 모드를 결정함. 남의 방이면 Empty 모드로 시작한다.
    protected RoomMode defaultRoomMode() {
        // Only Friend rooms start in Empty. Me, BestFriend and Unknown start in Play.
        if ( ownerType == OwnerType.Friend )
            return RoomMode.Empty;
        return RoomMode.Play;
    }

    // 새로운 아이템이 선택됨
    void selectItem(ItemControl ic) {
        // Selecting the already selected item does nothing.
        if ( this.selectedItem == ic )
            return;

        // 아이템 설정 데이터가 없는 아이템은 지원하지 않음
        String itemId = ic.getUserItemInfo().getItemId();
        if ( RawDataCache.getInstance().findItemData(itemId) == null )
            return;

        // 배경과 바닥 Category는 Item 메뉴를 표시하지 않는다.
        ItemInfo.ItemCategory category = ic.getItemCategory();
        // Wallpaper and floor get no item menu. Only the temporary view is removed.
        if ( category == ItemInfo.ItemCategory.Wallpaper || category == ItemInfo.ItemCategory.Floor ) {
            // 현재 선택된 이미지는 선택 해제 처리
            removeTempView();
            return;
        }

        // 여기까지 왔다면 ItemMenu를 표시한다.
        showItemMenu(ic);
    }

    void updateCostModeViews() {
        RoomItemEditor editor = RoomItemEditor.getInstance();
        // Heart mode and cookie mode views are shown in opposite pairs.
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
        // MainActivity always reports no friend, even if the intent carries one.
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

    void updateItemMenuButtons() {
        if ( selectedItem == null || itemMenuView == null )
            return;

        // The photo and flip buttons exclude each other: photo items can't be flipped.
        boolean hasPhoto = selectedItem.hasPhotoConatiner();
        itemMenuView.findViewById(R.id.btn_change_photo).setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
        itemMenuView.findViewById(R.id.btn_flip_item).setVisibility(!hasPhoto ? View.VISIBLE : View.GONE);

        // 맨 위에 있는 아이템이면 선택 상태로 표시
        boolean isTop = getTopItemControl() == selectedItem;
        // The z-order button shows as selected when the item is already on top.
        itemMenuView.findViewById(R.id.btn_zorder_item).setSelected(isTop);
    }

    protected int getRoomNoExtra() {
        // MainActivity opened with a friendUid always starts at room 0. Otherwise a missing roomNo
        // extra also gives 0.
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
            // "-1" lists owned items. Items missing from raw data are skipped, and an item owned
            // several times appears once.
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
                // Any other theme value lists every raw item whose theme string matches.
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
        // Friend rooms never touch the feed buttons. In Play mode the feed-all button is used, in
        // PetMenu the single feeding button, and any other mode does nothing.
        if ( petLayer == null || ownerType == OwnerType.Friend )
            return;

        View btn = null;
        if ( roomMode == RoomMode.Play )
            btn = petLayer.findViewById(R.id.btn_feed_all);
        else if ( roomMode == RoomMode.PetMenu )
            btn = petLayer.findViewById(R.id.btn_feeding);

        if ( btn == null )
            return;

        // Disabled when there are no pets or feeding is disabled for the current pet. Disabled
        // buttons are dimmed to half alpha.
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
        // The last entry of itemControls is treated as the topmost item, so the list order must
        // follow z-order. An empty list gives 0.
        int cnt = itemControls.size();
        if ( cnt == 0 )
            return 0;
        return itemControls.get(cnt - 1).getUserItemInfo().getZOrder();
    }

    protected void requestFeeding(int cookieCount, PetControl pc) {
        // Without pets no request is sent and the buttons are not refreshed.
        if ( petControls.size() == 0 )
            return;

        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("FeedingPet"));
        MyProfile.getInstance().addUserDataSerial(request, 191, false);
        // The request is also kept in pendingCommands.
        pendingCommands.add(request);
        // With no pet given, the first pet in petControls is fed.
        if ( pc != null )
            request.addPostBodyVariable("petUid", pc.getUserPetInfo().getObjId());
        else
            request.addPostBodyVariable("petUid", petControls.get(0).getUserPetInfo().getObjId());
        request.addPostBodyVariable("cookie", ""+cookieCount);
        request.setTag(3);
        // The pet is attached only for a single cookie. Otherwise no data is set, so the result
        // handler cannot rely on it.
        if ( cookieCount == 1 )
            request.setData(pc);
        request.setOnCommandResult(this);
        request.execute();

        // Buttons are refreshed right after the request starts, not when the result arrives.
        updateFeedButtons();
    }

    // 방주인 프로필을 표시한다.
    protected void updateOwnerProfile() {
        if ( ownerProfileJson == null )
            return;

        HelloPetFriend friend = new HelloPetFriend(ownerProfileJson);

        TextView tv = (TextView) mainLayer.findViewById(R.id.tv_my_nickname);
        String name = friend.getName();
        // A best friend's name gets a grey couple suffix through HTML.
        tv.setText(Html.fromHtml(ownerType == OwnerType.BestFriend
                ? name + "<FONT color='#858585'> | " + getString(R.string.friend_btn_couple) + "</FONT>"
                : name));

        ViewAnimationHelper.setMasterGrade((ImageView) mainLayer.findViewById(R.id.iv_master_grade), friend.getMasterGrade());

        tv = (TextView) mainLayer.findViewById(R.id.tv_heart_count);
        tv.setText(friend.getHeartCountString());

        tv = (TextView) mainLayer.findViewById(R.id.btn_main_cookie);
        // The cookie count comes from the user's own profile, not from the room owner's profile.
        tv.setText(StringHelper.getCommaNumber(MyProfile.getProfile().getCookieCount()));

        SimpleDraweeView iv = (SimpleDraweeView) mainLayer.findViewById(R.id.iv_my_profile);
        iv.setOnClickListener(this);
        String imageUrl = friend.getImageUrl();
        // An empty image URL clears the profile picture.
        if ( StringHelper.isEmpty(imageUrl) )
            iv.setImageURI((Uri) null);
        else
            iv.setImageURI(Uri.parse(imageUrl));
    }

    @Override
    boolean isRenamingPet(String petUid) {
        // A null renamingPet means no rename is in flight.
        return renamingPet != null && renamingPet.getObjId().equals(petUid);
    }

    // 가장 위에 있는 아이템을 반환한다. 없으면 NULL.
    protected ItemControl getTopItemControl() {
        // Same ordering rule as getTopZOrder: the last control is the top one, and an empty list
        // gives null.
        int cnt = itemControls.size();
        if ( cnt == 0 )
            return null;
        return itemControls.get(cnt - 1);
    }
}
