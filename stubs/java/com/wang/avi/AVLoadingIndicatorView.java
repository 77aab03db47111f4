/*
 * Stand-in for the AVLoadingIndicatorView library's loading spinner (not served): an
 * indeterminate ProgressBar does that work.
 */
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {
    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        // Indicator style attributes are ignored; the library draws the named indicator.
        super(context, attrs);
        setIndeterminate(true);
    }
}
