package com.qualavik.appframework.data.types

/**
 * Observable Float data
 */
class FloatData(value: Float) : NumberData<Float>( value )
