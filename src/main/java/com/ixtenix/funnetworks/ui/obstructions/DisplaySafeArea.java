package com.ixtenix.funnetworks.ui.obstructions;

/**
 * Distances in pixels from each edge of the window to the safe area that display obstructions
 * leave free.
 */
public class DisplaySafeArea {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    /**
     * These are margins, not coordinates: right and bottom are distances in from the right and
     * bottom edges.
     */
    public DisplaySafeArea(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
