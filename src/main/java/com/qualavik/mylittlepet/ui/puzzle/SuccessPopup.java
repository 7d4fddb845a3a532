/*
 * Success dialog shown after a puzzle stage is cleared, with a result JSON from the caller. After
 * the view is built, a chain of steps counts up the score, the collected pieces and the bonus
 * hearts, and may show side popups for a full clear or a high score. Each step ends by calling
 * advanceState, which moves the SuccessState enum one constant forward, so the enum's order is the
 * order of the sequence. Fireworks repeat on their own short timer. Tapping the challenge button
 * before the chain ends skips to the final numbers.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavik.appframework.util.OnViewAnimationEnd;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.GameDataManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.StreetPetManager;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.popup.PopupHost;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import app.command.Command;
import app.command.DelayedCommand;

import util.Dialogs;
import util.BitmapUtils;
import util.DisplayUtil;
import util.JsonUtil;

import org.json.JSONObject;

public class SuccessPopup extends PuzzleStageDialog {
    final long longDurationMs = 500;
    final long shortDurationMs = 250;
    final long shortDelayMs = 100;
    int level;
    BMFontTextView scoreText;
    BMFontTextView puzzleText; // 모은 퍼즐조각 개수
    BMFontTextView bonusText;
    /**
     * Filled from the "/"-separated "heart" field: index 0 is the base hearts, 1 the mission bonus
     * and 2 the high-score bonus. For "30/10/5" the bonus text shows 30, then 40, then 45.
     */
    int [] heartCounts = new int[] {0, 0, 0, 0};

    JSONObject result;
    /**
     * Read once here from the "mammaSusccess" key, whose value "Y" means true. It picks the pet
     * scenario and whether the full-text image is shown.
     */
    boolean mammaSuccess;

    FrameLayout fireworkLayer;
    final int maxBursts = 2;
    /**
     * Counts launches so far; launchFirework stops once it passes maxBursts.
     */
    int burstCount;

    public SuccessPopup(Context context, PopupHost host, int level, JSONObject result, UICommandListener listener) {
        super(context, host, listener);
        this.level = level;
        this.result = result;
        this.mammaSuccess = "Y".equals(JsonUtil.getJsonString(result, "mammaSusccess"));
        // The dialog cannot be cancelled until onChallengeReady runs at the Game7Check step.
        cancellable = false;
    }

    /**
     * Errors are swallowed, so a missing view or a drawable that is not an AnimationDrawable
     * leaves the heart still rather than crashing.
     */
    void setHeartAnimating(boolean flag) {
        try {
            ImageView iv = findViewById(R.id.iv_heart);
            AnimationDrawable ad = (AnimationDrawable) iv.getDrawable();
            if ( flag ) {
                ad.start();
            } else {
                ad.stop();
            }
        } catch (Throwable e) {
        }
    }


    /**
     * advanceState steps by ordinal + 1, so adding or reordering constants changes the order in
     * which the steps run.
     */
    enum SuccessState {
        Ready,
        Game7Check,
        Highscore,
        BasicHeart,
        MammaHeart,
        HighScoreHeart,
        EffectDone,
    }
    SuccessState state = SuccessState.Ready;

    /**
     * First step after the 400 ms start delay. It unlocks the challenge button and cancelling,
     * then waits for the alert's OK when every stage is cleared, or goes straight on otherwise.
     */
    void onChallengeReady() {
        // 완료됨 : 도전하기 활성화 (버튼 누를 수 있음)
        cancellable = true;

        View btn = contentView.findViewById(R.id.btn_challenge);
        btn.setEnabled(true);

        boolean game7Completed = isAllCleared();

        if( game7Completed )
            showTodayClearPopup();
        else
            advanceState();
    }

    void checkHighscore() {
        // When a high score is present, the sequence pauses until HighScorePopup reports back.
        if( hasHighscore() ) {
            showRankUpPopup();
        } else {
            advanceState();
        }
    }

    /**
     * Does nothing once the dialog is dismissed or has no view, so callbacks from timers and
     * animations that arrive late are dropped.
     */
    void advanceState() {
        if( dismissed || contentView == null)
            return;

        // EffectDone is the last state; returning here keeps ordinal + 1 from running past the end
        // of values().
        if( state == SuccessState.EffectDone )
            return;

        state = SuccessState.values()[state.ordinal() + 1];
        // EffectDone has no case, so entering it just ends the chain and lets tryStartChallenge
        // start the challenge.
        switch(state) {
            case Game7Check:
                onChallengeReady();
                break;
            case Highscore:
                checkHighscore();
                break;
            case BasicHeart:
                animateBasicScore();
                break;
            case MammaHeart:
                animateMammaHeart();
                break;
            case HighScoreHeart:
                animateHighScoreHeart();
                break;
        }
    }

    boolean hasHighscore() {
        return result.has("highscore");
    }

    boolean isAllCleared() {
        // True when the clear count equals the total number of stages.
        return GameDataManager.getInstance().getClear() == GameDataManager.getInstance().getTotalClear();
    }

    void animateBasicScore() {
        // A missing or non-numeric "score" makes Integer.valueOf throw.
        int score = Integer.valueOf(JsonUtil.getJsonString(result, "score"));

        scoreText.setAnimatedScore(score, 400, 500, null);
        // Only the bonus count carries the completion callback, so the next step waits for the
        // heart count to finish, not the score.
        bonusText.setAnimatedScore(heartCounts[0], 400, 500, new OnViewAnimationEnd() {
            @Override
            public void onViewAnimationEnd() {
                advanceState();
            }
        });

        // The 400 ms delay matches the count-up's delay argument, so the sound starts with the
        // numbers.
        SoundManager.getInstance().playSound("pg_score_up", 0, 400);
    }

    void animateHighScoreHeart() {
        if( contentView == null )
            return;

        if( result.has("highscore") ) {
            View view = contentView.findViewById(R.id.iv_highscore);
            view.setVisibility(View.VISIBLE);

            ValueAnimator animator = new ValueAnimator();
            animator.setTarget(view);
            // Scale keyframes pulse the badge twice, between 0.8 and 1.2, over one second.
            animator.setFloatValues(.8f, 1f, 1.2f, 1f, .8f, 1f, 1.2f, 1f);
            animator.setDuration(1000);
            animator.addUpdateListener(new ViewAnimationHelper.TaggedAnimatorUpdateListener(view) {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float scale = (float)animation.getAnimatedValue();
                    View view = (View)tag;

                    view.setScaleX(scale);
                    view.setScaleY(scale);
                }
            });
            animator.start();

            // highscore 하트 : 일반점수(heartCounts[0]) + 미션 점수(heartCounts[1]) + 하이스코어(heartCounts[2])
            int heart = heartCounts[0] + heartCounts[1] + heartCounts[2];
            // Counts the bonus text up to the running total of all three heart parts, then
            // advances.
            bonusText.setAnimatedScore(heart, 250, 100,  new OnViewAnimationEnd() {
                @Override
                public void onViewAnimationEnd() {
                    advanceState();
                }
            });
        } else {
            advanceState();
        }
    }

    void showRankUpPopup() {
        HighScorePopup popup = new HighScorePopup(host.getActivity(), host, result, new UICommandListener() {
            @Override
            public void onUICommand(int commandType, Object param, int intParam1, int intParam2) {
                // Only command type 7 resumes the sequence; any other command leaves it waiting at
                // the Highscore step.
                if ( commandType == 7 ) {
                    advanceState();
                }
            }
        });
        popup.show();
    }

    // 맘마의선물 레이블, mammacnt, 미션 보너스
    void animateMammaHeart() {
        // Shows and pulses the completed icon only when "mammaSusccess" is "Y"; otherwise the icon
        // is hidden.
        if( contentView == null )
            return;

        if( "Y".equals(JsonUtil.getJsonString(result, "mammaSusccess")) )  {
            // complete icon
            View view = contentView.findViewById(R.id.iv_completed);
            view.setVisibility(View.VISIBLE);

            ValueAnimator animator = new ValueAnimator();
            animator.setTarget(view);
            animator.setFloatValues(.8f, 1f, 1.2f, 1f, .8f, 1f, 1.2f, 1f);
            animator.setDuration(1000);
            animator.addUpdateListener(new ViewAnimationHelper.TaggedAnimatorUpdateListener(view) {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float scale = (float)animation.getAnimatedValue();
                    View view = (View)tag;

                    view.setScaleX(scale);
                    view.setScaleY(scale);
                }
            });
            animator.start();

        } else {
            View view = contentView.findViewById(R.id.iv_completed);
            view.setVisibility(View.GONE);
        }

        int collected = Integer.valueOf(JsonUtil.getJsonString(result, "collected"));
        // 맘마 하트가 있는 경우에만 끊어서 애니메이션
        if( heartCounts[1] > 0 ) {
            // With a mission bonus, the piece count and the bonus total of hearts 0 and 1 both
            // animate, and the step ends when the bonus finishes.
            puzzleText.setAnimatedScore(collected, 250, 100, null);
            // 맘마 하트 : 일반점수(heartCounts[0]) + 미션 점수(heartCounts[1])
            int heart = heartCounts[0] + heartCounts[1];
            bonusText.setAnimatedScore(heart, 250, 100, new OnViewAnimationEnd() {
                @Override
                public void onViewAnimationEnd() {
                    advanceState();
                }
            });
        } else {
            // With no mission bonus, the piece count is set straight away and the chain moves on
            // with no pause.
            puzzleText.setText(""+collected);
            advanceState();
        }
    }

    @Override
    protected boolean isChallengeAvailable() {
        return false;
    }

    @Override
    protected int getCurrentLevel() {
        return level;
    }

    void showTodayClearPopup() {
        // This local value is the overall clear count, not the stage level held in the field of
        // the same name.
        int level = GameDataManager.getInstance().getClear();
        String petName = ObjResourceManager.getInstance().loadObjResource(getContext(), "pet", getPetId()).getObjInfo().getName();

        String msg = String.format(getContext().getString(R.string.game_ui_today_clear_popup), ""+level, petName, MyProfile.getProfile().getNickname(false));
        Dialogs.showAlertOK((BaseActivity)host.getActivity(), msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                advanceState();
            }
        });

        // Runs when the alert is shown, not when it is closed.
        StreetPetManager.getInstance().tryVisitPet(true, getPetId());
    }

    @Override
    protected String getStartPetScenario() {
        // The mamma flag chooses which pet scenario starts with the dialog.
        return mammaSuccess ? "puzzle_feed" : "puzzle_clear";
    }

    @Override
    protected View getContentView() {
        // The base class builds the layout; the fields below must be bound here because every
        // later step uses them.
        contentView = super.getContentView();

        SoundManager.getInstance().playSound("pg_success_popup", 0, 400);

        String heartArray = JsonUtil.getJsonString(result,"heart");
        if( heartArray != null ) {
            // Only the first four parts are used; extra parts are ignored, and missing ones stay
            // 0. For "5/2" the counts become 5, 2, 0, 0.
            String[] hs = heartArray.split("/");
            int count = hs.length > heartCounts.length ? heartCounts.length : hs.length;
            for(int i=0; i<count; i++)
                heartCounts[i] = Integer.valueOf(hs[i]);
        }

        GameDataManager gm = GameDataManager.getInstance();
        BMFontInfo bmFont = PuzzleResourceCache.getInstance().getBMFontInfo(1);

        // When no mission exists for the next level, the challenge label is switched to another
        // image.
        if( GameDataManager.getInstance().getGameMission(level+1) == null ) {
            (((ImageView)contentView.findViewById(R.id.tv_challenge)))
                    .setImageResource(R.drawable.pg_txt_current);
        }

        scoreText = contentView.findViewById(R.id.tv_goal_score);
        scoreText.setFontInfo(bmFont);
        scoreText.setText("0");

        puzzleText = contentView.findViewById(R.id.tv_need_puzzles);
        puzzleText.setFontInfo(bmFont);
        puzzleText.setText("0");

        ImageView iv = contentView.findViewById(R.id.iv_need_puzzle);
        iv.setImageBitmap(BitmapUtils.loadBitmapFromResource(getContext(), gm.getPuzzleImageList()[0]));

        bonusText = contentView.findViewById(R.id.tv_bonus_heart);
        bonusText.setFontInfo(PuzzleResourceCache.getInstance().getBMFontInfo(PuzzleResourceCache.BMFONT_RESULT_HEART));
        bonusText.setText("0");

        View v = contentView.findViewById(R.id.iv_highscore);
        v.setVisibility(View.GONE);

        v = contentView.findViewById(R.id.tv_rank_up);
        // The rank-up label is shown only when "rankup" is present, with "0" as the text fallback.
        v.setVisibility(result.has("rankup") ? View.VISIBLE : View.GONE);
        ((TextView)v).setText(JsonUtil.getJsonString(result, "rankup", "0"));

        iv = contentView.findViewById(R.id.iv_txt_congraturation);
        iv.setImageResource(getCongraturationResId());

        iv = contentView.findViewById(R.id.iv_txt_full);
        if( mammaSuccess ) {
            iv.setImageResource(getFullResId());
        } else {
            iv.setVisibility(View.GONE);
        }

        // Stays disabled until onChallengeReady, so the challenge cannot start while the first
        // steps run.
        contentView.findViewById(R.id.btn_challenge).setEnabled(false);
        fireworkLayer = contentView.findViewById(R.id.layer_firework);
        launchFirework();
        setHeartAnimating(true);

        // Starts the step chain 400 ms after the view is built, moving Ready to Game7Check.
        DelayedCommand command = new DelayedCommand(400);
        command.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                advanceState();
            }
        });
        command.execute();

        return contentView;
    }

    /**
     * Each call adds a new ParticleView to the firework layer and schedules the next call 200 ms
     * later. Starting from 0, calls made while burstCount is 0, 1 and 2 all launch, so three
     * bursts fire in all.
     */
    void launchFirework() {
        if( dismissed )
            return;

        // Also stops when the dialog is dismissed, so the timer chain ends with it.
        if( burstCount > maxBursts)
            return;

        burstCount ++;

        int x = DisplayUtil.getDisplayWidth(false)/2;
        // Emits from the horizontal center, 40 dp below the bottom of the display.
        int y = DisplayUtil.getDisplayHeight(false)+DisplayUtil.PixelFromDP(40);

        Context context = getContext();
        ParticleView particleView = new ParticleView(context);
        particleView.load(context, PuzzleResourceCache.getInstance().getParticleInfo(PuzzleResourceCache.PARTICLE_FIREWORK));

        fireworkLayer.addView(particleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        particleView.start(x, y);

        DelayedCommand command = new DelayedCommand(200);
        command.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                launchFirework();
            }
        });
        command.execute();
    }

    int getCongraturationResId() {
        // Picks one of seven images; 6 or any other value falls to the seventh.
        int n = PetUtils.getRandomInt(7);
        switch(n) {
            case 0:
                return R.drawable.pg_txt_congraturation_1;
            case 1:
                return R.drawable.pg_txt_congraturation_2;
            case 2:
                return R.drawable.pg_txt_congraturation_3;
            case 3:
                return R.drawable.pg_txt_congraturation_4;
            case 4:
                return R.drawable.pg_txt_congraturation_5;
            case 5:
                return R.drawable.pg_txt_congraturation_6;
            default:
                return R.drawable.pg_txt_congraturation_7;
        }
    }

    int getFullResId() {
        // Picks between the two full-text images: 0 gives the first, anything else the second.
        int n = PetUtils.getRandomInt(2);
        return n==0 ? R.drawable.pg_txt_full_1 : R.drawable.pg_txt_full_2;
    }

    @Override
    protected void tryStartChallenge() {
        // Before the chain ends, a tap skips the effects; only at EffectDone does it start the
        // challenge.
        if( state == SuccessState.EffectDone )
            super.tryStartChallenge();
        else {
            skipToFinalScores();
        }
    }

    /**
     * Stops the count-ups and writes the final values at once: score, pieces, and the sum of all
     * three heart parts.
     */
    void skipToFinalScores() {
        int score = Integer.valueOf(JsonUtil.getJsonString(result, "score"));
        scoreText.stopAnimatedScore();
        scoreText.setText(score+"");

        int collected = Integer.valueOf(JsonUtil.getJsonString(result, "collected"));
        puzzleText.stopAnimatedScore();
        puzzleText.setText(collected+"");

        // highscore 하트 : 일반점수(heartCounts[0]) + 미션 점수(heartCounts[1]) + 하이스코어(heartCounts[2])
        int heart = heartCounts[0] + heartCounts[1] + heartCounts[2];
        bonusText.stopAnimatedScore();
        bonusText.setText(heart+"");

        // Setting HighScoreHeart and then advancing lands on EffectDone. Its case does nothing, so
        // no later step runs, and the high-score badge is not shown on this path.
        state = SuccessState.HighScoreHeart;
        advanceState();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_game_success;
    }
}
