/*
 * Asks the player to use a MagicPortion or Pig item. The use button sends command 35 with the item
 * type, and OK only dismisses. While attached, the popup observes event 87 and dismisses on any
 * dispatch of it, so closing after a use waits for that event rather than for the click. itemType
 * must be MagicPortion or Pig, because only those two branches set the message text that is read
 * below.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.command.EventDispatcher;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.GameItemType;
import com.qualavik.mylittlepet.manager.GameDataManager;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;

public class PuzzleItemUsePopup extends BasePopup implements EventDispatcher.EventObserver {
    GameDataManager.ItemType itemType;

    public PuzzleItemUsePopup(Context context, PopupHost host, GameDataManager.ItemType iType, UICommandListener listener) {
        super(context, host);
        itemType = iType;
        uiListener = listener;
    }

    @Override
    protected View getContentView() {
        contentView = inflateLayout(R.layout.popup_game_use_item);
        View okButton = contentView.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        View useButton = contentView.findViewById(R.id.btn_use_item);
        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(35, itemType);
            }
        });

        Context context = getContext();
        String text = null;
        String html = null;

        GameItemCountView iconView = contentView.findViewById(R.id.iv_item_icon);
        // This always passes true as the second flag, while the description popup passes false for
        // Master.
        iconView.setItemType(GameItemType.valueOf(itemType.name()), true);

        switch ( itemType) {
            case MagicPortion: text = context.getString(R.string.game_ui_item_use_magic_portion); break;
            case Pig: text = context.getString(R.string.game_ui_item_use_pig); break;
        }

        TextView textView = contentView.findViewById(R.id.text_message);
        // Newlines become <BR/> tags so the line breaks survive Html.fromHtml.
        html = text.replace("\n", "<BR/>");
        textView.setText( Html.fromHtml(html));

        return contentView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventDispatcher.getInstance().registerObserver(87, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventDispatcher.getInstance().unregisterObserver(87, this);
    }

    @Override
    public void onEventDispatched(int eventType, Object arg) {
        // The event type and argument are not inspected: any dispatch of event 87 closes the
        // popup.
        dismiss();
    }
}
