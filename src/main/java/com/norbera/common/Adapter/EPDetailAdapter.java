/*
 * Abstract base for detail screens that builds each child row according to its view type in
 * getChildView. Row content comes from the EPDetailDataSource's table data and from app-wide
 * defines and tables reached through App.data(). The adapter also acts as the callback target for
 * the message item, web view, activity indicator, toast and launch interfaces. Launches go through
 * NorbeRaLaunchFactory, Close finishes the hosting activity, and runnables are posted to the
 * activity's UI thread. Two pieces of state outlive single calls: a description view built once
 * and reused, and a near-me flag computed the first time a handout row finds a map location.
 */
package com.norbera.common.Adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import com.norbera.common.ActivityIndicatorInterface;
import com.norbera.common.App;
import com.norbera.common.BaseEPWebView2Interface;
import com.norbera.common.Data.AgendaData;
import com.norbera.common.Data.MapsData;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.Data.TableData;
import com.norbera.common.DataSources.EPDetailDataSource;
import com.norbera.common.DataSources.SessionDetailDataSource;
import com.norbera.common.Defines.DefinesDescriptionView;
import com.norbera.common.Defines.DefinesHandoutView;
import com.norbera.common.Defines.DefinesMessageItemView;
import com.norbera.common.Defines.DefinesTimeLocCellView;
import com.norbera.common.Defines.DefinesTitleView;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.NorbeRaViewFactory;
import com.norbera.common.LaunchInterface;
import com.norbera.common.Manifest.CategoriesXml;
import com.norbera.common.MessageInfo;
import com.norbera.common.R;
import com.norbera.common.SessionDetailActivity;
import com.norbera.common.Table.AgendaTable;
import com.norbera.common.Table.MapsTable;
import com.norbera.common.ToastHandler;
import com.norbera.common.UserProfileHelper;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.View.EPItemViews;
import com.norbera.common.View.SpeakerItemView;
import com.norbera.common.View.TrackBannerItemView;
import com.norbera.common.XmlData.AdData;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class EPDetailAdapter extends EPExpListAdapter
                                      implements DefinesMessageItemView.DefinesMessageItemViewHandler,
                                                 BaseEPWebView2Interface,
                                                 ActivityIndicatorInterface,
                                                 ToastHandler,
                                                 LaunchInterface
{
    private static final String TAG = "EPDetailAdapter";

    /**
     * The detail id and table name are fixed at construction from the data source. Together with
     * the login state they form the description cache key checked in getChildView.
     */
    protected String mTid = "";
    protected String mTable = "";

    /**
     * Ensures the near-me lookup runs at most once per adapter. After the first handout row with a
     * matched map location, bNearMeAvailable keeps that result for every later rebuild of the row.
     */
    boolean bCheckedNearMe = false;
    boolean bNearMeAvailable = false;


    public EPDetailAdapter(Activity activity, EPDetailDataSource dataSource)
    {
        super(activity, dataSource);
        
        mTid = dataSource.getDetailId();
        mTable = dataSource.getDetailTable();
    }

    // Optimization for the description view, since it has to process html
    //
    DefinesDescriptionView descriptionView = null;

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent)
    {
        View row;

        // The row kind comes from the group and child positions. The table data and the "agenda"
        // table are fetched on every call, although only some cases use them.
        EPItemViews.TYPE vhType = getChildEnum(groupPosition, childPosition);
        TableData tableData = mDataSource.getTableData(groupPosition, childPosition);
        AgendaTable agendaTable = (AgendaTable)App.data().getTable("agenda");

        switch (vhType)
        {
            case SPEAKER:
                row = SpeakerItemView
                          .ViewHolder.createView(mContext, convertView, false);
                SpeakerItemView.ViewHolder speakerVh = (SpeakerItemView.ViewHolder)row.getTag();
                speakerVh.fill(mContext, "speakers", (SpeakerData) tableData);
                break;

            case SESSION_BANNER_SUBSESSION:
                // The banner text is the subsession define, then " | ", then the parent session's
                // title. For example, a define of "Part of" and a parent titled "Keynote" gives
                // "Part of | Keynote".
                String subsessionTitle = App.data().defines().EP_SUBSESSION_TITLE;
                subsessionTitle += " | ";
                AgendaData parentData = new AgendaData();
                agendaTable.GetItemFromId(((AgendaData)tableData).GetParentId(), parentData);
                subsessionTitle += parentData.GetTitle();
                row = new TrackBannerItemView(mContext,
                        subsessionTitle, "#444444", "#B3FFFFFF", false);
                break;

            case SESSION_BANNER_TRACK:
                String category = ((AgendaData)tableData).GetCategory();

                // A session with no category still occupies its slot, but as an empty FrameLayout.
                if (null == category || category.equals(""))
                {
                    row = new FrameLayout(mContext);
                }
                else
                {
                    // Colors
                    CategoriesXml catXml = App.getManifest().getCategoriesXml();
                    String trackColor = catXml.GetCategoryColor(category);
                    // Only the banner background varies by category, taken from the manifest's
                    // category colors. The font stays a fixed translucent white.
                    String trackFontColor = "#B3FFFFFF";

                    row = new TrackBannerItemView(mContext,
                            category, trackColor, trackFontColor, false);
                }
                break;

            case DETAIL_COMMENT:
                DefinesMessageItemView messageItemView = new DefinesMessageItemView();
                // This row type casts mDataSource to SessionDetailDataSource, so it needs that
                // data source subclass.
                MessageInfo messageInfo = ((SessionDetailDataSource)mDataSource).getMessageInfo();
                row = NorbeRaViewFactory.FillMessageItemView(mContext,
                        messageItemView.BuildView(mContext),
                        messageInfo, null);
                break;

            case DETAIL_AD:
                AdData adData = new AdData(this);

                // The ad URL is the domain define followed by the AD_URL define. The ad XML read
                // right after Request is passed to createAdView, and AdData receives this adapter
                // as its handler.
                String AD_URL = App.data().defines().getDomain();
                AD_URL += App.data().getDefine("AD_URL");

                adData.Request(AD_URL);
                row = createAdView(mContext, AdData.GetAdXml(adData));
                break;

            case SESSION_DETAIL_TITLE:
                DefinesTitleView titleView = new DefinesTitleView();
                titleView.SetTitle(tableData.GetTitle());
                titleView.SetGravity(Gravity.CENTER);
                // Left and right padding come from dimension resources, and top and bottom padding
                // are 30dp converted through EPUtility.DP.
                titleView.SetPadding(
                        (int) mContext.getResources().getDimension(R.dimen.StandardLeftPadding),
                        EPUtility.DP(30),
                        (int) mContext.getResources().getDimension(R.dimen.StandardRightPadding),
                        EPUtility.DP(30));
                titleView.SetTextColor(Color.BLACK);
                titleView.SetTextSize(22);
                titleView.SetTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                row = titleView.BuildView(mContext);
                break;

            case SESSION_DETAIL_TIME_LOC:
                DefinesTimeLocCellView locationView = new DefinesTimeLocCellView();
                // Start and stop times are localized, and the date is turned into a day-of-week
                // plus short date before reaching the cell.
                String time = EPUtility.GetLocalizedTime2(((AgendaData)tableData).GetStart());
                String endTimeStr = EPUtility.GetLocalizedTime2(((AgendaData)tableData).GetStop());
                String dateStr = EPUtility.ConvertDateToDayOfWeekPlusShortDate(((AgendaData)tableData).GetDate());
                String loc = ((AgendaData)tableData).GetLocation();
                String ses = ((AgendaData)tableData).GetSessionNum();

                // If the location or session number is null, SetParameters is skipped and the cell
                // is built without them.
                if(loc != null && ses != null){
                    locationView.SetParameters(time, endTimeStr, dateStr, loc, ses, this, null , null);
                }

                row = locationView.BuildView(mContext);
                break;

            case SESSION_DETAIL_DESCRIPTION:

                // Optimization for the description, since it has to process html, only do it once
                if (null == descriptionView)
                {
                    descriptionView = new DefinesDescriptionView(mTable, mTid, this);
                    descriptionView.SetDescription(tableData.GetDesc());
                }

                // The login state forms the key's last segment. For example, table "agenda", id
                // "42" and a logged-in user give "agenda:42:1". With no stored entry for that key,
                // BuildNewView rebuilds the html; otherwise BuildView uses the preformatted entry.
                String loginState = "0";
                if (App.data().getUserProfile().IsLoggedIn())
                {
                    loginState = "1";
                }

                // If web stuff loaded, use the preformatted html...otherwise
                //  have the describeView rebuild the html
                if (null == App.data().getDesc(mTable + ":" + mTid + ":" + loginState))
                {
                    row = descriptionView.BuildNewView(mContext);
                }
                else
                {
                    row = descriptionView.BuildView(mContext);
                }
                break;

            case SESSION_DETAIL_HANDOUT:
                DefinesHandoutView handoutView = new DefinesHandoutView(this);

                int dp10 = EPUtility.DP(10);
                handoutView.SetPadding(0, dp10, 0, dp10);
                // This id from the data source keys the credit, schedule, like and note lookups
                // below.
                String tid = mDataSource.getId(groupPosition, childPosition);
                AgendaData agendaData = (AgendaData)tableData;

                // Check Credit
                if (App.data().getDefine("EP_CREDIT_TRACKING_ENABLED").equals("true"))
                {
                    ArrayList<String> creditList = new ArrayList<String>();
                    agendaTable.GetIndexList(agendaData.GetId(), "metaid3", creditList);
                    if ((creditList.size() > 0) && (creditList.get(0).length() > 0))
                    {
                        if (SessionDetailActivity.CreditSessionExists(tid))
                        {
                            handoutView.AddCredit(true, 1);
                        }
                        else
                        {
                            handoutView.AddCredit(true, 0);
                        }
                    }
                }

                // Check Schedule
                if (!App.data().defines().EP_HIDE_SCHEDULE_BUTTON)
                {
                    if (SessionDetailActivity.ScheduleSessionExists(tid))
                    {
                        handoutView.AddSchedule(true, 1);
                    }
                    else
                    {
                        handoutView.AddSchedule(true, 0);
                    }
                }

                // Like
                if (!App.data().defines().EP_HIDE_ALL_LIKE_HANDOUTS)
                {
                    if (UserProfileHelper.itemExists("agenda", "like", tid))
                    {
                        handoutView.AddLike(true, 1);
                    }
                    else
                    {
                        handoutView.AddLike(true, 0);
                    }
                }

                // Notes
                if (!App.data().defines().EP_HIDE_ALL_NOTE_HANDOUTS)
                {
                    String val = UserProfileHelper.noteGet("agenda", tid);
                    if (val.equals(""))
                    {
                        handoutView.AddNotes(true, 0);
                    }
                    else
                    {
                        handoutView.AddNotes(true, 1);
                    }
                }

                // Map
                MapsData mapsData = new MapsData();
                MapsTable mapsTable = (MapsTable)App.data().getTable("maps");
                String locStr = agendaData.GetLocation();
                // With a null location, the whole handout row becomes an empty View. The break
                // skips BuildView, so none of the buttons added above are shown.
                if(locStr == null ){
                    row = new View(mContext);
                    break;
                }
                boolean foundMapLocation = mapsTable.GetTableData(locStr, mapsData);
                // The map button needs a non-empty location that has an entry in the maps table.
                if (null != locStr && !locStr.equals("") && foundMapLocation)
                {
                    handoutView.AddMap(true);

                    // getNearMeList fills nearMeList, and availability is simply whether it
                    // produced any entries. Both lists are cleared right away because only that
                    // answer is kept.
                    if(!bCheckedNearMe){
                        ArrayList<TableData> agendaDataList = new ArrayList<TableData>();
                        ArrayList<ArrayList<String>> nearMeList = new ArrayList<ArrayList<String>>();
                        EPUtility.getNearMeList(agendaData, agendaDataList, nearMeList);
                        bNearMeAvailable = nearMeList.size() > 0;
                        agendaDataList.clear();
                        nearMeList.clear();
                        bCheckedNearMe = true;
                    }
                }

                // Near Me
                if (App.data().defines().EP_HIDE_NEAR_ME == false &&
                    null != locStr  && !locStr.equals("") && foundMapLocation && bNearMeAvailable)
                {
                    handoutView.AddNearMe(bNearMeAvailable);
                }

                // Share
                if (App.data().getDefine("SHARE_HANDOUT_OPTION_ENABLED").equals("true"))
                {
                    handoutView.AddShare(true, 0);
                }

                // Comment
                String USERPROFILE_ENABLE_COMMENTING = App.data().getDefine("EP_USERPROFILE_ENABLE_COMMENTING");
                if (USERPROFILE_ENABLE_COMMENTING.equals("true"))
                {
                    // Commenting also needs a SessionDetailDataSource. The button is marked active
                    // when fetchComments reports at least one comment.
                    int commentCount = ((SessionDetailDataSource)mDataSource).fetchComments();
                    handoutView.AddComment(true, commentCount>0);
                }

                row = handoutView.BuildView(mContext);
                break;
            default:
                // Any other row type is built by the base adapter.
                row = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        return row;
    }

    @Override
    public boolean HashCodeReplace(HashMap<String, String> map, ArrayList<String> orig,
                                   ArrayList<String> repl)
    {
        // The replacement is delegated to dataMgr, and the method reports true regardless.
        dataMgr.HashCodeReplace(map, orig, repl);
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent)
    {
        return null;
    }

    //> DefinesMessageItemViewHandler
    @Override
    public void showContextMenu(int index)
    {

    }

    @Override
    public void onProfileImageClick(int index)
    {
        // A profile image click is treated as a message click, which does nothing here unless a
        // subclass overrides onMessageItemClick.
        onMessageItemClick(index);
    }

    @Override
    public void onMessageItemClick(int index)
    {

    }


    //> BaseEPWebView2Interface implementation
    @Override
    public void HeightUpdated(int height)
    {
    }
    
    @Override
    public boolean Launch(String url)
    {
        // Launch requests are resolved as URNs against the hosting activity, and the factory's
        // result is returned.
        return NorbeRaLaunchFactory.LaunchURN(mActivity, url);
    }

    @Override
    public void Close()
    {
        mActivity.finish();
    }

    @Override
    public void onContentLoadFinished(WebView view, String url)
    {

    }

    @Override
    public void executeOnUIThread(Runnable runnable)
    {
        // Lets background work touch views by running it on the activity's UI thread.
        mActivity.runOnUiThread(runnable);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id)
    {
        // Returning false leaves child clicks to the list's default handling.
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
    {
        // Long clicks are likewise not consumed.
        return false;
    }

    @Override
    public boolean UseWidget(String widget) {
        // Every widget name is accepted.
        return true;
    }

}
