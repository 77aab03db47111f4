package com.norbera.common.Defines;

import android.content.Context;
import android.view.View;

import com.norbera.common.App;
import com.norbera.common.EPPopoverView;
import com.norbera.common.PopoverView;

import java.util.ArrayList;

/**
 * The filter popover of a list screen, laid over it. The popover exists from construction on, so
 * its filter state can be read before the screen is built.
 */
public class DefinesEPPopoverView extends DefinesView {

    private final EPPopoverView popover;
    private final ArrayList<String> names;
    private final ArrayList<String> values;
    private final int numPrimary;
    private final String table;

    /**
     * @param numPrimary   how many of the first filters are primary (at most one of them is on)
     * @param count        how many filters the popover shows
     * @param headerHeight height of the title bar the popover opens under, in pixels
     * @param bSetFilter   the screen sets the filters from its URN, so all start off
     */
    public DefinesEPPopoverView(Context context, ArrayList<String> names, ArrayList<String> values,
                                ArrayList<String> icons, ArrayList<Boolean> applicable, int numPrimary, int count,
                                int headerHeight, String table, boolean bSetFilter,
                                PopoverView.PopoverViewHandler handler) {
        this.names = names;
        this.values = values;
        this.numPrimary = numPrimary;
        this.table = table;
        popover = new EPPopoverView(context, handler, names, values, icons, applicable, numPrimary, count,
                                    headerHeight, table, bSetFilter);
    }

    public EPPopoverView GetPopover() {
        return popover;
    }

    public boolean IsPrimaryFilter(String name) {
        int index = names.indexOf(name);
        return index >= 0 && index < numPrimary;
    }

    /** prefix followed by the labels of the filters that are on, separated by ", ". */
    public String GetCurrentFilterString(String prefix) {
        StringBuilder text = new StringBuilder(prefix);
        String separator = "";
        for (int idx = 0; idx < names.size(); idx++) {
            if (App.data().getUserProfile().ItemExists(table, "filter", names.get(idx))) {
                text.append(separator).append(idx < values.size() ? values.get(idx) : names.get(idx));
                separator = ", ";
            }
        }
        return text.toString();
    }

    public void ClearAllFilters() {
        for (String name : names) {
            if (App.data().getUserProfile().ItemExists(table, "filter", name))
                App.data().getUserProfile().Remove(table, "filter", name);
        }
        popover.UpdateFilterState();
    }

    @Override
    public View BuildView(Context context) {
        return Styled(Detached(popover));
    }
}
