/*
 * Runtime-retained marker for functions and property accessors. value defaults to 0, ids to an
 * empty array and isSingle to false.
 */
package com.qualavik.appframework.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.PROPERTY_GETTER)
annotation class OnClick(val value: Int = 0, val ids: IntArray = [], val isSingle: Boolean = false)
