/*
 * Holds the friend list, turning each JSON record into a HelloPetFriend. It remembers whether the
 * page being loaded is the first, so the activity's callbacks can treat first-page data
 * differently. It also lets the activity reset slide tags, read the paging cursor, show the
 * refresh spinner and rebind rows.
 */
package com.qualavik.mylittlepet.ui.friend;

import android.content.Context;
import android.util.AttributeSet;

import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.ui.common.JSONListViewBase;

import org.json.JSONObject;

public class FriendListView extends JSONListViewBase<HelloPetFriend> {
    boolean firstPage = true;

    public FriendListView(Context context) {
        super(context);
    }

    public FriendListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the tag of every loaded friend to 0, closing any rows that were slid open; with no
     * adapter it returns at once.
     */
    public void clearFriendTags() {
        if (adapter == null) {
            return;
        }

        int count = items.size();
        for (int i=0; i<count; i++) {
            HelloPetFriend item = items.get(i);
            item.setTag(0);
        }
    }

    @Override
    protected void loadPage(int pageIndex) {
        // Page index 0 sets firstPage to true and any higher index sets it to false. The flag is
        // set before super.loadPage so that callbacks fired during the load see the right value.
        this.firstPage = (pageIndex < 1);
        super.loadPage(pageIndex);
    }

    @Override
    protected HelloPetFriend convertItem(JSONObject obj) {
        return new HelloPetFriend(obj);
    }

    public int getPrevUid() {
        return prevUid;
    }

    public boolean isFirstPage() {
        return firstPage;
    }

    public void showLoadingProgress(boolean refresh) {
        refreshLayout.setRefreshing(refresh);
    }

    public void updateChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
