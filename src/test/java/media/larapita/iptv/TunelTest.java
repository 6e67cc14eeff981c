/*
 * Runs an account whose service carries a token and a tunnel, so the channel list and the stream
 * go through the tunnel's proxy. When the tunnel's ports close, the player drops back to the
 * direct list. A refused registration removes the stored tunnel entries, so the tunnel is no
 * longer awaited.
 */
package media.larapita.iptv;

import static media.larapita.iptv.Escenari.config;
import static media.larapita.iptv.Escenari.espera;
import static media.larapita.iptv.Escenari.text;
import static media.larapita.iptv.Escenari.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** El compte "jordi" té testimoni i túnel: la llista i el flux passen pel proxy del túnel. */
@RunWith(RobolectricTestRunner.class)
public class TunelTest {

    @Rule public final Escenari escenari = new Escenari();

    @Test
    public void laLlistaIElFluxVanPelTunelIQuanCauLaPortaPerLaLlista() {
        PlayerActivity tele = escenari.provisiona("tv").ambCompte("jordi", "delta").obre();
        // The path switches to VPN once the tunnel carries the stream.
        espera("el túnel", () -> visible(tele, R.id.barra_info) && text(tele, R.id.info_cami).equals("VPN"));
        assertEquals(6, ((ListView) tele.findViewById(R.id.llista)).getCount());
        // Tunnel entries are stored in Config after registration.
        assertNotNull(config().tunelEntrades());

        // Cauen les portes: el reproductor es reconnecta, el túnel es comprova i es plega.
        escenari.servidors.xtream.tancaPortes();
        // Each pass presses info to refresh the bar, until the path shows HTTP again.
        espera("la llista directa", () -> {
            TeleTest.prem(tele, KeyEvent.KEYCODE_INFO);
            return text(tele, R.id.info_cami).equals("HTTP");
        });
    }

    @Test
    public void unaAltaRefusadaOblidaLesEntradesIJaNoEsposaElTunel() {
        escenari.provisiona("tv").ambCompte("jordi", "delta");
        Config config = config();
        Api.Servei servei = Api.config(config);
        // assegura sets up the tunnel for a service, and aPunt then reports it ready.
        Tunel.assegura(config, servei);
        assertTrue(Tunel.aPunt(servei));
        // perDins tells whether a URL is routed inside the tunnel: the local proxy address is, and
        // the list URL is not.
        assertTrue(Tunel.perDins("http://127.0.8.1:8081/"));
        assertFalse(Tunel.perDins(servei.llista));
        // Stops the tunnel before the second service reuses the same Config.
        Tunel.atura();

        // The same service with only its last constructor argument changed, which the test server
        // refuses at registration.
        Api.Servei desconegut = new Api.Servei(Api.Servei.OK, "", servei.server, servei.usuari, "", "", "",
                servei.testimoni, servei.llista, servei.tunelAlta, "ap-ningu");
        Tunel.assegura(config, desconegut);
        // After the refusal the stored entries are gone, the tunnel is not ready, nothing is
        // awaited, and base falls back to the service's own list URL.
        assertNull(config.tunelEntrades());
        assertFalse(Tunel.aPunt(desconegut));
        assertFalse(Tunel.calEsperar(desconegut));
        assertEquals(servei.llista, Tunel.base(desconegut));
    }
}
