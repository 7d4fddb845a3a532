/*
 * Keeps typed values under string keys in one HashMap and turns them into a byte stream and back.
 * Typed put methods store values, and get methods cast them back out; string arrays and string or
 * int lists are stored inside wrappers so that serialize can tell them apart from the raw arrays
 * and lists kept for persistent objects. serialize writes the entry count, then for each entry its
 * key, a one-byte type tag and the value, and the DataReader constructor reads that same layout
 * back, choosing a read call by tag. An unknown tag on reading, or a value type serialize has no
 * tag for, is logged when logging is on and then thrown as an Exception.
 */
package com.qualavik.appframework.persistent

import com.qualavik.appframework.util.Logger

class PersistentBundle : Persistent {
    /**
     * Holds every entry; a key may map to null, which containsKey still reports as present, unlike
     * a key that was never put.
     */
    private val map: HashMap<String, Any?>

    constructor() {
        map = java.util.HashMap<String, Any?>()
    }

    @Throws(Exception::class)
    constructor(reader: DataReader) {
        map = java.util.HashMap<String, Any?>()
        val size = reader.readInt()
        var i = 0
        while (i < size) {
            val key = reader.readString()!!
            // The tag is read as a byte and widened to Int, which is why the array tags 126 and
            // 127 stay within the signed byte range.
            val valueType = reader.readByte().toInt()
            run {
                // Type tags match the ones written by serialize()
                when (valueType) {
                    0 -> map[key] = null
                    1 -> map[key] = reader.readPersistent()
                    2 -> map[key] = reader.readInt()
                    3 -> map[key] = reader.readShort()
                    4 -> map[key] = reader.readLong()
                    5 -> map[key] = reader.readFloat()
                    6 -> map[key] = reader.readDouble()
                    7 -> map[key] = reader.readBool()
                    8 -> map[key] = reader.readByte()
                    9 -> map[key] = reader.readString()
                    // Rewrapping gives the same shape that putStringArray stores, so
                    // getStringArray finds a StringArrayWrapper after a round trip; tags 13 and 14
                    // do the same for the two list types.
                    10 -> map[key] = StringArrayWrapper(reader.readStringArray())
                    11 -> map[key] = reader.readIntArray()
                    12 -> map[key] = reader.readFloatArray()
                    13 -> map[key] = StringArrayListWrapper(reader.readStringArrayList())
                    14 -> map[key] = IntArrayListWrapper(reader.readIntArrayList())
                    15 -> map[key] = reader.readLongArray()
                    // Tags 126 and 127 carry the raw ArrayList and array values that
                    // putPersistentArrayList and putPersistentArray store.
                    126 -> map[key] = reader.readPersistentArrayList()
                    127 -> map[key] = reader.readPersistentArray()
                    else -> {
                        if (Logger.canLog) Logger.writeLog(
                            Logger.TAG_PERSISTENT,
                            "deserialize : Invalid Value Type($valueType)"
                        )
                        throw Exception("Deserialize Exception : Invalid Value Type($valueType)")
                    }
                }
            }
            ++i
        }
    }

    constructor(srcBundle: PersistentBundle?) {
        // The HashMap copy is shallow: arrays, lists and Persistent values are shared with the
        // source bundle, so changing one changes what both bundles hold. A null source gives an
        // empty bundle.
        if (srcBundle != null) map = HashMap(srcBundle.map) else map = HashMap()
    }

    fun getKeys(): Set<String> {
        // Returns the map's live key view, so removing a key through it removes that entry from
        // the bundle.
        return map.keys
    }

    fun putInt(key: String, value: Int) {
        map[key] = value
    }

    fun putShort(key: String, value: Short) {
        map[key] = value
    }

    fun putLong(key: String, value: Long) {
        map[key] = value
    }

    fun putFloat(key: String, value: Float) {
        map[key] = value
    }

    fun putDouble(key: String, value: Double) {
        map[key] = value
    }

    fun putByte(key: String, value: Byte) {
        map[key] = value
    }

    fun putBoolean(key: String, value: Boolean) {
        map[key] = value
    }

    fun putString(key: String, value: String?) {
        map[key] = value
    }

    fun putPersistent(key: String, value: Persistent?) {
        map[key] = value
    }

    /**
     * serialize casts each element of the stored array to Persistent?, so every element must be a
     * Persistent or null for the bundle to be written.
     */
    fun putPersistentArray(key: String, value: Array<*>?) {
        map[key] = value
    }

    fun putPersistentArrayList(key: String, value: ArrayList<*>?) {
        map[key] = value
    }

    /**
     * The wrapper is stored even when value is null, so the key holds a wrapper rather than null
     * and serialize writes tag 10 instead of tag 0; the two list puts below behave the same way.
     */
    fun putStringArray(key: String, value: Array<String>?) {
        map[key] = StringArrayWrapper(value)
    }

    fun putIntArray(key: String, value: IntArray?) {
        map[key] = value
    }

    fun putFloatArray(key: String, value: FloatArray?) {
        map[key] = value
    }

    fun putLongArray(key: String, value: LongArray?) {
        map[key] = value
    }

    fun putStringArrayList(key: String, value: ArrayList<String>?) {
        map[key] = StringArrayListWrapper(value)
    }

    fun putIntArrayList(key: String, value: ArrayList<Int>?) {
        map[key] = IntArrayListWrapper(value)
    }

    /**
     * The cast throws when the key is missing or maps to null, and throws ClassCastException when
     * the stored value has another type, such as a Long from putLong.
     */
    fun getInt(key: String): Int {
        return map[key] as Int
    }

    fun getInt(key: String, defValue: Int): Int {
        // The default is used only when the key is absent; a key holding null, for example one
        // read back from tag 0, still reaches the cast and throws.
        return if (map.containsKey(key)) map[key] as Int else defValue
    }

    fun getShort(key: String): Short {
        return map[key] as Short
    }

    fun getShort(key: String, defValue: Short): Short {
        return if (map.containsKey(key)) map[key] as Short else defValue
    }

    fun getLong(key: String): Long {
        return map[key] as Long
    }

    fun getLong(key: String, defValue: Long): Long {
        return if (map.containsKey(key)) map[key] as Long else defValue
    }

    fun getFloat(key: String): Float {
        return map[key] as Float
    }

    fun getFloat(key: String, defValue: Float): Float {
        return if (map.containsKey(key)) map[key] as Float else defValue
    }

    fun getDouble(key: String): Double {
        return map[key] as Double
    }

    fun getDouble(key: String, defValue: Double): Double {
        return if (map.containsKey(key)) map[key] as Double else defValue
    }

    fun getByte(key: String): Byte {
        return map[key] as Byte
    }

    fun getByte(key: String, defValue: Byte): Byte {
        return if (map.containsKey(key)) map[key] as Byte else defValue
    }

    fun getBoolean(key: String): Boolean {
        return map[key] as Boolean
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return if (map.containsKey(key)) map[key] as Boolean else defValue
    }

    fun getString(key: String): String? {
        return map[key] as String?
    }

    fun getString(key: String, defValue: String): String {
        // Unlike the numeric defaults, this returns defValue both when the key is absent and when
        // it holds null, since the elvis operator catches either case.
        return map[key] as String? ?: return defValue
    }

    fun getPersistent(key: String): Persistent? {
        return map[key] as Persistent?
    }

    fun getPersistentArray(key: String): Array<Persistent?>? {
        return map[key] as Array<Persistent?>?
    }

    /**
     * reified lets arrayOfNulls build a real array of T and makes each element cast a checked one,
     * so an element that is not a T throws ClassCastException. A missing key or a null value
     * yields null.
     */
    inline fun <reified T> getPersistentArray_2(key: String): Array<T?>? {
        val src: Array<Persistent?> = getPersistentArray(key) ?: return null
        val length = src.size
        val ret = arrayOfNulls<T>(length)
        for (i in 0 until length) ret[i] = src[i] as T
        return ret
    }

    fun getPersistentArrayList(key: String): ArrayList<*>? {
        return map[key] as ArrayList<*>?
    }

    fun getStringArray(key: String): Array<String>? {
        // A null entry gives null without a cast; otherwise the value must be a
        // StringArrayWrapper, whose array may itself be null if null was put.
        return map[key]?.let {
            (it as StringArrayWrapper?)?.array
        }
    }

    fun getIntArray(key: String): IntArray? {
        return map[key] as IntArray?
    }

    fun getFloatArray(key: String): FloatArray? {
        return map[key] as FloatArray?
    }

    fun getLongArray(key: String): LongArray? {
        return map[key] as LongArray?
    }

    fun getStringArrayList(key: String): ArrayList<String>? {
        return map[key]?.let {
            (it as StringArrayListWrapper?)?.list
        }
    }

    fun getIntArrayList(key: String): ArrayList<Int>? {
        return map[key]?.let {
            (it as IntArrayListWrapper?)?.list
        }
    }

    /**
     * Returns the removed value, which is null both for an absent key and for a stored null;
     * containsKey tells the two apart.
     */
    fun remove(key: String): Any? {
        return map.remove(key)
    }

    fun clear() {
        map.clear()
    }

    fun containsKey(key: String): Boolean {
        return map.containsKey(key)
    }

    fun size(): Int {
        return map.size
    }

    @Throws(Exception::class)
    override fun serialize(writer: DataWriter) {
        // The count comes first because the reading constructor loops exactly that many times.
        writer.writeInt(map.size)
        val it: Iterator<String> = map.keys.iterator()
        while (it.hasNext()) {
            val key = it.next()
            writer.writeString(key)
            val value = map[key]
            if (value == null) {
                writer.writeByte(0.toByte())
                continue
            }
            // The order of checks decides the tag: object arrays and ArrayLists are checked first,
            // and the three wrappers are checked before the general Persistent test, so they keep
            // tags 10, 13 and 14 even if they also implement Persistent. Primitive arrays such as
            // IntArray are not Array<*>, so they reach their own checks.
            if (value is Array<*>) {
                writer.writeByte(127.toByte())
                val arr: Array<Persistent?> = value as Array<Persistent?>
                val length = arr.size
                // Writes the element count and then each element through writePersistent, in array
                // order.
                writer.writeInt(length)
                val items = arr as Array<*>
                val count = arr.size
                for (index in 0 until count) {
                    val p = items[index]
                    writer.writePersistent(p as Persistent?)
                }
                continue
            }
            if (value is ArrayList<*>) {
                writer.writeByte(126.toByte())
                writer.writePersistentArrayList(value)
                continue
            }
            if (value is StringArrayWrapper) {
                writer.writeByte(10.toByte())
                (value as StringArrayWrapper).serialize(writer)
                continue
            }
            if (value is IntArray) {
                writer.writeByte(11.toByte())
                writer.writeIntArray(value as IntArray?)
                continue
            }
            if (value is FloatArray) {
                writer.writeByte(12.toByte())
                writer.writeFloatArray(value as FloatArray?)
                continue
            }
            if (value is StringArrayListWrapper) {
                writer.writeByte(13.toByte())
                (value as StringArrayListWrapper).serialize(writer)
                continue
            }
            if (value is IntArrayListWrapper) {
                writer.writeByte(14.toByte())
                (value as IntArrayListWrapper).serialize(writer)
                continue
            }
            if (value is LongArray) {
                writer.writeByte(15.toByte())
                writer.writeLongArray(value as LongArray?)
                continue
            }
            if (value is Persistent) {
                writer.writeByte(1.toByte())
                writer.writePersistent(value as Persistent?)
                continue
            }
            if (value is Int) {
                writer.writeByte(2.toByte())
                writer.writeInt((value as Int?)!!)
                continue
            }
            if (value is Short) {
                writer.writeByte(3.toByte())
                writer.writeShort((value as Short?)!!)
                continue
            }
            if (value is Long) {
                writer.writeByte(4.toByte())
                writer.writeLong((value as Long?)!!)
                continue
            }
            if (value is Float) {
                writer.writeByte(5.toByte())
                writer.writeFloat((value as Float?)!!)
                continue
            }
            if (value is Double) {
                writer.writeByte(6.toByte())
                writer.writeDouble((value as Double?)!!)
                continue
            }
            if (value is Boolean) {
                writer.writeByte(7.toByte())
                writer.writeBool((value as Boolean?)!!)
                continue
            }
            if (value is Byte) {
                writer.writeByte(8.toByte())
                writer.writeByte((value as Byte?)!!)
                continue
            }
            if (value is String) {
                writer.writeByte(9.toByte())
                writer.writeString(value as String?)
                continue
            }
            // Any other type, such as a Char or a List that is not an ArrayList, ends up here.
            // Entries written before it stay in the writer, so the stream is left incomplete.
            if (Logger.canLog) Logger.writeLog(
                Logger.TAG_PERSISTENT,
                "serialize : Invalid Value Type(" + value.javaClass + ")"
            )
            throw Exception("Serialize Exception : Invalid Value Type(" + value.javaClass + ")")
        }
    }

    @Throws(Exception::class)
    override fun deserialize(reader: DataReader) {
    }
}
