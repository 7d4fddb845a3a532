package com.qualavik.appframework.data

/**
 * Observable object.
 * If you want to bind your data to GUI element, you need to implement this class.
 * And call 'notifyChange' function if values are changed.
 */
open class ObservableData {
    /**
     * List of observers
     */
    private var _events : ArrayList<DataChangeEvent>? = null

    /**
     * Constructor
     */
    constructor()

    /**
     * Register a observer to this.
     */
    fun registerObserver(event: DataChangeEvent) {
        // The list is created on first registration; unregister and notify treat null as having no
        // observers.
        if( _events == null )
            _events = ArrayList()
        _events!!.add(event)
    }

    /**
     * Unregister a observer from this.
     */
    fun unregisterObserver(event: DataChangeEvent) {
        _events?.remove(event)
    }

    /**
     * Call it if the data of value has changed.
     */
    fun notifyChange() {
        if( _events == null || _events!!.size == 0 )
            return

        // Iterates over a copy so an observer can unregister itself or others during its callback.
        val events = _events!!.toTypedArray()
        for(e in events)
            e.onDataChanged(this)
    }
}
