/*
 * Keeps a rows-by-columns grid of PuzzleCell objects, indexed cells[y][x] with higher y above
 * lower y, and runs the match loop. checkMatches finds same-colored lines of at least four cells
 * in four directions, merges crossing lines into groups, clears their cells and reports each
 * group. checkDrops then moves cells down into empty slots and fills the rest with colors from the
 * seeded random generator. A listener receives each add, move, crash and match event. resetBoard
 * and testBoard repeat check and drop with the listener detached until no line is left.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Random;

public class PuzzleModel {

    public static final int MIN_MATCH_CELL_COUNT = 4;

    /**
     * Replaced and seeded by resetBoard and testBoard; every new cell color comes from it, so the
     * seed fixes the color sequence.
     */
    Random random;

    /**
     * Receive positions from getPuzzleCellPos and getCellPos; scratchPos2 is only used by
     * swapPuzzleCell.
     */
    Point scratchPos = new Point();
    Point scratchPos2 = new Point();

    int columns;
    int rows;
    /**
     * Slots become null when cells crash and stay null until checkDrops refills them; the scans
     * and getters read slots without null checks.
     */
    PuzzleCell cells[][];
    /**
     * Pre-incremented for each new cell, so ids start at 1 and keep rising across resetBoard and
     * testBoard.
     */
    int nextCellId;

    PuzzleBoardListener listener;

    int totalScore;
    /**
     * Counts consecutive checkMatches passes that found lines. swapPuzzleCell resets it to 0 and
     * startCrashColorMatch sets it to 1.
     */
    int comboCount;

    public interface PuzzleBoardListener {

        void crashPuzzleCell(PuzzleCell cell);

        /**
         * Called once per merged group with the combo count, the group's lines, the number of
         * cells cleared now, and the integer center of the group's bounding box.
         */
        void onPuzzleCellMatches(int comboCount, ArrayList<PuzzleMatch> matches, int cellCount, int centerX, int centerY, boolean hasPoison);

        /**
         * slide is true when setPuzzleLayer re-adds the whole board, and false for refill cells,
         * which start above the board at row rows plus their order in the column.
         */
        void addPuzzleCell(PuzzleCell cell, int x, int y, boolean slide);

        void movePuzzleCell(PuzzleCell cell, int x, int y, boolean slide);

        void onPuzzleCellCrashEnd(int comboCount);

        void clearAllPuzzleCells();

        void onNeedCheckDrop();
    }

    /**
     * resetBoard runs here while listener is still null, so building the first board sends no
     * events.
     */
    public PuzzleModel(int columns, int rows, int seed) {
        this.columns = columns;
        this.rows = rows;

        cells = new PuzzleCell[rows][columns];
        resetBoard(seed);
    }

    /**
     * Length comes from the y span when the x coordinates are equal and from the x span otherwise,
     * which also counts diagonals correctly. Shorter runs are dropped: x = 2 to 5 has length 4 and
     * is kept, x = 2 to 4 is not.
     */
    void addLineMatch(PuzzleColor color, ArrayList<PuzzleMatch> matches, PuzzleMatch.Direction direction, int startX, int startY, int endX, int endY) {
        int length = Math.abs(startX == endX ? endY - startY : endX - startX) + 1;

        if (length < MIN_MATCH_CELL_COUNT) return;

        PuzzleMatch match = new PuzzleMatch(color, direction);
        match.setStartPos(startX, startY);
        match.setEndPos(endX, endY);
        matches.add(match);
    }

    /**
     * Scans each row left to right, tracking the current run's color and start. Each color change
     * flushes the finished run to addLineMatch, and the flush after the loop catches a run that
     * reaches the last column. Row R R G G G G B: at x = 6 the G run from x = 2 to 5 is added.
     */
    void findHorizontalMatches(ArrayList<PuzzleMatch> matches) {
        PuzzleColor color;
        PuzzleColor nextColor;
        int startX, endX, y;
        for (y=0; y<rows; y++) {
            color = cells[y][0].getPuzzleColor();
            startX = 0;
            endX = 0;
            for (int x=1; x<columns; x++) {
                nextColor = cells[y][x].getPuzzleColor();
                if (nextColor != color) {
                    addLineMatch(color, matches, PuzzleMatch.Direction.L_R, startX, y, endX, y);
                    color = nextColor;
                    startX = x;
                }
                endX = x;
            }
            addLineMatch(color, matches, PuzzleMatch.Direction.L_R, startX, y, endX, y);
        }
    }

    /**
     * Same run scan as the horizontal one, per column, moving from y = 0 upward.
     */
    void findVerticalMatches(ArrayList<PuzzleMatch> matches) {
        PuzzleColor color;
        PuzzleColor nextColor;
        int startY, endY, x;
        for (x=0; x<columns; x++) {
            color = cells[0][x].getPuzzleColor();
            startY = 0;
            endY = 0;
            for (int y=1; y<rows; y++) {
                nextColor = cells[y][x].getPuzzleColor();
                if (nextColor != color) {
                    addLineMatch(color, matches, PuzzleMatch.Direction.T_B, x, startY, x, endY);
                    color = nextColor;
                    startY = y;
                }
                endY = y;
            }
            addLineMatch(color, matches, PuzzleMatch.Direction.T_B, x, startY, x, endY);
        }
    }

    /**
     * Scans '\' diagonals, stepping x up and y down. The first loop starts at column 0. Its
     * starting y begins at MIN_MATCH_CELL_COUNT - 1, since lower starts hold fewer than four
     * cells: with y = 3 the path is (0,3), (1,2), (2,1), (3,0).
     */
    void findDiagonalMatches(ArrayList<PuzzleMatch> matches) {
        PuzzleColor color;
        PuzzleColor nextColor;
        int startX, endX;
        int startY, endY;
        int y, x;
        int cellX, cellY;

        // find '\' match from first column (bottom left to top right)
        for (y=MIN_MATCH_CELL_COUNT-1; y<rows; y++) {
            startY = y;
            endY = y;
            color = cells[y][0].getPuzzleColor();
            startX = 0;
            endX = 0;
            for (x=1; x<columns; x++) {
                cellY = y - x;
                if (cellY < 0) break;

                nextColor = cells[cellY][x].getPuzzleColor();
                if (nextColor != color) {
                    addLineMatch(color, matches, PuzzleMatch.Direction.LT_RB, startX, startY, endX, endY);
                    color = nextColor;
                    startX = x;
                    startY = cellY;
                }
                endX = x;
                endY = cellY;
            }
            addLineMatch(color, matches, PuzzleMatch.Direction.LT_RB, startX, startY, endX, endY);
        }

        // find '\' match from bottom row (left -> right)
        for (x=1; x<=columns-MIN_MATCH_CELL_COUNT; x++) {
            startX = x;
            startY = rows-1;
            color = cells[startY][x].getPuzzleColor();
            endX = startX;
            endY = startY;
            for (int i=1; i<rows; i++) {
                cellX = x + i;
                cellY = rows - 1 - i;
                if (cellX >= columns)
                    break;

                nextColor = cells[cellY][cellX].getPuzzleColor();
                if (nextColor != color) {
                    addLineMatch(color, matches, PuzzleMatch.Direction.LT_RB, startX, startY, endX, endY);
                    color = nextColor;
                    startX = cellX;
                    startY = cellY;
                }
                endX = cellX;
                endY = cellY;
            }
            addLineMatch(color, matches, PuzzleMatch.Direction.LT_RB, startX, startY, endX, endY);
        }
    }

    /**
     * Mirror of findDiagonalMatches for '/' lines, stepping both x and y down. The first loop
     * starts from the last column with y beginning at MIN_MATCH_CELL_COUNT - 1.
     */
    void findAntiDiagonalMatches(ArrayList<PuzzleMatch> matches) {
        PuzzleColor color;
        PuzzleColor nextColor;
        int startX, endX;
        int startY, endY;
        int y, x;
        int cellX, cellY;

        // find '/' match from right column
        for (y=MIN_MATCH_CELL_COUNT-1; y<rows; y++) {
            startY = y;
            endY = y;
            x = columns-1;
            startX = x;
            endX = x;
            color = cells[y][x].getPuzzleColor();
            for (int i=1; i<columns; i++) {
                cellX = columns-i-1;
                cellY = y - i;
                if (cellY<0)
                    break;

                nextColor = cells[cellY][cellX].getPuzzleColor();
                if (nextColor != color) {
                    addLineMatch(color, matches, PuzzleMatch.Direction.RT_LB, startX, startY, endX, endY);
                    color = nextColor;
                    startX = cellX;
                    startY = cellY;
                }
                endX = cellX;
                endY = cellY;
            }
            addLineMatch(color, matches, PuzzleMatch.Direction.RT_LB, startX, startY, endX, endY);
        }

        // find '/' match from bottom row (right -> left)
        for (x=1; x<=columns-MIN_MATCH_CELL_COUNT; x++) {
            startX = columns-x-1;
            startY = rows-1;
            endX = startX;
            endY = startY;
            color = cells[startY][startX].getPuzzleColor();
            for (int i=1; i<rows; i++) {
                cellX = columns-x-1-i;
                cellY = rows-1-i;
                if (cellX<0)
                    break;

                nextColor = cells[cellY][cellX].getPuzzleColor();
                if (nextColor != color) {
                    addLineMatch(color, matches, PuzzleMatch.Direction.RT_LB, startX, startY, endX, endY);
                    color = nextColor;
                    startX = cellX;
                    startY = cellY;
                }
                endX = cellX;
                endY = cellY;
            }
            addLineMatch(color, matches, PuzzleMatch.Direction.RT_LB, startX, startY, endX, endY);
        }
    }

    /**
     * Grows effectedMatches from match1 into its whole crossing group. Each pass moves every line
     * of srcMatches that crosses any line already in the group out of srcMatches, and passes
     * repeat until one adds nothing. Removal means each line joins at most one group. Iterating
     * both lists backwards keeps removal by index and appending from disturbing the indices still
     * to visit; lines appended during a pass are checked in the next pass.
     */
    void collectCrossingMatches(ArrayList<PuzzleMatch> srcMatches, PuzzleMatch match1, ArrayList<PuzzleMatch> effectedMatches) {
        effectedMatches.add(match1);
        if (srcMatches.isEmpty())
            return;

        int i, j;
        PuzzleMatch m1, m2;
        boolean found = true;
        while (found) {
            found = false;
            for (i=effectedMatches.size()-1; i>=0; i--) {
                m1 = effectedMatches.get(i);

                for (j=srcMatches.size()-1; j>=0; j--) {
                    m2 = srcMatches.get(j);

                    if (m2.isCross(m1)) {
                        effectedMatches.add(srcMatches.remove(j));
                        found = true;
                        if (srcMatches.isEmpty())
                            return;
                    }
                }
            }
        }

    }

    /**
     * For each column, walks from y = 0 upward. Each empty slot takes the nearest cell above it
     * and leaves that slot empty for the walk to fill later, so surviving cells keep their order.
     * When no cell is above, a new random cell is created.
     */
    public void checkDrops() {
        int blankY;
        PuzzleCell dropCell;
        for (int x=0; x<columns; x++) {
            int newCell = 0;
            for (int y = 0; y < rows; y++) {
                if (cells[y][x] != null)
                    continue;

                // find the nearest cell above to drop down
                blankY = y+1;
                dropCell = null;
                while (blankY<rows) {
                    if (cells[blankY][x] != null) {
                        dropCell = cells[blankY][x];
                        break;
                    }
                    blankY++;
                }

                if (dropCell == null) {
                    PuzzleColor[] values = PuzzleColor.values();
                    int color = values.length;
                    // create new cell
                    dropCell = new PuzzleCell(++nextCellId, values[random.nextInt(color)]);
                    cells[y][x] = dropCell;
                    if (listener != null) {
                        // With a listener, new cells in one column are first placed at rows,
                        // rows+1 and so on, stacking above the board before the move event brings
                        // them down.
                        listener.addPuzzleCell(dropCell, x, rows+newCell, false);
                        newCell++;
                    }
                } else {
                    cells[y][x] = cells[blankY][x];
                    cells[blankY][x] = null;
                }
                // Both moved and new cells get a move event to their final row.
                if (listener != null) listener.movePuzzleCell(dropCell, x, y, false);
            }
        }
    }

    /**
     * Runs one pass. If no line of four exists, it reports onPuzzleCellCrashEnd and returns false.
     * Otherwise it raises comboCount, splits the lines into crossing groups, clears and reports
     * each group, then sends onNeedCheckDrop and returns true. Cells are not dropped here, and the
     * scans read every slot, so checkDrops must run before the next pass.
     */
    public boolean checkMatches() {
        int x, y, minX, maxX, minY, maxY;
        int count;

        boolean hasPoison;

        ArrayList<PuzzleMatch> matches = new ArrayList<PuzzleMatch>();

        findHorizontalMatches(matches);
        findVerticalMatches(matches);
        findDiagonalMatches(matches);
        findAntiDiagonalMatches(matches);
        if (matches.size() == 0) {
            if (listener != null) listener.onPuzzleCellCrashEnd(comboCount);
            return false;
        }
        comboCount++;

        // we found matches.
        while (!matches.isEmpty()) {
            ArrayList<PuzzleMatch> effectedMatches = new ArrayList<PuzzleMatch>();
            // The first remaining line seeds a group; collectCrossingMatches removes the rest of
            // that group from matches, so the loop ends when every line has been grouped.
            PuzzleMatch matchLine = matches.remove(0);
            collectCrossingMatches(matches, matchLine, effectedMatches);

            // Min starts at the board size and max at 0, so the first cell sets both bounds.
            minX = columns;
            minY = rows;
            maxX = maxY = 0;
            count = 0;
            hasPoison = false;
            for (PuzzleMatch match : effectedMatches) {
                int length = match.getCellCount();

                for (int i = 0; i<length; i++) {
                    // x,y
                    match.getCellPos(i, scratchPos);
                    x = scratchPos.x;
                    y = scratchPos.y;
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;

                    PuzzleCell cell = cells[y][x];
                    // it can be null if it is already matched before
                    if (cell == null) continue;

                    // Crossing lines share a cell that is already null on its second visit, so
                    // count includes each cleared cell once; only a PoisonFinal cell sets
                    // hasPoison.
                    hasPoison = hasPoison || (cell.getPuzzleSate() == PuzzleState.PoisonFinal);
                    count++;
                    if (listener != null) listener.crashPuzzleCell(cell);
                    cells[scratchPos.y][scratchPos.x] = null;
                }
            }
            // Center is the integer midpoint of the bounding box, e.g. x from 2 to 5 gives 7/2 =
            // 3.
            if (listener != null) listener.onPuzzleCellMatches(comboCount, effectedMatches, count, (minX + maxX)/2, (minY + maxY)/2, hasPoison);
        }
        if (listener != null) listener.onNeedCheckDrop();
        return true;
    }

    public PuzzleCell getPuzzleCell(int x, int y) {
        return cells[y][x];
    }

    /**
     * Linear search by identity over every slot; a cell not on the board yields (-1, -1).
     */
    public void getPuzzleCellPos(PuzzleCell cell, Point p) {
        for (int y=0; y<rows; y++) {
            for (int x=0; x<columns; x++) {
                if (cells[y][x] == cell) {
                    p.x = x;
                    p.y = y;
                    return;
                }
            }
        }
        p.x = -1;
        p.y = -1;
    }

    /**
     * Picks random colors until one has cells on the board, then wraps all cells of that color in
     * a Custom match for startCrashColorMatch. list only grows when the color is present, so each
     * retry starts empty. Every slot must be filled.
     */
    public PuzzleMatch getRandomColorMatch() {
        PuzzleColor[] colors = PuzzleColor.values();
        PuzzleColor color;

        // find color having cells (maybe infinity-loop if no color exists;)
        ArrayList<PuzzleCell> list = new ArrayList<PuzzleCell>();
        do {
            color = colors[random.nextInt(colors.length)];
            for (int y=0; y<rows; y++) {
                for (int x=0; x<columns; x++) {
                    PuzzleCell cell = cells[y][x];
                    if (cell.getPuzzleColor() == color)
                        list.add(cell);
                }
            }
        } while (list.size() == 0);

        return new PuzzleMatch(color, PuzzleMatch.Direction.Custom, list);
    }

    /**
     * Starts at a random slot and walks forward in row-major order, wrapping through the modulo,
     * so each slot is tried once. Returns null when no cell is Normal. With 7 columns and 9 rows,
     * pos 62 is (6,8) and pos 63 wraps to (0,0).
     */
    public PuzzleCell getNormalPuzzleCell() {
        int count = rows * columns;
        int pos = random.nextInt(rows*columns);
        for (int i=0; i<count; i++) {
            int x = pos % columns;
            int y = (pos / columns) % rows;
            PuzzleCell cell = cells[y][x];
            if (cell.getPuzzleSate() == PuzzleState.Normal) {
                return cell;
            }
            pos++;
        }
        return null;
    }

    /**
     * Returns a new list of every cell whose state is not Normal, in row-major order from y = 0;
     * every slot must be filled.
     */
    public ArrayList<PuzzleCell> getObstacleCells() {
        ArrayList<PuzzleCell> cloneCells = new ArrayList<PuzzleCell>();
        for (int y=0; y<rows; y++) {
            for (int x=0; x<columns; x++) {
                PuzzleCell cell = cells[y][x];
                if (cell.getPuzzleSate() == PuzzleState.Normal)
                    continue;
                cloneCells.add(cell);

            }
        }
        return cloneCells;
    }

    public int getTotalScore() {
        return totalScore;
    }

    /**
     * Detaches the listener so the clearing passes below send no events, and reseeds so the colors
     * depend only on the seed and board size. After the loop no line of four remains. Score and
     * combo then return to 0, and reattaching the listener redraws every cell.
     */
    public void resetBoard(int seed) {
        PuzzleBoardListener saveListener = listener;
        setPuzzleLayer(null);

        random = new Random();
        random.setSeed(seed);
        PuzzleColor[] colors = PuzzleColor.values();
        int color = colors.length;
        int x, y;
        for (y=0; y<rows; y++) {
            for (x=0; x<columns; x++) {
                cells[y][x] = new PuzzleCell(++nextCellId, colors[random.nextInt(color)]);
            }
        }
        while (checkMatches()) {
            checkDrops();
        }
        totalScore = 0;
        comboCount = 0;

        setPuzzleLayer(saveListener);
    }

    /**
     * Attaching clears the listener's view and re-adds every cell at its slot with slide true, so
     * no slot may be null; passing null only detaches.
     */
    public void setPuzzleLayer(PuzzleBoardListener layer) {
        listener = layer;

        if (listener == null)
            return;

        listener.clearAllPuzzleCells();
        for (int y=0; y<rows; y++) {
            for (int x=0; x<columns; x++) {
                listener.addPuzzleCell(cells[y][x], x, y, true);
            }
        }
    }

    /**
     * Clears every cell of a Custom match in one step and treats it as the first combo. The
     * reported count is the list size and hasPoison is passed as false; drops are requested as in
     * checkMatches.
     */
    public void startCrashColorMatch(PuzzleMatch match) {
        ArrayList<PuzzleMatch> effectedMatches = new ArrayList<PuzzleMatch>();
        effectedMatches.add(match);

        comboCount = 0;
        comboCount++;

        int minX, maxX, minY, maxY;
        minX = columns;
        minY = rows;
        maxX = maxY = 0;
        // This local list shadows the board field, which is why the clearing line writes through
        // this.cells.
        ArrayList<PuzzleCell> cells = effectedMatches.get(0).getCustomCells();
        for (PuzzleCell cell : cells) {
            getPuzzleCellPos(cell, scratchPos);
            int x = scratchPos.x;
            int y = scratchPos.y;
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;

            if (listener != null) listener.crashPuzzleCell(cell);
            this.cells[scratchPos.y][scratchPos.x] = null;
        }
        if (listener != null) listener.onPuzzleCellMatches(comboCount, effectedMatches, cells.size(), (minX + maxX)/2, (minY + maxY)/2, false);
        if (listener != null) listener.onNeedCheckDrop();

    }
    /**
     * Swaps two cells by identity and slides each to the other's slot. It does not check adjacency
     * or look for matches, and it resets comboCount so the next chain of checkMatches passes
     * counts from 1.
     */
    public void swapPuzzleCell(PuzzleCell puzzleCell1, PuzzleCell puzzleCell2) {
        getPuzzleCellPos(puzzleCell1, scratchPos);
        getPuzzleCellPos(puzzleCell2, scratchPos2);

        cells[scratchPos.y][scratchPos.x] = puzzleCell2;
        cells[scratchPos2.y][scratchPos2.x] = puzzleCell1;

        if (listener != null) {
            listener.movePuzzleCell(puzzleCell1, scratchPos2.x, scratchPos2.y, true);
            listener.movePuzzleCell(puzzleCell2, scratchPos.x, scratchPos.y, true);
        }
        comboCount = 0;
    }

    /**
     * Works like resetBoard, but the initial colors come from kinds[y][x] as indices into
     * PuzzleColor values, so kinds needs rows by columns entries from 0 to 4. The seed still
     * decides the refill colors while the initial lines are cleared.
     */
    public void testBoard(int seed, int[][] kinds) {
        PuzzleBoardListener saveListener = listener;
        setPuzzleLayer(null);

        random = new Random();
        random.setSeed(seed);
        PuzzleColor[] colors = PuzzleColor.values();
        int x, y;
        for (y=0; y<rows; y++) {
            for (x=0; x<columns; x++) {
                cells[y][x] = new PuzzleCell(++nextCellId, colors[kinds[y][x]]);
            }
        }

        while (checkMatches()) {
            checkDrops();
        }
        totalScore = 0;
        comboCount = 0;

        setPuzzleLayer(saveListener);
    }

}
