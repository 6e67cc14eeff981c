/*
 * Covers each outcome of asking the manager for the app config. An active service is stored and
 * tuned, and a suspended one shows its reason. A rejected token is forgotten so pairing starts
 * again. With no answer, the app falls back on the stored service or reports no connection.
 */
package media.larapita.iptv;

import static media.larapita.iptv.Escenari.config;
import static media.larapita.iptv.Escenari.espera;
import static media.larapita.iptv.Escenari.text;
import static media.larapita.iptv.Escenari.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cada resposta de /app/config. */
@RunWith(RobolectricTestRunner.class)
public class ServeiTest {

    @Rule public final Escenari escenari = new Escenari();

    @Test
    public void ambServeiEsDesaISintonitza() {
        PlayerActivity tele = escenari.provisiona("tv").ambCompte("marta", "platja").obre();
        espera("el canal", () -> visible(tele, R.id.barra_info));
        assertEquals("1 · La Ràpita TV", Escenari.canal(tele));
        // The credentials from the answer are saved in Config.
        assertEquals("marta", config().credencial("usuari"));
    }

    @Test
    public void senseServeiEnDiuElMotiu() {
        Activity suspes = escenari.provisiona("tv").ambCompte("pere", "port").obre();
        espera("el motiu", () -> text(suspes, R.id.missatge_titol).equals("Sense servei"));
        // Suspension shows a title and a two-line foot in the message panel.
        assertEquals("El servei està suspès.\nPosa't en contacte amb nosaltres.", text(suspes, R.id.missatge_peu));
    }

    @Test
    public void unTokenQueNoValEsOblidaIEsTornaAAparellar() {
        // The token is stored directly and points at the real test manager, which rejects it.
        config().desaProvisio(escenari.servidors.adrecaGestor(), "token-revocat", "tv");
        Activity tele = escenari.obre();
        espera("el codi", () -> visible(tele, R.id.missatge_codi));
        // The token is cleared, and the pairing code is shown.
        assertFalse(config().teToken());
    }

    @Test
    public void senseRespostaEsMiraElServeiDesat() {
        escenari.provisiona("mobil").ambCompte("marta", "platja");
        Activity primer = escenari.obre();
        espera("la llista", () -> !visible(primer, R.id.panell_missatge));
        // Tearing down the first activity means the next obre starts a fresh one, which asks the
        // manager again.
        escenari.controlador().pause().stop().destroy();

        // El gestor deixa de contestar: es mira el servei desat, amb els canals desats.
        config().desaProvisio("http://127.0.0.1:9", config().token(), "mobil");
        Activity mobil = escenari.obre();
        espera("el canal", () -> visible(mobil, R.id.barra_info));
        // Tunes with the saved channel list and shows no message.
        assertFalse(visible(mobil, R.id.panell_missatge));
    }

    @Test
    public void senseRespostaNiServeiDesatDiuSenseConnexio() {
        config().desaProvisio("http://127.0.0.1:9", "token-1", "tv");
        Activity tele = escenari.obre();
        espera("l'avís", () -> text(tele, R.id.missatge_titol).equals("Sense connexió"));
        // Unlike a rejected token, a missing answer keeps the token.
        assertTrue(config().teToken());
    }
}
