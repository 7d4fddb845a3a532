/*
 * Holds a string and notifies observers when it is assigned, but only when StringUtil.isEqual
 * finds that the new value differs from the current one.
 */
package com.qualavik.appframework.data.types

import com.qualavik.appframework.data.ObservableData
import com.qualavik.appframework.util.StringUtil

/**
 * Observable String data
 */
class StringData(private var _value: String) : ObservableData() {
    /**
     * Set/Get value
     */
    var value: String
        get() = _value
        set(value) {
            if (StringUtil.isEqual(_value, value))
                return

            _value = value
            notifyChange()
        }

    /**
     * Get value
     */
    override fun toString(): String {
        return _value
    }
}
