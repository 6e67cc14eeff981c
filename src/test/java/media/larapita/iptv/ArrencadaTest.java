package media.larapita.iptv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArrencadaTest {

    private static Activity obre(String interficie) {
        Context context = RuntimeEnvironment.getApplication();
        // Un port tancat: cap resposta del gestor.
        new Config(context).desaProvisio("http://127.0.0.1:9", "", interficie);
        Activity arrencada = Robolectric.buildActivity(Arrencada.class).create().get();
        Intent seguent = shadowOf(arrencada).getNextStartedActivity();
        return Robolectric.buildActivity(
                (Class<? extends Activity>) (Class<?>) classe(seguent), seguent).setup().get();
    }

    private static Class<?> classe(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void laTeleObreElReproductorIDemanaUnCodi() {
        Activity tele = obre("tv");
        assertEquals(PlayerActivity.class, tele.getClass());
        assertEquals("Per activar aquest aparell",
                ((TextView) tele.findViewById(R.id.missatge_titol)).getText().toString());
    }

    @Test
    public void elMobilObreLEntrada() {
        Activity mobil = obre("mobil");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MobilActivity.class, mobil.getClass());
        assertEquals("Entra amb el teu compte",
                ((TextView) mobil.findViewById(R.id.missatge_titol)).getText().toString());
    }
}
