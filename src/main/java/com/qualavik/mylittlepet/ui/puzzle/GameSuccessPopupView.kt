/*
 * Shows the result popup after a cleared puzzle: fireworks, a randomly chosen congratulation
 * image, then a staged sequence that counts up the score and the hearts. createView parses the
 * "heart" field, builds the UI, starts fireworks and the heart animation, and calls doProgress
 * after 400 ms. Each doProgress call moves progressState one step forward. Each step either opens
 * a popup or animation whose completion callback calls doProgress again, or calls it directly,
 * until EffectDone. Before EffectDone, handleChallengeGame jumps straight to the final totals;
 * only after EffectDone does it use the base handling.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.ImageUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.GameDataManager
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.StreetPetManager
import com.qualavik.mylittlepet.pet.ObjResManager
import org.json.JSONObject

/*
    팝업 구성
    - 7번째 게임 클리어했나? 축하팝업
    - 하이 스코어 갱신했나?
    - 퍼즐맞추기 클리어했나? success 이미지 등장
 */

class GameSuccessPopupView : BaseGameStartPopupView {

    @SetViewId(R.id.tv_bonus_heart)
    lateinit var tvHeart: BMFontTextView
    @SetViewId(R.id.layer_firework)
    lateinit var layerFirework: FrameLayout
    @SetViewId(R.id.tv_challenge)
    lateinit var ivChallenge: ImageView
    @SetViewId(R.id.tv_goal_score)
    lateinit var tvScore: BMFontTextView
    @SetViewId(R.id.tv_need_puzzles)
    lateinit var tvMamma: BMFontTextView
    @SetViewId(R.id.iv_highscore)
    lateinit var ivHighScore: View
    @SetViewId(R.id.iv_completed)
    lateinit var ivCompleted: View
    @SetViewId(R.id.tv_rank_up)
    lateinit var tvRankUp: TextView

    private val resultData: JSONObject
    private val isMammaSuccess: Boolean
    private var recevedHearts = intArrayOf(0, 0, 0, 0)  //< 0:기본, 1:마마, 2:하이스코어, 3: ?

    private var currentLevel : Int = 0
    override fun getCurrentLevel(): Int =currentLevel
    fun setCurrentLevel(level:Int) { this.currentLevel = level }

    /**
     * The level is also stored in currentLevel, which createView uses to check whether a mission
     * exists for the next level.
     */
    constructor(context: Context, controller: LightPopupViewController, level:Int, resultData : JSONObject, listener: OnUICommandListener?)
            : super(context, controller, listener) {
        this.currentLevel = level
        this.resultData = resultData
        // The flag is read once here to choose the scenario and the full text; showMammaHeartAnim
        // reads the same key from resultData again.
        this.isMammaSuccess = "Y" == JSONUtil.getJsonString(resultData, "mammaSusccess")

        // The popup stays non-cancellable until the first progress step, check7Game, turns this
        // back on.
        _isCancellable = false
    }

    override fun getStartPetScenario(): String {
        if (isMammaSuccess)
            return "puzzle_feed"
        else
            return "puzzle_clear"
    }

    override fun createView(): View {
        val result = super.createView()

        GameSoundPool.playSound("pg_success_popup", 0, 400)

        // 하트 옵션이 있나?
        val strHearts = JSONUtil.getJsonString(resultData, "heart")
        // "heart" is a slash-separated list mapped onto recevedHearts by position: "5/2/3" gives
        // [5, 2, 3, 0]. Parts beyond the fourth are ignored, and missing parts keep their zero.
        if (strHearts != null) {
            val sh = strHearts.split("/")
            var shCount = sh.size
            if (shCount > recevedHearts.size) shCount = recevedHearts.size
            for (i in 0 until shCount)
                recevedHearts[i] = sh[i].toInt()
        }

        // UI 구성
        val font = GameResManager.getBMFontInfo(1)
        // When GameDataManager has no mission for the next level, the challenge image is replaced
        // by the current-level text image.
        if (GameDataManager.getGameMission(currentLevel+1) == null)
            ivChallenge.setImageResource(R.drawable.pg_txt_current)

        tvScore.fontInfo = font
        tvScore.text = "0"
        tvMamma.fontInfo = font
        tvMamma.text = "0"

        val ivNeedPuzzle = result.findViewById<ImageView>(R.id.iv_need_puzzle)
        ivNeedPuzzle.setImageBitmap(ImageUtil.loadBitmapFromResource(context, GameDataManager.getPuzzleImageList()[0]))
        tvHeart.fontInfo = GameResManager.getBMFontInfo(GameResManager.BMFONT_RESULT_HEART)
        tvHeart.text = "0"

        ivHighScore.visibility = View.GONE
        tvRankUp.visibility = if (resultData.has("rankup")) View.VISIBLE else View.GONE
        tvRankUp.text = JSONUtil.getJsonString(resultData, "rankup", "0")

        // 멘트 선택
        val ivComment: ImageView = result.findViewById(R.id.iv_txt_congraturation)
        ivComment.setImageResource(getCongraturationResId())

        val ivFull: ImageView = result.findViewById(R.id.iv_txt_full)
        if (isMammaSuccess) ivFull.setImageResource(getFullResId()) else ivFull.visibility=View.GONE

        // The challenge button stays disabled until check7Game re-enables it, so it cannot be
        // pressed before the sequence starts.
        btnChallenge.isEnabled=false
        startFirework()
        animateHeart(true)

        // delay 후에 시작
        DelayCommand(400).listener {
            doProgress()
        }.execute()

        return result
    }

    private fun animateHeart(anim : Boolean) {
        // The catch ignores any failure, such as a missing view or a drawable that is not an
        // AnimationDrawable, so the heart simply stays still.
        try {
            val ivHeart =  findViewById<ImageView>(R.id.iv_heart)
            val ad = ivHeart.getDrawable() as AnimationDrawable
            if (anim)
                ad.start()
            else
                ad.stop()
        } catch(t : Throwable) {
        }
    }

    // 불꽃 animation
    private var fireworkCount = 0

    private fun startFirework() {
        // The guard tests greater-than, so with MAX_FIREWORK_COUNT = 2 it runs for counts 0, 1 and
        // 2. That launches three particle views 200 ms apart; dismissal stops the chain early.
        if (dismissed || fireworkCount > MAX_FIREWORK_COUNT) return

        fireworkCount++

        val centerX = DisplayUtil.getDisplayWidth(false) / 2 - 0
        // Particles start horizontally centred and 40 dp below the bottom edge of the display.
        val startY = DisplayUtil.getDisplayHeight(false) + getDp2px(40f)

        val pv = ParticleView(context)
        val info  = GameResManager.getParticleInfo(GameResManager.PARTICLE_FIREWORK)
        pv.load(context, info)
        layerFirework.addView(pv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Each burst adds a new ParticleView to layerFirework.
        pv.start(centerX, startY)

        DelayCommand(200).listener {
            startFirework()
        }.execute()
    }

    /**
     * Values 0 to 5 map to images 1 to 6, and any other value returned by getRandomInt falls
     * through to image 7.
     */
    private fun getCongraturationResId() : Int {
        val randomValue = AppInstance.getRandomInt(7)

        when(randomValue) {
            0-> return R.drawable.pg_txt_congraturation_1
            1-> return R.drawable.pg_txt_congraturation_2
            2-> return R.drawable.pg_txt_congraturation_3
            3-> return R.drawable.pg_txt_congraturation_4
            4-> return R.drawable.pg_txt_congraturation_5
            5-> return R.drawable.pg_txt_congraturation_6
        }

        return R.drawable.pg_txt_congraturation_7
    }

    // full-1, 2 중 하나를 리턴
    private fun getFullResId() : Int {
        return if (AppInstance.getRandomInt(2)==0) R.drawable.pg_txt_full_1 else R.drawable.pg_txt_full_2
    }

    //--- 클리어 관련 ---
    // 7 번째 게임이다
    private fun isToday7Clear() : Boolean {
        // The seventh-game message is shown only when the clear count equals totalClear in
        // GameDataManager.
        return (GameDataManager.clear == GameDataManager.totalClear)
    }

    // 7 게임 클리어 메시지
    private fun showToday7ClearPopup() {
        val totalClear = GameDataManager.clear
        val objRes = ObjResManager.loadObjResource(context, "pet", petId)!!
        val objInfo = objRes.objInfo!!
        val petName = objInfo.name

        // The message is filled in with the clear count, the pet's name from its object resource
        // and the profile nickname.
        val msg = String.format(context.getString(R.string.game_ui_today_clear_popup), "${totalClear}", petName, MyProfile.mpProfile.getNickname(false))
        // The sequence continues only when this message's callback runs.
        baseActivity!!.showMessage(msg) {
            doProgress()
        }

        // The pet visit is attempted right away and does not wait for the message to close.
        StreetPetManager.tryVisitPet(true, this.petId)
    }

    private fun isHighScore() : Boolean {
        return resultData.has("highscore")
    }

    private fun showHighScorePopup() {
        // Only command id 10001 from the high-score popup resumes the sequence; other commands
        // leave it waiting at the Highscore step.
        val listener = OnUICommandListener { val cmdInfo = it
            if (cmdInfo.commandId == 10001)
                this.doProgress()
        }

        val popup = HighScorePopupView(context, this.popupController, resultData, listener)
        popup.show()
    }

    // Progress control
    enum class ProgressState {
        /**
         * Steps run in declaration order because doProgress advances by ordinal, so reordering the
         * entries reorders the sequence.
         */
        Ready, Game7Check, Highscore, BasicHeart, MammaHeart, HighScoreHeart, EffectDone
    }
    private var progressState = ProgressState.Ready

    private fun doProgress() {
        if (dismissed) return

        // This guard also keeps ordinal + 1 from going past the last entry.
        if (progressState == ProgressState.EffectDone) return

        // flow 진행
        progressState = ProgressState.values()[progressState.ordinal+1]

        // Ready never runs, and EffectDone has no action, so reaching it ends the chain.
        when(progressState) {
            ProgressState.Game7Check-> check7Game()
            ProgressState.Highscore-> checkHighScore()
            ProgressState.BasicHeart-> showBasicHeartAnim()
            ProgressState.MammaHeart-> showMammaHeartAnim()
            ProgressState.HighScoreHeart-> showHighScoreHeartAnim()
            else -> {}
        }
    }

    /**
     * From this first step on, the popup can be cancelled and the challenge button works, although
     * handleChallengeGame still skips instead of challenging until EffectDone.
     */
    private fun check7Game() {
        // 팝업 cancellable 설정
        _isCancellable = true
        btnChallenge.isEnabled = true

        if (isToday7Clear()) {
            // 축하 팝업, 7번째 게임을 클리어했다
            showToday7ClearPopup()
        } else
            doProgress()
    }

    private fun checkHighScore() {
        if (isHighScore()) {
            showHighScorePopup()
        } else
            doProgress()
    }

    private fun showBasicHeartAnim() {
        // "score" must be present and numeric, or the !! or toInt throws.
        val score = JSONUtil.getJsonString(resultData, "score")!!.toInt()
        tvScore.setAnimatedScore(score, 400, 500, null)

        // Only the heart animation carries the callback, so the next step starts when the hearts
        // finish counting, not the score.
        tvHeart.setAnimatedScore(recevedHearts[0], 400, 500, { doProgress() })

        GameSoundPool.playSound("pg_score_up", 0, 400)
    }

    private fun showMammaHeartAnim() {
        // 완성 스티커 show/hide
        if ("Y"  == JSONUtil.getJsonString(resultData, "mammaSusccess")) {
            // The sticker pulses between 0.8 and 1.2 scale, twice over one second.
            ivCompleted.visibility=View.VISIBLE

            ValueAnimator().apply {
                setTarget(ivCompleted)
                setFloatValues(0.8f, 1.0f, 1.2f, 1.0f, 0.8f, 1.0f, 1.2f, 1.0f)
                duration = 1000

                addUpdateListener {
                    val value = it.animatedValue as Float
                    ivCompleted.scaleX = value
                    ivCompleted.scaleY = value
                }
            }.start()
        } else
            ivCompleted.visibility=View.GONE

        val mamma = JSONUtil.getJsonString(resultData, "collected")!!.toInt()

        // The heart total animates to basic + mamma hearts, for example 5 + 2 = 7. With no mamma
        // hearts, the collected count is shown directly and the sequence moves on at once.
        if (recevedHearts[1] > 0) {
            tvMamma.setAnimatedScore(mamma, (ANIM_INTERVAL*1).toLong(), HEART_ANIM_TIME, null)
            tvHeart.setAnimatedScore(recevedHearts[0]+recevedHearts[1], (ANIM_INTERVAL*1).toLong(), HEART_ANIM_TIME, { doProgress() })
        } else {
            tvMamma.text = "${mamma}"
            doProgress()
        }
    }

    private fun showHighScoreHeartAnim() {
        // This checks the same key as isHighScore. Hearts count up to the sum of the first three
        // slots; slot 3 is never shown.
        if (resultData.has("highscore")) {
            ivHighScore.visibility = View.VISIBLE

            ValueAnimator().apply {
                setTarget(ivHighScore)
                setFloatValues(0.8f, 1.0f, 1.2f, 1.0f, 0.8f, 1.0f, 1.2f, 1.0f)
                duration = 1000

                addUpdateListener {
                    val value = it.animatedValue as Float
                    ivHighScore.scaleX = value
                    ivHighScore.scaleY = value
                }
            }.start()

            tvHeart.setAnimatedScore(recevedHearts[0]+recevedHearts[1]+recevedHearts[2], (ANIM_INTERVAL*1).toLong(), HEART_ANIM_TIME, {  doProgress() })
        } else
            doProgress()
    }

    /**
     * All three counters jump to their final values, using the same sums as the animated steps.
     */
    private fun skipProgress() {
        // heart, score value 조정 후 애니메이션 중지
        val score = JSONUtil.getJsonString(resultData, "score")!!.toInt()
        tvScore.stopAnimatedScore()
        tvScore.text = "${score}"

        val mamma = JSONUtil.getJsonString(resultData, "collected")!!.toInt()
        tvMamma.stopAnimatedScore()
        tvMamma.text = "${mamma}"

        val totalHeart = recevedHearts[0]+recevedHearts[1]+recevedHearts[2]
        tvHeart.stopAnimatedScore()
        tvHeart.text = "${totalHeart}"

        // Setting HighScoreHeart and then calling doProgress lands on EffectDone, so no further
        // step runs. If a high score exists, the high-score stamp stays hidden, because
        // showHighScoreHeartAnim is skipped.
        progressState = ProgressState.HighScoreHeart
        doProgress()
    }

    override fun handleChallengeGame() {
        // The first press during the sequence only finishes the counters; a second press after
        // EffectDone performs the base challenge action.
        if (progressState == ProgressState.EffectDone)
            super.handleChallengeGame()
        else
            skipProgress()
    }

    override fun canDirectPlay(): Boolean
        = false

        override fun getLayoutId(): Int
        = R.layout.popup_game_success


    companion object {
        private val MAX_FIREWORK_COUNT = 2

        private val SCORE_ANIM_TIME = 500L
        /**
         * HEART_ANIM_TIME and ANIM_INTERVAL are used only by the mamma and high-score heart steps;
         * the basic step passes 400 and 500 directly.
         */
        private val HEART_ANIM_TIME = 100L
        private val ANIM_INTERVAL = 250L
    }
}
