/*
 * Process-wide registry that maps event ids to lists of listeners and calls each listener of an
 * id, in registration order, when that id is dispatched. A listener registered twice is stored
 * twice and is called once per registration.
 */
package com.qualavik.appframework.pattern

object EventDispatcher {
    @JvmStatic
    private val _eventMap = HashMap<Int, ArrayList<OnEventDispatchedListener>>()

    fun registerObserver(eventId: Int, listener: OnEventDispatchedListener) {
        var list = _eventMap[eventId]
        if (list == null) {
            list = ArrayList<OnEventDispatchedListener>()
            _eventMap[eventId] = list
        }
        list.add(listener)
    }

    fun unregisterObserver(eventId: Int, listener: OnEventDispatchedListener) {
        val list = _eventMap[eventId] ?: return
        list.remove(listener)
        // Removing empty lists keeps only ids that still have listeners in the map.
        if (list.size == 0) {
            _eventMap.remove(eventId)
        }
    }

    fun dispatchEvent(eventId: Int, param: Any?) {
        val list = _eventMap[eventId] ?: return
        // The copy lets a listener register or unregister during dispatch without changing the
        // loop in progress.
        val listenerArr = list.toTypedArray()
        for (listener in listenerArr) {
            listener.onEventDispatched(eventId, param)
        }
    }

}
