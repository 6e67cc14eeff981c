package media.larapita.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import media.larapita.iptv.stubs.Descodificadors;
import media.larapita.iptv.stubs.Servidors;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Els servidors de prova engegats per a cada test, i el que fa l'amfitrió: els descodificadors,
 * provisionar l'app, obrir-la per Arrencada i deixar córrer el fil principal mentre els altres fils
 * treballen.
 */
final class Escenari extends ExternalResource {

    Servidors servidors;
    private ActivityController<? extends Activity> pantalla;

    @Override
    protected void before() throws Throwable {
        servidors = Servidors.engega(0, 0);
        Descodificadors.registra();
    }

    @Override
    protected void after() {
        if (pantalla != null) pantalla.pause().stop().destroy();
        Tunel.atura();
        corre(Duration.ofMillis(100));
        servidors.close();
        MediaCodecUtil.clearDecoderInfoCache();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static Config config() {
        return new Config(context());
    }

    /** Apunta l'app al gestor de prova, amb la interfície donada i sense token. */
    Escenari provisiona(String interficie) {
        config().desaProvisio(servidors.adrecaGestor(), "", interficie);
        return this;
    }

    /** Aparella aquest aparell amb un compte pel camí de l'app, i en desa el token. */
    Escenari ambCompte(String usuari, String contrasenya) {
        Config config = config();
        Api.aparellaAmbCredencials(config, usuari, contrasenya, "tv");
        config.desaToken(Api.consulta(config).token);
        return this;
    }

    /** Obre Arrencada i la pantalla que aquesta obre. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T obre() {
        Activity arrencada = Robolectric.buildActivity(Arrencada.class).setup().get();
        Intent seguent = shadowOf(arrencada).getNextStartedActivity();
        try {
            return (T) obre((Class<? extends Activity>) Class.forName(seguent.getComponent().getClassName()), seguent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    <T extends Activity> T obre(Class<T> classe, Intent intent) {
        pantalla = Robolectric.buildActivity(classe, intent).setup();
        return classe.cast(pantalla.get());
    }

    ActivityController<? extends Activity> controlador() {
        return pantalla;
    }

    /** Deixa córrer el fil principal, i el rellotge amb ell, mentre els altres fils treballen. */
    static void corre(Duration durada) {
        for (long fet = 0; fet < durada.toMillis(); fet += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            dorm(20);
        }
    }

    /** Corre, 50 ms de rellotge cada volta, fins que es compleix la condició, o falla passats deu segons reals. */
    static void espera(String que, BooleanSupplier condicio) {
        espera(que, 10, condicio);
    }

    static void espera(String que, int segons, BooleanSupplier condicio) {
        long fi = System.currentTimeMillis() + segons * 1000L;
        while (!condicio.getAsBoolean()) {
            if (System.currentTimeMillis() > fi) throw new AssertionError("no ha arribat: " + que);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            dorm(20);
        }
    }

    private static void dorm(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static String text(Activity activitat, int id) {
        return ((TextView) activitat.findViewById(id)).getText().toString();
    }

    /** El canal que diu la barra d'informació, sense l'estat del reproductor. */
    static String canal(Activity activitat) {
        return text(activitat, R.id.info_canal).split(" {3}")[0];
    }

    static boolean visible(Activity activitat, int id) {
        return activitat.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
