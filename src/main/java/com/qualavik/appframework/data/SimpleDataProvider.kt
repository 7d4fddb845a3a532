package com.qualavik.appframework.data

import com.qualavik.appframework.util.Logger

/**
 * Simple data provider implementation
 */
class SimpleDataProvider : DataProvider {
    /**
     * List of data values by names
     */
    private val _dataMap = HashMap<String, ObservableData>()

    /**
     * Get data value by name
     */
    override fun getData(dataName: String): ObservableData? {
        // Null for an unknown name, letting DataBroker fall through to earlier providers.
        return _dataMap[dataName]
    }

    /**
     * Set/Add data value with name
     */
    fun addData( name:String, data: ObservableData ) {
        // An existing entry with the same name is replaced; observers registered on the old object
        // stay on it.
        _dataMap[name] = data
        if( Logger.canLog ) {
            Logger.writeLog( Logger.TAG_DATABIND, "Added to DataProvider : $name")
        }
    }

    /**
     * Remove data value by name
     */
    fun removeData(dataName: String) {
        _dataMap.remove(dataName)
    }

    /**
     * Clear all
     */
    fun clearAll() { _dataMap.clear() }
}
