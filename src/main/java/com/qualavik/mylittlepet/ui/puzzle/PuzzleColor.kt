/*
 * Lists the five colors a PuzzleCell can carry.
 */
package com.qualavik.mylittlepet.ui.puzzle

enum class PuzzleColor {
    Red,
    Green,
    Blue,
    Yellow,
    Purple
}
