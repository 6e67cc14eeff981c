package media.larapita.iptv;

import static org.junit.Assert.assertNotSame;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Arrencada afegeix les arrels ISRG a les del sistema abans de la primera connexió HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class ConfiancaTest {

    @Test
    public void arrencadaInstallaLesArrelsIsrg() {
        SSLSocketFactory abans = HttpsURLConnection.getDefaultSSLSocketFactory();
        Robolectric.buildActivity(Arrencada.class).setup();
        // Només es canvia si les dues arrels dels recursos s'han pogut llegir.
        assertNotSame(abans, HttpsURLConnection.getDefaultSSLSocketFactory());
    }
}
