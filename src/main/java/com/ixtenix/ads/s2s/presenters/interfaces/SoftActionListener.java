package com.ixtenix.ads.s2s.presenters.interfaces;

/**
 * The full-page adapter as its MRAID presenter's listener (end cards have none).
 */
public interface SoftActionListener {
}
