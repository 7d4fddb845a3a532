/*
 * Shared behaviour for screens that list article cards. It handles the card listener callbacks for
 * liking, deleting and blocking: it asks for confirmation where needed, shows a progress dialog,
 * sends an ApiRequest and handles the result when it completes. Subclasses refresh their own views
 * through onArticleDeleted and onArticleLikeChanged. The card being acted on is kept in
 * selectedArticle between the request and its result, and while the activity is resumed it starts
 * any Intent delivered through event 91.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import app.command.ApiRequest;
import app.command.Command;
import app.command.EventDispatcher;
import util.Dialogs;

// Base Activity for pet cafe screens that show ArticleCardView items
public abstract class PetCafeArticleActivity extends BaseActivity implements ArticleCardViewListener {
    /**
     * Set by toggleLikeArticle and confirmDeleteCard and read by deleteArticle and
     * handleLikeResult, so it must be assigned before those requests are sent.
     */
    ArticleData selectedArticle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fetchUserData(true, 128);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registration follows onResume and onPause, so Intents dispatched while this screen is
        // paused are not started by it.
        EventDispatcher.getInstance().unregisterObserver(91, startIntentObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventDispatcher.getInstance().registerObserver(91, startIntentObserver);
    }

    protected abstract void onArticleDeleted();
    protected abstract void onArticleLikeChanged();

    protected void handleDeleteResult(ApiRequest r) {
        // Any nonzero error code shows the server message and skips the subclass callback.
        if (r.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, r.getErrorMsg());
            return;
        }
        onArticleDeleted();
    }

    /**
     * Sends the block for the article's author. The article is attached as request data so
     * handleBlockUserResult can recover which uid to store.
     */
    void blockUser(final ArticleData article) {
        Dialogs.showProgress(this);

        ApiRequest r = new ApiRequest(this, PetUtils.getAPIUrl("SetBlockUser"));
        r.addPostBodyVariable("targetUid", article.getFriendInfo().getMemberUid());
        r.addPostBodyVariable("articleUid", article.getArticleUid());
        r.setData(article);
        r.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // Returns without touching dialogs once destroyed is set.
                if (destroyed) return;
                Dialogs.hideProgress(PetCafeArticleActivity.this);
                handleBlockUserResult((ApiRequest) command);
            }
        });
        r.execute();
    }

    /**
     * Returns true only when the server accepted the block and the uid was added to the local
     * block list, letting overriding subclasses decide whether to do more.
     */
    protected boolean handleBlockUserResult(ApiRequest r) {
        if (r.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, r.getErrorMsg());
            return false;
        }
        // remember the blocked user locally
        ArticleData article = (ArticleData)r.getData();
        MyProfile.getBlockUser().addBlockUser(article.getFriendInfo().getMemberUid());
        return true;
    }

    protected void deleteArticle() {
        Dialogs.showProgress(this);

        ApiRequest r = new ApiRequest(this, PetUtils.getAPIUrl("DeleteArticle"));
        r.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                Dialogs.hideProgress(PetCafeArticleActivity.this);
                handleDeleteResult((ApiRequest) command);
            }
        });
        // Uses selectedArticle, which confirmDeleteCard set before showing the confirmation
        // dialog.
        r.addPostBodyVariable("articleUid", selectedArticle.getArticleUid());
        r.execute();
    }

    protected void handleLikeResult(ApiRequest r) {
        if (r.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, r.getErrorMsg());
            return;
        }
        // The local flag flips only after the server succeeds, so a failed request leaves the card
        // unchanged; on success an unliked article becomes liked, and a liked one becomes unliked.
        selectedArticle.updateLiked(!selectedArticle.isLiked());
        onArticleLikeChanged();
    }
    @Override
    public void toggleLikeArticle(ArticleCardView cardView) {
        // Users not yet allowed into the pet cafe get an alert built from the count in
        // RawDataCache, and no request is sent.
        if (MyProfile.getProfile().isAllowPetcafe() == false) {
            Dialogs.showAlertOK(this, String.format(getString(R.string.like_constraints), RawDataCache.getInstance().getPetCafeAllowCnt()));
            return;
        }
        selectedArticle = cardView.getArticleData();
        // Asks for the opposite of the current state: "Y" when the article is not liked, "N" when
        // it is.
        final boolean liked = !selectedArticle.isLiked();
        Dialogs.showProgress(this);

        ApiRequest r = new ApiRequest(this, PetUtils.getAPIUrl("SetArticleLike"));
        r.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                Dialogs.hideProgress(PetCafeArticleActivity.this);
                handleLikeResult((ApiRequest) command);
            }
        });
        r.addPostBodyVariable("like", liked ? "Y" : "N");
        r.addPostBodyVariable("articleUid", selectedArticle.getArticleUid());
        r.execute();
    }

    @Override
    public void confirmDeleteCard(ArticleCardView cardView) {
        selectedArticle = cardView.getArticleData();

        Dialogs.showAlertConfirm(this, getString(R.string.petcafe_alert_delete_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteArticle();
                    }
                }, null);
    }

    @Override
    public void confirmBlockUser(ArticleCardView cardView) {
        final ArticleData article = cardView.getArticleData();
        String userName = article.getFriendInfo().getName();

        // The dialog shows the author's name. Only the block button calls blockUser, and cancel
        // does nothing.
        Dialogs.showAlertConfirm(this, true, String.format(getString(R.string.petcafe_alert_block_user), userName), getString(R.string.common_button_block), getString(R.string.common_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        blockUser(article);
                    }
                }, null);
    }

    /**
     * Kept as a field so the same observer instance is registered in onResume and removed in
     * onPause.
     */
    EventDispatcher.EventObserver startIntentObserver = new EventDispatcher.EventObserver() {
        @Override
        public void onEventDispatched(int eventCode, Object userData) {
            startActivity((Intent)userData);    // the event carries the Intent to start
        }
    };

}
