package media.larapita.iptv;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Llista de programes agrupats per dia: abans dels programes de cada dia hi ha una fila amb
 * l'etiqueta del dia, que no es pot seleccionar.
 */
final class AdaptadorProgrames extends BaseAdapter {

  private static final int TIPUS_PROGRAMA = 0;
  private static final int TIPUS_DIA = 1;

  private final LayoutInflater inflater;
  private final SimpleDateFormat hora = new SimpleDateFormat("HH:mm", Locale.getDefault());
  private final SimpleDateFormat diaLlarg = new SimpleDateFormat("EEEE d MMMM", new Locale("ca"));
  private final SimpleDateFormat diaCurt = new SimpleDateFormat("d MMMM", new Locale("ca"));

  /** Etiquetes de dia (String) i programes (Programa), per l'ordre en què els posem. */
  private final List<Object> files = new ArrayList<>();

  AdaptadorProgrames(Context context) {
    this.inflater = LayoutInflater.from(context);
  }

  /** Substitueix la llista de programes i n'avisa. */
  void posa(List<Programa> llista) {
    // A new day-label row is added whenever the label changes from the previous programme. The
    // list is assumed to be in start order; otherwise a day can appear more than once.
    files.clear();
    if (llista != null) {
      String diaAnterior = null;
      for (Programa p : llista) {
        String etiqueta = etiquetaDia(p.inici);
        // For the first programme, diaAnterior is null, so the first label is always added.
        if (!etiqueta.equals(diaAnterior)) {
          files.add(etiqueta);
          diaAnterior = etiqueta;
        }
        files.add(p);
      }
    }
    notifyDataSetChanged();
  }

  /** Com diem el dia: "Avui", "Demà" o la data de veres. */
  private String etiquetaDia(long inici) {
    int diesEndavant = diesDeDiferencia(inici);
    String data = diaCurt.format(new Date(inici));
    // Examples: a start today gives "Avui, 5 març", tomorrow gives "Demà, 6 març", and later days
    // get the full weekday and date.
    if (diesEndavant == 0)
      return "Avui, " + data;
    if (diesEndavant == 1)
      return "Demà, " + data;
    return diaLlarg.format(new Date(inici));
  }

  /** Dies d'avui fins a {@code inici}, fins a un màxim de 8. */
  private static int diesDeDiferencia(long inici) {
    // Days are counted by stepping "today" forward by calendar days. Comparing year and day of
    // year copes with month and year boundaries. A start before today never matches and gives 8.
    Calendar avui = Calendar.getInstance();
    Calendar dia = Calendar.getInstance();
    dia.setTimeInMillis(inici);
    // The loop is capped at 8 steps, so anything 8 or more days ahead, or in the past, returns 8.
    for (int i = 0; i < 8; i++) {
      if (avui.get(Calendar.YEAR) == dia.get(Calendar.YEAR) &&
          avui.get(Calendar.DAY_OF_YEAR) == dia.get(Calendar.DAY_OF_YEAR))
        return i;
      avui.add(Calendar.DAY_OF_YEAR, 1);
    }
    return 8;
  }

  /** Etiqueta del dia de la fila {@code posicio}, o "" si no hi és. */
  String dataDe(int posicio) {
    if (posicio < 0 || posicio >= files.size())
      return "";
    Object fila = files.get(posicio);
    if (fila instanceof Programa)
      return etiquetaDia(((Programa) fila).inici);
    return (String) fila;
  }

  /** Posició del primer programa, no de l'etiqueta; 0 si no n'hi ha. */
  int primerPrograma() {
    for (int i = 0; i < files.size(); i++)
      if (files.get(i) instanceof Programa)
        return i;
    // An empty list, or one with no programmes, returns 0. This is the same value as a list whose
    // first row is a programme, so 0 does not tell the two apart.
    return 0;
  }

  @Override
  public int getViewTypeCount() {
    // Two view types keep label rows and programme rows from being recycled into each other in
    // getView.
    return 2;
  }

  @Override
  public int getItemViewType(int posicio) {
    return files.get(posicio) instanceof Programa ? TIPUS_PROGRAMA : TIPUS_DIA;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  @Override
  public boolean isEnabled(int posicio) {
    // Label rows cannot be selected. Only programme rows are enabled.
    return getItemViewType(posicio) == TIPUS_PROGRAMA;
  }

  @Override
  public int getCount() {
    return files.size();
  }

  @Override
  public Object getItem(int posicio) {
    return files.get(posicio);
  }

  @Override
  public long getItemId(int posicio) {
    return posicio;
  }

  @Override
  public View getView(int posicio, View convertView, ViewGroup pare) {
    if (getItemViewType(posicio) == TIPUS_DIA) {
      View etiqueta = convertView != null
          ? convertView
          : inflater.inflate(R.layout.fila_dia, pare, false);
      ((TextView) etiqueta).setText((String) files.get(posicio));
      return etiqueta;
    }

    View fila = convertView != null
        ? convertView
        : inflater.inflate(R.layout.fila_programa, pare, false);

    Programa p = (Programa) files.get(posicio);
    // Bold is recomputed on every draw, so it follows the current time whenever a row is redrawn.
    boolean enMarxa = p.enMarxa(System.currentTimeMillis());

    TextView quan = fila.findViewById(R.id.prog_hora);
    TextView titol = fila.findViewById(R.id.prog_titol);

    quan.setText(hora.format(new Date(p.inici)) + " – " + hora.format(new Date(p.fi)));
    titol.setText(p.titol);

    // El programa en marxa va en negreta.
    titol.setTypeface(null, enMarxa ? Typeface.BOLD : Typeface.NORMAL);
    quan.setTypeface(null, enMarxa ? Typeface.BOLD : Typeface.NORMAL);
    return fila;
  }
}
