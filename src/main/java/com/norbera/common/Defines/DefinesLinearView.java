package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A row or column of DefinesViews. Children are built when this view is built; a child that
 * fills its parent (a list, a web page) takes the room the others leave.
 */
public class DefinesLinearView extends DefinesView {

    private final boolean bHorizontal;
    private final ArrayList<DefinesView> children = new ArrayList<DefinesView>();

    public DefinesLinearView(boolean horizontal) {
        bHorizontal = horizontal;
    }

    public void AddDefinesView(DefinesView child) {
        if (child != null) children.add(child);
    }

    /** Background colour as "#AARRGGBB" or "#RRGGBB". */
    public void SetBackgroundColor(String color) {
        SetBackgroundColor(Color.parseColor(color));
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
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(bHorizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutWidth(), LayoutHeight()));

        for (DefinesView child : children) {
            View v = Detached(child.BuildView(context));
            if (v == null) continue;

            LinearLayout.LayoutParams params;
            if (child.FillsParent()) {
                // Takes the room left along the orientation
                params = bHorizontal
                        ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
                        : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
            }
            else if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                params = (LinearLayout.LayoutParams) v.getLayoutParams();
            }
            else if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                params = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) v.getLayoutParams());
            }
            else if (v.getLayoutParams() != null) {
                params = new LinearLayout.LayoutParams(v.getLayoutParams());
            }
            else {
                params = new LinearLayout.LayoutParams(
                        bHorizontal ? ViewGroup.LayoutParams.WRAP_CONTENT : child.LayoutWidth(),
                        child.LayoutHeight());
            }
            layout.addView(v, params);
        }

        return Styled(layout);
    }
}
