/*
 * Checks the cache rules of Guia through its public calls alone: when a channel's own guide or the
 * whole guide must be requested, how long each answer counts, and which arrivals are kept. Every
 * case passes the clock in explicitly as ARA plus minutes, so no test depends on real time.
 */
package media.larapita.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Quan es demana la guia d'un canal i la sencera, i què se'n fa quan arriba. */
@RunWith(RobolectricTestRunner.class)
public class GuiaTest {

    /**
     * Fixed clock value in milliseconds; only the differences from it matter.
     */
    private static final long ARA = 1_800_000_000_000L;
    private static final long MINUT = 60_000L;

    /**
     * The title is "P" plus the start time, so an assertion can tell which programme came back.
     */
    private static Programa programa(long inici, long fi) {
        return new Programa(inici, fi, "P" + inici, "");
    }

    @Test
    public void laGuiaDUnCanalEsDemanaUnSolCopIDuraDeuMinuts() {
        Guia guia = new Guia();
        assertTrue(guia.calDemanar(5, ARA));
        // Marking a request as in flight stops a second request for the same channel, even at the
        // same instant.
        guia.marcaDemanant(5);
        assertFalse(guia.calDemanar(5, ARA));

        guia.posa(5, List.of(programa(ARA - MINUT, ARA + MINUT)), ARA);
        // A channel guide stored at ARA still counts at exactly ten minutes later and expires one
        // millisecond after that.
        assertFalse(guia.calDemanar(5, ARA + 10 * MINUT));
        assertTrue(guia.calDemanar(5, ARA + 10 * MINUT + 1));
        assertEquals("P" + (ARA - MINUT), guia.actual(5, ARA).titol);
        // The programme runs from one minute before ARA to one minute after it, and at its end
        // instant actual gives null, so the end is exclusive.
        assertNull(guia.actual(5, ARA + MINUT));
    }

    @Test
    public void laSenceraEsRefaCadaSisHoresIEsTornaAProvarALaMitjaHora() {
        Guia guia = new Guia();
        assertTrue(guia.calSencera(ARA));
        // marcaBaixantSencera returns a generation that must be handed back to posaSencera; while
        // the download is marked, calSencera stays false even an hour later.
        long generacio = guia.marcaBaixantSencera(ARA);
        assertFalse(guia.calSencera(ARA + 60 * MINUT));

        // No ha arribat: es torna a provar passada mitja hora.
        guia.posaSencera(null, ARA, generacio);
        assertFalse(guia.calSencera(ARA + 30 * MINUT));
        assertTrue(guia.calSencera(ARA + 30 * MINUT + 1));

        generacio = guia.marcaBaixantSencera(ARA);
        guia.posaSencera(Map.of(5, List.of(programa(ARA, ARA + 600 * MINUT))), ARA, generacio);
        // A stored whole guide lasts six hours: calSencera is false one millisecond before 360
        // minutes and true at 360 minutes.
        assertFalse(guia.calSencera(ARA + 360 * MINUT - 1));
        assertTrue(guia.calSencera(ARA + 360 * MINUT));
        // Amb la sencera no cal demanar la del canal.
        assertTrue(guia.teSencera(5, ARA));
        assertFalse(guia.calDemanar(5, ARA));
    }

    @Test
    public void unaBaixadaDAbansDeBuidarEsDescartaIUnaSenceraAcabadaNoCompta() {
        Guia guia = new Guia();
        long generacio = guia.marcaBaixantSencera(ARA);
        guia.buida();
        // This download was marked before buida, so its arrival is discarded and the channel has
        // no whole guide.
        guia.posaSencera(Map.of(5, List.of(programa(ARA, ARA + MINUT))), ARA, generacio);
        assertFalse(guia.teSencera(5, ARA));

        generacio = guia.marcaBaixantSencera(ARA);
        // This whole guide holds only a programme that ended before ARA, so teSencera stays false
        // for the channel.
        guia.posaSencera(Map.of(5, List.of(programa(ARA - 2 * MINUT, ARA - MINUT))), ARA, generacio);
        guia.posa(5, List.of(programa(ARA, ARA + MINUT)), ARA);
        assertFalse(guia.teSencera(5, ARA));
        // queden keeps only the programme from the per-channel posa, the one starting at ARA.
        assertEquals(1, guia.queden(5, ARA).size());
        assertEquals(ARA, guia.queden(5, ARA).get(0).inici);
    }
}
