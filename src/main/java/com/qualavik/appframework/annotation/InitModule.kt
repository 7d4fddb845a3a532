/*
 * Runtime-retained marker for functions and property accessors, with a string value that defaults
 * to "init".
 */
package com.qualavik.appframework.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.PROPERTY_GETTER)
annotation class InitModule(val value: String = "init")
