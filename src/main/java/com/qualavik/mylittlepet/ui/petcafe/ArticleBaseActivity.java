/*
 * Base screen for pet cafe articles, driven by ArticleCardView callbacks. For a like toggle or a
 * confirmed delete, the card's ArticleData is first stored in articleData, then an ApiCommand is
 * posted behind a progress dialog. Its completion callback hides the progress and routes the
 * result to handleLikeResult or handleDeleteResult. Each of these shows the server's error message
 * on a non-zero error code, and otherwise updates state and calls the subclass hook onLikeUpdated
 * or onArticleDeleted. buildBanMessage separately turns the static banInfo JSON into a ban notice
 * for the current moment.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import lib.command.ApiCommand;
import lib.command.Command;
import lib.util.DialogUtil;
import lib.util.JsonUtil;

import android.content.DialogInterface;
import android.text.format.Time;

import com.qualavik.mylittlepet.core.ApiUrl;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import org.json.JSONObject;

/**
 * 펫카페 (중)게시글을 보여주는 Activity의 공통 부분
 */
public abstract class ArticleBaseActivity extends BaseActivity implements ArticleCardView.ArticleCardListener {
    /**
     * Static, so one value is shared by every instance. buildBanMessage reads banBeginDate and
     * banEndDate from it as seconds, and banPeriod as days.
     */
    static JSONObject banInfo;

    /**
     * The article last acted on. It is overwritten by each like or delete action, and the result
     * handlers act on whatever it holds when the response arrives.
     */
    ArticleData articleData;

    protected abstract void onArticleDeleted();

    //===============================================================================================
    // (중)게시글 좋아요 설정
    
    protected abstract void onLikeUpdated();

    /**
     * Flipping the liked flag on success assumes the request asked for the opposite of the current
     * state, which is what toggleLikeArticle sends. A failure leaves the data unchanged and skips
     * onLikeUpdated.
     */
    protected void handleLikeResult(ApiCommand cmd) {
        if (cmd.getErrorCode() != 0) {
            DialogUtil.showAlertOK(this, cmd.getErrorMsg());
            return;
        }

        articleData.updateLiked( ! articleData.isLiked());
        onLikeUpdated();
    }

    //===============================================================================================
    // 펫카페 (중)게시글을 삭제 합니다.
    
    protected void handleDeleteResult(ApiCommand cmd) {
        // A failed delete stops at the alert, so onArticleDeleted runs only after the server
        // reports error code 0.
        if (cmd.getErrorCode() != 0) {
            DialogUtil.showAlertOK(this, cmd.getErrorMsg());
            return;
        }

        onArticleDeleted();
    }

    //===============================================================================================
    // ArticleCardListener
    // (중)게시글 작성자 차단 설정
    
    @Override
    public void confirmBlockUser(ArticleCardView articleCardView) {

    }

    @Override
    public void confirmDeleteCard(ArticleCardView articleCardView) {
        // Stored before the dialog opens because the confirm button calls requestDeleteArticle,
        // which reads articleUid from this field; cancelling sends nothing.
        articleData = articleCardView.getArticleData();

        DialogUtil.showAlertConfirm(this, getString(R.string.petcafe_alert_delete_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestDeleteArticle();
                    }
                },null);
    }

    protected void requestDeleteArticle() {
        DialogUtil.showProgress(this);

        // Posts only articleUid. The progress shown above is hidden in the callback before the
        // result is handled.
        ApiCommand cmd = new ApiCommand(this, ApiUrl.getAPIUrl("DeleteArticle"));
        cmd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                DialogUtil.hideProgress();

                handleDeleteResult((ApiCommand)cmd);

            }
        });
        cmd.addPostBodyVariable("articleUid", articleData.getArticleUid());
        cmd.execute();
    }

    // (중)게시글 금지 정보 메시지 생성
    String buildBanMessage() {
        // Stays null when banInfo is absent or the current time is outside the ban window, so
        // callers must handle a null message.
        String banMsg = null;

        if (banInfo != null) {
            // 금지 시작일, 종료일 구하기
            long curTime = System.currentTimeMillis();
            // Server values are seconds, scaled to milliseconds to compare with currentTimeMillis.
            // A missing banEndDate gives 0, so the window check fails and no message is built.
            long banBeginDate = JsonUtil.getJsonLong(banInfo, "banBeginDate", 0L) * 1000L;
            long banEndDate = JsonUtil.getJsonLong(banInfo, "banEndDate", 0L) * 1000L;

            // 현재 금지 중이라면
            if (curTime > banBeginDate && curTime < banEndDate) {
                int banPeriod = JsonUtil.getJsonInt(banInfo, "banPeriod", 0);
                // Integer division picks the unit: 14 days gives 2 weeks, 10 days gives 1 week
                // (the extra 3 days are dropped), and 5 days gives 0 weeks, so the day string
                // shows 5.
                int banWeek = banPeriod / 7;

                String banPeriodStr;
                if (banWeek > 0)
                    banPeriodStr = String.format(getString(R.string.petcafe_ui_ban_week), banWeek);
                else
                    banPeriodStr = String.format(getString(R.string.petcafe_ui_ban_day), banPeriod);

                // Time.month is zero-based, hence the +1. The begin text includes the year, while
                // the end text shows only month and day.
                Time tm = new Time();
                tm.set(banBeginDate);
                String banBeginStr = String.format(getString(R.string.petcafe_ui_ban_begin_date),
                        "" + tm.year, "" + (tm.month + 1), "" + tm.monthDay);

                tm.set(banEndDate);
                String banEndStr = String.format(getString(R.string.petcafe_ui_ban_end_date),
                        "" + (tm.month + 1), "" + tm.monthDay);

                // 금지 안내
                banMsg = String.format(getString(R.string.petcafe_alert_banned),
                        banPeriodStr, banBeginStr, banEndStr);
            }
        }

        return banMsg;
    }

    //===============================================================================================
    // 펫카페 (중)게시글 좋아요 토글
    
    @Override
    public void toggleLikeArticle(ArticleCardView articleCardView) {
        articleData = articleCardView.getArticleData();

        // The request asks for the opposite of the current state, sent as "Y" or "N". The local
        // flag changes only when handleLikeResult sees success.
        boolean likeSet = !articleData.isLiked();

        // JSON 요청
        DialogUtil.showProgress(this);

        ApiCommand cmd = new ApiCommand(this, ApiUrl.getAPIUrl("SetArticleLike"));
        cmd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                DialogUtil.hideProgress();

                handleLikeResult((ApiCommand)cmd);

            }
        });
        cmd.addPostBodyVariable("like", likeSet ? "Y" : "N");
        cmd.addPostBodyVariable("articleUid", articleData.getArticleUid());
        cmd.execute();

    }
}
