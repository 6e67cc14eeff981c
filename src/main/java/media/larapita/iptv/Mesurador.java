/*
 * Runs a network speed and reachability test. It loads targets and thresholds from the manager, or
 * from the built-in fallback JSON, and builds one or more result rows per target. The DNS, TCP,
 * HTTP latency, ping and trace measurements run together on a small pool, then the downloads run
 * one at a time, and each row gets a colour from the thresholds. At the end it derives one overall
 * verdict and posts a JSON report to the panel. All of this runs on one orchestrating thread
 * started by engega, and rows and progress messages reach the Escolta through the Handler. The
 * insertion-ordered results map is shared by the measurements, the verdict and the report; each
 * instance runs a single test, because its pools are shut down when the run ends.
 */
package media.larapita.iptv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * La prova de velocitat. Mesura els objectius que dona el manager (o els de reserva), els puntua
 * amb els llindars que arriben amb ells i envia el resultat al panell.
 */
final class Mesurador {

    /**
     * Every callback is posted through the Handler given to the constructor, never called from the
     * worker threads, and none is posted once the test is cancelled.
     */
    interface Escolta {
        /** Afegeix o actualitza una fila; es crida pel manegador. */
        void fila(Resultat resultat);
        /** Missatge d'estat. */
        void progres(String missatge);
        /** Prova acabada, ja enviada (o no) al panell. */
        void acabat(Veredicte veredicte, boolean enviat);
    }

    /** Els objectius que es fan servir quan el manager no en dona. */
    static final String OBJECTIUS_DE_RESERVA = "{\"versio\":1,\"mostres\":5,\"segons\":10,"
        + "\"max_bytes\":64000000,\"max_bytes_mobil\":4000000,"
        + "\"objectius\":["
        + "{\"id\":\"cf_dns\",\"grup\":\"referencia\",\"nom\":\"Cloudflare · DNS\",\"tipus\":\"dns\",\"host\":\"one.one.one.one\"},"
        + "{\"id\":\"cf_lat\",\"grup\":\"referencia\",\"nom\":\"Cloudflare · latència\",\"tipus\":\"latencia\",\"url\":\"https://1.1.1.1/cdn-cgi/trace\"},"
        + "{\"id\":\"cf_ping\",\"grup\":\"referencia\",\"nom\":\"Cloudflare · ping\",\"tipus\":\"ping\",\"host\":\"1.1.1.1\"},"
        + "{\"id\":\"cf_down\",\"grup\":\"referencia\",\"nom\":\"Cloudflare · baixada\",\"tipus\":\"baixada\",\"url\":\"https://speed.cloudflare.com/__down?bytes=64000000\"},"
        + "{\"id\":\"trace\",\"grup\":\"referencia\",\"nom\":\"IP pública\",\"tipus\":\"trace\",\"url\":\"https://www.cloudflare.com/cdn-cgi/trace\"},"
        + "{\"id\":\"iptv_lat\",\"grup\":\"iptv\",\"nom\":\"Llista IPTV · latència\",\"tipus\":\"latencia\",\"url\":\"{base}player_api.php\",\"tunel\":true}"
        + "]}";

    /** Una mesura: un objectiu en un camí i (per als balancejadors) un nom. Surt en una fila. */
    static final class Resultat {
        /**
         * The target this row measures; several rows can share one target when it is measured over
         * different paths or load balancers.
         */
        final Objectiu objectiu;
        final String cami;     // https / tunel / ""
        final String porta;    // la base del túnel, per als objectius amb {base}
        String lb;             // el nom del balancejador, si n'hi ha
        /**
         * lb can be overwritten later, when a signed address names its balancer, but the map key
         * must stay the same, so the key uses this copy taken at construction.
         */
        private final String lbClau;   // el nom amb què es va crear, perquè la clau no canviï

        /**
         * Rows start grey with an ellipsis, which the test reads as pending; after the parallel
         * phase, any non-download row still grey is marked unanswered.
         */
        String color = "gris";
        String valor = "…";
        String detall = "";
        String noEsPot = "";   // motiu, quan aquesta mesura, en aquesta prova, no és possible
        /**
         * Raw figures for the report: aJson copies this object for every row, and senseResposta
         * and the verdict read "mostres", "fallades" and "mbps" from it.
         */
        final JSONObject dades = new JSONObject();
        /** Oberta quan la mesura ha acabat, perquè el ping pugui llegir la latència germana. */
        final CountDownLatch feta = new CountDownLatch(1);

        Resultat(Objectiu objectiu, String cami) {
            this(objectiu, cami, "", "");
        }

        Resultat(Objectiu objectiu, String cami, String porta, String lb) {
            this.objectiu = objectiu;
            this.cami = cami;
            this.porta = porta;
            this.lb = lb;
            this.lbClau = lb;
        }

        /**
         * Joins the id with the path and the original balancer name, skipping empty parts. For
         * example, id iptv_lat with path https and no balancer gives "iptv_lat:https", which is
         * the key veredicte looks up.
         */
        String clau() {
            return objectiu.id + (cami.isEmpty() ? "" : ":" + cami) + (lbClau.isEmpty() ? "" : ":" + lbClau);
        }

        /**
         * Tunnel rows always say so and add the balancer name if there is one. Other rows show the
         * balancer only when it did not come from the target itself, so "X" with lb "b2" on a
         * non-tunnel row reads "X (b2)".
         */
        String nom() {
            if ("tunel".equals(cami)) return objectiu.nom + " (túnel" + (lb.isEmpty() ? "" : " " + lb) + ")";
            return objectiu.nom + (!lb.isEmpty() && objectiu.lb.isEmpty() ? " (" + lb + ")" : "");
        }

        /** Baixada: es mesura en sèrie, després de les altres mesures. */
        boolean esBaixada() {
            // Both plain and signed downloads count as downloads, so both are kept out of the
            // parallel phase and run serially.
            return "baixada".equals(objectiu.tipus) || "baixada_signada".equals(objectiu.tipus);
        }

        boolean vermell() {
            return "vermell".equals(color);
        }

        boolean verd() {
            return "verd".equals(color);
        }
    }

    /** El veredicte de la prova, amb l'estat i el text a mostrar. */
    static final class Veredicte {
        final String codi;
        final String color;
        final String text;

        Veredicte(String codi, String color, String text) {
            this.codi = codi;
            this.color = color;
            this.text = text;
        }
    }

    /** Com es considera cada mesura, segons els llindars que diu el panell. */
    static final class Llindars {
        /**
         * Defaults used when the panel sends no thresholds. For each pair, the first value is the
         * green limit and the second the amber one.
         */
        double mbpsVerd = 25;
        double mbpsAmbre = 10;
        double mbpsStreamingVerd = 10;
        double mbpsStreamingAmbre = 5;
        int ttfbVerd = 300;
        int ttfbAmbre = 500;
        double perduaVerd = 0;
        double perduaAmbre = 2;
        double jitterVerd = 10;
        double jitterAmbre = 30;
        int rssiDbm = -70;
        int enllacMbps = 20;

        /**
         * A null object gives the defaults. Each pair is read only when it is an array of exactly
         * two elements, and a missing or non-numeric element keeps its default. So "mbps":[30] is
         * ignored entirely, while "mbps":[30,"x"] sets green to 30 and keeps amber at 10.
         */
        static Llindars de(JSONObject json) {
            Llindars llindars = new Llindars();
            if (json == null) return llindars;
            JSONArray mbps = json.optJSONArray("mbps");
            if (mbps != null && mbps.length() == 2) {
                llindars.mbpsVerd = mbps.optDouble(0, llindars.mbpsVerd);
                llindars.mbpsAmbre = mbps.optDouble(1, llindars.mbpsAmbre);
            }
            JSONArray streaming = json.optJSONArray("mbps_streaming");
            if (streaming != null && streaming.length() == 2) {
                llindars.mbpsStreamingVerd = streaming.optDouble(0, llindars.mbpsStreamingVerd);
                llindars.mbpsStreamingAmbre = streaming.optDouble(1, llindars.mbpsStreamingAmbre);
            }
            JSONArray ttfb = json.optJSONArray("ttfb_ms");
            if (ttfb != null && ttfb.length() == 2) {
                llindars.ttfbVerd = ttfb.optInt(0, llindars.ttfbVerd);
                llindars.ttfbAmbre = ttfb.optInt(1, llindars.ttfbAmbre);
            }
            JSONArray perdua = json.optJSONArray("perdua_pct");
            if (perdua != null && perdua.length() == 2) {
                llindars.perduaVerd = perdua.optDouble(0, llindars.perduaVerd);
                llindars.perduaAmbre = perdua.optDouble(1, llindars.perduaAmbre);
            }
            JSONArray jitter = json.optJSONArray("jitter_ms");
            if (jitter != null && jitter.length() == 2) {
                llindars.jitterVerd = jitter.optDouble(0, llindars.jitterVerd);
                llindars.jitterAmbre = jitter.optDouble(1, llindars.jitterAmbre);
            }
            // The Wi-Fi limits are single numbers; veredicte compares the measured signal and link
            // speed against them.
            llindars.rssiDbm = json.optInt("rssi_dbm", llindars.rssiDbm);
            llindars.enllacMbps = json.optInt("enllac_mbps", llindars.enllacMbps);
            return llindars;
        }
    }

    /** Una mesura de la prova: un host o una url, amb les adreces esperades si n'hi ha.
     *  La url admet "{base}", que se substitueix per la llista o la porta del túnel;
     *  "nomes_tunel" indica que l'objectiu només es prova si la sessió va pel túnel. */
    static final class Objectiu {
        final String id;
        final String nom;
        final String grup;
        final String tipus;
        final String host;
        final String url;
        final int port;
        /**
         * When this list is not empty, the DNS result is scored on whether any resolved address is
         * in it; when it is empty, the DNS row is informative only.
         */
        final List<String> ipsEsperades;
        final boolean tunel;
        final boolean nomesTunel;
        final String lb;

        Objectiu(String id, String nom, String grup, String tipus, String host, String url,
                 int port, List<String> ipsEsperades, boolean tunel, boolean nomesTunel, String lb) {
            this.id = id;
            this.nom = nom;
            this.grup = grup;
            this.tipus = tipus;
            this.host = host;
            this.url = url;
            this.port = port;
            this.ipsEsperades = ipsEsperades;
            this.tunel = tunel;
            this.nomesTunel = nomesTunel;
            this.lb = lb;
        }
    }

    /**
     * Size of the pool that runs the non-download measurements at the same time.
     */
    private static final int FILS = 6;

    private final Context context;
    private final Config config;
    private final Handler ma;
    private final Escolta escolta;
    private final boolean auto;
    private final String origen;

    /**
     * corre runs on the single orchestrating thread. The fixed pool runs the parallel
     * measurements, and the cached pool runs blocking DNS lookups so that each one can be given up
     * after a timeout.
     */
    private final ExecutorService orquestra = Executors.newSingleThreadExecutor();
    private final ExecutorService fils = Executors.newFixedThreadPool(FILS);
    private final ExecutorService dns = Executors.newCachedThreadPool();
    /**
     * Volatile because cancela sets it from the caller's thread while corre and the measurement
     * threads read it.
     */
    private volatile boolean cancelat = false;

    /**
     * Keyed by Resultat.clau(), in the order the rows were created. That order is the display
     * order and the order of the report.
     */
    private final Map<String, Resultat> resultats = new LinkedHashMap<>();

    private Llindars llindars = new Llindars();
    /**
     * Download caps in bytes, with a lower cap used on mobile data; llegeixParametres replaces
     * both with clamped values from the test.
     */
    private long maxBytes = 64_000_000;
    private long maxBytesMobil = 4_000_000;
    private int segons = 10;
    private int mostres = 5;

    private String tipusXarxa = "altre";
    /**
     * Integer.MIN_VALUE and -1 mean the value was not read; xarxa, veredicte and aJson skip values
     * left at these markers.
     */
    private int rssi = Integer.MIN_VALUE;
    private int enllacMbps = -1;
    private int frequenciaMhz = -1;
    private boolean vpn = false;
    private String dnsPrivat = "";
    private String ipPublica = "";
    private String colo = "";
    private String warp = "";

    private JSONObject adrecesSignades;   // del panell, es demanen un sol cop per prova
    /**
     * Guards a single request per test for the signed addresses, even when it failed and
     * adrecesSignades stayed null.
     */
    private boolean adrecesDemanades;
    private int adrecesCodi;              // codi HTTP de la petició; 429 = massa proves seguides
    /**
     * Seconds the panel asks to wait after a 429, used to build the "try again in N min" text.
     */
    private int adrecesTornaEnS;
    /**
     * The targets parsed for this test; nomDelBalancejador looks through them for a tunnel-only
     * target on the same host.
     */
    private List<Objectiu> objectiusDeLaProva = Collections.emptyList();
    private String motiuSenseLlista = "";

    // Passat aquest temps des de l'inici, les baixades que queden no es fan.
    private static final int TERMINI_TOTAL_MS = 90000;
    private static final int TERMINI_PARALLEL_MS = 12000;

    // La comprovació dels altres balancejadors: més curta que la baixada principal.
    private static final long COMPROVACIO_BYTES = 16_000_000;
    private static final int COMPROVACIO_S = 3;

    Mesurador(Context context, Config config, Handler ma, Escolta escolta, boolean auto, String origen) {
        this.context = context.getApplicationContext();
        this.config = config;
        this.ma = ma;
        this.escolta = escolta;
        this.auto = auto;
        this.origen = origen;
    }

    /**
     * Returns at once; the whole test runs on the orchestrating thread.
     */
    void engega() {
        orquestra.execute(this::corre);
    }

    /**
     * Sets the flag before interrupting the pools, so threads that wake up from the interrupt see
     * the cancellation and post nothing more.
     */
    void cancela() {
        cancelat = true;
        fils.shutdownNow();
        dns.shutdownNow();
        orquestra.shutdownNow();
    }

    /**
     * The order matters: parameters, then targets, then the network context, then every row shown
     * as pending, then the parallel measurements, then the serial downloads, then the verdict and
     * the report. Any exception that escapes ends the test with a "sense_internet" verdict, unless
     * the test was cancelled.
     */
    private void corre() {
        long comencament = SystemClock.elapsedRealtime();
        try {
            progres("Preparant la prova…");
            JSONObject diagnostic = Api.diagnosticConfig(config);
            if (diagnostic == null) {
                // El manager no dona objectius: es fan servir els de reserva.
                Log.w("LarapitaIptv", "diagnòstic: el manager no dona objectius; es fan servir els de reserva");
                // The fallback defines its own sample count, duration and byte caps, so
                // llegeixParametres gets a complete set either way.
                diagnostic = new JSONObject(OBJECTIUS_DE_RESERVA);
            }
            llegeixParametres(diagnostic);
            objectiusDeLaProva = objectius(diagnostic);
            llegeixContext();

            // Primer es munten totes les files, en l'ordre dels objectius (les pendents surten grises).
            List<Resultat> plantilla = new ArrayList<>();
            // Every row is created and shown before any measurement starts, so the user sees the
            // full list in grey and each row fills in as it finishes.
            for (Objectiu objectiu : objectiusDeLaProva) {
                for (Resultat resultat : filesDe(objectiu)) {
                    resultats.put(resultat.clau(), resultat);
                    plantilla.add(resultat);
                    fila(resultat);
                }
            }

            // Les mesures que no són baixades, totes alhora.
            progres("Mesurant el DNS i la latència…");
            // Only rows that are not downloads go to the pool; downloads are left for the serial
            // loop below so they don't compete for bandwidth. Each measurement holds its row's
            // lock while it writes the row.
            List<Future<?>> parallel = new ArrayList<>();
            for (Resultat resultat : plantilla) {
                if (!resultat.esBaixada()) {
                    parallel.add(fils.submit(() -> {
                        synchronized (resultat) {
                            mesura(resultat);
                        }
                    }));
                }
            }
            // A single 16-second deadline is shared by all futures. Each get waits only for the
            // time left, at least 1 ms, so later futures are not each given their own full wait.
            long fi = SystemClock.elapsedRealtime() + 16000;
            for (Future<?> futur : parallel) {
                try {
                    // A timeout or failure cancels that future, which interrupts its thread, and
                    // the loop moves on to the next one.
                    futur.get(Math.max(1, fi - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    futur.cancel(true);
                }
                if (cancelat) return;
            }
            // Any non-download row still grey is turned red as unanswered. This includes rows that
            // a measurement left grey on purpose, such as a trace with no reply. The row's lock
            // waits for a cancelled measurement to stop writing it.
            for (Resultat resultat : plantilla) {
                synchronized (resultat) {
                    if (!resultat.esBaixada() && "gris".equals(resultat.color)) {
                        resultat.color = "vermell";
                        resultat.valor = "sense resposta";
                        fila(resultat);
                    }
                }
            }

            // Les baixades, en sèrie perquè no es molestin entre elles.
            for (Resultat resultat : plantilla) {
                if (cancelat) return;
                if (!resultat.esBaixada()) {
                    continue;
                }
                // Rows that filesDe marked as impossible (no session or no list) are shown with
                // their reason and are not downloaded. The reason also goes into the data, so the
                // verdict skips them.
                if (!resultat.noEsPot.isEmpty()) {
                    resultat.color = "gris";
                    resultat.valor = resultat.noEsPot;
                    resultat.detall = "sense sessió".equals(resultat.noEsPot)
                            ? "cal entrar amb un codi per provar la llista i els balancejadors"
                            : "sense la llista no es poden demanar les adreces de prova";
                    posa(resultat, "no_es_pot", resultat.noEsPot);
                    posa(resultat, "error", resultat.detall);
                    fila(resultat);
                    continue;
                }
                // Once 90 seconds have passed since the start, each remaining download is shown as
                // out of time instead of running.
                if (SystemClock.elapsedRealtime() - comencament > TERMINI_TOTAL_MS) {
                    resultat.color = "gris";
                    resultat.valor = "sense temps";
                    fila(resultat);
                    continue;
                }
                progres("Mesurant la velocitat: " + resultat.nom() + "…");
                // This call can add more rows for the other balancers to the map. Those rows are
                // not in plantilla, so this loop does not visit them again.
                mesuraBaixada(resultat);
                fila(resultat);
            }
            if (cancelat) return;

            progres("Enviant el resultat…");
            Veredicte veredicte = veredicte();
            long durada = SystemClock.elapsedRealtime() - comencament;
            // The verdict is shown even if sending fails, and enviat tells the listener whether
            // the report reached the panel.
            boolean enviat = Api.enviaDiagnostic(config, aJson(veredicte, durada));
            if (!cancelat) {
                ma.post(() -> escolta.acabat(veredicte, enviat));
            }
        } catch (Exception e) {
            if (!cancelat) {
                Log.w("LarapitaIptv", "diagnòstic: " + e);
                Veredicte veredicte = new Veredicte("sense_internet", "vermell", "No s'ha pogut fer la prova.");
                ma.post(() -> escolta.acabat(veredicte, false));
            }
        } finally {
            // The three pools are shut down on every exit path, so the instance cannot run a
            // second test.
            fils.shutdownNow();
            dns.shutdownNow();
            orquestra.shutdown();
        }
    }

    /**
     * Missing values keep the current defaults, and every value is clamped. For example,
     * "segons":100 becomes 60, "segons":1 becomes 3, and "mostres":0 becomes 1.
     */
    private void llegeixParametres(JSONObject diagnostic) {
        llindars = Llindars.de(diagnostic.optJSONObject("llindars"));
        maxBytes = Math.max(1_000_000, diagnostic.optLong("max_bytes", maxBytes));
        maxBytesMobil = Math.max(100_000, diagnostic.optLong("max_bytes_mobil", maxBytesMobil));
        segons = Math.min(60, Math.max(3, diagnostic.optInt("segons", segons)));
        mostres = Math.min(10, Math.max(1, diagnostic.optInt("mostres", mostres)));
    }

    /**
     * Builds the target list in JSON order. Entries that are not objects, ids that are empty after
     * cleaning, and unknown types are dropped, and a missing array gives an empty list.
     */
    private List<Objectiu> objectius(JSONObject diagnostic) {
        List<Objectiu> resultat = new ArrayList<>();
        JSONArray objectius = diagnostic.optJSONArray("objectius");
        if (objectius == null) {
            return resultat;
        }
        for (int i = 0; i < objectius.length(); i++) {
            JSONObject json = objectius.optJSONObject(i);
            if (json == null) {
                continue;
            }
            List<String> ipsEsperades = new ArrayList<>();
            JSONArray ips = json.optJSONArray("ips_esperades");
            if (ips != null) {
                for (int j = 0; j < ips.length(); j++) {
                    // Non-string entries become empty strings, which never match a resolved
                    // address.
                    ipsEsperades.add(ips.optString(j, ""));
                }
            }
            // Els identificadors es netegen i els tipus desconeguts es descarten.
            String id = json.optString("id", "").replaceAll("[^a-z0-9_]", "");
            String tipus = json.optString("tipus", "");
            // Only lowercase letters, digits and underscores are kept, so an id "CF-dns" becomes
            // "dns" and "--" becomes empty and is dropped.
            if (id.isEmpty() || !Arrays.asList("dns", "connexio", "latencia", "ping", "baixada",
                    "baixada_signada", "trace").contains(tipus)) {
                continue;
            }
            // The port defaults to 443, and the balancer name keeps only letters, digits,
            // underscore, dot and hyphen.
            resultat.add(new Objectiu(id, json.optString("nom", id), json.optString("grup", ""),
                    tipus, json.optString("host", ""), json.optString("url", ""),
                    json.optInt("port", 443), ipsEsperades, json.optBoolean("tunel", false),
                    json.optBoolean("nomes_tunel", false), json.optString("lb", "").replaceAll("[^A-Za-z0-9_.-]", "")));
        }
        return resultat;
    }

    /**
     * Les files d'un objectiu: una, o una per camí. Sense testimoni de la llista, dels objectius
     * amb {base} només surten les baixades, en gris i amb el motiu.
     */
    private List<Resultat> filesDe(Objectiu objectiu) {
        // A tunnel-only target gets a single tunnel row, using its own url as the door, and only
        // when a session with a list token is ready for the tunnel and the url goes through it;
        // otherwise it has no row at all.
        if (objectiu.nomesTunel) {
            // Només si la sessió ja arriba pel túnel i l'adreça hi passa.
            Api.Servei servei = Api.desat(config);
            if (servei.ambTestimoni() && Tunel.aPunt(servei) && Tunel.perDins(objectiu.url)) {
                return Collections.singletonList(
                        new Resultat(objectiu, "tunel", objectiu.url, objectiu.lb));
            }
            return Collections.emptyList();
        }
        // Targets with a fixed address get one row with an empty path.
        if (!objectiu.url.contains("{base}")) {
            return Collections.singletonList(new Resultat(objectiu, ""));
        }
        Api.Servei servei = Api.desat(config);
        // Without a list token, targets built on {base} keep only their download rows, as
        // impossible with a reason. Their other measurement types disappear.
        if (!servei.ambTestimoni()) {
            if ("baixada".equals(objectiu.tipus) || "baixada_signada".equals(objectiu.tipus)) {
                Resultat resultat = new Resultat(objectiu, "https");
                resultat.noEsPot = motiuSenseLlista();
                return Collections.singletonList(resultat);
            }
            return Collections.emptyList();
        }
        List<Resultat> files = new ArrayList<>();
        files.add(new Resultat(objectiu, "https"));

        // El túnel, si l'objectiu el demana i està a punt: la primera porta amb nom, o la que
        // coincideix amb la base actual.
        if (objectiu.tunel && Tunel.aPunt(servei)) {
            // The first named door becomes the default, and a later one replaces it only when its
            // address equals the current base. So the result is the last door matching the base,
            // or the first door when none matches.
            String base = Tunel.base(servei);
            String[] portaTriada = null;
            for (String[] porta : Tunel.portesAmbNom(config, servei.testimoni)) {
                if (portaTriada != null && !porta[1].equals(base)) continue; // la preferida, si és al llistat
                portaTriada = porta;
            }
            // No named door means no tunnel row, even when the target asks for one.
            if (portaTriada != null) {
                files.add(new Resultat(objectiu, "tunel", portaTriada[1], nomDelBalancejador(
                    portaTriada[1], portaTriada[0])));
            }
        }
        return files;
    }

    /** Fixa el motiu que es mostra quan no hi ha llista. */
    void motiuSenseLlista(String motiu) {
        motiuSenseLlista = motiu == null ? "" : motiu;
    }

    /** Per què no hi ha llista: el motiu fixat, o segons si hi ha sessió. */
    private String motiuSenseLlista() {
        // A reason set from outside takes priority. Otherwise, having a token but no list token
        // gives "sense testimoni de la llista", and having no token at all gives "sense sessió",
        // which corre uses to choose the detail text.
        if (!motiuSenseLlista.isEmpty()) return motiuSenseLlista;
        return config.teToken() ? "sense testimoni de la llista" : "sense sessió";
    }

    /**
     * El nom del balancejador d'una porta: el de l'objectiu només-túnel d'aquesta prova amb el
     * mateix host, o el nom per defecte.
     */
    private String nomDelBalancejador(String porta, String nomPerDefecte) {
        // A door whose host cannot be parsed gives null, and then the default name is always used.
        String host = Uri.parse(porta).getHost();
        for (Objectiu objectiu : objectiusDeLaProva) {
            if (objectiu.nomesTunel && !objectiu.lb.isEmpty() && host != null
                    && host.equals(Uri.parse(objectiu.url).getHost())) {
                return objectiu.lb;
            }
        }
        return nomPerDefecte;
    }

    /**
     * Returns null when {base} cannot be filled: a tunnel row with no door, or an https row when
     * the saved list is empty. Callers show this as "sense base".
     */
    private String urlDe(Resultat resultat) {
        if (!resultat.objectiu.url.contains("{base}")) {
            return resultat.objectiu.url;
        }
        if ("tunel".equals(resultat.cami)) {
            return resultat.porta.isEmpty() ? null : resultat.objectiu.url.replace("{base}", resultat.porta);
        }
        Api.Servei servei = Api.desat(config);
        return servei.llista.isEmpty() ? null : resultat.objectiu.url.replace("{base}", servei.llista);
    }

    /**
     * Runs on a pool thread. Exceptions from a measurement become a red "error" row that carries
     * the exception's class name.
     */
    private void mesura(Resultat resultat) {
        try {
            switch (resultat.objectiu.tipus) {
            case "dns":
                mesuraDns(resultat);
                break;
            case "connexio":
                mesuraConnexio(resultat);
                break;
            case "latencia":
                mesuraLatencia(resultat);
                break;
            case "ping":
                mesuraPing(resultat);
                break;
            case "trace":
                mesuraTrace(resultat);
                break;
            // Download types never reach this switch; returning here also skips the row update.
            default:
                return;
            }
        } catch (Exception e) {
            resultat.color = "vermell";
            resultat.valor = "error";
            resultat.detall = e.getClass().getSimpleName();
            posa(resultat, "error", e.getClass().getSimpleName());
        }
        resultat.feta.countDown();
        // After cancellation no row updates are posted, so the listener doesn't receive changes
        // after it asked to stop.
        if (!cancelat) {
            fila(resultat);
        }
    }

    /** El DNS, amb el servidor que tingui l'aparell. Sense ips_esperades la xifra només
     *  informa; amb ips_esperades puntua l'encert. */
    private void mesuraDns(Resultat resultat) throws Exception {
        String amfitrio = resultat.objectiu.host;
        long ini = SystemClock.elapsedRealtime();
        // InetAddress.getAllByName has no timeout of its own, so it runs on the cached pool and is
        // given 3 seconds. A lookup that is too slow or fails counts as "no resol", with an empty
        // address list.
        Future<InetAddress[]> futur = dns.submit(() -> InetAddress.getAllByName(amfitrio));
        InetAddress[] adreces;
        try {
            adreces = futur.get(3000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            futur.cancel(true);
            resultat.color = "vermell";
            resultat.valor = "no resol";
            posa(resultat, "ips", new JSONArray());
            return;
        }
        long ms = SystemClock.elapsedRealtime() - ini;
        JSONArray ips = new JSONArray();
        List<String> llista = new ArrayList<>();
        boolean encert = false;
        for (InetAddress adreca : adreces) {
            String ip = adreca.getHostAddress();
            ips.put(ip);
            llista.add(ip);
            // One expected address among those resolved is enough to count as a match.
            if (resultat.objectiu.ipsEsperades.contains(ip)) {
                encert = true;
            }
        }
        posa(resultat, "ms", ms);
        posa(resultat, "ips", ips);
        // With no expected addresses the row is always green; with a list it is green only when
        // there was a match.
        if (resultat.objectiu.ipsEsperades.isEmpty()) {
            resultat.color = "verd";                 // sense referència, només informa
        } else {
            posa(resultat, "esperades", encert);
            resultat.color = encert ? "verd" : "vermell";
        }
        resultat.valor = ms + " ms";
        resultat.detall = !encert && !resultat.objectiu.ipsEsperades.isEmpty()
                ? "el DNS de l'operador dona una altra IP: " + junta(llista) : junta(llista);
    }

    /** La connexió TCP: fins a tres intents d'establir-la. */
    private void mesuraConnexio(Resultat resultat) {
        List<Long> temps = new ArrayList<>();
        int fallades = 0;
        // Up to three attempts, fewer when the test asks for fewer samples; each connection
        // attempt has a 3-second timeout.
        for (int i = 0; i < Math.min(3, mostres); i++) {
            long ini = SystemClock.elapsedRealtime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(resultat.objectiu.host, resultat.objectiu.port), 3000);
                temps.add(SystemClock.elapsedRealtime() - ini);
            } catch (Exception e) {
                fallades++;
            }
        }
        // The sample count here is the attempts actually made, so senseResposta compares failures
        // against the right total.
        posa(resultat, "mostres", temps.size() + fallades);
        posa(resultat, "fallades", fallades);
        if (temps.isEmpty()) {
            resultat.color = "vermell";
            resultat.valor = "no connecta";
            return;
        }
        // The median is what gets scored. With times 40, 10, 30 the sorted list is 10, 30, 40, so
        // the value is 30 ms, coloured against the first-byte limits.
        long[] tres = tres(temps);               // mínim, mediana i màxim
        posa(resultat, "connexio_ms", new JSONArray(Arrays.asList(tres[0], tres[1], tres[2])));
        resultat.color = colorTemps((int) tres[1]);
        resultat.valor = tres[1] + " ms";
        resultat.detall = "connexió TCP · min " + tres[0] + " · max " + tres[2] + " ms"
                + (fallades > 0 ? " · " + fallades + " fallades" : "");
    }

    /**
     * La latència HTTP: el temps fins al primer byte i, si se sap, el de la connexió TCP, en
     * tantes mostres com diu la prova.
     */
    private void mesuraLatencia(Resultat resultat) {
        // A null address means no base for this row. The row stays grey and is later marked
        // unanswered by corre.
        String url = urlDe(resultat);
        if (url == null) {
            resultat.valor = "sense base";
            return;
        }
        posa(resultat, "url", Xarxa.amaga(url));
        List<Long> primerByte = new ArrayList<>();
        List<Long> connexio = new ArrayList<>();
        int fallades = 0;
        int ultimCodi = 0;
        // The loop stops early on cancellation or once the deadline interrupts it, but the
        // recorded sample count is still the full planned number.
        for (int i = 0; i < mostres && !cancelat && !Thread.currentThread().isInterrupted(); i++) {
            long[] mostra = Xarxa.primerByte(url, 3000, 3000);
            if (mostra == null) {
                fallades++;
                continue;
            }
            // Index 0 is the TCP connect time, kept only when it is not negative. Index 1 is the
            // time to first byte and index 2 the HTTP status, and only the last status is kept.
            if (mostra[0] >= 0) {
                connexio.add(mostra[0]);
            }
            primerByte.add(mostra[1]);
            ultimCodi = (int) mostra[2];
        }
        posa(resultat, "mostres", mostres);
        posa(resultat, "fallades", fallades);
        posa(resultat, "codi", ultimCodi);
        if (primerByte.isEmpty()) {
            resultat.color = "vermell";
            resultat.valor = "sense resposta";
            return;
        }
        long[] tres = tres(primerByte);           // mínim, mediana i màxim del primer byte
        posa(resultat, "primer_byte_ms", new JSONArray(Arrays.asList(tres[0], tres[1], tres[2])));
        String conTcp = "";
        if (!connexio.isEmpty()) {
            long[] ct = tres(connexio);
            posa(resultat, "connexio_ms", new JSONArray(Arrays.asList(ct[0], ct[1], ct[2])));
            conTcp = " · TCP " + ct[1] + " ms";
        }
        // Two or more failures make the row red whatever the median. With 5 samples, 2 failures
        // and a 100 ms median, the row is red.
        resultat.color = fallades < 2 ? colorTemps((int) tres[1]) : "vermell";
        resultat.valor = tres[1] + " ms";
        resultat.detall = "min " + tres[0] + " · max " + tres[2] + " ms" + conTcp
                + (fallades > 0 ? " · " + fallades + " fallades" : "");
    }

    /**
     * La pèrdua i el jitter amb el ping del sistema: deu ecos, un cada 0,2 s, llegint la sortida
     * com a molt vuit segons. Si el ping no va, o no rep res mentre les peticions http de la
     * latència germana contesten totes, s'estima amb aquestes peticions.
     */
    private void mesuraPing(Resultat resultat) throws InterruptedException {
        // Ten echoes, 0.2 s apart, with a 2-second wait for each reply, using the system ping
        // binary.
        String amfitrio = resultat.objectiu.host;
        List<String> ordre = new ArrayList<>(Arrays.asList("/system/bin/ping", "-c", String.valueOf(10),
            "-i", "0.2", "-W", "2", amfitrio));
        Matcher resum = null;
        Matcher rtt = null;
        String sortida = null;
        try {
            Process process = new ProcessBuilder(ordre).redirectErrorStream(true).start();
            StringBuilder text = new StringBuilder();
            try (BufferedReader entrada = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String linia;
                long fi = SystemClock.elapsedRealtime() + 8000;
                // The time limit is checked only after each line arrives, so one readLine that
                // blocks can wait past the 8 seconds.
                while ((linia = entrada.readLine()) != null && SystemClock.elapsedRealtime() < fi) {
                    text.append(linia).append('\n');
                }
            }
            // Stops ping if it is still running once reading ends early.
            process.destroy();
            sortida = text.toString();
        } catch (Exception ignorada) {
            // Sense ping: s'estima amb les peticions http, més avall.
        }
        if (sortida != null) {
            // The first pattern reads the sent and received counts from the summary. The second
            // reads min/avg/max/mdev from the round-trip line; mdev is used as the jitter.
            resum = Pattern.compile("(\\d+) packets transmitted, (\\d+) (?:packets )?received").matcher(sortida);
            rtt = Pattern.compile("= ([\\d.]+)/([\\d.]+)/([\\d.]+)/([\\d.]+) ms").matcher(sortida);
        }
        Resultat germana = germana(resultat);
        // Les dues files es mesuren alhora: s'esperen les mostres acabades de la germana.
        if (germana != null && germana != resultat) germana.feta.await(16, TimeUnit.SECONDS);
        // Cert quan el ping no rep cap eco però les peticions http contesten totes: el ping està blocat.
        boolean aparellHoPot = resum != null && resum.find() && Integer.parseInt(resum.group(2)) == 0
            && germana != null && germana.dades.has("primer_byte_ms")
            && germana.dades.optInt("fallades", 0) == 0;
        // find() above moved the matcher forward, so it is reset before the summary is read again.
        if (resum != null) resum.reset();
        if (!aparellHoPot && resum != null && resum.find()) {
            // Lost packets are sent minus received. For example, 10 sent and 9 received gives 1
            // lost, which is 10%; against the default limits 0 and 2 that is red.
            int enviats = Integer.parseInt(resum.group(1));
            int perduts = enviats - Integer.parseInt(resum.group(2));
            posa(resultat, "via", "ping");
            posa(resultat, "enviats", enviats);
            posa(resultat, "perduts", perduts);
            // With zero sent, the loss is taken as 100% to avoid dividing by zero.
            double perduaPct = enviats == 0 ? 100 : 100.0 * perduts / enviats;
            double mdev = -1;
            if (rtt != null && rtt.find()) {
                double min = Double.parseDouble(rtt.group(1));
                double mitjana = Double.parseDouble(rtt.group(2));
                double max = Double.parseDouble(rtt.group(3));
                mdev = Double.parseDouble(rtt.group(4));
                posa(resultat, "rtt_ms", new JSONArray(Arrays.asList(min, mitjana, max)));
                posa(resultat, "mdev_ms", mdev);
                resultat.detall = String.format(Locale.ROOT, "%.0f ms de mitjana (%.0f-%.0f)", mitjana, min, max);
            }
            // Sense pèrdues però amb jitter alt, el valor que es mostra és el jitter.
            resultat.color = colorPerdua(perduaPct, mdev);
            resultat.valor = perduts == 0 ? "0 perduts" : perduts + " de " + enviats + " perduts";
            // With no loss, a jitter at or above the green limit replaces the shown value, so the
            // user sees why the row is amber.
            if (perduts == 0 && mdev >= llindars.jitterVerd) {
                resultat.valor = String.format(Locale.ROOT, "jitter %.0f ms", mdev);
                resultat.detall = "0 perduts · " + resultat.detall;
            }
        } else {
            // Sense ping útil: s'estima amb les mostres de la latència germana, si n'hi ha.
            if (germana != null && germana.dades.has("primer_byte_ms")) {
                // When ping gives nothing usable, the sibling's HTTP failures count as lost
                // packets and its sample count as packets sent.
                int perduts = germana.dades.optInt("fallades", 0);
                int enviats = germana.dades.optInt("mostres", mostres);
                JSONArray connexio = germana.dades.optJSONArray("connexio_ms");
                // The jitter is estimated as half the spread of the TCP connect times. Minimum 20
                // and maximum 60 ms give 20 ms. Without connect times it is -1, which colorPerdua
                // never treats as jitter.
                double mdev = connexio == null ? -1 : (connexio.optDouble(2, 0) - connexio.optDouble(0, 0)) / 2;
                posa(resultat, "via", "http");
                posa(resultat, "enviats", enviats);
                posa(resultat, "perduts", perduts);
                if (mdev >= 0) posa(resultat, "mdev_ms", mdev);
                double perduaPct = enviats == 0 ? 100 : 100.0 * perduts / enviats;
                resultat.color = colorPerdua(perduaPct, mdev);
                resultat.valor = perduts == 0 ? "0 perduts" : perduts + " de " + enviats + " perduts";
                resultat.detall = (aparellHoPot ? "el ping no passa; " : "") + "estimat amb les peticions http"
                    + (mdev >= 0 ? String.format(Locale.ROOT, " · jitter ~%.0f ms", mdev) : "");
            } else {
                resultat.color = "gris";
                resultat.valor = "no es pot mesurar";
            }
        }
    }

    /** La latència que fa parella amb un ping: el mateix id amb "_lat", o la que apunta al mateix host. */
    private Resultat germana(Resultat resultat) {
        // Turns "_ping" into "_lat", so "cf_ping" looks up "cf_lat". A direct get finds only rows
        // whose key is the bare id, meaning rows with no path and no balancer.
        String clau = resultat.objectiu.id.replace("_ping", "_lat");
        Resultat perClau = resultats.get(clau);
        if (perClau != null) {
            return perClau;
        }
        // Otherwise it takes the first latency row whose address contains this ping's host as
        // text.
        for (Resultat candidat : resultats.values()) {
            if ("latencia".equals(candidat.objectiu.tipus)
                    && candidat.objectiu.url.contains(resultat.objectiu.host)) {
                return candidat;
            }
        }
        return null;
    }

    private void mesuraTrace(Resultat resultat) {
        // On failure the row stays grey, so corre later shows it as unanswered.
        Xarxa.Resposta resposta = Xarxa.getRapid(resultat.objectiu.url, 4000, 4000);
        if (resposta == null || !resposta.ok()) {
            resultat.color = "gris";
            resultat.valor = "—";
            return;
        }
        // Reads key=value lines and keeps only "ip", "colo" and "warp". Lines with no '=', or
        // starting with '=', are skipped.
        for (String linia : resposta.cos.split("\n")) {
            int igual = linia.indexOf('=');
            if (igual <= 0) continue;
            String clau = linia.substring(0, igual).trim();
            String valor = linia.substring(igual + 1).trim();
            switch (clau) {
                case "ip": ipPublica = valor; break;
                case "colo": colo = valor; break;
                case "warp": warp = valor; break;
                default: break;
            }
        }
        posa(resultat, "ip", ipPublica);
        posa(resultat, "colo", colo);
        resultat.color = "verd";
        resultat.valor = ipPublica.isEmpty() ? "—" : ipPublica;
        resultat.detall = colo.isEmpty() ? "" : "entra per " + colo;
    }

    /**
     * Les adreces signades de baixada que dona el panell. Es demanen un sol cop per prova: per
     * la porta del túnel si aquest objectiu en té fila, si no per la llista.
     */
    private JSONObject adrecesDeProva(Resultat resultat) {
        // Later calls return the stored result, even null, so a failed request is not repeated in
        // the same test.
        if (adrecesDemanades) {
            return adrecesSignades;
        }
        adrecesDemanades = true;
        // Starts from the saved list. The last tunnel row with a door for this same target
        // replaces it, so the request goes through the tunnel when such a row exists, even when an
        // https row asks first.
        String base = Api.desat(config).llista;
        for (Resultat altre : resultats.values()) {
            if (altre.objectiu == resultat.objectiu && "tunel".equals(altre.cami) && !altre.porta.isEmpty()) {
                base = altre.porta;
            }
        }
        if (base.isEmpty()) {
            return null;
        }
        // adrecesCodi is 0 when there was no reply at all, and otherwise the HTTP status, which
        // adrecaSignadaDe uses to choose its message.
        Xarxa.Resposta resposta = Xarxa.getRapid(resultat.objectiu.url.replace("{base}", base), 5000, 8000);
        if (resposta == null) {
            adrecesCodi = 0;
            return null;
        }
        adrecesCodi = resposta.codi;
        try {
            JSONObject json = new JSONObject(resposta.cos);
            if (resposta.ok()) {
                JSONArray balancejadors = json.optJSONArray("balancejadors");
                // A successful reply counts only when it has at least one balancer.
                adrecesSignades = balancejadors == null || balancejadors.length() <= 0 ? null : json;
            } else {
                // On an error status, the wait time the body gives is kept for the 429 message.
                // The addresses stay null.
                adrecesTornaEnS = json.optInt("torna_en_s", 0);
            }
        } catch (Exception e) {
            adrecesSignades = null;
        }
        if (adrecesSignades == null) {
            Log.w("LarapitaIptv", "la prova de velocitat del panell ha contestat " + adrecesCodi);
        }
        return adrecesSignades;
    }

    /** L'adreça signada del primer balancejador per al camí d'aquesta fila, o null amb el motiu a la fila. */
    private String adrecaSignadaDe(Resultat resultat) {
        // On failure, fills this row's colour and text and returns null, so mesuraBaixada only has
        // to return.
        JSONObject adreces = adrecesDeProva(resultat);
        if (adreces == null) {
            if (adrecesCodi == 429) {
                // Rounds the wait up to whole minutes, at least one. 61 s gives (61+59)/60 = 2,
                // and 0 s gives 1.
                int minuts = Math.max(1, (adrecesTornaEnS + 59) / 60);
                resultat.color = "gris";
                resultat.valor = "massa proves seguides";
                resultat.detall = "torna-ho a provar d'aquí a " + minuts + " min";
            } else {
                resultat.color = "vermell";
                resultat.valor = "sense adreça de prova";
                resultat.detall = adrecesCodi == 0 ? "el panell no contesta" : "el panell ha contestat " + adrecesCodi;
            }
            return null;
        }
        // The first balancer is the main download for this row; the others are checked afterwards
        // in mesuraBaixada.
        JSONObject primer = adreces.optJSONArray("balancejadors").optJSONObject(0);
        if (primer == null) {
            resultat.color = "vermell";
            resultat.valor = "sense adreça de prova";
            return null;
        }
        // The balancer name only relabels the row; its key keeps the original name.
        resultat.lb = primer.optString("lb", "");
        // Tunnel rows use the balancer's "tunel" address. Other rows use "https", falling back to
        // "http".
        String adreca = "tunel".equals(resultat.cami)
                ? primer.optString("tunel", "")
                : primer.optString("https", primer.optString("http", ""));
        if (adreca.isEmpty()) {
            resultat.color = "gris";
            resultat.valor = "sense adreça per aquest camí";
            return null;
        }
        return adreca;
    }

    /**
     * La baixada: durada i tope de bytes segons la prova, amb un tope més baix amb dades
     * mòbils. Amb adreces signades, els altres balancejadors es comproven després, més curt.
     */
    private void mesuraBaixada(Resultat resultat) {
        // A signed download writes its own reason into the row when no address is available; a
        // plain one with no base only gets "sense base".
        boolean signada = "baixada_signada".equals(resultat.objectiu.tipus);
        String url = signada ? adrecaSignadaDe(resultat) : urlDe(resultat);
        if (url == null) {
            if (!signada) resultat.valor = "sense base";
            return;
        }
        int durada = segons;
        // Mobile data uses the smaller byte cap; the duration is the same either way.
        long topBytes = ambDadesMobils() ? maxBytesMobil : maxBytes;
        baixa(resultat, url, durada, topBytes, signada);

        // La resta de balancejadors del panell, pel mateix camí, cadascun amb una fila pròpia.
        // Amb dades mòbils no es fa.
        boolean tunel = "tunel".equals(resultat.cami);
        // The extra balancer checks need signed addresses and are skipped on mobile data to save
        // data.
        if (signada && !ambDadesMobils() && adrecesSignades != null) {
            JSONArray balancejadors = adrecesSignades.optJSONArray("balancejadors");
            for (int i = 1; balancejadors != null && i < balancejadors.length() && !cancelat; i++) {
                JSONObject b = balancejadors.optJSONObject(i);
                String nom = b == null ? "" : b.optString("lb", "");
                String adreca = b == null ? "" : (tunel ? b.optString("tunel", "") : b.optString("https", b.optString("http", "")));
                // A balancer is skipped when it has no name or address, when a row with the same
                // path and name already exists, or when a tunnel address does not go through the
                // tunnel.
                if (nom.isEmpty() || adreca.isEmpty()
                        || resultats.containsKey(resultat.objectiu.id + ":" + resultat.cami + ":" + nom)
                        || (tunel && !Tunel.perDins(adreca))) {
                    continue;   // sense nom, sense adreça, ja provat o fora del túnel
                }
                // New rows go into the map with their own key, so they show up in the list, the
                // verdict and the report.
                Resultat fila = new Resultat(resultat.objectiu, resultat.cami, "", nom);
                fila.valor = "…";
                resultats.put(fila.clau(), fila);
                fila(fila);
                progres("Comprovant el balancejador " + nom + "…");
                posa(fila, "url", Xarxa.amaga(adreca));
                posa(fila, "comprovacio", true);
                // Each check runs for 3 s with a 16 MB cap, shorter than the main download.
                baixa(fila, adreca, COMPROVACIO_S, COMPROVACIO_BYTES, true);
                if (fila.dades.has("mbps")) {
                    fila.detall = "comprovació de " + COMPROVACIO_S + " s · " + fila.detall;
                }
                fila(fila);
            }
        }
    }

    /** Una descàrrega amb tope de temps i de bytes, puntuada amb els llindars de velocitat. */
    private void baixa(Resultat resultat, String url, int durada, long topBytes, boolean signada) {
        posa(resultat, "url", Xarxa.amaga(url));
        // The duration passes in milliseconds; the download stops at whichever cap it reaches
        // first.
        Xarxa.Baixada baixada = Xarxa.mesuraBaixada(url, topBytes, durada * 1000);
        if (baixada == null) {
            resultat.color = "vermell";
            resultat.valor = "no baixa";
            return;
        }
        posa(resultat, "codi", baixada.codi);
        // No bytes received means the status explains the failure. A 429 and an expired signed
        // address (403) are grey, because they say nothing about the line; anything else is red.
        if (baixada.bytes == 0) {
            if (baixada.codi == 429) {
                resultat.color = "gris";
                resultat.valor = "massa proves seguides";
                resultat.detall = "torna-ho a provar d'aquí a un minut";
            } else if (baixada.codi == 403 && signada) {   // la signatura ha caducat
                resultat.color = "gris";
                resultat.valor = "adreça caducada";
                resultat.detall = "torna-ho a provar";
            } else {
                resultat.color = "vermell";
                resultat.valor = "no baixa";
                resultat.detall = "el servidor ha contestat " + baixada.codi;
            }
            return;
        }
        // The speed comes from Xarxa.Baixada and is stored rounded to two decimals: 23.456 is
        // stored as 23.46.
        double mbps = baixada.mbps();
        posa(resultat, "bytes", baixada.bytes);
        posa(resultat, "ms", baixada.ms);
        posa(resultat, "mbps", Math.round(mbps * 100) / 100.0);
        posa(resultat, "ttfb_ms", baixada.primerByteMs);

        // El grup "streaming" té els seus propis llindars.
        double verd = "streaming".equals(resultat.objectiu.grup) ? llindars.mbpsStreamingVerd : llindars.mbpsVerd;
        double ambre = "streaming".equals(resultat.objectiu.grup) ? llindars.mbpsStreamingAmbre : llindars.mbpsAmbre;
        // With the default limits, 23.5 Mbps is amber (at least 10, below 25). The shown value
        // uses a decimal comma, so it reads "23,5 Mbps".
        resultat.color = mbps >= verd ? "verd" : mbps >= ambre ? "ambre" : "vermell";
        // Amb un decimal i coma decimal.
        resultat.valor = String.format(Locale.ROOT, "%.1f Mbps", mbps).replace('.', ',');
        resultat.detall = String.format(Locale.ROOT, "%.1f MB en %.1f s · primer byte %d ms",
                baixada.bytes / 1_000_000.0, baixada.ms / 1000.0, baixada.primerByteMs).replace('.', ',')
                + (ambDadesMobils() ? " · amb dades mòbils es baixa menys" : "");
    }

    /** El context de la xarxa de l'aparell, per al diagnòstic. */
    private void llegeixContext() {
        // Finds the active network's transport. Ethernet is checked before Wi-Fi and mobile, and
        // any failure leaves the type as "altre".
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network actiu = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = actiu == null ? null : cm.getNetworkCapabilities(actiu);
            if (caps != null) {
                vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    tipusXarxa = "ethernet";
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    tipusXarxa = "wifi";
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    tipusXarxa = "mobil";
                }
            }
        } catch (Exception ignorada) {
            // Sense context: la prova es fa igualment.
        }
        // Signal, link speed and frequency are read only on Wi-Fi; on other networks they keep
        // their "not read" markers.
        if ("wifi".equals(tipusXarxa)) {
            try {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wm == null ? null : wm.getConnectionInfo();
                if (info != null) {
                    rssi = info.getRssi();
                    enllacMbps = info.getLinkSpeed();
                    frequenciaMhz = info.getFrequency();
                }
            } catch (Exception ignorada) {
                // Sense les dades del wifi, la prova es fa igualment.
            }
        }
        // El mode del DNS privat i, si n'hi ha, el servidor triat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Private DNS settings are read only on API 28 and later. In hostname mode the chosen
            // server is added, giving "hostname:" plus the specifier.
            try {
                String mode = Settings.Global.getString(context.getContentResolver(), "private_dns_mode");
                dnsPrivat = mode == null ? "" : mode;
                if ("hostname".equals(mode)) {
                    String especificador = Settings.Global.getString(context.getContentResolver(), "private_dns_specifier");
                    if (especificador != null && !especificador.isEmpty()) {
                        dnsPrivat = "hostname:" + especificador;
                    }
                }
            } catch (Exception ignorada) {
                // Sense el DNS privat, la prova es fa igualment.
            }
        }
    }

    /**
     * Short text describing the connection. On Wi-Fi it adds signal and link speed when known, for
     * example "wifi -60 dBm · 72 Mb/s"; an unknown network type gives an empty string.
     */
    String xarxa() {
        switch (tipusXarxa) {
            case "wifi":
                StringBuilder text = new StringBuilder("wifi");
                if (rssi != Integer.MIN_VALUE) text.append(" ").append(rssi).append(" dBm");
                if (enllacMbps > 0) text.append(" · ").append(enllacMbps).append(" Mb/s");
                return text.toString();
            case "ethernet":
                return "cable";
            case "mobil":
                return "dades mòbils";
            default:
                return "";
        }
    }

    /** El veredicte a partir de les mesures i dels llindars. */
    private Veredicte veredicte() {
        // Looks up fixed keys, meaning rows with no path and no balancer, except the https row of
        // the list latency. A key with no row gives null, and the checks below allow for that.
        Resultat latencia = resultats.get("cf_lat");
        Resultat baixada = resultats.get("cf_down");       // Cloudflare, referència
        Resultat dnsOperador = resultats.get("panell_dns");
        Resultat iptv = resultats.get("panell_lat");
        Resultat http = resultats.get("iptv_lat:https");
        // La latència de la llista pel túnel, si n'hi ha.
        Resultat tunel = null;
        // Among the tunnel latency rows, it keeps the last one that answered, or the first one
        // when none answered.
        for (Resultat resultat : resultats.values()) {
            if ("iptv_lat".equals(resultat.objectiu.id) && "tunel".equals(resultat.cami)
                    && (tunel == null || !senseResposta(resultat))) {
                // S'agafa el que hagi contestat, o el primer si no n'ha contestat cap.
                tunel = resultat;
            }
        }
        // The checks run in order of priority and the first match wins. No reply from the
        // reference latency means no internet, whatever else happened.
        if (senseResposta(latencia)) {
            return new Veredicte("sense_internet", "vermell", "Aquest aparell no té connexió a internet.");
        }
        // A red operator DNS counts only when the reference latency is missing or not red, so a
        // dead line is not blamed on DNS.
        if ((latencia == null || !latencia.vermell()) && dnsOperador != null && dnsOperador.vermell()) {
            return new Veredicte("dns", "vermell", "El DNS de l'operador no deixa arribar al servidor d'IPTV.");
        }
        // Prefers the list's https latency, and falls back to the panel latency.
        Resultat ip = http != null ? http : iptv;
        if (senseResposta(ip)) {
            // La referència va bé i ni per https ni pel túnel s'arriba a la llista.
            if ((latencia == null || !latencia.vermell()) && (tunel == null || senseResposta(tunel))) {
                return new Veredicte("no_iptv", "vermell", "No arriba al servidor d'IPTV.");
            }
            if (tunel != null && !senseResposta(tunel)) {
                return new Veredicte("iptv_nomes_tunel", "ambre", "Per https no arriba bé; pel túnel sí.");
            }
        }

        // Rows that are only informative, DNS rows, rows in the manager group and rows that could
        // not be measured are left out. Any amber or red row counts as a problem here, not only
        // red ones.
        boolean algunVermell = false;
        boolean tots = true;
        for (Resultat resultat : resultats.values()) {
            if ("trace".equals(resultat.objectiu.tipus)
                    || "dns".equals(resultat.objectiu.tipus)
                    || "manager".equals(resultat.objectiu.grup)
                    || !resultat.noEsPot.isEmpty()) {
                continue;                        // informatiu, el DNS es puntua a part,
            }                                   // i el que no es pot mesurar no compta
            if (!resultat.verd()) tots = false;
            if (resultat.vermell() || "ambre".equals(resultat.color)) algunVermell = true;
        }
        // Si alguna mesura va justa i l'aparell és en wifi amb el senyal fluix o l'enllaç lent,
        // la culpa és del wifi.
        boolean wifiFluix = "wifi".equals(tipusXarxa)
                && ((rssi != Integer.MIN_VALUE && rssi < llindars.rssiDbm)
                || (enllacMbps > 0 && enllacMbps < llindars.enllacMbps));
        // The line is blamed only when the reference download got a speed and it was not green.
        boolean linia = baixada != null && baixada.dades.has("mbps") && !baixada.verd();
        // A weak Wi-Fi signal or a slow link takes priority over a slow line when some row is
        // amber or red.
        if (algunVermell && wifiFluix) {
            return new Veredicte("wifi", "ambre", "El problema és el wifi: el senyal és fluix.");
        }
        if (linia && algunVermell) {
            return new Veredicte("linia_lenta", baixada.vermell() ? "vermell" : "ambre",
                    "La línia d'internet va lenta.");
        }
        // "tots" stays true when none of the rows that count is anything but green, including when
        // no rows counted at all.
        if (tots) {
            return new Veredicte("ok", "verd", "La línia va bé.");
        }
        return new Veredicte("ok", "ambre", "La línia va bé, amb algun valor just.");
    }

    /** Vermell i amb totes les mostres fallades. */
    private boolean senseResposta(Resultat resultat) {
        // A missing row never counts as unanswered. When the row has no sample count, the test's
        // sample count is used, so a red row whose measurement stored no counts does not count as
        // unanswered.
        return resultat != null && resultat.vermell()
                && resultat.dades.optInt("mostres", mostres) > 0
                && resultat.dades.optInt("fallades", 0) >= resultat.dades.optInt("mostres", mostres);
    }

    /**
     * The report sent to the panel: device and app data, the network context, the public address
     * seen by the trace, the verdict, and one entry per row in map order.
     */
    private String aJson(Veredicte veredicte, long durada) throws Exception {
        JSONObject arrel = new JSONObject();
        arrel.put("versio", 1);
        arrel.put("codi", config.codiDiagnostic());
        arrel.put("empremta", config.empremta());
        arrel.put("plataforma", Arrencada.interficie(context));
        arrel.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        arrel.put("android", Build.VERSION.RELEASE);
        arrel.put("app", "0.62");
        arrel.put("auto", auto);
        arrel.put("origen", origen);
        arrel.put("durada_ms", durada);

        JSONObject xarxaJson = new JSONObject();
        xarxaJson.put("tipus", tipusXarxa);
        // Signal is clamped to [-127, 0], and link speed and frequency are capped at 32767. A
        // reading of 10 dBm is sent as 0.
        if (rssi != Integer.MIN_VALUE) xarxaJson.put("rssi", Math.max(-127, Math.min(0, rssi)));
        if (enllacMbps >= 0) xarxaJson.put("enllac_mbps", Math.min(32767, enllacMbps));
        if (frequenciaMhz > 0) xarxaJson.put("frequencia_mhz", Math.min(32767, frequenciaMhz));
        xarxaJson.put("vpn", vpn);
        xarxaJson.put("dns_privat", dnsPrivat);
        // El camí per on entra la llista, si hi ha sessió.
        Api.Servei servei = Api.desat(config);
        // The path label is sent only when there is a session with a list token; otherwise it is
        // empty.
        xarxaJson.put("cami", servei.ambTestimoni() ? Tunel.etiquetaDelCami(Tunel.base(servei)) : "");
        arrel.put("xarxa", xarxaJson);

        JSONObject publicJson = new JSONObject();
        if (!ipPublica.isEmpty()) publicJson.put("ip", ipPublica);
        if (!colo.isEmpty()) publicJson.put("colo", colo);
        if (!warp.isEmpty()) publicJson.put("warp", warp);
        arrel.put("public", publicJson);

        JSONObject veredicteJson = new JSONObject();
        veredicteJson.put("codi", veredicte.codi);
        veredicteJson.put("color", veredicte.color);
        arrel.put("veredicte", veredicteJson);

        JSONArray mesures = new JSONArray();
        for (Resultat resultat : resultats.values()) {
            // Copies each row's data through its text form, so adding the row fields does not
            // change the row's own data.
            JSONObject json = new JSONObject(resultat.dades.toString());
            json.put("id", resultat.objectiu.id);
            json.put("tipus", resultat.objectiu.tipus);
            json.put("grup", resultat.objectiu.grup);
            json.put("nom", resultat.objectiu.nom);
            if (!resultat.cami.isEmpty()) json.put("cami", resultat.cami);
            // A balancer name set on the row takes priority over the target's own name.
            if (!resultat.lb.isEmpty()) {
                json.put("lb", resultat.lb);
            } else if (!resultat.objectiu.lb.isEmpty()) {
                json.put("lb", resultat.objectiu.lb);
            }
            if (!resultat.objectiu.host.isEmpty()) json.put("host", resultat.objectiu.host);
            json.put("color", resultat.color);
            mesures.put(json);
        }
        arrel.put("resultats", mesures);
        return arrel.toString();
    }

    /** El semàfor d'un temps de resposta, segons els llindars. */
    private String colorTemps(int ms) {
        // Below the green limit is green, below the amber limit is amber, anything else is red.
        // With the defaults, 300 ms is amber and 500 ms is red.
        return ms < llindars.ttfbVerd ? "verd" : ms < llindars.ttfbAmbre ? "ambre" : "vermell";
    }

    /**
     * Loss at or below the green limit is green, and at or below the amber limit is amber. Jitter
     * at or above its green limit downgrades green to amber and never goes further down: 0% loss
     * with 12 ms jitter gives amber.
     */
    private String colorPerdua(double perduaPct, double jitterMs) {
        String color = perduaPct <= llindars.perduaVerd ? "verd"
                : perduaPct <= llindars.perduaAmbre ? "ambre" : "vermell";
        if (jitterMs >= llindars.jitterVerd && "verd".equals(color)) color = "ambre";
        return color;
    }

    /** El mínim, la mediana i el màxim d'una llista no buida. */
    private static long[] tres(List<Long> valors) {
        // Sorts a copy, so the caller's list order is kept.
        List<Long> ordenats = new ArrayList<>(valors);
        Collections.sort(ordenats);
        // For an even count this takes the upper middle value: 10, 20, 30, 40 gives 30. An empty
        // list throws, so callers check first.
        return new long[] {ordenats.get(0), ordenats.get(ordenats.size() / 2), ordenats.get(ordenats.size() - 1)};
    }

    /**
     * Joins with ", "; an empty list gives an empty string.
     */
    private static String junta(List<String> valors) {
        StringBuilder text = new StringBuilder();
        for (String valor : valors) {
            if (text.length() > 0) text.append(", ");
            text.append(valor);
        }
        return text.toString();
    }

    // Posa un valor a "dades" sense llançar excepcions.
    private static void posa(Resultat resultat, String clau, Object valor) {
        try {
            resultat.dades.put(clau, valor);
        } catch (Exception ignorada) {
            // El valor no es desa, i la prova continua.
        }
    }

    /**
     * The row object itself is posted, not a copy, so the listener sees any later changes to it.
     */
    private void fila(Resultat resultat) {
        if (!cancelat) ma.post(() -> escolta.fila(resultat));
    }

    private void progres(String missatge) {
        if (!cancelat) ma.post(() -> escolta.progres(missatge));
    }

    /**
     * A snapshot in row order; changes to the returned list do not affect the map.
     */
    List<Resultat> files() {
        return new ArrayList<>(resultats.values());
    }

    /**
     * True only when the active network was detected as cellular.
     */
    boolean ambDadesMobils() {
        return "mobil".equals(tipusXarxa);
    }

    /** Retorna la mateixa lambda, tipada com a Callable. */
    static <T> Callable<T> res(Callable<T> cridable) {
        return cridable;
    }
}
