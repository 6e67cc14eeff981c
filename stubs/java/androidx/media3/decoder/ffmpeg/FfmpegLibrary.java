/*
 * Stand-in for media3's FFmpeg extension (androidx.media3.decoder.ffmpeg.FfmpegLibrary), which no
 * registry serves. It has only the members our code calls, and it reports honestly that no native
 * FFmpeg is loaded: it tries to load the extension's library and answers with what happened.
 */
package androidx.media3.decoder.ffmpeg;

public final class FfmpegLibrary {

    private static final boolean CARREGADA = carrega();

    private FfmpegLibrary() {}

    private static boolean carrega() {
        try {
            System.loadLibrary("ffmpegJNI");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Whether the native FFmpeg library is loaded. */
    public static boolean isAvailable() {
        return CARREGADA;
    }

    /** The library's version, or null when it is not loaded. */
    public static String getVersion() {
        return null;
    }
}
