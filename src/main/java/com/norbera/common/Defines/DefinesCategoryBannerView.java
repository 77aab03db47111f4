package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norbera.common.App;

/**
 * A section heading in bold on the banner colour.
 */
public class DefinesCategoryBannerView extends DefinesView {

    private final String text;
    private final String textColor;

    /** @param textColor "#RRGGBB" */
    public DefinesCategoryBannerView(String text, String textColor) {
        this.text = (text == null) ? "" : text;
        this.textColor = textColor;
    }

    @Override
    public View BuildView(Context context) {
        TextView tv = new TextView(context);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                      ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setText(text);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(Color.parseColor(textColor));
        tv.setBackgroundColor(App.data().defines().BANNER_COLOR);
        return Styled(tv);
    }
}
