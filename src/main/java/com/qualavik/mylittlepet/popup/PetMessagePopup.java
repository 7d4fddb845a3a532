/*
 * Builds a popup showing a message from a pet or a friend. It reads the type, action, pet, names,
 * text and date from the message JSON and draws the pet in a fixed PetControl that cannot be
 * touched or moved, near the top center. The title text is chosen by message type, and the close
 * button dismisses the popup.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.graphics.Point;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.pet.PetControl;

import org.json.JSONObject;

import util.DateTimeUtils;
import util.DisplayUtil;
import util.JsonUtil;

public class PetMessagePopup extends BasePopup {
    JSONObject messageJson;
    public PetMessagePopup(Context context, PopupHost host, JSONObject messageJson) {
        super(context, host);

        this.messageJson = messageJson;
    }

    @Override
    protected View getContentView() {
        String msgType = JsonUtil.getJsonString(messageJson,"type");
        int actionId = JsonUtil.getJsonInt(messageJson, "actionId", 1);
        String petId = JsonUtil.getJsonString(messageJson, "petId");
        String petName = JsonUtil.getJsonString(messageJson, "petName");
        String petMsg = JsonUtil.getJsonString(messageJson, "petMessage");
        // regDate is stored in seconds and multiplied by 1000 to get milliseconds; a missing value
        // becomes 0.
        String regDate = DateTimeUtils.getRecentTimeString(JsonUtil.getJsonLong(messageJson, "regDate", 0L)* 1000L);

        contentView = inflateLayout(R.layout.popup_pet_message);
        // Type "FG" marks a gift message.
        boolean isGift = msgType.equals("FG");

        PetControl petControl = (PetControl)contentView.findViewById(R.id.pet_control);
        petControl.setTouchable(false);
        petControl.setCanMove(false);
        petControl.setIgnorePositionOffset(true);

        // The pet is centered horizontally using a 104dp width and placed 70dp from the top. For
        // example, with a 1080 px display width and 104dp equal to 312 px, xOfs = (1080-312)/2 =
        // 384.
        int xOfs = (DisplayUtil.getDisplayWidth(true) - DisplayUtil.PixelFromDP(104.0f))/2;
        int yOfs = DisplayUtil.PixelFromDP(70.0f);
        petControl.moveObjPosition(new Point(xOfs, yOfs), true);
        // Gift messages leave the pet's action unfixed; all other types fix it to actionId, which
        // defaults to 1.
        if (!isGift)
            petControl.setFixedActionId(actionId);
        petControl.setResInfo("pet", petId);

        ViewAnimationHelper.setTextView(contentView, R.id.text_date, regDate);

        // The friend is built from the same JSON, and its name fills the gift and default titles.
        HelloPetFriend friend = new HelloPetFriend(messageJson);
        String useFriends = PetUtils.getResString(R.string.common_ui_friend);
        String friendName = friend.getName();

        TextView tvTitle = (TextView)contentView.findViewById(R.id.text_title);
        // "FG" formats the gift title with the friend's name, "SC" formats with petName, and every
        // other type uses the pet message title with the friend's name. Each result is parsed as
        // HTML.
        if (isGift) {
            tvTitle.setText(Html.fromHtml(String.format(PetUtils.getResString(R.string.popup_ui_gift_message_from), friendName)));
        }
        else if ("SC".equals(msgType)) {
            tvTitle.setText(Html.fromHtml(String.format(PetUtils.getResString(R.string.popup_ui_message_from), petName)));
        }
        else {
            tvTitle.setText(Html.fromHtml(String.format(PetUtils.getResString(R.string.popup_ui_pet_message_from), friendName)));
        }
        ViewAnimationHelper.setTextView(contentView, R.id.text_pet_message, petMsg);

        contentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return contentView;
    }
}
