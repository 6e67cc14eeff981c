/*
 * Drives the TV interface with remote-control key events against the Escenari servers. The tests
 * cover the starting channel and wrap-around zapping, reopening a stream that ends, and growing
 * retry delays. They also cover the channel list, digit entry, the info bar, the day-by-day guide
 * with its programme sheet, audio tracks, and logo caching. The last test checks that back closes
 * panels before a two-press exit. Most tests start through obre, which provisions the "tv"
 * interface and waits for the info bar.
 */
package media.larapita.iptv;

import static media.larapita.iptv.Escenari.config;
import static media.larapita.iptv.Escenari.canal;
import static media.larapita.iptv.Escenari.espera;
import static media.larapita.iptv.Escenari.text;
import static media.larapita.iptv.Escenari.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** La tele amb el mando: sintonitzar, la barra, la guia, l'àudio, els logos i sortir. */
@RunWith(RobolectricTestRunner.class)
public class TeleTest {

    @Rule public final Escenari escenari = new Escenari();

    private PlayerActivity obre() {
        PlayerActivity tele = escenari.provisiona("tv").ambCompte("marta", "platja").obre();
        espera("el canal", () -> visible(tele, R.id.barra_info));
        return tele;
    }

    /**
     * Sends both a press and a release, so handlers that act on either one fire; TunelTest uses it
     * too.
     */
    static void prem(Activity activitat, int tecla) {
        activitat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, tecla));
        activitat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, tecla));
    }

    @Test
    public void sintonitzaElDarrerCanalIZapejaDonantLaVolta() {
        escenari.provisiona("tv").ambCompte("marta", "platja");
        // The stored last channel id chooses the channel tuned at start, here the seventh and last
        // one.
        config().desaUltimCanal(1006);
        PlayerActivity tele = escenari.obre();
        espera("el canal", () -> visible(tele, R.id.barra_info));
        assertEquals("7 · Canal sense guia", canal(tele));

        // Right from the last channel wraps to the first, and channel down from the first wraps
        // back to the last.
        prem(tele, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("1 · La Ràpita TV", canal(tele));
        prem(tele, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("7 · Canal sense guia", canal(tele));
        // Zapping stores the tuned channel's id, so after coming back the last channel is
        // remembered again.
        assertEquals(1006, config().ultimCanal());
    }

    /**
     * Counts the log lines under the app's tag that start with "reintent ", one per reconnection
     * attempt.
     */
    private static long reintents() {
        return ShadowLog.getLogsForTag("LarapitaIptv").stream().filter(l -> l.msg.startsWith("reintent ")).count();
    }

    @Test
    public void unCanalQueSAcabaEsTornaAObrirISona() {
        PlayerActivity tele = obre();
        espera("que soni", () -> !visible(tele, R.id.carregant));
        // El clip dura quatre segons; en acabar, s'obre de nou.
        espera("el final", 40, () -> reintents() == 1);
        espera("que torni a sonar", () -> !visible(tele, R.id.carregant));
        assertEquals(1, reintents());
    }

    @Test
    public void elReproductorHoTornaAProvarAmbEsperesQueCreixen() {
        PlayerActivity tele = obre();
        // Sense el servidor, cada intent del canal següent acaba en error i se'n programa un altre.
        escenari.servidors.xtream.atura();
        prem(tele, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Holds the uptime at which the first, second and third retries appear.
        long[] quan = new long[4];
        for (int n = 1; n <= 3; n++) {
            int intent = n;
            espera("l'intent " + n, () -> reintents() >= intent);
            quan[n] = SystemClock.uptimeMillis();
        }
        // The gaps grow: at least 2 s between the first and second retries, and at least 4 s
        // between the second and third.
        assertTrue(quan[2] - quan[1] >= 2000);
        assertTrue(quan[3] - quan[2] >= 4000);
    }

    @Test
    public void esTriaUnCanalDeLaLlista() {
        PlayerActivity tele = obre();
        // Down opens the channel list.
        prem(tele, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(visible(tele, R.id.panell_llista));
        ListView llista = tele.findViewById(R.id.llista);
        // Choosing a row tunes that channel and closes the list.
        llista.performItemClick(null, 2, llista.getItemIdAtPosition(2));
        assertFalse(visible(tele, R.id.panell_llista));
        assertEquals("3 · Montsià Esports", canal(tele));
    }

    @Test
    public void elNumeroMarcatSintonitzaIUnDesconegutEsQueda() {
        PlayerActivity tele = obre();
        // A digit shows in the quick-zap box and tunes by itself after a pause shorter than 2.1 s;
        // Escenari.corre advances the clock past it.
        prem(tele, KeyEvent.KEYCODE_4);
        assertEquals("4", text(tele, R.id.quickzap));
        Escenari.corre(Duration.ofMillis(2100));
        assertEquals("4 · Ebre Música", canal(tele));

        prem(tele, KeyEvent.KEYCODE_6);
        // Main-row and keypad digits both append, giving 66. No channel has that number, so the
        // box asks, and the stored channel stays at the one tuned before, whose id is 1004.
        prem(tele, KeyEvent.KEYCODE_NUMPAD_6);
        Escenari.corre(Duration.ofMillis(100));
        assertEquals("Canal 66 ?", text(tele, R.id.quickzap));
        assertEquals(1004, config().ultimCanal());
    }

    @Test
    public void laBarraDiuElProgramaElSeguentElCamiILaPista() {
        PlayerActivity tele = obre();
        espera("la guia", () -> !text(tele, R.id.info_ara).isEmpty());
        // The now line gives start and end as HH:MM, then three spaces, then the title.
        assertTrue(text(tele, R.id.info_ara).matches("\\d\\d:\\d\\d – \\d\\d:\\d\\d {3}.+"));
        assertTrue(visible(tele, R.id.info_progres));
        // Without the tunnel the path reads HTTP; TunelTest expects VPN when the tunnel is up.
        assertEquals("HTTP", text(tele, R.id.info_cami));
        espera("les pistes", () -> text(tele, R.id.info_despres).contains("Àudio: Català"));
        assertTrue(text(tele, R.id.info_despres).startsWith("Després: "));
    }

    @Test
    public void laGuiaVaPerDiesIObreLaFitxaDUnPrograma() {
        PlayerActivity tele = obre();
        ListView guia = tele.findViewById(R.id.guia);
        // Amunt: la barra ja hi és, i s'obre la guia; s'espera la guia sencera.
        espera("la guia sencera", () -> {
            prem(tele, KeyEvent.KEYCODE_DPAD_UP);
            if (visible(tele, R.id.panell_guia) && guia.getCount() > 60) return true;
            prem(tele, KeyEvent.KEYCODE_BACK);
            return false;
        });
        assertEquals("1 · La Ràpita TV", text(tele, R.id.guia_titol));
        // The rows mix String day headers, "Avui, " first and "Demà, " later, with Programa rows.
        assertTrue(((String) guia.getItemAtPosition(0)).startsWith("Avui, "));
        boolean dema = false;
        for (int i = 0; i < guia.getCount(); i++) {
            dema |= guia.getItemAtPosition(i) instanceof String && ((String) guia.getItemAtPosition(i)).startsWith("Demà, ");
        }
        assertTrue(dema);

        // Row 1 is the first programme under the first header, and clicking it opens its sheet.
        guia.performItemClick(null, 1, 1);
        assertTrue(visible(tele, R.id.panell_programa));
        Programa programa = (Programa) guia.getItemAtPosition(1);
        assertEquals(programa.titol, text(tele, R.id.prog_info_titol));
        assertFalse(text(tele, R.id.prog_info_desc).isEmpty());
        assertEquals(programa.descripcio, text(tele, R.id.prog_info_desc));
    }

    @Test
    public void laTeclaDAudioTriaLaPista() {
        PlayerActivity tele = obre();
        espera("les pistes", () -> text(tele, R.id.info_despres).contains("Àudio: "));
        // The audio key opens a panel that lists the tracks.
        prem(tele, KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK);
        assertTrue(visible(tele, R.id.panell_audio));
        ListView pistes = tele.findViewById(R.id.llista_audio);
        assertEquals(2, pistes.getCount());
        assertEquals("Castellà · mp4a-latm estèreo", pistes.getItemAtPosition(1));

        pistes.performItemClick(null, 1, 1);
        // A fresh row view from the adapter shows the chosen track with the dot mark.
        View fila = pistes.getAdapter().getView(1, null, pistes);
        assertEquals("●", ((TextView) fila.findViewById(R.id.audio_marca)).getText().toString());
    }

    @Test
    public void elLogoEsMostraIEsDesa() {
        PlayerActivity tele = obre();
        espera("el logo", () -> visible(tele, R.id.info_logo));
        assertNotNull(((ImageView) tele.findViewById(R.id.info_logo)).getDrawable());
        // Fetched logos are also written under the logos folder in the cache.
        File[] desats = new File(tele.getCacheDir(), "logos").listFiles();
        assertTrue(desats != null && desats.length > 0);
    }

    @Test
    public void enrereTancaElsPanellsISurtAmbDosCops() throws InterruptedException {
        PlayerActivity tele = obre();
        prem(tele, KeyEvent.KEYCODE_DPAD_DOWN);
        ListView llista = tele.findViewById(R.id.llista);
        // A long press in the open list opens that channel's guide on top of it.
        llista.getOnItemLongClickListener().onItemLongClick(llista, null, 0, llista.getItemIdAtPosition(0));
        assertTrue(visible(tele, R.id.panell_guia));

        // Back closes the panels one at a time, the newest first.
        prem(tele, KeyEvent.KEYCODE_BACK);
        assertFalse(visible(tele, R.id.panell_guia));
        assertTrue(visible(tele, R.id.panell_llista));
        prem(tele, KeyEvent.KEYCODE_BACK);
        assertFalse(visible(tele, R.id.panell_llista));

        // With no panel open, a single back only arms the exit.
        prem(tele, KeyEvent.KEYCODE_BACK);
        assertFalse(tele.isFinishing());
        // La finestra de 3 s va pel rellotge de veres.
        Thread.sleep(3100);
        // Once the window has lapsed, back arms the exit again instead of finishing; a second
        // press within the window finishes.
        prem(tele, KeyEvent.KEYCODE_BACK);
        assertFalse(tele.isFinishing());
        prem(tele, KeyEvent.KEYCODE_BACK);
        assertTrue(tele.isFinishing());
    }
}
