package com.qualavik.appframework.data.types

import com.qualavik.appframework.data.ObservableData

/**
 * Observable number data
 */
open class NumberData<T>(value: T) : ObservableData() {
    /**
     * Actual number value
     */
    private var _value = value

    /**
     * Set value
     */
    fun setValue(value: T) {
        // Values equal by equals cause no notification.
        if( _value == value )
            return

        _value = value
        notifyChange()
    }

    /**
     * Get string of number value and return it
     */
    override fun toString(): String {
        return _value.toString()
    }

    /**
     * Get data type
     */
    fun getValueType(): Class<*> {
        // Throws if the value is null, since T may be a nullable type.
        return _value!!.javaClass
    }
}
