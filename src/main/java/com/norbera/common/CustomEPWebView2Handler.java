/*
 * Supplies a web view handler's template HTML from the "custom" media table's description, looked
 * up by the handler's tid.
 */
package com.norbera.common;

import com.norbera.common.Data.MediaData;
import com.norbera.common.Table.MediaTable;

public class CustomEPWebView2Handler extends BaseEPWebView2Handler {
	
	public CustomEPWebView2Handler() {
		super(); 
	}
	public CustomEPWebView2Handler(String mTable, String mTid, String desc_template, BaseEPWebView2Interface listener1) {
		super(mTable, mTid, desc_template, listener1);
	}	
	
	/**
	 * Writes the description into page[0] and returns true only when the main-only lookup
	 * succeeds. It never fills err.
	 */
	@Override
	boolean FetchTemplateHTML( String[] page, String[] err) {
		boolean success = false;
		
		MediaData mediaData = new MediaData();
		MediaTable customTable = (MediaTable) App.data().getTable("custom");
		String tid1 = tid; 
		if (customTable.GetTableDataMainOnly(tid1, mediaData) ) {
			page[0]=mediaData.GetDesc();
			success = true;
		}
		return success;
	}
}
