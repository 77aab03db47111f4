package com.norbera.common.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.norbera.common.Utils.EPUtility;

/**
 * The viewfinder over a camera preview: corner marks of a centred square where the code should be
 * held.
 */
public class ImageFindView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageFindView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(EPUtility.DP(4));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float side = Math.min(w, h) * 0.6f;
        float left = (w - side) / 2;
        float top = (h - side) / 2;
        float right = left + side;
        float bottom = top + side;
        float mark = side / 5;

        canvas.drawLine(left, top, left + mark, top, paint);
        canvas.drawLine(left, top, left, top + mark, paint);
        canvas.drawLine(right, top, right - mark, top, paint);
        canvas.drawLine(right, top, right, top + mark, paint);
        canvas.drawLine(left, bottom, left + mark, bottom, paint);
        canvas.drawLine(left, bottom, left, bottom - mark, paint);
        canvas.drawLine(right, bottom, right - mark, bottom, paint);
        canvas.drawLine(right, bottom, right, bottom - mark, paint);
    }
}
