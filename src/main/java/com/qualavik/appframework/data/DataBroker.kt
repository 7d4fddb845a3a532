package com.qualavik.appframework.data

/**
 * Global data provider
 */
object DataBroker {
    /**
     * list of data provider
     */
    private val _dataProviders = ArrayList<DataProvider>()

    /**
     * Add a @see DataProvider to 'DataBroker'
     * The provider added after will have priority
     */
    fun addDataProvider( dataProvider: DataProvider ) { _dataProviders.add(dataProvider) }

    /**
     * Remove a @see DataProvider from 'DataBroker'
     */
    fun removeDataProvider( dataProvider: DataProvider ) { _dataProviders.remove(dataProvider) }

    /**
     * Get data from one of a @see DataProvider
     */
    fun getData( dataName: String ) : ObservableData? {
        // Walks from the last added provider backwards, so a later provider shadows an earlier one
        // that serves the same name.
        for( i in _dataProviders.size-1 downTo 0 ) {
            val data = _dataProviders[i].getData(dataName)
            if( data != null ) {
                return data
            }
        }
        // Null when no provider knows the name, including when none are registered.
        return null
    }
}
