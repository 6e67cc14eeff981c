/*
 * Stores the token, base_url and interficie extras of a broadcast through Config, then calls
 * Tunel.clauNova with that same Config. The result code and data report the outcome to the sender.
 */
package media.larapita.iptv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Configura l'aplicació des d'un broadcast (per adb): token, base_url i interficie.
 */
public final class Provisio extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String clau = intent.getStringExtra("token");
        // A missing or blank token cancels everything: nothing is stored, and the sender gets
        // RESULT_CANCELED with a reason.
        if (clau == null || clau.trim().isEmpty())
        {
            setResultCode(Activity.RESULT_CANCELED);
            setResultData("falta el token");
            return;
        }

        Config config = new Config(context);
        config.desaProvisio(
                intent.getStringExtra("base_url"),
                clau.trim(),
                intent.getStringExtra("interficie")
        );
        Tunel.clauNova(config);

        Log.i("LarapitaIptv", "configurada per adb (caixa sense root)");
        setResultCode(Activity.RESULT_OK);
        setResultData("ok");
    }
}
