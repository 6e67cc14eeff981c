/*
 * Checks the diagnostics screen against the targets served by the test manager. Each test opens
 * Diagnostic through Escenari with a chosen intent, waits for the verdict, then compares what is
 * drawn with the report stored in the test manager's informes list. The origen extra is copied
 * into the report. The auto extra hides the buttons and, once the result is sent, leaves for the
 * home screen. Without a token the screen shows the device's diagnostic code, and with one it
 * hides it.
 */
package media.larapita.iptv;

import static media.larapita.iptv.Escenari.config;
import static media.larapita.iptv.Escenari.espera;
import static media.larapita.iptv.Escenari.text;
import static media.larapita.iptv.Escenari.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** La pantalla de diagnòstic, contra els objectius que dona el gestor de prova. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticTest {

    @Rule public final Escenari escenari = new Escenari();

    private static Intent intent() {
        return new Intent(Escenari.context(), Diagnostic.class);
    }

    @Test
    public void ambTokenISenseServeiDemanaLaConfiguracio() throws Exception {
        // Un gestor que accepta la connexió i no contesta mai: el diagnòstic es queda esperant la
        // configuració i no arriba a mesurar res.
        try (ServerSocket mut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            config().desaProvisio("http://127.0.0.1:" + mut.getLocalPort(), "token-1", "tv");
            ActivityController<Diagnostic> diagnostic = Robolectric.buildActivity(Diagnostic.class).setup();
            assertEquals("Demanant la configuració…", text(diagnostic.get(), R.id.diag_progres));
            // The activity is torn down inside the try, so the socket closes only after it.
            diagnostic.pause().stop().destroy();
        }
    }

    @Test
    public void mesuraPintaLesFilesDonaElVeredicteIEnviaLInforme() throws Exception {
        escenari.provisiona("tv").ambCompte("jordi", "delta");
        // escenari.obre keeps the controller, so the rule's after step destroys this activity.
        Diagnostic diagnostic = escenari.obre(Diagnostic.class, intent().putExtra("origen", "prova"));
        espera("el veredicte", () -> visible(diagnostic, R.id.diag_veredicte));

        LinearLayout files = diagnostic.findViewById(R.id.contenidor_files);
        // Every row's status dot must have a GradientDrawable background.
        assertTrue(files.getChildCount() >= 8);
        for (int i = 0; i < files.getChildCount(); i++) {
            assertTrue(files.getChildAt(i).findViewById(R.id.mesura_punt).getBackground() instanceof GradientDrawable);
        }
        assertEquals("Resultat enviat.", text(diagnostic, R.id.diag_progres));
        // With a token, the code block stays hidden.
        assertFalse(visible(diagnostic, R.id.bloc_codi));

        JSONObject informe = escenari.servidors.gestor.informes.get(0);
        assertEquals("prova", informe.getString("origen"));
        assertEquals(config().codiDiagnostic(), informe.getString("codi"));
        // The number of rows drawn equals the number of results in the report.
        assertEquals(informe.getJSONArray("resultats").length(), files.getChildCount());
        // Aquí no hi ha ping: la fila s'estima amb les mostres acabades de la latència germana.
        JSONObject ping = fila(informe, "cf_ping");
        assertEquals("http", ping.getString("via"));
        assertEquals(0, ping.getInt("perduts"));
        String color = informe.getJSONObject("veredicte").getString("color");
        // The verdict's text colour follows the report: the green resource for verd, the amber one
        // for anything else.
        assertEquals(diagnostic.getColor(color.equals("verd") ? R.color.semafor_verd : R.color.semafor_ambre),
                ((TextView) diagnostic.findViewById(R.id.diag_veredicte)).getCurrentTextColor());
    }

    /**
     * Linear scan of resultats for a matching id; a missing id fails the test with that id in the
     * message.
     */
    private static JSONObject fila(JSONObject informe, String id) throws Exception {
        for (int i = 0; i < informe.getJSONArray("resultats").length(); i++) {
            JSONObject fila = informe.getJSONArray("resultats").getJSONObject(i);
            if (fila.getString("id").equals(id)) return fila;
        }
        throw new AssertionError("sense la fila " + id);
    }

    @Test
    public void senseTokenMostraElCodiIEnModeAutomaticTornaAlInici() {
        escenari.provisiona("tv");
        Diagnostic diagnostic = escenari.obre(Diagnostic.class, intent().putExtra("auto", true));
        // In auto mode the buttons are hidden from the start.
        assertFalse(visible(diagnostic, R.id.botons));
        espera("el veredicte", () -> visible(diagnostic, R.id.diag_veredicte));
        assertEquals("Resultat enviat. Digue'ns el codi de dalt.", text(diagnostic, R.id.diag_progres));
        // After 3.1 s of main-looper time the activity is finishing and has started a
        // home-category intent.
        Escenari.corre(Duration.ofMillis(3100));
        assertTrue(diagnostic.isFinishing());
        assertTrue(shadowOf(diagnostic).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void senseElServidorLaReferenciaVaEnVermellIElVeredicteDiuSenseInternet() throws Exception {
        escenari.provisiona("tv").ambCompte("marta", "platja");
        // Stopping the Xtream stub leaves the manager running: the cf_lat row goes red while the
        // trace row stays green.
        escenari.servidors.xtream.atura();
        Diagnostic diagnostic = escenari.obre(Diagnostic.class, intent());
        espera("el veredicte", () -> visible(diagnostic, R.id.diag_veredicte));
        assertEquals("Aquest aparell no té connexió a internet.", text(diagnostic, R.id.diag_veredicte));

        JSONObject informe = escenari.servidors.gestor.informes.get(0);
        assertEquals("vermell", fila(informe, "cf_lat").getString("color"));
        assertEquals("verd", fila(informe, "trace").getString("color"));
    }

    @Test
    public void senseTokenElCodiEsVeu() {
        escenari.provisiona("tv");
        Diagnostic diagnostic = escenari.obre(Diagnostic.class, intent());
        assertTrue(visible(diagnostic, R.id.bloc_codi));
        // The code shown is Config's stored diagnostic code, the same one the report carries.
        assertEquals(config().codiDiagnostic(), text(diagnostic, R.id.diag_codi));
    }
}
