package com.qualavik.appframework.data.types

/**
 * Observable Int data
 */
class IntData(value: Int) : NumberData<Int>(value)
