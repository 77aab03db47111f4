/*
 * Configures an "email" handout button for DefinesHandoutButton. The constructor passes the
 * handler, the enabled flag, the tid "email", color 0 and true for the last base argument, then
 * sets the talkback text from a localized string. The icon getters ignore color and return normal
 * or high-density resource names for the enabled, disabled and selected states.
 */
package com.norbera.common.Defines;

import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

public class DefinesEmailHandout extends DefinesHandoutButton implements DefinesHandoutButton.DefinesHandoutButtonInterface {
    //
    // Constructor
    public DefinesEmailHandout(DefinesHandoutButton.DefinesHandoutButtonHandler handler,
                                 boolean bNotEmpty) {
        //
        // Base class construction
        // (interface, enabled, tid, special, show via prefs)
        super(handler, bNotEmpty, "email", 0, true);

        //
        // Talkback
        talkBack = EPLocal.getString(360);
    }

    //
    // GetIconEnabledName
    public String GetIconEnabledName(int color) {
        // The color argument is ignored, and EPUtility.useHighDensity() chooses the "_2x" resource
        // name.
        if (EPUtility.useHighDensity()) return "ep_emailxml_2x";
        else return "ep_emailxml";
    }
    //
    // GetIconDisabledName
    public String GetIconDisabledName(int color) {
        if (EPUtility.useHighDensity()) return "ep_email_dis_2x";
        else return "ep_email_dis";
    }
    //
    // GetIconSelName
    public String GetIconSelName(int color) {
        if (EPUtility.useHighDensity()) return "ep_email_sel_2x";
        else return "ep_email_sel";
    }
}
