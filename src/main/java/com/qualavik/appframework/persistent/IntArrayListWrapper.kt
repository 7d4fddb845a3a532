package com.qualavik.appframework.persistent

/**
 * Uses the same layout as DataWriter.writeIntArrayList (-1 for null, then the count, then
 * big-endian ints), so either side can read the other.
 */
class IntArrayListWrapper {
    var list: ArrayList<Int>? = null
        private set

    constructor() {
    }

    constructor(items: ArrayList<Int>?) {
        list = items;
    }

    fun deserialize(reader: DataReader) {
        val size = reader.readInt();
        if ( size == -1 )
            list = null;
        else {
            val items = ArrayList<Int>()
            for(i in 0 until size) {
                items.add(reader.readInt());
            }
            list = items;
        }
    }

    fun serialize(writer: DataWriter) {
        if ( this.list == null)
            writer.writeInt(-1);
        else {
            writer.writeInt(list!!.size);

            for(item in list!!)
                writer.writeInt(item);
        }
    }
}
