/*
 * Main screen of a data-logging app: the user picks a parameter from a spinner, then logs, views,
 * edits, deletes, exports, emails or imports dated numeric values for it through chains of
 * AlertDialogs backed by LoggerDatabase. The field currentParamID is the shared state that every
 * action reads. The spinner listener updates it and saves it as CurrentParamID in the default
 * SharedPreferences, and onCreate reads it back on the next launch. The viewing actions pass no
 * intent extras to the table, calendar and graph activities; instead they write SelectedMonth,
 * SelectedYear and MonthYearYears to the same preferences before starting them. Each successful
 * add or overwrite from the log dialog calls AutoBackup, which rewrites a CSV file for the
 * parameter under Backups in the app's external files directory, the same directory that Export
 * writes to and Import reads from.
 */
package norvolin.handydatalogger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends Activity {
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
	 * value works as long as both places use the same constant.
	 */
	static final int MY_PERMISSIONS_REQUEST_FILE_ACCESS = 5010;
	/**
	 * Created in onCreate; every other method dereferences it without a null check, so none of
	 * them may run before onCreate has built it.
	 */
	LoggerDatabase m_db = null;
	/**
	 * ID of the parameter every action works on. PopulateParamSpinner and the spinner listener set
	 * it; logging, viewing, deleting, exporting, emailing and importing all read it.
	 */
	long currentParamID = 0;
	/**
	 * Tracks WRITE_EXTERNAL_STORAGE: seeded by the check in onCreate and refreshed when the
	 * permission result arrives.
	 */
	boolean m_bFilePermissionGranted = false;

	/**
	 * When true, OnLogData rejects entries more than 31 days from the stored first-run date, and
	 * Import is refused with an upgrade prompt.
	 */
	boolean m_bTrialVersion = false;

	/**
	 * Opens the app's store listing through a plain ACTION_VIEW intent. It is the "Yes"/"Upgrade"
	 * action of every trial or free-build prompt in this class.
	 */
	public void Upgrade()
	{
		Intent gotoWeb_intent = new Intent(android.content.Intent.ACTION_VIEW);
		gotoWeb_intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=norvolin.handydatalogger"));
		startActivity(gotoWeb_intent);
	}

	/**
	 * Rebuilds the parameter spinner from the database and preselects paramID. A non-negative
	 * paramID selects the matching row and sets currentParamID to it; if no row matches, index 0
	 * is shown and currentParamID keeps its old value. A negative paramID, as passed after a
	 * delete, makes the first row current. The listener installed here keeps currentParamID and
	 * the saved preference in step with the user's later choices.
	 */
	public void PopulateParamSpinner(final MainActivity activity, long paramID)
	{
		final List<Parameter> params = m_db.GetAllParams();
		int size = params.size();

		Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerParam);

		// Each entry pairs a display name with its parameter ID, so a spinner position can be
		// mapped straight back to an ID.
		final MySpinnerData[] items = new MySpinnerData[size];   // strange but true - we have to create this array at final scope so can be referenced above in OnItemSelectedListener

		int spinnerIndex = 0;   // we'll set it to the correct value if found in following loop. If not, default to first one

		for (int i=0; i<size; i++) {
			// set the initial item selected to the one we requested (if present)
			if (paramID >= 0) {
				// Example: parameters with IDs 3, 7 and 9 and paramID 7 give spinnerIndex 1 and
				// currentParamID 7.
				if (paramID == params.get(i).nParamID) {
					activity.currentParamID = params.get(i).nParamID;
					spinnerIndex = i;
				}
			}
			else {
				// With a negative paramID only the first row (i == 0) is taken, so the first
				// parameter listed becomes current.
				if (i == 0) activity.currentParamID = params.get(i).nParamID;
			}

			String paramName = params.get(i).sName;
			items[i] = new MySpinnerData( paramName, params.get(i).nParamID);
		}

		// ArrayAdapter displays each item through its toString(), so the text shown comes from
		// MySpinnerData.
		ArrayAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		adapter.notifyDataSetChanged();

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent,
									   View view, int pos, long id)  {
				// pos indexes the same items array the adapter was built from, so it maps directly
				// to a parameter ID.
				final MySpinnerData data = items[pos];
				activity.currentParamID = data.value;

				Context context = activity.getApplicationContext();
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = sharedPref.edit();

				// Saved so that onCreate can restore this parameter on the next launch.
				edit.putLong("CurrentParamID", (int)activity.currentParamID);
				// commit() writes synchronously, so the value is stored before any activity
				// started afterwards reads it.
				edit.commit();

				// A nonzero frequency marks a one-entry-per-month parameter, as stored from the
				// checkbox in OnEditParams.
				int nFreq = m_db.GetParamFrequency(activity.currentParamID);
				boolean bFrequencyMonth = (nFreq != 0);

				TableLayout calendarTable = (TableLayout) activity.findViewById(R.id.tableLayoutCalendar);
				// The null check lets this listener run against a layout that has no calendar
				// table.
				if (calendarTable != null) {
					calendarTable.setVisibility(bFrequencyMonth ? View.GONE : View.VISIBLE);  // don't show calendar if monthly data
				}
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
				// Do nothing.
			}
		});

		// A Spinner reports its first selection to the listener once it is laid out, and that call
		// stores the chosen ID in the preferences.
		spinner.setSelection(spinnerIndex);
	}

	/**
	 * Locks the orientation and asks for storage permission if it is missing. It then opens the
	 * database and closes the activity if that fails. Next it counts runs and records the
	 * first-run date in preferences, seeds a default parameter on the very first run, and finally
	 * restores the last selected parameter into the spinner.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Lock screen orientation to Portrait (Vertical)
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The result also seeds the flag before the user answers any permission request.
		m_bFilePermissionGranted = (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED);

		// Collects each permission still missing; only a non-empty list triggers a request.
		List<String> permissionsWeNeed = new ArrayList<String>();
		if (!m_bFilePermissionGranted)
					permissionsWeNeed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Check for permissions
		if(!permissionsWeNeed.isEmpty())
		{
			// requestPermissions takes an array, so the list is copied into one of the same size.
			String[] permissionStrings = new String[permissionsWeNeed.size()];
			for (int i = 0; i<permissionsWeNeed.size(); i++)
					permissionStrings[i] = permissionsWeNeed.get(i);

			// The request is asynchronous: onCreate carries on at once, and the answer arrives in
			// onRequestPermissionsResult with the same request code.
			ActivityCompat.requestPermissions(this,
					permissionStrings,
					MY_PERMISSIONS_REQUEST_FILE_ACCESS);
		}

		m_db = new LoggerDatabase(this);

		// If the database cannot be initialised the activity shows a toast and finishes, so none
		// of the setup below runs.
		if (! m_db.Initialised()) {
			Toast.makeText(getApplicationContext(), "Could not initialise database!", Toast.LENGTH_LONG).show();
			finish();
		} else {
			// Supplies today's date; android.text.format.Time counts months from 0.
			Time time = new Time();
			time.setToNow();
			boolean bFirstRun = false;

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

			// Get some run information
			int nRunCount = sharedPref.getInt("RunCount", 0);
			// Decides below whether existing users still need the one-off storage notice.
			boolean bStorageMessageShown = sharedPref.getBoolean("StorageUpgradeMessageShown", false);

			// Update run information
			SharedPreferences.Editor prefsEditor = sharedPref.edit();
			// Incremented on every launch; a stored value of 0, or no value at all, marks the
			// first run.
			prefsEditor.putInt("RunCount", nRunCount + 1);

			if (nRunCount == 0) {
				bFirstRun = true;
				// Remember the first run date
				prefsEditor.putInt("FirstRunYear", time.year);
				// Stored 1-based because Time counts months from 0, so January is saved as 1. This
				// matches the 1-based month that dateToJulian expects in the trial check.
				prefsEditor.putInt("FirstRunMonth", time.month + 1);
				prefsEditor.putInt("FirstRunDay", time.monthDay);

				// First time users don't need the "storage upgrade" message
				prefsEditor.putBoolean("StorageUpgradeMessageShown", true);
			} else if (! bStorageMessageShown) {
				// The flag is written together with the other run data below, so existing users
				// see this notice at most once.
				prefsEditor.putBoolean("StorageUpgradeMessageShown", true);

				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setIcon(R.drawable.ic_launcher);
				alertDialog.setCancelable(false);   // so user has to read the message
				alertDialog.setTitle("Important!");

				String sMessage = "To meet new Google requirements, files are now imported from, and exported to, Android/data/norvolin.handydatalogger/files on your phone's internal storage.\n\nPreviously exported files will need to be manually copied to this new location if you want to import them.\n\nAlso, exported files will now be removed when you uninstall the app, so copy them elsewhere if you need to keep your data.";

				alertDialog.setMessage(sMessage);
				// The only button just dismisses the notice; since the dialog is not cancelable,
				// this is the one way to close it.
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								return;
							} });
				alertDialog.show();
			}

			// A single commit stores the run count, the first-run date and the notice flag
			// together.
			prefsEditor.commit();

			// First launch only: the default parameter gets spare flags 0, so comments,
			// units-before-value and timestamps are all off.
			if (bFirstRun)
				currentParamID = m_db.AddParam("Rainfall", "mm", "Daily rain gauge reading",1,0,0);  // default it to 1 dec place and not one entry per month

			// Restores the selection saved by the spinner listener. With nothing saved, 0 is
			// passed, and PopulateParamSpinner shows index 0 when no parameter has that ID.
			currentParamID = sharedPref.getLong("CurrentParamID", 0);

			PopulateParamSpinner(this, currentParamID);
		}
	}

	/**
	 * Results are matched by permission name rather than by position, so only the
	 * WRITE_EXTERNAL_STORAGE entry updates the flag. Other request codes fall through untouched.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_FILE_ACCESS: {
				// permissions and grantResults are parallel arrays; an empty result, as from an
				// interrupted request, leaves the flag unchanged.
				for (int i = 0; i<grantResults.length; i++) {
					int result = grantResults[i];
					if(permissions[i].compareTo(Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0)
					{
						m_bFilePermissionGranted = (result == PackageManager.PERMISSION_GRANTED);
					}
				}

				return;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu display.
		return true;
	}

	// Converts a calendar date to a Julian day number
	static public long dateToJulian( int year, int month, int day)
	{
		double dYear = (double)year;
		double dMonth = (double)month;
		double dDay = (double)day;

		// Month must be 1-based. The last fraction is the sign of 100*year+month-190002.5, so
		// dates after February 1900 subtract 0.5. Example: the default first-run date (2000, 1, 1)
		// gives 734000-3500+30+1+1721013.5-0.5+0.5 = 2451544.5, and (2000, 2, 2) gives 2451576.5.
		double mjd = 367.0 * dYear
				- Math.floor( (7.0*(dYear+(Math.floor((dMonth+9.0)/12.0)))) / 4.0)
				+ Math.floor((275.0*dMonth)/9.0)
				+ dDay + 1721013.5 - 0.5*(100.0*dYear+dMonth-190002.5)/Math.abs(100.0*dYear+dMonth - 190002.5)
				+ 0.5;

		// The cast truncates, so the examples above become 2451544 and 2451576. The trial check
		// uses only differences between two results, so the dropped half day cancels out.
		return (long)mjd;
	}

	/**
	 * Shows the entry dialog for the current parameter, prefilled with today's date. On OK it
	 * validates the date and value, applies the trial limit, then either inserts a new record or,
	 * if one exists for that date, asks whether to add to it or overwrite it. Every successful
	 * write is followed by AutoBackup.
	 */
	public void OnLogData( View view)
	{
		final Context context = view.getContext();
		Time time = new Time();
		time.setToNow();

		// A monthly parameter changes the dialog below: the day field is hidden and fixed at 1.
		int nFreq = m_db.GetParamFrequency(currentParamID);
		boolean bFrequencyMonth = (nFreq != 0);

		// because we want our view to reference an xml layout
		// we're going to use the View "inflater"
		LayoutInflater factory = LayoutInflater.from(this);
		// The same inflated view is searched again inside the OK handler, so values the user edits
		// there are the ones saved.
		final View textEntryView = factory.inflate(R.layout.enter_data_value, null);
		EditText yearEditText = (EditText) textEntryView.findViewById(R.id.editTextYear);
		yearEditText.setText(Integer.toString(time.year));
		Spinner spinnerEditMonth = (Spinner) textEntryView.findViewById(R.id.spinnerMonth);
		spinnerEditMonth.setSelection(time.month); // the Time class starts counting months at zero

		EditText dayEditText = (EditText) textEntryView.findViewById(R.id.editTextDay);

		// Hide the separate "add to value" field
		TextView textViewAdd = (TextView) textEntryView.findViewById(R.id.textViewValueAdd);
		// The separate add-to field is hidden; adding to an existing value is offered later by the
		// Add/Overwrite prompt.
		textViewAdd.setVisibility(View.GONE);
		EditText valueAddEditText = (EditText) textEntryView.findViewById(R.id.editTextValueAdd);
		valueAddEditText.setVisibility(View.GONE);

		if (bFrequencyMonth) {
			// Monthly : hide the day edit field
			TextView dateTextView = (TextView) textEntryView.findViewById(R.id.textViewYear);
			dateTextView.setText("For date (month, year):");
			dayEditText.setVisibility(View.GONE);
			// Monthly values are always keyed on day 1, so each month holds one record and
			// GetDataForParamAndDate finds it.
			dayEditText.setText("1");
		}
		else
			dayEditText.setText(Integer.toString(time.monthDay));

		// Hide the comment box if parameter does not allow it
		if ((m_db.GetParamSpare(currentParamID) & 1 ) == 0) {
			// Bit 1 of the spare bitmap allows comments; without it the comment label and field
			// are hidden, and the field stays empty.
			TextView commentTextView = (TextView) textEntryView.findViewById(R.id.textViewComment);
			commentTextView.setVisibility(View.GONE);
			EditText commentEditText = (EditText) textEntryView.findViewById(R.id.editTextComment);
			commentEditText.setVisibility(View.GONE);
		}

		String name = m_db.GetParamName(currentParamID, this);
		String units = m_db.GetParamUnits(currentParamID);

		// For the default parameter this gives "Enter Rainfall (mm)".
		String title = "Enter " + name + " (" + units + ")";

		// Inside the anonymous listeners `this` is the listener, so the activity is captured here
		// for use in them.
		final MainActivity activity = this;

		AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// An empty year or day field leaves that part at 0, and 0 is what is
						// passed to the database.
						int nYear=0, nMonth=0, nDay=0;
						EditText yearEditText = (EditText) textEntryView.findViewById(R.id.editTextYear);

						if (! yearEditText.getText().toString().isEmpty())
						{
							nYear = Integer.parseInt(yearEditText.getText().toString());
						}

						Spinner spinnerMonth = (Spinner) textEntryView.findViewById(R.id.spinnerMonth);
						// Spinner position 0 is January, so adding 1 gives the 1-based month the
						// database uses.
						nMonth = spinnerMonth.getSelectedItemPosition() + 1;

						EditText dayEditText = (EditText) textEntryView.findViewById(R.id.editTextDay);

						if (! dayEditText.getText().toString().isEmpty())
						{
							nDay = Integer.parseInt(dayEditText.getText().toString());
						}

						// If this is the trial version, reject any entries more than 31 days from the first run date
						if (m_bTrialVersion) {
							// The defaults 2000, 1, 1 apply only when no first-run date was ever
							// stored.
							SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
							int nFirstRunYear = sharedPref.getInt("FirstRunYear", 2000);
							int nFirstRunMonth = sharedPref.getInt("FirstRunMonth", 1);
							int nFirstRunDay = sharedPref.getInt("FirstRunDay", 1);
							long julian = dateToJulian(nYear, nMonth, nDay);
							long julianFirstRun = dateToJulian(nFirstRunYear, nFirstRunMonth, nFirstRunDay);

							// Math.abs limits dates before the first run as well as after it.
							long nDeltaDays = Math.abs(julian - julianFirstRun);

							// Example: with first run 2000-1-1 (2451544) and entry 2000-2-2
							// (2451576) the gap is 32, so the entry is refused; a gap of exactly
							// 31 is still accepted.
							if (nDeltaDays > 31) {
								String appName = "";

								try {
									PackageManager packageManager = getPackageManager();
									// Only a missing package throws here, in which case the prompt
									// title stays empty.
									packageManager.getPackageInfo(getPackageName(), 0); // error thrown here if package not found
									appName = activity.getString(R.string.app_name);
								} catch (PackageManager.NameNotFoundException exc) {}

								AlertDialog alertDialog = new AlertDialog.Builder(context).create();
								alertDialog.setIcon(R.drawable.ic_launcher);
								alertDialog.setTitle(appName);

								final String sMessage = "The trial version can only be used to record data for 31 days.\n\nWould you like to upgrade to the paid version now ?";

								alertDialog.setMessage(sMessage);
								alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Upgrade();
											} });
								alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												return;
											} });
								alertDialog.show();

								// Leaves the OK handler without saving; the upgrade prompt
								// replaces the entry dialog.
								return;
							}
						}

						EditText valueEditText = (EditText) textEntryView.findViewById(R.id.editTextValue);

						// An empty value is rejected before parsing, with its own message.
						if (valueEditText.getText().toString().isEmpty()) {
							Toast.makeText(getApplicationContext(), "No data value entered !", Toast.LENGTH_LONG).show();
							return;
						}

						double dValue;
						try {
							dValue = Double.parseDouble(valueEditText.getText().toString());
						} catch (NumberFormatException e) {
							// A lone sign or decimal point is not a number
							Toast.makeText(getApplicationContext(), "Not a valid data value !", Toast.LENGTH_LONG).show();
							return;
						}
						String sComment = ((EditText) textEntryView.findViewById(R.id.editTextComment)).getText().toString();

						// Returns null when this parameter has no record for that date, which is
						// the only case that inserts a new one.
						DataValue dataFound = m_db.GetDataForParamAndDate(currentParamID, nYear, nMonth, nDay);

						if ( dataFound == null) {
							// We're making a new record
							Boolean bCommentsAllowed = ((m_db.GetParamSpare(currentParamID) & 1) != 0);
                            // A timestamp is prepended only when bit 1 (comments allowed) and bit
                            // 4 (record timestamp) are both set: nSpare 5 qualifies, 4 alone does
                            // not.
                            boolean bAutoTimestamp = ((m_db.GetParamSpare(currentParamID) & 4) != 0);

							String sFinalComment = ( bCommentsAllowed && bAutoTimestamp) ? Utility.PrependTimestamp(sComment) : sComment;

							// Only a successful insert triggers AutoBackup, which rewrites the
							// backup CSV for this parameter.
							if (m_db.AddDataValue(currentParamID, nYear, nMonth, nDay, dValue, sFinalComment, 0))
							{
								Toast.makeText(getApplicationContext(), Double.toString(dValue) + " added", Toast.LENGTH_LONG).show();
								AutoBackup();
							}
							else
								Toast.makeText(getApplicationContext(), "Could not add data value !", Toast.LENGTH_LONG).show();
						}
						else {
							// nYear, nMonth and nDay are reassigned above, so they are copied into
							// final locals that the inner listeners can capture.
							final int finalYear = nYear, finalMonth = nMonth, finalDay = nDay;
							// A value already exists for this date. Ask whether to add to it or overwrite it
							final String comment = sComment;
							final double dataValue = dValue;
							// Add combines with the stored value, Overwrite replaces it, and
							// Cancel closes the prompt with nothing saved.
							AlertDialog alertDialog = new AlertDialog.Builder(activity)
									.setIcon(R.drawable.ic_launcher)
									.setTitle("Add to or overwrite existing value?")
									.setMessage("A data value already exists for this date." +
											" Would you like to add this new value to it, or overwrite it ?")
									.setPositiveButton("Add", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											String sFinalComment = comment;
											Boolean bCommentsAllowed = ((m_db.GetParamSpare(currentParamID) & 1) != 0);
                                            boolean bAutoTimestamp = ((m_db.GetParamSpare(currentParamID) & 4) != 0);

											if ( bCommentsAllowed && bAutoTimestamp) sFinalComment = Utility.PrependTimestamp(sFinalComment);

											// After a successful combine, the toast shows the
											// stored result read back from the database rather
											// than a value worked out here.
											if (m_db.AddToDataValue(currentParamID, finalYear, finalMonth, finalDay, dataValue, sFinalComment, 0))
											{
												DataValue updated_data_value = m_db.GetDataForParamAndDate(currentParamID, finalYear, finalMonth, finalDay);

												String sMessage = "Data value updated. New value is " + Double.toString(updated_data_value.dValue);
												Toast.makeText(getApplicationContext(), sMessage, Toast.LENGTH_LONG).show();
												AutoBackup();
											}
											else
												Toast.makeText(getApplicationContext(), "Could not overwrite data value !", Toast.LENGTH_LONG).show();
										}})
									.setNeutralButton("Overwrite", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											String sFinalComment = comment;
											Boolean bCommentsAllowed = ((m_db.GetParamSpare(currentParamID) & 1) != 0);
											boolean bAutoTimestamp = ((m_db.GetParamSpare(currentParamID) & 4) != 0);

											if ( bCommentsAllowed && bAutoTimestamp) sFinalComment = Utility.PrependTimestamp(sFinalComment);

											// The timestamp rule here is the same as for a new
											// record, so an overwritten comment gets the same
											// prefix.
											if (m_db.OverwriteDataValue(currentParamID, finalYear, finalMonth, finalDay, dataValue, sFinalComment, 0))
											{
												Toast.makeText(getApplicationContext(), "Data value overwritten", Toast.LENGTH_LONG).show();
												AutoBackup();
											}
											else
												Toast.makeText(getApplicationContext(), "Could not overwrite data value !", Toast.LENGTH_LONG).show();
										}})
									.setNegativeButton("Cancel", null)
									.create();

							alertDialog.show();
						}
					}

				})
				.setNegativeButton("Cancel", null)
				.create();

		dlg.show();
	}

	/**
	 * Shows an Add/Edit/Delete menu whose positions 0, 1 and 2 select the branches below. Add and
	 * Edit share the same parameter layout; Edit prefills it from the current parameter. Each
	 * branch rebuilds the spinner when it finishes.
	 */
	public void OnEditParams( View view)
	{
		// Create a context to use with the OPTION button
		final Context context = view.getContext();

		// The dialog will have the following three options
		CharSequence[] items = {"Add", "Edit", "Delete"};

		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setTitle("Choose action");  // Title bar of dialog

		final MainActivity activity = this;

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					// Under the free build's package name, Add and Delete are refused with an
					// upgrade prompt; Edit is always allowed.
					if ( getApplicationContext().getPackageName().equalsIgnoreCase("norvolin.handydataloggerfree")) {
						// Free version: refuse
						new AlertDialog.Builder(context).setIcon(R.drawable.ic_launcher)
								.setTitle("Handy Data Logger (free)")
								.setMessage("Sorry, but you can only add a new parameter in the paid version of this app.\n\nWould you like to upgrade now ?")
								.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Upgrade();
									} })
								.setNegativeButton("No thanks", null)
								.show();

						return;
					}

					LayoutInflater factory = LayoutInflater.from(context);
					final View textEntryView = factory.inflate(R.layout.add_param_layout, null);
					EditText nameEditText = (EditText) textEntryView.findViewById(R.id.editTextName);
					nameEditText.setText("");
					EditText precEditText = (EditText) textEntryView.findViewById(R.id.editTextDecPlaces);
					// Blank name, one decimal place and unticked boxes are the starting values for
					// a new parameter.
					precEditText.setText("1");	// 1 decimal place is a good default

					AlertDialog dlg = new AlertDialog.Builder(context)
							.setTitle("Enter parameter details")
							.setView(textEntryView)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String name = ((EditText) textEntryView.findViewById(R.id.editTextName)).getText().toString();
									String units = ((EditText) textEntryView.findViewById(R.id.editTextUnits)).getText().toString();
									String description = ((EditText) textEntryView.findViewById(R.id.editTextDescription)).getText().toString();

									EditText editTextDecPlaces = (EditText) textEntryView.findViewById(R.id.editTextDecPlaces);
									// Stays 1 when the field is empty or not an integer, and the
									// toast tells the user that the default was used.
									int nPrec = 1;

									try {
										nPrec = Integer.parseInt(editTextDecPlaces.getText().toString());
									}
									catch (Exception e) {
										Toast.makeText(getApplicationContext(), "Precision invalid. Defaulting to 1." , Toast.LENGTH_LONG).show();
									}

									CheckBox oneEntryPerMonthCheckBox = (CheckBox) textEntryView.findViewById(R.id.checkBoxOneEntryPerMonth);
									// Stored as the frequency; a nonzero value makes the parameter
									// monthly wherever GetParamFrequency is read.
									int nOneEntryPerMonth = oneEntryPerMonthCheckBox.isChecked() ? 1 : 0;

									CheckBox allowCommentCheckBox = (CheckBox) textEntryView.findViewById(R.id.checkBoxAllowComments);
									CheckBox unitsBeforeParamCheckBox = (CheckBox) textEntryView.findViewById(R.id.checkBoxUnitsBeforeValue);
									CheckBox recordTimestampParamCheckBox = (CheckBox) textEntryView.findViewById(R.id.checkBoxRecordTimestamp);

									// Set some process parameters using the nSpare bitmap
									int nSpare = (allowCommentCheckBox.isChecked() ? 1 : 0)
											| (unitsBeforeParamCheckBox.isChecked() ? 2 : 0)
											| (recordTimestampParamCheckBox.isChecked() ? 4 : 0);

									// The spare bitmap is 1 for comments, 2 for units before the
									// value and 4 for the timestamp, so ticking comments and
									// timestamp stores 1|4 = 5. AddParam returns the new ID, which
									// PopulateParamSpinner then selects.
									long paramID = m_db.AddParam(name, units, description, nPrec, nOneEntryPerMonth, nSpare);

									Toast.makeText(getApplicationContext(), name + " added", Toast.LENGTH_LONG).show();
									PopulateParamSpinner(activity, paramID);
								}
							})
							.setNegativeButton("Cancel", null)
							.create();
					dlg.show();
				}
				else if (item == 1) {
					// These reads fill the form so that OK writes back every field, changed or
					// not.
					String name = m_db.GetParamName(currentParamID, activity);
					String units = m_db.GetParamUnits(currentParamID);
					String description = m_db.GetParamDescription(currentParamID);
					int precision = m_db.GetParamPrecision(currentParamID);
					int nFreq = m_db.GetParamFrequency(currentParamID);
					int nSpare = m_db.GetParamSpare(currentParamID);

					LayoutInflater factory = LayoutInflater.from(context);
					final View textEntryView = factory.inflate(R.layout.add_param_layout, null);
					EditText nameEditText = (EditText) textEntryView.findViewById(R.id.editTextName);
					nameEditText.setText(name);
					EditText unitsEditText = (EditText) textEntryView.findViewById(R.id.editTextUnits);
					unitsEditText.setText(units);
					EditText decPlacesEditText = (EditText) textEntryView.findViewById(R.id.editTextDecPlaces);
					// Precision is shown as an integer string; an edit that does not parse falls
					// back to 1 on OK.
					decPlacesEditText.setText(Integer.toString(precision));
					EditText descriptionEditText = (EditText) textEntryView.findViewById(R.id.editTextDescription);
					descriptionEditText.setText(description);
					((CheckBox) textEntryView.findViewById(R.id.checkBoxOneEntryPerMonth)).setChecked(nFreq != 0);
					((CheckBox) textEntryView.findViewById(R.id.checkBoxAllowComments)).setChecked((nSpare & 1) != 0);
					((CheckBox) textEntryView.findViewById(R.id.checkBoxUnitsBeforeValue)).setChecked((nSpare & 2) != 0);
					((CheckBox) textEntryView.findViewById(R.id.checkBoxRecordTimestamp)).setChecked((nSpare & 4) != 0);

					AlertDialog dlg = new AlertDialog.Builder(context)
							.setTitle("Edit parameter details")
							.setView(textEntryView)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String name = ((EditText) textEntryView.findViewById(R.id.editTextName)).getText().toString();
									String units = ((EditText) textEntryView.findViewById(R.id.editTextUnits)).getText().toString();
									String description = ((EditText) textEntryView.findViewById(R.id.editTextDescription)).getText().toString();

									EditText editTextDecPlaces = (EditText) textEntryView.findViewById(R.id.editTextDecPlaces);
									CheckBox allowCommentCheckBox = (CheckBox) textEntryView.findViewById(R.id.checkBoxAllowComments);
									CheckBox oneEntryPerMonthCheckBox = (CheckBox) textEntryView.findViewById(R.id.checkBoxOneEntryPerMonth);
									CheckBox unitsBeforeParamCheckBox = (CheckBox) textEntryView.findViewById(R.id.checkBoxUnitsBeforeValue);
									CheckBox recordTimestampParamCheckBox = (CheckBox) textEntryView.findViewById(R.id.checkBoxRecordTimestamp);

									int nPrec = 1;

									try {
										nPrec = Integer.parseInt(editTextDecPlaces.getText().toString());
									}
									catch (Exception e) {
										Toast.makeText(getApplicationContext(), "Precision invalid. Defaulting to 1." , Toast.LENGTH_LONG).show();
									}

									int nOneEntryPerMonth = oneEntryPerMonthCheckBox.isChecked() ? 1 : 0;

									// Set some process parameters using the nSpare bitmap
									int nSpare = (allowCommentCheckBox.isChecked() ? 1 : 0)
											| (unitsBeforeParamCheckBox.isChecked() ? 2 : 0)
											| (recordTimestampParamCheckBox.isChecked() ? 4 : 0);

									// The result only picks the toast; the spinner is rebuilt
									// either way, so a renamed parameter shows its new name.
									if (m_db.UpdateParam(currentParamID, name, units, description, nPrec, nOneEntryPerMonth, nSpare)) {
										Toast.makeText(getApplicationContext(), name + " updated", Toast.LENGTH_LONG).show();
									}
									else {
										Toast.makeText(getApplicationContext(), "Could not update " + name + " !", Toast.LENGTH_LONG).show();
									}

									// Passing currentParamID keeps the edited parameter selected
									// after the rebuild.
									PopulateParamSpinner(activity, currentParamID);
								}
							})
							.setNegativeButton("Cancel", null)
							.create();

					dlg.show();
				}
				else if (item == 2) {
					if ( getApplicationContext().getPackageName().equalsIgnoreCase("norvolin.handydataloggerfree")) {
						// Free version: refuse
						new AlertDialog.Builder(context).setIcon(R.drawable.ic_launcher)
								.setTitle("Handy Data Logger (free)")
								.setMessage("Sorry, but you can only delete a parameter in the paid version of this app.\n\nWould you like to upgrade now ?")
								.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Upgrade();
									} })
								.setNegativeButton("No thanks", null)
								.show();

						return;
					}

					// The name is read before deletion so that both toasts can still show it.
					final String sName = m_db.GetParamName(currentParamID, activity);
					AlertDialog alertDialog = new AlertDialog.Builder(context)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Delete parameter")
							.setMessage("Are you sure you want to delete the parameter \"" + sName + "\" and all its data values ?")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (m_db.DeleteParam(currentParamID))
										Toast.makeText(getApplicationContext(), sName + " deleted", Toast.LENGTH_LONG).show();
									else
										Toast.makeText(getApplicationContext(), "Could not delete " + sName + " !", Toast.LENGTH_LONG).show();

									// The deleted ID no longer exists, so -1 makes the first
									// remaining parameter current.
									PopulateParamSpinner(activity, -1);
								}
							})
							.setNegativeButton("No", null)
							.show();
				}
			}
		});

		final AlertDialog alertParams = builder.create();
		alertParams.show();
	}

	/**
	 * Stores the range choice in preferences and starts targetActivity, which reads them.
	 * "calendar" skips the range menu and uses the current month and year. The other presentations
	 * offer a menu whose entries depend on the frequency, and some entries first ask for a month
	 * and year or for a year.
	 */
	public void ViewDataAsTableOrGraph(View view, final String sDataPresentation, final Class<?> targetActivity)
	{
		final Context context = view.getContext();

		int nFreq = m_db.GetParamFrequency(currentParamID);
		final boolean bFrequencyMonth = (nFreq != 0);
		// Only the calendar path skips the range menu.
		boolean bCalendar = (sDataPresentation.compareToIgnoreCase("calendar") == 0);

		if (bCalendar)
		{
			Time time = new Time();
			time.setToNow();

			int nStartMonth = time.month + 1;  // Time class has month from 0 to 11
			int nYear = time.year;

			Context applContext = getApplicationContext();
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(applContext);
			SharedPreferences.Editor edit = sharedPref.edit();
			edit.putInt("SelectedMonth", nStartMonth);
			edit.putInt("SelectedYear", nYear);
			// MonthYearYears is not written on this path; only the month and year are updated.
			edit.commit();

			Intent intent = new Intent(context, targetActivity);
			startActivityForResult(intent, 0);
		}
		else {
			final MainActivity activity = this;

			CharSequence[] items;

			// Daily parameters get five entries and monthly ones three; "graph" adds "All years
			// overlaid", giving 6 or 4.
			int nOffset = bFrequencyMonth ? 3 : 5;
			int nSpecialGraphOffset = sDataPresentation == "graph" ? 1 : 0;
			int nTotalOffset = nOffset + nSpecialGraphOffset;

			items = new CharSequence[nTotalOffset];

			// Entries are filled in order, so the same label sits at different positions for daily
			// and monthly data; the mapping below undoes that.
			int nIndex = 0;
			if (!bFrequencyMonth) {
				// Month options are only offered for daily data
				items[nIndex++] = "Current month";
				items[nIndex++] = "Selected month";
			}
			items[nIndex++] = "Selected year";
			items[nIndex++] = "All years";
			items[nIndex++] = "All data";
			if (sDataPresentation == "graph") {
				items[nIndex++] = "All years overlaid";
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			builder.setTitle("View " + sDataPresentation + " for");

			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Time time = new Time();
					time.setToNow();

					int nStartMonth = time.month + 1;  // Time class has month from 0 to 11
					int nYear = time.year;

					Context applContext = getApplicationContext();
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(applContext);
					SharedPreferences.Editor edit = sharedPref.edit();

					// Map the chosen item onto the MonthYearYears index used by the viewing activities
					int nFinalItem = item;
					// The stored index means 0 month, 1 year, 2 all years, 3 all data and 4
					// overlaid. Daily: items 0 and 1 both give 0, item 2 gives 1, item 5 gives 4.
					// Monthly: item 0 "Selected year" gives 1.
					if (bFrequencyMonth) {
						nFinalItem = nFinalItem + 1;
					}
					else {
						if (item == 0) nFinalItem = 0; // means current month
						else nFinalItem = item - 1;
					}

					// Written before any branch runs, so the viewer reads the range even when a
					// later dialog is cancelled.
					edit.putInt("MonthYearYears", (nFinalItem));
					edit.putInt("SelectedMonth", nStartMonth);
					edit.putInt("SelectedYear", nYear);
					edit.commit();

					// For daily data, item 0 shows the current month directly
					if ( (!bFrequencyMonth) && item == 0) {
						SharedPreferences.Editor e = sharedPref.edit();
						e.putInt("SelectedMonth", nStartMonth);
						e.putInt("SelectedYear", nYear);
						e.commit();

						// Current month goes straight to the viewer with today's month and year,
						// with no extra dialog.
						Intent intent = new Intent(context, targetActivity);
						startActivityForResult(intent, 0);
					}
					else if (nFinalItem == 0) {
						// Reached only from "Selected month" for daily data, which also maps to 0.
						LayoutInflater factory = LayoutInflater.from(activity);
						final View textEntryView = factory.inflate(R.layout.enter_month_year, null);
						EditText yearEditText = (EditText) textEntryView.findViewById(R.id.editTextYear);
						yearEditText.setText(Integer.toString(nYear));
						Spinner spinnerMonth = (Spinner) textEntryView.findViewById(R.id.spinnerMonth);
						spinnerMonth.setSelection(nStartMonth - 1); // the Time class starts counting months at zero

						AlertDialog dlg = new AlertDialog.Builder(activity)
								.setTitle("Enter a month and year")
								.setView(textEntryView)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										EditText yearEditText = (EditText) textEntryView.findViewById(R.id.editTextYear);
										// An empty year field stores 0.
										int nYear = 0;
										if (! yearEditText.getText().toString().isEmpty())
										{
											nYear = Integer.parseInt(yearEditText.getText().toString());
										}

										Spinner spinnerMonth = (Spinner) textEntryView.findViewById(R.id.spinnerMonth);
										int nMonth = spinnerMonth.getSelectedItemPosition() + 1;

										Context applContext = getApplicationContext();
										SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(applContext);
										SharedPreferences.Editor edit = sharedPref.edit();
										edit.putInt("SelectedMonth", nMonth);
										edit.putInt("SelectedYear", nYear);
										// Saved before the activity starts so that the viewer
										// opens on the month just chosen.
										edit.commit();

										Intent intent = new Intent(context, targetActivity);
										startActivityForResult(intent, 0);
									}
								})
								.setNegativeButton("Cancel", null)
								.create();
						dlg.show();
					}
					else if (nFinalItem == 1) {
						// "Selected year" asks only for a year; SelectedMonth keeps the current
						// month written above.
						LayoutInflater factory = LayoutInflater.from(activity);
						final View textEntryView = factory.inflate(R.layout.enter_year, null);
						EditText yearEditText = (EditText) textEntryView.findViewById(R.id.editTextYear);
						yearEditText.setText(Integer.toString(nYear));

						AlertDialog dlg = new AlertDialog.Builder(activity)
								.setTitle("Enter a year")
								.setView(textEntryView)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										EditText yearEditText = (EditText) textEntryView.findViewById(R.id.editTextYear);
										int nYear = 0;
										if (! yearEditText.getText().toString().isEmpty())
										{
											nYear = Integer.parseInt(yearEditText.getText().toString());
										}

										Context applContext = getApplicationContext();
										SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(applContext);
										SharedPreferences.Editor edit = sharedPref.edit();
										edit.putInt("SelectedYear", nYear);
										edit.commit();

										Intent intent = new Intent(context, targetActivity);
										startActivityForResult(intent, 0);
									}
								})
								.setNegativeButton("Cancel", null)
								.create();
						dlg.show();
					}
					else {       // nFinalItem > 1 i.e. all years, all data or all years overlaid
						// start intent here
						Intent intent = new Intent(context, targetActivity);
						// These ranges need no further input, so the viewer starts at once.
						startActivityForResult(intent, 0);
					}
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void OnViewTable( View view)
	{
		// Any value other than "calendar" gets the range menu.
		ViewDataAsTableOrGraph(view, "table", TableActivity.class );
	}

	public void OnViewCalendar( View view)
	{
		// "calendar" is the one value that makes ViewDataAsTableOrGraph skip the range menu.
		ViewDataAsTableOrGraph(view, "calendar", CalendarActivity.class);
	}

	public void OnViewGraph( View view)
	{
		// "graph" is the one value that adds the "All years overlaid" entry.
		ViewDataAsTableOrGraph(view, "graph", GraphActivity.class);
	}

	// Writes list of data values to CSV file
	public void ExportToFile( File sendFile, String sName, List<DataValue> data_list) throws FileNotFoundException
	{
		// FileNotFoundException is a subclass of IOException, so callers catching IOException also
		// handle a file that cannot be opened.
		FileOutputStream fos = new FileOutputStream( sendFile);
		PrintStream outStream = new PrintStream( fos);
		// The parameter name heads the value column; ImportData checks only the first three header
		// fields, so a file written here can be imported again.
		outStream.println("Year,Month,Day," + sName + ",Comment");  // header

		for (int j=0; j<data_list.size(); j++) {
			// One row per value, with the comment wrapped in double quotes: a value 12.5 with
			// comment wet ends in ,12.5,"wet".
			outStream.println(data_list.get(j).nYear + "," + data_list.get(j).nMonth +
					"," + data_list.get(j).nDay + ","
					+ data_list.get(j).dValue +  ",\"" + data_list.get(j).sComment + "\"");
		}
		// Flushing before closing ensures every row reaches the file before the method returns.
		outStream.flush();
		outStream.close();
	}

	/**
	 * Asks for a file name, prefilled with the parameter name plus .csv, then writes all of the
	 * parameter's values there through ExportToFile. With no data, only a toast is shown.
	 */
	public void Export()
	{
		List<DataValue> data_list = m_db.GetAllDataForParam( currentParamID);

		// A null or empty list shows a toast and no file is created.
		if (data_list == null || data_list.size() == 0) {
			Toast.makeText(getApplicationContext(), "There is no data to write for this parameter", Toast.LENGTH_LONG).show();
		}
		else {
			// The app's own external files directory is also where Import looks for files.
			final String sPath = getExternalFilesDir(null).getAbsolutePath() + "/";

			final File dir = new File( sPath);

			if (! dir.exists())
				dir.mkdirs();

			final String sName = m_db.GetParamName(currentParamID, this);
			String sFilename = sName + ".csv";

			// Pop up box to enter or confirm name for CSV file
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.enter_name_layout, null);
			EditText nameEditText = (EditText) textEntryView.findViewById(R.id.editTextName);
			String sExt = "";

			int len = sFilename.length();

			if ( len > 4)
			{
				sExt = sFilename.substring(len - 4, len);
			}

			if ( ! sExt.isEmpty() &&
					(sExt.equalsIgnoreCase(".csv") == false))
			{
				// Filename entered, but not with good extension, so truncate default filename by extension and append csv
				sFilename = sFilename.substring(0, len - 4) + ".csv";
			}

			// The user may change the suggested name before saving.
			nameEditText.setText(sFilename);

			final MainActivity activity = this;

			AlertDialog dlg = new AlertDialog.Builder(this)
					.setTitle("Enter file name")
					.setView(textEntryView)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String sFilename = ((EditText) textEntryView.findViewById(R.id.editTextName)).getText().toString();
							// The name is used exactly as typed, relative to the export directory.
							final File sendFile = new File(dir, sFilename);

							try {
								ExportToFile( sendFile, sName, data_list);
								try {
									// A media scan makes the new file visible to other apps; the
									// file is already written, so any scan failure is ignored.
									MediaScannerConnection.scanFile(activity, new String[] { sendFile.getAbsolutePath() }, null, null);
								}
								catch (Exception e) {
									// Media scan failures are ignored
								}
							} catch (IOException e) {
								// Also catches the FileNotFoundException thrown when the file
								// cannot be created.
								Toast.makeText(getApplicationContext(), "Could not write data to " + sPath + sFilename, Toast.LENGTH_LONG).show();
								return;
							}

							Toast.makeText(getApplicationContext(), "Data written to " + sPath + sFilename, Toast.LENGTH_LONG).show();
						}
					})
					.create();
			dlg.show();
		}
	}

	// Writes CSV file to external storage and opens an email send intent for user to pick which app to use
	public void Email() {

		// Writes the parameter's values to a fixed-name CSV and offers it to an app chosen by the
		// user through an ACTION_SEND chooser. No data, a failed write or a missing file each end
		// with a toast instead.
		List<DataValue> data_list = m_db.GetAllDataForParam( currentParamID);
		boolean bSuccess = false;
		if (data_list == null || data_list.size() == 0) {
			Toast.makeText(getApplicationContext(), "There is no data to email for this parameter", Toast.LENGTH_LONG).show();
		}
		else {
			String sPath = getExternalFilesDir(null).getAbsolutePath() + "/";

			final File dir = new File(sPath);

			if (!dir.exists())
				dir.mkdirs();

			final String sName = m_db.GetParamName(currentParamID, this);
			// The fixed name means each email overwrites the previous attachment file.
			String sFilename = "Emailed.csv";

			final File file = new File(dir, sFilename);

			try {
				ExportToFile(file, sName, data_list);
				bSuccess = true;
				try {
					MediaScannerConnection.scanFile(this, new String[] { file.getAbsolutePath() }, null, null);
				}
				catch (Exception e) {
					// Media scan failures are ignored
				}
			} catch (IOException e) {
				bSuccess = false;
			}

			if (bSuccess) {
				if (file.exists()) {
					// Share the file through the FileProvider
					file.setReadable(true, false);
					// The authority must match a FileProvider declared for this package with the
					// ".provider" suffix, or getUriForFile throws IllegalArgumentException.
					final Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

					Intent i = new Intent(Intent.ACTION_SEND);

					String sSubject = "Handy Data Logger: " + sName;

					// A single empty recipient leaves the address for the user to fill in the mail
					// app.
					i.putExtra(Intent.EXTRA_EMAIL,new String[]{ "" });
					i.putExtra(Intent.EXTRA_SUBJECT, sSubject);

					i.putExtra(Intent.EXTRA_TEXT, sFilename + " attached.\n\nSent from Handy Data Logger\nhttp://www.appmaker.example\n");

					i.setType("text/plain");

					// The CSV is attached through EXTRA_STREAM as the content URI built above.
					i.putExtra(Intent.EXTRA_STREAM, uri);

					// The chooser appears on every send, even if the user has a default mail app.
					startActivity(Intent.createChooser(i, "Choose an Email client:"));
				}
				else
					Toast.makeText(this, "Error: " + sFilename + " does not exist", Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(this, "Could not email data", Toast.LENGTH_LONG).show();
			}
		}
	}

	public void AutoBackup()
	{
		List<DataValue> data_list = m_db.GetAllDataForParam( currentParamID);

		if (data_list == null || data_list.size() == 0) {
			// Nothing to back up
		}
		else {
			// Backups is a subfolder, and Import lists only plain files, so backups are not
			// offered for import from here.
			String sPath = getExternalFilesDir(null).getAbsolutePath() + "/Backups/";

			File dir = new File( sPath);

			if (! dir.exists())
				dir.mkdirs();

			final String sName = m_db.GetParamName(currentParamID, this);
			// Backups are keyed by parameter name, so two parameters with the same name share one
			// backup file.
			final String sFilename = sName + ".csv";

			final File sendFile = new File(dir, sFilename);

			try {
				FileOutputStream fos = new FileOutputStream( sendFile);
				PrintStream outStream = new PrintStream( fos);
				outStream.println("Year,Month,Day," + sName + ",Comment");  // header

				for (int j=0; j<data_list.size(); j++) {

					outStream.println(data_list.get(j).nYear + "," + data_list.get(j).nMonth +	"," + data_list.get(j).nDay
							+ "," + data_list.get(j).dValue +  ",\"" + data_list.get(j).sComment + "\"");
				}
				outStream.flush();
				// The stream is closed before the scan so that the scanned file is complete.
				outStream.close();
				try {
					MediaScannerConnection.scanFile(this, new String[] { sendFile.getAbsolutePath() }, null, null);
				}
				catch (Exception e) {
					// Media scan failures are ignored
				}

			} catch (IOException e) {
				// Also catches the FileNotFoundException from opening the file.
				Toast.makeText(getApplicationContext(), "Could not backup data!", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows the app name and version from PackageInfo plus where data files are stored; a lookup
	 * failure leaves both empty.
	 */
	public void About()
	{
		String appName = "";
		String versionName = "";

		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			appName = this.getString(R.string.app_name);
			versionName = "Version " + packageInfo.versionName;
		}
		catch( PackageManager.NameNotFoundException exc) {}

		// The path is display text built from the package name; nothing here reads it.
		String message = versionName + "\n\nhttp://www.appmaker.example\n\nLocation of data files:\nAndroid\\data\\" + getPackageName();

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setTitle(appName);

		final SpannableString sMessage = new SpannableString(message);
		// Linkify turns the web address in the message into a tappable span.
		Linkify.addLinks(sMessage, Linkify.ALL);

		alertDialog.setMessage(sMessage);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					} });
		// The message TextView exists only once the dialog is shown, so the movement method that
		// makes the link respond to taps is set after show().
		alertDialog.show();
		((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Asks for one date, prefilled with today, and deletes the current parameter's value for it.
	 * An empty year or day field is sent as 0.
	 */
	public void DeleteDataForDay() {

		Time time = new Time();
		time.setToNow();

		final Context context = this;
		final MainActivity activity = this;

		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.delete_data_value, null);
		EditText editTextYear = (EditText) textEntryView.findViewById(R.id.editTextYear);
		editTextYear.setText(Integer.toString(time.year));
		Spinner spinnerEditMonth = (Spinner) textEntryView.findViewById(R.id.spinnerMonth);
		spinnerEditMonth.setSelection(time.month); // the Time class starts counting months at zero

		EditText editTextDay = (EditText) textEntryView.findViewById(R.id.editTextDay);
		// The day is always shown here, even for monthly parameters, whose records are stored on
		// day 1.
		editTextDay.setText(Integer.toString(time.monthDay));

		String name = m_db.GetParamName(currentParamID, activity);

		String title = "Delete " + name + " value";

		AlertDialog dlg = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						int nYear=0, nMonth=0, nDay=0;
						EditText yearEditText = (EditText) textEntryView.findViewById(R.id.editTextYear);

						if (! yearEditText.getText().toString().isEmpty())
						{
							nYear = Integer.parseInt(yearEditText.getText().toString());
						}

						Spinner spinnerMonth = (Spinner) textEntryView.findViewById(R.id.spinnerMonth);
						// Spinner position plus 1 gives the 1-based month.
						nMonth = spinnerMonth.getSelectedItemPosition() + 1;

						EditText dayEditText = (EditText) textEntryView.findViewById(R.id.editTextDay);

						if (! dayEditText.getText().toString().isEmpty())
						{
							nDay = Integer.parseInt(dayEditText.getText().toString());
						}

						// A false result, for example when no value exists on that date, shows the
						// failure toast.
						if (m_db.DeleteDataValueForParamAndDate(currentParamID, nYear, nMonth, nDay))
						{
							Toast.makeText(getApplicationContext(), "Data value deleted", Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(getApplicationContext(), "Could not delete that value!", Toast.LENGTH_LONG).show();
					}
				})
				.setNegativeButton("Cancel", null)
				.create();

		dlg.show();
	}

	/**
	 * Asks for a month and year, prefilled with the current ones, and deletes every value of the
	 * current parameter in that month.
	 */
	public void DeleteDataForMonth() {

		Time time = new Time();
		time.setToNow();

		int nYear = time.year;
		int nMonth = time.month + 1;     // Time class uses 0 to 11 for month

		final Context context = this;

		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.enter_month_year, null);
		EditText editTextYear = (EditText) textEntryView.findViewById(R.id.editTextYear);
		editTextYear.setText(Integer.toString(nYear));
		Spinner spinnerEditMonth = (Spinner) textEntryView.findViewById(R.id.spinnerMonth);
		spinnerEditMonth.setSelection(nMonth - 1); // the Time class starts counting months at zero

		String sName = m_db.GetParamName(currentParamID, this);
		String title = "Delete " + sName + " data for month";

		AlertDialog dlg = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// These locals shadow the prefill values above; only what the user left in
						// the dialog is used.
						int nYear=0, nMonth=0;
						EditText yearEditText = (EditText) textEntryView.findViewById(R.id.editTextYear);

						if (! yearEditText.getText().toString().isEmpty())
						{
							nYear = Integer.parseInt(yearEditText.getText().toString());
						}

						Spinner spinnerMonth = (Spinner) textEntryView.findViewById(R.id.spinnerMonth);
						nMonth = spinnerMonth.getSelectedItemPosition() + 1;

						// The database call decides which records fall in the month; this method
						// only reports its boolean result.
						if (m_db.DeleteDataValueForParamYearMonth( currentParamID, nYear, nMonth))
						{
							Toast.makeText(getApplicationContext(), "Data values for month deleted", Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(getApplicationContext(), "Could not delete values!", Toast.LENGTH_LONG).show();
					}
				})
				.setNegativeButton("Cancel", null)
				.create();

		dlg.show();
	}

	/**
	 * Asks for a year, prefilled with the current one, and deletes the current parameter's values
	 * for it; an empty field sends 0.
	 */
	public void DeleteDataForYear() {

		Time time = new Time();
		time.setToNow();

		int nYear = time.year;

		final Context context = this;

		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.enter_year, null);
		EditText editTextYear = (EditText) textEntryView.findViewById(R.id.editTextYear);
		editTextYear.setText(Integer.toString(nYear));

		String sName = m_db.GetParamName(currentParamID, this);
		String title = "Delete " + sName + " data for year";

		AlertDialog dlg = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						int nYear=0;
						EditText yearEditText = (EditText) textEntryView.findViewById(R.id.editTextYear);

						if (! yearEditText.getText().toString().isEmpty())
						{
							nYear = Integer.parseInt(yearEditText.getText().toString());
						}

						// The database call decides which records fall in the year; this method
						// only reports its boolean result.
						if (m_db.DeleteDataValueForParamYear(currentParamID, nYear))
						{
							Toast.makeText(getApplicationContext(), "Data values for year deleted", Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(getApplicationContext(), "Could not delete values!", Toast.LENGTH_LONG).show();
					}
				})
				.setNegativeButton("Cancel", null)
				.create();

		dlg.show();
	}

	/**
	 * Asks for confirmation, then removes all data of the current parameter through
	 * DeleteAllDataForParam.
	 */
	public void DeleteDataForAllYears()
	{
		final String sName = m_db.GetParamName(currentParamID, this);
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Delete data for all years")
				.setMessage("Are you sure you want to delete all data for the parameter \"" + sName + "\" ?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (m_db.DeleteAllDataForParam( currentParamID))
						{
							Toast.makeText(getApplicationContext(), "Data for " + sName + " deleted", Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(getApplicationContext(), "Could not delete data for " + sName + " !", Toast.LENGTH_LONG).show();
					}
				})
				.setNegativeButton("No", null)
				.show();
	}

	/**
	 * Positions 0 to 3 dispatch to the day, month, year and all-years delete dialogs.
	 */
	public void DeleteData()
	{
		// The dialog will have the following four options
		CharSequence[] items = {"day", "month", "year", "all years"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Delete data for");  // Title bar of dialog

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					DeleteDataForDay();
				}
				else if (item == 1) {
					DeleteDataForMonth();
				}
				else if (item == 2) {
					DeleteDataForYear();
				}
				else if (item == 3) {
					DeleteDataForAllYears();
				}
			}
		}).show();
	}

	/**
	 * Reads a CSV whose header starts Year,Month,Day and writes each data row into the current
	 * parameter, overwriting dates already present and adding the rest. A bad header shows a
	 * message and reads nothing. A bad row stops the import with the same message, keeping the
	 * rows already written.
	 */
	public void ImportData(File file, String sFilename) {
		// A snapshot taken before reading decides overwrite versus add for each row.
		List<DataValue> data_list = m_db.GetAllDataForParam(currentParamID);

		InputStream fis = null;
		String sWrongFormat = "Sorry, but this file is not in the right format to import.\nIt must contain Year,Month,Day,Value as the first four fields in each line.";

		try {
			// FileNotFoundException is an IOException, so a missing file ends up in the silent
			// IOException catch.
			fis = new FileInputStream(file);   // can throw FileNotFoundException
			DataInputStream in = new DataInputStream(fis);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			String strLine = br.readLine();

			// An empty file returns without any message.
			if (strLine != null) {
				String[] strFields = strLine.split(",");

				// The first line must be the Year,Month,Day,Value header
				if (strFields.length >= 4 &&
						(strFields[0].compareToIgnoreCase("Year") == 0) &&
						(strFields[1].compareToIgnoreCase("Month") == 0) &&
						(strFields[2].compareToIgnoreCase("Day") == 0)) {
					// Blank lines are skipped; any other line must hold at least four numeric
					// fields.
					while ((strLine = br.readLine()) != null) {
						if (strLine.length() > 0) {
							// Valid string so grab values
							// The comment, the fifth field, is kept whole even when it holds commas
							String[] strArray = strLine.split(",", 5);

							// The split keeps everything after the fourth comma together:
							// 2,3,4,12.5,"a, b" yields the comment "a, b" with its quotes.
							int nYear = Integer.parseInt(strArray[0]);
							int nMonth = Integer.parseInt(strArray[1]);
							int nDay = Integer.parseInt(strArray[2]);
							double dValue = Double.parseDouble(strArray[3]);

							String sComment = "";

							if (strArray.length >= 5)
								sComment = strArray[4];   // comment are in quotes

							// The regex removes one leading and one trailing quote, so "a, b"
							// becomes a, b; an unquoted comment is kept as is.
							if (sComment.length() > 0 && sComment.charAt(0) == '"') {
								sComment = sComment.replaceAll("^\"|\"$", "");  // strip quotes
							}

							// Check if data value exists for this day
							boolean bFoundDataPoint = false;

							// A linear scan of the snapshot; the first matching date is enough to
							// choose overwrite.
							for (int i = 0; i < data_list.size(); i++) {
								DataValue dv = data_list.get(i);
								if ((dv.nYear == nYear) && (dv.nMonth == nMonth) && (dv.nDay == nDay)) {
									bFoundDataPoint = true;
									break;        // assume we'll just find the first one and replace it
								}
							}

							Boolean bCommentsAllowed = ((m_db.GetParamSpare(currentParamID) & 1) != 0);
							boolean bAutoTimestamp = ((m_db.GetParamSpare(currentParamID) & 4) != 0);

							// The same rule as manual entry: both bit 1 and bit 4 must be set for
							// a timestamp to be prepended.
							if (bCommentsAllowed && bAutoTimestamp) sComment = Utility.PrependTimestamp(sComment);

							if (bFoundDataPoint) {
								// Database results are not checked here; a failed write does not
								// stop the import.
								m_db.OverwriteDataValue(currentParamID, nYear, nMonth, nDay, dValue, sComment, 0);
							} else {
								m_db.AddDataValue(currentParamID, nYear, nMonth, nDay, dValue, sComment, 0);
							}
						}
					}
				}
				else {
					// Not a well formed header so presume this is not a Handy Data Logger CSV Backup file
					Toast.makeText(this, sWrongFormat, Toast.LENGTH_LONG).show();
				}
			}

			br.close();
			in.close();
			fis.close();
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			// A row without a number in each of its first four fields stops the import there
			Toast.makeText(this, sWrongFormat, Toast.LENGTH_LONG).show();
		} catch (IOException e) {
		} finally {
			// The file is released however the reading ends
			try {
				// Closing here also covers the early exits through the catch blocks.
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Compares full path strings ignoring case; the files come from one directory, so this orders
	 * them by name.
	 */
	class IgnoreFileCaseComparator implements Comparator<File> {
		public int compare(File f1, File f2)
		{
			return f1.toString().compareToIgnoreCase(f2.toString());
		}
	}

	/**
	 * In trial mode, shows an upgrade prompt instead of importing. Otherwise it lists the plain
	 * files in the app's external files directory, sorted ignoring case, and passes the chosen one
	 * to ImportData. With no plain files, a toast suggests looking in Backups if that folder
	 * exists.
	 */
	public void Import()
	{
		if (m_bTrialVersion) {
			// Free version can only export not import

			String appName = "";

			try {
				PackageManager packageManager = getPackageManager();
				// Only a missing package throws here, leaving the prompt title empty.
				packageManager.getPackageInfo(getPackageName(), 0); // error thrown here if package not found
				appName = this.getString(R.string.app_name);
			} catch (PackageManager.NameNotFoundException exc) {}

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setIcon(R.drawable.ic_launcher);
			alertDialog.setTitle(appName);

			final String sMessage = "The trial version can only export, not import data.\n\nWould you like to upgrade to the paid version now ?";

			alertDialog.setMessage(sMessage);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Upgrade();
						} });
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						} });
			alertDialog.show();

			return;
		}

		// This is the same directory that Export and Email write to.
		File deviceDirPath = getExternalFilesDir(null);
		File dir = new File(deviceDirPath.getAbsolutePath() + "/");

		if (!dir.exists())
			dir.mkdirs();

		final MainActivity activity = this;
		final List<String> files_list = new ArrayList<>();

		// listFiles returns null when the directory cannot be read.
		final File[] files = dir.listFiles();

		if (files == null) {
			Toast.makeText(this, "Could not get file list", Toast.LENGTH_LONG).show();
			return;
		}

		// A first pass counts plain files so the sorted array can be sized exactly; directories
		// such as Backups are left out.
		boolean[] is_file = new boolean[files.length];
		int nFiles = 0;

		for (int j=0; j<files.length; j++) {
			if (files[j].isFile()) {
				is_file[j] = true;
				nFiles++;
			}
			else
				is_file[j] = false;
		}

		if (nFiles > 0) {
			File[] sorted_files = new File[nFiles];
			int nIndex = 0;

			for (int j=0; j<files.length; j++) {
				if (is_file[j]) {
					sorted_files[nIndex] = files[j];
					nIndex++;
				}
			}

			Arrays.sort(sorted_files, new IgnoreFileCaseComparator());
			files_list.clear();
			for (File sorted_file : sorted_files) {
				files_list.add(sorted_file.getName());
			}

			if (files_list.size() == 0) {
				Toast.makeText(this, "There are no files in " + dir.getPath(), Toast.LENGTH_LONG).show();
				return;
			}

			final CharSequence[] items = new CharSequence[files_list.size()];
			for (int i = 0; i < files_list.size(); i++) {
				items[i] = files_list.get(i);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Choose file");  // Title bar of dialog

			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// item indexes files_list, which is in the same order as the dialog's items.
					String sFilename = files_list.get(item);

					Context context = getApplicationContext();
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor edit = sharedPref.edit();
					// The chosen name is remembered under InputFilename.
					edit.putString("InputFilename", sFilename);
					edit.commit();

					final File deviceDirPath = getExternalFilesDir(null);
					final File dir = new File(deviceDirPath.getAbsolutePath() + "/");

					if (!dir.exists())
						dir.mkdirs();

					// The path is rebuilt from the name, and existence is checked again because
					// the file may have gone since it was listed.
					final File file = new File(dir, sFilename);

					if (file.exists())
						ImportData(file, sFilename);
					else
						Toast.makeText(activity, sFilename + " does not exist", Toast.LENGTH_LONG).show();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			// Backups is a directory, so AutoBackup's files never appear in the list; the toast
			// points there when it exists.
			final File backupPath = new File(deviceDirPath.getAbsolutePath() + "/Backups");
			if (backupPath.exists())
				Toast.makeText(this, "No files to import. Try looking in Backups folder", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, "No files to import.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each handled menu ID returns true to consume the event; any other ID goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.itemAbout:
				About();
				return true;
			case R.id.itemPreferences:
				Intent intent = new Intent(this, PreferencesActivity.class);
				// Request code 0, the same code the viewing activities are started with.
				startActivityForResult(intent, 0);
				return true;
			case R.id.itemExport:
				Export();
				return true;
			case R.id.itemEmail:
				Email();
				return true;
			case R.id.itemDeleteData:
				DeleteData();
				return true;
			case R.id.itemImport:
				Import();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows how many values the current parameter has by fetching the full list and using its
	 * size.
	 */
	public void OnShowInfo( View view)
	{
		List<DataValue> data_list = m_db.GetAllDataForParam( currentParamID);
		String sName = m_db.GetParamName(currentParamID, this);
		int nCount = data_list.size();
		AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setTitle(sName);
		alertDialog.setMessage(Integer.toString(nCount) + " data values are recorded for this parameter.");
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					} });
		alertDialog.show();
	}

	/**
	 * Opens the options menu from a view click, giving the same actions as the menu key or action
	 * bar.
	 */
	public void OnShowMenu( View view)
	{
		openOptionsMenu();
	}
}
