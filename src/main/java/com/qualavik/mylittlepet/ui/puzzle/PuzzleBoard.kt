/*
 * Keeps a grid of coloured puzzle cells, indexed puzzleCells[y][x], and mirrors every change onto
 * an optional PuzzleLayer through callbacks. After swapPuzzleCell, checkMatches finds runs of at
 * least four equal colours in rows, columns and both diagonals. It merges runs that cross into
 * groups, removes their cells and reports each group to the layer. checkDrops then pulls the
 * remaining cells toward row 0 and spawns new cells into the gaps. All random choices use the
 * Random created by resetBoard or testBoard, so a given seed and call order give the same board.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.graphics.Point
import java.util.Random
import kotlin.math.abs

/**
 * cx is the column count and cy the row count. The diagonal scans assume both are at least 4.
 */
class PuzzleBoard(var cx:Int, var cy:Int, seed:Int) {
    /**
     * A slot is null only between a removal in checkMatches or startCrashColorMatch and the next
     * checkDrops. Most scans below use !! and expect every slot to be filled.
     */
    var puzzleCells = Array<Array<PuzzleCell?>>(cy){Array(cx){null} }
    var puzzleLayer: PuzzleLayer? = null
        set(value) {
            field = value
            if (value != null){
                value.clearAllPuzzleCells()
                for (y in 0 until cy){
                    for (x in 0 until cx){
                        val cell = puzzleCells[y][x]
                        value.addPuzzleCell(cell!!, x, y, true)
                    }
                }
            }
        }
    var random:Random? = null
    /**
     * Pre-incremented before each use, so the first cell gets id 1. Reseeding does not reset it,
     * so ids stay unique across boards.
     */
    var puzzleIdSerial = 0
    var totalScore = 0
    /**
     * Counts the matching rounds since the last swap or reset, and is passed to every layer
     * callback.
     */
    var currentCombo = 0

    /**
     * Shared scratch points overwritten by getPuzzleCellPos and the match loops, so their contents
     * never survive a call.
     */
    var ptPos1 = Point()
    var ptPos2 = Point()

    init {
        resetBoard(seed)
    }
    fun resetBoard(seed:Int) {
        val oldPuzzleLayer = puzzleLayer
        // Detaching first means the generation and clearing below send no callbacks. Reassigning
        // at the end repopulates the layer through the setter.
        puzzleLayer = null

        random = Random()
        random!!.setSeed(seed.toLong())

        val puzzleColors = PuzzleColor.values()
        val colorCount = puzzleColors.size
        for (y in 0 until cy) {
            for (x in 0 until cx) {
                puzzleCells[y][x] = PuzzleCell(++puzzleIdSerial, puzzleColors[random!!.nextInt(colorCount)])
            }
        }

        // 자동으로 컬러 매치는 되지 않게 처리한다.
        while (checkMatches()) {
            checkDrops()
        }

        // The clearing loop raised currentCombo, so the counter is zeroed here and no combo
        // carries into play.
        totalScore = 0
        currentCombo = 0
        puzzleLayer = oldPuzzleLayer
    }

    fun testBoard(seed:Int, testColors:Array<IntArray>){
        val oldPuzzleLayer = puzzleLayer
        puzzleLayer = null

        random = Random()
        random!!.setSeed(seed.toLong())

        val puzzleColors = PuzzleColor.values()
        for (y in 0 until cy){
            for (x in 0 until cx){
                // Each testColors[y][x] is an index into PuzzleColor.values(), so testColors needs
                // cy rows of cx entries. The clearing loop below can still replace preset cells
                // with random ones.
                puzzleCells[y][x] = PuzzleCell(++puzzleIdSerial, puzzleColors[testColors[y][x]])
            }
        }

        // 자동으로 컬러 매치는 되지 않게 처리한다.
        while (checkMatches()) {
            checkDrops()
        }

        totalScore = 0
        currentCombo = 0
        puzzleLayer = oldPuzzleLayer
    }

    fun getPuzzleCell(x:Int, y:Int): PuzzleCell?{
        return puzzleCells[y][x]
    }

    fun getPuzzleCellPos(cell: PuzzleCell, pos: Point){
        for (y in 0 until cy){
            for (x in 0 until cx){
                // Matches by equality and scans in row order, so the first hit from row 0 upward
                // wins.
                if (puzzleCells[y][x] == cell){
                    pos.x = x
                    pos.y = y
                    return
                }
            }
        }
        // (-1, -1) marks a cell that is not on the board.
        pos.x = -1
        pos.y = -1
    }

    fun swapPuzzleCell(cell1: PuzzleCell, cell2: PuzzleCell) {
        getPuzzleCellPos(cell1, ptPos1)
        getPuzzleCellPos(cell2, ptPos2)

        // Both cells must be on the board, because a -1 position would fail the array access.
        puzzleCells[ptPos1.y][ptPos1.x] = cell2
        puzzleCells[ptPos2.y][ptPos2.x] = cell1

        // 퍼즐 레이어에 있는 셀도 위치 변경을 해준다.
        if (puzzleLayer != null) {
            puzzleLayer!!.movePuzzleCell(cell1, ptPos2.x, ptPos2.y, true)
            puzzleLayer!!.movePuzzleCell(cell2, ptPos1.x, ptPos1.y, true)
        }

        // A swap starts a new chain, so the next matching round reports combo 1.
        currentCombo = 0
    }

    fun checkMatches(): Boolean {
        val allMatches = ArrayList<PuzzleMatch>()
        checkHorzMatch(allMatches)
        checkVertMatch(allMatches)
        checkLT_RBMatch(allMatches)
        checkRT_LBMatch(allMatches)

        if (allMatches.size == 0) {
            // When no match is found, the layer learns the final length of the chain.
            puzzleLayer?.onPuzzleCellCrashEnd(currentCombo)
            return false
        }

        currentCombo++

        while (allMatches.isNotEmpty()) {
            val matchGroups = ArrayList<PuzzleMatch>()
            // Pulls the first remaining match plus every match linked to it through crossings out
            // of allMatches. The loop therefore ends once every match belongs to some group.
            groupMatches(allMatches, allMatches.removeAt(0), matchGroups)

            var count=0
            var hasPoison = false

            var left = cx
            var top = cy
            var right = 0
            var bottom = 0
            for (match in matchGroups) {
                val matchCount = match.cellCount
                for (k in 0 until matchCount) {
                    match.getCellPos(k, ptPos1)
                    if (ptPos1.x < left) left = ptPos1.x
                    if (ptPos1.x > right) right = ptPos1.x
                    if (ptPos1.y < top) top = ptPos1.y
                    if (ptPos1.y > bottom) bottom = ptPos1.y

                    val puzzleCell = puzzleCells[ptPos1.y][ptPos1.x]
                    // Runs that cross share cells, and the nulling below stops a shared cell from
                    // being counted twice. For example, a row run x=1..4 at y=2 and a column run
                    // y=2..5 at x=3 give count 7, not 8.
                    if (puzzleCell != null) {
                        // Once any cell in the group is PoisonFinal, hasPoison stays true for the
                        // whole group.
                        if (hasPoison || puzzleCell.puzzleSate == PuzzleState.PoisonFinal)
                            hasPoison = true
                        count ++
                        puzzleLayer?.crashPuzzleCell(puzzleCell)
                        puzzleCells[ptPos1.y][ptPos1.x] = null
                    }
                }
            }
            // These locals hide the board size and hold the bounding-box centre. For the example
            // above, the box is x 1..4 and y 2..5, so the centre is (2, 3).
            val cx = (left + right) / 2
            val cy = (top + bottom) / 2

            puzzleLayer?.onPuzzleCellMatches(currentCombo, matchGroups, count, cx, cy, hasPoison)
        }
        // Cells are left null here. The grid is refilled only by checkDrops.
        puzzleLayer?.onNeedCheckDrop()
        return true
    }

    fun startCrashColorMatch(colorMatch: PuzzleMatch){
        val allMatches = ArrayList<PuzzleMatch>()
        allMatches.add(colorMatch)

        // A colour crash always reports combo 1, whatever chain came before.
        currentCombo = 0
        currentCombo ++

        var left = cx
        var top = cy
        var right = 0
        var bottom = 0
        allMatches[0].customCells!!.forEach {
            // Every custom cell must still be on the board, since an absent cell yields position
            // -1.
            getPuzzleCellPos(it!!, ptPos1)
            if (ptPos1.x < left) left = ptPos1.x
            if (ptPos1.x > right) right = ptPos1.x
            if (ptPos1.y < top) top = ptPos1.y
            if (ptPos1.y > bottom) bottom = ptPos1.y

            puzzleLayer?.crashPuzzleCell(it)
            puzzleCells[ptPos1.y][ptPos1.x] = null
        }
        val cx = (left + right) / 2
        val cy = (top + bottom) / 2
        // The count is the number of custom cells. Poison is never reported for a colour crash.
        puzzleLayer?.onPuzzleCellMatches(currentCombo, allMatches, allMatches[0].customCells!!.size, cx, cy, false)
        puzzleLayer?.onNeedCheckDrop()
    }

    /**
     * Computes the transitive closure under isCross: it keeps moving crossing matches from
     * matchPool into group until a full pass adds nothing or the pool runs out.
     */
    fun groupMatches(matchPool:ArrayList<PuzzleMatch>, targetMatch:PuzzleMatch, group: ArrayList<PuzzleMatch>){
        group.add(targetMatch)

        if (matchPool.isEmpty())
            return

        var hasChange = true
        while (hasChange){
            hasChange = false
            // Both loops run downward, so removeAt(i) does not skip pool entries. Matches appended
            // to group during a pass are checked on the next pass, which hasChange triggers.
            for (j in group.size - 1 downTo 0){
                val baseMatch = group[j]
                for (i in matchPool.size - 1 downTo 0){
                    val match = matchPool[i]
                    if (match.isCross(baseMatch)){
                        group.add(matchPool.removeAt(i))
                        if (matchPool.isEmpty())
                            return

                        hasChange = true
                    }
                }
            }
        }
    }

    /**
     * 빈 공간이 생겼으면 윗줄의 빈 공백을 메우는 함수. 윗줄에 있는 셀들이 드랍하게 된다.
     */
    fun checkDrops() {
        // Rows fill from y=0 upward, and each gap takes the nearest cell above it. The slot that
        // cell leaves is filled when the loop reaches it, so each column is full after one pass.
        for (x in 0 until cx) {
            var insertCount = 0
            for (y in 0 until cy) {
                var cell = puzzleCells[y][x]
                if (cell == null) {
                    // 빈 공간이다. 이것을 메우려면 상단의 셀을 떨굴거나 새로운 셀을 만들어 넣어야 한다.
                    var topCell: PuzzleCell? = null
                    var topY = -1
                    for (k in y + 1 until cy) {
                        val tempCell = puzzleCells[k][x]
                        if (tempCell != null) {
                            topCell = tempCell
                            topY = k
                            break
                        }
                    }

                    if (topCell == null) {
                        val puzzleColors = PuzzleColor.values()
                        val colorCount = puzzleColors.size

                        cell = PuzzleCell(++puzzleIdSerial, puzzleColors[random!!.nextInt(colorCount)])
                        puzzleCells[y][x] = cell

                        // New cells enter the layer stacked above the grid at rows cy, cy+1 and so
                        // on. For example, with cy=6 and gaps at y=4 and y=5, they are added at
                        // rows 6 and 7 and then moved down.
                        puzzleLayer?.addPuzzleCell(cell, x, cy + (insertCount++), false)
                    } else {
                        puzzleCells[y][x] = topCell
                        // The moved cell's old slot becomes a gap for a later iteration to fill.
                        puzzleCells[topY][x] = null
                        cell = topCell
                    }

                    puzzleLayer?.movePuzzleCell(cell!!, x, y, false)
                }
            }
        }
    }

    /**
     * Returns a Custom match holding every cell of one randomly chosen colour present on the
     * board. The board must be full.
     */
    fun getRandomColorMatch(): PuzzleMatch {
        val puzzleColors = PuzzleColor.values()

        val cells = ArrayList<PuzzleCell>()
        var seriesColor:PuzzleColor
        // A colour with no cells on the board leaves cells empty, so another colour is drawn. A
        // full board always holds some colour, so a retry eventually succeeds.
        do {
            seriesColor = puzzleColors[random!!.nextInt(puzzleColors.size)]
            for (y in 0 until cy){
                for (x in 0 until cx){
                    val cell = puzzleCells[y][x]!!
                    if (cell.puzzleColor == seriesColor){
                        cells.add(cell)
                    }
                }
            }
        } while (cells.size == 0)
        return PuzzleMatch(seriesColor, PuzzleMatch.Direction.Custom, cells)
    }

    /**
     * Collects cells whose state is not Normal, in row order. The board must be full.
     */
    fun getObstacleCells():ArrayList<PuzzleCell>{
        val cells = ArrayList<PuzzleCell>()
        for (y in 0 until cy){
            for (x in 0 until cx){
                val cell = puzzleCells[y][x]!!
                if (cell.puzzleSate != PuzzleState.Normal) {
                    cells.add(cell)
                }
            }
        }
        return cells
    }

    /**
     * Run-length scan of each row, where a colour change closes the current run. For example, R R
     * R R B closes x=0..3 at x=4 (count 4, kept), and the final call closes x=4 alone (count 1,
     * dropped).
     */
    fun checkHorzMatch(matches:ArrayList<PuzzleMatch>){
        var startX = 0
        var endX = 0
        for (y in 0 until cy) {
            var startCell = puzzleCells[y][0]!!
            var startColor = startCell.puzzleColor
            startX = 0
            endX = 0

            for (x in 1 until cx) {
                val cell = puzzleCells[y][x]!!
                if (cell.puzzleColor != startColor) {
                    // 이전 까지 추가한 것을 match 에 추가한다.
                    addMatchCells(startColor, matches, PuzzleMatch.Direction.L_R, startX, y, endX, y)

                    startX = x
                    startColor = cell.puzzleColor
                }
                endX = x
            }

            // Closes the run that reaches the end of the row.
            addMatchCells(startColor, matches, PuzzleMatch.Direction.L_R, startX, y, endX, y)
        }
    }

    /**
     * Same run-length scan as checkHorzMatch, along each column with y increasing.
     */
    fun checkVertMatch(matches:ArrayList<PuzzleMatch>){
        var startY = 0
        var endY = 0
        for (x in 0 until cx) {
            var startCell = puzzleCells[0][x]!!
            var startColor = startCell.puzzleColor
            startY = 0
            endY = 0

            for (y in 1 until cy) {
                val cell = puzzleCells[y][x]!!
                if (cell.puzzleColor != startColor) {
                    // 이전 까지 추가한 것을 match 에 추가한다.
                    addMatchCells(startColor, matches, PuzzleMatch.Direction.T_B, x, startY, x, endY)

                    startY = y
                    startColor = cell.puzzleColor
                }
                endY = y
            }

            addMatchCells(startColor, matches, PuzzleMatch.Direction.T_B, x, startY, x, endY)

        }
    }

    /**
     * Scans diagonals on which x rises while y falls. The first loop starts on column 0 and the
     * second on row cy-1 from column 1, so together they cover every such diagonal of four or more
     * cells exactly once.
     */
    fun checkLT_RBMatch(matches:ArrayList<PuzzleMatch>){
        var startX = 0
        var startY = 0
        var endX = 0
        var endY = 0

        // Starting at row 3 skips diagonals from rows 0 to 2, which hold at most three cells and
        // can never reach MIN_MATCH_CELL_COUNT.
        for (k in 3 until cy){
            var startCell = puzzleCells[k][0]!!
            var startColor = startCell.puzzleColor

            startX = 0
            startY = k
            endX = startX
            endY = startY
            for (i in 1 until cx){
                val y = k - i
                if (y < 0)
                    break

                val cell = puzzleCells[y][i]!!
                if (cell.puzzleColor != startColor) {
                    // 이전 까지 추가한 것을 match 에 추가한다.
                    addMatchCells(startColor, matches, PuzzleMatch.Direction.LT_RB, startX, startY, endX, endY)

                    startX = i
                    startY = y
                    startColor = cell.puzzleColor
                }

                endX = i
                endY = y
            }

            addMatchCells(startColor, matches, PuzzleMatch.Direction.LT_RB, startX, startY, endX, endY)
        }

        // Starting columns stop at cx-4, so each diagonal keeps at least four cells before x
        // reaches cx.
        for (k in 1..cx-4){
            startX = k
            startY = cy - 1

            val xx = k
            val yy = startY

            var startCell = puzzleCells[yy][xx]!!
            var startColor = startCell.puzzleColor
            endX = xx
            endY = yy

            for (i in 1 until cy){
                val x = xx + i
                val y = yy - i
                if (x >= cx)
                    break

                val cell = puzzleCells[y][x]!!
                if (cell.puzzleColor != startColor) {
                    addMatchCells(startColor, matches, PuzzleMatch.Direction.LT_RB, startX, startY, endX, endY)

                    startX = x
                    startY = y
                    startColor = cell.puzzleColor
                }
                endX = x
                endY = y
            }

            addMatchCells(startColor, matches, PuzzleMatch.Direction.LT_RB, startX, startY, endX, endY)
        }
    }

    /**
     * Mirror of checkLT_RBMatch: both x and y fall. The first loop starts on column cx-1 and the
     * second on row cy-1 from column cx-2 down to column 3.
     */
    fun checkRT_LBMatch(matches:ArrayList<PuzzleMatch>){
        var startX = 0
        var startY = 0
        var endX = 0
        var endY = 0

        for (k in 3 until cy){
            startX = cx - 1
            startY = k
            var startCell = puzzleCells[startY][startX]!!
            var startColor = startCell.puzzleColor
            endX = startX
            endY = startY
            for (i in 1 until cx){
                val x = cx - i - 1
                val y = k - i
                if (y < 0)
                    break

                val cell = puzzleCells[y][x]!!
                if (cell.puzzleColor != startColor) {
                    // 이전 까지 추가한 것을 match 에 추가한다.
                    addMatchCells(startColor, matches, PuzzleMatch.Direction.RT_LB, startX, startY, endX, endY)

                    startX = x
                    startY = y
                    startColor = cell.puzzleColor
                }

                endX = x
                endY = y
            }

            addMatchCells(startColor, matches, PuzzleMatch.Direction.RT_LB, startX, startY, endX, endY)
        }

        for (k in 1..cx-4){
            // Column cx-k-1 runs from cx-2 down to 3, so each diagonal has at least four cells
            // before x drops below 0.
            startX = cx - k - 1
            startY = cy - 1

            val xx = startX
            val yy = startY

            var startCell = puzzleCells[yy][xx]!!
            var startColor = startCell.puzzleColor
            endX = xx
            endY = yy

            for (i in 1 until cy){
                val x = cx - k - 1 - i
                val y = cy - 1 - i
                if (x < 0)
                    break

                val cell = puzzleCells[y][x]!!
                if (cell.puzzleColor != startColor) {
                    addMatchCells(startColor, matches, PuzzleMatch.Direction.RT_LB, startX, startY, endX, endY)

                    startX = x
                    startY = y
                    startColor = cell.puzzleColor
                }
                endX = x
                endY = y
            }

            addMatchCells(startColor, matches, PuzzleMatch.Direction.RT_LB, startX, startY, endX, endY)
        }
    }

    /**
     * A run that fails the length check is silently ignored, so callers may pass runs of any
     * length.
     */
    fun addMatchCells(puzzleColor:PuzzleColor, matches:ArrayList<PuzzleMatch>, direction:PuzzleMatch.Direction, startX:Int, startY:Int, endX:Int, endY:Int){
        // 4개 이상만 추가한다.
        val count = if (startX == endX) abs(endY - startY) + 1 else abs(endX - startX) + 1
        // On diagonals the x span equals the y span, so one formula serves all four directions.
        // For example, (0,5) to (3,2) gives |3-0|+1 = 4, and the run is kept.
        if (count < MIN_MATCH_CELL_COUNT)
            return

        val match = PuzzleMatch(puzzleColor, direction)
        match.setStartPos(startX, startY)
        match.setEndPos(endX, endY)
        matches.add(match)
    }

    // 상태가 normal 인 셀 하나를 리턴한다. (random 한 위치에서)
    fun getNormalPuzzleCell(): PuzzleCell? {
        val puzzleArea = cx * cy
        // Scans cx*cy consecutive indices from a random start and wraps past the last cell. For
        // example, with cx=5 and cy=4, start 18 visits (3,3), then (4,3), then index 20, which is
        // (0, 4%4) = (0,0).
        var startIndex = random!!.nextInt(cx * cy)
        var i = 0
        while (i < puzzleArea){
            val posX = startIndex % cx
            val posY = startIndex / cx % cy
            val cell = puzzleCells[posY][posX]!!
            if (cell.puzzleSate == PuzzleState.Normal)
                return cell

            startIndex ++
            i ++
        }
        // No cell on the board is in the Normal state.
        return null
    }

    companion object {
        /**
         * Runs shorter than this are never reported as matches, in any direction.
         */
        const val MIN_MATCH_CELL_COUNT = 4
    }
}
