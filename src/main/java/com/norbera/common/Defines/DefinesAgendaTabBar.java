package com.norbera.common.Defines;

import android.content.Context;
import android.view.View;

import com.norbera.common.View.AgendaTabBar;

/**
 * The row of day tabs above a schedule.
 */
public class DefinesAgendaTabBar extends DefinesView {

    private final AgendaTabBar.AgendaTabBarInterface agendaTabBarInterface;
    private final AgendaTabBar.AgendaTabBarListener listener;
    private AgendaTabBar tabBar = null;

    public DefinesAgendaTabBar(Context context, AgendaTabBar.AgendaTabBarInterface agendaTabBarInterface,
                               AgendaTabBar.AgendaTabBarListener listener) {
        this.agendaTabBarInterface = agendaTabBarInterface;
        this.listener = listener;
    }

    @Override
    public View BuildView(Context context) {
        tabBar = new AgendaTabBar(context, agendaTabBarInterface, listener);
        return Styled(tabBar);
    }

    public AgendaTabBar GetTabBar() {
        return tabBar;
    }
}
