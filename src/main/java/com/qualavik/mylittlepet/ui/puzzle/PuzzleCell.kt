/*
 * Holds a puzzle cell's id and color, with a state that starts as Normal.
 */
package com.qualavik.mylittlepet.ui.puzzle

class PuzzleCell(var puzzleId: Int, var puzzleColor: PuzzleColor) {
    var puzzleSate = PuzzleState.Normal
}
