package com.norbera.common.Defines;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A plain area whose content the handler builds (a form, a camera preview).
 */
public class DefinesBasicView extends DefinesView {

    public interface DefinesBasicViewHandler {
        View DefinesBasicViewItemView();
    }

    private DefinesBasicViewHandler handler = null;

    public void SetHandler(DefinesBasicViewHandler handler) {
        this.handler = handler;
    }

    @Override
    protected boolean FillsParent() {
        return true;
    }

    @Override
    public View BuildView(Context context) {
        FrameLayout frame = new FrameLayout(context);
        if (handler != null) {
            View content = Detached(handler.DefinesBasicViewItemView());
            if (content != null) {
                frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        return Styled(frame);
    }
}
