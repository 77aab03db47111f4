/*
 * Shows the user's scanned QR history as a list, or serves as a launcher that opens the QR reader
 * and closes itself once the user returns. BeforeActivityCreated picks the mode from the intent
 * extras, and onResume acts on the two flags qrReaderLaunched and bLaunchQRReader.
 * NumDefinesListViewItems reloads scanMapList from the user profile, and DefinesListViewItemView
 * and DefinesListViewOnItemClick read that same list by index. Tapping a row opens the stored
 * value as a web page, a URN screen or a contact, and LaunchURN records URNs it opens in the
 * profile.
 */
package com.norbera.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norbera.common.Defines.DefinesIconWithTitle;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Map;

public class QRHistoryActivity extends NorbeRaDefinesActivity implements DefinesListView.DefinesListViewHandler{
	
	private static final String TAG="QRHistoryActivity";
	
	private DefinesListView definesListView = null;
	private BaseAdapter listViewAdapter = null;
	
	/**
	 * Each map is one history entry: "ts" holds the scan time in seconds, compared against UTC
	 * now, "val" holds the scanned text, and "idx" is used as a contact id.
	 */
	private ArrayList<Map<String, String>> scanMapList = new ArrayList<Map<String, String>>();
	
	
	/**
	 * Set once this activity has started the reader or a tapped item, so onResume can tell a first
	 * resume from a return.
	 */
	private boolean qrReaderLaunched = false;
	/**
	 * Stays true unless the intent's url is a qr/history URN, which switches the activity to
	 * list-only mode.
	 */
	private boolean bLaunchQRReader = true;
	private boolean bContact        = false;

	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState) {
		// If the extras are missing, the exception is only logged and the defaults stay, so the
		// activity opens the QR reader; creation goes ahead either way.
		try{
			Bundle extras = getIntent().getExtras();
			bContact=extras.getBoolean("contact");
			String urn = extras.getString("url");
			
			if (urn != null){
				
				ArrayList<String> valueList = new ArrayList<String>();

				if (EPUtility.ParseURN(urn, "qr", "history", valueList)) {
					// another activity called to show scanned history
					// no need to launch QR reader activity as well
					bLaunchQRReader = false;
				}
			}
		}
		catch(Exception e){
			LogUtil.e(TAG,"BeforeActivityCreated: "+e.getLocalizedMessage());
		}
		return true;
	}
	
	@Override
	protected boolean BuildActivityAfterViewsCreated(){
		return true;
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();

		// On the first resume in launcher mode the reader starts. A later resume in launcher mode
		// means the user came back, so the activity closes. In list-only mode every resume reloads
		// and redraws the history.
		if (!qrReaderLaunched && bLaunchQRReader) {
			NorbeRaLaunchFactory.LaunchQRReceiveActivity(this, bContact);
			qrReaderLaunched = true;
		} else if (qrReaderLaunched && bLaunchQRReader) {
			finish();
	    } else {
	    	LoadContent();
			// notify data set changed to cause call to DefinesListViewItemView() to get new view item
			listViewAdapter.notifyDataSetChanged();
		}
	}
	
	public void LoadContent(){
		// A zero count shows the empty-history toast, but only after something was launched from
		// here, so a first visit in list-only mode stays silent.
		if (App.data().getUserProfile().GetScannedHistory(scanMapList) == 0) {
			if (qrReaderLaunched) {
				Toast.makeText(QRHistoryActivity.this, EPLocal.getString(267), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected boolean HasHandler(){
		return true;
	}
	
	
	@Override
	protected DefinesView SetHandler(DefinesView definesView){
		
		DefinesLinearView verLayout = new DefinesLinearView(false);
		
		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot() );
		
		String title = App.getManifest().getLayoutXml().getLayoutTitle("QR");
		
		if ( title.length() == 0 ) {
			title = EPLocal.getString(299);
		}
		mDefinesTitleButtonHeaderView.SetTitle(title);
		// The same string serves as the right button's text and its tag, and onClick matches on
		// that tag, so the two must stay equal.
		mDefinesTitleButtonHeaderView.SetText(EPLocal.getString(266), DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, false);
		mDefinesTitleButtonHeaderView.SetTag(EPLocal.getString(266), DefinesTitleButtonHeaderView.BUTTON_RIGHT_1);		
		verLayout.AddDefinesView(mDefinesTitleButtonHeaderView);
		
		definesListView = new DefinesListView();		

		definesListView.SetHandler(this);
		definesListView.SetSeparator(false);

		verLayout.AddDefinesView(definesListView);
		
				
		return verLayout;
	}
	
	@Override
	public int NumDefinesListViewItems() {
		// The history is reloaded on every count request, so the indexes used by the row builder
		// and the click handler point into the latest list.
		App.data().getUserProfile().GetScannedHistory(scanMapList);

		return scanMapList.size();
	}
	
	@Override
	public View DefinesListViewItemView(View v, ViewGroup parent, int index){
		// relative layout to allow icon with title on left, and date metric on right
		RelativeLayout relLayout = new RelativeLayout(this);

		// Both times are cut to whole minutes by integer division before subtracting, so r is the
		// age in minutes; a non-numeric "ts" makes Long.valueOf throw.
		long now = EPTime.GetTimeSec(EPTime.LOC_UTC )/ 60; // now in minutes
		long t = Long.valueOf(scanMapList.get(index).get("ts"))/60; // in minutes, when was this scanned?
		long r = now - t;
		
		// The time layer and the arrow layer each fill the whole row and use gravity to place
		// their content: the age text at bottom-right, the arrow centred on the right edge.
		LinearLayout timeLayout = new LinearLayout(this);
		timeLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		timeLayout.setMinimumHeight(EPUtility.DP(50.0f));
		timeLayout.setGravity(Gravity.BOTTOM|Gravity.RIGHT);								
		
		LinearLayout imageLayout = new LinearLayout(this);
		imageLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		imageLayout.setMinimumHeight(EPUtility.DP(50.0f));
		imageLayout.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);

		String img = "disclosurebutton@2x";
		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new LayoutParams(EPUtility.DP(16.0f), EPUtility.DP(16.0f)));
		imageView.setScaleType(ScaleType.FIT_CENTER);		
		Bitmap bitmap = FilesUtil.getBitmap(img);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			Toast toast = Toast.makeText(this, "Resource Error, unable to find bitmap: "+img, Toast.LENGTH_SHORT);
			toast.show();
		}
		imageLayout.addView(imageView);		
			
		
		String strR = "";
		// A negative age, from a timestamp ahead of the clock, shows as zero. Examples: r = 45
		// gives "45 m ago"; r = 150 gives 150 / 60 = 2, "2 h ago"; r = 3000 gives 3000 / 1440 = 2,
		// "2 d ago".
		if (r < 0) {
			strR = "0 m ago";
		} else if (r < 60) {
			strR = String.valueOf(r) + " m ago";
		} else if (r < (60*24)) {
			long hrs = r / 60;
			strR = String.valueOf(hrs) + " h ago";
		} else {
			long days = r / (60*24);
			strR = String.valueOf(days) + " d ago";
		}

		TextView timeTv = new TextView(this);
		timeTv.setText(strR);
		int textSize = 11;
		timeTv.setTextSize(textSize);
		timeTv.setPadding(0, 0, EPUtility.DP(4.0f), EPUtility.DP(2.0f));
		timeLayout.addView(timeTv);
		
		// icon and title
		String urn;
		urn = scanMapList.get(index).get("val");
		// One-element out-parameter for the title; in the MECARD branch it stays null unless both
		// names are non-empty.
		String title[] = new String[1];
		String icon = "";
		
		if (EPUtility.IsURN(urn)) {
			 
			String activity[] = new String[1];
			String ids_type[] = new String[1];
			ArrayList<String> ids_value = new ArrayList<String>();
			 
			// An activity name other than the five below leaves icon empty.
			EPUtility.ParseURNForTypeAndActivity(urn, activity, ids_type, ids_value);
			 
			// icon
			if (activity[0].equals("agenda")) {
				icon = "tab_program_sta_b";
			} else if (activity[0].equals("speakers")) {
				icon =  "tab_speaker_sta_b";
			} else if (activity[0].equals("members")){
			     icon =  "tab_exec_sta_b";
			 } else if (activity[0].equals("exhibitors")){
				 icon = "tab_expo_sta_b";
			 } else if (activity[0].equals("media")){
				 icon = "tab_mouse_sta_b";
			 }
			 
			 EPUtility.GeTitleFromURN(urn, title);
			 
		} else if (EPUtility.IsMECARD(urn)) {

			MECard meCard = new MECard();
			
			if (meCard.Decode(urn)) {

				if (!meCard.GetFirstName().equals("") && !meCard.GetLastName().equals("")) {
					title[0] = meCard.GetFirstName();
					title[0] += " ";
					title[0] += meCard.GetLastName();			
				}
			}
			icon =  "tab_profile_sta_b";
		} else {
			// default icon and title
			title[0] = urn;
			icon =  "tab_mouse_sta_b";
		}
		
		DefinesIconWithTitle definesIconWithTitle = new DefinesIconWithTitle();
		definesIconWithTitle.SetIcon(icon);
		definesIconWithTitle.SetAlpha(179);
		definesIconWithTitle.SetTitle(title[0]);
		
		definesIconWithTitle.SetWidth(EPUtility.DP(50.0f));
		definesIconWithTitle.SetBackgroundColor(Color.TRANSPARENT);
		// The icon and title view is added first, so the two full-row layers added next are drawn
		// over it.
		relLayout.addView(definesIconWithTitle.BuildView(this));
		
		relLayout.addView(timeLayout);
		relLayout.addView(imageLayout);

		return (View)relLayout;
	}

	@Override
	public void DefinesListViewOnItemClick(View v, int pos) {
		if (pos < scanMapList.size()) {
			
			 qrReaderLaunched = true; // once a qr code is launched, assume intent here is to return home
			 String urn = scanMapList.get(pos).get("val");
			 
			 // HTTP is tested before URN and MECARD, and unrecognised text also opens as a web
			 // page.
			 if (EPUtility.IsHTTP(urn)) {
				 	NorbeRaLaunchFactory.LaunchWebActivity(this, urn);
			 } else if (EPUtility.IsURN(urn)) {
				 
				NorbeRaLaunchFactory.LaunchURN(this, urn);
				 
			} else if (EPUtility.IsMECARD(urn)) {

				MECard meCard = new MECard();
				
				if (meCard.Decode(urn)) {
					
					String last_first = meCard.GetLastName();
					last_first = last_first + ":";
					EPUtility.truncateWhenUTF8(last_first + meCard.GetFirstName(), 20);
					
					ArrayList<Map<String, String>> mapDataList = new ArrayList<Map<String, String>>();		
					UserProfile up = App.data().getUserProfile();
					
					// When GetContact returns exactly one match for this id, that contact opens;
					// otherwise the decoded card fields are shown in a long toast, joined by
					// spaces.
					String contactId = scanMapList.get(pos).get("idx");
			
					if (up.GetContact(contactId, mapDataList) == 1) {
						
						// contact exists
						NorbeRaLaunchFactory.LaunchContactActivity(this, contactId); 
					} else {
						
						String s = meCard.GetFirstName() + " " + 
								  meCard.GetLastName() + " " +
								  meCard.GetTitle() + " " +
								  meCard.GetOrg() + " " +
								  meCard.GetPhone() + " " +
								  meCard.GetEmail() + " " +
								  meCard.GetURL() + " " +
								  meCard.GetNote();
						
						Toast toast = Toast.makeText(this, s, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else {
				NorbeRaLaunchFactory.LaunchWebActivity(this, urn);
			}
		} else {
			Toast toast = Toast.makeText(this, EPLocal.getString(270), Toast.LENGTH_LONG);
			toast.show();
		} 
	}

	@Override
	public boolean DefinesListViewOnItemLongClick(View v, int pos) {
		return true;
	}

	@Override
	public BaseAdapter GetListViewAdapter() {
		// Created once and reused, so onResume's notifyDataSetChanged reaches the adapter the list
		// was given.
		if (listViewAdapter == null) {
			listViewAdapter = new CustomViewAdapter(this);
		}
		
	    return listViewAdapter;		
	}
	
	@Override
	public void onClick(View v) {
		// Finds the header's right button by its tag. The reader always starts with contact false,
		// and the flag makes the next onResume either close the activity or reload the list.
		if (v.getTag().equals(EPLocal.getString(266))){
			
			NorbeRaLaunchFactory.LaunchQRReceiveActivity(this, false);
			qrReaderLaunched = true;

		} else {
			super.onClick(v);
		}
	}
	
	public void LaunchURN(String urn)
	{
		 // History is recorded only when the launch succeeds and the URN yields a title.
		 if (NorbeRaLaunchFactory.LaunchURN(this, urn)) {
				
				 UserProfile up = App.data().getUserProfile();
				 String ts = String.valueOf(EPTime.GetTimeSec(EPTime.LOC_UTC));
				 
				 String activity[] = new String[1];
				 String ids_type[] = new String[1];
				 ArrayList<String> ids_value = new ArrayList<String>();			 
				 EPUtility.ParseURNForTypeAndActivity(urn, activity, ids_type, ids_value);
				 
				 String title[] = new String[1];
				 
				 boolean bValid = EPUtility.GeTitleFromURN(urn, title);
				 if (bValid) {
					 
					 // An id is stored only for an "id"-typed URN with exactly one value; other
					 // URNs are stored with an empty id.
					 if ("id".equals(ids_type[0]) && ids_value.size() == 1) {
						 
						 String tid = ids_value.get(0);
						 
						 up.AddWithPrivate(activity[0], "scanned", tid, ts, urn);
						 
					 } else {
						 up.AddWithPrivate(activity[0], "scanned", "", ts, urn);
					 }
					 
				 }			       
			 }

	}
}
