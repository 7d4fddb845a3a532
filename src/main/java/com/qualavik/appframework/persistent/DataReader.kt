package com.qualavik.appframework.persistent

import com.qualavik.appframework.util.Logger

/**
 * Reads the big-endian layout that DataWriter produces. Every read advances currentPos, so fields
 * must be read in exactly the order they were written. Reading past the end of bytes throws
 * ArrayIndexOutOfBoundsException.
 */
class DataReader(var bytes: ByteArray, offset: Int) {
    var currentPos = offset;

    companion object {
        private const val ZERO_B: Byte = 0
    }

    /** Boolean값 읽기 */
    fun readBool(): Boolean {
        return bytes[currentPos++] != ZERO_B;
    }

    /** Byte값 읽기 */
    fun readByte(): Byte {
        return bytes[currentPos++];
    }

    /** Short값 읽기 */
    fun readShort(): Short {
        val ret = toShort(bytes, currentPos);
        currentPos += 2;
        return ret;
    }

    /** Int값 읽기 */
    fun readInt(): Int {
        val ret = toInt(bytes, currentPos);
        currentPos += 4;
        return ret;
    }

    /** Float값 읽기 */
    fun readFloat(): Float {
        return Float.fromBits(readInt());
    }

    /** Double값 읽기 */
    fun readDouble(): Double {
        return Double.fromBits(readLong())
    }

    /** Long값 읽기 */
    fun readLong(): Long {
        val ret = toLong(bytes, currentPos);
        currentPos += 8;
        return ret;
    }

    /** Persistent 읽기 */
    @Throws(Exception::class)
    fun readPersistent(): Persistent? {
        // Id 0 is what DataWriter.writePersistent writes for a null object.
        val persist_id = readInt();
        // invalid persist id
        if ( persist_id == 0 ) {
            return null;
        }

        val claz = PersistentMngr.getPersistentClass(persist_id);
        try {
            // 생성자에 DataReader가 있는 경우
            val constructor = claz!!.getConstructor(DataReader::class.java);
            constructor.isAccessible = true;
            val obj = constructor.newInstance(this);
            return (obj as Persistent);
        }
        catch(e: NoSuchMethodException) {
            try {
                // 기본 생성자로만 생성한 후
                val constructor = claz!!.getConstructor();
                constructor.isAccessible = true;
                val obj = constructor.newInstance();
                val ret = (obj as Persistent);
                ret.deserialize(this);
                return ret;
            }
            catch(e2: Throwable) {
                e2.printStackTrace();
                if ( Logger.canLog )  {
                    Logger.writeLog(Logger.TAG_PERSISTENT, "readPersistent($claz) : $e2");
                }
                throw Exception("ReadPersistent Exception : $e2");
            }
        }
        catch(e: Throwable) {
            // Any other failure, including an unknown id that leaves claz null, is logged and
            // rethrown as a plain Exception.
            e.printStackTrace();
            if ( Logger.canLog ) {
                Logger.writeLog(Logger.TAG_PERSISTENT, "readPersistent($claz) : $e");
            }
            throw Exception("ReadPersistent Exception : $e");
        }
    }

    /** Persistent 배열 읽기 */
    fun readPersistentArray(): Array<Persistent>? {
        val size = readInt()
        // -1 marks a null array and 0 gives an empty one. A zero-id element throws, because the
        // result holds no nulls.
        if ( size == -1 )
            return null;

        val list  = ArrayList<Persistent>()
        for (i in 0 until size) {
            val item = readPersistent()
            if ( item != null )
                list.add(item)
            else
                throw Exception("Null list item : $list");
        }
        return list.toTypedArray()
    }
    inline fun <reified T> readPersistentArray_2(): Array<T>? {
        val list: Array<Persistent> = readPersistentArray() ?: return null
        // T is reified, so each cast is checked. An element of another class throws
        // ClassCastException.
        return Array(list.size){i-> list[i] as T}
    }

    /** ArrayList<Persistent> 읽기 */
    @Throws(Exception::class)
    fun readPersistentArrayList(): ArrayList<Any>? {
        val list_size = readInt();
        if ( list_size == -1 ) {
            return null;
        }
        val list = ArrayList<Any>();
        for(i in 0 until list_size) {
            val item = readPersistent()
            // A zero-id (null) item throws NullPointerException here.
            list.add(item!!)
        }
        return list;
    }

    /** 문자열 읽기 */
    fun readString(): String? {
        // len is the UTF-8 byte count, not the character count, and -1 means null. For example,
        // "가" is stored as length 3 followed by 3 bytes.
        val len = readInt();
        if ( len == -1 )
            return null;
        try {
            val ret = String(bytes, currentPos, len, Charsets.UTF_8);
            // currentPos moves only after the decode succeeds.
            currentPos += len;
            return ret;
        }
        catch(e: Throwable) {
            throw Exception("ReadString Exception : $e");
        }
    }

    /** 문자열 배열(Array) 읽기 */
    fun readStringArray(): Array<String>? {
        val list_size = readInt()
        if ( list_size == -1 )
            return null
        val list  = ArrayList<String>()
        for (i in 0 until list_size) {
            val item = readString()
            list.add(item!!)
        }
        return list.toTypedArray()
    }

    /** Int 배열(Array) 읽기 */
    fun readIntArray(): IntArray? {
        val list_size = readInt()
        if ( list_size == -1 )
            return null
        val list  = ArrayList<Int>()
        for (i in 0 until list_size) {
            val item = readInt()
            list.add(item)
        }
        return list.toIntArray();
    }

    /** Float 배열(Array) 읽기 */
    fun readFloatArray(): FloatArray? {
        val list_size = readInt()
        if ( list_size == -1 )
            return null
        val list  = ArrayList<Float>()
        for (i in 0 until list_size) {
            val item = readFloat()
            list.add(item)
        }
        return list.toFloatArray();
    }

    /** Long 배열(Array) 읽기 */
    fun readLongArray(): LongArray? {
        val list_size = readInt()
        if ( list_size == -1 )
            return null
        val list  = ArrayList<Long>()
        for (i in 0 until list_size) {
            val item = readLong()
            list.add(item)
        }
        return list.toLongArray();
    }

    /** String 리스트(ArrayList) 읽기 */
    fun readStringArrayList(): ArrayList<String>? {
        val list_size = readInt()
        if ( list_size == -1 )
            return null
        val list  = ArrayList<String>()
        for (i in 0 until list_size) {
            val item = readString()
            list.add(item!!)
        }
        return list;
    }

    /** Int 리스트(ArrayList) 읽기 */
    fun readIntArrayList(): ArrayList<Int>? {
        val list_size = readInt()
        if ( list_size == -1 )
            return null
        val list  = ArrayList<Int>()
        for (i in 0 until list_size) {
            val item = readInt()
            list.add(item)
        }
        return list;
    }

    private fun toShort(array: ByteArray, start: Int): Short {
        // Masking with 0xFF stops negative bytes from sign-extending. For example, bytes 0x01,
        // 0xFF give (1 shl 8) + 255 = 511.
        val s1 = (array[start].toInt() and 0xFF);
        val s2 = (array[start+1].toInt() and 0xFF);
        return ((s1 shl 8) + s2).toShort();
    }

    private fun toInt(array: ByteArray, start: Int): Int {
        val i1 = (array[start].toInt() and 0xFF);
        val i2 = (array[start+1].toInt() and 0xFF);
        val i3 = (array[start+2].toInt() and 0xFF);
        val i4 = (array[start+3].toInt() and 0xFF);
        // High byte first, so bytes 00 00 01 02 give 258. Addition works like OR here because the
        // masked parts never overlap.
        return (i1 shl 24) + (i2 shl 16) + (i3 shl 8) + i4;
    }

    private fun toLong(array: ByteArray, start: Int): Long {
        val i1 = toInt(array, start);
        // The low four bytes are masked as Long so they stay unsigned. Any sign extension from
        // i1.toLong() is shifted out by shl 32.
        val l1 = (array[start+4].toLong() and 0xFF);
        val l2 = (array[start+5].toLong() and 0xFF);
        val l3 = (array[start+6].toLong() and 0xFF);
        val l4 = (array[start+7].toLong() and 0xFF);
        return ((i1.toLong() shl 32) or (l1 shl 24) or (l2 shl 16) or (l3 shl 8) or l4);
    }
}
