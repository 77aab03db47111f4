package com.norbera.common;

/**
 * One selector of a SelectorSet: the value a field must have (several values joined by ";", a
 * range written "low##-##high") and an optional display text.
 */
public class SelectorVal {
    private final String mValue;
    private final String mDisplay;

    public SelectorVal(String value, String display) {
        // Null is stored as "", so GetValue never returns null and SelectorSet.Add can compare
        // with equals.
        mValue = (value == null ? "" : value);
        mDisplay = (display == null ? "" : display);
    }

    public String GetValue() { return mValue; }

    /** The display text, or the value when none was given. */
    public String GetDisplayValue() { return mDisplay.length() > 0 ? mDisplay : mValue; }
}
