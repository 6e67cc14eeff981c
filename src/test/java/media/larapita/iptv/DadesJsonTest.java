/*
 * Checks how Programa and Canal parse the server's JSON arrays, and that a Canal round-trips
 * through aJson. A title that isn't Base64 is kept as it is. Timestamps given as numbers or
 * strings of seconds become milliseconds, and both lists come back in order.
 */
package media.larapita.iptv;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Programa i Canal tal com arriben del servidor. */
@RunWith(RobolectricTestRunner.class)
public class DadesJsonTest {

    @Test
    public void elsProgramesEsDescodifiquenIEsposenEnOrdre() throws Exception {
        List<Programa> programes = Programa.desDeJson(new JSONArray("["
                + "{\"title\":\"U2Vnb24=\",\"description\":\"\",\"start_timestamp\":200,\"stop_timestamp\":300},"
                + "{\"title\":\"no és base64!\",\"start_timestamp\":\"100\",\"stop_timestamp\":\"200\"},"
                + "{\"title\":\"U2Vuc2UgaG9yZXM=\",\"start_timestamp\":0,\"stop_timestamp\":100}]"));
        // Of three programmes only two remain: the one running from 0 to 100 is dropped, and the
        // one starting at 100 comes first.
        assertEquals(2, programes.size());
        assertEquals("no és base64!", programes.get(0).titol);
        assertEquals(100_000L, programes.get(0).inici);
        assertEquals("Segon", programes.get(1).titol);

        Programa p = programes.get(1);
        assertEquals(0, p.progres(0));
        // 250 s is halfway through 200–300 s, giving 50; before the start progres is 0, and after
        // the end it stays at 100 with no minutes left.
        assertEquals(50, p.progres(250_000L));
        assertEquals(100, p.progres(900_000L));
        assertEquals(0, p.minutsRestants(900_000L));
    }

    @Test
    public void elsCanalsVanPerNumeroISenseIdEsSalten() throws Exception {
        List<Canal> canals = Canal.desDeJson(new JSONArray("["
                + "{\"num\":5,\"stream_id\":50,\"name\":\"Cinc\",\"epg_channel_id\":null},"
                + "{\"stream_id\":0,\"name\":\"Sense id\"},"
                + "{\"stream_id\":30,\"epg_channel_id\":\" tres.cat \"}]"));
        // stream_id 0 is skipped; the entry without num ends up with num 3, sorts before 5, takes
        // its name from stream_id and gets its epg id trimmed.
        assertEquals(2, canals.size());
        assertEquals(3, canals.get(0).num);
        assertEquals("Canal 30", canals.get(0).nom);
        assertEquals("tres.cat", canals.get(0).epgId);
        // A null epg_channel_id becomes an empty string.
        assertEquals("", canals.get(1).epgId);

        // aJson output parses back to the same num, stream id and name.
        Canal desat = Canal.desDeJson(new JSONArray().put(canals.get(1).aJson())).get(0);
        assertEquals(5, desat.num);
        assertEquals(50, desat.streamId);
        assertEquals("Cinc", desat.nom);
    }
}
