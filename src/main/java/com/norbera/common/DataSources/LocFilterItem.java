/*
 * Filter item for maps, venues and venue maps whose field value comes either from its own id or
 * from a list of map ids.
 */
package com.norbera.common.DataSources;

import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;

/**
 * Basic filter item object that can be used for maps, venues, and venue maps.
 */
public class LocFilterItem extends FilterItem {
	public LocMapType mLocType;
	/**
	 * This field is separate from the final mId in FilterItem, and SetId changes only this one.
	 */
	public String mId;
	public String mMapId;
	public String mFieldValue;
	public int mNumMaps = 0;

	public LocFilterItem(String id, String title, Type type, LocMapType nLocType, boolean bActive) {
		super(id, title, -1, type);
		mLocType = nLocType;
		mActive = bActive;
	}

	public void SetId(String idVal) {
		mId = idVal;
		// Only map and venue map ids become the field value.
		if (mLocType == LocMapType.mt_map || mLocType == LocMapType.mt_venue_map) {
			mFieldValue = mId;
		}
	}

	public void SetMaps(ArrayList<String> mapIds) {
		mNumMaps = mapIds.size();
		mFieldValue = EPUtility.CreateSeparatedString(mapIds, ",", false);
	}

	public enum LocMapType {
		mt_venue,
		mt_venue_map,
		mt_map
	}
}
