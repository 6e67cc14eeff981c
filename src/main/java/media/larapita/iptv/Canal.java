package media.larapita.iptv;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Un canal de la llista de l'IPTV.
 */
final class Canal {
    final int num;
    final int streamId;
    final String nom;
    final String logo;
    /**
     * L'identificador del canal a la guia de programació.
     */
    final String epgId;

    Canal(int num, int streamId, String nom, String logo, String epgId) {
        this.num = num;
        this.streamId = streamId;
        this.nom = nom;
        this.logo = logo;
        this.epgId = epgId;
    }

    /** Els canals d'una resposta del panell, endreçats pel número. */
    static List<Canal> desDeJson(JSONArray llista) {
        List<Canal> canals = new ArrayList<>();
        for (int i = 0; i < llista.length(); i++) {
            JSONObject e = llista.optJSONObject(i);
            if (e == null) continue;

            int id = e.optInt("stream_id", 0);
            // Entries with no stream_id, or with 0, are skipped, so every channel has a non-zero
            // streamId.
            if (id == 0) continue;

            canals.add(new Canal(
                    e.optInt("num", i + 1),
                    id,
                    e.optString("name", "Canal " + id),
                    e.optString("stream_icon", ""),
                    // Un null al JSON queda buit.
                    e.isNull("epg_channel_id") ? "" : e.optString("epg_channel_id", "").trim()));
        }
        // The sort is stable, so channels with the same number keep the order they had in the
        // reply.
        canals.sort((a, b) -> Integer.compare(a.num, b.num));
        return canals;
    }

    /** L'entrada del JSON, en el mateix format que llegeix desDeJson. */
    JSONObject aJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("num", num);
            json.put("stream_id", streamId);
            json.put("name", nom);
            json.put("stream_icon", logo);
            json.put("epg_channel_id", epgId);
        } catch (JSONException ignorat) {
        }
        return json;
    }
}
