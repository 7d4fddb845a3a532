package com.qualavik.mylittlepet.ui.puzzle

/**
 * Callbacks the board uses to show cells being added, moved, crashed and matched.
 */
interface PuzzleLayer {
    fun addPuzzleCell(cell: PuzzleCell, x: Int, y: Int, isInitial: Boolean)
    fun movePuzzleCell(cell: PuzzleCell, x: Int, y: Int, isSwap: Boolean)
    fun crashPuzzleCell(cell: PuzzleCell)
    fun onPuzzleCellMatches(combo: Int, matches: ArrayList<PuzzleMatch>, puzzleCount: Int, centerX: Int, centerY: Int, hasRotten: Boolean)
    fun onPuzzleCellCrashEnd(combo: Int)
    fun clearAllPuzzleCells()
    fun onNeedCheckDrop()
}
