/*
 * Sizes a video frame. Outside full-screen mode its height is 9/16 of the given width; in
 * full-screen mode it takes the whole height offered. On each measure pass it also resizes the
 * child with id superficie to the largest centred 16:9 box that fits. plena() switches mode and
 * requests a new layout only when the value actually changes.
 */
package media.larapita.iptv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Marc del vídeo: 16:9 de l'amplada o, a pantalla plena, tot l'espai; la superfície hi queda en 16:9 i centrada.
 */
public final class MarcVideo extends FrameLayout
{
    private boolean plena;

    public MarcVideo(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    void plena(boolean plena)
    {
        if (this.plena == plena) return;
        this.plena = plena;
        requestLayout();
    }

    boolean esPlena()
    {
        return plena;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int amplada = MeasureSpec.getSize(widthMeasureSpec);
        // Outside full-screen, a width of 1920 gives a height of 1080, so the surface fills the
        // frame exactly.
        int alcada = plena ? MeasureSpec.getSize(heightMeasureSpec) : amplada * 9 / 16;

        View superficie = findViewById(R.id.superficie);
        if (superficie != null)
        {
            int w = amplada;
            int h = amplada * 9 / 16;
            // Example: a full-screen frame of 1600x800 gives h = 900, which is more than 800, so w
            // = 1422, h = 800, leaving bars at both sides.
            if (h > alcada) // no hi cap d'alçada: s'ajusta a l'alçada
            {
                w = alcada * 16 / 9;
                h = alcada;
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) superficie.getLayoutParams();
            // The params are set only when they differ, because setLayoutParams requests another
            // layout and would keep re-triggering measurement.
            if (lp.width != w || lp.height != h || lp.gravity != Gravity.CENTER)
            {
                lp.width = w;
                lp.height = h;
                lp.gravity = Gravity.CENTER;
                superficie.setLayoutParams(lp);
            }
        }

        // EXACTLY makes the frame take this size regardless of what the parent offered.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(amplada, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(alcada, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
