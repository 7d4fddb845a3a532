/*
 * Field annotation kept at runtime for reflection. defValue defaults to the text "null" and scale
 * to 1.0.
 */
package com.qualavik.appframework.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Data(val value: String = "", val defValue: String = "null", val scale: Double = 1.0)
