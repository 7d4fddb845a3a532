/*
 * Turns Bundle-carried data into typed arrays. One function casts a Parcelable array element by
 * element. The other rebuilds objects stored in a Bundle under numbered key prefixes. Both are
 * inline and reified so T is known at run time.
 */
package com.qualavik.mylittlepet.util

import android.os.Bundle
import android.os.Parcelable

object ArrayUtil {
    inline fun <reified T> getArrayFromParcelableArray(array: Array<Parcelable>?) : Array<T> {
        // Null and empty input both yield an empty array. An element that is not a T throws
        // ClassCastException.
        if(array != null && array.isNotEmpty()) {
            val list = ArrayList<T>()
            for(item in array) {
                list.add(item as T)
            }
            return list.toTypedArray()
        }
        return emptyArray()
    }

    // Each element is built through T's (Bundle, String) constructor with the key prefix "<prefix>_<index>_"
    inline fun <reified T> getArrayFromBundleWithPrefix(bundle: Bundle, prefix: String) : Array<T> {
        // A missing count key reads as 0, giving an empty array. For prefix "pet" with count 2,
        // the keys passed are "pet_0_" and "pet_1_".
        val count: Int = bundle.getInt("${prefix}_Count")
        val list = ArrayList<T>()
        // This throws NoSuchMethodException if T has no public (Bundle, String) constructor.
        val ctor = T::class.java.getConstructor(*arrayOf(Bundle::class.java, String::class.java))
        for(i in 0 until count) {
            val instance: T = ctor.newInstance(bundle, "${prefix}_${i}_")
            list.add(instance)
        }

        return list.toTypedArray()
    }
}
