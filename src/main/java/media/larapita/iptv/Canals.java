/*
 * Keeps the current channel list in memory and mirrors it to canals.json in the app's files
 * directory. posa swaps in a non-empty list and rewrites the file; carregaDelDisc reads it back
 * through Canal.desDeJson, matching the format Canal.aJson writes. Empty input never replaces the
 * list. Lookups by stream id or number scan linearly and return -1 when absent.
 */
package media.larapita.iptv;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * <p>La llista de canals, amb una còpia al disc que es pot carregar quan encara no se n'ha
 * rebut cap.</p>
 */
final class Canals {

    private final File fitxer;
    /**
     * This starts as an immutable empty list, so callers get a non-null list before anything
     * loads.
     */
    private List<Canal> llista = Collections.emptyList();

    Canals(Context context) {
        this.fitxer = new File(context.getFilesDir(), "canals.json");
    }

    List<Canal> llista() {
        return llista;
    }

    boolean buida() {
        return llista.isEmpty();
    }

    int mida() {
        return llista.size();
    }

    /** Per posició a la llista, no pel número del canal. */
    Canal get(int posicio) {
        // An out-of-range position gives null instead of throwing. For example, with three
        // channels get(3) returns null.
        return posicio >= 0 && posicio < llista.size() ? llista.get(posicio) : null;
    }

    /**
     * With duplicate stream ids, the first position found wins.
     */
    int posicioDe(int streamId) {
        for (int i = 0; i < llista.size(); i++) {
            if (llista.get(i).streamId == streamId) return i;
        }
        return -1;
    }

    int posicioDeNum(int num) {
        for (int i = 0; i < llista.size(); i++) {
            if (llista.get(i).num == num) return i;
        }
        return -1;
    }

    void posa(List<Canal> canals) {
        // A null or empty list never wipes the current list or the disk copy.
        if (canals == null || canals.isEmpty()) return;
        // The list is kept by reference, not copied.
        this.llista = canals;
        desa();
    }

    /** Carrega la còpia del disc, si n'hi ha i no és buida. */
    void carregaDelDisc() {
        if (!fitxer.exists()) return;
        try {
            // Entries pass through desDeJson again, so they are re-sorted and entries without
            // stream_id are dropped. A file that yields no channels leaves the current list
            // unchanged.
            List<Canal> canals = Canal.desDeJson(new JSONArray(llegeix(fitxer)));
            if (!canals.isEmpty()) this.llista = canals;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "no s'ha pogut llegir la copia de canals: " + e);
        }
    }

    private void desa() {
        JSONArray array = new JSONArray();
        // Es recorre una còpia de la llista.
        for (Canal c : new ArrayList<>(llista)) array.put(c.aJson());

        // The whole file is overwritten on each save. A write failure is only logged, and the
        // in-memory list keeps the new channels.
        try (FileOutputStream sortida = new FileOutputStream(fitxer)) {
            sortida.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "no s'ha pogut desar la copia de canals: " + e);
        }
    }

    private static String llegeix(File fitxer) throws IOException {
        try (InputStream entrada = new FileInputStream(fitxer)) {
            ByteArrayOutputStream sortida = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = entrada.read(buffer)) > 0; ) {
                sortida.write(buffer, 0, n);
            }
            // Decoded as UTF-8, the same charset desa writes.
            return sortida.toString("UTF-8");
        }
    }

    private static final String TAG = "IptvApp";
}
