package com.qualavik.appframework.data.types

/**
 * Observable Double data
 */
class DoubleData(value: Double) : NumberData<Double>(value )
