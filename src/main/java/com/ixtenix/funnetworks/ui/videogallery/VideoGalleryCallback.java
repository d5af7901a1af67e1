package com.ixtenix.funnetworks.ui.videogallery;

/**
 * Hears the video gallery open over the game and close again.
 */
public interface VideoGalleryCallback {

    void onVideoGalleryStart();

    void onVideoGalleryFinish();
}
