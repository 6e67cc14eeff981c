package media.larapita.iptv;

import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Baixa i llegeix la guia sencera en XMLTV.
 */
final class GuiaXmltv
{
    /** Temps de lectura que es passa a Xarxa.getFlux. */
    private static final int LECTURA_MS = 30 * 1000;

    /** Quan se n'han llegit tants, es deixa de llegir. */
    private static final int MAX_PROGRAMES = 60_000;

    /** Només es guarden els programes que comencen abans d'aquesta finestra des d'ara. */
    static final long FINESTRA_MS = 4 * 24 * 60 * 60 * 1000L;

    private GuiaXmltv() {}

    /** Els streamId de cada epgId; els canals sense epgId no hi són. */
    static Map<String, List<Integer>> perEpgId(List<Canal> canals)
    {
        // Diversos canals poden compartir epgId, i cada programe s'afegeix a tots.
        Map<String, List<Integer>> mapa = new HashMap<>();
        for (Canal c : canals)
        {
            if (c.epgId == null || c.epgId.isEmpty()) continue;

            List<Integer> ids = mapa.get(c.epgId);
            if (ids == null)
            {
                ids = new ArrayList<>();
                mapa.put(c.epgId, ids);
            }
            ids.add(c.streamId);
        }
        return mapa;
    }

    /**
     * @return mapa d'streamId a programes que acaben després d'ara i comencen abans de
     *         {@link #FINESTRA_MS}, ordenats per inici, o {@code null} si no s'ha pogut baixar ni llegir.
     */
    static Map<Integer, List<Programa>> baixa(String url,
                                                     Map<String, List<Integer>> canalsPerEpgId,
                                                     long ara)
    {
        long inici = SystemClock.elapsedRealtime();
        Map<Integer, List<Programa>> guia = Xarxa.getFlux(
                url, LECTURA_MS,
                flux -> llegeix(flux, canalsPerEpgId, ara)
        );

        if (guia != null)
        {
            int quants = 0;
            for (List<Programa> p : guia.values()) quants += p.size();
            Log.i("LarapitaIptv", "guia sencera: " + quants + " programes de " + guia.size()
                    + " canals en " + (SystemClock.elapsedRealtime() - inici) + " ms");
        }
        return guia;
    }

    /** Llegeix l'XMLTV d'un flux; null si no ho és. */
    static Map<Integer, List<Programa>> llegeix(InputStream flux,
                                                       Map<String, List<Integer>> canalsPerEpgId,
                                                       long ara) throws Exception
    {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        p.setInput(flux, null);

        long limit = ara + FINESTRA_MS;
        Map<Integer, List<Programa>> res = new HashMap<>();
        // Indica si s'ha vist l'etiqueta <tv>; sense ella el flux no es considera XMLTV, encara
        // que sigui XML vàlid.
        boolean esXmltv = false;
        int n = 0;

        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next())
        {
            if (ev != XmlPullParser.START_TAG) continue;
            String et = p.getName();

            if ("tv".equals(et))
            {
                esXmltv = true;
                continue;
            }
            if (!"programme".equals(et)) continue;

            // Sense atribut channel queda "", que no és mai una clau de perEpgId, i per això el
            // programe se salta.
            String epgId = atribut(p, "channel");
            List<Integer> ids = canalsPerEpgId.get(epgId);

            long inici = instant(p.getAttributeValue(null, "start"));
            long fi = instant(p.getAttributeValue(null, "stop"));

            // canal que no és a la llista, hores no vàlides o fora de la finestra
            if (ids == null || inici <= 0 || fi <= inici || fi <= ara || inici >= limit)
            {
                // Cal consumir el programme sencer; si no, els seus fills es llegirien a la volta
                // següent del bucle.
                salta(p);
                continue;
            }

            String[] tx = titolIDescripcio(p);
            // El mateix objecte va a tots els streamId amb aquest epgId; no se'n fa cap còpia.
            Programa prog = new Programa(inici, fi, tx[0], tx[1]);

            for (int id : ids)
            {
                List<Programa> llista = res.get(id);
                if (llista == null)
                {
                    llista = new ArrayList<>();
                    res.put(id, llista);
                }
                llista.add(prog);
            }

            // Compta els programes de l'XML que s'han acceptat, no les entrades de les llistes: un
            // programe de tres canals compta per un.
            if (++n >= MAX_PROGRAMES)
            {
                Log.w("LarapitaIptv", "la guia sencera passa de " + MAX_PROGRAMES + " programes; es talla aqui");
                break;
            }
        }

        if (!esXmltv)
        {
            Log.w("LarapitaIptv", "la guia sencera no es un XMLTV");
            return null;
        }

        // L'XMLTV no garanteix l'ordre, i Guia.deLaSencera necessita que l'últim element sigui el
        // que acaba més tard.
        for (List<Programa> llista : res.values())
            Collections.sort(llista, (a, b) -> Long.compare(a.inici, b.inici));
        return res;
    }

    /**
     * Una hora XMLTV en mil·lisegons des de 1970.
     *
     * @param xmltv "AAAAMMDDhhmmss", amb un desplaçament "+hhmm" o "-hhmm" opcional
     * @return 0 si no és vàlida
     */
    static long instant(String xmltv)
    {
        if (xmltv == null) return 0;
        String s = xmltv.trim();
        // Un valor més curt que "AAAAMMDDhhmmss" torna 0, i el crida tracta 0 com una hora no
        // vàlida.
        if (s.length() < 14) return 0;

        int anys      = xifres(s, 0, 4);
        int mes       = xifres(s, 4, 6);
        int dia       = xifres(s, 6, 8);
        int hores     = xifres(s, 8, 10);
        int minuts    = xifres(s, 10, 12);
        int segons    = xifres(s, 12, 14);
        // Només es comproven els intervals; el 31 de febrer passa i cau al 3 de març. El segon 60
        // s'admet per als segons intercalars.
        if (anys < 1970 || mes < 1 || mes > 12 || dia < 1 || dia > 31
                || hores < 0 || hores > 23 || minuts < 0 || minuts > 59
                || segons < 0 || segons > 60) return 0;

        long seg = diesDesDe1970(anys, mes, dia) * 86400
                + hores * 3600L + minuts * 60L + segons;

        // desplaçament horari, si n'hi ha: es passa a UTC
        String fus = s.substring(14).trim();
        if (fus.length() >= 5 && (fus.charAt(0) == '+' || fus.charAt(0) == '-'))
        {
            int fh = xifres(fus, 1, 3);
            int fm = xifres(fus, 3, 5);
            // Un desplaçament amb xifres que no ho són s'ignora i l'hora es pren com a UTC.
            if (fh >= 0 && fm >= 0)
            {
                long off = fh * 3600L + fm * 60L;
                // Per passar a UTC es resta el desplaçament: 20240101120000 +0100 dona les 11:00
                // UTC.
                seg -= fus.charAt(0) == '-' ? -off : off;
            }
        }
        return seg * 1000L;
    }

    /** Dies des de l'1 de gener de 1970 d'una data del calendari gregorià. */
    static long diesDesDe1970(int any, int mes, int dia)
    {
        // Compta l'any des de març, perquè el 29 de febrer caigui al final de l'any; gener i
        // febrer passen a l'any anterior.
        int y = mes <= 2 ? any - 1 : any;
        long era = (y >= 0 ? y : y - 399) / 400;
        long yoe = y - era * 400;
        // Dia de l'any comptat des de l'1 de març; per exemple, el març dona 0 i el gener 306.
        long doy = (153L * (mes + (mes > 2 ? -3 : 9)) + 2) / 5 + dia - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        // 719468 és el nombre de dies que hi ha entre el 0000-03-01 i el 1970-01-01;
        // diesDesDe1970(1970,1,1) dona 0.
        return era * 146097 + doe - 719468;
    }

    /** El número que fan les xifres de desde a fins, o -1 si no n'hi ha prou o alguna no ho és. */
    private static int xifres(String s, int desde, int fins)
    {
        if (fins > s.length()) return -1;
        int r = 0;
        for (int i = desde; i < fins; i++)
        {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return -1;
            r = r * 10 + (c - '0');
        }
        return r;
    }

    private static String atribut(XmlPullParser p, String nom)
    {
        String v = p.getAttributeValue(null, nom);
        return v == null ? "" : v.trim();
    }

    /** El primer title i el primer desc fills directes del programme; llegeix fins al seu final. */
    private static String[] titolIDescripcio(XmlPullParser p) throws Exception
    {
        String titol = null, desc = null;
        int fons = 1;
        while (fons > 0)
        {
            int ev = p.next();
            if (ev == XmlPullParser.START_TAG)
            {
                String n = p.getName();
                // Només es fixa en els fills de primer nivell; text() consumeix l'etiqueta fins al
                // final, sense canviar fons. Qualsevol altra etiqueta, o un segon title, augmenta
                // fons i el seu END_TAG el torna a baixar.
                if (fons == 1 && titol == null && "title".equals(n)) titol = text(p);
                else if (fons == 1 && desc == null && "desc".equals(n)) desc = text(p);
                else fons++;
            }
            else if (ev == XmlPullParser.END_TAG) fons--;
            else if (ev == XmlPullParser.END_DOCUMENT) break;
        }
        return new String[]{titol == null ? "" : titol.trim(), desc == null ? "" : desc.trim()};
    }

    /** Tot el text de l'etiqueta actual, fins al seu final. */
    private static String text(XmlPullParser p) throws Exception
    {
        StringBuilder buf = new StringBuilder();
        int fons = 1;
        while (fons > 0)
        {
            int ev = p.next();
            if (ev == XmlPullParser.TEXT) buf.append(p.getText());
            else if (ev == XmlPullParser.START_TAG) fons++;
            else if (ev == XmlPullParser.END_TAG) fons--;
            else if (ev == XmlPullParser.END_DOCUMENT) break;
        }
        return buf.toString();
    }

    /** Salta l'etiqueta actual amb tot el que conté. */
    private static void salta(XmlPullParser p) throws Exception
    {
        int fons = 1;
        while (fons > 0)
        {
            int ev = p.next();
            if (ev == XmlPullParser.START_TAG) fons++;
            else if (ev == XmlPullParser.END_TAG) fons--;
            else if (ev == XmlPullParser.END_DOCUMENT) break;
        }
    }
}
