/*
 * Level settings; crc captures level, time, goalScore and goalPuzzle at construction, so checkCRC
 * fails after any of them changes.
 */
package com.qualavik.mylittlepet.ui.puzzle

class PuzzleLevel(var level: Int, var time: Long, var goalScore: Int, var goalPuzzle: Int, var obstacle: PuzzleState) {
	var crc : Int = 0

	init {
		crc = CRC
	}

	val CRC : Int
		get() = level xor 0 xor time.toInt() xor goalScore xor goalPuzzle

	fun checkCRC() : Boolean = crc==this.CRC
}
