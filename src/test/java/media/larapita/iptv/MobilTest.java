/*
 * Drives MobilActivity in the phone interface against the Escenari servers. The tests pick a
 * channel from the list, swipe across the video to zap, choose an audio track from a dialog, open
 * one channel's guide, and leave full screen with back. Each test first provisions the "mobil"
 * interface with a working account and waits until the info bar shows a tuned channel.
 */
package media.larapita.iptv;

import static media.larapita.iptv.Escenari.canal;
import static media.larapita.iptv.Escenari.espera;
import static media.larapita.iptv.Escenari.text;
import static media.larapita.iptv.Escenari.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** El mòbil: la llista, lliscar, l'àudio i la pantalla sencera. */
@RunWith(RobolectricTestRunner.class)
public class MobilTest {

    /**
     * Escenari is a JUnit rule, so its set-up and tear-down run around each test.
     */
    @Rule public final Escenari escenari = new Escenari();

    private MobilActivity obre() {
        MobilActivity mobil = escenari.provisiona("mobil").ambCompte("marta", "platja").obre();
        // The info bar only appears once a channel is tuned, so every test starts from a playing
        // state.
        espera("el canal", () -> visible(mobil, R.id.barra_info));
        return mobil;
    }

    /**
     * Synthesises a horizontal swipe at height 100: down at des, one move halfway, and up at fins.
     * All three share the same down time, so the view treats them as one gesture.
     */
    private static void llisca(View vista, float des, float fins) {
        long ara = SystemClock.uptimeMillis();
        vista.dispatchTouchEvent(MotionEvent.obtain(ara, ara, MotionEvent.ACTION_DOWN, des, 100, 0));
        vista.dispatchTouchEvent(MotionEvent.obtain(ara, ara + 50, MotionEvent.ACTION_MOVE, (des + fins) / 2, 100, 0));
        vista.dispatchTouchEvent(MotionEvent.obtain(ara, ara + 100, MotionEvent.ACTION_UP, fins, 100, 0));
    }

    @Test
    public void esTriaALaLlistaIEsLlisca() {
        MobilActivity mobil = obre();
        ListView llista = mobil.findViewById(R.id.llista);
        // Position 4 is the fifth row; the channel label shows the number and the name.
        llista.performItemClick(null, 4, llista.getItemIdAtPosition(4));
        assertEquals("5 · Cinema Port", canal(mobil));

        View video = mobil.findViewById(R.id.marc_video);
        // A 200-pixel swipe leftwards moves to another channel, and the reverse swipe comes back
        // to the channel before it.
        llisca(video, 300, 100);
        assertEquals("7 · Canal sense guia", canal(mobil));
        llisca(video, 100, 300);
        assertEquals("5 · Cinema Port", canal(mobil));
        // A 60-pixel swipe leaves the channel unchanged, so short drags do not zap.
        llisca(video, 100, 160);
        assertEquals("5 · Cinema Port", canal(mobil));
    }

    @Test
    public void elBotoDAudioObreElDialegDePistes() {
        MobilActivity mobil = obre();
        espera("les pistes", () -> visible(mobil, R.id.boto_audio));
        mobil.findViewById(R.id.boto_audio).performClick();
        AlertDialog dialeg = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog lists one row per audio track, two for this stream, each given as language,
        // codec and channel layout.
        assertEquals(2, dialeg.getListView().getCount());
        assertEquals("Català · mp4a-latm estèreo", dialeg.getListView().getItemAtPosition(0));
        // Choosing the second row switches the track, and the info line reports it once the player
        // has applied it.
        shadowOf(dialeg).clickOnItem(1);
        espera("la pista", () -> text(mobil, R.id.info_despres).contains("Àudio: Castellà"));
    }

    @Test
    public void laGuiaDUnCanalIEnrereSurtPrimerDePantallaSencera() {
        MobilActivity mobil = obre();
        ListView llista = mobil.findViewById(R.id.llista);
        llista.getOnItemLongClickListener().onItemLongClick(llista, null, 1, llista.getItemIdAtPosition(1));
        assertTrue(visible(mobil, R.id.panell_guia));
        assertEquals("2 · Delta Notícies", text(mobil, R.id.guia_titol));
        mobil.findViewById(R.id.boto_tanca_guia).performClick();
        assertFalse(visible(mobil, R.id.panell_guia));

        // The full-screen button only requests landscape; the test then hands
        // onConfigurationChanged a landscape configuration itself to bring on the layout change.
        mobil.findViewById(R.id.boto_pantalla).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, mobil.getRequestedOrientation());
        Configuration girada = new Configuration(mobil.getResources().getConfiguration());
        girada.orientation = Configuration.ORIENTATION_LANDSCAPE;
        mobil.onConfigurationChanged(girada);
        // In landscape the list is hidden.
        assertFalse(visible(mobil, R.id.llista));

        // Back from full screen restores portrait instead of finishing the activity.
        mobil.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mobil.getRequestedOrientation());
        assertFalse(mobil.isFinishing());
    }
}
