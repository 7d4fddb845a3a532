/*
 * Shows a ranked list of honoured users, split into five grade tabs stacked vertically. The
 * selected tab expands to hold a pull-to-refresh list, and the others collapse to a header row.
 * Selecting a tab moves the list views into that tab's row and requests its first page from
 * GetHonorList. Scrolling near the end requests further pages keyed by the tab's prevUid cursor.
 * Each HonorGradeTab keeps its own entries, cursor, rank and in-flight request, so results for a
 * tab that is no longer selected are stored but not drawn. Successful responses can also refresh
 * the per-grade totals shown in all five headers.
 */
package com.qualavik.mylittlepet.ui.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.HonorFriend;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;

import util.DateTimeUtils;
import util.DisplayUtil;
import util.Dialogs;
import util.JsonUtil;
import util.StringHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HallOfFameActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Height in pixels of a collapsed tab row; the selected row instead takes the remaining height
     * by weight.
     */
    int rowHeight;
    LinearLayout layerList;
    /**
     * Ordered from grade 5 at index 0 down to grade 1 at index 4, the same order as the rows added
     * to layerList.
     */
    HonorGradeTab[] tabs;
    HonorGradeTab selectedTab;

    /**
     * These three views live only inside the selected tab's container and are recreated whenever
     * the selection changes, so they are null until the first selection.
     */
    SwipeRefreshLayout swipeRefresh;
    ListView listView;
    FrameLayout emptyView;

    /**
     * Per-grade paging state, kept across tab switches so a revisited tab first shows its loaded
     * entries until its refresh result replaces them.
     */
    class HonorGradeTab {
        public String grade;
        /**
         * Zero means no rank for this grade and selects the total-only header text.
         */
        public int myRank = 0;
        public int totalCnt = 0;
        public ArrayList<HonorFriend> honors = new ArrayList<>();
        public String prevUid = null;
        public boolean hasMore = false;

        /**
         * Request in flight for this tab, or null; only the result of that same request clears it.
         */
        public ApiRequest command;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hall_of_fame);

        tabs = new HonorGradeTab[5];
        for(int i = 0; i < 5; i++) {
            tabs[i] = new HonorGradeTab();
            // Index 0 gets grade "5" and index 4 gets grade "1".
            tabs[i].grade = "" + (5-i);
        }

        setupTabs();
        selectTab(tabs[0]);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads the current tab's first page without the delayed indicator,
        // since the swipe gesture already shows it.
        requestHonorList(selectedTab, null, false);
    }

    /**
     * Grades 2 to 5 get their own trophy image; any other value, including 1, falls back to the
     * first trophy.
     */
    FrameLayout createEmptyView(int grade) {
        FrameLayout ret = (FrameLayout) inflateView(R.layout.view_empty_petmasters);
        ImageView imageView = ret.findViewById(R.id.iv_empty_image);

        int img;
        switch (grade) {
            case 2: img = R.drawable.img_trophy_2; break;
            case 3: img = R.drawable.img_trophy_3; break;
            case 4: img = R.drawable.img_trophy_4; break;
            case 5: img = R.drawable.img_trophy_5; break;
            default: img = R.drawable.img_trophy_1; break;
        }
        imageView.setImageResource(img);

        return ret;
    }

    void handleHonorListResult(ApiRequest command) {
        boolean isRefresh = false;
        HonorGradeTab tab = (HonorGradeTab) command.getData();
        // A newer request may already have replaced tab.command, so only the matching request
        // clears it, keeping the newer one marked as pending.
        if (tab.command == command)
            tab.command = null;

        if (tab == selectedTab) {
            swipeRefresh.setRefreshing(false);
        }

        // On error the tab keeps its previous entries and cursor.
        if (command.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, command.getErrorMsg());
            return;
        }

        JSONObject body = command.getBody();
        // Tag 1 marks a first-page request, so the old entries are dropped before appending.
        if (command.getTag() == 1) {
            tab.honors.clear();
            isRefresh = true;
        }

        // counts are listed from grade 1 up, tabs are stored from grade 5 down
        String totalCnt = JsonUtil.getJsonString(body, "totalCnt");
        if (totalCnt != null) {
            // For "10/20/30/40/50", grade 1 (tabs[4]) gets 10 and grade 5 (tabs[0]) gets 50; the
            // string needs at least five numeric parts.
            String[] list = totalCnt.split("/");
            for (int i = 0; i < 5; i++) {
                String num = list[i];
                tabs[5 - i - 1].totalCnt = Integer.valueOf(num);
            }
        }

        // Rank is read only from first-page responses, so later pages keep it.
        if (isRefresh) tab.myRank = JsonUtil.getJsonInt(body, "myRank", 0);

        tab.prevUid = JsonUtil.getJsonString(body, "prevUid");
        // Only the exact value "Y" enables further paging.
        tab.hasMore = "Y".equals(JsonUtil.getJsonString(body, "hasMore"));

        JSONArray honors = JsonUtil.getJsonArray(command.getBody(), "honors");
        if (honors != null) {
            int n = honors.length();
            for(int i = 0; i < n; i++) {
                tab.honors.add(new HonorFriend(JsonUtil.getJsonObject(honors, i)));
            }
        }

        // A refresh rebuilds the selected tab's views so a new adapter is filled; a later page
        // only appends to the existing adapter.
        if (tab == selectedTab)
            updateTabViews(isRefresh);
        updateCountTexts();
    }

    void setupTabs() {
        rowHeight = DisplayUtil.PixelFromDP(42.5f);
        layerList = (LinearLayout) findViewById(R.id.layer_list);

        LinearLayout.LayoutParams rc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
        for(int i = 0; i < 5; i++) {
            View view = inflateView(R.layout.view_petmaster_tab);
            layerList.addView(view, rc);
            bindTab(view, tabs[i]);
        }

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Shows the initial totals, all zero, before any response arrives.
        updateCountTexts();
    }

    /**
     * Rank is the one-based list position; the row's tag lets the click listener find the entry
     * for a reused row.
     */
    void bindHonorView(View v, HonorFriend hof, int rank) {
        ViewAnimationHelper.setTextView(v, R.id.tv_rank, StringHelper.getCommaNumber(rank));
        ViewAnimationHelper.setTextView(v, R.id.tv_nickname, hof.getNickname());

        ImageView iv = v.findViewById(R.id.iv_master_grade);
        ViewAnimationHelper.setMasterGrade(iv, Integer.valueOf(hof.getMasterGrade()));

        ViewAnimationHelper.setPhotoImageView(v, R.id.iv_profile, hof.getProfileImage());

        String date = DateTimeUtils.getHallOfFameTimeString(hof.getRegDate());
        ViewAnimationHelper.setTextView(v, R.id.tv_date, String.format(getString(R.string.petbook_ui_achieve_date), date));
        ViewAnimationHelper.setTextView(v, R.id.tv_pet_count, StringHelper.getCommaNumber(hof.getPetCount()));
        ViewAnimationHelper.setTextView(v, R.id.tv_heart_count, StringHelper.getCommaNumber(hof.getHeart()));

        v.setTag(hof);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HonorFriend hof = (HonorFriend) v.getTag();
                openUserProfile(hof);
            }
        });
    }

    void bindTab(View v, HonorGradeTab tab) {
        v.setTag(tab);

        int grade = Integer.valueOf(tab.grade);
        View star1 = v.findViewById(R.id.iv_profile_star_1);
        View star2 = v.findViewById(R.id.iv_profile_star_2);
        View star3 = v.findViewById(R.id.iv_profile_star_3);
        View star4 = v.findViewById(R.id.iv_profile_star_4);
        View star5 = v.findViewById(R.id.iv_profile_star_5);
        // Shows as many stars as the grade, so grade 3 shows stars 1 to 3 and hides 4 and 5.
        star1.setVisibility((grade >= 1) ? View.VISIBLE : View.GONE);
        star2.setVisibility((grade >= 2) ? View.VISIBLE : View.GONE);
        star3.setVisibility((grade >= 3) ? View.VISIBLE : View.GONE);
        star4.setVisibility((grade >= 4) ? View.VISIBLE : View.GONE);
        star5.setVisibility((grade >= 5) ? View.VISIBLE : View.GONE);

        View header = v.findViewById(R.id.layer_tab_header);
        // The header carries the tab as its tag, so one listener shape serves every row.
        header.setTag(tab);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HonorGradeTab tab = (HonorGradeTab) v.getTag();
                selectTab(tab);
            }
        });
    }

    /**
     * A null prevUid asks for the first page (tag 1), otherwise the next page. Any earlier request
     * for the same tab is cancelled first, so at most one runs per tab.
     */
    void requestHonorList(HonorGradeTab tab, String prevUid, boolean showProgressHint) {
        if (tab.command != null)
            tab.command.cancel();

        ApiRequest command = new ApiRequest(this, PetUtils.getAPIUrl("GetHonorList"));
        tab.command = command;

        if (prevUid != null){
            // The value sent is the tab's stored cursor; the argument only chooses first page
            // versus next page.
            command.addPostBodyVariable("prevUid", tab.prevUid);
        } else {
            command.setTag(1); // refresh
        }
        command.addPostBodyVariable("grade", tab.grade);

        // The tab travels with the request, so the result updates the tab it was made for even
        // after the user switches tabs.
        command.setData(tab);
        command.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                if (destroyed)
                    return;

                HonorGradeTab tab = (HonorGradeTab) command.getData();
                // The progress dialog is dismissed only while the tab still has no entries.
                if (tab.honors.isEmpty()) Dialogs.hideProgress(HallOfFameActivity.this);
                handleHonorListResult((ApiRequest) command);
            }
        });
        command.execute();

        if (showProgressHint) {
            // show the refresh indicator if the request is still pending after the delay
            DelayedCommand delayed = new DelayedCommand(1L);
            delayed.setData(command);
            delayed.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    if (destroyed)
                        return;

                    Object cmd = command.getData();
                    if (cmd == selectedTab.command)
                        swipeRefresh.setRefreshing(true);
                }
            });
            delayed.execute();
        }
    }

    /**
     * Reselecting the current tab does nothing. Otherwise the views move into the new tab first,
     * showing entries it already holds, and a first-page request then replaces them.
     */
    void selectTab(HonorGradeTab tab) {
        if (tab == selectedTab) return;
 
        selectedTab = tab;
        updateTabViews(true);

        requestHonorList(tab, null, true);
    }

    void openUserProfile(HonorFriend hof) {
        Intent i = new Intent(this, UserProfileActivity.class);
        i.putExtra("friendUid", hof.getMemberUid());
        startActivity(i);
    }

    /**
     * With selectionIsChanged, the old swipe layout and empty view are torn down. The selected row
     * then gets weight 1 to fill the remaining height, while the others keep rowHeight.
     */
    void updateTabViews(boolean selectionIsChanged) {
        if (selectionIsChanged && swipeRefresh != null) {
            swipeRefresh.removeAllViews();
            ((ViewGroup) swipeRefresh.getParent()).removeAllViews();

            swipeRefresh = null;
            listView = null;
            emptyView = null;
        }

        LinearLayout.LayoutParams rc1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
        LinearLayout.LayoutParams rc2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        rc2.weight = 1;

        int n = layerList.getChildCount();
        for(int i = 0; i < n; i++) {
            View view = layerList.getChildAt(i);
            boolean selected = (view.getTag() == selectedTab);
            view.setLayoutParams((selected) ? rc2 : rc1);

            FrameLayout parent = (FrameLayout) view.findViewById(R.id.layer_list_container);
            // Views are built only when none exist, so a call with selectionIsChanged false keeps
            // the current list and adapter.
            if (selected && swipeRefresh == null) {
                swipeRefresh = new SwipeRefreshLayout(getApplicationContext());
                swipeRefresh.setOnRefreshListener(this);
                parent.addView(swipeRefresh, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                listView = new ListView(getApplicationContext());
                listView.setDivider(null);
                listView.setDividerHeight(0);
                swipeRefresh.addView(listView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // Row index i maps to grade 5 - i, matching the tab order, so row 0 gets the
                // grade-5 trophy.
                emptyView = createEmptyView(5 - i);
                emptyView.setVisibility(View.GONE);
                parent.addView(emptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }

        updateHonorAdapter();
    }

    /**
     * A new adapter copies every entry. An existing one receives only entries past its current
     * count, which relies on honors only growing while that adapter lives; refreshes rebuild the
     * views and with them the adapter.
     */
    void updateHonorAdapter() {
        if (listView == null)
            return;

        ArrayAdapter<HonorFriend> adapter = (ArrayAdapter<HonorFriend>) listView.getAdapter();
        if (adapter == null) {
            adapter = new ArrayAdapter<HonorFriend>(this, 0) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null)
                        convertView = inflateView(R.layout.view_petmaster_friend, parent);
                    HonorFriend honor = getItem(position);
                    bindHonorView(convertView, honor, position + 1);

                    // Binding a row within the last five positions loads the next page when more
                    // exist and nothing is pending; with 20 rows, binding position 15 or later
                    // triggers it.
                    if (selectedTab.hasMore && selectedTab.command == null && position >= (getCount() - 5)) {
                        requestHonorList(selectedTab, selectedTab.prevUid, false);
                    }
                    return convertView;
                }
            };

            for(HonorFriend hof : selectedTab.honors)
                adapter.add(hof);
            listView.setAdapter(adapter);
        } else {
            int startIdx = adapter.getCount();
            int endIdx = selectedTab.honors.size();

            for(int i = startIdx; i < endIdx; i++)
                adapter.add(selectedTab.honors.get(i));
            adapter.notifyDataSetChanged();
        }
        // The placeholder also appears before the first response when the tab has no stored
        // entries.
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Each tab's row is found by the tag set in bindTab; a rank of 0 shows only the total,
     * otherwise the rank and the total.
     */
    void updateCountTexts() {
        for(int i = 0; i < 5; i++) {
            HonorGradeTab tab = tabs[i];
            View view = layerList.findViewWithTag(tab);
            ViewAnimationHelper.setTextView(view, R.id.tv_petmaster_count,
                    (tab.myRank == 0) ?
                            String.format(getString(R.string.petbook_ui_petmaster_count_1),
                                    StringHelper.getCommaNumber(tab.totalCnt)) :
                            String.format(getString(R.string.petbook_ui_petmaster_count_2),
                                    StringHelper.getCommaNumber(tab.myRank),
                                    StringHelper.getCommaNumber(tab.totalCnt)));
        }
    }

    @Override
    protected String getTrackingName() {
        return "명예의 전당";
    }
}
