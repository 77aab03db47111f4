/*
 * Posts chat messages into the shared inbox notification, titled "New message" for the first and
 * "N new messages" after that, using the inbox counter kept by the base class.
 */
package com.norbera.common.Manager;

import android.graphics.Bitmap;

public class MessageNotificationMgr extends EPNotificationManager {
    private final String SINGLE_ITEM_TITLE                   = "New message";
    private final String MULTI_ITEM_TITLE                    = "new messages";
    private final String MESSAGE_ICON                  = "ic_notification_chat";
    public MessageNotificationMgr() {
    }

    public void MessageNotification(String itemTitle, String itemText, Bitmap largeIcon, String urn) {
        String title = SINGLE_ITEM_TITLE;
        // For a third message the counter is 3, giving "3 new messages". Once past the first
        // message, a new sender or an already mixed batch sends taps to the fixed all-messages urn
        // instead of this message's own.
        if (mNotificationCount > 1) {
            title = mNotificationCount + " " + MULTI_ITEM_TITLE;
            if ( !itemTitle.equals(lastItemTitle) || !bSingleSource ) {
                // default message category
                urn = "urn:norbera:all:network:prefilter:newmsg";
            }
        }

        InboxStyleNotification(MESSAGE_CLICK_UNIQUE_ID, MESSAGE_DELETE_UNIQUE_ID, MESSAGE_ICON, title, "" , "", itemTitle, itemText, largeIcon, urn);
    }

    public void MarkAsViewed(String item_id) {
    }
}
