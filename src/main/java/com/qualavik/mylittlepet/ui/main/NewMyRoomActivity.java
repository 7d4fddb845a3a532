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
import com.qualavik.mylittlepet.en.R;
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

/**
 * The room screen for the user's own room or a friend's room. It switches between play, pet menu
 * and edit modes and handles item placement, the road badge and pet-related server replies.
 */
public class NewMyRoomActivity extends BaseRoomActivity implements View.OnClickListener, Command.CommandListener, PhotoPicker.OnPhotoLoadedListener, HorizontalScrollViewEx.HorizontalViewSizeListener {

    enum ChanceType {
        None, MainPetChance, MainPetChance2, MainCookieChance
    }

    enum OwnerType {
        Unknown, Me, BestFriend, Friend
    }

    enum RoomMode {
        Init, Play, PetMenu, Edit, Empty
    }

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
    DelayedCommand heartAnimCommand;
    String targetPetUid;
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
    RoomMode roomMode;
    protected boolean isCookieReady;
    protected FrameLayout mainLayer;
    protected FrameLayout petLayer;
    protected LinearLayout bottomBar;
    protected boolean editModeOn;
    protected boolean isEditLocked;
    protected boolean needsReload;
    DelayedCommand nextChanceCommand;
    protected boolean inputLocked;
    boolean isRoomReady;
    String ownerUid;
    HorizontalListView itemListView;
    ItemControl selectedItem;
    ItemControl lastPlacedItem;
    ItemInfo.ItemCategory currentCategory;
    Point touchPoint;
    ArrayAdapter<RawDataItem> itemAdapter;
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
    ArrayList<Command> pendingCommands = new ArrayList<>();
    String lastStateCode = "0";
    ChanceType chanceType = ChanceType.None;
    PopupView guidePopup = null;
    PopupView noticePopup = null;
    boolean roadBadgePending = false;
    boolean isInitialized = false;
    Command.CommandListener chanceListener = new Command.CommandListener() {
        @Override
        public void onCommandCompleted(Command command) {
            // Each finished chance step moves on to the next one.
            advanceChance();
        }
    };

    // Shows the "new" badge on the road button while the current stage goal is reached or the button was never tapped
    private void updateRoadButton() {
        // Nothing changes while a notice or guide popup is showing.
        if (noticePopup == null && guidePopup == null) {
            RoadProc roadProc = MyProfile.getProfile().getRoadProc();
            if (!roadProc.isActivated()) {
                setRoadButtonVisibility(View.GONE);
                return;
            }
            boolean goalReached;
            // At stage 0 the goal never counts as reached.
            if (roadProc.getStage() > 0) {
                // For type "A" the state must equal the goal exactly. For any other type, state
                // and goal must both be integer strings, or parseInt throws.
                if ("A".equalsIgnoreCase(roadProc.getType())) {
                    goalReached = roadProc.getState().equals(roadProc.getGoal());
                } else {
                    goalReached = Integer.parseInt(roadProc.getState()) >= Integer.parseInt(roadProc.getGoal());
                }
            } else {
                goalReached = false;
            }
            if (mainLayer != null) {
                // The badge is hidden only if the button was tapped before, the goal isn't reached
                // and no badge is pending. In every other case the icon animates and the badge
                // shows.
                if (PrefStore.getBoolValue(this, "road_btn_clicked", false) && !goalReached && !roadBadgePending) {
                    mainLayer.findViewById(R.id.iv_new_road).setVisibility(View.GONE);
                } else {
                    // The cast fails if the button's drawable isn't an AnimationDrawable. The
                    // failure is swallowed, and the badge is left as it was.
                    try {
                        // The pending flag is consumed as soon as the badge is shown.
                        roadBadgePending = false;
                        ((AnimationDrawable) ((ImageView) mainLayer.findViewById(R.id.btn_road)).getDrawable()).start();
                        mainLayer.findViewById(R.id.iv_new_road).setVisibility(View.VISIBLE);
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }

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

    private void setRoadButtonVisibility(int visibility) {
        FrameLayout layer = mainLayer;
        if (layer != null) {
            layer.findViewById(R.id.btn_road).setVisibility(visibility);
            if (visibility == View.GONE) {
                mainLayer.findViewById(R.id.iv_new_road).setVisibility(View.GONE);
            }
        }
    }

    void handlePetUpdateResult(ApiRequest request) {
        if (request.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, request.getErrorMsg());
            return;
        }

        JSONObject body = request.getBody();
        // A reply without "pets" means only the name changed. It is applied locally from the name
        // passed as request data and then saved.
        if (body == null || JsonUtil.getJsonObject(body, "pets") == null) {
            selectedPet.renamePet((String)request.getData());
            MyProfile.getPets().saveToFile(this, true);
        } else {
            MyProfile.getInstance().setLoginData(body, false);

            // After the full login data is reloaded, the pet is looked up again by its uid. Later
            // calls then use the entry from the refreshed list.
            selectedPet = MyProfile.getPets().findMyPetInfoFromPetUid(selectedPet.getObjId());
        }

        refreshOwnerView();

        showAdoptCompleted(selectedPet.getPetId(), selectedPet.getObjId());
    }

    protected void openFriendList() {
        Intent intent = new Intent(this, FriendListActivity.class);
        startActivity(intent);
    }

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
                            // Retrying sends the recovery request again. Cancel leaves the screen
                            // as it is.
                            requestRecoveryMember();
                        }
                    }, null);
        }
    }

    void playHeartAnimation()
    {
        ImageView iv_heart_ani = (ImageView)this.mainLayer.findViewById(R.id.iv_heart_ani);

        iv_heart_ani.setImageResource(R.drawable.heart_add_anim);
        AnimationDrawable anim = (AnimationDrawable)iv_heart_ani.getDrawable();
        if(anim == null)
            return;

        // Only one reset timer may be pending. A new tap cancels the earlier one, so it can't cut
        // the new animation short.
        if (heartAnimCommand != null) {
            heartAnimCommand.cancel();
        }

        // The timer length is the sum of all frame durations. For example, 3 frames of 100 ms give
        // 300 ms, after which the static heart image is restored.
        long duration = 0;
        for (int i = 0; i < anim.getNumberOfFrames(); i++)
            duration += anim.getDuration(i);

        anim.start();

        heartAnimCommand = new DelayedCommand(duration);
        pendingCommands.add(heartAnimCommand);
        heartAnimCommand.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                pendingCommands.remove(command);
                heartAnimCommand = null;
                // mainLayer may be null by the time the timer fires.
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
        // A floor must exist before any other item is placed.
        if (category != ItemInfo.ItemCategory.Floor) {
            if (findControlByCategory(ItemInfo.ItemCategory.Floor) == null)
                return;
        }
        // A wallpaper must also exist before anything other than a wallpaper or floor is placed.
        if (category != ItemInfo.ItemCategory.Wallpaper && category != ItemInfo.ItemCategory.Floor) {
            if (findControlByCategory(ItemInfo.ItemCategory.Wallpaper) == null)
                return;
        }
        // items of the default theme can only be placed as often as they are owned
        if ("00".equals(rawItem.getTheme())) {
            int myItemCount = RoomItemEditor.getInstance().getMyItemCount(rawItem.getObjId());
            if (RoomItemEditor.getInstance().getEditingItemCount(rawItem.getObjId()) >= myItemCount)
                return;
        }

        int insertIndex = -1;
        // The x position is the centre of the visible scroll area as a fraction of the room width.
        // For example, scrollX 300, view width 720 and roomWidth 2000 give (300+360)/2000 = 0.33.
        // The y position is the vertical middle.
        PointF position = findFreePosition((roomScroll.getScrollX() + roomScroll.getWidth()/2.0f) / roomWidth, 0.5f);
        Integer sortOrder = null;
        if (category == ItemInfo.ItemCategory.Wallpaper || category == ItemInfo.ItemCategory.Floor)
        {
            ArrayList<ItemControl> arr = findControlsByCategory(category);
            // If there is no existing control of this category to replace, the on-screen room
            // doesn't match the editor. The user is told, and the controls are rebuilt.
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
                // Picking the wallpaper or floor already in use does nothing. This applies only
                // when exactly one such control exists.
                if (control.getUserItemInfo().getItemId().equals(rawItem.getObjId()) && arr.size() == 1) {
                    return;
                }
                // A wallpaper or floor is always anchored at 0,0, whatever free position was
                // found.
                position.x = 0;
                position.y = 0;
                // The first replaced control gives its z-order and child index to the new one, so
                // the replacement keeps the same layer slot.
                if (sortOrder == null) {
                    sortOrder = control.getUserItemInfo().getZOrder();
                    insertIndex = itemLayer.indexOfChild(control);
                }
                // Every existing control of this category is removed from the editor, the view
                // tree and zOrderList.
                RoomItemEditor.getInstance().removeItem(control.getUserItemInfo());
                itemLayer.removeView(control);
                zOrderList.remove(control);
            }
        }


        // Ordinary items go one above the current top, so a new item appears in front.
        if (sortOrder == null)
        {
            // 벽지, 바닥을 제외한 일반아이템의 경우..
            sortOrder = getTopZOrder() + 1;
        }

        Point pos = new Point();
        RoomItemInfo item = new RoomItemInfo(currentRoom.getRoomNo(), rawItem.getObjId(), position.x, position.y, sortOrder);

        // insertIndex stays -1 unless a wallpaper or floor was replaced.
        lastPlacedItem = createItemControl(item, pos, insertIndex);

        RoomItemEditor.getInstance().addItem(item);
        // This runs only after the new item has been registered with the editor.
        RoomItemEditor.getInstance().checkAddedItems();
        updateCostView();
    }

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

    protected void showItemMenu(ItemControl control)
    {
        selectedItem = control;
        // The menu view is inflated once and reused. Later calls only bring it to the front.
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
                            // Raw screen coordinates are used, so the drag deltas don't depend on
                            // where the button itself sits.
                            lastPos = new Point((int)motionEvent.getRawX(), (int)motionEvent.getRawY());
                            ((ViewGroup)view.getParent()).requestDisallowInterceptTouchEvent(true);

                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isMoving = false;
                            ((ViewGroup)view.getParent()).requestDisallowInterceptTouchEvent(false);
                            // The final position is committed to the item only when the finger
                            // lifts or the gesture is cancelled.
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
                    // Touch events are consumed only while a drag is in progress.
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
                        // The decoration achievement check runs again once the reward alert is
                        // dismissed.
                        checkDecoAchievement();
                    }
                });
    }

    protected void openUserLog() {
        // Banned users get a message instead of the log.
        if (MyProfile.getProfile().showBannedMessage(this))
            return;

        Intent intent = new Intent(NewMyRoomActivity.this, UserLogActivity.class);
        // Friend details are added only when the room isn't the user's own.
        if (ownerType != OwnerType.Me) {
            intent.putExtra("friendUid", friendUid);
            intent.putExtra("friendName", new HelloPetFriend(roomJson).getName());
        }
        startActivity(intent);
    }

    protected boolean hasAudioPermission()
    {
        // Before Android 6.0 permissions are granted at install time, so only newer versions need
        // the runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    void resetRoomControls() {
        // In edit mode the controls are kept so unsaved edits stay on screen. Nothing is done once
        // the activity is closed.
        if (roomMode != RoomMode.Edit && !isActivityClosed) {
            if (mainPet != null)
                setUiMode(defaultRoomMode(), true);
            // This marks that the controls must be rebuilt before the room is shown again.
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

    void enterEditMode(int roomNo) {
        // The room must be set before the mode change so edit mode opens on the chosen room.
        currentRoom = findRoomByNo(roomNo);
        setUiMode(RoomMode.Edit, true);
        updateRoomHeader();
    }

    protected void shareActionToKakao(int actionId, String title)
    {
        // The action id is stored in currentRoomIndex, and the title in actionTag.
        currentRoomIndex = actionId;
        actionTag = title;

        String petId = mainPetInfo.getPetId();

        // The progress dialog is shown before the pet resource is loaded and hidden only in the
        // export callback.
        Dialogs.showProgress(this);

        ObjAction action = ObjResourceManager.getInstance().loadObjResource(this, "pet",  petId).getObjActionById(currentRoomIndex);

        GifExportTask task = new GifExportTask(petId, action, actionTag);
        task.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                Dialogs.hideProgress(NewMyRoomActivity.this);

                int errCode = command.getErrorCode();
                // Any export error is reported as insufficient storage.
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
        alphaAni.setAnimationListener(new ViewAnimationHelper.TaggedAnimationListener(tv_minus_n) {
            @Override
            public void onAnimationEnd(Animation animation) {
                View view = (View)tag;
                view.clearAnimation();
                // INVISIBLE keeps the label's layout space, so the next call can reuse the same
                // view.
                view.setVisibility(View.INVISIBLE);
            }
        });

        // The label rises by 1.5 times its own height while fading from full to 0.2 alpha over one
        // second.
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

    void selectRoom(final int roomNo) {
        if (this.roomMode == RoomMode.Edit)
        {
            // If there are unsaved edits, the room switches only after the user confirms.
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
        boolean isTopItem = getTopItem() == control;
        View zOrderButton = itemMenuView.findViewById(R.id.btn_zorder_item);
        // The button's selected state flips on every call, whichever branch runs.
        zOrderButton.setSelected(!zOrderButton.isSelected());
        int zOrder;
        if (isTopItem) {
            ItemControl wallpaper = findControlByCategory(ItemInfo.ItemCategory.Wallpaper);
            RoomItemInfo wallpaperInfo = wallpaper.getUserItemInfo();
            // Worked example: if the wallpaper has z-order 5, the wallpaper becomes 4, the floor
            // becomes 3 and this item takes 5. The item then sits directly above the wallpaper,
            // and the two background layers stay below it.
            zOrder = wallpaperInfo.getZOrder();
            wallpaperInfo.setZOrder(zOrder - 1);
            RoomItemEditor.getInstance().modifyItem(wallpaperInfo);
            RoomItemInfo floorInfo = findControlByCategory(ItemInfo.ItemCategory.Floor).getUserItemInfo();
            floorInfo.setZOrder(zOrder - 2);
            RoomItemEditor.getInstance().modifyItem(floorInfo);
            // The temporary-detach flag is set only while the control is removed and re-added.
            // Keep the true/false calls paired around the two view operations.
            control.setTemporaryDetach(true);
            itemLayer.removeView(control);
            // The control is re-inserted just above the wallpaper's child index, so the drawing
            // order matches the z-order values set above.
            itemLayer.addView(control, itemLayer.indexOfChild(wallpaper) + 1);
            control.setTemporaryDetach(false);
            zOrderList.remove(control);
            // zOrderList must keep the same order as itemLayer's children. Both are updated in
            // step here and in the other branch.
            zOrderList.add(zOrderList.indexOf(wallpaper) + 1, control);
        } else {
            zOrder = getTopZOrder() + 1;
            control.bringToFront();
            zOrderList.remove(control);
            zOrderList.add(control);
            // bringToFront on the control would cover the menu. showItemMenu brings the existing
            // menu back on top and refreshes its buttons.
            showItemMenu(control);
        }
        control.getUserItemInfo().setZOrder(zOrder);
        RoomItemEditor.getInstance().modifyItem(control.getUserItemInfo());
    }
}
