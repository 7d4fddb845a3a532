package com.qualavik.appframework.data.types

/**
 * Observable Long data
 */
class LongData( value: Long) : NumberData<Long>(value )
