package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.norbera.common.Utils.EPUtility;

/**
 * A list whose rows, adapter and clicks come from a DefinesListViewHandler.
 */
public class DefinesListView extends DefinesView {

    public interface DefinesListViewHandler {
        View DefinesListViewItemView(View convertView, ViewGroup parent, int index);

        void DefinesListViewOnItemClick(View view, int index);

        boolean DefinesListViewOnItemLongClick(View view, int index);

        BaseAdapter GetListViewAdapter();

        int NumDefinesListViewItems();
    }

    /**
     * A handler whose list has an alphabetic index (its adapter answers the section questions
     * through these methods).
     */
    public interface DefinesIndexedListViewHandler extends DefinesListViewHandler {
        int DefinesIndexedListViewPositionForSection(int section);

        int DefinesIndexedListViewSectionForPosition(int position);

        Object[] DefinesIndexedListViewSections();
    }

    private DefinesListViewHandler handler = null;
    private boolean bSeparator = true;
    private boolean bScrollFast = false;
    private boolean bStackFromBottom = false;
    private boolean bScrollFromBottom = false;
    private boolean bHeaderDivider = false;
    private boolean bClickable = true;
    private int transcriptMode = ListView.TRANSCRIPT_MODE_DISABLED;
    private ListView lv = null;

    public DefinesListView() {
    }

    /** @param separator whether rows are divided by a line */
    public DefinesListView(boolean separator) {
        bSeparator = separator;
    }

    public void SetHandler(DefinesListViewHandler handler) {
        this.handler = handler;
    }

    public void SetSeparator(boolean separator) {
        bSeparator = separator;
    }

    /** Shows the fast-scroll thumb (with the section index for an indexed handler). */
    public void SetScrollFast(boolean fast) {
        bScrollFast = fast;
    }

    public void SetStackFromBottom(boolean stack) {
        bStackFromBottom = stack;
    }

    /** Starts scrolled to the last row. */
    public void SetScrollFromBottom(boolean fromBottom) {
        bScrollFromBottom = fromBottom;
    }

    public void SetHeaderDivider(boolean divider) {
        bHeaderDivider = divider;
    }

    public void SetClickable(boolean clickable) {
        bClickable = clickable;
    }

    public void setTranscriptMode(int mode) {
        transcriptMode = mode;
    }

    public ListView GetLv() {
        return lv;
    }

    @Override
    protected boolean FillsParent() {
        return true;
    }

    @Override
    public View BuildView(Context context) {
        lv = new ListView(context);
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setClickable(bClickable);
        lv.setStackFromBottom(bStackFromBottom);
        lv.setHeaderDividersEnabled(bHeaderDivider);
        lv.setTranscriptMode(transcriptMode);
        lv.setFastScrollEnabled(bScrollFast);
        if (bSeparator) {
            lv.setDivider(new ColorDrawable(Color.LTGRAY));
            lv.setDividerHeight(EPUtility.DP(1));
        }
        else {
            lv.setDivider(null);
            lv.setDividerHeight(0);
        }

        if (handler != null) {
            BaseAdapter adapter = handler.GetListViewAdapter();
            lv.setAdapter(adapter);
            if (bScrollFromBottom && adapter != null && adapter.getCount() > 0)
                lv.setSelection(adapter.getCount() - 1);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    handler.DefinesListViewOnItemClick(v, position);
                }
            });
            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    return handler.DefinesListViewOnItemLongClick(v, position);
                }
            });
        }

        return Styled(lv);
    }
}
