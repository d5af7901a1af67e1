package com.google.android.bee7.repackaged.exoplayer;

import java.io.IOException;

/**
 * Thrown when an error occurs parsing media data and metadata.
 */
public class ParserException extends IOException {

  /**
   * Extends IOException, so callers catching IOException also catch parse errors.
   */
  public ParserException(String detailMessage) {
    super(detailMessage);
  }

}
