/*
 * Checks that the package-replaced broadcast restarts the app through Arrencada only when Config
 * has recorded it as on screen.
 */
package media.larapita.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Després d'una actualització, l'app es torna a obrir si era a la vista. */
@RunWith(RobolectricTestRunner.class)
public class ReobreTest {

    /**
     * Sends the broadcast to the app's own package, runs the main looper so the receiver fires,
     * and returns the next activity the app started, or null.
     */
    private static Intent actualitzada() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void esReobreNomesSiEraALaVista() {
        // The flag is written before each broadcast, so the receiver reads the stored value for
        // that case.
        new Config(RuntimeEnvironment.getApplication()).marcaEnPantalla(false);
        assertNull(actualitzada());

        new Config(RuntimeEnvironment.getApplication()).marcaEnPantalla(true);
        assertEquals(Arrencada.class.getName(), actualitzada().getComponent().getClassName());
    }
}
