package com.norbera.common.XmlData;

import com.norbera.common.App;
import com.norbera.common.UrlFileStore;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.InputStream;
import java.util.Observable;

/**
 * Base of the data that arrives as a downloaded file (ads, alerts, feeds, projects): observers are
 * told when it changes. Request stores a URL's file in the current event folder and reports to the
 * subclass as its UrlFileStore.UrlFileStoreHandler.
 */
public abstract class XmlData extends Observable {
    private static final String TAG = "XmlData";

    /** Starts the download of url; false when it cannot be started. */
    public boolean Request(String url) {
        // The cast below relies on this check: a subclass that is not a UrlFileStoreHandler gets a
        // logged false instead of a ClassCastException.
        if (!(this instanceof UrlFileStore.UrlFileStoreHandler)) {
            LogUtil.e(TAG, "Request: " + getClass().getSimpleName() + " takes no download results");
            return false;
        }
        // A new UrlFileStore is made for each request; its result is passed back to this object as
        // the handler.
        return new UrlFileStore((UrlFileStore.UrlFileStoreHandler) this).Request(url);
    }

    /** Opens a stored file of the current event folder; null when it is not there. */
    public InputStream OpenFileInputStream(String name) {
        // The folder is the current conference id, so a file stored for one event is not found
        // while another is current.
        return FilesUtil.openFileInput(App.data().getCurrentConfid(), name);
    }
}
