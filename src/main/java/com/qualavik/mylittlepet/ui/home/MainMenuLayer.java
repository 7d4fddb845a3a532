/*
 * Runs a small home-screen menu layer that inflates a menu popup, slides it into view and hides
 * itself again after a 2000 ms countdown unless upateCloseTimer restarts it. A badge reflects new
 * notification popups, friend info, notifications or logs, and it is refreshed whenever event 51
 * or 54 arrives. Tapping the menu button slides the layer out first and only then starts
 * MainActivity with the main-menu intent. Callers must call init before use and destroy when done,
 * because observers are registered in init and removed only in destroy.
 */
package com.qualavik.mylittlepet.ui.home;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.NotiPopupManager;
import com.qualavik.mylittlepet.ui.main.MainActivity;

import java.util.ArrayList;

public class MainMenuLayer extends FrameLayout implements EventDispatcher.EventObserver, View.OnClickListener {
    public MainMenuLayer(Context context) {
        super(context);
    }

    ArrayList<Command> pendingCommands = new ArrayList<>();
    /**
     * The running auto-close countdown, or null; closeDelay is its length in milliseconds.
     */
    DelayedCommand closeTimer;
    final long closeDelay = 2000;

    void cancelCloseTimer() {
        if (closeTimer == null)
            return;
        closeTimer.cancel();
        closeTimer = null;
    }

    MainMenuLayer.MainMenuCloseListener closeListener;
    /**
     * Set once a slide-out starts and never reset in this class, so later close2 and
     * upateCloseTimer calls do nothing.
     */
    boolean closing;
    void close2(MainMenuLayer.MainMenuCloseListener listener) {
        // Cancelling first stops a pending auto-close from firing while or after the layer hides.
        cancelCloseTimer();

        // A second close while one is running is ignored, including its listener, so a tap after
        // the auto-close began does not open the main menu.
        if (closing)
            return;

        closeListener = listener;
        closing = true;
        ViewAnimationHelper.ViewAnimationEndListener slideEnd = new ViewAnimationHelper.ViewAnimationEndListener() {
            @Override
            public void onViewAnimationEnd() {
                findViewById(R.id.layer_main_menu).clearAnimation();
                findViewById(R.id.layer_main_menu).setVisibility(View.INVISIBLE);
                if (closeListener != null) {
                    closeListener.onCloseActivity();
                }
                // Cleared so the stored listener runs at most once.
                closeListener = null;
                EventDispatcher.getInstance().dispatchEvent(46, null);
            }
        };

        ViewAnimationHelper.moveAndHideView(false, findViewById(R.id.layer_main_menu), 0.5f, 0, 350, slideEnd);
    }

    void openMainMenu() {
        close2(new MainMenuCloseListener() {
            @Override
            public void onCloseActivity() {
                MainActivity.Companion.startMainActivity(MainActivity.Companion.getMainMenuIntent(MainMenuLayer.this.getContext(), null));
            }
        });
    }

    void bindViews() {
        View view = findViewById(R.id.popup_bg).findViewById(R.id.layer_main_menu);
        view.findViewById(R.id.btn_main_menu).setOnClickListener(this);
        updateNewBadge();

        startCloseTimer(closeDelay);
    }

    public void destroy() {
        for(Command command : pendingCommands) {
            command.cancel();
        }
        pendingCommands.clear();

        cancelCloseTimer();

        EventDispatcher.getInstance().unregisterObserver(51, this);
        EventDispatcher.getInstance().unregisterObserver(54, this);
    }

    void startCloseTimer(long delay) {
        cancelCloseTimer();

        // Each call replaces the previous countdown. When it completes, close2(null) hides the
        // layer without starting any activity.
        closeTimer = new DelayedCommand(delay);
        closeTimer.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                close2(null);
            }
        });
        closeTimer.execute();
    }

    void updateNewBadge() {
        View view = findViewById(R.id.popup_bg);
        // Any one of the four sources shows the badge; it hides only when all of them report
        // nothing new.
        boolean hasNew = NotiPopupManager.getInstance().getAvailNotiPopup().length > 0 || MyProfile.getProfile().hasNewFriendInfo()
                || MyProfile.getUserActionData().hasNewNotification() || MyProfile.getUserActionData().hasNewLog();
        view.findViewById(R.id.iv_new).setVisibility(hasNew ? View.VISIBLE : View.INVISIBLE);
    }

    public void init() {
        EventDispatcher.getInstance().registerObserver(51, this);
        EventDispatcher.getInstance().registerObserver(54, this);

        View contentView = ViewAnimationHelper.safeInflate(getContext(), R.layout.popup_menu_pet, null);
        LayoutParams contentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(contentView, contentParams);

        // bindViews must follow addView, because findViewById reaches the inflated popup only once
        // it is a child of this layer.
        bindViews();
        ViewAnimationHelper.moveAndHideView(true, findViewById(R.id.layer_main_menu), 0.5f, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_main_menu) {
            openMainMenu();
        }
    }

    @Override
    public void onEventDispatched(int i, Object data) {
        if (i == 51) {
            updateNewBadge();
        }
        else if (i == 54) {
            updateNewBadge();
        }
    }

    public void upateCloseTimer() {
        if (closing)
            return;

        // For example, a call 1500 ms after the countdown began moves the close to 2000 ms from
        // now, which is 3500 ms after the start.
        startCloseTimer(closeDelay);
    }

    interface MainMenuCloseListener {
        void onCloseActivity();
    }
}
