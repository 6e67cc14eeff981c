/*
 * Extends HTTPS server validation with two root certificates loaded from raw resources, while
 * keeping the platform's own roots. installa builds the system's default X509TrustManager and a
 * second manager backed by a keystore that holds only the bundled certificates. It wraps both in
 * Composta and sets the result as the process-wide default socket factory for HttpsURLConnection.
 * Composta asks the system manager first and uses the bundled one only when the system rejects a
 * chain.
 */
package media.larapita.iptv;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Afegeix les arrels ISRG Root X1 i X2 (dels recursos raw) a la confiança del sistema per a les connexions HTTPS.
 * No en reemplaça cap: primer es prova la del sistema i només si la rebutja es proven les nostres.
 */
final class Confianca {

    private Confianca() {}

    /**
     * Instal·la la confiança composta com a fàbrica de sockets per defecte. Si no es pot muntar, es queda la del sistema.
     */
    static void installa(Context context) {
        try {
            X509TrustManager sistema = delSistema();
            X509TrustManager nostres = deLesNostres(context);
            // Either manager is null when its factory yields no X509TrustManager, so nothing is
            // installed and the existing default factory stays in place.
            if (sistema == null || nostres == null) {
                Log.w("LarapitaIptv", "confianca: no s'ha pogut muntar; es queda la del sistema");
                return;
            }

            SSLContext contextSsl = SSLContext.getInstance("TLS");
            // Sense KeyManagers: no presentem cap certificat de client.
            contextSsl.init(null, new TrustManager[]{new Composta(sistema, nostres)}, null);
            // This only changes the default factory, so it reaches HttpsURLConnection instances
            // created after this call and not connections that already exist.
            HttpsURLConnection.setDefaultSSLSocketFactory(contextSsl.getSocketFactory());
        } catch (Exception e) {
            // Any failure lands here, including an unreadable or malformed certificate resource,
            // and the previous default factory stays untouched; nothing is rethrown to the caller.
            Log.w("LarapitaIptv", "confianca: " + e);
        }
    }

    // El trust manager per defecte del sistema.
    private static X509TrustManager delSistema() throws Exception {
        // A null keystore makes the factory fall back to the platform's default trusted
        // certificates.
        return primer(TrustManagerFactory.getDefaultAlgorithm(), null);
    }

    // Un magatzem amb només les nostres arrels. null si no se n'ha carregat cap.
    private static X509TrustManager deLesNostres(Context context) throws Exception {
        CertificateFactory factoria = CertificateFactory.getInstance("X.509");
        KeyStore magatzem = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream and null password creates an empty in-memory keystore, and
        // this has to happen before setCertificateEntry can be called.
        magatzem.load(null, null);

        final int[] fitxers = {R.raw.isrg_root_x1, R.raw.isrg_root_x2};
        int n = 0;
        // A parse failure on either resource throws out of this method, so one bad file cancels
        // the whole install rather than loading only the other.
        for (final int raw : fitxers) {
            InputStream entrada = context.getResources().openRawResource(raw);
            try {
                Certificate certificat = factoria.generateCertificate(entrada);
                // Aliases are numbered in load order, larapita-0 then larapita-1, and n also
                // serves as the count of stored entries.
                magatzem.setCertificateEntry("larapita-" + (n++), certificat);
            } finally {
                entrada.close();
            }
        }
        // When both resources load, n is 2 here, so the null branch is only taken on a zero count.
        return n != 0 ? primer(TrustManagerFactory.getDefaultAlgorithm(), magatzem) : null;
    }

    // El primer X509TrustManager que dona la fàbrica per a aquest magatzem (null: el del sistema).
    private static X509TrustManager primer(final String algorisme, final KeyStore magatzem) throws Exception {
        TrustManagerFactory factoria = TrustManagerFactory.getInstance(algorisme);
        factoria.init(magatzem);
        // getTrustManagers can return several managers. Non-X509 ones are skipped, and the method
        // returns null when none of them is X509.
        for (TrustManager gestor : factoria.getTrustManagers()) {
            if (gestor instanceof X509TrustManager) return (X509TrustManager) gestor;
        }
        return null;
    }

    /** El del sistema mana sobre el nostre: només si ell rebutja la cadena es prova amb les nostres arrels. */
    private static final class Composta implements X509TrustManager {
        private final X509TrustManager sistema;
        private final X509TrustManager nostres;

        Composta(final X509TrustManager sistema, final X509TrustManager nostres) {
            this.sistema = sistema;
            this.nostres = nostres;
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] cadena, final String autentificador)
                throws CertificateException {
            // A chain that the system accepts never reaches the bundled manager, so the bundled
            // roots can only widen what is accepted and never narrow it.
            try {
                sistema.checkServerTrusted(cadena, autentificador);
            } catch (CertificateException refusada) {
                // Si tampoc la validen les nostres, l'excepció d'aquestes surt cap amunt.
                nostres.checkServerTrusted(cadena, autentificador);
            }
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] cadena, final String autentificador)
                throws CertificateException {
            // Els certificats de client només els valida el del sistema.
            sistema.checkClientTrusted(cadena, autentificador);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            List<X509Certificate> tots = new ArrayList<>();
            // Issuers from both managers are concatenated, system ones first, with no
            // deduplication, so a root held by both appears twice.
            for (final X509Certificate c : sistema.getAcceptedIssuers()) tots.add(c);
            for (final X509Certificate c : nostres.getAcceptedIssuers()) tots.add(c);
            return tots.toArray(new X509Certificate[0]);
        }
    }
}
