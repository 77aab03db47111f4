/*
 * Builds and posts status-bar notifications for the receiver subclasses of EPManager, in basic,
 * inbox, big-picture and progress forms. Each builder method starts from buildBasicNotification
 * (small icon, app-name title, stripped text), adds its own style and then normally hands the
 * builder to notify. notify checks login state and suppression, attaches click and swipe-delete
 * intents and posts under id.hashCode(). Inbox items pile up in static lists shared by every
 * instance, so each new message redraws the whole list. ClearInboxNotifications empties that list
 * when onReceiveBroadcast opens a urn or gets the swipe-delete broadcast, and subclasses supply
 * MarkAsViewed, which notify calls unless the login check stops it.
 */
package com.norbera.common.Manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.norbera.common.App;
import com.norbera.common.NorbeRaLaunchFactory;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

public abstract class EPNotificationManager extends EPManager {
    private static final String TAG = "EPNotificationManager";

    /**
     * These strings become notification ids and PendingIntent request codes through hashCode(), so
     * every inbox post made with MESSAGE_CLICK_UNIQUE_ID replaces one and the same notification
     * instead of adding another.
     */
    protected final String AGENDA_CLICK_UNIQUE_ID = "id:agenda_click";
    protected final String AGENDA_DELETE_UNIQUE_ID = "id:agenda_delete";
    protected final String MESSAGE_CLICK_UNIQUE_ID = "id:message_click";
    protected final String MESSAGE_DELETE_UNIQUE_ID = "id_message_delete";
    protected final String MANIFEST_CLICK_UNIQUE_ID = "id:manifest_click";
    protected final String MANIFEST_DELETE_UNIQUE_ID = "id:manifest_delete";
    // The inbox is static: the swipe's ClearNotifications broadcast reaches a new receiver instance
    protected static int mNotificationCount = 1;
    private boolean bSuppress = false;

    /**
     * The three lists are parallel: entry i of each is the title, text and id of the i-th inbox
     * item. They are appended together and cleared together, so their sizes stay equal.
     */
    protected static ArrayList<String> itemTitleList = new ArrayList<String>();
    protected static ArrayList<String> itemTextList  = new ArrayList<String>();
    protected static ArrayList<String> itemIdList    = new ArrayList<String>();
    protected static String lastItemTitle;

    /**
     * Kept per instance, unlike the inbox lists. Adding a urn twice stores it twice, and remove
     * takes out one copy, so two SuppressUrn calls need two UnSuppressUrn calls.
     */
    private ArrayList<String> suppressUrnList = new ArrayList<String>();

    /**
     * Stays true while every item in the batch has the same title. It decides whether the large
     * icon and app-name title are shown and how inbox lines are formatted.
     */
    protected static boolean bSingleSource = true;

    /**
     * Passing count 0 keeps the notification unnumbered, and its content text is the title with
     * HTML stripped.
     */
    protected void BasicNotification(String id, String pendDeleteItentID, String iconDrawable, String title, String text, String urn) {
        NotificationCompat.Builder builder = buildBasicNotification(iconDrawable, title, text, 0);

        notify(id, pendDeleteItentID, builder, false, urn);
    }

    /**
     * Trace: the first message from Ann leaves the list size at 1 and passes mNotificationCount 1,
     * so the content text is Ann's title with no number. A second message from Bob makes the size
     * 2, the titles differ, so bSingleSource turns false, and count 2 draws two coloured "title
     * text" lines with number 2. The notMsgCount != 1 test keeps a lastItemTitle left over from an
     * earlier batch (ClearInboxNotifications does not reset it) from marking a fresh batch as
     * mixed.
     */
    protected void InboxStyleNotification(String id, String pendDeleteItentID, String iconDrawable, String title, String text, String item_id, String itemTitle, String itemText, Bitmap largeIcon, String urn) {
        itemTitleList.add(itemTitle);
        itemTextList.add(itemText);
        itemIdList.add(item_id);
        int notMsgCount = itemTitleList.size();
        // Another title arriving after the first item clears bSingleSource, and it stays
        // cleared until ClearInboxNotifications resets it.
        if ( lastItemTitle != null && itemTitle != null && !itemTitle.equals(lastItemTitle) && notMsgCount != 1) {
            bSingleSource = false;
        }
        lastItemTitle = itemTitle;
        NotificationCompat.Builder builder = buildBasicNotification(iconDrawable, title, text, mNotificationCount );

        // single source: show the large icon and the app name as title
        if ( bSingleSource ) {
            builder.setLargeIcon(AdjustBitmap(largeIcon));
            String app_name = App.data().getDefine("EP_APP_NAME");
            builder.setContentTitle(app_name);
        }
        // With one item, the content text set by buildBasicNotification is replaced by that item's
        // stripped title.
        if ( notMsgCount == 1 ) {
            if ( itemTitleList.size() > 0 ) {
                if ( itemTitleList.get(0) != null && Html.fromHtml(itemTitleList.get(0).toString()) != null ){
                    builder.setContentText(Html.fromHtml(itemTitleList.get(0).toString()).toString());
                } else {
                    LogUtil.e(TAG, "Title does not exist in list or is not string");
                }
            } else {
                LogUtil.e(TAG, "Title does not exist in list");
            }
        } else {
            // The whole style is rebuilt from the full lists on every call, so earlier items keep
            // showing until the lists are cleared.
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            boolean bValidTexts = false;
            for (int i = 0; i < notMsgCount; i++) {
                if ( itemTitleList.get(i) != null && Html.fromHtml(itemTitleList.get(i).toString()) != null ) {
                    bValidTexts = true;

                    // In a single-source batch only indexes 0 and 1 show "title text"; items from
                    // index 2 on show just their text. Three messages from Ann give "Ann hi", "Ann
                    // there", "again".
                    if ( bSingleSource && i > 1 ) {
                        inboxStyle.addLine(Html.fromHtml(itemTextList.get(i).toString()));
                    } else {
                        // The title is wrapped in a font tag that Html.fromHtml turns into a
                        // colour span: black on API 21 and later, white below it.
                        if (Build.VERSION.SDK_INT >= 21) {
                            inboxStyle.addLine(Html.fromHtml("<font color='#000000'>" + Html.fromHtml(itemTitleList.get(i)).toString() + "</font> " + Html.fromHtml(itemTextList.get(i)).toString()));
                        } else {
                            inboxStyle.addLine(Html.fromHtml("<font color='#FFFFFF'>" + Html.fromHtml(itemTitleList.get(i)).toString() + "</font> " + Html.fromHtml(itemTextList.get(i)).toString()));
                        }
                    }
                }
                else {
                    LogUtil.e(TAG, "Null item in multi InboxStyle notifications" );
                }
            }
            // invalid notifications, don't notify them
            if ( !bValidTexts ) {
                return;
            }
            builder.setStyle(inboxStyle);
        }

        // The counter goes up even when notify skips posting because of the login check or
        // suppression. Only the early return above leaves it unchanged.
        notify(id, pendDeleteItentID, builder, false, urn);
        mNotificationCount++;
    }

    /**
     * The style is attached, and the icon squared and scaled, only when largeIcon is non-null.
     * Otherwise this posts a plain high-priority notification.
     */
    protected void BigPictureStyleNotification(String id, String pendDeleteItentID, String iconDrawable, String title, String text, Bitmap largeIcon, String urn) {
        NotificationCompat.BigPictureStyle inboxStyle = new NotificationCompat.BigPictureStyle();

        NotificationCompat.Builder builder = buildBasicNotification(iconDrawable, title, text, 0);

        if ( largeIcon != null ) {
            builder.setStyle(inboxStyle);
            builder.setLargeIcon(AdjustBitmap(largeIcon));
        }
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setDefaults(Notification.DEFAULT_ALL);

        notify(id, pendDeleteItentID, builder, false, urn);
    }

    /**
     * bSilent true keeps notify from adding DEFAULT_ALL, and sound and vibration are nulled as
     * well. With a null urn and a null delete id it gets no click or delete intent, and ongoing
     * stops a swipe from removing it. Repeated calls with the same id update one notification.
     */
    protected void updateProgressStyleNotification(String id, String iconDrawable, int progress, String title, String text ) {
        NotificationCompat.Builder builder =  buildBasicNotification(iconDrawable, title, text, 0 );

        builder = updateProgressBuilder(builder, progress, title, text);
        builder.setOngoing(true);
        builder.setSound(null);
        builder.setVibrate(null);

        notify(id, null, builder, true, null);
    }

    /*
        clears progress bar and sets notification as "activation" based of provided URN
     */
    protected void completeProgressStyleNotification(String id, String iconDrawable, String title, String text, String urn ) {
        // Unlike the update path, bSilent is false here, so default sound and vibration play once,
        // and a non-empty urn makes the notification open something when tapped.
        NotificationCompat.Builder builder =  buildBasicNotification(iconDrawable, title, text, 0 );
        builder.setProgress( 0, 0, false );
        builder.setOngoing(true);

        notify(id, null, builder, false, urn);
    }

    /*
        Updates progress, title and text of a progress notification
     */
    private NotificationCompat.Builder updateProgressBuilder(NotificationCompat.Builder currBuilder, int progress, String title, String subtext){

        // Each update builds a fresh builder, so an out-of-range value such as -1 or 150 shows no
        // bar at all rather than keeping the previous one.
        if ( progress >= 0 && progress <= 100 ) { // progress is valid
            currBuilder.setProgress(100, progress, false);
        }
        // A null or empty title or subtext leaves the values from buildBasicNotification in place:
        // the app name as title and the stripped title as text.
        if ( title != null && !title.equals("") ) {
            currBuilder.setContentTitle(title);
        }
        if ( subtext != null && !subtext.equals("") ) {
            currBuilder.setContentText(Html.fromHtml(subtext).toString());
        }

        return currBuilder;
    }

    /*
        Builds a basic notification
        sets notification's small icon using drawable xml string
        sets content title to the app name,
        sets content text, if count is less than 2, single notification else multiple notifications
     */
    private NotificationCompat.Builder buildBasicNotification(String iconDrawable, String title, String text, int count){
        NotificationCompat.Builder builder = new NotificationCompat.Builder( App.getAppContext() );

        // small icon can only be set with a resource id
        int drawableResource = FilesUtil.getDrawableResource( iconDrawable );
        builder.setSmallIcon(drawableResource);

        String app_name = App.data().getDefine("EP_APP_NAME");
        builder.setContentTitle(app_name);

        // For count 3 the text keeps its HTML spans and the notification shows the number 3.
        // Counts 0 and 1 give plain text with no number.
        if (  count < 2 ) { // single notification
            builder.setContentText(Html.fromHtml(title).toString());
        } else { // multiple notifications
            builder.setContentText(Html.fromHtml(title)).setNumber(count);
        }

        return builder;
    }

    /*
        Displays notification on device user's status panel

        clicking notification builds intent that opens the manifest update action or NorbeRaMain with the urn
        pendClearItent is used for swipe to clear

        id for notification will be used to identify which notification to update
        bSilent is true for progress bar only
     */
    private void notify(String id, String pendClearItent, NotificationCompat.Builder builder, boolean bSilent, String urn) {
        // Returning here also skips MarkAsViewed, so an item blocked before login is not marked.
        if ( App.data().defines().userMustLogin() || App.data().defines().userMustAuthenticate() ) {
            LogUtil.i(TAG, "Notifications cannot be created until user is logged in/authenticated");
            return;
        }

        // A suppressed notification is not posted, but MarkAsViewed still runs below.
        if ( !bSuppress && !suppressUrnList.contains(urn) ) {
            if ( urn != null && !urn.equals("")) {
                LogUtil.i(TAG, "Creating Notification: urn: " + urn);
                Intent clickintent;
                // The manifest-update urn becomes an implicit action intent. Any other urn opens
                // the package's NorbeRaMain, where CLEAR_TOP with SINGLE_TOP delivers the intent
                // to a running instance instead of stacking a new one.
                if ( urn.equals( "ativ.software.custom.intent.action.MANIFEST_UPDATE" ) ) {
                    clickintent = new Intent("ativ.software.custom.intent.action.MANIFEST_UPDATE");
                } else {
                    final String pkgname = App.data().getPackageName();
                    clickintent = new Intent();
                    clickintent.setClassName(pkgname, pkgname + ".NorbeRaMain");
                    clickintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    clickintent.putExtra("event", "NotificationPressed");
                    clickintent.putExtra("urn", urn);
                    clickintent.putExtra("alertId", id);
                }

                // FLAG_UPDATE_CURRENT with the id's hash as request code makes a repost with the
                // same id update the extras, so a tap always delivers the latest urn.
                PendingIntent pendClickItent = PendingIntent.getActivity( App.getAppContext(), id.hashCode(), clickintent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendClickItent);
            }

            if ( pendClearItent != null && pendClearItent != "") {
                Context ctx = App.getAppContext();
                Class<?> classType = getClass();
                Intent deleteIntent = new Intent(ctx, classType);
                Bundle bundle = new Bundle();
                bundle.putString("action", "ClearNotifications");
                deleteIntent.putExtras(bundle);

                // The delete intent targets the concrete subclass with action ClearNotifications.
                // EPManager.onReceive passes that to onReceiveBroadcast, and FLAG_CANCEL_CURRENT
                // replaces any earlier intent with the same request code.
                PendingIntent pendDeleteItent = PendingIntent.getBroadcast(App.getAppContext(), pendClearItent.hashCode(), deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                builder.setDeleteIntent(pendDeleteItent);
            }

            if ( !bSilent ) {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }

            builder.setAutoCancel(true);

            NotificationManager notMgr = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // deleteNotification cancels by the same hash, so both calls must get the same id
            // string.
            notMgr.notify(id.hashCode(), builder.build());
        }
        MarkAsViewed(id);
    }

    public abstract void MarkAsViewed(String pendItent);

    /**
     * Only the visible notification is cancelled. The inbox lists and counter stay, so the next
     * inbox post shows the old items again.
     */
    public void deleteNotification(Context context, String id) {
        NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notMgr.cancel(id.hashCode());
    }

    /**
     * Empty, so an ACTION_RUN broadcast has no effect here unless a subclass overrides it.
     */
    public void run() {

    }

    public void SuppressUrn(String urn) {
        suppressUrnList.add(urn);
    }
    public void UnSuppressUrn(String urn) {
        suppressUrnList.remove(urn);
    }

    public void ClearInboxNotifications() {
        itemTitleList.clear();
        itemTextList.clear();
        itemIdList.clear();
        mNotificationCount = 1;
        bSingleSource = true;
    }

    /**
     * Pads a non-square bitmap into a centred, transparent square, then scales it to
     * EPUtility.DP(72) pixels per side with filtering off. For example, 100x60 gives dim 100, a
     * top offset of 20 and a destination of (0,20,100,80). A null bitmap is returned as null.
     */
    private Bitmap AdjustBitmap(Bitmap bitmap) {
        if ( bitmap != null ) {
            if (bitmap.getHeight() != bitmap.getWidth()) {

                int dim = Math.max(bitmap.getHeight(), bitmap.getWidth());
                Bitmap output = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);

                canvas.drawColor(Color.TRANSPARENT);

                final Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect destinationRect;
                // Integer division keeps the drawn size exact: width 61 inside a height of 100
                // gives a left edge of 19 and a right edge of (61+100)/2 = 80, which is 61 pixels.
                if (bitmap.getWidth() < bitmap.getHeight()) {
                    final int dm = (dim - bitmap.getWidth()) / 2;
                    destinationRect = new Rect(dm, 0, (bitmap.getWidth() + dim) / 2, dim);
                } else {
                    final int dm = (dim - bitmap.getHeight()) / 2;
                    destinationRect = new Rect(0, dm, dim, (bitmap.getHeight() + dim) / 2);
                }

                canvas.drawBitmap(bitmap, sourceRect, destinationRect, null);
                bitmap = output;
            }

            int scaler = EPUtility.DP(72);
            bitmap = Bitmap.createScaledBitmap(bitmap, scaler, scaler, false);
        }
        return bitmap;
    }

    /**
     * A non-empty urn wins over the action. The inbox is cleared only if the launch factory
     * returns an intent, and FLAG_ACTIVITY_NEW_TASK is needed because a receiver context is not an
     * activity.
     */
    protected void onReceiveBroadcast(Context context, Bundle bundle ) {
        String urn = bundle.getString("urn");
        String action = bundle.getString("action");

        // open the urn that was broadcast
        if ( urn != null && !urn.equals("") ) {
            Intent loadIntent = NorbeRaLaunchFactory.CreateIntent(context, urn, null);
            if ( loadIntent != null ) {
                loadIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                loadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                loadIntent.putExtra("resultCode", 11);
                context.startActivity(loadIntent);

                ClearInboxNotifications();
            }
        }

        // if action is clear notification, clear inbox notifications.
        else if ( action != null && action.equals("ClearNotifications") ) {
            ClearInboxNotifications();
        }
    }
}
