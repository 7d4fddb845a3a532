/*
 * Names the puzzle states, including three numbered poison stages before PoisonFinal.
 */
package com.qualavik.mylittlepet.ui.puzzle

enum class PuzzleState {
    Normal,
    Ice,
    Question,
    Poison1,
    Poison2,
    Poison3,
    PoisonFinal
}
