/*
 * Checks what Config saves and reads back: provision fields, credentials, per-channel tokens and
 * the diagnostic code. Each call to Escenari.config builds a fresh Config over the same
 * application context.
 */
package media.larapita.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** El que es desa i com es torna a llegir. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void laProvisioDesaElTokenSempreILaRestaSiNoEsBuida() {
        Config config = Escenari.config();
        assertEquals("https://manager.example", config.baseUrl());
        // Spaces and trailing slashes are trimmed from the address, and the interface is
        // lower-cased.
        config.desaProvisio(" http://127.0.0.1:8080// ", "t1", " TV ");
        assertEquals("http://127.0.0.1:8080", config.baseUrl());
        assertEquals("tv", config.interficie());

        // A blank address and a null interface keep the earlier values, but the empty token
        // replaces t1.
        config.desaProvisio(" ", "", null);
        assertEquals("http://127.0.0.1:8080", config.baseUrl());
        assertEquals("tv", config.interficie());
        assertFalse(config.teToken());
    }

    @Test
    public void ambTestimoniNoEsDesaLaContrasenyaIElDeCanalEsDeLaSevaLlista() {
        Config config = Escenari.config();
        // With a testimoni present no password is stored, and Api.desat rebuilds the list address
        // from the saved values.
        config.desaServei(new Api.Servei(Api.Servei.OK, "", "http://x", "jordi", "delta", "", "", "t", "http://x/l/t/", "", ""));
        assertEquals("", config.credencial("clau"));
        assertEquals("http://x/l/t/", Api.desat(config).llista);

        config.desaTestimoniDeCanal("t", "c1");
        assertEquals("c1", config.testimoniDeCanal("t"));
        assertEquals("", config.testimoniDeCanal("altre"));
    }

    @Test
    public void elCodiDeDiagnosticEsCurtIFixPerAparell() {
        Config config = Escenari.config();
        String codi = config.codiDiagnostic();
        // Six characters from the upper-case letters and the digits 2 to 9, leaving out I, O, 0
        // and 1.
        assertTrue(codi.matches("[A-HJ-NP-Z2-9]{6}"));
        assertEquals(codi, config.codiDiagnostic());
        assertEquals(16, config.empremta().length());

        // Removing the device_id preference yields a different code, so the code follows that
        // stored value.
        Escenari.context().getSharedPreferences("config", Context.MODE_PRIVATE).edit().remove("device_id").commit();
        assertNotEquals(codi, config.codiDiagnostic());
    }
}
