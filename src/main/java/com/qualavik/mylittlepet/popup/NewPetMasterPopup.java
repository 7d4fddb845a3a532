/*
 * Popup congratulating the user on a pet master grade. It shows the nickname, a grade image, and a
 * message formatted with the current grade. With showTrophy it shows a trophy chosen by the
 * maximum master grade and hides the profile photo. Without it, it shows the profile photo and
 * hides the trophy; OK dismisses the popup in both cases.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.MyProfile;

public class NewPetMasterPopup extends BasePopup {
    boolean showTrophy;

    public NewPetMasterPopup(Context context, PopupHost parentView, boolean showTrophy) {
        super(context, parentView);
        this.showTrophy = showTrophy;
        setCancellable(true);
    }

    @Override
    protected View getContentView() {
        AppState.getInstance().trackScreenView("펫마스터 축하");
        contentView = inflateLayout(R.layout.popup_new_petmaster);
        ViewAnimationHelper.setTextView(contentView, R.id.text_nickname, MyProfile.getProfile().getNickname(false));
        // The current grade drives both the grade image and the format argument of whichever
        // message is chosen.
        int celebGrade = MyProfile.getProfile().getMasterGrade();
        ImageView iv = (ImageView)contentView.findViewById(R.id.iv_master_grade);
        ViewAnimationHelper.setMasterGrade(iv, celebGrade);

        String message;
        if (showTrophy) {
            message = String.format(getContext().getString(R.string.petbook_ui_new_petmaster_1), celebGrade);
            iv = (ImageView)contentView.findViewById(R.id.iv_trophy_image);
            // The trophy follows the maximum master grade, not the current grade used in the
            // message.
            iv.setImageResource(getTrophyResource(MyProfile.getProfile().getMasterMaxGrade()));
            contentView.findViewById(R.id.iv_profile).setVisibility(View.GONE);
        }
        else {
            message = String.format(getContext().getString(R.string.petbook_ui_new_petmaster_2), celebGrade);
            ViewAnimationHelper.setPhotoImageView(contentView, R.id.iv_profile, MyProfile.getProfile().getProfileImage());
            contentView.findViewById(R.id.iv_trophy_image).setVisibility(View.GONE);
        }
        // Newlines become <BR/> so that the line breaks survive Html.fromHtml.
        message = message.replace("\n", "<BR/>");
        ((TextView)contentView.findViewById(R.id.text_message)).setText(Html.fromHtml(message));

        contentView.findViewById(R.id.button_OK).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return contentView;
    }

    /**
     * Grades 1 to 4 each map to their own trophy, and any other value falls back to
     * img_trophy_on_5; for example, 3 returns img_trophy_on_3, while 0, 5 or 7 return
     * img_trophy_on_5.
     */
    int getTrophyResource(int master_grade) {
        switch (master_grade) {
            case 1:
                return R.drawable.img_trophy_on_1;
            case 2:
                return R.drawable.img_trophy_on_2;
            case 3:
                return R.drawable.img_trophy_on_3;
            case 4:
                return R.drawable.img_trophy_on_4;
            default:
                return R.drawable.img_trophy_on_5;
        }
    }
}
