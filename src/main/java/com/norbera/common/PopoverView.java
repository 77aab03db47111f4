package com.norbera.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norbera.common.Utils.EPUtility;

/**
 * A panel that opens over the screen (below the title bar, at the right) and closes on a tap
 * outside it. It starts closed; Show opens it.
 */
public class PopoverView extends FrameLayout {

    /** Told when a button of the popover is pressed; its answer says whether the press counts. */
    public interface PopoverViewHandler {
        boolean PopoverButtonPress(String itemName, boolean bSelected);
    }

    protected final PopoverViewHandler handler;
    /** Holds the popover's content. */
    protected final LinearLayout panel;

    /** @param top distance of the panel from the top, in pixels (the title bar's height) */
    public PopoverView(Context context, PopoverViewHandler handler, int top) {
        super(context);
        this.handler = handler;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                   ViewGroup.LayoutParams.MATCH_PARENT));
        // Dims the whole screen with black at alpha 80 of 255. Together with the click listener
        // below, a tap anywhere on the dimmed area closes the popover.
        setBackgroundColor(Color.argb(80, 0, 0, 0));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Hide();
            }
        });

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = EPUtility.DP(8);
        panel.setPadding(pad, pad, pad, pad);
        // The panel consumes its own taps. Without this, a tap inside the panel would reach the
        // frame's listener and close the popover.
        panel.setClickable(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(EPUtility.DP(8));
        panel.setBackground(bg);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                               ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        // The top margin puts the panel just below the title bar. The other sides keep the 8dp
        // inset from the screen edges.
        params.setMargins(pad, top, pad, pad);
        addView(panel, params);

        setVisibility(View.GONE);
    }

    public void Show() {
        setVisibility(View.VISIBLE);
        // Moves the popover to the top of its parent's drawing order, so views added after it
        // cannot cover it.
        bringToFront();
    }

    public void Hide() {
        setVisibility(View.GONE);
    }
}
