/*
 * The callbacks a JSONListViewBase relies on. They build the request for a cursor, extract the
 * item array and next cursor from a response, create and bind rows, pick view types, and receive
 * loading and error events.
 */
package com.qualavik.mylittlepet.ui.controls

import android.view.ViewGroup
import com.qualavik.appframework.network.JSONCommand
import org.json.JSONArray
import org.json.JSONObject

interface JSONListViewEvent<T> {
    fun onJSONError(command : JSONCommand) : Boolean
    fun getAPICommand(listView : JSONListViewBase<T>, prevUid : Int) : JSONCommand?
    fun getPrevUid(listView : JSONListViewBase<T>, data : JSONObject?) : Int
    fun parseItems(listView : JSONListViewBase<T>, data : JSONObject?, prevUid : Int) : JSONArray?
    fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JSONListViewBase.BaseViewHolder<T>
    fun onBindViewHolder(holder: JSONListViewBase.BaseViewHolder<T>, position: Int, data: T)

    fun onJSONListViewStateChange(listView : JSONListViewBase<T>, isLoading : Boolean, itemCount : Int)
    /**
     * Returning true makes the list hold the completed command until resumePausedCommand is
     * called.
     */
    fun needPauseAPICommand(command : JSONCommand) : Boolean
    fun getItemViewType(listView : JSONListViewBase<T>, position : Int, data: T) : Int
    fun checkOnRefresh() : Boolean
}
