/*
 * Runtime-retained field annotation that holds one Int, 0 by default.
 */
package com.qualavik.appframework.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class SetViewId(val value: Int = 0)
