package com.norbera.common.View;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.Utils.EPUtility;

/**
 * A text button with rounded corners, filled with one colour, edged with a second and filled with
 * a third while pressed.
 */
public class RoundedButtonView extends TextView {

    /**
     * @param width  in dp
     * @param height in dp
     */
    public RoundedButtonView(Context context, View.OnClickListener listener, int fillColor, int edgeColor,
                             int pressedColor, int width, int height) {
        super(context);
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] {android.R.attr.state_pressed}, Shape(pressedColor, edgeColor));
        bg.addState(new int[] {}, Shape(fillColor, edgeColor));
        setBackground(bg);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        setMinWidth(EPUtility.DP(width));
        setMinHeight(EPUtility.DP(height));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                         LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = EPUtility.DP(5);
        params.setMargins(margin, 0, margin, 0);
        setLayoutParams(params);
        setClickable(true);
        setOnClickListener(listener);
    }

    public void SetTextColor(int color) {
        setTextColor(color);
    }

    private static GradientDrawable Shape(int fill, int edge) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setStroke(EPUtility.DP(1), edge);
        shape.setCornerRadius(EPUtility.DP(6));
        return shape;
    }
}
