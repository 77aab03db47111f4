/*
 * Scans QR codes from the camera preview and acts on each decoded text. A contact card is stored
 * in the user profile and confirmed in a dialog. Other text becomes a custom URN when the contact
 * extra is set; otherwise URN or web text is logged as scanned and launched. BeforeActivityCreated
 * reads the intent extras to pick a mode and checks for a camera, and DefinesBasicViewItemView
 * builds the preview surface and creates the QRActivityHandler. The surface callbacks and onResume
 * open the camera and start decoding, the handler returns results through onDecode, and onPause
 * shuts the camera and cancels the scheduled runnables.
 */
package com.norbera.common;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norbera.common.Defines.DefinesBasicView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPTime;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.View.ImageFindView;
import com.google.zxing.client.android.camera.CameraManager;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;

public class QRActivity extends NorbeRaDefinesActivity implements DefinesBasicView.DefinesBasicViewHandler,
        View.OnClickListener, SurfaceHolder.Callback {
    private static final int RC_CAMERA_PERM = 123;
    /**
     * Set from the "contact" extra; when true, any scan that is not a contact card is wrapped into
     * a custom data URN instead of being opened.
     */
    private boolean bContact = false;
    private boolean bHasSurface = false;
    private boolean bCameraAvailable = true;
    /**
     * True when the screen only receives, which hides the bottom button row in
     * DefinesBasicViewItemView.
     */
    private boolean bReceiveOnly = false;
    /**
     * Starts true and becomes false only when an mQrUrl extra is present; with no camera and this
     * still true, the send screen is launched before finishing.
     */
    private boolean bSendOnly = true;
    /**
     * Scanned text handed from onDecode to mRunInUI, which may rewrite it before launching.
     */
    private String mQrUrl = "";
    private static final String TAG = "QRActivity";

    private MECard mMeCard;
    private DefinesBasicView definesBasicView = null;
    private ImageFindView qrImageView = null;
    private SurfaceHolder mHolder = null;
    private QRActivityHandler mQrActivityHandler = null;
    /**
     * Ensures only one periodic focus runnable is posted at a time; onPause clears it so the next
     * startReceiveViewer posts a fresh one.
     */
    private boolean bUpdateFocus = false;

    Handler updateCameraHandler = new Handler();
    UpdateCameraRunnable updateCameraRunnable = new UpdateCameraRunnable();
    /**
     * Requests autofocus with the handler's AUTO_FOCUS code and reposts itself, so focus is
     * renewed every 5000 ms until onPause removes it.
     */
    public class UpdateCameraRunnable implements Runnable{
        public void run(){
            CameraManager.get().requestAutoFocus(mQrActivityHandler, mQrActivityHandler.AUTO_FOCUS);
            updateCameraHandler.postDelayed(updateCameraRunnable, 5000);
        }
    }

    /**
     * A valid URN is parsed for its activity and type and recorded as "scanned" only when a title
     * is found, then launched even without a title. An invalid URN only shows a toast, an HTTP URL
     * is recorded and opened in the web screen, and other text is ignored.
     */
    private final Runnable mRunInUI = new Runnable() {
        public void run() {
            if (EPUtility.IsURN(mQrUrl)) {
                if (EPUtility.isUrnIdValid(mQrUrl)) {
                    String[] title = new String[1];
                    String[] activityStr = new String[1];
                    String[] type = new String[1];
                    ArrayList<String> valueList = new ArrayList<String>();
                    EPUtility.ParseURNForTypeAndActivity(mQrUrl, activityStr, type, valueList);
                    if(EPUtility.GeTitleFromURN(mQrUrl, title)) {
                        // Only an "id" type with exactly one value stores that value as the item
                        // key; every other shape stores an empty key.
                        if(type[0].equals("id") && valueList.size() == 1){
                            String tid = valueList.get(0);
                            App.data().getUserProfile().AddWithPrivate(activityStr[0], "scanned", tid, mQrUrl);
                        } else {
                            App.data().getUserProfile().AddWithPrivate(activityStr[0], "scanned", "", mQrUrl);
                        }
                    }
                    LogUtil.i(TAG, "Launching URN: " + mQrUrl);
                    NorbeRaLaunchFactory.LaunchURN(QRActivity.this, mQrUrl);
                } else {
                    LogUtil.i(TAG, "QR Code is invalid urn: " + mQrUrl);
                    Toast.makeText(QRActivity.this, "Invalid URN.", Toast.LENGTH_SHORT).show();
                }
            } else if (EPUtility.IsHTTP(mQrUrl)) {
                mQrUrl = mQrUrl.replace("HTTP", "http");

                boolean bContainsHashCode = false;
                if (mQrUrl.contains("##CONFID##") || mQrUrl.contains("++CONFID++") ||
                        mQrUrl.contains("##USERNAME##") || mQrUrl.contains("++USERNAME++")) {

                    bContainsHashCode = true;
                    // URLs with any of the four placeholders are rewritten, and the flag keeps
                    // them out of the scanned history below.
                    mQrUrl = EPUtility.ModifyURLWithHashCodes(mQrUrl, false);
                }
                if (!bContainsHashCode) {
                    UserProfile up = App.data().getUserProfile();
                    // The current UTC time in seconds serves as the key of the history entry.
                    String ts = String.valueOf(EPTime.GetTimeSec(EPTime.LOC_UTC));
                    up.AddWithPrivate("web", "scanned", ts, mQrUrl);
                }
                NorbeRaLaunchFactory.LaunchWebActivity(QRActivity.this, mQrUrl);
            }
        }
    };

    private Handler mHandler = new Handler();
    /**
     * The decode handler sends its SUCCESS and START messages through this; it is null until
     * DefinesBasicViewItemView has run.
     */
    public Handler getQrActivityHandler() {
        return mQrActivityHandler;
    }

    @Override
    protected boolean BeforeActivityCreated(Bundle savedInstanceState) {
        try {
            Bundle extras = getIntent().getExtras();
            bContact = extras.getBoolean("contact");
            String urn = extras.getString("mQrUrl");
            if (urn != null) {
                bSendOnly = false;
                ArrayList<String> valueList = new ArrayList<String>();
                if (EPUtility.ParseURN(urn, "qr", "type", valueList)) {
                    if (valueList.size() == 1 && valueList.get(0).equals("receive")) {
                        bReceiveOnly = true;
                    }
                }
            } else {
                bReceiveOnly = true;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "BeforeActivityCreated: " + e.getLocalizedMessage());
        }
        // Without a camera the activity finishes right away, yet the method still returns true and
        // creates the card below.
        bCameraAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (!bCameraAvailable) {
            Toast.makeText(this, EPLocal.getString(296), Toast.LENGTH_SHORT).show();
            if (bSendOnly) {
                NorbeRaLaunchFactory.LaunchQRSendActivity(this);
            }
            finish();
        } else {
            Toast.makeText(this, EPLocal.getString(297), Toast.LENGTH_LONG).show();
        }
        mMeCard = new MECard();
        return true;
    }

    @Override
    public View DefinesBasicViewItemView() {
        LinearLayout linLayout = new LinearLayout(this);
        linLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        linLayout.setOrientation(LinearLayout.VERTICAL);
        linLayout.setGravity(Gravity.CENTER);
        RelativeLayout relLayout = new RelativeLayout(this);
        relLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

        SurfaceView surface = new SurfaceView(this);
        mHolder = surface.getHolder();

        CameraManager.init(getApplication());
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        // Map the display rotation to the camera preview orientation
        int camRotation = 0;
        // For example, display rotation 0 maps to 90, 1 to 0, 2 to 270 and 3 to 180; any other
        // value keeps 0.
        if (rotation == 0) {
            camRotation = 90;
        } else if (rotation == 1) {
            camRotation = 0;
        } else if (rotation == 2) {
            camRotation = 270;
        } else if (rotation == 3) {
            camRotation = 180;
        }
        CameraManager.get().setOrientation(camRotation);
        mQrActivityHandler = new QRActivityHandler(this);

        relLayout.addView(surface);
        linLayout.addView(relLayout);

        LinearLayout ivLayout = new LinearLayout(this);
        ivLayout.setBackgroundColor(Color.TRANSPARENT);
        ivLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        ivLayout.setGravity(Gravity.CENTER);
        qrImageView = new ImageFindView(this);
        qrImageView.setBackgroundColor(Color.TRANSPARENT);
        ivLayout.addView(qrImageView);
        relLayout.addView(ivLayout);
        // Receive-only screens get no button row; otherwise a row is added, and it holds the send
        // button only when send-only.
        if(!bReceiveOnly) {
            LinearLayout btnLayout = new LinearLayout(this);
            btnLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.0f));
            btnLayout.setGravity(Gravity.BOTTOM);

            if(bSendOnly) {
                Button sendBtn = new Button(this);
                sendBtn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
                sendBtn.setText(EPLocal.getString(104));
                sendBtn.setTag("send");
                sendBtn.setOnClickListener(this);
                btnLayout.addView(sendBtn);
            }
            linLayout.addView(btnLayout);
        }

        return linLayout;
    }

    @Override
    protected boolean BuildActivityAfterViewsCreated() {
        return true;
    }

    @Override
    protected boolean HasHandler() {
        return true;
    }

    @Override
    protected DefinesView SetHandler(DefinesView definesView) {
        // Stacks a titled header above the basic view and registers this activity as the provider
        // of its item view.
        DefinesLinearView verLayout = new DefinesLinearView(false);
        mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this, true);
        mDefinesTitleButtonHeaderView.SetTitle(EPLocal.getString(258));
        verLayout.AddDefinesView(mDefinesTitleButtonHeaderView);
        definesBasicView = (DefinesBasicView)definesView;
        definesBasicView.SetHandler(this);
        verLayout.AddDefinesView(definesBasicView);
        return verLayout;
    }

    /**
     * Opening errors are only logged, so the activity stays open without a working camera.
     */
    public void initCamera(SurfaceHolder holder) {
        try {
            CameraManager.get().openDriver(holder);
        } catch (IOException e) {
            LogUtil.w(TAG, "IOException" + e.getLocalizedMessage());
        } catch (RuntimeException e) {
            LogUtil.w(TAG, "Unexpected error initializing camera" + e.getLocalizedMessage());
        }
    }

    /**
     * Called from onResume, surfaceCreated and the "receive" button, so it may run several times.
     * Frame decoding starts only once the surface exists, and the periodic focus loop is posted
     * only once per resume.
     */
    public void startReceiveViewer() {
        // The code 1000 matches none of the handler's cases, so the reply to this focus request is
        // not acted on.
        CameraManager.get().requestAutoFocus(mQrActivityHandler, 1000);
        CameraManager.get().startPreview();
        LogUtil.i(TAG, "receive");
        if(!bUpdateFocus) {
            bUpdateFocus = true;
            updateCameraHandler.postDelayed(updateCameraRunnable, 5000);
        }
        if (bHasSurface) {
            mQrActivityHandler.StartDecoding();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view's tag as a string, so every view routed here needs a non-null
        // tag; unknown tags go to the superclass.
        if(v.getTag().equals("QRHistory")) {
            finish();
        } else if(v.getTag().equals("receive")){
            startReceiveViewer();
        } else if(v.getTag().equals("send")) {
            NorbeRaLaunchFactory.LaunchQRSendActivity(this);
        } else {
            super.onClick(v);
        }
    }

    /**
     * The title joins the first and last names with a localized text. Only a positive button is
     * offered: it stores the card under "mecard" with the same key and index as the earlier
     * "scanned" entry. It shows a toast if storing fails and finishes either way.
     */
    private void createReceiveNoteDialog(String first, String last, String lastFirstName, String idx) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, App.data().GetDialogTheme());
        alert.setTitle(first + " " + last + " " + EPLocal.getString(221));
        final String last_first = lastFirstName;
        final String idx2 = idx;

        alert.setPositiveButton(EPLocal.getString(82), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        if (!App.data().getUserProfile().AddWithPrivate("contact",
                                "mecard", last_first, idx2, mMeCard.Encode(-1))) {
                            Toast.makeText(App.getAppContext(), EPLocal.getString(222),
                                    Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }
                });

        alert.show();
    }

    /**
     * Posted 4000 ms after every decode; it restarts frame decoding only if the surface still
     * exists.
     */
    private Runnable restartDecoderRunnable = new Runnable() {
        public void run() {
            if (bHasSurface) {
                mQrActivityHandler.StartDecoding();
            }
        }
    };

    /**
     * Handles a decoded QR text. A card with both names is keyed "Last:First", so Doe and Jane
     * give "Doe:Jane". If no "mecard" item has that key, a "scanned" entry indexed by the current
     * time is saved and the dialog opens; otherwise a toast reports it. Non-card text follows the
     * contact or URN/web branches.
     */
    public void onDecode(com.google.zxing.Result rawResult) {
        LogUtil.i(TAG, "handleDecode - ***************************************");
        String qr_string = rawResult.getText();
        mMeCard = new MECard();
        if (mMeCard.Decode(qr_string)) {
            // A card missing either name only gets a toast and is not stored.
            if (mMeCard.GetLastName().equals("") || mMeCard.GetFirstName().equals("")) {
                Toast.makeText(QRActivity.this, EPLocal.getString(86),
                        Toast.LENGTH_SHORT).show();
            } else {
                String last_first = mMeCard.GetLastName();
                last_first += ":";
                last_first += mMeCard.GetFirstName();
                EPUtility.truncateWhenUTF8(last_first, 20);
                UserProfile up = App.data().getUserProfile();
                if (!up.ItemExists("contact",
                        "mecard", last_first)) {
                    String idx = UserProfile.GetTime();
                    if (up.AddWithPrivate("contact", "scanned",
                            last_first, idx, qr_string)) {
                        String first = mMeCard.GetFirstName();
                        String last = mMeCard.GetLastName();
                        createReceiveNoteDialog(first, last, last_first, idx);
                    }
                } else {
                    Toast.makeText(QRActivity.this,
                            mMeCard.GetFirstName() + "'s " + EPLocal.getString(15),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else if (bContact) {
            String val1 = EPUtility.CreateURNValue("view", "qrdecoder");
            // The raw text is Base64-encoded from its bytes in the platform default charset so it
            // can travel as a URN value.
            String val2 = EPUtility.CreateURNValue("qrdata", new String(Base64.encodeBase64(qr_string.getBytes())));
            ArrayList<String> valList1 = new ArrayList<String>();
            valList1.add(val1);
            valList1.add(val2);
            String urn1 = EPUtility.CreateURN("custom", "data-id", valList1);
            NorbeRaLaunchFactory.LaunchURN(QRActivity.this, urn1);
            finish();
        } else {
            if (EPUtility.IsURNEmbbeddedURL(qr_string)) {
                // For a URL that embeds a URN, only the value of its "urn" query parameter is
                // launched.
                mQrUrl = Uri.parse(qr_string).getQueryParameter("urn");
                LogUtil.i(TAG, "URN Found: " + qr_string);
                runOnUiThread(mRunInUI);
            } else if (EPUtility.IsURN(qr_string)) {
                mQrUrl = qr_string;
                LogUtil.i(TAG, "URN Found: " + qr_string);
                runOnUiThread(mRunInUI);
            } else if (qr_string.toLowerCase().startsWith("http")) {
                mQrUrl = qr_string;
                runOnUiThread(mRunInUI);
            }
        }

        // Every branch schedules the restart, including stored cards and ignored text; onPause
        // cancels it.
        mHandler.postDelayed(restartDecoderRunnable, 4000);

        LogUtil.i(TAG, "Message received: " + qr_string);
    }

    @Override
    public void onPause() {
        super.onPause();

        CameraManager.get().stopPreview();
        CameraManager.get().closeDriver();

        bUpdateFocus = false;
        updateCameraHandler.removeCallbacks(updateCameraRunnable);
        mHandler.removeCallbacks(restartDecoderRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bHasSurface) {
            initCamera(mHolder);
            CameraManager.get().startPreview();
        } else {
            mHolder.addCallback(this);
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        startReceiveViewer();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    /**
     * The camera is opened only on the first creation after the flag was cleared, but the viewer
     * is restarted every time.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (!bHasSurface) {
            bHasSurface = true;
            initCamera(holder);
        }

        startReceiveViewer();
    }

    /**
     * Cleared so that pending restarts skip decoding and the next onResume waits for a new
     * surface.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        bHasSurface = false;
    }
}
