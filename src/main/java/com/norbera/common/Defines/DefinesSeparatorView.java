package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.norbera.common.App;
import com.norbera.common.Utils.EPUtility;

/**
 * A thin line between two parts of a screen, in the foreground colour at low strength.
 */
public class DefinesSeparatorView extends DefinesView {

    @Override
    public View BuildView(Context context) {
        View line = new View(context);
        line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EPUtility.DP(1)));
        int fg = Color.parseColor(App.data().defines().EP_FOREGROUND_COLOR);
        line.setBackgroundColor(Color.argb(60, Color.red(fg), Color.green(fg), Color.blue(fg)));
        return Styled(line);
    }
}
