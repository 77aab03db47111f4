/*
 * Keeps one shared AdXml filled from a stored ad.xml and refreshes it from the ad URL no more
 * often than the configured query rate in seconds. GetAdXml builds it on first use, parses the
 * stored file, then requests a download if the window has passed; the download callbacks reparse
 * the file or fall back to the stored copy and notify the handler. The AdXml and the last-update
 * time are static, so every instance shares them.
 */
package com.norbera.common.XmlData;

import com.norbera.common.App;
import com.norbera.common.Manifest.AdXml;
import com.norbera.common.UrlFileStore;
import com.norbera.common.Utils.LogUtil;

import java.io.InputStream;

public class AdData extends XmlData implements UrlFileStore.UrlFileStoreHandler {

    static final private String TAG = "AdData";

    /**
     * Seconds since epoch of the last download attempt, successful or not; zero lets the first
     * request through.
     */
    static private long lastUpdateUnixTime = 0;

	public interface AdDataHandler {
		public void adDataUpdate();
		public void adDataUpdateFailed();
	}

	public static AdXml adXml = null;

	private AdDataHandler handler = null;

	public AdData(AdDataHandler handler)
	{
		this.handler = handler;
	}

	public boolean Request(String url) {
		long now = System.currentTimeMillis() / 1000;
		long ADQueryRate = App.data().getQueryRate();
		if ( Math.abs(now - lastUpdateUnixTime) > ADQueryRate ) {
			return super.Request(url);
		} else
			return true;
	}
	
	public static AdXml GetAdXml(AdData adData)
	{
	  if (adXml == null) {
		  adXml = new AdXml(null, "ad");
		  // adXml is already set at this point, so the GetAdXml call inside ReadAdData returns it
		  // rather than recursing.
		  adData.ReadAdData();
		  long now = System.currentTimeMillis() / 1000;
		  long ADQueryRate = App.data().getQueryRate();
		  if ( Math.abs(now - lastUpdateUnixTime) > ADQueryRate ) {
			  String url = App.data().defines().getDomain();
			  url = url + App.data().getDefine("AD_URL");
			  LogUtil.i("ApplicationData","Ad URL = " + url);
			  adData.Request(url);
		  }
	  }

		return adXml;
	}

	int GetNumItems() {
		return adXml.GetNumItems();
	}

	public boolean ReadAdData() {
		boolean result = true;
		adXml = GetAdXml(this);
		InputStream fIn = OpenFileInputStream("ad.xml");
		if (fIn != null) {
			LogUtil.d(TAG, "ReadAdData - attempting to retrieve stored ad.xml");
			adXml.parseXmlFile(fIn, true);
			if (handler != null)
				handler.adDataUpdate();
		} else {
			LogUtil.d(TAG, "ReadAdData - no stored ad.xml");
			if (handler != null)
				handler.adDataUpdateFailed();
			result = false;
		}
		return result;
	}

	public void UrlFileUpdate(String url, String domain, String filename) {
		adXml = GetAdXml(this);
		InputStream fIn = OpenFileInputStream("ad.xml");
		adXml.parseXmlFile(fIn, true);

		// record last update, in seconds since epoch
		long now = System.currentTimeMillis() / 1000;
		lastUpdateUnixTime = now;
		if (handler != null)
			handler.adDataUpdate();
	}

	public void UrlFileUpdateFailed(String url, int result) {
		long now = System.currentTimeMillis() / 1000;
		// Stamping failures too keeps Request from retrying until the rate window passes again.
		lastUpdateUnixTime = now;
		ReadAdData();
	}

}
