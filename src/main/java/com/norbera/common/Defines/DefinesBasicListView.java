/*
 * Builds a clickable Android ListView whose rows come from a DefinesBasicListViewHandler, which
 * supplies the item count, each row's text and icon string, and receives row clicks. BuildView
 * asks the handler for every index in order and fills two parallel lists, one of texts and one of
 * icons, which it gives to MoreAdapter, so row positions match handler indexes. The handler can be
 * passed to the constructor or set later with SetHandler, but it must be set before BuildView or
 * no view is produced.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norbera.common.Adapter.MoreAdapter;
import com.norbera.common.Manifest.NorbeRaElement;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

public class DefinesBasicListView extends DefinesView{

    /**
     * Supplies the row data and click handling; a null value makes BuildView return null.
     */
    private DefinesBasicListViewHandler handler;



    //
    // Constructor
    public DefinesBasicListView() {
        super();
    }
    public DefinesBasicListView(NorbeRaElement elem) {
        super(elem);
    }

    public DefinesBasicListView(NorbeRaElement elem, DefinesBasicListViewHandler handler) {
        super(elem);
        this.handler = handler;
    }

    //
    // SetHandler
    public void SetHandler(DefinesBasicListViewHandler handler) {
        this.handler = handler;
    }

    //
    // BuildView
    public View BuildView(Context context) {
        // Callers must handle a null view when no handler has been set.
        if (handler == null) return null;

        //
        // Build arrays from handler
        ArrayList<String> values = new ArrayList<String>();
        // Kept the same length as values, with one entry per index, so MoreAdapter can pair each
        // text with its icon by position.
        ArrayList<String> imageArray = new ArrayList<String>();
        int num = handler.NumDefinesListViewItems();
        for (int idx = 0; idx < num; idx++) {
            //
            // Name
            values.add(handler.DefinesListViewText(idx));

            //
            // Icon
            String icon = handler.DefinesListViewIcon(idx);
            // The handler must return a non-null icon string. Every non-empty string is stored
            // unchanged, whether it is a URL or a package icon name, and an empty string keeps the
            // slot so later rows stay aligned.
            if (icon.startsWith("http")) imageArray.add(icon);  // Remote webIcon
            else if (icon.length() > 0) imageArray.add(icon); // App package icon
            else imageArray.add(""); // No icon
        }

        //
        // ListView
        ListView listView = new ListView(context);
        listView.setClickable(true);
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setId(100);

        //
        // Set up adapter
        MoreAdapter adapter = new MoreAdapter(values, imageArray);
        listView.setAdapter(adapter);

        //
        // Set up ListItemClick Listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                LogUtil.i("NorbeRaActivity","onItemClick()");
                // The position matches the index that was passed to DefinesListViewText, because
                // the adapter lists were filled in handler order.
                handler.DefinesListViewOnItemClick(v, position);
            }
        });

        return listView;
    }

    //
    // DefinesBasicListViewHandler
    public interface DefinesBasicListViewHandler {
        //
        // NumDefinesListViewItems
        int NumDefinesListViewItems();

        //
        // DefinesListViewText
        String DefinesListViewText(int item);

        //
        // DefinesListViewIcon
        String DefinesListViewIcon(int item);

        //
        // DefinesListViewOnItemClick
        void DefinesListViewOnItemClick(View v, int position);
    }
}
