package media.larapita.iptv;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Un programa de la guia; les hores en mil·lisegons des de 1970.
 */
final class Programa
{
    final long inici;
    final long fi;
    final String titol;
    final String descripcio;

    Programa(long inici, long fi, String titol, String descripcio)
    {
        this.inici = inici;
        this.fi = fi;
        this.titol = titol;
        this.descripcio = descripcio;
    }

    boolean enMarxa(long ara)
    {
        return ara >= inici && ara < fi;
    }

    /** Minuts que falten per acabar, mai negatius. */
    int minutsRestants(long ara)
    {
        // La divisió entera arrodoneix cap avall: si falten 90 segons, torna 1.
        long min = (fi - ara) / 60_000;
        return (int) Math.max(0, min);
    }

    /** Percentatge fet, del 0 al 100. */
    int progres(long ara)
    {
        long dur = fi - inici;
        if (dur <= 0) return 0;
        // Fora del programa queda fixat als límits: abans de l'inici dona 0 i després del final
        // dona 100.
        long fet = Math.min(Math.max(ara - inici, 0), dur);
        return (int) (fet * 100 / dur);
    }

    /** Els programes d'una llista JSON, ordenats per inici; es salten els que no tenen hores. */
    static List<Programa> desDeJson(JSONArray arr)
    {
        List<Programa> res = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++)
        {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;

            long inici = segons(o, "start_timestamp");
            long fi = segons(o, "stop_timestamp");
            // segons() torna 0 quan el camp falta o no és positiu, i un programa així se salta.
            if (inici == 0 || fi == 0) continue;

            res.add(new Programa(
                    inici,
                    fi,
                    descodifica(o.optString("title", "")),
                    descodifica(o.optString("description", ""))
            ));
        }
        res.sort((a, b) -> Long.compare(a.inici, b.inici));
        return res;
    }

    /** Un camp en segons, passat a mil·lisegons; 0 si no hi és o no és positiu. */
    private static long segons(JSONObject o, String camp)
    {
        long v = o.optLong(camp, 0L);
        return v > 0 ? v * 1000L : 0L;
    }

    /** El text ve en Base64; si no es pot descodificar, es torna tal com ve. */
    private static String descodifica(String s)
    {
        if (s == null || s.isEmpty()) return "";
        try
        {
            // Un text que no és Base64 però sí que en té la forma es descodifica igual i dona uns
            // bytes sense sentit; només el que fa fallar Base64.decode es torna tal com ve.
            return new String(Base64.decode(s, Base64.DEFAULT), "UTF-8").trim();
        }
        catch (IllegalArgumentException | UnsupportedEncodingException e)
        {
            return s;
        }
    }
}
