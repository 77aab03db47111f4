/*
 * Handout button for URL elements: it passes fixed settings to DefinesHandoutButton, sets talkBack
 * from localized string 558, and names its enabled, disabled and selected icons.
 */
package com.norbera.common.Defines;

import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

// -----------------------------------------------------------
//
//  The DefinesUrlHandout class manages elements that are Urls.
//
// ------------------------------------------------------------
public class DefinesUrlHandout extends DefinesHandoutButton
  implements DefinesHandoutButton.DefinesHandoutButtonInterface {

  // -----------------------------------------
  //  Constructor / Initialization
  // -----------------------------------------
  public DefinesUrlHandout (DefinesHandoutButtonHandler handler, boolean enabled) {

    super(handler, enabled, "url", 0, true);

    talkBack         = EPLocal.getString(558);
  }

  public String GetIconEnabledName (int index) {
    // Each icon getter ignores index and picks the _2x name when EPUtility.useHighDensity() is
    // true.
    return EPUtility.useHighDensity() ? "ep_wwwxml_2x" : "ep_wwwxml";
  }

  public String GetIconDisabledName (int index) {
    return EPUtility.useHighDensity() ? "ep_www_dis_2x" : "ep_www_dis";
  }

  public String GetIconSelName (int index) {
    return EPUtility.useHighDensity() ? "ep_www_sel_2x" : "ep_www_sel";
  }
}
