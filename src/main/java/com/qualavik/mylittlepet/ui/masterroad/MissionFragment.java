/*
 * Shows one stage of a mission road as a card: the stage number, the reward pets drawn in pet
 * controls, a mission description, a progress line and one action button. initState reads the
 * arguments from newInstance once, in onCreate. It compares the card's stage with the current
 * stage and, for the current stage only, reads the profile's road progress to set the mission
 * type, target and state. onCreateView then inflates the layout and runs three setup methods,
 * which only read those fields. Depending on state and type, a button click dispatches an event,
 * starts another activity or shows an alert.
 */
package com.qualavik.mylittlepet.ui.masterroad;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.data.MissionData;
import com.qualavik.mylittlepet.data.RoadProc;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.ObjResManager;

import app.command.EventDispatcher;
import util.Dialogs;
import util.DisplayUtil;
import util.StringHelper;

public class MissionFragment extends BaseRoadFragment implements UICommandListener {
    private static final String ARG_MISSION = "mission";
    private static final String ARG_CURSTAGE = "currentStage";
    private static final String ARG_CURSTATE = "currentState";

    /**
     * Packs the mission, the player's current stage and the current progress string into arguments
     * so they survive fragment re-creation. initState reads them back under the same keys.
     */
    public static MissionFragment newInstance(MissionData mission, int currentStage, String currentState) {
        MissionFragment fragment = new MissionFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MISSION, mission);
        args.putInt(ARG_CURSTAGE, currentStage);
        args.putString(ARG_CURSTATE, currentState);
        fragment.setArguments(args);
        return fragment;
    }

    public MissionFragment() {
    }

    LinearLayout rootView;

    TextView stageText;
    TextView rewardTitleText;
    TextView rewardDescText;

    TextView missionDescText;
    TextView progressText;
    TextView lockedText;

    FrameLayout challengeButton;
    TextView challengeText;
    ImageView lockIcon;

    /**
     * Set by initState. It drives the button look and the texts in setupButtons and
     * setupTextViews.
     */
    MissionState state;
    MissionType type;

    MissionData mission;

    int currentStage, stage;
    String currentState;

    /**
     * target holds the goal count as a decimal string for counted missions, or a comma-separated
     * pet code list for ADOPT. targetPetNames is only set for ADOPT.
     */
    String target, targetPetNames;
    String rewardDesc, rewardPetNames;

    /**
     * When completed, the format receives only target. Otherwise it also receives rewardPetNames
     * and the helper's result for those names, so challenge strings take three arguments and
     * completed strings take one.
     */
    String formatMissionText(boolean completed, int resId) {
        if ( completed) {
            return String.format(getString(resId), ""+target);
        } else {
            return String.format(getString(resId), ""+target, rewardPetNames, StringHelper.getBottomLetterEulRul(rewardPetNames));
        }
    }

    public enum MissionState {
        LOCKED, CHALLENGE, REWARD, FINISHED
    }
    public enum MissionType { None, HEART, WATCH, COOKIE, ADOPT}

    /**
     * Must run before any setup method, since they read state, type, target and the names. Stages
     * before the current one are FINISHED and later ones are LOCKED, without touching the profile.
     * For example, stage 3 with current stage 5 is FINISHED, and stage 6 is LOCKED. If the
     * arguments are missing it returns with every field unset.
     */
    void initState() {
        if ( getArguments() == null)
            return;
        currentStage = getArguments().getInt(ARG_CURSTAGE);
        currentState = getArguments().getString(ARG_CURSTATE);

        mission = getArguments().getParcelable(ARG_MISSION);
        stage = mission.getStage();

        type = MissionType.None;

        rewardPetNames = ObjResManager.INSTANCE.getPetNames(mission.getReward());
        rewardDesc = mission.getRewardDesc();
        if ( stage < currentStage) {
            state = MissionState.FINISHED;
        } else if ( stage > currentStage) {
            state = MissionState.LOCKED;
        } else {
            RoadProc proc = MyProfile.getProfile().getRoadProc();

            String missionCode = proc.getType();
            // Without a type code the stage shows as LOCKED and this returns early. Type stays
            // None and target is never assigned here.
            if ( missionCode == null) {
                state = MissionState.LOCKED;
                return;
            }
            // A code other than H, C, W or A leaves type as None, and the non-ADOPT branch below
            // still parses the goal as a number.
            switch (missionCode) {
                case "H":
                    type = MissionType.HEART;
                    break;
                case "C":
                    type = MissionType.COOKIE;
                    break;
                case "W":
                    type = MissionType.WATCH;
                    break;
                case "A":
                    type = MissionType.ADOPT;
                    break;
            }

            // 미션상태 결정
            if (type == MissionType.ADOPT) {
                target = proc.getGoalTargets();
                targetPetNames = ObjResManager.INSTANCE.getPetNames(target);
                if ( targetPetNames == null)
                    targetPetNames = "";
                // For ADOPT the whole state string is compared to the goal string, so REWARD needs
                // an exact text match rather than a count.
                state =  (currentState.equals(MyProfile.getProfile().getRoadProc().getGoal())) ? MissionState.REWARD : MissionState.CHALLENGE;
            } else {
                // Both currentState and the goal must be decimal integer strings here, or parseInt
                // throws NumberFormatException. For example, state "7" with goal "10" gives
                // CHALLENGE, while "10" or "12" gives REWARD.
                target = proc.getGoal();
                state = (Integer.parseInt(currentState) >= Integer.parseInt(target)) ?
                        MissionState.REWARD : MissionState.CHALLENGE;
            }
        }
    }

    /**
     * Called only from the CHALLENGE click. WATCH and HEART go out as numeric events with no
     * payload, COOKIE and ADOPT start activities, and None does nothing.
     */
    void performAction() {
        switch (type) {
            case WATCH:
                EventDispatcher.getInstance().dispatchEvent(95, null);
                break;
            case HEART:
                EventDispatcher.getInstance().dispatchEvent(96, null);
                break;
            case COOKIE:
                openOfferwall();
                break;
            case ADOPT:
                openAdoptPopup();
                break;
        }
    }

    void setupButtons() {
        challengeButton = rootView.findViewById(R.id.btn_bm_challenge);
        challengeText = rootView.findViewById(R.id.tv_bm_challenge);
        lockIcon = rootView.findViewById(R.id.iv_bm_lock);

        // The lock icon replaces the label only for LOCKED. Every other state shows the label.
        boolean isLocked = (state == MissionState.LOCKED);
        challengeText.setVisibility(isLocked ? View.GONE : View.VISIBLE);
        lockIcon.setVisibility(isLocked ? View.VISIBLE : View.GONE);

        switch (state) {
            case CHALLENGE:
                challengeText.setText(R.string.mission_challenge);
                challengeButton.setBackgroundResource(R.drawable.btn_cc_offerwall);
                challengeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performAction();
                    }
                });
                break;
            case REWARD:
                challengeText.setText(R.string.mission_reward);
                challengeButton.setBackgroundResource(R.drawable.btn_mission_reward);
                challengeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The reward event carries this card's stage and its reward pet names as a
                        // Pair, so the receiver can tell which stage was claimed.
                        Pair<Integer, String> reward = new Pair<>(stage, rewardPetNames);
                        EventDispatcher.getInstance().dispatchEvent(97, reward);
                    }
                });
                break;
            case FINISHED:
                // INVISIBLE rather than GONE keeps the button's space, so the card layout doesn't
                // shift for finished stages.
                challengeButton.setVisibility(View.INVISIBLE);
                challengeButton.setOnClickListener(null);
                break;
            case LOCKED:
                challengeButton.setBackgroundResource(R.drawable.btn_mission_locked);
                challengeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String msg;
                        // The message depends on whether the road has started at all. It is
                        // checked on each click from the live profile, not from state.
                        if ( MyProfile.getProfile().getRoadProc().isStarted())
                            msg = getRoadActivity().getResources().getString(R.string.mission_lock_message);
                        else
                            msg = getRoadActivity().getResources().getString(R.string.mission_lock_start);
                        Dialogs.showAlertOK(getRoadActivity(), msg);
                    }
                });
                break;
        }
    }

    void setupTextViews() {
        missionDescText = rootView.findViewById(R.id.tv_bm_mission_desc);
        progressText = rootView.findViewById(R.id.tv_bm_mission_progress);
        lockedText = rootView.findViewById(R.id.tv_bm_locked);

        // REWARD and FINISHED both count as completed, so a claimable stage and a claimed one show
        // the same completed text.
        boolean completed = (state == MissionState.REWARD || state == MissionState.FINISHED);

        // 미션 설명 텍스트 : 미션상태 & 미션에 따라 분기
        if ( type == MissionType.None)
            missionDescText.setVisibility(View.GONE);
        else {
            missionDescText.setVisibility(View.VISIBLE);

            switch (type) {
                case WATCH:
                    missionDescText.setText(Html.fromHtml(formatMissionText(completed, completed ? R.string.mission_watch_completed : R.string.mission_watch_challenge)));
                    break;
                case HEART:
                    missionDescText.setText(Html.fromHtml(formatMissionText(completed, completed ? R.string.mission_heart_completed : R.string.mission_heart_challenge)));
                    break;
                case COOKIE:
                    missionDescText.setText(Html.fromHtml(formatMissionText(completed, completed ? R.string.mission_cookie_completed : R.string.mission_cookie_challenge)));
                    break;
                case ADOPT:
                    if (completed)
                        missionDescText.setText(Html.fromHtml(getString(R.string.mission_adopt_completed, targetPetNames)));
                    else {
                        missionDescText.setText(Html.fromHtml(getString(R.string.mission_adopt_challenge,
                                targetPetNames, StringHelper.getBottomLetterEulRul(targetPetNames),
                                rewardPetNames, StringHelper.getBottomLetterEulRul(rewardPetNames))));
                    }
                    break;
            }
        }

        // 잠겼다는 메세지 또는 Progress 텍스트 : 미션상태 & target에 따라 분기
        String progressStr = "";
        if ( state == MissionState.LOCKED) {
            lockedText.setVisibility(View.VISIBLE);
        } else {
            // For ADOPT the goal size is the number of comma-separated codes, so "a,b,c" gives 3.
            // Other types show the goal string as it is.
            String sTarget = (type == MissionType.ADOPT) ? ""+target.split(",").length : target;
            switch (state) {
                case CHALLENGE:
                    // ADOPT progress counts the '1' characters in currentState by removing them
                    // and comparing lengths. For example, "101" has length 3 and "0" remains with
                    // length 1, so the progress is 2.
                    String progress = (type == MissionType.ADOPT) ?
                                               ""+(currentState.length() - currentState.replaceAll("1", "").length()) : currentState;
                    progressStr = String.format(getString(R.string.mission_format_progress), progress, sTarget);
                    break;
                case REWARD:
                case FINISHED:
                    progressStr = getString(R.string.mission_completed);
                    break;
            }
        }
        // Set in every branch, so a LOCKED card clears this view to the empty string while
        // lockedText shows instead.
        progressText.setText(progressStr);
    }

    /**
     * Each control is cleared, scaled and frozen in place: no touch, no movement, centred, fixed
     * to the "event" action category and no cache, then given the pet resource. The scale is 137
     * dp in pixels divided by 1280, so on a screen where 137 dp is 274 px it is about 0.214.
     */
    void setupPetControl(int layoutId, int controlId, String petResCode) {
        PetControl petControl = rootView.findViewById(controlId);
        petControl.clearAll(true);
        float scale = DisplayUtil.PixelFromDP(137.0f) / 1280.0f;
        petControl.changeBaseImageScale(scale);
        petControl.setTouchable(false);
        petControl.setInitialCenter(true);
        petControl.setCanMove(false);
        petControl.setFixedActionCategory("event");
        petControl.setNeedCache(false);
        petControl.setResInfo("pet", petResCode);
    }

    void setupRewardViews() {
        stageText = rootView.findViewById(R.id.tv_bm_stage);
        rewardTitleText = rootView.findViewById(R.id.tv_bm_reward_title);
        rewardDescText = rootView.findViewById(R.id.tv_bm_reward_desc);

        stageText.setText(String.format(getString(R.string.mission_format_stage), ""+stage));
        rewardTitleText.setText(rewardPetNames);
        // Fits the reward title into the display width less 80 dp, starting from its current text
        // size converted back to dp.
        StringHelper.adjustTextViewFontSize(rewardTitleText, DisplayUtil.DPFromPixel((int) rewardTitleText.getTextSize()),
                DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(80.0f));
        rewardDescText.setText(rewardDesc);

        // 컨트롤 셋팅
        String[] petCodes = mission.getReward().split(",");
        if ( petCodes.length > 1) {
            // 2마리
            rootView.findViewById(R.id.layout_reward_pet_2).setVisibility(View.VISIBLE);
            setupPetControl(R.id.layout_reward_pet_1, R.id.reward_pet_control_1, petCodes[0]);
            setupPetControl(R.id.layout_reward_pet_2, R.id.reward_pet_control_2, petCodes[1]);
        } else if ( petCodes[0].equals("2010")) {
            // 삼총사 미션
            rootView.findViewById(R.id.layout_reward_pet_2).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layout_reward_pet_3).setVisibility(View.VISIBLE);
            setupPetControl(R.id.layout_reward_pet_1, R.id.reward_pet_control_1, "2011");
            setupPetControl(R.id.layout_reward_pet_2, R.id.reward_pet_control_2, "2012");
            setupPetControl(R.id.layout_reward_pet_3, R.id.reward_pet_control_3, "2013");
        } else {
            // 1마리
            rootView.findViewById(R.id.layout_reward_pet_2).setVisibility(View.GONE);
            setupPetControl(R.id.layout_reward_pet_1, R.id.reward_pet_control_1, petCodes[0]);
        }
    }

    void openAdoptPopup() {
        // Reads the goal targets again from the profile at click time and passes them, with
        // currentState, as the extras "pets" and "state".
        String targetPets = MyProfile.getProfile().getRoadProc().getGoalTargets();

        Intent intent = new Intent(getRoadActivity(), AdoptPopupActivity.class);
        intent.putExtra("state", currentState);
        intent.putExtra("pets", targetPets);
        startActivity(intent);
    }

    void openOfferwall() {
        Intent intent = new Intent(getRoadActivity(), OfferwallActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the setup methods there see the fields already set.
        initState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_road, container, false);

        try {
            // setupTextViews and setupButtons use state and type from initState. Any throwable
            // from the three calls is caught and ignored, so the inflated view is returned even if
            // a setup step stops part way.
            setupRewardViews();
            setupTextViews();
            setupButtons();
        } catch (Throwable t) {
        }
        return rootView;
    }

    @Override
    public void onUICommand(int command, Object param, int param1, int param2) {

    }
}
