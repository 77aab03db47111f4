/*
 * Builds a video cell as three stacked layers in a RelativeLayout: a background image from
 * DefinesImageView, a themed corner image at the top left, and a centered play icon.
 * SetBackgroundImage only stores the image name, so it has to be called before BuildView. The
 * class also answers DownloadLibrary callbacks, putting a downloaded file into bgIv when the
 * reported URL matches url.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norbera.common.DownloadLibrary;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

public class DefinesVideoView extends DefinesView implements DownloadLibraryItem.DownloadLibraryHandler {
  ImageView playIv = null, cornerIv = null,  bgIv = null;
  String img = "", url = "";
  DownloadLibrary imageLibrary = null;

  public DefinesVideoView(Context context) {
    bgIv = new ImageView(context);
  }

  public void SetBackgroundImage(Context context, String Img) {
    img = Img;
  }

  /**
   * Protected so subclasses can name a different corner bitmap.
   */
  protected String GetCellBackground() { return "bg_cell_video"; }

  // --------------------------------------------------
  //   BuildView()
  // --------------------------------------------------
  public View BuildView (Context context) {
    RelativeLayout relLayout = new RelativeLayout(context);

    // --- define the top left corner themed image ......
    cornerIv = new ImageView(context);
    Bitmap bmp = FilesUtil.getBitmap(GetCellBackground());
    cornerIv.setImageBitmap(bmp);
    // The background view is configured here and built by BuildView2 when it is added below.
    DefinesImageView definesIv = new DefinesImageView();
    definesIv.SetImage(img);
    definesIv.setStoreImages(true);

    LinearLayout cornerLayout = new LinearLayout(context);
    // Sizes 320 and 80 here are raw pixels, since ViewGroup.LayoutParams takes pixel values.
    cornerLayout.setLayoutParams(new ViewGroup.LayoutParams(320, ViewGroup.LayoutParams.WRAP_CONTENT));
    cornerLayout.addView(cornerIv);

    LinearLayout cornerwrapper = new LinearLayout(context);
    cornerwrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    cornerwrapper.setGravity(Gravity.LEFT);

    cornerwrapper.addView(cornerLayout);

    // --- overlap the background image with a triangular play icon ......
    LinearLayout playLayout = new LinearLayout(context);
    playLayout.setLayoutParams(new ViewGroup.LayoutParams(320, 80));
    playLayout.setGravity(Gravity.CENTER);
    playIv     = new ImageView(context);
    bmp        = FilesUtil.getBitmap("button_play");
    playIv.setImageBitmap(bmp);
    // The icon is left non-clickable so it does not handle taps itself.
    playIv.setClickable(false);
    playLayout.addView(playIv);

    // --- display the stacked views ......
    relLayout.addView(definesIv.BuildView2(context));
    relLayout.addView(cornerwrapper);
    relLayout.addView(playLayout);

    return relLayout;
  }

  // --------------------------------------------------
  //   DownloadLibrary implementation
  // --------------------------------------------------
  public void DownloadLibraryUpdate (String updatedUrl) {
    // Only the tracked URL is handled; the view unregisters before looking up the finished item
    // and loading its file into bgIv.
    if (url.equals(updatedUrl)) {
      LogUtil.e("DefinesVideoView", "DownloadLibraryUpdate: "+updatedUrl);
      imageLibrary.UnRegister(this);

      DownloadLibraryItem item = imageLibrary.GetItem(url);
      if (item != null) {
        // Drawable.createFromPath returns null if the file cannot be decoded, which leaves bgIv
        // without an image.
        bgIv.setImageDrawable(Drawable.createFromPath(item.GetFilePath()));
      }
    }
  }

  public void DownloadLibraryUpdatePercent (String url, int val) { }

  public void DownloadLibraryUpdateFailed (String updatedUrl, boolean bNoSpace) {
    // A failed download for the tracked URL only logs and unregisters; bgIv is left unchanged.
    if (url.equals(updatedUrl)) {
      LogUtil.e("DefinesVideoView", "DownloadLibraryUpdateFailed: "+url);
      imageLibrary.UnRegister(this);
    }
  }

  public void DownloadLibraryAuthenticationError(String url) { }

  public void DownloadLibraryPermissionError(String url) { }

  public void DownloadLibraryFileNotFoundError(String url) { }
}
