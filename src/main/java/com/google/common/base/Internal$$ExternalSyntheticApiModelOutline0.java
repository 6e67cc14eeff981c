/*
 * Static one-line helpers that forward to Android media APIs: reading from and measuring a
 * MediaParser input, building a video performance point, and casting an object to an input reader.
 */
package com.google.common.base;

import android.media.MediaCodecInfo;
import android.media.MediaParser.InputReader;

public final /* synthetic */ class Internal$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ int m(InputReader inputReader, byte[] buffer, int offset, int length) throws java.io.IOException {
        // Returns whatever count the reader reports for this read; an IOException from the reader
        // passes straight to the caller.
        return inputReader.read(buffer, offset, length);
    }

    public static /* synthetic */ long m(InputReader inputReader) {
        return inputReader.getLength();
    }

    public static /* synthetic */ MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static /* synthetic */ InputReader m(Object obj) {
        // A non-null argument that is not an InputReader throws ClassCastException; null passes
        // through unchanged.
        return (InputReader) obj;
    }

    /**
     * This method and the next have empty bodies, so calling them has no effect.
     */
    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m$1() {
    }
}
