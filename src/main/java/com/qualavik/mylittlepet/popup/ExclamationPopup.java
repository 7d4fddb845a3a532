/*
 * Shows a yes/no dialog with a still pet animation and a speech balloon. The text and button
 * labels come either from ExclamationData or from an InteractiveLog's info string, depending on
 * the constructor used. OK runs the yes action; cancel, or a tap on the background, runs the no
 * action. Each action may then play its scenario on the pet control that was passed in. Balloon
 * tags are decoded through that control, or through a temporary one built for the user's first
 * pet.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.InteractiveLog;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.pet.PetBalloonView;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.PetPopupDialog;
import util.DisplayUtil;

public class ExclamationPopup extends PetPopupDialog implements View.OnClickListener, PetBalloonView.BalloonTagDecoder {
    InteractiveLog interactiveLog;
    ExclamationData exclamationData;

    PetControl petControl;

    /**
     * Each constructor sets only one of interactiveLog or exclamationData. Every later branch
     * tests exclamationData for null to choose the source.
     */
    public ExclamationPopup(Context context, InteractiveLog interactiveLog, PetControl petControl) {
        super(context, null);
        this.interactiveLog = interactiveLog;
        this.petControl = petControl;
    }

    public ExclamationPopup(Context context, ExclamationData exclamationData, PetControl petControl) {
        super(context, null);
        this.exclamationData = exclamationData;
        this.petControl = petControl;
    }

    @Override
    protected View createContentView() {
        contentView = inflate(R.layout.popup_exclamation, null);

        PetControl exclamationPetControl = contentView.findViewById(R.id.pet_control);
        exclamationPetControl.setTouchable(false);
        exclamationPetControl.setCanMove(false);

        // Puts the pet at the centre of a 320 by 140 dp area, at half of each dimension converted
        // to pixels. The position offset is then ignored so that point stays as set.
        float ww = 320, wh = 140;
        int x = DisplayUtil.PixelFromDP(ww)/2;
        int y = DisplayUtil.PixelFromDP(wh)/2;
        exclamationPetControl.moveObjPosition(new Point(x, y), true);
        exclamationPetControl.setIgnorePositionOffset(true);

        exclamationPetControl.setResetEvent("exclamation");

        // Without a pet control, the dialog shows the user's first pet.
        if (this.petControl == null) {
            UserPetInfo petInfo = MyProfile.getPets().getMyPetInfos()[0];
            exclamationPetControl.setResInfo("pet", petInfo.getPetId());
        } else {
            exclamationPetControl.setResInfo("pet", petControl.getObjId());
        }

        String titleMessage, yesTitle, noTitle;
        if (exclamationData != null) {
            titleMessage = exclamationData.getMessage();
            yesTitle = exclamationData.getYesTitle();
            noTitle = exclamationData.getNoTitle();
        } else {
            String exclamationInfo[] = InteractiveLog.CREATOR.getInfoStringArray(interactiveLog.getPetId());
            String infoStr = exclamationInfo[interactiveLog.getResIndex()];
            // Splits the info string on '|' and takes fields 1, 2 and 4. For example, "a|b|c|d|e"
            // gives the title "b", the yes label "c" and the no label "e".
            String[] aspect = infoStr.split("\\|");
            titleMessage = aspect[1];
            yesTitle = aspect[2];
            noTitle = aspect[4];
        }

        int balloonWidth = DisplayUtil.PixelFromDP(210);

        PetBalloonView balloonView = new PetBalloonView(getContext(), true, balloonWidth, 15, 0xff5d4a4a);
        balloonView.setMaxWidthMargin(DisplayUtil.PixelFromDP(10));

        FrameLayout layer = contentView.findViewById(R.id.layer_content);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(balloonWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        layer.addView(balloonView, lp);

        // Passes this popup as the tag decoder, so any tags in the message are resolved through
        // decodeBalloonTag.
        balloonView.parsePetBalloonText(titleMessage, this);

        Button btn = contentView.findViewById(R.id.btn_ok);
        btn.setText(yesTitle);
        btn.setOnClickListener(this);

        btn = contentView.findViewById(R.id.btn_cancel);
        btn.setText(noTitle);
        btn.setOnClickListener(this);

        contentView.findViewById(R.id.popup_bg).setOnClickListener(this);
        return contentView;
    }

    @Override
    public String decodeBalloonTag(String tag) {
        PetControl tmpPetControl;

        // With no pet control, a new temporary control for the first pet is built on each call,
        // only to decode the tag.
        if (petControl == null) {
            tmpPetControl = new PetControl(getContext(), true);
            tmpPetControl.setUserPetInfo( MyProfile.getPets().getMyPetInfos()[0] );
        } else {
            tmpPetControl = petControl;
        }
        return tmpPetControl.decodeBalloonTag(tag);
    }

    void runYesAction() {
        String yesScenario;
        if (exclamationData != null) {
            exclamationData.yesAction();
            yesScenario = exclamationData.getYesScenario();
        } else {
            interactiveLog.yesAction();
            yesScenario = interactiveLog.getYesScenario();
        }
        // The scenario plays only when a pet control was supplied and its playback has not
        // stopped. The yes action itself runs either way.
        if (petControl != null && !petControl.isPlayStopped()) {
            petControl.playNewScenarioByEvent(yesScenario, true, null);
        }
    }

    void runNoAction() {
        String noScenario;
        if (exclamationData != null) {
            exclamationData.noAction();
            noScenario = exclamationData.getNoScenario();
        } else {
            interactiveLog.noAction();
            noScenario = interactiveLog.getNoScenario();
        }
        if (petControl != null && !petControl.isPlayStopped()) {
            petControl.playNewScenarioByEvent(noScenario, true, null);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                runYesAction();
                dismiss();
                break;
            case R.id.btn_cancel:
            // A tap on the background counts as "no", so closing the dialog that way also runs the
            // no action.
            case R.id.popup_bg:
                runNoAction();
                dismiss();
                break;
        }
    }
}
