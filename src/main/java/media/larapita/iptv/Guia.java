package media.larapita.iptv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Guia de programes: la sencera (XMLTV) i, per als canals que no hi són, la demanada canal a canal.
 */
final class Guia
{
    /** Quant val la guia demanada canal a canal abans de tornar-la a demanar. */
    private static final long VIDA_MS = 10 * 60 * 1000L;
    /** Cada quant es torna a baixar la guia sencera. */
    static final long REFRESC_SENCERA_MS = 6 * 60 * 60 * 1000L;
    /** Quant s'espera a tornar a provar la sencera si no se n'ha tingut cap de recent. */
    private static final long REINTENT_SENCERA_MS = 30 * 60 * 1000L;

    /**
     * Per canal, l'última guia demanada; a posa() una llista null s'hi desa buida, de manera que
     * compta com a demanada i no es torna a demanar fins que passi VIDA_MS.
     */
    private final Map<Integer, List<Programa>> cau = new HashMap<>();
    /**
     * Quan s'ha posat per darrer cop la guia de cada canal; calDemanar() la compara amb VIDA_MS.
     */
    private final Map<Integer, Long> quan = new HashMap<>();
    /** Canals amb una petició en curs. */
    private final Set<Integer> demanant = new HashSet<>();

    /** La guia sencera, per streamId. */
    private Map<Integer, List<Programa>> sencera = Collections.emptyMap();
    /**
     * 0 vol dir que no se n'ha tingut cap; és l'hora que es passa a posaSencera, no la de
     * rebre-la.
     */
    private long senceraQuan = 0L;
    /** Quan s'ha demanat per darrer cop, encertada o no. */
    private long senceraIntent = 0L;
    private boolean baixantSencera = false;
    /** Augmenta a cada buida(): una baixada començada abans no es posa. */
    private long generacio = 0L;

    /** El programa que fa el canal a l'hora donada, o null. */
    Programa actual(int streamId, long ara)
    {
        for (Programa p : programes(streamId, ara))
            if (p.enMarxa(ara)) return p;
        return null;
    }

    List<Programa> programes(int streamId)
    {
        return programes(streamId, System.currentTimeMillis());
    }

    /** De la sencera si hi és; si no, la demanada canal a canal. */
    private List<Programa> programes(int streamId, long ara)
    {
        // Una sencera que encara cobreix el canal té preferència sobre la cau, encara que la cau
        // sigui més nova.
        List<Programa> deLaSencera = deLaSencera(streamId, ara);
        if (deLaSencera != null) return deLaSencera;

        List<Programa> aquests = cau.get(streamId);
        return aquests == null ? Collections.emptyList() : aquests;
    }

    /** Els programes que encara no han acabat. */
    List<Programa> queden(int streamId, long ara)
    {
        List<Programa> res = new ArrayList<>();
        for (Programa p : programes(streamId, ara))
            if (p.fi > ara) res.add(p);
        return res;
    }

    boolean teSencera(int streamId, long ara)
    {
        return deLaSencera(streamId, ara) != null;
    }

    /** Cal demanar la guia d'aquest canal: no és a la sencera, no s'està demanant i no n'hi ha de recent. */
    boolean calDemanar(int streamId, long ara)
    {
        if (teSencera(streamId, ara)) return false;
        if (demanant.contains(streamId)) return false;

        Long d = quan.get(streamId);
        return d == null || ara - d > VIDA_MS;
    }

    void marcaDemanant(int streamId)
    {
        demanant.add(streamId);
    }

    void posa(int streamId, List<Programa> programes, long ara)
    {
        demanant.remove(streamId);
        cau.put(streamId, programes == null ? Collections.emptyList() : programes);
        quan.put(streamId, ara);
    }

    /** Ja cal baixar la guia sencera? Si no n'hi ha una de recent, no s'està baixant i ha passat prou des del darrer intent. */
    boolean calSencera(long ara)
    {
        if (baixantSencera) return false;
        // Amb una sencera de fa menys de sis hores no cal res; si no n'hi ha cap, senceraQuan és 0
        // i es passa al límit de reintents.
        if (senceraQuan > 0 && ara - senceraQuan < REFRESC_SENCERA_MS) return false;
        // Després d'un intent fallit, espera 30 minuts abans de tornar a provar; el primer cop
        // (senceraIntent 0) es demana de seguida.
        return senceraIntent == 0 || ara - senceraIntent > REINTENT_SENCERA_MS;
    }

    /** Queda constància que s'està baixant; torna la generació, que cal passar a posaSencera. */
    long marcaBaixantSencera(long ara)
    {
        baixantSencera = true;
        senceraIntent = ara;
        return generacio;
    }

    void posaSencera(Map<Integer, List<Programa>> programes, long dadaEn, long generacio)
    {
        if (generacio != this.generacio) return; // baixada d'abans d'un buida(): es descarta
        baixantSencera = false;
        // Una baixada fallida deixa la sencera anterior, però allibera baixantSencera perquè
        // calSencera pugui tornar a demanar-la.
        if (programes == null) return;
        this.sencera = programes;
        this.senceraQuan = dadaEn;
    }

    /** Ho oblida tot, també la sencera que s'estigui baixant. */
    void buida()
    {
        cau.clear();
        quan.clear();
        demanant.clear();
        sencera = Collections.emptyMap();
        senceraQuan = 0L;
        senceraIntent = 0L;
        // Invalida la generació que ha tornat marcaBaixantSencera; el resultat d'una baixada en
        // curs no s'aplicarà.
        generacio++;
        baixantSencera = false;
    }

    /** De la sencera, si hi ha el canal i el seu darrer programa encara no ha acabat. */
    private List<Programa> deLaSencera(int streamId, long ara)
    {
        List<Programa> p = sencera.get(streamId);
        if (p == null || p.isEmpty()) return null;
        // Suposa que la llista està ordenada per inici, tal com la deixa GuiaXmltv, de manera que
        // l'últim és el que acaba més tard; si ja ha acabat, el canal es tracta com si no hi fos i
        // es demana a part.
        if (p.get(p.size() - 1).fi <= ara) return null; // ja no li queda res
        return p;
    }
}
