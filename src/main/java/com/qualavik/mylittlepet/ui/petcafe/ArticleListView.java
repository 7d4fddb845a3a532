/*
 * Turns each JSON item of a pet-cafe list into a typed article object, choosing the class from its
 * "type" string; any other type becomes a plain ArticleData. For ArticleData it returns null
 * instead when friend info or member uid is missing or the member is blocked. The public methods
 * change the inherited items list in place and tell the inherited adapter which position changed,
 * so the RecyclerView animates only that row. Only entries whose type is Article are matched by
 * uid or member.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.ui.common.JSONListViewBase;

import util.JsonUtil;

import org.json.JSONObject;

public class ArticleListView extends JSONListViewBase<BaseArticleData> {
    public ArticleListView(Context context) {
        super(context);
    }

    public ArticleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected BaseArticleData convertItem(JSONObject jsonItem) {
        // Comparing "literal".equals(type) gives false for a missing type, so such items fall
        // through to ArticleData.
        String type = JsonUtil.getJsonString(jsonItem, "type");
        if ("cookieChance".equals(type)) {
            CookieChanceArticleData data = new CookieChanceArticleData(jsonItem);
            return data;
        } else if ("petInfo".equals(type)) {
            PetInfoArticleData data = new PetInfoArticleData(jsonItem);
            return data;
        } else if ("petRecommend".equals(type)) {
            PetRecommendArticleData data = new PetRecommendArticleData(jsonItem);
            return data;
        } else if ("event".equals(type)) {
            CommonInfoArticleData data = new CommonInfoArticleData(jsonItem, BaseArticleData.ArticleType.Event);
            return data;
        } else if ("info".equals(type)) {
            CommonInfoArticleData data = new CommonInfoArticleData(jsonItem, BaseArticleData.ArticleType.Info);
            return data;
        } else if ("ad".equals(type)) {
            CommonInfoArticleData data = new CommonInfoArticleData(jsonItem, BaseArticleData.ArticleType.Ad);
            return data;
        } else if ("nativeAd".equals(type)) {
            NativeAdArticleData data = new NativeAdArticleData(jsonItem, BaseArticleData.ArticleType.NativeAd);
            return data;
        } else if ("petChance2".equals(type)) {
            PetChance2ArticleData data = new PetChance2ArticleData(jsonItem);
            return data;
        } else if ("pkgChance".equals(type)) {
            PkgChanceArticleData data = new PkgChanceArticleData(jsonItem);
            return data;
        } else {
            ArticleData data = new ArticleData(jsonItem);

            // 정보가 없으면 리스트에 표시하지 않음.
            HelloPetFriend friendInfo = data.getFriendInfo();
            if ( friendInfo == null)
                return null;

            // uid 가 없으면 표시하지 않음
            String memberUid = friendInfo.getMemberUid();
            if ( memberUid == null)
                return null;

            // 차단한 멤버 목록인 경우 표시하지 않음.
            if (MyProfile.getBlockUser().isBlockedUser(memberUid))
                return null;
            return  data;
        }
    }

    public void updateArticle(ArticleData article) {
        String articleUid = article.getArticleUid();
        // Replaces the first Article entry with a matching uid at the same index. Any throwable
        // during the swap is ignored, and the search ends after the first match either way.
        int cnt = items.size();
        for(int i=0; i<cnt; i++) {
            BaseArticleData articleData = items.get(i);
            if ( articleData.getArticleType() != BaseArticleData.ArticleType.Article)
                continue;
            if ( articleUid.equals(articleData.getArticleUid())) {
                try {
                    items.remove(i);
                    items.add(i, article);
                    adapter.notifyItemChanged(i);
                } catch (Throwable ignored) {
                }
                return;
            }
        }
    }

    public void removeArticle(ArticleData article) {
        String articleUid = article.getArticleUid();
        int cnt = items.size();
        // Removes only the first matching Article entry and notifies that position.
        for(int i=0; i<cnt; i++) {
            BaseArticleData articleData = items.get(i);
            if ( articleData.getArticleType() != BaseArticleData.ArticleType.Article)
                continue;
            if ( articleUid.equals(articleData.getArticleUid())) {
                items.remove(i);
                adapter.notifyItemRemoved(i);
                return;
            }
        }
    }

    public void blockMemberUid(String memberUid) {
        int cnt = items.size();
        // Walks backward so a removal doesn't shift the entries still to be checked, and every
        // Article entry by this member is removed.
        for (int i = cnt - 1; i >= 0; i--) {
            BaseArticleData articleData = items.get(i);
            if ( articleData.getArticleType() != BaseArticleData.ArticleType.Article)
                continue;
            // The cast to ArticleData is reached only for entries typed Article.
            if (memberUid.equals(((ArticleData) articleData).getFriendInfo().getMemberUid())) {
                items.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    public  RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    public int getLastVisiblePosition() {
        // The cast requires the RecyclerView to use a LinearLayoutManager, or a ClassCastException
        // is thrown.
        LinearLayoutManager manager = (LinearLayoutManager)recyclerView.getLayoutManager();
        int lastVisiblePos = manager.findLastVisibleItemPosition();
        return lastVisiblePos;
    }

    public RecyclerView getRawListView() {
        return recyclerView;
    }
}
