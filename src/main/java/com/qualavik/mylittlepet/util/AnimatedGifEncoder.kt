package com.qualavik.mylittlepet.util

import android.graphics.Bitmap
import java.io.IOException
import java.io.OutputStream

/**
 * Writes an animated GIF (89a, looping forever): start(stream), setDelay/setSize, addFrame for each
 * frame, then finish. Each frame gets its own 256-colour table made by ColorQuantizer. The stream
 * is left open for the caller to close.
 */
class AnimatedGifEncoder {
    private var out: OutputStream? = null
    private var width = 0
    private var height = 0
    // frame delay in 1/100 s, as the GIF stores it
    private var delay = 0
    private var firstFrame = true

    fun setDelay(ms: Int) {
        delay = Math.round(ms / 10f)
    }

    /**
     * Takes effect only before the first frame; 0 keeps the size of the first frame.
     */
    fun setSize(w: Int, h: Int) {
        if (!firstFrame) return
        width = w
        height = h
    }

    fun start(os: OutputStream): Boolean {
        out = os
        firstFrame = true
        return try {
            os.write("GIF89a".toByteArray(Charsets.US_ASCII))
            true
        } catch (e: IOException) {
            out = null
            false
        }
    }

    fun addFrame(image: Bitmap): Boolean {
        val os = out ?: return false
        try {
            if (firstFrame) {
                if (width <= 0 || height <= 0) {
                    width = image.width
                    height = image.height
                }
                writeScreenDescriptor(os)
                writeLoopExtension(os)
            }
            val frame = if (image.width == width && image.height == height) image
                        else Bitmap.createScaledBitmap(image, width, height, true)
            val argb = IntArray(width * height)
            frame.getPixels(argb, 0, width, 0, 0, width, height)

            // RGB bytes: the colour table and map() then keep the same byte order.
            val rgb = ByteArray(argb.size * 3)
            for (i in argb.indices) {
                rgb[i * 3] = (argb[i] shr 16).toByte()
                rgb[i * 3 + 1] = (argb[i] shr 8).toByte()
                rgb[i * 3 + 2] = argb[i].toByte()
            }
            val quantizer = ColorQuantizer(rgb, rgb.size, 10)
            val colorTable = quantizer.process()
            val indices = ByteArray(argb.size)
            val cache = HashMap<Int, Int>()
            for (i in argb.indices) {
                val color = argb[i] and 0xffffff
                indices[i] = cache.getOrPut(color) {
                    quantizer.map((color shr 16) and 0xff, (color shr 8) and 0xff, color and 0xff)
                }.toByte()
            }

            // graphic control extension: no disposal, no transparency, the frame delay
            os.write(byteArrayOf(0x21, 0xf9.toByte(), 4, 0))
            writeShort(os, delay)
            os.write(byteArrayOf(0, 0))
            // image descriptor with a local colour table of 256 entries
            os.write(0x2c)
            writeShort(os, 0)
            writeShort(os, 0)
            writeShort(os, width)
            writeShort(os, height)
            os.write(0x87)
            os.write(colorTable)
            writeLzw(os, indices, 8)
            firstFrame = false
            return true
        } catch (e: IOException) {
            return false
        }
    }

    fun finish(): Boolean {
        val os = out ?: return false
        out = null
        return try {
            os.write(0x3b)
            os.flush()
            true
        } catch (e: IOException) {
            false
        }
    }

    private fun writeScreenDescriptor(os: OutputStream) {
        writeShort(os, width)
        writeShort(os, height)
        // no global colour table, 8 bits of colour resolution
        os.write(byteArrayOf(0x70, 0, 0))
    }

    private fun writeLoopExtension(os: OutputStream) {
        os.write(byteArrayOf(0x21, 0xff.toByte(), 11))
        os.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
        // loop count 0: repeat forever
        os.write(byteArrayOf(3, 1, 0, 0, 0))
    }

    private fun writeShort(os: OutputStream, value: Int) {
        os.write(value and 0xff)
        os.write((value shr 8) and 0xff)
    }

    /**
     * Variable-width LZW (up to 12 bits) in data sub-blocks of at most 255 bytes. The code width
     * grows once the next free code no longer fits, as the decoder expects; a full table sends a
     * clear code.
     */
    private fun writeLzw(os: OutputStream, indices: ByteArray, minCodeSize: Int) {
        os.write(minCodeSize)
        val clearCode = 1 shl minCodeSize
        val endCode = clearCode + 1
        var nextCode = endCode + 1
        var codeSize = minCodeSize + 1
        val table = HashMap<Int, Int>()
        val block = ByteArray(255)
        var blockLength = 0
        var bits = 0
        var bitCount = 0

        fun flushBlock() {
            if (blockLength == 0) return
            os.write(blockLength)
            os.write(block, 0, blockLength)
            blockLength = 0
        }
        fun emit(code: Int) {
            bits = bits or (code shl bitCount)
            bitCount += codeSize
            while (bitCount >= 8) {
                block[blockLength++] = bits.toByte()
                bits = bits ushr 8
                bitCount -= 8
                if (blockLength == 255) flushBlock()
            }
        }

        emit(clearCode)
        var prefix = indices[0].toInt() and 0xff
        for (i in 1 until indices.size) {
            val k = indices[i].toInt() and 0xff
            val key = (prefix shl 8) or k
            val code = table[key]
            if (code != null) {
                prefix = code
                continue
            }
            emit(prefix)
            if (nextCode >= (1 shl codeSize) && codeSize < 12) codeSize++
            if (nextCode < 4096) {
                table[key] = nextCode++
            } else {
                emit(clearCode)
                table.clear()
                nextCode = endCode + 1
                codeSize = minCodeSize + 1
            }
            prefix = k
        }
        emit(prefix)
        if (nextCode >= (1 shl codeSize) && codeSize < 12) codeSize++
        emit(endCode)
        if (bitCount > 0) {
            block[blockLength++] = bits.toByte()
        }
        flushBlock()
        os.write(0)
    }
}
