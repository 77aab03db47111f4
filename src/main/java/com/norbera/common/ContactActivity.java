/*
 * Shows a scrollable form for viewing and editing one contact, kept as an encoded MECard string in
 * the user profile. The "id" intent extra picks the mode: "0" is the user's own contact info,
 * "new" is a blank contact, and any other value loads a stored contact. BeforeActivityCreated
 * loads and decodes the card into meCard. SetHandler then wraps the header above the basic view,
 * and DefinesBasicViewItemView builds tagged fields filled from meCard. On OK, SaveContact looks
 * those fields up by tag, writes them back into meCard and stores the encoded card; Delete goes
 * through a confirm dialog.
 */
package com.norbera.common;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbera.common.Defines.DefinesBasicView;
import com.norbera.common.Defines.DefinesLinearView;
import com.norbera.common.Defines.DefinesTitleButtonHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Map;

public class ContactActivity extends NorbeRaDefinesActivity  implements 
DefinesBasicView.DefinesBasicViewHandler,	
View.OnClickListener { 
	
	/**
	 * deleteButtonExists is true only for a stored contact found by id, and it adds the delete
	 * control to both the header and the form.
	 */
	boolean deleteButtonExists = false, bEditMode = true;
	/**
	 * SaveContact sets this, and onClick reads it right after the call to decide whether to close
	 * the screen.
	 */
	boolean duplicateContact = false;
	/**
	 * tid and idx are the row keys returned by GetContact, and the delete dialog passes them to
	 * Remove. id is the raw intent extra that every later method compares against "0" and "new".
	 */
	String meCardStr, id,idx,tid;
	/**
	 * Only decoded for "0" or an existing contact; for "new" it stays as freshly constructed, so
	 * the form shows hints only.
	 */
	MECard meCard;
	/**
	 * Assigned in SetHandler. SaveContact searches this view's tree for the tagged fields, so
	 * SetHandler must have run before any save.
	 */
	DefinesBasicView definesBasicView = null;
	
	/**
	 * Runs before any view is built, so id, meCard and the flags are ready when SetHandler and
	 * DefinesBasicViewItemView read them. Those methods assume the extras carried an id.
	 */
	@Override  
	protected boolean BeforeActivityCreated(Bundle savedInstanceState) {
		
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
		    id = extra.getString("id");
		    LogUtil.i("ContactActivity","BeforeActivityCreated: "+id);
		    meCard = new MECard();
		    ArrayList<Map<String,String>> mapDataList = new  ArrayList<Map<String,String>>();
		    UserProfile up = App.data().getUserProfile();
		    
		    if ( id.equals("0")) {
			    // The card is decoded only when the lookup returns 1, from the "val" entry of the
			    // first row; any other result leaves meCard as created.
			    if ( up.GetMyContactInfo(mapDataList) == 1) {
			    	meCardStr = mapDataList.get(0).get("val");
			    	meCard.Decode(meCardStr);
			    	bEditMode = true;
			    }
		    } else if ( id.equals("new") ) {
		    	deleteButtonExists = false;
		    	bEditMode = true;
		    } else {
			    // Besides the encoded card, the row's "tid" and "idx" are kept here because they
			    // are the only keys the delete dialog has.
			    if ( up.GetContact(id, mapDataList) == 1) {
			    	meCardStr = mapDataList.get(0).get("val");
			    	tid = mapDataList.get(0).get("tid");
			    	idx = mapDataList.get(0).get("idx");
			    	meCard.Decode(meCardStr);
			    	deleteButtonExists = true;
			    	bEditMode = false;
			    }		    	
		    }
		}		
	    
		// Always reports success, even when no extras arrived or a lookup found nothing.
		return true;		
	}
	
	@Override  
	protected boolean BuildActivityAfterViewsCreated() {

		return true;
	}
 	
	@Override  
	public void CallDidYouKnow(Context context, int l) {  
	}  
	
	@Override
	protected boolean HasHandler() {
		return true;
	}
	
	/**
	 * Stacks a centred horizontal header row above the given basic view, both on the banner
	 * colour. This activity registers itself as the basic view's handler, which supplies the item
	 * view below.
	 */
	@Override 
	protected DefinesView SetHandler(DefinesView definesView) {
		
		int backgroundColor = Color.parseColor(App.data().defines().EP_BACKGROUND_COLOR);
		DefinesLinearView vLinearView = new DefinesLinearView(false);
		vLinearView.SetBackgroundColor(App.data().defines().BANNER_COLOR);
		DefinesLinearView hLinearView = new DefinesLinearView(true);
		hLinearView.SetBackgroundColor(App.data().defines().BANNER_COLOR);
		hLinearView.SetGravity(Gravity.CENTER);
		mDefinesTitleButtonHeaderView = new DefinesTitleButtonHeaderView(this,  isRoot());
		// Only the "0" mode gets its own title string; "new" and existing contacts share the other
		// one.
		if ( id.equals("0") )
			mDefinesTitleButtonHeaderView.SetTitle(EPLocal.getString(137));
		else
			mDefinesTitleButtonHeaderView.SetTitle(EPLocal.getString(192));
		// The header's delete image is added only for an existing contact;
		// DefinesBasicViewItemView later colours this same button red.
		if ( deleteButtonExists == true )
			mDefinesTitleButtonHeaderView.SetButtonImg("delete", "sp_tb_donexml", mDefinesTitleButtonHeaderView.BUTTON_RIGHT_1);
		
		hLinearView.AddDefinesView(mDefinesTitleButtonHeaderView);		
		// The cast assumes the base class passes a DefinesBasicView; the reference is kept for
		// SaveContact.
		definesBasicView=(DefinesBasicView)definesView;
	    definesBasicView.SetHandler(this);
	    definesBasicView.SetBackgroundColor(backgroundColor);
	    vLinearView.AddDefinesView(hLinearView);
	    vLinearView.AddDefinesView(definesBasicView);

		return vLinearView;
	}
		
	/**
	 * Builds the form as nested LinearLayouts inside a white ScrollView: a header line, then first
	 * and last name side by side, then title, organisation, phone, email, URL and note, each on
	 * its own row. Below come the OK and Cancel buttons and, for an existing contact, a red delete
	 * button. The string tags set here ("first", "last", "title", "org", "phone", "email", "url",
	 * "note", "ok", "cancel", "delete") are how SaveContact and onClick find the views, so
	 * renaming one breaks save or click handling.
	 */
	@Override
	public View DefinesBasicViewItemView() {
		
		int textSize = 18;
		// Paddings are given in dp and turned into pixels by EPUtility.DP; text sizes are passed
		// as dip units directly.
		int padSmall = EPUtility.DP(5);
		int padSmallMedium = EPUtility.DP(10);
		int padMedium = EPUtility.DP(20);
		int padLarge = EPUtility.DP(25);
		
	    String first =  meCard.GetFirstName();
	    String last =  meCard.GetLastName();
	    String title =  meCard.GetTitle();
	    String org =  meCard.GetOrg();
	    String phone = meCard.GetPhone();
	    String email = meCard.GetEmail();
	    String url =  meCard.GetURL();
	    String note =  meCard.GetNote();

	    ScrollView mainSV = new ScrollView(this);
	    mainSV.setLayoutParams(
	    		new ViewGroup.LayoutParams(
	    				ViewGroup.LayoutParams.MATCH_PARENT,  
	    				ViewGroup.LayoutParams.MATCH_PARENT));
	    mainSV.setBackgroundColor(Color.WHITE);
		
	    LinearLayout mainLL = new LinearLayout(this);
	    mainLL.setLayoutParams(
	    		new ViewGroup.LayoutParams(
	    				ViewGroup.LayoutParams.MATCH_PARENT,  
	    				ViewGroup.LayoutParams.MATCH_PARENT));
	    mainLL.setOrientation(LinearLayout.VERTICAL);
	    mainLL.setGravity(Gravity.LEFT);     
	    mainLL.setBackgroundColor(Color.WHITE);
		
	    LinearLayout cardLL = new LinearLayout(this);
	    cardLL.setOrientation(LinearLayout.VERTICAL);
	    cardLL.setLayoutParams((new ViewGroup.LayoutParams(
	    		ViewGroup.LayoutParams.MATCH_PARENT,  
	    		ViewGroup.LayoutParams.MATCH_PARENT)));

	    LinearLayout headerLL = new LinearLayout(this);
	    headerLL.setGravity(Gravity.CENTER);
	    						// Header
	    TextView headerTV = new  TextView(this);
	    headerTV.setTag("header");
	    headerTV.setLayoutParams(new LinearLayout.LayoutParams(
	    		ViewGroup.LayoutParams.WRAP_CONTENT,  
	    		ViewGroup.LayoutParams.WRAP_CONTENT));	    
	    headerTV.setBackgroundColor(Color.TRANSPARENT);
	    headerTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
	    headerTV.setPadding(padMedium,padSmallMedium,padLarge,padSmallMedium);
	    headerTV.setTextColor(Color.BLACK);
	    if ( id.equals("0") )
	    	headerTV.setHint(EPLocal.getString(158));
	    else
	    	headerTV.setHint(EPLocal.getString(193));
	    
	    headerLL.addView(headerTV);
	    cardLL.addView(headerLL);
	    
	    LinearLayout nameLL = new LinearLayout(this);
	    nameLL.setGravity(Gravity.LEFT);
						// First Name
	    EditText firstTV = new  EditText(this);
	    firstTV.setTag("first");
		firstTV.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
	    // Weight 1 on both name fields splits the row evenly between first and last name.
	    firstTV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));	    
	    firstTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		firstTV.setPadding(padMedium, padSmall, padLarge, padSmallMedium);
	    firstTV.setTextColor(Color.BLACK);
	    firstTV.setHint(EPLocal.getString(138));
	    firstTV.setText(first);
						// Last Name
	    EditText lastTV = new  EditText(this);
	    lastTV.setTag("last");
		lastTV.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
	    lastTV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));	    
	    lastTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		lastTV.setPadding(padMedium, padSmall, padLarge, padSmallMedium);
	    lastTV.setTextColor(Color.BLACK);
	    lastTV.setHint(EPLocal.getString(139));
	    lastTV.setText(last);
	    // For a stored contact the name fields cannot take focus, so the Last:First key rebuilt in
	    // SaveContact stays as it was loaded. The "0" and "new" modes keep them editable.
	    if ( !id.equals("new") && !id.equals("0") ) {
		    firstTV.setFocusable(false);
		    lastTV.setFocusable(false);
	    }
	    nameLL.addView(firstTV);
	    nameLL.addView(lastTV);
	    cardLL.addView(nameLL);

	    LinearLayout titleLL = new LinearLayout(this);
	    titleLL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		titleLL.setGravity(Gravity.LEFT);
	    						// Title, Org
	    EditText titleTV = new  EditText(this);
		titleTV.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
	    titleTV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    titleTV.setTag("title");
	    titleTV.setText("");
	    titleTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		titleTV.setPadding(padMedium, padSmall, padLarge, padSmallMedium);
	    titleTV.setTextColor(Color.BLACK);
	    titleTV.setHint(EPLocal.getString(140));
	    titleTV.setText(title);	    
	    titleLL.addView(titleTV);
	    cardLL.addView(titleLL);
	    
	    LinearLayout orgLL = new LinearLayout(this);
	    orgLL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    orgLL.setGravity(Gravity.LEFT);
	    
	    EditText orgTV = new  EditText(this);
	    orgTV.setTag("org");
		orgTV.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
	    orgTV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    orgTV.setText("");
	    orgTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		orgTV.setPadding(padLarge, padSmall, padLarge, padSmallMedium);
	    orgTV.setTextColor(Color.BLACK);
	    orgTV.setHint(EPLocal.getString(142));
	    orgTV.setText(org);	    
	    orgLL.addView(orgTV);
	    cardLL.addView(orgLL);
	    
	    LinearLayout phoneLL = new LinearLayout(this);
	    phoneLL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		phoneLL.setGravity(Gravity.LEFT);
	    						// Phone
	    EditText phoneTV = new  EditText(this);
	    phoneTV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    phoneTV.setTag("phone");
	    phoneTV.setText("");
	    phoneTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		phoneTV.setPadding(padMedium, padSmall, padLarge, padSmallMedium);
	    phoneTV.setTextColor(Color.BLACK);
	    phoneTV.setHint(EPLocal.getString(141));
	    phoneTV.setText(phone);	    
	    phoneLL.addView(phoneTV);    
	    cardLL.addView(phoneLL);
	    
	    LinearLayout emailLL = new LinearLayout(this);
	    emailLL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    emailLL.setGravity(Gravity.LEFT);
	    
	    EditText emailTV = new  EditText(this);
	    emailTV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    emailTV.setTag("email");
	    emailTV.setText("");
	    emailTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		emailTV.setPadding(padMedium, padSmall, padLarge, padSmallMedium);
	    emailTV.setTextColor(Color.BLACK);
	    emailTV.setHint(EPLocal.getString(143));
	    emailTV.setText(email);	    
	    emailLL.addView(emailTV);
	    cardLL.addView(emailLL);
	    
	    LinearLayout urlLL = new LinearLayout(this);
	    urlLL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    urlLL.setGravity(Gravity.LEFT);
	    
	    EditText urlTV = new  EditText(this);
	    urlTV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    urlTV.setTag("url");
	    urlTV.setText("");
	    urlTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		urlTV.setPadding(padMedium, padSmall, padLarge, padSmallMedium);
	    urlTV.setTextColor(Color.BLACK);
	    urlTV.setHint(EPLocal.getString(144));
	    urlTV.setText(url);	    
	    urlLL.addView(urlTV);
	    cardLL.addView(urlLL);
	    
	    LinearLayout noteLL = new LinearLayout(this);
	    noteLL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    noteLL.setGravity(Gravity.LEFT);
	    						// Note
	    EditText noteTV = new  EditText(this);
	    noteTV.setMinimumHeight(EPUtility.DP(80));
		noteTV.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	    noteTV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    noteTV.setTag("note");
	    noteTV.setText("");
	    noteTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		noteTV.setPadding(padMedium, padSmall, padLarge, 0);
	    noteTV.setTextColor(Color.BLACK);
	    noteTV.setHint(EPLocal.getString(268));
	    noteTV.setText(note);	
	    // Applied after the text is set, which keeps the note to a single line even though its
	    // minimum height is 80dp.
	    noteTV.setSingleLine();
	    noteLL.addView(noteTV);
	    cardLL.addView(noteLL);
	    
	    // An empty footer row that closes the card section.
	    LinearLayout footerLL = new LinearLayout(this);
	    footerLL.setGravity(Gravity.CENTER_VERTICAL);
	    cardLL.addView(footerLL);

	    mainLL.addView(cardLL);
	    
	    LinearLayout buttonVLL = new LinearLayout(this);
	    buttonVLL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    buttonVLL.setOrientation(LinearLayout.VERTICAL);
	
	    LinearLayout buttonLL = new LinearLayout(this);
	    buttonLL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    buttonLL.setGravity(Gravity.BOTTOM);   
	    buttonLL.setPadding(padSmall,padSmall,padSmall,padSmall);
	    						// OK Button
	    Button okButton =  new Button(this);
	    okButton.setLayoutParams(new LinearLayout.LayoutParams(
	    		ViewGroup.LayoutParams.WRAP_CONTENT,  
	    		ViewGroup.LayoutParams.WRAP_CONTENT,1));
	    okButton.setText(EPLocal.getString(82));
	    okButton.setTag("ok");
	    okButton.setOnClickListener(this);
	    buttonLL.addView(okButton);
	    						// Cancel Button
	    Button cancelButton =  new Button(this);
	    cancelButton.setLayoutParams(new LinearLayout.LayoutParams(
	    		ViewGroup.LayoutParams.WRAP_CONTENT,  
	    		ViewGroup.LayoutParams.WRAP_CONTENT,1));
	    cancelButton.setText(EPLocal.getString(13));
	    cancelButton.setTag("cancel");
	    cancelButton.setOnClickListener(this);
	    buttonLL.addView(cancelButton);
	    
	    buttonVLL.addView(buttonLL);
	    mainLL.addView(buttonVLL);
	    
	    // Only a contact loaded by id gets the large red delete button. Its click opens the same
	    // confirmation as the header button.
	    if ( deleteButtonExists ) {
		    LinearLayout deleteLL = new LinearLayout(this);
		    deleteLL.setGravity(Gravity.CENTER);
		    deleteLL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		    
		    Button deleteB =  new Button(this);
		    deleteB.setLayoutParams(new ViewGroup.LayoutParams(EPUtility.DP(200), EPUtility.DP(50)));
		    deleteB.setGravity(Gravity.CENTER);
		    deleteB.setText(EPLocal.getString(171));
		    deleteB.setTextColor(Color.WHITE);
		    deleteB.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		    deleteB.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		    deleteB.setBackgroundColor(Color.RED);
		    deleteB.setTag("delete");
		    deleteB.setOnClickListener(this);
		    
		    deleteLL.addView(deleteB);
		    mainLL.addView(deleteLL);
		    // This uses the header built in SetHandler, so SetHandler must run before this view is
		    // created.
		    mDefinesTitleButtonHeaderView.SetImgColor(mDefinesTitleButtonHeaderView.BUTTON_RIGHT_1, Color.RED);
	    }
	    
	    mainSV.addView(mainLL);
	    
	    return mainSV;
	}

	
	
		
	/**
	 * Copies every tagged field back into meCard. It then stores the encoded card according to the
	 * mode. If any of the eight fields cannot be found, it returns without saving, and
	 * duplicateContact stays false.
	 */
	public void SaveContact() {  
	
		duplicateContact = false;
		EditText mFirstTF = (EditText) definesBasicView.GetView().findViewWithTag("first");
		EditText mLastTF = (EditText) definesBasicView.GetView().findViewWithTag("last");
		EditText titleTF = (EditText) definesBasicView.GetView().findViewWithTag("title");
		EditText orgTF = (EditText) definesBasicView.GetView().findViewWithTag("org");
		EditText phoneTF = (EditText) definesBasicView.GetView().findViewWithTag("phone");
		EditText emailTF = (EditText) definesBasicView.GetView().findViewWithTag("email");
		EditText urlTF = (EditText) definesBasicView.GetView().findViewWithTag("url");
		EditText noteTF = (EditText) definesBasicView.GetView().findViewWithTag("note");
		if ( mFirstTF == null || mLastTF == null || titleTF  == null || orgTF == null|| phoneTF == null|| emailTF == null|| urlTF == null || noteTF == null)
			return;
			
		meCard.SetFirstName(mFirstTF.getText().toString());
		meCard.SetLastName(mLastTF.getText().toString());
		meCard.SetTitle(titleTF.getText().toString());
		meCard.SetOrg(orgTF.getText().toString());
		meCard.SetPhone(phoneTF.getText().toString());
		meCard.SetEmail(emailTF.getText().toString());
		meCard.SetURL(urlTF.getText().toString());
		meCard.SetNote(noteTF.getText().toString());
		
	    // The lookup key is "Last:First", for example last name "Doe" and first name "Jane" give
	    // "Doe:Jane".
	    String last_first =  meCard.GetLastName();
	    last_first+= ":";
	    last_first+= meCard.GetFirstName();
	    EPUtility.truncateWhenUTF8(last_first,20);
	    
	    UserProfile up  = App.data().getUserProfile();
	    // The duplicate check applies only to new contacts. For an existing key, a toast appears
	    // and nothing is saved, and the activity stays open.
	    if (id.equals("new") && up.ItemExists("contact", "mecard", last_first) ) {
	    	duplicateContact = true;
	    	// The toast starts with the first name followed by a localized suffix. onClick sees
	    	// duplicateContact and leaves the form open for editing.
	    	Toast.makeText(ContactActivity.this, meCard.GetFirstName()+"'s "+EPLocal.getString(15), Toast.LENGTH_SHORT).show();
	    } else {
	        // The whole card, not only the key, is stored as the value.
	        String qr_string =  meCard.Encode(-1);
	        String mTable = "contact";
	        // This local holds a fresh key from UserProfile.GetTime for a new row. It hides the
	        // idx field, which the delete dialog still reads.
	        String idx =  UserProfile.GetTime();   
	        // Own contact info is written through its own call, which takes only the encoded
	        // string and no key or list name.
	        if (id.equals("0")) {
	    		up.AddMyContactInfo(qr_string);
	    	} else if (id.equals("new")) {
	    		up.AddWithPrivate(mTable, "mecard",last_first,idx,qr_string);
	    	} else {
		   		// An existing contact is rewritten under its original id, both in the "mecard"
		   		// entries and in the "scanned" entries.
		   		up.AddWithPrivate(mTable, "mecard",last_first,id,qr_string);
		   		if (!id.equals("0"))
		   			up.AddWithPrivate(mTable, "scanned",last_first,id,qr_string);
	    	}
	    }
		
	}
	
	/**
	 * Dispatches on the clicked view's string tag. Every view that routes clicks here must carry a
	 * tag, because getTag() is dereferenced without a null check.
	 */
	@Override
	public void onClick(View v) {
		
		if ( v.getTag().equals("ok")  ) {
			// SaveContact runs first and then reports a duplicate through the flag. Only a
			// non-duplicate save closes the screen.
			SaveContact(); 
			if (!duplicateContact)
				finish();
		} else if ( v.getTag().equals("cancel")  ) {
			finish();			
		} else if( v.getTag().equals("HomeButton")) {
    		// The base class handles the home action first, and then this screen closes.
    		super.onClick(v);
			finish();
		} else if ( v.getTag().equals("delete")  ) {
			CreateDeleteContactDialog();
		}
	}
	
	@Override
	public void onPause() {  
	    super.onPause();
	} 
	
	/**
	 * Asks for confirmation before removing the contact. The row is removed by the tid and idx
	 * loaded in BeforeActivityCreated. Success closes the screen, and failure shows a toast and
	 * leaves it open. The negative button does nothing beyond the dialog's default dismissal.
	 */
	protected void CreateDeleteContactDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this, App.data().GetDialogTheme());
		alert.setTitle(EPLocal.getString(160)+"?");
		 
		alert.setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
	    	String mTable = "contact";
	    	UserProfile up  = App.data().getUserProfile();
	    	if (up.Remove(mTable, "mecard",tid,idx) )
	    		finish();
	    	else
				Toast.makeText(ContactActivity.this, EPLocal.getString(196),Toast.LENGTH_SHORT).show();
			}
		});
		 
		alert.setNegativeButton(EPLocal.getString(13), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		 
		alert.show();
	}
}
