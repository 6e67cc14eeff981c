/*
 * Stand-in for the Xtream Codes server, which can't be had here: player_api.php
 * (get_live_streams, get_short_epg, get_simple_data_table), xmltv.php, get.php?type=m3u_plus, the
 * streams, the channel logos, and the list (/l/TESTIMONI/) and channel-token (/t/TOKEN/) paths of
 * an account with a testimoni. Channels and programme titles come from stubs/dades.json; the
 * programmes are laid out in 30-minute slots from an hour ago to two days ahead, so the guide is
 * always current. Every stream is the short clip stubs/canal.ts (video and two audio languages).
 * It also answers as the tunnel's doors: port 8081 on the first address of each tunnel network.
 */
package media.larapita.iptv.stubs;

import static media.larapita.iptv.stubs.Servidors.consulta;
import static media.larapita.iptv.stubs.Servidors.manega;
import static media.larapita.iptv.stubs.Servidors.respon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServidorXtream {

    private static final long FRANJA_MS = 30 * 60 * 1000L;

    private final HttpServer servidor;
    private final JSONObject dades;
    /** El testimoni de canal de cada testimoni de llista. */
    private final Map<String, String> testimonisDeCanal = new ConcurrentHashMap<>();
    private final SecureRandom atzar = new SecureRandom();

    /** Les portes del túnel: el mateix servidor a les xarxes de les entrades. */
    private final List<HttpServer> portes = new ArrayList<>();

    ServidorXtream(JSONObject dades, HttpServer servidor) throws Exception {
        this.dades = dades;
        this.servidor = servidor;
        servidor.createContext("/", manega(this::atén));
        JSONArray comptes = dades.getJSONArray("comptes");
        for (int i = 0; i < comptes.length(); i++) {
            JSONArray xarxes = comptes.getJSONObject(i).optJSONArray("tunel");
            for (int j = 0; xarxes != null && j < xarxes.length(); j++) {
                // La porta és la primera adreça de la xarxa, al port 8081.
                String xarxa = xarxes.getString(j);
                String porta = xarxa.substring(0, xarxa.lastIndexOf('.')) + ".1";
                HttpServer servidorPorta = Servidors.servidor(InetAddress.getByName(porta), 8081);
                servidorPorta.createContext("/", manega(this::atén));
                portes.add(servidorPorta);
            }
        }
    }

    /** Tanca les portes del túnel, com si el balancejador caigués. */
    public void tancaPortes() {
        for (HttpServer porta : portes) porta.stop(0);
        portes.clear();
    }

    public String adreca() {
        return Servidors.adreca(servidor);
    }

    public void atura() {
        servidor.stop(0);
        tancaPortes();
    }

    private void atén(HttpExchange e) throws Exception {
        String cami = e.getRequestURI().getPath();
        Map<String, String> q = consulta(e);
        String[] parts = cami.split("/");
        if (cami.equals("/player_api.php") || cami.equals("/xmltv.php")) {
            JSONObject compte = compte(q.get("username"), q.get("password"));
            if (compte == null) {
                respon(e, 401, new JSONObject().put("user_info", new JSONObject().put("auth", 0)));
            } else if (cami.equals("/xmltv.php")) {
                respon(e, 200, "application/xml; charset=utf-8", xmltv());
            } else {
                api(e, q);
            }
        } else if (parts.length == 4 && parts[1].equals("l") && compteAmbTestimoni(parts[2]) != null) {
            switch (parts[3]) {
                case "player_api.php" -> api(e, q);
                case "get.php" -> respon(e, 200, "audio/x-mpegurl", m3u(e, testimoniDeCanal(parts[2])));
                case "proves" -> respon(e, 200, proves(e));
                default -> respon(e, 404, "text/plain", "no hi és");
            }
        } else if (parts.length == 4 && parts[1].equals("t") && testimonisDeCanal.containsValue(parts[2])) {
            if (parts[3].equals("xmltv.php")) respon(e, 200, "application/xml; charset=utf-8", xmltv());
            else flux(e, parts[3]);
        } else if (parts.length == 5 && parts[1].equals("live") && compte(parts[2], parts[3]) != null) {
            flux(e, parts[4]);
        } else if (parts.length == 3 && parts[1].equals("logo")) {
            logo(e, parts[2]);
        } else if (cami.equals("/baixada")) {
            respon(e, 200, "application/octet-stream", new byte[Integer.parseInt(q.getOrDefault("bytes", "0"))]);
        } else {
            respon(e, 404, "text/plain", "no hi és");
        }
    }

    private JSONObject compte(String usuari, String contrasenya) throws Exception {
        JSONArray comptes = dades.getJSONArray("comptes");
        for (int i = 0; i < comptes.length(); i++) {
            JSONObject compte = comptes.getJSONObject(i);
            if (compte.getString("usuari").equals(usuari) && compte.getString("contrasenya").equals(contrasenya)
                    && "actiu".equals(compte.optString("estat"))) {
                return compte;
            }
        }
        return null;
    }

    private JSONObject compteAmbTestimoni(String testimoni) throws Exception {
        JSONArray comptes = dades.getJSONArray("comptes");
        for (int i = 0; i < comptes.length(); i++) {
            JSONObject compte = comptes.getJSONObject(i);
            if (compte.optString("testimoni").equals(testimoni) && "actiu".equals(compte.optString("estat"))) {
                return compte;
            }
        }
        return null;
    }

    private String testimoniDeCanal(String testimoni) {
        return testimonisDeCanal.computeIfAbsent(testimoni, t -> "c" + Long.toHexString(atzar.nextLong()));
    }

    // ── player_api.php ───────────────────────────────────────────────────

    private void api(HttpExchange e, Map<String, String> q) throws Exception {
        String accio = q.getOrDefault("action", "");
        if (accio.equals("get_live_streams")) {
            JSONArray canals = new JSONArray();
            JSONArray tots = dades.getJSONArray("canals");
            for (int i = 0; i < tots.length(); i++) {
                JSONObject canal = tots.getJSONObject(i);
                canals.put(new JSONObject()
                        .put("num", canal.getInt("num"))
                        .put("name", canal.getString("nom"))
                        .put("stream_id", streamId(i))
                        .put("stream_icon", "http://" + e.getRequestHeaders().getFirst("Host") + "/logo/" + streamId(i) + ".png")
                        .put("epg_channel_id", canal.getString("epg")));
            }
            respon(e, 200, "application/json; charset=utf-8", canals.toString());
            return;
        }
        int canal = index(Integer.parseInt(q.getOrDefault("stream_id", "0")));
        if (canal < 0 || dades.getJSONArray("canals").getJSONObject(canal).getString("epg").isEmpty()
                || !(accio.equals("get_short_epg") || accio.equals("get_simple_data_table"))) {
            respon(e, 200, new JSONObject().put("epg_listings", new JSONArray()));
            return;
        }
        long ara = System.currentTimeMillis();
        int limit = accio.equals("get_short_epg") ? Integer.parseInt(q.getOrDefault("limit", "4")) : Integer.MAX_VALUE;
        JSONArray llista = new JSONArray();
        for (long[] franja : franges(ara)) {
            if (llista.length() >= limit) break;
            if (limit != Integer.MAX_VALUE && franja[1] <= ara) continue;
            // Programme titles and descriptions are not a real guide: they are taken in turn from
            // the data file's list, offset by the channel index, so the same few entries repeat
            // across channels and slots.
            JSONObject programa = programa(canal, franja[0]);
            llista.put(new JSONObject()
                    .put("title", base64(programa.getString("titol")))
                    .put("description", base64(programa.getString("descripcio")))
                    .put("start_timestamp", franja[0] / 1000)
                    .put("stop_timestamp", franja[1] / 1000));
        }
        respon(e, 200, new JSONObject().put("epg_listings", llista));
    }

    private static int streamId(int index) {
        return 1001 + index;
    }

    private int index(int streamId) throws Exception {
        int index = streamId - 1001;
        return index >= 0 && index < dades.getJSONArray("canals").length() ? index : -1;
    }

    /** Les franges de mitja hora, d'una hora abans d'ara fins a dos dies després. */
    private static List<long[]> franges(long ara) {
        List<long[]> franges = new ArrayList<>();
        for (long inici = ara / FRANJA_MS * FRANJA_MS - 2 * FRANJA_MS; inici < ara + 48 * 60 * 60 * 1000L; inici += FRANJA_MS) {
            franges.add(new long[]{inici, inici + FRANJA_MS});
        }
        return franges;
    }

    /** El programa d'un canal en una franja: els títols de les dades, un darrere l'altre. */
    private JSONObject programa(int canal, long inici) throws Exception {
        JSONArray programes = dades.getJSONArray("programes");
        return programes.getJSONObject((int) ((inici / FRANJA_MS + canal) % programes.length()));
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    // ── Guia, llista i fluxos ────────────────────────────────────────────

    private String xmltv() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        JSONArray canals = dades.getJSONArray("canals");
        for (int i = 0; i < canals.length(); i++) {
            String epg = canals.getJSONObject(i).getString("epg");
            if (epg.isEmpty()) continue;
            xml.append("  <channel id=\"").append(escapa(epg)).append("\"><display-name>")
                    .append(escapa(canals.getJSONObject(i).getString("nom"))).append("</display-name></channel>\n");
            for (long[] franja : franges(System.currentTimeMillis())) {
                JSONObject programa = programa(i, franja[0]);
                xml.append("  <programme start=\"").append(format.format(new Date(franja[0])))
                        .append("\" stop=\"").append(format.format(new Date(franja[1])))
                        .append("\" channel=\"").append(escapa(epg)).append("\"><title>")
                        .append(escapa(programa.getString("titol"))).append("</title><desc>")
                        .append(escapa(programa.getString("descripcio"))).append("</desc></programme>\n");
            }
        }
        return xml.append("</tv>\n").toString();
    }

    private static String escapa(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String m3u(HttpExchange e, String testimoniDeCanal) throws Exception {
        String origen = "http://" + e.getRequestHeaders().getFirst("Host");
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        JSONArray canals = dades.getJSONArray("canals");
        for (int i = 0; i < canals.length(); i++) {
            JSONObject canal = canals.getJSONObject(i);
            m3u.append("#EXTINF:-1 tvg-id=\"").append(canal.getString("epg")).append("\" tvg-name=\"")
                    .append(canal.getString("nom")).append("\",").append(canal.getString("nom")).append('\n')
                    .append(origen).append("/t/").append(testimoniDeCanal).append('/').append(streamId(i)).append(".ts\n");
        }
        return m3u.toString();
    }

    /** Les adreces de baixada de prova de cada balancejador. */
    private JSONObject proves(HttpExchange e) throws Exception {
        String origen = "http://" + e.getRequestHeaders().getFirst("Host");
        JSONArray balancejadors = new JSONArray();
        for (String lb : new String[]{"lb1", "lb2"}) {
            String adreca = origen + "/baixada?bytes=2000000&lb=" + lb;
            balancejadors.put(new JSONObject().put("lb", lb).put("https", adreca).put("tunel", adreca));
        }
        return new JSONObject().put("balancejadors", balancejadors);
    }

    private void flux(HttpExchange e, String fitxer) throws Exception {
        if (!fitxer.endsWith(".ts") || index(Integer.parseInt(fitxer.replace(".ts", ""))) < 0) {
            respon(e, 404, "text/plain", "cap canal");
            return;
        }
        // Every channel gets the same short clip read from stubs/canal.ts, the same bytes each
        // time, whereas a real Xtream Codes server streams each channel's own live broadcast.
        respon(e, 200, "video/mp2t", Files.readAllBytes(Path.of("stubs/canal.ts")));
    }

    /** El logo d'un canal: un rectangle del color del canal. */
    private void logo(HttpExchange e, String fitxer) throws Exception {
        int canal = index(Integer.parseInt(fitxer.replace(".png", "")));
        if (canal < 0) {
            respon(e, 404, "text/plain", "cap logo");
            return;
        }
        // The logo is drawn here as a plain 96×64 rectangle in the channel's colour from the data
        // file, whereas a real Xtream Codes server gives back the channel's own stored icon image.
        BufferedImage imatge = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        int color = Color.decode(dades.getJSONArray("canals").getJSONObject(canal).getString("color")).getRGB();
        for (int x = 0; x < 96; x++) for (int y = 0; y < 64; y++) imatge.setRGB(x, y, color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(imatge, "png", png);
        respon(e, 200, "image/png", png.toByteArray());
    }
}
