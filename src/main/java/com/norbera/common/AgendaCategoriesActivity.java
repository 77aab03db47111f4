/*
 * Shows a screen that lists agenda categories, with a fixed "schedule at a glance" row first and
 * then one row per category from the manifest's categories XML. The title comes from the launching
 * intent, the layout XML or a localized string. The row data is built lazily the first time the
 * list asks for its item count and is then cached in parallel lists. A tapped row opens the
 * "AgendaCategory" layout with the category as type and title; a category row also gets an agenda
 * filter URN.
 */
package com.norbera.common;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesRelativeView;
import com.norbera.common.Defines.DefinesSeparatorView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Manifest.CategoriesXml;
import com.norbera.common.Manifest.NorbeRaElement;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.View.AgendaCategoryItemView;

import java.util.ArrayList;
import java.util.Arrays;

public class AgendaCategoriesActivity extends NorbeRaDefinesActivity implements
	DefinesListView.DefinesListViewHandler
{

	private static final String TAG = "AgendaCategoriesActivity";

	private String mTitle = "";

	/**
	 * These lists are filled together in NumDefinesListViewItems, one entry per row, so index i in
	 * each list describes row i. Only the title list is read when drawing rows.
	 */
	private ArrayList<Integer> mCatIndex = new ArrayList<Integer>();
	private ArrayList<String> mCatTitle = new ArrayList<String>();
	private ArrayList<Drawable> mCatDrawable = new ArrayList<Drawable>();
	private ArrayList<Integer> mCatCount = new ArrayList<Integer>();
	private CategoriesXml mCatXml = null;

	private DefinesListView mDefinesListView = null;
	private BaseAdapter mListViewAdapter = null;
	/**
	 * Cached row count. A value of 0 means the lists have not been built yet, so they are rebuilt
	 * on each call until a non-zero count is stored.
	 */
	private int mNumDefinesListViewItems = 0;

	@Override
	protected boolean BuildActivityAfterViewsCreated() { return true; }

	@Override
	protected boolean BeforeActivityCreated( Bundle savedInstanceState )
	{
		// Title fallback: an absent or null "title" extra becomes "", then the layout title for
		// "AgendaCategories" is tried, then localized string 91.
		Bundle extras = getIntent().getExtras();
		if ( extras != null ) {
			mTitle = extras.getString("title");
			if ( mTitle == null ) {
				mTitle = "";
			}
		}

		if ( mTitle.equals("") ) {
			mTitle = App.getManifest().getLayoutXml().getLayoutTitle("AgendaCategories");
		}

		if ( mTitle.equals("") ) {
			mTitle = EPLocal.getString(91);
		}

		// Must be set here, before the list first asks for its count; otherwise
		// NumDefinesListViewItems returns -1.
		mCatXml = App.getManifest().getCategoriesXml();

		return true;

	}  // end BeforeActivityCreated

	@Override
	public int NumDefinesListViewItems() {
		if ( mNumDefinesListViewItems == 0 ) {
			// Without category XML, -1 is returned and nothing is cached, so the next call tries
			// again.
			if ( mCatXml == null ) { return -1; }

			//-----------------------------------------------
            // determine how many categories to be displayed

            int num = mCatXml.getNumSubItems(0) + 1;              // +1 for schedule at a glance
			// Each loop pass adds one row, so count ends equal to num. For example, 3 sub-items
			// under element 0 give 4 rows: the glance row plus rows 1 to 3.
			int count = 0;
			BitmapDrawable drawable;
			String imgName = "";
			String imgPath = "";
			String txt;
            int numItems;
			Resources res = getResources();

            mCatIndex.clear();
			mCatTitle.clear();
			mCatDrawable.clear();
			mCatCount.clear();

			//-----------------------------------------------
            // walk through items

			for ( int idx = 0; idx < num; idx++ ) {
				// Item counts are never computed. They stay 0, or become -1 in large data mode.
				numItems = 0;

				//-------------------------------------------
                // property is ScheduleAtAGlance
				if ( idx == 0 ) {
					txt = App.data().getDefine("EP_SCHEDULEGLANCE_TITLE");
				}

				//-------------------------------------------
                // categories

				else {
					// Row idx maps to category element idx-1. The title here is trimmed, but the
					// click handler reads the same attribute untrimmed.
					txt = mCatXml.GetElement(idx-1).GetAttribute("s").trim();
				} // end else

				//-------------------------------------------
                // large data mode does not count items

				if ( App.data().getDefine("EP_LARGE_DATA_MODE").equals("true") ) {
					numItems = -1;
				}

               //-------------------------------------------
                // get the image used for category
                CategoriesXml catXml = App.getManifest().getCategoriesXml();
                imgName = "";
                if ( idx == 0 ) {
                    // High-density screens load the "@2x" variant of the same image name.
                    if ( EPUtility.useHighDensity() ) {
                        imgName += "images/"+"cat_cell_bg_black@2x.png";
                    } else {
                        imgName += "images/"+"cat_cell_bg_black.png";
                    }
                    drawable = new BitmapDrawable(res, EPUtility.CreateBitampFromAssets(imgName));
                } else {
                    // The image lookup uses GetElement(0, idx-1), while the title lookup uses
                    // GetElement(idx-1).
                    NorbeRaElement type = catXml.GetElement(0,idx-1);
                    if (type != null) {
                        String catId = type.GetAttribute("id");
                        imgPath = "";
                        imgName = "";
                        if (EPUtility.useHighDensity()) {
                            imgName += "event_images/" + "cat_bg_" + catId + "@2x.png";
                        } else {
                            imgName += "event_images/" + "cat_bg_" + catId + ".png";
                        }
                        // A downloaded event image, keyed by the category id, is preferred. If no
                        // path is returned, a bundled asset of the same name is used instead.
                        imgPath = App.data().getDownloadLibraryManager().getEventImagePath(imgName);
                        if (imgPath != null && imgPath.equals("") == false) {
                            drawable = new BitmapDrawable(imgPath);
                        } else {
                            drawable = new BitmapDrawable(res, EPUtility.CreateBitampFromAssets(imgName));
                        }
                    } else {
                        imgName = "";
                        // A missing category element falls back to an asset with an empty name.
                        drawable = new BitmapDrawable(res, EPUtility.CreateBitampFromAssets(imgName));
                    }
                }

				//-------------------------------------------
                // save off item information
				count++;
				// All four lists get an entry on every pass, which keeps them the same length.
				mCatIndex.add(idx);
				mCatTitle.add(txt);
				mCatDrawable.add(drawable);
				mCatCount.add(numItems);

			}  // end for

			//-----------------------------------------------
            // return how many items found

			mNumDefinesListViewItems = count;

		}  // end if
		return mNumDefinesListViewItems;

	}  // end NumDefinesListViewItems()

	@Override
	public void DefinesListViewOnItemClick(View v, int pos) {

		String cat = "";

		//-------------------------------------------
        // first item is the schedule at a glance

		if ( pos == 0 ) {

			// Schedule-at-a-glance row: the type is empty and the title is the
			// EP_SCHEDULEGLANCE_TITLE define.
			LogUtil.v("AgendaCategoriesActivity","DefinesListViewOnItemClick: " + "Schedule at a glance");

            Intent intent = NorbeRaLaunchFactory.CreateLayoutIntent(this, "AgendaCategory");
			cat = "";
			intent.putExtra("type", cat );
			cat = App.data().getDefine("EP_SCHEDULEGLANCE_TITLE");
			intent.putExtra("title", cat);

			startActivityForResult(intent, 0);

		}

			//-------------------------------------------
            // not the schedule at a glance

		else {

			// pos-1 maps the row back to its category element, matching the row order built in
			// NumDefinesListViewItems.
			cat = mCatXml.GetElement(pos-1).GetAttribute("s");

			if ( cat != null ) {

				LogUtil.v("AgendaCategoriesActivity","DefinesListViewOnItemClick: " + cat);

				//-------------------------------------------
                // create intent and append category title

                Intent intent = NorbeRaLaunchFactory.CreateLayoutIntent(this, "AgendaCategory");
                intent.putExtra("type", cat);
                intent.putExtra("title", cat);

                // build an agenda filter URN for the selected category
				ArrayList<String> selectedCategories = new ArrayList<String>(
                        Arrays.asList( cat ));

				// Builds the filter from a one-item list holding the category, keyed as
				// "categoryid", wrapped in an "agenda"/"filter" URN.
				String catURNSubValue = EPUtility.CreateURNSubValue( selectedCategories );
				String catURNValue = EPUtility.CreateURNValue( "categoryid",catURNSubValue );
				final ArrayList<String> values = new ArrayList<String>( Arrays.asList( catURNValue ) );
				String urn = EPUtility.CreateURN("agenda", "filter",values);
				intent.putExtra("urn", urn);
                // The same URN is passed under both "urn" and "url".
                intent.putExtra("url", urn);

				startActivityForResult( intent, 0 );

			}  // end if

		}  // end else

	}  // end DefinesListViewOnItemClick

	//------------------------------------------------------------
	// Start override defaults

	@Override
	protected boolean HasHandler() { return true; }

	@Override
	protected DefinesView SetHandler(DefinesView definesView) {

		//-------------------------------------------
		// place sections in relative container
		DefinesRelativeView relLayout = new DefinesRelativeView();

		//-------------------------------------------
		// place main content in vertical container
		DefinesLinearView verLayout = new DefinesLinearView(false);
		// A false argument turns off width wrapping, so the column holding the header, the
		// separator and the list is not sized to its content.
		verLayout.SetWidthWrap( false );

		//-------------------------------------------
		// layout title
		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this,isRoot());
		mDefinesTitleButtonHeaderView.SetTitle(mTitle);
		verLayout.AddDefinesView(mDefinesTitleButtonHeaderView);

		//-------------------------------------------
		// layout separator
		DefinesSeparatorView dsv = new DefinesSeparatorView();
		verLayout.AddDefinesView(dsv);

		//-------------------------------------------
		// layout agenda categories list
		mDefinesListView = new DefinesListView();
		// This activity serves as the list's handler, which supplies its row count, row views,
		// adapter and click callbacks.
		mDefinesListView.SetHandler(this);
        mDefinesListView.SetSeparator(false);
		verLayout.AddDefinesView(mDefinesListView);

		//-------------------------------------------
		// add vertical container to the relative container
		relLayout.AddDefinesView(verLayout, this);

		return relLayout;

	}  // end SetHandler

	//------------------------------------------------------------

	@Override
	public void onClick( View v ) {

		super.onClick(v);

	}  // end onClick

	//------------------------------------------------------------

	@Override
	public void onResume() {

		super.onResume();
		// Refreshes the list when the screen returns to the foreground, using the rows already
		// cached.
		GetListViewAdapter().notifyDataSetChanged();

	}  // end onResume

	@Override
	public View DefinesListViewItemView(View v, ViewGroup parent, int index) {

		// Rows are drawn from their titles alone; index follows the order built in
		// NumDefinesListViewItems.
		return AgendaCategoryItemView.getView(this, v,parent,mCatTitle.get(index));

	}  // end DefinesListViewItemView

	@Override
	public BaseAdapter GetListViewAdapter() {

		if ( mListViewAdapter == null ) {
			// Created on first request and reused afterwards, so onResume and the list share one
			// adapter.
			mListViewAdapter = new CustomViewAdapter(this);
		}
		return mListViewAdapter;

	}  // end GetListViewAdapter

	@Override
	public boolean DefinesListViewOnItemLongClick(View v, int position) {

		// Returns true and takes no action on a long click.
		return true;

	}  // end DefinesListViewOnItemLongClick

}  // end AgendaCategoriesActivity class
