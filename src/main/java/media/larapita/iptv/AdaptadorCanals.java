package media.larapita.iptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Adaptador de la llista de canals: número, nom, logo i programa actual. El que encara no tenim
 * (guia o logo) no ho baixa: ho demana a {@link Peticions}.
 */
final class AdaptadorCanals extends BaseAdapter {

  /** Demana el que encara no tenim: la guia d'un canal o un logo. */
  interface Peticions {
    void calGuia(int streamId);

    void calLogo(String url);
  }

  private final LayoutInflater inflater;
  private final Canals canals;
  private final Guia guia;
  private final Logos logos;
  private final Peticions peticions;
  private final int colorMarcat;

  /** stream_id del canal que cal remarcar, o {@code -1}. */
  private int marcat = -1;

  AdaptadorCanals(Context context, Canals canals, Guia guia, Logos logos, Peticions peticions) {
    this.inflater = LayoutInflater.from(context);
    this.canals = canals;
    this.guia = guia;
    this.logos = logos;
    this.peticions = peticions;
    this.colorMarcat = context.getColor(R.color.seleccio_suau);
  }

  /** Remarca el canal amb aquest stream_id. */
  void marca(int streamId) {
    if (marcat != streamId) {
      marcat = streamId;
      notifyDataSetChanged();
    }
  }

  @Override
  public int getCount() {
    return canals.mida();
  }

  @Override
  public Canal getItem(int posicio) {
    // Positions may have no channel. Callers must handle null.
    return canals.get(posicio); // pot ser null
  }

  @Override
  public long getItemId(int posicio) {
    Canal canal = canals.get(posicio);
    // When there is no channel, the position is used as the id, so getItemId never fails.
    return canal != null ? canal.streamId : posicio;
  }

  @Override
  public View getView(int posicio, View convertView, ViewGroup pare) {
    View fila = convertView;
    if (fila == null) {
      fila = inflater.inflate(R.layout.fila_canal, pare, false);
    }

    final Canal canal = canals.get(posicio);
    // A row with no channel is cleared, because a reused view may still show another channel.
    if (canal == null) {
      ((TextView) fila.findViewById(R.id.fila_num)).setText("");
      ((TextView) fila.findViewById(R.id.fila_nom)).setText("");
      ((ImageView) fila.findViewById(R.id.fila_logo)).setImageDrawable(null);
      ((TextView) fila.findViewById(R.id.fila_ara)).setText("");
      fila.findViewById(R.id.fila_progres).setVisibility(View.INVISIBLE);
      fila.setBackgroundColor(0);
      return fila;
    }

    final long now = System.currentTimeMillis();

    ((TextView) fila.findViewById(R.id.fila_num)).setText(String.valueOf(canal.num));
    ((TextView) fila.findViewById(R.id.fila_nom)).setText(canal.nom);
    // The background is always set, because a reused row may still carry the highlight of another
    // channel.
    fila.setBackgroundColor(canal.streamId == marcat ? colorMarcat : 0 /* transparent */);

    pintaLogo(fila.findViewById(R.id.fila_logo), canal);
    pintaPrograma(fila, canal, now);

    return fila;
  }

  /** Posa el logo si ja el tenim; si no, el demana. */
  private void pintaLogo(ImageView logotip, Canal canal) {
    Bitmap foto = logos.aMa(canal.logo);
    if (foto != null) {
      logotip.setImageBitmap(foto);
      return;
    }
    logotip.setImageDrawable(null); // les files es reutilitzen i no podem deixar l'anterior
    // The logo is marked as requested before the request is made, so rows drawn again before it
    // arrives do not request it again.
    if (logos.calDemanar(canal.logo)) {
      logos.marcaDemanant(canal.logo);
      peticions.calLogo(canal.logo);
    }
  }

  private void pintaPrograma(View fila, Canal canal, long now) {
    final TextView programa = fila.findViewById(R.id.fila_ara);
    final ProgressBar progres = fila.findViewById(R.id.fila_progres);

    Programa actual = guia.actual(canal.streamId, now);
    if (actual != null) {
      programa.setText(String.format(Locale.getDefault(), "%s · %d min",
          actual.titol, actual.minutsRestants(now)));
      progres.setProgress(actual.progres(now));
      progres.setVisibility(View.VISIBLE);
    } else {
      // The text is cleared and the bar is hidden because the row may be a reused one.
      programa.setText("");
      progres.setVisibility(View.INVISIBLE);
    }

    // Si cal, demanem la guia del canal.
    if (guia.calDemanar(canal.streamId, now)) {
      // Marking happens before the request, so scrolling does not request the same guide more than
      // once.
      guia.marcaDemanant(canal.streamId);
      peticions.calGuia(canal.streamId);
    }
  }
}
