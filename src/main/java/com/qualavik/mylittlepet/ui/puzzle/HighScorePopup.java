/*
 * Builds the high-score popup from a JSON result. It plays fanfare sounds, counts the score up
 * from 0 in a bitmap-font text view, optionally counts up a heart total, starts the heart frame
 * animation and closes on the OK button. All of this happens while the content view is inflated in
 * getContentView.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;

import org.json.JSONObject;

import util.JsonUtil;

/**
 * 애니메이션으로 점수/하트 개수를 함께 표시하는 팝업
 */
public class HighScorePopup extends BasePopup {

    JSONObject scoreJson;

    public HighScorePopup(Context context, PopupHost popupHost, JSONObject scoreJson, UICommandListener uiListener) {
        super(context, popupHost);
        this.scoreJson = scoreJson;
        setUiCommandListener(uiListener);
    }

    @Override
    protected View getContentView() {
        contentView = inflateLayout(R.layout.popup_high_score);

        SoundManager.getInstance().playSound("pg_fanfare", 0,  0);
        // A missing score key falls back to 0, so the counter then animates from 0 to 0.
        int score = JsonUtil.getJsonInt(scoreJson, "score", 0);
        BMFontTextView scoreText = (BMFontTextView)contentView.findViewById(R.id.tv_score);
        scoreText.setFontInfo(PuzzleResourceCache.getInstance().getBMFontInfo(0));
        scoreText.setAnimatedScore(score, 0, 500, null);
        SoundManager.getInstance().playSound("pg_score_up", 0,  400);
        String heartInfo = JsonUtil.getJsonString(scoreJson, "heart");
        if (heartInfo != null) {
            // Heart is read as slash-separated parts and only the third is shown, e.g. "3/5/12"
            // counts up to 12. With fewer than three parts the heart counter is left untouched,
            // and a non-numeric third part makes Integer.valueOf throw.
            String[] heartParts = heartInfo.split("/");
            if (heartParts.length > 2) {
                scoreText = (BMFontTextView)contentView.findViewById(R.id.tv_heart_count);
                scoreText.setFontInfo(PuzzleResourceCache.getInstance().getBMFontInfo(PuzzleResourceCache.BMFONT_RESULT_HEART));
                scoreText.setAnimatedScore(Integer.valueOf(heartParts[2]), 0, 500, null);
            }
        }

        try {
            AnimationDrawable ad = (AnimationDrawable)((ImageView)contentView.findViewById(R.id.iv_heart)).getDrawable();
            ad.start();
        } catch (Throwable e) {
            // 애니메이션을 시작할 수 없으면 무시
        }

        contentView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return contentView;
    }
}
