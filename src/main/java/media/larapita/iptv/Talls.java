/*
 * Keeps persistent counters of stream interruptions per reason, plus accumulated playback time, in
 * a private preferences file. inicia must be called first; until then every other method does
 * nothing and agafa returns an empty string. sona brackets playback to add the elapsed time, and
 * compta increments one reason. agafa and torna work as a take-and-restore pair around a send:
 * agafa subtracts exactly what it returns, and torna adds it back if the send fails. The entry
 * points are synchronized on the class, so their read-modify-write updates never interleave.
 */
package media.larapita.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * Comptadors persistents de talls per motiu i del temps de reproducció, desats a les preferències "talls".
 * agafa() en treu el paquet per enviar ("minuts:N,motiu:N,...") i torna() el restitueix si l'enviament falla.
 */
final class Talls {

    static final String ERROR_ALTRE = "error_altre";
    static final String ERROR_HTTP = "error_http";
    static final String ERROR_IO = "error_io";
    static final String FINAL = "final";
    static final String HTTPS = "https";
    static final String LECTURA = "lectura";
    static final String PORTA = "porta";
    static final String TUNEL = "tunel";
    static final String VIGILANT = "vigilant";

    private static final String MINUTS = "minuts";
    private static final String MS_REPRODUINT = "_ms_reproduint";
    // Motius que s'envien, en aquest ordre.
    private static final String[] MOTIUS = {
            FINAL,
            ERROR_IO,
            ERROR_HTTP,
            ERROR_ALTRE,
            LECTURA,
            VIGILANT,
            PORTA,
            HTTPS,
            TUNEL,
    };

    private static SharedPreferences locals;

    // Moment (elapsedRealtime) des del qual sona; 0 si no sona.
    private static long sonaDes;

    private Talls() {}

    static synchronized void inicia(final Context context) {
        if (locals == null) {
            // The application context is used, so the stored reference does not hold on to
            // whichever context was passed in.
            locals = context.getApplicationContext().getSharedPreferences("talls", Context.MODE_PRIVATE);
        }
    }

    static synchronized void compta(final String motiu) {
        if (locals == null) return;
        // Reason strings that are not in MOTIUS are counted too, but only those in MOTIUS are ever
        // put into a payload.
        locals.edit().putInt(motiu, locals.getInt(motiu, 0) + 1).apply();
    }

    // Marca l'inici o la fi de la reproducció; en acabar, en suma la durada.
    static synchronized void sona(final boolean sonant) {
        if (locals == null) return;
        final long ara = SystemClock.elapsedRealtime();
        if (sonant) {
            // A second start while already playing keeps the original start time, so duplicate
            // calls don't shorten the measured interval.
            if (sonaDes == 0) sonaDes = ara;
        } else if (sonaDes != 0) {
            suma(ara - sonaDes);
            sonaDes = 0;
        }
    }

    // Acumula mil·lisegons de reproducció.
    private static void suma(final long ms) {
        locals.edit().putLong(MS_REPRODUINT, locals.getLong(MS_REPRODUINT, 0) + ms).apply();
    }

    // Retorna el paquet per enviar i el descompta dels comptadors.
    static synchronized String agafa() {
        // Example: 150 000 ms of playback and FINAL at 3 give "minuts:2,final:3". Afterwards 30
        // 000 ms and 0 remain, and torna with the same string brings back 150 000 and 3.
        final String paquet = perEnviar();
        treu(paquet);
        return paquet;
    }

    // Torna a sumar un paquet que no s'ha pogut enviar.
    static synchronized void torna(final String paquet) {
        canvia(paquet, 1);
    }

    private static String perEnviar() {
        if (locals == null) return "";
        // Si encara sona, suma el temps fins ara i continua comptant des d'ara.
        if (sonaDes != 0) {
            final long ara = SystemClock.elapsedRealtime();
            suma(ara - sonaDes);
            sonaDes = ara;
        }
        StringBuilder paquet = new StringBuilder();
        // Només minuts sencers; la resta queda per a la propera vegada.
        final long minuts = locals.getLong(MS_REPRODUINT, 0) / 60_000;
        // The minutes pair comes first when present. Reasons follow in MOTIUS order, separated by
        // commas, and zero counts are left out.
        if (minuts > 0) paquet.append(MINUTS).append(':').append(minuts);
        for (final String motiu : MOTIUS) {
            final int valor = locals.getInt(motiu, 0);
            if (valor > 0) {
                if (paquet.length() > 0) paquet.append(',');
                paquet.append(motiu).append(':').append(valor);
            }
        }
        return paquet.toString();
    }

    private static void treu(final String paquet) {
        canvia(paquet, -1);
    }

    // Suma (signe 1) o resta (signe -1) cada parell "clau:valor" del paquet, sense baixar de zero.
    private static void canvia(final String paquet, final int signe) {
        if (locals == null || paquet.isEmpty()) return;
        SharedPreferences.Editor editor = locals.edit();
        for (final String parella : paquet.split(",")) {
            // A limit of 2 keeps any further colons inside the value. Such a value then fails
            // parsing and the pair is skipped.
            final String[] partit = parella.split(":", 2);
            if (partit.length != 2) continue;
            final long valor;
            try {
                valor = Long.parseLong(partit[1]) * signe;
            } catch (NumberFormatException ignorat) {
                continue;
            }
            // Minutes are converted back to milliseconds, so only whole minutes move and the
            // remainder under a minute stays put.
            if (MINUTS.equals(partit[0])) {
                final long ms = locals.getLong(MS_REPRODUINT, 0) + valor * 60_000;
                editor.putLong(MS_REPRODUINT, Math.max(0, ms));
            } else {
                final String motiu = partit[0];
                // The value is clamped at zero before it is narrowed to int.
                editor.putInt(motiu, (int) Math.max(0, locals.getInt(motiu, 0) + valor));
            }
        }
        // All pairs are written in one apply. Each pair reads the stored value rather than the
        // editor's pending one, so if a key appears twice in the payload, only its last pair takes
        // effect.
        editor.apply();
    }
}
