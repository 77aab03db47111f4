/*
 * Lets the user create or edit one personal schedule entry: a title, location, date, start and
 * stop time, and notes. BeforeActivityCreated reads the intent extras into fields and builds the
 * whole form in code. The date and time fields open picker dialogs, whose callbacks write the
 * chosen values back into the shared year, month, day, hour and minute fields and refresh the
 * displayed text. On done, onClick reads the displayed text back and converts it to database
 * format, then validates it and checks for an existing entry at that time. It then removes the old
 * entry when editing, adds the new one under "pschedule" in the user profile, and finishes.
 */
package com.norbera.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norbera.common.Defines.DefinesTitleDoneCancelHeaderView;
import com.norbera.common.Defines.DefinesView;
import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.EPUtility;

import java.util.Date;

/**
 * The activity itself is the click listener for the header built below and for the delete button,
 * and onClick tells them apart by view tag.
 */
public class DateTimeActivity extends NorbeRaDefinesActivity
	implements View.OnClickListener {

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog to pick which picker to build.
	 */
	private static final int DATE_DIALOG_ID = 0;
	private static final int TIME_START_DIALOG_ID = 1;
	private static final int TIME_STOP_DIALOG_ID = 2;

	/**
	 * Both time dialogs share mTimeSetListener, so this flag, set by the field that was tapped,
	 * decides whether the start or the stop time is written.
	 */
	private boolean selectedStartTime = false;

	private TextView dateEditView;
	private TextView startEditView;
	private TextView stopEditView;
	private EditText notesEditView;
	private EditText locEditView;
	/**
	 * Month is zero-based, as in both java.util.Date and DatePicker.
	 */
	private int mMonth;
	private int mDay;
	/**
	 * Holds years since 1900, as returned by Date.getYear, so 2020 is kept as 120.
	 */
	private int mYear;

	private String date = "";
	private String dateStart = "";
	private String dateStop = "";
	private String start = "";
	private String stop = "";
	private String location = "";
	private String mNotes = "";
	private String title = "";

	private boolean bEditing = false;

	/**
	 * The entry's original date and times, kept because onClick overwrites date, start and stop
	 * from the fields before saving, while removal must find the old entry by its original key.
	 */
	private String editDate = "";
	private String editStart = "";
	private String editStop = "";


	private int mStartHour;
	private int mStartMinute;

	private int mStopHour;
	private int mStopMinute;

	private EditText titleEditView;
	private Button doneButton;
	/**
	 * Stays false until the user confirms overwriting in MeetingTimeCollision's dialog; while
	 * false, a save first checks for a collision.
	 */
	private boolean overwrite;

	/**
	 * One dialog shared by the three Alert methods, each of which resets its title, message and
	 * button before showing it.
	 */
	public AlertDialog alertDialog = null;

	/**
	 * Returns true after filling the fields from the extras and building the form.
	 */
	@Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState){

		alertDialog = new AlertDialog.Builder(this, App.data().GetDialogTheme()).create();

		getWindowManager().getDefaultDisplay().getWidth();

		 // When there are no extras, every string field keeps its "" default, so the date is taken
		 // from dateStart below.
		 final Bundle extras = getIntent().getExtras();

		if (extras != null) {
			date = extras.getString("date");
			dateStart = extras.getString("startDate");
			dateStop = extras.getString("stopDate");
			start = extras.getString("start");
			stop = extras.getString("stop");
			title = extras.getString("meetingtitle");
			location = extras.getString("location");
			mNotes = extras.getString("notes");
			bEditing = extras.getBoolean("editing");
		}

		// Only in edit mode does the original key get recorded, and only the delete and edit-save
		// paths use it.
		if (bEditing) {
			editDate = date;
			editStart = start;
			editStop = stop;
		}

		Date d;
		// An explicit date wins; otherwise the picker starts at the first day of the allowed
		// range.
		if (!date.equals("")) {
			d = EPUtility.DBDateToDate(date);
			mYear = d.getYear();
			mMonth = d.getMonth();
			mDay = d.getDate();
		}
		else {
			d = EPUtility.DBDateToDate(dateStart);
			mYear = d.getYear();
			mMonth = d.getMonth();
			mDay =	d.getDate();
		}

		if (!start.equals("")) {
			d = EPUtility.DBTimeToDate(start);
			mStartHour = d.getHours();
			mStartMinute = d.getMinutes();
		}
		else {
			// A new entry with no times given defaults to 8:00 to 9:00.
			mStartHour = 8;
			mStartMinute = 0;
		}

		if (!stop.equals("")) {
			d = EPUtility.DBTimeToDate(stop);
			mStopHour = d.getHours();
			mStopMinute = d.getMinutes();
		}
		else {
			mStopHour = 9;
			mStopMinute = 0;
		}

        // The form sits in a ScrollView so it can still be reached when SOFT_INPUT_ADJUST_RESIZE
        // below shrinks the window for the keyboard.
        final ScrollView sv = new ScrollView(this);
        sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        sv.setBackgroundColor(Color.parseColor("#E4E5E6"));

		final LinearLayout verLayout = new LinearLayout(this);
		verLayout.setBackgroundColor(Color.parseColor("#E4E5E6"));
		verLayout.setOrientation(LinearLayout.VERTICAL);

		// The activity is passed as the header's click listener, so its buttons also reach onClick
		// below.
		DefinesTitleDoneCancelHeaderView headerView = new DefinesTitleDoneCancelHeaderView(this,this);

		if (bEditing) {
			headerView.SetText(EPLocal.getString(366));
		}
		else {
			headerView.SetText(EPLocal.getString(348));
		}

		verLayout.addView(headerView.BuildView(this));

		int dp5 = EPUtility.DP( 5);
		int dp10 = EPUtility.DP( 10);
		int dp20 = EPUtility.DP( 20);
		int dp30 = EPUtility.DP( 30);
		int dp40 = EPUtility.DP( 40);
		// One limit, applied through LengthFilter to the title, location and notes fields.
		int maxLength = 100;

		final LinearLayout titleLayout = new LinearLayout(this);
		titleLayout.setPadding(dp40, dp30, dp40, dp20);
		titleLayout.setLayoutParams(new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));

		this.titleEditView = new EditText(this);
		this.titleEditView.setText(title);
		this.titleEditView.setSingleLine();
		this.titleEditView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		this.titleEditView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F);

		this.titleEditView.setPadding(dp20, dp20, dp20, dp20);
		this.titleEditView.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		this.titleEditView.setHint(EPLocal.getString(367));
		this.titleEditView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		titleLayout.addView(this.titleEditView);

		verLayout.addView(titleLayout);

		final LinearLayout locLayout = new LinearLayout(this);
		locLayout.setGravity(Gravity.CENTER_VERTICAL);
		locLayout.setPadding(dp20, dp10, dp40, dp10);
		locLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final TextView locTextView = new TextView(this);
		locTextView.setTextColor(Color.BLACK);
		locTextView.setMinimumWidth(200);
		locTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F);
		locTextView.setPadding(dp20, 0, dp20, 0);
		locTextView.setText("Location");
		locLayout.addView(locTextView);

		this.locEditView = new EditText(this);
		this.locEditView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		this.locEditView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0F);
		this.locEditView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.locEditView.setPadding(dp20, 0, dp10, dp10);
		this.locEditView.setSingleLine();
		this.locEditView.setText(location);
		this.locEditView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});

		locLayout.addView(this.locEditView);

		verLayout.addView(locLayout);

		final LinearLayout dateLayout = new LinearLayout(this);
		dateLayout.setGravity(Gravity.CENTER_VERTICAL);
		dateLayout.setPadding(dp20, dp10, dp40, dp10);
		dateLayout.setLayoutParams(new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		verLayout.addView(dateLayout);

		final TextView dateTextView = new TextView(this);
		dateTextView.setTextColor(Color.BLACK);
		dateTextView.setMinimumWidth(200);
		dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F);
		dateTextView.setPadding(dp20, 0, dp20, 0);
		dateTextView.setText(EPLocal.getString(386));
		dateLayout.addView(dateTextView);

		dateEditView = new EditText(this);
		dateEditView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0F);
		dateEditView.setSingleLine();
		dateEditView.setGravity(Gravity.CENTER_HORIZONTAL);
		// Not focusable, so a tap never opens the keyboard and only fires the click listener that
		// shows the picker.
		dateEditView.setFocusable(false); 
		dateEditView.setCursorVisible(false);

		// add a click listener to the date field
		dateEditView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Activity-managed dialogs are cached per id, so onCreateDialog runs only the
				// first time each id is shown.
				showDialog(DATE_DIALOG_ID);
			}
		});

		dateEditView.setTag("DateEdit");
		dateEditView.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		dateEditView.setPadding(dp20, 0, 10, dp10);

		dateLayout.addView(dateEditView);

		final LinearLayout startLayout = new LinearLayout(this);
		startLayout.setGravity(Gravity.CENTER_VERTICAL);
		startLayout.setPadding(dp20, dp10, dp40, dp10);
		startLayout.setLayoutParams(new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));

		final TextView startTextView = new TextView(this);
		startTextView.setTextColor(Color.BLACK);
		startTextView.setMinimumWidth(200);
		startTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F);
		startTextView.setPadding(dp20, 0, dp20, 0);
		startTextView.setText(EPLocal.getString(387));
		startLayout.addView(startTextView);

		startEditView = new EditText(this);
		startEditView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0F);
		startEditView.setGravity(Gravity.CENTER_HORIZONTAL);
		startEditView.setSingleLine();
		startEditView.setFocusable(false); 
		startEditView.setCursorVisible(false);

		// add a click listener to the start time
		startEditView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Set before showing, because onTimeSet reads it to know which time to update.
				selectedStartTime = true;
				showDialog(TIME_START_DIALOG_ID);
			}
		});

		startEditView.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		startEditView.setPadding(dp20, 0, dp10, dp10);

		startLayout.addView(startEditView);

		verLayout.addView(startLayout);

		final LinearLayout stopLayout = new LinearLayout(this);
		stopLayout.setGravity(Gravity.CENTER_VERTICAL);
		stopLayout.setPadding(dp20, dp10, dp40, dp10);
		stopLayout.setLayoutParams(new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));

		final TextView stopTextView = new TextView(this);
		stopTextView.setTextColor(Color.BLACK);
		stopTextView.setMinimumWidth(200);
		stopTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F);
		stopTextView.setPadding(dp20, 0, dp20, 0);
		stopTextView.setText(EPLocal.getString(388));
		stopLayout.addView(stopTextView);

		stopEditView = new EditText(this);
		stopEditView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0F);
		stopEditView.setGravity(Gravity.CENTER);
		stopEditView.setSingleLine();
		stopEditView.setFocusable(false); 
		stopEditView.setCursorVisible(false);

		// add a click listener to the stop time
		stopEditView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Cleared so that the shared time listener writes the stop fields.
				selectedStartTime = false;
				showDialog(TIME_STOP_DIALOG_ID);
			}
		});

		stopEditView.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		stopEditView.setPadding(dp20, 0, dp10, dp10);

		stopLayout.addView(stopEditView);

		verLayout.addView(stopLayout);

		final LinearLayout notesLayout = new LinearLayout(this);
		notesLayout.setGravity(Gravity.CENTER_VERTICAL);
		notesLayout.setPadding(dp20, dp10, dp40, dp10);
		notesLayout.setLayoutParams(new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));

		verLayout.addView(notesLayout);

		final TextView notesTextView = new TextView(this);
		notesTextView.setTextColor(Color.BLACK);
		notesTextView.setMinimumWidth(200);
		notesTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F);
		notesTextView.setPadding(dp20, 0, dp20, 0);
		notesTextView.setText(EPLocal.getString(145));
		notesTextView.setSingleLine();
		notesLayout.addView(notesTextView);

		notesEditView = new EditText(this);
		notesEditView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0F);
		notesEditView.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		notesEditView.setPadding(dp5, dp5, dp5, dp10);
		notesEditView.setSingleLine();
		notesEditView.setText(mNotes);
		notesEditView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});

		notesLayout.addView(notesEditView);

		// editing an existing meeting: offer a delete button
		if (bEditing) {
			final LinearLayout bgLayout = new LinearLayout(this);
			bgLayout.setPadding(dp20, dp20, dp20, dp20);

			bgLayout.setGravity(Gravity.CENTER);
			bgLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
			bgLayout.setOrientation(LinearLayout.VERTICAL);

			int buttonWidth = EPUtility.DP( 200);
			int buttonHeight = EPUtility.DP( 50);


			final Button button = new Button(this);
			button.setTextColor(Color.WHITE);
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0F);
			// This tag sends the click to the delete branch of onClick.
			button.setTag("results:delete");
			button.setText(EPLocal.getString(368));
			button.setLayoutParams(new ViewGroup.LayoutParams(
				buttonWidth,
				buttonHeight));
			button.setBackgroundColor(Color.RED);
			button.setGravity(Gravity.CENTER);
			button.setOnClickListener(this);

			bgLayout.addView(button);

			verLayout.addView(bgLayout);

		}

        sv.addView(verLayout);

		setContentView(sv);

		// display the current date
		updateDateDisplay();

		// display the current times
		updateTimeDisplay(true);
		// Both fields are filled once here; later only the one matching selectedStartTime is
		// refreshed.
		updateTimeDisplay(false);

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// An unrecognised id yields null.
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			// mYear is stored as years since 1900, so 1900 is added back for the picker: a stored
			// 120 opens at 2020.
			dialog = new DatePickerDialog(this, mDateSetListener, mYear
			+ 1900, mMonth, mDay);
			break;
		case TIME_START_DIALOG_ID:
			// The false argument puts both time pickers in 12-hour mode.
			dialog = new TimePickerDialog(this, mTimeSetListener, mStartHour,
				mStartMinute, false);
			break;
		case TIME_STOP_DIALOG_ID:
			dialog = new TimePickerDialog(this, mTimeSetListener, mStopHour,
				mStopMinute, false);
			break;
		}
		return dialog;
	}

	private void AlertDateRange() {
		alertDialog.setTitle(EPLocal.getString(41));
		// The message shows the permitted range, from dateStart to dateStop, converted to
		// human-readable dates.
		alertDialog.setMessage(EPLocal.getString(369) + " " + EPUtility.DBDateToHRDate(dateStart) +
				" " + EPLocal.getString(370)+ " " + EPUtility.DBDateToHRDate(dateStop));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, EPLocal
			.getString(82), new DialogInterface.OnClickListener() {
				// An empty listener, so the button only dismisses the alert.
				public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.show();
	}

	/**
	 * Shown by onClick when the date field converts to an empty or null value.
	 */
	private void AlertTimeRange() {
		alertDialog.setTitle(EPLocal.getString(355));
		alertDialog.setMessage(EPLocal.getString(371));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, EPLocal
			.getString(82), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.show();
	}

	/**
	 * Shown by onClick when the title is empty; the save is abandoned.
	 */
	private void AlertNoTitle() {
		alertDialog.setTitle("No Title Set");
		alertDialog.setMessage("Personal meeting must have a title.");
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, EPLocal
			.getString(82), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.show();
	}

	// updates the date in the TextView
	private void updateDateDisplay() {

		 // No offset is needed here, because mYear is already years since 1900, which is what this
		 // Date constructor takes.
		 Date d = new Date (mYear, mMonth, mDay);
		dateEditView.setText(
			EPUtility.DateToHRDate(d));

	}

	// updates the start or stop time in the TextView
	private void updateTimeDisplay(boolean bStart) {

		if (bStart) {
			Date d = new Date(mYear -  1900, mMonth, mDay, mStartHour, mStartMinute);
			// The start field shows the stored start hour and minute as formatted by DateToHRTime.
			startEditView.setText(EPUtility.DateToHRTime(d));
		}
		else {
			Date d = new Date(mYear -  1900, mMonth, mDay, mStopHour, mStopMinute);
			stopEditView.setText(EPUtility.DateToHRTime(d));
		}
	}

	// the callback received when the user "sets" the time in the dialog
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// The flag was set by the start or stop field's click listener just before its dialog
			// opened.
			if (selectedStartTime) {
				mStartHour = hourOfDay;
				mStartMinute = minute;
			}
			else {
				mStopHour = hourOfDay;
				mStopMinute = minute;
			}
			updateTimeDisplay();
		}
	};

	// updates the time we display in the TextView
	private void updateTimeDisplay() {
		// Refreshes only the field whose dialog was last used.
		updateTimeDisplay(selectedStartTime);
	}

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year,
			int monthOfYear, int dayOfMonth) {

			// check that the new date is in range
			Date startD = EPUtility.DBDateToDate(dateStart);
			Date stopD = EPUtility.DBDateToDate(dateStop);
			// The picker's full year is turned back into years since 1900 for the Date
			// constructor.
			Date curD = new Date (year - 1900, monthOfYear, dayOfMonth);

			// Outside the range, an alert is shown and the stored date and its display stay
			// unchanged.
			if (curD.getTime() > stopD.getTime() || curD.getTime() < startD.getTime()) {
				AlertDateRange();
			}
			else {

				// Kept as years since 1900, matching how BeforeActivityCreated stores the year.
				mYear = year - 1900;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				updateDateDisplay();
			}
		}
	};

	@Override
	protected boolean BuildActivityAfterViewsCreated()
	{
		return true;
	}

	@Override
	protected DefinesView SetHandler(DefinesView target)
	{
		// No handler view is supplied, consistent with HasHandler returning false.
		return null;
	}

	@Override
	protected boolean HasHandler()
	{
		return false;
	}

	@Override
	public void onClick(View target) {

		// Runs for every click before the tag dispatch, so date, start and stop are refreshed from
		// the displayed text even for cancel and delete.
		final TextView mEdit = (TextView)  dateEditView;
		final TextView mStart = (TextView)  startEditView;
		final	TextView mStop = (TextView)  stopEditView;
		final	TextView mTitle = (TextView)  titleEditView;
		final	TextView mLocation = (TextView)  locEditView;
		// This local mNotes shadows the field of the same name inside this method.
		final	TextView mNotes = (TextView)  notesEditView;

		// Converts the human-readable field text back into the database date and time formats used
		// by the profile store.
		this.date = EPUtility.HRDateToDBDate(mEdit.getText().toString());
		this.start = EPUtility.HRTimeToDBTime(mStart.getText().toString());
		this.stop = EPUtility.HRTimeToDBTime(mStop.getText().toString());

		final String title = mTitle.getText().toString();
		final String location = mLocation.getText().toString();
		final String notes = mNotes.getText().toString();

		// Dispatches on the tag of the clicked view.
		if (target.getTag().equals("results:delete"))
		{
			// The entry to delete is looked up by the original date, start and stop.
			App.data().getUserProfile().Remove("pschedule", editDate, editStart, editStop);
			finish();
		}
		else if (target.getTag().equals("results:done"))
		{
			// Kept so that OverwriteMeeting can replay this same click after the user confirms.
			doneButton = (Button) target;

			// The checks run in order (title, then date, then collision), and each one stops the
			// save at its first failure.
			if (title == null || title.equals("")) {
				AlertNoTitle();
				return;
			}

			// Make sure a date is set
			if (date == null || date.equals("") ) {
				AlertTimeRange();
				return;
			}

			// On the first press the collision check runs and may stop here; after confirmation,
			// OverwriteMeeting re-enters with overwrite true and the check is skipped.
			if (!overwrite) {
				if (MeetingTimeCollision()) {
					return;
				}
			}

			if (bEditing) {
				// The old entry is removed by its original key first, so that an edit replaces it
				// instead of leaving a copy under the old time.
				App.data().getUserProfile().Remove("pschedule", editDate, editStart, editStop);
			}

			// The entry's colour comes from the app define BANNER_COLOR.
			final String color = App.data().getDefine("BANNER_COLOR");

			// Packs the entry's text fields, colour and icon file into the JSON payload stored
			// with it.
			final String json = DateTimeItem.JsonString(title, location, notes, "", color,
				"mini_personal.png", "true");

			// Stored under the date and times read from the fields at the top of this method.
			App.data().getUserProfile().Add("pschedule", date, start, stop, "store", json);

			finish();
		}
		else if (target.getTag().equals("results:cancel"))
		{
			finish();
		}

		else if (target.getTag().equals("HomeButton")) {
			// The home button is left to the superclass handler.
			super.onClick(target);
		}

	}

	@Override
	public void CallDidYouKnow(Context context, int resource) {
	}

	/**
	 * Returns true when an entry with the same date, start and stop already exists; the confirm
	 * dialog is asynchronous, so true only means the caller must stop, not what the user will
	 * answer.
	 */
	protected boolean MeetingTimeCollision() {

		boolean result = false;

		if (App.data().getUserProfile().ItemExists( "pschedule", this.date, start, stop)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this, App.data().GetDialogTheme());
			// Not cancelable, so the user must pick overwrite or cancel.
			builder.setMessage("There is already a meeting at this time.\nOverwrite the previous meeting?")
				.setCancelable(false)
				.setPositiveButton(EPLocal.getString(82), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Confirming re-runs the save with the collision check bypassed.
						OverwriteMeeting();
				}
			})
				.setNegativeButton(EPLocal.getString(13), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
			                // Cancelling just closes the dialog, and nothing is saved.
			                dialog.dismiss();
						
					}
			});
			final AlertDialog alert = builder.create();
			alert.show();

			result = true;
		}

		return result;
	}

	/**
	 * Setting the flag before replaying the stored done click makes onClick re-read and
	 * re-validate the fields, then save without asking again.
	 */
	protected void OverwriteMeeting() {
		overwrite = true;
		onClick(this.doneButton);

	}
}
