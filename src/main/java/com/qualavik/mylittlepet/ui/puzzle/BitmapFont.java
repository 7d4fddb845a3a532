/*
 * Loads a text font descriptor and its atlas bitmap from raw resources named after one id. It
 * keeps the header metrics, a char-to-glyph map built by BMFontChar, and a kerning map keyed by
 * character pair. All parsing happens in the constructor; the getters only return what it stored.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

public class BitmapFont extends PuzzleResourceUtil {
    HashMap<Character, BMFontChar> fontMap;
    HashMap<String, Integer> kerningMap;
    Bitmap atlasBitmap;

    int lineHeight;
    int base;
    int scaleW;
    int scaleH;

    public BitmapFont(Context context, String id) {
        String rawText = readInfoString(context, "raw/"+id);
        // With no descriptor text the constructor returns at once, so both maps and the bitmap
        // stay null and every metric stays 0.
        if(rawText == null) {
            return;
        }
        lineHeight = parseIntValue(rawText, "lineHeight=");
        base = parseIntValue(rawText, "base=");
        scaleW = parseIntValue(rawText, "scaleW=");
        scaleH = parseIntValue(rawText, "scaleH=");

        fontMap = new HashMap<>();
        kerningMap = new HashMap<>();

        String strSplit[] = rawText.split("\n");
        // A later glyph line with the same id replaces the earlier entry in fontMap; lines
        // matching neither prefix are ignored.
        for(String item : strSplit) {
            if(item.startsWith("char id")) {
                BMFontChar bitmapFontChar = new BMFontChar(item);
                fontMap.put(bitmapFontChar.getCharId(), bitmapFontChar);
            }
            else if(item.startsWith("kerning first")) {
                int first = parseIntValue(item, "first=");
                int second = parseIntValue(item, "second=");
                // The key joins both codes as chars with a dash, so first=65 second=86 is stored
                // under "A-V" together with its amount.
                String key = "" + (char)first + "-" + (char)second;

                int amount = parseIntValue(item, "amount=");

                kerningMap.put(key, amount);
            }
        }
        atlasBitmap = loadRawBitmap(context, "raw/"+id+"_bmp");
    }

    public Bitmap getAtlasBitmap() {
        return atlasBitmap;
    }

    public int getBase() {
        return base;
    }

    public HashMap<Character, BMFontChar> getFontMap() {
        return fontMap;
    }

    public HashMap<String, Integer> getKerningMap() {
        return kerningMap;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public int getScaleH() {
        return scaleH;
    }

    public int getScaleW() {
        return scaleW;
    }
}
