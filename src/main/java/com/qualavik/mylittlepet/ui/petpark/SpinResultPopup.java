/*
 * Shows the outcome of a spin held in a JSON object. Its type field picks a reward code from a
 * string array, and that code decides whether a cookie image, a pet preview or an item preview is
 * added to the popup's layer container. Pet and item previews are controls that report back to
 * this popup through the resource-ready callback, which then writes the gift name label. Cookie
 * rewards set the label at once. Any other code adds nothing, leaving only the OK button, which
 * dismisses the popup.
 */
package com.qualavik.mylittlepet.ui.petpark;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetControl;

import util.DisplayUtil;
import util.JsonUtil;
import util.StringHelper;

import org.json.JSONObject;

public class SpinResultPopup extends BasePopup implements OnObjResourceReadyEvent {
    JSONObject result;
    public SpinResultPopup(Context context, PopupHost popupHost, UICommandListener commandListener, JSONObject jsonObject) {
        super(context, popupHost);
        this.result = jsonObject;
        setUiCommandListener(commandListener);
    }

    @Override
    protected View getContentView() {
        // The view is stored in contentView so the show methods and the later resource callback
        // can reach its children.
        contentView = inflateLayout(R.layout.popup_spin_result);

        contentView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        int type = JsonUtil.getJsonInt(result, "type", 1);
        String reward[] = getResources().getStringArray(R.array.spin_results);
        // type is 1-based in the JSON and defaults to 1, so type 3 reads index 2 of the array.
        type--;
        String reward_type = reward[type]; // 보상 종류

        if ("C".equals(reward_type)) {
            showCookieReward(result);
        } else if ("P".equals(reward_type)) {
            showPetReward(result);
        } else if ("I".equals(reward_type) || "T".equals(reward_type)) {
            showItemReward(result, reward_type);
        }

        return contentView;
    }

    void showCookieReward(JSONObject result)
    {
        // For cookies, reward is a count (default 0), shown in the label with comma grouping.
        int cnt = JsonUtil.getJsonInt(result, "reward", 0);
        String reward_name = String.format(getContext().getString(R.string.pet_menu_btn_cookie), StringHelper.getCommaNumber(cnt));

        ViewAnimationHelper.setTextView(contentView, R.id.text_gift_name, reward_name);
        ImageView imgView = new ImageView(getContext());
        imgView.setImageResource(R.drawable.img_gift_cookie);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER;
        FrameLayout layer = (FrameLayout)contentView.findViewById(R.id.layer_container);
        layer.addView(imgView, param);
    }

    void showItemReward(JSONObject result, String reward_type)
    {
        // Here reward is the item identifier passed to setResInfo; the label is filled in later by
        // onObjResourceReady.
        String reward = JsonUtil.getJsonString(result, "reward");
        ItemControl ctrl = new ItemControl(getContext(), false);
        ctrl.setCanMove(false);
        ctrl.setIgnorePositionOffset(true);
        ctrl.setTouchable(false);
        // This popup is registered as the resource listener so it can label the gift once the item
        // is ready; caching is turned off for the preview.
        ctrl.setResourceEvent(this);
        ctrl.setNeedCache(false);

        final int SIZE_DP = 70;
        final int wh = DisplayUtil.PixelFromDP(SIZE_DP);

        // The preview is placed at 70 dp in both axes, converted to pixels.
        Point pt = new Point(wh, wh);
        ctrl.moveObjPosition(pt, true);
        ctrl.setResetEvent("preview");
        if ("I".equals(reward_type)) { // 아이템은 더 크게 보이도록
            ctrl.setViewScale(2.0f);
        }
        ctrl.setIsPreview(true);
        ctrl.setResInfo("item", reward);

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout layer = (FrameLayout)contentView.findViewById(R.id.layer_container);
        layer.addView(ctrl, param);
    }

    void showPetReward(JSONObject result)
    {
        // reward names the pet to load; the pet's display name becomes the label once its resource
        // is ready.
        String reward = JsonUtil.getJsonString(result, "reward");
        PetControl ctrl = new PetControl(getContext(), false);
        ctrl.setCanMove(false);
        ctrl.setIgnorePositionOffset(true);
        ctrl.setTouchable(false);
        ctrl.setResourceEvent(this);
        ctrl.setNeedCache(false);

        final int SIZE_DP = 70;
        final int wh = DisplayUtil.PixelFromDP(SIZE_DP);

        Point pt = new Point(wh, wh);
        ctrl.moveObjPosition(pt, true);
        ctrl.setResInfo("pet", reward);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout layer = (FrameLayout)contentView.findViewById(R.id.layer_container);
        layer.addView(ctrl, param);
    }

    @Override
    public void onObjResourceReady(ObjControlBase objControlBase) {
        // If no content view exists or the control has no resource, the label is left unchanged.
        if (contentView == null)
            return;

        ObjResource objr = objControlBase.getObjResource();
        if (objr == null)
            return;
        String name = objr.getObjInfo().getName();

        // Pets show their own name. Items show a label built from the spin_reward array, indexed
        // by the same 1-based type, together with the comma-formatted cnt field (default 0).
        if (objControlBase instanceof PetControl) {
            ViewAnimationHelper.setTextView(contentView, R.id.text_gift_name, name);
        } else {
            int type = JsonUtil.getJsonInt(result, "type", 1);
            String reward[] = getResources().getStringArray(R.array.spin_reward);
            type--;
            String reward_type = reward[type];
            int cnt = JsonUtil.getJsonInt(result, "cnt", 0);
            String reward_str = String.format(getContext().getString(R.string.spin_ui_item_count), reward_type, StringHelper.getCommaNumber(cnt));
            ViewAnimationHelper.setTextView(contentView, R.id.text_gift_name, reward_str);
        }
    }

    @Override
    public void onObjResourceFailed(ObjControlBase objControlBase) {

    }
}
