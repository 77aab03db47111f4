/*
 * Configures a "comment" handout button for DefinesHandoutButton. The constructor passes the
 * handler, the enabled flag, the tid "comment", color 0 and true for the last base argument, then
 * sets the talkback text from a localized string. The three icon getters ignore the color argument
 * and choose only between normal and high-density resource names.
 */
package com.norbera.common.Defines;

import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

public class DefinesCommentHandout extends DefinesHandoutButton implements DefinesHandoutButton.DefinesHandoutButtonInterface {
    /**
     * Set once from the constructor argument; the shown code does not read it.
     */
    boolean bHasComments = false;

    //
    // Constructor
    public DefinesCommentHandout(DefinesHandoutButton.DefinesHandoutButtonHandler handler,
                                 boolean bNotEmpty, boolean bHasComments) {
        //
        // Base class construction
        // (interface, enabled, tid, special, show via prefs)
        super(handler, bNotEmpty, "comment", 0, true);

        //
        // Comment has connections
        this.bHasComments = bHasComments;

        //
        // Talkback
        talkBack = EPLocal.getString(325);
    }


    //
    // GetIconEnabledName
    public String GetIconEnabledName(int color) {
        // The color argument is ignored, and EPUtility.useHighDensity() picks the "_2x" resource.
        if (EPUtility.useHighDensity()) return "ep_commentxml_2x";
        else return "ep_commentxml";
    }
    //
    // GetIconDisabledName
    public String GetIconDisabledName(int color) {
        if (EPUtility.useHighDensity()) return "ep_comment_dis_2x";
        else return "ep_comment_dis";
    }
    //
    // GetIconSelName
    public String GetIconSelName(int color) {
        if (EPUtility.useHighDensity()) return "ep_comment_sel_2x";
        else return "ep_comment_sel";
    }
}
