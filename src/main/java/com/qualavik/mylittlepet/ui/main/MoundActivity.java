/*
 * Drives the main hub screen of the pet game. It shows the player's profile, cookie count and
 * badge markers, and fills three pet layers: home pets, five pet-park pets and the daily
 * puzzle-game pet. onCreate wires the click handlers once through setupViews, while every onResume
 * rebuilds badges and pets from the MyProfile, RawDataCache and GameDataManager singletons and
 * restarts the animation loop. onPause only clears the running flag, which the 20 ms cloud loop
 * checks before it reschedules. Most buttons pass a string key to handleHelloPetLink, which picks
 * the activity to open and applies account, ban and heart checks.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.GameDataManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.pet.FoodBalloon;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.PetMasterBadgeView;
import com.qualavik.mylittlepet.ui.common.SizeCheckFrameLayout;
import com.qualavik.mylittlepet.ui.etc.HelpListActivity;
import com.qualavik.mylittlepet.ui.etc.SettingActivity;
import com.qualavik.mylittlepet.ui.friend.FriendListActivity;
import com.qualavik.mylittlepet.ui.friend.PetBookActivity;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.qualavik.mylittlepet.ui.noti.NotiListActivity;
import com.qualavik.mylittlepet.ui.noti.ReceiveGiftActivity;
import com.qualavik.mylittlepet.ui.petcafe.ArticleListActivity;
import com.qualavik.mylittlepet.ui.petpark.FortuneWheelActivity;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity;
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity;
import com.qualavik.mylittlepet.ui.puzzle.PuzzleGameActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import app.command.Command;
import app.command.DelayedCommand;
import util.Dialogs;
import util.DisplayUtil;
import util.Logger;
import util.NumberFormatUtils;
import util.PrefStore;

import java.util.HashMap;

// 동산
public class MoundActivity extends BaseActivity implements SizeCheckFrameLayout.SizeCheckListener {
    /**
     * Display width in pixels, read once in setupViews; moveClouds uses it to size the path the
     * clouds travel.
     */
    int screenWidth;
    /**
     * Mirrors the stored "HideMainMenu" preference and is flipped by taps on the menu container.
     */
    boolean menuHidden;

    /**
     * Last on-screen position of each home pet, keyed by object id, so refreshHomePets can
     * recreate a pet where it stood instead of at a new random spot; entries are overwritten and
     * are not removed anywhere in this class.
     */
    HashMap<String, Point> petPositions = new HashMap<>();

    /**
     * Fills the profile layer from MyProfile with photo, nickname, master grade and heart count.
     * It then puts the latest badge pet, and how many badges the player holds for it, on the
     * pet-book button.
     */
    void refreshMyProfile() {
        View layer = findViewById(R.id.layer_my_profile);

        SimpleDraweeView ivProfile = layer.findViewById(R.id.iv_my_profile);
        ViewAnimationHelper.setPhotoImageView(ivProfile, MyProfile.getProfile().getProfileImage());
        ViewAnimationHelper.setTextView(layer, R.id.tv_my_nickname, MyProfile.getProfile().getNickname(false));
        ImageView ivGrade = (ImageView)layer.findViewById(R.id.iv_master_grade);
        ViewAnimationHelper.setMasterGrade(ivGrade, MyProfile.getProfile().getMasterGrade());

        ViewAnimationHelper.setTextView(layer, R.id.tv_heart_count, MyProfile.getProfile().getHeartCountString());

        UserPetInfo info = MyProfile.getPets().getLastBadgeInfo();
        PetMasterBadgeView vwBadge = (PetMasterBadgeView)findViewById(R.id.btn_pet_book);
        vwBadge.setBadgeInfo(info.getPetId(), MyProfile.getPets().getMyBadgeCount(info.getPetId()));
        vwBadge.setUseWhiteBack();
    }

    /**
     * One flag drives two markers in different ways: the comment icon changes its selected state,
     * while the my-room marker is shown or removed from layout.
     */
    void refreshNewLogIndicators() {
        boolean hasNewLog = MyProfile.getUserActionData().hasNewLog();

        View vwCommentNew = findViewById(R.id.iv_comment_new);
        vwCommentNew.setSelected(hasNewLog);

        View vwMyroomNew = findViewById(R.id.iv_myroom_new);
        vwMyroomNew.setVisibility(hasNewLog ? View.VISIBLE : View.GONE);
    }

    /**
     * Groups the indicator refreshes for refreshAll; each call writes to its own views, so their
     * order does not matter.
     */
    void refreshAllBadges() {
        refreshPetCafeNew();
        refreshSpinCount();
        refreshNewLogIndicators();
        refreshFriendNew();
        refreshNoticeNew();
        refreshStoreEvent();
    }

    void refreshNoticeNew() {
        boolean hasNoti = MyProfile.getUserActionData().hasNewNotification();
        findViewById(R.id.iv_notice_new).setVisibility(hasNoti ? View.VISIBLE : View.GONE);
    }

    /**
     * The button marker and the label marker share one flag, so they always change together.
     */
    void refreshPetCafeNew() {
        boolean hasPetCafeNoti = MyProfile.getUserActionData().hasPetCafeNoti();
        findViewById(R.id.iv_pet_cafe_new).setVisibility(hasPetCafeNoti ? View.VISIBLE : View.GONE);
        findViewById(R.id.iv_pet_cafe_new_2).setVisibility(hasPetCafeNoti ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on every onResume, so cookies, hearts and badges changed in other activities show up
     * when the player comes back.
     */
    void refreshAll() {
        refreshCookieCount();
        refreshMyProfile();
        refreshAllBadges();
    }

    /**
     * Writes the spin count to two labels and hides both unless it is positive; 3 shows "3" twice,
     * while 0 or a negative value hides both.
     */
    void refreshSpinCount() {
        int spinCount = MyProfile.getProfile().getSpin();

        TextView tvSpinCount = (TextView)findViewById(R.id.tv_spin_count);
        // Concatenating with an empty string turns the int into text; an int passed straight to
        // setText would be read as a string resource id.
        tvSpinCount.setText("" + spinCount);
        tvSpinCount.setVisibility(spinCount > 0 ? View.VISIBLE : View.GONE);

        TextView tvSpinCount2 = (TextView)findViewById(R.id.tv_spin_count_2);
        tvSpinCount2.setText("" + spinCount);
        tvSpinCount2.setVisibility(spinCount > 0 ? View.VISIBLE : View.GONE);
    }

    void refreshStoreEvent() {
        View vw = findViewById(R.id.iv_store_event);
        vw.setVisibility(MyProfile.getProfile().isShowPackage() ? View.VISIBLE : View.GONE);
    }

    /**
     * Scales the menu, laid out for a 360x640 dp screen, to fill the real root size, each axis on
     * its own. At 2 px per dp the design is 720x1280 px, so a 1080x1920 root gives 1.5 on both
     * axes, while 1080x2160 gives scaleY 1.6875 and stretches the menu vertically.
     */
    void scaleMenuContainer(float width, float height) {
        // 가로 360x640 기준으로 버튼 Scale을 조절함
        float scaleX = width / DisplayUtil.PixelFromDP(360);
        float scaleY = height / DisplayUtil.PixelFromDP(640);

        View vwMenuContainer = findViewById(R.id.menu_container);
        vwMenuContainer.setScaleX(scaleX);
        vwMenuContainer.setScaleY(scaleY);
    }

    /**
     * Adds one non-interactive PetControl to the home layer for the pet with this object id; an id
     * with no matching pet adds nothing.
     */
    void addHomePet(String objId) {
        FrameLayout layerPet = (FrameLayout) findViewById(R.id.layer_pet_container);
        UserPetInfo petInfo = MyProfile.getPets().findMyPetInfoFromPetUid(objId);
        if( petInfo == null)
            return;

        boolean isMovable = true;
        // These two pet ids do not wander; each is placed at its own fixed point below.
        if ("1014".equals(petInfo.getPetId()) || "1021".equals(petInfo.getPetId())) {
            isMovable = false;
        }

        PetControl pet = new PetControl(getApplicationContext(), false);
        layerPet.addView(pet, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        pet.setTouchable(false);
        pet.setCanMove(isMovable);
        // Home pets are drawn at 0.4 scale, smaller than the 0.5 used for park and game pets.
        pet.setViewScale(0.4f);

        pet.setUserPetInfo(petInfo);
        pet.setBlockPetBalloon(true);

        Point ptPos = null;

        if (isMovable) {
            // Movable pets roam a 160x180 dp area inset by 20 dp at the sides, 100 dp at the top
            // and 60 dp at the bottom, which gives a rect from (20,100) to (140,120) dp. A new pet
            // starts at x = 20 + random(120) and y = 100 + random(20) dp.
            int W = DisplayUtil.PixelFromDP(160), H = DisplayUtil.PixelFromDP(180);
            int PAD_W = DisplayUtil.PixelFromDP(20), PAD_TOP = DisplayUtil.PixelFromDP(100), PAD_BOTTOM = DisplayUtil.PixelFromDP(60);
            Rect rectMove = new Rect(PAD_W, PAD_TOP, W - PAD_W, H - PAD_BOTTOM);
            // A position saved by refreshHomePets takes priority, so only a pet seen for the first
            // time gets a random start.
            ptPos = petPositions.get(petInfo.getObjId());
            if( ptPos == null)
                ptPos = new Point(PAD_W + PetUtils.getRandomInt(W - PAD_W * 2), PAD_TOP + PetUtils.getRandomInt(H - PAD_TOP - PAD_BOTTOM));

            pet.setMovableRect(rectMove, 0, false);
        }
        else if ("1014".equals(petInfo.getPetId())) {
            ptPos = new Point(DisplayUtil.PixelFromDP(30), DisplayUtil.PixelFromDP(80));
        }
        else if ("1021".equals(petInfo.getPetId())) {
            ptPos = new Point(DisplayUtil.PixelFromDP(90), DisplayUtil.PixelFromDP(50));
        }

        // ptPos cannot be null here, because every non-movable pet is one of the two ids handled
        // above.
        pet.moveObjPosition(ptPos, true);

        pet.setResInfo( "pet", petInfo.getPetId());
    }

    /**
     * Places one park pet at the fixed slot nPetIndex, which must be 0 to 4 or the array lookup
     * throws. These pets never move and get no user info.
     */
    void addParkPet(String petId, FrameLayout layer, int nPetIndex) {
        // Slot coordinates are in dp and are converted to pixels on the next line; for example,
        // slot 0 is (112,33) dp.
        Point[] ptPositions = new Point[] { new Point(112, 33), new Point(75, 37), new Point(35, 58), new Point(104, 68), new Point(60, 70) };
        Point ptPos = new Point(DisplayUtil.PixelFromDP(ptPositions[nPetIndex].x), DisplayUtil.PixelFromDP(ptPositions[nPetIndex].y));

        PetControl pet = new PetControl(getApplicationContext(), false);
        layer.addView(pet, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        pet.setTouchable(false);
        pet.setCanMove(false);
        pet.setViewScale(0.5f);
        pet.setBlockPetBalloon(true);

        pet.moveObjPosition(ptPos, true);
        pet.setResInfo( "pet", petId);
    }

    /**
     * Empties all three pet layers. The next onResume fills them again, because setupPetPark
     * rebuilds only when its layer is empty and setupGamePet rebuilds when its tagged pet is
     * missing.
     */
    void clearLayers() {
        FrameLayout layerGame = (FrameLayout) findViewById(R.id.layer_game_container);
        layerGame.removeAllViews();

        FrameLayout layerPet = (FrameLayout) findViewById(R.id.layer_pet_container);
        layerPet.removeAllViews();

        FrameLayout layerPark = (FrameLayout) findViewById(R.id.layer_petpark_container);
        layerPark.removeAllViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews, which looks up its views by id.
        setContentView(R.layout.activity_mound);

        setupViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the running flag makes the next moveClouds tick stop rescheduling itself.
        stopAnimations();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Profile data and home pets are rebuilt on each resume, while the park and game layers
        // keep their pets unless they need to change.
        refreshAll();
        refreshHomePets();
        setupPetPark();
        setupGamePet();

        // On the first resume this is a no-op, because setupViews has already started the loop and
        // set the flag.
        startAnimations();
    }

    @Override
    public void onViewSizeChanged(SizeCheckFrameLayout vwSource, int w, int h, int oldw, int oldh) {
        // A zero height is skipped because it would give a zero vertical scale and flatten the
        // menu.
        if( h == 0)
            return;

        scaleMenuContainer(w, h);
    }

    /**
     * Turns a link key into the activity to open and starts it, returning true only when an
     * activity was launched. Without an account it does nothing. "myroom" closes this screen and
     * returns false, "hello" and "petcafe" open nothing when showBannedMessage reports a ban, and
     * "game" shows an alert instead unless hunger is allowed. Unknown keys return false.
     */
    boolean handleHelloPetLink(String link) {
        if( MyProfile.getInstance().hasAccount() == false)
            return false;

        if( Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "handleHelloPetLink : "+link);

        Intent intent = null;
        if( "cookie".equals(link)) {
            intent = new Intent(this, MyCookieActivity.class);
        }
        else if( "playHello".equals(link)) {
            intent = new Intent(this, PlayHelloActivity.class);
        }
        else if( "hello".equals(link)) {
            if( MyProfile.getProfile().showBannedMessage(this) == false) {
                intent = new Intent(this, SendHelloActivity.class);
            }
        }
        else if( "myroom".equals(link)) {
            finish();
        }
        else if( "noti".equals(link)) {
            intent = new Intent(this, NotiListActivity.class);
        }
        else if( "petpark".equals(link)) {
            intent = new Intent(this, PetParkActivity.class);
        }
        else if( "friend".equals(link)) {
            intent = new Intent(this, FriendListActivity.class);
        }
        else if( "setting".equals(link)) {
            intent = new Intent(this, SettingActivity.class);
        }
        else if( "gift".equals(link)) {
            intent = new Intent(this, ReceiveGiftActivity.class);
        }
        else if( "petDetail".equals(link)) {
            intent = new Intent(this, PetDetailActivity.class);
        }
        else if( "offerwall".equals(link)) {
            intent = new Intent(this, OfferwallActivity.class);
        }
        else if( "petcafe".equals(link)) {
            if( MyProfile.getProfile().showBannedMessage(this) == false) {
                intent = new Intent(this, ArticleListActivity.class);
            }
        }
        else if( "petspin".equals(link)) {
            intent = new Intent(this, FortuneWheelActivity.class);
        }
        else if( "attendance".equals(link)) {
            intent = new Intent(this, AttendanceCheckActivity.class);
        }
        else if( "help".equals(link)) {
            intent = new Intent(this, HelpListActivity.class);
        }
        else if( "petbook".equals(link)) {
            intent = new Intent(this, PetBookActivity.class);
        }
        else if( "game".equals(link)) {
            if( MyProfile.getProfile().isAllowHungry() == false) {
                Dialogs.showAlertOK(this, getString(R.string.game_ui_need_more_heart));
            }
            else {
                intent = new Intent(this, PuzzleGameActivity.class);
                // The pet layers are emptied before the puzzle opens, and onResume fills them
                // again when the player returns.
                clearLayers();
            }
        }

        if( intent != null) {
            startActivity(intent);
            return true;
        }

        return false;
    }

    /**
     * Cross-fades the menu balloon and the hidden-menu layer over 200 ms, then saves the new state
     * so the next launch restores it.
     */
    void setMenuHidden(boolean hidden) {
        menuHidden = hidden;

        if( menuHidden) {
            View vwHideImage = findViewById(R.id.layer_hide_menu);
            vwHideImage.setVisibility(View.VISIBLE);
            ViewAnimationHelper.fadeInView(vwHideImage, 200);

            ViewAnimationHelper.fadeOutAndHideView(findViewById(R.id.layer_menu_balloon), 200, 0);
        }
        else {
            View vwShowImage = findViewById(R.id.layer_menu_balloon);
            vwShowImage.setVisibility(View.VISIBLE);
            ViewAnimationHelper.fadeInView(vwShowImage, 200);

            ViewAnimationHelper.fadeOutAndHideView(findViewById(R.id.layer_hide_menu), 200, 0);
        }

        PrefStore.setConfigBool(this, "HideMainMenu", menuHidden);
    }

    void setupViews() {
        SizeCheckFrameLayout layerRoot = (SizeCheckFrameLayout) findViewById(R.id.root_view);
        // The root reports its size through onViewSizeChanged, which drives the menu scaling.
        layerRoot.setOnViewSizeListener(this);

        screenWidth = DisplayUtil.getDisplayWidth(false);

        findViewById(R.id.menu_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( MyProfile.getInstance().hasAccount() == false)
                    return;

                // Tapping the menu container toggles between the menu and the hidden layer, but
                // only for players with an account.
                setMenuHidden(!menuHidden);
            }
        });

        // The saved state is applied without fading, so the first frame already matches it;
        // INVISIBLE keeps the hidden layer's space in the layout.
        menuHidden = PrefStore.getConfigBool(this, "HideMainMenu", false);

        findViewById(R.id.layer_menu_balloon).setVisibility(menuHidden ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.layer_hide_menu).setVisibility(menuHidden ? View.VISIBLE : View.INVISIBLE);

        findViewById(R.id.btn_my_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this activity returns to the one below it on the back stack, the same
                // result as the "myroom" link key.
                finish();
            }
        });

        findViewById(R.id.tv_main_myroom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_pet_park).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHelloPetLink("petpark");
            }
        });

        findViewById(R.id.tv_main_petpark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHelloPetLink("petpark");
            }
        });

        findViewById(R.id.btn_pet_cafe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHelloPetLink("petcafe");
            }
        });

        findViewById(R.id.tv_main_petcafe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHelloPetLink("petcafe");
            }
        });

        findViewById(R.id.btn_pet_spin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHelloPetLink("petspin");
            }
        });

        findViewById(R.id.tv_main_petspin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHelloPetLink("petspin");
            }
        });

        findViewById(R.id.btn_cookie_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHelloPetLink("cookie");
            }
        });

        findViewById(R.id.tv_main_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHelloPetLink("cookie");
            }
        });

        // When ads are off, the offerwall label and the cat animation are hidden and no offerwall
        // listeners are attached.
        if( RawDataCache.getInstance().isAdsView() == false) {
            findViewById(R.id.tv_main_offerwall).setVisibility(View.GONE);
            findViewById(R.id.iv_anim_cat).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.btn_offerwall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleHelloPetLink("offerwall");
                }
            });

            findViewById(R.id.tv_main_offerwall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleHelloPetLink("offerwall");
                }
            });
        }

        findViewById(R.id.btn_attendance_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHelloPetLink("attendance");
            }
        });

        findViewById(R.id.btn_notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHelloPetLink("noti");
            }
        });

        findViewById(R.id.btn_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHelloPetLink("friend");
            }
        });

        findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHelloPetLink("help");
            }
        });

        findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHelloPetLink("setting");
            }
        });

        findViewById(R.id.btn_main_cookie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHelloPetLink("cookie");
            }
        });

        findViewById(R.id.btn_my_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile screen is opened directly here rather than through
                // handleHelloPetLink, but with the same account check.
                if( MyProfile.getInstance().hasAccount() == false)
                    return;
                Intent intent = new Intent(MoundActivity.this, UserProfileActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_pet_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHelloPetLink("petbook");
            }
        });

        findViewById(R.id.btn_game).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHelloPetLink("game");
            }
        });

        // Starts the cloud loop as soon as the views are set up; the running flag makes the later
        // call in onResume do nothing.
        startAnimations();
    }

    /**
     * Shows today's puzzle pet in the game layer together with its food balloon. If the pet tagged
     * "pet" already has today's id, it returns early so that pet keeps its state and position.
     */
    void setupGamePet() {
        FrameLayout layerPet = (FrameLayout) findViewById(R.id.layer_game_container);

        String petId = GameDataManager.getInstance().getTodayPetId();

        PetControl pet = (PetControl) layerPet.findViewWithTag("pet");
        if (pet != null && petId.equals(pet.getObjId()))
            return;

        layerPet.removeAllViews();

        pet = new PetControl(this, false);
        layerPet.addView(pet, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        pet.setDraggable(false);
        pet.setTouchable(false);
        pet.setViewScale(0.5f);
        // The tag is how the next call finds this pet to compare ids.
        pet.setTag("pet");
        pet.setResetEvent("puzzle_main");

        // A 215x35 dp box shifted to (85,525) dp spans x 85 to 300 and y 525 to 560 dp; the start
        // point (228,544) lies inside it.
        Rect rectMove = new Rect(0, 0, DisplayUtil.PixelFromDP(215), DisplayUtil.PixelFromDP(35));
        rectMove.offset(DisplayUtil.PixelFromDP(85), DisplayUtil.PixelFromDP(525));
        pet.setMovableRect(rectMove, 0, false);

        pet.moveObjPosition(new Point(DisplayUtil.PixelFromDP(228), DisplayUtil.PixelFromDP(544)), true);

        pet.setResInfo("pet", petId);

        FoodBalloon vwFoodBalloon = new FoodBalloon( this, false, pet, petId);
        // The balloon is given the 360x640 dp design size in pixels, not the real screen size.
        int W = DisplayUtil.PixelFromDP(360), H = DisplayUtil.PixelFromDP(640);
        vwFoodBalloon.show(W, H);
    }

    /**
     * Saves each home pet's position, then rebuilds the layer with only those pets whose status is
     * 1 and that isPetAtHome reports at home.
     */
    void refreshHomePets() {
        FrameLayout layerPet = (FrameLayout) findViewById(R.id.layer_pet_container);

        int nCount = layerPet.getChildCount();
        for( int i = 0; i < nCount; i++) {
            View v = layerPet.getChildAt(i);
            if( v instanceof PetControl) {
                PetControl pet = (PetControl)v;
                // Positions must be captured before removeAllViews discards the views.
                petPositions.put(pet.getUserPetInfo().getObjId(), pet.getObjPosition());
            }
        }

        layerPet.removeAllViews();

        UserPetInfo[] petInfos = MyProfile.getPets().getMyPetInfos();

        for (UserPetInfo petInfo : petInfos) {
            if (petInfo.getStatus() != 1)
                continue;

            if (MyProfile.getPets().isPetAtHome(petInfo.getObjId()))
                addHomePet(petInfo.getObjId());
        }
    }

    /**
     * The park is built only while its layer is empty, so on later resumes it keeps its pets until
     * clearLayers runs.
     */
    void setupPetPark() {
        FrameLayout layerPet = (FrameLayout) findViewById(R.id.layer_petpark_container);
        if( layerPet.getChildCount() > 0)
            return;

        String strPets = RawDataCache.getInstance().getPetSequence();
        if (strPets == null)
            return;

        String[] pets = strPets.split(",");

        View vwEvent = findViewById(R.id.iv_petpark_event);
        // The event marker starts hidden and is shown only if a raw pet entry is flagged as an
        // event.
        vwEvent.setVisibility(View.GONE);

        // Slot i takes list entry 4 - i, so the fifth id goes to slot 0 at (112,33) dp and the
        // first id goes to slot 4 at (60,70) dp.
        for (int i = 0; i < 5; i++) {
            addParkPet(pets[5 - i - 1], layerPet, i);
        }

        RawDataPet[] rawPets = RawDataCache.getInstance().getPetRawData();
        for (RawDataPet petInfo : rawPets) {
            if (petInfo.isEvent()) {
                vwEvent.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Gates the self-scheduling cloud loop; startAnimations sets it and stopAnimations clears it.
     */
    boolean animationsRunning;
    /**
     * Not assigned in this class, so it holds 0 and the cloud phases follow wall-clock time taken
     * modulo each cycle.
     */
    long startTime;

    void startAnimations() {
        if( animationsRunning)
            return;

        // If the layout has no cloud view, it returns without setting the flag, so no loop starts.
        if( findViewById(R.id.iv_big_cloud) == null)
            return;

        animationsRunning = true;

        moveClouds();


        // The three frame animations start in order. The catch swallows any failure, such as a
        // drawable that is not an AnimationDrawable, and any animation after the failing one is
        // then skipped.
        try {
            ImageView ivAnimCat = (ImageView)findViewById(R.id.iv_anim_cat);
            AnimationDrawable drawable = (AnimationDrawable)ivAnimCat.getDrawable();
            drawable.start();

            ImageView ivAnimCup = (ImageView)findViewById(R.id.iv_anim_cup);
            drawable = (AnimationDrawable)ivAnimCup.getDrawable();
            drawable.start();

            ImageView ivAnimParrot = (ImageView)findViewById(R.id.iv_anim_parrot);
            drawable = (AnimationDrawable)ivAnimParrot.getDrawable();
            drawable.start();
        }
        catch( Throwable e) {}
    }

    void stopAnimations() {
        if( animationsRunning == false)
            return;

        // Only the flag changes; the pending cloud tick sees it and does not reschedule.
        animationsRunning = false;
    }

    /**
     * Runs one animation tick. It queues the next tick first, then places both clouds and sets the
     * balloon's vertical scale from the current time.
     */
    void moveClouds() {
        if( animationsRunning == false)
            return;

        // Re-schedules itself every 20ms while animations are running
        DelayedCommand cmd = new DelayedCommand(20);
        cmd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                moveClouds();
            }
        });
        cmd.execute();

        View vwBigClound = findViewById(R.id.iv_big_cloud);
        // The 6000 ms offset shifts where the big cloud is in its cycle.
        long nMovedTime = System.currentTimeMillis() - startTime + 6000;

        // The big cloud crosses in 60 s, from -w/6 to w + w/6. With w = 1080 it starts at -180
        // over a 1440 px span, and ratio 0.5 puts it at 540.
        float ratio = (float)(nMovedTime  % 60000) / 60000;
        vwBigClound.setX(-screenWidth / 6 + (int)(ratio * (screenWidth + screenWidth / 6 * 2)));

        View vwSmallCloud = findViewById(R.id.iv_small_cloud);
        // The small cloud is shifted by another 44000 ms and takes 110 s to cross the same span.
        nMovedTime += 44000;
        ratio = (float)(nMovedTime  % 110000) / 110000;
        vwSmallCloud.setX(-screenWidth / 6 + (int)(ratio * (screenWidth + screenWidth / 6 * 2)));

        // The balloon pulses every 2 s: scaleY rises from 0.975 to 1.025 in the first half and
        // falls back in the second. At ratio 0.25 it is 0.975 + 0.05 * 0.5 = 1.0.
        ratio = (float)(nMovedTime % 2000) / 2000;
        float scaleY;

        if( ratio < 0.5f)
            scaleY = 0.975f + 0.05f * ratio * 2;
        else
            scaleY = 1.025f - 0.05f * (ratio - 0.5f) * 2;

        View vwMoundBalloon = findViewById(R.id.iv_main_balloon);
        vwMoundBalloon.setScaleY(scaleY);
    }

    void refreshFriendNew() {
        View vwNew = findViewById(R.id.iv_friend_new);

        boolean hasNew = MyProfile.getProfile().hasNewFriendInfo();
        vwNew.setVisibility(hasNew ? View.VISIBLE : View.GONE);
    }

    void refreshCookieCount() {
        // The formatted cookie count is written onto the cookie button itself.
        ViewAnimationHelper.setTextView(this, R.id.btn_main_cookie, NumberFormatUtils.getCommaNumber(MyProfile.getProfile().getCookieCount()));
    }

    @Override
    protected String getTrackingName() {
        return "동산";
    }

}
