/*
 * Builds a PuzzleLevel from the level's game mission, or from fixed defaults when there is none.
 */
package com.qualavik.mylittlepet.ui.puzzle

import com.qualavik.mylittlepet.global.GameConfig
import com.qualavik.mylittlepet.global.GameDataManager

object PuzzleLevelManager {
	fun getPuzzleLevel(iLevel: Int) : PuzzleLevel {
		val gmGame = GameDataManager.getGameMission(iLevel) ?: return PuzzleLevel(iLevel, 60000, 5000, 100, PuzzleState.Normal)
		val iScore = gmGame.score
		var state = PuzzleState.Normal
		val obstacleGap = GameConfig.obstacleGap
		// Every obstacleGap-th level gets an obstacle, alternating: with a gap of 5, level 10 gets
		// Question, level 15 Poison1 and level 12 none.
		if(iLevel % obstacleGap == 0) {
			when(iLevel / obstacleGap % 2) {
				0 -> state = PuzzleState.Question
				1 -> state = PuzzleState.Poison1
			}
		}
		return PuzzleLevel(iLevel, gmGame.time, iScore, gmGame.target, state)
	}
}
