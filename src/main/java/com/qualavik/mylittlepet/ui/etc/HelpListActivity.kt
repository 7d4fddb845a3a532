/*
 * Shows a list of help entries fetched from the server and keeps a cached copy in an app-private
 * file between visits. On start, a background command reads the cache, taking the older Bundle
 * file first if it exists and otherwise the newer PersistentBundle file. A listener then passes
 * the result to one of the two startJSONRequest overloads, which restore the items, the last-read
 * time and the update stamp, then ask the server for the list. A successful reply with entries
 * replaces the items sorted by seq, saves them and shows them. An empty reply shows the cached
 * items, and a failure shows the error and closes. Rows whose regDate is later than the previous
 * last-read time get a new-dot marker.
 */
package com.qualavik.mylittlepet.ui.etc

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity
import com.qualavik.mylittlepet.commands.WriteBundleCommand
import com.qualavik.mylittlepet.data.HelpItem
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.util.setTextView
import kotlinx.coroutines.Dispatchers

class HelpListActivity: BaseAppActivity(), AdapterView.OnItemClickListener {
    /**
     * This list is shared by the restore step, the server reply and the adapter. The adapter reads
     * this field on every call, so it always sees the latest list.
     */
    var items: ArrayList<HelpItem> = arrayListOf()
    /**
     * This is zero when there is no cache, so on a first visit every row whose regDate is above
     * zero shows the new dot.
     */
    private var lastReadDate: Long = 0
    @SetViewId(R.id.list_view) private lateinit var listView: ListView

    override fun getContentLayoutId() = R.layout.activity_help_list
    override fun getScreenName() = "help"

    override fun initContentView() {
        connectViewIds()
        // The empty view stays visible until an adapter with rows is set.
        listView.emptyView = findViewById(R.id.tv_empty_list)
        listView.onItemClickListener = this

        loadHelpItems()
    }

    @OnClick(R.id.action_close) @Suppress("UNUSED")
    fun onCloseClick() {
        finish()
    }

    private fun loadHelpItems() {
        // The file is read on the IO dispatcher. The listener runs afterwards and picks an
        // overload by the runtime type of the data.
        ThreadCommand().threadProc { cmd ->
            val filename = getFilename(true)

            if (FileUtil.fileExists(filename)) {
                // The old-format file takes priority. HelpItem's class loader is passed so its
                // parcelled items can be rebuilt.
                cmd.data(FileUtil.readBundleFromFile(HelpItem::class.java.classLoader, filename))
            } else {
                cmd.data(PersistentMngr.readFromFile(getFilename(false)))
            }
        }.dispatcher(Dispatchers.IO)
         .listener { cmd ->
             if (isActivityDestroyed) return@listener
             // old helpItems Bundle -> new PersistentBundle
             if (cmd.data is Bundle) {
                 startJSONRequest(cmd.data as Bundle)
             } else {
                 // A null result lands here, so the request goes out without an updateDate.
                 startJSONRequest(cmd.data as PersistentBundle?)
             }
         }.execute()
    }

    /**
     * Migration path: the old Bundle items are rewritten in the new format
     * before the old file is deleted.
     */
    private fun startJSONRequest(bundle: Bundle?) {
        // Reset before restoring, so a missing cache leaves no stale value.
        lastReadDate = 0
        var updateDate: Long = 0
        if (bundle != null) {
            updateDate = bundle.getLong("updateDate", 0)
            items = bundle.getParcelableArrayList("help") ?: arrayListOf()
            lastReadDate = bundle.getLong("lastReadDate")

            // convert format
            val converted = PersistentBundle()
            converted.putLong("updateDate", updateDate)
            converted.putPersistentArrayList("help", items)
            converted.putLong("lastReadDate", lastReadDate)
            // The converted data is written to the new file, and the old file is deleted below, so
            // the next load reads the new format.
            WriteBundleCommand(converted, getFilename(false)).execute()
        }

        // delete old filename
        FileUtil.deleteFileWthBackup(getFilename(true))

        showLoadingPopupView()
        val cmd = JSONCommand(AppInstance.getAPIUrl("GetHelpList"))
        // A zero stamp means nothing is cached, so the full list is requested.
        if (updateDate != 0L) {
            cmd.param("updateDate", updateDate.toString())
        }
        cmd.listener { _cmd ->
            if (isActivityDestroyed) return@listener
            hideLoadingPopupView()
            handleGetHelpListCommand(_cmd as JSONCommand)
        }.execute()
    }

    private fun startJSONRequest(bundle: PersistentBundle?) {
        lastReadDate = 0
        var updateDate: Long = 0
        if (bundle != null) {
            updateDate = bundle.getLong("updateDate", 0)
            @Suppress("UNCHECKED_CAST")
            items = (bundle.getPersistentArrayList("help") as ArrayList<HelpItem>?) ?: arrayListOf()
            lastReadDate = bundle.getLong("lastReadDate")
        }

        showLoadingPopupView()
        val cmd = JSONCommand(AppInstance.getAPIUrl("GetHelpList"))
        if (updateDate != 0L) {
            cmd.param("updateDate", updateDate.toString())
        }
        cmd.listener { _cmd ->
            if (isActivityDestroyed) return@listener
            hideLoadingPopupView()
            handleGetHelpListCommand(_cmd as JSONCommand)
        }.execute()
    }

    private fun handleGetHelpListCommand(cmd: JSONCommand) {
        if (cmd.isSucceeded) {
            // convert JSON to helpitem
            val arr = JSONUtil.getJsonArray(cmd.getBody(), "help")
            // With no entries, the cached items are shown and the cache file is left untouched.
            if (arr == null || arr.length() == 0) {
                showHelpItems()
                return
            }

            items = arrayListOf()
            val n = arr.length()
            for (i in 0 until n) {
                val jj = JSONUtil.getJsonObject(arr, i)
                // This throws if an array element is not a JSON object.
                val item = HelpItem(jj!!)
                items.add(item)
            }

            // Sorts ascending by seq: seq values 3, 1, 2 come out as 1, 2, 3.
            items.sortWith { item1, item2 ->
                if (item1.seq < item2.seq) { -1 } else if (item1.seq > item2.seq) { 1 } else { 0 }
            }

            // 업데이트 시간 갱신
            val updateDate: Long = JSONUtil.getJsonLong(cmd.getBody(), "updateDate", 0L)

            saveItems(items, updateDate)
            showHelpItems()
        } else {
            // The activity closes once the error message is dismissed.
            showMessage(cmd.errorMsg) { finish() }
        }
    }

    private fun saveItems(items: ArrayList<HelpItem>, updateDate: Long) {
        val filename = getFilename(false)
        val bundle = PersistentBundle()
        bundle.putLong("updateDate", updateDate)
        bundle.putPersistentArrayList("help", items)
        // The saved last-read time becomes the current server time. The lastReadDate field keeps
        // its older value, so the dots shown in this session still mark entries added since the
        // previous visit.
        bundle.putLong("lastReadDate", AppConfig.getCurrentServerTime())

        // asynchronous
        WriteBundleCommand(bundle, filename).execute()
    }

    private fun getFilename(isOld: Boolean): String {
        // For example, it gives filesDir + "/HelpList.dat" for the old file and "/HelpList2.dat"
        // for the new one.
        return filesDir.toString() + if (isOld) "/HelpList.dat" else "/HelpList2.dat"
    }

    private fun showHelpItems() {
        // With no items, no adapter is set, so the empty view stays shown.
        if (items.isEmpty()) return

        // The resource id 0 is never used, because getView inflates each row itself.
        listView.adapter = object:ArrayAdapter<HelpItem>(this, 0) {
            override fun getCount() = items.size
            override fun getItem(position: Int) = items[position]
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row view is reused when available.
                val view = convertView ?: safeInflate(R.layout.row_help_item, parent)
                val item = items[position]
                initHelpItem(view, item)
                return view
            }
        }
    }

    private fun initHelpItem(convertView: View, item: HelpItem) {
        ControlUtil.setTextView(convertView, R.id.tv_row_title, item.title)
        ControlUtil.setTextView(convertView, R.id.tv_row_regdate, item.getRegDateStr())

        // 읽은 뒤에 업데이트된 것인지 확인
        val showNewDot = (item.regDate > lastReadDate)
        convertView.findViewById<View>(R.id.view_new_dot).visibility = if (showNewDot) View.VISIBLE else View.GONE
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = items[position]
        // Tapping a row opens that item's link.
        AppUtil.executeUrl(this, item.link)
    }
}
