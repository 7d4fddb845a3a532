/*
 * A stage dialog for a failed puzzle level. It reuses the parent's layout handling, shows one of
 * four failure captions picked at random, and drops a background image from above the screen with
 * a bouncing animation. The level given to the constructor is returned as the current level, while
 * the layout, pet scenario name and challenge flag are fixed overrides. playExitAnimation hides
 * the background image, so getContentView must run before it, because failedBgView is only
 * assigned there.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.popup.PopupHost;
import util.DisplayUtil;

public class PuzzleFailPopup extends PuzzleStageDialog {
    int level;
    ImageView failedBgView;
    int failedOffset;

    public PuzzleFailPopup(Context context, PopupHost host, int puzzleLevel, UICommandListener listener) {
        super(context, host, listener);
        level = puzzleLevel;
    }

    @Override
    protected View getContentView() {
        contentView = super.getContentView();

        ImageView txt = contentView.findViewById(R.id.iv_txt_faield);
        int resId = getFaileResId();
        txt.setImageResource(resId);

        // The drop distance is 200/320 of the display height, so a 1280-pixel-tall display gives
        // 800 pixels.
        failedOffset = DisplayUtil.getDisplayHeight(false) * 200 / 320;
        failedBgView = contentView.findViewById(R.id.iv_failed_bg);
        // The image starts a full offset above its resting place, and the animator brings it down
        // from there.
        failedBgView.setY( -failedOffset );
        ValueAnimator anim = new ValueAnimator();
        anim.setDuration(600);
        anim.setStartDelay(400);
        anim.setTarget(failedBgView);
        // Each value v maps to -offset + v*offset/10. The values rise to 10, dip to 8.5 and end at
        // 9.2, so with an offset of 800 the image settles at -800 + 9.2*800/10 = -64.
        anim.setFloatValues(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 9.5f, 9, 8.5f, 8.6f, 8.7f, 8.8f, 8.9f, 9, 9.2f);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator is not cancelled here, so updates can still arrive after the dialog
                // is dismissed, and they are ignored then.
                if ( dismissed) {
                    return;
                }
                float value = (float) animation.getAnimatedValue();
                failedBgView.setY(-failedOffset + value * failedOffset / 10);
            }
        });
        anim.start();

        return contentView;
    }

    @Override
    protected int getCurrentLevel() {
        return level;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_game_failed;
    }

    @Override
    protected String getStartPetScenario() {
        return "puzzle_fail";
    }

    @Override
    protected boolean isChallengeAvailable() {
        return true;
    }

    int getFaileResId() {
        // Four captions are possible: results 0, 1 and 2 pick the first three, and any other value
        // falls to the fourth.
        int sel = PetUtils.getRandomInt(4);
        int resId = 0;
        switch (sel) {
            case 0: resId = R.drawable.pg_txt_failed_1; break;
            case 1: resId = R.drawable.pg_txt_failed_2; break;
            case 2: resId = R.drawable.pg_txt_failed_3; break;
            default:
                resId = R.drawable.pg_txt_failed_4;
                break;
        }

        return resId;
    }

    @Override
    protected void playExitAnimation() {
        super.playExitAnimation();
        failedBgView.setVisibility(View.INVISIBLE);
    }
}
