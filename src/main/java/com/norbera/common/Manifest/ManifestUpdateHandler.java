package com.norbera.common.Manifest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norbera.common.App;
import com.norbera.common.Utils.ConnectivityUtil;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.Utils.SettingsHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Polls the event's manifest URL every App.data().getQueryRate() seconds. A newer version is
 * downloaded and unpacked in the background (ManifestDownload), then ManifestUpdateEvent asks the
 * screens to offer a restart; polling stops until start() is called again. A manifest that needs a
 * newer app posts ManifestDownloadMsgEvent instead; on cell data the user is asked first
 * (CellDataPromptEvent). Events are posted on the main thread.
 */
public class ManifestUpdateHandler extends Handler {
    private static final String TAG = "ManifestUpdateHandler";

    private static final int MSG_CHECK = 1;
    private static final int MSG_REMOTE_VERSION = 2;
    private static final int MSG_DOWNLOADED = 3;

    /** A newer manifest has been downloaded into the event folder. */
    public static class ManifestUpdateEvent {
        public final String confid;
        public final int version;

        public ManifestUpdateEvent(String confid, int version) {
            this.confid = confid;
            this.version = version;
        }
    }

    /** The server's manifest needs a newer app than this one. */
    public static class ManifestDownloadMsgEvent {
        public final String appVersion;

        public ManifestDownloadMsgEvent(String appVersion) {
            this.appVersion = appVersion;
        }
    }

    /** An update is waiting and the device is on cell data: ask before downloading. */
    public static class CellDataPromptEvent {
        public final String confid;

        public CellDataPromptEvent(String confid) {
            this.confid = confid;
        }
    }

    /** Progress of downloadManifestContent, progress of max. */
    public static class ManifestContentDownloadEvent {
        public final String confid;
        public final long progress;
        public final long max;

        public ManifestContentDownloadEvent(String confid, long progress, long max) {
            this.confid = confid;
            this.progress = progress;
            this.max = max;
        }
    }

    private static final String PROMPTED_FOR_CELL_DATA = "urn:norbera:all:manifest:celldata:prompted";
    private static final String UPDATE_OVER_CELL_DATA = "urn:norbera:all:manifest:celldata:update";

    /**
     * Static, so the new-app notice is posted at most once per process, across all handlers and
     * events.
     */
    private static boolean bNewAppAnnounced = false;

    private final String mConfid;
    private final String mUrl;
    /**
     * volatile because the download thread writes it while the main thread reads it.
     */
    private volatile int mVersion = -1;
    private boolean bError = false;
    private boolean bBusy = false;

    private ManifestUpdateHandler(String confid, String manifestUrl) {
        // Bound to the main looper, so handleMessage and its EventBus posts run on the main
        // thread. Network work runs on separate threads.
        super(Looper.getMainLooper());
        mConfid = confid;
        mUrl = manifestUrl;
    }

    public static ManifestUpdateHandler create(String confid, String manifestUrl) {
        return new ManifestUpdateHandler(confid, manifestUrl);
    }

    /**
     * Checks the server now and then at the query rate.
     */
    public void start() {
        // Removing first keeps a single pending check, so repeated start() calls do not multiply
        // the polling.
        removeMessages(MSG_CHECK);
        sendEmptyMessage(MSG_CHECK);
    }

    private void scheduleCheck() {
        removeMessages(MSG_CHECK);
        // The query rate is in seconds; for example, 600 gives a 600000 ms delay. The 1000L keeps
        // the product in long.
        sendEmptyMessageDelayed(MSG_CHECK, App.data().getQueryRate() * 1000L);
    }

    /** The latest version seen on the server, -1 before the first answer. */
    public int getVersion() {
        return mVersion;
    }

    /** The last check or download failed. */
    public boolean manifestUpdateError() {
        return bError;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CHECK:
                check();
                break;
            case MSG_REMOTE_VERSION:
                // bBusy clears only when the worker's result arrives on the main thread, so no new
                // check overlaps a running request or download.
                bBusy = false;
                onRemoteVersion(msg.arg1, (String) msg.obj);
                break;
            case MSG_DOWNLOADED:
                bBusy = false;
                if (msg.arg1 == 1) {
                    bError = false;
                    LogUtil.i(TAG, "Manifest " + mVersion + " of " + mConfid + " downloaded");
                    // After a successful download no check is scheduled, so polling stays stopped
                    // until start().
                    EventBus.getDefault().post(new ManifestUpdateEvent(mConfid, mVersion));
                } else {
                    bError = true;
                    // A failed download is retried at the next check.
                    scheduleCheck();
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    private void check() {
        // A running request or download absorbs this tick without rescheduling. Its result
        // schedules what comes next.
        if (bBusy) {
            return;
        }
        if (mUrl == null || mUrl.isEmpty()) {
            LogUtil.e(TAG, "No manifest URL for " + mConfid);
            bError = true;
            // Without a URL no further check is scheduled, so polling ends.
            return;
        }
        if (!ConnectivityUtil.isOnline()) {
            // Being offline only waits for the next tick and does not set bError.
            scheduleCheck();
            return;
        }
        bBusy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] appVersion = new String[1];
                int version = ManifestParser.parseManifestRemote(mUrl, appVersion);
                // The result returns through the handler, so bBusy, bError and the posts change
                // only on the main thread.
                obtainMessage(MSG_REMOTE_VERSION, version, 0, appVersion[0]).sendToTarget();
            }
        }, TAG).start();
    }

    private void onRemoteVersion(int version, String appVersion) {
        if (version == -1) {
            bError = true;
            scheduleCheck();
            return;
        }
        bError = false;
        mVersion = version;

        int[] compare = new int[1];
        // A manifest that needs a newer app is never downloaded, and polling goes on. When
        // CompareAppVersions returns false, the update path continues.
        if (!appVersion.isEmpty() && EPUtility.CompareAppVersions(appVersion, App.data().EVENT_PILOT_VERSION, compare)
                && compare[0] > 0) {
            LogUtil.i(TAG, "Manifest " + version + " needs app version " + appVersion);
            if (!bNewAppAnnounced) {
                bNewAppAnnounced = true;
                EventBus.getDefault().post(new ManifestDownloadMsgEvent(appVersion));
            }
            scheduleCheck();
            return;
        }

        int localVersion = ManifestParser.parseManifestLocalForVersion(mConfid, new String[1], new int[1], new int[1]);
        // Only a version newer than the one on disk is downloaded, and the local version is -1
        // when there is none.
        if (version <= localVersion) {
            scheduleCheck();
            return;
        }
        if (onCellData()) {
            // Until the user has answered once, this check ends here and schedules no next check.
            if (!SettingsHelper.getMainSettingBool(PROMPTED_FOR_CELL_DATA)) {
                // The answer calls startDownload().
                EventBus.getDefault().post(new CellDataPromptEvent(mConfid));
                return;
            }
            // Once an answer is saved, a "no" keeps polling without downloading.
            if (!SettingsHelper.getMainSettingBool(UPDATE_OVER_CELL_DATA)) {
                scheduleCheck();
                return;
            }
        }
        startDownload();
    }

    private static boolean onCellData() {
        ConnectivityManager manager = (ConnectivityManager) App.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A metered network is treated as cell data, and a missing service counts as unmetered.
        return manager != null && manager.isActiveNetworkMetered();
    }

    /**
     * Downloads and unpacks the server's package into the event folder.
     */
    public void startDownload() {
        // Does nothing while a check or download runs, so the prompt's answer cannot start a
        // second download.
        if (bBusy) {
            return;
        }
        // Pending checks are dropped, and the MSG_DOWNLOADED result decides what runs next.
        removeMessages(MSG_CHECK);
        bBusy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ManifestDownload download = new ManifestDownload(mConfid, mVersion, mUrl, false);
                boolean bOk = download.download();
                // The version the download reports replaces the server version, and
                // ManifestUpdateEvent reports this one.
                mVersion = download.getVersion();
                obtainMessage(MSG_DOWNLOADED, bOk ? 1 : 0, 0).sendToTarget();
            }
        }, TAG).start();
    }

    /**
     * Brings a downloaded event up to its server's manifest: when the manifest at the event's
     * MANIFEST_URL_LOCATION is newer than the one in its folder, its package is downloaded and
     * unpacked, with ManifestContentDownloadEvent (percent of 100) telling the progress.
     */
    public static void downloadManifestContent(final String confid) {
        // Static and on its own thread, so it uses none of a handler's polling state.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DefinesXml defines = new BaseManifest(confid).getDefinesXml();
                // No defines file or no URL gives a remote version of -1. That is never newer than
                // the local version, so only 100 of 100 is posted.
                String url = defines == null ? "" : defines.getDefines().getManifestUrl();
                int localVersion = ManifestParser.parseManifestLocalForVersion(confid, new String[1],
                        new int[1], new int[1]);
                int remoteVersion = url.isEmpty() ? -1 : ManifestParser.parseManifestRemoteForVersion(url);
                if (remoteVersion <= localVersion) {
                    post(new ManifestContentDownloadEvent(confid, 100, 100));
                    return;
                }
                post(new ManifestContentDownloadEvent(confid, 0, 100));
                boolean bOk = new ManifestDownload(confid, remoteVersion, url, false).download();
                LogUtil.i(TAG, "Content of " + confid + (bOk ? " updated to " + remoteVersion : " not updated"));
                // 100 of 100 is posted whether or not the download worked, and only the log tells
                // the two apart.
                post(new ManifestContentDownloadEvent(confid, 100, 100));
            }
        }, TAG).start();
    }

    private static void post(final Object event) {
        // Subscribers receive these events on the main thread, as with the handler's own posts.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        });
    }
}
