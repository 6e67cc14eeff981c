/*
 * Handles the broadcast sent when this package is replaced. It starts Arrencada in a new task only
 * if Config says the app was on screen; otherwise it just logs.
 */
package media.larapita.iptv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Després d'una actualització, torna a obrir l'aplicació si estava a la vista.
 */
public final class Reobre extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any other action is ignored.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;

        if (!new Config(context).estavaEnPantalla())
        {
            Log.i("LarapitaIptv", "actualitzada; no estava a la vista, no es reobre");
            return;
        }

        Log.i("LarapitaIptv", "actualitzada mentre estava a la vista: es reobre");

        // NEW_TASK is needed because the start comes from a receiver's context, not from an
        // activity.
        Intent arrencada = new Intent(context, Arrencada.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A refused start is only logged, so the receiver does not crash.
        try
        {
            context.startActivity(arrencada);
        }
        catch (RuntimeException e)
        {
            Log.w("LarapitaIptv", "no s'ha pogut reobrir: " + e);
        }
    }
}
