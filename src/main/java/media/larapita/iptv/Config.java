package media.larapita.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * La configuració persistent de l'aplicació.
 */
final class Config {

    private final SharedPreferences prefs;

    Config(Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    String baseUrl() {
        // A stored address wins over the built-in one; both lose any trailing slashes.
        String valor = prefs.getString("base_url", "").replaceAll("/+$", "");
        return valor.isEmpty() ? BuildConfig.MANAGER_URL.replaceAll("/+$", "") : valor;
    }

    /**
     * La interfície desada, en minúscules, o buida si no n'hi ha.
     */
    String interficie() {
        return prefs.getString("interficie", "").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * El token que el gestor ha donat a aquest aparell.
     */
    String token() {
        return prefs.getString("token", "");
    }

    void desaToken(String token) {
        prefs.edit().putString("token", token == null ? "" : token).apply();
    }

    /** L'identificador de l'aparell: un UUID generat la primera vegada i desat. */
    String deviceId() {
        String id = prefs.getString("device_id", "");
        // Created on first use and persisted, so the id stays the same across launches until the
        // data is cleared.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** Un codi curt per dir per telèfon, fix per a aquest aparell. */
    String codiDiagnostic() {
        // Sense 0/O ni 1/I, que es confonen en dir-los.
        String lletres = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        byte[] resum = resum("codi:" + deviceId());
        StringBuilder codi = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            codi.append(lletres.charAt((resum[i] & 0xFF) % lletres.length()));
        }
        return codi.toString();
    }

    /** L'empremta d'aquest aparell per a l'informe del diagnòstic. */
    String empremta() {
        StringBuilder hex = new StringBuilder();
        for (byte b : resum(deviceId())) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.substring(0, 16);
    }

    private static byte[] resum(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Si hi ha adreça del gestor.
     */
    boolean sapOnPreguntar() {
        return !baseUrl().isEmpty();
    }

    /**
     * Si l'aparell ja té token.
     */
    boolean teToken() {
        return !token().isEmpty();
    }

    void oblidaToken() {
        prefs.edit().remove("token").apply();
    }

    void desaServei(Api.Servei servei) {
        prefs.edit()
                .putString("c_server", servei.server)
                .putString("c_usuari", servei.usuari)
                // Amb testimoni no es desa la contrasenya.
                .putString("c_clau", servei.ambTestimoni() ? "" : servei.contrasenya)
                .putString("c_client", servei.client)
                .putString("c_venciment", servei.venciment)
                .putString("c_testimoni", servei.testimoni)
                .putString("c_llista", servei.llista)
                .putString("c_tunel_alta", servei.tunelAlta)
                .putString("c_tunel_aparell", servei.tunelAparell)
                .apply();
    }

    /** La clau del túnel, xifrada. */
    String tunelClauXifrada() {
        return prefs.getString("t_clau", "");
    }

    String tunelClauPublica() {
        return prefs.getString("t_publica", "");
    }

    void desaTunelClau(String xifrada, String publica) {
        prefs.edit().putString("t_clau", xifrada).putString("t_publica", publica)
                // Les entrades i la clau donada eren de la clau anterior.
                .remove("t_entrades").remove("t_donada")
                .apply();
    }

    String tunelAlta() {
        return prefs.getString("t_alta", "");
    }

    /** La còpia desada, o buit si encara no n'hi ha. */
    String tunelAparell() {
        return prefs.getString("t_aparell", "");
    }

    /** Per a quina clau pública s'ha donat l'alta desada. */
    String tunelClauDonada() {
        return prefs.getString("t_donada", "");
    }

    /** Quan es va desar l'alta. */
    long tunelDonatA() {
        return prefs.getLong("t_quan", 0);
    }

    /** Les entrades desades amb l'alta, o null si no n'hi ha o no es poden llegir. */
    JSONArray tunelEntrades() {
        String text = prefs.getString("t_entrades", "");
        if (text.isEmpty()) return null;
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    void desaTunelAlta(String alta, String aparell, String donada, String entrades) {
        prefs.edit().putString("t_alta", alta).putString("t_aparell", aparell)
                .putString("t_donada", donada).putString("t_entrades", entrades)
                .putLong("t_quan", System.currentTimeMillis())
                .apply();
    }

    /** Oblida les entrades, la clau donada i l'hora de l'alta. */
    void oblidaTunelAlta() {
        prefs.edit().remove("t_entrades").remove("t_donada").remove("t_quan").apply();
    }

    /**
     * El testimoni del darrer canal, només si es va obtenir per a aquesta mateixa llista.
     */
    String testimoniDeCanal(String llista) {
        // A stored testimoni for another list gives an empty string.
        return llista.equals(prefs.getString("tc_llista", ""))
                ? prefs.getString("tc_canal", "") : "";
    }

    void desaTestimoniDeCanal(String llista, String testimoni) {
        prefs.edit().putString("tc_llista", llista).putString("tc_canal", testimoni).apply();
    }

    String credencial(String clau) {
        return prefs.getString("c_" + clau, "");
    }

    /** Si hi ha servidor i usuari desats. */
    boolean teCredencialsDesades() {
        return !credencial("server").isEmpty() && !credencial("usuari").isEmpty();
    }

    /** Últim canal, per tornar-hi directe en reiniciar. */
    int ultimCanal() {
        return prefs.getInt("ultim_canal", 0);
    }

    void desaUltimCanal(int streamId) {
        prefs.edit().putInt("ultim_canal", streamId).apply();
    }

    /** Marca de si hi havia un canal en pantalla. */
    boolean estavaEnPantalla() {
        return prefs.getBoolean("en_pantalla", false);
    }

    void marcaEnPantalla(boolean encengut) {
        prefs.edit().putBoolean("en_pantalla", encengut).apply();
    }

    /** La versió que ja s'ha provat en silenci, o 0. */
    int versioProvadaEnSilenci() {
        return prefs.getInt("silenci_provada", 0);
    }

    void marcaProvadaEnSilenci(int versio) {
        prefs.edit().putInt("silenci_provada", versio).apply();
    }

    /**
     * Desa la provisió: el token sempre, i l'adreça del gestor i la interfície només si no
     * són buides.
     */
    void desaProvisio(String adreca, String token, String interficie) {
        // The token is always written, even when null or empty.
        SharedPreferences.Editor editor = prefs.edit().putString("token", token);
        if (adreca != null && !adreca.trim().isEmpty()) {
            editor.putString("base_url", adreca.trim());
        }
        if (interficie != null && !interficie.trim().isEmpty()) {
            editor.putString("interficie", interficie.trim());
        }
        // commit rather than apply, so the values are on disk before this returns.
        editor.commit();
    }
}
