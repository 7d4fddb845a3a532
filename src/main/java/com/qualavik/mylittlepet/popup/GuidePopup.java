/*
 * Guide dialog built on PetPopupDialog that shows a title and a description for one
 * GuideManager.GuideType. createContentView fills in the texts by type, hides each text view whose
 * string stays null, and tells GuideManager this guide can no longer be shown. The close button
 * dismisses through notifyActionAndDismiss, and for the Speech type it first asks the menu
 * listener to start speech. For MainMenu the close button is replaced by a next-step button.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.view.View;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.GuideManager;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.ui.common.PetPopupDialog;
import util.PrefStore;

public class GuidePopup extends PetPopupDialog {
    enum GuideStep {
        Start,
        Step1,
        Step2
    }
    GuideStep step = GuideStep.Start;

    GuideManager.GuideType guideType;
    public GuidePopup(Context context, PetPopupDialog.PetPopupListener menuListener, GuideManager.GuideType guideType) {
        super(context, menuListener);
        this.guideType = guideType;
    }

    @Override
    protected View createContentView() {
        String title = null;
        String desc = null;
        contentView = inflate(R.layout.popup_guide_frame, null);
        contentView.findViewById(R.id.btn_close).setOnClickListener(this);
        // A guide type with no case leaves both strings null, so both text views end up hidden
        // below.
        switch (guideType) {
            case SingleTap:
                title = PetUtils.getResString(R.string.popup_ui_guide_tap);
                // The setting defaults to "0", so an unset value picks the plain tap description;
                // only "1" selects the alternate one.
                if ("1".equals(PrefStore.getConfigString(getContext(), "setting.home.touch_voice", "0")))
                    desc = PetUtils.getResString(R.string.popup_ui_guide_tap_desc_2);
                else
                    desc = PetUtils.getResString(R.string.popup_ui_guide_tap_desc);
                break;
            case DoubleTap:
                title = PetUtils.getResString(R.string.popup_ui_guide_double_tap);
                desc = PetUtils.getResString(R.string.popup_ui_guide_double_tap_desc);
                break;
            case Petting:
                title = PetUtils.getResString(R.string.popup_ui_guide_petting);
                desc = PetUtils.getResString(R.string.popup_ui_guide_petting_desc);
                break;
            case Dragging:
                title = PetUtils.getResString(R.string.popup_ui_guide_drag);
                desc = PetUtils.getResString(R.string.popup_ui_guide_drag_desc);
                break;
            case Speech:
                title = PetUtils.getResString(R.string.popup_ui_guide_voice);
                desc = PetUtils.getResString(R.string.popup_ui_guide_voice_desc);
                break;
            case MainMenu:
                title = PetUtils.getResString(R.string.popup_ui_guide_menu);
                desc = PetUtils.getResString(R.string.popup_ui_guide_menu_desc);
                // MainMenu hides the close button and shows the next-step button, whose clicks
                // reach onClick as btn_next_step.
                contentView.findViewById(R.id.btn_close).setVisibility(View.GONE);
                contentView.findViewById(R.id.btn_next_step).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.btn_next_step).setOnClickListener(this);
                break;
            case NoPet:
                title = PetUtils.getResString(R.string.popup_ui_guide_no_pet);
                desc = PetUtils.getResString(R.string.popup_ui_guide_no_pet_desc);
                break;
        }
        ViewAnimationHelper.setTextView(contentView, R.id.tv_title, title);
        // Visibility depends on whether a string was chosen, so a null title or description takes
        // no space.
        contentView.findViewById(R.id.tv_title).setVisibility(title == null ? View.GONE : View.VISIBLE);
        contentView.findViewById(R.id.tv_desc).setVisibility(desc == null ? View.GONE : View.VISIBLE);
        ViewAnimationHelper.setTextView(contentView, R.id.tv_desc, desc);
        // Runs each time the content is built, so the guide is marked as not showable as soon as
        // it is displayed, whatever the user taps.
        GuideManager.getInstance().setCanShowGuide(getContext(), guideType, false);
        return contentView;
    }

    void onNextStep() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                // The speech action is sent before notifyActionAndDismiss; other guide types only
                // dismiss.
                if (menuListener != null) {
                    switch (guideType) {
                        case Speech:
                            menuListener.onPetPoupMenuAction(R.id.btn_start_speech);
                            break;
                    }
                }
                notifyActionAndDismiss();
                break;
            case R.id.btn_next_step:
                onNextStep();
                break;
            // Ids not handled here go to PetPopupDialog's own click handling.
            default:
                super.onClick(v);
                break;
        }
    }
}
