/*
 * Shows a list with one group whose first child is a fixed scan-contact row and whose remaining
 * children are contacts from ContactListDataSource, each shifted down by one position.
 * getChildrenCount adds one for the scan row, and getChildView and onChildClick subtract one
 * before asking the data source for a contact, so the offset in these three methods must stay in
 * step. Tapping the scan row launches a QR contact URN, and tapping a contact opens its contact
 * screen by its "idx" value.
 */
package com.norbera.common.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norbera.common.App;
import com.norbera.common.Data.SpeakerData;
import com.norbera.common.DataSources.ContactListDataSource;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.R;
import com.norbera.common.View.AttendeeItemView;
import com.norbera.common.View.EPItemViews;

public class ContactListAdapter extends EPExpListAdapter {

    private static final String TAG = "ContactListAdapter";
    private ContactListDataSource mContactListDataSource;

    public ContactListAdapter(Activity activity, ContactListDataSource dataSource)
    {
        super(activity, dataSource);
        mContactListDataSource = dataSource;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Every child reports the same view type, including the scan row at position 0, so the
        // list treats both kinds of row as interchangeable when it recycles them. The position-0
        // branch ignores convertView and always inflates a fresh row.
        return EPItemViews.TYPE.ATTENDEE.ordinal();
    }

    @Override
    public int getGroupCount()
    {
        // There is a single group, and the child view and click methods below ignore
        // groupPosition.
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Adds one for the scan row, so a data source reporting 5 contacts gives 6 children at
        // positions 0 to 5.
        return getDataSource().getChildrenCount(groupPosition) + 1;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent)
    {
        if (childPosition == 0)
        {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View row = inflater.inflate(R.layout.scan_contact_code, parent, false);
            // The scan layout's subviews are looked up by tag rather than by id, so the layout
            // must carry the "frameLayout", "cameraImageView" and "accessoryImageView" tags.
            FrameLayout frameLayout = (FrameLayout)row.findViewWithTag("frameLayout");
            frameLayout.setBackgroundColor(App.data().defines().BANNER_COLOR);

            ImageView cameraImageView = (ImageView)row.findViewWithTag("cameraImageView");
            cameraImageView.setImageResource(R.drawable.menu_camera);

            ImageView accessoryImageView = (ImageView)row.findViewWithTag("accessoryImageView");
            accessoryImageView.setAlpha(0.7f);
            accessoryImageView.setImageResource(R.drawable.disclosurebutton_w);

            return row;
        }
        else
        {
            SpeakerData sd;
            // Undoes the scan-row offset, so child 3 reads contact index 2.
            sd = mContactListDataSource.getContactData(childPosition -1);

            if (null != sd)
            {
                View row = AttendeeItemView.ViewHolder.CreateView(mContext, convertView);
                AttendeeItemView.ViewHolder attendeeVh = (AttendeeItemView.ViewHolder)row.getTag();

                attendeeVh.fill(mContext, "members", sd);

                return row;
            }

            return null;
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        if (childPosition == 0)
        {
            NorbeRaLaunchFactory.LaunchURN(mActivity, "urn:norbera:all:qr:contact:");
        }
        else
        {
            SpeakerData sd;
            sd = mContactListDataSource.getContactData(childPosition -1);
            if (null != sd)
            {
                // The contact screen is keyed by the contact's "idx" field.
                NorbeRaLaunchFactory.LaunchContactActivity(mActivity, sd.Get("idx"));
            }
        }
        // Returning true for every child marks each click as handled.
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
    {
        // Long clicks are consumed with no action.
        return true;
    }

}
