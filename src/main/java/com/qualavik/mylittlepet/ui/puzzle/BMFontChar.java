/*
 * Parses one glyph line of a text font descriptor. It splits the line on spaces and reads
 * key=value tokens into a character code, an atlas rectangle, draw offsets and an advance, which
 * the getters expose.
 */
package com.qualavik.mylittlepet.ui.puzzle;

public class BMFontChar {
    char charId;
    int posX;
    int posY;
    int width;
    int height;
    int xOffset;
    int yOffset;
    int xAdvance;

    /**
     * Tokens with an unrecognized key are skipped, and any key that never appears leaves its field
     * at 0. A value that is not a number makes Integer.valueOf throw NumberFormatException.
     */
    public BMFontChar(String src) {
        String[] split = src.split(" ");
        for(String str : split) {
            if(str.startsWith("id=")) {
                // The id is cast to char, so id=65 becomes 'A'; codes above 65535 wrap into the
                // 16-bit char range.
                charId = (char)Integer.valueOf(str.substring(3)).intValue();
            }
            else if(str.startsWith("x=")) {
                // Each prefix includes '=', so "xoffset=3" and "xadvance=9" never match the "x="
                // test here.
                posX = Integer.valueOf(str.substring(2));
            }
            else if(str.startsWith("y=")) {
                posY = Integer.valueOf(str.substring(2));
            }
            else if(str.startsWith("width=")) {
                width = Integer.valueOf(str.substring(6));
            }
            else if(str.startsWith("height=")) {
                height = Integer.valueOf(str.substring(7));
            }
            else if(str.startsWith("xoffset=")) {
                xOffset = Integer.valueOf(str.substring(8));
            }
            else if(str.startsWith("yoffset=")) {
                yOffset = Integer.valueOf(str.substring(8));
            }
            else if(str.startsWith("xadvance=")) {
                xAdvance = Integer.valueOf(str.substring(9));
            }
        }
    }

    public char getCharId() {
        return charId;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getX() {
        return posX;
    }

    public int getXAdvance() {
        return xAdvance;
    }

    public int getXOffset() {
        return xOffset;
    }

    public int getY() {
        return posY;
    }

    public int getYOffset() {
        return yOffset;
    }
}
