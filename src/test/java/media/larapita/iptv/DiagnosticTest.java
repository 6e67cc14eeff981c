package media.larapita.iptv;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticTest {

    @Test
    public void ambTokenISenseServeiDemanaLaConfiguracio() throws Exception {
        // Un gestor que accepta la connexió i no contesta mai: el diagnòstic es queda esperant la
        // configuració i no arriba a mesurar res.
        try (ServerSocket mut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Config(RuntimeEnvironment.getApplication())
                    .desaProvisio("http://127.0.0.1:" + mut.getLocalPort(), "token-1", "tv");
            ActivityController<Diagnostic> diagnostic = Robolectric.buildActivity(Diagnostic.class).setup();
            assertEquals("Demanant la configuració…",
                    ((TextView) diagnostic.get().findViewById(R.id.diag_progres)).getText().toString());
            diagnostic.pause().stop().destroy();
        }
    }
}
