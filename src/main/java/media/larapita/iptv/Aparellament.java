package media.larapita.iptv;

import android.os.Handler;

import java.util.concurrent.ExecutorService;

/**
 * <p>L'aparellament amb el gestor: l'aparell demana un codi, el mostra i el consulta cada pocs
 * segons fins que s'aprova. En demanar el codi, l'aparell es presenta amb la plataforma, la
 * marca i el model.</p>
 *
 * <p>També es pot aparellar amb les credencials de l'IPTV: s'envien al gestor i aquí no es
 * desen.</p>
 */
final class Aparellament {

    /**
     * The polling interval while a code is pending, in milliseconds; a failed request for a code
     * waits 9000 ms before asking again.
     */
    private static final long INTERVAL_MS = 3000;

    private final Config config;
    private final Handler ma;
    private final ExecutorService fons;
    private final Escolta escolta;
    private final String plataforma;
    /** Puja a cada atura; una resposta demanada en una tanda anterior arriba tard i es descarta. */
    private int tanda;

    /**
     * Runs the check off the main thread and handles the result on ma, so only the main thread
     * reposts itself or calls aplica.
     */
    private final Runnable consulta = new Runnable() {
        @Override
        public void run() {
            int meva = tanda;
            fons.execute(() -> {
                Api.Aparellament estat = Api.consulta(config);
                ma.post(() -> {
                    if (meva != tanda) return;
                    // Only "pendent" keeps polling; any other state, including "error", goes to
                    // aplica and may start the whole pairing over.
                    if ("pendent".equals(estat.estat)) {
                        ma.postDelayed(consulta, INTERVAL_MS);
                    } else {
                        aplica(estat);
                    }
                });
            });
        }
    };

    interface Escolta {
        void demanantCodi();

        void codi(String codi);

        /** No ha arribat cap codi: es tornarà a demanar d'aquí a una estona. */
        void reintentant();

        void aprovat();

        /** Les credencials no han quadrat. */
        void credencialsRefusades();

        /** Res ha tornat bo del servidor. */
        void senseResposta();
    }

    Aparellament(Config config, ExecutorService fons, Handler ma, String plataforma,
            Escolta escolta) {
        this.config = config;
        this.fons = fons;
        this.ma = ma;
        this.plataforma = plataforma;
        this.escolta = escolta;
    }

    /** Demana un codi nou i l'espera. Es fa servir també per tornar-ho a provar. */
    void ambCodi() {
        // Cancels any poll or restart already scheduled, so a new code never has two loops running
        // at once.
        atura();
        escolta.demanantCodi();
        int meva = tanda;
        fons.execute(() -> {
            Api.Aparellament estat = Api.presenta(config, plataforma);
            ma.post(() -> {
                if (meva == tanda) aplica(estat);
            });
        });
    }

    void ambCredencials(String usuari, String contrasenya) {
        atura();
        int meva = tanda;
        fons.execute(() -> {
            Api.Aparellament estat = Api.aparellaAmbCredencials(config, usuari, contrasenya, plataforma);
            ma.post(() -> {
                if (meva != tanda) return;
                // The credentials reply may carry no token, so a single check is run and aplica
                // stores whatever token it brings.
                if ("aprovat".equals(estat.estat)) {
                    // Aprovat sense codi: la consulta en recull el token.
                    consulta.run();
                } else if ("credencials_incorrectes".equals(estat.estat)) {
                    escolta.credencialsRefusades();
                } else {
                    escolta.senseResposta();
                }
            });
        });
    }

    /** Atura la consulta i el reinici pendents. */
    void atura() {
        // Both callbacks are removed, and replies still in flight are dropped, so that no poll or
        // restart fires after a stop or a fresh start.
        tanda++;
        ma.removeCallbacks(consulta);
        ma.removeCallbacks(tornaAComencar);
    }

    private void aplica(Api.Aparellament estat) {
        if ("aprovat".equals(estat.estat)) {
            // An empty token leaves the stored one as it is instead of wiping it.
            if (!estat.token.isEmpty()) {
                config.desaToken(estat.token);
            }
            atura();
            escolta.aprovat();
            return;
        }
        // A pending reply with no code counts as a failure and falls through to the delayed
        // restart.
        if ("pendent".equals(estat.estat) && !estat.codi.isEmpty()) {
            escolta.codi(estat.codi);
            // Removed first so that repeated pending replies never queue more than one check.
            ma.removeCallbacks(consulta);
            ma.postDelayed(consulta, INTERVAL_MS);
            return;
        }
        // Cap codi: es torna a començar d'aquí a una estona.
        escolta.reintentant();
        ma.removeCallbacks(tornaAComencar);
        ma.postDelayed(tornaAComencar, 9000L);
    }

    private final Runnable tornaAComencar = this::ambCodi;
}
