package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.norbera.common.App;

/**
 * A line of text in the foreground colour.
 */
public class DefinesTextView extends DefinesView {

    private String text = "";

    public void SetText(String text) {
        this.text = (text == null) ? "" : text;
        if (view != null) ((TextView) view).setText(this.text);
    }

    @Override
    public View BuildView(Context context) {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.parseColor(App.data().defines().EP_FOREGROUND_COLOR));
        tv.setText(text);
        return Styled(tv);
    }
}
