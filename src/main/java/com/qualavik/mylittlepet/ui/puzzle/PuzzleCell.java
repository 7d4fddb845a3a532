/*
 * Holds one board tile: a numeric id, a color and a state that the constructor sets to Normal.
 * Only the state has a setter, so a cell's color and id stay as created unless code in this
 * package writes the fields.
 */
package com.qualavik.mylittlepet.ui.puzzle;

public class PuzzleCell {

    public enum PuzzleColor {
        Red,
        Green,
        Blue,
        Yellow,
        Purple,
    }

    public enum PuzzleState {
        Normal,
        Ice,
        Question,
        Poison1,
        Poison2,
        Poison3,
        PoisonFinal,
    }

    int id;
    PuzzleColor color;
    PuzzleState state;

    public PuzzleCell(int id, PuzzleColor color) {
        this.state = PuzzleState.Normal;
        this.id = id;
        this.color = color;
    }

    public PuzzleColor getPuzzleColor() {
        return color;
    }

    public int getPuzzleId() {
        return id;
    }

    public PuzzleState getPuzzleSate() {
        return state;
    }

    public void setPuzzleState(PuzzleState state) {
        this.state = state;
    }
}
