package com.norbera.common.Manifest;

import org.w3c.dom.Element;

/**
 * Wraps one DOM element of an event XML file; a missing element or attribute reads as "".
 */
public class NorbeRaElement {

    private final Element mElement;

    public NorbeRaElement(Element element) {
        mElement = element;
    }

    public String GetAttribute(String name) {
        // Callers never get null from this, so they can call equals on the result without a check.
        if (mElement == null || !mElement.hasAttribute(name)) {
            return "";
        }
        return mElement.getAttribute(name);
    }

    /**
     * The wrapped DOM element (null when the file held none).
     */
    public Element GetElement() {
        return mElement;
    }
}
