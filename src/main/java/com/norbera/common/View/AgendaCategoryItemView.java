package com.norbera.common.View;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Utils.EPUtility;

/**
 * A row of the agenda's category list: the category name and an arrow.
 */
public class AgendaCategoryItemView {

    private static final String TAG = "AgendaCategoryItemView";

    /** The row for title, reusing convertView when it is such a row. */
    public static View getView(Context context, View convertView, ViewGroup parent, String title) {
        LinearLayout row;
        if (convertView instanceof LinearLayout && TAG.equals(convertView.getTag())) {
            row = (LinearLayout) convertView;
        }
        else {
            row = new LinearLayout(context);
            row.setTag(TAG);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(EPUtility.DP(56));
            int pad = EPUtility.DP(15);
            row.setPadding(pad, EPUtility.DP(10), pad, EPUtility.DP(10));

            TextView tv = new TextView(context);
            tv.setTag("title");
            tv.setTextSize(18);
            tv.setTextColor(Color.parseColor(App.data().defines().EP_FOREGROUND_COLOR));
            row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

            ImageView arrow = new ImageView(context);
            arrow.setImageDrawable(DefinesView.GetDrawable(context, "arrow"));
            row.addView(arrow);
        }
        ((TextView) row.findViewWithTag("title")).setText(title);
        return row;
    }
}
