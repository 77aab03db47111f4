package com.norbera.common.WebAction;

import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

/**
 * Creates the web-action handler that serves a page or an action of an EPWebView, chosen by its
 * URN (the handlers' constructors are package-private):
 * <ul>
 * <li>UPLoginWebAction: pages login_*.html and page_nointernet.html, the action ep_up_login and the
 * single-sign-on actions urn:norbera:all:webview:&lt;type&gt;:&lt;service&gt;;</li>
 * <li>UPAccountWebAction: the actions ep_up_logout, ep_up_switchuser and ep_up_register;</li>
 * <li>SettingsWebAction: page ep_settings.html and the actions ep_*_settings;</li>
 * <li>MapEPWebAction: page ep_map_view.html, the actions map_*, and mapview URNs of type map,
 * mapid or location;</li>
 * <li>MapIndexWebAction: page ep_map_index.html and the other mapview URNs (index, venue).</li>
 * </ul>
 * Other pages have no handler.
 */
public class EPWebActionFactory
{
    public static final String SETTINGS_PAGE = "ep_settings.html";
    public static final String MAP_VIEW_PAGE = "ep_map_view.html";
    public static final String MAP_INDEX_PAGE = "ep_map_index.html";

    /**
     * @return the kind of handler of the URN (the handler class), or null when it needs none
     */
    public static Class<? extends EPWebActionHandler> HandlerClass(String urn)
    {
        String[] activity = new String[1];
        String[] type = new String[1];
        ArrayList<String> values = new ArrayList<String>();
        if (!EPUtility.ParseURNForTypeAndActivity(urn, activity, type, values))
        {
            return null;
        }
        String value = values.size() > 0 ? values.get(0) : "";

        if (activity[0].equals("mapview"))
        {
            if (type[0].equals("map") || type[0].equals("mapid") || type[0].contains("location"))
            {
                return MapEPWebAction.class;
            }
            return MapIndexWebAction.class;
        }
        if (!activity[0].equals("webview"))
        {
            return null;
        }
        if (type[0].equals("link"))
        {
            if (value.startsWith("login_") || value.equals("page_nointernet.html"))
            {
                return UPLoginWebAction.class;
            }
            if (value.equals(SETTINGS_PAGE))
            {
                return SettingsWebAction.class;
            }
            if (value.equals(MAP_VIEW_PAGE))
            {
                return MapEPWebAction.class;
            }
            if (value.equals(MAP_INDEX_PAGE))
            {
                return MapIndexWebAction.class;
            }
            return null;
        }
        if (type[0].equals("action"))
        {
            if (value.equals("ep_up_login"))
            {
                return UPLoginWebAction.class;
            }
            if (value.equals("ep_up_logout") || value.equals("ep_up_switchuser") || value.equals("ep_up_register"))
            {
                return UPAccountWebAction.class;
            }
            if (value.startsWith("ep_") && value.endsWith("_settings"))
            {
                return SettingsWebAction.class;
            }
            if (value.startsWith("map_"))
            {
                return MapEPWebAction.class;
            }
            return null;
        }
        // urn:norbera:all:webview:<type>:<service> (single sign-on)
        return UPLoginWebAction.class;
    }

    /**
     * A new handler for the URN, with the page's error classes and option; null when the URN needs
     * none.
     */
    public static EPWebActionHandler Create(String urn, String error, String opt)
    {
        Class<? extends EPWebActionHandler> handlerClass = HandlerClass(urn);
        EPWebActionHandler handler = null;
        if (handlerClass == UPLoginWebAction.class)
        {
            handler = new UPLoginWebAction(error, opt);
        }
        else if (handlerClass == UPAccountWebAction.class)
        {
            handler = new UPAccountWebAction(error, opt);
        }
        else if (handlerClass == SettingsWebAction.class)
        {
            handler = new SettingsWebAction(error);
        }
        else if (handlerClass == MapEPWebAction.class)
        {
            handler = new MapEPWebAction(error, urn);
        }
        else if (handlerClass == MapIndexWebAction.class)
        {
            handler = new MapIndexWebAction(error, urn);
        }
        if (handler != null)
        {
            // Keeps the caller's own strings (MapEPWebAction compares its error by reference).
            handler.SetError(error);
            handler.SetOpt(opt);
        }
        return handler;
    }
}
