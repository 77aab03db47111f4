/*
 * Builds and controls an app header bar: a full-width colored strip with a centered one-line
 * title, an optional title image, one left button slot, two right button slots and a thin gray
 * progress bar. Setters store each slot's image name, text, tag, description and active flag in
 * fields, and also update the matching view when it already exists. BuildView reads those fields
 * to create the views, so values set before it decide which slots appear, while later calls only
 * change views that were built. Every button's clicks go to the one listener given to the
 * constructor, and updateHeaderBar hands progress widths to the UI thread through a shared field
 * and runnable.
 */
package com.norbera.common.Defines;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

public class DefinesTitleButtonHeaderView extends DefinesView {
  private static final String TAG = "DefinesTitleButtonHeaderView";
  /**
   * Slot identifiers passed as buttonID to the setters; a value matching none of them makes each
   * setter do nothing, except SetTag, which still recalculates the title width.
   */
  static public int BUTTON_RIGHT_1 = 1;
  static public int BUTTON_RIGHT_2 = 2;
  static public int BUTTON_LEFT_1 = 11;

  /**
   * Text-button font size, applied in dip units by CreateTextButton.
   */
  static private int TEXT_SIZE = 18;

  /**
   * Highlight flags for the right text buttons, recorded by SetText so that BuildView creates
   * those buttons with the colors chosen earlier.
   */
  private boolean        buttonActiveR1 = false,
                        buttonActiveR2 = false;

  // ---------------------------------------------------------------
  // Data
  // ---------------------------------------------------------------
  private String        title = "";

  /**
   * A non-empty tag is what marks a slot as present: BuildView builds a slot only when its tag is
   * set, SetTitleWidth counts set tags, and the tag becomes the view tag the click listener can
   * read.
   */
  private String        tagNameL1 = "";
  private String        tagNameR1 = "";
  private String        tagNameR2 = "";

  /**
   * Pending slot content read by BuildView; an empty string means not set, and a slot with both
   * image and text set gets both views.
   */
  private String        buttonImgL1 = "";
  private String        buttonTxtL1 = "";
  private String        buttonDescL1 = "";
  private String        buttonImgR1 = "";
  private String        buttonTxtR1 = "";
  private String        buttonDescR1 = "";
  private String        buttonImgR2 = "";
  private String        buttonTxtR2 = "";
  private String        buttonDescR2 = "";

  /**
   * Null until BuildView builds the matching slot, and they stay null for slots it skips.
   */
  private ImageView      imgButtonL1 = null;
  private TextView       txtButtonL1 = null;
  private ImageView      imgButtonR1 = null;
  private TextView       txtButtonR1 = null;
  private ImageView      imgButtonR2 = null;
  private TextView       txtButtonR2 = null;

  /**
   * BuildView returns overallLayout, which wraps relLayout; GetView hands out relLayout itself.
   */
  private LinearLayout   overallLayout = null;
  private RelativeLayout relLayout = null;
  /**
   * Two-pixel-high gray bar whose width shows the download progress; zero width hides it.
   */
  private View           progressView = null;

  private String         titleImgName = "";
  private ImageView      titleImg = null;

  private OnClickListener handler = null;
  private boolean         bHideHome = false;

  private LinearLayout   verLayout = null;
  private TextView       tv = null;

  /**
   * Progress bar width in pixels, written by updateHeaderBar and read by mRunInUI when it runs on
   * the UI thread.
   */
  int manifestDownloadProg = 0;

  // ---------------------------------------------------------------
  //   Constructor / Initialization
  // --------------------------------------------------------------
  public DefinesTitleButtonHeaderView (OnClickListener aHandler, boolean bHide) {
    bHideHome = bHide;
    handler = aHandler;

    // The left button's accessibility text starts as the manifest layout title at index 0;
    // BuildView applies it only when it is non-empty and a left image button is built, and SetDesc
    // can replace it.
    buttonDescL1 = App.getManifest().getLayoutXml().getLayoutTitlebyIndex(0);
  }

  // ---------------------------------------------------------------
  //   SetImg()
  // ---------------------------------------------------------------
  public void SetImg (String img, int buttonID) {
    // Shows the image and hides the text view for the slot; before BuildView neither view exists,
    // so only the name is stored and BuildView uses it later.
    if (buttonID == BUTTON_LEFT_1) {
      buttonImgL1 = img;

      if (imgButtonL1 != null) {
        int resID = FilesUtil.getDrawableResource(buttonImgL1);

        imgButtonL1.setVisibility(View.VISIBLE);
        imgButtonL1.setImageResource(resID);
      }

      if (txtButtonL1 != null) {
        txtButtonL1.setVisibility(View.GONE);
      }
    }
    else if (buttonID == BUTTON_RIGHT_1) {
      buttonImgR1 = img;

      if (imgButtonR1 != null) {
        int resID = FilesUtil.getDrawableResource(buttonImgR1);

        imgButtonR1.setVisibility(View.VISIBLE);
        imgButtonR1.setImageResource(resID);
      }

      if (txtButtonR1 != null) {
        txtButtonR1.setVisibility(View.GONE);
      }
    }
    else if (buttonID == BUTTON_RIGHT_2) {
      buttonImgR2 = img;

      if (imgButtonR2 != null) {
        int resID = FilesUtil.getDrawableResource(buttonImgR2);

        imgButtonR2.setVisibility(View.VISIBLE);
        imgButtonR2.setImageResource(resID);
      }

      if (txtButtonR2 != null) {
        txtButtonR2.setVisibility(View.GONE);
      }
    }
  }

  // ---------------------------------------------------------------
  //   SetImgSelected()
  // ---------------------------------------------------------------
  public void SetImgSelected (int buttonID, boolean bSel) {
    // Expects BuildView to have built an image button for the chosen slot; the left slot is not
    // handled here.
    if (buttonID == BUTTON_RIGHT_1) {
      imgButtonR1.setSelected(bSel);
    }
    else if (buttonID == BUTTON_RIGHT_2) {
      imgButtonR2.setSelected(bSel);
    }
  }

  // ---------------------------------------------------------------
  //   SetImgColor()
  // ---------------------------------------------------------------
  public void SetImgColor (int buttonID, int color) {
    // The tint goes straight to a built view and is not stored, so views created by a later
    // BuildView do not get it.
    if (buttonID == BUTTON_LEFT_1) {
      if (imgButtonL1 != null) {
        imgButtonL1.setColorFilter(color);
      }
    }
    else if (buttonID == BUTTON_RIGHT_1) {
      if (imgButtonR1 != null) {
        imgButtonR1.setColorFilter(color);
      }
    }
    else if (buttonID == BUTTON_RIGHT_2) {
      if (imgButtonR2 != null) {
        imgButtonR2.setColorFilter(color);
      }
    }
  }

  // ---------------------------------------------------------------
  //   SetImgEnabled()
  // ---------------------------------------------------------------
  public void SetImgEnabled (int buttonID, boolean bEnabled) {
    // A missing view is logged rather than raised as an error; the left slot is not handled here.
    if (buttonID == BUTTON_RIGHT_1) {
      if (imgButtonR1 != null) {
        imgButtonR1.setEnabled(bEnabled);
      }
      else {
        LogUtil.e(TAG, "imgButtonR1 is null, cannot be enabled");
      }
    }
    else if (buttonID == BUTTON_RIGHT_2) {


      if (imgButtonR2 != null) {
        imgButtonR2.setEnabled(bEnabled);
      }
      else {
        LogUtil.e(TAG, "imgButtonR2 is null, cannot be enabled");
      }
    }
  }

  // ---------------------------------------------------------------
  //   SetText() - buttonTxtR1
  // ---------------------------------------------------------------
  public void SetText (String text, int buttonID, boolean active) {
    // Mirror of SetImg: the image view is hidden and the text view shown with the new text. For
    // the left slot the active flag is ignored and no color is applied.
    if (buttonID == BUTTON_LEFT_1) {
      if (imgButtonL1 != null) {
        imgButtonL1.setVisibility(View.GONE);
      }

      if (txtButtonL1 != null) {
        txtButtonL1.setVisibility(View.VISIBLE);

        txtButtonL1.setText(text);
      }

      buttonTxtL1 = text;
    }
    else if (buttonID == BUTTON_RIGHT_1) {
      if (imgButtonR1 != null) {
        imgButtonR1.setVisibility(View.GONE);
      }

      if (txtButtonR1 != null) {
        txtButtonR1.setVisibility(View.VISIBLE);

        txtButtonR1.setText(text);
      }

      // SetTextColor skips a null view, so this is harmless before BuildView; the saved flag then
      // colors the button when it is built.
      SetTextColor(txtButtonR1, active);
      buttonActiveR1 = active;
      buttonTxtR1 = text;
    }
    else if (buttonID == BUTTON_RIGHT_2) {
      if (imgButtonR2 != null) {
        imgButtonR2.setVisibility(View.GONE);
      }

      if (txtButtonR2 != null) {
        txtButtonR2.setVisibility(View.VISIBLE);

        txtButtonR2.setText(text);
      }

      SetTextColor(txtButtonR2, active);
      buttonActiveR2 = active;
      buttonTxtR2 = text;
    }
  }

  // ---------------------------------------------------------------
  //   SetDesc()
  // ---------------------------------------------------------------
  public void SetDesc (String desc, int buttonID) {
    // Only image buttons receive the description; text buttons get none from here.
    if (buttonID == BUTTON_LEFT_1) {
      if (imgButtonL1 != null) {
        imgButtonL1.setContentDescription(desc);
      }

      buttonDescL1 = desc;
    }
    else if (buttonID == BUTTON_RIGHT_1) {
      if (imgButtonR1 != null) {
        imgButtonR1.setContentDescription(desc);
      }

      buttonDescR1 = desc;
    }
    else if (buttonID == BUTTON_RIGHT_2) {
      if (imgButtonR2 != null) {
        imgButtonR2.setContentDescription(desc);
      }

      buttonDescR2 = desc;
    }
  }

  // ---------------------------------------------------------------
  //   SetTag() - tagNameR1, tagNameR2
  // ---------------------------------------------------------------
  public void SetTag (String tagName, int buttonID) {
    // The tag is applied to the image view only; a built text view keeps the tag it got at build
    // time.
    if (buttonID == BUTTON_LEFT_1) {
      tagNameL1 = tagName;

      if (imgButtonL1 != null) {
        imgButtonL1.setTag(tagNameL1);
      }
    }
    else if (buttonID == BUTTON_RIGHT_1) {
      tagNameR1 = tagName;

      if (imgButtonR1 != null) {
        imgButtonR1.setTag(tagNameR1);
      }
    }
    else if (buttonID == BUTTON_RIGHT_2) {
      tagNameR2 = tagName;

      if (imgButtonR2 != null) {
        imgButtonR2.setTag(tagNameR2);
      }
    }

    // Set tags decide how much width the title may use, so the limit is recomputed after every
    // call.
    SetTitleWidth();
  }


  // ---------------------------------------------------------------
  //   SetTitleImage()
  // ---------------------------------------------------------------
  public void SetTitleImage (String name) {
    // An empty name leaves any current bitmap in place; the name is also kept for
    // CreateTitleImage.
    titleImgName = name;

    if (titleImg != null) {
      if (!titleImgName.equals("")) {
        titleImg.setImageBitmap(FilesUtil.getBitmap(titleImgName));
      }
    }
  }

  // ---------------------------------------------------------------
  //   CreateTitleImage()
  // ---------------------------------------------------------------
  public ImageView CreateTitleImage (Context context) {
    // With an empty name the ImageView is returned bare, without bitmap, layout params or padding;
    // BuildView still adds it, so SetTitleImage can fill it later.
    ImageView imageView = new ImageView(context);

    if (!titleImgName.equals("")) {
      imageView.setImageBitmap(FilesUtil.getBitmap(titleImgName));

      imageView.setLayoutParams(
        new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

      imageView.setScaleType(ScaleType.CENTER_INSIDE);
      imageView.setPadding(EPUtility.DP(10), 0, 0, 0);
    }

    return imageView;
  }

  // ---------------------------------------------------------------
  //   SetButtonImg()
  // ---------------------------------------------------------------
  public void SetButtonImg (String tagName, String img, int buttonID) {
    // Both content and tag are needed for BuildView to build the slot, so this sets them together.
    SetImg(img, buttonID);

    SetTag(tagName, buttonID);
  }

  // ---------------------------------------------------------------
  //   SetButtonTxt()
  // ---------------------------------------------------------------
  public void SetButtonTxt (String tagName, String text, int buttonID, boolean active) {
    SetText(text, buttonID, active);

    SetTag(tagName, buttonID);
  }

  // ---------------------------------------------------------------
  //   SetTitle()
  // ---------------------------------------------------------------
  public void SetTitle (String val) {
    // Before BuildView the value is only stored; BuildView passes it back through here once the
    // TextView exists.
    title = val;								//Set it..
    if (tv != null) {
      tv.setText(val);

      SetTitleWidth();
    }
  }

  // ---------------------------------------------------------------
  //   SetTitleWidth()
  // ---------------------------------------------------------------
  private void SetTitleWidth() {
    // Reserves the same width on both sides so the centered title stays clear of the wider button
    // side. Example: with the left and one right tag set, iCount is 1; if EPUtility.DP(48) gives
    // 144 on a 1080-pixel-wide screen, the max width is 1080 - 2*144 - 10 = 782. With both right
    // tags set, iCount is 2 and it becomes 1080 - 576 - 10 = 494. Screen width comes from
    // Resources.getSystem(), so no context is needed.
    if (tv != null) {
      int iCountLeft = 0;
      int iCountRight = 0;

      if (!tagNameL1.equals("")) {
        iCountLeft++;
      }

      if (!tagNameR1.equals("")) {
        iCountRight++;
      }

      if (!tagNameR2.equals("")) {
        iCountRight++;
      }

      //Set max width based on amount of icons there to be taken up by the center
      DisplayMetrics displaymetrics = Resources.getSystem().getDisplayMetrics();
      int screenWidth   = displaymetrics.widthPixels;

      int buttonWidth = EPUtility.DP(48);
            //Get the larger button count since they will be set up symmetrically
      int iCount = Math.max(iCountLeft, iCountRight);
      buttonWidth = iCount*buttonWidth;
      tv.setMaxWidth(screenWidth-buttonWidth*2-10);//Subtracting 10 to leave a least a little gap between title and edge of button
    }
  }

  // ---------------------------------------------------------------
  //   GetHeight()
  // ---------------------------------------------------------------
  public int GetHeight () {
    // Fixed header height, used by BuildView for the title strip and both button rows.
    return EPUtility.DP(50);
  }

  // ---------------------------------------------------------------
  //   GetView()
  // ---------------------------------------------------------------
  @Override
  public View GetView () {
    // Null until BuildView runs; this is the inner RelativeLayout, not the outer layout that
    // BuildView returns.
    return relLayout;
  }

  // ---------------------------------------------------------------
  //   BuildView()
  // ---------------------------------------------------------------
  @Override
  public View BuildView (Context context) {
    int headerHeight = GetHeight();
    // Color.parseColor throws IllegalArgumentException if HEADER_COLOR is not a color string it
    // understands.
    int backgroundColor = Color.parseColor(App.data().defines().HEADER_COLOR);

    //Calc the amount of space the center title can take up to avoid overriding the buttons
    DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
    int screenWidth   = displaymetrics.widthPixels;

    // ---------------------------------------
    // Layout for Entire Set of Views
    // ---------------------------------------
    overallLayout = new LinearLayout(context);

    overallLayout.setOrientation(LinearLayout.VERTICAL);

    overallLayout.setLayoutParams(
      new LayoutParams(LayoutParams.MATCH_PARENT,
			   LayoutParams.WRAP_CONTENT));

    overallLayout.setGravity(Gravity.BOTTOM);

    // ---------------------------------------
    // Layout for Header View with RelativeLayout
    // ---------------------------------------
    relLayout = new RelativeLayout(context);

    relLayout.setLayoutParams(
      new LayoutParams(LayoutParams.MATCH_PARENT,
		       LayoutParams.WRAP_CONTENT));

    // No RelativeLayout rules are set on relLayout's children, so each sits at the top-left corner
    // and they overlap; later addView calls draw on top, giving the order title strip, left row,
    // right row, progress bar.
    overallLayout.addView(relLayout);

    // ---------------------------------------
    // Layout for Title, then Left & Right Buttons
    // ---------------------------------------
    verLayout = new LinearLayout(context);

    verLayout.setOrientation(LinearLayout.VERTICAL);

    verLayout.setLayoutParams(
      new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				      headerHeight));

    verLayout.setGravity(Gravity.CENTER);

    verLayout.setHorizontalFadingEdgeEnabled(true);

    // Only the title strip carries the header color; the button rows above it have no background,
    // so the color shows through.
    verLayout.setBackgroundColor(backgroundColor);

    relLayout.addView(verLayout);

    LinearLayout buttonLayout = new LinearLayout(context);

    buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

    buttonLayout.setLayoutParams(
      new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
	      headerHeight));

    buttonLayout.setGravity(Gravity.LEFT);

    relLayout.addView(buttonLayout);

    LinearLayout rightButtonLayout = new LinearLayout(context);

    rightButtonLayout.setOrientation(LinearLayout.HORIZONTAL);

    // Spanning the full width with right gravity packs the right cells against the right edge; R1
    // is added before R2, so R2 ends up rightmost.
    rightButtonLayout.setLayoutParams(
      new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
	      headerHeight));

    rightButtonLayout.setGravity(Gravity.RIGHT);

    relLayout.addView(rightButtonLayout);

    // Unless hidden, the home button takes the left slot, overwriting any tag or image set for it
    // earlier; a text set for the left slot is kept, so both views then appear in the cell.
    if (bHideHome == false) {
      tagNameL1 = "HomeButton";

      buttonImgL1 = "menuab_home_b_xml";
    }

    // A slot is built only if its tag and at least one of image or text are set.
    if (!tagNameL1.equals("") && (!buttonImgL1.equals("") || !buttonTxtL1.equals(""))) {
      LinearLayout cellButtonLayout = ButtonLayout(context, 60, 48, Gravity.LEFT);

      buttonLayout.addView(cellButtonLayout);

      if (!buttonImgL1.equals("")) {
        imgButtonL1 = CreateImgButton(context, buttonImgL1, tagNameL1);
        if (buttonDescL1.length() > 0) imgButtonL1.setContentDescription(buttonDescL1);

        cellButtonLayout.addView(imgButtonL1);
      }

      if (!buttonTxtL1.equals("")) {
        // The left text button is always built with the inactive color.
        txtButtonL1 = CreateTextButton(context, buttonTxtL1, tagNameL1, false/*default*/);

        cellButtonLayout.addView(txtButtonL1);
      }
    }

    if (!tagNameR1.equals("") && (!buttonImgR1.equals("") || !buttonTxtR1.equals(""))) {
      LinearLayout cellButtonLayout = ButtonLayout(context, 60, 48, Gravity.RIGHT);

      rightButtonLayout.addView(cellButtonLayout);

      if (!buttonImgR1.equals("")) {
        imgButtonR1 = CreateImgButton(context, buttonImgR1, tagNameR1);
        if (buttonDescR1.length() > 0) imgButtonR1.setContentDescription(buttonDescR1);

        cellButtonLayout.addView(imgButtonR1);
      }

      if (!buttonTxtR1.equals("")) {
        txtButtonR1 = CreateTextButton(context, buttonTxtR1, tagNameR1, buttonActiveR1);

        cellButtonLayout.addView(txtButtonR1);
      }
    }

    if (!tagNameR2.equals("") && (!buttonImgR2.equals("") || !buttonTxtR2.equals(""))) {
      LinearLayout cellButtonLayout = ButtonLayout(context, 60, 48, Gravity.RIGHT);

      rightButtonLayout.addView(cellButtonLayout);

      if (!buttonImgR2.equals("")) {
        imgButtonR2 = CreateImgButton(context, buttonImgR2, tagNameR2);
        if (buttonDescR2.length() > 0) imgButtonR2.setContentDescription(buttonDescR2);

        cellButtonLayout.addView(imgButtonR2);
      }

      if (!buttonTxtR2.equals("")) {
        txtButtonR2 = CreateTextButton(context, buttonTxtR2, tagNameR2, buttonActiveR2);

        cellButtonLayout.addView(txtButtonR2);
      }
    }

    //Keep this line just above title
    progressView = new View(context);
    progressView.setBackgroundColor(Color.GRAY);
    // Zero width keeps the bar invisible until updateHeaderBar widens it; the height is 2 pixels.
    progressView.setLayoutParams( new RelativeLayout.LayoutParams(0, 2));
    relLayout.addView(progressView);

    //Title Image
    titleImg = CreateTitleImage(context);
    // The title image follows the left button in the left row, so it sits to the right of any home
    // button.
    buttonLayout.addView(titleImg);

    tv = new TextView(context);

    // This limit is temporary: SetTitle below calls SetTitleWidth, which replaces it now that tv
    // is set.
    tv.setMaxWidth(screenWidth-EPUtility.DP(60));//Subtracting 60 to leave a least a little gap between title and edge of button

    tv.setGravity(Gravity.CENTER);
    tv.setLayoutParams(
      new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
    tv.setTypeface(Typeface.DEFAULT_BOLD);
    tv.setPadding(5, 2, 5, 2);
    tv.setLines(1);
    tv.setSingleLine(true);
    tv.setEllipsize(TextUtils.TruncateAt.END);
    // Applies any title stored before the build and recomputes the max width from the set tags.
    SetTitle(title);

    // Black or white text is chosen for contrast with the header background.
    if (EPUtility.ColorIsLight(backgroundColor)) {
      tv.setTextColor(Color.BLACK);
    }
    else {
      tv.setTextColor(Color.WHITE);
    }

    verLayout.addView(tv);

    return overallLayout;
  }

  // ---------------------------------------------------------------
  //   ButtonLayout()
  // ---------------------------------------------------------------
  private LinearLayout ButtonLayout (Context context, int height, int width, int gravityLeftRight) {
    LinearLayout layout = new LinearLayout(context);

    layout.setOrientation(LinearLayout.HORIZONTAL);

    // Each cell wraps its content horizontally and fills the row's height.
    layout.setLayoutParams(
      new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

    layout.setGravity(gravityLeftRight);
    layout.setGravity(Gravity.CENTER_VERTICAL);

    return layout;
  }

  // ---------------------------------------------------------------
  //   CreateImgButton()
  // ---------------------------------------------------------------
  private ImageView CreateImgButton (Context context, String imgResource, String tagName) {
    // A resource id of 0 is treated as no drawable; the button is still created with its size, tag
    // and listener, just without an image.
    int resID = FilesUtil.getDrawableResource(imgResource);

    Resources res = context.getResources();
    Drawable drawable = null;

    if (resID != 0) {
      drawable = res.getDrawable(resID);
    }

    ImageView imgButton = new ImageView(context);

    imgButton.setLayoutParams(
      new LayoutParams(EPUtility.DP(48), EPUtility.DP(60)));

    if (drawable != null) {
      imgButton.setImageDrawable(drawable);

      // Minimum sizes follow the drawable's own pixel size as reported by EPUtility.
      imgButton.setMinimumHeight(EPUtility.PixelHeight(drawable));
      imgButton.setMinimumWidth(EPUtility.PixelWidth(drawable));
    }

    imgButton.setScaleType(ScaleType.CENTER_INSIDE);
    imgButton.setBackgroundColor(Color.TRANSPARENT );

    // All header buttons share the constructor's listener, so the tag is the per-button value the
    // listener can read to tell them apart.
    imgButton.setTag(tagName);

    imgButton.setOnClickListener(handler);

    return imgButton;
  }

  // ---------------------------------------------------------------
  //   CreateTextButton()
  // ---------------------------------------------------------------
  private TextView CreateTextButton (Context context, String text, String tagName, boolean enabled) {
    // Text buttons get even padding and the same shared listener and tag scheme as image buttons.
    int padding = EPUtility.DP(6);
    TextView txtButton = new TextView(context);

    txtButton.setText(text);

    txtButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);

    txtButton.setTag(tagName);

    txtButton.setPadding(padding, padding, padding, padding);

    txtButton.setOnClickListener(handler);

    SetTextColor(txtButton, enabled);

    return txtButton;
  }

  // ---------------------------------------------------------------
  //   SetTextColor()
  // ---------------------------------------------------------------
  private void SetTextColor(TextView txtButton, boolean active) {
    if (txtButton != null) {
      // Active buttons use a fixed orange, others the banner color; the pressed state keeps the
      // RGB but lowers alpha to 100 of 255. Example: base 0xFF336699 gives a pressed color of
      // 0x64336699.
      int color = App.data().defines().BANNER_COLOR;
      if (active) {
    	  color = Color.parseColor("#f4a61c");//Orange-ish color
      }
	  int disabledColor = Color.argb(100, Color.red(color), Color.green(color), Color.blue(color));//Low alpha for pressed state
	  // ColorStateList takes the first entry whose states match: the first entry matches whenever
	  // the view is not pressed, the second only while pressed.
	  ColorStateList colorStateList = new ColorStateList(
			new int[][]{new int[]{-android.R.attr.state_pressed}, new int[]{android.R.attr.state_pressed}},
            new int[]{ color, disabledColor});
      txtButton.setTextColor(colorStateList);
    }
  }

  // ---------------------------------------------------------------
  //   ClearProgressIndicator()
  // ---------------------------------------------------------------
  public void ClearProgressIndicator () {
    // Needs progressView from BuildView and touches it on the calling thread, unlike
    // updateHeaderBar, which posts to the UI thread.
    progressView.setLayoutParams(new RelativeLayout.LayoutParams(0,2));
    progressView.invalidate();
  }

  // ---------------------------------------------------------------
  //   Displays download progress as a small bar over the
  //   existing banner color.
  //
  //   Provide a percent value 0-100
  //   When updateHeaderBar(Activity activity, 100) it clears it.
  // ---------------------------------------------------------------

  public void updateHeaderBar(Activity activity, final int percent) {

    // Exactly 100 collapses the bar to zero width; any other value maps linearly onto the screen
    // width, with no clamping.
    if (percent == 100) {
      manifestDownloadProg = 0;
      // runOnUiThread runs the runnable at once if already on the UI thread and otherwise posts
      // it.
      activity.runOnUiThread(mRunInUI);
    }
    else {
      DisplayMetrics displaymetrics = activity.getBaseContext().getResources().getDisplayMetrics();
      int screenWidth   = displaymetrics.widthPixels;

      // Example: percent 37 on a 1080-pixel screen gives 1080 * 0.37 = 399.6, truncated to 399.
      int progWidth = (int)(screenWidth * (percent / 100.0F));

      manifestDownloadProg = progWidth;
      activity.runOnUiThread(mRunInUI);
    }

  }

  /**
   * One shared runnable reads manifestDownloadProg when it runs, not when posted, so if several
   * updates are queued each applies the latest width.
   */
  final Runnable mRunInUI = new Runnable() {
    public void run() {
      // A new LayoutParams object is set each time, which makes the bar lay out again at the new
      // width.
      progressView.setLayoutParams(new RelativeLayout.LayoutParams(manifestDownloadProg,2));
      progressView.invalidate();
    }
  };
}
