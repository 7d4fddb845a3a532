/*
 * Inflates a row_scenario_history row, or reuses one, and hands the filling to PetService. The
 * item comes from the service's adapter field, not from this adapter's own storage.
 */
package com.qualavik.mylittlepet.ui.home

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.ScenarioHistory

internal class ScenarioHistoryAdapter(private val service: PetService) : ArrayAdapter<ScenarioHistory>(service as Context, 0) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = ControlUtil.safeInflate(service, R.layout.row_scenario_history, null)
        }
        // With no service adapter, the row is returned as it was inflated or recycled, without
        // being filled. A null item at the position fails the non-null assertion.
        if (service.adapter != null) {
            val item = service.adapter!!.getItem(position)
            service.updateScenarioHistoryRow(convertView, item!!)
        }
        return convertView
    }
}
