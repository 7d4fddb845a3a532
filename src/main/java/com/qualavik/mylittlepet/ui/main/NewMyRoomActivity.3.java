package com.qualavik.mylittlepet.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.command.Command;
import app.command.DelayedCommand;
import util.Dialogs;
import util.DisplayUtil;
import util.PrefStore;
import util.StringHelper;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.MyItemInfo;
import com.qualavik.mylittlepet.data.NotiPopupData;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.data.ThemeData;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.en.R;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.NotiPopupManager;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.VisitingPetManager;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.VisitingPetInfo;
import com.qualavik.mylittlepet.ui.common.EditTextDialog;
import com.qualavik.mylittlepet.ui.common.HorizontalScrollViewEx;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.qualavik.mylittlepet.ui.photo.PhotoPicker;
import com.qualavik.mylittlepet.ui.petpark.ToyStoreActivity;
import com.qualavik.mylittlepet.popup.NotiPopupDialog;
import com.qualavik.mylittlepet.popup.VoiceCommandPopup;
import java.util.ArrayList;

/**
 * My-room screen. ownerType decides which buttons and menus are offered. showNextPopup sequences
 * the startup popups for the owner.
 */
public class NewMyRoomActivity extends BaseRoomActivity implements View.OnClickListener, Command.CommandListener, PhotoPicker.OnPhotoLoadedListener, HorizontalScrollViewEx.HorizontalViewSizeListener {

    enum RoomMode {
        Init,
        Play,
        PetMenu,
        Edit,
        Empty
    }

    /**
     * Whose room is shown. Friend is the most restricted.
     */
    enum OwnerType {
        Unknown,
        Me,
        BestFriend,
        Friend
    }

    RoomMode roomMode;
    OwnerType ownerType;
    boolean isFirstLoad, hasHelloPending, isShareReady;
    ArrayList<Command> pendingCommands;
    View dialogView;
    boolean isEditDirty, isVoiceMode;

    String currentTheme;
    boolean isAdsBlocked;

    boolean logEnabled;
    String logState;
    UserPetInfo selectedPet;

    protected FrameLayout buttonLayer;
    protected FrameLayout petLayer;
    protected LinearLayout bottomBar;
    protected boolean isEditLocked;
    protected boolean needsReload;
    protected boolean inputLocked;
    protected boolean initialized;

    final int cookieMarginX, cookieMarginY;

    String friendUid;
    TextView bubbleView;
    ImageView micImageView;
    EditTextDialog alertDialog;

    EditTextDialog animatorOutPanel;

    boolean chanceShown;
    boolean rateChecked;

    long cookieUpdateTime;

    DelayedCommand pendingCommand;
    ChanceKind chanceMode;

    void showToast(String text) {
        TextView tv = findViewById(R.id.tv_toast_message);
        tv.setText(text);
        tv.setVisibility(View.VISIBLE);

        ViewAnimationHelper.fadeOutAndHideView(tv, 1000, 1000);
    }

    boolean showPetPrompt() {
        // An open name dialog counts as "shown". That keeps showNextPopup from stacking another
        // popup on top of it.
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

    protected void setupMyRoomButtons() {
        this.buttonLayer.findViewById(R.id.btn_main_cookie).setVisibility(View.GONE);
        this.buttonLayer.findViewById(R.id.btn_deco).setVisibility(View.GONE);

        this.buttonLayer.findViewById(R.id.layer_my_room_button).setVisibility(View.VISIBLE);
        this.buttonLayer.findViewById(R.id.layer_profile_panel).setVisibility(View.VISIBLE);

        boolean isTester = MyProfile.getUserActionData().isMngrMode();
        // The log button shows in manager mode or when logging is enabled.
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
        // Back navigation is allowed only in the owner's or a best friend's room, and never in
        // edit mode.
        return ((this.ownerType == OwnerType.Me) || (this.ownerType == OwnerType.BestFriend)) && !this.isEditMode();
    }

    boolean showNotiPopup()
    {
        if (this.chanceShown)
            return false;

        // 앱 기동횟수 + 1
        long count = PrefStore.getConfigLong(this, "app.info.run_count", 0);
        PrefStore.setConfigLong(this, "app.info.run_count", ++count);

        // Set before the empty-list check, so the run count rises and the popup query happens once
        // per activity instance, even when nothing is shown.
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

    void showPetNameDialog(UserPetInfo upi) {
        this.selectedPet = upi;

        ObjResourceManager orm = ObjResourceManager.getInstance();

        ObjResource res = orm.loadObjResource(this, "pet", upi.getPetId());
        String petName = (res == null) ? getString(R.string.common_ui_pet) : res.getObjInfo().getName();

        String msgFormat = getString(R.string.myroom_alert_input_pet_name);
        String msg = String.format(msgFormat, petName);

        // animatorOutPanel marks the open dialog. Both the result and cancel paths clear it, or
        // showPetPrompt would block the chain for good. The pet is passed as the dialog's data and
        // read back on result.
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
        // Owner and best-friend rooms are interactive. Only a plain friend's room is not.
        return (ownerType != OwnerType.Friend);
    }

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

        // The road button appears only for the owner and only while road progress is activated.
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

        // A friend's room keeps the listeners attached but shows all five pet-menu buttons
        // disabled at half alpha. A best friend loses only the hello button.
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

        this.bubbleView = voicePanel.findViewById(R.id.tv_recognized_text);

        voicePanel.findViewById(R.id.btn_voice_guide).setOnClickListener(this);

        this.micImageView = voicePanel.findViewById(R.id.btn_voice_mic);
        this.micImageView.setOnClickListener(this);

        voicePanel.findViewById(R.id.btn_voice_pet_menu_close).setOnClickListener(this);
    }

    void openUserProfile() {
        Intent intent = new Intent(this, UserProfileActivity.class);
        // Viewing someone else's room passes their uid and hides the visit action on their
        // profile.
        if (ownerType != OwnerType.Me) {
            intent.putExtra("friendUid", friendUid);
            intent.putExtra("hideVisit", true);
        }
        startActivity(intent);
    }

    @Override
    protected void hideBottomMenu(boolean reload) {
        // The bar is hidden before the base class handles the reload.
        bottomBar.setVisibility(View.GONE);

        super.hideBottomMenu(reload);
    }

    /**
     * Shows at most one popup per call, in priority order. Each step returns true only when it has
     * put something on screen (or a name dialog is already open), and that stops the chain. The
     * noti popup's dismiss listener calls back in here, so the chain resumes after that popup
     * closes. Only the room owner gets this chain.
     */
    protected boolean showNextPopup() {
        if (this.ownerType != OwnerType.Me)
            return false;

        if (showRecoveryAlert())
            return true;
        // The flag is cleared before handleRoadProc runs, so this road step is tried at most once.
        // Later calls fall through to the other popups.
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

        // Space left for toys is the display width minus a 50dp margin and the widths of the
        // toy-store and feed-all buttons. Example: 1080px wide, 50dp = 150px, two 120px buttons
        // gives 690px. With 3 toys, itemWidth is 230 and each preview is centred at x 115.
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

        // At most the first three toys are shown, in the order the cache returns them.
        int visibleItemCount = (ri.length < 3) ? ri.length : 3;
        RawDataItem itemInfo[] = new RawDataItem[visibleItemCount];
        for (int i = 0; i < visibleItemCount; i++)
            itemInfo[i] = ri[i];

        LayoutInflater inflater = this.getLayoutInflater();
        // Weight 1 with zero width makes the shown toys share the row equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        int offsetY = DisplayUtil.PixelFromDP(16);
        // Zero toys gives itemWidth 0 rather than dividing by zero. The loop then adds nothing.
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

            // The click listener reads the tag when the click happens, so setting it after the
            // listener is attached still works.
            view.setTag(obj);
            this.updateToyCount(obs);
            lv.addView(view, params);
        }
    }

    protected void setMicAnimation(boolean show, boolean voiceFound) {
        if (this.micImageView == null) {
            return;
        }

        if (show) {
            int resId = voiceFound ? R.drawable.mic_found_anim2 : R.drawable.mic_anim2;
            this.micImageView.setImageResource(resId);

            // The mic resources are expected to be animation lists. A missing drawable leaves the
            // first frame static.
            AnimationDrawable ad = (AnimationDrawable) this.micImageView.getDrawable();
            if (ad == null)
                return;

            if (show)
                ad.start();
        } else {
            // Hiding swaps back to a single still frame instead of stopping the running animation.
            int resId = R.drawable.img_mic_anim2_1;
            this.micImageView.setImageResource(resId);
        }
    }

    boolean showRecoveryAlert() {
        // isFirstLoad serves as the "already asked" flag here. The alert is offered at most once
        // per instance, and only while a recovery uid is present.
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

    protected boolean isPetInDialog(PetControl pc) {
        String petId = (pc == null) ? "" : pc.getUserPetInfo().getObjId();

        // Only the first pending command with tag 3 decides the result. A null pet in that command
        // counts as a match for any pet. A null pc compares as an empty id.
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

    @Override
    protected void dismissMenu(boolean updateRoad) {
        // needsReload makes repeat calls a no-op until something sets it again.
        if (!needsReload)
            return;

        needsReload = false;
        ViewAnimationHelper.moveAndHideView(false, bottomBar, 0, 0.5f);
        // Menu panels are toggled only before initialization has finished.
        if (!initialized)
            this.toggleMenuPanels();

        if (updateRoad)
            this.reloadRoomControls();
    }

    boolean showRateDialog() {
        if (this.rateChecked)
            return false;

        // Guards once per instance. The counter below still advances when the message string is
        // empty, so the prompt never appears later for that user.
        rateChecked = true;

        // 리뷰 요청 체크 횟수 + 1
        long count = PrefStore.getConfigLong(this, "app.reivew.check.count", 0)+1;
        PrefStore.setConfigLong(this, "app.reivew.check.count", count);

        // Fires only on exactly the ninth check. Later counts (10, 11, ...) never match again.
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

    protected boolean hasMyItem(String itemId) {
        // Commands with tag 8 carry a MyItemInfo as their data.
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
        // A friend's room gets no dimming at all.
        if (ownerType == OwnerType.Friend)
            return 0;

        return 1.0f;
    }

    boolean showRoadPrompt() {
        if (!MyProfile.getProfile().getRoadProc().isActivated())
            return false;

        if (this.isVoiceMode)
            return false;

        // Zero means the prompt was never hidden. A date from today suppresses it until tomorrow.
        // Once past these checks, this returns true whatever handleRoadProc does.
        long oldDate = PrefStore.getLongValue(this, "hideRoadDate", 0);
        if ((oldDate != 0) && DateUtils.isToday(oldDate))
            return false;

        handleRoadProc();
        return true;
    }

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
                        // Fixed ids: "0" selects all themes, "-1" selects the user's own items.
                        ThemeData td1 = new ThemeData("0", NewMyRoomActivity.this.getString(R.string.myroom_ui_theme_all));
                        NewMyRoomActivity.this.applyTheme(td1);
                    }
                    break;

                    case 1: {
                        ThemeData td2 = new ThemeData("-1", NewMyRoomActivity.this.getString(R.string.myroom_ui_theme_my_items));
                        NewMyRoomActivity.this.applyTheme(td2);
                    }
                    break;

                    // Rows 0 and 1 are the fixed "all" and "my items" entries. Row n from 2 up
                    // maps to theme n-2. This relies on getThemes() returning the same order as
                    // when the list was built.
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
}
