package media.larapita.iptv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Engranatge de reproducció.
 *
 * <p>Tot el que sap fer amb Media3/ExoPlayer viu aquí: preparar, triar idioma i
 * reconnectar.
 */
final class Reproductor {

    /**
     * A qui avisa dels canvis que afecten la interfície.
     */
    interface Escolta {
        /** Estat de la reproducció, per al títol i la rodeta. */
        void onEstat(String text, boolean carregant);
        /** Idiomes trobats a la emissió i quin és el triat. */
        void onPistes(List<String> idiomes, int seleccionada);
    }

    private final ExoPlayer player;
    private final Escolta escolta;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Grups d'àudio d'ExoPlayer, en el mateix ordre que els noms passats a l'Escolta. */
    private final List<Tracks.Group> grupsAudio = new ArrayList<>();

    private String url = "";
    /**
     * Counts reconnect attempts since the last STATE_READY or new tuning, and indexes ESPERES_MS;
     * READY and sintonitza reset it to 0.
     */
    private int intents = 0;
    /**
     * Index into grupsAudio of the audio group the user chose; kept in range with floorMod
     * whenever the list changes.
     */
    private int pistaTriada = 0;
    /** Cert fins que arriba el primer informe de pistes d'una sintonització. */
    private boolean pistaPerTriar = true;

    /**
     * Runs on the main looper. It stops and re-prepares the current media item from its default
     * position without calling setMediaItem again, so the same URL is retried after an error, an
     * end or a stall; prepare() alone does nothing unless the player is idle. It re-arms the
     * loading watchdog so a retry that stalls in buffering also gets retried.
     */
    private final Runnable reconnecta = new Runnable() {
        @Override
        public void run() {
            intents++;
            Log.w("LarapitaIptv", "reintent " + intents);
            escolta.onEstat("Reconnectant… (" + intents + ")", true);
            player.stop();
            player.seekToDefaultPosition();
            player.prepare();
            player.setPlayWhenReady(true);
            armaVigilant();
        }
    };

    /**
     * Si carrega massa estona, s'obre de nou.
     */
    private static final long LIMIT_CARREGANT_MS = 20_000L;

    /**
     * Fires only if STATE_READY never arrives within LIMIT_CARREGANT_MS after buffering starts,
     * turning a silent stall into an ordinary retry.
     */
    private final Runnable vigilantCarrega = new Runnable() {
        @Override
        public void run() {
            Log.w("LarapitaIptv", "massa estona carregant; es torna a obrir");
            programaReintent();
        }
    };

    /** Esperes creixents entre reintents. */
    private static final long[] ESPERES_MS = { 1_000, 2_000, 4_000, 8_000, 15_000 };

    /**
     * All callbacks and Handler posts run on the main looper, so the fields are touched from one
     * thread only.
     */
    Reproductor(Context context, SurfaceView superficie, Escolta escolta) {
        this.escolta = escolta;

        // setExtensionRendererMode(PREFER): els descodificadors d'extensió (FFmpeg) tenen preferència.

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context) {
            /**
             * Per al vídeo, les extensions només entren després del MediaCodec.
             */
            @Override
            protected void buildVideoRenderers(Context context,
                                               int extensionRendererMode,
                                               MediaCodecSelector codecSelector,
                                               boolean enableDecoderFallback,
                                               Handler eventHandler,
                                               VideoRendererEventListener eventListener,
                                               long allowedVideoJoiningTimeMs,
                                               ArrayList<Renderer> out) {
                // Forces EXTENSION_RENDERER_MODE_ON for video whatever mode was passed in, so the
                // PREFER set below applies only to the other renderers: FFmpeg comes first for
                // audio, while for video MediaCodec stays first and FFmpeg is the fallback.
                super.buildVideoRenderers(context, EXTENSION_RENDERER_MODE_ON, codecSelector,
                        enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out);
            }
        }.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            .setEnableDecoderFallback(true);
        Log.i("LarapitaIptv", "ffmpeg disponible: " + FfmpegLibrary.isAvailable()
                + " · versio: " + FfmpegLibrary.getVersion());

        // Cross-protocol redirects are off by default in the HTTP data source; IPTV servers often
        // redirect between http and https.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(Xarxa.AGENT)
                .setAllowCrossProtocolRedirects(true);

        player = new ExoPlayer.Builder(context, renderersFactory)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(context)
                        .setDataSourceFactory(new DefaultDataSource.Factory(context, http)))
                .build();

        player.setVideoSurfaceView(superficie);

        AudioAttributes atributs = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
        // true makes ExoPlayer request and give up audio focus by itself.
        player.setAudioAttributes(atributs, /* handleAudioFocus= */ true);

        // Per a veure què hi ha al Logcat si alguna cosa falla.
        player.addAnalyticsListener(new AnalyticsListener() {

            /**
             * Informa quin descodificador d'àudio s'ha inicialitzat.
             */
            @Override
            public void onAudioDecoderInitialized(EventTime evt, String descodificador, long ara, long duracio) {
                Log.i("LarapitaIptv", "descodificador d'AUDIO: " + descodificador);
            }

            /**
             * Informa quin descodificador de vídeo s'ha inicialitzat.
             */
            @Override
            public void onVideoDecoderInitialized(EventTime evt, String descodificador, long ara, long duracio) {
                Log.i("LarapitaIptv", "descodificador de VIDEO: " + descodificador);
            }
        });

        player.addListener(new Player.Listener() {
            @Override
            public void onTracksChanged(Tracks tracks) {
                repassaPistes(tracks);
            }

            @Override
            public void onPlaybackStateChanged(int estat) {
                // Reaching READY ends the retry cycle: the back-off counter restarts at the first
                // wait, and pending retries and the watchdog are cancelled.
                if (estat == Player.STATE_READY) {
                    intents = 0;
                    mainHandler.removeCallbacks(reconnecta);
                    mainHandler.removeCallbacks(vigilantCarrega);
                    escolta.onEstat("", false);
                } else if (estat == Player.STATE_BUFFERING) {
                    // Each entry into buffering restarts the 20 s window; it is not cumulative.
                    armaVigilant();
                    escolta.onEstat("", true);
                } else if (estat == Player.STATE_ENDED) {
                    // En acabar, es torna a obrir sola en lloc de deixar la pantalla parada.
                    programaReintent();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Every error is treated as transient: there is no limit on attempts, and the wait
                // stays at 15 s after the fifth.
                Log.w("LarapitaIptv", "error reproduint: " + error.getErrorCodeName());
                programaReintent();
            }
        });
    }

    // ---------------------------------------------------------------- ordres

    /** L'adreça que s'està reproduint, o buit si res. */
    String url() { return url; }

    /** Fals durant una pausa o mentre encara carrega. */
    boolean enMarxa() {
        // True only while playing: READY with playWhenReady. False during buffering, pause, idle
        // or ended.
        return player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady();
    }

    /** Sintonitza un canal amb tots els comptadors de reintent posats a zero. */
    void sintonitza(String adreça) {
        // Cancel pending work from the previous channel first, so an old retry does not re-prepare
        // the new item with the old counter.
        mainHandler.removeCallbacks(reconnecta);
        mainHandler.removeCallbacks(vigilantCarrega);
        intents = 0;
        // The next onTracksChanged will reset the choice to the first audio group of the new
        // channel.
        pistaPerTriar = true;
        pistaTriada = 0;
        grupsAudio.clear();

        url = adreça;
        Log.i("LarapitaIptv", "sintonitza " + Xarxa.amaga(adreça));
        player.setMediaItem(MediaItem.fromUri(adreça));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /** Para i descarta la URL actual. */
    void atura() {
        // Without these removals a queued retry would call prepare() after stop() and restart
        // playback of an empty playlist.
        mainHandler.removeCallbacks(reconnecta);
        mainHandler.removeCallbacks(vigilantCarrega);
        player.setPlayWhenReady(false);
        player.stop();
        player.clearMediaItems();
        url = "";
    }

    /** La pista d'àudio activa passa a l'índex indicat, fent la volta per tots els idiomes. */
    void tria(int pista) {
        // Any integer is accepted: floorMod wraps it, so pistaTriada+1 or -1 cycles through
        // languages. With no audio groups, nothing changes and the current list is reported again.
        triaPista(pista);
        escolta.onPistes(nomsPistes(), pistaTriada);
    }

    private List<String> nomsPistes() {
        List<String> noms = new ArrayList<>();
        for (Tracks.Group g : grupsAudio) noms.add(nomPista(g.getTrackFormat(0)));
        return noms;
    }

    /** Allibera el motor; no s'usarà més. */
    void allibera() {
        // Queued Runnables must go before release(); otherwise they would call prepare() on a
        // released player.
        mainHandler.removeCallbacks(reconnecta);
        mainHandler.removeCallbacks(vigilantCarrega);
        player.release();
    }

    // ---------------------------------------------------------------- pistes

    /**
     * Recull les pistes d'àudio anunciades, manté la triada i avisa l'Escolta.
     */
    private void repassaPistes(Tracks tracks) {
        // DIAGNÒSTIC: què ha anunciat el contenidor i què ha decidit triar-hi ExoPlayer.
        for (Tracks.Group g : tracks.getGroups()) {
            for (int i = 0; i < g.length; i++) {
                Format f = g.getTrackFormat(i);
                Log.i("LarapitaIptv", "PISTA"
                        + " tipus=" + g.getType()
                        + " mime=" + f.sampleMimeType
                        + " idioma=" + f.language
                        + " canals=" + f.channelCount
                        + " suportada=" + g.isTrackSupported(i)
                        + " triada=" + g.isTrackSelected(i));
            }
        }

        // Rebuilt on each report; the order follows tracks.getGroups() and must match the names
        // sent to the Escolta.
        grupsAudio.clear();
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() == C.TRACK_TYPE_AUDIO) grupsAudio.add(g);
        }
        if (!grupsAudio.isEmpty()) {
            if (pistaPerTriar) {
                pistaPerTriar = false;
                // En una sintonització nova es comença per la primera pista.
                pistaTriada = 0;
            }
            // El nombre de pistes pot haver minvat des de l'última tria.
            pistaTriada = Math.floorMod(pistaTriada, grupsAudio.size());

            // Applies the override only when ExoPlayer picked a different group. This avoids
            // resetting parameters on every report and an endless change→report cycle.
            if (!grupsAudio.get(pistaTriada).isSelected()) triaPista(pistaTriada);
        }
        escolta.onPistes(nomsPistes(), pistaTriada);
    }

    private void triaPista(int pista) {
        // Nothing to select; calling get() on an empty list would throw.
        if (grupsAudio.isEmpty()) return;
        // Partir dels paràmetres actuals i sobreescriure només el tipus d'àudio manté
        // la resta de preferències.
        pistaTriada = Math.floorMod(pista, grupsAudio.size());
        TrackGroup grup = grupsAudio.get(pistaTriada).getMediaTrackGroup();
        // The override picks track 0 of the group, the same format used by nomsPistes for its
        // name.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setOverrideForType(new TrackSelectionOverride(grup, /* trackIndex= */ 0))
                .build());
    }

    // ---------------------------------------------------------------- reintents

    private void programaReintent() {
        mainHandler.removeCallbacks(vigilantCarrega);
        mainHandler.removeCallbacks(reconnecta);
        // Wait by attempt count: 0→1 s, 1→2 s, 2→4 s, 3→8 s, 4 or more→15 s. The counter is raised
        // inside reconnecta, not here.
        long espera = ESPERES_MS[Math.min(intents, ESPERES_MS.length - 1)];
        escolta.onEstat("Reconnectant…", true);
        mainHandler.postDelayed(reconnecta, espera);
    }

    /**
     * Remove before posting so at most one watchdog is ever pending.
     */
    private void armaVigilant() {
        mainHandler.removeCallbacks(vigilantCarrega);
        mainHandler.postDelayed(vigilantCarrega, LIMIT_CARREGANT_MS);
    }

    // ---------------------------------------------------------------- traducció d'idiomes

    /**
     * Nom llegible d'una pista: idioma, còdec i canals.
     */
    private static String nomPista(Format format) {
        String idioma = nomIdioma(format.language);
        String codec = format.sampleMimeType == null ? "" : format.sampleMimeType.replace("audio/", "");
        // Only common layouts get a label; other counts, and NO_VALUE, add no channel suffix.
        String canals = switch (format.channelCount) {
            case 1 -> "mono";
            case 2 -> "estèreo";
            case 6 -> "5.1";
            case 8 -> "7.1";
            default -> "";
        };
        // Example: language "cat", mime "audio/ac3", 6 channels gives "Català · ac3 5.1".
        StringBuilder sb = new StringBuilder(idioma);
        if (!codec.isEmpty()) sb.append(" · ").append(codec);
        if (!canals.isEmpty()) sb.append(' ').append(canals);
        return sb.toString();
    }

    private static String nomIdioma(String codi) {
        if (codi == null || codi.isEmpty()) return "Sense identificar";
        // Matches both two-letter and three-letter codes; unknown codes are shown in upper case
        // rather than hidden.
        switch (codi.toLowerCase()) {
            case "ca": case "cat": return "Català";
            case "es": case "spa": case "esp": return "Castellà";
            case "val":        return "Valencià";
            case "en": case "eng": return "Anglès";
            case "fr": case "fra": case "fre": return "Francès";
            case "de": case "ger": case "deu": return "Alemany";
            case "it": case "ita": return "Italià";
            case "pt": case "por": return "Portuguès";
            case "gl": case "glg": return "Gallec";
            case "eu": case "eus": case "baq": return "Èuscar";
            case "mul":        return "Multilingüe";
            case "dos":        return "Dual";
            case "und": case "nar": return "Sense identificar";
            case "ads": case "aud": return "Audiodescripció";
            case "vo": case "org": case "qaa":
                return "Versió original";
            default:
                return codi.toUpperCase();
        }
    }
}
