package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norbera.common.App;
import com.norbera.common.Utils.EPUtility;

/**
 * One button of an item's handout row (comment, credit, schedule, ...). Its icons come from the
 * subclass by state: enabled, disabled and selected (pressed). A tap goes to the handler, whose
 * answer is the button's new state.
 */
public abstract class DefinesHandoutButton extends DefinesView {

    public interface DefinesHandoutButtonHandler {
        /**
         * @param name      the button's name ("schedule", "comment", ...)
         * @param index     the button's current state (0 = off)
         * @param itemIndex the button's position in its row
         * @return the button's new state
         */
        int OnHandoutButtonClick(String name, int index, int itemIndex);
    }

    public interface DefinesHandoutButtonInterface {
        String GetIconEnabledName(int index);

        String GetIconDisabledName(int index);

        String GetIconSelName(int index);
    }

    // The icon names of DefinesHandoutButtonInterface, which every subclass implements
    public abstract String GetIconEnabledName(int index);

    public abstract String GetIconDisabledName(int index);

    public abstract String GetIconSelName(int index);

    /** Spoken description of the button. */
    protected String talkBack = "";

    private final DefinesHandoutButtonHandler handler;
    private final boolean bEnabled;
    private final String tid;
    private final boolean bShowViaPrefs;
    private int state;
    private int itemIndex = 0;
    private ImageView button = null;

    /**
     * @param enabled     whether the button can be tapped
     * @param tid         the button's name, handed to the handler
     * @param state       the starting state, handed to the icon getters
     * @param showViaPrefs whether the defines may hide the button (EP_HIDE_ALL_&lt;TID&gt;_HANDOUTS)
     */
    public DefinesHandoutButton(DefinesHandoutButtonHandler handler, boolean enabled, String tid, int state,
                                boolean showViaPrefs) {
        this.handler = handler;
        this.bEnabled = enabled;
        this.tid = tid;
        this.state = state;
        this.bShowViaPrefs = showViaPrefs;
    }

    /** Whether this button is left out of its row. */
    boolean IsHidden() {
        return bShowViaPrefs
               && App.data().getDefine("EP_HIDE_ALL_" + tid.toUpperCase() + "_HANDOUTS").equals("true");
    }

    void SetItemIndex(int index) {
        itemIndex = index;
    }

    @Override
    public View BuildView(Context context) {
        button = new ImageView(context);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTag(tid);
        int size = EPUtility.DP(44);
        button.setLayoutParams(new LinearLayout.LayoutParams(0, size, 1.0f));
        button.setMinimumWidth(size);
        if (talkBack != null && talkBack.length() > 0) button.setContentDescription(talkBack);
        button.setEnabled(bEnabled);
        ShowState(context);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler == null) return;
                state = handler.OnHandoutButtonClick(tid, state, itemIndex);
                ShowState(v.getContext());
            }
        });
        return Styled(button);
    }

    private void ShowState(Context context) {
        StateListDrawable icons = new StateListDrawable();
        AddState(icons, new int[] {-android.R.attr.state_enabled}, GetDrawable(context, GetIconDisabledName(state)));
        AddState(icons, new int[] {android.R.attr.state_pressed}, GetDrawable(context, GetIconSelName(state)));
        AddState(icons, new int[] {}, GetDrawable(context, GetIconEnabledName(state)));
        button.setImageDrawable(icons);
        button.setActivated(state != 0);
    }

    private static void AddState(StateListDrawable icons, int[] states, Drawable icon) {
        if (icon != null) icons.addState(states, icon);
    }
}
