/*
 * Describes one game item and offers a recharge or level-up action for it. getContentView inflates
 * the layout, sets OK to dismiss and recharge to send command 30 with the item type, then calls
 * refreshDescription. refreshDescription recomputes the button state and message text from
 * GameDataManager. While attached, the popup observes event 85, and each dispatch refreshes the
 * text. For Pig or MagicPortion, once the player owns at least one, it also dismisses with
 * commandArg -1 and dispatches event 88 with the item type.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.command.EventDispatcher;
import com.qualavik.mylittlepet.data.GameItemInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.GameItemType;
import com.qualavik.mylittlepet.manager.GameDataManager;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;
import util.StringHelper;

public class PuzzleItemDescPopup extends BasePopup implements EventDispatcher.EventObserver {
    /**
     * Chooses the message branch in refreshDescription and travels with commands 30 and 88.
     */
    GameDataManager.ItemType itemType;

    public PuzzleItemDescPopup(Context context, PopupHost host, GameDataManager.ItemType iType, UICommandListener listener) {
        super(context, host);
        itemType = iType;
        uiListener = listener;
    }

    @Override
    protected View getContentView() {
        contentView = inflateLayout(R.layout.popup_game_item_desc);

        // The label is also set again in refreshDescription, which additionally disables the
        // button at max level.
        boolean canLevelUp = GameDataManager.getInstance().hasItemLevel(itemType);
        Button rechargeButton = contentView.findViewById(R.id.btn_recharge);
        if ( canLevelUp) {
            rechargeButton.setText(R.string.game_ui_level_up);
        }
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // refreshDescription, called below, replaces this listener with an identical one.
                sendCommand(30, itemType);
            }
        });
        Button okButton = contentView.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Must run after the buttons above are in contentView, since it looks them up and changes
        // them.
        refreshDescription();
        return contentView;
    }

    /**
     * Rebuilds the button and message from current data. onEventDispatched also calls it, so it
     * runs repeatedly on the same contentView.
     */
    void refreshDescription() {
        boolean canLevelUp = GameDataManager.getInstance().hasItemLevel(itemType);
        Button rechargeButton = contentView.findViewById(R.id.btn_recharge);
        // Items without levels keep the button's existing label and state. At max level the button
        // is disabled and drawn at half opacity.
        if ( canLevelUp) {
            rechargeButton.setText(R.string.game_ui_level_up);
            boolean maxLevel = GameDataManager.getInstance().isMyItemMaxLevel(itemType);
            rechargeButton.setEnabled(!maxLevel);
            rechargeButton.setAlpha(maxLevel ? 0.5f : 1);
        }
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(30, itemType);
            }
        });

        String html = null;
        String text;
        Context context = getContext();
        GameDataManager dataManager = GameDataManager.getInstance();
        GameItemInfo itemInfo = dataManager.getItemInfo(itemType);
        GameItemCountView iconView = contentView.findViewById(R.id.iv_item_icon);
        // Master passes false as the second flag, and every other type passes true.
        iconView.setItemType(GameItemType.valueOf(itemType.name()), itemType != GameDataManager.ItemType.Master);

        // Costs are looked up one past the current level, so a current level of 2 reads
        // getCost(3).
        int myItemLevel = GameDataManager.getInstance().getMyItemLevel(itemType) + 1;
        switch ( itemType) {
            // Master has no recharge action, so the button is removed from the layout and OK gets
            // the plain OK label.
            case Master:
                contentView.findViewById(R.id.btn_recharge).setVisibility(View.GONE);
                Button okButton = contentView.findViewById(R.id.btn_ok);
                okButton.setText(R.string.common_button_ok);
                text = context.getString(R.string.game_ui_item_desc_master);
                html = String.format(text);
                break;

            case Timer:
                // Below max level, the timer description is followed by the formatted cost string.
                // At max level, the max-level notice takes its place.
                if ( !GameDataManager.getInstance().isMyItemMaxLevel(itemType)) {
                    text = context.getString(R.string.game_ui_item_desc_cost);
                    html = context.getString(R.string.game_ui_item_desc_timer) + " " + String.format(text, StringHelper.getCommaNumber(itemInfo.getCost(myItemLevel)));
                } else {
                    text = context.getString(R.string.game_ui_item_desc_timer) + " " + context.getString(R.string.game_ui_item_desc_max_level);
                    html = text;
                }
                break;

            // Combo and Cross repeat the Timer pattern, each with its own description string.
            case Combo:
                if ( !GameDataManager.getInstance().isMyItemMaxLevel(itemType)) {
                    text = context.getString(R.string.game_ui_item_desc_cost);
                    html = context.getString(R.string.game_ui_item_desc_combo) + " " + String.format(text, StringHelper.getCommaNumber(itemInfo.getCost(myItemLevel)));
                } else {
                    text = context.getString(R.string.game_ui_item_desc_combo) + " " + context.getString(R.string.game_ui_item_desc_max_level);
                    html = text;
                }
                break;

            case Cross:
                if ( !GameDataManager.getInstance().isMyItemMaxLevel(itemType)) {
                    text = context.getString(R.string.game_ui_item_desc_cost);
                    html = context.getString(R.string.game_ui_item_desc_cross) + " " + String.format(text, StringHelper.getCommaNumber(itemInfo.getCost(myItemLevel)));
                } else {
                    text = context.getString(R.string.game_ui_item_desc_cross) + " " + context.getString(R.string.game_ui_item_desc_max_level);
                    html = text;
                }
                break;

            // Consumables put the effect at index 1, cast to int, and the cost at index 0 into the
            // format string, whatever the current level.
            case MagicPortion:
                text = context.getString(R.string.game_ui_item_desc_magic_portion);
                html = String.format(text, StringHelper.getCommaNumber((int)itemInfo.getEffect(1)), StringHelper.getCommaNumber(itemInfo.getCost(0)));
                break;

            case Pig:
                text = context.getString(R.string.game_ui_item_desc_pig);
                html = String.format(text, StringHelper.getCommaNumber((int)itemInfo.getEffect(1)), StringHelper.getCommaNumber(itemInfo.getCost(0)));
                break;
        }

        TextView textView = contentView.findViewById(R.id.text_message);
        // HTML rendering does not keep plain newlines, so each one becomes a <BR/> tag before
        // Html.fromHtml.
        html = html.replace("\n", "<BR/>");
        textView.setText( Html.fromHtml(html));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The observer is registered only while attached and removed on detach, so event 85 can
        // refresh only a popup that is on screen.
        EventDispatcher.getInstance().registerObserver(85, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventDispatcher.getInstance().unregisterObserver(85, this);
    }

    @Override
    public void onEventDispatched(int eventType, Object arg) {
        refreshDescription();
        if ( itemType == GameDataManager.ItemType.Pig || itemType == GameDataManager.ItemType.MagicPortion) {
            if ( GameDataManager.getInstance().getMyItemCount(itemType) > 0) {
                // commandArg is set before dismiss so the value is already in place when the
                // dismissal runs.
                commandArg = -1;
                dismiss();
                // Dispatched only after this popup is dismissed, with the item type as argument.
                EventDispatcher.getInstance().dispatchEvent(88, itemType);
            }
        }
    }
}
