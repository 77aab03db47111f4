package com.norbera.common.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Utils.EPUtility;

/**
 * A coloured banner naming an item's track (category) or parent session.
 */
public class TrackBannerItemView extends LinearLayout {

    /**
     * @param bgColor   "#RRGGBB" (an unreadable colour gives grey)
     * @param fontColor "#AARRGGBB" or "#RRGGBB"
     * @param showArrow whether the banner shows an arrow (it leads somewhere)
     */
    public TrackBannerItemView(Context context, String title, String bgColor, String fontColor, boolean showArrow) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                   ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = EPUtility.DP(15);
        setPadding(pad, EPUtility.DP(8), pad, EPUtility.DP(8));
        setBackgroundColor(ParseColor(bgColor, Color.GRAY));

        TextView tv = new TextView(context);
        tv.setText(title);
        tv.setTag("title");
        tv.setTextSize(14);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(ParseColor(fontColor, Color.WHITE));
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        addView(tv, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        if (showArrow) {
            ImageView arrow = new ImageView(context);
            arrow.setImageDrawable(DefinesView.GetDrawable(context, "arrow_w"));
            addView(arrow);
        }
    }

    private static int ParseColor(String color, int fallback) {
        try {
            return Color.parseColor(color);
        }
        catch (RuntimeException e) {
            return fallback;
        }
    }
}
