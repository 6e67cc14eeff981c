package media.larapita.iptv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dibuixa una rodeta que gira mentre el vídeo carrega.
 *
 * <p>S'anima sola mentre és visible i s'atura quan no ho és.
 */
final class Rodeta extends View {

    private static final float ARC = 100f;
    private static final float PAS = 3f;

    private final Paint fluix = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint viu = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF caixa = new RectF();
    private float graus = 0f;

    public Rodeta(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 6 dp converted to pixels, so the thickness is the same on every screen density.
        float gruix = 6f * getResources().getDisplayMetrics().density;

        fluix.setStyle(Paint.Style.STROKE);
        fluix.setStrokeWidth(gruix);
        fluix.setColor(Color.argb(60, 47, 111, 237));       // fons translúcid del mateix blau

        viu.setStyle(Paint.Style.STROKE);
        viu.setStrokeWidth(gruix);
        viu.setStrokeCap(Paint.Cap.ROUND);
        viu.setColor(Color.rgb(47, 111, 237));
    }

    /** Calcula l'àrea on es dibuixa: un quadrat centrat dins la vista. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insets by half the stroke plus 1 px, because a stroke is drawn centred on the arc and
        // would otherwise be clipped at the edges.
        float marge = viu.getStrokeWidth() / 2f + 1f;
        float quadrat = Math.min(w, h);
        float esquerra = (w - quadrat) / 2f;
        float dalt = (h - quadrat) / 2f;
        caixa.set(esquerra + marge, dalt + marge,
                esquerra + quadrat - marge, dalt + quadrat - marge);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawArc(caixa, 0f, 360f, false, fluix);
        // A 100° arc over the faint full ring; its start angle moves 3° per frame.
        canvas.drawArc(caixa, graus, ARC, false, viu);

        // Stops requesting frames when hidden, so the animation does not keep the UI thread busy.
        // The modulo keeps the angle between 0 and 360.
        if (getVisibility() == VISIBLE) {
            graus = (graus + PAS) % 360f;
            postInvalidateOnAnimation();                    // el següent quadre sense jugar amb temporitzadors
        }
    }

    /** Torna a animar quan es fa visible. */
    @Override
    protected void onVisibilityChanged(View canviada, int visibilitat) {
        super.onVisibilityChanged(canviada, visibilitat);
        // onDraw stopped the loop while hidden, so restarting the loop needs an explicit frame
        // request.
        if (visibilitat == VISIBLE) postInvalidateOnAnimation();
    }
}
