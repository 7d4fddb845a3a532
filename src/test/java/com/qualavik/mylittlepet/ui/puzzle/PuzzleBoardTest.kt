/*
 * Builds 5-by-7 boards from fixed colour rows through testBoard, swaps two cells, then checks
 * which cells checkMatches clears and which checkDrops refills.
 */
package com.qualavik.mylittlepet.ui.puzzle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The board's rules: lines of four, across or diagonal, are found, cleared and refilled; a swap without one clears nothing. */
@RunWith(RobolectricTestRunner::class)
class PuzzleBoardTest {
    /**
     * Colour rows from the bottom up, row 0 first, with no line of four before a swap.
     */
    private val colors = arrayOf(
        intArrayOf(2, 2, 2, 3, 4), intArrayOf(2, 3, 4, 2, 1), intArrayOf(4, 0, 1, 2, 3), intArrayOf(1, 2, 3, 4, 0),
        intArrayOf(3, 4, 0, 1, 2), intArrayOf(0, 1, 2, 3, 4), intArrayOf(2, 3, 4, 0, 1))

    private fun board() = PuzzleBoard(5, 7, 1).apply { testBoard(1, colors) }

    private fun swap(board: PuzzleBoard, x1: Int, y1: Int, x2: Int, y2: Int) =
        board.swapPuzzleCell(board.getPuzzleCell(x1, y1)!!, board.getPuzzleCell(x2, y2)!!)

    @Test
    fun aLineOfFourIsClearedAndRefilled() {
        val board = board()
        // Column 0 holds only two cells of this colour, so this cell survives and drops one place.
        val above = board.getPuzzleCell(0, 1)
        // Row 0 becomes 2, 2, 2, 2, 4, which is four in a line.
        swap(board, 3, 0, 3, 1)
        assertTrue(board.checkMatches())
        for (x in 0..3) assertNull(board.getPuzzleCell(x, 0))
        // Clearing leaves null holes until checkDrops moves cells down and fills the top.
        board.checkDrops()
        // the cells above fall into the holes, new ones fill the top
        assertEquals(above, board.getPuzzleCell(0, 0))
        for (y in 0 until 7) for (x in 0 until 5) assertTrue(board.getPuzzleCell(x, y) != null)
    }

    @Test
    fun aDiagonalLineOfFourCounts() {
        val board = PuzzleBoard(5, 7, 1)
        board.testBoard(1, arrayOf(intArrayOf(0, 1, 2, 3, 2), intArrayOf(2, 3, 2, 0, 1), intArrayOf(4, 2, 1, 2, 3),
            intArrayOf(2, 2, 3, 4, 0), intArrayOf(3, 4, 0, 1, 2), intArrayOf(0, 1, 2, 3, 4), intArrayOf(2, 3, 4, 0, 1)))
        // Row 0 becomes 0, 1, 2, 2, 3, which puts colour 2 at (3,0), (2,1), (1,2) and (0,3).
        swap(board, 3, 0, 4, 0)
        assertTrue(board.checkMatches())
        for (x in 0..3) assertNull(board.getPuzzleCell(x, 3 - x))
    }

    @Test
    fun aSwapWithoutALineOfFourClearsNothing() {
        val board = board()
        // The top row becomes 3, 2, 4, 0, 1.
        swap(board, 0, 6, 1, 6)
        assertFalse(board.checkMatches())
        for (y in 0 until 7) for (x in 0 until 5) assertTrue(board.getPuzzleCell(x, y) != null)
    }
}
