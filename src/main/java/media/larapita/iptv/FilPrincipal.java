package media.larapita.iptv;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * <p>Handler del fil principal que, un cop tancat, descarta els missatges pendents i ja no en
 * lliura cap més.</p>
 */
final class FilPrincipal extends Handler {

    /**
     * volatile because tanca may be called from another thread than the one that reads it in
     * dispatchMessage.
     */
    private volatile boolean tancat;

    FilPrincipal() {
        super(Looper.getMainLooper());
    }

    void tanca() {
        tancat = true;
        // Removes everything already queued; the flag also blocks messages posted after the close.
        removeCallbacksAndMessages(null);
    }

    @Override
    public void dispatchMessage(Message missatge) {
        if (!tancat) super.dispatchMessage(missatge);
    }
}
