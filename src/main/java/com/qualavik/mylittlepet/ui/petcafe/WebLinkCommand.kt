/*
 * Fetches a web page and builds a LinkCache preview (title, description, image URL) from it,
 * leaving result null if the fetch fails. Open Graph meta tags are read first. When there is no
 * og:title, the page title is used, and for links containing "youtu" with no image, the title,
 * thumbnail and description are pulled from JSON embedded in the page. With still no image, the
 * first .ico link in the head is downloaded, decoded, and its widest frame is saved as a local PNG
 * through saveBitmapToPNG.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.graphics.Bitmap
import android.net.Uri
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.FileUtil
import com.qualavik.mylittlepet.global.Constants
import ico4a.codec.ico.ICODecoder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup

class WebLinkCommand(var linkUrl: String): ThreadCommand() {

    /**
     * Stays null when the page cannot be fetched; callers read it once the command has run.
     */
    var result: LinkCache? = null

    suspend override fun handleCommandProc() {
        // Any network or parse failure ends the command here, leaving result null.
        val doc = try {
            Jsoup.connect(linkUrl)
                    .userAgent("curl/7.43.0")
                    .header("Accept", "*/*")
                    .timeout(10000)
                    .get()
        }
        catch(t: Throwable) {
            t.printStackTrace()
            return
        }

        var title:String? = null
        var desc:String? = null
        var imageUrl:String? = null

        // If a property appears more than once, the last tag wins because each match overwrites
        // the variable.
        val elements = doc.select("meta[property^=og:]")
        for (i in 0 until elements.size) {
            val ele = elements[i]
            val property = ele.attr("property")

            when (property) {
                "og:image" -> { imageUrl = ele.attr("content") }
                "og:description" -> { desc = ele.attr("content") }
                "og:title" -> { title = ele.attr("content") }
            }
        }

        if (title == null) {
            // This fallback and the embedded-JSON path below run only when no og:title was found.
            title = doc.title()

            if ((imageUrl == null) && linkUrl.contains("youtu")) {
                val docStr = doc.toString()
                val start = docStr.indexOf("var bootstrap_data = \")]", startIndex = 0)
                if (start != -1) {
                    val jsonStart = docStr.indexOf('{', startIndex = start)
                    if (jsonStart != -1) {
                        val jsonEnd = docStr.indexOf("}\";", startIndex = jsonStart)
                        if (jsonEnd != -1) {
                            // Adding 1 to the end keeps the closing brace and drops the trailing
                            // quote and semicolon, so the text from the brace through the next
                            // brace gives a complete object.
                            var json = docStr.substring(jsonStart, jsonEnd + 1)
                            // Undoes the string-literal escaping before parsing; the backslash
                            // collapse runs last, after the quote and slash replacements.
                            json = json.replace("\\\"", "\"")
                            json = json.replace("\\//", "/")
                            json = json.replace("\\n", "n")
                            json = json.replace("\\\\", "\\")

                            // A missing key throws and is caught, but values assigned before the
                            // throw are kept: if only the description path is missing, the title
                            // and thumbnail from JSON survive.
                            try {
                                val obj = JSONObject(json)
                                val videoInfo = obj.getJSONObject("content").getJSONObject("video")

                                title = videoInfo.getString("title")
                                imageUrl = videoInfo.getString("thumbnail_for_watch")
                                if (imageUrl != null) {
                                    imageUrl = imageUrl!!.replace("\\/", "/")
                                    if (imageUrl!!.startsWith("//")) {
                                        imageUrl = "http:" + imageUrl
                                    }
                                }

                                val videoMainContent = obj.getJSONObject("content").getJSONObject("video_main_content")
                                desc = videoMainContent.getJSONArray("contents").getJSONObject(0).getJSONObject("description").getJSONArray("runs").getJSONObject(0).getString("text")
                                if (desc != null) {
                                    desc = desc!!.replace("\\\"", "\"")
                                    desc = desc!!.replace("\\//", "/")
                                    desc = desc!!.replace("\\n", "n")
                                    desc = desc!!.replace("\\\\", "\\")
                                    desc = desc!!.replace("\\/", "/")
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }

        if (imageUrl == null) {
            // Find ico file
            val icoFiles = doc.head().select("link[href~=.*\\.ico]")
            if ((icoFiles != null) && (icoFiles.size > 0)) {
                // absUrl resolves a relative href against the page URL and gives an empty string
                // if it cannot be resolved.
                val icoLink = icoFiles.first().absUrl("href")
                // The resolved href is kept as the image URL unless it ends in .ico and is converted
                // below.
                imageUrl = icoLink
                if (icoLink != null) {
                    // Lowercasing lets ".ICO" match as well.
                    val lowerLink = icoLink.toLowerCase(Locale.getDefault())
                    if (lowerLink.endsWith(".ico")) {
                        var iconUrl = icoLink
                        if (iconUrl.startsWith("//")) {
                            iconUrl = "http:" + iconUrl
                        }
                        imageUrl = iconUrl
                        val tmpFilename = Constants.getNewPhotoFilename(true, ".ico")
                        // Decoding runs only when downloadUrl returns null; otherwise imageUrl
                        // stays the remote .ico URL.
                        if (FileUtil.downloadUrl(iconUrl, tmpFilename, null) == null) {
                            var bitmaps:List<Bitmap>? = null
                            try {
                                // On a read error bitmaps stays null and the remote icon URL is
                                // kept.
                                bitmaps = ICODecoder.read(File(tmpFilename))
                            }
                            catch(e: IOException) {
                                e.printStackTrace()
                            }

                            if (bitmaps != null) {
                                var biggestBmp: Bitmap? = null
                                // Keeps the widest frame; on a tie the first wins, so widths 16,
                                // 32, 32 select the first 32.
                                for (bmp in bitmaps) {
                                    if ((biggestBmp == null) || (bmp.width > biggestBmp.width)) {
                                        biggestBmp = bmp
                                    }
                                }

                                if (biggestBmp != null) {
                                    val pngFilename = Constants.getNewPhotoFilename(true, ".png")
                                    // saveBitmapToPNG returns an empty string on failure, which
                                    // replaces the icon URL.
                                    imageUrl = saveBitmapToPNG(biggestBmp, filename = pngFilename)
                                }
                            }

                            // The temporary .ico is deleted whether or not decoding succeeded.
                            FileUtil.deleteFile(tmpFilename)
                        }
                    }
                }
            }
        }

        if ((title != null) || (desc != null) || (imageUrl != null)) {
            // Missing fields become empty strings, so the LinkCache fields are non-null.
            result = LinkCache(title = title ?: "",
                    desc = desc ?: "", imageUrl = imageUrl ?: "")
        }
    }

    /**
     * Returns a file URI string for the written PNG, or an empty string if the bitmap is null or
     * any write step throws; errors are swallowed and the stream is closed again through
     * safeCloseOutputStream in case compress threw before close.
     */
    fun saveBitmapToPNG(bitmap: Bitmap?, filename: String): String {
        if (bitmap == null) return ""
        val file = File(filename)
        var fos: FileOutputStream? = null
        var uri = ""
        try {
            fos = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()

            uri = Uri.fromFile(file).toString()
        }
        catch(t: Throwable) {
        }
        FileUtil.safeCloseOutputStream(fos)

        return uri
    }

}
