/*
 * Checks which activity Arrencada starts: the one named by the saved interface, or the one suited
 * to the device's features. obre saves a provision with the given interface and a closed port,
 * builds Arrencada, and returns the class name of the next activity it started. The first two
 * tests then build that activity to check its opening title. Device features are set on the
 * Robolectric package manager and UI mode manager before obre runs.
 */
package media.larapita.iptv;

import static media.larapita.iptv.Escenari.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Arrencada tria la pantalla: la desada, o la que toca a l'aparell. */
@RunWith(RobolectricTestRunner.class)
public class ArrencadaTest {

    private static String obre(String interficie) {
        // Un port tancat: cap resposta del gestor.
        new Config(RuntimeEnvironment.getApplication())
                .desaProvisio("http://127.0.0.1:9", "", interficie);
        Activity arrencada = Robolectric.buildActivity(Arrencada.class).setup().get();
        // The name is read from the shadow, because Robolectric records started intents instead of
        // launching them.
        return shadowOf(arrencada).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void laTeleObreElReproductorIDemanaUnCodi() {
        assertEquals(PlayerActivity.class.getName(), obre("tv"));
        Activity tele = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertEquals("Per activar aquest aparell", text(tele, R.id.missatge_titol));
    }

    @Test
    public void elMobilObreLEntrada() {
        // Spaces and upper case in the saved interface still select the phone screen.
        assertEquals(MobilActivity.class.getName(), obre(" Mobil "));
        Activity mobil = Robolectric.buildActivity(MobilActivity.class).setup().get();
        assertEquals("Entra amb el teu compte", text(mobil, R.id.missatge_titol));
    }

    @Test
    public void senseInterficieDesadaMiraLAparell() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        // An unknown interface falls back to the device: with a touchscreen it opens the phone
        // screen, and without one, given an empty interface, it opens the player.
        assertEquals(MobilActivity.class.getName(), obre("altra"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        assertEquals(PlayerActivity.class.getName(), obre(""));
    }

    @Test
    public void enModeTeleObreLaTele() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        // Television UI mode picks the player even though a touchscreen is reported.
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(PlayerActivity.class.getName(), obre(""));
    }
}
