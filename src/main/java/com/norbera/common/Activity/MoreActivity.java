package com.norbera.common.Activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.norbera.common.App;
import com.norbera.common.Defines.DefinesBasicListView;
import com.norbera.common.Defines.DefinesLayout;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

/**
 * The "more" tab: the layouts that do not fit in the tab bar (from the last tab slot on), each
 * with its title and tab icon; a tap opens that layout as the main tabs' "more" choice.
 */
public class MoreActivity extends NorbeRaActivity implements DefinesBasicListView.DefinesBasicListViewHandler
{
    /** Index of the first layout listed here. */
    private int mFirst = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mFirst = Math.max(MainTabsActivity.maxTabs - 1, 0);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        DefinesTitleButtonHeaderView header = new DefinesTitleButtonHeaderView(this, isRoot());
        header.SetTitle(EPLocal.getString(73));
        layout.addView(header.BuildView(this));
        layout.addView(new DefinesBasicListView(null, this).BuildView(this),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        setContentView(layout);
    }

    private DefinesLayout GetLayout()
    {
        return App.getManifest().getLayoutXml().GetLayout();
    }

    @Override
    public int NumDefinesListViewItems()
    {
        return Math.max(GetLayout().GetNumLayoutItems() - mFirst, 0);
    }

    @Override
    public String DefinesListViewText(int item)
    {
        return GetLayout().GetLayoutTitle(mFirst + item);
    }

    /** The layout's tab icon (white: the screen has a dark theme). */
    @Override
    public String DefinesListViewIcon(int item)
    {
        String suffix = EPUtility.getDensity() > DisplayMetrics.DENSITY_DEFAULT ? "_sta_w@2x.png" : "_sta_w.png";
        return "images/" + GetLayout().GetLayoutImg(mFirst + item) + suffix;
    }

    /**
     * Opens the layout: through the main tabs hosting this tab, else by returning its index as
     * the "more" result code (100 + index).
     */
    @Override
    public void DefinesListViewOnItemClick(View v, int position)
    {
        int idx = mFirst + position;
        if (getParent() instanceof MainTabsActivity)
        {
            ((MainTabsActivity) getParent()).switchToTab(idx);
        }
        else
        {
            setResult(EP_MENU_BUTTON + idx);
            finish();
        }
    }
}
