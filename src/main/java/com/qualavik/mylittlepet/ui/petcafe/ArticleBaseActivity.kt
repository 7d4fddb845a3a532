/*
 * Base activity for pet-cafe article screens that turns article-card actions (delete, like, block,
 * report) into JSONCommand server requests and hands the resulting screen updates to subclasses
 * through handleUpdateArticleData and handleDeleteArticleData. Like and delete keep their target
 * in currentArticleData, and the response handlers read it back, so it must be set before each
 * request is sent. Event 91 carries an Intent that opens a detail screen and is observed only
 * between onResume and onPause. Event 101 carries an ArticleData to block and is observed from
 * initContentView until onDestroy, but it is acted on only after this activity has launched a
 * report screen.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.content.Intent
import android.os.Parcelable
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.popup.PopupButtonType
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.ui.etc.BugReportActivity

abstract class ArticleBaseActivity : BaseAppActivity(), ArticleCardViewListener {

    /**
     * Set by confirmDeleteCard and toggleLikeArticle before their requests, because the like and
     * delete response handlers dereference it with !! and would throw if it were null.
     */
    protected var currentArticleData : ArticleData? = null
    /**
     * Set to true only when a report screen is launched, and cleared when the content view resumes
     * or a block request starts, so event 101 is honoured only while a report opened from here is
     * pending.
     */
    private var handleBlockEvent = false
    //-------------------------------------------------------------------------
    // 디테일 화면 보기 이벤트 처리
    //-------------------------------------------------------------------------
    protected var showDetailListener: OnEventDispatchedListener = OnEventDispatchedListener { observerId, value ->
        var intent = value as Intent
        // The value is cast to Intent without a check, so a dispatch of any other type throws
        // ClassCastException.
        startActivity(intent)  // 상세보기 화면 열기
    }

    override fun initContentView() {
        requestAllUserData(true, 128)
        // Registered here and removed only in onDestroy, so block events sent while the report
        // screen covers this activity are still received.
        EventDispatcher.registerObserver(101, blockEventListener)
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so only a resumed screen reacts to detail
        // requests.
        EventDispatcher.registerObserver(91, showDetailListener)
    }

    override fun onContentViewResume() {
        super.onContentViewResume()
        handleBlockEvent = false
    }

    override fun onPause() {
        super.onPause()
        EventDispatcher.unregisterObserver(91, showDetailListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventDispatcher.unregisterObserver(101, blockEventListener)
    }

    protected abstract fun handleUpdateArticleData();
    protected abstract fun handleDeleteArticleData();

    protected fun handleDeleteAritcleCommand(command: JSONCommand) {
        if (command.isFailed) {
            showMessage(command.errorMsg)
            return
        }
        handleDeleteArticleData()
    }

    protected fun handleLikeArticleCommand(command: JSONCommand) {
        if (command.isFailed) {
            showMessage(command.errorMsg)
            return
        }
        // The local flag is flipped only after the server succeeds. For example, isLiked false
        // leads to a request with like=Y, and on success updateLiked(true) is called before the
        // subclass redraws.
        currentArticleData!!.updateLiked(!currentArticleData!!.isLiked)      // like 값 업데이트
        handleUpdateArticleData()
    }

    protected fun requestDeleteAritcle() {
        showLoadingPopupView()
        var command = JSONCommand(AppInstance.getAPIUrl("DeleteArticle"))
            .param("articleUid", currentArticleData!!.articleUid)
            .listener { command ->
                if (isActivityDestroyed) return@listener
                hideLoadingPopupView()
                handleDeleteAritcleCommand(command as JSONCommand)
            }
            .execute()
    }

    override fun confirmDeleteCard(cardView: ArticleCardView) {
        currentArticleData = cardView.articleData
        // currentArticleData is assigned before the popup is shown because requestDeleteAritcle
        // reads it when the user confirms.
        showConfirmMessage(getString(R.string.petcafe_alert_delete_confirm), { popupView -> requestDeleteAritcle() }, null)
    }

    override fun confirmBlockUser(cardView: ArticleCardView) {
        var articleData = cardView.articleData!!
        var msg = String.format(getString(R.string.petcafe_alert_block_user), articleData.friendInfo.name)
        // The confirm lambda captures this card's articleData directly instead of using
        // currentArticleData, so a later like or delete cannot change which user gets blocked.
        showConfirmMessage(msg, { popupView -> setSetBlockUserRequest(articleData)}, null)
            .buttonText(PopupButtonType.OK, getString(R.string.common_button_block))
    }

    override fun showMorePopup(cardView: ArticleCardView) {
        MoreMenuPopupView(this, popupController as LightPopupViewController, cardView) {
            when (it.id) {
                R.id.tvBlockUser -> confirmBlockUser(cardView)
                R.id.tvReportUser -> reportUser(cardView)
                else -> reportPost(cardView)
            }
        }.show()
    }

    override fun toggleLikeArticle(cardView: ArticleCardView) {
        // Profiles not allowed in the pet cafe get a message showing RawData's allowed count, and
        // no request is sent.
        if (MyProfile.mpProfile.isAllowPetcafe == false) {
            showMessage(String.format(getString(R.string.like_constraints), RawData.current.petCafeAllowCnt))
            return
        }
        var articleData = cardView.articleData
        currentArticleData = articleData

        // The requested state is the inverse of the card's current state: a liked card sends "N"
        // and an unliked card sends "Y".
        var isSet = !articleData!!.isLiked
        showLoadingPopupView()
        var command = JSONCommand(AppInstance.getAPIUrl("SetArticleLike"))
                .param("like", if (isSet) "Y" else "N")
                .param("articleUid", currentArticleData!!.articleUid)
                .listener { command ->
                    if (isActivityDestroyed) return@listener
                    hideLoadingPopupView()
                    handleLikeArticleCommand(command as JSONCommand)
                }
                .execute()
    }

    //-------------------------------------------------------------------------
    // 신고
    //-------------------------------------------------------------------------
    private fun reportUser(cardView: ArticleCardView) {
        handleBlockEvent = true
        var intent = Intent(this, BugReportActivity::class.java)
        intent.putExtra("reportType", "user")
        intent.putExtra("articleUid", cardView.articleData?.articleUid)
        // A null articleData puts a null extra, so BugReportActivity receives no article.
        intent.putExtra("articleData", cardView.articleData as Parcelable?)
        startActivity(intent)
    }

    private fun reportPost(cardView: ArticleCardView) {
        handleBlockEvent = true
        var intent = Intent(this, BugReportActivity::class.java)
        intent.putExtra("reportType", "post")
        intent.putExtra("articleUid", cardView.articleData?.articleUid)
        intent.putExtra("articleData", cardView.articleData as Parcelable?)
        startActivity(intent)
    }

    private fun setSetBlockUserRequest(articleData : ArticleData) {
        // The flag is cleared before sending, so another event 101 arriving during this request
        // does not start a second block request.
        handleBlockEvent = false
        showLoadingPopupView()
        var command = JSONCommand(AppInstance.getAPIUrl("SetBlockUser"))
            .param("targetUid", articleData.friendInfo.memberUid)
            .param("articleUid", articleData.articleUid)
            .data(articleData)
            .listener { command ->
                if (isActivityDestroyed) return@listener
                hideLoadingPopupView()
                this.handleSetBlockUserCommand(command as JSONCommand)
            }
            .execute()
    }

    /**
     * On success this records the member uid in MyProfile.mpBlockUser and returns true. On failure
     * it shows the error and returns false, which lets overriding subclasses decide whether to
     * refresh.
     */
    protected open fun handleSetBlockUserCommand(command: JSONCommand) : Boolean {
        if (command.isFailed) {
            showMessage(command.errorMsg)
            return false
        }

        var articleData = command.data as ArticleData
        MyProfile.mpBlockUser.addBlockUser(articleData.friendInfo.memberUid)
        return true
    }

    //-------------------------------------------------------------------------
    // 사용자 정보 차단 이벤트 처리
    //-------------------------------------------------------------------------
    protected var blockEventListener: OnEventDispatchedListener = OnEventDispatchedListener { observerId, value ->
        var articleData = value as? ArticleData? ?: return@OnEventDispatchedListener
        if (handleBlockEvent) {

            setSetBlockUserRequest(articleData)
        }
        return@OnEventDispatchedListener
    }
}
