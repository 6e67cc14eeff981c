/*
 * Checks how the app handles an update offer from the test manager on each interface. On the TV,
 * the offer stays in the message panel once channels have loaded, and the centre key downloads it
 * and opens an installer session. On the phone, it appears as an alert dialog whose negative
 * button closes it without downloading. Both tests count sessions through the package installer
 * returned by instal_lador.
 */
package media.larapita.iptv;

import static media.larapita.iptv.Escenari.espera;
import static media.larapita.iptv.Escenari.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInstaller;
import android.view.KeyEvent;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** El gestor ofereix la versió 0.48: es baixa i se'n fa la sessió de l'instal·lador. */
@RunWith(RobolectricTestRunner.class)
public class ActualitzacioTest {

    @Rule public final Escenari escenari = new Escenari();

    private static PackageInstaller instal_lador() {
        return Escenari.context().getPackageManager().getPackageInstaller();
    }

    @Test
    public void laTeleLOfereixIAmbOkEsBaixaIEsConfirma() {
        // ambCompte pairs the device and saves a token before obre, so the player loads channels
        // instead of asking for a code.
        PlayerActivity tele = escenari.provisiona("tv").ambCompte("lluis", "alfacs").obre();
        // L'oferta segueix a la vista quan ja han arribat els canals.
        espera("els canals", () -> ((ListView) tele.findViewById(R.id.llista)).getCount() > 0);
        assertEquals("Hi ha una millora de l'aplicació", text(tele, R.id.missatge_titol));

        // The centre key accepts the offer in the panel; the title changes only after the download
        // has finished and the session exists.
        TeleTest.prem(tele, KeyEvent.KEYCODE_DPAD_CENTER);
        espera("la sessió", () -> text(tele, R.id.missatge_titol).equals("Ja gairebé està"));
        assertEquals(1, instal_lador().getMySessions().size());
        // La sessió s'ha confirmat: l'instal·lador ja té on avisar.
        shadowOf(instal_lador()).setSessionSucceeds(instal_lador().getMySessions().get(0).getSessionId());
    }

    @Test
    public void alMobilEsUnDialegIAraNoNoBaixaRes() {
        escenari.provisiona("mobil").ambCompte("lluis", "alfacs").obre();
        espera("el diàleg", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialeg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hi ha una millora de l'aplicació", shadowOf(dialeg).getTitle().toString());
        dialeg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Half a second of main-looper time lets the dismissal run before the dialog state and the
        // session count are checked.
        Escenari.corre(Duration.ofMillis(500));
        assertFalse(dialeg.isShowing());
        assertEquals(0, instal_lador().getMySessions().size());
    }
}
