/*
 * Loads, decodes, transforms and saves Android bitmaps, and reads EXIF and media-store metadata,
 * all through stateless functions on a singleton object. Decoding usually takes two passes: a
 * bounds-only decode measures the image, a power-of-two sample size is chosen from it, and a
 * second decode reads the pixels. The result then goes through rotateBitmap with the orientation
 * from getExifOrientation, and optionally through resizeAndCropImage. Each transform returns a
 * bitmap, and safeRecycle frees the previous stage only when it differs from the result. Strings
 * are treated as URIs when they contain ':' and as file paths otherwise, and getRealPathFromURI
 * maps content URIs back to paths for file-based EXIF reads.
 */
package com.qualavik.appframework.util

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.location.Location
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.nio.ByteBuffer
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 *   Bitmap related Utility class
 */
object ImageUtil
{
    // Returns the displayed width and height of an image given as a path or URI string. It returns
    // null for empty input, "http" strings, zero-byte files, undecodable data or any thrown error.
    // Only bounds are decoded, so no pixel memory is allocated. Width and height are swapped for
    // EXIF orientations 5 to 8, the values whose transform turns the image a quarter turn. For
    // example, a 4000x3000 photo tagged 6 is reported as 3000x4000.
    fun getImageSize(context:Context, uriString:String): Point?
    {
        if (uriString.isEmpty())
            return null

        var inStream:InputStream? = null
        var p:Point?
        try
        {
            if (uriString.startsWith("http"))
            {
                return null
            }
            // A ':' anywhere in the string marks a URI that is resolved to a path; otherwise the
            // string is the path. Both branches throw into the catch for a zero-byte file, which
            // yields null.
            var uri:Uri
            var realFilename:String?
            if (uriString.contains(":"))
            {
                uri = Uri.parse(uriString)
                realFilename = getRealPathFromURI(context, uri)
                if (FileUtil.getFileSize(realFilename) == 0L)
                    throw Exception()
            }
            else
            {
                realFilename = uriString
                if (FileUtil.getFileSize(realFilename) == 0L)
                    throw Exception()
                uri = Uri.fromFile(File(uriString))
            }

            // Before Android Q a resolved path is opened directly as a file. From Q on, or when no
            // path was found, the stream comes from the content resolver.
            inStream = if (realFilename != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                FileInputStream(realFilename)
            else
                context.contentResolver.openInputStream(uri)

            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inStream, null, options)
            // A failed bounds decode leaves negative dimensions, which are turned into a null
            // result through the catch.
            if (options.outWidth < 0 || options.outHeight < 0)
                throw Exception()

            val orientation = getExifOrientation(context, uri)
            p = if (orientation in 5..8) {
                Point(options.outHeight, options.outWidth)
            } else {
                Point(options.outWidth, options.outHeight)
            }
        }
        catch (_:Throwable)
        {
            p = null
        }
        // Reached on both the success and the failure path, since the catch does not return, so
        // the stream is always closed here.
        FileUtil.safeCloseInputStream(inStream)

        return p
    }

    // Looks up a drawable by resource name in the app's own package and decodes it. getIdentifier
    // yields 0 for an unknown name, which maps to null.
    fun loadBitmapFromResource(context:Context, imageName:String?):Bitmap?
    {
        val resources = context.resources
        val resId = resources.getIdentifier(imageName, "drawable", context.packageName)
        return if (resId == 0) { null } else { BitmapFactory.decodeResource(resources, resId) }
    }

    // Loads with the two-argument, theme-aware call and falls back to the older single-argument
    // call if that throws. Returns null if both fail.
    fun getDrawable(context:Context, resId:Int):Drawable? {
        var drawable:Drawable?
        try
        {
            drawable = context.resources.getDrawable(resId, null)
        }
        catch (_:Throwable) {
            try {
                @Suppress("DEPRECATION")
                drawable = context.resources.getDrawable(resId)
            }
            catch (e:Throwable) {
                drawable = null
            }
        }

        return drawable
    }

    // Renders the view's current content into a new ARGB_8888 bitmap of the view's current size.
    // The view must already be laid out: a zero width or height makes bitmap creation throw, which
    // returns null.
    fun createBitmapFromView(view:View):Bitmap?
    {
        try
        {
            val b = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            view.draw(c)
            return b
        }
        catch (e:Throwable) {
            e.printStackTrace()
        }
        return null
    }

    // Decodes an encoded image with a power-of-two sample size that doubles while both dimensions
    // still exceed maxSize. The loop stops once either side reaches maxSize, so the larger side
    // can remain above it: 3000x2000 with maxSize 1000 gives factor 2 and about 1500x1000. An
    // OutOfMemoryError triggers one garbage collection and a single retry; any other failure
    // returns null.
    fun createImageFromBufferWithMaxSize(buffer:ByteArray, maxSize:Int):Bitmap? {
        val op = BitmapFactory.Options()
        op.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(buffer, 0, buffer.size, op)
        var width = op.outWidth
        var height = op.outHeight
        var reduceFactor = 1
        while (width > maxSize && height > maxSize) {
            reduceFactor *= 2
            width /= 2
            height /= 2
        }
        val op2 = BitmapFactory.Options()
        op2.inSampleSize = reduceFactor

        var bmp : Bitmap? = null
        try
        {
            bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.size, op2)
        }
        catch (e: OutOfMemoryError) {
            try
            {
                System.gc()
                bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.size, op2)
            }
            catch (e: Throwable)
            {
                bmp = null
            }
        }
        catch (e: Throwable) {
            e.printStackTrace()
            bmp = null
        }

        return bmp
    }

    // Same decode and out-of-memory retry as the method above, but the caller supplies the sample
    // size. A value of 1 keeps full resolution and 4 yields a quarter of each side.
    fun createImageFromBuffer(buffer:ByteArray, inSampleSize:Int):Bitmap? {
        val op = BitmapFactory.Options()
        op.inSampleSize = inSampleSize
        var bmp : Bitmap? = null
        try {
            bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.size, op)
        }
        catch (e: OutOfMemoryError) {
            try
            {
                System.gc()
                bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.size, op)
            }
            catch (e: Throwable)
            {
                bmp = null
            }
        }
        catch (e: Throwable) {
            e.printStackTrace()
            bmp = null
        }

        return bmp
    }

    // Writes the pixel size of a zip entry's image into outSize without decoding pixels. Returns
    // false when the entry is missing or an exception is thrown. True only means the bounds decode
    // ran without throwing, so outSize is still worth checking. The entry stream is closed on both
    // paths.
    fun createBitmapSizeFromZipFile(zipFile:ZipFile, entryName:String?, outSize:Point):Boolean
    {
        val entry = zipFile.getEntry(entryName) ?: return false

        var inStream: InputStream? = null
        var result = false
        try {
            inStream = zipFile.getInputStream(entry)

            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inStream, null, options)
            outSize.set(options.outWidth, options.outHeight)
            result = true
        }
        catch (e: Throwable) {
            e.printStackTrace()
        }

        if (inStream != null) {
            try {
                inStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return result
    }

    // Decodes a zip entry into a full-size bitmap. A null entry gives null, while an IOException
    // from opening the entry stream reaches the caller.
    @Throws(IOException::class)
    fun createBitmapFromZipFile(zipFile:ZipFile, entry:ZipEntry?):Bitmap?
    {
        if (entry == null)
            return null
        val isis: InputStream? = zipFile.getInputStream(entry)
        val bmp = BitmapFactory.decodeStream(isis)
        FileUtil.safeCloseInputStream(isis)
        return bmp
    }

    // Name-based overload: resolves the entry and delegates, returning null when no such entry
    // exists.
    @Throws(IOException::class)
    fun createBitmapFromZipFile(zipFile:ZipFile, entryName:String):Bitmap?
    {
        val entry = zipFile.getEntry(entryName)
        return if (entry == null) { null } else createBitmapFromZipFile(zipFile, entry)
    }

    // Returns a bitmap for a remote image, keeping a local copy at filename. With useCache and an
    // existing file, that file is decoded first, and the URL is downloaded into filename only if
    // this gives no bitmap. Both decodes use decodeBitmapFromUri with 1920 bounds, which only
    // applies power-of-two sampling and EXIF rotation, not an exact resize.
    fun downloadImageFromUrl(urlString:String, filename:String, useCache:Boolean):Bitmap?
    {
        var bmp: Bitmap? = null
        if (useCache && FileUtil.fileExists(filename))
        {
            val context = com.qualavik.appframework.base.AppInstance.context
            val fileUri = Uri.fromFile(File(filename))
            bmp = decodeBitmapFromUri(context, fileUri, 1920, 1920)
        }
        if (bmp != null)
            return bmp

        // A non-null return from downloadUrl ends the call with null without decoding the file.
        if (FileUtil.downloadUrl(urlString, filename, null) != null)
            return null
        val context = com.qualavik.appframework.base.AppInstance.context
        val fileUri = Uri.fromFile(File(filename))

        return decodeBitmapFromUri(context, fileUri, 1920, 1920)
    }

    // Fetches and decodes an image over HttpURLConnection at full resolution. A malformed URL, or
    // any error other than running out of memory, returns null after closing what was opened. On
    // OutOfMemoryError the stream and connection are closed, garbage collection is requested, and
    // the whole request is repeated once, because a partly read stream cannot be decoded again.
    fun loadImageFromUrl(urlString:String?):Bitmap?
    {
        val myFileUrl:URL? = try {
            URL(urlString)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            return null
        }
        var bmp:Bitmap? = null
        var conn:HttpURLConnection? = null
        var isis:InputStream? = null

        try {
            conn = myFileUrl!!.openConnection() as HttpURLConnection
            isis = conn!!.inputStream
            bmp = BitmapFactory.decodeStream(isis)
        }
        catch (e:OutOfMemoryError) {
            System.gc()

            FileUtil.safeCloseInputStream(isis)
            isis = null
            if (conn != null) {
                try {
                    conn.disconnect()
                }
                catch (e:Throwable) {
                    e.printStackTrace()
                }
                conn = null
            }
            try {
                conn = myFileUrl!!.openConnection() as HttpURLConnection
                isis = conn!!.inputStream
                bmp = BitmapFactory.decodeStream(isis)
            }
            catch (e1:Throwable) {
                e1.printStackTrace()
            }
        }
        catch (e:Throwable) {
            e.printStackTrace()
            FileUtil.safeCloseInputStream(isis)
            try { conn?.disconnect() } catch (_:Throwable) {}
            return null
        }

        // Both the normal path and the retry path end here, so the last stream and connection are
        // released whether or not a bitmap was produced.
        FileUtil.safeCloseInputStream(isis)
        if (conn != null) {
            try {
                conn.disconnect()
            }
            catch (e:Throwable) {
                e.printStackTrace()
            }
        }
        return bmp
    }
    
    // Writes the bitmap as PNG after creating the parent directory. The filename must contain a
    // '/', since the directory is everything before the last one. Returns false if the file cannot
    // be opened or closed, and otherwise the result of compress.
    fun saveBitmapToPng(bitmap:Bitmap, filename:String):Boolean
    {
        val dirname = filename.substring(0, filename.lastIndexOf('/'))
        FileUtil.makeDirectory(dirname)
        val file = File(filename)
        val fos: FileOutputStream = try {
            FileOutputStream(file)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return false
        }

        // Bitmap.compress ignores the quality argument for lossless PNG.
        val result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
        try {
            fos.close()
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return result
    }

    // JPEG counterpart of saveBitmapToPng, with the same path rule. Compression is the 0 to 100
    // quality value, and when logging is on a successful write logs the resulting file size.
    fun saveBitmapToJpg(bitmap:Bitmap, filename:String, compression:Int):Boolean
    {
        val dirname = filename.substring(0, filename.lastIndexOf('/'))
        FileUtil.makeDirectory(dirname)
        val file = File(filename)
        val fos: FileOutputStream = try {
            FileOutputStream(file)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return false
        }

        val result = bitmap.compress(Bitmap.CompressFormat.JPEG, compression, fos)
        try
        {
            fos.close()
        } catch (e: Throwable) {
            e.printStackTrace()
            return false
        }

        if (Logger.canLog) {
            if (result == true)
                Logger.writeLog(Logger.TAG_COMM, "saveBitmapToJpg : $filename, size : ${FileUtil.getFileSize(filename)}")
        }
        return result
    }

    // Returns a filtered copy rotated by angle degrees and, if requested, mirrored left to right
    // afterwards, because postScale applies after postRotate. Only OutOfMemoryError is caught: it
    // gets one retry after garbage collection and then returns null. Other exceptions reach the
    // caller.
    fun rotateImage(srcBitmap:Bitmap, angle:Int, flipHorizontal:Boolean):Bitmap?
    {
        val matrix = Matrix().apply {
            postRotate(angle.toFloat())
            if (flipHorizontal)
                postScale(-1F, 1F)
        }
        var retBmp:Bitmap?
        try
        {
            retBmp = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.width, srcBitmap.height, matrix, true)
        }
        catch (e: OutOfMemoryError)
        {
            try
            {
                System.gc()
                retBmp = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.width, srcBitmap.height, matrix, true)
            }
            catch (e: Throwable)
            {
                e.printStackTrace()
                retBmp = null
            }
        }

        return retBmp
    }

    // Fetches the media store's thumbnail for the image or video whose row id is origId. It passes
    // 1 when isMiniKind is set and MICRO_KIND otherwise. Out of memory leads to one retry, then
    // null; other exceptions are not caught.
    fun loadThumbnail(isVideo:Boolean, origId:Long, contentResolver:ContentResolver, isMiniKind:Boolean):Bitmap? {
        val minithumb = if (isMiniKind) 1 else MediaStore.Images.Thumbnails.MICRO_KIND
        var thumb: Bitmap?
        try {
            thumb = if (isVideo)
                MediaStore.Video.Thumbnails.getThumbnail(contentResolver, origId,
                    minithumb, null)
            else
                MediaStore.Images.Thumbnails.getThumbnail(contentResolver, origId,
                    minithumb, null)
        } catch (e: OutOfMemoryError) {
            try {
                System.gc()

                thumb = if (isVideo)
                    MediaStore.Video.Thumbnails.getThumbnail(contentResolver, origId,
                        minithumb, null)
                else
                    MediaStore.Images.Thumbnails.getThumbnail(contentResolver, origId,
                        minithumb, null)
            } catch (e2: Throwable) {
                thumb = null
            }
        }
        return thumb
    }

    // Returns a copy with corners rounded by a radius of pixels. If the output bitmap cannot be
    // allocated even after one retry, the source itself comes back unrounded, so callers cannot
    // assume they received a new bitmap.
    fun getRoundedRectBitmap(bitmap:Bitmap, pixels:Int):Bitmap? {

        var roundBitmap: Bitmap? = null
        try {
            roundBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            System.gc()
            roundBitmap = null
            try {
                roundBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            } catch (ee: Throwable) {
            }

        }

        if (roundBitmap == null)
            return bitmap

        val canvas = Canvas(roundBitmap)
        val color = -0xbdbdbe
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        val roundPx = pixels.toFloat()

        paint.isAntiAlias = true
        // The canvas is cleared to transparent and the rounded rectangle is filled as a mask.
        // SRC_IN then draws the source only where the mask has pixels, which leaves the corners
        // transparent.
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = color
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return roundBitmap
    }

    // Produces a square thumbnail of side requiredSize from a URI. The bounds are read, the image
    // is decoded with a power-of-two sample size, and its shorter side is scaled to requiredSize.
    // The result is then center-cropped and rotated by its EXIF orientation. The stream is opened
    // twice because the bounds pass consumes it, and any failure returns null.
    fun createThumbnail(context: Context, imageUri: Uri, requiredSize: Int):Bitmap?
    {
        var callStream: InputStream? = null
        var resultBitmap: Bitmap? = null
        try
        {
            var o = BitmapFactory.Options()
            o.inJustDecodeBounds = true
            val cr = context.contentResolver

            callStream = cr.openInputStream(imageUri)
            BitmapFactory.decodeStream(callStream, null, o)
            callStream!!.close()

            var from_width = o.outWidth
            var from_height = o.outHeight
            var scale = 1
            // The first loop halves while both sides exceed requiredSize. The second undoes
            // halvings until both sides are at least requiredSize again, so the decode is never
            // smaller than the thumbnail. For 4000x3000 and 500, the first loop reaches 500x375 at
            // scale 8, and the second goes back to 1000x750 at scale 4.
            while (from_width > requiredSize && from_height > requiredSize) {
                from_width /= 2
                from_height /= 2
                scale *= 2
            }

            while (scale > 1 && (from_width < requiredSize || from_height < requiredSize)) {
                from_width *= 2
                from_height *= 2
                scale /= 2
            }

            val o2 = BitmapFactory.Options()
            o2.inSampleSize = scale
            callStream = cr.openInputStream(imageUri)
            var scaledBitmap = BitmapFactory.decodeStream(callStream, null, o2)

            // The sizes used here are the estimated decoded size, not read from scaledBitmap.
            // Continuing the example, 1000x750 is scaled to 666x500 and cropped from x 83 to 583.
            resultBitmap = if (from_width == from_height) {
                Bitmap.createScaledBitmap(scaledBitmap!!, requiredSize, requiredSize, true)
            }
            else if (from_width > from_height) {
                val resizedBitmap = Bitmap.createScaledBitmap(scaledBitmap!!, from_width * requiredSize / from_height, requiredSize, true)
                val cropRect = Rect((resizedBitmap.width - requiredSize) / 2, 0, (resizedBitmap.width - requiredSize) / 2 + requiredSize, requiredSize)
                cropBitmap(resizedBitmap, cropRect)
            }
            else
            {
                val resizedBitmap = Bitmap.createScaledBitmap(scaledBitmap!!, requiredSize, from_height * requiredSize / from_width, true)
                val cropRect = Rect(0, (resizedBitmap.height - requiredSize) / 2, requiredSize, (resizedBitmap.height - requiredSize) / 2 + requiredSize)
                cropBitmap(resizedBitmap, cropRect)
            }

            // Rotation runs after cropping, on the small square. safeRecycle frees the unrotated
            // square only if rotateBitmap returned a different bitmap.
            val rotate = getExifOrientation(context, imageUri)
            if (resultBitmap != null) {
                var newBmp = rotateBitmap(resultBitmap, rotate)
                resultBitmap = safeRecycle(resultBitmap, newBmp)
            }
        }
        catch (e:Throwable) {
            e.printStackTrace()
        }

        // Closes the second stream; the first was already closed right after the bounds pass.
        if (callStream != null) {
            try {
                callStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return resultBitmap
    }

    // Scales the shorter side of an existing bitmap to requiredSize and center-crops it to a
    // square. For 800x600 and 200, the bitmap becomes 266x200 and the crop takes x 33 to 233.
    // Square sources take the second branch and need no crop offset. Returns null on failure, and
    // the source is never recycled.
    fun createThumbnail(srcBitmap: Bitmap, requiredSize: Int):Bitmap?
    {
        var resultBitmap: Bitmap? = null
        try
        {
            val from_width = srcBitmap.width
            val from_height = srcBitmap.height

            val resizedBitmap:Bitmap
            val cropRect:Rect
            if (from_width > from_height)
            {
                resizedBitmap = Bitmap.createScaledBitmap(srcBitmap, from_width * requiredSize / from_height, requiredSize, true)
                cropRect = Rect((resizedBitmap.width - requiredSize) / 2, 0, (resizedBitmap.width - requiredSize) / 2 + requiredSize, requiredSize)
            }
            else
            {
                resizedBitmap = Bitmap.createScaledBitmap(srcBitmap, requiredSize, from_height * requiredSize / from_width, true)
                cropRect = Rect(0, (resizedBitmap.height - requiredSize) / 2, requiredSize, (resizedBitmap.height - requiredSize) / 2 + requiredSize)
            }
            resultBitmap = resizedBitmap
            val croppedBitmap = cropBitmap(resizedBitmap, cropRect)
            // The scaled intermediate is recycled only when createScaledBitmap produced a new
            // bitmap. When it returned the source unchanged, the crop result replaces it and the
            // source stays alive.
            if (resizedBitmap != srcBitmap)
            {
                resultBitmap = safeRecycle(resizedBitmap, croppedBitmap!!)
            }
            else if (croppedBitmap != null)
            {
                // the source itself must not be recycled
                resultBitmap = croppedBitmap
            }
        }
        catch (e:Throwable) {
            e.printStackTrace()
        }

        return resultBitmap
    }

    // Center-crops to an exact width by height box, comparing aspect ratios by cross-multiplying
    // integers. For 1000x500 into 300x200, 1000*200 exceeds 300*500, so the source is wider: it
    // becomes 400x200 and is cropped from x 50 to 350. A taller or equally shaped source is scaled
    // to the target width and cropped vertically. Recycling follows the square overload.
    fun createThumbnail(srcBitmap: Bitmap, width:Int, height:Int):Bitmap?
    {
        var resultBitmap: Bitmap? = null
        try
        {
            val from_width = srcBitmap.width
            val from_height = srcBitmap.height

            val resizedBitmap:Bitmap
            val cropRect:Rect
            if (from_width * height > width * from_height)
            {
                resizedBitmap = Bitmap.createScaledBitmap(srcBitmap, from_width * height / from_height, height, true)
                cropRect = Rect((resizedBitmap.width - width) / 2, 0, (resizedBitmap.width - width) / 2 + width, height)
            }
            else
            {
                resizedBitmap = Bitmap.createScaledBitmap(srcBitmap, width, from_height * width / from_width, true)
                cropRect = Rect(0, (resizedBitmap.height - height) / 2, width, (resizedBitmap.height - height) / 2 + height)
            }
            resultBitmap = resizedBitmap
            val croppedBitmap = cropBitmap(resizedBitmap, cropRect)
            if (resizedBitmap != srcBitmap)
            {
                resultBitmap = safeRecycle(resizedBitmap, croppedBitmap!!)
            }
            else if (croppedBitmap != null)
            {
                // the source itself must not be recycled
                resultBitmap = croppedBitmap
            }
        }
        catch (e:Throwable) {
            e.printStackTrace()
        }

        return resultBitmap
    }

    // Decodes an image for display within maxWidth by maxHeight. Strings starting with "http" are
    // fetched at full size, get no EXIF rotation, and go straight to resizeAndCropImage.
    // Everything else goes through decodeBitmapFromFileUri with rotation applied. Without
    // resizeToFit or cropToFit the bounds only steer sampling, so the result can exceed them.
    fun decodeBitmapFromUri(context:Context, imageUri:Uri, maxWidth:Int, maxHeight:Int, resizeToFit:Boolean = false, cropToFit:Boolean = false):Bitmap? {

        val inputUri = imageUri.toString()
        if (inputUri.startsWith("http")) {
            var bmp = loadImageFromUrl(inputUri)
            if (bmp != null)
            {
                bmp = resizeAndCropImage(resizeToFit, cropToFit, bmp, maxWidth, maxHeight)
            }
            return bmp
        }

        return decodeBitmapFromFileUri(context, imageUri, maxWidth, maxHeight, resizeToFit, cropToFit, false)
    }

    // Two-pass decode through the content resolver, then EXIF rotation unless ignoreExif is set,
    // then the optional resize and crop. A failure in a later step is printed and leaves the last
    // bitmap obtained so far as the result.
    fun decodeBitmapFromFileUri(context:Context, imageUri:Uri, maxWidth:Int, maxHeight:Int, resizeToFit:Boolean, cropToFit:Boolean, ignoreExif:Boolean):Bitmap? {
        var retBitmap:Bitmap? = null
        var callStream: InputStream? = null

        try {
            val cr = context.contentResolver
            val o = BitmapFactory.Options()
            o.inJustDecodeBounds = true

            callStream = cr.openInputStream(imageUri)

            BitmapFactory.decodeStream(callStream, null, o)
            callStream?.close()
            callStream = null

            var from_width = o.outWidth
            var from_height = o.outHeight
            var scale = 1
            // Halving continues only while both sides are at least twice the bounds, so it never
            // halves a side below its bound. For 8000x6000 within 1920x1920 the sample size is 2
            // and the decode is about 4000x3000.
            while (from_width >= maxWidth * 2 && from_height >= maxHeight * 2) {
                from_width /= 2
                from_height /= 2
                scale *= 2
            }

            val o2 = BitmapFactory.Options()
            o2.inSampleSize = scale
            o2.inPreferredConfig = Bitmap.Config.ARGB_8888
            callStream = cr.openInputStream(imageUri)

            retBitmap = BitmapFactory.decodeStream(callStream, null, o2)
            // Orientation 1 makes rotateBitmap return its input unchanged, which is how ignoreExif
            // skips rotation.
            val rotate = if (ignoreExif) 1 else getExifOrientation(context, imageUri)
            // Each step is paired with safeRecycle, so the previous stage is freed as soon as a
            // different bitmap replaces it.
            retBitmap = safeRecycle(retBitmap!!, rotateBitmap(retBitmap, rotate))

            val newImage = resizeAndCropImage(resizeToFit, cropToFit, retBitmap, maxWidth, maxHeight)
            retBitmap = safeRecycle(retBitmap, newImage!!)
        } catch (e:Throwable) {
            e.printStackTrace()
        }

        if (callStream != null) {
            try {
                callStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return retBitmap
    }

    // Optionally shrinks and center-crops a bitmap toward maxWidth by maxHeight. With resizeToFit
    // the scale is the smaller ratio, so the image fits inside the box. With cropToFit as well it
    // is the larger ratio, so the image covers the box. The scale is capped at 1, so images are
    // never enlarged, and the crop then trims the middle to the box's aspect ratio. The source is
    // not recycled here, though an intermediate scaled copy is.
    fun resizeAndCropImage(resizeToFit:Boolean, cropToFit:Boolean, srcBitmap:Bitmap, maxWidth:Int, maxHeight:Int):Bitmap? {
        var resultImage: Bitmap = srcBitmap
        if (resizeToFit)
        {
            val oldWidth = srcBitmap.width
            val oldHeight = srcBitmap.height

            val newWidthRatio = maxWidth.toFloat() / oldWidth.toFloat()
            val newHeightRatio = maxHeight.toFloat() / oldHeight.toFloat()
            var ratio = if (cropToFit) Math.max(newWidthRatio, newHeightRatio) else
                Math.min(newWidthRatio, newHeightRatio)
            ratio = Math.min(1.0f, ratio)

            if (ratio != 1.0f) {
                // 0.3 is added before truncating to an integer size. For 4000x3000 into 1000x1000
                // with both flags, the ratio is max(0.25, 0.333), giving 1333x1000.
                val newWidth = (oldWidth * ratio + 0.3f).toInt()
                val newHeight = (oldHeight * ratio + 0.3f).toInt()

                var newImage: Bitmap
                try {
                    newImage = Bitmap.createScaledBitmap(srcBitmap, newWidth, newHeight, true)
                } catch (ee: Throwable) {
                    return null
                }

                resultImage = newImage
            }
        }

        if (cropToFit)
        {
            var rcOld = Rect(0, 0, resultImage.width, resultImage.height)
            var rcNew = Rect(0, 0, maxWidth, maxHeight)

            // Without a prior resize the crop matches the box's aspect ratio but not its size. A
            // 4000x3000 source cropped for a 1000x1000 box becomes 3000x3000, taken from x 500.
            if (rcNew.width() != rcOld.width() || rcNew.height() != rcOld.height())
            {
                val ratioNew = rcNew.width().toFloat() / rcNew.height().toFloat()
                val ratioOld = rcOld.width().toFloat() / rcOld.height().toFloat()
                if (ratioNew != ratioOld) {
                    var left = 0
                    var top = 0

                    // A wider source keeps its full height and loses equal strips on the left and
                    // right. A taller one keeps its width and is trimmed top and bottom. For the
                    // 1333x1000 example the new width is 1000 and left is 166.
                    if (ratioOld > ratioNew) {
                        val newWidth = (rcOld.height() * ratioNew + 0.3f).toInt()

                        left = (rcOld.width() - newWidth) / 2
                        rcNew = Rect(0, 0, newWidth, rcOld.height())
                        rcNew.offset(left, top)
                    } else {
                        val newHeight = (rcOld.width() / ratioNew + 0.3f).toInt()
                        top = (rcOld.height() - newHeight) / 2
                        rcNew = Rect(0, 0, rcOld.width(), newHeight)
                        rcNew.offset(left, top)
                    }

                    val newImage = cropBitmap(resultImage, rcNew)
                    if (resultImage != srcBitmap) {
                        resultImage = safeRecycle(resultImage, newImage!!)
                    }
                    else if (newImage != null) {
                        // the source itself must not be recycled
                        resultImage = newImage
                    }
                }
            }
        }

        return resultImage
    }

    // Decodes bytes with a sample size that doubles while both sides exceed requiredSize. With
    // useConfig565, a fully opaque ARGB_8888 result is copied to RGB_565, halving its memory, and
    // the original is recycled. Images with any transparency stay ARGB_8888, and errors are
    // printed rather than thrown.
    fun decodeBitmapFromBytes(bytes:ByteArray, requiredSize:Int, useConfig565:Boolean):Bitmap? {
        var retBitmap:Bitmap? = null
        try
        {
            val o = BitmapFactory.Options()
            o.inJustDecodeBounds = true

            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)

            var from_width = o.outWidth
            var from_height = o.outHeight
            var scale = 1
            while (from_width > requiredSize && from_height > requiredSize) {
                from_width /= 2
                from_height /= 2
                scale *= 2
            }

            val o2 = BitmapFactory.Options()
            o2.inSampleSize = scale
            retBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o2)
            if (useConfig565) {
                if (retBitmap != null && retBitmap!!.config == Bitmap.Config.ARGB_8888) {
                    if (!bitmapHasAlpha(retBitmap!!)) {
                        val rgbBitmap = retBitmap!!.copy(Bitmap.Config.RGB_565, true)
                        retBitmap = safeRecycle(retBitmap!!, rgbBitmap)
                    }
                }
            }
        }
        catch (e:Throwable) {
            e.printStackTrace()
        }

        return retBitmap
    }

    // Reports whether an ARGB_8888 bitmap has any pixel whose alpha byte is not 255. It checks
    // every fourth byte of a raw pixel copy, starting at index 3. Any other config reports false,
    // and a failed buffer copy reports true so that callers keep an alpha-capable format. The copy
    // costs memory equal to the bitmap's byteCount.
    fun bitmapHasAlpha(bitmap: Bitmap):Boolean {
        if (bitmap.config == Bitmap.Config.ARGB_8888) {
            val bytes = bitmap.byteCount
            var bb: ByteArray = try {
                val buf = ByteBuffer.allocate(bytes)
                bitmap.copyPixelsToBuffer(buf)
                buf.array()
            } catch (e: Throwable) {
                return true
            }

            var count = bytes / 4
            var idx = 3
            if (bb != null) {
                for (i in 0..(count - 1)) {
                    if (bb[idx] != (-1).toByte()) {
                        return true
                    }
                    idx += 4
                }
            }
        }

        return false
    }

    // Applies an EXIF orientation value and returns the upright result. Orientation 1, any
    // unlisted value and an out-of-memory failure all return the source itself, so callers must
    // compare before recycling, as safeRecycle does. The transpose, transverse and vertical-flip
    // cases combine a rotation with a horizontal mirror applied after it.
    fun rotateBitmap(srcBitmap: Bitmap, orientation: Int):Bitmap {
        if (orientation == 1) {
            return srcBitmap
        }

        var bitmap: Bitmap = srcBitmap
        try {
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(-90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    matrix.setRotate(180f)
                    matrix.postScale(-1f, 1f)
                }
                else -> return srcBitmap
            }

            try {
                bitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.width,
                    srcBitmap.height, matrix, true)
            } catch (ex: OutOfMemoryError) {
                ex.printStackTrace()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            bitmap = srcBitmap
        }

        return bitmap
    }
    
    // Reads the orientation tag from an opened URI stream and defaults to 1 when the stream cannot
    // be opened or parsed. The stream-based ExifInterface constructor requires Android N, which is
    // why callers check the version first.
    fun getExifOrientationFromUriStream(context:Context, photoUri:Uri):Int
    {
        var orientation = 1
        var inputStream: InputStream? = null
        try {
            inputStream = context.contentResolver.openInputStream(photoUri)
            var exif = ExifInterface(inputStream!!)
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
        } catch (_: Throwable) {}
        FileUtil.safeCloseInputStream(inputStream)
        return orientation
    }

    // Returns the EXIF orientation, where 1 means no transform. URIs ending in .gif or .png return
    // 1 at once. Otherwise the URI becomes a file path for the path-based ExifInterface. On
    // failure, Android N and later fall back to reading the URI stream.
    fun getExifOrientation(context:Context, photoUri:Uri):Int
    {
        var orientation = 1
        try {
            val uriString = photoUri.toString()
            val lowerUriString = uriString.lowercase(Locale.getDefault())
            if (lowerUriString.endsWith(".gif") || lowerUriString.endsWith(".png")) {
                return 1
            }

            var filename: String? = uriString
            if (uriString.startsWith("file://")) {
                filename = File(photoUri.path).absolutePath
            } else if (uriString.startsWith("content:")) {
                filename = getRealPathFromURI(context, photoUri)
            } else if (uriString.startsWith("file:")) {
                filename = photoUri.path
            }

            var exif = ExifInterface(filename!!)
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
        }
        catch(e:IllegalArgumentException) {
            orientation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getExifOrientationFromUriStream(context, photoUri)
            } else {
                // Before N, provider URIs containing "/app_files" or "/external_files" are mapped
                // onto the app files directory or external storage. The text after the marker is
                // appended, and 10 and 15 are the marker lengths. The rebuilt file URI goes
                // through this method again; any other URI keeps the current value.
                var uriString = photoUri.toString()
                var pos = uriString.indexOf("/app_files")
                if (pos != -1) {
                    val path = context.filesDir.toString() + uriString.substring(pos + 10)
                    val uri = Uri.fromFile(File(path))
                    getExifOrientation(context, uri)
                } else {
                    pos = uriString.indexOf("/external_files")
                    if (pos != -1) {
                        val path = Environment.getExternalStorageDirectory().toString() + uriString.substring(pos + 15)
                        val uri = Uri.fromFile(File(path))
                        getExifOrientation(context, uri)
                    }
                    else
                        orientation
                }
            }
        }
        catch (_: Throwable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                orientation = getExifOrientationFromUriStream(context, photoUri)
            } else {
                orientation = 1
            }
        }

        return orientation
    }

    // Copies the region cropRect out of bitmap. Returns null when the rectangle is empty, extends
    // past the bitmap, or creation fails for any other reason.
    fun cropBitmap(bitmap:Bitmap, cropRect:Rect):Bitmap? {
        var retBitmap:Bitmap? = null
        try
        {
            retBitmap = Bitmap.createBitmap(
                bitmap,
                cropRect.left,
                cropRect.top,
                cropRect.width(),  // bitmap_width
                cropRect.height(),
            )
        }
        catch(_:Throwable) {
            retBitmap = null
        }
        return retBitmap
    }

    // Returns a left-right mirrored copy of the same size, or null on failure. createBitmap moves
    // the transformed result back to the origin, so the pivot choice does not shift the output.
    fun flipHorizontalBitmap(bitmap:Bitmap):Bitmap? {
        val srcWidth = bitmap.width
        val srcHeight = bitmap.height
        var matrix = Matrix()
        matrix.postScale(-1F, 1F, (srcWidth / 2).toFloat(), (srcHeight / 2).toFloat())

        var retBmp:Bitmap?
        try
        {
            retBmp = Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight, matrix, true)
        }
        catch (e: Throwable)
        {
            retBmp = null
        }

        return retBmp
    }

    // Builds a Uri with the same ':' rule used elsewhere: strings with a ':' are parsed, others
    // are file paths. Returns null only if construction throws.
    fun getImageUri(uriString:String):Uri?
    {
        var uri:Uri? = null
        try {
            uri = if (uriString.contains(":")) {
                Uri.parse(uriString)
            } else {
                Uri.fromFile(File(uriString))
            }
        }
        catch (_:Throwable) {
        }
        return uri
    }

    fun getRealPathFromURI(context:Context, uri: Uri): String? {
        val uriString = uri.toString()
        if (uriString.startsWith("content://")) {
            val pos1 = uriString.indexOf(".provider/external_files")
            val pos2 = uriString.indexOf(".provider/app_files")
            if (pos1 != -1) {
                return Environment.getExternalStorageDirectory().toString() + uriString.substring(pos1 + 24)
            }
            else if (pos2 != -1) {
                return context.filesDir.toString() + uriString.substring(pos2 + 19)
            }
        }

        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // External storage document ids split at ':' into a volume and a path. Only the
                // "primary" volume is mapped; others fall through to null.
                val split = docId.split(":")
                val type = split[0]
                if ("primary".equals(type, true)) {
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                }
            } else if (isDownloadsDocument(uri)) {
                // The downloads document id is parsed as a number and appended to the public
                // downloads URI. A non-numeric id throws NumberFormatException, which reaches the
                // caller.
                val id = DocumentsContract.getDocumentId(uri)
                val contentUri = Uri.parse("content://downloads/public_downloads")
                val contentUriId = ContentUris.withAppendedId(contentUri, java.lang.Long.valueOf(id))
                return getDataColumn(context, contentUriId, null, null)
            } else if (isMediaDocument(uri)) {
                // Media document ids have the form type:id. The id is matched against the _id
                // column of the image, video or audio collection, and any other type gives null.
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":")
                val type = split[0]

                var contentUri: Uri? = null
                if ("image" == type) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else if ("video" == type) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else if ("audio" == type) {

                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }

                val selection = "_id=?"
                val selectionArgs = arrayOf(split[1])

                return if (contentUri != null)
                    getDataColumn(context, contentUri, selection, selectionArgs)
                else null
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            return getDataColumn(context, uri, null, null)
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }

        return null
    }

    // Queries the _data column with an optional selection and returns the first row's string.
    // Returns null when the cursor is null or empty, the column is missing, or the query throws.
    // The finally block closes the cursor on every path, including the early return.
    fun getDataColumn(context:Context, uri: Uri, selection: String?,
                      selectionArgs: Array<String>?): String? {

        var cursor: Cursor? = null
        val column = "_data"
        val projection = arrayOf(column)

        try {
            cursor = context.contentResolver.query(uri, projection, selection, selectionArgs,
                    null)
            if (cursor != null && cursor!!.moveToFirst()) {

                val index = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(index)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        finally {
            if (cursor != null)
                cursor.close()
        }

        return null
    }

    // True only for URIs served by the system external-storage documents provider.
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    // True only for URIs served by the system downloads documents provider.
    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    // True only for URIs served by the system media documents provider.
    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    // Writes latitude and longitude, with their reference tags, into the file's EXIF data through
    // GPSUtil and saves the file in place. Returns false if the filename is null, the file cannot
    // be parsed, or saving fails.
    fun writeLocationEXIF(filename:String?, location: Location):Boolean {
        try {
            val latitude = location.getLatitude()
            val longitude = location.getLongitude()
            val exif = ExifInterface(filename!!)

            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GPSUtil.convert(latitude))
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GPSUtil.latitudeRef(latitude))
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GPSUtil.convert(longitude))
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GPSUtil.longitudeRef(longitude))
            exif.saveAttributes()
        } catch (e: Throwable) {
            e.printStackTrace()
            return false
        }

        return true
    }

    // Blurs a bitmap after scaling it by scale, so the result keeps the scaled size: scale 0.25
    // turns 400x300 into a 100x75 blurred bitmap. Out of memory gets one retry, and if that also
    // fails the source itself is returned. Other exceptions propagate, and a radius below 1
    // returns null.
    fun fastBlur(srcBitmap:Bitmap, scale:Float, radius:Int):Bitmap?
    {
        var resultBitmap:Bitmap? = null
        try
        {
            resultBitmap = innerFastblur(srcBitmap, scale, radius)
        }
        catch (outOfMem: OutOfMemoryError) {
            System.gc()
            try
            {
                resultBitmap = innerFastblur(srcBitmap, scale, radius)
            }
            catch (e: Throwable)
            {
                resultBitmap = srcBitmap
            }
        }

        return resultBitmap
    }

    // Blurs a mutable copy in two separable passes. Each pass weights 2*radius+1 neighbours,
    // radius+1 at the center and one less per step, so radius 2 uses weights 1,2,3,2,1. Sums are
    // updated incrementally as the window slides, so the per-pixel cost does not grow with radius.
    // Pixels beyond the border repeat the edge pixel. The horizontal pass fills r, g and b, and
    // the vertical pass reads them back into pix.
    private fun innerFastblur(srcBitmap:Bitmap, scale:Float, radius:Int):Bitmap?
    {
        var scaledWidth: Int
        var scaledHeight: Int

        scaledWidth = Math.max(1, Math.round(srcBitmap.width * scale))
        scaledHeight = Math.max(1, Math.round(srcBitmap.height * scale))

        val inputBitmap = srcBitmap

        val scaledBitmap = if (scale != 1f)
        {
            Bitmap.createScaledBitmap(inputBitmap, scaledWidth, scaledHeight, true) ?: inputBitmap
        }
        else
            inputBitmap

        // The copy is mutable so setPixels can write into it, which leaves the source and the
        // scaled bitmap unmodified.
        val bitmap = scaledBitmap.copy(scaledBitmap.config, true)

        if (radius < 1) {
            return null
        }

        val w = bitmap.width
        val h = bitmap.height

        val pix = IntArray(w * h)
        bitmap.getPixels(pix, 0, w, 0, 0, w, h)

        val wm = w - 1
        val hm = h - 1
        val wh = w * h
        val div = radius + radius + 1

        val r = IntArray(wh)
        val g = IntArray(wh)
        val b = IntArray(wh)
        var rsum: Int
        var gsum: Int
        var bsum: Int
        var x: Int
        var y: Int
        var i: Int
        var p: Int
        var yp: Int
        var yi: Int
        var yw: Int
        val vmin = IntArray(Math.max(w, h))

        // divsum is (radius+1) squared, the total of the weights. dv maps every possible weighted
        // sum up to 255*divsum to its average, replacing a division per channel. For radius 2,
        // divsum is 9, so a sum of 18 maps to 2.
        var divsum = div + 1 shr 1
        divsum *= divsum
        val dv = IntArray(256 * divsum)
        i = 0
        while (i < 256 * divsum) {
            dv[i] = i / divsum
            i++
        }

        // A ring buffer of the window's RGB values, indexed modulo div, so the oldest entry can be
        // removed in constant time.
        val stack = Array(div) { IntArray(3) }

        var stackPointer: Int
        var stackStart: Int
        var sir: IntArray
        var rbs: Int
        val r1 = radius + 1
        var routsum: Int
        var goutsum: Int
        var boutsum: Int
        var rinsum: Int
        var ginsum: Int
        var binsum: Int
        yi = 0
        yw = 0

        // horizontal pass
        y = 0
        while (y < h)
        {
            rsum = 0
            gsum = 0
            bsum = 0
            routsum = 0
            goutsum = 0
            boutsum = 0
            rinsum = 0
            ginsum = 0
            binsum = 0
            // Primes the window for this row: positions left of the row reuse the first pixel and
            // positions right of it are clamped to the last. The out sums total the center and
            // left half, and the in sums total the right half.
            run {
                i = -radius
                while (i <= radius) {
                    p = pix[yi + Math.min(wm, Math.max(i, 0))]
                    sir = stack[i + radius]
                    sir[0] = (p and 0xff0000) shr 16
                    sir[1] = (p and 0x00ff00) shr 8
                    sir[2] = p and 0x0000ff
                    rbs = r1 - Math.abs(i)
                    rsum += sir[0] * rbs
                    gsum += sir[1] * rbs
                    bsum += sir[2] * rbs
                    if (i > 0) {
                        rinsum += sir[0]
                        ginsum += sir[1]
                        binsum += sir[2]
                    } else {
                        routsum += sir[0]
                        goutsum += sir[1]
                        boutsum += sir[2]
                    }
                    i++
                }
            }
            stackPointer = radius

            x = 0
            while (x < w) {

                // Emits the averaged pixel and then slides the window one step. Subtracting the
                // out sums lowers each left-side weight by one. The oldest entry is dropped, and
                // the pixel radius+1 to the right is read and added. Then the new center moves
                // from the in half to the out half.
                r[yi] = dv[rsum]
                g[yi] = dv[gsum]
                b[yi] = dv[bsum]

                rsum -= routsum
                gsum -= goutsum
                bsum -= boutsum

                stackStart = stackPointer - radius + div
                sir = stack[stackStart % div]

                routsum -= sir[0]
                goutsum -= sir[1]
                boutsum -= sir[2]

                // The clamped look-ahead column depends only on x, so it is computed on the first
                // row and reused for every later row.
                if (y == 0) {

                    vmin[x] = Math.min(x + radius + 1, wm)
                }
                p = pix[yw + vmin[x]]

                sir[0] = (p and 0xff0000) shr 16
                sir[1] = (p and 0x00ff00) shr 8
                sir[2] = p and 0x0000ff

                rinsum += sir[0]
                ginsum += sir[1]
                binsum += sir[2]

                rsum += rinsum
                gsum += ginsum
                bsum += binsum

                stackPointer = (stackPointer + 1) % div
                sir = stack[stackPointer % div]

                routsum += sir[0]
                goutsum += sir[1]
                boutsum += sir[2]

                rinsum -= sir[0]
                ginsum -= sir[1]
                binsum -= sir[2]

                yi++
                x++
            }
            yw += w
            y++
        }

        // vertical pass
        x = 0
        while (x < w)
        {
            rsum = 0
            gsum = 0
            bsum = 0
            routsum = 0
            goutsum = 0
            boutsum = 0
            rinsum = 0
            ginsum = 0
            binsum = 0
            // yp starts radius rows above the top, and max(0, yp) repeats row 0 for those
            // positions. yp stops advancing at the last row, so short images repeat their bottom
            // row.
            yp = -radius * w
            i = -radius
            while (i <= radius) {
                yi = Math.max(0, yp) + x

                sir = stack[i + radius]

                sir[0] = r[yi]
                sir[1] = g[yi]
                sir[2] = b[yi]

                rbs = r1 - Math.abs(i)

                rsum += r[yi] * rbs
                gsum += g[yi] * rbs
                bsum += b[yi] * rbs

                if (i > 0) {
                    rinsum += sir[0]
                    ginsum += sir[1]
                    binsum += sir[2]
                } else {
                    routsum += sir[0]
                    goutsum += sir[1]
                    boutsum += sir[2]
                }

                if (i < hm) {
                    yp += w
                }
                i++
            }
            yi = x
            stackPointer = radius
            y = 0
            while (y < h) {

                // keep the alpha channel
                pix[yi] = -0x1000000 and pix[yi] or (dv[rsum] shl 16) or (dv[gsum] shl 8) or dv[bsum]

                rsum -= routsum
                gsum -= goutsum
                bsum -= boutsum

                stackStart = stackPointer - radius + div
                sir = stack[stackStart % div]

                routsum -= sir[0]
                goutsum -= sir[1]
                boutsum -= sir[2]

                // vmin now holds row offsets: the clamped row radius+1 below y, multiplied by w.
                // They are computed on the first column and overwrite the column values from the
                // horizontal pass.
                if (x == 0) {
                    vmin[y] = Math.min(y + r1, hm) * w
                }
                p = x + vmin[y]

                sir[0] = r[p]
                sir[1] = g[p]
                sir[2] = b[p]

                rinsum += sir[0]
                ginsum += sir[1]
                binsum += sir[2]

                rsum += rinsum
                gsum += ginsum
                bsum += binsum

                stackPointer++
                stackPointer %= div
                sir = stack[stackPointer]

                routsum += sir[0]
                goutsum += sir[1]
                boutsum += sir[2]

                rinsum -= sir[0]
                ginsum -= sir[1]
                binsum -= sir[2]

                yi += w
                y++
            }
            x++
        }

        // Writes the blurred pixels, with their original alpha, back into the copy that is
        // returned.
        bitmap.setPixels(pix, 0, w, 0, 0, w, h)

        return bitmap
    }

    // Opens EXIF data by the ':' rule: URIs go through getExifInterfaceFromFileUri and plain paths
    // through getExifInterfaceFromFile. Returns null on failure.
    fun getExifInterface(context: Context, filenameOrUriString:String): ExifInterface? {
            val exif = if (filenameOrUriString.contains(":")) {
                val uri = Uri.parse(filenameOrUriString)
                getExifInterfaceFromFileUri(context, uri)
            } else
                getExifInterfaceFromFile(File(filenameOrUriString))

        return exif
    }

    fun getExifInterfaceFromFileUri(context: Context, uri:Uri): ExifInterface? {
        var exif:ExifInterface?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            var istream: InputStream? = null
            try {
                istream = context.getContentResolver().openInputStream(uri)
                exif = ExifInterface(istream!!)
            } catch (e: Throwable) {
                e.printStackTrace()
                exif = null
            }
            FileUtil.safeCloseInputStream(istream)
        } else {
            try {
                var path =  uri.toString()
                if (path.contains("content:"))
                {
                    var realPath = getRealPathFromURI(context, uri)
                    if (realPath == null)
                        return null
                    path = realPath
                }

                path = path.replace("file:///", "/")
                path = path.replace("file:/", "/")
                exif = ExifInterface(path)
            }
            catch (e:Throwable)
            {
                exif= null
                e.printStackTrace()
            }
        }

        return exif
    }

    // Reads EXIF from a file path. Only IOException is caught, so other exceptions from the
    // constructor reach the caller.
    fun getExifInterfaceFromFile(file:File): ExifInterface? {
        val path = file.path
        var exif: ExifInterface? = null
        try {
            exif = ExifInterface(path)
        } catch (e: IOException) {
            e.printStackTrace()
            exif = null
        }

        return exif
    }

    // Checks whether an image is reachable: strings with ':' are checked as URIs with the
    // application context, and others as file paths.
    fun imageExists(uriString:String):Boolean {
        if (uriString.contains(":"))
        {
            val uri = Uri.parse(uriString)
            return FileUtil.canAccessUri(com.qualavik.appframework.base.AppInstance.context, uri)
        }
        return FileUtil.fileExists(uriString)
    }

    // Returns a grayscale copy drawn through a zero-saturation color matrix. The output is
    // ARGB_4444, which keeps only 4 bits per channel. Allocation failures are not caught.
    fun grayScale(orgBitmap:Bitmap):Bitmap {
        val bitmap = Bitmap.createBitmap(orgBitmap.width, orgBitmap.height, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        val cm = ColorMatrix()
        cm.setSaturation(0f)

        paint.colorFilter = ColorMatrixColorFilter(cm)
        canvas.drawBitmap(orgBitmap, 0f, 0f, paint)

        return bitmap
    }

    // Saves a bitmap as gallery media and returns its URI, or null on failure. Before Android Q it
    // writes straight to filename and returns a file URI. From Q on it inserts a pending
    // MediaStore image named after the last path segment and writes it through a file descriptor.
    // The pending flag is cleared unless keepPending is set, in which case the caller must later
    // call updateMediaPending with 0.
    fun saveBitmapToExternal(context: Context, bitmap:Bitmap, filename:String,
                             relativePath:String?, isJPEG:Boolean, compression:Int,
                             keepPending:Boolean): Uri? {

        var result: Boolean

        var newUri:Uri? = null

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            result = if (isJPEG) saveBitmapToJpg(bitmap, filename, compression)
            else saveBitmapToPng(bitmap, filename)

            if (result == true) {
                return Uri.fromFile(File(filename))
            }
            return null
        }

        var pfd: ParcelFileDescriptor? = null
        var fos: FileOutputStream? = null

        try {
            newUri = createMediaUri(context, FileUtil.extractFileName(filename), relativePath)
            if (newUri == null)
                throw Exception("uri exception")

            // Mode "w" opens the new item for writing. The stream and descriptor are closed before
            // the pending flag is cleared, so the content is complete when the item becomes
            // visible.
            pfd = context.contentResolver.openFileDescriptor(newUri, "w", null)
            if (pfd == null)
                throw Exception("openFileDescriptor exception")

            fos = FileOutputStream(pfd!!.getFileDescriptor())

            result = bitmap.compress(
                if (isJPEG) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
                , compression, fos)

            fos.close()
            fos = null

            pfd!!.close()
            pfd = null

            if (!keepPending)
                updateMediaPending(context, newUri, 0)

            return if (result) newUri else null
        }
        catch (e: Throwable) {
            // Each handle was set to null right after a successful close, so this path only closes
            // whichever one is still open.
            e.printStackTrace()
            FileUtil.safeCloseOutputStream(fos)

            if (pfd != null) {
                try {
                    pfd.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }

            }

            return null
        }
    }

    // Copies the bytes of srcUri unchanged into the existing writable item dstUri, reading the
    // whole source into memory first. Returns false if reading, opening or writing fails. The
    // pending flag is not changed here.
    fun saveExternalImageFromUri(context: Context, srcUri: Uri, dstUri:Uri): Boolean {

        var fos: FileOutputStream? = null
        var pfd: ParcelFileDescriptor? = null
        var size = 0

        try {
            val imageArray = FileUtil.readFromUri(srcUri)
            if (imageArray == null)
                throw Exception("open exception")

            pfd = context.contentResolver.openFileDescriptor(dstUri, "w", null)
            if (pfd == null)
                throw Exception("openFileDescriptor exception")

            fos = FileOutputStream(pfd!!.getFileDescriptor())

            size = imageArray.size
            fos.write(imageArray, 0, size)
            fos.close()
            fos = null

            pfd!!.close()
            pfd = null

            if (Logger.canLog == true)
                Logger.writeLog(Logger.TAG_COMM, "saveBitmapToJpg : $srcUri, size : $size")
            return true
        }
        catch (e : Throwable)
        {
            e.printStackTrace()
            FileUtil.safeCloseOutputStream(fos)

            if (pfd != null) {
                try {
                    pfd.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
            }
            return false
        }
    }

    // Inserts a pending MP4 entry into the video collection, under Movies plus relativePath when
    // given, and returns its URI or null. The MediaStore.Images.Media constants used here name
    // columns that all media collections share.
    fun createVideoUri(context: Context, filename:String, relativePath:String?): Uri? {
        val values = ContentValues()
        val name = FileUtil.extractFileName(filename)

        values.put(MediaStore.Images.Media.TITLE, name)
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
        values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4")
        values.put(MediaStore.Images.Media.IS_PENDING, 1)

        if (relativePath != null) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_MOVIES}/${relativePath}")
        }

        return context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
    }

    // Inserts a pending image/jpeg entry into the images collection, under Pictures plus
    // relativePath when given. The entry stays hidden until updateMediaPending sets the flag to 0.
    fun createMediaUri(context: Context, filename:String, relativePath:String?): Uri? {
        val values = ContentValues()
        val name = FileUtil.extractFileName(filename)

        values.put(MediaStore.Images.Media.TITLE, name)
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        values.put(MediaStore.Images.Media.IS_PENDING, 1)

        if (relativePath != null) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_PICTURES}/${relativePath}")
        }

        return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    // Sets IS_PENDING on a media item, where 0 publishes it. A null uri throws at the !!.
    fun updateMediaPending(context: Context, uri: Uri?, pending:Int) {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.IS_PENDING, pending)
        context.contentResolver.update(uri!!, values, null, null)
    }

    // Recycles srcBitmap only when it is non-null and differs from transformedBitmap, then returns
    // transformedBitmap. A transform that returned its own input therefore keeps it alive, but a
    // recycled source must not be used afterwards.
    fun safeRecycle(srcBitmap:Bitmap?, transformedBitmap:Bitmap):Bitmap {

        if (srcBitmap != null && srcBitmap != transformedBitmap)
        {
            srcBitmap.recycle()
        }
        return transformedBitmap
    }
}
