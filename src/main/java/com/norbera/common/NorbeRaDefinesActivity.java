package com.norbera.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.norbera.common.Activity.NorbeRaActivity;
import com.norbera.common.Defines.DefinesBasicView;
import com.norbera.common.Defines.DefinesListView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Defines.DefinesWebView;
import com.norbera.common.Manifest.ActivityXml;
import com.norbera.common.Manifest.ManifestDownload;
import com.norbera.common.Manifest.NorbeRaElement;
import com.norbera.common.Utils.LogUtil;

import org.greenrobot.eventbus.Subscribe;

/**
 * Base of the screens built from defines views. onCreate runs the template:
 * BeforeActivityCreated (read extras), then, when HasHandler, SetHandler with the view the
 * screen's handler interface asks for (a DefinesBasicView, DefinesWebView or DefinesListView, or
 * null) and shows the view tree it returns, or lets CreateList build the content when it returns
 * null; then BuildActivityAfterViewsCreated and, when that succeeds, CallDidYouKnow.
 */
public abstract class NorbeRaDefinesActivity extends NorbeRaActivity
{
    private static final String TAG = "NorbeRaDefinesActivity";

    protected DefinesTitleButtonHeaderView mDefinesTitleButtonHeaderView = null;
    protected ProgressDialog mProgressBar = null;
    /** This screen's entry in activity_0.xml, null when the event describes none. */
    protected BaseActivity mBaseActivity = null;

    /** Reads the intent before any view exists; false leaves the screen unbuilt. */
    protected abstract boolean BeforeActivityCreated(Bundle savedInstanceState);

    /** Finishes the screen once its views exist; false skips the did-you-know tip. */
    protected abstract boolean BuildActivityAfterViewsCreated();

    /** True when the screen's content comes from SetHandler (or CreateList). */
    protected abstract boolean HasHandler();

    /** Receives the framework's view (may be null) and returns the view tree to show, or null. */
    protected abstract DefinesView SetHandler(DefinesView definesView);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This is looked up before BeforeActivityCreated, so subclasses can read their
        // activity_0.xml attributes there.
        mBaseActivity = GetActivity(this);

        if (!BeforeActivityCreated(savedInstanceState))
        {
            LogUtil.e(TAG, getLocalClassName() + ": BeforeActivityCreated failed");
            // Returning here leaves the screen without content and without the later build steps.
            // The activity is not finished.
            return;
        }

        if (HasHandler())
        {
            // A screen that implements none of the handler interfaces receives null and must build
            // its own view tree.
            DefinesView root = SetHandler(CreateDefinesView());
            if (root != null)
            {
                setContentView(root.BuildView(this));
            }
            else if (!CreateList(this))
            {
                // Having no content from either path is only logged.
                // BuildActivityAfterViewsCreated still runs.
                LogUtil.v(TAG, getLocalClassName() + ": no view from SetHandler or CreateList");
            }
        }

        // This runs whether or not HasHandler led to any views.
        if (BuildActivityAfterViewsCreated())
        {
            CallDidYouKnow(this, mTabIndex);
        }
        else
        {
            LogUtil.e(TAG, getLocalClassName() + ": BuildActivityAfterViewsCreated failed");
        }
    }

    /**
     * The view handed to SetHandler: the kind of defines view whose handler this screen
     * implements, or null when it implements none of them.
     */
    private DefinesView CreateDefinesView()
    {
        // The checks run in this order, so a screen that implements several handlers gets the
        // basic view first, then the web view.
        if (this instanceof DefinesBasicView.DefinesBasicViewHandler)
        {
            return new DefinesBasicView();
        }
        if (this instanceof DefinesWebView.DefinesWebViewHandler)
        {
            return new DefinesWebView(this);
        }
        if (this instanceof DefinesListView.DefinesListViewHandler)
        {
            return new DefinesListView();
        }
        return null;
    }

    /**
     * Builds the content itself when SetHandler returned no view; true when it did.
     */
    protected boolean CreateList(Context context)
    {
        return false;
    }

    /**
     * Shows a tip about the screen once it is built; screens with a tip override this.
     */
    public void CallDidYouKnow(Context context, int index)
    {
    }

    /**
     * Shows a cancel-less spinner in mProgressBar; the caller dismisses it.
     */
    protected void CreateProgressBar()
    {
        // The dialog is created once and reused, so repeated calls show the same one.
        if (mProgressBar == null)
        {
            mProgressBar = new ProgressDialog(this, App.data().GetProgressDialogTheme());
            mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Neither back nor an outside touch dismisses it; only code can.
            mProgressBar.setCancelable(false);
            mProgressBar.setCanceledOnTouchOutside(false);
        }
        mProgressBar.show();
    }

    /**
     * The activity_0.xml entry of the activity: the Activity element whose name is the class name
     * with or without its "Activity" suffix (e.g. "Web" or "WebActivity"); null when there is none.
     */
    protected BaseActivity GetActivity(Activity activity)
    {
        ActivityXml activityXml = App.getManifest().getActivityXml();
        String className = activity.getClass().getSimpleName();
        // "$" anchors the match at the end, so "WebActivity" becomes "Web" and "ActivityMain"
        // stays unchanged.
        String shortName = className.replaceFirst("Activity$", "");
        // The first matching element wins and later duplicates are ignored. An unopened
        // activity_0.xml gives zero items, and so null.
        for (int idx = 0; idx < activityXml.getNumSubItems(0); idx++)
        {
            // idx stays below the list length, so elem is never null here.
            NorbeRaElement elem = activityXml.GetElement(idx);
            String name = elem.GetAttribute("name");
            if (name.equals(className) || name.equals(shortName))
            {
                return new BaseActivity(elem);
            }
        }
        return null;
    }

    /**
     * Shows the progress of a background event download on the screen's header bar.
     */
    @Subscribe
    @Override
    public void onManifestDownload(ManifestDownload.ManifestDownloadEvent event)
    {
        // Downloads of other events and screens whose header view is not built are ignored.
        if (mDefinesTitleButtonHeaderView != null && mDefinesTitleButtonHeaderView.GetView() != null
                && event.confid.equals(App.data().getCurrentConfid()))
        {
            mDefinesTitleButtonHeaderView.updateHeaderBar(this, event.percent);
        }
    }

    @Override
    protected void onDestroy()
    {
        if (mProgressBar != null)
        {
            // The dialog is dismissed before the window goes away, because a dialog still showing
            // on a destroyed activity leaks its window.
            mProgressBar.dismiss();
        }
        super.onDestroy();
    }

    /**
     * One Activity element of activity_0.xml; attributes missing from it read as "".
     */
    public static class BaseActivity
    {
        private final NorbeRaElement mElement;

        BaseActivity(NorbeRaElement element)
        {
            mElement = element;
        }

        public String GetAttr(String name)
        {
            return mElement.GetAttribute(name);
        }
    }
}
