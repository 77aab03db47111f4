/*
 * Builds a fixed-height profile cell holding an icon image, an optional small badge in the
 * bottom-right corner and two black text lines, and passes image-download events on to a handler.
 * Callers set the names, texts and image keys through the setters first, because BuildView reads
 * those fields when it creates the child views. BuildView assigns fixed ids to the children, so
 * BuildViewFromTags can fill any view built this way by looking them up. Refresh and
 * SetProgressVisible act on the child views the instance still holds, and the download callbacks
 * reach the handler.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbera.common.App;
import com.norbera.common.DownloadLibrary;
import com.norbera.common.DownloadLibraryItem;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;
import com.norbera.common.View.EPImageView;

/**
 * Acts as the download-library listener and as the EPImageView callback target, and forwards the
 * relevant events to the DefinesProfileViewHandler.
 */
public class DefinesProfileView extends DefinesImageView implements DownloadLibraryItem.DownloadLibraryHandler, EPImageView.Interface
{
	public static interface DefinesProfileViewHandler
	{
		abstract public void onDefinesProfileImageClick();
		abstract public void onDefinesProfileViewUpdate(String img);
		abstract public void onDefinesProfileViewUpdateFailed(String img);
	}
	private static final String TAG = "DefinesProfileView";
	
	/**
	 * Fixed child view ids; BuildView assigns them and BuildViewFromTags finds the children by
	 * them, so the two must stay in step.
	 */
	private static final int BG_IMG_VIEW = 100;
	static final int ICON_IMG_VIEW = 101;
	private static final int NAME_TEXT_VIEW = 102;
	private static final int TITLE_TEXT_VIEW = 103;
	private static final int ORG_TEXT_VIEW = 104;
	private static final int ICON_IMG_FG_VIEW = 105;
	
	private String first = "";
	private String last = "";
	private String name = "";
	private String title = "";
	private String subTitle = "";
	
	private EPImageView iconIv = null;
	private ImageView iconIv2 = null;
	
	private String iconImg = "";
	private String iconImgFg = "";
	private TextView nameTv = null;
	private TextView titleTv = null;
	private TextView subtitleTv = null;
	
	private DownloadLibrary imageLibrary = null;
	private int defaultSpeakerImgRes = 0;
	private String defaultSpeakerImgStr = "";
	private DefinesProfileViewHandler handler = null;
	private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
	
	private ProgressBar progressBar = null;
	/**
	 * Remembers the requested spinner state so that SetProgressVisible can be called before
	 * BuildView has created the views.
	 */
	private boolean bProgVisible = false;
	
	public DefinesProfileView(DefinesProfileViewHandler handler)
	{
		super();
		
		this.handler = handler;
		// The image library is fetched here but is never read in this class; Destroy only clears
		// it.
		imageLibrary = App.data().getDownloadLibraryManager().getImageLibrary();
		
		// Chooses the placeholder for the icon by theme: a background colour that parses to
		// exactly white (for example "#FFFFFF") selects "default_speaker", and any other colour
		// keeps the "_w" variant.
		defaultSpeakerImgStr = "default_speaker_w";
		if(Color.parseColor(App.data().defines().EP_BACKGROUND_COLOR) == Color.WHITE) 
			defaultSpeakerImgStr = "default_speaker";
	}
	/**
	 * Stores first and last as given, but trims title and org; a null title or org throws from
	 * trim().
	 */
	public void SetParameters(String first, String last, String title, String org)
	{
		this.first = first;
		this.last = last;
		SetTitle(title);
		SetSubTitle(org);
	}

	protected String GetCellBackground()
	{
		return "profile_1";
	}

	public void SetName(String name)
	{
		this.name = name.trim();
	}

	public void SetTitle(String title)
	{
		this.title = title.trim();
	}

	public void SetSubTitle(String subTitle)
	{
		this.subTitle = subTitle.trim();
	}

	public void SetIconImage(String img)
	{
		iconImg = img;
	}
	/**
	 * Makes the spinner and the icon swap places, so exactly one of them shows; views that do not
	 * exist yet are skipped, and the stored flag is applied once BuildView runs.
	 */
	public void SetProgressVisible(boolean visible)
	{
		bProgVisible = visible;
		if(bProgVisible)
		{
			if(progressBar != null)
				progressBar.setVisibility(View.VISIBLE);
			if(iconIv != null)
				iconIv.setVisibility(View.GONE);
		}
		else
		{
			if(progressBar != null)
				progressBar.setVisibility(View.GONE);
			if(iconIv != null)
				iconIv.setVisibility(View.VISIBLE);
		}
	}
	public void SetForegroundDrawable(String iconImgFg)
	{
		this.iconImgFg = iconImgFg;
	}
	/**
	 * Fills an already built hierarchy from the current fields; each lookup is null-checked, so a
	 * view without the badge container still works.
	 */
	public View BuildViewFromTags(View view)
	{
		EPImageView epIv = (EPImageView)view.findViewById(ICON_IMG_VIEW);
		if(epIv != null)
		{
			epIv.setVisibility(View.VISIBLE);
			epIv.loadImage(iconImg);
		}
		
		ImageView fgIv = (ImageView)view.findViewById(ICON_IMG_FG_VIEW);
		if(fgIv != null)
		{
			try
			{
				// Any failure to decode the badge, including running out of memory, is only logged
				// and leaves the badge blank.
				fgIv.setImageBitmap(FilesUtil.getBitmapFromAssetImages("images/"+iconImgFg));
			}
			catch(OutOfMemoryError e)
			{
				LogUtil.e(TAG, "OutOfMemoryError: "+e.getLocalizedMessage());
			}
			catch(Exception e)
			{
				LogUtil.e(TAG, "Exception: "+e.getLocalizedMessage());
			}
		}
		TextView nameView = (TextView)view.findViewById(NAME_TEXT_VIEW);
		if(nameView != null)
			nameView.setText(first);

		TextView titleView = (TextView)view.findViewById(TITLE_TEXT_VIEW);
		if(titleView != null)
			titleView.setText(last);

		TextView subtitleView = (TextView)view.findViewById(ORG_TEXT_VIEW);
		// Called from BuildView, this finds nothing, because subtitleTv is never attached to the
		// hierarchy.
		if(subtitleView != null)
			subtitleView.setText(subTitle);

		return view;
	}
	@Override
	public View BuildView(Context context)
	{
		// Every size is in dp converted to pixels; the cell is 175dp tall and the icon is 95dp
		// square.
		int imgToText = EPUtility.DP(10);
		int imgMargin = EPUtility.DP(20);
		int iconSize = EPUtility.DP(30);
		int iconMarginLeft = EPUtility.DP(40);
		int nameTextMarginLeft = EPUtility.DP(50);
		int titleTextMarginLeft = EPUtility.DP(60);
		int imgSize = EPUtility.DP(95);
		int defLen = EPUtility.DP(175);

		LinearLayout linLayout2 = null;
		LinearLayout linLayout = null;
		LinearLayout verLayout = null;
		
		RelativeLayout relLayout = new RelativeLayout(context);
		{
			ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defLen);
			relLayout.setLayoutParams(p);
		}
		linLayout = new LinearLayout(context);
		{
			ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			linLayout.setLayoutParams(params2);
		}
		linLayout.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		relLayout.addView(linLayout);
		
		linLayout2 = new LinearLayout(context);
		{
			ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			linLayout2.setLayoutParams(params2);
		}
		// The 50dp left padding indents the icon column from the cell edge.
		linLayout2.setPadding(nameTextMarginLeft, 0, 0, 0);
		linLayout2.setBackgroundColor(Color.TRANSPARENT);
		linLayout2.setGravity(Gravity.CENTER);
		linLayout.addView(linLayout2);

		// Progress spinner shares the icon slot; SetProgressVisible toggles between them
		progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		linLayout2.addView(progressBar);
		
		iconIv = new EPImageView(context, defaultSpeakerImgStr, this);
		{
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(imgSize,imgSize);
			iconIv.setLayoutParams(params2);
		}
		iconIv.setId(ICON_IMG_VIEW);
		iconIv.setScaleType(scaleType);
		iconIv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) { handler.onDefinesProfileImageClick(); }
		});
		linLayout2.addView(iconIv);
		
		// Hides the new icon straight away if the spinner was requested before the build.
		SetProgressVisible(bProgVisible);
		if(!iconImgFg.equals(""))
		{
			// Foreground badge drawn in the bottom-right corner of the icon area
			linLayout2 = new LinearLayout(context);
			{
				ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(defLen, EPUtility.DP(145));
				linLayout2.setLayoutParams(params2);
			}
			linLayout2.setPadding(0, 0, imgMargin, imgToText);
			linLayout2.setBackgroundColor(Color.TRANSPARENT);
			linLayout2.setGravity(Gravity.BOTTOM|Gravity.RIGHT);

			iconIv2 = new ImageView(context);
			{
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(iconSize, iconSize);
				iconIv2.setLayoutParams(params2);
			}
			iconIv2.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iconIv2.setId(ICON_IMG_FG_VIEW);
			linLayout2.addView(iconIv2);
			relLayout.addView(linLayout2);
		}

		verLayout = new LinearLayout(context);
		{
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			verLayout.setLayoutParams(params2);
		}
		verLayout.setOrientation(LinearLayout.VERTICAL);
		// The 33dp top padding pushes the two text lines down inside the 175dp row.
		verLayout.setPadding(imgMargin, EPUtility.DP(33), 0, 0);
		linLayout.addView(verLayout);
		
		nameTv = new TextView(context);
		nameTv.setTextSize(20);
		nameTv.setTextColor(Color.rgb(0, 0, 0));
		nameTv.setText(first);
		nameTv.setId(NAME_TEXT_VIEW);
		nameTv.setBackgroundColor(Color.TRANSPARENT);
		{
			ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			nameTv.setLayoutParams(params2);
		}
		verLayout.addView(nameTv);
		
		titleTv = new TextView(context);
		titleTv.setTextSize(20);
		titleTv.setTextColor(Color.rgb(0, 0, 0));
		titleTv.setBackgroundColor(Color.TRANSPARENT);
		titleTv.setText(last);
		titleTv.setId(TITLE_TEXT_VIEW);
		{
			ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			titleTv.setLayoutParams(params2);
		}
		verLayout.addView(titleTv);

		// Subtitle view is built but not added to the layout
		subtitleTv = new TextView(context);
		subtitleTv.setPadding(imgMargin, imgToText, 0, imgToText);
		subtitleTv.setTextSize(14);
		subtitleTv.setTextColor(Color.GRAY);
		subtitleTv.setText(subTitle);
		subtitleTv.setId(ORG_TEXT_VIEW);
		{
			ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			subtitleTv.setLayoutParams(params2);
		}

		View built = BuildViewFromTags(relLayout);
		// BuildViewFromTags forces the icon to be visible, so the spinner state has to be applied
		// again afterwards.
		SetProgressVisible(bProgVisible);
		return built;
	}

	@Override
	public void DownloadLibraryUpdate(String item)
	{
		// Only the icon this cell currently shows triggers an update, while failures below are
		// forwarded for any item.
		if(item.equals(iconImg))
		{
			if(handler != null)
				handler.onDefinesProfileViewUpdate(item);
		}
	}
	
	@Override
	public void DownloadLibraryUpdateFailed(String item, boolean bNoSpace)
	{
		if(handler != null)
			handler.onDefinesProfileViewUpdateFailed(item);
	}
	
	@Override
	public void DownloadLibraryUpdatePercent(String src, int percent)
	{
	}
	
	@Override
	public void DownloadLibraryFileNotFoundError(String item)
	{
	}

	/**
	 * Drops references to the held views and the library; the null checks in SetProgressVisible
	 * and Refresh then skip the icon.
	 */
	public void Destroy()
	{
		iconIv = null;
		nameTv = null;
		titleTv = null;
		subtitleTv = null;
		imageLibrary = null;
	}
	/**
	 * Applies only to icons built after this call, because BuildView reads scaleType when it
	 * creates the icon.
	 */
	@Override
	public void SetScaleType(ImageView.ScaleType scale)
	{
		scaleType = scale;
	}
	/**
	 * Reloads both images without rebuilding the layout, for example after a download completes.
	 */
	public void Refresh()
	{
		if(iconIv != null)
			iconIv.loadImage(iconImg);
		if(iconIv2 != null)
			iconIv2.setImageBitmap(FilesUtil.getBitmapFromAssetImages("images/"+iconImgFg));
	}
	@Override
	public void onIconImageViewUpdate(String img)
	{
		handler.onDefinesProfileViewUpdate(img);
	}
}
