/*
 * An informational popup with an animated pet image and a line showing the player's current game
 * level. The close and OK buttons both only dismiss it, and it takes no listener and sends no
 * command. The level from MyProfile is passed through StringHelper.getCommaNumber into a format
 * string, and its newlines are turned into <BR/> tags before it is rendered as HTML.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;
import util.StringHelper;

// 현재 게임 레벨을 함께 보여주는 펫 찬스 안내 팝업 창
public class PuzzlePetChancePopup extends BasePopup {

    public PuzzlePetChancePopup(Context context, PopupHost host) {
        super(context, host);
    }

    @Override
    protected View getContentView() {
        contentView = inflateLayout(R.layout.popup_game_pet_chance);
        View backBtn = contentView.findViewById(R.id.btn_close);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        View doneButton = contentView.findViewById(R.id.btn_ok);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageView ivPet = contentView.findViewById(R.id.iv_pet_chance);
        // Starts the frame animation when the image's drawable is an AnimationDrawable. Any error,
        // such as a failed cast or a null drawable, is caught and ignored, and the popup still
        // shows.
        try {
            ((AnimationDrawable)ivPet.getDrawable()).start();
        } catch (Throwable e) {
        }

        Context ctx = getContext();
        String curLevelText = ctx.getString(R.string.game_ui_pet_chance_current_level);
        // The format string takes a single argument, the formatted game level.
        curLevelText = String.format(curLevelText, StringHelper.getCommaNumber(MyProfile.getProfile().getGameLevel()));
        curLevelText = curLevelText.replace("\n", "<BR/>");

        TextView curLevelView = contentView.findViewById(R.id.tv_current_level);
        curLevelView.setText(Html.fromHtml(curLevelText));
        return contentView;
    }
}
