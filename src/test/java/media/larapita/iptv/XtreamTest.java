/*
 * Checks how Xtream builds stream and guide URLs with a list token and without one. It also checks
 * what Xtream reads from the test server: the channel list, and the short and complete guides.
 */
package media.larapita.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Les adreces de l'Xtream, amb testimoni i sense, i el que se'n llegeix. */
@RunWith(RobolectricTestRunner.class)
public class XtreamTest {

    @Rule public final Escenari escenari = new Escenari();

    /**
     * Builds a service with status OK, filling only the fields these tests vary.
     */
    private static Api.Servei servei(String server, String usuari, String contrasenya, String testimoni, String llista) {
        return new Api.Servei(Api.Servei.OK, "", server, usuari, contrasenya, "", "", testimoni, llista, "", "");
    }

    @Test
    public void senseTestimoniLesAdrecesPortenLUsuariCodificat() {
        // A space and an ampersand in the credentials exercise form encoding.
        Api.Servei servei = servei("http://xc", "na marta", "p&q", "", "");
        Config config = Escenari.config();
        // The space becomes plus and the ampersand becomes %26, in both the path and the query.
        assertEquals("http://xc/live/na+marta/p%26q/7.ts", Xtream.flux(config, servei, 7));
        assertEquals("http://xc/xmltv.php?username=na+marta&password=p%26q", Xtream.urlGuia(config, servei));
    }

    @Test
    public void ambTestimoniCalElDeCanalQueDonaLaLlista() {
        escenari.provisiona("tv");
        Config config = Escenari.config();
        String xtream = escenari.servidors.xtream.adreca();
        Api.Servei servei = servei(xtream, "jordi", "", "llista-jordi", xtream + "/l/llista-jordi/");
        // With a list token, the stream and guide URLs stay empty until a channel token is known.
        assertEquals("", Xtream.flux(config, servei, 1001));
        assertEquals("", Xtream.urlGuia(config, servei));

        // Fetching the channels saves a channel token under the list token in Config, and after
        // that both URLs use it.
        List<Canal> canals = Xtream.canals(config, servei);
        assertEquals(6, canals.size());
        String testimoni = config.testimoniDeCanal("llista-jordi");
        assertTrue(!testimoni.isEmpty());
        assertEquals(xtream + "/t/" + testimoni + "/1001.ts", Xtream.flux(config, servei, 1001));
        assertEquals(xtream + "/t/" + testimoni + "/xmltv.php", Xtream.urlGuia(config, servei));
    }

    @Test
    public void laGuiaCurtaTeElLimitILaCompletaNomesElQueNoHaAcabat() {
        String xtream = escenari.servidors.xtream.adreca();
        Api.Servei servei = servei(xtream, "marta", "platja", "", "");
        long ara = System.currentTimeMillis();
        // The last argument caps the short guide at three programmes.
        assertEquals(3, Xtream.guia(servei, 1001, 3).size());
        List<Programa> completa = Xtream.guiaCompleta(servei, 1001, ara);
        // The complete guide skips finished programmes, so its first entry is running now.
        assertTrue(completa.size() > 90);
        assertTrue(completa.get(0).enMarxa(ara));
        // An unreachable server and a wrong password both give an empty list, with no exception.
        assertTrue(Xtream.canals(Escenari.config(), servei("http://127.0.0.1:9", "marta", "platja", "", "")).isEmpty());
        assertTrue(Xtream.canals(Escenari.config(), servei(xtream, "marta", "dolenta", "", "")).isEmpty());
    }
}
