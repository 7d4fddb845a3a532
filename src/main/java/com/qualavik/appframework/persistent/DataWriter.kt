package com.qualavik.appframework.persistent

import com.qualavik.appframework.util.Logger
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * Writes values big-endian in the layout DataReader reads back. bytes may be longer than the data;
 * only the first currentPos bytes are content.
 */
class DataWriter(initialSize: Int, private var extraSize: Int) {
    var bytes: ByteArray;
    private var bufferSize = 0;
    var currentPos = 0;

    init {
        bufferSize = initialSize
        bytes = ByteArray(bufferSize)
    }

    private fun checkBuffer(need_size: Int) {
        if ( (need_size + currentPos) > bufferSize ) {
            // extra size 만큼 늘리되, 필요한 크기보다 작으면 필요한 크기로
            bufferSize = maxOf(bufferSize + extraSize, need_size + currentPos);

            val newBuff = ByteArray(bufferSize);
            // Only the written part is carried over.
            System.arraycopy(bytes, 0, newBuff, 0, currentPos);
            bytes = newBuff;
        }
    }

    /** Boolean값 쓰기 */
    fun writeBool(flag: Boolean) {
        checkBuffer(1);
        bytes[currentPos++] = (if (flag) 1 else 0).toByte()
    }

    /** Byte값 쓰기 */
    fun writeByte(byte: Byte) {
        checkBuffer(1);
        bytes[currentPos++] = byte;
    }

    /** Short값 쓰기 */
    fun writeShort(value: Short) {
        checkBuffer(2);
        toBytes(value, bytes, currentPos)
        currentPos += 2;
    }

    /** Int값 쓰기 */
    fun writeInt(value: Int) {
        checkBuffer(4);
        toBytes(value, bytes, currentPos);
        currentPos += 4;
    }

    /** Float값 쓰기 */
    fun writeFloat(value: Float) {
        // Stores the IEEE 754 bit pattern, which readFloat restores with Float.fromBits.
        writeInt(java.lang.Float.floatToIntBits(value.toFloat()));
    }

    /** Double값 쓰기 */
    fun writeDouble(value: Double) {
        writeLong(java.lang.Double.doubleToLongBits(value));
    }

    /** Long값 쓰기 */
    fun writeLong(value: Long) {
        checkBuffer(8);
        toBytes(value, bytes, currentPos);
        currentPos += 8;
    }

    /** Persistent 쓰기 */
    @Throws(Exception::class)
    fun writePersistent(serializable: Persistent?) {
        if ( serializable == null ) {
            // 0 is the null marker that readPersistent checks, so a registered persist id must
            // never be 0.
            writeInt(0);
            return;
        }
        val persist_id: Int = PersistentMngr.getPersistentId(serializable.javaClass);
        // getPersistentId returning -1 means the class is not registered.
        if ( persist_id== -1 )
            throw Exception("Invalid persistId : " + serializable.javaClass)

        writeInt(persist_id);
        serializable.serialize(this);
    }

    /** Persistent 배열 쓰기 */
    @Throws(Exception::class)
    fun <T: Persistent>writePersistentArray(serializables: Array<T>?) {
        if ( serializables == null )
            // A length of -1 marks a null collection. All array and list writers and their
            // DataReader counterparts share this rule.
            writeInt(-1)
        else {
            writeInt(serializables.size);
            for(item in serializables)
                writePersistent(item)
        }
    }

    /** ArrayList<Persistent> 쓰기 */
    @Throws(Exception::class)
    fun writePersistentArrayList(serializables: ArrayList<*>?) {
        if ( serializables == null )
            writeInt(-1)
        else {
            writeInt(serializables.size);
            for(item in serializables)
                // Every element must implement Persistent, or this throws ClassCastException.
                writePersistent(item as Persistent)
        }
    }

    /** 문자열 쓰기 */
    fun writeString(str: String?) {
        if ( str == null ) {
            writeInt(-1);
            return;
        }
        try {
            val utf8 = Charset.forName("UTF-8");
            val strBytes = str.toByteArray(utf8);
            val len = strBytes.size;
            // The prefix is the UTF-8 byte count, not str.length, to match readString.
            writeInt(len);

            // writeInt already reserved room for the prefix, so only len more bytes are needed.
            checkBuffer(len);
            System.arraycopy(strBytes, 0, bytes, currentPos, len);
            currentPos += len;
        }
        catch(e: UnsupportedEncodingException) {
            if ( Logger.canLog ) Logger.writeLog(Logger.TAG_PERSISTENT, "writeString : $e");
            e.printStackTrace();
        }
    }

    /** 문자열 Array 쓰기 */
    fun writeStringArray(strings: Array<String>?) {
        if ( strings == null ) {
            writeInt(-1)
            return
        }
        writeInt(strings.size);
        for(item in strings)
            writeString(item)
    }

    /** Int 배열(Array) 쓰기 */
    fun writeIntArray(ints: IntArray?) {
        if ( ints == null ) {
            writeInt(-1)
            return
        }
        writeInt(ints.size);
        for(item in ints)
            writeInt(item)
    }

    /** Float 배열(Array) 쓰기 */
    fun writeFloatArray(floats: FloatArray?) {
        if ( floats == null ) {
            writeInt(-1)
            return
        }
        writeInt(floats.size);
        for(item in floats)
            writeFloat(item)
    }

    /** Long 배열(Array) 쓰기 */
    fun writeLongArray(longs: LongArray?) {
        if ( longs == null ) {
            writeInt(-1)
            return
        }
        writeInt(longs.size);
        for(item in longs)
            writeLong(item)
    }

    /** String 리스트(ArrayList) 쓰기 */
    fun writeStringArrayList(strings: ArrayList<String>?) {
        if ( strings == null ) {
            writeInt(-1)
            return
        }
        writeInt(strings.size);
        for(item in strings)
            writeString(item)
    }

    /** Int 리스트(ArrayList) 쓰기 */
    fun writeIntArrayList(ints: ArrayList<Int>?) {
        if ( ints == null ) {
            writeInt(-1)
            return
        }
        writeInt(ints.size);
        for(item in ints)
            writeInt(item)
    }

    private fun toBytes(value: Short, dest: ByteArray, start: Int) {
        // High byte first, so 0x1234 is written as 0x12, 0x34.
        dest[start] = (value.toInt() shr 8).toByte();
        dest[start + 1] = value.toByte();
    }

    private fun toBytes(value: Int, dest: ByteArray, start: Int) {
        // The high half goes first, giving big-endian order. For example, 0x01020304 becomes 01 02
        // 03 04.
        toBytes((value shr 16).toShort(), dest, start);
        toBytes(value.toShort(), dest, start + 2);
    }

    private fun toBytes(value: Long, dest: ByteArray, start: Int) {
        toBytes((value shr 32).toInt(), dest, start);
        toBytes(value.toInt(), dest, start + 4);
    }

}
