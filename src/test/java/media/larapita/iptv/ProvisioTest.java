/*
 * Sends the PROVISIO broadcast as an ordered broadcast to the app's own package. It checks the
 * result code and text that the receiver leaves, and what Config and Arrencada then report.
 */
package media.larapita.iptv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvisioTest {

    /** El codi i el text amb què acaba el broadcast ordenat. */
    private static Object[] envia(Intent intent) {
        // Filled in by the final receiver: the code first, then the data.
        Object[] resultat = new Object[2];
        Context context = RuntimeEnvironment.getApplication();
        // The final receiver runs after all the others, so it sees the last result set; starting
        // from RESULT_FIRST_USER shows that the app's receiver replaced it.
        context.sendOrderedBroadcast(intent.setPackage(context.getPackageName()), null,
                new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent i) {
                        resultat[0] = getResultCode();
                        resultat[1] = getResultData();
                    }
                }, null, Activity.RESULT_FIRST_USER, null, null);
        // In Robolectric the broadcast is delivered only when the main looper is idled, so without
        // this the result stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        return resultat;
    }

    @Test
    public void ambTokenDesaLaConfiguracio() {
        Object[] resultat = envia(new Intent("media.larapita.iptv.PROVISIO")
                .putExtra("token", " tk-1 ").putExtra("base_url", "http://127.0.0.1:8080/")
                .putExtra("interficie", "mobil"));
        assertEquals(Activity.RESULT_OK, resultat[0]);
        assertEquals("ok", resultat[1]);
        Config config = Escenari.config();
        // Spaces around the token are trimmed, and the trailing slash of the base URL is dropped.
        assertEquals("tk-1", config.token());
        assertEquals("http://127.0.0.1:8080", config.baseUrl());
        // The interface extra is stored where Arrencada.interficie reads it.
        assertEquals("mobil", Arrencada.interficie(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void senseTokenRespónCanceled() {
        Object[] resultat = envia(new Intent("media.larapita.iptv.PROVISIO")
                .putExtra("base_url", "http://127.0.0.1:9"));
        // Without a token the receiver cancels with a reason, and the base URL stays at the build
        // default.
        assertEquals(Activity.RESULT_CANCELED, resultat[0]);
        assertEquals("falta el token", resultat[1]);
        assertEquals(BuildConfig.MANAGER_URL, Escenari.config().baseUrl());
    }
}
