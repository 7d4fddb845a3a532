/*
 * Seven item categories, the first being None.
 */
package com.qualavik.mylittlepet.pet

enum class ItemCategory {
    None,
    Wallpaper,
    Floor,
    WallDeco,
    FloorDeco,
    PetItem,
    Toy
}
