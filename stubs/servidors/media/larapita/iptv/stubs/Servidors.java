/*
 * Stand-ins for the two servers the app talks to and that can't be had here: the manager (Gestor)
 * and the Xtream Codes server (ServidorXtream). Both run on the JDK's HTTP server on loopback and
 * take their accounts, channels and programmes from stubs/dades.json. Started by the README's
 * command (main) or in-process by the tests (engega).
 */
package media.larapita.iptv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class Servidors implements AutoCloseable {

    public final Gestor gestor;
    public final ServidorXtream xtream;

    private Servidors(Gestor gestor, ServidorXtream xtream) {
        this.gestor = gestor;
        this.xtream = xtream;
    }

    /** Engega els dos servidors a 127.0.0.1; el port 0 en tria un de lliure. */
    public static Servidors engega(int portGestor, int portXtream) throws Exception {
        JSONObject dades = new JSONObject(Files.readString(Path.of("stubs/dades.json")));
        ServidorXtream xtream = new ServidorXtream(dades, servidor(portXtream));
        Gestor gestor = new Gestor(dades, servidor(portGestor), xtream);
        return new Servidors(gestor, xtream);
    }

    /** L'adreça del gestor, la que l'app rep com a base_url. */
    public String adrecaGestor() {
        return gestor.adreca();
    }

    @Override
    public void close() {
        gestor.atura();
        xtream.atura();
    }

    public static void main(String[] args) throws Exception {
        int portGestor = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int portXtream = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
        Servidors servidors = engega(portGestor, portXtream);
        System.out.println("gestor: " + servidors.adrecaGestor());
        System.out.println("xtream: " + servidors.xtream.adreca());
    }

    static HttpServer servidor(int port) throws IOException {
        return servidor(InetAddress.getLoopbackAddress(), port);
    }

    static HttpServer servidor(InetAddress adreca, int port) throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress(adreca, port), 0);
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.start();
        return servidor;
    }

    static String adreca(HttpServer servidor) {
        InetSocketAddress on = servidor.getAddress();
        return "http://" + on.getAddress().getHostAddress() + ":" + on.getPort();
    }

    // ── Ajudes d'HTTP ─────────────────────────────────────────────────────

    /** Un manegador que pot llençar les excepcions de JSON; es responen amb un 500. */
    interface Manegador {
        void manega(HttpExchange intercanvi) throws Exception;
    }

    static HttpHandler manega(Manegador manegador) {
        return intercanvi -> {
            try {
                manegador.manega(intercanvi);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                respon(intercanvi, 500, "text/plain", e.toString());
            }
        };
    }

    static void respon(HttpExchange intercanvi, int codi, String tipus, byte[] cos) throws IOException {
        intercanvi.getResponseHeaders().set("Content-Type", tipus);
        intercanvi.sendResponseHeaders(codi, cos.length == 0 ? -1 : cos.length);
        try (OutputStream sortida = intercanvi.getResponseBody()) {
            sortida.write(cos);
        }
    }

    static void respon(HttpExchange intercanvi, int codi, JSONObject json) throws IOException {
        respon(intercanvi, codi, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void respon(HttpExchange intercanvi, int codi, String tipus, String text) throws IOException {
        respon(intercanvi, codi, tipus, text.getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> consulta(HttpExchange intercanvi) {
        Map<String, String> valors = new HashMap<>();
        String consulta = intercanvi.getRequestURI().getRawQuery();
        if (consulta == null) return valors;
        for (String parella : consulta.split("&")) {
            int igual = parella.indexOf('=');
            if (igual <= 0) continue;
            valors.put(URLDecoder.decode(parella.substring(0, igual), StandardCharsets.UTF_8),
                    URLDecoder.decode(parella.substring(igual + 1), StandardCharsets.UTF_8));
        }
        return valors;
    }

    static JSONObject cosJson(HttpExchange intercanvi) throws Exception {
        try (InputStream entrada = intercanvi.getRequestBody()) {
            ByteArrayOutputStream cos = new ByteArrayOutputStream();
            entrada.transferTo(cos);
            String text = cos.toString(StandardCharsets.UTF_8);
            return text.isBlank() ? new JSONObject() : new JSONObject(text);
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }
}
