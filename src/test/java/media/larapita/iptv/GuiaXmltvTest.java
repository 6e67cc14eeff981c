/*
 * Tests how GuiaXmltv reads XMLTV times and documents. instant turns a fourteen-digit timestamp
 * with an optional offset into epoch milliseconds, and gives 0 for anything it cannot read.
 * llegeix reads a stream against the channels grouped by perEpgId and keeps, for each channel, the
 * programmes not yet over within a four-day window, sorted by start.
 */
package media.larapita.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Les hores XMLTV, la finestra de quatre dies i l'ordre dels programes. */
@RunWith(RobolectricTestRunner.class)
public class GuiaXmltvTest {

    @Test
    public void lesHoresTenenEnCompteElFusIRefusenLesDolentes() {
        // Without an offset the string is read as UTC.
        long utc = GuiaXmltv.instant("20260801120000");
        assertEquals(1_785_585_600_000L, utc);
        // An offset of +0200 means the clock is two hours ahead of UTC, so the instant is two
        // hours earlier; -0130 gives an instant 90 minutes later.
        assertEquals(utc - 2 * 3_600_000L, GuiaXmltv.instant("20260801120000 +0200"));
        assertEquals(utc + 90 * 60_000L, GuiaXmltv.instant("20260801120000 -0130"));
        // A month of 13 and a ten-digit string both give 0, and so does null.
        assertEquals(0, GuiaXmltv.instant("20261301120000"));
        assertEquals(0, GuiaXmltv.instant("2026080112"));
        assertEquals(0, GuiaXmltv.instant(null));
    }

    /**
     * The first two channels share one EPG id and the third has none, so the third can never get
     * programmes. The result is keyed by each channel's second constructor argument.
     */
    private static Map<Integer, List<Programa>> llegeix(String xml, long ara) throws Exception {
        Canal a = new Canal(1, 11, "A", "", "a.cat");
        Canal b = new Canal(2, 12, "B", "", "a.cat");
        Canal c = new Canal(3, 13, "C", "", "");
        return GuiaXmltv.llegeix(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                GuiaXmltv.perEpgId(List.of(a, b, c)), ara);
    }

    /**
     * Start and stop carry a +0000 offset, and the description is "De " plus the title.
     */
    private static String programa(String inici, String fi, String canal, String titol) {
        return "<programme start=\"" + inici + " +0000\" stop=\"" + fi + " +0000\" channel=\"" + canal
                + "\"><title>" + titol + "</title><desc>De " + titol + "</desc></programme>";
    }

    @Test
    public void esGuardaLaFinestraEnOrdrePerACadaCanalDelMateixEpg() throws Exception {
        long ara = GuiaXmltv.instant("20260801120000");
        String xml = "<tv>"
                + programa("20260801130000", "20260801140000", "a.cat", "Segon")
                + programa("20260801113000", "20260801123000", "a.cat", "Primer")
                + programa("20260801100000", "20260801120000", "a.cat", "Acabat")
                + programa("20260805120000", "20260805130000", "a.cat", "Massa lluny")
                + programa("20260801120000", "20260801130000", "altre", "D'un altre")
                + "</tv>";
        Map<Integer, List<Programa>> guia = llegeix(xml, ara);
        // Only the two channels that share the id get entries.
        assertEquals(2, guia.size());
        List<Programa> programes = guia.get(11);
        assertEquals(2, programes.size());
        assertEquals("Primer", programes.get(0).titol);
        assertEquals("De Primer", programes.get(0).descripcio);
        assertEquals("Segon", programes.get(1).titol);
        // Both channels with the same EPG id get equal lists.
        assertEquals(programes, guia.get(12));
    }

    @Test
    public void unDocumentQueNoEsXmltvNoDonaGuia() throws Exception {
        // The root element is not tv, so llegeix returns null rather than an empty map.
        assertNull(llegeix("<rss><programme/></rss>", 0));
    }
}
