package com.smaato.soma;

/**
 * Stand-in for Smaato's banner sizes (not the real SDK): the width and height in dp.
 */
public enum AdDimension {
    /**
     * Only the 320x50 default exists here; Smaato's enum lists further ad sizes.
     */
    DEFAULT(320, 50);

    public final int width;
    public final int height;

    AdDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
