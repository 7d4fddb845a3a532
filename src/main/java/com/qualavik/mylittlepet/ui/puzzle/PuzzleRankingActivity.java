/*
 * Shows a paged, tabbed ranking list for the puzzle game. Each tab sets rankType and reloads the
 * JSONListView, which calls back into this listener to build requests, parse pages and bind rows.
 * parseItems writes a computed rank into each row's JSON, and RankingViewHolder reads it back when
 * binding. The player's own rank for each tab is cached in myRanks from the myRank field of
 * responses and shown above the list, and tapping a row opens that member's profile.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.JSONListView;
import com.qualavik.mylittlepet.ui.common.JSONListViewBase;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import app.command.ApiRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.DateTimeUtils;
import util.JsonUtil;
import util.StringHelper;

public class PuzzleRankingActivity extends BaseActivity implements JSONListViewBase.JSONListEventListener, View.OnClickListener {
    JSONListView listView;
    /**
     * Cached own rank per tab, indexed by rankType; 0 means not yet known and is shown as "-".
     */
    int[] myRanks;
    int rankType;
    /**
     * The 1-based page number of the last request, which getPrevUid also returns as the next-page
     * marker.
     */
    int page;
    int itemCount;
    /**
     * Smallest score, or level on tab 2, seen so far across the loaded pages; 0 marks that nothing
     * has been counted yet.
     */
    int lowestValue;
    /**
     * Rank given to the last row of the previous page, so a tie across a page boundary keeps that
     * rank.
     */
    int lastRank;

    @Override
    public boolean needPauseAPICommand(ApiRequest apiCmd) {
        return false;
    }

    @Override
    public ApiRequest getAPICommand(JSONListViewBase listView, int page) {
        // The list passes a 0-based page; the request and getPrevUid use it plus one, so the first
        // call sends page=1.
        this.page = page + 1;
        ApiRequest cmd = new ApiRequest(this, PetUtils.getAPIUrl("GetGameRankList"));
        // Tabs 0, 1 and 2 are sent as type 1, 2 and 3.
        cmd.addPostBodyVariable("type", "" + (rankType + 1));
        cmd.addPostBodyVariable("page", "" + this.page);
        return cmd;
    }

    @Override
    public boolean onJSONError(ApiRequest request) {
        return false;
    }

    @Override
    public int getPrevUid(JSONListViewBase listView, JSONObject json) {
        String hasMore = JsonUtil.getJsonString(json, "hasMore");
        // Returns the current page while hasMore is "Y" and -1 otherwise; any other or missing
        // value counts as no more pages.
        return "Y".equals(hasMore) ? page : -1;
    }

    @Override
    public void onJSONListViewStateChange(JSONListViewBase listView, boolean isLoading, int status) {

    }

    void initViews() {
        myRanks = new int[3];
        for(int i = 0;i <myRanks.length; i++) {
            myRanks[i] = 0;
        }

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.tv_friend_score_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(0);
            }
        });
        findViewById(R.id.tv_score_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);
            }
        });
        findViewById(R.id.tv_level_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(2);
            }
        });

        listView = (JSONListView)findViewById(R.id.list_view);
        listView.setJSONListEventListener(this);
        listView.setEmptyView(findViewById(R.id.tv_empty_list));

        // This call must come after listView is assigned, because selectTab calls
        // listView.reloadList.
        selectTab(0);
    }

    @Override
    protected String getTrackingName() {
        return "퍼즐랭킹";
    }

    void selectTab(int tabIndex) {
        // rankType changes before reloadList because getAPICommand and parseItems read it for the
        // new tab.
        rankType = tabIndex;
        page = 0;
        listView.reloadList();

        TextView tv = findViewById(R.id.tv_friend_score_tab);
        tv.setSelected(rankType == 0);
        tv.setTypeface(rankType == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        tv = findViewById(R.id.tv_score_tab);
        tv.setSelected(rankType == 1);
        tv.setTypeface(rankType == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        tv = findViewById(R.id.tv_level_tab);
        tv.setSelected(rankType == 2);
        tv.setTypeface(rankType == 2 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        refreshMyRank();
    }

    void refreshMyRank() {
        // Shows the cached rank for the current tab, formatted by getCommaNumber, or "-" while it
        // is still 0.
        int rank = myRanks[rankType];

        if(rank != 0) {
            String rankString = StringHelper.getCommaNumber(rank);
            ViewAnimationHelper.setTextView(this, R.id.tv_my_rank, String.format(getString(R.string.game_ui_game_rank), rankString));
        }
        else {
            ViewAnimationHelper.setTextView(this, R.id.tv_my_rank, String.format(getString(R.string.game_ui_game_rank), "-"));
        }
    }

    @Override
    public JSONArray parseItems(JSONListViewBase listView, JSONObject json, int page) {
        // myRank is cached only when the response contains it, so a page without the field keeps
        // the earlier value for this tab.
        if(json.has("myRank")) {
            int myRank = JsonUtil.getJsonInt(json, "myRank", 0);
            myRanks[rankType] = myRank;
            refreshMyRank();
        }
        // The first page resets the running counters. Later pages continue numbering from
        // itemCount, and a tie at the top of a page keeps the rank of the page before.
        if(page == 0) {
            itemCount = 0;
            lowestValue = 0;
        }
        // On page 0 this starting value is replaced by the first row if there is one, since
        // lowestValue is 0 at that point.
        int rank = lastRank;

        JSONArray jsonArray = JsonUtil.getJsonArray(json, "ranking");
        int itemListSize = jsonArray.length();
        for(int i = 0; i < itemListSize; i++) {
            itemCount++;
            JSONObject jsonItem = JsonUtil.getJsonObject(jsonArray, i);
            int value = JsonUtil.getJsonInt(jsonItem, rankType == 2 ? "level" : "score", 0);
            // A strictly lower value starts a new rank equal to its position, and an equal value
            // keeps the current rank. Scores 100, 100, 90 get ranks 1, 1, 3.
            if(lowestValue == 0 || value < lowestValue) {
                lowestValue = value;
                rank = itemCount;
            }
            try {
                // The rank is stored in the row's JSON so RankingViewHolder can read it back when
                // binding.
                jsonItem.put("rank", rank);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        lastRank = rank;
        return jsonArray;
    }

    @Override
    public boolean checkOnRefresh() {
        return false;
    }

    @Override
    public int getItemViewType(JSONListViewBase listView, int position, Object jsonObject) {
        return 0;
    }

    @Override
    public JSONListViewBase.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflateView(R.layout.view_game_ranking);
        return new RankingViewHolder(v);
    }

    @Override
    public void onBindViewHolder(JSONListViewBase.ItemViewHolder holder, int position, Object item) {
        holder.setItemData(position, item);
    }

    @Override
    public void onClick(View view) {
        // The tag is the row's JSON object, set in RankingViewHolder.setItemData; a view without a
        // tag does nothing.
        JSONObject jsonUser = (JSONObject)view.getTag();
        if(jsonUser == null)
            return;

        String memberUid = JsonUtil.getJsonString(jsonUser, "memberUid");

        Intent intent = new Intent(this, UserProfileActivity.class);
        // The row's memberUid is passed to the profile screen under the friendUid key.
        intent.putExtra("friendUid", memberUid);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle_ranking);
        initViews();
    }

    /**
     * Binds one ranking row from its JSON object; the rank comes from parseItems and the other
     * fields come from the server response.
     */
    class RankingViewHolder extends JSONListViewBase.ItemViewHolder {
        View itemRootView;
        TextView rankView;
        TextView nicknameView;
        SimpleDraweeView profileView;
        ImageView gradeView;
        TextView dateView;
        TextView scoreView;

        public RankingViewHolder(View itemView) {
            super(itemView);

            itemRootView = itemView.findViewById(R.id.item_root_view);
            rankView = (TextView)itemView.findViewById(R.id.tv_rank);
            nicknameView = (TextView)itemView.findViewById(R.id.tv_nickname);
            profileView = (SimpleDraweeView) itemView.findViewById(R.id.iv_profile);
            gradeView = (ImageView)itemView.findViewById(R.id.iv_master_grade);
            dateView = (TextView)itemView.findViewById(R.id.tv_date);
            scoreView = (TextView)itemView.findViewById(R.id.tv_score);
        }

        @Override
        public void setItemData(int position, Object item) {
            JSONObject jsonUser = (JSONObject)item;

            int rank = JsonUtil.getJsonInt(jsonUser, "rank", 0);
            rankView.setText(""+rank);
            nicknameView.setText(JsonUtil.getJsonString(jsonUser, "nickname"));
            String profileImageId = JsonUtil.getJsonString(jsonUser, "profileImage");
            ViewAnimationHelper.setPhotoImageView(profileView, profileImageId);
            int masterGrade = JsonUtil.getJsonInt(jsonUser, "masterGrade", 0);
            ViewAnimationHelper.setMasterGrade(gradeView, masterGrade);

            long regDate = JsonUtil.getJsonLong(jsonUser, "regDate", 0);

            // regDate is multiplied by 1000 to turn seconds into milliseconds before it is
            // formatted.
            String strDate = String.format(getString(R.string.game_ui_achieve_date), DateTimeUtils.getHallOfFameTimeString(regDate*1000));
            dateView.setText(strDate);

            int level = JsonUtil.getJsonInt(jsonUser, "level", 0);
            int score = JsonUtil.getJsonInt(jsonUser, "score", 0);
            String strScore = StringHelper.getCommaNumber(score);
            // The level tab puts the level first in bold with the formatted score in parentheses,
            // so level 7 starts with "<B>lv.7</B>". The other tabs put the score first in bold
            // with the level in parentheses, and the markup is rendered by Html.fromHtml.
            String strText = (rankType == 2) ?
                    String.format("<B>lv.%d</B> (%s)", level, strScore) :
                    String.format("<B>%s</B> (lv.%d)", strScore, level);
            scoreView.setText(Html.fromHtml(strText));

            // The tag and click listener are set on every bind so a reused holder points at its
            // current item.
            itemRootView.setTag(item);
            itemRootView.setOnClickListener(PuzzleRankingActivity.this);

            String memberUid = JsonUtil.getJsonString(jsonUser, "memberUid");
            boolean isMine = MyProfile.getProfile().getMemberUid().equals(memberUid);
            // The row of the signed-in member is marked selected, matched by memberUid.
            itemView.setSelected(isMine);
        }
    }
}
