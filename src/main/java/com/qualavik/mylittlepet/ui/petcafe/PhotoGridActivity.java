/*
 * Shows a three-column grid of photo articles, fetched page by page from the "GetPhotoList" API,
 * with pull-to-refresh and two sort modes. Every load goes through loadArticles, which keeps at
 * most one request in pendingRequest. Its callback hands the response to applyListResponse, which
 * fills the adapter and moves the paging cursor prevUid forward. The adapter's getView binds each
 * cell and also asks for the next page when the grid nears its end, but only while hasMore is set
 * and no request is in flight. Event 71 from EventDispatcher removes one member's articles from
 * the loaded list; the observer is registered in onCreate and unregistered in onDestroy.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualavik.mylittlepet.data.MString;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import app.command.ApiRequest;
import app.command.Command;
import app.command.EventDispatcher;

import util.DisplayUtil;
import util.JsonUtil;
import util.PrefStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoGridActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, EventDispatcher.EventObserver {
    void initViews() {
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.view_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);

        gridView = (GridView)findViewById(R.id.grid_view);

        // Cells are recycled: the row is inflated and sized only when convertView is null, while
        // bindPhotoItem runs on every call so that a reused row shows the new item.
        adapter = new ArrayAdapter<ArticleData>(this, 0) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View row_v = convertView;
                if (row_v == null) {
                    row_v = inflateView(R.layout.row_photo_item);
                    View v = row_v.findViewById(R.id.layer_photo);
                    // Every cell is itemSize by itemSize, so the photos fill the grid as squares.
                    v.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
                }
                ArticleData item = getItem(position);
                bindPhotoItem(row_v, item);

                // scroll to end listener여기 있음
                if (hasMore && position >= this.getCount() - 12 && pendingRequest == null) {
                    loadArticles(false);
                }
                return row_v;
            }
        };

        gridView.setAdapter(adapter);

        // sort
        findViewById(R.id.tv_recent_hot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortMode("NEW");
            }
        });
        findViewById(R.id.tv_issue_hot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortMode("HOT");
            }
        });
    }

    /**
     * Shows the first Photo-type media of the article; an article with no media or no photo
     * returns early, leaving whatever a recycled row showed last.
     */
    void bindPhotoItem(@NonNull View v, @NonNull ArticleData item) {
        ArticleMediaData[] mediaList = item.getMediaData();
        if (mediaList == null || mediaList.length == 0)
            return;

        ArticleMediaData mediaData = null;
        for (ArticleMediaData media : mediaList) {
            if (media.getMediaType() != ArticleMediaData.MediaType.Photo)
                continue;
            mediaData = media;
            break;
        }
        if (mediaData == null)
            return;

        String url = mediaData.getUrl();
        SimpleDraweeView img_v = (SimpleDraweeView) v.findViewById(R.id.iv_photo);
        img_v.setImageURI(Uri.parse(url));
        // The article is stored on the image view so the click handler reads the item bound at
        // click time, not the one bound when the listener was made.
        img_v.setTag(item);

        img_v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArticleData data = (ArticleData)v.getTag();
                openArticleDetail(data);
            }
        });
    }

    void openArticleDetail(ArticleData item) {
        Intent intent = new Intent(this, ArticleDetailActivity.class);
        intent.putExtra("articleData", item);

        startActivity(intent);
    }

    /**
     * Width and height of each grid cell, a third of the display width.
     */
    int itemSize;
    GridView gridView;
    ArrayAdapter<ArticleData> adapter;
    SwipeRefreshLayout swipeRefresh;
    /**
     * prevUid is the paging cursor returned by the server, and null means the next response is a
     * first page; target is the sort mode sent as "target".
     */
    String prevUid, target;
    /**
     * Taken from the last response's "hasMore" field, where only "Y" counts as true.
     */
    boolean hasMore;
    /**
     * The request in flight, or null; loadArticles cancels it before starting another one, and its
     * callback clears it.
     */
    ApiRequest pendingRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For example, a display width of 1080 gives 360-pixel cells; integer division drops any
        // remainder.
        itemSize = DisplayUtil.getDisplayWidth(false) / 3;
        target = getIntent().getStringExtra("target");

        setContentView(R.layout.activity_photo_grid);
        initViews();

        // Starts the first load and bolds the "recent" tab; initViews must run first because
        // loadArticles uses swipeRefresh and the adapter.
        setSortMode("NEW");
        EventDispatcher.getInstance().registerObserver(71, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a late response from being applied after the activity is gone.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }

        EventDispatcher.getInstance().unregisterObserver(71, this);
    }

    @Override
    public void onEventDispatched(int event_id, Object data) {
        switch (event_id) {
            case 71:
                // The gridView check skips the removal if the views were never set up.
                if (gridView != null)
                    blockMemberUid((String)data);
        }
    }

    /**
     * Walks the adapter from the end so that removing an item does not shift the positions still
     * to be visited; only Article-type items whose registering uid equals memberUid are removed.
     */
    public void blockMemberUid(String memberUid) {
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            ArticleData item = adapter.getItem(i);
            if (item.getArticleType() == BaseArticleData.ArticleType.Article && memberUid.equals(item.getRegUid())) {
                adapter.remove(item);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRefresh() {
        loadArticles(true);
    }

    /**
     * A sort change always reloads from the first page, then bolds the chosen tab label and resets
     * the other one to plain text; any mode other than "NEW" bolds the hot tab.
     */
    void setSortMode(String mode) {
        target = mode;
        loadArticles(true);

        if ("NEW".equals(mode)) {
            ((TextView) findViewById(R.id.tv_recent_hot)).setText(Html.fromHtml("<B>" + getString(R.string.petcafe_ui_recent_hot) + "</B>"));
            ((TextView) findViewById(R.id.tv_issue_hot)).setText(Html.fromHtml(getString(R.string.petcafe_ui_issue_hot)));
        } else {
            ((TextView) findViewById(R.id.tv_issue_hot)).setText(Html.fromHtml("<B>" + getString(R.string.petcafe_ui_issue_hot) + "</B>"));
            ((TextView) findViewById(R.id.tv_recent_hot)).setText(Html.fromHtml(getString(R.string.petcafe_ui_recent_hot)));
        }
    }

    /**
     * A reload clears prevUid, so the request goes out without a cursor and the refresh spinner
     * shows; a paging call keeps prevUid and sends it. Either way the earlier request is cancelled
     * first, so only the latest response reaches applyListResponse.
     */
    void loadArticles(boolean reload) {
        if (pendingRequest != null)
            pendingRequest.cancel();

        if (reload) {
            prevUid = null;
            this.swipeRefresh.setRefreshing(true);
        }

        pendingRequest = new ApiRequest(this, PetUtils.getAPIUrl("GetPhotoList"));
        if (prevUid != null)
            pendingRequest.addPostBodyVariable("prevUid", prevUid);
        pendingRequest.addPostBodyVariable("target", target);

        // The language filter comes from the stored petcafe language setting, falls back to
        // MString's country code, and is sent upper-cased.
        String langFilter = PrefStore.getConfigString(this, "setting.language.petcafe", MString.getCountryCode()).toUpperCase();
        pendingRequest.addPostBodyVariable("langFilter", langFilter);

        pendingRequest.setOnCommandResult(new Command.CommandListener() {
            @Override public void onCommandCompleted(Command command) {
                // Cleared before the destroyed check, so the field never keeps a finished request.
                pendingRequest = null;
                if (destroyed)
                    return;
                swipeRefresh.setRefreshing(false);
                applyListResponse((ApiRequest)command);
            }
        });

        pendingRequest.execute();
    }

    void applyListResponse(ApiRequest cmd) {
        if (cmd.getErrorCode() != 0)
            showErrorMessage(cmd.getErrorMsg());
        else {
            // A null prevUid here means this response answers a reload, so the old items are
            // cleared only once the new first page has arrived without an error.
            if (prevUid == null) {
                adapter.clear();
            }
            prevUid = JsonUtil.getJsonString(cmd.getBody(), "prevUid");
            hasMore = "Y".equals(JsonUtil.getJsonString(cmd.getBody(), "hasMore"));

            int l, i;
            JSONArray list = JsonUtil.getJsonArray(cmd.getBody(), "articleList");
            if (list != null) {
                l = list.length();
                for (i = 0; i < l; i++) {
                    JSONObject o = JsonUtil.getJsonObject(list, i);
                    ArticleData item = new ArticleData(o);
                    // Items from blocked users are skipped, so a page can add fewer items than the
                    // server returned.
                    if (MyProfile.getBlockUser().isBlockedUser(item.getRegUid())) {
                        continue;
                    }
                    adapter.add(item);
                }
            }
            // The empty message shows only when nothing at all is loaded, not when a later page
            // comes back empty.
            if (adapter.getCount() == 0) {
                showErrorMessage(getString(R.string.petcafe_ui_user_empty_text));
            } else {
                showErrorMessage(null);
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null message hides the error view; otherwise newlines become line breaks, because the text
     * is rendered as HTML.
     */
    void showErrorMessage(String msg) {
        TextView tv_error = (TextView)findViewById(R.id.tv_error_message);
        if (msg != null) {
            tv_error.setText(Html.fromHtml(msg.replace("\n", "<BR/>")));
            tv_error.setVisibility(View.VISIBLE);
        } else {
            tv_error.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getTrackingName() {
        return "PhotoGrid";
    }
}
