/*
 * Shows a description for one table and tid row as a vertical layout holding an optional HTML web
 * view above a plain TextView. The constructor looks up a per-table description template define
 * and, when table and tid are both non-empty, creates a BaseEPWebView2Handler. BuildView then
 * loads HTML from a per-login-state cache or from that handler. While the HTML is loading, the
 * text view stays hidden. When onPageFinished runs, it removes the text view from the layout and
 * shows the web view. The built layout is cached, and later BuildView calls only refresh the text.
 * Link launches, closes and UI-thread work are passed on to the given LaunchInterface, and
 * hash-code replacement goes to the data manager.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbera.common.ActivityIndicatorInterface;
import com.norbera.common.App;
import com.norbera.common.BaseEPWebView2Handler;
import com.norbera.common.BaseEPWebView2Interface;
import com.norbera.common.Data.BaseDataMgr;
import com.norbera.common.Data.DataMgrFactory;
import com.norbera.common.EPWebView2;
import com.norbera.common.LaunchInterface;
import com.norbera.common.ToastHandler;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DefinesDescriptionView extends DefinesView
                                    implements BaseEPWebView2Interface,
                                               ActivityIndicatorInterface,
                                               ToastHandler,
                                               LaunchInterface,
                                               DefinesWebView.DefinesWebViewHandler {

    /**
     * Lets the owner decide per widget tid whether a widget is used; without it UseWidget returns
     * true.
     */
    public interface DefinesDescriptionViewInterface {
        boolean UseWidget(String WidgetTid);
    }

    /**
     * Caches the layout between BuildView calls; BuildNewView clears it to force a rebuild.
     */
    private LinearLayout builtView = null;
    private String mTable;
    private String mTid;
    private String desc = "";
    private TextView mTextView;
    /**
     * Stays null when table or tid is empty, which makes BuildView show only the plain text.
     */
    private BaseEPWebView2Handler baseEPWebView2Handler = null;
    private EPWebView2 mWebView;
    private BaseDataMgr dataMgr;
    private DefinesDescriptionViewInterface descriptionViewInterface = null;

    /**
     * Must be non-null, because Launch, Close, executeOnUIThread and onPageFinished call it
     * without a check.
     */
    private final LaunchInterface launchInterface;

    public DefinesDescriptionView(String table, String tid, LaunchInterface li, DefinesDescriptionViewInterface ddv) {
        mTable = table;
        mTid = tid;

        launchInterface = li;
        descriptionViewInterface = ddv;

        // Returning early leaves dataMgr and baseEPWebView2Handler null, so no HTML is loaded and
        // hash-code replacement calls do nothing.
        if (table == null || table.isEmpty() ||
                tid == null || tid.isEmpty())
            return;

        dataMgr = DataMgrFactory.getMgr(table, tid);

        //
        // Check for description template (EP_*_DESCRIPTION_TEMPLATE)
        String filterUrnDefineName = "EP_";
        // Builds the define name from the table with one trailing "s" removed, for example
        // "videos" gives "EP_VIDEO_DESCRIPTION_TEMPLATE" and "quiz" gives
        // "EP_QUIZ_DESCRIPTION_TEMPLATE".
        if (table.endsWith("s"))
            filterUrnDefineName += table.substring(0,table.length() - 1).toUpperCase();
        else filterUrnDefineName += table.toUpperCase();
        filterUrnDefineName += "_DESCRIPTION_TEMPLATE";
        String desc_template = App.getManifest().getDefinesXml().getDefine(filterUrnDefineName);
        baseEPWebView2Handler = new BaseEPWebView2Handler(table, tid, desc_template, this);
    }

    public DefinesDescriptionView(String table, String tid, LaunchInterface li) {
        this(table, tid, li, null);
    }

    public void SetDescription(String description) {
        desc = description;
    }

    /**
     * Drops the cached layout so a new web view and text view are created, which reloads the HTML.
     */
    public View BuildNewView(Context context) {
        builtView = null;
        return BuildView(context);
    }

    public View BuildView(Context context) {
        if (builtView == null) {
            builtView = new LinearLayout(context);
            builtView.setOrientation(LinearLayout.VERTICAL);

            if (baseEPWebView2Handler != null) {
                int padV = EPUtility.DP(10);

                mWebView = new EPWebView2(context, null, this,
                                            this, this);
                mWebView.SetHandler(this);
                mWebView.setTag("WebView");
                mWebView.setPadding(0,padV,0,padV);

                // One-element arrays let GetHTML return the HTML and an error through its
                // parameters.
                String[] html = new String[1];
                String[] err = new String[1];

                //
                // Check for cached desc, keyed by login state
                String pq = "0";
                // The cache key includes the login state, for example "videos:42:1" when logged in
                // and "videos:42:0" otherwise, so each state keeps its own HTML.
                if (App.data().getUserProfile().IsLoggedIn())
                    pq = "1";
                String tmp = App.data().getDesc(mTable + ":" + mTid + ":" + pq);
                long start = 0;
                long stop = 0;
                start = System.currentTimeMillis();
                if(tmp != null) {
                    LogUtil.i("DefinesDescription",tmp);
                    mWebView.loadString(tmp);
                } else {
                    // Only successful HTML is stored in the cache. After two failures, the
                    // fallback message is shown and nothing is stored, so a later build tries
                    // again.
                    if (baseEPWebView2Handler.GetHTML(html, err)) {
                        App.data().setDesc(mTable + ":" + mTid + ":" + pq, html[0]);
                        mWebView.loadString(html[0]);
                    } else {
                        // Try one more time
                        if (baseEPWebView2Handler.GetHTML(html,err)) {
                            App.data().setDesc(mTable + ":" + mTid + ":" + pq, html[0]);
                            mWebView.loadString(html[0]);
                        } else {
                            html[0] = "Unable to load content";
                            mWebView.loadString(html[0]);
                        }
                    }

                    // Only a fresh load hides the web view until onPageFinished shows it; cached
                    // HTML leaves it visible.
                    mWebView.setVisibility(View.INVISIBLE);

                }
                stop =System.currentTimeMillis(); //get the current timestamp

                LogUtil.d("DefinesDescriptionView","BuildView loadString(" + (stop - start) + "ms):\n");

                builtView.addView(mWebView);

            }

            int padh = EPUtility.DP(15);
            mTextView = new TextView(context);
            mTextView.setTag("TextView");
            mTextView.setPadding(padh,padh,padh,padh);
            mTextView.setTextColor(Color.parseColor(App.data().defines().EP_FOREGROUND_COLOR));
            mTextView.setLineSpacing(0,1.2f);
            if (desc != null)
                mTextView.setText(desc.trim());
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());

            // Text view stays hidden until the web view has finished loading
            if (baseEPWebView2Handler != null) {
                // Hidden rather than gone, so the text keeps its place in the layout until
                // onPageFinished removes it.
                mTextView.setVisibility(View.INVISIBLE);
            }
            builtView.addView(mTextView);

            builtView.setPadding(0,0,0,padh);
        }
        else {
            //
            // No HTML, just update text
            if (baseEPWebView2Handler == null && desc != null) {
                mTextView.setText(desc.trim());
            }
        }

        return builtView;
    }

    @Override
    public boolean HashCodeStandardReplace(ArrayList<String> list1, ArrayList<String> list2) {
        // Returns true even when there is no data manager and nothing is replaced.
        if (dataMgr != null)
            dataMgr.HashCodeStandardReplace(list1, list2);
        return true;
    }

    @Override
    public boolean HashCodeReplace(HashMap<String, String> listException, ArrayList<String> list1, ArrayList<String> list2) {
        if (dataMgr != null)
            dataMgr.HashCodeReplace(listException, list1, list2);
        return true;
    }

    @Override
    public void HeightUpdated(int height) {

    }

    @Override
    public boolean UseWidget(String WidgetTid) {
        //
        // If interface is declared use it
        if (descriptionViewInterface != null)
            return descriptionViewInterface.UseWidget(WidgetTid);

        // With no interface set, every widget is allowed.
        return true;
    }

    @Override
    public boolean Launch(String url) {
        //
        // Allow launch
        return launchInterface.Launch(url);
    }

    @Override
    public void Close() {
        //
        // Pass onto launch interface
        launchInterface.Close();
    }

    @Override
    public void WebError() {

    }

    @Override
    public void WebViewCreated(WebView webview) {

    }

    @Override
    public boolean LoadURN(String s) {
        return true;
    }

    @Override
    public boolean LoadURN(String s, String s2) {
        return true;
    }

    @Override
    public boolean WebLoad(String s) {
        return true;
    }

    @Override
    public void executeOnUIThread(Runnable r) {
        launchInterface.executeOnUIThread(r);
    }

    public boolean WebLink(String url) {
        return true;
    }

    public void OnCancel() {

    }

    public void onContentLoadFinished(WebView view, String url) {

    }

    /**
     * Called when the page has loaded; it hides the fallback text, shows the web view and then
     * tells the launch interface that loading has finished.
     */
    public void onPageFinished(WebView view, String url) {
        if (mTextView != null && mTextView.getVisibility() != View.GONE) {
            mTextView.setVisibility(View.GONE);
        }

        if (mWebView != null && mWebView.getVisibility() != View.VISIBLE) {
            mWebView.setVisibility(View.VISIBLE);
        }

        launchInterface.onContentLoadFinished(view, url);
    }

    @Override
    public void startActivityIndicator(String s) {

    }

    @Override
    public void stopActivityIndicator() {

    }

    @Override
    public void displayToast(String toastMessage, View caller) {

    }
}
