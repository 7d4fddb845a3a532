/*
 * Holds an optional string list and reads or writes it in the same count-then-strings layout, -1
 * meaning null.
 */
package com.qualavik.appframework.persistent

class StringArrayListWrapper {
    var list: ArrayList<String>? = null
        private set

    @JvmOverloads
    constructor(strList: ArrayList<String>? = null) {
        list = strList
    }

    fun deserialize(reader: DataReader) {
        val size: Int = reader.readInt()
        if (size == -1) list = null else {
            // The new list is assigned only after every string is read, so a read that throws
            // midway leaves the old list in place.
            val newList = ArrayList<String>()
            for (i in 0 until size) {
                val str: String = reader.readString()!!
                newList.add(str)
            }
            list = newList
        }
    }

    fun serialize(writer: DataWriter) {
        if (list == null) writer.writeInt(-1) else {
            val size: Int = list!!.size
            writer.writeInt(size)
            for (s in list!!) {
                writer.writeString(s)
            }
        }
    }
}
