package media.larapita.iptv;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/** Descarrega l'APK nou i el fa instal.lar. */
final class Actualitzador {

  /** Avisos del procés d'una actualització. */
  interface Escolta {
    /** S'està baixant el fitxer. */
    void baixant();

    /** La sessió d'instal.lació s'ha enviat al sistema. */
    void confirma();

    /** No s'ha pogut actualitzar; {@code missatge} en diu el motiu, si n'hi ha. */
    void error(String missatge);
  }

  /** Mida màxima de l'APK que es baixa. */
  private static final int MAX_BYTES = 32 * 1024 * 1024;

  /** Acció dels intents amb què Android ens conta com ha anat l'instal.lació. */
  private static final String ACCIO_ESTAT = "media.larapita.iptv.INSTAL_LACIO";

  /** Instal.ladors de F-Droid: si ens han instal.lat ells, no ens actualitzem nosaltres. */
  private static final String[] INSTAL_LADORS_NOSTRES = {
      "org.fdroid.fdroid.privileged",
      "org.fdroid.fdroid",
  };

  private final Context context;
  private final Escolta escolta;

  /** Sessió ja escrita i a punt per confirmar. -1 si no n'hi ha. */
  private int sessioPreparada = -1;

  /** Versió que hi ha a {@link #sessioPreparada}. */
  private int versioPreparada = 0;

  /** Hi ha una versió baixant-se en segon pla; no ens el trepitgem. */
  private boolean preparant = false;

  /** Sessions confirmades en silenci, per no fer saltar avisos inútils al final. */
  private final Set<Integer> silencioses = new HashSet<>();

  private BroadcastReceiver receptor;

  Actualitzador(Context context, Escolta escolta) {
    this.context = context.getApplicationContext();
    this.escolta = escolta;
  }

  /** Hi ha una versió més nova per oferir, i no ens ha instal.lat F-Droid? */
  static boolean cal(Context context, Api.Versio versio) {
    // The update is offered only when there is a version, its code is above this app's, it has a
    // download URL, and the app was not installed by one of the listed installers.
    return versio != null && versio.codi > BuildConfig.VERSION_CODE && !versio.url.isEmpty() && !instal_ladaPerFdroid(context);
  }

  /** Ens ha instal.lat un dels instal.ladors de F-Droid? */
  static boolean instal_ladaPerFdroid(Context context) {
    try {
      final String instal_ladora = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          ? context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()
          : context.getPackageManager().getInstallerPackageName(context.getPackageName());
      // A null installer, as with a sideloaded install, counts as not installed by F-Droid.
      if (instal_ladora == null)
        return false;

      for (String nostra : INSTAL_LADORS_NOSTRES)
        if (nostra.equals(instal_ladora))
          return true;

      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /** Baixa l'actualització i demana l'instal.lació. */
  void actualitza(Api.Versio versio) {
    escolta.baixant();

    final byte[] apk = Xarxa.baixa(versio.url, MAX_BYTES);
    if (apk == null || apk.length == 0) {
      escolta.error("No s'ha pogut baixar");
      return;
    }
    try {
      // Older sessions are abandoned before a new one is written, so that only one session of ours
      // is ever pending.
      abandonaLesVelles();
      confirma(escriu(apk));
      escolta.confirma();
    } catch (Exception e) {
      Log.w("LarapitaIptv", "instal.lant l'actualitzacio: " + e);
      escolta.error("No s'ha pogut instal·lar");
    }
  }

  // ---------- Instal.lació en segon pla ----------

  /**
   * Es pot instal.lar en silenci? Cal que la versió ho permeti, Android 12 o superior, permís per
   * demanar instal.lacions, i que aquesta versió no s'hagi provat ja en silenci.
   */
  static boolean potEnSilenci(Context context, Api.Versio versio) {
    return versio.silenciosa && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && context.getPackageManager().canRequestPackageInstalls()
        && new Config(context).versioProvadaEnSilenci() != versio.codi;
  }

  /** Baixa una versió silenciosa i la deixa escrita, sense confirmar, a punt per instal.lar. */
  void preparaEnSilenci(Api.Versio versio, Runnable llista) {
    synchronized (this) {
      // The check and the setting of the flag happen under the lock, so two concurrent calls never
      // download at the same time. A version that is already prepared is not downloaded again.
      if (preparant || versioPreparada == versio.codi)
        return; // ja hi és, o n'hi ha una altra en marxa
      preparant = true;
    }
    try {
      final byte[] apk = Xarxa.baixa(versio.url, MAX_BYTES);
      if (apk == null || apk.length == 0) {
        Log.i("LarapitaIptv", "en silenci: no s'ha pogut baixar la " + versio.nom);
        return;
      }
      abandonaLesVelles();
      final int sessio = escriu(apk);
      // The session id and the version are published together under the lock, so
      // instal_laPreparada never sees one without the other.
      synchronized (this) {
        sessioPreparada = sessio;
        versioPreparada = versio.codi;
      }
      Log.i("LarapitaIptv", "en silenci: la " + versio.nom + " queda a punt per quan ningu no miri l'app");
      llista.run();
    } catch (Exception e) {
      Log.w("LarapitaIptv", "en silenci: preparant la " + versio.nom + ": " + e);
    } finally {
      // The flag is cleared on every exit path, including a failed download and an exception, so
      // later preparations are not blocked forever.
      synchronized (this) {
        preparant = false;
      }
    }
  }

  /** Confirma la sessió preparada en silenci, si n'hi ha. */
  void instal_laPreparada() {
    final int sessio;
    final int versio;
    // The prepared session is taken and cleared atomically, so it can be confirmed only once even
    // if this is called twice.
    synchronized (this) {
      sessio = sessioPreparada;
      versio = versioPreparada;
      sessioPreparada = -1;
    }
    if (sessio < 0)
      return;

    // The version is marked as tried before committing, so potEnSilenci refuses it next time
    // whatever the result.
    new Config(context).marcaProvadaEnSilenci(versio);
    // The id is added before the commit because the status broadcast can arrive as soon as the
    // commit is made.
    silencioses.add(sessio);
    try {
      confirma(sessio);
      Log.i("LarapitaIptv", "en silenci: s'instal.la la versio que era a punt");
    } catch (Exception e) {
      Log.w("LarapitaIptv", "en silenci: confirmant la sessio: " + e);
      silencioses.remove(sessio);
      abandona(sessio);
    }
  }

  /** Escriu l'APK a una sessió d'instal.lador i torna el seu id, sense confirmar. */
  private int escriu(byte[] apk) throws Exception {
    final PackageInstaller instal_lador = context.getPackageManager().getPackageInstaller();

    final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppLabel("IPTV LaRàpita");
    // La sessió només pot instal.lar aquest mateix paquet; Android hi comprova la signatura.
    params.setAppPackageName(context.getPackageName());
    // Demana que no calgui la confirmació de l'usuari.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }

    // Once created, the session must be abandoned if anything fails. Otherwise it stays open for
    // this package.
    final int sessio = instal_lador.createSession(params);
    try {
      final PackageInstaller.Session session = instal_lador.openSession(sessio);
      try {
        try (OutputStream out = session.openWrite("larapita", 0, apk.length)) {
          out.write(apk);
          out.flush();
          // fsync makes the written bytes durable before the stream is closed and the session is
          // later committed.
          session.fsync(out);
        }
      } finally {
        session.close();
      }
      return sessio;
    } catch (Exception e) {
      abandona(sessio); // no deixem sessions a mitges
      throw e;
    }
  }

  /** Registra el receptor i confirma la sessió. */
  private void confirma(int sessio) throws Exception {
    // The receiver is registered before the commit so that no status broadcast can be missed.
    registraReceptor();

    final PackageInstaller instal_lador = context.getPackageManager().getPackageInstaller();
    final PackageInstaller.Session session = instal_lador.openSession(sessio);
    try {
      final Intent resultat = new Intent(ACCIO_ESTAT).setPackage(context.getPackageName());
      final int flags;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // From Android 12 the PendingIntent must be mutable, so that the installer can add the
        // status extras to it.
        flags = PendingIntent.FLAG_MUTABLE;
      } else {
        flags = 0;
      }
      // The session id is used as the request code, so each session gets its own PendingIntent and
      // they do not overwrite each other.
      final PendingIntent pendent = PendingIntent.getBroadcast(context, sessio, resultat,
          flags | PendingIntent.FLAG_UPDATE_CURRENT);

      session.commit(pendent.getIntentSender());
    } finally {
      session.close();
    }
  }

  /** Abandona totes les sessions d'instal.lació nostres que quedin obertes. */
  private void abandonaLesVelles() {
    final PackageInstaller instal_lador = context.getPackageManager().getPackageInstaller();
    for (PackageInstaller.SessionInfo session : instal_lador.getMySessions())
      abandona(session.getSessionId());
    synchronized (this) {
      sessioPreparada = -1;
      versioPreparada = 0;
    }
  }

  private void abandona(int sessio) {
    try {
      context.getPackageManager().getPackageInstaller().abandonSession(sessio);
    } catch (Exception ignorar) {
    }
  }

  /** Registra el receptor que rep l'estat de les instal.lacions. */
  private void registraReceptor() {
    if (receptor != null)
      return;

    receptor = new BroadcastReceiver() {
      @Override
      public void onReceive(Context ctx, Intent intent) {
        final int estat = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
        final int sessio = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // The id is removed here, so each silent session is handled as silent only for its first
        // status broadcast.
        final boolean silenciosa = silencioses.remove(sessio);

        // A silent install that still needs user action is abandoned rather than shown to the
        // user.
        if (estat == PackageInstaller.STATUS_PENDING_USER_ACTION && silenciosa) {
          // En silenci no demanem confirmació a l'usuari: abandonem la sessió.
          Log.i("LarapitaIptv", "en silenci: Android demana confirmacio; queda per a l'oferta");
          abandona(sessio);
        } else if (estat == PackageInstaller.STATUS_PENDING_USER_ACTION) {
          final Intent confirma = intent.getParcelableExtra(Intent.EXTRA_INTENT);
          if (confirma != null) {
            // NEW_TASK is required because the activity is started from a non-activity context.
            confirma.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(confirma); // obrim el diàleg de confirmació
          }
        } else if (estat != PackageInstaller.STATUS_SUCCESS) {
          Log.i("LarapitaIptv", "actualitzacio no aplicada" + (silenciosa ? " en silenci" : "") + ", estat=" + estat
              + " " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
          // Silent failures are only logged, so the listener never hears about installs the user
          // did not ask for.
          if (!silenciosa)
            escolta.error(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
      }
    };

    final IntentFilter filtre = new IntentFilter(ACCIO_ESTAT);
    // From Android 13 a runtime receiver must declare whether it is exported. Here it is kept
    // internal to the app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      context.registerReceiver(receptor, filtre, Context.RECEIVER_NOT_EXPORTED);
    else
      context.registerReceiver(receptor, filtre);
  }

  /** Desregistra el receptor. */
  void atura() {
    if (receptor != null) {
      try {
        context.unregisterReceiver(receptor);
      } catch (Exception ignorar) {
      }
      receptor = null;
    }
  }
}
