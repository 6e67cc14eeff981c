package media.larapita.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import media.larapita.iptv.stubs.Descodificadors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * L'exemple del README: fa la part de l'amfitrió. Apunta l'app al gestor, obre Arrencada, segueix
 * la pantalla que obre, deixa córrer el fil principal uns segons, i escriu el que mostra la
 * pantalla i en desa una captura a target/. Propietats: exemple.gestor, exemple.token,
 * exemple.interficie (tv o mobil), exemple.segons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Exemple {

    @Test
    public void exemple() throws Exception {
        String gestor = System.getProperty("exemple.gestor", "http://127.0.0.1:8080");
        String token = System.getProperty("exemple.token", "");
        String interficie = System.getProperty("exemple.interficie", "tv");
        int segons = Integer.parseInt(System.getProperty("exemple.segons", "20"));
        RuntimeEnvironment.setQualifiers(Arrencada.TV.equals(interficie)
                ? "w960dp-h540dp-land-television" : "w411dp-h891dp-port");

        Context context = RuntimeEnvironment.getApplication();
        if (token.isEmpty()) {
            // Sense token, Provisio no desa res: l'adreça es desa com ho fa ell, sense token.
            new Config(context).desaProvisio(gestor, "", interficie);
        } else {
            context.sendOrderedBroadcast(new Intent("media.larapita.iptv.PROVISIO")
                    .setPackage(context.getPackageName())
                    .putExtra("token", token).putExtra("base_url", gestor).putExtra("interficie", interficie),
                    null);
        }
        Escenari.corre(Duration.ofMillis(200));

        Descodificadors.registra();
        Activity pantalla = new Escenari().obre();
        System.out.println("Arrencada ha obert " + pantalla.getClass().getSimpleName());

        Escenari.corre(Duration.ofSeconds(segons));

        View arrel = pantalla.getWindow().getDecorView();
        System.out.println("── El que mostra la pantalla ──");
        escriu(arrel);
        Bitmap captura = Bitmap.createBitmap(arrel.getWidth(), arrel.getHeight(), Bitmap.Config.ARGB_8888);
        arrel.draw(new Canvas(captura));
        File png = new File("target/exemple-" + interficie + ".png");
        try (FileOutputStream sortida = new FileOutputStream(png)) {
            captura.compress(Bitmap.CompressFormat.PNG, 100, sortida);
        }
        System.out.println("Captura: " + png.getAbsolutePath());
    }

    /** Els textos visibles, en ordre de la vista. */
    private static void escriu(View vista) {
        if (vista.getVisibility() != View.VISIBLE) return;
        if (vista instanceof TextView) {
            String text = ((TextView) vista).getText().toString().trim();
            if (!text.isEmpty()) System.out.println("  " + text.replace("\n", "\n  "));
        }
        if (vista instanceof ViewGroup) {
            ViewGroup grup = (ViewGroup) vista;
            for (int i = 0; i < grup.getChildCount(); i++) escriu(grup.getChildAt(i));
        }
    }
}
