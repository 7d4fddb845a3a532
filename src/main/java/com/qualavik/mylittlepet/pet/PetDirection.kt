/*
 * Lists the two horizontal directions, Left and Right, for a pet.
 */
package com.qualavik.mylittlepet.pet

enum class PetDirection {
    Left,
    Right,
}
