package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norbera.common.App;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.View.EPImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One picture: an art name, "images/<asset>", a file path or a web address. With stored images
 * a web picture goes through the app's image library (kept on disk); otherwise it is fetched
 * for this view only.
 */
public class DefinesImageView extends DefinesView implements DownloadLibraryItem.DownloadLibraryHandler {
    private static final String TAG = "DefinesImageView";

    public interface DefinesImageViewHandler {
        void onDefinesImageViewUpdate(String img);

        void onDefinesImageViewUpdateFailed(String img);
    }

    private String img = "";
    private int width = 0;
    private int height = 0;
    private boolean bStoreImages = false;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private ImageView imageView = null;

    public DefinesImageView() {
    }

    public void SetImage(String img) {
        this.img = (img == null) ? "" : img;
    }

    /** Size in pixels; 0 keeps the picture's own size. */
    public void SetDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setStoreImages(boolean store) {
        bStoreImages = store;
    }

    public void SetScaleType(ImageView.ScaleType scale) {
        scaleType = scale;
        if (imageView != null) imageView.setScaleType(scale);
    }

    @Override
    public View BuildView(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(scaleType);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
                height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT));
        ShowImage();
        return Styled(imageView);
    }

    /** The picture filling the width of its parent, cropped to fit (a cell background). */
    public View BuildView2(Context context) {
        scaleType = ImageView.ScaleType.CENTER_CROP;
        View v = BuildView(context);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT));
        return v;
    }

    /** Shows a posted picture (a web address or a file path) full width. */
    public void BuildFeedImage(Context context, String url) {
        SetImage(url);
        scaleType = ImageView.ScaleType.FIT_CENTER;
        if (imageView == null) {
            BuildView(context);
        }
        imageView.setScaleType(scaleType);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        imageView.setLayoutParams(params);
        ShowImage();
    }

    private void ShowImage() {
        if (img.length() == 0) {
            imageView.setImageDrawable(null);
            return;
        }
        if (EPUtility.IsHTTP(img) && !bStoreImages) {
            Fetch(img);
            return;
        }
        Bitmap bmp = EPImageView.GetBitmap(img, this);
        if (bmp != null) imageView.setImageBitmap(bmp);
        else if (!EPUtility.IsHTTP(img)) LogUtil.e(TAG, "No image: " + img);
    }

    /** Reads a web picture in the background and shows it, without keeping it on disk. */
    private void Fetch(final String url) {
        final ImageView target = imageView;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                    conn.disconnect();
                }
                catch (IOException e) {
                    LogUtil.e(TAG, "Fetch " + url + ": " + e.getLocalizedMessage());
                }
                final Bitmap result = bmp;
                if (result != null) {
                    target.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(img)) target.setImageBitmap(result);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void DownloadLibraryUpdate(final String url) {
        if (!url.equals(img)) return;
        App.data().getDownloadLibraryManager().getImageLibrary().UnRegister(this);
        final ImageView target = imageView;
        if (target == null) return;
        target.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = EPImageView.GetBitmap(url, null);
                if (bmp != null && url.equals(img)) target.setImageBitmap(bmp);
            }
        });
    }

    @Override
    public void DownloadLibraryUpdateFailed(String url, boolean bNoSpace) {
        if (url.equals(img)) {
            LogUtil.e(TAG, "Download failed: " + url);
            App.data().getDownloadLibraryManager().getImageLibrary().UnRegister(this);
        }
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
