/*
 * Stand-in for the manager server, which can't be had here: pairing by code (with the operator's
 * approval at /operador/aprova) and by IPTV account, /app/config with each device's service, the
 * diagnosis targets and the reports it receives, the tunnel registration of an account with a tunnel
 * (its entries give loopback networks, whose doors ServidorXtream opens), and the APK of the version
 * an account is offered.
 * Accounts come from stubs/dades.json; devices, codes and tokens live in memory.
 */
package media.larapita.iptv.stubs;

import static media.larapita.iptv.stubs.Servidors.consulta;
import static media.larapita.iptv.stubs.Servidors.cosJson;
import static media.larapita.iptv.stubs.Servidors.manega;
import static media.larapita.iptv.stubs.Servidors.respon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Gestor {

    private final HttpServer servidor;
    private final JSONObject dades;
    private final ServidorXtream xtream;
    private final SecureRandom atzar = new SecureRandom();

    /** El codi pendent de cada aparell, fins que s'aprova. */
    private final Map<String, String> codis = new ConcurrentHashMap<>();
    /** El token de cada aparell aprovat. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** El compte de cada token. */
    private final Map<String, JSONObject> comptes = new ConcurrentHashMap<>();

    /** Els informes de diagnòstic rebuts. */
    public final List<JSONObject> informes = new CopyOnWriteArrayList<>();

    Gestor(JSONObject dades, HttpServer servidor, ServidorXtream xtream) {
        this.dades = dades;
        this.servidor = servidor;
        this.xtream = xtream;
        servidor.createContext("/app/pair", manega(this::presenta));
        servidor.createContext("/app/pair/estat", manega(this::estat));
        servidor.createContext("/app/pair/credencials", manega(this::credencials));
        servidor.createContext("/operador/aprova", manega(this::aprovaPerCodi));
        servidor.createContext("/app/config", manega(this::config));
        servidor.createContext("/app/diagnostic", manega(this::diagnostic));
        servidor.createContext("/app/trace", e -> respon(e, 200, "text/plain",
                "ip=" + e.getRemoteAddress().getAddress().getHostAddress() + "\ncolo=LOCAL\n"));
        servidor.createContext("/apk/", manega(this::apk));
        servidor.createContext("/tunel/alta", manega(this::altaAlTunel));
    }

    String adreca() {
        return Servidors.adreca(servidor);
    }

    void atura() {
        servidor.stop(0);
    }

    /** El que fa l'operador: aprova l'aparell que mostra aquest codi, amb aquest compte. */
    public String aprova(String codi, String usuari) throws Exception {
        for (Map.Entry<String, String> pendent : codis.entrySet()) {
            if (pendent.getValue().equals(codi)) {
                return aprovaAparell(pendent.getKey(), compte(usuari, null));
            }
        }
        return null;
    }

    private String aprovaAparell(String aparell, JSONObject compte) {
        if (compte == null) return null;
        codis.remove(aparell);
        String token = "tk-" + Long.toHexString(atzar.nextLong());
        String anterior = tokens.put(aparell, token);
        if (anterior != null) comptes.remove(anterior);
        comptes.put(token, compte);
        return token;
    }

    /** El compte amb aquest usuari (i aquesta contrasenya, si no és null); sense usuari, el primer. */
    private JSONObject compte(String usuari, String contrasenya) throws Exception {
        JSONArray tots = dades.getJSONArray("comptes");
        for (int i = 0; i < tots.length(); i++) {
            JSONObject compte = tots.getJSONObject(i);
            boolean esAquest = usuari == null || usuari.isEmpty() || compte.getString("usuari").equals(usuari);
            if (esAquest && (contrasenya == null || compte.getString("contrasenya").equals(contrasenya))) {
                return compte;
            }
        }
        return null;
    }

    // ── Aparellament ─────────────────────────────────────────────────────

    private void presenta(HttpExchange e) throws Exception {
        String aparell = cosJson(e).optString("device_id", "");
        if (aparell.isEmpty()) {
            respon(e, 400, new JSONObject().put("error", "falta device_id"));
            return;
        }
        String token = tokens.get(aparell);
        if (token != null) {
            respon(e, 200, new JSONObject().put("estat", "aprovat").put("token", token));
            return;
        }
        String codi = codis.computeIfAbsent(aparell, a -> String.format("%06d", atzar.nextInt(1_000_000)));
        System.out.println("gestor: l'aparell " + aparell + " mostra el codi " + codi);
        respon(e, 200, new JSONObject().put("estat", "pendent").put("codi", codi));
    }

    private void estat(HttpExchange e) throws Exception {
        String aparell = cosJson(e).optString("device_id", "");
        String token = tokens.get(aparell);
        String codi = codis.get(aparell);
        if (token != null) {
            respon(e, 200, new JSONObject().put("estat", "aprovat").put("token", token));
        } else if (codi != null) {
            respon(e, 200, new JSONObject().put("estat", "pendent").put("codi", codi));
        } else {
            respon(e, 404, new JSONObject().put("estat", "error").put("error", "aparell desconegut"));
        }
    }

    private void credencials(HttpExchange e) throws Exception {
        JSONObject sol = cosJson(e);
        String aparell = sol.optString("device_id", "");
        JSONObject compte = compte(sol.optString("usuari", "-"), sol.optString("contrasenya", ""));
        if (compte == null || aparell.isEmpty()) {
            respon(e, 401, new JSONObject().put("estat", "credencials_incorrectes"));
            return;
        }
        aprovaAparell(aparell, compte);
        respon(e, 200, new JSONObject().put("estat", "aprovat"));
    }

    private void aprovaPerCodi(HttpExchange e) throws Exception {
        Map<String, String> q = consulta(e);
        String token = aprova(q.getOrDefault("codi", ""), q.get("usuari"));
        if (token == null) {
            respon(e, 404, new JSONObject().put("error", "cap aparell mostra aquest codi"));
        } else {
            respon(e, 200, new JSONObject().put("token", token));
        }
    }

    // ── Servei ───────────────────────────────────────────────────────────

    private void config(HttpExchange e) throws Exception {
        String autoritzacio = e.getRequestHeaders().getFirst("Authorization");
        JSONObject compte = autoritzacio == null ? null : comptes.get(autoritzacio.replaceFirst("^Bearer ", ""));
        if (compte == null) {
            respon(e, 401, new JSONObject().put("error", "token desconegut"));
            return;
        }
        JSONObject resposta = new JSONObject();
        if (!"actiu".equals(compte.optString("estat"))) {
            resposta.put("servei", false).put("motiu", compte.optString("estat"));
        } else {
            String testimoni = compte.optString("testimoni", "");
            resposta.put("servei", true)
                    .put("server", xtream.adreca())
                    .put("usuari", compte.getString("usuari"))
                    .put("contrasenya", compte.getString("contrasenya"))
                    .put("client", compte.optString("client"))
                    .put("venciment", compte.optString("venciment"))
                    .put("testimoni", testimoni)
                    .put("llista", testimoni.isEmpty() ? "" : xtream.adreca() + "/l/" + testimoni + "/");
        }
        if (compte.has("tunel")) {
            resposta.put("tunel", new JSONObject().put("alta", adreca() + "/tunel/alta").put("aparell", aparell(compte)));
        }
        JSONObject versio = compte.optJSONObject("versio");
        if (versio != null) {
            resposta.put("app", new JSONObject()
                    .put("codi", versio.getInt("codi"))
                    .put("versio", versio.getString("versio"))
                    .put("url", adreca() + "/apk/larapita-iptv-" + versio.getString("versio") + ".apk")
                    .put("silenciosa", versio.optBoolean("silenciosa")));
        }
        respon(e, 200, resposta);
    }

    /** Un paquet de mostra per a la versió oferta: un zip amb el nom de la versió. */
    private void apk(HttpExchange e) throws Exception {
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        // The body sent as an Android package is only a zip holding versio.txt with the request
        // path, so it has no manifest or code and a package installer would not accept it as a
        // real APK.
        try (ZipOutputStream zip = new ZipOutputStream(apk)) {
            zip.putNextEntry(new ZipEntry("versio.txt"));
            zip.write(e.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        respon(e, 200, "application/vnd.android.package-archive", apk.toByteArray());
    }

    // ── Túnel ────────────────────────────────────────────────────────────

    /** L'identificador d'aparell per al túnel d'un compte. */
    private static String aparell(JSONObject compte) throws Exception {
        return "ap-" + compte.getString("usuari");
    }

    /** L'alta d'una clau al túnel: les entrades de les xarxes del compte, cadascuna amb el seu balancejador. */
    private void altaAlTunel(HttpExchange e) throws Exception {
        JSONObject sol = cosJson(e);
        JSONObject compte = null;
        for (JSONObject candidat : comptes.values()) {
            if (candidat.has("tunel") && aparell(candidat).equals(sol.optString("aparell"))) compte = candidat;
        }
        if (sol.optString("clau").isEmpty()) {
            respon(e, 400, new JSONObject().put("error", "falta la clau"));
            return;
        }
        if (compte == null) {
            respon(e, 403, new JSONObject().put("error", "aparell desconegut"));
            return;
        }
        JSONArray xarxes = compte.getJSONArray("tunel");
        JSONArray entrades = new JSONArray();
        for (int i = 0; i < xarxes.length(); i++) {
            entrades.put(new JSONObject().put("permesos", xarxes.getString(i)).put("lb", "lb" + (i + 1)));
        }
        respon(e, 200, new JSONObject().put("entrades", entrades));
    }

    // ── Diagnòstic ───────────────────────────────────────────────────────

    private void diagnostic(HttpExchange e) throws Exception {
        if ("POST".equals(e.getRequestMethod())) {
            JSONObject informe = cosJson(e);
            informes.add(informe);
            System.out.println("gestor: informe de diagnòstic\n" + informe.toString(2));
            respon(e, 200, new JSONObject().put("rebut", true));
            return;
        }
        String gestor = adreca();
        int port = servidor.getAddress().getPort();
        // Els identificadors són els que l'app coneix: cf_lat és la referència del veredicte i
        // cf_ping s'estima amb ella; aquí tots apunten a aquesta màquina.
        JSONArray objectius = new JSONArray()
                .put(objectiu("cf_dns", "referencia", "Aquesta màquina · DNS", "dns").put("host", "localhost"))
                .put(objectiu("gestor_con", "referencia", "Gestor · connexió", "connexio")
                        .put("host", "127.0.0.1").put("port", port))
                .put(objectiu("cf_lat", "referencia", "Servidor · latència", "latencia")
                        .put("url", xtream.adreca() + "/baixada?bytes=0"))
                .put(objectiu("cf_ping", "referencia", "Servidor · ping", "ping").put("host", "127.0.0.1"))
                .put(objectiu("cf_down", "referencia", "Servidor · baixada", "baixada")
                        .put("url", xtream.adreca() + "/baixada?bytes=4000000"))
                .put(objectiu("trace", "referencia", "IP pública", "trace").put("url", gestor + "/app/trace"))
                .put(objectiu("iptv_lat", "iptv", "Llista IPTV · latència", "latencia")
                        .put("url", "{base}player_api.php").put("tunel", true))
                .put(objectiu("iptv_down", "streaming", "Llista IPTV · baixada", "baixada_signada")
                        .put("url", "{base}proves").put("tunel", true));
        respon(e, 200, new JSONObject().put("versio", 1).put("mostres", 3).put("segons", 3)
                .put("max_bytes", 4_000_000).put("max_bytes_mobil", 1_000_000)
                .put("llindars", new JSONObject().put("mbps", new JSONArray().put(25).put(10))
                        .put("ttfb_ms", new JSONArray().put(150).put(400)))
                .put("objectius", objectius));
    }

    private static JSONObject objectiu(String id, String grup, String nom, String tipus) throws Exception {
        return new JSONObject().put("id", id).put("grup", grup).put("nom", nom).put("tipus", tipus);
    }
}
