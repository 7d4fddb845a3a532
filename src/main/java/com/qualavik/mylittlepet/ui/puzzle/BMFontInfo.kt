/*
 * Parses a BMFont text descriptor from raw resources into line metrics, a per-character glyph
 * table and a kerning table. It then loads the atlas image whose resource name is the descriptor
 * name plus a _bmp suffix. All of this work happens in the constructor, so every field is filled
 * as soon as the object exists.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.content.Context
import android.graphics.Bitmap

class BMFontInfo(context: Context, rawFilename: String): BaseRawInfo() {
    // 기본 정보
    var lineHeight = 0
    var base = 0
    var scaleW = 0
    var scaleH = 0
    var fontMap:HashMap<Char, BMFontChar> = hashMapOf()
    var atlasBitmap: Bitmap? = null
    var kerningMap:HashMap<String, Int> = hashMapOf()

    init {
        // fnt 파일을 읽어서 저장
        val rawContent = readInfoString(context, "raw/$rawFilename")!!
        lineHeight = getIntProperty(rawContent, "lineHeight=")
        base = getIntProperty(rawContent, "base=")
        scaleW = getIntProperty(rawContent, "scaleW=")
        scaleH = getIntProperty(rawContent, "scaleH=")

        fontMap = hashMapOf()
        kerningMap = hashMapOf()

        val lines = rawContent.split("\n")
        for(line in lines) {
            if(line.startsWith("char id")) {
                val fontChar = BMFontChar(line)
                fontMap[fontChar.charId] = fontChar
            }
            else if(line.startsWith("kerning first")) {
                val f = getIntProperty(line, "first=").toChar()
                val s = getIntProperty(line, "second=").toChar()
                // The key format must match the one BMFontTextView builds from consecutive
                // charIds, so first=65 second=86 becomes "A-V". If the same pair appears twice,
                // the last amount wins.
                val key = "$f-$s"
                val amount = getIntProperty(line, "amount=")
                kerningMap[key] = amount
            }
        }

        // XXXX_bmp 파일 읽어서 Bitmap 객체 생성
        this.atlasBitmap = readRawImageBitmap(context, "raw/${rawFilename}_bmp")
    }
}
