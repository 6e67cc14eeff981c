package media.larapita.iptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Logos dels canals: a la memòria, al disc de la cau i, si no hi són, de la xarxa.
 */
final class Logos
{
    /** Mida màxima d'un logo baixat. */
    private static final int MAX_BYTES = 512 * 1024;

    /**
     * Límit de la LruCache en bytes de bitmap, segons sizeOf, no en nombre de logos.
     */
    private static final int MAX_MEMORIA = 4 * 1024 * 1024;

    private final File directori;
    /** Els logos a la memòria, comptats pels bytes de cada bitmap. */
    private final LruCache<String, Bitmap> memoria = new LruCache<String, Bitmap>(MAX_MEMORIA)
    {
        @Override
        protected int sizeOf(String clau, Bitmap bm)
        {
            return bm.getByteCount();
        }
    };
    /** Claus dels logos que s'estan baixant. */
    private final Set<String> demanant = new HashSet<>();

    Logos(Context context)
    {
        directori = new File(context.getCacheDir(), "logos");
        directori.mkdirs();
    }

    /**
     * El logo, si ja es té sense baixar-lo.
     *
     * @return el bitmap, o {@code null} si no en hi ha ni a la memòria ni al disc.
     */
    Bitmap aMa(String url)
    {
        if (url == null || url.isEmpty()) return null;

        String clau = clau(url);

        Bitmap enMemoria = memoria.get(clau);
        if (enMemoria != null) return enMemoria;

        File f = fitxer(clau);
        if (f.exists())
        {
            // Com en baixar-lo: al disc hi ha els bytes originals, i es llegeixen a la meitat.
            Bitmap deDisc = BitmapFactory.decodeFile(f.getAbsolutePath(), aLaMeitat());
            if (deDisc != null)
            {
                // Un logo llegit del disc passa a la memòria perquè la propera vegada no calgui
                // descodificar-lo.
                memoria.put(clau, deDisc);
                return deDisc;
            }
        }
        return null;
    }

    /** Cal baixar-lo: no s'està baixant i no es té. */
    boolean calDemanar(String url)
    {
        return url != null && !url.isEmpty()
                && !demanant.contains(clau(url))
                && aMa(url) == null;
    }

    void marcaDemanant(String url)
    {
        demanant.add(clau(url));
    }

    /** La clau és el tros de l'URL des de "/download/", o l'URL sencer si no n'hi ha. */
    private static String clau(String url)
    {
        // Dos URL amb el mateix tros des de "/download/" comparteixen clau, i per tant logo i
        // fitxer, encara que siguin de servidors diferents.
        int i = url.indexOf("/download/");
        return i >= 0 ? url.substring(i) : url;
    }

    /** Baixa el logo a mitja resolució i el desa al disc. */
    Bitmap baixa(String url)
    {
        byte[] dades = Xarxa.baixa(url, MAX_BYTES);
        if (dades == null) return null;

        Bitmap bm = BitmapFactory.decodeByteArray(dades, 0, dades.length, aLaMeitat());
        if (bm == null) return null;

        desa(clau(url), dades);
        return bm;
    }

    /**
     * Els logos es descodifiquen a la meitat d'amplada i d'alçada, un quart de píxels; al disc es
     * desen els bytes originals.
     */
    private static BitmapFactory.Options aLaMeitat()
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 2;
        return opts;
    }

    void posa(String url, Bitmap bitmap)
    {
        String clau = clau(url);
        demanant.remove(clau);
        // demanant s'allibera encara que falli; així calDemanar deixa tornar-lo a provar.
        if (bitmap != null) memoria.put(clau, bitmap);
    }

    private void desa(String clau, byte[] dades)
    {
        try (FileOutputStream out = new FileOutputStream(fitxer(clau)))
        {
            out.write(dades);
        }
        catch (IOException e)
        {
            // si no es pot desar, el logo només queda a la memòria
        }
    }

    private File fitxer(String clau)
    {
        // El nom surt del hashCode de la clau; dues claus amb el mateix hash comparteixen fitxer i
        // es trepitgen.
        return new File(directori, Integer.toHexString(clau.hashCode()) + ".img");
    }
}
