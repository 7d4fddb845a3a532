/*
 * Popup that presents a heart reward described by a JSON object. The constructor reads petId,
 * actionId and a HeartReward from it. getContentView then fills a container with either a live
 * ItemControl preview or a static gift image, depending on the reward type. The text comes from
 * the JSON "message" field. Close dismisses the popup, while the check-reward button opens the
 * screen that matches the reward type.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.HeartReward;
import com.qualavik.mylittlepet.data.HeartRewardType;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.petpark.CookieHistoryActivity;
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity;
import com.qualavik.mylittlepet.R;
import org.json.JSONObject;
import util.DisplayUtil;
import util.JsonUtil;

public class HeartRewardPopup extends BasePopup implements View.OnClickListener {
    JSONObject data;
    HeartReward reward;
    String petId;
    int actionId;

    public HeartRewardPopup(Context context, PopupHost parentView, JSONObject data) {
        super(context, parentView);
        this.data = data;
        this.petId = JsonUtil.getJsonString(data, "petId");
        // -1 means no fixed action; any other value makes the preview use that action.
        this.actionId = JsonUtil.getJsonInt(data, "actionId", -1);
        reward = new HeartReward(data);
        // trackScreenView is called with a fixed label when the popup is constructed, not when it
        // is shown.
        AppState.getInstance().trackScreenView("하트 보상 팝업");
    }

    @Override
    protected View getContentView() {
        contentView = inflateLayout(com.qualavik.mylittlepet.R.layout.popup_heart_reward);
        FrameLayout container = contentView.findViewById(R.id.container);
        setupRewardView(container);
        return contentView;
    }

    void addRewardIcon(FrameLayout container, HeartReward reward) {
        // Action rewards get the action gift image, and every other type gets the cookie image.
        int resId = reward.getRewardType() == HeartRewardType.Action ? com.qualavik.mylittlepet.R.drawable.img_gift_action : com.qualavik.mylittlepet.R.drawable.img_gift_cookie;
        ImageView iv = new ImageView(getContext());
        iv.setImageResource(resId);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        container.addView(iv, params);
    }

    void addRewardItem(FrameLayout container, HeartReward reward) {
        String category = null;
        String resId = null;
        // Item and Pet show the reward id itself, while Action shows the pet from petId in the
        // "pet" category. A type with no case leaves category null, and setupRewardView only sends
        // these three types here.
        switch (reward.getRewardType()) {
            case Item:
                resId = reward.getReward();
                category = "item";
                break;
            case Pet:
                resId = reward.getReward();
                category = "pet";
                break;
            case Action:
                resId = petId;
                category = "pet";
                break;
        }

        // The control is made inert: it cannot move or be touched, skips caching and ignores
        // position offsets, so it acts as a static preview.
        ItemControl iv = new ItemControl(getContext(), false);
        iv.setCanMove(false);
        iv.setIgnorePositionOffset(true);
        iv.setTouchable(false);
        iv.setNeedCache(false);
        // Only item rewards are put in preview mode with the "preview" reset event.
        if (category.equals("item")) {
            iv.setResetEvent("preview");
            iv.setIsPreview(true);
        }
        if (actionId != -1) {
            iv.setFixedActionId(actionId);
            iv.setResourceEvent(new OnObjResourceReadyEvent() {
                @Override
                public void onObjResourceReady(ObjControlBase ctl) {
                    ObjAction action = ctl.getObjResource().getObjActionById(actionId);
                    if (action != null && action.isCategory("event")) {
                        ctl.setViewScale(0.2f);
                        ctl.recalcImageViewSize();
                    }
                }

                @Override
                public void onObjResourceFailed(ObjControlBase ctl) {

                }
            });
        }
        // Places the preview 74 dp in on both axes, converted to pixels for the current screen
        // density.
        int offset = DisplayUtil.PixelFromDP(74.0f);
        iv.moveObjPosition(new Point(offset, offset), false);

        container.addView(iv);
        // Called last, after every setting and the resource listener are in place, with the
        // category and id chosen above.
        iv.setResInfo(category, resId);
    }

    void openRewardTarget() {
        Intent intent;
        // Action opens the pet's detail screen and Cookie the cookie history; Item, Pet and any
        // other type open the main menu intent for "myroom".
        switch (reward.getRewardType()) {
            case Action:
                intent = new Intent(getContext(), PetDetailActivity.class);
                intent.putExtra("petId", petId);
                break;
            case Cookie:
                intent = new Intent(getContext(), CookieHistoryActivity.class);
                break;
            default:
                intent = MainActivity.Companion.getMainMenuIntent(getContext(), "myroom");
                break;
        }
        getContext().startActivity(intent);
    }

    void setupRewardView(FrameLayout container) {
        // Item, Pet and Action get an object preview; every other type gets a centered gift image.
        switch (reward.getRewardType()) {
            case Item:
            case Pet:
            case Action:
                addRewardItem(container, reward);
                break;
            default:
                addRewardIcon(container, reward);
                break;
        }
        ViewAnimationHelper.setTextView(contentView, com.qualavik.mylittlepet.R.id.text_reward_desc, JsonUtil.getJsonString(data, "message"));

        contentView.findViewById(R.id.button_Close).setOnClickListener(this);
        contentView.findViewById(com.qualavik.mylittlepet.R.id.popup_bg).setOnClickListener(this);
        contentView.findViewById(R.id.button_CheckReward).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Check-reward leaves the popup open while the target Activity starts.
        switch (v.getId()) {
            case R.id.button_CheckReward:
                openRewardTarget();
                break;
            case R.id.button_Close:
                dismiss();
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
