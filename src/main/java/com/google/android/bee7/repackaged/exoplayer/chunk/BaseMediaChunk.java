package com.google.android.bee7.repackaged.exoplayer.chunk;

import com.google.android.bee7.repackaged.exoplayer.MediaFormat;
import com.google.android.bee7.repackaged.exoplayer.extractor.DefaultTrackOutput;
import com.google.android.bee7.repackaged.exoplayer.upstream.DataSource;
import com.google.android.bee7.repackaged.exoplayer.upstream.DataSpec;

/**
 * An abstract base class for {@link MediaChunk} implementations where the data should be loaded
 * into a {@link DefaultTrackOutput}.
 */
public abstract class BaseMediaChunk extends MediaChunk {

  public final boolean isFormatFinal;
  private int firstSampleIndex;
  private DefaultTrackOutput output;

  public BaseMediaChunk(DataSource dataSource, DataSpec dataSpec, int trackType,
      Format format, long startTimeUs, long endTimeUs, int chunkIndex, boolean isLastChunk,
      boolean isFormatFinal) {
    super(dataSource, dataSpec, trackType, format, startTimeUs, endTimeUs, chunkIndex,
        isLastChunk);
    this.isFormatFinal = isFormatFinal;
  }

  /**
   * Initializes the chunk for loading, setting the {@link DefaultTrackOutput} that will receive
   * samples as they are read.
   *
   * @param output The output that will receive the loaded samples.
   */
  public void init(DefaultTrackOutput output) {
    this.output = output;
    // Records the output's write index before this chunk writes any sample, so its samples can be
    // found from this index onwards.
    this.firstSampleIndex = output.getWriteIndex();
  }

  /**
   * Returns the first sample index of this chunk.
   */
  public final int getFirstSampleIndex() {
    // Zero until init has been called.
    return firstSampleIndex;
  }

  /**
   * @see MediaChunk#getMediaFormat().
   */
  public abstract MediaFormat getMediaFormat();

  /**
   * Returns the output that is receiving sample data for this chunk.
   */
  protected final DefaultTrackOutput getOutput() {
    // Null until init has been called.
    return output;
  }

}
