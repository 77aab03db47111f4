/*
 * Shows a media item's slides one page at a time in a WebView. BeforeActivityCreated works out the
 * item id and table, loads the item's MediaData, and restores the last slide shown for that item
 * from the main settings. BuildActivityAfterViewsCreated adds previous and next buttons to the
 * header, a WebView that answers HTTP authentication requests with the stored slide credentials,
 * and a note button. ShowSlide is the only place that changes mIndex; it saves the index before
 * loading the page, so GetCurIndex returns it on a later visit. onClick tells the buttons apart by
 * their tags.
 */
package com.norbera.common;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.Data.MediaData;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Table.MediaTable;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.SettingsHelper;

import java.util.ArrayList;

/**
 * The slide deck of a media item of type xpub (extra "uid", or the URN urn:norbera:all:media:id:
 * &lt;id&gt;): slide N is the page &lt;item url&gt;/index.php?page=N (N from 1), shown with previous and
 * next buttons and the user's note on that slide. The slide shown last is kept per item
 * (GetCurIndex); the slide server's credentials are those of the slide settings.
 */
public class SlidesActivity extends BaseDetailActivity
{
    /**
     * onClick tells the buttons apart by comparing v.getTag() with these tags; the header buttons
     * are registered with the first two.
     */
    private static final String PREV_TAG = "slides:prev";
    private static final String NEXT_TAG = "slides:next";
    private static final String NOTE_TAG = "slides:note";

    private String mTable = "media";
    private String mTid = "";
    private MediaData mMediaData = new MediaData();
    /**
     * Current slide, counted from 1; ShowSlide keeps it at 1 or above.
     */
    private int mIndex = 1;
    private WebView mWebView = null;

    /**
     * @return the slide of the media item shown last (1 when none was shown yet)
     */
    public static int GetCurIndex(String mediaId)
    {
        try
        {
            // A missing or non-numeric setting throws NumberFormatException, since parseInt(null)
            // does too, and gives 1. A stored "0" also gives 1 through max, while "7" gives 7.
            return Math.max(Integer.parseInt(SettingsHelper.getMainSettingString(IndexKey(mediaId))), 1);
        }
        catch (NumberFormatException e)
        {
            return 1;
        }
    }

    private static String IndexKey(String mediaId)
    {
        // The key includes the media id, so each item keeps its own slide.
        return "urn:norbera:all:slides:index:" + mediaId;
    }

    @Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState)
    {
        String uid = getIntent().getStringExtra("uid");
        ArrayList<String> values = new ArrayList<String>();
        if (uid != null)
        {
            mTid = uid;
        }
        else if (EPUtility.ParseURN(mUrn, "media", "id", values) && values.size() == 1)
        {
            mTid = values.get(0);
        }
        if (getIntent().getStringExtra("table") != null)
        {
            mTable = getIntent().getStringExtra("table");
        }
        // The cast requires the table to be a MediaTable. A missing table or item makes the method
        // return false.
        MediaTable mediaTable = (MediaTable) App.data().getTable(mTable);
        if (mediaTable == null || !mediaTable.GetTableData(mTid, mMediaData))
        {
            return false;
        }
        if (mTitle.equals(""))
        {
            mTitle = mMediaData.GetName();
        }
        // The screen reopens on the slide this item showed last.
        mIndex = GetCurIndex(mTid);
        return true;
    }

    @Override
    protected boolean HasHandler()
    {
        return false;
    }

    @Override
    protected DefinesView SetHandler(DefinesView definesView)
    {
        return null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected boolean BuildActivityAfterViewsCreated()
    {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, isRoot());
        mDefinesTitleButtonHeaderView.SetTitle(mTitle);
        mDefinesTitleButtonHeaderView.SetButtonTxt(PREV_TAG, "<", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, true);
        mDefinesTitleButtonHeaderView.SetButtonTxt(NEXT_TAG, ">", DefinesTitleButtonHeaderView.BUTTON_RIGHT_2, true);
        layout.addView(mDefinesTitleButtonHeaderView.BuildView(this));

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
            {
                // Every HTTP authentication request, whatever its host or realm, is answered with
                // the credentials stored under the slide key.
                handler.proceed(App.data().getUsername("urn:norbera:udent:xpub"),
                        App.data().getPassword("urn:norbera:udent:xpub"));
            }
        });
        layout.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        TextView noteButton = new TextView(this);
        noteButton.setText(EPLocal.getString(145));
        noteButton.setTag(NOTE_TAG);
        noteButton.setGravity(Gravity.CENTER);
        noteButton.setTextColor(Color.WHITE);
        noteButton.setBackgroundColor(App.data().defines().BANNER_COLOR);
        int pad = EPUtility.DP(12);
        noteButton.setPadding(pad, pad, pad, pad);
        noteButton.setOnClickListener(this);
        layout.addView(noteButton);

        setContentView(layout);
        // Must run after the WebView exists, because ShowSlide loads into mWebView.
        ShowSlide(mIndex);
        MarkViewed();
        return true;
    }

    /** Shows slide index and keeps it as the item's current slide. */
    private void ShowSlide(int index)
    {
        // Only the lower end is clamped: previous on slide 1 gives max(0, 1) = 1 and reloads slide
        // 1, while next past the last slide still requests page N+1.
        mIndex = Math.max(index, 1);
        // Saved before loading, so the index is kept even if the page then fails to load.
        SettingsHelper.setMainSettingString(IndexKey(mTid), String.valueOf(mIndex));
        mWebView.loadUrl(mMediaData.GetURL() + "/index.php?page=" + mIndex);
    }

    @Override
    public void onClick(View v)
    {
        if (PREV_TAG.equals(v.getTag()))
        {
            ShowSlide(mIndex - 1);
        }
        else if (NEXT_TAG.equals(v.getTag()))
        {
            ShowSlide(mIndex + 1);
        }
        else if (NOTE_TAG.equals(v.getTag()))
        {
            ArrayList<String> values = new ArrayList<String>();
            values.add(mTid);
            // The note URN carries the item id and the slide number, e.g. values [id, "3"] for a
            // note on slide 3.
            values.add(String.valueOf(mIndex));
            NorbeRaLaunchFactory.LaunchURN(this, EPUtility.CreateURN(mTable, "note", values));
        }
        else
        {
            // Views without one of these tags, such as the header's other buttons, are left to the
            // base class.
            super.onClick(v);
        }
    }

    @Override
    protected String GetTable()
    {
        return mTable;
    }

    @Override
    protected String GetUid()
    {
        return mTid;
    }
}
