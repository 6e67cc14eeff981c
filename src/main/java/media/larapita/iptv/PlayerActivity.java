/*
 * Runs the whole TV app on one screen: the video plays underneath, and the messages, login form,
 * channel list, guide, programme detail, audio-track panel and info bar are overlays on top of it.
 * Network work (config, channels, guides, logos, updates) runs on the three-thread pool fons, and
 * each task started here posts its result back through ma before it touches views or shared state.
 * Start-up goes from arrenca to either pairing or demanaConfig, then to aplica, comencaAReproduir,
 * refrescaCanals and sintonitza. Remote-control keys are routed by whichever overlay is visible. A
 * pending or running app update takes precedence over tuning and most keys.
 */
package media.larapita.iptv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pantalla única: tot el menú és overlay sobre el vídeo.
 */
public final class PlayerActivity extends Activity implements AdaptadorCanals.Peticions {

    /** Cada quant es tornen a demanar els canals. */
    private static final long INTERVAL_CANALS_MS = 6L * 60L * 60L * 1000L;
    /** Cada quant es torna a demanar la configuració. */
    private static final long INTERVAL_CONFIG_MS = 60L * 60L * 1000L;
    /** Quanta estona s'espera el túnel abans de sintonitzar igualment. */
    private static final long ESPERA_TUNEL_MS = 4000L;
    /** Finestra per confirmar que es vol sortir. */
    private static final long FINESTRA_SORTIR_MS = 3000L;
    /** Quanta estona es queda a la vista la informació del canal. */
    private static final long DURADA_INFO_MS = 6000L;
    /** Quants programes es demanen per canal. */
    private static final int PROGRAMES_PER_CANAL = 8;

    /** Dues xifres com a màxim per número de canal. */
    private static final int DIGITS_MAX = 2;
    /**
     * Wait after each typed digit before the number is applied. Typing 7 and waiting 2 s tunes
     * channel 7, while typing 1 then 2 reaches DIGITS_MAX and tunes 12 at once.
     */
    private static final long ESPERA_DIGIT_MS = 2000L;

    // ── Vistes ───────────────────────────────────────────────────────────
    private View panellMissatge;
    private TextView missatgeTitol;
    private TextView missatgeCodi;
    private View blocEntrada;       // l'usuari i la contrasenya si es vol entrar amb credencials
    private EditText campUsuari;
    private EditText campContrasenya;
    private Button botoEntra;
    private Button enllacAlternatiu; // l'altra manera d'entrar
    private TextView missatgePeu;
    private View carregant;
    private Rodeta rodeta;
    private TextView carregantText;
    private TextView quickzap;
    private View barraInfo;
    private ImageView infoLogo;
    private TextView infoCanal;
    private TextView infoAra;
    private ProgressBar infoProgres;
    private TextView infoDespres;
    private TextView infoCami;
    private View panellLlista;
    private ListView llista;
    private View panellGuia;
    private TextView guiaTitol;
    private TextView guiaData;
    private View panellAudio;
    private ListView llistaAudio;
    private View panellPrograma;
    private View programaScroll;
    private TextView programaTitol;
    private TextView programaQuan;
    private TextView programaDesc;
    private ListView guiaLlista;

    /**
     * Reads the pistes and pistaActual fields directly, so those fields must be updated before
     * notifyDataSetChanged is called.
     */
    private BaseAdapter adaptadorAudio;
    private AdaptadorProgrames adaptadorGuia;

    // ── Serveis ──────────────────────────────────────────────────────────
    private Config config;
    private Canals canals;
    private Guia guia;
    private Logos logos;
    private Reproductor reproductor;
    private AdaptadorCanals adaptador;
    /**
     * Drives pairing by code or by credentials and reports each stage back through
     * escoltaAparellament.
     */
    private Aparellament aparellament;

    /**
     * Every background fetch of this class runs here. Results are handed back through ma.post
     * because views and fields such as servei are only touched from there.
     */
    private final ExecutorService fons = Executors.newFixedThreadPool(3);
    /**
     * Carries every post and delayed runnable of this class. It is closed in onDestroy.
     */
    private final FilPrincipal ma = new FilPrincipal();

    // ── Estat del reproductor ────────────────────────────────────────────
    private Api.Servei servei;
    /**
     * Stays -1 until the first channel is tuned. zap and obreLlista treat the negative value
     * specially, and mostraInfo shows nothing while it lasts.
     */
    private int posicioActual = -1;
    /**
     * Replaced as a whole by onPistes. The audio adapter and peuInfo read it live.
     */
    private List<String> pistes = Collections.emptyList();
    /**
     * Index into pistes of the track that is playing. peuInfo checks it against pistes.size()
     * before using it.
     */
    private int pistaActual = 0;
    /**
     * Last status text reported by the player. It is appended to the channel name in the info bar,
     * and an empty value means there is nothing to add.
     */
    private String estatReproduccio = "";
    /** Des d'on es va obrir la guia: si va ser des de la llista, en tancar-la s'hi torna. */
    private boolean guiaDesDeLlista = true;

    /** Per sortir amb dues passades. */
    private long ultimEnrere = 0L;

    /** Les xifres marcades que encara no s'han aplicat. */
    private final StringBuilder digits = new StringBuilder();
    /** La darrera versió que s'ha ofert. */
    private int versioOferta = 0;

    /** L'oferta de versió nova només es mostra amb la primera resposta. */
    private boolean araEsBonMoment = true;

    /** L'actualització oferta que encara espera resposta. */
    private Api.Versio actualitzacioEsperant;
    /**
     * Created lazily by actualitzador(), so it stays null until an update is first prepared or
     * accepted.
     */
    private Actualitzador actualitzador;

    /** Hi ha una actualització en curs. */
    private boolean actualitzant = false;

    /**
     * True from the moment an offer is shown until the user declines it, or while a download runs.
     * During that time sintonitza, camiCanviat and most keys do nothing.
     */
    private boolean enPlenaActualitzacio() {
        return actualitzacioEsperant != null || actualitzant;
    }

    private static final String PATRO_HORA = "HH:mm";
    /**
     * Formats the HH:mm times of the info bar, the guide detail and the footer. Every use of it is
     * in code that runs through the main-thread path.
     */
    private final SimpleDateFormat hora = new SimpleDateFormat(PATRO_HORA, Locale.getDefault());

    /**
     * Set in onResume and cleared in onStop. It decides whether a config answer starts playback
     * and whether a prepared update may be installed.
     */
    private boolean visible = false;

    /** El canal no tenia encara adreça de flux: es torna a sintonitzar quan arribin els canals. */
    private boolean esperantFlux = false;

    /**
     * Kept in a field so that the very same listener object given to Tunel.escolta can be removed
     * in onDestroy. Each evaluation of a method reference creates a new object.
     */
    private final Tunel.Escolta escoltaTunel = this::camiCanviat;

    /** S'espera que el túnel estigui a punt abans de sintonitzar. */
    private boolean esperantTunel = false;
    /**
     * Timeout fallback that comencaAReproduir schedules ESPERA_TUNEL_MS after it starts waiting.
     * If the tunnel has not answered by then, the wait ends and the last channel is tuned anyway,
     * provided the screen is still visible with a service and channels. camiCanviat cancels this
     * runnable when the tunnel answers first.
     */
    private final Runnable deixaDEsperarElTunel = () -> {
        esperantTunel = false;
        if (visible && servei != null && !canals.buida()) reprenSintonia();
    };

    /**
     * Applies the typed channel number. It takes the digits, clears the buffer and hides the
     * overlay, then looks up the position of that number. For example "07" parses to 7, and if
     * posicioDeNum(7) is negative the overlay shows "Canal 07 ?" for 1.5 s and nothing is tuned.
     */
    private final Runnable aplicaDigits = new Runnable() {
        @Override public void run() {
            String numero = digits.toString();
            digits.setLength(0);
            amaga(quickzap);
            // Nothing was typed, for example when the buffer had already been applied.
            if (numero.isEmpty()) return;
            int posicio = canals.posicioDeNum(Integer.parseInt(numero));
            if (posicio < 0) {
                quickzap.setText("Canal " + numero + " ?");
                quickzap.setVisibility(View.VISIBLE);
                ma.postDelayed(() -> amaga(quickzap), 1500);
                return;
            }
            tancaPanells();
            sintonitza(posicio);
        }
    };

    /**
     * Turns each pairing stage into a state of the message panel: asking for a code, showing the
     * code, approved, retrying, refused credentials, or no answer. The last two fall back to the
     * login form.
     */
    private final Aparellament.Escolta escoltaAparellament = new Aparellament.Escolta() {
        @Override public void demanantCodi() {
            reproductor.atura();
            missatge("Per activar aquest aparell", "Demanant un codi\u2026", "");
        }
        @Override public void codi(String codi) {
            // The code goes in the third argument, so it appears in the large code field. The
            // alternative button lets the user switch to the credentials form instead.
            missatge("Per activar aquest aparell",
                    "Digue'ns aquest codi i l'activem al moment.\nCaduca en 15 minuts.", codi);
            portaAlternativa(R.string.prefereixo_credencials, v -> pantallaEntrada(""));
        }
        @Override public void aprovat() {
            missatge("Connectant\u2026", "", "");
            // From here on, the flow continues exactly as on a normal start with a token.
            demanaConfig();
        }
        @Override public void reintentant() {
            missatge("Per activar aquest aparell", "Tornant-ho a provar\u2026", "");
            portaAlternativa(R.string.prefereixo_credencials, v -> pantallaEntrada(""));
        }
        @Override public void credencialsRefusades() {
            pantallaEntrada("L'usuari o la contrasenya no s\u00f3n correctes.");
        }
        @Override public void senseResposta() {
            pantallaEntrada("No s'ha pogut connectar. Comprova la xarxa i torna-ho a provar.");
        }
    };

    /**
     * This runnable and the next two are kept as fields so that removeCallbacks can cancel the
     * pending instance before it is rescheduled. That leaves at most one timer of each kind.
     */
    private final Runnable refrescaConfig = new Runnable() {
        @Override public void run() { demanaConfig(); }
    };

    private final Runnable refrescaLlista = new Runnable() {
        @Override public void run() { refrescaCanals(); }
    };

    private final Runnable amagaInfo = new Runnable() {
        @Override public void run() { amaga(barraInfo); }
    };

    private final Reproductor.Escolta escoltaReproductor = new Reproductor.Escolta() {
        @Override public void onEstat(String estat, boolean buferitzant) {
            estatReproduccio = estat;
            mostraRodeta(buferitzant, estat);
            // When the player says it is reconnecting and its current URL goes through the tunnel
            // by Tunel.perDins, an immediate tunnel check is asked for.
            if (estat.startsWith("Reconnectant") && Tunel.perDins(reproductor.url())) Tunel.comprovaAra();
            // The bar is refreshed if it is already visible, or brought up if there is a status to
            // show.
            if (barraInfo.getVisibility() == View.VISIBLE || !estat.isEmpty()) mostraInfo();
        }
        @Override public void onPistes(List<String> noms, int indexActual) {
            pistes = noms;
            pistaActual = indexActual;
            // Amb el panell obert, es refresca i es manté la selecció.
            if (panellAudio.getVisibility() == View.VISIBLE) {
                // Keeps whatever row the user has highlighted. When nothing is selected (-1), it
                // falls back to the track that is playing.
                int on = llistaAudio.getSelectedItemPosition();
                adaptadorAudio.notifyDataSetChanged();
                llistaAudio.setSelection(on >= 0 ? on : indexActual);
            }
            if (barraInfo.getVisibility() == View.VISIBLE) mostraInfo();
        }
    };

    // ═══════════════════════════════════════════════════════════════════
    // Cicle de vida
    // ═══════════════════════════════════════════════════════════════════

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Que la pantalla no s'apagui mentre es mira.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout must be set before any findViewById below returns views.
        setContentView(R.layout.activity_player);

        panellMissatge = findViewById(R.id.panell_missatge);
        missatgeTitol = findViewById(R.id.missatge_titol);
        missatgeCodi = findViewById(R.id.missatge_codi);
        blocEntrada = findViewById(R.id.bloc_entrada);
        campUsuari = findViewById(R.id.usuari);
        campContrasenya = findViewById(R.id.contrasenya);
        botoEntra = findViewById(R.id.boto_entra);
        enllacAlternatiu = findViewById(R.id.enllac_alternatiu);
        // The user can log in with either the button or the keyboard's action key on the password
        // field. Returning true consumes that action.
        botoEntra.setOnClickListener(v -> entra());
        campContrasenya.setOnEditorActionListener((v, accio, event) -> { entra(); return true; });
        missatgePeu = findViewById(R.id.missatge_peu);
        carregant = findViewById(R.id.carregant);

        ((TextView) findViewById(R.id.llista_versio)).setText("v" + BuildConfig.VERSION_NAME);
        ((TextView) findViewById(R.id.missatge_versio)).setText("v" + BuildConfig.VERSION_NAME);
        rodeta = findViewById(R.id.rodeta);
        carregantText = findViewById(R.id.carregant_text);
        quickzap = findViewById(R.id.quickzap);
        barraInfo = findViewById(R.id.barra_info);
        infoLogo = findViewById(R.id.info_logo);
        infoCanal = findViewById(R.id.info_canal);
        infoAra = findViewById(R.id.info_ara);
        infoProgres = findViewById(R.id.info_progres);
        infoDespres = findViewById(R.id.info_despres);
        infoCami = findViewById(R.id.info_cami);
        panellLlista = findViewById(R.id.panell_llista);
        llista = findViewById(R.id.llista);
        panellGuia = findViewById(R.id.panell_guia);
        guiaTitol = findViewById(R.id.guia_titol);
        guiaData = findViewById(R.id.guia_data);
        panellAudio = findViewById(R.id.panell_audio);
        llistaAudio = findViewById(R.id.llista_audio);
        panellPrograma = findViewById(R.id.panell_programa);
        programaScroll = findViewById(R.id.prog_info_scroll);
        programaTitol = findViewById(R.id.prog_info_titol);
        programaQuan = findViewById(R.id.prog_info_quan);
        programaDesc = findViewById(R.id.prog_info_desc);
        guiaLlista = findViewById(R.id.guia);

        // Services are built before the adapter because AdaptadorCanals receives the channels,
        // guide and logos objects.
        config = new Config(this);
        canals = new Canals(this);
        guia = new Guia();
        logos = new Logos(this);
        reproductor = new Reproductor(this, findViewById(R.id.superficie), escoltaReproductor);
        aparellament = new Aparellament(config, fons, ma, "tv", escoltaAparellament);
        adaptador = new AdaptadorCanals(this, canals, guia, logos, this);
        // Registered here and removed in onDestroy with the same listener object.
        Tunel.escolta(escoltaTunel);

        llista.setAdapter(adaptador);
        llista.setOnItemClickListener((parent, view, pos, id) -> {
            tancaPanells();
            // Si ja és el que sona, no es torna a sintonitzar.
            if (jaSona(pos)) mostraInfo(); else sintonitza(pos);
        });
        // A long press opens that channel's guide, marked so that closing the guide returns focus
        // to the list.
        llista.setOnItemLongClickListener((parent, view, pos, id) -> {
            obreGuia(pos, true);
            return true;
        });

        adaptadorAudio = new BaseAdapter() {
            @Override public int getCount() { return pistes.size(); }
            @Override public Object getItem(int i) { return pistes.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View v, ViewGroup p) {
                if (v == null) v = getLayoutInflater().inflate(R.layout.fila_audio, p, false);
                ((TextView) v.findViewById(R.id.audio_marca)).setText(i == pistaActual ? "●" : "");
                ((TextView) v.findViewById(R.id.audio_nom)).setText(pistes.get(i));
                return v;
            }
        };
        llistaAudio.setAdapter(adaptadorAudio);
        // Clicking the track that is already playing just closes the panel. Any other track goes
        // to reproductor.tria, and the new list and index come back through onPistes.
        llistaAudio.setOnItemClickListener((parent, view, pos, id) -> {
            if (pos == pistaActual) {
                amaga(panellAudio);
                mostraInfo();
                return;
            }
            reproductor.tria(pos);
        });

        adaptadorGuia = new AdaptadorProgrames(this);
        guiaLlista.setAdapter(adaptadorGuia);
        guiaLlista.setOnItemClickListener((parent, view, pos, id) -> obrePrograma(pos));
        // La data de dalt segueix el programa seleccionat.
        guiaLlista.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Fires on each move of the selection, so the header date follows the highlighted
                // row.
                guiaData.setText(adaptadorGuia.dataDe(pos));
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });

        // Cached channels are loaded first, so canals.buida() may already be false when the first
        // config answer arrives, and playback can resume without waiting for the network.
        canals.carregaDelDisc();
        arrenca();
    }

    /**
     * Start-up takes one of three paths. With no server known, only a message is shown; with no
     * token, pairing by code starts; otherwise the config is requested.
     */
    private void arrenca() {
        if (!config.sapOnPreguntar()) {
            missatge("Aquest aparell encara no est\u00e0 configurat.",
                    "Falta dir-li on \u00e9s el servidor. Avisa'ns i ho arreglem.", "");
            return;
        }
        if (!config.teToken()) {
            aparellament.ambCodi();
            return;
        }
        missatge("Connectant\u2026", "", "");
        demanaConfig();
    }

    /** Demana la configuració en un altre fil. */
    private void demanaConfig() {
        // Api.config runs on the pool and aplica runs on the main thread. This is called from
        // start-up, the hourly timer, onResume, after pairing, and after an update is declined or
        // fails.
        fons.execute(() -> {
            Api.Servei resposta = Api.config(config);
            ma.post(() -> aplica(resposta));
        });
    }

    /**
     * OK is a valid service, NO_AUTORITZAT a rejected token, SENSE_SERVEI no service with an
     * explanation; any other value is treated as no answer.
     */
    private void aplica(Api.Servei resposta) {
        // Every branch falls through to the version check and the hourly reschedule below,
        // whatever the answer was.
        switch (resposta.estat) {
            case Api.Servei.OK:
                // Saved so that a later answer without a response can fall back to it through
                // Api.desat.
                config.desaServei(resposta);
                // While the activity is hidden, an OK answer only refreshes the saved service.
                // onResume asks again and starts playback then.
                if (visible) {
                    comencaAReproduir(resposta);
                    Tunel.demana(config, resposta);
                }
                break;
            case Api.Servei.NO_AUTORITZAT:
                // El token ja no val: cal tornar a aparellar.
                config.oblidaToken();
                // The tunnel is stopped and pairing by code starts again, which replaces the
                // screen with the code request.
                Tunel.aturaEnSegonPla();
                aparellament.ambCodi();
                break;
            case Api.Servei.SENSE_SERVEI:
                reproductor.atura();
                Tunel.aturaEnSegonPla();
                missatge("Sense servei", resposta.explicacio(), "");
                break;
            default:
                // Sense resposta: s'aguanta el servei desat.
                if (visible) {
                    // Playback goes on with the last saved service only if it is still playable.
                    // Otherwise the explanation is shown.
                    Api.Servei desat = Api.desat(config);
                    if (desat.reproduible()) {
                        comencaAReproduir(desat);
                        Tunel.demana(config, desat);
                    } else {
                        missatge("Sense connexi\u00f3", resposta.explicacio(), "");
                    }
                }
                break;
        }
        miraSiHiHaVersioNova(resposta.versio);
        ma.removeCallbacks(refrescaConfig);
        // Rescheduling after each answer keeps exactly one refresh pending. For example, an answer
        // triggered by onResume pushes the next hourly refresh one hour past that answer.
        ma.postDelayed(refrescaConfig, INTERVAL_CONFIG_MS);
    }

    /**
     * Si hi ha versió nova: o es prepara en silenci, o s'ofereix un sol cop a qui mira.
     */
    private void miraSiHiHaVersioNova(Api.Versio versio) {
        // araEsBonMoment is consumed by the first answer that carries a version, so only that
        // answer may show an offer. Silent preparation is not limited by it.
        if (versio == null) return;
        boolean demanada = araEsBonMoment;
        araEsBonMoment = false;
        if (!Actualitzador.cal(this, versio)) return;

        if (Actualitzador.potEnSilenci(this, versio)) {
            Actualitzador act = actualitzador();
            // Preparation runs on the pool. When it finishes, instal_laSiNoMiraNingu is posted,
            // and it installs only if the screen is no longer visible at that moment.
            fons.execute(() -> act.preparaEnSilenci(versio, () -> ma.post(this::instal_laSiNoMiraNingu)));
            return;
        }
        if (!demanada) return;
        // Aquesta versió ja s'havia ofert.
        if (versioOferta == versio.codi) return;
        // Playback stops and the offer covers the screen. OK is handled in onKeyDown and BACK in
        // onBackPressed. Setting actualitzacioEsperant makes enPlenaActualitzacio true from here
        // on.
        versioOferta = versio.codi;
        actualitzacioEsperant = versio;
        reproductor.atura();
        missatge("Hi ha una millora de l'aplicaci\u00f3",
                "Prem OK i es baixar\u00e0 tota sola.\n\n\nDespr\u00e9s Android et demanar\u00e0 que ho confirmis:\nprem INSTAL\u00b7LA (o ACTUALITZA).\n\n\nSi abans et diu que no t\u00e9 perm\u00eds, prem CONFIGURACI\u00d3 i activa l'interruptor.\nSi l'aplicaci\u00f3 es tanca, torna-la a obrir i prem OK un altre cop.\n\n\nQuan acabi, torna a obrir l'aplicaci\u00f3.\n\n\nSi ara no vols, prem ENRERE\ni seguir\u00e0s mirant la tele.",
                "");
    }

    /** Qui mira ha dit que sí: es baixa i s'instal·la la versió oferta. */
    private void endavantAmbLActualitzacio() {
        // The offer is cleared and actualitzant is set before the download is queued, so
        // enPlenaActualitzacio stays true throughout the change-over.
        Api.Versio v = actualitzacioEsperant;
        actualitzacioEsperant = null;
        if (v != null) {
            actualitzant = true;
            Actualitzador act = actualitzador();
            fons.execute(() -> act.actualitza(v));
        }
    }

    /** Instal·la la versió preparada només si l'activitat no és a la vista. */
    private void instal_laSiNoMiraNingu() {
        // Also called from onStop, so a version prepared while the user watches is installed once
        // the screen is left.
        if (!visible && actualitzador != null) actualitzador.instal_laPreparada();
    }

    /** Qui mira no vol l'actualització ara. */
    private void araNoGracies() {
        // Asking for the config again restarts playback through aplica, now that
        // actualitzacioEsperant no longer blocks sintonitza.
        actualitzacioEsperant = null;
        amaga(panellMissatge);
        demanaConfig();
    }

    /**
     * Created on first use. Its callbacks are posted to the main thread, and on error actualitzant
     * is cleared and the config is requested so the TV comes back.
     */
    private Actualitzador actualitzador() {
        if (actualitzador == null) {
            actualitzador = new Actualitzador(this, new Actualitzador.Escolta() {
                @Override public void baixant() {
                    ma.post(() -> missatge("Actualitzant l'aplicaci\u00f3",
                            "S'est\u00e0 baixant la versi\u00f3 nova.\nNo apaguis l'aparell.", ""));
                }
                @Override public void confirma() {
                    ma.post(() -> missatge("Ja gaireb\u00e9 est\u00e0",
                            "Confirma-ho a la finestra d'Android.", ""));
                }
                @Override public void error(String motiu) {
                    ma.post(() -> { actualitzant = false; demanaConfig(); });
                }
            });
        }
        return actualitzador;
    }

    private void comencaAReproduir(Api.Servei resposta) {
        // Canviar d'usuari o de servidor buida la guia.
        boolean canviUsuari = servei == null
                || !resposta.usuari.equals(servei.usuari) || !resposta.server.equals(servei.server);
        servei = resposta;
        if (canviUsuari) guia.buida();

        amagaMissatgeSiEsPot();
        // Waiting for the tunnel happens only when nothing has been tuned yet and Tunel.calEsperar
        // asks for it. The spinner shows and deixaDEsperarElTunel is armed as the timeout.
        if (reproductor.url().isEmpty() && Tunel.calEsperar(resposta)) {
            esperantTunel = true;
            mostraRodeta(true, "");
            ma.removeCallbacks(deixaDEsperarElTunel);
            ma.postDelayed(deixaDEsperarElTunel, ESPERA_TUNEL_MS);
        }
        // With no channels yet, nothing is tuned here; refrescaCanals tunes once they arrive. With
        // channels, tuning waits only while the tunnel wait is on.
        if (canals.buida()) {
            // A second answer must not cover an update offer that is still waiting.
            if (actualitzacioEsperant == null) missatge("Carregant els canals\u2026", "", "");
        } else if (!esperantTunel) {
            reprenSintonia();
        }
        // Called on every OK answer, so the channel list is refreshed each time the config is.
        refrescaCanals();
    }

    // ═══════════════════════════════════════════════════════════════════
    // Canals  (tota la feina, en un altre fil)
    // ═══════════════════════════════════════════════════════════════════

    private void refrescaCanals() {
        // ara freezes the service used by this request, so the background fetch is not affected if
        // servei is replaced meanwhile.
        if (servei == null) return;
        Api.Servei ara = servei;
        fons.execute(() -> {
            List<Canal> nous = Xtream.canals(config, ara);
            ma.post(() -> {
                // primera is true when the list was empty before this answer, as on a first start
                // with no cache. That is what makes the first load tune the last channel.
                boolean primera = canals.buida();
                canals.posa(nous);
                adaptador.notifyDataSetChanged();

                if (canals.buida()) {
                    missatge("No hi ha canals", "El servidor no ha donat cap canal.", "");
                } else if ((primera || esperantFlux) && !esperantTunel) {
                    esperantFlux = false;
                    amagaMissatgeSiEsPot();
                    reprenSintonia();
                }
                // Tried after every channel load. carregaGuiaSencera itself returns early when
                // guia.calSencera says the whole guide is not due.
                carregaGuiaSencera();

                ma.removeCallbacks(refrescaLlista);
                // Re-armed on each load, so channels are refreshed six hours after the last
                // successful post.
                ma.postDelayed(refrescaLlista, INTERVAL_CANALS_MS);
            });
        });
    }

    /** Baixa la guia sencera (XMLTV) de tots els canals d'una sola vegada. */
    private void carregaGuiaSencera() {
        Api.Servei ara = servei;
        long ref = System.currentTimeMillis();
        // Needs a service, some channels, and guia.calSencera(ref) to say a download is due.
        if (ara == null || canals.buida() || !guia.calSencera(ref)) return;

        String adreca = Xtream.urlGuia(config, ara);
        Map<String, List<Integer>> perEpgId = GuiaXmltv.perEpgId(canals.llista());
        // Skipped when no guide URL can be built, or when no channel maps to an EPG id.
        if (adreca.isEmpty() || perEpgId.isEmpty()) return;

        // The value marcaBaixantSencera returns is handed back, together with the result, to
        // posaSencera.
        long demanada = guia.marcaBaixantSencera(ref);
        fons.execute(() -> {
            Map<Integer, List<Programa>> sencera = GuiaXmltv.baixa(adreca, perEpgId, System.currentTimeMillis());
            ma.post(() -> {
                // posaSencera is called even when the download gave null. Only a non-null guide
                // refreshes the rows and the visible bar.
                guia.posaSencera(sencera, System.currentTimeMillis(), demanada);
                if (sencera == null) return;
                adaptador.notifyDataSetChanged();
                if (barraInfo.getVisibility() == View.VISIBLE) mostraInfo();
            });
        });
    }

    /**
     * Resumes the saved last channel. If it is no longer in the list, the first channel (position
     * 0) is used.
     */
    private void reprenSintonia() {
        int pos = canals.posicioDe(config.ultimCanal());
        // After waiting for the tunnel, "Carregant els canals…" may still be up over the channels.
        amagaMissatgeSiEsPot();
        sintonitza(pos < 0 ? 0 : pos);
    }

    /** Si el canal ja sona amb la mateixa adreça, no cal tornar-lo a sintonitzar. */
    private boolean jaSona(int pos) {
        // Counts as already playing only when it is the same position, the player is running, and
        // the URL built now equals the player's URL. A changed tunnel route therefore forces a
        // retune.
        if (pos != posicioActual || servei == null || !reproductor.enMarxa()) return false;
        Canal c = canals.get(pos);
        return c != null && reproductor.url().equals(Xtream.flux(config, servei, c.streamId));
    }

    private void sintonitza(int pos) {
        // Cap canvi de canal mentre hi ha una actualització en joc.
        if (enPlenaActualitzacio()) return;
        Canal c = canals.get(pos);
        if (c == null || servei == null) return;
        // Position and last channel are saved before the URL check. If the URL is empty,
        // refrescaCanals later calls reprenSintonia, which reads that saved channel.
        posicioActual = pos;
        config.desaUltimCanal(c.streamId);
        // The spinner shows until the player reports a state through onEstat.
        mostraRodeta(true, "");
        String url = Xtream.flux(config, servei, c.streamId);
        // Encara no hi ha adreça: es tornarà a sintonitzar quan arribin els canals.
        if (url.isEmpty()) {
            esperantFlux = true;
            return;
        }
        reproductor.sintonitza(url);
        mostraInfo();
    }

    /** El túnel ha arribat o ha canviat de camí: es refresquen els canals i, si cal, es torna a sintonitzar. */
    private void camiCanviat() {
        if (!visible || servei == null || enPlenaActualitzacio()) return;
        // If the tunnel answered while start-up was waiting for it, the timeout is cancelled and
        // the last channel is tuned.
        boolean deEspera = esperantTunel;
        esperantTunel = false;
        ma.removeCallbacks(deixaDEsperarElTunel);
        refrescaCanals();
        if (deEspera) {
            if (!canals.buida()) reprenSintonia();
            return;
        }
        // Si el que sona ja no és l'adreça que toca, es torna a sintonitzar.
        String url = reproductor.url();
        Canal c = canals.get(posicioActual);
        if (c != null && !url.isEmpty() && !url.equals(Xtream.flux(config, servei, c.streamId))) {
            sintonitza(posicioActual);
        }
        if (barraInfo.getVisibility() == View.VISIBLE) mostraInfo();
    }

    /** Acumula les xifres del número de canal (fila de números o teclat numèric). */
    private boolean marcaDigit(int keyCode) {
        // Maps KEYCODE_0–9 and KEYCODE_NUMPAD_0–9 to 0–9; for example NUMPAD_3 gives 3. Returning
        // false for any other key, or when there are no channels, lets the caller carry on with
        // that key.
        int digit = -1;
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            digit = keyCode - KeyEvent.KEYCODE_0;
        } else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            digit = keyCode - KeyEvent.KEYCODE_NUMPAD_0;
        }
        if (digit < 0 || canals.buida()) return false;

        digits.append(digit);
        quickzap.setText(digits.toString());
        quickzap.setVisibility(View.VISIBLE);
        // Each digit restarts the wait. Reaching DIGITS_MAX applies the number on the next
        // main-thread turn instead of waiting.
        ma.removeCallbacks(aplicaDigits);
        if (digits.length() >= DIGITS_MAX) ma.post(aplicaDigits); else ma.postDelayed(aplicaDigits, ESPERA_DIGIT_MS);
        return true;
    }

    /** A les puntes de la llista, les fletxes amunt i avall donen la volta. */
    private boolean giraLlista(ListView vista, int keyCode, int primer, int ultim) {
        // With one item or none there is nothing to wrap. Rows above primer, such as rows before
        // the guide's first programme, are never wrapped onto.
        if (ultim <= primer) return false;
        int pos = vista.getSelectedItemPosition();
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && pos <= primer) { vista.setSelection(ultim); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && pos >= ultim) { vista.setSelection(primer); return true; }
        return false;
    }

    /** Passa de full de cop, com una pàgina. */
    private void passaPagina(ListView vista, int primer, int ultim, int fulls) {
        // The page size is the span of visible rows. For example, with rows 10–17 visible the step
        // is 7, so selection 12 with fulls 1 moves to 19, clamped to the range primer..ultim. With
        // no selection, the move starts from the first visible row.
        if (ultim <= primer) return;
        int linies = vista.getLastVisiblePosition() - vista.getFirstVisiblePosition();
        if (linies < 1) linies = 1;
        int pos = vista.getSelectedItemPosition();
        if (pos < 0) pos = vista.getFirstVisiblePosition();
        int nova = pos + fulls * linies;
        vista.setSelection(nova < primer ? primer : nova > ultim ? ultim : nova);
    }

    // ═══════════════════════════════════════════════════════════════════
    // Panells
    // ═══════════════════════════════════════════════════════════════════

    private void zap(int dir) {
        if (canals.buida()) return;
        // floorMod wraps at both ends. With 10 channels, position 0 and dir -1 gives 9, and 9 with
        // +1 gives 0. Before the first tune (-1), going down starts from 0 and lands on the last
        // channel, while going up gives -1+1 = 0.
        int des = posicioActual < 0 && dir < 0 ? 0 : posicioActual;
        sintonitza(Math.floorMod(des + dir, canals.mida()));
    }

    private void obreLlista() {
        if (canals.buida()) return;
        amaga(barraInfo);
        panellLlista.setVisibility(View.VISIBLE);
        // Selects the playing channel, or row 0 before anything has been tuned.
        llista.setSelection(Math.max(posicioActual, 0));
        llista.requestFocus();
        adaptador.notifyDataSetChanged();
    }

    /** S'obre des de la llista (prement llarg) o des de la barra d'informació (fletxa amunt). */
    private void obreGuia(int pos, boolean desDeLaLlista) {
        Canal c = canals.get(pos);
        if (c == null || servei == null) return;
        guiaDesDeLlista = desDeLaLlista;
        amaga(barraInfo);
        ma.removeCallbacks(amagaInfo);
        // The title text also identifies the request, so a late answer for another channel can be
        // recognised.
        String titol = c.num + " · " + c.nom;
        guiaTitol.setText(titol);
        long ara = System.currentTimeMillis();

        if (guia.teSencera(c.streamId, ara)) {
            adaptadorGuia.posa(guia.queden(c.streamId, ara));
            guiaData.setText(adaptadorGuia.dataDe(adaptadorGuia.primerPrograma()));
            panellGuia.setVisibility(View.VISIBLE);
            guiaLlista.requestFocus();
            guiaLlista.setSelection(adaptadorGuia.primerPrograma());
            return;
        }

        // Mentrestant es mostra el que ja se sap i es demana la guia completa del canal.
        adaptadorGuia.posa(guia.programes(c.streamId));
        guiaData.setText(adaptadorGuia.dataDe(adaptadorGuia.primerPrograma()));
        panellGuia.setVisibility(View.VISIBLE);
        guiaLlista.requestFocus();
        Api.Servei serveiAra = servei;
        fons.execute(() -> {
            List<Programa> resposta = Xtream.guiaCompleta(serveiAra, c.streamId, System.currentTimeMillis());
            ma.post(() -> {
                // Si la guia ja s'ha tancat, és la d'un altre canal o no ha arribat res, no es toca.
                if (panellGuia.getVisibility() != View.VISIBLE || resposta.isEmpty()
                        || !titol.contentEquals(guiaTitol.getText())) return;
                adaptadorGuia.posa(resposta);
                guiaLlista.setSelection(adaptadorGuia.primerPrograma());
                guiaData.setText(adaptadorGuia.dataDe(adaptadorGuia.primerPrograma()));
            });
        });
    }

    /** Mostra el programa sencer, amb la seva descripció. */
    private void obrePrograma(int pos) {
        Object element = adaptadorGuia.getItem(pos);
        // Clicking a row that is not a Programa does nothing.
        if (!(element instanceof Programa)) return;   // només s'obren els programes
        Programa p = (Programa) element;
        programaTitol.setText(p.titol);
        programaQuan.setText(adaptadorGuia.dataDe(pos) + "   ·   "
                + hora.format(new Date(p.inici)) + " – " + hora.format(new Date(p.fi)));
        programaDesc.setText(p.descripcio.isEmpty()
                ? "El canal no dona cap descripci\u00f3 d'aquest programa." : p.descripcio);
        panellPrograma.setVisibility(View.VISIBLE);
        programaScroll.requestFocus();
    }

    private void tancaPrograma() {
        amaga(panellPrograma);
        guiaLlista.requestFocus();
    }

    private void tancaGuia() {
        amaga(panellGuia);
        // Focus returns to the list when the guide was opened from there. Otherwise the info bar
        // comes back, since opening the guide from the bar hid it.
        if (guiaDesDeLlista) llista.requestFocus(); else mostraInfo();
    }

    /**
     * Neither the message panel nor the info bar is touched here.
     */
    private void tancaPanells() {
        amaga(panellAudio);
        amaga(panellPrograma);
        amaga(panellGuia);
        amaga(panellLlista);
    }

    /** Canal, què hi ha ara, què ve i d'on ve el senyal. De passada, demana la guia d'aquest canal. */
    private void mostraInfo() {
        // Shows nothing when no channel sits at posicioActual, as before the first tune.
        Canal c = canals.get(posicioActual);
        if (c == null) return;
        long ara = System.currentTimeMillis();
        Programa p = guia.actual(c.streamId, ara);

        infoCanal.setText(c.num + " · " + c.nom
                + (estatReproduccio.isEmpty() ? "" : "   " + estatReproduccio));

        // El logo, si ja és a mà; si no, es demana i de moment s'amaga.
        Bitmap logo = logos.aMa(c.logo);
        infoLogo.setImageBitmap(logo);
        infoLogo.setVisibility(logo == null ? View.GONE : View.VISIBLE);
        // calDemanar and marcaDemanant stop a logo from being requested again while one request is
        // pending. calLogo stores the result even when it failed.
        if (logo == null && logos.calDemanar(c.logo)) { logos.marcaDemanant(c.logo); calLogo(c.logo); }

        if (p != null) {
            infoAra.setText(hora.format(new Date(p.inici)) + " – " + hora.format(new Date(p.fi))
                    + "   " + p.titol);
            infoProgres.setProgress(p.progres(ara));
            infoProgres.setVisibility(View.VISIBLE);
        } else {
            infoAra.setText("");
            // INVISIBLE rather than GONE, so the bar keeps its layout when there is no current
            // programme.
            infoProgres.setVisibility(View.INVISIBLE);
        }

        infoDespres.setText(peuInfo(c, ara));
        infoCami.setText(Tunel.etiquetaDelCami(reproductor.url()));
        barraInfo.setVisibility(View.VISIBLE);
        ma.removeCallbacks(amagaInfo);
        // Each call restarts the six-second hide timer.
        ma.postDelayed(amagaInfo, DURADA_INFO_MS);

        // Showing the bar also asks for this channel's guide when guia.calDemanar says it is due;
        // it is marked first so it is not asked twice.
        if (guia.calDemanar(c.streamId, ara)) {
            guia.marcaDemanant(c.streamId);
            calGuia(c.streamId);
        }
    }

    /** El programa següent i, si n'hi ha més d'una, la pista d'àudio actual. */
    private String peuInfo(Canal c, long ara) {
        // Takes the first programme that starts after now. For example, at 20:10 with programmes
        // at 20:00 and 21:00, it gives "Després: 21:00 …". The audio part is added only with at
        // least two tracks and a valid index.
        StringBuilder sb = new StringBuilder();
        for (Programa p : guia.programes(c.streamId)) {
            if (p.inici <= ara) continue;
            sb.append("Despr\u00e9s: ").append(hora.format(new Date(p.inici)))
                    .append("  ").append(p.titol);
            break;
        }

        if (pistes.size() > 1 && pistaActual < pistes.size()) {
            if (sb.length() > 0) sb.append("     ·     ");
            sb.append("\u00c0udio: ").append(pistes.get(pistaActual))
                    .append("   (mant\u00e9n OK per canviar)");
        }
        return sb.toString();
    }

    // ═══════════════════════════════════════════════════════════════════
    // Apareguts
    // ═══════════════════════════════════════════════════════════════════

    private void mostraRodeta(boolean mostra, String text) {
        boolean hiHaMissatge = panellMissatge.getVisibility() == View.VISIBLE;
        // The spinner is held back while the message panel is up. A null text is shown as empty.
        carregant.setVisibility(mostra && !hiHaMissatge ? View.VISIBLE : View.GONE);
        carregantText.setText(text == null ? "" : text);
    }

    /**
     * The detail goes to missatgePeu and the third argument to the large code field, which hides
     * when empty. Callers that need the login block or the alternative button show them again
     * after this call.
     */
    private void missatge(String titol, String detall, String peu) {
        missatgeTitol.setText(titol);
        missatgePeu.setText(detall);
        missatgeCodi.setText(peu);
        missatgeCodi.setVisibility(peu.isEmpty() ? View.GONE : View.VISIBLE);
        amaga(blocEntrada);
        amaga(enllacAlternatiu);
        panellMissatge.setVisibility(View.VISIBLE);
        tancaPanells();
        amaga(barraInfo);
        amaga(carregant);
    }

    /** Només s'amaga si no hi ha cap oferta esperant resposta. */
    private void amagaMissatgeSiEsPot() {
        if (actualitzacioEsperant == null) amaga(panellMissatge);
    }

    private void amaga(View v) { v.setVisibility(View.GONE); }

    /** Mostra el botó de l'altra manera d'entrar i li dona el focus. */
    private void portaAlternativa(int etiqueta, View.OnClickListener accio) {
        enllacAlternatiu.setText(etiqueta);
        enllacAlternatiu.setOnClickListener(accio);
        enllacAlternatiu.setVisibility(View.VISIBLE);
        demanaFocus(enllacAlternatiu);
    }

    /** Si és a la vista la pantalla d'entrada o d'aparellament. */
    private boolean pantallaDAparellament() {
        // True for the pairing screen (alternative button showing) and for the login form.
        return panellMissatge.getVisibility() == View.VISIBLE
                && (blocEntrada.getVisibility() == View.VISIBLE
                    || enllacAlternatiu.getVisibility() == View.VISIBLE);
    }

    /** Demana el focus per al control que toqui; si ja en tenia un, el deixa estar. */
    private boolean donaElFocusSiCal() {
        // Returns false when a login control already has focus, so the key goes to it. Returns
        // true when the key was only used to place focus.
        View v = getCurrentFocus();
        if (v != null && (v == campUsuari || v == campContrasenya || v == botoEntra || v == enllacAlternatiu)) {
            return false;
        }
        if (blocEntrada.getVisibility() == View.VISIBLE) demanaFocus(campUsuari);
        else demanaFocus(enllacAlternatiu);
        return true;
    }

    /** El focus es demana un cop la vista està a punt. */
    private void demanaFocus(View v) {
        // Posted so that focus is requested after pending layout work, when the view can take it.
        v.post(v::requestFocus);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When the window regains focus, focus goes back onto the login control.
        if (hasFocus && panellMissatge.getVisibility() == View.VISIBLE) {
            if (blocEntrada.getVisibility() == View.VISIBLE) demanaFocus(campUsuari);
            else if (enllacAlternatiu.getVisibility() == View.VISIBLE) demanaFocus(enllacAlternatiu);
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // Entrada amb credencials
    // ═══════════════════════════════════════════════════════════════════

    private void pantallaEntrada(String error) {
        // Stops pairing and playback, then shows the form with the button enabled again and an
        // alternative button back to pairing by code.
        aparellament.atura();
        reproductor.atura();
        missatge("Entra amb el teu compte",
                error.isEmpty() ? "Escriu l'usuari i la contrasenya de la teva l\u00ednia d'IPTV." : error, "");
        blocEntrada.setVisibility(View.VISIBLE);
        botoEntra.setEnabled(true);
        portaAlternativa(R.string.tinc_codi, v -> aparellament.ambCodi());
        demanaFocus(campUsuari);
    }

    private void entra() {
        // The user name is trimmed but the password is taken as typed.
        String usuari = campUsuari.getText().toString().trim();
        String contrasenya = campContrasenya.getText().toString();
        if (usuari.isEmpty() || contrasenya.isEmpty()) {
            missatgePeu.setText("Escriu l'usuari i la contrasenya.");
            return;
        }
        amagaTeclat();
        // Disabled until the answer arrives. A refusal or no answer calls pantallaEntrada, which
        // enables it again.
        botoEntra.setEnabled(false);
        missatgePeu.setText("Comprovant\u2026");
        aparellament.ambCredencials(usuari, contrasenya);
    }

    private void amagaTeclat() {
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        // Does nothing when nothing has focus or the service is unavailable.
        if (im != null && v != null) im.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    // ═══════════════════════════════════════════════════════════════════
    // Descàrregues  (pla B i logos)
    // ═══════════════════════════════════════════════════════════════════

    @Override
    public void calGuia(int streamId) {
        // Per-channel fallback that asks for PROGRAMES_PER_CANAL programmes. The bar is redrawn
        // only if the answer is for the channel that is playing and the bar is visible.
        if (servei == null) return;
        Log.i("LarapitaIptv", "guia per canal (pla B): " + streamId);
        Api.Servei ara = servei;
        fons.execute(() -> {
            List<Programa> res = Xtream.guia(ara, streamId, PROGRAMES_PER_CANAL);
            ma.post(() -> {
                guia.posa(streamId, res, System.currentTimeMillis());
                adaptador.notifyDataSetChanged();
                Canal c = canals.get(posicioActual);
                if (c != null && c.streamId == streamId && barraInfo.getVisibility() == View.VISIBLE) mostraInfo();
            });
        });
    }

    @Override
    public void calLogo(String url) {
        fons.execute(() -> {
            // Runs on the pool. A null bitmap means the download failed.
            Bitmap bmp = logos.baixa(url);
            ma.post(() -> {
                logos.posa(url, bmp);   // també quan no s'ha pogut baixar
                if (bmp != null) {
                    adaptador.notifyDataSetChanged();
                    if (barraInfo.getVisibility() == View.VISIBLE) mostraInfo();
                }
            });
        });
    }

    // ═══════════════════════════════════════════════════════════════════
    // El mando
    // ═══════════════════════════════════════════════════════════════════

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The order of checks sets the precedence: login screen, update, audio panel, programme
        // detail, guide, list, and finally the plain video screen.
        if (pantallaDAparellament()) {
            // If focus was just placed, false is returned. Otherwise the key goes to the default
            // handling.
            if (!donaElFocusSiCal() && super.onKeyDown(keyCode, event)) return true;
            return false;
        }

        // Amb una actualització en joc només compten OK (acceptar-la) i ENRERE.
        if (enPlenaActualitzacio()) {
            // OK accepts only while an offer waits. During a download, OK is swallowed.
            if (actualitzacioEsperant != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER)) {
                endavantAmbLActualitzacio();
            }
            // BACK is passed on so onBackPressed can decline or cancel. Every other key is
            // swallowed.
            if (keyCode == KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
            return true;
        }

        if (panellAudio.getVisibility() == View.VISIBLE) {
            if (giraLlista(llistaAudio, keyCode, 0, pistes.size() - 1)) return true;
            return super.onKeyDown(keyCode, event);
        }

        if (panellPrograma.getVisibility() == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                tancaPrograma();
                return true;
            }
            return super.onKeyDown(keyCode, event);     // les fletxes les fa servir la descripció
        }

        if (panellGuia.getVisibility() == View.VISIBLE) {
            // In the guide, left and right page through the list, and up and down wrap between the
            // first programme and the last row.
            int primer = adaptadorGuia.primerPrograma();
            int ultim = adaptadorGuia.getCount() - 1;
            if (giraLlista(guiaLlista, keyCode, primer, ultim)) return true;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { passaPagina(guiaLlista, primer, ultim, -1); return true; }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { passaPagina(guiaLlista, primer, ultim, 1); return true; }
            return super.onKeyDown(keyCode, event);
        }

        if (panellLlista.getVisibility() == View.VISIBLE) {
            // In the list, left and right page through it, up and down wrap, and digits type a
            // channel number.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { passaPagina(llista, 0, canals.mida() - 1, -1); return true; }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { passaPagina(llista, 0, canals.mida() - 1, 1); return true; }
            if (giraLlista(llista, keyCode, 0, canals.mida() - 1)) return true;
            if (marcaDigit(keyCode)) return true;
            return super.onKeyDown(keyCode, event);
        }

        // With no channels, none of the zapping keys apply.
        if (canals.buida()) return super.onKeyDown(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Curt: la llista (en deixar-lo anar). Llarg: la pista d'àudio.
                event.startTracking();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                obreLlista();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Primer la informació; si ja és a la vista, la guia.
                if (barraInfo.getVisibility() == View.VISIBLE) obreGuia(posicioActual, false);
                else mostraInfo();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                zap(-1);
                return true;
            case KeyEvent.KEYCODE_INFO:
                mostraInfo();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                zap(1);
                return true;
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                canviaPista();
                return true;
            default:
        }

        // Digits also work on the plain video screen.
        if (marcaDigit(keyCode)) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long presses reach here only because onKeyDown called startTracking for OK.
        if (enPlenaActualitzacio()) return true;
        // OK llarg, fora de la llista i de la guia: canvi de pista.
        if (panellLlista.getVisibility() != View.VISIBLE && panellGuia.getVisibility() != View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                canviaPista();
                return true;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // During an update, and on the login screens, every key-up except BACK is swallowed. BACK
        // must reach super for onBackPressed to run.
        if (enPlenaActualitzacio()) {
            return keyCode == KeyEvent.KEYCODE_BACK ? super.onKeyUp(keyCode, event) : true;
        }
        if (pantallaDAparellament()) {
            return keyCode == KeyEvent.KEYCODE_BACK ? super.onKeyUp(keyCode, event) : true;
        }
        // OK curt: en deixar-lo anar, si no ha estat llarg, s'obre la llista.
        if (panellLlista.getVisibility() != View.VISIBLE && panellGuia.getVisibility() != View.VISIBLE
                && !canals.buida()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                // Opens the list on release unless the event is marked cancelled.
                if (!event.isCanceled()) obreLlista();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    private void canviaPista() {
        // With fewer than two tracks there is nothing to choose from.
        if (pistes.size() < 2) return;
        amaga(barraInfo);
        ma.removeCallbacks(amagaInfo);
        adaptadorAudio.notifyDataSetChanged();
        panellAudio.setVisibility(View.VISIBLE);
        llistaAudio.setSelection(pistaActual);
        llistaAudio.requestFocus();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // BACK closes the innermost thing first: the offer, the running download, the login form
        // (back to pairing by code), then the audio, programme, guide and list panels. Only after
        // those does it count towards exiting.
        if (actualitzacioEsperant != null) { araNoGracies(); return; }
        if (actualitzant) { actualitzant = false; amaga(panellMissatge); demanaConfig(); return; }
        if (blocEntrada.getVisibility() == View.VISIBLE) { aparellament.ambCodi(); return; }
        if (panellAudio.getVisibility() == View.VISIBLE) { amaga(panellAudio); return; }
        if (panellPrograma.getVisibility() == View.VISIBLE) { tancaPrograma(); return; }
        if (panellGuia.getVisibility() == View.VISIBLE) { tancaGuia(); return; }
        if (panellLlista.getVisibility() == View.VISIBLE) { amaga(panellLlista); return; }

        // El primer ENRERE avisa; el segon, dins la finestra, surt.
        long ara = System.currentTimeMillis();
        // For example, a first press shows the toast, and a second press within 3000 ms exits. A
        // later press restarts the window.
        if (ara - ultimEnrere < FINESTRA_SORTIR_MS) {
            super.onBackPressed();
        } else {
            ultimEnrere = ara;
            Toast.makeText(this, "Torna a pr\u00e9mer ENRERE per sortir", Toast.LENGTH_SHORT).show();
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // Pausa
    // ═══════════════════════════════════════════════════════════════════

    @Override
    protected void onResume() {
        super.onResume();
        // visible is set before demanaConfig, so the answer may start playback. Every return to
        // the foreground fetches the config again.
        visible = true;
        Tunel.aLaVista();
        config.marcaEnPantalla(true);
        if (config.teToken()) demanaConfig();
    }

    @Override
    protected void onStop() {
        visible = false;
        config.marcaEnPantalla(false);
        // Playback stops whenever the screen is hidden. A prepared update is installed unless the
        // stop comes from a configuration change.
        reproductor.atura();
        Tunel.foraDeLaVista();
        if (actualitzador != null && !isChangingConfigurations()) actualitzador.instal_laPreparada();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Tunnel listening ends, pending posts are closed, the pool is interrupted with
        // shutdownNow, and the player is released before the activity is destroyed.
        Tunel.deixaDEscoltar(escoltaTunel);
        ma.tanca();
        fons.shutdownNow();
        reproductor.allibera();
        if (actualitzador != null) actualitzador.atura();
        super.onDestroy();
    }
}
