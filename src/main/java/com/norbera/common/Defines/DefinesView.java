package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.Manifest.NorbeRaElement;
import com.norbera.common.Utils.FilesUtil;

/**
 * Base of the views a screen is described with. Setters store values; BuildView turns the
 * description into Android views, and GetView returns what was built last.
 */
public abstract class DefinesView {

    /** The element this view was described by, when it came from an event XML file. */
    protected NorbeRaElement elem = null;
    /** The view built last; null before BuildView. */
    protected View view = null;

    /**
     * A null field (or a textSize of 0) means "not set". Styled then leaves the view's own
     * default.
     */
    private Integer backgroundColor = null;
    private int[] padding = null;
    private Integer gravity = null;
    private int textSize = 0;
    private Boolean bWidthWrap = null;
    private Boolean bHeightWrap = null;

    public DefinesView() {
    }

    public DefinesView(NorbeRaElement elem) {
        this.elem = elem;
    }

    public abstract View BuildView(Context context);

    public View GetView() {
        return view;
    }

    public void SetBackgroundColor(int color) {
        backgroundColor = color;
        // Also changes a view that is already built. SetGravity and SetTextSize only take effect
        // on the next build.
        if (view != null) view.setBackgroundColor(color);
    }

    public void SetPadding(int left, int top, int right, int bottom) {
        padding = new int[] {left, top, right, bottom};
        if (view != null) view.setPadding(left, top, right, bottom);
    }

    public void SetGravity(int gravity) {
        this.gravity = gravity;
    }

    /** Text size in sp, for views that show text. */
    public void SetTextSize(int size) {
        textSize = size;
    }

    public void SetWidthWrap(boolean wrap) {
        bWidthWrap = wrap;
    }

    public void SetHeightWrap(boolean wrap) {
        bHeightWrap = wrap;
    }

    /** True for views that take the room their container has left (lists, web pages). */
    protected boolean FillsParent() {
        return false;
    }

    /** Width a container gives this view: match unless SetWidthWrap(true). */
    protected int LayoutWidth() {
        // An unset (null) bWidthWrap counts as false, so the width matches the parent.
        return Boolean.TRUE.equals(bWidthWrap) ? ViewGroup.LayoutParams.WRAP_CONTENT
                                               : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /** Height a container gives this view: as set, else match for views that fill, wrap otherwise. */
    protected int LayoutHeight() {
        // For example, a web view (FillsParent true) without SetHeightWrap gets MATCH_PARENT, and
        // a title view gets WRAP_CONTENT.
        boolean wrap = (bHeightWrap != null) ? bHeightWrap : !FillsParent();
        return wrap ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /** Applies the stored background, padding, gravity and text size to a built view and keeps it. */
    protected View Styled(View v) {
        if (backgroundColor != null) v.setBackgroundColor(backgroundColor);
        if (padding != null) v.setPadding(padding[0], padding[1], padding[2], padding[3]);
        if (gravity != null) {
            // Gravity reaches only LinearLayouts and TextViews (buttons included). Other views
            // ignore it.
            if (v instanceof LinearLayout) ((LinearLayout) v).setGravity(gravity);
            else if (v instanceof TextView) ((TextView) v).setGravity(gravity);
        }
        // TextView.setTextSize(float) reads the value as sp.
        if (textSize > 0 && v instanceof TextView) ((TextView) v).setTextSize(textSize);
        // GetView returns what this last saw, so a subclass must pass its view through Styled for
        // GetView to work.
        view = v;
        return v;
    }

    /** Takes a view out of the layout it was put in before, so it can be added again. */
    protected static View Detached(View v) {
        // A view may have only one parent. Adding it to a second layout without this throws
        // IllegalStateException.
        if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        return v;
    }

    /**
     * The art with this name: the drawable resource of that name, else FilesUtil.getBitmap(name);
     * null when neither exists.
     */
    public static Drawable GetDrawable(Context context, String name) {
        if (name == null || name.length() == 0) return null;
        int resId = FilesUtil.getDrawableResource(name);
        // A resource of this name wins over a stored file of the same name. A resId of 0 means no
        // resource was found.
        if (resId != 0) return context.getResources().getDrawable(resId);
        Bitmap bmp = FilesUtil.getBitmap(name);
        return (bmp == null) ? null : new BitmapDrawable(context.getResources(), bmp);
    }
}
