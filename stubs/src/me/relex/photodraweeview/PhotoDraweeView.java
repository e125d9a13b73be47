package me.relex.photodraweeview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Small replacement for the zoomable drawee view, which no registry serves: a Fresco drawee view
 * that draws its image scaled about its centre.
 */
public class PhotoDraweeView extends SimpleDraweeView {
    private float scale = 1f;

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the size of the loaded image; scaling about the view's centre needs no more of it. */
    public void update(int imageWidth, int imageHeight) {
        invalidate();
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
