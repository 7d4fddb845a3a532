/*
 * Shows the package offer with the user's nickname and a live countdown to the package end date.
 * updateRemainTime formats the remaining time and, while it is above zero, schedules a 200 ms
 * DelayedCommand whose completion calls updateRemainTime again, with the popup itself as the
 * timer's listener. dismiss cancels any pending timer, and the event button sends command 18 and
 * then dismisses.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import app.command.Command;
import app.command.DelayedCommand;

public class PackageChancePopup extends BasePopup implements Command.CommandListener {
    DelayedCommand refreshTimer;

    public PackageChancePopup(Context context, PopupHost host, UICommandListener uiListener) {
        super(context, host);
        setUiCommandListener(uiListener);
    }

    @Override
    public void dismiss() {
        cancelRefreshTimer();
        super.dismiss();
    }

    @Override
    protected View getContentView() {
        contentView = inflateLayout(R.layout.popup_package_chance);

        // close button
        contentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PackageChancePopup.this.dismiss();
            }
        });

        contentView.findViewById(R.id.btn_event).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinEvent();
            }
        });

        String nickname = MyProfile.getProfile().getNickname(false);
        String message = String.format(getContext().getString(R.string.myroom_ui_package_chance_desc), nickname);
        // Html.fromHtml treats raw newlines as spaces, so the line breaks from the string resource
        // are turned into BR tags first.
        message = message.replace("\n", "<BR/>");
        TextView tv = contentView.findViewById(R.id.tv_chance_desc);
        tv.setText(Html.fromHtml(message));

        try {
            ImageView iv = (ImageView) contentView.findViewById(R.id.iv_pet_anim);
            AnimationDrawable anim = (AnimationDrawable) iv.getDrawable();
            anim.start();
        } catch (Throwable e) {
            // the animation is optional
        }

        // remain time
        updateRemainTime();
        return contentView;
    }

    void joinEvent() {
        sendCommand( 18 );
        dismiss();
    }

    void startRefreshTimer() {
        // Cancelling first keeps at most one timer pending.
        cancelRefreshTimer();

        refreshTimer = new DelayedCommand(200L);
        refreshTimer.setOnCommandResult(this);
        refreshTimer.execute();
    }

    void cancelRefreshTimer() {
        if( null != refreshTimer) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    void updateRemainTime() {
        long timeMillis = MyProfile.getProfile().getPackageEndDate() - ServerTimeUtil.getCurrentServerTime();
        // An end date in the past is shown as all zeros.
        timeMillis = Math.max(0L, timeMillis);

        // Example: 90,061,000 ms gives 90061 s, 1501 min, 25 h and 1 day, shown as 1 day, 1 h, 1
        // min and 1 s.
        int seconds = (int) (timeMillis / 1000);
        int minutes = seconds / 60;
        int hours = minutes / 60;
        int days = hours / 24;

        String message = String.format(getContext().getString(R.string.myroom_ui_remain_chance_time), days, hours - days * 24,
                minutes - hours * 60, seconds - minutes * 60);

        ViewAnimationHelper.setTextView(contentView, R.id.tv_remain_time, message);
        // Refreshing stops once the end date has been reached.
        if (timeMillis > 0) {
            startRefreshTimer();
        }
    }

    @Override
    public void onCommandCompleted(Command command) {
        // The finished timer is dropped before updateRemainTime may start the next one.
        cancelRefreshTimer();
        updateRemainTime();
    }
}
