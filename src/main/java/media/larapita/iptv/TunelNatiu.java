/*
 * Loads the native tunnel library once at class load and exposes its key generation, start, stop
 * and last-error calls; DISPONIBLE is false if loading failed, and Tunel checks it first.
 */
package media.larapita.iptv;

import android.util.Log;

final class TunelNatiu {
    static final boolean DISPONIBLE;

    static {
        boolean disponible;
        try {
            System.loadLibrary("tunel");
            disponible = true;
        } catch (Throwable t) {
            Log.w("LarapitaIptv", "libtunel no carrega: " + t);
            disponible = false;
        }
        DISPONIBLE = disponible;
    }

    private TunelNatiu() {}

    static native String generaClau();

    static native int arrenca(String clauPrivada, String entradesJson);

    static native void atura();

    static native String darrerError();
}
