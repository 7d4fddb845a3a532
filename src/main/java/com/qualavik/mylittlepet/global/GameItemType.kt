/*
 * Enumerates the kinds of in-game item as named constants.
 */
package com.qualavik.mylittlepet.global

// 게임 아이템 종류
enum class GameItemType {
    Timer,
    Cross,
    Combo,
    MagicPortion,
    Pig,
    Master,
    Unlimited
}
