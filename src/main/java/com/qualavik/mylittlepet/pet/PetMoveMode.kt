/*
 * Two ways a pet can move: Free or Limited.
 */
package com.qualavik.mylittlepet.pet

enum class PetMoveMode {
    Free,
    Limited
}
