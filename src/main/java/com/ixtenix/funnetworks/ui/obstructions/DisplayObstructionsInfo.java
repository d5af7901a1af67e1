/*
 * Describes the areas that block a view of a given size and, once in the constructor, derives the
 * largest rectangle left free of them. Each obstruction must touch the top or bottom edge of a
 * portrait view, or the left or right edge of a landscape one. calculateSafeArea sorts each
 * rectangle onto one of those sides and moves that edge of the free area inward past it. Any other
 * shape, or opposite obstructions that pass each other, makes construction fail with
 * IllegalArgumentException.
 */
package com.ixtenix.funnetworks.ui.obstructions;

import android.graphics.Rect;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.List;

/**
 * Class that represents the display obstructions and safe area. The safe area calculation supports
 * obstructions positioned either on top or bottom (portrait mode) or left or right (landscape mode).
 */
public class DisplayObstructionsInfo {

    public enum Orientation {
        PORTRAIT("portrait"), PORTRAIT_UPSIDE_DOWN("portraitUpsideDown"), LANDSCAPE_LEFT("landscapeLeft"), LANDSCAPE_RIGHT("landscapeRight");

        private String code;

        Orientation(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private Orientation orientation;
    private int viewWidth;
    private int viewHeight;
    private List<DisplayObstruction> obstructions;
    /**
     * Computed only from the constructor arguments; the stored list is the same object that was
     * passed in, so later changes to that list do not update this value.
     */
    private Rect safeArea;

    DisplayObstructionsInfo(final Orientation orientation, final int viewWidth, final int viewHeight, final List<DisplayObstruction> obstructions) {
        this.orientation = Preconditions.checkNotNull(orientation, "orientation is null");
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.obstructions = Preconditions.checkNotNull(obstructions, "obstructions is null");
        this.safeArea = calculateSafeArea(viewWidth, viewHeight, obstructions);
    }

    public Orientation getOrientation() {
        return orientation;
    }

    @Deprecated
    public int getViewWidth() {
        return viewWidth;
    }

    @Deprecated
    public int getViewHeight() {
        return viewHeight;
    }

    public List<DisplayObstruction> getObstructions() {
        return obstructions;
    }

    public boolean hasObstructions() {
        return !obstructions.isEmpty();
    }

    @Deprecated
    public Rect getSafeArea() {
        return safeArea;
    }

    @Override
    public String toString() {
        return "DisplayObstructionsInfo{" +
            "orientation=" + orientation +
            ", viewWidth=" + viewWidth +
            ", viewHeight=" + viewHeight +
            ", obstructions=" + obstructions +
            ", safeArea=" + safeArea +
            '}';
    }

    /**
     * Starts from the whole view and moves one edge inward per obstruction. For example, in a
     * 1080x1920 portrait view, rects (0,0,1080,80) and (0,1800,1080,1920) give top 80 and bottom
     * 1800, so the result is (0,80,1080,1800). Transparency is ignored; only the rectangle counts.
     */
    private static Rect calculateSafeArea(final int width, final int height, final List<DisplayObstruction> obstructions) {
        int top = 0;
        int bottom = height;
        int left = 0;
        int right = width;

        for (final DisplayObstruction obstruction : obstructions) {
            final Rect rect = obstruction.getRect();

            // Only the first matching side is used; in portrait only top and bottom can match, in
            // landscape only left and right.
            if (isTop(rect, width, height)) {
                top = Math.max(top, rect.bottom);
            } else if (isBottom(rect, width, height)) {
                bottom = Math.min(bottom, rect.top);
            } else if (isLeft(rect, width, height)) {
                left = Math.max(left, rect.right);
            } else if (isRight(rect, width, height)) {
                right = Math.min(right, rect.left);
            } else {
                throw new IllegalArgumentException("Unsupported obstruction: " + obstruction + " for width: " + width + " and height: " + height);
            }
        }

        // Equal edges are allowed and yield an empty safe area; only edges that have crossed are
        // rejected.
        if (top > bottom || left > right) {
            throw new IllegalArgumentException("Overlapping obstructions: " + obstructions + " for width: " + width + " and height: " + height);
        }

        return new Rect(left, top, right, bottom);
    }

    private static boolean isLeft(final Rect rect, final int width, final int height) {
        return !isPortrait(width, height) && rect.left == 0 && rect.right < width;
    }

    private static boolean isRight(final Rect rect, final int width, final int height) {
        return !isPortrait(width, height) && rect.right == width && rect.left > 0;
    }

    private static boolean isTop(final Rect rect, final int width, final int height) {
        // A rect spanning the full height matches neither top nor bottom, since top needs bottom <
        // height and bottom needs top > 0, so it is rejected.
        return isPortrait(width, height) && rect.top == 0 && rect.bottom < height;
    }

    private static boolean isBottom(final Rect rect, final int width, final int height) {
        return isPortrait(width, height) && rect.bottom == height && rect.top > 0;
    }

    /**
     * A square view counts as landscape, so only left and right obstructions are accepted there.
     */
    private static boolean isPortrait(final int width, final int height) {
        return width < height;
    }
}
