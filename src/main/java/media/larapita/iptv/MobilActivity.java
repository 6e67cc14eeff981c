package media.larapita.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pantalla del mòbil: la llista de canals, el vídeo, la guia i l'entrada.
 */
public final class MobilActivity extends Activity implements AdaptadorCanals.Peticions {

    /** Cada quant es torna a demanar el contracte. */
    private static final long INTERVAL_CONFIG_MS = 60L * 60L * 1000L;

    //Cada quant es refresca la llista de canals.
    private static final long INTERVAL_CANALS_MS = 6L * 60L * 60L * 1000L;

    // Quants programes es demanen per canal a la guia de pla B.
    private static final int PROGRAMES_PER_CANAL = 8;

    //Quant temps es veu la barra d'informació abans d'apagar-se sola.
    private static final long DURADA_INFO_MS = 6_000;

    //Com de lluny ha de portar el dit perquè compti com a lliscada.
    private static final int LLISCADA_MINIMA_PX = 90;

    private final FilPrincipal filPrincipal = new FilPrincipal();
    /**
     * Every use is on the main thread, which matters because SimpleDateFormat is not thread-safe.
     */
    private final SimpleDateFormat hora = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Three background threads, shared by config, channel, guide, logo and update work. onDestroy
     * stops them with shutdownNow, which interrupts any task still running.
     */
    private final ExecutorService fons = Executors.newFixedThreadPool(3);

    private Config config;
    private Canals canals;
    private Guia guia;
    private Logos logos;
    private Reproductor reproductor;
    private Aparellament aparellament;
    private Actualitzador actualitzador;

    //Allibera l'orientació forçada quan l'aparell ja s'ha girat.
    private OrientationEventListener sensorOrientacio;

    private MarcVideo marc;

    //Apareix mentre es carrega i no hi ha cap missatge a la vista.
    private View carregant;
    private TextView carregantText;

    //La barra d'informació sobre el vídeo.
    private View barraInfo;
    private ImageView infoLogo;
    private TextView infoCanal;
    private TextView infoAra;
    private ProgressBar infoProgres;
    private TextView infoDespres;
    private TextView infoCami;
    private Button botoAudio;
    private Button botoPantalla;

    private AdaptadorCanals adaptador;
    private AdaptadorProgrames adaptadorGuia;

    //El títol de la llista es veu només quan l'aparell és dret.
    private View llistaTitol;

    private ListView llista;

    //La graella del canal triat i la fitxa d'un programa.
    private View panellGuia;
    private TextView guiaTitol;
    private TextView guiaData;
    private ListView guiaLlista;
    private View panellPrograma;
    private TextView programaTitol;
    private TextView programaQuan;
    private TextView programaDesc;

    private View panellMissatge;
    private TextView missatgeTitol;
    private TextView missatgeCodi;
    private TextView missatgePeu;
    private Button enllacAlternatiu;
    private View blocEntrada;
    private EditText campUsuari;
    private EditText campContrasenya;
    private Button botoEntra;

    // Estat
    private Api.Servei servei;
    /**
     * -1 means nothing has been tuned yet. zap does nothing while it stays at -1.
     */
    private int posicioActual = -1;

    //Les pistes d'àudio del tall que sona i la que s'hi tria.
    private List<String> pistes = Collections.emptyList();
    private int pistaActual = 0;

    //L'estat que dona el reproductor, com ara «Reconnectant…»; es mostra al
    // costat del nom del canal.
    private String estatReproduccio = "";

    /**
     * L'orientació forçada pel botó de pantalla sencera, fins que l'aparell
     * s'hi gira.
     */
    private int orientacioDemanada = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * The version code last offered in the dialog, so the same code is never offered twice.
     */
    private int versioOferta = 0;
    /**
     * Cleared by the first response that carries a version, so the dialog can only appear on that
     * first check.
     */
    private boolean araEsBonMoment = true;
    //Mentre s'actualitza no es sintonitza res.
    private boolean actualitzant = false;
    private boolean visible = false;

    //El canal triat encara no té adreça de flux; es torna a sintonitzar quan
    // arribin els canals.
    private boolean esperantFlux = false;
    /**
     * Kept in a field so that onDestroy removes the same instance it registered.
     */
    private final Tunel.Escolta escoltaTunel = this::camiCanviat;
    private final Aparellament.Escolta escoltaAparellament = new Aparellament.Escolta() {
        @Override public void demanantCodi() {
            reproductor.atura();
            missatge("Per activar aquest aparell", "Demanant un codi…", "");
        }

        @Override public void codi(String codi) {
            missatge("Per activar aquest aparell",
                    "Digue'ns aquest codi per WhatsApp i l'activem al moment.\n"
                            + "Caduca en 15 minuts.", codi);
            enllacAlternatiu.setText(R.string.prefereixo_credencials);
            enllacAlternatiu.setVisibility(View.VISIBLE);
            enllacAlternatiu.setOnClickListener(v -> pantallaEntrada(""));
        }

        @Override public void aprovat() {
            missatge("Connectant…", "", "");
            demanaConfig();
        }

        @Override public void reintentant() {
            missatge("Per activar aquest aparell", "Tornant-ho a provar…", "");
        }

        @Override public void credencialsRefusades() {
            pantallaEntrada("L'usuari o la contrasenya no són correctes.");
        }

        @Override public void senseResposta() {
            pantallaEntrada("No es pot connectar amb el servidor. "
                    + "Torna-ho a provar d'aquí a un moment.");
        }
    };

    //S'espera que el túnel digui on és.
    private boolean esperantTunel = false;
    /**
     * Runs ESPERA_TUNEL_MS after comencaAReproduir starts waiting, if the tunnel has not answered
     * by then. It tunes only if the screen is still shown and there is a contract and channels to
     * tune.
     */
    private final Runnable deixaDEsperarElTunel = () -> {
        esperantTunel = false;
        if (visible && servei != null && !canals.buida()) reprenSintonia();
    };

    /**
     * The same Runnable instance must be passed to removeCallbacks and postDelayed, or the
     * refreshes would pile up.
     */
    private final Runnable refrescaConfig = new Runnable() {
        @Override public void run() { demanaConfig(); }
    };

    //Cada sis hores s'actualitza la llista de canals.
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

            // A reconnect on a stream that goes through the tunnel asks the tunnel to check itself
            // straight away.
            if (estat.startsWith("Reconnectant") && Tunel.perDins(reproductor.url())) {
                Tunel.comprovaAra();
            }

            // A non-empty state brings the bar up even when it was hidden. An empty state only
            // refreshes a bar that is already showing.
            if (barraInfo.getVisibility() == View.VISIBLE || !estat.isEmpty()) mostraInfo();
        }

        @Override public void onPistes(List<String> llistaPistes, int actual) {
            pistes = llistaPistes;
            pistaActual = actual;

            if (barraInfo.getVisibility() == View.VISIBLE) mostraInfo();
        }
    };

    @Override
    protected void onCreate(Bundle desat) {
        super.onCreate(desat);

        //La pantalla no s'apaga mentre es mira.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_mobil);

        marc = findViewById(R.id.marc_video);
        carregant = findViewById(R.id.carregant);
        carregantText = findViewById(R.id.carregant_text);
        barraInfo = findViewById(R.id.barra_info);
        infoLogo = findViewById(R.id.info_logo);
        infoCanal = findViewById(R.id.info_canal);
        infoAra = findViewById(R.id.info_ara);
        infoProgres = findViewById(R.id.info_progres);
        infoDespres = findViewById(R.id.info_despres);
        infoCami = findViewById(R.id.info_cami);
        botoAudio = findViewById(R.id.boto_audio);
        botoPantalla = findViewById(R.id.boto_pantalla);
        llistaTitol = findViewById(R.id.llista_titol);
        llista = findViewById(R.id.llista);
        panellGuia = findViewById(R.id.panell_guia);
        guiaTitol = findViewById(R.id.guia_titol);
        guiaData = findViewById(R.id.guia_data);
        guiaLlista = findViewById(R.id.guia);
        panellPrograma = findViewById(R.id.panell_programa);
        programaTitol = findViewById(R.id.prog_info_titol);
        programaQuan = findViewById(R.id.prog_info_quan);
        programaDesc = findViewById(R.id.prog_info_desc);
        panellMissatge = findViewById(R.id.panell_missatge);
        missatgeTitol = findViewById(R.id.missatge_titol);
        missatgeCodi = findViewById(R.id.missatge_codi);
        missatgePeu = findViewById(R.id.missatge_peu);

        blocEntrada = findViewById(R.id.bloc_entrada);
        campUsuari = findViewById(R.id.usuari);
        campContrasenya = findViewById(R.id.contrasenya);
        botoEntra = findViewById(R.id.boto_entra);
        enllacAlternatiu = findViewById(R.id.enllac_alternatiu);
        ((TextView) findViewById(R.id.llista_versio)).setText("v" + BuildConfig.VERSION_NAME);
        ((TextView) findViewById(R.id.missatge_versio)).setText("v" + BuildConfig.VERSION_NAME);

        config = new Config(this);
        canals = new Canals(this);
        guia = new Guia();
        logos = new Logos(this);

        reproductor = new Reproductor(this,
                findViewById(R.id.superficie), escoltaReproductor);
        aparellament = new Aparellament(config, fons, filPrincipal, "mobil", escoltaAparellament);

        adaptador = new AdaptadorCanals(this, canals, guia, logos, this);
        Tunel.escolta(escoltaTunel);

        llista.setAdapter(adaptador);
        llista.setOnItemClickListener((pare, vista, posicio, id) -> {
            //El canal que ja sona no es torna a demanar: només es mostra la
            //barra d'informació.
            if (jaSona(posicio)) mostraInfo();
            else sintonitza(posicio);
        });
        llista.setOnItemLongClickListener((pare, vista, posicio, id) -> {
            obreGuia(posicio);
            return true;
        });

        adaptadorGuia = new AdaptadorProgrames(this);
        guiaLlista.setAdapter(adaptadorGuia);
        guiaLlista.setOnItemClickListener((pare, vista, posicio, id) -> obrePrograma(posicio));
        guiaLlista.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScroll(AbsListView v, int primer, int visibles, int total) {
                if (total > 0) guiaData.setText(adaptadorGuia.dataDe(primer));
            }
            @Override public void onScrollStateChanged(AbsListView v, int estat) { }
        });
        findViewById(R.id.boto_tanca_guia).setOnClickListener(v -> tancaGuia());
        findViewById(R.id.boto_tanca_programa).setOnClickListener(v -> amaga(panellPrograma));

        // Toc i lliscada sobre el vídeo.

        GestureDetector gestos = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    // Returning true on the down event lets the detector receive the rest of the
                    // gesture. Without it, no tap or fling would ever arrive.
                    @Override public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override public boolean onSingleTapUp(MotionEvent e) {
                        if (barraInfo.getVisibility() == View.VISIBLE) amagaInfo.run();
                        else mostraInfo();
                        return true;
                    }

                    @Override public boolean onFling(MotionEvent d, MotionEvent u,
                                                     float vx, float vy) {
                        // The first event of a fling can be null. Without both points there is no
                        // distance to measure.
                        if (d == null || u == null) return false;
                        float dx = u.getX() - d.getX();
                        float dy = u.getY() - d.getY();

                        //Una lliscada curta o més vertical que horitzontal no compta.

                        if (Math.abs(dx) < LLISCADA_MINIMA_PX || Math.abs(dx) < Math.abs(dy)) {
                            return false;
                        }
                        // A swipe to the left (dx < 0) goes to the next channel. For example, dx =
                        // -120 with dy = 40 goes forward, while dx = 60 is shorter than 90 and is
                        // ignored.
                        zap(dx < 0 ? +1 : -1);
                        return true;
                    }
                });
        marc.setOnTouchListener((v, e) -> gestos.onTouchEvent(e));

        botoAudio.setOnClickListener(v -> canviaPista());
        botoPantalla.setOnClickListener(v -> commutaPantallaSencera());
        botoEntra.setOnClickListener(v -> entra());
        campContrasenya.setOnEditorActionListener((v, accio, ev) -> {
            if (accio == EditorInfo.IME_ACTION_DONE) {
                entra();
                return true;
            }
            return false;
        });

        // onConfigurationChanged only reports later changes, so the starting orientation is
        // applied here.
        aplicaOrientacio(getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE);

        sensorOrientacio = new OrientationEventListener(this) {
            @Override public void onOrientationChanged(int graus) {
                alliberaOrientacioSiToca(graus);
            }
        };

        // Els canals desats a la darrera sessió, fins que arribin els nous.

        canals.carregaDelDisc();
        // The channels are read from disk before the contract is requested, so a saved list can be
        // tuned as soon as the contract arrives.
        arrenca();
    }

    private void arrenca() {
        if (!config.teToken()) {
            pantallaEntrada("");
            return;
        }

        missatge("Connectant…", "", "");
        demanaConfig();
    }

    /** Demana el contracte al servidor en segon pla. */
    private void demanaConfig() {
        fons.execute(() -> {
            Api.Servei resposta = Api.config(config);
            filPrincipal.post(() -> aplica(resposta));
        });
    }

    /**
     * Fa cas del que hagi dit el servidor, i es torna a programar.
     */
    private void aplica(Api.Servei resposta) {
        // OK plays, SENSE_SERVEI stops with a message, NO_AUTORITZAT forgets the token, and anything
        // else falls back to the last saved contract. Whatever the state, the version check and the
        // next hourly request follow.
        switch (resposta.estat) {
            // En servei.
            case Api.Servei.OK -> {
                // The contract is saved even when the screen is hidden. Playback and the tunnel
                // request only happen while it is shown.
                config.desaServei(resposta);
                if (visible) {
                    comencaAReproduir(resposta);
                    Tunel.demana(config, resposta);
                }
            }

            // L'aparell ja no està autoritzat.
            case Api.Servei.NO_AUTORITZAT -> {
                // Without a token, onResume no longer asks for the contract, and arrenca goes
                // straight to the login screen.
                config.oblidaToken();
                reproductor.atura();
                Tunel.aturaEnSegonPla();
                pantallaEntrada("Aquest aparell ja no està autoritzat. Torna a entrar.");
            }

            // Sense servei.
            case Api.Servei.SENSE_SERVEI -> {
                reproductor.atura();
                Tunel.aturaEnSegonPla();
                missatge("Sense servei", resposta.explicacio(), "");
            }

            default -> {
                // Leaving the switch here still lets the version check and the rescheduling below
                // run.
                if (!visible) break;

                //L'últim contracte que es va rebre funciona fins que en
                //torni un de fresc.

                Api.Servei ultim = Api.desat(config);
                if (ultim.reproduible()) {
                    comencaAReproduir(ultim);
                    Tunel.demana(config, ultim);
                } else {
                    missatge("Sense connexió", resposta.explicacio(), "");
                }
            }
        }

        miraSiHiHaVersioNova(resposta.versio);
        // demanaConfig is called from several places (onResume, approval, update error). Removing
        // first keeps a single request pending.
        filPrincipal.removeCallbacks(refrescaConfig);
        filPrincipal.postDelayed(refrescaConfig, INTERVAL_CONFIG_MS);
    }

    /**
     * Demana l'usuari i la contrasenya.
     *
     * @param motiu l'avís de l'intent que s'acaba d'acabar, si és que se n'ha
     *     fet algun.
     */
    private void pantallaEntrada(String motiu) {
        // Pairing is stopped so that its listener cannot replace the login form with another
        // message.
        aparellament.atura();

        missatge(getString(R.string.entrada_titol),
                motiu.isEmpty() ? getString(R.string.entrada_peu) : motiu, "");

        // This must come after missatge, which hides the login block and the link.
        blocEntrada.setVisibility(View.VISIBLE);
        botoEntra.setEnabled(true);
        enllacAlternatiu.setText(R.string.tinc_codi);
        enllacAlternatiu.setVisibility(View.VISIBLE);
        enllacAlternatiu.setOnClickListener(v -> aparellament.ambCodi());
    }

    private void entra() {
        // The username is trimmed but the password is taken exactly as typed.
        String usuari = campUsuari.getText().toString().trim();
        String contrasenya = campContrasenya.getText().toString();
        if (usuari.isEmpty() || contrasenya.isEmpty()) {
            missatgePeu.setText("Escriu l'usuari i la contrasenya.");
            return;
        }

        amagaTeclat();
        // The button stays disabled until pairing answers. pantallaEntrada enables it again.
        botoEntra.setEnabled(false);
        missatgePeu.setText("Comprovant…");
        aparellament.ambCredencials(usuari, contrasenya);
    }

    private void amagaTeclat() {
        InputMethodManager im = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        View actiu = getCurrentFocus();
        if (im != null && actiu != null) {
            im.hideSoftInputFromWindow(actiu.getWindowToken(), 0);
        }
    }

    private void miraSiHiHaVersioNova(Api.Versio versio) {
        if (versio == null) return;

        //Només s'ofereix la primera vegada.
        boolean primera = araEsBonMoment;
        araEsBonMoment = false;

        // A silent install is prepared on every response that needs one, not only the first.
        if (!Actualitzador.cal(this, versio)) return;

        //Si es pot instal·lar en silenci, no es molesta ningú.

        if (Actualitzador.potEnSilenci(this, versio)) {
            // The updater is created here on the main thread, before the work is handed to a
            // background thread.
            Actualitzador a = actualitzador();
            fons.execute(() -> a.preparaEnSilenci(versio, () ->
                    filPrincipal.post(this::instal_laSiNoMiraNingu)));
            return;
        }

        if (primera && versioOferta != versio.codi) {
            versioOferta = versio.codi;
            new AlertDialog.Builder(this)
                    .setTitle("Hi ha una millora de l'aplicació")
                    .setMessage("Es baixarà tota sola.\n\n"
                            + "Després Android et demanarà que ho confirmis: prem INSTAL·LA "
                            + "(o ACTUALITZA). Si abans et diu que no té permís, obre la "
                            + "configuració que et proposa, activa l'interruptor i torna "
                            + "enrere. Si l'aplicació es tanca, torna-la a obrir i torna a "
                            + "prémer «Baixa-la».\n\n"
                            + "Quan acabi, torna a obrir l'aplicació.")
                    .setPositiveButton("Baixa-la", (d, i) -> {
                        // While this flag is set, sintonitza and camiCanviat do nothing, so the
                        // download is not interrupted by a channel change.
                        actualitzant = true;
                        reproductor.atura();
                        Actualitzador a = actualitzador();
                        fons.execute(() -> a.actualitza(versio));
                    })
                    .setNegativeButton("Ara no", null)
                    .show();
        }
    }

    private void instal_laSiNoMiraNingu() {
        if (!visible && actualitzador != null) actualitzador.instal_laPreparada();
    }

    private Actualitzador actualitzador() {
        if (actualitzador == null) {
            actualitzador = new Actualitzador(this, new Actualitzador.Escolta() {
                @Override public void baixant() {
                    filPrincipal.post(() -> missatge("Actualitzant l'aplicació",
                            "S'està baixant la versió nova.\nNo tanquis l'aplicació.", ""));
                }

                @Override public void confirma() {
                    filPrincipal.post(() -> missatge("Ja gairebé està",
                            "Confirma-ho a la finestra d'Android.", ""));
                }

                @Override public void error(String explicacio) {
                    filPrincipal.post(() -> {
                        // After a failed update, playback is allowed again and a new contract is
                        // requested to pick it back up.
                        actualitzant = false;
                        demanaConfig();
                    });
                }
            });
        }
        return actualitzador;
    }

    /**
     * Amb el contracte a la mà es posa el vídeo i es demana la llista de
     * canals.
     */
    private void comencaAReproduir(Api.Servei nou) {
        // A change counts when there was no previous contract, or when the user or the server is
        // different. The guide belongs to the previous account, so it is emptied.
        boolean altre = servei == null
                || !nou.usuari.equals(servei.usuari)
                || !nou.server.equals(servei.server);
        servei = nou;

        //Un altre usuari o servidor buida la guia.

        if (altre) guia.buida();

        amaga(panellMissatge);

        //Sense vídeo encara, s'espera una mica que el túnel digui per on es va.
        if (reproductor.url().isEmpty() && Tunel.calEsperar(nou)) {
            esperantTunel = true;
            mostraRodeta(true, "");
            filPrincipal.removeCallbacks(deixaDEsperarElTunel);
            filPrincipal.postDelayed(deixaDEsperarElTunel, ESPERA_TUNEL_MS);
        }

        // With no channels yet, tuning is left to refrescaCanals. With channels and no tunnel
        // wait, tuning resumes now.
        if (canals.buida()) missatge("Carregant els canals…", "", "");
        else if (!esperantTunel) reprenSintonia();

        refrescaCanals();
    }

    /** Demana la llista de canals i es programa la següent. */
    private void refrescaCanals() {
        // The contract is copied here, so the background work uses the one current at call time
        // even if servei changes meanwhile.
        Api.Servei ara = servei;
        if (ara == null) return;

        fons.execute(() -> {
            List<Canal> llegits = Xtream.canals(config, ara);
            filPrincipal.post(() -> {
                // This is read before posa, so that the first load that brings channels also
                // starts tuning.
                boolean primer = canals.buida();
                canals.posa(llegits);
                adaptador.notifyDataSetChanged();

                if (canals.buida()) {
                    missatge("No hi ha canals",
                            "El servidor no ha donat cap canal.", "");
                } else if ((primer || esperantFlux) && !esperantTunel) {
                    //Si s'espera el túnel, la sintonia la reprèn ell.
                    esperantFlux = false;
                    amaga(panellMissatge);
                    reprenSintonia();
                }

                carregaGuiaSencera();

                // The next refresh is scheduled after every load, so there is only one pending at
                // a time.
                filPrincipal.removeCallbacks(refrescaLlista);
                filPrincipal.postDelayed(refrescaLlista, INTERVAL_CANALS_MS);
            });
        });
    }

    /**
     * La guia de tot el servei de cop (XMLTV), si cal.
     */
    private void carregaGuiaSencera() {
        Api.Servei ara = servei;
        long ref = System.currentTimeMillis();
        if (ara == null || canals.buida() || !guia.calSencera(ref)) return;

        String url = Xtream.urlGuia(config, ara);
        Map<String, List<Integer>> perEpgId = GuiaXmltv.perEpgId(canals.llista());
        // Without a guide address or channels with a guide id, nothing is marked as downloading.
        if (url.isEmpty() || perEpgId.isEmpty()) return;

        // The id marked here goes back to the guide together with the result.
        long demanada = guia.marcaBaixantSencera(ref);

        fons.execute(() -> {
            Map<Integer, List<Programa>> sencera = GuiaXmltv.baixa(url, perEpgId, System.currentTimeMillis());
            filPrincipal.post(() -> {
                // The result reaches the guide even when it is null. Only the redraw is skipped.
                guia.posaSencera(sencera, System.currentTimeMillis(), demanada);
                if (sencera == null) return;

                adaptador.notifyDataSetChanged();
                if (barraInfo.getVisibility() == View.VISIBLE) mostraInfo();
            });
        });
    }

    private void reprenSintonia() {
        int pos = canals.posicioDe(config.ultimCanal());
        // After waiting for the tunnel, "Carregant els canals…" may still be up over the channels.
        amaga(panellMissatge);
        // If the last channel is no longer in the list, tuning falls back to the first row.
        sintonitza(pos < 0 ? 0 : pos);
    }

    /**
     * Indica si el canal de la fila donada ja és el que s'està veient.
     *
     * @param posicio la fila clicada
     * @return true si ja s'hi estava
     */
    private boolean jaSona(int posicio) {
        // It counts as the same channel only when the row matches, something is playing, and the
        // address is still the one the channel gives now. A changed tunnel path gives a different
        // address.
        if (posicio != posicioActual || servei == null || !reproductor.enMarxa()) {
            return false;
        }

        Canal canal = canals.get(posicio);
        return canal != null && reproductor.url().equals(Xtream.flux(config, servei, canal.streamId));
    }

    /** Sintonitza el canal de la fila donada. */
    private void sintonitza(int posicio) {
        if (actualitzant) return;

        Canal canal = canals.get(posicio);
        if (canal == null || servei == null) return;

        // The row and the last channel are saved before the address check, so that reprenSintonia
        // later finds the same channel when the address arrives.
        posicioActual = posicio;
        config.desaUltimCanal(canal.streamId);
        adaptador.marca(canal.streamId);
        mostraRodeta(true, "");

        String url = Xtream.flux(config, servei, canal.streamId);
        if (url.isEmpty()) {
            esperantFlux = true;
            return;
        }

        reproductor.sintonitza(url);
        mostraInfo();
    }

    /**
     * El túnel ha canviat de camí: es refresquen els canals i, si cal, es
     * torna a sintonitzar.
     */
    private void camiCanviat() {
        if (!visible || servei == null || actualitzant) return;

        // This is read before clearing, to know whether this change ends the initial wait.
        boolean calEsperarAquest = esperantTunel;
        esperantTunel = false;
        filPrincipal.removeCallbacks(deixaDEsperarElTunel);

        // The channel list is reloaded whenever the tunnel path changes.
        refrescaCanals();

        if (calEsperarAquest) {
            // Nothing was playing during the wait, so tuning starts here instead of comparing
            // addresses.
            if (!canals.buida()) reprenSintonia();
            return;
        }

        //Si l'adreça del canal que sona ha canviat, es torna a sintonitzar.
        String url = reproductor.url();
        Canal canal = canals.get(posicioActual);
        if (canal != null && !url.isEmpty()
                && !url.equals(Xtream.flux(config, servei, canal.streamId))) {
            sintonitza(posicioActual);
        }

        if (barraInfo.getVisibility() == View.VISIBLE) mostraInfo();
    }

    /** Passa al canal següent (+1) o a l'anterior (-1), donant la volta. */
    private void zap(int direccio) {
        if (canals.buida() || posicioActual < 0) return;

        // Wraps around at both ends. With 50 channels, row 0 going -1 gives 49, and row 49 going
        // +1 gives 0.
        int nova = Math.floorMod(posicioActual + direccio, canals.mida());
        sintonitza(nova);
        llista.smoothScrollToPosition(nova);
    }

    /**
     * Mostra la graella d'un canal: la sencera si ja la tenim; si no, la que
     * hi ha, i es demana la completa.
     */
    private void obreGuia(int posicio) {
        Canal canal = canals.get(posicio);
        if (canal == null || servei == null) return;

        amaga(barraInfo);
        // The bar is already hidden, and its pending hide timer is dropped as well.
        filPrincipal.removeCallbacks(amagaInfo);

        String titol = canal.num + " · " + canal.nom;
        guiaTitol.setText(titol);

        long ara = System.currentTimeMillis();
        if (guia.teSencera(canal.streamId, ara)) {
            // With the full guide, only the programmes still to come are shown, and the list
            // scrolls to the first of them.
            adaptadorGuia.posa(guia.queden(canal.streamId, ara));
            guiaData.setText(adaptadorGuia.dataDe(adaptadorGuia.primerPrograma()));
            panellGuia.setVisibility(View.VISIBLE);
            guiaLlista.setSelection(adaptadorGuia.primerPrograma());
            return;
        }

        // Whatever the guide holds is shown at once. The complete grid replaces it when it
        // arrives.
        adaptadorGuia.posa(guia.programes(canal.streamId));
        guiaData.setText(adaptadorGuia.dataDe(adaptadorGuia.primerPrograma()));
        panellGuia.setVisibility(View.VISIBLE);


        Api.Servei serveiAra = servei;
        fons.execute(() -> {
            List<Programa> graella = Xtream.guiaCompleta(serveiAra, canal.streamId, System.currentTimeMillis());
            filPrincipal.post(() -> {
                //Si el full s'ha tancat, és el d'un altre canal o no ha arribat res, no es toca.

                if (panellGuia.getVisibility() != View.VISIBLE || graella.isEmpty()
                        || !titol.contentEquals(guiaTitol.getText())) return;
                adaptadorGuia.posa(graella);
                guiaLlista.setSelection(adaptadorGuia.primerPrograma());
                guiaData.setText(adaptadorGuia.dataDe(adaptadorGuia.primerPrograma()));
            });
        });
    }

    /**
     * Obre la fitxa d'un programa.
     */
    private void obrePrograma(int posicio) {
        Object item = adaptadorGuia.getItem(posicio);
        if (!(item instanceof Programa)) return;
        Programa programa = (Programa) item;

        programaTitol.setText(programa.titol);
        // The date header is the one for the tapped row.
        programaQuan.setText(adaptadorGuia.dataDe(posicio)
                + "   ·   " + hora.format(new Date(programa.inici))
                + " – " + hora.format(new Date(programa.fi)));

        programaDesc.setText(programa.descripcio.isEmpty()
                ? "El canal no dona cap descripció d'aquest programa."
                : programa.descripcio);
        panellPrograma.setVisibility(View.VISIBLE);
    }

    private void tancaGuia() {
        amaga(panellPrograma);
        amaga(panellGuia);
    }

    /**
     * Mostra la barra amb el canal, el logo, el programa d'ara i el que ve
     * després, i l'amaga al cap d'una estona.
     */
    private void mostraInfo() {
        Canal canal = canals.get(posicioActual);
        if (canal == null) return;

        long ara = System.currentTimeMillis();
        Programa programa = guia.actual(canal.streamId, ara);

        infoCanal.setText(canal.num + " · " + canal.nom
                + (estatReproduccio.isEmpty() ? "" : ("   " + estatReproduccio)));

        Bitmap logo = logos.aMa(canal.logo);
        infoLogo.setImageBitmap(logo);
        infoLogo.setVisibility(logo == null ? View.GONE : View.VISIBLE);

        // The logo is marked before it is requested, so repeated calls to show the bar do not ask
        // for it again.
        if (logo == null && logos.calDemanar(canal.logo)) {
            logos.marcaDemanant(canal.logo);
            calLogo(canal.logo);
        }

        if (programa != null) {
            infoAra.setText(hora.format(new Date(programa.inici)) + " – "
                    + hora.format(new Date(programa.fi)) + "   " + programa.titol);
            infoProgres.setProgress(programa.progres(ara));
            infoProgres.setVisibility(View.VISIBLE);
        } else {
            infoAra.setText("");
            infoProgres.setVisibility(View.INVISIBLE);
        }

        infoDespres.setText(peuInfo(canal, ara));
        infoCami.setText(Tunel.etiquetaDelCami(reproductor.url()));
        // The audio button only appears when there are at least two tracks.
        botoAudio.setVisibility(pistes.size() > 1 ? View.VISIBLE : View.GONE);
        botoPantalla.setText(marc.esPlena() ? "Sortir de pantalla sencera"
                : getString(R.string.pantalla_sencera));

        barraInfo.setVisibility(View.VISIBLE);

        // Every call restarts the 6-second timer, so the bar stays up while it keeps being
        // refreshed.
        filPrincipal.removeCallbacks(amagaInfo);
        filPrincipal.postDelayed(amagaInfo, DURADA_INFO_MS);
        // If the guide says this channel needs programmes, they are fetched one channel at a time
        // (plan B).
        if (guia.calDemanar(canal.streamId, ara)) {
            guia.marcaDemanant(canal.streamId);
            calGuia(canal.streamId);
        }
    }

    /**
     * El programa següent i la pista d'àudio triada, per a la barra
     * d'informació.
     */
    private String peuInfo(Canal canal, long ara) {
        StringBuilder text = new StringBuilder();

        // This takes the first programme, in list order, that starts after now.
        for (Programa p : guia.programes(canal.streamId)) {
            if (p.inici > ara) {
                text.append("Després: ").append(hora.format(new Date(p.inici)))
                        .append("  ").append(p.titol);
                break;
            }
        }

        // Guards against a selected track outside the list.
        if (pistes.size() > 1 && pistaActual < pistes.size()) {
            if (text.length() > 0) text.append("   ·   ");
            text.append("Àudio: ").append(pistes.get(pistaActual));
        }
        return text.toString();
    }

    /** Deixa triar la pista d'àudio. */
    private void canviaPista() {
        if (pistes.size() < 2) return;

        amaga(barraInfo);
        filPrincipal.removeCallbacks(amagaInfo);

        new AlertDialog.Builder(this)
                .setTitle(R.string.audio)
                .setSingleChoiceItems(pistes.toArray(new String[0]), pistaActual, (dialeg, i) -> {
                    reproductor.tria(i);
                    dialeg.dismiss();
                })
                .show();
    }

    private void mostraRodeta(boolean visible, String text) {
        //Amb un missatge a la vista no cal la rodeta.

        boolean hiHaMissatge = panellMissatge.getVisibility() == View.VISIBLE;
        // When a message is showing, the spinner stays hidden even if loading is requested.
        carregant.setVisibility(visible && !hiHaMissatge ? View.VISIBLE : View.GONE);
        carregantText.setText(text == null ? "" : text);
    }

    /**
     * This hides the login block and the link. Callers that need them make them visible after
     * calling this.
     */
    private void missatge(String titol, String peu, String codi) {
        missatgeTitol.setText(titol);
        missatgePeu.setText(peu);
        missatgeCodi.setText(codi);
        missatgeCodi.setVisibility(codi.isEmpty() ? View.GONE : View.VISIBLE);
        blocEntrada.setVisibility(View.GONE);
        enllacAlternatiu.setVisibility(View.GONE);
        panellMissatge.setVisibility(View.VISIBLE);
        // A message also closes the guide, the bar and the spinner.
        tancaGuia();
        amaga(barraInfo);
        amaga(carregant);
    }

    private void amaga(View vista) {
        vista.setVisibility(View.GONE);
    }

    // Orientació

    @Override
    public void onConfigurationChanged(Configuration configuracio) {
        super.onConfigurationChanged(configuracio);
        aplicaOrientacio(configuracio.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Posa el que depèn de l'orientació: el vídeo ple, la llista, el títol i
     * les barres del sistema.
     *
     * @param landscape si està posat de costat
     */
    private void aplicaOrientacio(boolean landscape) {
        marc.plena(landscape);
        llista.setVisibility(landscape ? View.GONE : View.VISIBLE);
        llistaTitol.setVisibility(landscape ? View.GONE : View.VISIBLE);
        amagaBarresDelSistema(landscape);

        // The bar is refreshed so that the full-screen button label matches the new orientation.
        if (barraInfo.getVisibility() == View.VISIBLE) mostraInfo();
    }

    /**
     * Força l'orientació contrària a la d'ara.
     */
    private void commutaPantallaSencera() {
        // In full screen this forces portrait; otherwise it forces landscape that follows the
        // sensor.
        int demanada = marc.esPlena() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        orientacioDemanada = demanada;
        setRequestedOrientation(demanada);
    }

    /**
     * Quan l'aparell ja està girat com s'havia forçat, l'orientació torna a
     * quedar lliure.
     */
    private void alliberaOrientacioSiToca(int graus) {
        if (graus == OrientationEventListener.ORIENTATION_UNKNOWN) return;
        if (orientacioDemanada == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) return;

        // Landscape is within 30° of 90 or 270, portrait within 30° of 0 or 180. The gaps between
        // them keep the lock until the device is clearly turned. For example, with landscape
        // forced, 95° releases the lock and 45° keeps it.
        boolean deCostat = (graus > 60 && graus < 120) || (graus > 240 && graus < 300);
        boolean dret = (graus < 30 || graus > 330) || (graus > 150 && graus < 210);
        if ((orientacioDemanada == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && deCostat)
                || (orientacioDemanada == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && dret)) {
            orientacioDemanada = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Amaga o mostra les barres del sistema.
     */
    private void amagaBarresDelSistema(boolean landscape) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controlador = getWindow().getInsetsController();
            if (controlador == null) return;

            if (landscape) {
                // In full screen the bars stay hidden and only show briefly when the user swipes
                // from the edge.
                controlador.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controlador.hide(WindowInsets.Type.systemBars());
            } else {
                controlador.show(WindowInsets.Type.systemBars());
            }
        } else {
            //Abans d'Android 11, amb les marques antigues.

            getWindow().getDecorView().setSystemUiVisibility(landscape
                    ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                    : View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    // Adaptador

    @Override
    public void calGuia(int streamId) {
        Api.Servei ara = servei;
        if (ara == null) return;
        Log.i("LarapitaIptv", "guia per canal (pla B): " + streamId);

        fons.execute(() -> {
            List<Programa> programes = Xtream.guia(ara, streamId, PROGRAMES_PER_CANAL);
            filPrincipal.post(() -> {
                guia.posa(streamId, programes, System.currentTimeMillis());
                adaptador.notifyDataSetChanged();

                //Si és el canal que es veu, es refresca la barra.

                Canal canal = canals.get(posicioActual);
                // The bar is refreshed only if the guide belongs to the channel playing and the
                // bar is visible.
                if (canal != null && canal.streamId == streamId && barraInfo.getVisibility() == View.VISIBLE) {
                    mostraInfo();
                }
            });
        });
    }

    @Override
    public void calLogo(String adreca) {
        fons.execute(() -> {
            //Es baixa en segon pla.
            final Bitmap bm=logos.baixa(adreca);
            filPrincipal.post(() -> {
                logos.posa(adreca, bm);
                if (bm != null) {
                    adaptador.notifyDataSetChanged();
                    if (barraInfo.getVisibility() == View.VISIBLE) mostraInfo();
                }
            });
        });
    }

    // Cicle de vida

    @Override
    public void onBackPressed() {
        // Back closes, in this order: the programme sheet, the guide, full screen, and only then
        // the activity.
        if (panellPrograma.getVisibility() == View.VISIBLE) amaga(panellPrograma);
        else if (panellGuia.getVisibility() == View.VISIBLE) tancaGuia();
        else if (marc.esPlena()) commutaPantallaSencera();
        else super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        Tunel.aLaVista();
        config.marcaEnPantalla(true);
        sensorOrientacio.enable();

        // Each return to the screen asks for the contract again. visible is set just above, so
        // aplica can start playback.
        if (config.teToken()) demanaConfig();
    }

    @Override
    protected void onPause() {
        sensorOrientacio.disable();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Cleared first, so that answers arriving from now on do not start playback.
        visible = false;
        config.marcaEnPantalla(false);
        reproductor.atura();
        Tunel.foraDeLaVista();
        //L'actualització preparada s'instal·la quan ja no es mira l'aplicació.
        if (actualitzador != null && !isChangingConfigurations()) {
            actualitzador.instal_laPreparada();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The tunnel listener is removed with the same instance that was registered in onCreate.
        Tunel.deixaDEscoltar(escoltaTunel);
        filPrincipal.tanca();
        aparellament.atura();
        fons.shutdownNow();
        reproductor.allibera();
        if (actualitzador != null) actualitzador.atura();
        super.onDestroy();
    }

    /**
     * Quant s'espera el túnel abans de sintonitzar igualment.
     */
    private static final long ESPERA_TUNEL_MS = 4_000;

}
