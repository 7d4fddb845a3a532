/*
 * Kinds of info balloon, each with its own background and analytics label.
 */
package com.qualavik.mylittlepet.pet

enum class InfoType {
    News, Weather, PetInfo, Help, Fortune, Saying, Noti
}
