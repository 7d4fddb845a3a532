/*
 * Describes one line of same-colored cells by its start, end and direction, or by an explicit cell
 * list for Custom, and tests whether two lines share a cell.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.graphics.Point
import kotlin.math.abs

class PuzzleMatch @JvmOverloads constructor(val puzzleColor: PuzzleColor, var direction : Direction, val customCells : ArrayList<PuzzleCell>? = null) {
	enum class Direction {
		L_R,
		T_B,
		LT_RB,
		RT_LB,
		Custom
	}
	var startX : Int = 0 ; private set
	var startY : Int = 0 ; private set
	var endX : Int = 0 ; private set
	var endY : Int = 0 ; private set

	fun setStartPos(x: Int, y: Int) {
		this.startX = x
		this.startY = y
	}

	fun setEndPos(x: Int, y: Int) {
		this.endX = x
		this.endY = y
	}

	/**
	 * Diagonal lengths use the x span: from (1,5) to (3,3) gives 3.
	 */
	val cellCount : Int
		get() {
			if(direction == Direction.Custom)
				return customCells!!.size

			if(direction == Direction.T_B)
				return abs(startY - endY) + 1
			return abs(startX - endX) + 1
		}

	/**
	 * Writes the idx-th cell into pt through Point.set(x, y). For T_B from (2,3), idx 2 gives
	 * (2,5); Custom leaves pt unchanged.
	 */
	fun getCellPos(idx: Int, pt: Point) {
		when(direction) {
			Direction.T_B -> pt[startX] = startY + idx
			Direction.LT_RB -> pt[startX + idx] = startY - idx
			Direction.RT_LB -> pt[startX - idx] = startY - idx
			Direction.L_R -> pt[startX + idx] = startY
			else -> {}
		}
	}

	fun isCross(match: PuzzleMatch) : Boolean {
		// Matches with the same direction always return false. Otherwise every cell pair is
		// compared, using two Points shared by all instances.
		if(direction == match.direction)
			return false

		val count1 = this.cellCount
		val count2 = match.cellCount

		for(i in 0..<count1) {
			getCellPos(i, tempPoint1)
			for(j in 0..<count2) {
				match.getCellPos(j, tempPoint2)
				if(tempPoint1 == tempPoint2) {
					return true
				}
			}
		}
		return false
	}

	companion object {
		private var tempPoint1 = Point()
		private var tempPoint2 = Point()
	}
}
