/*
 * Exercises both ways of pairing a device with the manager: a six-character code that the manager
 * approves, and the IPTV account's user name and password. The first tests drive the activities
 * opened through Escenari and watch for the token in Config. The last test drives Aparellament
 * directly, with a listener that records each callback as a string in arrival order. This lets the
 * retry and polling delays be checked against the Robolectric clock.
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
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L'aparellament amb un codi i amb el compte de l'IPTV. */
@RunWith(RobolectricTestRunner.class)
public class AparellamentTest {

    @Rule public final Escenari escenari = new Escenari();

    @Test
    public void laTeleMostraElCodiIQuanLAprovenDesaElToken() throws Exception {
        Activity tele = escenari.provisiona("tv").obre();
        espera("el codi", () -> visible(tele, R.id.missatge_codi));
        String codi = text(tele, R.id.missatge_codi);
        assertEquals(6, codi.length());

        // The test manager approves the code shown on screen for the user marta, which is what the
        // TV's polling waits for.
        escenari.servidors.gestor.aprova(codi, "marta");
        espera("el token", () -> config().teToken());
        // The message panel hides once the token is saved and the channel list replaces the
        // pairing screen.
        espera("els canals", () -> !visible(tele, R.id.panell_missatge));
    }

    @Test
    public void elMobilComencaPerLEntradaIOfereixElCodi() {
        Activity mobil = escenari.provisiona("mobil").obre();
        assertTrue(visible(mobil, R.id.bloc_entrada));
        assertEquals("Tinc un codi", text(mobil, R.id.enllac_alternatiu));

        mobil.findViewById(R.id.enllac_alternatiu).performClick();
        espera("el codi", () -> visible(mobil, R.id.missatge_codi));
    }

    /**
     * Fills both fields and presses the enter button; the same path serves the phone and the TV
     * once the TV has switched to the account form.
     */
    private static void entra(Activity activitat, String usuari, String contrasenya) {
        ((EditText) activitat.findViewById(R.id.usuari)).setText(usuari);
        ((EditText) activitat.findViewById(R.id.contrasenya)).setText(contrasenya);
        activitat.findViewById(R.id.boto_entra).performClick();
    }

    @Test
    public void ambElCompteBoDesaElTokenIAmbUnDolentHoDiu() {
        Activity mobil = escenari.provisiona("mobil").obre();
        entra(mobil, "marta", "dolenta");
        espera("el refús", () -> text(mobil, R.id.missatge_peu).equals("L'usuari o la contrasenya no són correctes."));
        assertFalse(config().teToken());

        // This second attempt must succeed even with spaces around the user name, so those spaces
        // are expected to be ignored.
        entra(mobil, " marta ", "platja");
        espera("el token", () -> config().teToken());
    }

    @Test
    public void senseUsuariOContrasenyaNoEsPregunta() {
        Activity mobil = escenari.provisiona("mobil").obre();
        entra(mobil, "marta", "");
        // The message is already set with no waiting, and the button stays enabled, so no request
        // is sent when a field is empty.
        assertEquals("Escriu l'usuari i la contrasenya.", text(mobil, R.id.missatge_peu));
        assertTrue(mobil.findViewById(R.id.boto_entra).isEnabled());
    }

    @Test
    public void senseRespostaDelGestorHoDiuALaTele() {
        Activity tele = escenari.provisiona("tv").obre();
        espera("el codi", () -> visible(tele, R.id.enllac_alternatiu));
        // The link switches the TV from the code to the account form; the servers close after
        // that, so the login request fails to connect.
        tele.findViewById(R.id.enllac_alternatiu).performClick();
        escenari.servidors.close();
        entra(tele, "marta", "platja");
        espera("l'avís", () -> text(tele, R.id.missatge_peu).startsWith("No s'ha pogut connectar."));
    }

    /** Si no arriba cap codi, es torna a demanar al cap de 9 s; amb un codi, es consulta cada 3 s. */
    @Test
    public void senseCodiEsTornaAComencarIAmbCodiEsConsulta() throws Exception {
        List<String> passos = new ArrayList<>();
        Config config = config();
        // Port 9 on loopback gives no code, so the first request fails and the flow moves on to
        // retrying.
        config.desaProvisio("http://127.0.0.1:9", "", "tv");
        Aparellament aparellament = new Aparellament(config, Executors.newSingleThreadExecutor(),
                new Handler(Looper.getMainLooper()), "tv", new Aparellament.Escolta() {
                    @Override public void demanantCodi() { passos.add("demanant"); }
                    @Override public void codi(String codi) { passos.add(codi); }
                    @Override public void reintentant() { passos.add("reintentant"); }
                    @Override public void aprovat() { passos.add("aprovat"); }
                    @Override public void credencialsRefusades() { passos.add("refusades"); }
                    @Override public void senseResposta() { passos.add("sense resposta"); }
                });
        aparellament.ambCodi();
        espera("el reintent", () -> passos.contains("reintentant"));
        // Eight seconds after the retry there are still only two steps; two more seconds pass the
        // nine-second mark, and a new request becomes the third step.
        Escenari.corre(Duration.ofSeconds(8));
        assertEquals(List.of("demanant", "reintentant"), passos);
        Escenari.corre(Duration.ofSeconds(2));
        assertEquals("demanant", passos.get(2));

        // atura stops the retry loop before Config is pointed at the real test manager and pairing
        // starts again.
        aparellament.atura();
        passos.clear();
        config.desaProvisio(escenari.servidors.adrecaGestor(), "", "tv");
        aparellament.ambCodi();
        espera("el codi", () -> passos.size() == 2);
        escenari.servidors.gestor.aprova(passos.get(1), "marta");
        // 2.5 s after approval no poll has seen it yet; one more second passes the 3 s poll, so
        // the approval follows.
        Escenari.corre(Duration.ofMillis(2500));
        assertFalse(passos.contains("aprovat"));
        Escenari.corre(Duration.ofMillis(1000));
        espera("l'aprovació", () -> passos.contains("aprovat"));
        assertTrue(config.teToken());

        // La resposta que arriba després d'aturar ja no es fa servir.
        passos.clear();
        aparellament.ambCodi();
        // Stopping right after the request starts means the code that arrives later must not
        // trigger a callback, so only "demanant" remains.
        aparellament.atura();
        Escenari.corre(Duration.ofSeconds(4));
        assertEquals(List.of("demanant"), passos);
    }
}
