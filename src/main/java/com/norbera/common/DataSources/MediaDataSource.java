/*
 * MediaDataSource serves rows of the "media" table and narrows them by the mediatype field. When a
 * URN is set, setupPreFilters reads it in one of two forms. In the "filter" form it builds an
 * override selector set, copies its values into the prefilter map and display string, and saves
 * the table's where-in list before clearing it. In the "type" form it adds a mediatype selector.
 * With no URN, applyFilters adds a fixed list of types instead. cleanup puts back the saved
 * where-in list when an override selector set is in use.
 */
package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.SelectorSet;
import com.norbera.common.SelectorVal;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaDataSource extends EPFilterDataSource
{
	private static final String TAG = "MediaDataSource";
	
	/**
	 * Static helper method used to create a new MediaDataSource.  Registers an
	 * EPFilterDataSourceInterface as the callback hook for fetch completion.
	 * 
	 * @param context
	 * @param urn
	 * @param pInterface
	 * @return MediaDataSource
	 */
	public static MediaDataSource create(Context context, String urn, EPFilterDataSourceInterface pInterface)
	{				
		MediaDataSource pDataSource = new MediaDataSource(context, urn, pInterface);
		pDataSource.init();
		return pDataSource;
	}
	
	protected MediaDataSource(Context context, String urn, EPFilterDataSourceInterface pInterface)
	{
		super(context, urn, pInterface);
		
	}

	@Override
	protected String getIdListQuery() 
	{
		return this.getTable(0).BuildIdListQuery("name");

	}

	@Override
	public void buildIdList(String search)
	{
		// The steps run in this order so that the prefilters are on the table before fetchIdList
		// runs its query.
		prepBuildIdList(search);
		
		
		applyPreFilters();
		
		fetchIdList();
	}

	@Override
	public String getTableName(int groupPosition) 
	{
		return "media";
	}
	
	@Override
	protected ArrayList<String> excludeFieldsFromFiltering()
	{
		ArrayList<String> tmp = new ArrayList<String>();
		// mediatype is set through AddSelector by the prefilter and applyFilters paths, so it is
		// kept out of the filterable fields here.
		tmp.add("mediatype");
		return tmp;
	}

	@Override
	protected void initFilters() 
	{
		// Prefilters are set up first so the base initFilters sees the override selector set and
		// prefilter state they create.
		setupPreFilters();
		
		super.initFilters();
	}
	
	protected void setupPreFilters() 
	{
		// A null or empty URN skips the prefilters here; applyFilters supplies the default type
		// list in that case.
		if (mUrn != null && !mUrn.equals("")) 
		{
			MediaTable mediaTable = (MediaTable) this.getTable(0);
			
			ArrayList<String> typeList = new ArrayList<String>();
			// The "filter" form is tried first, then the "type" form. Any other URN only clears
			// the override set.
			if (EPUtility.ParseURN(mUrn, "media", "filter", typeList)) 
			{
				mPrefilterMap = new HashMap<String, String>();

				// The filter comes from the URN, so the settings are not saved.
				bStoreSettings = false;
				
				setUseSelectorSet(true);
				
				mOverrideSelectorSet[0] = new SelectorSet();
				// Only fields in the table's filterable list are taken from the URN.
				mOverrideSelectorSet[0].initWithURN(mUrn, mediaTable.filterableFieldList(), true);
				getDisabledMetafilters();
				
				
				mPreFilterHidden = false;
				mPrefilterStr = EPLocal.getString(540)+": "+mOverrideSelectorSet[0].GetValueListAsString();

				HashMap<String, SelectorVal> map = mOverrideSelectorSet[0].GetMap();
				Iterator<Map.Entry<String, SelectorVal>> it = map.entrySet().iterator();
				while (it.hasNext()) 
				{
					Map.Entry<String, SelectorVal> pairs = (Map.Entry<String, SelectorVal>)it.next();
			        // Each selector key maps to its value's string form in mPrefilterMap.
			        mPrefilterMap.put(pairs.getKey().toString(), pairs.getValue().GetValue().toString());
			    }
				mediaTable.SetOverrideSelectorSet(mOverrideSelectorSet);
				// The table's where-in list is copied into mWhereInList before it is cleared, so
				// cleanup can restore it.
				mediaTable.GetWhereIn(mWhereInList);
				mediaTable.clearWhereIn();
			}
			else if (EPUtility.ParseURN(mUrn, "media", "type", typeList)) 
			{
				bStoreSettings = false;
				mediaTable.clearOverrideSelectorSet();
				mPreFilterHidden = false;
				mPrefilterStr = EPLocal.getString(540)+": "+EPLocal.getString(507)+" ";
				String typeStr = "";
				// Joins the parsed types with commas, e.g. ["pdf","youtube"] gives "pdf,youtube"
				// for the display string.
				for (int idx = 0; idx < typeList.size(); idx++) 
				{
					if (typeStr.length() > 0) typeStr += ",";
					typeStr += typeList.get(idx);
				}
				mPrefilterStr += typeStr;
				
				
				processTypeSelector(mediaTable, typeList);
			}
			else 
			{
				mediaTable.clearOverrideSelectorSet();
			}
		}
	}

	@Override
	protected void applyFilters() 
	{
		MediaTable mediaTable = (MediaTable) this.getTable(0);
		
		
		ArrayList<String> typeList = new ArrayList<String>();
		if (mUrn == null || mUrn.equals("")) 
		{
			mediaTable.clearOverrideSelectorSet();
			
			mIgnoreSelectorField = "mediatype";
			// With no URN, only these eight media types are selected.
			typeList.add("xpub");
			typeList.add("pdf");
			typeList.add("int/html");
			typeList.add("youtube");
			typeList.add("ad");
			typeList.add("message");
			typeList.add("html");
			typeList.add("ext/html");
			
			processTypeSelector(mediaTable, typeList);
		}
	}
	
	
	private void processTypeSelector(MediaTable mediaTable, ArrayList<String> typeList) 
	{
		String media_sel = EPUtility.CreateURNSubValue(typeList);
		// An empty sub-value adds no selector, so mediatype is left unrestricted by this call.
		if (media_sel.length() > 0) 
		{
			mediaTable.AddSelector("mediatype", media_sel);
		}
	}

	/**
	 * Restores the where-in list and clears any OverrideSelectorSet that was
	 * applied to the Media table when an override selector set is in use.
	 */
	public void cleanup() 
	{
		if (bUseOverrideSelectorSet) {

			MediaTable mediaTable = (MediaTable) this.getTable(0);
			mediaTable.setWhereIn(mWhereInList);
			mediaTable.clearOverrideSelectorSet();
		}
	}

}
