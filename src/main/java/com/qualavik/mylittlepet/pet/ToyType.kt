package com.qualavik.mylittlepet.pet

/**
 * The kinds of toy, mapped from an item id by ItemInfo.
 */
enum class ToyType {
    None,
    Kong,
    Bubble,
    Fly
}
