/*
 * Draws an app object's picture scaled with FIT_XY to fill its bounds exactly, ignoring the
 * picture's proportions. With no drawable set it paints the whole bounds black instead of leaving
 * them transparent.
 */
package com.soltaren.hypermedia.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ImageView;

/**
 * An image in MTopLayout: an app object's picture stretched over the frame the engine gives it, or,
 * with no picture, a black letterbox bar.
 */
public class MImageView extends ImageView {

    public MImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            canvas.drawColor(Color.BLACK);
        } else {
            super.onDraw(canvas);
        }
    }
}
