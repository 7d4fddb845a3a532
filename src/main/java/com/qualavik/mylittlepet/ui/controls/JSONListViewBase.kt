/*
 * A paged, pull-to-refresh list that loads rows through a JSON command supplied by a listener and
 * turns each JSON entry into an item. A request starts on attach, on pull-to-refresh or when
 * binding nears the end. onCommandCompleted then parses the page, appends the kept items and
 * stores the paging cursor prevUid for the next request. Only one command runs at a time, tracked
 * by jsonCommand. The adapter and request paths dereference the listener with !!, so it must be
 * set before they run.
 */
package com.qualavik.mylittlepet.ui.controls

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONObject

abstract class JSONListViewBase<T> : FrameLayout, SwipeRefreshLayout.OnRefreshListener {
    protected lateinit var listView : RecyclerView
    protected lateinit var swipeRefreshLayout : SwipeRefreshLayout
    lateinit var adapter : RecyclerView.Adapter<BaseViewHolder<T>>
    var listener : JSONListViewEvent<T>? = null
    var emptyView : View? = null
    protected var listItems = ArrayList<T>()
    var isEmpty = true
        protected set
    /**
     * Paging cursor. 0 means the first page, and a positive value from the listener asks for a
     * following page. A value of -1 with no rows counts as empty.
     */
    var prevUid = 0
        protected set

    /**
     * Elapsed-realtime stamp of the last full reload, which onRefresh uses to skip reloads within
     * 2000 ms.
     */
    protected var lastReloadTime : Long = 0
    /**
     * A completed command held back because the listener asked to pause it; resumePausedCommand
     * replays it.
     */
    protected var pausedCommand : JSONCommand? = null
    /**
     * Non-null while a request is in flight; sendRequest and reloadList do nothing while it is
     * set.
     */
    protected var jsonCommand : JSONCommand? = null

    constructor(context: Context) : super(context) {
        initControls()
    }

    constructor(context: Context, attrs : AttributeSet?) : super(context, attrs) {
        initControls()
    }

    fun initAdapter() {
        adapter = object : RecyclerView.Adapter<BaseViewHolder<T>>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T> {
                return listener!!.onCreateViewHolder(parent, viewType)
            }

            override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) {
                listener!!.onBindViewHolder(holder, position, listItems.get(position))
                // Request the next page when binding near the end of the list
                var itemCount = itemCount
                // Paging happens only when a cursor exists and nothing is loading. With 20 rows,
                // itemCount drops to 15, so binding positions 16 to 19 requests the next page and
                // position 15 or lower does not.
                if ((prevUid > 0) && (jsonCommand == null)) {
                    itemCount -= NEXT_LOAD_ITEM_COUNT
                    if (position > itemCount) {
                        sendRequest(prevUid)
                    }
                }
            }

            override fun getItemCount(): Int {
                return listItems.size
            }

            override fun getItemViewType(position: Int): Int {
                val data = listItems.get(position)
                return listener!!.getItemViewType(this@JSONListViewBase, position, data)
            }
        }
        listView.adapter = adapter
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (jsonCommand == null) {
            reloadList()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelRequest()
    }

    fun reloadList() {
        if (jsonCommand != null) return
        listener?.let {
            // The stamp is taken only when a listener exists, so the 2000 ms window in onRefresh
            // starts from a reload that was actually sent.
            lastReloadTime = SystemClock.elapsedRealtime()
            sendRequest(0)
        }
    }

    protected fun initControls() {
        // The RecyclerView sits inside the SwipeRefreshLayout, which fills this frame, and this
        // view receives its refresh gesture.
        listView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
        }
        swipeRefreshLayout = SwipeRefreshLayout(context).apply {
            addView(listView)
            setOnRefreshListener(this@JSONListViewBase)
        }
        addView(swipeRefreshLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        initAdapter()
    }

    protected fun cancelRequest() {
        jsonCommand?.let {
            jsonCommand = null
            it.cancel()
        }
    }

    protected open fun sendRequest(prevUid : Int) {
        if (jsonCommand != null) return
        if (prevUid == 0) {
            swipeRefreshLayout.isRefreshing = true
        }
        this.prevUid = prevUid
        jsonCommand = listener!!.getAPICommand(this, prevUid)
        jsonCommand!!.apply {
            listener {
                // Clearing the field before onCommandCompleted lets that handler, or anything it
                // triggers, start the next request.
                this@JSONListViewBase.jsonCommand = null
                this@JSONListViewBase.onCommandCompleted(it as JSONCommand)
            }
            execute()
        }
        // The listener hears that loading started, along with the current row count, and the empty
        // view stays hidden while loading.
        listener!!.onJSONListViewStateChange(this, true, listItems.size)
        showEmptyView(false)
    }

    protected abstract fun parseItemData(data : JSONObject) : T?

    fun removeItem(item : T) {
        // indexOf compares by equality, so only the first equal item is removed, and an item that
        // is not found is ignored.
        val index = listItems.indexOf(item)
        if (index == -1) return

        listItems.removeAt(index)
        adapter.notifyItemRemoved(index)
    }

    fun insertItem(item : T, index : Int) {
        listItems.add(index, item)
        adapter.notifyItemInserted(index)
    }

    private fun scrollToTop() {
        if (listItems.size > 0) {
            listView.scrollToPosition(0)
        }
    }

    fun addItem(item : T) {
        val index = listItems.size
        listItems.add(item)
        adapter.notifyItemInserted(index)
    }

    fun resumePausedCommand() {
        pausedCommand?.let {
            pausedCommand = null
            onCommandCompleted(it)
        }
    }

    fun onCommandCompleted(command : JSONCommand) {
        // The listener can hold back a completed command, which is stored for resumePausedCommand.
        // The replay clears pausedCommand first, so the listener is asked again and may hold the
        // command once more.
        if ((command != pausedCommand) && listener!!.needPauseAPICommand(command)) {
            pausedCommand = command
            return
        }

        swipeRefreshLayout.isRefreshing = false
        jsonCommand = null

        var fetchNext = false
        if (command.errorCode != 0) {
            listener!!.onJSONError(command)
            // A failed later page keeps the rows already loaded.
            if (prevUid == 0) handleEmptyState()
        } else {
            val refresh = prevUid == 0
            if (refresh) {
                // A refresh replaces every row, so the old rows are cleared before the new page is
                // added.
                listItems.clear()
                adapter.notifyDataSetChanged()
            }
            val body = command.getBody()
            val sizeBefore = listItems.size
            val items = listener!!.parseItems(this, body, prevUid)
            prevUid = listener!!.getPrevUid(this, body)
            if (items != null && items.length() > 0) {
                val length = items.length()
                for (ix in 0 until length) {
                    // Each entry is expected to be a JSON object. When parseItemData returns null,
                    // the entry is dropped without a row.
                    val childJson = JSONUtil.getJsonObject(items, ix)!!
                    val item = parseItemData(childJson)
                    item?.let {
                        listItems.add(it)
                        adapter.notifyItemInserted(listItems.size - 1)
                    }
                }
            }

            if (refresh) {
                listView.scrollToPosition(0)
            }
            // A page that kept no item binds no row, so the next page is requested here.
            fetchNext = (prevUid > 0) && (listItems.size == sizeBefore)
            // The list is empty only when no further page exists (cursor -1) and no row is held.
            // For example, a single last page whose entries were all filtered out leaves it empty.
            isEmpty = (prevUid == -1) && (adapter.itemCount == 0)
            if (isEmpty) {
                handleEmptyState()
            }
        }
        listener!!.onJSONListViewStateChange(this, false, listItems.size)
        cancelRequest()
        // For example, a page of 10 entries that are all filtered out, with cursor 42, adds
        // nothing, so page 42 is requested at once.
        if (fetchNext) {
            sendRequest(prevUid)
        }
    }

    fun handleEmptyState() {
        listItems.clear()
        adapter.notifyDataSetChanged()
        showEmptyView(true)
    }

    fun showEmptyView(show : Boolean) {
        val b = (show && (listItems.size == 0))
        if (emptyView != null) {
            emptyView!!.visibility = if (b) View.VISIBLE else View.GONE
        }
    }

    override fun onRefresh() {
        // Shortly after a reload, only hide the spinner and scroll to the top instead of reloading
        if ((jsonCommand == null) && !isEmpty && (SystemClock.elapsedRealtime() - lastReloadTime) < 2000) {
            // After 100 ms, handleVirtualRefresh hides the spinner and scrolls to the top, unless
            // a request has started in the meantime.
            DelayCommand(100).apply {
                listener { handleVirtualRefresh() }
                execute()
            }
        } else {
            if ((listener == null) || !listener!!.checkOnRefresh()) {
                reloadList()
            }
        }
    }

    fun handleVirtualRefresh() {
        if (jsonCommand != null) return
        swipeRefreshLayout.isRefreshing = false
        scrollToTop()
    }

    companion object {
        const val NEXT_LOAD_ITEM_COUNT = 5
    }

    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bindData(position: Int, data : T)
    }

}
