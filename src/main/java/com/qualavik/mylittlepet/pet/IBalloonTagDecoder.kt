/*
 * Turns a balloon tag string into the string to display.
 */
package com.qualavik.mylittlepet.pet

interface IBalloonTagDecoder {
    fun decodeBalloonTag(tag: String) : String
}
