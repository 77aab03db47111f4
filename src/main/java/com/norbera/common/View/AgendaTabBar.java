package com.norbera.common.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

/**
 * One tab per day ("YYYY-MM-DD" dates from the interface), the current one highlighted; a tap
 * goes to the listener. updateTabs reads the dates and the current tab again.
 */
public class AgendaTabBar extends HorizontalScrollView {

    public interface AgendaTabBarInterface {
        int getCurrentTab();

        ArrayList<String> getDateArray();
    }

    public interface AgendaTabBarListener {
        void onTabClick(int index);
    }

    private final AgendaTabBarInterface agendaTabBarInterface;
    private final AgendaTabBarListener listener;
    private final LinearLayout tabs;
    private ArrayList<String> dates = new ArrayList<String>();

    public AgendaTabBar(Context context, AgendaTabBarInterface agendaTabBarInterface, AgendaTabBarListener listener) {
        super(context);
        this.agendaTabBarInterface = agendaTabBarInterface;
        this.listener = listener;
        setHorizontalScrollBarEnabled(false);
        setBackgroundColor(App.data().defines().BANNER_COLOR);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EPUtility.DP(44)));
        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabs, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                 ViewGroup.LayoutParams.MATCH_PARENT));
        updateTabs();
    }

    public void updateTabs() {
        ArrayList<String> current = agendaTabBarInterface.getDateArray();
        if (current == null) current = new ArrayList<String>();
        if (!current.equals(dates) || tabs.getChildCount() != current.size()) {
            dates = new ArrayList<String>(current);
            tabs.removeAllViews();
            for (int idx = 0; idx < dates.size(); idx++) tabs.addView(Tab(idx));
        }

        int selected = agendaTabBarInterface.getCurrentTab();
        for (int idx = 0; idx < tabs.getChildCount(); idx++) {
            TextView tab = (TextView) tabs.getChildAt(idx);
            boolean on = (idx == selected);
            tab.setSelected(on);
            tab.setTextColor(on ? Color.WHITE : Color.argb(150, 255, 255, 255));
            tab.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        if (selected >= 0 && selected < tabs.getChildCount()) {
            final View tab = tabs.getChildAt(selected);
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
                }
            });
        }
    }

    private TextView Tab(final int index) {
        TextView tab = new TextView(getContext());
        tab.setText(EPUtility.ConvertDateToDayOfWeekPlusShortDate(dates.get(index)));
        tab.setTag(dates.get(index));
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(15);
        int pad = EPUtility.DP(14);
        tab.setPadding(pad, 0, pad, 0);
        tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                          ViewGroup.LayoutParams.MATCH_PARENT));
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTabClick(index);
            }
        });
        return tab;
    }
}
