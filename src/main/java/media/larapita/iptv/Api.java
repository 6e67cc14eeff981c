/*
 * Wraps the app's calls to the manager and turns every reply into plain value objects, so callers
 * never handle a missing reply, an HTTP error or a JSON exception themselves. config and desat
 * produce a Servei whose estat code tells whether playback can start. presenta,
 * aparellaAmbCredencials and consulta produce an Aparellament status that the pairing flow reads.
 * Failures collapse into fallback values: a Servei with empty fields and SENSE_RESPOSTA, an
 * Aparellament whose estat is "error", or null and false for the diagnostic calls.
 */
package media.larapita.iptv;

import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Les crides de l'aplicació al gestor.</p>
 */
final class Api {

    private Api() {}

    /**
     * Demana al gestor el servei d'aquest aparell, amb el token desat.
     */
    static Servei config(Config config) {
        // With no manager address or no stored token there is nothing to ask, so the device is
        // reported as not authorized without any network call.
        if (!config.sapOnPreguntar() || !config.teToken()) {
            return buit(Servei.NO_AUTORITZAT, "");
        }

        Xarxa.Resposta resposta = Xarxa.get(config.baseUrl() + "/app/config", config.token());
        // A null reply means nothing came back at all. That case is kept apart from a 401, which
        // is checked next.
        if (resposta == null) {
            return buit(Servei.SENSE_RESPOSTA, "");
        }
        // The 401 check must come before ok(), otherwise a refused token would be reported as
        // SENSE_RESPOSTA instead of NO_AUTORITZAT.
        if (resposta.codi == 401) {
            // Token refusat: l'aparell ja no està autoritzat.
            return buit(Servei.NO_AUTORITZAT, "");
        }
        if (!resposta.ok()) {
            Log.w(TAG, "/app/config ha respost " + resposta.codi);
            return buit(Servei.SENSE_RESPOSTA, "");
        }

        try {
            JSONObject json = new JSONObject(resposta.cos);
            Servei servei;
            // A missing or false "servei" flag gives SENSE_SERVEI and carries "motiu" along, which
            // explicacio turns into the suspended or stopped texts.
            if (!json.optBoolean("servei", false)) {
                servei = buit(Servei.SENSE_SERVEI, json.optString("motiu", ""));
            } else {
                String llista = json.optString("llista", "");
                JSONObject tunel = json.optJSONObject("tunel");
                servei = new Servei(
                        Servei.OK, "",
                        json.optString("server", "").replaceAll("/+$", ""),
                        json.optString("usuari", ""),
                        json.optString("contrasenya", ""),
                        json.optString("client", ""),
                        json.optString("venciment", ""),
                        json.optString("testimoni", ""),
                        // Acabada en "/".
                        llista.isEmpty() || llista.endsWith("/") ? llista : llista + "/",
                        tunel == null ? "" : tunel.optString("alta", ""),
                        tunel == null ? "" : tunel.optString("aparell", ""));
            }
            // The update offer is read in both branches, so a version can be announced even to a
            // device without service.
            servei.versio = versio(json.optJSONObject("app"));
            return servei;
        } catch (JSONException e) {
            Log.w(TAG, "/app/config no ha tornat JSON: " + e);
            return buit(Servei.SENSE_RESPOSTA, "");
        }
    }

    /** Demana un codi, presentant l'aparell. */
    static Aparellament presenta(Config config, String plataforma) {
        // The body carries device_id plus the device presentation. If building it fails, the
        // result is "error" and nothing is sent.
        JSONObject sol = new JSONObject();
        try {
            sol.put("device_id", config.deviceId());
            omplePresentacio(sol, plataforma);
        } catch (JSONException e) {
            return new Aparellament("error", "", "");
        }
        return llegeixAparellament(Xarxa.postJson(config.baseUrl() + "/app/pair", sol.toString()));
    }

    /**
     * L'alternativa al codi: aparella amb l'usuari i la contrasenya de l'IPTV.
     */
    static Aparellament aparellaAmbCredencials(
            Config config,
            String usuari,
            String contrasenya,
            String plataforma) {
        // The credentials travel in the request body next to the same presentation fields that
        // presenta sends.
        JSONObject sol = new JSONObject();
        try {
            sol.put("device_id", config.deviceId());
            sol.put("usuari", usuari);
            sol.put("contrasenya", contrasenya);
            omplePresentacio(sol, plataforma);
        } catch (JSONException e) {
            return new Aparellament("error", "", "");
        }
        Xarxa.Resposta resposta = Xarxa.postJson(config.baseUrl() + "/app/pair/credencials", sol.toString());
        // A 401 is mapped to its own estat before the generic parsing, which would otherwise turn
        // any non-ok reply into "error".
        if (resposta != null && resposta.codi == 401) {
            return new Aparellament("credencials_incorrectes", "", "");
        }
        return llegeixAparellament(resposta);
    }

    /**
     * The model is manufacturer and model joined by one space, so MANUFACTURER "X" and MODEL "Y"
     * give "X Y".
     */
    private static void omplePresentacio(JSONObject sol, String plataforma) throws JSONException {
        sol.put("platform", plataforma);
        sol.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        sol.put("app_version", BuildConfig.VERSION_NAME);
    }

    /** Si algú ha donat l'ok al codi. */
    static Aparellament consulta(Config config) {
        // Only device_id is sent. Config.deviceId keeps the stored UUID once created, so polling
        // uses the same id that presenta sent.
        JSONObject sol = new JSONObject();
        try {
            sol.put("device_id", config.deviceId());
        } catch (JSONException e) {
            return new Aparellament("error", "", "");
        }
        return llegeixAparellament(Xarxa.postJson(config.baseUrl() + "/app/pair/estat", sol.toString()));
    }

    private static Aparellament llegeixAparellament(Xarxa.Resposta resposta) {
        // Missing JSON fields default to estat "error" and to empty codi and token, so callers can
        // test isEmpty without null checks.
        if (resposta == null || !resposta.ok()) {
            return new Aparellament("error", "", "");
        }
        try {
            JSONObject json = new JSONObject(resposta.cos);
            return new Aparellament(
                    json.optString("estat", "error"),
                    json.optString("codi", ""),
                    json.optString("token", ""));
        } catch (JSONException e) {
            return new Aparellament("error", "", "");
        }
    }

    /** Els objectius i els paràmetres del diagnòstic; null sense resposta o sense JSON. */
    static JSONObject diagnosticConfig(Config config) {
        // Sends the stored token. There is one null result for no reply, a non-ok reply or a body
        // that is not JSON, so callers need only a single check.
        Xarxa.Resposta resposta = Xarxa.get(config.baseUrl() + "/app/diagnostic", config.token());
        if (resposta == null || !resposta.ok()) return null;
        try {
            return new JSONObject(resposta.cos);
        } catch (JSONException e) {
            Log.w(TAG, "/app/diagnostic no ha tornat JSON: " + e);
            return null;
        }
    }

    /** Envia l'informe del diagnòstic; true si el gestor l'ha rebut. */
    static boolean enviaDiagnostic(Config config, String informe) {
        Xarxa.Resposta resposta = Xarxa.postJson(config.baseUrl() + "/app/diagnostic", informe);
        // Only a reply that exists and is ok counts as received.
        return resposta != null && resposta.ok();
    }

    /** Les credencials desades l'última vegada. */
    static Servei desat(Config config) {
        // Without a stored server and user this behaves like no reply. The password is read from
        // the "clau" key, which Config.desaServei leaves empty when a testimoni and list exist.
        if (!config.teCredencialsDesades()) {
            return buit(Servei.SENSE_RESPOSTA, "");
        }
        return new Servei(
                Servei.OK, "",
                config.credencial("server"),
                config.credencial("usuari"),
                config.credencial("clau"),
                config.credencial("client"),
                config.credencial("venciment"),
                config.credencial("testimoni"),
                config.credencial("llista"),
                config.credencial("tunel_alta"),
                config.credencial("tunel_aparell"));
    }

    /**
     * All ten string fields are empty, so reproduible and ambTestimoni are false, and versio stays
     * null.
     */
    private static Servei buit(int estat, String motiu) {
        return new Servei(estat, motiu, "", "", "", "", "", "", "", "", "");
    }

    /** L'actualització que el manager ha dit que hi ha, si n'hi ha. */
    private static Versio versio(JSONObject app) {
        // An offer needs a positive code and a non-empty URL. For example, codi 0 or an empty url
        // gives null, so callers see no update.
        if (app == null) return null;
        int codi = app.optInt("codi", 0);
        String url = app.optString("url", "");
        if (codi <= 0 || url.isEmpty()) return null;
        return new Versio(
                codi,
                app.optString("versio", ""),
                url,
                app.optBoolean("silenciosa", false));
    }

    /** Una versió nova que ofereix el gestor. */
    static final class Versio {
        final int codi;
        final String nom;
        final String url;
        /** Si l'actualització és silenciosa. */
        final boolean silenciosa;

        Versio(int codi, String nom, String url, boolean silenciosa) {
            this.codi = codi;
            this.nom = nom;
            this.url = url;
            this.silenciosa = silenciosa;
        }
    }

    /** @see Api#config */
    static final class Servei {
        /**
         * The codes are not ordered by severity. Every Servei built here carries one of these four
         * values.
         */
        static final int OK = 0;
        /** El gestor no reconeix aquest aparell. */
        static final int NO_AUTORITZAT = 2;
        /** No s'ha pogut parlar amb el gestor. */
        static final int SENSE_RESPOSTA = 3;
        /** Aparellat, però sense servei. */
        static final int SENSE_SERVEI = 1;

        final int estat;
        final String motiu;
        final String server;
        final String usuari;
        final String contrasenya;
        final String client;
        final String venciment;
        final String testimoni;
        final String llista;
        final String tunelAlta;
        final String tunelAparell;

        /** La versió nova que anuncia el gestor, si n'hi ha. */
        Versio versio;

        /**
         * The versio field is not set here; config assigns it after construction.
         */
        Servei(int estat, String motiu, String server, String usuari, String contrasenya,
                String client, String venciment, String testimoni, String llista,
                String tunelAlta, String tunelAparell) {
            this.estat = estat;
            this.motiu = motiu;
            this.server = server;
            this.usuari = usuari;
            this.contrasenya = contrasenya;
            this.client = client;
            this.venciment = venciment;
            this.testimoni = testimoni;
            this.llista = llista;
            this.tunelAlta = tunelAlta;
            this.tunelAparell = tunelAparell;
        }

        /**
         * This requires OK plus a server and a user. A Servei from desat always has both, because
         * teCredencialsDesades checks them.
         */
        boolean reproduible() {
            return estat == OK && !server.isEmpty() && !usuari.isEmpty();
        }

        /** Si hi ha testimoni i llista. */
        boolean ambTestimoni() {
            return !testimoni.isEmpty() && !llista.isEmpty();
        }

        /**
         * SENSE_RESPOSTA and OK both fall to the default message. SENSE_SERVEI picks its text from
         * motiu, and any other reason gives the no-contract message.
         */
        String explicacio() {
            switch (estat) {
                case SENSE_SERVEI:
                    if ("suspes".equals(motiu)) {
                        return "El servei està suspès.\nPosa't en contacte amb nosaltres.";
                    }
                    if ("tallat".equals(motiu)) {
                        return "El servei d'IPTV està aturat en aquest aparell.";
                    }
                    return "Aquest aparell no té servei d'IPTV contractat.";
                case NO_AUTORITZAT:
                    return "Aquest aparell ja no està autoritzat.";
                default:
                    return "No es pot connectar amb el servidor.";
            }
        }
    }

    /** @see Api#consulta(Config) */
    static final class Aparellament {
        /**
         * "pendent" and "aprovat" come only from the manager's reply. "credencials_incorrectes" is
         * set here on a 401, and "error" can come from the reply or from any local failure.
         */
        final String estat; // pendent | aprovat | credencials_incorrectes | error
        final String codi;  // el codi que cal mostrar
        final String token; // quan l'aparell queda aprovat

        Aparellament(String estat, String codi, String token) {
            this.estat = estat;
            this.codi = codi;
            this.token = token;
        }
    }

    /**
     * This is the same log tag that Canals uses.
     */
    private static final String TAG = "IptvApp";
}
