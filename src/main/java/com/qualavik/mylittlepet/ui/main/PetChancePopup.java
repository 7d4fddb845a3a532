/*
 * Shows the pet chance offer in one of two variants chosen by isSecondChance, with the number of
 * attempts left and a live countdown. The second chance hides the detail button, swaps in a second
 * animation and names the reward pet in the message; its deadline is 24 hours after its begin
 * date. The first chance takes its remaining time from ChanceManager. The countdown refreshes
 * every 200 ms through a DelayedCommand that calls back into onCommandCompleted until the time
 * reaches zero, and dismiss cancels it. The join button sends command 12 and closes the popup.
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
import com.qualavik.mylittlepet.manager.ChanceManager;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import app.command.Command;
import app.command.DelayedCommand;
import util.StringHelper;
import util.UrlUtil;

public class PetChancePopup extends BasePopup implements Command.CommandListener {
    /**
     * Fixed at construction; it picks the profile fields, message, animation and deadline used
     * throughout.
     */
    boolean isSecondChance;
    DelayedCommand refreshTimer;

    public PetChancePopup(Context context, PopupHost host, UICommandListener uiListener, boolean isSecondChance) {
        super(context, host);
        this.isSecondChance = isSecondChance;
        setUiCommandListener(uiListener);
    }

    @Override
    public void dismiss() {
        cancelRefreshTimer();
        super.dismiss();
    }

    @Override
    protected View getContentView() {
        contentView = inflateLayout(R.layout.popup_pet_chance);

        // close button
        contentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PetChancePopup.this.dismiss();
            }
        });

        if (isSecondChance) {
            contentView.findViewById(R.id.btn_event_detail).setVisibility(View.GONE);
        } else {
            contentView.findViewById(R.id.btn_event_detail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openEventDetail();
                }
            });
        }

        contentView.findViewById(R.id.btn_join_event).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinEvent();
            }
        });

        contentView.findViewById( R.id.layer_pet_chance ).setVisibility( View.VISIBLE );

        String curCount = getRemainCount();

        // The image's drawable must be an AnimationDrawable for the cast below; the second chance
        // replaces it before the cast.
        ImageView iv = (ImageView)contentView.findViewById(R.id.pet_control1);
        if (isSecondChance) {
            iv.setImageResource(R.drawable.anim_pet_chance_2);
        }        AnimationDrawable anim = (AnimationDrawable) iv.getDrawable();
        anim.start();

        String message;
        if (isSecondChance) {
            String petName = ObjResourceManager.getInstance().getPetName(MyProfile.getProfile().getPc2Reward());
            // The helper's result is passed as a third format argument next to the plain pet name.
            String pet2 = StringHelper.getBottomLetterEulRul( petName );

            message = String.format(getContext().getString(R.string.myroom_ui_pet_chance_2), curCount, petName, pet2);
        } else {
            message = String.format(getContext().getString(R.string.myroom_ui_pet_chance), curCount);
        }

        // Html.fromHtml ignores raw newlines, so they are turned into BR tags.
        message = message.replace("\n", "<BR/>");
        TextView tv = contentView.findViewById(R.id.tv_message);
        tv.setText(Html.fromHtml(message));

        // remain time
        updateRemainTime();
        return contentView;
    }

    /**
     * Parses the progress string as current/max and returns the difference; e.g. "3/5" gives "2",
     * and a null string gives "0".
     */
    String getRemainCount() {
        String procs;
        if (isSecondChance) {
            procs = MyProfile.getProfile().getPc2Proc();
        } else {
            procs = MyProfile.getProfile().getPcProc();
        }
        if (null == procs) {
            return "0";
        }

        String[] parts = procs.split("\\/");
        int maxCount = Integer.valueOf(parts[1]);
        int curCount = Integer.valueOf(parts[0]);
        return (maxCount - curCount) + "";
    }

    void joinEvent() {
        sendCommand( 12 );
        dismiss();
    }

    void openEventDetail() {
        String url = getContext().getString(R.string.etc_url_pet_chance);
        UrlUtil.executeUrl(getContext(), url);
        // Closes the popup after handing the URL to UrlUtil.
        dismiss();
    }

    void startRefreshTimer() {
        cancelRefreshTimer();

        refreshTimer = new DelayedCommand( 200L);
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
        long timeMillis;
        if (isSecondChance) {
            // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, which fits in int before being added
            // to the long begin date.
            timeMillis = (MyProfile.getProfile().getPc2BeginDate() + 1000 * 60 * 60 * 24) - ServerTimeUtil.getCurrentServerTime();
        } else {
            timeMillis = ChanceManager.getInstance().getRemainChanceTime(ServerTimeUtil.getCurrentServerTime());
        }
        if (timeMillis < 0) {
            timeMillis = 0;
        }
        // Example: 3,723,000 ms gives 3723 s, 62 min, 1 h and 0 days, shown as 0 days, 1 h, 2 min
        // and 3 s.
        int seconds = (int) (timeMillis / 1000);
        int minutes = seconds / 60;
        int hours = minutes / 60;
        int days = hours / 24;

        String message = String.format(getContext().getString(R.string.myroom_ui_remain_chance_time), days, hours - days * 24,
                minutes - hours * 60, seconds - minutes * 60);

        ViewAnimationHelper.setTextView(contentView, R.id.tv_remain_time, message);
        // As in the package countdown, refreshing stops once the remaining time reaches 0.
        if (timeMillis != 0) {
            startRefreshTimer();
        }
    }

    @Override
    public void onCommandCompleted(Command command) {
        // The finished timer is released before updateRemainTime decides whether to start another.
        cancelRefreshTimer();
        updateRemainTime();
    }
}
