/*
 * Checks the channel list on the phone screen. The list is loaded from the test servers, written
 * to canals.json in the files directory, and shown from that file on a later start when the
 * manager can't be reached. fila renders one row through the list's adapter and reads a single
 * text field, so rows are checked without scrolling.
 */
package media.larapita.iptv;

import static media.larapita.iptv.Escenari.config;
import static media.larapita.iptv.Escenari.espera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** La llista de canals: del servidor, desada al disc, i del disc en arrencar. */
@RunWith(RobolectricTestRunner.class)
public class CanalsTest {

    @Rule public final Escenari escenari = new Escenari();

    private static String fila(ListView llista, int posicio, int id) {
        View fila = llista.getAdapter().getView(posicio, null, llista);
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    @Test
    public void elsCanalsDelServidorEsMostrenIEsDesen() {
        Activity mobil = escenari.provisiona("mobil").ambCompte("marta", "platja").obre();
        ListView llista = mobil.findViewById(R.id.llista);
        espera("els canals", () -> llista.getCount() == 6);
        // Guide text arrives after the channels, so a second wait covers row 1's current
        // programme.
        espera("la guia", () -> !fila(llista, 1, R.id.fila_ara).isEmpty());

        assertEquals("2", fila(llista, 1, R.id.fila_num));
        assertEquals("Delta Notícies", fila(llista, 1, R.id.fila_nom));
        // The current-programme field reads as the title, a middle dot, then the remaining
        // minutes.
        assertTrue(fila(llista, 1, R.id.fila_ara).matches(".+ · \\d+ min"));
        assertEquals("7", fila(llista, 5, R.id.fila_num));
        assertTrue(new File(mobil.getFilesDir(), "canals.json").exists());
    }

    @Test
    public void enArrencarEsCarreguenDelDisc() {
        Activity primer = escenari.provisiona("mobil").ambCompte("marta", "platja").obre();
        espera("els canals", () -> ((ListView) primer.findViewById(R.id.llista)).getCount() == 6);
        // The first activity is destroyed and Config points at a closed port, so the new
        // activity's list can only come from disk.
        escenari.controlador().pause().stop().destroy();

        config().desaProvisio("http://127.0.0.1:9", "", "mobil");
        Activity mobil = escenari.obre();
        // There is no wait here: the six channels must be present as soon as setup returns.
        assertEquals(6, ((ListView) mobil.findViewById(R.id.llista)).getCount());
    }
}
