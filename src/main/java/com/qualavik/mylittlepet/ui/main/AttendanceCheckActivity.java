/*
 * Drives the attendance check screen. Once user data loads, it either asks the server for today's
 * attendance reward or, when none is pending, shows the seven-day reward board directly. The
 * server reply replaces the cached reward table and supplies today's reward. showRewardLayout then
 * picks a layout from the seventh day's type, marks attended days through bindDayReward and
 * previews the new reward in a balloon. Pet, action, item and toy previews load asynchronously, so
 * their caption is written in onObjResourceReady, while cookie and spin captions are written at
 * once. Tapping the close button or the background finishes the activity.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.command.ApiRequest;
import app.command.Command;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.AttReward;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import util.Dialogs;
import util.DisplayUtil;
import util.JsonUtil;
import util.StringHelper;

import org.json.JSONObject;

public class AttendanceCheckActivity extends BaseActivity implements ObjControlBase.ObjResourceListener {

    /**
     * Reward table indexed by day from 0; showRewardLayout reads index 6 and setupRewardList
     * indexes 0 to 6, so seven entries are expected.
     */
    AttReward[] rewards;
    /**
     * Days attended, taken from the profile's attendance progress; days below this index are shown
     * as checked.
     */
    int attendDay;
    /**
     * Set only from a successful reward response; while it is null the reward balloon is hidden.
     */
    JSONObject todayReward;

    @Override
    protected void onUserDataLoaded(boolean success) {
        super.onUserDataLoaded(success);

        // On failure the user can retry the fetch, which calls back here again, or cancel and
        // close the screen.
        if (!success) {
            Dialogs.showAlertConfirm(this, true, lastError.getErrorMsg(), getString(R.string.common_button_retry),
                    getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    fetchUserData(true, 0);
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }
        rewards = MyProfile.getProfile().getAttRewards();
        // A pending reward, or no cached table, goes through the server. Otherwise the board is
        // shown from the cache with todayReward still null, so there is no balloon.
        if (MyProfile.getProfile().hasTodayAttReward() || rewards == null) {
            requestReward();
            return;
        }
        showRewardLayout();
    }

    void addCookieIcon(FrameLayout layer) {
        ImageView cookieIcon = new ImageView(this);
        cookieIcon.setScaleX(0.75f);
        cookieIcon.setScaleY(0.75f);
        cookieIcon.setImageResource(R.drawable.img_gift_cookie);
        FrameLayout.LayoutParams iconParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParam.gravity = Gravity.CENTER;
        layer.addView(cookieIcon, iconParam);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fetchUserData(true, 0);
    }

    @Override
    protected String getTrackingName() {
        return "\ucd9c\uc11d\uccb4\ud06c";
    }

    @Override
    public void onObjResourceReady(ObjControlBase obj) {
        // Called once the preview's resource loads; builds the caption from the object's name and
        // todayReward, with attendDay as the day.
        ObjResource objResource = obj.getObjResource();
        String itemName = objResource.getObjInfo().getName();
        // Item and toy counts come from cnt, defaulting to 1 when absent.
        int count = JsonUtil.getJsonInt(todayReward,"cnt", 1);
        String text;
        String type = JsonUtil.getJsonString(todayReward, "type");
        if ("1".equals(type) || "A".equals(type)) {  // 1 or A : 액션(obj)
            text = String.format(getString(R.string.attend_ui_reward_action), attendDay);

            ObjAction objAction = objResource.getObjActionById(JsonUtil.getJsonInt(todayReward, "actionId", 0));
            // Only event-category actions get the reduced scale; other actions keep the 0.7 set in
            // showTodayReward.
            if (objAction != null && objAction.isCategory("event")) {
                obj.setViewScale(0.15f);
                obj.recalcImageViewSize();
            }
        }
        else if ("P".equals(type)) {        // P : Pet
            text = String.format(getString(R.string.attend_ui_reward_pet_count), attendDay, itemName, StringHelper.getBottomLetterEulRul(itemName));
        }
        else {    // C : Cookie, T : toy, I: item
            text = String.format(getString(R.string.attend_ui_reward_item_count), attendDay, itemName, StringHelper.getCommaNumber(count));
        }

        ViewAnimationHelper.setTextView(this, R.id.tv_reward_count, text);
    }

    @Override
    public void onObjResourceFailed(ObjControlBase obj) { }

    /**
     * Builds a fixed, non-touchable, uncached preview object; a fixedAction of -1 means no fixed
     * action is set.
     */
    void addRewardObject(FrameLayout layout, String type, String resType, String resId, int fixedAction, float scale) {
        ItemControl itemControl = new ItemControl(this, false);
        itemControl.setCanMove(false);
        itemControl.setIgnorePositionOffset(true);
        itemControl.setTouchable(false);
        itemControl.setNeedCache(false);
        itemControl.setIsPreview(true);

        if ("I".equals(type) || "T".equals(type)) {
            itemControl.setResetEvent("preview");
        }
        itemControl.setViewScale(scale);
        if (fixedAction != -1) {
            itemControl.setFixedActionId(fixedAction);
        }

        // Moves the object to 40 dp on both axes within the layer.
        int moveXY = DisplayUtil.PixelFromDP(40);
        Point pos = new Point(moveXY, moveXY);
        itemControl.moveObjPosition(pos, false);
        itemControl.setIgnorePositionOffset(true);

        layout.addView(itemControl);
        // Resources are set after the view is attached, and this activity is registered as the
        // callback for ready or failed loads.
        itemControl.setResInfo(resType, resId);
        itemControl.setObjResourceEvent(this);
    }

    void addSpinIcon(FrameLayout layer) {
        ImageView spinIcon = new ImageView(this);
        spinIcon.setImageResource(R.drawable.btn_pet_spin);
        FrameLayout.LayoutParams iconParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParam.gravity = Gravity.CENTER;
        spinIcon.setScaleX(1.7f);
        spinIcon.setScaleY(1.7f);
        layer.addView(spinIcon, iconParam);
    }

    int getCountImageRes(int count) {
        // Looks up a drawable by name: for example, count 3 gives img_x3. Resources.getIdentifier
        // returns 0 when no such drawable exists.
        int resId = getResources().getIdentifier(String.format("img_x%d", count), "drawable", getPackageName());
        return resId;
    }

    void onRewardResponse(ApiRequest command) {
        // Any non-zero error code shows the message and closes the screen once acknowledged.
        if (command.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, command.getErrorMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }

        JSONObject body = command.getBody();
        // The response body updates the login data first; then the reward table is replaced from
        // attReward and read again.
        MyProfile.getInstance().setLoginData(body, false);

        MyProfile.getProfile().setAttReward(JsonUtil.getJsonArray(body, "attReward"));
        rewards = MyProfile.getProfile().getAttRewards();
        todayReward = JsonUtil.getJsonObject(body, "reward");

        showRewardLayout();
    }

    void setupRewardList() {
        try {
            // If this throws, attendDay keeps its previous value, which is 0 on first use.
            attendDay = Integer.valueOf(MyProfile.getProfile().getAttProc());
        } catch (Throwable ex) {
        }

        ViewGroup parent = (ViewGroup) findViewById(R.id.layer_reward_list);

        // For example, attendDay 3 marks day1 to day3 as attended and day4 to day7 as not; a tag
        // missing from the layout is skipped.
        for(int i = 0; i < 7; i++) {
            FrameLayout child = (FrameLayout) parent.findViewWithTag(String.format("day%d", i + 1));
            if (child != null) {
                boolean hasData = i < attendDay;
                bindDayReward(i, child, rewards[i], hasData);
            }
        }

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The balloon is shown only after the server has just granted a reward.
        if (todayReward != null) {
            View balloon = findViewById(R.id.layer_reward_balloon);
            balloon.setVisibility(View.VISIBLE);

            FrameLayout layer = (FrameLayout) balloon.findViewById(R.id.layer_container);
            showTodayReward(layer);
        }
        else {
            findViewById(R.id.layer_reward_balloon).setVisibility(View.GONE);
        }
    }

    void showTodayReward(FrameLayout layer) {
        ViewAnimationHelper.setTextView(this, R.id.tv_reward_day, String.format(getString(R.string.attend_ui_reward_message), attendDay));
        String type = JsonUtil.getJsonString(todayReward, "type");
        // Items and toys render at full scale, pets and actions at 0.7; an action passes its
        // actionId, or -1 when absent, as the fixed action. Any unlisted type adds nothing and
        // leaves the caption unset.
        if ("I".equals(type)) {
            addRewardObject(layer, type, "item", JsonUtil.getJsonString(todayReward, "itemId"), -1, 1.0f);
        }
        else if ("T".equals(type)) {
            addRewardObject(layer, type, "item", JsonUtil.getJsonString(todayReward, "itemId"), -1, 1.0f);
        }
        else if ("1".equals(type) || "A".equals(type)) {  // 1 or A : 액션(obj)
            addRewardObject(layer, type, "pet", JsonUtil.getJsonString(todayReward, "petId"),
                    JsonUtil.getJsonInt(todayReward, "actionId", -1), 0.7f);
        }
        else if ("P".equals(type)) {        // P : Pet
            addRewardObject(layer, type, "pet", JsonUtil.getJsonString(todayReward, "petId"), -1, 0.7f);
        }
        else if ("2".equals(type) || "C".equals(type)) {        // C : Cookie
            addCookieIcon(layer);
            int count = JsonUtil.getJsonInt(todayReward, "cookie", 0);
            ViewAnimationHelper.setTextView(this, R.id.tv_reward_count,
                    String.format(getString(R.string.attend_ui_reward_cookie_count), attendDay, StringHelper.getCommaNumber(count)));
        }
        else if ("S".equals(type)) {        // S : Spin
            addSpinIcon(layer);
            int count = JsonUtil.getJsonInt(todayReward, "spin", 0);
            ViewAnimationHelper.setTextView(this, R.id.tv_reward_count,
                    String.format(getString(R.string.attend_ui_reward_spin_count), attendDay, StringHelper.getCommaNumber(count)));
        }
    }

    /**
     * Maps day indexes 1 to 6 to the day2 to day7 title images; 0 and any other index give day1.
     */
    int getDayTitleRes(int dayIndex) {
        switch(dayIndex) {
            case 1:
                return R.drawable.img_day2;
            case 2:
                return R.drawable.img_day3;
            case 3:
                return R.drawable.img_day4;
            case 4:
                return R.drawable.img_day5;
            case 5:
                return R.drawable.img_day6;
            case 6:
                return R.drawable.img_day7;
            default:
                return R.drawable.img_day1;
        }
    }

    void bindDayReward(int dayIndex, FrameLayout layout, AttReward reward, boolean hasData) {
        int count = 0;
        String type;

        // Days 0 to 5 rebuild their cell from view_att_reward_item, while the last day keeps the
        // cell defined in the layout and only updates its count image.
        if (dayIndex < 6) {    // 7일째는 day text, count만 존재
            layout.removeAllViews();
            layout.addView(inflateView(R.layout.view_att_reward_item, layout), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            int dayRes = getDayTitleRes(dayIndex);
            ((ImageView)layout.findViewById(R.id.iv_day_txt)).setImageResource(dayRes);

            type = reward.getType();
            ImageView rewardImage = (ImageView)layout.findViewById(R.id.iv_reward_img);
            if ("C".equals(type) || "2".equals(type)) {
                rewardImage.setImageResource(R.drawable.img_attreward_cookie);
                count = Integer.valueOf(reward.getReward());
            }
            else if ("I".equals(type)) {
                rewardImage.setImageResource(R.drawable.img_attreward_item);
                count = reward.getCnt();
            }
            else if ("T".equals(type)) {
                rewardImage.setImageResource(R.drawable.img_attreward_toy);
                count = reward.getCnt();
            }
            else if ("A".equals(type) || "1".equals(type)) {
                rewardImage.setImageResource(R.drawable.img_attreward_action);
                // Actions always count as one; any type not listed leaves count at 0, which looks
                // up img_x0.
                count = 1;
            }

            ((ImageView)layout.findViewById(R.id.iv_count_txt)).setImageResource(getCountImageRes(count));
        }
        else {
            ImageView textView = (ImageView) layout.findViewById(R.id.iv_count_txt);
            if (textView != null) {
                type = reward.getType();
                if ("S".equals(type)) {
                    int numSpin = 7;    // 7일차에 Pet이 없을 경우 팽이 수가 없는 경우는 팽이 7개로 가정
                    try {
                        numSpin = Integer.valueOf(reward.getReward());
                    } catch (Throwable ex) {

                    }
                    textView.setImageResource(getCountImageRes(numSpin));
                }
                else {
                    textView.setImageResource(getCountImageRes(reward.getCnt()));
                }
            }
        }
        // Attended days get the mask, the check mark and a selected panel; other days hide both
        // and deselect the panel.
        layout.findViewById(R.id.iv_reward_mask).setVisibility(hasData ? View.VISIBLE : View.INVISIBLE);
        layout.findViewById(R.id.iv_reward_check).setVisibility(hasData ? View.VISIBLE : View.INVISIBLE);
        layout.findViewById(R.id.iv_day_panel).setSelected(hasData);
    }

    void showRewardLayout() {
        // A pet as the seventh-day reward selects the pet layout; any other type selects the spin
        // layout.
        setContentView("P".equals(rewards[6].getType()) ? R.layout.activity_attendance_check_pet : R.layout.activity_attendance_check_petspin);
        setupRewardList();
    }

    void requestReward() {
        Dialogs.showProgress(this);
        ApiRequest command = new ApiRequest(this, PetUtils.getAPIUrl("GetAttReward"));
        MyProfile.getInstance().addUserDataSerial(command, 191, false);

        if (MyProfile.getProfile().hasTodayAttReward()) {
            // Requests the next day of the seven-day cycle: progress 3 asks for day 4, and
            // progress 7 wraps to day 1.
            int day = MyProfile.getProfile().getAttProc() + 1;
            if (day > 7)
                day = 1;

            command.addPostBodyVariable("day", "" + day);
        }
        command.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // A reply that arrives after the activity is destroyed is dropped, without hiding
                // the progress dialog or touching views.
                if (destroyed)
                    return;
                Dialogs.hideProgress(AttendanceCheckActivity.this);
                ApiRequest apiCmd = (ApiRequest) command;
                onRewardResponse(apiCmd);
            }
        });

        command.execute();
    }
}
