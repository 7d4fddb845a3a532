/*
 * Describes a run of same-colored cells, either as a straight line given by start and end
 * coordinates plus a direction, or as an arbitrary cell list when the direction is Custom.
 * getCellCount and getCellPos turn a line back into its cell positions. isCross uses them to test
 * whether two lines share a cell. The two static scratch Points are shared by every instance and
 * are overwritten on each isCross call.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.graphics.Point;

import java.util.ArrayList;

public class PuzzleMatch {

    public enum MatchDirection {
        L_R,    // horizontal(left -> right)
        T_B,    // vertical(top -> bottom)
        LT_RB,  // diagonal ('\', left-top -> right-bottom)
        RT_LB,  // diagonal ('/', right-top -> left-bottom)
        Custom,
    }

    protected PuzzleCell.PuzzleColor color;
    protected MatchDirection direction;

    protected int startX;
    protected int startY;
    protected int endX;
    protected int endY;

    protected ArrayList<PuzzleCell> customCells;

    /**
     * Reused by every isCross call instead of new Points, so their values are only meaningful
     * during that call.
     */
    protected static Point scratchStart = new Point();
    protected static Point scratchEnd = new Point();

    PuzzleMatch(PuzzleCell.PuzzleColor color, MatchDirection direction) {
        this.color = color;
        this.direction = direction;
    }

    PuzzleMatch(PuzzleCell.PuzzleColor color, MatchDirection direction, ArrayList<PuzzleCell> customCells) {
        this.color = color;
        this.direction = direction;
        this.customCells = customCells;
    }

    /**
     * Vertical lines count their y span. Diagonal and horizontal lines count their x span, because
     * a diagonal moves one column per row. Example: startX 2, endX 5 gives 3 + 1 = 4 cells. Custom
     * returns the list size.
     */
    public int getCellCount() {
        int diff = 0;
        switch (direction) {
            case T_B:
                diff = Math.abs(startY - endY);
                break;
            case Custom:
                return customCells.size();
            default:
                diff = Math.abs(startX - endX);
                break;
        }
        return diff + 1;
    }

    /**
     * Steps index cells from the start. T_B raises y. LT_RB raises x and lowers y. RT_LB lowers
     * both x and y. These match how PuzzleModel's diagonal scans record start and end. Custom has
     * no case and leaves p unchanged.
     */
    public void getCellPos(int index, Point p) {
        switch (direction) {
            case T_B:
                p.set(startX, startY + index);
                break;
            case LT_RB:
                p.set(startX + index, startY - index);
                break;
            case RT_LB:
                p.set(startX - index, startY - index);
                break;
            case L_R:
                p.set(startX + index, startY);
        }
    }

    public ArrayList<PuzzleCell> getCustomCells() {
        return customCells;
    }
    public MatchDirection getDirection() {
        return direction;
    }

    public int getEndX() {
        return endX;
    }

    public int getEndY() {
        return endY;
    }

    public PuzzleCell.PuzzleColor getPuzzleColor() {
        return color;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    /**
     * Two lines of the same direction return false without comparing cells, so parallel runs are
     * only joined through a third line that crosses both. Otherwise every pair of cell positions
     * is compared until a shared one is found.
     */
    public boolean isCross(PuzzleMatch other) {
        boolean isCross = false;
        int i1, i2;

        if (direction == other.getDirection())
            return false;

        for (i1 = 0; i1<getCellCount(); i1++) {
            for (i2 = 0; i2<other.getCellCount(); i2++) {
                getCellPos(i1, scratchStart);
                other.getCellPos(i2, scratchEnd);
                if (scratchStart.equals(scratchEnd)) {
                    isCross = true;
                    break;
                }
            }
            if (isCross)
                break;
        }
        return isCross;
    }

    public void setEndPos(int endX, int endY) {
        this.endX = endX;
        this.endY = endY;
    }

    public void setStartPos(int startX, int startY) {
        this.startX = startX;
        this.startY = startY;
    }
}
