/*
 * Same count-then-strings layout as the list wrapper, but for an array.
 */
package com.qualavik.appframework.persistent

class StringArrayWrapper {
    var array: Array<String>? = null
        private set

    @JvmOverloads
    constructor(strArray: Array<String>? = null) {
        array = strArray
    }

    fun deserialize(reader: DataReader) {
        val size = reader.readInt()
        // A -1 count returns early and leaves whatever array the wrapper already held, rather than
        // setting it to null.
        if (size == -1) return
        array = Array(size) { reader.readString()!! }
    }

    fun serialize(writer: DataWriter) {
        if (array == null) {
            writer.writeInt(-1)
        } else {
            val size: Int = array!!.size
            writer.writeInt(size)
            for (s in array!!) {
                writer.writeString(s)
            }
        }
    }
}
