package com.norbera.common.Defines;

import android.content.Context;
import android.view.View;

import com.norbera.common.PopoverView;

/**
 * A popover laid over a screen; GetPopover opens it once built.
 */
public class DefinesPopoverView extends DefinesView {

    private PopoverView popover = null;

    @Override
    public View BuildView(Context context) {
        popover = new PopoverView(context, null, 0);
        return Styled(popover);
    }

    public PopoverView GetPopover() {
        return popover;
    }
}
