/*
 * Keeps a two-way registry between numeric persist ids and classes, with the bundle and
 * string-list types registered at load, and saves or loads data framed as 4 magic bytes, a CRC and
 * the payload. writeToFile puts writeToStream's output through an AtomicFile, and
 * writeToFileOnThread does the same on a ThreadCommand under a per-filename lock. readFromFile
 * checks magic and CRC before handing the payload to a DataReader.
 */
package com.qualavik.appframework.persistent

import android.util.AtomicFile
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

object PersistentMngr {
    const val PERSIST_ID_INVALID = -1
    const val PERSIST_ID_NULL = 0
    const val PERSIST_ID_BUNDLE = -2
    const val PERSIST_ID_STRING_LIST = -3

    private val magic = byteArrayOf(0x53, 0x06, 0x16, 0x33)


    private val map = HashMap<Int, Class<*>>()
    private val reverseMap = HashMap<Class<*>, Int>()

    init {
        registerPersistent(PERSIST_ID_BUNDLE, PersistentBundle::class.java)
        registerPersistent(PERSIST_ID_STRING_LIST, PersistentStringArrayList::class.java)
    }

    fun registerPersistent(persistId: Int, persistentClass: Class<*>) {
        if (map.containsKey(persistId) ) {
        }
        map[persistId] = persistentClass
        reverseMap[persistentClass] = persistId
    }

    fun getPersistentClass(persistId: Int): Class<*>? {
        return map[persistId]
    }

    fun getPersistentId(persistentClass: Class<*>): Int {
        // An unregistered class yields PERSIST_ID_INVALID (-1) rather than null.
        return reverseMap.get(persistentClass) ?: PERSIST_ID_INVALID
    }

    fun writeToStream(dataWriter: DataWriter, stream: OutputStream): Boolean {
        try {
            val buffer = dataWriter.bytes
            // Only the first currentPos bytes are payload, and the CRC must cover exactly the
            // bytes written below, since readFromFile checks it against everything after the
            // header.
            val bufferSize :Int = dataWriter.currentPos     // dataWriter.bytes.size 사용하면  안됨
            val crc = FileUtil.getCRC(buffer, 0, bufferSize)

            // magic + crc+ buffer 순서로 write
            stream.write(magic)
            stream.write(crc)
            stream.write(buffer, 0, bufferSize)
            return true
        }
        catch(th:Throwable) {
            // Any failure, including one after part of the data was written, is logged and
            // returned as false.
            if (Logger.canLog) Logger.writeLog(Logger.TAG_PERSISTENT, "writeToStream : $th")
        }
        return false
    }

    fun writeToFile(filename: String, bundle: PersistentBundle): Boolean {
        val writer = DataWriter(200000, 200000)
        writer.writePersistent(bundle)
        return writeToFile(filename, writer)
    }

    fun writeToFile(filename: String, writer: DataWriter): Boolean {
        var rc = false
        var atomicFile : AtomicFile
        var stream: FileOutputStream? =null
        FileUtil.makeDirectory(FileUtil.extractFilePath(filename))
        atomicFile = AtomicFile(File(filename))
        try {
            stream = atomicFile.startWrite()

            rc = writeToStream(writer, stream)

            // finishWrite commits the new file and failWrite discards it, so a failed write leaves
            // the previous contents in place.
            if (rc) atomicFile.finishWrite(stream) else atomicFile.failWrite(stream);
        } catch (th: Throwable) {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_PERSISTENT, "writeToFile : $th")

            if (stream != null) {
                atomicFile.failWrite(stream);
            }
        }
        return rc
    }

    internal val lockMap = HashMap<String, String>()

    fun writeToFileOnThread(filename: String, bundle: PersistentBundle):Boolean {

        // The bundle is serialized on the calling thread, so the background task only writes the
        // prepared bytes and the call always returns true.
        val writer = DataWriter(200000, 200000)
        writer.writePersistent(bundle)

        val threadCommand = ThreadCommand().threadProc {
            var lock: String? = null
            // The first caller for a filename stores that string as its lock, so every write to
            // the same name synchronizes on one shared object and runs one at a time.
            synchronized(lockMap) {
                lock = lockMap[filename]
                if (lock == null) {
                    lockMap[filename] = filename
                    lock = filename
                }
            }
            synchronized(lock!!) {
                writeToFile(filename, writer)
            }
        }
        threadCommand.execute()
        return true
    }

    fun readFromFile(filename: String): PersistentBundle? {
        try {
            val atomicFile = AtomicFile(File(filename))
            val buffer = atomicFile.readFully()
            var size = buffer.size
            // The header is 8 bytes, 4 of magic and 4 of CRC, so for a 100-byte file the CRC is
            // taken over the last 92 bytes.
            if (size < 8) throw Exception("Invalid Size : $size")
            if (buffer[0] != magic[0]
                    || buffer[1] != magic[1]
                    || buffer[2] != magic[2]
                    || buffer[3] != magic[3])
                throw Exception("Invalid File Format")
            val crc = FileUtil.getCRC(buffer, 8, size-8)
            if(buffer[4] != crc[0]
                    || buffer[5] != crc[1]
                    || buffer[6] != crc[2]
                    || buffer[7] != crc[3])
                throw Exception("Invalid File Data")

            val reader = DataReader(buffer, 8)
            // A top-level object that is not a PersistentBundle makes the cast throw, which is
            // logged and turned into null like every other failure here.
            return reader.readPersistent() as PersistentBundle
        }
        catch(th: Throwable) {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_PERSISTENT, "readFromFile($filename) : $th")
        }
        return null
    }
}
