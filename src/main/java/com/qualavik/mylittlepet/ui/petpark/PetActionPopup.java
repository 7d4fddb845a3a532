package com.qualavik.mylittlepet.ui.petpark;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.ItemDataBase;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent;
import com.qualavik.mylittlepet.pet.PetBalloon;
import com.qualavik.mylittlepet.pet.PetControl;

import util.DisplayUtil;

/**
 * Previews one pet action with a fixed, non-interactive pet and offers to receive it for its
 * cookie cost.
 */
public class PetActionPopup extends BasePopup implements View.OnClickListener {
    String petId;
    ObjAction action;
    PetControl petControl;
    boolean closing;

    public PetActionPopup(Context context, PopupHost popupHost, String petId, ObjAction action, UICommandListener commandListener) {
        super(context, popupHost);
        this.petId =petId;
        this.action = action;
        setUiCommandListener(commandListener);
    }

    @Override
    public void dismiss() {
        // Outside dismisses go through closePopup, which sets closing and re-enters so
        // super.dismiss runs.
        if (closing)
            super.dismiss();
        else
            closePopup();
    }

    @Override
    protected View getContentView() {
        View v = inflateLayout(R.layout.popup_pet_action);
        v.findViewById(R.id.popup_bg).setOnClickListener(this);
        v.findViewById(R.id.btn_close).setOnClickListener(this);
        ItemDataBase rdb = RawDataCache.getInstance().findPetData(petId);

        // A positive heart count selects the heart wording. The same test picks the balloon text
        // once the resource loads.
        boolean heartAction = (rdb.getHeartCnt() > 0);

        v.findViewById(R.id.tv_heart_action_desc).setVisibility(heartAction ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.tv_common_action_desc).setVisibility(heartAction ? View.GONE: View.VISIBLE);

        ViewAnimationHelper.setTextView(v, R.id.tv_action_name, action.getName());

        final int PET_SIZE_DP = 150;
        final int h = DisplayUtil.PixelFromDP(PET_SIZE_DP);
        final int w = DisplayUtil.PixelFromDP(148);

        // Anchor at full width and two-thirds height of the pet box. At 2 px per dp, h = 300 and w
        // = 296, giving (296, 200).
        Point pt = new Point(w, h * 2 / 3);
        this.petControl = (PetControl)v.findViewById(R.id.pet_control);
        petControl.setTouchable(false);
        petControl.setCanMove(false);
        // Pins the preview to this action so no other action plays.
        petControl.setFixedActionId(action.getActionId());
        petControl.setIgnorePositionOffset(true);
        petControl.moveObjPosition(pt, true);

        petControl.setResourceEvent(new OnObjResourceReadyEvent() {
            @Override
            public void onObjResourceReady(ObjControlBase objControlBase) {
                ItemDataBase rdb = RawDataCache.getInstance().findPetData(petId);
                boolean heartAction = (rdb.getHeartCnt() > 0);
                int msgId = (heartAction ? R.string.action_ui_please_heart : R.string.action_ui_please_cookie);
                String message = PetUtils.getResString(msgId);
                // A very large duration keeps the balloon up for as long as the popup is normally
                // open.
                PetBalloon balloon = new PetBalloon(PetBalloon.BalloonType.General, message, 10000000L, 0L);
                petControl.showBalloon(balloon, true, true);
            }

            @Override
            public void onObjResourceFailed(ObjControlBase objControlBase) {

            }
        });

        if (action.isCategory("event")) {
            // 이벤트 동작일 경우는 확대하고, 화면 아래쪽에 붙는다.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            param.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            petControl.setLayoutParams(param);

            // Scale is the base scale times 1.35 pet heights over the screen height. For example,
            // base 1.0, h = 300 and screen 1920 give 300*1.35/1920 ≈ 0.21.
            float gap = 1.35f;
            float scale = petControl.getBaseImageScale() * h * gap / (float)DisplayUtil.getDisplaySize(false).y;
            petControl.changeBaseImageScale(scale);
        }

        // Loads the resource last so the flags, position, action and scale set above apply when it
        // is ready.
        petControl.setResInfo("pet", petId);


        // 받아내기 버튼
        v.findViewById(R.id.btn_receive_action).setOnClickListener(this);
        TextView actionCost = (TextView)v.findViewById(R.id.tv_need_cookie);
        int cost = rdb.getCostForAction();
        actionCost.setText(String.format(getContext().getString(R.string.action_button_use_cookie), cost));
        return v;
    }

    void closePopup()
    {
        closing = true;
        dismiss();
    }

    void receiveAction()
    {
        // Leaves the popup open; the listener handling command 19 decides what follows.
        sendCommand(19, action);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.popup_bg:
            case R.id.btn_close:
                closePopup();
                break;

            case R.id.btn_receive_action:
                receiveAction();
                break;
        }
    }
}
