/*
 * Builds the conversation shown with one other user from the profile's message rows, and sends new
 * messages. UpdateList merges both directions, orders them, and fills the four parallel lists the
 * base class draws from. The display methods read those lists by index, so they hold only after
 * UpdateList has run. Sending picks an unused idx, stores and syncs the row, then rebuilds the
 * list.
 */
package com.norbera.common;

import android.content.Context;

import com.norbera.common.Data.UserData;
import com.norbera.common.Data.UserProfileItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The conversation with the user mTheirId: my profile rows message/to/&lt;them&gt; and theirs,
 * message/from/&lt;them&gt;, in the order they were sent (idx = the time sent). Showing their new
 * messages (perm nfrom) marks them read (ofrom). Sending stores a message/to row and syncs it.
 */
public class EPMessagingActivity extends MessagingActivity {

    @Override
    protected void UpdateList() {
        UserProfile up = App.data().getUserProfile();
        ArrayList<UserProfileItem> items = new ArrayList<UserProfileItem>();
        ArrayList<UserProfileItem> theirs = new ArrayList<UserProfileItem>();
        up.GetItemsOrderByIdx("message", "to", mTheirId, items, new String[1]);
        up.GetItemsOrderByIdx("message", "from", mTheirId, theirs, new String[1]);
        items.addAll(theirs);
        // Numeric order, not string order: as strings "999" would sort after "1000". An idx that
        // is not a number makes parseLong throw.
        Collections.sort(items, new Comparator<UserProfileItem>() {
            @Override
            public int compare(UserProfileItem a, UserProfileItem b) {
                return Long.compare(Long.parseLong(a.GetIdx()), Long.parseLong(b.GetIdx()));
            }
        });
        typeList.clear();
        valList.clear();
        tsList.clear();
        permList.clear();
        for (UserProfileItem item : items) {
            // Rows whose oper is not "store" are skipped in all four lists at once, so the same
            // index points to the same message in each.
            if (!item.GetOper().equals("store")) continue;
            if (item.GetPerm().equals("nfrom"))
                up.AddWithPerm("ofrom", "message", "from", mTheirId, item.GetIdx(), "store", item.GetVal());
            typeList.add(item.GetType());
            valList.add(item.GetVal());
            tsList.add(item.GetIdx());
            permList.add(item.GetPerm());
        }
        // Called only after the lists are refilled, so the base class draws the new rows.
        super.UpdateList();
    }

    @Override
    public void OnMessageBarButtonClick(String buttonText, String text) {
        UserProfile up = App.data().getUserProfile();
        long ts = Long.parseLong(UserProfile.GetTime());
        while (up.ItemExists("message", "to", mTheirId, String.valueOf(ts))) ts++;
        up.Add("message", "to", mTheirId, String.valueOf(ts), "store", text);
        up.Sync("normal");
        UpdateList();
    }

    public String MessageToDisplay(int index) { return valList.get(index); }

    public String NameToDisplay(int index) { return ItemIsMyMessage(index) ? mMyName : getTheirName(); }

    public String FirstNameToDisplay(int index) { return ItemIsMyMessage(index) ? myFirst : theirFirst; }

    public String LastNameToDisplay(int index) { return ItemIsMyMessage(index) ? myLast : theirLast; }

    public String PhotoToDisplay(int index) {
        UserData user = new UserData();
        App.data().getUserProfile().GetUserDataFromId(ItemIsMyMessage(index) ? mMyId : mTheirId, user);
        return user.GetImage();
    }

    public int getMessageCount() { return valList.size(); }

    /**
     * The set title wins when it is not empty.
     */
    public String GetTitle() { return title.length() > 0 ? title : getTheirName(); }

    public String TimeStamp(Context context, int index) { return tsList.get(index); }

    /** FillRowView puts the photo on the left when this is false: theirs left, mine right. */
    public boolean PhotoPositionLeft(int index) { return ItemIsMyMessage(index); }

    /**
     * Only "to" rows are mine; every other type counts as theirs.
     */
    public boolean ItemIsMyMessage(int index) { return typeList.get(index).equals("to"); }
}
