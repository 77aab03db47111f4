package com.norbera.common.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.norbera.common.App;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.DownloadLibrary;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.File;

/**
 * An image view that shows a default image until its picture is available. Web pictures are
 * fetched through the app's image library; the listener hears when one has arrived.
 */
public class EPImageView extends ImageView implements DownloadLibraryItem.DownloadLibraryHandler {
    private static final String TAG = "EPImageView";

    public interface Interface {
        void onIconImageViewUpdate(String img);
    }

    private final String defaultImg;
    private final Interface listener;
    private String img = "";

    public EPImageView(Context context, String defaultImageName, Interface listener) {
        super(context);
        this.defaultImg = defaultImageName;
        this.listener = listener;
        ShowDefault();
    }

    /** Shows img (a web address, a file path, "images/<asset>" or an art name). */
    public void loadImage(String img) {
        if (EPUtility.IsHTTP(this.img)) App.data().getDownloadLibraryManager().getImageLibrary().UnRegister(this);
        this.img = (img == null) ? "" : img;
        Bitmap bmp = GetBitmap(this.img, this);
        if (bmp != null) setImageBitmap(bmp);
        else ShowDefault();
    }

    private void ShowDefault() {
        setImageDrawable(DefinesView.GetDrawable(getContext(), defaultImg));
    }

    /**
     * The picture img names, or null when there is none yet: a web picture is read from the image
     * library once it is stored there; until then it is queued for download and waiter (when not
     * null) is registered to hear about it.
     */
    public static Bitmap GetBitmap(String img, DownloadLibraryItem.DownloadLibraryHandler waiter) {
        if (img == null || img.length() == 0) return null;
        try {
            if (EPUtility.IsHTTP(img)) {
                DownloadLibrary library = App.data().getDownloadLibraryManager().getImageLibrary();
                DownloadLibraryItem item = library.GetItem(img);
                if (item != null && item.Local()) return BitmapFactory.decodeFile(item.GetFilePath());
                if (waiter != null && (item != null || library.AddItem(img))) library.Register(waiter);
                return null;
            }
            if (img.startsWith("images/")) return FilesUtil.getBitmapFromAssetImages(img);
            if (new File(img).isFile()) return BitmapFactory.decodeFile(img);
            return FilesUtil.getBitmap(img);
        }
        catch (OutOfMemoryError e) {
            LogUtil.e(TAG, "OutOfMemoryError: " + img);
            return null;
        }
    }

    @Override
    public void DownloadLibraryUpdate(final String url) {
        if (!url.equals(img)) return;
        App.data().getDownloadLibraryManager().getImageLibrary().UnRegister(this);
        post(new Runnable() {
            @Override
            public void run() {
                if (!url.equals(img)) return;
                Bitmap bmp = GetBitmap(url, null);
                if (bmp != null) setImageBitmap(bmp);
                if (listener != null) listener.onIconImageViewUpdate(url);
            }
        });
    }

    @Override
    public void DownloadLibraryUpdateFailed(String url, boolean bNoSpace) {
        if (url.equals(img)) App.data().getDownloadLibraryManager().getImageLibrary().UnRegister(this);
    }

    @Override
    public void DownloadLibraryUpdatePercent(String url, int percent) {
    }

    @Override
    public void DownloadLibraryAuthenticationError(String url) {
        DownloadLibraryUpdateFailed(url, false);
    }

    @Override
    public void DownloadLibraryPermissionError(String url) {
        DownloadLibraryUpdateFailed(url, false);
    }

    @Override
    public void DownloadLibraryFileNotFoundError(String url) {
        DownloadLibraryUpdateFailed(url, false);
    }
}
