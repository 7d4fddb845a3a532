/*
 * Shows the reward for a pet action. When rewardJson has a petId, the popup hosts a non-moving
 * ObjControl fixed to that action and registers itself as its resource listener. Once a "pet"
 * resource is ready, showAchievement fills in the titles and the action name. centerClose chooses
 * between a single center close button and the action and close pair. The action button sends
 * command 1 with petId and actionId, then dismisses.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjInfo;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent;
import com.qualavik.mylittlepet.pet.PetInfo;

import org.json.JSONObject;

import util.JsonUtil;
import util.StringHelper;

/**
 * 펫 동작 보상을 보여주는 팝업
 */
public class RewardPopup extends BasePopup implements View.OnClickListener, OnObjResourceReadyEvent {
    JSONObject rewardJson;

    boolean centerClose;
    String petId;
    int actionId;

    PopupWindow popupWindow;

    public RewardPopup(Context context, PopupHost host, JSONObject rewardJson, boolean centerClose) {
        super(context, host);
        this.rewardJson = rewardJson;
        this.centerClose = centerClose;

        petId = JsonUtil.getJsonString(rewardJson, "petId");
        // A missing actionId defaults to 0.
        actionId = JsonUtil.getJsonInt(rewardJson, "actionId", 0);
        AppState.getInstance().trackScreenView("동작 보상");
    }

    @Override
    protected View getContentView() {
        View v = null;

        // Both branches inflate the same layout; an empty petId only skips the pet setup.
        if (!StringHelper.isEmpty(petId))
            v = getPetRewardView();
        else
            v = inflateLayout(R.layout.popup_reward_pet);

        v.findViewById(R.id.btn_close).setOnClickListener(this);
        v.findViewById(R.id.btn_action).setOnClickListener(this);
        v.findViewById(R.id.btn_close_center).setOnClickListener(this);

        // With centerClose, only the center close button is visible; otherwise the action and top
        // close buttons are. INVISIBLE keeps the hidden buttons' space in the layout.
        v.findViewById(R.id.btn_action).setVisibility(centerClose ? View.INVISIBLE : View.VISIBLE);
        v.findViewById(R.id.btn_close_center).setVisibility(centerClose ? View.VISIBLE : View.INVISIBLE);
        v.findViewById(R.id.btn_close).setVisibility(!centerClose ? View.VISIBLE : View.INVISIBLE);

        return v;
    }

    View getPetRewardView()
    {
        View v = inflateLayout(R.layout.popup_reward_pet);
        ObjControl petCtl = (ObjControl)v.findViewById(R.id.pet_control);
        petCtl.setInitialCenter(true);
        petCtl.setCanMove(false);
        petCtl.setIgnorePositionOffset(true);
        petCtl.setTouchable(false);
        // The fixed action, resource listener and caching flag are set before setResInfo names the
        // resource to load.
        petCtl.setFixedActionId(actionId);
        petCtl.setResourceEvent(this);
        petCtl.setNeedCache(false);
        petCtl.setResInfo("pet", petId);
        // Loading text and blank titles stay in place until the resource is ready.
        ViewAnimationHelper.setTextView(v, R.id.text_pet_action, PetUtils.getResString(R.string.common_ui_loading));

        ViewAnimationHelper.setTextView(v, R.id.text_main_title, "");
        ViewAnimationHelper.setTextView(v, R.id.text_sub_title, "");

        return v;
    }

    void onActionClicked()
    {
        sendCommand(1, petId, actionId);
        dismiss();
    }


    void showAchievement(ObjControlBase objControl, ObjResource objResource) {
        // The resource's info is cast to PetInfo and used only through ObjInfo.
        final ObjInfo objInfo = (PetInfo) objResource.getObjInfo();

        ObjAction action = objResource.getObjActionById(actionId);
        ObjAction[] actions = objResource.getActionsByType(ObjAction.ActionType.General);

        // The action's position among the General actions is found by reference and shown 1-based,
        // so the third General action shows 3. If the action is not among them, the main title
        // stays empty.
        for(int ii = 0 ; ii < actions.length ; ii++)
        {
            if (actions[ii] == action) {
                String title = PetUtils.getResString(R.string.popup_ui_achieved_action);
                title = String.format(title, objInfo.getName(), ii+1, action.getName());
                ViewAnimationHelper.setTextView(contentView, R.id.text_main_title, title);
                break;
            }
        }

        ViewAnimationHelper.setTextView(contentView, R.id.text_sub_title, "");

        // The action name is shown only when the id matched an action.
        if (action != null) {
            String actionName = action.getName().toString();
            ViewAnimationHelper.setTextView(contentView, R.id.text_pet_action, actionName);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.btn_action :
                onActionClicked();
                break;

            case R.id.btn_close :
            case R.id.btn_close_center :
                dismiss();
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The extra popup window is closed and released when this view leaves the window.
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
    }

    @Override
    public void onObjResourceReady(ObjControlBase objControl) {
        ObjResource objResource = objControl.getObjResource();

        // Only "pet" resources update the texts.
        if ("pet".equals(objResource.getResType())) {
            showAchievement(objControl, objResource);
        }
    }

    @Override
    public void onObjResourceFailed(ObjControlBase objControl) {

    }
}
