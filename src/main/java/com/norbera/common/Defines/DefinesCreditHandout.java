/*
 * Configures a "credit" handout button for DefinesHandoutButton. The color is passed to the base
 * class, with false for the last base argument, and the talkback text is set from a localized
 * string. Only the enabled icon depends on color; the disabled and selected icons always use the
 * "cmeon" variants at normal or high density.
 */
package com.norbera.common.Defines;

import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

public class DefinesCreditHandout extends DefinesHandoutButton implements DefinesHandoutButton.DefinesHandoutButtonInterface {

    //
    // Constructor
    public DefinesCreditHandout(DefinesHandoutButton.DefinesHandoutButtonHandler handler,
                              boolean enabled, int color) {
        //
        // Base class construction
        // (interface, enabled, tid, special, show via prefs)
        super(handler, enabled, "credit", color, false);

        //
        // Talkback
        talkBack = EPLocal.getString(557);
    }

    //
    // GetIconEnabledName
    public String GetIconEnabledName(int color) {
        // A color of 0 picks the plain "cme" icon and any other value picks the "cmeon" icon; for
        // example color 0 on a high-density screen gives "ep_cme_2x".
        if (color == 0) {
            if (EPUtility.useHighDensity()) return "ep_cme_2x";
            else return "ep_cmexml";
        }
        else {
            if (EPUtility.useHighDensity()) return "ep_cmeon_2x";
            else return "ep_cmeonxml";
        }
    }

    //
    // GetIconDisabledName
    public String GetIconDisabledName(int color) {
        // Always uses the "cmeon" variant, whatever the color.
        if (EPUtility.useHighDensity()) return "ep_cmeon_dis_2x";
        else return "ep_cmeon_dis";
    }

    //
    // GetIconSelName
    public String GetIconSelName(int color) {
        if (EPUtility.useHighDensity()) return "ep_cmeon_sel_2x";
        else return "ep_cmeon_sel";
    }
}
