/*
 * Builds the pet-cafe feed rows from JSON by mapping each item's "type" string to a matching
 * article class, and hides plain articles whose author is blocked. The other methods change the
 * inherited listItems in place and notify the adapter at the same index, so only the affected rows
 * redraw. Uid lookups and member blocking only look at items whose articleType is Article, so
 * items of other types are never touched.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.controls.JSONListViewBase
import org.json.JSONObject

class ArticleListView: JSONListViewBase<BaseArticleData> {
    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    /**
     * Any type string not listed falls back to ArticleData, including a missing "type" that reads
     * as empty.
     */
    override fun parseItemData(data: JSONObject): BaseArticleData? {
        val type = JSONUtil.getJsonString(data, "type", "")!!
        if ("cookieChance" == type)
            return CookieChanceArticleData(data)
        if ("petInfo" == type)
            return PetInfoArticleData(data)
        if ("petRecommend" == type)
            return PetRecommendArticleData(data)
        if ("event" == type)
            return CommonInfoArticleData(data, ArticleType.Event)
        if ("info" == type)
            return CommonInfoArticleData(data, ArticleType.Info)
        if ("ad" == type)
            return CommonInfoArticleData(data, ArticleType.Ad)
        if ("nativeAd" == type)
            return NativeAdArticleData(data, ArticleType.NativeAd)
        if ("petChance2" == type)
            return PetChance2ArticleData(data)
        if ("pkgChance" == type)
            return PkgChanceArticleData(data)
        val articleData = ArticleData(data)
        val memberUid = articleData.friendInfo.memberUid
        // Blocking is checked only for this fallback, and a blocked author gives null instead of
        // an article.
        return if (MyProfile.mpBlockUser.isBlockedUser(memberUid)) null else articleData
    }

    /**
     * Swaps in the new data at the same index, so the row keeps its scroll position and only that
     * row is rebound.
     */
    fun updateArticle(newData: ArticleData) {
        val articleUid = newData.articleUid
        val cnt = listItems.size
        for(i in 0 until cnt) {
            val article = listItems[i]
            if (article.articleType == ArticleType.Article && articleUid == article.articleUid) {
                try {
                    listItems.removeAt(i)
                    listItems.add(i, newData)
                    adapter.notifyItemChanged(i)
                } catch(e: Throwable) {}
                // Stops at the first matching uid, so any later duplicates keep their old data.
                break
            }
        }
    }

    /**
     * Removes only the first match with that uid.
     */
    fun removeArticle(newData: ArticleData) {
        val articleUid = newData.articleUid
        val cnt = listItems.size
        for(i in 0 until cnt) {
            val article = listItems[i]
            if (article.articleType == ArticleType.Article && articleUid == article.articleUid) {
                listItems.removeAt(i)
                adapter.notifyItemRemoved(i)
                // The break is needed here, because after removeAt the indices shift and cnt is
                // stale, so continuing could read past the end.
                break
            }
        }
    }

    fun blockMemberUid(memberUid: String) {
        // Walks backwards so that removing index i does not shift the indices still to be visited,
        // and every post by that member is removed.
        for(i in listItems.size - 1 downTo 0) {
            val article = listItems[i]
            // The type check runs first, so the cast is applied only to Article items.
            if (article.articleType == ArticleType.Article && memberUid == (article as ArticleData).friendInfo.memberUid) {
                listItems.removeAt(i)
                adapter.notifyItemRemoved(i)
            }
        }
    }

    /**
     * Casts the layout manager to LinearLayoutManager, and gives RecyclerView.NO_POSITION (-1)
     * when no row is visible.
     */
    fun getLastVisiblePosition(): Int {
        return (listView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
    }

    fun getRawListView(): RecyclerView = listView
}
