/*
 * Shows a popup describing a limit of the default energy total, with four buttons: buy an
 * unlimited ticket after a confirm dialog, watch a video, open the offerwall activity, or close.
 * The buy and video choices are passed to the UI listener as command codes 32 and 33, after which
 * the popup is dismissed.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.GameItemInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.GameDataManager;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import util.Dialogs;

public class UnlimitedTicketPopup  extends BasePopup {
    int ticketCost;
    int ticketCount;

    public UnlimitedTicketPopup(Context context, PopupHost popupHost, UICommandListener uiListener) {
        super(context, popupHost);
        this.uiListener = uiListener;
    }

    @Override
    protected View getContentView() {
        contentView = inflateLayout(R.layout.popup_game_video);

        // 무한 이용권 비용/개수 결정
        // 게임 아이템 중에서 -> 무한 이용권 아이템 찾아, cost 0, effect 1
        GameDataManager dataManager = GameDataManager.getInstance();
        // Cost and count come from getCost(0) and getEffect(1) of the Unlimited item, and the
        // effect is truncated to int, e.g. 7.9 gives 7.
        GameItemInfo unlimitedItem = dataManager.getItemInfo(GameDataManager.ItemType.Unlimited);
        ticketCost = unlimitedItem.getCost(0);
        ticketCount = (int)unlimitedItem.getEffect(1);
        // An effect that truncates to 0 falls back to 10 tickets.
        if (ticketCount == 0)
            ticketCount = 10;

        int defaultEnergyCount = GameDataManager.getInstance().getDefaultTotal();
        String message = String.format(getContext().getString(R.string.game_ui_limit_desc), defaultEnergyCount);
        ViewAnimationHelper.setTextView(contentView, R.id.text_message, message);

        // 티켓 구매
        Button buyBtn = (Button)contentView.findViewById(R.id.btn_buy_ticket);
        // This format gets cost then count, while the confirm text below gets count then cost, so
        // each string resource must order its placeholders to match.
        buyBtn.setText(String.format(getContext().getString(R.string.game_ui_buy_unlimited_ticket), ticketCost, ticketCount));
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = String.format(getContext().getString(R.string.game_ui_confirm_buy_unlimited_ticket), ticketCount, ticketCost);
                // The host's activity must be a BaseActivity or this cast fails. The negative
                // button has no listener, so declining sends no command and leaves this popup
                // open.
                Dialogs.showAlertConfirm((BaseActivity) host.getActivity(), message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendCommand(32);
                        dismiss();
                    }
                }, null);
            }
        });

        // 무료 동영상
        Button videoBtn = (Button)contentView.findViewById(R.id.btn_show_video);
        videoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike buying, the video choice needs no confirmation and closes the popup
                // straight away.
                sendCommand(33);
                dismiss();
            }
        });

        // 무료쿠키
        contentView.findViewById(R.id.btn_free_cookie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOfferwall();
            }
        });

        contentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return contentView;
    }

    /**
     * Starts the offerwall from the host's activity and leaves this popup open.
     */
    void openOfferwall() {
        Activity activity = host.getActivity();
        activity.startActivity(new Intent(activity, OfferwallActivity.class));
    }
}
