/*
 * Wraps a native FFmpeg video decoder in the SimpleDecoder buffer pipeline. The constructor
 * resolves a codec name from the format's MIME type and opens a native context. Each decode call
 * passes the input bytes to native code, which fills the output buffer. The native result code
 * becomes an error, a skipped frame or a frame to show. Decoded buffers can be drawn onto a
 * Surface, and release frees the native context, which is then zero.
 */
package androidx.media3.decoder.ffmpeg;

import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.VideoDecoderOutputBuffer;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

final class FfmpegVideoDecoder
    extends SimpleDecoder<
        DecoderInputBuffer, VideoDecoderOutputBuffer, FfmpegDecoderException> {

  /**
   * Result codes from the native decode call; decode maps each of them to an error, a skip or a
   * frame.
   */
  private static final int VIDEO_DECODER_SUCCESS = 0;
  private static final int VIDEO_DECODER_NO_FRAME = 1;
  private static final int VIDEO_DECODER_ERROR_INVALID_DATA = -1;
  private static final int VIDEO_DECODER_ERROR_OTHER = -2;

  private final String codecName;
  /**
   * Handle to the native decoder state; zero means initialization failed or the decoder was
   * released.
   */
  private long nativeContext;
  /**
   * Decode reads this on each call, so a new mode applies to buffers initialized after the change.
   */
  private volatile @C.VideoOutputMode int outputMode;

  public FfmpegVideoDecoder(
      int numInputBuffers,
      int numOutputBuffers,
      int initialInputBufferSize,
      Format format,
      int threads)
      throws FfmpegDecoderException {
    super(new DecoderInputBuffer[numInputBuffers], new VideoDecoderOutputBuffer[numOutputBuffers]);
    if (!FfmpegLibrary.isAvailable()) {
      throw new FfmpegDecoderException("Failed to load decoder native libraries.");
    }
    Preconditions.checkNotNull(format.sampleMimeType);
    // Throws when the library has no codec for this MIME type.
    codecName = Preconditions.checkNotNull(FfmpegLibrary.getCodecName(format.sampleMimeType));
    // Only the first initialization data entry goes to the decoder as extra data, or null when the
    // list is empty.
    nativeContext =
        ffmpegVideoInitialize(
            codecName,
            !format.initializationData.isEmpty() ? format.initializationData.get(0) : null,
            threads);
    if (nativeContext == 0) {
      throw new FfmpegDecoderException("Initialization failed.");
    }
    setInitialInputBufferSize(initialInputBufferSize);
  }

  @Override
  public String getName() {
    return "ffmpeg" + FfmpegLibrary.getVersion() + "-" + codecName;
  }

  @Override
  protected DecoderInputBuffer createInputBuffer() {
    // Each input buffer gets the library's padding size as spare room after the data.
    return new DecoderInputBuffer(
        DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT,
        FfmpegLibrary.getInputBufferPaddingSize());
  }

  @Override
  protected VideoDecoderOutputBuffer createOutputBuffer() {
    // Passing the release method lets a consumer hand the buffer back to the pool.
    return new VideoDecoderOutputBuffer(this::releaseOutputBuffer);
  }

  @Override
  protected FfmpegDecoderException createUnexpectedDecodeException(Throwable error) {
    return new FfmpegDecoderException("Unexpected decode error", error);
  }

  @Override
  @Nullable
  protected FfmpegDecoderException decode(
      DecoderInputBuffer inputBuffer, VideoDecoderOutputBuffer outputBuffer, boolean reset) {
    // When the base class signals a reset, the native state is reset before this input is decoded.
    if (reset) {
      ffmpegVideoReset(nativeContext);
    }
    ByteBuffer inputData = Util.castNonNull(inputBuffer.data);
    // The limit, not the remaining count, is the size, so the native side reads from index 0 up to
    // the limit.
    int inputSize = inputData.limit();
    // The output buffer is set up first, so the native call writes into a buffer that already has
    // this timestamp and mode.
    outputBuffer.init(inputBuffer.timeUs, outputMode, /* supplementalData= */ null);
    int decodeResult =
        ffmpegVideoDecode(nativeContext, inputData, inputSize, inputBuffer.timeUs, outputBuffer);
    // Only this code is returned as an error.
    if (decodeResult == VIDEO_DECODER_ERROR_OTHER) {
      return new FfmpegDecoderException("Error decoding (see logcat).");
    }
    // Treat frames that fail to decode or have no content as skipped frames.
    if (decodeResult == VIDEO_DECODER_NO_FRAME || decodeResult == VIDEO_DECODER_ERROR_INVALID_DATA) {
      outputBuffer.shouldBeSkipped = true;
      return null;
    }
    // A frame before the output start time is marked skipped; for example, time 900 with start
    // 1000 is skipped.
    outputBuffer.shouldBeSkipped = !isAtLeastOutputStartTimeUs(outputBuffer.timeUs);
    outputBuffer.format = inputBuffer.format;
    return null;
  }

  @Override
  public void release() {
    // The base class is released before the native context is freed and zeroed.
    super.release();
    ffmpegVideoRelease(nativeContext);
    nativeContext = 0;
  }

  public void setOutputMode(@C.VideoOutputMode int outputMode) {
    this.outputMode = outputMode;
  }

  public void renderToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface)
      throws FfmpegDecoderException {
    int result = ffmpegVideoRender(nativeContext, surface, outputBuffer);
    // Only a negative native result counts as a failure.
    if (result < 0) {
      throw new FfmpegDecoderException("Buffer render failed.");
    }
  }

  private native long ffmpegVideoInitialize(
      String codecName, @Nullable byte[] extraData, int threads);

  private native void ffmpegVideoReset(long context);

  private native void ffmpegVideoRelease(long context);

  private native int ffmpegVideoDecode(
      long context,
      ByteBuffer inputData,
      int inputSize,
      long inputTimeUs,
      VideoDecoderOutputBuffer outputBuffer);

  private native int ffmpegVideoRender(
      long context, Surface surface, VideoDecoderOutputBuffer outputBuffer);
}
