/*
 * Builds a contact list from the user profile rather than from a database query. buildIdList
 * refills two lists, the user's own contact info and the saved contacts, and reports empty results
 * through the two callback interfaces. getContactData then decodes one saved contact card into a
 * SpeakerData for display. Filter clicks are routed by item type either to the contact interface
 * or to the generic one.
 */
package com.norbera.common.DataSources;

import android.content.Context;

import com.norbera.common.App;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.MECard;
import com.norbera.common.UserProfile;

import java.util.ArrayList;
import java.util.Map;

public class ContactListDataSource extends EPFilterDataSource {
	private static final String TAG = "ContactListDataSource";

	protected ContactListDataSourceInterface mContactListDataSourceInterface;

	/**
	 * Saved contacts as maps; each entry is read through its "idx" and "val" keys, and "val" holds
	 * an encoded card.
	 */
	private ArrayList<Map<String,String>> mapDataList = new ArrayList<>();
	/**
	 * The user's own contact info; only its size is used, by userDataPresent.
	 */
	private ArrayList<Map<String,String>> myDataList = new ArrayList<>();

	public interface ContactListDataSourceInterface {
		void onFilterItem(FilterItem filterItem);
		void onUserDataEmpty();
	}

	/**
	 * Creates an instance and initializes it.
	 */
	public static ContactListDataSource create(Context context, String urn, EPFilterDataSource.EPFilterDataSourceInterface epFilterDataSourceInterface, ContactListDataSourceInterface contactListDataSourceInterface) {
		ContactListDataSource pDataSource = new ContactListDataSource(context, urn, epFilterDataSourceInterface, contactListDataSourceInterface);
		pDataSource.init();
		return pDataSource;
	}

	protected ContactListDataSource(Context context, String urn, EPFilterDataSource.EPFilterDataSourceInterface epFilterDataSourceInterface, ContactListDataSourceInterface contactListDataSourceInterface) {
		super(context, urn, epFilterDataSourceInterface);
		mContactListDataSourceInterface = contactListDataSourceInterface;
	}

	protected String getIdListQuery() {
		return getTable(0).BuildIdListQuery("name");
	}

	/**
	 * @return table name corresponding to this tab's table data
	 */
	public String getTableName(int groupPosition) {
		return "";
	}

	public void buildIdList(String searchQuery) {
		UserProfile up = App.data().getUserProfile();

		myDataList.clear();
		mapDataList.clear();

		// Both lists are cleared first so a rebuild never appends to old results. A zero count
		// from either call fires the matching empty callback, and the build still continues.
		if (up.GetMyContactInfo(myDataList) == 0) {
			mContactListDataSourceInterface.onUserDataEmpty();
		}

		if (up.GetContacts(mapDataList) == 0) {
			mEpFilterDataSourceInterface.onDataEmpty();
		}

		prepBuildIdList(searchQuery);
		applyPreFilters();
		fetchIdList();
	}

	public void prepBuildIdList(String searchQuery) {

	}

	protected void fetchIdList() {
		// Reports empty only when a first group exists and has no ids; with no groups at all,
		// nothing is reported.
		if (mIdListList != null && mIdListList.size() > 0 && mIdListList.get(0).size() == 0) {
			mEpFilterDataSourceInterface.onDataEmpty();
		}
	}

	protected void applyFilters() {}

	public void applyPreFilters() {}

	protected void restoreFilters() {
	}

	@Override
	public int getNumFilterGroups() {
		return 2;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mapDataList.size();
	}

	public SpeakerData getContactData(int index) {
		// An index at or past the end yields null; a negative index is not checked here and goes
		// straight to ArrayList.get.
		if(index >= mapDataList.size())
			return null;

		String contactCard = mapDataList.get(index).get("val");

		MECard meCard = new MECard();
		meCard.Decode(contactCard);

		SpeakerData sd = new SpeakerData();
		sd.Set("idx", mapDataList.get(index).get("idx"));
		sd.Set("firstname", meCard.GetFirstName());
		sd.Set("lastname", meCard.GetLastName());
		sd.Set("org", meCard.GetOrg());
		sd.Set("title", meCard.GetTitle());
		sd.Set("url", meCard.GetURL());
		sd.Set("email", meCard.GetEmail());
		sd.Set("description", meCard.GetNote());

		return sd;
	}

	public boolean userDataPresent() {
		return (myDataList.size() > 0);
	}

	@Override
	public void onFilterClick(int groupPosition, int childPosition) {
		// Disabled items are ignored. MENU items pass their id on, PRIMARY items go to the contact
		// interface and close the drawer, and SECONDARY or META items do nothing.
		FilterItem filterItem = getFilterItem(groupPosition, childPosition);
		if (filterItem.bEnabled) {
			if (filterItem.mType == FilterItem.Type.MENU) {
				if (mEpFilterDataSourceInterface != null) {
					mEpFilterDataSourceInterface.onFilterMenuClick(filterItem.mId);
				}
			} else if (filterItem.mType == FilterItem.Type.PRIMARY) {
				mContactListDataSourceInterface.onFilterItem(filterItem);
				mEpFilterDataSourceInterface.closeFilterDrawer();
			}
		}
	}
}
