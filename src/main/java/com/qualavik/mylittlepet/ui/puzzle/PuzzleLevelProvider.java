/*
 * Builds PuzzleLevel objects from the game mission stored for a level number, through a lazily
 * created singleton. A level with no mission gets a fixed fallback: a time of 60*1000, score 5000,
 * 100 cells and no obstacle. Otherwise every obstacleGap-th level gets an obstacle, alternating
 * between Question and Poison1.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import com.qualavik.mylittlepet.data.GameMission;
import com.qualavik.mylittlepet.manager.GameConfig;
import com.qualavik.mylittlepet.manager.GameDataManager;

public class PuzzleLevelProvider {

    static PuzzleLevelProvider instance;

    public static PuzzleLevelProvider getInstance() {
        if (instance == null)
            instance = new PuzzleLevelProvider();
        return instance;
    }

    public PuzzleLevel getPuzzleLevel(int level) {
        GameMission gameMission = GameDataManager.getInstance().getGameMission(level);
        if (gameMission == null)
            return new PuzzleLevel(level, 60*1000L, 5000, 100, PuzzleState.Normal);

        int goal = gameMission.getScore();

        PuzzleState obstacle = PuzzleState.Normal;
        int obstacleGap = GameConfig.getInstance().obstacleGap;
        // The parity of the multiple picks the obstacle. With obstacleGap 5: level 5 gives 5/5 =
        // 1, odd, so Poison1; level 10 gives 2, so Question; level 7 gets no obstacle.
        if ((level % obstacleGap) == 0) {
            switch ((level / obstacleGap) % 2){
                case 0: // question
                    obstacle = PuzzleState.Question;
                    break;
                case 1: // poison
                    obstacle = PuzzleState.Poison1;
                    break;
            }
        }

        return new PuzzleLevel(level, gameMission.getTime(), goal, gameMission.getTarget(), obstacle);
    }
}
