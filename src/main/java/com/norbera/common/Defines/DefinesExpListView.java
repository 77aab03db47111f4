package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An expandable list (groups with rows) whose adapter and clicks come from a
 * DefinesExpListViewHandler.
 */
public class DefinesExpListView extends DefinesView {

    public interface DefinesExpListViewHandler {
        View DefinesExpListViewGroupItemView(View convertView, int groupPosition, boolean isExpanded);

        View DefinesExpListViewItemView(View convertView, int groupPosition, int childPosition, boolean isLastChild);

        void DefinesExpListViewOnItemClick(View view, int groupPosition, int childPosition);

        void DefinesExpListViewOnItemLongClick(View view, int groupPosition, int childPosition);

        ExpandableListAdapter GetExpListViewAdapter();

        int NumDefinesExpListViewGroupItems();

        int NumDefinesExpListViewItems(int groupPosition);
    }

    private DefinesExpListViewHandler handler = null;
    private boolean bDividers = true;
    private ExpandableListView lv = null;

    public DefinesExpListView() {
    }

    public void SetHandler(DefinesExpListViewHandler handler) {
        this.handler = handler;
    }

    public void HideDividers() {
        bDividers = false;
        if (lv != null) {
            lv.setDivider(null);
            lv.setChildDivider(null);
        }
    }

    public void ExpandAll() {
        if (lv == null || lv.getExpandableListAdapter() == null) return;
        int groups = lv.getExpandableListAdapter().getGroupCount();
        for (int idx = 0; idx < groups; idx++) lv.expandGroup(idx);
    }

    public ExpandableListView GetLv() {
        return lv;
    }

    @Override
    protected boolean FillsParent() {
        return true;
    }

    @Override
    public View BuildView(Context context) {
        lv = new ExpandableListView(context);
        lv.setCacheColorHint(Color.TRANSPARENT);
        // Group rows draw their own arrows
        lv.setGroupIndicator(null);
        if (!bDividers) {
            lv.setDivider(null);
            lv.setChildDivider(null);
        }

        if (handler != null) {
            lv.setAdapter(handler.GetExpListViewAdapter());
            lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
                    handler.DefinesExpListViewOnItemClick(v, group, child);
                    return true;
                }
            });
            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    long packed = lv.getExpandableListPosition(position);
                    if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
                        return false;
                    handler.DefinesExpListViewOnItemLongClick(v, ExpandableListView.getPackedPositionGroup(packed),
                                                              ExpandableListView.getPackedPositionChild(packed));
                    return true;
                }
            });
        }

        return Styled(lv);
    }
}
