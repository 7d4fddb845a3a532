package com.qualavik.appframework.data

/**
 * Data provider interface
 * You can implement any sources such as DB, Server, etc, if you implement 'DataProvider'
 */
interface DataProvider {
    /**
     * Get data from this provider
     * you can bind this data to a GUI element ( and it will change automatically if you call ObservableData.notifyChange() )
     */
    fun getData(dataName: String) : ObservableData?
}
