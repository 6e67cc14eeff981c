/*
 * Runs a connection diagnosis screen. Each start may first fetch the service configuration on a
 * background thread, then may wait for the tunnel, and then builds a Mesurador that reports back
 * through the Escolta callbacks fila, progres and acabat. The generacio counter is shared by
 * engega, the background task and onDestroy, and it makes replies that arrive after a restart or
 * after destruction get dropped. In automatic mode the buttons and code block are hidden, and a
 * watchdog sends the user to the home screen; a finished verdict shortens that wait. Tunnel
 * visibility is reported to Tunel from onResume, engega and onStop.
 */
package media.larapita.iptv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pantalla de diagnòstic: mesura la connexió, en mostra els resultats fila a fila i envia el veredicte.
 *
 * AUTO (extra 'auto'): sense botons; mesura, envia i torna a l'inici tot sol.
 */
public final class Diagnostic extends Activity implements Mesurador.Escolta {

    // En mode automàtic, temps màxim abans de tornar a l'inici encara que la mesura no hagi acabat.
    private static final long VIGILANT_AUTO_MS = 120_000L;

    /**
     * Every delayed step goes through ma: the watchdog, the tunnel polling and the background
     * replies. That is why removeCallbacks on it is what cancels them.
     */
    private final FilPrincipal ma = new FilPrincipal();
    /**
     * Rows are keyed by Resultat.clau(). A repeated key updates its existing row in place instead
     * of adding a new one, and the map is cleared on every restart.
     */
    private final Map<String, View> files = new HashMap<>();
    /**
     * These are kept as fields so that the same Runnable instance can later be passed to
     * removeCallbacks. A method reference built anew each time is not guaranteed to match the
     * posted one.
     */
    private final Runnable acabaIVesACasa = this::vesACasa;
    private final Runnable esperaElTunel = this::comprovaElTunel;
    /**
     * A single thread, so configuration requests run one at a time in submission order. It is shut
     * down in onDestroy.
     */
    private final ExecutorService fons = Executors.newSingleThreadExecutor();

    // Quant s'espera que el túnel estigui a punt abans de mesurar, i cada quant es comprova.
    private static final long ESPERA_TUNEL_MS = 15_000L;
    private static final long ESPERA_TUNEL_CADA_MS = 500L;

    // El servei per al qual s'espera el túnel; null si no se n'espera cap.
    private Api.Servei serveiEsperat;
    /**
     * Deadline in elapsedRealtime milliseconds, set to the current time plus ESPERA_TUNEL_MS when
     * waiting starts.
     */
    private long esperaFins;
    // Cada engegada incrementa la generació; els resultats d'una generació antiga s'ignoren.
    private int generacio;

    private Config config;
    private Mesurador mesurador;
    private boolean auto;
    private String origen;
    /**
     * Per què no hi ha llista: "sense servei", "sessió caducada", "sense testimoni de la llista" o "sense resposta del
     * manager". Es passa al Mesurador abans d'engegar-lo.
     */
    private String motiuSenseLlista = "";

    private TextView progres;
    private TextView veredicte;
    private TextView xarxa;
    private View blocCodi;
    private TextView codi;
    private Button repeteix;
    private Button tanca;
    private LinearLayout contenidor;

    @Override
    protected void onCreate(final Bundle estatGuardat) {
        super.onCreate(estatGuardat);
        // La pantalla no s'apaga mentre es mesura.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_diagnostic);

        contenidor = findViewById(R.id.contenidor_files);
        progres = findViewById(R.id.diag_progres);
        veredicte = findViewById(R.id.diag_veredicte);
        xarxa = findViewById(R.id.diag_xarxa);
        blocCodi = findViewById(R.id.bloc_codi);
        codi = findViewById(R.id.diag_codi);
        repeteix = findViewById(R.id.boto_repeteix);
        tanca = findViewById(R.id.boto_tanca);
        ((TextView) findViewById(R.id.diag_versio)).setText("v0.62");

        Confianca.installa(this);
        config = new Config(this);

        auto = getIntent().getBooleanExtra("auto", false);
        // L'origen ve de qui ens crida; si no el diu, "adb" en mode automàtic o la interfície actual.
        origen = getIntent().getStringExtra("origen");
        if (origen == null || origen.isEmpty()) {
            origen = auto ? "adb" : Arrencada.interficie(this);
        }

        // El codi de diagnòstic només es mostra quan no hi ha token.
        if (!config.teToken()) {
            codi.setText(config.codiDiagnostic());
            blocCodi.setVisibility(View.VISIBLE);
        }

        repeteix.setOnClickListener(v -> engega());
        tanca.setOnClickListener(v -> finish());

        if (auto) {
            findViewById(R.id.botons).setVisibility(View.GONE);
            blocCodi.setVisibility(View.GONE);
            // The watchdog returns to the home screen after VIGILANT_AUTO_MS even if no verdict
            // ever arrives.
            ma.postDelayed(acabaIVesACasa, VIGILANT_AUTO_MS);
        }

        engega();
    }

    // (Re)comença la mesura des de zero.
    private void engega() {
        Tunel.aLaVista();
        // Any pending tunnel poll and any running measurement are cancelled, so a restart never
        // overlaps the previous run.
        ma.removeCallbacks(esperaElTunel);
        generacio++;
        serveiEsperat = null;
        if (mesurador != null) mesurador.cancela();
        contenidor.removeAllViews();
        files.clear();
        veredicte.setVisibility(View.GONE);
        repeteix.setEnabled(false);
        xarxa.setText("");
        motiuSenseLlista = "";

        // Amb token però sense testimoni desat, es demana la configuració al manager abans de continuar.
        final Api.Servei desat = Api.desat(config);
        if (config.teToken() && !desat.ambTestimoni()) {
            // The generation is bumped again and captured. If engega runs again or the screen is
            // destroyed before the reply comes back, gen no longer equals generacio and the reply
            // is dropped.
            final int gen = ++generacio;
            progres.setText("Demanant la configuració…");
            // La petició va al fil de fons; la resposta només compta si no s'ha tornat a engegar mentrestant.
            fons.execute(() -> {
                // The network call runs off the main thread. Its result is handed back through
                // ma.post, so the config and UI updates in ambLaConfig happen there.
                final Api.Servei nou = Api.config(config);
                ma.post(() -> {
                    if (gen != generacio) return;
                    ambLaConfig(nou);
                });
            });
        } else {
            continuaAmb(desat);
        }
    }

    // Desa la configuració rebuda o n'anota per què no hi ha llista, i continua amb el servei desat.
    private void ambLaConfig(Api.Servei s) {
        // Only OK stores the received service. SENSE_SERVEI and NO_AUTORITZAT, and any other value,
        // just record the reason text. In every case the flow continues with whatever config holds,
        // which after any other status is the previously saved service.
        switch (s.estat) {
            case Api.Servei.OK:
                config.desaServei(s);
                if (!s.ambTestimoni()) motiuSenseLlista = "sense testimoni de la llista";
                break;
            case Api.Servei.SENSE_SERVEI:
                motiuSenseLlista = "sense servei";
                break;
            case Api.Servei.NO_AUTORITZAT:
                motiuSenseLlista = "sessió caducada";
                break;
            default:
                motiuSenseLlista = "sense resposta del manager";
                break;
        }
        continuaAmb(Api.desat(config));
    }

    // Si cal el túnel, el demana i espera que estigui a punt abans de mesurar.
    private void continuaAmb(final Api.Servei servei) {
        if (Tunel.calEsperar(servei)) {
            serveiEsperat = servei;
            // Example: with elapsedRealtime at 1 000 000 ms the wait ends at 1 015 000 ms. Polling
            // every ESPERA_TUNEL_CADA_MS of 500 ms gives about 30 checks at most.
            esperaFins = SystemClock.elapsedRealtime() + ESPERA_TUNEL_MS;
            progres.setText("Aixecant el túnel…");
            Tunel.demana(config, servei);
            ma.postDelayed(esperaElTunel, ESPERA_TUNEL_CADA_MS);
        } else {
            mesura();
        }
    }

    // Torna a mirar més tard si el túnel encara no és a punt i no s'ha esgotat l'espera; si no, mesura.
    private void comprovaElTunel() {
        // Measuring starts as soon as the tunnel is ready or the deadline passes, whichever comes
        // first. A timeout does not abort the run; it measures anyway.
        final boolean aPunt = serveiEsperat != null && (Tunel.aPunt(serveiEsperat)
                || SystemClock.elapsedRealtime() >= esperaFins);
        if (!aPunt && serveiEsperat != null) {
            ma.postDelayed(esperaElTunel, ESPERA_TUNEL_CADA_MS);
            return;
        }
        // Cleared so that no later poll goes on waiting for this service.
        serveiEsperat = null;
        mesura();
    }

    private void mesura() {
        // A fresh Mesurador is built for each run, and any previous one was already cancelled in
        // engega.
        mesurador = new Mesurador(this, config, ma, this, auto, origen);
        mesurador.motiuSenseLlista(motiuSenseLlista);
        mesurador.engega();
    }

    @Override
    public void fila(final Mesurador.Resultat r) {
        View fila = files.get(r.clau());
        if (fila == null) {
            fila = getLayoutInflater().inflate(R.layout.fila_mesura, contenidor, false);
            contenidor.addView(fila);
            files.put(r.clau(), fila);
        }
        ((TextView) fila.findViewById(R.id.mesura_nom)).setText(r.nom());
        ((TextView) fila.findViewById(R.id.mesura_valor)).setText(r.valor);
        TextView detall = fila.findViewById(R.id.mesura_detall);
        detall.setText(r.detall);
        // An empty detail hides its line, which keeps rows without detail compact.
        detall.setVisibility(r.detall.isEmpty() ? View.GONE : View.VISIBLE);

        // El punt de color es pinta per codi en comptes de tenir un recurs per a cada color.
        final GradientDrawable punt = new GradientDrawable();
        punt.setShape(GradientDrawable.OVAL);
        // Colour names that are not recognised fall back to grey through colorDe.
        punt.setColor(getColor(colorDe(r.color)));
        fila.findViewById(R.id.mesura_punt).setBackground(punt);
    }

    @Override
    public void progres(final String text) {
        progres.setText(text);
    }

    @Override
    public void acabat(final Mesurador.Veredicte v, final boolean enviat) {
        veredicte.setText(v.text);
        veredicte.setTextColor(getColor(colorDe(v.color)));
        veredicte.setVisibility(View.VISIBLE);

        xarxa.setText(mesurador.xarxa());

        // There are three outcomes. Sent with a token. Sent without a token, where the user is
        // asked to read out the code shown above, which is only visible without a token. Or not
        // sent at all.
        progres.setText(enviat
                ? (config.teToken() ? "Resultat enviat." : "Resultat enviat. Digue'ns el codi de dalt.")
                : "No s'ha pogut enviar el resultat. Llegeix-nos-el per telèfon.");

        repeteix.setEnabled(true);

        // The watchdog is removed before reposting, which leaves a single pending return. That way
        // the long VIGILANT_AUTO_MS timer cannot fire later as well.
        if (auto) {
            // Deixa tres segons el resultat a la vista abans de tornar a l'inici.
            ma.removeCallbacks(acabaIVesACasa);
            ma.postDelayed(acabaIVesACasa, 3_000L);
        } else {
            tanca.requestFocus();
        }
    }

    /**
     * Maps the colour names carried by Resultat and Veredicte to colour resources. Any other name
     * gives grey.
     */
    private static int colorDe(final String nom) {
        switch (nom) {
            case "verd": return R.color.semafor_verd;
            case "ambre": return R.color.semafor_ambre;
            case "vermell": return R.color.semafor_vermell;
            default: return R.color.semafor_gris;
        }
    }

    // Obre la pantalla d'inici i tanca el diagnòstic.
    private void vesACasa() {
        // If the home activity can't be started, the exception is swallowed so that finish still
        // runs.
        try {
            startActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignora) { }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tunel.aLaVista();
    }

    @Override
    protected void onStop() {
        Tunel.foraDeLaVista();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ma.tanca();
        // Invalida qualsevol resposta pendent del fil de fons.
        generacio++;
        // shutdownNow interrupts the running request and drops any queued ones.
        fons.shutdownNow();
        if (mesurador != null) mesurador.cancela();
        super.onDestroy();
    }
}
