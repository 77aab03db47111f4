package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

/**
 * Header of an editing screen: Cancel on the left (tag "results:cancel"), the title in the middle
 * and Done on the right (tag "results:done"); both buttons go to the click listener.
 */
public class DefinesTitleDoneCancelHeaderView extends DefinesView {

    private final View.OnClickListener listener;
    private String text = "";

    public DefinesTitleDoneCancelHeaderView(Context context, View.OnClickListener listener) {
        this.listener = listener;
    }

    public void SetText(String text) {
        this.text = (text == null) ? "" : text;
    }

    @Override
    public View BuildView(Context context) {
        int bg = Color.parseColor(App.data().defines().HEADER_COLOR);
        int fg = EPUtility.ColorIsLight(bg) ? Color.BLACK : Color.WHITE;

        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EPUtility.DP(50)));
        layout.setBackgroundColor(bg);

        TextView cancel = Button(context, EPLocal.getString(13), "results:cancel", fg);
        RelativeLayout.LayoutParams left = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layout.addView(cancel, left);

        TextView done = Button(context, EPLocal.getString(26), "results:done", fg);
        RelativeLayout.LayoutParams right = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(done, right);

        TextView title = new TextView(context);
        title.setText(text);
        title.setTextColor(fg);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER);
        title.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels - EPUtility.DP(180));
        RelativeLayout.LayoutParams center = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        center.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(title, center);

        return Styled(layout);
    }

    private TextView Button(Context context, String label, String tag, int color) {
        // a Button: the screen keeps the Done button it was handed (DateTimeActivity.doneButton)
        TextView button = new Button(context);
        button.setBackground(null);
        button.setAllCaps(false);
        int pad = EPUtility.DP(10);
        button.setPadding(pad, 0, pad, 0);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setText(label);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        button.setTag(tag);
        button.setOnClickListener(listener);
        return button;
    }
}
