/*
 * Checks how Api.config turns each manager reply into an Api.Servei status and fields. contesta
 * starts a loopback HttpServer on a free port that always answers /app/config with a fixed status
 * and body, then saves its address with token "t" in Config. atura stops the server after each
 * test. Because contesta replaces the servidor field, a test that calls it twice must call atura
 * in between, or the first server keeps running.
 */
package media.larapita.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Com es llegeix cada resposta de /app/config. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private HttpServer servidor;

    /** Un gestor que a /app/config sempre contesta el mateix. */
    private Config contesta(int codi, String cos) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the
        // provision is saved.
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/app/config", e -> {
            byte[] bytes = cos.getBytes(StandardCharsets.UTF_8);
            e.sendResponseHeaders(codi, bytes.length);
            e.getResponseBody().write(bytes);
            e.close();
        });
        servidor.start();
        Config config = Escenari.config();
        config.desaProvisio("http://127.0.0.1:" + servidor.getAddress().getPort(), "t", "tv");
        return config;
    }

    @After
    public void atura() {
        if (servidor != null) servidor.stop(0);
    }

    @Test
    public void senseTokenNoEsPreguntaIEsNoAutoritzat() {
        // With an empty token the status is NO_AUTORITZAT, and the test name says no request is
        // made.
        Escenari.config().desaProvisio("http://127.0.0.1:9", "", "tv");
        assertEquals(Api.Servei.NO_AUTORITZAT, Api.config(Escenari.config()).estat);
    }

    @Test
    public void elServeiPortaLaLlistaAmbBarraILaVersioNomesAmbCodiIAdreca() throws Exception {
        Api.Servei servei = Api.config(contesta(200, "{\"servei\":true,\"server\":\"http://xc//\",\"usuari\":\"u\","
                + "\"testimoni\":\"t\",\"llista\":\"http://xc/l/t\",\"app\":{\"codi\":48,\"url\":\"\"}}"));
        assertEquals(Api.Servei.OK, servei.estat);
        // Trailing slashes are stripped from server while llista gains one; versio stays null
        // because the app url is empty, even though codi is 48.
        assertEquals("http://xc", servei.server);
        assertEquals("http://xc/l/t/", servei.llista);
        assertNull(servei.versio);
    }

    @Test
    public void senseElCampServeiNoHiHaServei() throws Exception {
        Api.Servei servei = Api.config(contesta(200, "{\"motiu\":\"tallat\",\"app\":{\"codi\":48,\"url\":\"http://apk\"}}"));
        // Without the servei field the status is SENSE_SERVEI, yet the app version is still read
        // from the same reply.
        assertEquals(Api.Servei.SENSE_SERVEI, servei.estat);
        assertEquals("El servei d'IPTV està aturat en aquest aparell.", servei.explicacio());
        assertEquals(48, servei.versio.codi);
    }

    @Test
    public void unErrorOUnCosQueNoEsJsonSonSenseResposta() throws Exception {
        assertEquals(Api.Servei.SENSE_RESPOSTA, Api.config(contesta(200, "<html>")).estat);
        atura();
        // A 502 or a non-JSON body with 200 both count as no answer, while 401 means not
        // authorised.
        assertEquals(Api.Servei.SENSE_RESPOSTA, Api.config(contesta(502, "{}")).estat);
        atura();
        assertEquals(Api.Servei.NO_AUTORITZAT, Api.config(contesta(401, "")).estat);
    }
}
