/*
 * Base popup shown before a puzzle stage. getContentView builds the screen from a subclass layout
 * and fills it with a pet preview, item buttons, rank, chance-ticket progress, cookie and heart
 * counts and today's play counts. It also wires the buttons to item popups, help, ranking, profile
 * and cookie screens and the challenge start. While attached it observes five dispatcher events
 * that refresh counters, re-enable the challenge button, forward a command or close the popup.
 * Closing goes through playExitAnimation, which runs once, sends command 31 or 36 unless event 86
 * caused the close, then dismisses; subclasses supply the layout, level, pet scenario and
 * challenge availability.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.GameItemType;
import com.qualavik.mylittlepet.manager.GameDataManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;

import app.command.EventDispatcher;
import util.DisplayUtil;
import util.StringHelper;

public abstract class PuzzleStageDialog extends BasePopup implements EventDispatcher.EventObserver {
    /**
     * Set by the first playExitAnimation call so later calls return without starting another
     * animation.
     */
    boolean closing;
    /**
     * Set by event 86 so the exit animation dismisses the popup without sending a command.
     */
    boolean closedByEvent;

    protected abstract int getCurrentLevel();

    protected abstract int getLayoutId();
    protected abstract String getStartPetScenario();
    protected abstract boolean isChallengeAvailable();


    public PuzzleStageDialog(Context context, PopupHost host, UICommandListener uiCommandListener) {
        super(context, host);
        setUiCommandListener(uiCommandListener);
    }

    void updateCookieCount() {
        String cookieCount = StringHelper.getCommaNumber(MyProfile.getProfile().getCookieCount());
        ViewAnimationHelper.setTextView(contentView, R.id.tv_my_cookie, cookieCount);
    }
    void updateHeartCount() {
        ViewAnimationHelper.setTextView(contentView, R.id.tv_my_heart, MyProfile.getProfile().getHeartCountString());
    }

    @Override
    protected View getContentView() {
        contentView = inflateLayout(getLayoutId());
        contentView.setPadding(0, DisplayUtil.getPopupThemePaddingTop(), 0, 0);
        // Runs right after contentView is inflated, since it scales a child found through
        // contentView.
        fitBodyToScreen();

        GameDataManager gameDataMgr = GameDataManager.getInstance();

        PetControl control = contentView.findViewById(R.id.pet_control);
        // The pet preview is fixed: it can't move, be touched or be dragged, is drawn at 1.2
        // scale, and sits at 100 dp on both axes.
        control.setCanMove(false);
        control.setTouchable(false);
        control.setViewScale(1.2f);
        control.setDraggable(false);
        int sizePx = DisplayUtil.PixelFromDP(100);
        control.moveObjPosition(new Point(sizePx, sizePx), true);
        control.setResInfo("pet", getPetId());
        control.setResetEvent(getStartPetScenario());

        // item master
        ((GameItemCountView)contentView.findViewById(R.id.btn_item_master)).setItemType(GameItemType.Master, false);
        contentView.findViewById(R.id.btn_item_master).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMasterItemPopup();
            }
        });

        // item timer
        ((GameItemCountView)contentView.findViewById(R.id.btn_item_timer)).setItemType(GameItemType.Timer, true);
        contentView.findViewById(R.id.btn_item_timer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimerItemPopup();
            }
        });

        // item cross
        ((GameItemCountView)contentView.findViewById(R.id.btn_item_cross)).setItemType(GameItemType.Cross, true);
        contentView.findViewById(R.id.btn_item_cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCrossItemPopup();
            }
        });

        // item combo
        ((GameItemCountView)contentView.findViewById(R.id.btn_item_combo)).setItemType(GameItemType.Combo, true);
        contentView.findViewById(R.id.btn_item_combo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showComboItemPopup();
            }
        });

        contentView.findViewById(R.id.btn_challenge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryStartChallenge();
            }
        });
        int currentLevel = getCurrentLevel();
        ViewAnimationHelper.setTextView(contentView,  R.id.tv_current_level,""+currentLevel);

        int myRank = gameDataMgr.getMyRank();
        // A rank of 0 is shown as "-", next to the high score.
        String myRankStr = (myRank == 0) ? "-" : StringHelper.getCommaNumber(myRank);
        String myRankText = String.format(getContext().getString(R.string.game_ui_ranking), myRankStr, StringHelper.getCommaNumber(gameDataMgr.getMyHighScore()));
        ViewAnimationHelper.setTextView(contentView,  R.id.tv_my_ranking, myRankText);

        // The chance layer shows only while the next game level is at most 50. Its status text
        // shows the current game level over 50, so level 12 reads "12/50".
        boolean isChanceTicketOpen = MyProfile.getProfile().getNextGameLevel() <= 50;
        View chanceLayer = contentView.findViewById(R.id.layer_chance);
        chanceLayer.setVisibility(isChanceTicketOpen ? View.VISIBLE : View.GONE);
        if(isChanceTicketOpen) {
            try {
                ImageView ivPet = contentView.findViewById(R.id.iv_pet_chance);
                AnimationDrawable animationDrawable = (AnimationDrawable) ivPet.getDrawable();
                animationDrawable.start();
            } catch (Throwable e) {
                // failures while starting the animation are ignored
            }
        }
        // The click listener is attached even when the layer is GONE, and in that state it
        // receives no taps.
        chanceLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChanceDialog();
            }
        });
        ViewAnimationHelper.setTextView(chanceLayer, R.id.tv_chance_status, String.format("%d/50", MyProfile.getProfile().getGameLevel()));

        contentView.findViewById(R.id.btn_my_cookie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMyCookie();
            }
        });
        updateCookieCount();

        contentView.findViewById(R.id.btn_my_heart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserProfile();
            }
        });
        updateHeartCount();

        updateTodayStats();

        contentView.findViewById(R.id.btn_ranking).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRanking();
            }
        });

        contentView.findViewById(R.id.tv_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpDialog();
            }
        });

        playEnterAnimation();

        return contentView;
    }


    protected String getPetId() {
        // Returns today's pet id from GameDataManager; subclasses can override this to show
        // another pet.
        return GameDataManager.getInstance().getTodayPetId();
    }

    @Override
    public void handleBackgroundCancel() {
        // Background taps close through the same exit path, so they also send command 31 or 36.
        playExitAnimation();
    }

    protected void tryStartChallenge() {
        // When no game can be played, command 34 is sent with the level and nothing else changes.
        if(!GameDataManager.getInstance().canPlayGame()) {
            sendCommand(34, getCurrentLevel());
            return;
        }
        if(isChallengeAvailable()) {
            // After command 29 is sent, the button stays disabled until event 89 re-enables it,
            // which blocks repeated taps.
            contentView.findViewById(R.id.btn_challenge).setEnabled(false);
            sendCommand(29, getCurrentLevel());
        }
        else {
            // Without an available challenge the popup just closes.
            playExitAnimation();
        }
    }

    void fitBodyToScreen() {
        // The body is designed for 360 by 615 dp. The width sets scaleX, and the height left after
        // the status bar sets scaleY, capped at scaleX.
        Point sz = DisplayUtil.getDisplaySize(false);
        int orgWidth = DisplayUtil.PixelFromDP(360);
        int orgHeight = DisplayUtil.PixelFromDP(615);
        float scaleX = ((float)sz.x) / orgWidth;
        float scaleY = (((float)sz.y) - DisplayUtil.getStatusBarHeight()) / orgHeight;
        // If PixelFromDP gives 1080 and 1845 on a 1080 by 2340 screen with a 72 px status bar,
        // scaleX is 1.0 and scaleY is about 1.23, which is cut to 1.0. On a shorter screen scaleY
        // stays below scaleX.
        if(scaleY > scaleX) {
            scaleY = scaleX;
        }
        View body = contentView.findViewById(R.id.layer_scale_body);
        body.setScaleX(scaleX);
        body.setScaleY(scaleY);
    }

    protected void showComboItemPopup() {
        PuzzleItemDescPopup popup = new PuzzleItemDescPopup(host.getActivity(), host, GameDataManager.ItemType.Combo, uiListener);
        popup.show();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each id registered here is unregistered in onDetachedFromWindow, so the two lists must
        // change together.
        EventDispatcher.getInstance().registerObserver(82, this);
        EventDispatcher.getInstance().registerObserver(86, this);
        EventDispatcher.getInstance().registerObserver(85, this);
        EventDispatcher.getInstance().registerObserver(89, this);
        EventDispatcher.getInstance().registerObserver(25, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventDispatcher.getInstance().unregisterObserver(82, this);
        EventDispatcher.getInstance().unregisterObserver(86, this);
        EventDispatcher.getInstance().unregisterObserver(85, this);
        EventDispatcher.getInstance().unregisterObserver(89, this);
        EventDispatcher.getInstance().unregisterObserver(25, this);
    }

    @Override
    public void onEventDispatched(int eventId, Object eventData) {
        switch(eventId) {
            case 86:
                // closedByEvent is set before the animation starts so its end listener skips the
                // close command.
                closedByEvent = true;
                playExitAnimation();
                break;

            case 89:
                // Skipped once the popup is dismissed or before its content exists.
                if(!dismissed && contentView != null) {
                    contentView.findViewById(R.id.btn_challenge).setEnabled(true);
                }
                break;

            case 82:
                sendCommand(37);
                break;

            case 25:
                // Cookie and heart counts are refreshed only once the content view exists.
                if(contentView != null) {
                    updateCookieCount();
                    updateHeartCount();
                }
                break;

            case 85:
                updateTodayStats();
                break;
        }
    }

    protected void showCrossItemPopup() {
        PuzzleItemDescPopup popup = new PuzzleItemDescPopup(host.getActivity(), host, GameDataManager.ItemType.Cross, uiListener);
        popup.show();
    }

    protected void showHelpDialog() {
        TutorialPopup popup = new TutorialPopup(getContext(), host, -1, null);
        popup.show();
    }

    protected void openRanking() {
        Intent intent = new Intent(host.getActivity(), PuzzleRankingActivity.class);
        host.getActivity().startActivity(intent);
    }

    void openMyCookie() {
        Intent intent = new Intent(host.getActivity(), MyCookieActivity.class);
        host.getActivity().startActivity(intent);
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show so it replaces whatever listener contentView holds at that point.
        // Android's setOnClickListener also marks the view clickable even with null, so taps on
        // the content are consumed by it.
        contentView.setOnClickListener(null);
    }

    void openUserProfile() {
        Intent intent = new Intent(host.getActivity(), UserProfileActivity.class);
        host.getActivity().startActivity(intent);
    }

    void showChanceDialog() {
        PuzzlePetChancePopup popup = new PuzzlePetChancePopup(getContext(), host);
        popup.show();
    }

    protected void showMasterItemPopup() {
        PuzzleItemDescPopup popup = new PuzzleItemDescPopup(host.getActivity(), host, GameDataManager.ItemType.Master, uiListener);
        popup.show();
    }

    protected void showTimerItemPopup() {
        PuzzleItemDescPopup popup = new PuzzleItemDescPopup(host.getActivity(), host, GameDataManager.ItemType.Timer, uiListener);
        popup.show();
    }

    protected void playEnterAnimation() {
        View body = contentView.findViewById(R.id.layer_anim_body);
        ViewAnimationHelper.moveAndHideView(true, body, 0, 1.0f);
    }

    protected void playExitAnimation() {
        // Back taps and events can both call this; the flag lets only the first call start the
        // animation.
        if(closing) {
            return;
        }
        closing = true;

        View body = contentView.findViewById(R.id.layer_anim_body);
        ViewAnimationHelper.moveAndHideView(false, body, 0, 1.0f, new ViewAnimationHelper.ViewAnimationEndListener() {
            @Override
            public void onViewAnimationEnd() {
                // This runs only after the animation ends: a PuzzleReadyPopup sends command 31,
                // any other subclass sends 36, and nothing is sent when event 86 caused the close.
                if(!closedByEvent) {
                    if(PuzzleStageDialog.this instanceof PuzzleReadyPopup)
                        sendCommand(31);
                    else
                        sendCommand(36);
                }
                dismiss();
            }
        });
    }

    protected void updateTodayStats() {
        // Returns before the content view is built, since event 85 can call this while the popup
        // is attached.
        if(contentView == null)
            return;

        GameDataManager gameMgr = GameDataManager.getInstance();
        // A total of -1 shows as "-", so 3 plays read "3/-" with total -1 and "3/5" with total 5.
        String strTotal = "-";
        if(gameMgr.getTotalToday() != -1) {
            strTotal = ""+gameMgr.getTotalToday();
        }
        ViewAnimationHelper.setTextView(contentView, R.id.tv_today_avail, String.format("%d/%s", gameMgr.getToday(), strTotal));
        ViewAnimationHelper.setTextView(contentView, R.id.tv_today_clear, String.format("%d/%d", gameMgr.getClear(), gameMgr.getTotalClear()));
    }
}
