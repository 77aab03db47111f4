/*
 * Shows the contact list and builds the filter drawer entries that drive contact actions: sending
 * and reading QR codes, adding a contact, opening the user's own card, and exporting contacts.
 * Filter ids created in setupPrimaryFilters and setupMyFilters are matched as plain strings in
 * onFilterItem, so the two places must change together. The data source is created lazily and
 * reports back through onDataEmpty and onUserDataEmpty, each of which shows its prompt only once
 * because a setting records that it was shown.
 */
package com.norbera.common.Activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.norbera.common.Adapter.ContactListAdapter;
import com.norbera.common.Adapter.EPExpListAdapter;
import com.norbera.common.App;
import com.norbera.common.DataSources.ContactListDataSource;
import com.norbera.common.DataSources.FilterItem;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.EmailNotes;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.R;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

public class ContactListActivity extends EPListActivity implements ContactListDataSource.ContactListDataSourceInterface {

	private static final String TAG= "ContactListActivity";

	/**
	 * mDrawerLayout is only usable after the superclass onCreate has run, so the clear label is
	 * blanked after super.onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		updateFilterButton();

		TextView clearTv = (TextView) mDrawerLayout.findViewById(R.id.filter_clear);
		clearTv.setClickable(false);
		clearTv.setText("");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The export entry is enabled only when group 0 has children. For example, a list whose
		// group 0 has 0 children disables "export_contact_info", and 3 children enable it. This is
		// checked again on every resume so the entry follows edits made in other screens.
		if (getDataSource().getChildrenCount(0) == 0) {
			getDataSource().setFilterEnabled("export_contact_info", false);
		} else {
			getDataSource().setFilterEnabled("export_contact_info", true);
		}
	}

	/**
	 * Sets the right-hand header button 1 to an image-only filter button: the text is empty, and
	 * the image, tint and accessibility description are set on the same slot.
	 */
	protected void updateFilterButton() {
		mTitleButtonHeaderView.SetButtonTxt("results:filter", "", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, true);
		mTitleButtonHeaderView.SetButtonImg("results:filter", "menuab_menu_b", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1);
		mTitleButtonHeaderView.SetImgColor(DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, App.data().defines().BANNER_COLOR);
		mTitleButtonHeaderView.SetDesc(EPLocal.getString(473), DefinesTitleButtonHeaderView.BUTTON_RIGHT_1);
	}

	/**
	 * The saved flag makes this toast appear at most once, not on every empty load.
	 */
	@Override
	public void onDataEmpty() {
		if(SettingsHelper.getMainSettingBool("urn:norbera:all:contacts:show:prompt") == false) {
			Toast.makeText(this, EPLocal.getString(194), Toast.LENGTH_SHORT).show();
			SettingsHelper.setMainSettingBool("urn:norbera:all:contacts:show:prompt" , true);
		}
	}

	/**
	 * Like onDataEmpty, but it uses its own flag and also opens the drawer so the user can reach
	 * the contact actions.
	 */
	@Override
	public void onUserDataEmpty() {
		if(SettingsHelper.getMainSettingBool("urn:norbera:all:contacts:show:prompt2") == false) {
			Toast.makeText(this, EPLocal.getString(215), Toast.LENGTH_SHORT).show();

			// Open the filter drawer if it isn't already open
			if (!mDrawerLayout.isDrawerOpen(5)) {
				mDrawerLayout.openDrawer(5);
			}

			SettingsHelper.setMainSettingBool("urn:norbera:all:contacts:show:prompt2" , true);
		}
	}

	protected EPExpListAdapter getExpListAdapter() {
		if (mExpListAdapter == null) {
			mExpListAdapter = new ContactListAdapter(this, getDataSource());
		}
		
		return mExpListAdapter;
	}
		
	/**
	 * Synchronized so concurrent callers never create two data sources. The cast holds only
	 * because mDataSource is assigned here as a ContactListDataSource.
	 */
	protected synchronized ContactListDataSource getDataSource() {
		if(mDataSource == null) {
			mDataSource = ContactListDataSource.create(this, mUrn, this, this);
		}
		return (ContactListDataSource)mDataSource;
	}
	
	protected String getTableName() {
		return "";
	}
	
	protected String getActivityTitle() {
		return EPLocal.getString(17);
	}
	
    /**
     * Returning null here means there are no menu filters.
     */
    public List<FilterItem> setupMenuFilters() {
    	return null;
    }
    
    public List<FilterItem> setupPrimaryFilters() {
    	ArrayList<FilterItem> primaryFilters = new ArrayList<>();

        primaryFilters.add(new FilterItem("send_qr", EPLocal.getString(11), R.drawable.menu_qr, FilterItem.Type.PRIMARY));

		// On a device without a camera the list has two entries instead of three.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			primaryFilters.add(new FilterItem("read_qr", EPLocal.getString(297), R.drawable.menu_camera, FilterItem.Type.PRIMARY));
		}

        primaryFilters.add(new FilterItem("add_contact", EPLocal.getString(195), R.drawable.menuab_add_b, FilterItem.Type.PRIMARY));

        return primaryFilters;
    }
    
    public List<FilterItem> setupMyFilters() {
    	ArrayList<FilterItem> myFilters = new ArrayList<FilterItem>();
    	
    	String sMyInfo = EPLocal.getString(312) +  " " + EPLocal.getString(192);
    	myFilters.add(new FilterItem("my_contact_info", sMyInfo, R.drawable.menu_profile, FilterItem.Type.PRIMARY));
    	myFilters.add(new FilterItem("export_contact_info", EPLocal.getString(553), R.drawable.menu_send, FilterItem.Type.PRIMARY));
		
    	return myFilters;
    }
	
	/**
	 * Returns true only when the contacts JSON is built, the URN is built from it, and the launch
	 * succeeds. The profile export counter is incremented only in that case. The single-element
	 * arrays act as output parameters for the JSON, the URN and the error text.
	 */
	boolean EmailNotes()
	{
		boolean result= false;
		
		EmailNotes emailNotes= new EmailNotes();
		
		String[] json= new String[1];
		String[] err= new String[1];
		if (emailNotes.BuildContactsJSON(json, err))
		{
			String[] urn= new String[1];
			
			String title= App.data().getDefine("EP_APP_NAME") + " | " + EPLocal.getString(17);
			
			if (emailNotes.BuildURN("contact", title, json[0], urn, err, false))
			{
		        if (NorbeRaLaunchFactory.LaunchURN(this, urn[0]))
		        {
		        	UserProfileHelper.increment(App.data().getUserProfile(), "export", "privt", "contact", "");
		        	result= true;
		        }
		        else
		        	LogUtil.e("ContactsListActivity", urn[0]);
			}
			else
			{
				LogUtil.e("ContactsListActivity", "BuildURN failed: " + json);
			}
			
		}
		else
		{
			LogUtil.e("ContactsListActivity", "BuildContactsJSON failed: " + err[0]);
		}		
		
		return result;		
	}

	/**
	 * Unknown ids fall through with no action. "export_contact_info" can only be chosen while
	 * onResume has it enabled.
	 */
	public void onFilterItem(FilterItem filterItem) {
		if (filterItem.mId.equals("send_qr")) {
            if (!getDataSource().userDataPresent()) {
                Toast.makeText(this, EPLocal.getString(215), Toast.LENGTH_SHORT).show();
			} else {
                NorbeRaLaunchFactory.LaunchQRSendActivity(this);
            }
		} else if (filterItem.mId.equals("read_qr")) {
			NorbeRaLaunchFactory.LaunchQRHistoryActivity(this, "", true);
		} else if(filterItem.mId.equals("add_contact")) {
			NorbeRaLaunchFactory.LaunchContactActivity(this, "new");
		} else if(filterItem.mId.equals("my_contact_info")) {
			NorbeRaLaunchFactory.LaunchContactActivity(this, "0");
		} else if(filterItem.mId.equals("export_contact_info")) {
			EmailNotes();
		}
	}
}//--public class ContactListActivity extends EPListActivity
