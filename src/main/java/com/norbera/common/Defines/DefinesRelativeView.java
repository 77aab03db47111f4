package com.norbera.common.Defines;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * DefinesViews stacked on top of each other, later ones above earlier ones (overlays such as a
 * popover or an activity indicator go last). Children are built when this view is built.
 */
public class DefinesRelativeView extends DefinesView {

    private final ArrayList<DefinesView> children = new ArrayList<DefinesView>();

    public DefinesRelativeView() {
    }

    /**
     * Adds a layer; it is built with the context given to BuildView, so setters called on it until
     * then still count.
     */
    public void AddDefinesView(DefinesView child, Context context) {
        if (child != null) children.add(child);
    }

    @Override
    protected boolean FillsParent() {
        for (DefinesView child : children) {
            if (child.FillsParent()) return true;
        }
        return false;
    }

    @Override
    public View BuildView(Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutWidth(), LayoutHeight()));

        for (DefinesView child : children) {
            View v = Detached(child.BuildView(context));
            if (v == null) continue;

            RelativeLayout.LayoutParams params;
            if (child.FillsParent()) {
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                         ViewGroup.LayoutParams.MATCH_PARENT);
            }
            else if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                params = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) v.getLayoutParams());
            }
            else if (v.getLayoutParams() != null) {
                params = new RelativeLayout.LayoutParams(v.getLayoutParams());
            }
            else {
                params = new RelativeLayout.LayoutParams(child.LayoutWidth(), child.LayoutHeight());
            }
            layout.addView(v, params);
        }

        return Styled(layout);
    }
}
