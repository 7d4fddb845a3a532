/*
 * Persistent list of strings, stored as an int count followed by each string, with -1 marking a
 * null list.
 */
package com.qualavik.appframework.persistent

class PersistentStringArrayList : Persistent {
    var list: ArrayList<String>? = null
        private set

    constructor() : super() {
        list = ArrayList()
    }

    constructor(items: ArrayList<String>?) {
        list = items
    }

    constructor(items: Array<String>?) {
        list = if (items == null) null else ArrayList()
        if (items != null) {
            for (item in items) {
                list!!.add(item)
            }
        }
    }

    override fun deserialize(reader: DataReader) {
        val size: Int = reader.readInt()
        if (size == -1) list = null else {
            // Strings read are appended to any list already held, and the no-arg constructor
            // starts with an empty one; a count of 3 adds exactly three readString results.
            if (list == null) list = ArrayList()
            for (i in 0 until size) {
                val str: String = reader.readString()!!
                list!!.add(str)
            }
        }
    }

    override fun serialize(writer: DataWriter) {
        if (list == null) writer.writeInt(-1) else {
            val size: Int = list!!.size
            writer.writeInt(size)
            for (s in list!!) {
                writer.writeString(s)
            }
        }
    }
}
