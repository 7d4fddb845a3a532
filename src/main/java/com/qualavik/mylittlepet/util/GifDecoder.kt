/*
 * Reads the whole stream into memory, then walks GIF blocks with a cursor that all the read
 * helpers share. Graphic control extensions set a pending delay, transparency and disposal, which
 * the next image descriptor uses and then resets. Each image is LZW-decoded into palette indices
 * and drawn onto one canvas kept across frames, after the previous frame's disposal is undone. A
 * Bitmap of the whole canvas is stored per frame. data and pos are meaningful only while read
 * runs.
 */
package com.qualavik.mylittlepet.util

import android.graphics.Bitmap
import java.io.InputStream

/**
 * Decodes a whole GIF (87a/89a) into full-size frames: read(stream), then frameCount, getFrame(i),
 * getDelay(i) in ms and loopCount (the NETSCAPE repeat count, 0 = forever; 1 when the file has
 * none). Frames are composed as the file's disposal methods and transparency say.
 */
class GifDecoder {
    /**
     * bitmap is the composed full-canvas image, not just the frame's own rectangle; delay is in
     * milliseconds.
     */
    private class Frame(val bitmap: Bitmap, val delay: Int)

    /**
     * Cleared at the start of each read.
     */
    private val frames = ArrayList<Frame>()

    val frameCount: Int
        get() = frames.size
    /**
     * Reset to 1 by each read; the last NETSCAPE looping sub-block in the file decides the final
     * value.
     */
    var loopCount = 1
        private set

    /**
     * The whole file and the read cursor, used by readByte and the block helpers; data is emptied
     * again when read returns.
     */
    private var data = ByteArray(0)
    private var pos = 0

    fun getFrame(n: Int): Bitmap? = frames.getOrNull(n)?.bitmap

    fun getDelay(n: Int): Int = frames.getOrNull(n)?.delay ?: 0

    /**
     * Returns false when the stream can't be read or is no GIF; frames decoded before an error
     * are kept.
     */
    fun read(stream: InputStream): Boolean {
        frames.clear()
        loopCount = 1
        try {
            data = stream.readBytes()
            pos = 0
            return decode()
        } catch (t: Throwable) {
            // Catching Throwable makes errors as well as exceptions, such as those from bitmap
            // allocation, end in false instead of propagating.
            t.printStackTrace()
            return false
        } finally {
            // Drops the file bytes once decoding ends; decoded frames stay in frames.
            data = ByteArray(0)
        }
    }

    private fun decode(): Boolean {
        // 13 bytes are the 6-byte header plus the 7-byte logical screen descriptor; only the "GIF"
        // signature is checked, not the version.
        if (data.size < 13 || String(data, 0, 3, Charsets.US_ASCII) != "GIF") return false
        pos = 6
        val width = readShort()
        val height = readShort()
        val packed = readByte()
        pos += 2        // background colour index, pixel aspect ratio
        var globalTable: IntArray? = null
        // The low 3 bits give the table size: a value of 7 means 2 shl 7 = 256 colours, read as
        // 768 bytes.
        if (packed and 0x80 != 0) globalTable = readColorTable(2 shl (packed and 7))
        if (width <= 0 || height <= 0) return false

        // Starts as all zeros, which is fully transparent in ARGB, and keeps its content from one
        // frame to the next.
        val canvas = IntArray(width * height)
        var saved: IntArray? = null
        // Pending graphic control values: they apply to the next image only and are reset after it
        // is drawn.
        var delay = 0
        var transparentIndex = -1
        var disposal = 0
        // disposal of the previous frame and the area it covered
        var lastDisposal = 0
        var lastRect = IntArray(4)

        while (pos < data.size) {
            // 0x21 starts an extension, 0x2c an image and 0x3b the trailer; any other byte ends
            // decoding.
            when (readByte()) {
                0x21 -> {
                    val label = readByte()
                    if (label == 0xf9) {
                        readByte()      // block size (4)
                        val flags = readByte()
                        // The file stores centiseconds, so 5 becomes 50 ms.
                        delay = readShort() * 10
                        val index = readByte()
                        // Bits 2 to 4 hold the disposal method; for example flags 0x09 give
                        // disposal 2 with the transparency flag set.
                        disposal = (flags shr 2) and 7
                        transparentIndex = if (flags and 1 != 0) index else -1
                        // Consumes the block terminator and any extra sub-blocks.
                        skipBlocks()
                    } else if (label == 0xff) {
                        val app = readBlock()
                        if (String(app, Charsets.US_ASCII).startsWith("NETSCAPE")) {
                            val sub = readBlock()
                            // Sub-block ID 1 carries a little-endian count: bytes 1, 3, 0 give
                            // loopCount 3.
                            if (sub.size >= 3 && sub[0].toInt() == 1) {
                                loopCount = (sub[1].toInt() and 0xff) or ((sub[2].toInt() and 0xff) shl 8)
                            }
                        }
                        // Skips the remaining sub-blocks up to the terminator, whether or not the
                        // identifier matched.
                        skipBlocks()
                    } else {
                        skipBlocks()
                    }
                }
                0x2c -> {
                    val x = readShort()
                    val y = readShort()
                    val w = readShort()
                    val h = readShort()
                    val flags = readByte()
                    // A local table replaces the global one for this image only; its size uses the
                    // same 2 shl n rule.
                    val table = if (flags and 0x80 != 0) readColorTable(2 shl (flags and 7)) else globalTable
                    val interlaced = flags and 0x40 != 0
                    val minCodeSize = readByte()
                    // The result always holds w*h indices; when the data is short, the rest stay
                    // at index 0.
                    val pixels = decodeLzw(readAllBlocks(), minCodeSize, w * h)
                    // With neither a local nor a global table, decoding stops with false, though
                    // earlier frames are kept.
                    if (table == null) return false

                    // undo the previous frame as its disposal method asks
                    if (lastDisposal == 2) {
                        // Disposal 2 clears the previous rectangle to transparent 0; the
                        // background colour index is not used.
                        fillRect(canvas, width, height, lastRect, 0)
                    } else if (lastDisposal == 3 && saved != null) {
                        // Disposal 3 puts back the canvas as it was before the previous frame was
                        // drawn.
                        saved.copyInto(canvas)
                    }
                    // Saved after the previous frame is undone and before this one is drawn, so
                    // the next frame can restore it.
                    if (disposal == 3) saved = canvas.copyOf()

                    drawPixels(canvas, width, height, pixels, table, x, y, w, h, interlaced, transparentIndex)
                    // A missing or zero delay becomes 100 ms.
                    frames.add(Frame(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888),
                            if (delay > 0) delay else 100))

                    lastDisposal = disposal
                    lastRect = intArrayOf(x, y, w, h)
                    delay = 0
                    transparentIndex = -1
                    disposal = 0
                }
                // The trailer ends decoding with true, even when no image was found.
                0x3b -> return true
                else -> return frames.isNotEmpty()
            }
        }
        return frames.isNotEmpty()
    }

    /**
     * Draws rows in the order they are stored in pixels (i) to canvas rows (line), clipping to the
     * canvas. For an interlaced image with h = 5, the order is rows 0, 4, 2, 1, 3.
     */
    private fun drawPixels(canvas: IntArray, width: Int, height: Int, pixels: ByteArray, table: IntArray,
                           x: Int, y: Int, w: Int, h: Int, interlaced: Boolean, transparentIndex: Int) {
        var pass = 0
        var step = if (interlaced) 8 else 1
        var row = 0
        for (i in 0 until h) {
            // When a pass runs past the last row, the loop moves on and skips any pass that has no
            // row below h.
            if (interlaced && row >= h) {
                // interlaced rows come in four passes: every 8th from 0, every 8th from 4,
                // every 4th from 2, every 2nd from 1
                do {
                    pass++
                    when (pass) {
                        1 -> { row = 4; step = 8 }
                        2 -> { row = 2; step = 4 }
                        else -> { row = 1; step = 2 }
                    }
                } while (row >= h && pass < 3)
            }
            // Source data is read by i, in stored order, while the destination row comes from the
            // interlace order.
            val line = y + (if (interlaced) row else i)
            row += step
            if (line < 0 || line >= height) continue
            for (j in 0 until w) {
                val col = x + j
                if (col < 0 || col >= width) continue
                val index = pixels[i * w + j].toInt() and 0xff
                // Transparent indices and indices beyond a short table leave the canvas pixel as
                // it was.
                if (index == transparentIndex || index >= table.size) continue
                canvas[line * width + col] = table[index]
            }
        }
    }

    /**
     * rect is x, y, w, h and is clamped to the canvas.
     */
    private fun fillRect(canvas: IntArray, width: Int, height: Int, rect: IntArray, color: Int) {
        for (line in maxOf(rect[1], 0) until minOf(rect[1] + rect[3], height)) {
            for (col in maxOf(rect[0], 0) until minOf(rect[0] + rect[2], width)) {
                canvas[line * width + col] = color
            }
        }
    }

    /**
     * Variable-width LZW as GIF stores it. Missing data leaves the rest of the pixels at index 0.
     */
    private fun decodeLzw(block: ByteArray, minCodeSize: Int, pixelCount: Int): ByteArray {
        val out = ByteArray(pixelCount)
        // A size outside 1 to 11 returns all-zero pixels; 11 gives a 12-bit first width and a
        // clear code of 2048.
        if (minCodeSize < 1 || minCodeSize > 11) return out
        val clearCode = 1 shl minCodeSize
        val endCode = clearCode + 1
        // prefix and suffix form each string as a chain back to a root; first caches its first
        // byte; stack holds one string in reverse, plus one byte for the case of a code not yet in
        // the table.
        val prefix = IntArray(4096)
        val suffix = ByteArray(4096)
        val first = ByteArray(4096)
        val stack = ByteArray(4097)
        for (i in 0 until clearCode) {
            suffix[i] = i.toByte()
            first[i] = i.toByte()
        }
        var codeSize = minCodeSize + 1
        var nextCode = endCode + 1
        var oldCode = -1
        var bits = 0
        var bitCount = 0
        var bytePos = 0
        var outPos = 0

        while (outPos < pixelCount) {
            // Codes are packed from the least significant bit up; when data runs out, the pixels
            // decoded so far are returned.
            while (bitCount < codeSize) {
                if (bytePos >= block.size) return out
                bits = bits or ((block[bytePos++].toInt() and 0xff) shl bitCount)
                bitCount += 8
            }
            val code = bits and ((1 shl codeSize) - 1)
            bits = bits ushr codeSize
            bitCount -= codeSize

            if (code == clearCode) {
                codeSize = minCodeSize + 1
                nextCode = endCode + 1
                oldCode = -1
                continue
            }
            if (code == endCode) break
            // The first code after a clear must be a root; any other code stops decoding.
            if (oldCode == -1) {
                if (code >= clearCode) break
                out[outPos++] = suffix[code]
                oldCode = code
                continue
            }
            // A code beyond the next free one cannot be decoded, so decoding stops.
            if (code > nextCode) break

            // walk the chain of the code (or, for the code not yet in the table, of the old code
            // plus its own first byte) onto the stack
            var top = 0
            var cur = code
            // The code not yet in the table stands for the old string plus that string's first
            // byte; the stack is emptied in reverse, so the byte pushed first is output last.
            if (code == nextCode) {
                stack[top++] = first[oldCode]
                cur = oldCode
            }
            // Codes above endCode are compound; their suffixes are pushed last byte first while
            // following prefix.
            while (cur > endCode) {
                stack[top++] = suffix[cur]
                cur = prefix[cur]
            }
            stack[top++] = suffix[cur]
            val firstByte = suffix[cur]

            // Once 4096 entries exist, no new ones are added until a clear code.
            if (nextCode < 4096) {
                prefix[nextCode] = oldCode
                suffix[nextCode] = firstByte
                first[nextCode] = first[oldCode]
                // The width grows when nextCode reaches 2^codeSize; for example, 9 bits become 10
                // when nextCode reaches 512.
                nextCode++
                if (nextCode == (1 shl codeSize) && codeSize < 12) codeSize++
            }
            oldCode = code

            // Output stops at pixelCount, and any extra bytes of the string are dropped.
            while (top > 0 && outPos < pixelCount) {
                out[outPos++] = stack[--top]
            }
        }
        return out
    }

    /**
     * Returns 0 past the end instead of throwing, so a truncated file reads as zeros.
     */
    private fun readByte(): Int = if (pos < data.size) data[pos++].toInt() and 0xff else 0

    /**
     * Little-endian: bytes 0x40, 0x01 give 320.
     */
    private fun readShort(): Int = readByte() or (readByte() shl 8)

    private fun readColorTable(count: Int): IntArray {
        val table = IntArray(count)
        for (i in 0 until count) {
            val r = readByte()
            val g = readByte()
            val b = readByte()
            // Every table colour is fully opaque; transparency comes only from transparentIndex.
            table[i] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
        }
        return table
    }

    /**
     * A size byte of 0 gives an empty array, which marks the terminator; the size is clipped to
     * the end of data.
     */
    private fun readBlock(): ByteArray {
        val size = readByte()
        val end = minOf(pos + size, data.size)
        val block = data.copyOfRange(pos, end)
        pos = end
        return block
    }

    /**
     * Returns right after the zero-length terminator.
     */
    private fun skipBlocks() {
        while (pos < data.size) {
            val size = readByte()
            if (size == 0) return
            pos += size
        }
    }

    /**
     * Joins the image data sub-blocks until the empty terminator.
     */
    private fun readAllBlocks(): ByteArray {
        val buffer = java.io.ByteArrayOutputStream()
        while (pos < data.size) {
            val block = readBlock()
            if (block.isEmpty()) break
            buffer.write(block)
        }
        return buffer.toByteArray()
    }
}
