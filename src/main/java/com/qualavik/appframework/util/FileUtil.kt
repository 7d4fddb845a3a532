/*
 * Collects Android file, stream, asset, zip, URI and HTTP download helpers in one singleton
 * object, built around a checksummed format for saving Bundles. A bundle is marshalled into a
 * Parcel, prefixed with a marker and a four-lane XOR checksum, written to a temp file and rotated
 * into place behind a "_" backup. Reading runs from file to stream to memory, verifies the
 * checksum and falls back to that backup. The two download methods share a cancel flag guarded by
 * the class lock, and failures from downloads and URL reads are recorded in lastError. Many
 * methods catch their own errors and report them as null or false results, closing streams through
 * the safeClose helpers.
 */
package com.qualavik.appframework.util

import android.content.ContentResolver
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import com.qualavik.appframework.base.AppInstance
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.RandomAccessFile
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.Charset
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlin.io.copyTo

object FileUtil {
    /**
     * Four-byte marker written before the checksum in saved bundle data; readBundleFromMemory uses
     * it to tell header-prefixed data (marker, 4 checksum bytes, parcel bytes) from a bare
     * marshalled parcel.
     */
    private val _magic = byteArrayOf(0x55, 0x06, 0x16, 0x36)
    /**
     * Holds the text of the latest failure recorded by the download and URL-reading methods. The
     * accessors are synchronized so one thread can read it while a download thread writes it.
     * downloadUrl stores only the stage name ("network", "file" or "etc"), whereas
     * getStringFromUrl stores the full exception text.
     */
    @get:Synchronized @set:Synchronized var lastError : String? = null

    /**
     * Creates or recreates a file preallocated to size bytes by deleting any existing file and
     * extending a fresh one with setLength. Open or resize failures are swallowed, and success is
     * judged afterwards by whether the file on disk is at least size bytes. With size 0 this
     * returns true even when nothing could be created, since a missing file reports length 0.
     */
    fun createEmptyFile (filename : String?, size : Long) : Boolean {
        File(filename).delete()
        var raf : RandomAccessFile? = null
        try {
            raf = RandomAccessFile(filename, "rw")
            raf.setLength(size)
        }
        catch (ex : Throwable) {
        }
        raf?.let {
            try {
                it.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return getFileSize(filename) >= size
    }


    /**
     * Writes the bundle as marker, 4-byte XOR checksum and marshalled parcel. Returns false for an
     * empty bundle or when marshalling or writing fails.
     */
    fun saveBundleToFile (bundle : Bundle, filename : String) : Boolean {
        if (bundle.size() == 0) return false

        // The "_" file keeps the previous good copy, which readBundleFromFile and
        // deleteFileWthBackup expect under this exact suffix. The "__" file receives the new data,
        // so the live file is never half-written.
        val backupFilename = "${filename}_"
        val tempFilename = "${filename}__"

        var error = false
        var parcel : Parcel? = null
        var os : OutputStream? = null
        var finalData : ByteArray? = null
        var crcData : ByteArray? = null
        try {
            parcel = Parcel.obtain()
            bundle.writeToParcel(parcel, 0)
            finalData = parcel.marshall()
            crcData = getCRC(finalData, 0, finalData.size)
        }
        catch (ex : Throwable) {
            if (Logger.canLog) Logger.writeLog("saveBundleToFile parcel error : $filename - $ex")
            parcel?.recycle()
            return false
        }

        try {
            os = FileOutputStream(tempFilename)
            os.write(_magic)
            os.write(crcData!!)
            os.write(finalData!!)
            os.flush();
            // Forcing the data to storage before the renames below means a crash after the swap
            // cannot leave the live name pointing at unsynced bytes.
            os.fd.sync();
            os.close()
        } catch (ex: IOException) {
            error = true
            if (Logger.canLog) Logger.writeLog("saveBundleToFile write error : $filename - $ex")
        }

        if (parcel != null) parcel.recycle()
        // On the success path the stream is already closed; after a write failure this is the call
        // that closes it.
        safeCloseOutputStream(os)

        // Order matters: the old backup is cleared, the current file becomes the backup, then the
        // temp file takes the live name. A crash between the last two steps leaves no file at
        // filename but a valid backup, which readBundleFromFile then falls back to.
        if (error) {
            deleteFile(tempFilename)
        } else {
            if (fileExists(backupFilename)) deleteFile(backupFilename)
            if (fileExists(filename)) move(filename, backupFilename)
            move(tempFilename, filename)
        }

        return !error
    }

    /**
     * Produces the same layout as saveBundleToFile but keeps it in memory, for
     * readBundleFromMemory to decode. Returns null if marshalling fails.
     */
    fun saveBundleToMemory (bundle : Bundle) : ByteArray? {
        var parcel : Parcel? = null
        var finalData : ByteArray? = null
        var crcData : ByteArray? = null
        try {
            parcel = Parcel.obtain()
            bundle.writeToParcel(parcel, 0)
            finalData = parcel.marshall()
            crcData = getCRC(finalData!!, 0, finalData.size)
        }
        catch (ex : Throwable) {
            parcel?.recycle()
            return null
        }
        // The capacity is the parcel size plus 4 marker and 4 checksum bytes, which is exactly the
        // final length.
        val bos = ByteArrayOutputStream(finalData!!.size + 4 + 4)
        try {
            bos.write(_magic)
            bos.write(crcData!!)
            bos.write(finalData!!)
        }
        catch (ex : IOException) {
        }
        parcel!!.recycle()
        val byteArray = bos.toByteArray()
        safeCloseOutputStream(bos)
        return byteArray
    }

    /**
     * Makes a deep copy by marshalling the parcelable inside a bundle under key "p" and reading it
     * back with the given class loader. Any failure throws rather than returning null, as the !!
     * calls show.
     */
    fun copyParcelable (parcelable : Parcelable, classLoader : ClassLoader) : Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("p", parcelable)
        val parcel = Parcel.obtain()
        bundle.writeToParcel(parcel, 0)
        val tempData = parcel.marshall()
        parcel.recycle()

        val parcel2 = Parcel.obtain()
        parcel2.unmarshall(tempData, 0, tempData.size)
        // unmarshall leaves the position at the end of the data, so it must be rewound before
        // readBundle.
        parcel2.setDataPosition(0)
        val bundle2 = parcel2.readBundle(classLoader!!)

        val p2 = bundle2!!.getParcelable<Parcelable>("p")
        parcel2.recycle()
        return p2!!
    }

    /**
     * Returns the bundle as a bare marshalled parcel with no marker or checksum, or null on
     * failure. readBundleFromMemory accepts this form through its header-less branch.
     */
    fun getBundleBytes (bundle : Bundle) : ByteArray? {
        if (Logger.canLog) Logger.writeLog("getBundleBytes")
        var t1 : ByteArray? = null
        var parcel : Parcel? = null
        try {
            parcel = Parcel.obtain()
            bundle.writeToParcel(parcel, 0)
            t1 = parcel.marshall()
        }
        catch (ex : Throwable) {
        }

        if (parcel != null) parcel.recycle()

        return t1
    }

    /**
     * Folds the range into four lanes by XOR, with byte i going into lane i%4. For example, bytes
     * 1,2,3,4,5 give lane 0 = 1 xor 5 = 4 and lanes 1 to 3 = 2,3,4. Size 0 gives four zeros, and
     * the range must lie within the array.
     */
    fun getCRC (bytes : ByteArray, offset : Int, size : Int) : ByteArray {
        val crc : ByteArray = byteArrayOf(0, 0, 0, 0)
        for (i in 0..(size-1)) {
            val b = bytes[offset + i]
            crc[i%4] = (crc[i%4].toInt() xor b.toInt()).toByte()
        }
        return crc
    }

    // 체크섬 검사. bytes[offset-4 ~ offset-1] 에 체크섬이 있다고 가정함. bytes[offset...] 이 bundle 데이터.
    fun checkCRC (bytes : ByteArray, offset : Int, size : Int) : Boolean {
        // Requires offset to be at least 4. readBundleFromMemory passes 8, so the stored checksum
        // compared here is data[4..7].
        val crc = getCRC(bytes, offset, size)
        if (crc[0] == bytes[offset-4] && crc[1] == bytes[offset-3] && crc[2] == bytes[offset-2] && crc[3] == bytes[offset-1])
            return true
        if (Logger.canLog) Logger.writeLog("Invalid Bundle File!!")
        return false
    }

    /**
     * Reads a bundle saved by saveBundleToFile, or one in bare-parcel form. Any exception, a
     * zero-length file, a checksum mismatch (null from readBundleFromMemory) or an empty bundle
     * yields null. The same name with "_" appended is then tried once; that name ends in "_",
     * which stops further recursion.
     */
    fun readBundleFromFile (classLoader : ClassLoader, filename : String) : Bundle? {
        var b : Bundle? = null
        var error : Throwable? = null
        var parcel : Parcel? = null
        var inputStream : FileInputStream? = null
        try {
            parcel = Parcel.obtain()
            val file = File(filename);
            // A missing file also has length 0, so it takes this path rather than failing in
            // FileInputStream.
            val length = file.length().toInt()
            if (length == 0) throw Exception("File size 0!")

            inputStream = FileInputStream(file)
            b = readBundleFromStream(classLoader, parcel, inputStream, length)
        }
        catch (ex : Throwable) {
            error = ex
        }

        if (error != null) {
            if (Logger.canLog) Logger.writeLog("readBundleFromFile : $filename - Failed : $error")
            parcel?.recycle()
            b = null
        }
        else {
            parcel!!.recycle()
            if (b != null) {
                try {
                    // An empty bundle is treated like a failure so that the backup is tried.
                    // Errors raised while sizing the bundle are handled the same way.
                    if (b.size() == 0) b = null
                }
                catch (error2 : Throwable) {
                    if (Logger.canLog) Logger.writeLog("readBundleFromFile : $filename - Failed : $error2")
                    b = null
                }
            }
        }
        safeCloseInputStream(inputStream)
        if (b == null && !filename.endsWith("_")) {
            b = readBundleFromFile(classLoader, "${filename}_")
        }

        return b
    }

    /**
     * Reads up to size bytes into a fresh array, looping because read may return fewer bytes than
     * asked. If the stream ends early the loop stops and the unread tail stays zero, which
     * normally fails the checksum.
     */
    fun readBundleFromStream (classLoader : ClassLoader, parcel : Parcel, stream : InputStream, size : Int) : Bundle? {
        val b = ByteArray(size)
        var offset = 0
        while (true) {
            val read =  stream.read(b, offset, size - offset)
            if (read > 0) {
                offset += read
                if (offset < size)
                    continue
            }
            break
        }
        return readBundleFromMemory(classLoader, parcel, b)
    }

    fun readBundleFromMemory (classLoader : ClassLoader, parcel : Parcel, data : ByteArray) : Bundle? {
        // The header branch needs at least 8 bytes. For 20 bytes starting with the marker, the
        // checksum of data[8..19] (12 bytes) is compared to data[4..7]. A mismatch returns null
        // without touching the parcel.
        if (data.size >= 8 && data[0] == _magic[0] && data[1] == _magic[1] && data[2] == _magic[2] && data[3] == _magic[3]) {
            val valid = checkCRC(data, 8, data.size-8)
            if (!valid) return null
            parcel.unmarshall(data, 8, data.size-8)
            parcel.setDataPosition(0);
            return parcel.readBundle(classLoader)
        }

        // Data without the marker is taken as a bare marshalled parcel, as getBundleBytes
        // produces, with no integrity check.
        parcel.unmarshall(data, 0, data.size)
        parcel.setDataPosition(0);
        return parcel.readBundle(classLoader)
    }

    /**
     * Copies the stream to filename in 10 KB chunks until read returns 0 or -1, overwriting any
     * existing file. The stream is not closed here. A null stream throws out of the method instead
     * of returning false, since only file and IO exceptions are caught.
     */
    fun saveStreamToFile (stream : InputStream?, filename : String?) : Boolean {
        var ret = false
        var outputStream : FileOutputStream? = null;
        try {
            var b = ByteArray(10240)
            outputStream = FileOutputStream(filename)
            while (true) {
                val bytesRead = stream!!.read(b, 0, b.size)
                if (bytesRead > 0) {
                    outputStream.write(b, 0, bytesRead)
                }
                else {
                    break
                }
            }
            ret = true
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        safeCloseOutputStream(outputStream)
        return ret
    }

    /**
     * A null name gives 0. File.length also gives 0 for a missing file, so size 0 and absence
     * cannot be told apart.
     */
    fun getFileSize (filename : String?) : Long {
        if (filename == null) return 0L
        return File(filename).length()
    }

    /**
     * Returns true only when a non-null stream closed without an IOException. The zip and output
     * variants below keep the same contract.
     */
    fun safeCloseInputStream (stream : InputStream?) : Boolean {
        if (stream == null) return false
        try {
            stream.close()
            return true
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false
    }
    fun safeCloseZipFile (zipFile : ZipFile?) : Boolean {
        if (zipFile == null) return false
        try {
            zipFile.close()
            return true
        }
        catch (ex : IOException) {
            ex.printStackTrace()
        }
        return false
    }

    fun safeCloseOutputStream (stream : OutputStream?) : Boolean {
        if (stream == null) return false
        try {
            stream.close()
            return true
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Keeps the dot and replaces everything after the last one: ("photo.jpg", "png") gives
     * "photo.png". A name with no dot is returned unchanged. The dot search covers the whole
     * string, directory parts included.
     */
    fun replaceExtName (filename : String, newExt : String) : String {
        var filename = filename
        val extIdx = filename.toLowerCase(Locale.getDefault()).lastIndexOf(".")
        if (extIdx != -1) {
            filename = filename.substring(0, extIdx + 1) + newExt
        }
        return filename
    }

    /**
     * Returns the result of mkdirs, which is false when the directory already exists. Callers that
     * only need the directory to be present ignore it.
     */
    fun makeDirectory (path : String?) : Boolean {
        try {
            return File(path).mkdirs()
        }
        catch (ex : Throwable) {
        }
        return false
    }

    /**
     * Deletes children depth-first, then the path itself, and only that final delete decides the
     * result. A child that cannot be removed therefore shows up as false, because the non-empty
     * directory cannot be deleted. For a plain file listFiles returns null, so the file is simply
     * deleted.
     */
    fun deleteDirectory (path : File) : Boolean {
        if(path.exists()) {
            var files = path.listFiles()
            if (files != null && files.size > 0) {
                for (i in files.indices) {
                    if (files[i].isDirectory) {
                        deleteDirectory(files[i])
                    }
                    else {
                        files[i].delete()
                    }
                }
            }

        }
        return(path.delete())
    }

    fun copy (sourcePath : String?, targetPath : String?) : Boolean {
        return copy(File(sourcePath), File(targetPath))
    }

    /**
     * Copies a file byte for byte, overwriting the target, or copies a directory tree recursively,
     * creating missing target directories. For directories the results of child copies are not
     * checked, so true only means the top level was listed. An exception such as a missing source
     * is logged and gives false, and both streams are closed in finally.
     */
    fun copy (source : File, target : File) : Boolean {
        var input : InputStream? = null
        var output : OutputStream? = null
        var ret : Boolean = false
        try {
            if (source.isDirectory) {
                if (!target.exists()) {
                    target.mkdir();
                }
                val listArr = source.list()
                for (i in listArr.indices) {
                    copy(File(source, listArr[i]), File(target, listArr[i]))
                }
            }
            else {
                input = FileInputStream(source)
                output = FileOutputStream(target)
                val buf = ByteArray(1024)
                while (true) {
                    val read = input.read(buf)
                    if (read <= 0)
                        break
                    output.write(buf, 0, read)
                }
            }
            ret = true
        }
        catch (ex : java.lang.Exception) {
            if (Logger.canLog) Logger.writeLog("Copy File - Failed : ${ex}")
        }
        finally {
            try{
                input?.close();
            } catch (ex : java.lang.Exception) {
            }
            try{
                output?.close();
            } catch (ex : java.lang.Exception) {
            }
        }

        return(ret)
    }
    fun move (sourcePath : String?, targetPath : String?) : Boolean {
        return move(File(sourcePath), File(targetPath))
    }

    /**
     * Moves by rename, which only works within one file system. Directories are recreated at the
     * target and their entries moved one by one; the emptied source directory itself is left in
     * place, and child results are ignored. A failed rename of a single file returns false.
     */
    fun move (source : File, target : File) : Boolean {
        try {
            if (source.isDirectory) {
                if (!target.exists()) {
                    target.mkdir();
                }
                val listArr = source.list()
                for (i in listArr.indices) {
                    move(File(source, listArr[i]), File(target, listArr[i]))
                }
            }
            else {
                if (!source.renameTo(target)) return false
            }
            return true
        }
        catch (ex : java.lang.Exception) {
        }

        return(false)
    }

    fun deleteDirectory(path: String?): Boolean {
        return deleteDirectory(File(path))
    }

    /**
     * Counts a file as existing only if it holds at least one byte, so an empty file reports
     * false. saveBundleToFile and canAccessUri rely on this check.
     */
    fun fileExists (path : String?) : Boolean {
        if (path == null) return false
        return(File(path).length() > 0L)
    }

    /**
     * Returns the part before the last '/': "/a/b/c.txt" gives "/a/b". Without a slash the result
     * is "".
     */
    fun extractFilePath (filename : String) : String {
        val lastSlashIndex = filename.lastIndexOf('/')
        if (lastSlashIndex == -1) return ""

        return filename.substring(0, lastSlashIndex)
    }

    /**
     * Returns the part after the last '/': "/a/b/c.txt" gives "c.txt". A bare "c.txt" with no
     * slash gives "", not the name itself.
     */
    fun extractFileName (filename : String) : String {
        val lastSlashIndex = filename.lastIndexOf('/')
        if (lastSlashIndex == -1) return ""

        return filename.substring(lastSlashIndex+1)
    }

    /**
     * Returns the suffix from the last dot, dot included: "x.tar.gz" gives ".gz". With no dot, or
     * with a null name, defExt is returned.
     */
    fun extractFileExt (filename : String?, defExt : String) : String {
        if (filename == null) return defExt
        val lastDotIndex = filename.lastIndexOf('.')
        if (lastDotIndex == -1) return defExt

        return filename.substring(lastDotIndex)
    }

    fun deleteFile (path : String?) : Boolean {
        if (path == null) return false
        val file = File(path)
        return file.delete()
    }

    /**
     * Also removes the "_" backup kept by saveBundleToFile. The result reflects only the main
     * file.
     */
    fun deleteFileWthBackup (path : String) : Boolean {
        val ret = deleteFile(path)
        deleteFile("${path}_")
        return ret
    }

    /**
     * Overwrites path with bytes and returns false on any error. The stream is closed even after a
     * failed write.
     */
    fun writeToFile(path : String?, bytes: ByteArray?) : Boolean {
        val file = File(path)
        var fos: FileOutputStream? = null
        var ret = false
        try {
            fos = FileOutputStream(file)
            fos.write(bytes)
            ret = true
        }
        catch (ex: Throwable) {
            ex.printStackTrace()
        }

        if (fos != null) {
            try {
                fos.close()
            } catch (e: IOException) {
            }

        }

        return ret
    }

    /**
     * Reads all data behind the URI through the application context's content resolver. Returns
     * null when the resolver gives no stream or the target is missing, which is silent. Other
     * errors are printed and also give null.
     */
    fun readFromUri (uri : Uri) : ByteArray? {
        var inputStream : InputStream? = null
        var ret : ByteArray? = null
        var baos : ByteArrayOutputStream? = null
        try {
            inputStream = AppInstance.context.contentResolver.openInputStream(uri)
            if (inputStream != null) {
                baos = ByteArrayOutputStream()
                while (true) {
                    // copyTo drains the whole stream, so the second pass copies 0 bytes and ends
                    // the loop.
                    val copied = inputStream.copyTo(baos, 8192)
                    if (copied <= 0) break
                }
                ret = baos.toByteArray()
            }
        }
        catch (fnfe: FileNotFoundException) {
        }
        catch (ex: Throwable) {
            ex.printStackTrace()
        }

        if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
        }

        if (baos != null) {
            try {
                baos.close()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        return ret
    }

    /**
     * A string with no ':' is taken as a plain file path and read through a file URI. Anything
     * else is parsed as a URI. Parse or read errors give null.
     */
    fun readFromUriString (uriString : String?) : ByteArray? {
        if (uriString == null) return null
        if (uriString.indexOf(':') == -1) return readFromFile(uriString)
        var ret : ByteArray?
        try {
            val uri = Uri.parse(uriString)
            ret = readFromUri(uri)
        }
        catch (ex: Throwable) {
            ret = null
            ex.printStackTrace()
        }
        return ret
    }

    fun readFromFile (path : String) : ByteArray? {
        val file  = File(path)
        val uri   = Uri.fromFile(file)
        return readFromUri(uri)
    }

    /**
     * Cancel flag shared by both downloadUrl overloads, written and checked under the FileUtil
     * class lock. Each download clears it at start, so a cancel issued before a download begins
     * does not affect that download.
     */
    var isDownloadCancelled : Boolean = false

    /**
     * Asks the running download to stop. The loop notices the flag after its next read and fails
     * with a "Cancelled" exception.
     */
    fun cancelCurrentDownload() {
        synchronized(FileUtil::class.java) {
            isDownloadCancelled =true
        }
    }
    /**
     * Downloads urlString to filename through a ".tmp" file, which is renamed into place only when
     * the download finished without error and produced at least one byte. Returns null on success,
     * otherwise "stage:exception" or a zero-size message. A progress array needs two slots: total
     * length ([0], -1 when unknown) and bytes received ([1]). Both are updated under the array's
     * lock so a reader can poll them. filename must contain a '/', or the substring below throws
     * before any error handling.
     */
    fun downloadUrl(urlString: String, filename: String, progress : LongArray?) : String? {
        // Literal "+" characters are sent as "%20".
        val u = urlString.replace("+", "%20");
        var error : Throwable? = null
        var errorPos : String? = null
        synchronized(FileUtil::class.java) {
            isDownloadCancelled = false
        }
        var urlConnection: HttpURLConnection? = null
        val path = filename.substring(0, filename.lastIndexOf('/'))
        FileUtil.makeDirectory(path)

        val savePath2 = "${filename}.tmp"
        var inputStream :  InputStream? = null
        var os: FileOutputStream? = null
        val buffer     = ByteArray(8192)
        try {
            // errorPos names the stage in progress: "network" for connect and read, "file" for
            // creating and writing the output, null otherwise. Its value when an exception escapes
            // is the stage that gets reported.
            errorPos = "network";
            urlConnection = URL(u).openConnection() as HttpURLConnection
            urlConnection.connectTimeout = 10000;
            urlConnection.readTimeout = 30000;
            inputStream = urlConnection.inputStream
            errorPos = "file";
            os = FileOutputStream(savePath2)
            if (progress != null) {
                errorPos = null;
                synchronized(progress!!) {
                    progress!![0] = urlConnection.contentLength.toLong()
                    progress!![1] = 0L
                    if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "content-size : ${progress!![0]}")
                }
            }

            // Cancellation is checked after each read but before that chunk is written, so the
            // chunk read when the cancel arrives is dropped. For a cancel errorPos is null, so
            // lastError becomes "etc" and the return value is "null:java.lang.Exception:
            // Cancelled".
            while (true) {
                errorPos = "network";
                val bytes = inputStream.read(buffer, 0, buffer.size)
                errorPos = null;
                if (bytes == -1) break
                if (progress != null) {
                    errorPos = null;
                    synchronized(progress!!) {
                        progress!![1] += bytes.toLong()
                    }
                }

                errorPos = null;
                synchronized(FileUtil::class.java) {
                    if (isDownloadCancelled) throw Exception("Cancelled");
                }

                if (bytes > 0) {
                    errorPos = "file";
                    os.write(buffer, 0, bytes)
                }
            }
        }
        catch (ex: Throwable) {
            error = ex
        }


        if (error != null) {
            val errorMsg = "$errorPos:${error}"
            error.printStackTrace()
            lastError = errorPos ?: "etc"
            if (Logger.canLog) Logger.writeLog("Download Failed : ${u}/${error.message}")
            errorPos = errorMsg
        }

        if (urlConnection != null) {
            try {
                urlConnection.disconnect()
            }
            catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }

        safeCloseOutputStream(os)
        safeCloseInputStream(inputStream)

        // A stream that ended normally but wrote nothing is still reported as an error, and the
        // temp file is deleted.
        if (errorPos == null && FileUtil.getFileSize(savePath2) == 0L) errorPos = "file : 0 file size $u"

        if (errorPos == null)
            FileUtil.move(savePath2, filename)
        else
            FileUtil.deleteFile(savePath2)

        return errorPos
    }

    /**
     * Runs the same download loop, but the data goes to a caller-owned stream that is neither
     * flushed nor closed here. There is no temp file and no size check. The read timeout is 10 s,
     * and the connection is used as a plain URLConnection without disconnect. The return value and
     * lastError follow the first overload.
     */
    fun downloadUrl(urlString: String, fos: FileOutputStream, progress : LongArray?) : String? {
        val u = urlString.replace("+", "%20");
        var error : Throwable? = null
        var errorPos : String? = null
        synchronized(FileUtil::class.java) {
            isDownloadCancelled = false
        }
        val buffer     = ByteArray(8192)
        var inputStream :  InputStream? = null
        try {
            errorPos = "network";
            val conn = URL(u).openConnection()
            conn.connectTimeout = 10000;
            conn.readTimeout = 10000;
            inputStream = conn.inputStream
            errorPos = null;
            if (progress != null) {
                synchronized(progress!!) {
                    progress!![0] = conn.contentLength.toLong()
                    progress!![1] = 0L
                    if (Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "content-size : ${progress!![0]}")
                }
            }

            while (true) {
                errorPos = "network";
                val bytes = inputStream.read(buffer, 0, buffer.size)
                errorPos = null;
                if (bytes == -1) break
                if (progress != null) {
                    synchronized(progress!!) {
                        progress!![1] += bytes.toLong()
                    }
                }

                synchronized(FileUtil::class.java) {
                    if (isDownloadCancelled) throw Exception("Cancelled");
                }

                if (bytes > 0) {
                    errorPos = "file";
                    fos.write(buffer, 0, bytes)
                    errorPos = null;
                }
            }
        }
        catch (ex: Throwable) {
            error = ex
        }


        if (error != null) {
            val errorMsg = "$errorPos:${error}"
            error.printStackTrace()
            if (errorPos == null) errorPos = "etc";

            FileUtil.lastError = errorPos
            if (Logger.canLog) Logger.writeLog("Download Failed : ${u}/${error.message}")
            errorPos = errorMsg
        }

        FileUtil.safeCloseInputStream(inputStream)

        return errorPos
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8; the caller keeps ownership of the
     * stream. Returns null on any error.
     */
    fun getStringFromInputStream (iStream : InputStream) : String? {
        var bos : ByteArrayOutputStream? = null
        var ret : String? = null
        try {
            bos = ByteArrayOutputStream()
            while (true) {
                val copied = iStream.copyTo(bos, 8192)
                if (copied <= 0) break
            }
            val data = bos.toByteArray()
            ret = String(data, Charset.forName("utf-8"))
        }
        catch (ex: Throwable) {
            ex.printStackTrace()
        }
        finally {
            safeCloseOutputStream(bos)
        }

        return ret
    }

    /**
     * Fetches the URL body as UTF-8 text with 10 s timeouts. On failure it returns null and stores
     * the full exception text in lastError.
     */
    fun getStringFromUrl (urlString : String) : String? {
        var inputStream : InputStream? = null
        var ret : String? = null
        try {
            val u = URL(urlString)
            val conn = u.openConnection()
            conn.connectTimeout = 10000;
            conn.readTimeout = 10000;
            inputStream = conn.inputStream
            ret = FileUtil.getStringFromInputStream(inputStream)
        }
        catch (ex: Throwable) {
            ex.printStackTrace()
            lastError = ex.toString()
            if (Logger.canLog) Logger.writeLog("Download Failed : ${urlString}/${ex.message}")
        }
        finally {
            safeCloseInputStream(inputStream)
        }

        return ret
    }

    /**
     * Works like getStringFromUrl but for a content-resolver URI. A null stream from the resolver
     * ends in the catch through !! and gives null.
     */
    fun getStringFromFileUri (context : Context, uri : Uri) : String? {
        var inputStream: InputStream? = null
        var ret: String? = null
        try {
            inputStream = context.contentResolver.openInputStream(uri)
            ret = getStringFromInputStream(inputStream!!)
        }
        catch (ex: Throwable) {
            ex.printStackTrace()
        }
        finally {
            FileUtil.safeCloseInputStream(inputStream)
        }

        return ret
    }

    /**
     * Replaces targetPath with the archive's contents, wiping and recreating the directory first.
     * Every entry path is checked to resolve inside targetPath. One entry outside it, or one
     * failed write, stops extraction and returns false, leaving the entries written so far in
     * place.
     */
    fun extractZipFile(zipFilename: String?, targetPath: String) : Boolean {
        FileUtil.deleteDirectory(targetPath);
        File(targetPath).mkdir()
        var ret = true;
        var fd: ZipFile? = null
        try {
            fd = ZipFile(zipFilename);

            val e = fd.entries()
            while (e.hasMoreElements()) {
                val zipEntry = e.nextElement();

                val entryPath = "$targetPath/${zipEntry.name}"
                if (!isInsideDirectory(targetPath, entryPath)) {
                    throw Exception("Zip Error!!")
                }
                if (zipEntry.isDirectory) {
                    FileUtil.makeDirectory(entryPath)
                } else {
                    FileUtil.makeDirectory(File(entryPath).parent)
                    if (!FileUtil.extractZipEntryFromZip(fd, zipEntry, entryPath, true)) {
                        throw Exception("Zip Error!!")
                    }
                }
            }
        }
        catch (ex : Throwable) {
            ret = false;
        }

        FileUtil.safeCloseZipFile(fd)

        return ret;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved. With base "/d/x", entry
     * "/d/x/../y/a" resolves to "/d/y/a" and fails. The trailing separator keeps "/d/xy/a" from
     * matching base "/d/x".
     */
    private fun isInsideDirectory(basePath: String, entryPath: String): Boolean {
        val base = File("$basePath/").canonicalPath
        val target = File(entryPath).canonicalPath
        val prefix = if (base.endsWith(File.separator)) base else base + File.separator
        return target == base || target.startsWith(prefix)
    }

    /**
     * Extracts the named entry to savePath. When the file exists and overwrite is false it returns
     * true without checking the content. An unknown entry name gives false.
     */
    fun extractFileFromZip(zipFile: ZipFile, entryName : String?, savePath: String?, overwrite: Boolean) : Boolean {
        if (File(savePath).exists() && !overwrite) return true;
        val zipEntry = zipFile.getEntry(entryName) ?: return false

        val buffer = ByteArray(8192)
        var inputStream: InputStream? = null
        var os: FileOutputStream? = null
        var ret = true
        try {
            inputStream = zipFile.getInputStream(zipEntry)
            os = FileOutputStream(savePath)
            while (true) {
                val bytes = inputStream!!.read(buffer, 0, buffer.size)
                if (bytes > 0) {
                    os.write(buffer, 0, bytes)
                } else {
                    break
                }
            }
        }
        catch (ex : Throwable) {
            ex.printStackTrace()
            ret = false;
        }
        FileUtil.safeCloseInputStream(inputStream)
        FileUtil.safeCloseOutputStream(os)
        return ret
    }

    /**
     * Reads a whole entry into memory. The entry's size must be known, since a size of -1 makes
     * the allocation throw outside the try. Reading stops at size bytes or at end of stream; a
     * short stream leaves a zero-filled tail and the array is still returned.
     */
    fun extractZipEntryDataFromZip (zipFile: ZipFile, entry: ZipEntry) : ByteArray? {

        val size = entry.size.toInt()
        var outBytes = ByteArray(size)
        var inputStream: InputStream? = null
        var error = false
        try {
            inputStream = zipFile.getInputStream(entry)
            var readTotal = 0
            while (true) {
                val bytes = inputStream.read(outBytes, readTotal, size-readTotal)
                if (bytes > 0) {
                    readTotal += bytes
                    if (readTotal >= size) break
                } else {
                    break
                }
            }
        }
        catch (ex : Throwable) {
            ex.printStackTrace()
            error = true
        }
        FileUtil.safeCloseInputStream(inputStream)
        FileUtil.safeCloseOutputStream(null)
        if (error) return null
        return outBytes
    }

    /**
     * Does the same as extractFileFromZip but takes the entry object directly, as extractZipFile
     * supplies it.
     */
    fun extractZipEntryFromZip(zipFile: ZipFile, entry: ZipEntry?, savePath: String?, overwrite: Boolean) : Boolean {
        val f = File(savePath)
        if (f.exists() && !overwrite) return true;

        val buffer = ByteArray(8192)
        var inputStream: InputStream? = null
        var os: FileOutputStream? = null
        var ret = true
        try {
            inputStream = zipFile.getInputStream(entry)
            os = FileOutputStream(savePath)
            while (true) {
                val bytes = inputStream!!.read(buffer, 0, buffer.size)
                if (bytes > 0) {
                    os.write(buffer, 0, bytes)
                } else {
                    break
                }
            }
        }
        catch (ex : Throwable) {
            ex.printStackTrace()
            ret = false
        }
        FileUtil.safeCloseInputStream(inputStream)
        FileUtil.safeCloseOutputStream(os)
        return ret
    }

    /**
     * Creates or overwrites path with the UTF-8 bytes of contents. Returns true only after the
     * write succeeded.
     */
    fun writeFileString(path: String, contents: String): Boolean {
        var ret: Boolean = false
        var oS: FileOutputStream? = null
        val buf = contents.toByteArray(Charset.forName("UTF-8"))
        val f = File(path)
        try {
            f.createNewFile()
            oS = FileOutputStream(f)
            oS!!.write(buf)
            ret = true
        }
        catch (ex: IOException) {
            ex.printStackTrace()
        }

        FileUtil.safeCloseOutputStream(oS)
        return ret
    }

    /**
     * The result comes from the final close, so a failure while closing also returns false.
     */
    fun writeFileFromBuffer(path: String, buffer: ByteArray): Boolean {
        var oS: FileOutputStream? = null
        val f = File(path)
        try {
            f.createNewFile()
            oS = FileOutputStream(f)
            oS!!.write(buffer)
        }
        catch (ex: IOException) {
            ex.printStackTrace()
            FileUtil.safeCloseOutputStream(oS)
            return false
        }

        return FileUtil.safeCloseOutputStream(oS)
    }

    /**
     * Reads an asset of alternating key and value lines into a bundle, using size as the initial
     * capacity. Blank lines are skipped, so "a", "", "x", "b", "y" gives a=x and b=y. A trailing
     * key without a value is dropped, and a repeated key keeps its last value. A read error
     * returns what was collected so far.
     */
    fun getStringBundleFromAssets (context : Context, filename : String, size : Int) : Bundle {
        var file : InputStream? = null
        var iReader : InputStreamReader? = null
        var bReader : BufferedReader? = null
        val bundle = Bundle(size)
        try {
            file = context.resources.assets.open(filename)
            iReader = InputStreamReader(file)
            bReader = BufferedReader(iReader)
            var key : String? = null
            var line : String?
            while (true) {
                line = bReader.readLine()
                if (line == null) break
                if (line.length == 0) continue
                if (key == null) {
                    key = line;
                }
                else {
                    bundle.putString(key, line)
                    key = null
                }
            }
        }
        catch (ex : IOException) {
        }
        FileUtil.safeCloseInputStream(file)
        if (bReader != null) {
            try {
                bReader.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        if (iReader != null) {
            try {
                iReader.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return bundle
    }

    /**
     * Returns every line of the asset, blank ones included. A read error returns the lines
     * collected before it.
     */
    fun getStringsFromAssets (context : Context, filename : String) : Array<String> {
        var file : InputStream? = null
        var iReader : InputStreamReader? = null
        var bReader : BufferedReader? = null

        val list = ArrayList<String>()
        try {
            file = context.resources.assets.open(filename)
            iReader = InputStreamReader(file)
            bReader = BufferedReader(iReader)
            while (true) {
                val line = bReader.readLine()
                if (line == null) break
                list.add(line)
            }
        }
        catch (ex : IOException) {
        }
        FileUtil.safeCloseInputStream(file)
        if (bReader != null) {
            try {
                bReader.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        if (iReader != null) {
            try {
                iReader.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return list.toTypedArray()
    }

    /**
     * Reads the asset as text using the reader's default charset. Returns null on a read error.
     */
    fun getStringFromAssets (context : Context, filename : String) : String? {
        var file : InputStream? = null
        var `in` : InputStreamReader? = null
        var s : String? = null
        try {
            var chars = CharArray(4096)
            file = context.resources.assets.open(filename)
            `in` = InputStreamReader(file)
            val out = StringBuffer()
            var baseRead: Int
            while (true) {
                baseRead = `in`.read(chars)
                if (baseRead == -1) break
                out.append(chars, 0, baseRead)
            }
            s = out.toString()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        FileUtil.safeCloseInputStream(file)
        if (`in` != null) {
            try {
                `in`!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        return s
    }

    /**
     * Copies an asset to destPath, creating its parent directory first. The result also depends on
     * the output closing cleanly.
     */
    fun copyFromAssets (context: Context, filename : String, destPath : String) : Boolean{
        FileUtil.makeDirectory(extractFilePath(destPath))
        var inputStream: InputStream? = null
        var os: FileOutputStream? = null
        try {
            inputStream = context.assets.open(filename)
            os = FileOutputStream(destPath)
            val buffer = ByteArray(4096)
            while (true) {
                val bytes = inputStream!!.read(buffer)
                if (bytes > 0) {
                    os.write(buffer, 0, bytes)
                } else {
                    break
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            FileUtil.safeCloseInputStream(inputStream)
            FileUtil.safeCloseOutputStream(os)
            return false
        }
        FileUtil.safeCloseInputStream(inputStream)
        return FileUtil.safeCloseOutputStream(os)
    }

    /**
     * Reads the asset length from its file descriptor without reading the data. openFd throws for
     * assets stored compressed in the package, and 0 is then returned; getAssetFileSize handles
     * those assets by reading them.
     */
    fun getAssetFileSizeWithFD (context: Context, filename : String) : Long {
        var fd : AssetFileDescriptor? = null
        var ret : Long = 0L
        try {
            fd = context.assets.openFd(filename)
            ret = fd.length
        } catch (e: IOException) {
            e.printStackTrace()
            return(0L)
        }

        if (fd != null) {
            try {
                fd.close()
            } catch (e: IOException) {
            }
        }

        return(ret)
    }

    /**
     * Counts bytes by reading the whole asset, so it also works for compressed assets. An error
     * part way returns the count so far, and a missing asset gives 0.
     */
    fun getAssetFileSize (context: Context, filename : String) : Long {
        var inputStream: InputStream? = null
        var len = 0L
        try {
            inputStream = context.assets.open(filename)
            val buffer = ByteArray(4096)
            while (true) {
                val bytes = inputStream!!.read(buffer)
                if (bytes > 0) {
                    len += bytes
                } else {
                    break
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        FileUtil.safeCloseInputStream(inputStream)
        return len
    }
    /**
     * Sums file lengths under dir recursively. An unreadable or missing directory counts as 0.
     */
    fun getDirSize(dir: String): Long {
        var size: Long = 0
        val dirFP = File(dir)
        val files = dirFP.listFiles() ?: return 0

        for (file in files) {
            if (file.isDirectory) {
                size += getDirSize(file.absolutePath)
            } else {
                size += file.length()
            }
        }
        return size
    }

    /**
     * Logs the size of each top-level entry of dir, resolved against the app data directory. That
     * directory is taken as the part of filesDir before "/files", so ".../pkg/files" gives
     * ".../pkg".
     */
    fun printDirectory(dir: String) {
        var path : String= AppInstance.context.filesDir.absolutePath
        path = path.split("/files").get(0)
        val dirFP = File("$path/$dir")
        val files = dirFP.listFiles() ?: return

        var totSize = 0L
        for (file in files) {
            var size = if (file.isDirectory)  {
                getDirSize(file.absolutePath)
            }
            else {
                file.length()
            }
            totSize += size
            if (file.isDirectory) {
                if (Logger.canLog) Logger.writeLog("CACHE", "Dir Size : [${file.name}] $size");
            }
            else {
                if (Logger.canLog) Logger.writeLog("CACHE", "File Size : <${file.name}> $size");
            }
        }

        if (Logger.canLog) Logger.writeLog("CACHE", "total dir size : [$dir] $totSize");
    }

    /**
     * Saves the data behind a URI to filename. File URIs are copied directly by path; other
     * schemes go through the content resolver and saveStreamToFile. A URI with no scheme gives
     * false.
     */
    fun saveUriToFile (context: Context, uri : Uri, filename : String) : Boolean {
        if (uri.scheme == null) return false;

        if (uri.scheme.equals(ContentResolver.SCHEME_FILE)) {
            return copy(uri.path!!, filename)
        }

        val cr = context.contentResolver
        var inputStream: InputStream? = null
        var ret = false
        try {
            inputStream = cr.openInputStream(uri)
            ret = FileUtil.saveStreamToFile(inputStream, filename)
        }
        catch (ex : Throwable) {
            ex.printStackTrace()
        }

        FileUtil.safeCloseInputStream(inputStream)
        return ret
    }

    /**
     * A file URI counts as accessible only if the file is non-empty, following fileExists. For
     * other URIs the test is whether a stream can be opened, and that stream is closed at once.
     */
    fun canAccessUri (context: Context, uri : Uri) : Boolean {
        if (ContentResolver.SCHEME_FILE.equals(uri.scheme)) return fileExists(uri.path)

        val cr = context.contentResolver
        var inputStream: InputStream? = null
        var ret = false
        try {
            inputStream = cr.openInputStream(uri)
            ret = true
        }
        catch (ex : Throwable) {
            ex.printStackTrace()
            ret = false
        }

        FileUtil.safeCloseInputStream(inputStream)
        return ret
    }

    /**
     * Tests a path by opening it through the content resolver as a file URI, so empty files pass
     * here, unlike with fileExists.
     */
    fun canAccessFile (context: Context, filename : String) : Boolean {
        val uri = Uri.fromFile(File(filename))
        val cr = context.contentResolver
        var inputStream: InputStream? = null
        var ret = false
        try {
            inputStream = cr.openInputStream(uri)
            ret = true
        }
        catch (ex : Throwable) {
            ex.printStackTrace()
            ret = false
        }

        FileUtil.safeCloseInputStream(inputStream)
        return ret
    }

    fun checkEncodedAlbumUri (context: Context, uri : Uri) : Uri {
        val orig = uri.toString()
        val idx = orig.indexOf("content%3A%2F%2F")
        if (idx == -1) return uri

        var resolvedString:String? = null
        try {
            val uriString = orig.substring(idx)
            resolvedString = URLDecoder.decode(uriString, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            return uri
        }
        if (resolvedString == null || !resolvedString.startsWith("content://media/external/images/media/")) return uri
        val secondSlash = resolvedString.indexOf('/', 38)
        if (secondSlash == -1) return uri

        val mediaId = resolvedString.substring(38, secondSlash)
        return  Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId)
    }

    fun isAlbumUri (uri : Uri) : Boolean {
        return isAlbumUrlString(uri.toString())
    }

    /**
     * A string counts as an album URI when it starts with the external images content URI.
     */
    fun isAlbumUrlString (urlString : String) : Boolean {
        val prefix = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()
        return urlString.startsWith(prefix)
    }

    /**
     * Creates an empty ".nomedia" marker, which the Android media scanner uses to skip the folder.
     * Returns false when the file already exists or cannot be created.
     */
    fun createNoMediaFile (path : String) : Boolean {
        val file = File("$path/.nomedia")
        return try {
            file.createNewFile()
        } catch (ex: IOException) {
            false
        }
    }
}
