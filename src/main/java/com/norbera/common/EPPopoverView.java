package com.norbera.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

/**
 * The filter popover of a list: one toggle button per filter. A filter that is on is kept in the
 * user profile as item (table, "filter", name), so lists (and later visits) can read it. The
 * first filters are the primary ones, of which at most one is on.
 */
public class EPPopoverView extends PopoverView {

    private final ArrayList<String> names;
    private final ArrayList<String> values;
    private final int numPrimary;
    private final String table;
    private final ArrayList<View> buttons = new ArrayList<View>();
    private boolean bNewMsgAutoUnfilter = false;

    /**
     * @param names      filter names (stored in the profile)
     * @param values     button labels
     * @param icons      art names of the button icons
     * @param applicable whether each filter can be used (others are shown disabled)
     * @param numPrimary how many of the first filters are primary
     * @param count      how many filters are shown
     * @param top        distance of the panel from the top, in pixels
     * @param bSetFilter the screen sets the filters itself, so all start off
     */
    public EPPopoverView(Context context, PopoverViewHandler handler, ArrayList<String> names,
                         ArrayList<String> values, ArrayList<String> icons, ArrayList<Boolean> applicable,
                         int numPrimary, int count, int top, String table, boolean bSetFilter) {
        super(context, handler, top);
        this.names = names;
        this.values = values;
        this.numPrimary = numPrimary;
        this.table = table;

        // Buttons are made for the first min(count, names.size()) filters only; later names have
        // no button but are still stored and checked.
        for (int idx = 0; idx < count && idx < names.size(); idx++) {
            // A filter with no applicable entry counts as usable.
            boolean usable = idx >= applicable.size() || applicable.get(idx);
            View button = Button(context, idx, idx < icons.size() ? icons.get(idx) : "");
            button.setEnabled(usable);
            button.setAlpha(usable ? 1.0f : 0.4f);
            buttons.add(button);
            panel.addView(button);
        }

        // Every name is cleared, including names past count that have no button.
        if (bSetFilter) {
            for (String name : names) Store(name, false);
        }
        UpdateFilterState();
    }

    private View Button(Context context, final int index, String icon) {
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER_VERTICAL);
        int pad = EPUtility.DP(8);
        button.setPadding(pad, pad, EPUtility.DP(16), pad);
        // The tag holds the filter name; UpdateFilterState reads it back to find the button's
        // state.
        button.setTag(names.get(index));
        button.setMinimumWidth(EPUtility.DP(180));

        ImageView iv = new ImageView(context);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setImageDrawable(DefinesView.GetDrawable(context, icon));
        int size = EPUtility.DP(28);
        button.addView(iv, new LinearLayout.LayoutParams(size, size));

        TextView tv = new TextView(context);
        tv.setText(index < values.size() ? values.get(index) : names.get(index));
        tv.setTextSize(16);
        tv.setTextColor(Color.BLACK);
        tv.setPadding(pad, 0, 0, 0);
        button.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                         ViewGroup.LayoutParams.WRAP_CONTENT));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = names.get(index);
                // The new state is the opposite of what the profile holds now, not of the button's
                // look.
                boolean select = !IsOn(name);
                if (handler != null) handler.PopoverButtonPress(name, select);
                else ButtonPress(v.getContext(), name, select);
                // Runs after either path, because a handler may store the filter itself.
                UpdateFilterState();
            }
        });
        return button;
    }

    /** Turns filter item on or off; false when the popover has no such filter. */
    public boolean ButtonPress(Context context, String item, boolean selected) {
        int index = names.indexOf(item);
        if (index < 0) return false;
        // Back from a conversation, the new-message filter would hide the one just read
        if (bNewMsgAutoUnfilter && item.equals("newmsg")) selected = false;
        // Turning a primary filter on turns the other primaries off. With numPrimary 2, turning on
        // filter 1 removes filter 0. Turning a filter off, or a non-primary one, leaves the others
        // alone.
        if (selected && index < numPrimary) {
            for (int idx = 0; idx < numPrimary && idx < names.size(); idx++) {
                if (idx != index) Store(names.get(idx), false);
            }
        }
        Store(item, selected);
        UpdateFilterState();
        return true;
    }

    public void setNewMsgAutoUnfilter(boolean on) {
        bNewMsgAutoUnfilter = on;
    }

    /** Names of the primary filters that are on, into out (as many as fit); true if any. */
    public boolean GetActivePrimaryFilter(String[] out) {
        // Counts every active primary filter, even those that do not fit in out. An out of length
        // 0 still returns true when one is on.
        int found = 0;
        for (int idx = 0; idx < numPrimary && idx < names.size(); idx++) {
            if (IsOn(names.get(idx))) {
                if (found < out.length) out[found] = names.get(idx);
                found++;
            }
        }
        return found > 0;
    }

    public boolean FilterActive() {
        for (String name : names) {
            if (IsOn(name)) return true;
        }
        return false;
    }

    /** Shows each button as on or off, as the profile has it. */
    public void UpdateFilterState() {
        for (View button : buttons) {
            boolean on = IsOn((String) button.getTag());
            button.setSelected(on);
            // Selected buttons get the banner color at alpha 60 of 255 as a light tint.
            button.setBackgroundColor(on ? Color.argb(60, Color.red(App.data().defines().BANNER_COLOR),
                                                      Color.green(App.data().defines().BANNER_COLOR),
                                                      Color.blue(App.data().defines().BANNER_COLOR))
                                         : Color.TRANSPARENT);
        }
    }

    private boolean IsOn(String name) {
        // A filter is on when its item exists; the stored value is never read.
        return App.data().getUserProfile().ItemExists(table, "filter", name);
    }

    private void Store(String name, boolean on) {
        UserProfile up = App.data().getUserProfile();
        if (on) {
            // The existence check keeps a single row per filter. The row is stored with perm priv,
            // idx "0" and value "true".
            if (!up.ItemExists(table, "filter", name)) up.AddWithPerm("priv", table, "filter", name, "0", "store", "true");
        }
        else if (up.ItemExists(table, "filter", name)) {
            up.Remove(table, "filter", name);
        }
    }

    /**
     * Adds the table's own filters (the selections of its filter URN, when filtering is on for
     * it) after the given ones and marks every filter usable.
     */
    public static void FillFilters(String table, ArrayList<String> names, ArrayList<String> values,
                                   ArrayList<String> icons, ArrayList<Boolean> applicable) {
        String[] urn = new String[1];
        ArrayList<String> selections = new ArrayList<String>();
        // A selections list whose length is not a multiple of 3 adds no filters at all.
        if (FILTERING_ENABLED(table) && FILTER_URN(table, urn)
            && EPUtility.ParseURN(urn[0], "selections", table, selections) && selections.size() % 3 == 0) {
            // Triplets: display name, field, default
            for (int idx = 0; idx + 2 < selections.size(); idx += 3) {
                // The field becomes the stored filter name; the display name becomes the button
                // label.
                names.add(selections.get(idx + 1));
                values.add(selections.get(idx));
                icons.add("menu_filter_sel");
            }
        }
        // Rebuilt from scratch with one TRUE per name, given or added, so earlier values are
        // discarded.
        applicable.clear();
        for (int idx = 0; idx < names.size(); idx++) applicable.add(Boolean.TRUE);
    }

    /** Whether the defines turn filtering on for table (EP_ENABLE_&lt;TABLE&gt;_FILTERING). */
    public static boolean FILTERING_ENABLED(String table) {
        // Only the exact string "true" turns filtering on.
        return App.data().getDefine("EP_ENABLE_" + table.toUpperCase() + "_FILTERING").equals("true");
    }

    /** The table's filter URN (EP_&lt;TABLE&gt;_FILTER_URN) into out[0]; false when it has none. */
    public static boolean FILTER_URN(String table, String[] out) {
        return App.data().defines().tableHasFilterUrn(table, out);
    }
}
