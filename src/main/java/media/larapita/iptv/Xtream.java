package media.larapita.iptv;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parla amb un servidor Xtream Codes (XC): llista de canals, guia EPG i les
 * url de reproducció i de guia, passant pel tunel si el servei porta testimoni.
 */
final class Xtream {

    private Xtream() {
    }

    /** Canals de directe. */
    static List<Canal> canals(Config config, Api.Servei servei) {
        // An empty tunnel is fine here, because api() ignores it when the service has no token.
        String tunel = servei.ambTestimoni() ? Tunel.base(servei) : "";
        String url = api(servei, tunel, "get_live_streams", "");
        Xarxa.Resposta resposta = Xarxa.get(url, "");
        if (resposta == null || !resposta.ok()) {
            return Collections.emptyList();
        }
        List<Canal> canals;
        try {
            canals = Canal.desDeJson(new JSONArray(resposta.cos));
        } catch (JSONException e) {
            Log.w(Xarxa.TAG, "get_live_streams no ha tornat una llista: " + tallat(resposta.cos));
            return Collections.emptyList();
        }
        // Only a non-empty channel list triggers the extra m3u_plus request. Failing to find a
        // token keeps any token saved earlier.
        if (servei.ambTestimoni() && !canals.isEmpty()) {
            // El testimoni de canal es treu de la m3u_plus i es desa per a flux() i urlGuia().
            String testimoni = testimoniDeCanal(tunel);
            if (!testimoni.isEmpty()) {
                config.desaTestimoniDeCanal(servei.testimoni, testimoni);
            }
        }
        return canals;
    }

    /** Primer testimoni que surt en una URL de canal (/t/testimoni/) de la m3u_plus. */
    private static String testimoniDeCanal(String tunel) {
        Xarxa.Resposta resposta = Xarxa.get(tunel + "get.php?type=m3u_plus", "");
        if (resposta == null || !resposta.ok()) {
            return "";
        }
        for (String linia : resposta.cos.split("\n")) {
            int posicio = linia.indexOf("/t/");
            if (linia.startsWith("http") && posicio > 0) {
                int inici = posicio + 3;
                int fi = linia.indexOf('/', inici);
                if (fi > inici) {
                    return linia.substring(inici, fi);
                }
            }
        }
        Log.w(Xarxa.TAG, "la m3u_plus no porta cap URL de canal amb testimoni");
        return "";
    }

    /** Guia curta d'un canal (els propers programes). */
    static List<Programa> guia(Api.Servei servei, int streamId, int limit) {
        String tunel = Tunel.base(servei);
        String params = "&stream_id=" + streamId + "&limit=" + limit;
        Xarxa.Resposta resposta = Xarxa.get(api(servei, tunel, "get_short_epg", params), "");
        if (resposta == null || !resposta.ok()) {
            return Collections.emptyList();
        }
        try {
            JSONObject dada = new JSONObject(resposta.cos);
            return Programa.desDeJson(dada.optJSONArray("epg_listings"));
        } catch (JSONException | NullPointerException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Guia d'un canal amb get_simple_data_table, només amb els programes que
     * acaben després de {@code desde}.
     */
    static List<Programa> guiaCompleta(Api.Servei servei, int streamId, long desde) {
        String tunel = Tunel.base(servei);
        String url = api(servei, tunel, "get_simple_data_table", "&stream_id=" + streamId);
        Xarxa.Resposta resposta = Xarxa.get(url, "");
        if (resposta == null || !resposta.ok()) {
            return Collections.emptyList();
        }
        try {
            JSONObject dada = new JSONObject(resposta.cos);
            List<Programa> tots = Programa.desDeJson(dada.optJSONArray("epg_listings"));
            List<Programa> futurs = new ArrayList<>();
            for (Programa programa : tots) {
                // Programmes that end exactly at desde are dropped. Only strictly later ends are
                // kept.
                if (programa.fi > desde) {
                    futurs.add(programa);
                }
            }
            return futurs;
        } catch (JSONException | NullPointerException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Url de reproducció d'un canal: pel tunel amb el testimoni de canal si el
     * servei en porta, i l'XC directe en cas contrari. Buida si no hi ha
     * testimoni de canal desat.
     */
    static String flux(Config config, Api.Servei servei, int streamId) {
        if (!servei.ambTestimoni()) {
            return servei.server + "/live/" + codifica(servei.usuari) + "/"
                    + codifica(servei.contrasenya) + "/" + streamId + ".ts";
        }
        String testimoni = config.testimoniDeCanal(servei.testimoni);
        // With no saved channel token there is no way to build a tunnel URL. The empty string must
        // be checked by the caller.
        if (testimoni.isEmpty()) {
            return "";
        }
        return origen(Tunel.base(servei)) + "/t/" + testimoni + "/" + streamId + ".ts";
    }

    /** La url de la guia XML completa, pel tunel o per l'XC directe com a flux(). */
    static String urlGuia(Config config, Api.Servei servei) {
        if (!servei.ambTestimoni()) {
            return servei.server + "/xmltv.php?username=" + codifica(servei.usuari)
                    + "&password=" + codifica(servei.contrasenya);
        }
        String testimoni = config.testimoniDeCanal(servei.testimoni);
        if (testimoni.isEmpty()) {
            return "";
        }
        return origen(Tunel.base(servei)) + "/t/" + testimoni + "/xmltv.php";
    }

    /** La part del tunel anterior a /l/, o el tunel sense barres finals. */
    private static String origen(String tunel) {
        int fi = tunel.indexOf("/l/");
        return fi > 0 ? tunel.substring(0, fi) : tunel.replaceAll("/+$", "");
    }

    private static String api(Api.Servei servei, String tunel, String accio, String params) {
        if (servei.ambTestimoni()) {
            // The tunnel base is expected to end with "/" and to carry authentication, so no
            // username or password is added.
            return tunel + "player_api.php?action=" + accio + params;
        }
        return servei.server + "/player_api.php?username=" + codifica(servei.usuari)
                + "&password=" + codifica(servei.contrasenya) + "&action=" + accio + params;
    }

    private static String codifica(String valor) {
        try {
            // UTF-8 is always supported, so the fallback to the raw value does not occur in
            // practice.
            return URLEncoder.encode(valor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return valor;
        }
    }

    private static String tallat(String text) {
        // The body is cut to 120 characters to keep log lines short.
        return text == null ? "" : text.substring(0, Math.min(text.length(), 120));
    }
}
