package media.larapita.iptv;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * <p>Punt d'entrada: obre la interfície de tele o la de mòbil, segons la configuració o segons
 * l'aparell.</p>
 */
public final class Arrencada extends Activity {

    static final String TV = "tv";
    static final String MOBIL = "mobil";

    @Override
    protected void onCreate(Bundle estatPrevi) {
        super.onCreate(estatPrevi);
        Confianca.installa(this);

        // Anything other than "mobil" opens PlayerActivity.
        Class<?> destinacio = MOBIL.equals(interficie(this)) ? MobilActivity.class : PlayerActivity.class;

        Intent entrada = new Intent(this, destinacio);
        // NEW_TASK and CLEAR_TOP with finish() mean this activity never stays in the back stack.
        entrada.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(entrada);
        finish();
    }

    /**
     * La interfície desada, o si no n'hi ha cap de vàlida, la que sembla que toca a l'aparell.
     */
    static String interficie(Context context) {
        String desada = new Config(context).interficie();
        // A stored value counts only if it is exactly "tv" or "mobil"; anything else falls back to
        // detection.
        if (TV.equals(desada) || MOBIL.equals(desada)) return desada;
        return semblaUnaTele(context) ? TV : MOBIL;
    }

    /**
     * Mode de televisió, o cap pantalla tàctil.
     */
    private static boolean semblaUnaTele(Context context) {
        UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        // A device with no touchscreen is treated as a TV even when it is not in TV mode.
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }
}
