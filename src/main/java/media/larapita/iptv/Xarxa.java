package media.larapita.iptv;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Client HTTP mínim: fa GET i POST i retorna el codi de resposta més el cos
 * com a text, o passa el cos en streaming a un lector.
 */
final class Xarxa {

    private static final int TEMPS_CONNEXIO = 15_000;
    private static final int TEMPS_LECTURA = 20_000;

    static final String TAG = "LarapitaIptv";

    /** User-Agent que s'envia a totes les peticions. */
    static final String AGENT = "LarapitaIPTV/" + BuildConfig.VERSION_NAME + " (" + aparell() + ")";

    /** Fabricant, model i versió d'Android, nets per a la capçalera. */
    private static String aparell() {
        String fabricant = nomNet(Build.MANUFACTURER);
        String model = nomNet(Build.MODEL);
        // The manufacturer is prefixed only when the model does not already start with it,
        // compared case-insensitively. This avoids values like "Samsung Samsung SM-X".
        if (!fabricant.isEmpty()
                && !model.toLowerCase(Locale.ROOT).startsWith(fabricant.toLowerCase(Locale.ROOT))) {
            model = (fabricant + " " + model).trim();
        }
        if (model.isEmpty()) {
            model = "desconegut";
        }
        return model + "; Android " + nomNet(Build.VERSION.RELEASE);
    }

    /** Només a-z A-Z 0-9 . - _ + i espais no repetits, tallat a 24 caràcters. */
    private static String nomNet(String entrada) {
        if (entrada == null) {
            return "";
        }
        StringBuilder net = new StringBuilder();
        // The output is capped at 24 characters, counted as they are appended. Skipped characters
        // do not count toward the cap.
        for (int i = 0; i < entrada.length() && net.length() < 24; i++) {
            char c = entrada.charAt(i);
            boolean acceptat = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_' || c == '+';
            if (acceptat) {
                net.append(c);
            } else if (c == ' ' && net.length() > 0 && net.charAt(net.length() - 1) != ' ') {
                net.append(' ');
            }
        }
        return net.toString().trim();
    }

    private Xarxa() {
    }

    static final class Resposta {
        final int codi;
        final String cos;

        Resposta(int codi, String cos) {
            this.codi = codi;
            this.cos = cos;
        }

        boolean ok() {
            return codi >= 200 && codi < 300;
        }
    }

    /**
     * Uses the default timeouts of 15 s connect and 20 s read.
     */
    static Resposta get(String url, String auth) {
        return get(url, auth, TEMPS_CONNEXIO, TEMPS_LECTURA);
    }

    /**
     * GET amb temps de connexió i lectura a mida, sense autorització i sense
     * registrar els errors.
     */
    static Resposta getRapid(String url, int connexio, int lectura) {
        // Exceptions are swallowed without logging. Null means any failure, not only a missing
        // body.
        HttpURLConnection peticio = null;
        try {
            peticio = obre(url);
            peticio.setConnectTimeout(connexio);
            peticio.setReadTimeout(lectura);
            peticio.setRequestMethod("GET");
            return llegeix(peticio);
        } catch (Exception e) {
            return null;
        } finally {
            if (peticio != null) {
                peticio.disconnect();
            }
        }
    }

    private static Resposta get(String url, String auth, int connexio, int lectura) {
        HttpURLConnection peticio = null;
        try {
            peticio = obre(url);
            peticio.setConnectTimeout(connexio);
            peticio.setReadTimeout(lectura);
            peticio.setRequestMethod("GET");
            if (auth != null && !auth.isEmpty()) {
                peticio.setRequestProperty("Authorization", "Bearer " + auth);
            }
            return llegeix(peticio);
        } catch (Exception e) {
            Log.w(TAG, "GET " + amaga(url) + ": " + e);
            return null;
        } finally {
            if (peticio != null) {
                peticio.disconnect();
            }
        }
    }

    /** POST amb cos JSON. */
    static Resposta postJson(String url, String cos) {
        HttpURLConnection peticio = null;
        try {
            peticio = obre(url);
            peticio.setRequestMethod("POST");
            peticio.setDoOutput(true);
            peticio.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] bytes = cos.getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends Content-Length and streams the body without buffering a
            // copy. The length is counted in UTF-8 bytes, not in characters.
            peticio.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream sortida = peticio.getOutputStream()) {
                sortida.write(bytes);
            }
            return llegeix(peticio);
        } catch (Exception e) {
            Log.w(TAG, "POST " + amaga(url) + ": " + e);
            return null;
        } finally {
            if (peticio != null) {
                peticio.disconnect();
            }
        }
    }

    /**
     * GET en streaming: el cos es passa al lector tal com va arribant, sense
     * carregar-lo sencer a memòria. Null si la resposta no és 2xx o si falla.
     */
    static <T> T getFlux(String url, int lectura, Lector<T> lector) {
        HttpURLConnection peticio = null;
        try {
            peticio = obre(url);
            // Only the read timeout is changed. The connect timeout stays at the 15 s default set
            // in obre().
            peticio.setReadTimeout(lectura);
            peticio.setRequestProperty("Accept", "application/xml, text/xml, */*");
            peticio.setRequestMethod("GET");
            int codi = peticio.getResponseCode();
            // Only 2xx reaches the reader. A redirect that is not followed or an error status
            // returns null without opening the body.
            if (codi / 100 != 2) {
                Log.w(TAG, "GET " + amaga(url) + ": " + codi);
                return null;
            }
            try (InputStream en = new BufferedInputStream(peticio.getInputStream(), 16 * 1024)) {
                return lector.llegeix(en);
            }
        } catch (Exception e) {
            Log.w(TAG, "GET " + amaga(url) + ": " + e);
            return null;
        } finally {
            if (peticio != null) {
                peticio.disconnect();
            }
        }
    }

    /** Consumeix el cos d'una resposta en streaming. */
    interface Lector<T> {
        T llegeix(InputStream en) throws Exception;
    }

    /** GET d'un recurs binari. Null si falla o supera la mida. */
    static byte[] baixa(String url, int maxim) {
        HttpURLConnection peticio = null;
        try {
            peticio = obre(url);
            peticio.setRequestMethod("GET");
            if (peticio.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream en = peticio.getInputStream()) {
                ByteArrayOutputStream sortida = new ByteArrayOutputStream();
                byte[] retall = new byte[8192];
                int n;
                // The check runs after each chunk is appended, so up to one 8 KB buffer beyond
                // maxim is held before the download gives up. A body of exactly maxim bytes is
                // accepted.
                while ((n = en.read(retall)) > 0) {
                    sortida.write(retall, 0, n);
                    if (sortida.size() > maxim) {
                        return null;
                    }
                }
                return sortida.toByteArray();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (peticio != null) {
                peticio.disconnect();
            }
        }
    }

    /**
     * Una mostra de latència: {ms de la connexió TCP o -1, ms fins al primer byte, codi HTTP}, o
     * null si falla.
     */
    static long[] primerByte(String url, int connexio, int lectura) {
        HttpURLConnection peticio = null;
        try {
            long inici = System.nanoTime();
            peticio = obre(url);
            peticio.setConnectTimeout(connexio);
            peticio.setReadTimeout(lectura);
            peticio.setRequestMethod("GET");
            peticio.connect();
            // Amb HTTPS la connexió inclou el TLS, i ja no és només la del TCP.
            long tcp = url.startsWith("https:") ? -1 : ms(inici);
            int codi = peticio.getResponseCode();
            return new long[]{tcp, ms(inici), codi};
        } catch (Exception e) {
            return null;
        } finally {
            if (peticio != null) {
                peticio.disconnect();
            }
        }
    }

    /** El que ha donat una baixada de prova. */
    static final class Baixada {
        final int codi;
        final long bytes;
        final long ms;
        final long primerByteMs;

        Baixada(int codi, long bytes, long ms, long primerByteMs) {
            this.codi = codi;
            this.bytes = bytes;
            this.ms = ms;
            this.primerByteMs = primerByteMs;
        }

        /** Megabits per segon. */
        double mbps() {
            return ms <= 0 ? 0 : bytes * 8 / (ms * 1000.0);
        }
    }

    /**
     * Baixa el cos fins a maxBytes o fins a maxMs, el que arribi primer, sense desar-lo. Null si
     * no es pot connectar.
     */
    static Baixada mesuraBaixada(String url, long maxBytes, int maxMs) {
        HttpURLConnection peticio = null;
        try {
            long inici = System.nanoTime();
            peticio = obre(url);
            peticio.setRequestMethod("GET");
            int codi = peticio.getResponseCode();
            long primerByte = ms(inici);
            long bytes = 0;
            if (codi / 100 == 2) {
                try (InputStream en = peticio.getInputStream()) {
                    byte[] retall = new byte[64 * 1024];
                    int n;
                    while (bytes < maxBytes && ms(inici) < maxMs && (n = en.read(retall)) > 0) {
                        bytes += n;
                    }
                }
            }
            return new Baixada(codi, bytes, ms(inici), primerByte);
        } catch (Exception e) {
            return null;
        } finally {
            if (peticio != null) {
                peticio.disconnect();
            }
        }
    }

    private static long ms(long inici) {
        return (System.nanoTime() - inici) / 1_000_000;
    }

    private static HttpURLConnection obre(String url) throws IOException {
        HttpURLConnection peticio = (HttpURLConnection) new URL(url).openConnection();
        peticio.setConnectTimeout(TEMPS_CONNEXIO);
        peticio.setReadTimeout(TEMPS_LECTURA);
        peticio.setRequestProperty("Accept", "application/json");
        peticio.setRequestProperty("User-Agent", AGENT);
        return peticio;
    }

    private static Resposta llegeix(HttpURLConnection peticio) throws IOException {
        int codi = peticio.getResponseCode();
        // Status 400 and above is read from the error stream so the server's error body is still
        // returned. The error stream may be null, which gives an empty body.
        InputStream en = codi >= 400 ? peticio.getErrorStream() : peticio.getInputStream();
        if (en == null) {
            return new Resposta(codi, "");
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader lector = new BufferedReader(
                new InputStreamReader(en, StandardCharsets.UTF_8))) {
            String linia;
            while ((linia = lector.readLine()) != null) {
                // Every line gets a trailing '\n', including the last, and any CR/LF distinction
                // is lost. The body is never byte-exact.
                sb.append(linia).append('\n');
            }
        }
        return new Resposta(codi, sb.toString());
    }

    /** Treu la consulta i el segment després de /l/ o /t/ d'una URL abans de registrar-la. */
    static String amaga(String url) {
        int q = url.indexOf('?');
        String net = q >= 0 ? url.substring(0, q) + "?…" : url;
        return net.replaceAll("/([lt])/[^/]+/", "/$1/…/");
    }
}
