package com.norbera.common;

import java.util.ArrayList;
import java.util.HashMap;

public interface BaseEPWebView2Interface {

	/**
	 * Lets the app append its own pairs to the standard placeholder list. The two lists must stay
	 * index-aligned.
	 */
	boolean HashCodeStandardReplace(ArrayList<String> standard_replace,	ArrayList<String> standard_with);

	/**
	 * Receives the codes found on the page and appends index-aligned pairs for them.
	 */
	boolean HashCodeReplace(HashMap<String,String>codes,ArrayList<String>replace,ArrayList<String>with);
	
	boolean Launch(String value);
	
	void HeightUpdated(int height);

	// Check with Application code to see whether or not this particular
	// widget should be used at all.
	boolean UseWidget(String widget);

}
