/*
 * Holds one screen area that blocks the display, as a rectangle plus a flag for whether content
 * behind it shows through; instances are built only inside this package and compared by both
 * values.
 */
package com.ixtenix.funnetworks.ui.obstructions;

import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;

/**
 * Class that represents a display obstruction that can be either transparent or not.
 */
public class DisplayObstruction {

    private Rect rect;
    private boolean transparent;

    /**
     * Rejects a null rectangle up front, so equals, hashCode and toString can use rect without
     * null checks.
     */
    DisplayObstruction(final Rect rect, final boolean transparent) {
        this.rect = Preconditions.checkNotNull(rect, "rect is null");
        this.transparent = transparent;
    }

    /**
     * Returns the obstruction rectangle.
     */
    public Rect getRect() {
        return rect;
    }

    /**
     * Returns <code>true</code> if the area is transparent.
     */
    public boolean isTransparent() {
        return transparent;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        final DisplayObstruction that = (DisplayObstruction) object;

        if (transparent != that.transparent) {
            return false;
        }
        return rect.equals(that.rect);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal obstructions get equal hash
        // codes; 31 is the usual multiplier for mixing fields.
        int result = rect.hashCode();
        result = 31 * result + (transparent ? 1 : 0);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "DisplayObstruction{rect=" + rect +
            ", transparent=" + transparent +
            '}';
    }
}
