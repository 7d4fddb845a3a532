/*
 * Loads raw resources by name, either as UTF-8 text or as an unscaled bitmap, and reads values out
 * of text by searching for a property prefix. Both loaders first resolve the name to a resource id
 * and return null when the name is unknown or reading fails. The protected parsers are for
 * subclasses, which pass in text and a prefix and get back the value that follows it.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.TypedValue
import com.qualavik.appframework.util.FileUtil
import java.io.ByteArrayOutputStream
import java.io.InputStream

open class BaseRawInfo {
    companion object {
        /**
         * Returns null when no raw resource has this name, because getIdentifier yields 0 then.
         * Otherwise it copies the stream in 4096-byte chunks until read returns zero or less, then
         * decodes the bytes as UTF-8.
         */
        fun readInfoString(context: Context, rawFilename : String) : String? {
            val resources = context.resources
            val resId: Int = resources.getIdentifier(rawFilename, "raw", context.getPackageName())
            if (resId == 0) return null

            var inputStream: InputStream? = null
            var baos: ByteArrayOutputStream? = null
            var content: String? = null
            try {
                baos = ByteArrayOutputStream()
                inputStream = resources.openRawResource(resId)
                val buffer = ByteArray(4096)
                while (true) {
                    val len = inputStream!!.read(buffer)
                    if (len <= 0) break
                    baos.write(buffer, 0, len)
                }
                content = baos.toString("utf-8")
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            FileUtil.safeCloseInputStream(inputStream)
            FileUtil.safeCloseOutputStream(baos)
            return content
        }
    }

    /**
     * Takes the text after the first occurrence of findProp, up to the next space or the end of
     * the string. For example, "w=12 h=30" with "h=" gives 30, and a missing prefix gives 0.
     */
    protected fun getIntProperty(str : String, findProp : String): Int {
        val propLen : Int = findProp.length
        val propPos = str.indexOf(findProp)
        if (propPos == -1) return 0

        val valueStart = propPos + propLen
        var valueEnd = str.indexOf(' ', valueStart)
        if (valueEnd == -1) valueEnd = str.length
        return str.substring(valueStart, valueEnd).toInt()
    }

    /**
     * Works like getIntProperty, but the value also ends at a newline that comes before the next
     * space, so "a=1.5\nb=2" with "a=" yields 1.5.
     */
    protected fun getFloatProperty(str : String, findProp : String): Float {
        val propLen : Int = findProp.length
        val propPos = str.indexOf(findProp)
        if (propPos == -1) return 0f

        val valueStart = propPos + propLen
        var valueEnd = str.indexOf(' ', valueStart)
        val valueEndReturn = str.indexOf('\n', valueStart)
        if (valueEndReturn != -1 && (valueEnd == -1 || valueEndReturn < valueEnd)) valueEnd = valueEndReturn
        if (valueEnd == -1) valueEnd = str.length
        return str.substring(valueStart, valueEnd).toFloat()
    }

    /**
     * Returns the value text as it is, or null when the prefix is absent.
     */
    protected fun getStrProperty(str : String, findProp : String): String? {
        val propLen : Int = findProp.length
        val propPos = str.indexOf(findProp)
        if (propPos == -1) return null

        val valueStart = propPos + propLen
        var valueEnd = str.indexOf(' ', valueStart)
        if (valueEnd == -1) valueEnd = str.length
        return str.substring(valueStart, valueEnd)
    }

    protected fun readRawImageBitmap(context: Context, rawFilename: String) : Bitmap? {
        val resources = context.resources
        val resId : Int = resources.getIdentifier(rawFilename, "raw", context.packageName)
        if (resId == 0) return null

        var inputStream: InputStream? = null
        var bitmap: Bitmap? = null
        try {
            inputStream = resources.openRawResource(resId)
            val value = TypedValue()
            // DENSITY_NONE keeps decodeResourceStream from scaling the image to the screen
            // density, so the bitmap keeps the file's pixel size.
            value.density = TypedValue.DENSITY_NONE
            bitmap = BitmapFactory.decodeResourceStream(resources, value, inputStream, null, null)

        } catch ( e : Throwable) {
            e.printStackTrace()
        }
        FileUtil.safeCloseInputStream(inputStream)
        return bitmap
    }
}
