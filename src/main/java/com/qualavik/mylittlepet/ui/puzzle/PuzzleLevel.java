/*
 * Describes one level's time limit, goal score, goal cell count and obstacle state. The
 * constructor stores an XOR checksum of the numeric fields so that checkCRC can later recompute it
 * and compare.
 */
package com.qualavik.mylittlepet.ui.puzzle;

public class PuzzleLevel {
    int level;
    long time;
    int goalScore;
    int goalPuzzle;
    PuzzleCell.PuzzleState obstacle;
    int checksum;

    public PuzzleLevel(int level, long time, int score, int goalPuzzle, PuzzleCell.PuzzleState obstacle) {
        this.level = level;
        this.time = time;
        this.goalScore = score;
        this.goalPuzzle = goalPuzzle;
        this.obstacle = obstacle;
        this.checksum = computeChecksum();
    }

    /**
     * XORs level, the low 32 bits of time, goalScore and goalPuzzle; obstacle is left out.
     * Example: level 3, time 5, score 6, goalPuzzle 0 gives 3^5 = 6, then 6^6 = 0.
     */
    int computeChecksum() {
        int checksum = level ^ 0;
        checksum ^=  ((int) time);
        checksum ^=  (goalScore);
        checksum ^=  (goalPuzzle);
        return checksum;
    }

    public boolean checkCRC() {
        int checksum = computeChecksum();
        return (checksum == this.checksum);
    }

    public int getGoalPuzzle() {
        return goalPuzzle;
    }

    public int getGoalScore() {
        return goalScore;
    }

    public int getLevel() {
        return level;
    }

    public PuzzleCell.PuzzleState getObstacle() {
        return obstacle;
    }

    public long getTime() {
        return time;
    }
}
