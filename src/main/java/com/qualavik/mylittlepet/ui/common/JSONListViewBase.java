/*
 * Drives a paged, pull-to-refresh RecyclerView list fed by API requests; a listener supplies the
 * requests, the parsing, the row views and the item types. Paging state lives in prevUid: 0 loads
 * the first page and replaces the list, a positive value asks for the next page, and -1 with no
 * items counts as empty. loadPage keeps at most one request running, tracked in currentCommand.
 * onCommandCompleted appends the converted items, reads the next prevUid, and chains another
 * request when a page kept nothing. Binding a row near the end loads the next page, and attaching
 * to a window reloads the list. setJSONListEventListener must be called before items are loaded or
 * edited, because it creates the adapter.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;

import util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JSONListViewBase<T> extends FrameLayout implements Command.CommandListener, SwipeRefreshLayout.OnRefreshListener {

    protected SwipeRefreshLayout refreshLayout;
    protected RecyclerView recyclerView;

    public JSONListViewBase(Context context) {
        super(context);
        initViews();
    }
    public JSONListViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    protected int prevUid;
    protected View emptyView;
    protected ApiRequest currentCommand;
    /**
     * True only after a last page (prevUid -1) left no items; while it is true, a pull-to-refresh
     * always reloads.
     */
    protected boolean empty = true;
    protected ArrayList<T> items = new ArrayList<>();
    protected long lastRefreshTime;

    /**
     * How many rows from the end binding must reach before it triggers the next page.
     */
    final int loadMoreThreshold = 5;

    protected void initViews() {
        this.recyclerView = new RecyclerView(getContext());
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        refreshLayout = new SwipeRefreshLayout(getContext());
        refreshLayout.addView(recyclerView);
        refreshLayout.setOnRefreshListener(this);

        addView(refreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void scrollToTop() {
        if(adapter != null && items.size() > 0)
            this.recyclerView.scrollToPosition(0);
    }

    public RecyclerView getListView() {
        return this.recyclerView;
    }

    public void setEmptyView(View view) {
        this.emptyView = view;
    }

    public boolean isEmpty() {
        return this.empty;
    }

    protected RecyclerView.Adapter<ItemViewHolder> adapter;

    public void setJSONListEventListener(JSONListEventListener listener) {
        this.eventListener = listener;

        this.adapter = new RecyclerView.Adapter<ItemViewHolder>() {
            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public int getItemViewType(int position) {
                T item = items.get(position);
                return eventListener.getItemViewType(JSONListViewBase.this, position, item);
            }

            @Override
            public JSONListViewBase.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return eventListener.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(JSONListViewBase.ItemViewHolder holder, int position) {
                eventListener.onBindViewHolder(holder, position, items.get(position));

                int itemCount = getItemCount();
                // Example: with 20 items, binding position 16 loads the next page because 16 > 20
                // - 5. The currentCommand check keeps repeated binds from starting a second
                // request.
                if(prevUid > 0 && currentCommand == null) {
                    if(position > itemCount - loadMoreThreshold)
                        loadPage(prevUid);
                }
            }
        };

        this.recyclerView.setAdapter(this.adapter);
    }

    protected JSONListEventListener eventListener;

    public interface JSONListEventListener<T> {
        public boolean checkOnRefresh();
        public ApiRequest getAPICommand(JSONListViewBase listView, int prevUid);
        public int getItemViewType(JSONListViewBase listView, int position, T item);
        public int getPrevUid(JSONListViewBase listView, JSONObject jsonBody);
        public boolean needPauseAPICommand(ApiRequest command);

        void onBindViewHolder(ItemViewHolder holder, int position, Object item);
        ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public boolean onJSONError(ApiRequest command);
        public void onJSONListViewStateChange(JSONListViewBase listView, boolean loading, int itemCount);
        public JSONArray parseItems(JSONListViewBase listView, JSONObject jsonBody, int prevUid);
    }

    public static abstract class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void setItemData(int position, Object obj);
    }

    /**
     * Does nothing while a request is running. Otherwise it records prevUid, so that completion
     * knows whether to replace the list or append to it.
     */
    protected void loadPage(int prevUid) {
        if(this.currentCommand != null)
            return;
        // The refresh spinner is shown only for a first-page load; later pages load without it.
        if(prevUid == 0) {
            this.refreshLayout.setRefreshing(true);
        }

        this.prevUid = prevUid;
        this.currentCommand = this.eventListener.getAPICommand(this, prevUid);
        this.currentCommand.setOnCommandResult(this);
        this.currentCommand.execute();
        this.eventListener.onJSONListViewStateChange(this, true, this.items.size());
        // Hides the empty view while loading.
        updateEmptyView(false);
    }

    public void reloadList() {
        if(this.currentCommand != null || this.eventListener == null)
            return;

        // Stamped so that onRefresh can tell a repeated pull within 2 seconds.
        this.lastRefreshTime = SystemClock.elapsedRealtime();
        loadPage(0);
    }

    /**
     * These edits call the adapter directly, so setJSONListEventListener must have run first.
     */
    public void insertItem(T item, int position) {
        items.add(position, item);
        this.adapter.notifyItemInserted(position);
    }

    public void addItem(T item) {
        int index = items.size();
        items.add(item);
        this.adapter.notifyItemInserted(index);
    }

    public void removeItem(T item) {
        int index = items.indexOf(item);
        if(index == -1)
            return;
        items.remove(index);
        this.adapter.notifyItemRemoved(index);
    }
    /**
     * Clears the list and shows the empty view; updateEmptyView shows it only when no items
     * remain.
     */
    public void handleEmptyState() {
        if(this.adapter != null) {
            this.items.clear();
            this.adapter.notifyDataSetChanged();
        }
        updateEmptyView(true);
    }

    void updateEmptyView(boolean valid) {
        if(this.emptyView == null)
            return;
        valid = valid && this.items.size() == 0;
        this.emptyView.setVisibility(valid ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops the spinner and scrolls up, unless a request is still running, in which case that
     * request's completion stops the spinner.
     */
    void finishRefresh() {
        if(this.currentCommand != null)
            return;
        this.refreshLayout.setRefreshing(false);
        scrollToTop();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Reloads on attach unless a request is running. A request is cancelled on detach, so
        // reattaching starts a fresh load.
        if(this.currentCommand == null)
            reloadList();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelCommand();
    }

    protected void cancelCommand() {
        if(this.currentCommand == null)
            return;
        this.currentCommand.cancel();
        this.currentCommand = null;
    }

    protected ApiRequest pendingCommand;

    /**
     * Replays a held result. Because the argument equals pendingCommand, onCommandCompleted skips
     * the pause check and applies it. currentCommand stays set while the result is held, so no
     * other load starts in the meantime.
     */
    public void resumePausedCommand() {
        if(this.pendingCommand == null)
            return;

        onCommandCompleted(this.pendingCommand);
        this.pendingCommand = null;
    }

    @Override
    public void onCommandCompleted(Command command) {
        ApiRequest cmd = (ApiRequest)command;

        // hold the result until resumePausedCommand() is called
        if(cmd != this.pendingCommand && this.eventListener.needPauseAPICommand(cmd)) {
            this.pendingCommand = cmd;
            return;
        }

        this.refreshLayout.setRefreshing(false);
        this.currentCommand = null;

        boolean loadNext = false;
        // A failed first page leaves an empty list. A failed later page keeps the items already
        // shown and leaves prevUid unchanged, so a later bind near the end can request that page
        // again.
        if(cmd.getErrorCode() != 0) {
            this.eventListener.onJSONError(cmd);
            if(this.prevUid == 0)
                handleEmptyState();
        }
        else {
            boolean initList = this.prevUid == 0;
            if(initList) {
                items.clear();
                adapter.notifyDataSetChanged();
            }

            JSONObject json = cmd.getBody();
            int sizeBefore = items.size();
            // parseItems receives the prevUid this page was requested with, before it is replaced
            // by the value for the next page.
            JSONArray itemArray = this.eventListener.parseItems(this, json, this.prevUid);
            this.prevUid = this.eventListener.getPrevUid(this, json);
            if(itemArray != null && itemArray.length() > 0) {
                for(int i=0; i<itemArray.length(); i++) {
                    // convertItem may return null to drop an item; dropped items leave no gap in
                    // positions.
                    T jsonObj = convertItem(JsonUtil.getJsonObject(itemArray, i));
                    if(jsonObj != null) {
                        items.add(jsonObj);
                        this.adapter.notifyItemInserted(items.size() - 1);
                    }
                }
            }

            if (initList)
                this.recyclerView.scrollToPosition(0);
            // A page that kept no item binds no row, so the next page is requested here.
            loadNext = this.prevUid > 0 && items.size() == sizeBefore;
            // Example: a last page with prevUid -1 and no items sets empty and shows the empty
            // view; a positive prevUid never counts as empty.
            this.empty = this.prevUid == -1 && this.adapter.getItemCount() == 0;
            if(this.empty)
                handleEmptyState();
        }

        this.eventListener.onJSONListViewStateChange(this, false, this.items.size());

        cancelCommand();
        // Starts the follow-up request only after the state change has been reported and
        // currentCommand is clear.
        if(loadNext)
            loadPage(this.prevUid);
    }

    @Override
    public void onRefresh() {
        // a non-empty list refreshed again within 2 seconds only ends the refresh animation
        if(currentCommand != null || this.empty || SystemClock.elapsedRealtime() - lastRefreshTime >= 2000) {
            if(this.eventListener == null)
                return;

            // If checkOnRefresh returns true, the listener takes over the refresh and no reload
            // happens here.
            if(this.eventListener.checkOnRefresh() == false) {
                reloadList();
            }
        }
        else {
            // Ends the spinner after a short DelayedCommand of 100 rather than at once.
            DelayedCommand delay = new DelayedCommand(100);
            delay.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    finishRefresh();
                }
            });
            delay.execute();
        }
    }

    /**
     * Maps a raw item to the stored type; returning null drops the item.
     */
    protected abstract T convertItem(JSONObject obj);
}
