package com.norbera.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.norbera.common.Defines.DefinesWebView;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.WebAction.EPWebActionFactory;
import com.norbera.common.WebAction.EPWebActionHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web view of the app's local pages. LoadPage shows a page by URN: urn:norbera:all:webview:link:
 * &lt;page&gt; is read from the event folder, else from assets/html; mapview URNs are built by the map
 * handlers. The page's web-action handler (EPWebActionFactory) fills its placeholders, and gets the
 * JSON actions the page sends with window.prompt("epsubmit", JSON.stringify({"urn": ..., ...})) or by
 * a link to a urn:norbera:all:webview:action:&lt;name&gt;; the action ep_cancel is the page's Cancel
 * button. Links to other URNs open their screens.
 */
public class EPWebView extends WebView
{
    private static final String TAG = "EPWebView";
    private static final String ASSET_HTML = "file:///android_asset/html/";
    private static final String SUBMIT_PROMPT = "epsubmit";
    /** The page's Cancel or Close button. */
    private static final String CANCEL_URN = "urn:norbera:all:webview:action:ep_cancel";
    /** Lets the page's submit return and the indicator show before the action runs. */
    private static final long ACTION_DELAY_MS = 100;

    public Activity activity;
    /** The option of the page shown (e.g. a map name, or "bypass" for the login page). */
    public String opt = "";
    /** Data of the hosting screen for the handlers (a LocationDataSource on map screens). */
    public Object userData;

    private final ActivityIndicatorInterface mIndicator;
    private final ToastHandler mToastHandler;
    private DefinesWebView.DefinesWebViewHandler mHandler = null;
    /** Handler of the page shown, and of the last action sent when another kind serves it. */
    private EPWebActionHandler mPageHandler = null;
    private EPWebActionHandler mActionHandler = null;
    private String mUrl = "";
    private String mError = "";
    private int mLoadCount = 0;
    private boolean bResumed = false;
    private boolean bPushNewActivity = false;
    private boolean bLaunchLinksExternal = false;
    private int mMaxWidth = 0;
    private int mMaxHeight = 0;

    public EPWebView(Activity activity, Object userData, ActivityIndicatorInterface indicator, ToastHandler toastHandler)
    {
        super(activity);
        this.activity = activity;
        this.userData = userData;
        mIndicator = indicator;
        mToastHandler = toastHandler;
    }

    /**
     * Sets up the view for its screen, which is told about page loads, errors and URN links.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void Init(DefinesWebView.DefinesWebViewHandler handler)
    {
        mHandler = handler;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);
        setWebViewClient(new EPWebViewClient());
        setWebChromeClient(new EPWebChromeClient());
        if (mHandler != null)
        {
            mHandler.WebViewCreated(this);
        }
    }

    public Object GetUserData()
    {
        return userData;
    }

    /** The URN of the page shown. */
    public String GetUrl()
    {
        return mUrl;
    }

    /**
     * The page's size in dp: on tablets the view is limited to it (the page shows dialog-sized);
     * phones show it on the whole screen.
     */
    public void SetDimensions(int w, int h)
    {
        if (EPUtility.isTablet())
        {
            mMaxWidth = EPUtility.DP(w);
            mMaxHeight = EPUtility.DP(h);
            requestLayout();
        }
    }

    /** Pages linked from this one open in a new screen instead of this view. */
    public void SetPushNewActivity(boolean bPush)
    {
        bPushNewActivity = bPush;
    }

    /** http(s) links open in the device's browser instead of this view. */
    public void setLaunchLinksExternal(boolean bExternal)
    {
        bLaunchLinksExternal = bExternal;
    }

    /**
     * Shows a page: str when it is not "", else the page of url. The page's handler (chosen by url)
     * gets error (the page's ':'-joined CSS classes to show) and opt, and fills the page.
     * @return false when there is no page to show
     */
    public boolean LoadPage(String str, String url, String error, String opt)
    {
        // Numbers this load. If ReplaceInPage starts another LoadPage, the counter moves on, and
        // this call stops without showing its page.
        int load = ++mLoadCount;
        mUrl = (url == null) ? "" : url;
        mError = (error == null) ? "" : error;
        this.opt = (opt == null) ? "" : opt;
        mPageHandler = EPWebActionFactory.Create(mUrl, mError, this.opt);
        // Each load resets the action handler to the page's own handler.
        mActionHandler = mPageHandler;

        // An array, so ReadPage can switch the base to the event folder when the page comes from
        // there.
        String[] baseUrl = {ASSET_HTML};
        // A given str is shown as is, but url still chooses the handler and mUrl.
        String page = (str == null || str.length() == 0) ? ReadPage(mUrl, baseUrl) : str;
        if (mPageHandler != null)
        {
            page = mPageHandler.ReplaceInPage(this, page);
        }
        if (load != mLoadCount)
        {
            // The handler showed another page instead (a map index with a single map).
            return true;
        }
        // With no page, the view keeps what it showed before.
        if (page.length() == 0)
        {
            LogUtil.e(TAG, "No page for " + mUrl);
            return false;
        }
        // The base URL lets the page's relative links and images resolve in the folder it came
        // from.
        loadDataWithBaseURL(baseUrl[0], page, "text/html", "UTF-8", null);
        return true;
    }

    /**
     * The text of a webview:link page: the event folder's file, else assets/html's; baseUrl[0] is
     * set to the folder it came from. "" for other URNs or a missing page.
     */
    private String ReadPage(String urn, String[] baseUrl)
    {
        ArrayList<String> values = new ArrayList<String>();
        // values[0] is the page name, a path under the event folder or assets/html.
        if (!EPUtility.ParseURN(urn, "webview", "link", values) || values.size() == 0)
        {
            return "";
        }
        String name = values.get(0);
        InputStream in = null;
        try
        {
            File file = new File(FilesUtil.getDir(), name);
            // A file in the event folder overrides the asset of the same name.
            if (file.exists())
            {
                baseUrl[0] = Uri.fromFile(file.getParentFile()).toString() + "/";
                in = new FileInputStream(file);
            }
            else
            {
                in = activity.getAssets().open("html/" + name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, so the loop stops there.
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            // Pages are decoded as UTF-8 whatever their source.
            return out.toString("UTF-8");
        }
        catch (IOException e)
        {
            LogUtil.e(TAG, "Unable to read page " + name + ": " + e.getLocalizedMessage());
            return "";
        }
        finally
        {
            // Closed on every path, including a failed read.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    LogUtil.w(TAG, "close: " + e.getLocalizedMessage());
                }
            }
        }
    }

    public void LoadURN(String urn, String error)
    {
        LoadURN(urn, error, opt);
    }

    /**
     * Shows the page of a page URN (webview:link, mapview) in this view; other URNs open their
     * screens.
     */
    public void LoadURN(String urn, String error, String opt)
    {
        // Pages load in this view; every other URN goes to the launch factory.
        if (IsPageURN(urn))
        {
            LoadPage("", urn, error, opt);
        }
        else
        {
            NorbeRaLaunchFactory.LaunchURN(activity, urn);
        }
    }

    /** LoadURN from the UI thread, after the current work (callers may be on other threads). */
    public void RequestLoadURN(String urn, String error)
    {
        RequestLoadURN(urn, error, opt);
    }

    public void RequestLoadURN(final String urn, final String error, final String opt)
    {
        // post runs on the UI thread after the current message, so a load started from a handler
        // or callback does not nest in it.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                LoadURN(urn, error, opt);
            }
        });
    }

    public void runOnUIThreadDelayed(Runnable runnable)
    {
        // Runs after ACTION_DELAY_MS (100 ms) on the UI thread.
        postDelayed(runnable, ACTION_DELAY_MS);
    }

    public void StopActivityIndicator()
    {
        if (mIndicator != null)
        {
            mIndicator.stopActivityIndicator();
        }
    }

    public void DisplayToast(String msg)
    {
        if (mToastHandler != null)
        {
            mToastHandler.displayToast(msg, this);
        }
        else
        {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancels what the page is doing, unless its handler keeps it (then the handler has already
     * acted, e.g. shown another page).
     * @return true when it was cancelled
     */
    public boolean Cancel()
    {
        // With no handler, Cancel always proceeds.
        boolean bCancel = mActionHandler == null || mActionHandler.CancelActionRequested(this);
        if (bCancel)
        {
            if (mActionHandler != null)
            {
                mActionHandler.OnCancel();
            }
            stopLoading();
        }
        // The indicator stops whether or not the cancel went through.
        StopActivityIndicator();
        return bCancel;
    }

    /**
     * The screen came back: the page's handler resumes (the first resume follows the page's own
     * load, so it is not passed on).
     */
    public void Resume()
    {
        // onResume is WebView's own resume. The handler's Resume is skipped the first time.
        onResume();
        if (bResumed && mPageHandler != null)
        {
            mPageHandler.Resume();
        }
        bResumed = true;
    }

    /**
     * Sends a JSON action of the page ({"urn": ...}) to the handler of its URN: the page's handler,
     * or a new one when another kind serves the URN; an action no handler serves is dropped, and
     * another URN is opened.
     * @return false when the message is not such an action
     */
    private boolean SubmitDict(String message)
    {
        JSONObject json;
        try
        {
            json = new JSONObject(message);
        }
        catch (JSONException e)
        {
            // Not JSON: false lets the prompt fall through to the default dialog.
            return false;
        }
        String urn = json.optString("urn", "");
        if (urn.length() == 0)
        {
            return false;
        }
        if (urn.equals(CANCEL_URN))
        {
            // Cancel closes the page the way Back does, unless the page's handler keeps it
            mActionHandler = mPageHandler;
            if (Cancel())
            {
                // Only the key-down of Back is dispatched.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
            return true;
        }

        Class<? extends EPWebActionHandler> handlerClass = EPWebActionFactory.HandlerClass(urn);
        if (handlerClass == null && EPUtility.ParseURN(urn, "webview", "action", new ArrayList<String>()))
        {
            // No handler takes this action (e.g. ep_up_reset); the page's handler would misread it
            LogUtil.w(TAG, "No handler for " + urn);
            return true;
        }
        // Neither a handler kind for the URN nor a page handler: the URN is opened as a screen.
        if (handlerClass == null && mPageHandler == null)
        {
            NorbeRaLaunchFactory.LaunchURN(activity, urn);
            return true;
        }
        // A new handler is made only when the URN's kind differs from the page handler's. It stays
        // in mActionHandler, so a later Cancel goes to it.
        if (handlerClass != null && (mPageHandler == null || mPageHandler.getClass() != handlerClass))
        {
            mActionHandler = EPWebActionFactory.Create(urn, mError, opt);
        }
        else
        {
            mActionHandler = mPageHandler;
        }

        // An empty running message means no indicator for this action.
        String msg = mActionHandler.GetRunningMessage(urn);
        if (msg.length() > 0 && mIndicator != null)
        {
            mIndicator.startActivityIndicator(msg);
        }
        mActionHandler.ActionSubmitDict(json, this);
        return true;
    }

    /** A page of this view: urn:norbera:all:webview:link:<page> or a mapview URN. */
    private boolean IsPageURN(String urn)
    {
        String[] activity = new String[1];
        String[] type = new String[1];
        if (!EPUtility.ParseURNForTypeAndActivity(urn, activity, type, new ArrayList<String>()))
        {
            return false;
        }
        return activity[0].equals("mapview") || (activity[0].equals("webview") && type[0].equals("link"));
    }

    /**
     * A URN link of the page: an action goes to its handler, a page opens here (or in a new screen),
     * anything else opens its screen; the hosting screen may take it first.
     */
    private void OpenURN(String urn)
    {
        // The hosting screen gets every URN link first; true means it took it.
        if (mHandler != null && mHandler.LoadURN(urn))
        {
            return;
        }
        if (EPUtility.ParseURN(urn, "webview", "action", new ArrayList<String>()))
        {
            // Wrapped as {"urn": urn} so a link takes the same path as a prompt submit.
            SubmitDict(new JSONObject(java.util.Collections.singletonMap("urn", urn)).toString());
        }
        else if (IsPageURN(urn) && !bPushNewActivity)
        {
            LoadURN(urn, "");
        }
        else
        {
            NorbeRaLaunchFactory.LaunchURN(activity, urn);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The size is only ever lowered to the cap, and the measure mode is kept.
        if (mMaxWidth > 0 && MeasureSpec.getSize(widthMeasureSpec) > mMaxWidth)
        {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }
        if (mMaxHeight > 0 && MeasureSpec.getSize(heightMeasureSpec) > mMaxHeight)
        {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.getMode(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldw and oldh are 0 on the first layout, so only a later resize reloads the page.
        if (mPageHandler != null && oldw > 0 && oldh > 0)
        {
            mPageHandler.EPViewReload();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        if (mPageHandler != null)
        {
            mPageHandler.onWindowVisibilityChanged(visibility);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The handler is destroyed before the view detaches.
        if (mPageHandler != null)
        {
            mPageHandler.Destroy();
        }
        super.onDetachedFromWindow();
    }

    private class EPWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // URN links never load in the view itself.
            if (EPUtility.IsURN(url))
            {
                OpenURN(url);
                return true;
            }
            if (EPUtility.IsHTTP(url))
            {
                if (bLaunchLinksExternal)
                {
                    OpenExternal(url);
                    return true;
                }
                // WebLoad false: the screen took the link itself
                return mHandler != null && !mHandler.WebLoad(url);
            }
            // Local pages load in the view. Any other scheme, such as mailto: or tel:, goes to
            // another app.
            if (url.startsWith("file:") || url.startsWith("data:"))
            {
                return false;
            }
            OpenExternal(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            if (mPageHandler != null)
            {
                mPageHandler.PageLoading(activity, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            if (mPageHandler != null)
            {
                mPageHandler.onPageFinished(activity, view, url);
            }
            if (mHandler != null)
            {
                mHandler.onPageFinished(view, url);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            LogUtil.e(TAG, "Page error " + errorCode + " " + description + ": " + failingUrl);
            // The screen hears of the error when there is no page handler, or when that handler
            // says the error counts.
            if ((mPageHandler == null || mPageHandler.DidFailWithError(description)) && mHandler != null)
            {
                mHandler.WebError();
            }
        }
    }

    private class EPWebChromeClient extends WebChromeClient
    {
        /** window.prompt("epsubmit", JSON.stringify(dict)) sends an action. */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
        {
            // Only local pages may submit. A prompt from a remote page, or one that is not an
            // action, shows the default dialog.
            boolean bLocal = url != null && (url.startsWith("file:") || url.startsWith("data:"));
            if (bLocal && SUBMIT_PROMPT.equals(message) && SubmitDict(defaultValue))
            {
                // Answers the prompt with "" so the page's script goes on.
                result.confirm("");
                return true;
            }
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        {
            // Script alerts show as toasts and are confirmed at once, so the script never waits.
            DisplayToast(message);
            result.confirm();
            return true;
        }
    }

    private void OpenExternal(String url)
    {
        try
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (ActivityNotFoundException e)
        {
            LogUtil.e(TAG, "No app for " + url);
        }
    }
}
