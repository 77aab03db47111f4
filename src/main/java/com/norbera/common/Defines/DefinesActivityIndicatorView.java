package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norbera.common.Utils.EPUtility;

/**
 * A busy overlay: a spinner with a header and a label over a dimmed screen. It starts hidden;
 * SetVisible shows it.
 */
public class DefinesActivityIndicatorView extends DefinesView {

    private String header = "";
    private String label = "";
    private boolean bVisible = false;
    private TextView headerTv = null;
    private TextView labelTv = null;

    public void SetHeader(String header) {
        this.header = (header == null) ? "" : header;
        if (headerTv != null) Show(headerTv, this.header);
    }

    public void SetLabel(String label) {
        this.label = (label == null) ? "" : label;
        if (labelTv != null) Show(labelTv, this.label);
    }

    public void SetVisible(boolean visible) {
        bVisible = visible;
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public View BuildView(Context context) {
        FrameLayout overlay = new FrameLayout(context);
        overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                           ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setBackgroundColor(Color.argb(100, 0, 0, 0));
        // Swallows taps on the screen below while busy
        overlay.setClickable(true);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = EPUtility.DP(20);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(200, 0, 0, 0));
        bg.setCornerRadius(EPUtility.DP(10));
        box.setBackground(bg);

        headerTv = new TextView(context);
        headerTv.setTextColor(Color.WHITE);
        headerTv.setTypeface(Typeface.DEFAULT_BOLD);
        headerTv.setTextSize(17);
        Show(headerTv, header);
        box.addView(headerTv);

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        box.addView(spinner);

        labelTv = new TextView(context);
        labelTv.setTextColor(Color.WHITE);
        labelTv.setTextSize(14);
        Show(labelTv, label);
        box.addView(labelTv);

        overlay.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        overlay.setVisibility(bVisible ? View.VISIBLE : View.GONE);
        return Styled(overlay);
    }

    private static void Show(TextView tv, String text) {
        tv.setText(text);
        tv.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
