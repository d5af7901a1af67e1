package com.google.android.bee7.repackaged.exoplayer.hls;

import java.util.List;

/**
 * Represents an HLS master playlist holding a list of variant streams.
 */
public final class HlsMasterPlaylist extends HlsPlaylist {

  public final List<Variant> variants;

  public HlsMasterPlaylist(String baseUri, List<Variant> variants) {
    super(baseUri, 0);
    // Keeps the caller's list itself, so later changes to that list show through here.
    this.variants = variants;
  }

}
