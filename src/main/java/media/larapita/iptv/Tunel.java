/*
 * Keeps a native tunnel running for the current service and sends plain http requests whose IPv4
 * host lies in the tunnel's permitted networks through a local proxy on 127.0.0.1. assegura gets
 * entries, either stored ones or from a fresh registration, starts the native tunnel, probes the
 * gateway base of each network and publishes the first that answers. base() then hands callers
 * that base, or else the service's direct list address. Registration, health checks every 60 s,
 * backoff retries and the delayed shutdown all run on the single VIGILANT thread, with PANY
 * guarding the tunnel state. Listeners are told on the main thread whenever the published base
 * changes.
 */
package media.larapita.iptv;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

// El túnel: les peticions http cap a les xarxes permeses passen pel proxy local del túnel natiu.
final class Tunel {

    private Tunel() {}

    /**
     * Callback that avisa runs on the main looper after the published base has changed.
     */
    interface Escolta {
        void camiCanviat();
    }

    private static final long ESPERA_ENTRE_PROVES_MS     = 1500L;
    private static final long LIMIT_ARRENCADA_MS         = 25_000L;
    private static final long SENSE_ESPERAR_MS           = 3_600_000L;
    private static final long REGISTRE_CADA_MS           = 86_400_000L;
    private static final long REALTA_NO_ABANS_DE_MS      = 300_000L;
    private static final long PLEGA_FORA_DE_LA_VISTA_MS  = 120_000L;
    private static final long SALUT_CADA_S               = 60;

    private static final long[] REINTENTS_MS = {60_000L, 120_000L, 300_000L, 900_000L, 1_800_000L, 3_600_000L};

    /**
     * Captured once at class load so that aturaDinsDelPany can undo instalaProxy, and so the
     * installed selector can hand every other request to it.
     */
    private static final ProxySelector ORIGINAL = ProxySelector.getDefault();

    /**
     * A single thread, so requests from demana, health checks, retries and the delayed shutdown
     * run one after another and never in parallel.
     */
    private static final ScheduledExecutorService VIGILANT = Executors.newSingleThreadScheduledExecutor();

    private static final Object PLEGAR = new Object();
    private static ScheduledFuture<?> plegar;

    private static volatile Escolta escolta;

    private static volatile String base = "";     // "" si no hi ha túnel
    // el testimoni del servei per al qual s'ha muntat la base
    private static volatile String testimoniDeLaBase = "";
    // les xarxes permeses, que van pel proxy del túnel
    private static volatile List<long[]> xarxes = Collections.emptyList();
    /**
     * Guards the non-volatile fields below, and every write to base, testimoniDeLaBase, bases and
     * xarxes.
     */
    private static final Object PANY = new Object();

    private static Config darreraConfig;
    private static Api.Servei darrerServei;
    /**
     * Holds testimoni + "|" + the entries' JSON text; munta compares it with the same key to skip
     * restarting a tunnel that is already up with identical entries.
     */
    private static String muntat = "";           // testimoni i entrades del darrer muntatge
    private static List<String> bases = Collections.emptyList();
    private static ScheduledFuture<?> salut;
    private static ScheduledFuture<?> reintent;
    /**
     * Index into REINTENTS_MS; only ningunReintent resets it, so cancelling a pending retry keeps
     * the backoff growing.
     */
    private static int reintents = 0;
    /**
     * Set before arrenca is called, so TunelNatiu.atura is still called on teardown even when the
     * start returned no port.
     */
    private static boolean engegat = false;
    // comprovacions de salut seguides sense resposta
    private static int fallades = 0;
    // quan ha fallat per darrer cop (0 si no ha fallat)
    private static volatile long falladaA = 0L;

    /**
     * Lets at most one forced check from comprovaAra be queued or running at a time.
     */
    private static final AtomicBoolean COMPROVANT = new AtomicBoolean(false);

    /**
     * Cached pool so that a round can probe every base at the same moment.
     */
    private static final ExecutorService PROVES = Executors.newCachedThreadPool();

    private static final Handler MA = new Handler(Looper.getMainLooper());

    static void escolta(Escolta e) { escolta = e; }

    /**
     * Clears the listener only if it is still this one, so a late call from an old listener does
     * not remove a newer one.
     */
    static void deixaDEscoltar(Escolta a) {
        if (escolta == a) escolta = null;
    }

    // L'adreça de la llista per a aquest servei: la del túnel si està a punt, si no la directa.
    static String base(Api.Servei servei) {
        // The volatile field is read once into a local so the emptiness check and the returned
        // value are the same string.
        String b = base;
        return (b.isEmpty() || !servei.testimoni.equals(testimoniDeLaBase))
                ? servei.llista : b;
    }

    static boolean aPunt(Api.Servei servei) {
        return !base.isEmpty() && servei.testimoni.equals(testimoniDeLaBase);
    }

    // Cal esperar el túnel si n'hi ha d'haver i no ha fallat en la darrera hora.
    static boolean calEsperar(Api.Servei servei) {
        // With falladaA at 0 the difference is the whole clock value, so waiting is allowed; after
        // a failure it is refused for an hour (3,600,000 ms). It is also refused when the native
        // library did not load.
        return !servei.tunelAlta.isEmpty() && !servei.testimoni.isEmpty() && !aPunt(servei)
                && System.currentTimeMillis() - falladaA > SENSE_ESPERAR_MS && TunelNatiu.DISPONIBLE;
    }

    static String etiquetaDelCami(String url) {
        if (url == null || url.isEmpty()) return "";
        if (perDins(url)) return "VPN";
        return url.startsWith("https:") ? "HTTPS" : "HTTP";
    }

    static boolean perDins(String url) {
        // Only hosts written as IPv4 literals can match, because ipv4 returns -1 for names.
        String h = (url == null || url.isEmpty()) ? null : Uri.parse(url).getHost();
        return h != null && dins(h, xarxes);
    }

    /**
     * Replaces the remembered config and service, drops any pending retry that this call
     * supersedes, and compares base before and after so listeners are told only when it changed.
     * Any exception from munta tears the tunnel down and schedules a retry.
     */
    static void assegura(Config config, Api.Servei servei) {
        boolean igual;
        synchronized (PANY) {
            darreraConfig = config;
            darrerServei = servei;
            cancelaReintent();
            String anterior = base;
            try {
                munta(config, servei);
            } catch (Exception e) {
                Log.w("LarapitaIptv", "túnel: " + e);
                aturaDinsDelPany();
                haFallat();
            }
            igual = anterior.equals(base);
        }
        // Notifies outside the lock; the listener itself runs later on the main thread.
        if (!igual) avisa();
    }

    static void demana(Config config, Api.Servei servei) {
        VIGILANT.execute(() -> assegura(config, servei));
    }

    static void aturaEnSegonPla() {
        VIGILANT.execute(Tunel::atura);
    }

    // Plega el túnel si l'app no torna a la vista en dos minuts.
    static void foraDeLaVista() {
        synchronized (PLEGAR) {
            // A previous pending shutdown is cancelled, so repeated calls restart the two-minute
            // countdown instead of stacking shutdowns.
            if (plegar != null) plegar.cancel(false);
            plegar = VIGILANT.schedule(Tunel::atura, PLEGA_FORA_DE_LA_VISTA_MS, TimeUnit.MILLISECONDS);
        }
    }

    static void aLaVista() {
        synchronized (PLEGAR) {
            if (plegar != null) {
                plegar.cancel(false);
                plegar = null;
            }
        }
    }

    static void atura() {
        boolean hiHavia;
        synchronized (PANY) {
            hiHavia = !base.isEmpty();
            // Clearing darrerServei here also stops haFallat from scheduling a retry and leaves
            // reprova nothing to retry.
            ningunReintent();
            darrerServei = null;
            aturaDinsDelPany();
        }
        if (hiHavia) {
            Log.i("LarapitaIptv", "túnel aturat");
            avisa();
        }
    }

    // Engega el túnel i en verifica una porta; si no respon, es continua per https.
    // Cal cridar-la dins de PANY.
    private static void munta(Config config, Api.Servei servei) throws Exception {
        // With no registration address, no testimoni or no native library, the tunnel is simply
        // not wanted: teardown with no failure recorded and no retry.
        if (servei.tunelAlta.isEmpty() || servei.testimoni.isEmpty() || !TunelNatiu.DISPONIBLE) {
            ningunReintent();
            aturaDinsDelPany();
            return;
        }

        // clau[0] is the private key given to the native tunnel; clau[1] is the public key sent at
        // registration.
        String[] clau = claus(config);
        // Worked out before entrades runs, because a fresh registration overwrites the stored
        // entries and their time, and this flag must say whether stored entries were the ones
        // used.
        boolean desadesValen = desadesValen(config, servei, clau[1]);
        JSONArray entrades = entrades(config, servei, clau[1], false);

        if (entrades == null || entrades.length() == 0) {
            aturaDinsDelPany();
            haFallat();
            return;
        }
        String clauDesades = servei.testimoni + "|" + entrades;
        // Same testimoni and same entries with a live base: the running tunnel is kept as it is.
        if (clauDesades.equals(muntat) && !base.isEmpty()) return;

        // The local base shadows the field; Tunel.base is written only once the tunnel answers.
        String base = aixeca(clau[0], entrades, servei.testimoni);
        // A new registration is forced only when stored entries were used and the last one is over
        // five minutes old. Registered two minutes ago: 120,000 < 300,000 ms, so no
        // re-registration and the failure path runs instead.
        if (base == null && desadesValen
                && System.currentTimeMillis() - config.tunelDonatA() > REALTA_NO_ABANS_DE_MS) {
            Log.w("LarapitaIptv", "amb les entrades desades no respon cap balancejador: es torna a donar d'alta");
            entrades = entrades(config, servei, clau[1], true);
            if (entrades != null && entrades.length() > 0) {
                clauDesades = servei.testimoni + "|" + entrades;
                base = aixeca(clau[0], entrades, servei.testimoni);
            }
        }
        if (base == null) {
            Log.w("LarapitaIptv", "el túnel no respon: es continua per https");
            aturaDinsDelPany();
            haFallat();
            return;
        }
        // Success clears the failure time and the backoff, so the next failure starts again at 60
        // s.
        falladaA = 0L;
        ningunReintent();
        Tunel.base = base;
        testimoniDeLaBase = servei.testimoni;
        muntat = clauDesades;
        fallades = 0;

        // First check after 60 s, then 60 s after each one ends; aturaDinsDelPany cancels it.
        salut = VIGILANT.scheduleWithFixedDelay(
                () -> vigila(false), SALUT_CADA_S, SALUT_CADA_S, TimeUnit.SECONDS);

        Log.i("LarapitaIptv", "túnel a punt per " + Xarxa.amaga(base)
                + " (" + bases.size() + " balancejadors)");
    }

    // Arrenca el túnel natiu i torna la primera base que respon, o null.
    private static String aixeca(String clau, JSONArray entrades, String testimoni) {
        // Stops any earlier tunnel and restores the default proxy first, so the second aixeca call
        // in munta starts from a clean state.
        aturaDinsDelPany();
        engegat = true;
        int port = TunelNatiu.arrenca(clau, entrades.toString());
        if (port <= 0) {
            Log.w("LarapitaIptv", "el túnel no arrenca: " + TunelNatiu.darrerError());
            return null;
        }
        // xarxes and bases are set before the proxy is installed, because its select reads xarxes
        // on every request.
        xarxes = xarxesDe(entrades);
        bases = basesDe(entrades, testimoni);
        instalaProxy(port);
        // Keeps probing rounds for up to 25 s before giving up.
        return primeraQueRespon(LIMIT_ARRENCADA_MS);
    }

    // Les entrades desades són d'aquest servei, aparell i clau, i de fa menys d'un dia.
    private static boolean desadesValen(Config config, Api.Servei servei, String clauPublica) {
        // Must stay in step with the aMida and fresques checks in entrades, plus requiring that
        // entries are stored at all.
        return config.tunelEntrades() != null
                && servei.tunelAlta.equals(config.tunelAlta())
                && servei.tunelAparell.equals(config.tunelAparell())
                && clauPublica.equals(config.tunelClauDonada())
                && System.currentTimeMillis() - config.tunelDonatA() < REGISTRE_CADA_MS;
    }

    // Comprova la salut ara, si no s'hi està ja.
    static void comprovaAra() {
        if (COMPROVANT.compareAndSet(false, true)) {
            VIGILANT.execute(() -> {
                try {
                    // Forced mode stops the tunnel after a single check with no base answering.
                    vigila(true);
                } finally {
                    COMPROVANT.set(false);
                }
            });
        }
    }

    // Programa un reintent amb una demora que creix a cada fallada.
    private static void haFallat() {
        // Recorded even when no retry is scheduled, so calEsperar stops waiting for the next hour.
        falladaA = System.currentTimeMillis();
        cancelaReintent();
        if (darrerServei == null) return;
        // reintents 0 gives 60 s, 1 gives 120 s, then 300 s, 900 s, 1,800 s; from 5 onwards the
        // delay stays at 3,600 s.
        long demora = REINTENTS_MS[Math.min(reintents, REINTENTS_MS.length - 1)];
        reintents++;
        reintent = VIGILANT.schedule(Tunel::reprova, demora, TimeUnit.MILLISECONDS);
        Log.i("LarapitaIptv", "el túnel es tornarà a provar d'aquí a " + demora / 1000 + " s");
    }

    private static void reprova() {
        Config config;
        Api.Servei servei;
        // Takes the latest pair under the lock, so the retry uses whatever assegura last received,
        // not the values of the call that failed.
        synchronized (PANY) {
            config = darreraConfig;
            servei = darrerServei;
        }
        if (config != null && servei != null) assegura(config, servei);
    }

    private static void cancelaReintent() {
        if (reintent != null) {
            reintent.cancel(false);
            reintent = null;
        }
    }

    private static void ningunReintent() {
        cancelaReintent();
        reintents = 0;
    }

    // Si la porta actual no respon se'n busca una altra; a la segona fallada seguida
    // (o de seguida, si es força) s'atura el túnel.
    private static void vigila(boolean ara) {
        boolean canviada = false;
        synchronized (PANY) {
            // PANY is held across the network probes below, so assegura and atura wait until the
            // check ends.
            if (base.isEmpty()) return;
            if (respon(base)) {
                fallades = 0;
                return;
            }
            // A limit of 0 gives exactly one round, since 0 + 1,500 already passes the deadline.
            String altre = primeraQueRespon(0);
            if (altre != null) {
                fallades = 0;
                if (!altre.equals(base)) {
                    Log.w("LarapitaIptv", "la porta del túnel no respon; es passa a " + Xarxa.amaga(altre));
                    base = altre;
                    canviada = true;
                }
            } else if (++fallades >= 2 || ara) {
                Log.w("LarapitaIptv", "el túnel ha deixat de respondre: es continua per https");
                aturaDinsDelPany();
                haFallat();
                canviada = true;
            }
        }
        if (canviada) avisa();
    }

    static void clauNova(Config config) {
        // Clearing the stored and cached key makes the next claus generate a new pair; stored
        // entries then no longer match tunelClauDonada, so a new registration follows.
        config.desaTunelClau("", "");
        clausDelProces = null;
    }

    // el parell privada/pública, llegit o generat un cop per procés
    private static volatile String[] clausDelProces;

    private static String[] claus(Config config) {
        if (clausDelProces != null) return clausDelProces;
        String privada = ClauSegura.desxifra(config.tunelClauXifrada());
        String publica = config.tunelClauPublica();
        // A new pair is made when the private key cannot be decrypted or no public key is stored.
        if (privada == null || publica.isEmpty()) {
            String produida = TunelNatiu.generaClau();     // "privada publica"
            // generaClau returns both keys separated by a single space; the limit of 2 keeps any
            // further text in the public part.
            String[] parts = produida.split(" ", 2);
            privada = parts[0];
            publica = parts[1];
            String xifrada = ClauSegura.xifra(privada);
            // When xifra returns null an empty string is stored in place of the encrypted key.
            config.desaTunelClau(xifrada == null ? "" : xifrada, publica);
        }
        clausDelProces = new String[]{privada, publica};
        return clausDelProces;
    }

    // Les entrades desades si encara valen; si no, es torna a donar d'alta.
    private static JSONArray entrades(Config config, Api.Servei servei, String clauPublica, boolean force)
            throws Exception {
        JSONArray desades = config.tunelEntrades();
        boolean aMida = servei.tunelAlta.equals(config.tunelAlta())
                && servei.tunelAparell.equals(config.tunelAparell())
                && clauPublica.equals(config.tunelClauDonada());
        boolean fresques = System.currentTimeMillis() - config.tunelDonatA() < REGISTRE_CADA_MS;
        // Stored entries are reused only without forcing, for the same address, device and public
        // key, and under a day old.
        if (!force && desades != null && aMida && fresques) return desades;

        JSONObject cos = new JSONObject();
        cos.put("aparell", servei.tunelAparell);
        cos.put("clau", clauPublica);

        // Registration is a POST of {"aparell", "clau"}; the reply must carry a non-empty
        // "entrades" array.
        Xarxa.Resposta resposta = Xarxa.postJson(servei.tunelAlta, cos.toString());
        if (resposta != null && resposta.ok()) {
            JSONArray noves = new JSONObject(resposta.cos).optJSONArray("entrades");
            if (noves != null && noves.length() > 0) {
                // Saving address, device and key with the entries is what lets later calls find
                // them aMida.
                config.desaTunelAlta(servei.tunelAlta, servei.tunelAparell, clauPublica, noves.toString());
                return noves;
            }
            Log.w("LarapitaIptv", "l'alta al túnel ha respost " + resposta.codi + " sense cap entrada");
        } else if (resposta != null) {
            Log.w("LarapitaIptv", "l'alta al túnel ha respost " + resposta.codi);
        }

        // Alta rebutjada: s'oblida la desada.
        if (resposta != null && (resposta.codi == 400 || resposta.codi == 403)) {
            config.oblidaTunelAlta();
            return null;
        }
        // Si l'alta no ha anat bé, les desades d'aquest servei encara serveixen.
        return aMida && !force ? desades : null;
    }

    // Fa rondes fins que alguna base respon o s'acaba el temps.
    private static String primeraQueRespon(long maxim) {
        // Each round takes up to 6 s, with 1.5 s between rounds.
        long fi = System.currentTimeMillis() + maxim;
        while (true) {
            String trobada = unaRonda();
            if (trobada != null) return trobada;
            // Stops once another wait would run past the deadline, rather than sleeping beyond it.
            if (System.currentTimeMillis() + ESPERA_ENTRE_PROVES_MS > fi) return null;
            try {
                Thread.sleep(ESPERA_ENTRE_PROVES_MS);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so the caller's thread still sees it.
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    private static String unaRonda() {
        List<String> bs = bases;
        if (bs.isEmpty()) return null;
        ExecutorCompletionService<String> proves = new ExecutorCompletionService<>(PROVES);
        List<Future<String>> treballs = new ArrayList<>();
        for (String b : bs) {
            // A probe returns "" when the base does not answer, so that null from poll can mean
            // only that the round timed out.
            treballs.add(proves.submit(() -> respon(b) ? b : ""));
        }
        try {
            // totes les bases alhora, amb 6 s per a tota la ronda
            long fi = System.currentTimeMillis() + 6_000;
            // Takes at most one finished probe per submitted one, in order of completion, so the
            // fastest answering base wins.
            for (int n = 0; n < bs.size(); n++) {
                long restant = fi - System.currentTimeMillis();
                Future<String> primer = restant > 0 ? proves.poll(restant, TimeUnit.MILLISECONDS) : null;
                // The 6 s for the whole round ran out with probes still pending.
                if (primer == null) return null;
                String trobada = primer.get();
                if (!trobada.isEmpty()) return trobada;
            }
            return null;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException ignorada) {
            return null;
        } finally {
            // Probes still running are cancelled whatever the outcome.
            for (Future<String> f : treballs) f.cancel(true);
        }
    }

    private static boolean respon(String base) {
        Xarxa.Resposta r = Xarxa.getRapid(base + "player_api.php", 3_000, 5_000);
        // A base counts as answering only on a non-null response that reports ok.
        return r != null && r.ok();
    }

    private static void instalaProxy(int port) {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only http requests to an IPv4 host inside a permitted network use the tunnel;
                // https and hosts given by name keep the previous behaviour.
                if (uri != null && "http".equalsIgnoreCase(uri.getScheme())
                        && dins(uri.getHost(), xarxes)) {
                    return Collections.singletonList(proxy);
                }
                return ORIGINAL != null ? ORIGINAL.select(uri)
                        : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                // Failures at the tunnel's own proxy address are not passed on to the previous
                // selector.
                if (ORIGINAL != null && !proxy.address().equals(sa)) {
                    ORIGINAL.connectFailed(uri, sa, ioe);
                }
            }
        });
    }

    /**
     * Must run under PANY; it can be called repeatedly and resets everything munta published, but
     * not reintents or falladaA.
     */
    private static void aturaDinsDelPany() {
        if (salut != null) {
            salut.cancel(false);
            salut = null;
        }
        if (engegat) {
            TunelNatiu.atura();
            engegat = false;
        }
        ProxySelector.setDefault(ORIGINAL);
        base = "";
        testimoniDeLaBase = "";
        muntat = "";
        bases = Collections.emptyList();
        xarxes = Collections.emptyList();
    }

    private static void avisa() {
        // escolta is read when the task runs, so a listener removed in the meantime is not called.
        MA.post(() -> {
            Escolta e = escolta;
            if (e != null) e.camiCanviat();
        });
    }

    // Les xarxes de "permesos" (xarxa/prefix) com a parells {xarxa, màscara}.
    private static List<long[]> xarxesDe(JSONArray entrades) {
        List<long[]> xarxes = new ArrayList<>();
        for (int i = 0; i < entrades.length(); i++) {
            String permesos = entrades.optJSONObject(i) == null
                    ? "" : entrades.optJSONObject(i).optString("permesos", "");
            int barra = permesos.indexOf('/');
            // A missing or leading slash, or a part before it that is not IPv4, skips the entry; a
            // non-numeric prefix throws NumberFormatException up to assegura.
            long base = barra <= 0 ? -1 : ipv4(permesos.substring(0, barra));
            if (base < 0) continue;

            int prefix = Integer.parseInt(permesos.substring(barra + 1));
            // Prefix 24 gives 0xFFFFFFFF << 8, masked to 32 bits, which is 0xFFFFFF00; prefix 0
            // gives a mask of 0 that matches every address.
            long mascara = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
            // The network address is stored already masked, so dins needs a single AND and
            // compare.
            xarxes.add(new long[]{base & mascara, mascara});
        }
        return xarxes;
    }

    // Les portes de les entrades desades que tenen nom, com a parells {nom, base}.
    static List<String[]> portesAmbNom(Config config, String testimoni) {
        // Reads the stored entries, not the running tunnel, and wraps each entry alone so its
        // gateways are paired with its own "lb" name.
        List<String[]> portes = new ArrayList<>();
        JSONArray entrades = config.tunelEntrades();
        for (int i = 0; entrades != null && i < entrades.length(); i++) {
            JSONObject entrada = entrades.optJSONObject(i);
            String nom = entrada == null ? "" : entrada.optString("lb", "");
            if (nom.isEmpty()) continue;
            for (String base : basesDe(new JSONArray().put(entrada), testimoni)) {
                portes.add(new String[]{nom, base});
            }
        }
        return portes;
    }

    // La porta de cada xarxa és la primera adreça assignable.
    private static List<String> basesDe(JSONArray entrades, String testimoni) {
        List<String> bases = new ArrayList<>();
        for (long[] xarxa : xarxesDe(entrades)) {
            long ip = xarxa[0] + 1;
            bases.add("http://" + ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                    + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF)
                    + ":8081/l/" + testimoni + "/");
        }
        return bases;
    }

    private static boolean dins(String ip, List<long[]> xarxes) {
        long cercada = ipv4(ip);
        if (cercada < 0) return false;
        for (long[] xarxa : xarxes) {
            if ((cercada & xarxa[1]) == xarxa[0]) return true;
        }
        return false;
    }

    // -1 si no és una IPv4
    private static long ipv4(String ip) {
        if (ip == null) return -1;
        String[] parts = ip.split("\\.");
        if (parts.length != 4) return -1;
        long resultat = 0;
        for (String part : parts) {
            // Empty parts, parts over three characters, negative values and values over 255 are
            // all rejected.
            if (part.isEmpty() || part.length() > 3) return -1;
            try {
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) return -1;
                resultat = (resultat << 8) | octet;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return resultat;
    }
}
