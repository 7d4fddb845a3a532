/*
 * Shows one stage of a staged mission road: its reward pets, the mission text, progress and an
 * action button. newInstance packs the mission, the player's current stage and a progress string
 * into the fragment arguments. onCreate reads them in initData, which derives the status by
 * comparing this stage with the current one, and for the current stage reads the mission type and
 * goal from MyProfile's roadProc. onCreateView then inflates the layout and builds the reward,
 * mission and button sections in order, each reading the fields initData set. Button clicks either
 * dispatch numbered events through EventDispatcher or start an activity.
 */
package com.qualavik.mylittlepet.ui.masterroad

import android.content.Intent
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.data.formatter.EulRulFormatter
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.pattern.UICommand
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.getToHtml
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.MissionData
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.ObjResManager
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity

class RoadFragment: RoadBaseFragment(), OnUICommandListener {
    /**
     * None is the default and is replaced only when this is the player's current stage and
     * roadProc holds a known type code.
     */
    enum class Type { None, HEART, WATCH, COOKIE, ADOPT }
    enum class Status { LOCKED, CHALLENGE, REWARD, FINISHED }

    lateinit var mission: MissionData
    lateinit var layout: LinearLayout
    /**
     * stage is this fragment's own stage, while currentStage is the player's stage; comparing the
     * two decides the status.
     */
    var stage = 0
    var currentStage = 0
    var type: Type? = null
    var status: Status? = null
    var rewardPetName: String? = null
    var rewardPetDesc: String? = null
    /**
     * For ADOPT this holds comma-separated target pet ids from goalTargets; for the other types it
     * holds a numeric target as text.
     */
    var goal = ""
    var goalPetNames: String? = null
    /**
     * For ADOPT this is compared with roadProc.goal and its '1' characters are counted as
     * progress; for the other types it must parse as an integer.
     */
    var currentState = ""

    @SetViewId(R.id.tv_bm_stage) lateinit var tvStage: TextView
    @SetViewId(R.id.tv_bm_reward_title) lateinit var tvRewardTitle: TextView
    @SetViewId(R.id.tv_bm_reward_desc) lateinit var tvRewardDesc: TextView
    @SetViewId(R.id.layout_reward_pet_2) lateinit var layoutRewardPet2: View
    @SetViewId(R.id.layout_reward_pet_3) lateinit var layoutRewardPet3: View
    @SetViewId(R.id.tv_bm_mission_desc) lateinit var tvMissionDesc: TextView
    @SetViewId(R.id.tv_bm_mission_progress) lateinit var tvMissionProgress: TextView
    @SetViewId(R.id.tv_bm_locked) lateinit var tvLocked: TextView
    @SetViewId(R.id.btn_bm_challenge) lateinit var btnChallenge: FrameLayout
    @SetViewId(R.id.tv_bm_challenge) lateinit var tvChallenge: TextView
    @SetViewId(R.id.iv_bm_lock) lateinit var ivLock: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData()
    }

    fun initData() {
        val arguments = requireArguments()
        currentStage = arguments.getInt("currentStage")
        currentState = arguments.getString("currentState") ?: ""
        // The !! throws if the argument is absent; newInstance always puts it under this key.
        mission = arguments.getParcelable("mission")!!

        stage = mission.stage
        type = Type.None
        rewardPetName = ObjResManager.getPetNames(mission.reward)
        rewardPetDesc = mission.rewardDesc
        // For example, with currentStage 5, stage 3 gives FINISHED, stage 7 gives LOCKED, and
        // stage 5 takes the current-stage branch.
        status = when {
            stage < currentStage -> Status.FINISHED
            stage > currentStage -> Status.LOCKED
            else -> {
                val rp = MyProfile.mpProfile.roadProc
                val roadType = rp.type
                // Returning here skips the assignment to status, so it stays null and type stays
                // None; the later UI methods then fall through to their else branches.
                if (roadType == "") return
                // An unrecognised code keeps the previous value, which is None.
                type = when (roadType) {
                    "H" -> Type.HEART
                    "W" -> Type.WATCH
                    "C" -> Type.COOKIE
                    "A" -> Type.ADOPT
                    else -> type
                }
                if (type == Type.ADOPT) {
                    goal = rp.goalTargets
                    goalPetNames = ObjResManager.getPetNames(goal) ?: ""
                    // Reward is offered only when currentState exactly matches the goal string
                    // held in roadProc.
                    if (currentState == MyProfile.mpProfile.roadProc.goal) Status.REWARD else Status.CHALLENGE
                } else {
                    goal = rp.goal
                    // Both strings go through toInt, so they must hold decimal integers; for
                    // example, currentState "12" with goal "10" gives REWARD.
                    if (currentState.toInt() >= goal.toInt()) Status.REWARD else Status.CHALLENGE
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        layout = inflater.inflate(R.layout.fragment_road, container, false) as LinearLayout
        AnnotationUtil.connectViewIds(this, layout)
        // Any exception stops the remaining steps, so if setRewardUI fails, the mission and button
        // views stay as inflated.
        try {
            setRewardUI()
            setMissionUI()
            setButtonUI()
        } catch (ex: Throwable) {
            // UI 구성 중 오류는 무시
        }
        return layout
    }

    fun setRewardUI() {
        tvStage.text = String.format(getString(R.string.mission_format_stage), "" + stage)
        tvRewardTitle.text = rewardPetName
        // Shrinks the title font so the pet names fit within the display width minus 80dp.
        ControlUtil.adjustTextViewFontSize(tvRewardTitle,
                DisplayUtil.DPFromPixel(tvRewardTitle.textSize.toInt()),
                DisplayUtil.getDisplayWidth(false) - getDp2px(80f)
            )
        tvRewardDesc.text = rewardPetDesc
        val reward = mission.reward
        val stringArray = reward.split(",")
        // With more than two ids, entries after the second are not shown, and layoutRewardPet3
        // keeps its layout default in every branch except the one for "2010".
        if (stringArray.size > 1) {
            layoutRewardPet2.visibility = View.VISIBLE
            setPetUI(R.id.layout_reward_pet_1, R.id.reward_pet_control_1, stringArray[0])
            setPetUI(R.id.layout_reward_pet_2, R.id.reward_pet_control_2, stringArray[1])
        } else {
            val rewardPet = stringArray[0]
            when (rewardPet) {
                "2010" -> {
                    //2010은 2011, 2012, 2013 세 마리로 표시
                    layoutRewardPet2.visibility = View.VISIBLE
                    layoutRewardPet3.visibility = View.VISIBLE
                    setPetUI(R.id.layout_reward_pet_1, R.id.reward_pet_control_1, "2011")
                    setPetUI(R.id.layout_reward_pet_2, R.id.reward_pet_control_2, "2012")
                    setPetUI(R.id.layout_reward_pet_3, R.id.reward_pet_control_3, "2013")
                }
                else -> {
                    //기타
                    layoutRewardPet2.visibility = View.GONE
                    setPetUI(R.id.layout_reward_pet_1, R.id.reward_pet_control_1, rewardPet)
                }
            }
        }
    }

    /**
     * Turns the PetControl found by petControlId into a fixed, untouchable display: it clears it,
     * scales it, centres it, disables movement and caching, and then loads the pet resource for
     * petId.
     */
    fun setPetUI(layoutId: Int, petControlId: Int, petId: String) {
        val petControl = layout.findViewById<PetControl>(petControlId)

        petControl.clearAll(true)
        // Scale is 137dp in pixels divided by 1280; at 3x density that is 411/1280, about 0.32.
        petControl.changeBaseImageScale(getDp2px(137f).toFloat()/1280)
        petControl.isTouchable = false
        petControl.setInitialCenter(true, 0, 0)
        petControl.canMove = false
        petControl.fixedActionCategory = "event"
        petControl.needCache = false
        petControl.setResInfo("pet", petId)
    }

    fun setMissionUI() {
        tvMissionDesc = layout.findViewById(R.id.tv_bm_mission_desc)
        tvMissionProgress = layout.findViewById(R.id.tv_bm_mission_progress)
        tvLocked = layout.findViewById(R.id.tv_bm_locked)

        // FINISHED uses the same completed wording as REWARD.
        val isReward = status == Status.REWARD || status == Status.FINISHED
        when(type) {
            Type.None -> {
                tvMissionDesc.visibility = View.GONE
            }
            else -> {
                tvMissionDesc.visibility = View.VISIBLE
                when(type) {
                    Type.HEART -> {
                        val formatId =
                            if (isReward) R.string.mission_heart_completed else R.string.mission_heart_challenge
                        // getMissionString fills the format with the goal, plus the reward name
                        // while the mission is still open.
                        tvMissionDesc.text = getToHtml(getMissionString(isReward, formatId))
                    }
                    Type.WATCH -> {
                        val formatId =
                            if (isReward) R.string.mission_watch_completed else R.string.mission_watch_challenge
                        tvMissionDesc.text = getToHtml(getMissionString(isReward, formatId))
                    }
                    Type.COOKIE -> {
                        val formatId =
                            if (isReward) R.string.mission_cookie_completed else R.string.mission_cookie_challenge
                        tvMissionDesc.text = getToHtml(getMissionString(isReward, formatId))
                    }
                    Type.ADOPT -> {
                        if (isReward) {
                            tvMissionDesc.text = getToHtml(getString(R.string.mission_adopt_completed, goalPetNames))
                        } else {
                            // The format receives the goal pet names and the reward name, each
                            // passed through EulRulFormatter.apply and each followed by an empty
                            // argument.
                            tvMissionDesc.text = getToHtml(getString(R.string.mission_adopt_challenge,
                                    EulRulFormatter.apply(goalPetNames ?: ""), "",
                                    EulRulFormatter.apply(rewardPetName ?: ""), ""))
                        }
                    }
                    else -> {}
                }
            }
        }

        if (status == Status.LOCKED) {
            tvLocked.visibility = View.VISIBLE
            tvMissionProgress.text = ""
        }
        else {
            // This local shadows the field; for ADOPT it is the number of target ids, so
            // "3001,3002,3003" gives "3".
            val goal = if (type == Type.ADOPT) (goal.split(",").size).toString() else goal
            val missionProgress = when(status) {
                Status.CHALLENGE -> {
                    // Counts the '1' characters by removing them and comparing lengths: "101"
                    // gives 3 - 2 + 1... that is, 3 - 1 = 2, so the progress shows 2 against the
                    // goal of 3.
                    val current = if (type == Type.ADOPT) (currentState.length - Regex("1").replace(currentState, "").length).toString() else currentState
                    String.format(getString(R.string.mission_format_progress), current, goal)
                }
                Status.REWARD, Status.FINISHED -> {
                    getString(R.string.mission_completed)
                }
                else -> ""
            }
            tvMissionProgress.text = missionProgress
        }
    }

    fun setButtonUI() {
        btnChallenge = layout.findViewById(R.id.btn_bm_challenge)
        tvChallenge = layout.findViewById(R.id.tv_bm_challenge)
        ivLock = layout.findViewById(R.id.iv_bm_lock)
        // A locked stage shows the lock icon in place of the button text.
        tvChallenge.visibility = if (status == Status.LOCKED) View.GONE else View.VISIBLE
        ivLock.visibility = if (status == Status.LOCKED) View.VISIBLE else View.GONE

        when(status) {
            Status.CHALLENGE -> {
                val text = getString(R.string.mission_challenge)
                tvChallenge.setText(text)
                btnChallenge.setBackgroundResource(R.drawable.btn_cc_offerwall)
                btnChallenge.setOnClickListener {view -> requestChallengeMission() }
            }
            Status.REWARD -> {
                tvChallenge.setText(R.string.mission_reward)
                btnChallenge.setBackgroundResource(R.drawable.btn_mission_reward)
                // Sends event 97 with a Pair of the stage and the reward pet names.
                btnChallenge.setOnClickListener { view ->
                    val intent: Pair<Int, String?> = Pair(stage, rewardPetName)
                    EventDispatcher.dispatchEvent(97, intent)
                }
            }
            Status.FINISHED -> {
                // INVISIBLE keeps the button's space in the layout, and the cleared listener stops
                // any further clicks.
                btnChallenge.visibility = View.INVISIBLE
                btnChallenge.setOnClickListener(null)
            }
            Status.LOCKED -> {
                btnChallenge.setBackgroundResource(R.drawable.btn_mission_locked)
                btnChallenge.setOnClickListener { view ->
                    val lockString =
                        if (MyProfile.mpProfile.roadProc.isStarted) getBaseActivity()!!.resources.getString(R.string.mission_lock_message)
                        else getBaseActivity()!!.resources.getString(R.string.mission_lock_start)
                    this.getBaseActivity()?.showMessage(lockString)
                }
            }
            else -> {}
        }
    }

    /**
     * Routes by type: HEART and WATCH dispatch events 96 and 95 with no payload, COOKIE opens the
     * offerwall, ADOPT opens the adopt popup, and None does nothing.
     */
    fun requestChallengeMission() {
        when(type) {
            Type.HEART -> {
                EventDispatcher.dispatchEvent(96, null)
            }
            Type.WATCH -> {
                EventDispatcher.dispatchEvent(95, null)
            }
            Type.COOKIE -> showFreeOfferWall()
            Type.ADOPT -> showAdoptPopup()
            else -> {}
        }
    }

    fun showFreeOfferWall() {
        val intent = Intent(getBaseActivity(), OfferwallActivity::class.java)
        startActivity(intent)
    }

    /**
     * Passes currentState together with goalTargets read from the profile at click time, not the
     * goal field captured in initData.
     */
    fun showAdoptPopup() {
        val rp = MyProfile.mpProfile.roadProc
        val goals = rp.goalTargets

        val intent = Intent(getBaseActivity(), AdoptPopupActivity::class.java)
        intent.putExtra("state", currentState)
        intent.putExtra("pets", goals)
        startActivity(intent)
    }

    /**
     * A completed format gets the goal alone; an open one gets the goal, the reward name passed
     * through EulRulFormatter.apply, and an empty argument; for example, goal "10" fills the first
     * slot with "10".
     */
    fun getMissionString(isCompleted: Boolean, formatId: Int): String {
        val format = getString(formatId)
        return if (isCompleted) String.format(format, "" + goal)
        else String.format(format, "" + goal, EulRulFormatter.apply(rewardPetName ?: ""), "")
    }

    /**
     * No UI command is handled; every command is ignored.
     */
    override fun onUICommand(uiCommand: UICommand) {
    }

    companion object {
        /**
         * The argument keys must match the ones initData reads; currentState is expected to follow
         * the form described for that field.
         */
        fun newInstance(mission: MissionData, currentStage: Int, currentState: String): RoadFragment {
            val frag = RoadFragment()
            val args = Bundle()
            args.putParcelable("mission", mission)
            args.putInt("currentStage", currentStage)
            args.putString("currentState", currentState)
            frag.arguments = args
            return frag
        }
    }
}
