/*
 * Builds a full-width, wrap-height TextView that shows the stored title in bold unless another
 * typeface is set. The color is the one given to SetTextColor, or else the defines'
 * EP_FOREGROUND_COLOR, and Styled then applies the base class's background, padding, gravity and
 * text size.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norbera.common.App;

/**
 * An item's title as a heading.
 */
public class DefinesTitleView extends DefinesView {

    private String title = "";
    /**
     * Null means no color was set, so BuildView reads EP_FOREGROUND_COLOR from the current defines
     * each time it builds.
     */
    private Integer textColor = null;
    private Typeface typeface = Typeface.DEFAULT_BOLD;

    public void SetTitle(String title) {
        // A null title is stored as "", so setText never receives null.
        this.title = (title == null) ? "" : title;
    }

    public void SetTextColor(int color) {
        textColor = color;
    }

    public void SetTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public View BuildView(Context context) {
        TextView tv = new TextView(context);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                      ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setText(title);
        tv.setTextColor(textColor != null ? textColor : Color.parseColor(App.data().defines().EP_FOREGROUND_COLOR));
        tv.setTypeface(typeface);
        return Styled(tv);
    }
}
