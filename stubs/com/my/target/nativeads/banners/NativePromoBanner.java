package com.my.target.nativeads.banners;

import com.my.target.common.models.ImageData;

/**
 * Stand-in for myTarget's native ad data (not the real SDK): a plain ad of its slot.
 */
public class NativePromoBanner {

    private final int mSlotId;
    private final ImageData mIcon = new ImageData();

    public NativePromoBanner(int slotId) {
        mSlotId = slotId;
    }

    /**
     * Texts are fixed here; myTarget's banner returns the loaded ad's own title, description and
     * call to action.
     */
    public String getTitle() {
        return "Native ad";
    }

    public String getDescription() {
        return "Slot " + mSlotId;
    }

    public ImageData getIcon() {
        return mIcon;
    }

    public String getCtaText() {
        return "Open";
    }
}
