package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norbera.common.Utils.EPUtility;

/**
 * A bar naming the preset filter a list was opened with; hidden when the handler says so.
 */
public class DefinesPrefilterBarView extends DefinesView {

    public interface DefinesPrefilterBarViewHandler {
        boolean isPrefilterBarHidden();

        String getPrefilterBarText();

        /** "#RRGGBB" */
        String getPrefilterBarColor();
    }

    private final DefinesPrefilterBarViewHandler handler;

    public DefinesPrefilterBarView(DefinesPrefilterBarViewHandler handler) {
        this.handler = handler;
    }

    @Override
    public View BuildView(Context context) {
        TextView bar = new TextView(context);
        bar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EPUtility.DP(36)));
        bar.setGravity(Gravity.CENTER);
        bar.setTextColor(Color.WHITE);
        bar.setTextSize(15);
        bar.setText(handler.getPrefilterBarText());
        bar.setBackgroundColor(Color.parseColor(handler.getPrefilterBarColor()));
        bar.setVisibility(handler.isPrefilterBarHidden() ? View.GONE : View.VISIBLE);
        return Styled(bar);
    }
}
