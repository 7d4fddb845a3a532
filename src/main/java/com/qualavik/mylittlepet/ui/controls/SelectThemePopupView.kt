/*
 * A popup that lists themes to pick from: two fixed entries, then every theme in
 * RawData.current.themes, all collected once at construction. Tapping a row sends UI command 26
 * with that ThemeData to the listener and closes the popup. The close button only closes it.
 */
package com.qualavik.mylittlepet.ui.controls

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.ThemeData
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.global.RawData

class SelectThemePopupView(context: Context, controller: LightPopupViewController, commandIntf: OnUICommandListener?) : LightPopupView(context, controller) {
    /**
     * Row order is the "my items" entry with id "-1", then the "all" entry with id "0", then the
     * raw themes in their source order. The list does not change after init.
     */
    var themeList = ArrayList<ThemeData>()

    init {
        listener = commandIntf

        // Theme List 업 데이트 ---------------------------
        var label = context.getString(R.string.myroom_ui_theme_my_items)
        themeList.add(ThemeData("-1", label))
        label = context.getString(R.string.myroom_ui_theme_all)
        themeList.add(ThemeData("0", label))
        for(data in RawData.current.themes) {
            themeList.add(data)
        }
    }

    override fun createView(): View {
        val view = safeInflate(R.layout.popup_select_theme)

        val listView = view.findViewById<View>(R.id.list_view) as ListView
        listView.adapter = object : ArrayAdapter<UserPetInfo>(context,  0) {
            // Row count and row content come from themeList, not from the adapter's own items.
            override fun getCount(): Int {
                return themeList.size
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row is reused when one is given, and only its title is rebound.
                val sub: View = convertView ?: safeInflate(R.layout.row_theme_item)
                val data = themeList[position]
                val titleView = sub.findViewById<View>(R.id.tv_row_title) as TextView
                titleView.text = data.themeName.toString()

                return sub
            }
        }
        listView.setOnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            val data = themeList[position]
            fireUICommand(26, data)
            closePopupView()
        }

        // 닫기 버튼
        view.findViewById<View>(R.id.btn_close).setOnClickListener {
            closePopupView()
        }

        return view
    }
}
