package com.qualavik.appframework.data

/**
 * Observer of an ObservableData: called by ObservableData.notifyChange.
 */
interface DataChangeEvent {
    fun onDataChanged(data: ObservableData)
}
