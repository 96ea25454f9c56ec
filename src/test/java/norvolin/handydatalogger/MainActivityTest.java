/*
 * Drives the main screen end to end under Robolectric with the AppDriver helpers. It covers
 * start-up and the parameter spinner, a database of another version, logging values, and adding,
 * editing and deleting parameters. It also covers the info and about dialogs, export and e-mail,
 * deleting data by day, month, year or all, and CSV import. Each test checks the toasts, dialog
 * fields, stored values and written files.
 */
package norvolin.handydatalogger;

import static norvolin.handydatalogger.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	Spinner spinner(MainActivity main) {
		return main.findViewById(R.id.spinnerParam);
	}

	/**
	 * Looks up the current parameter's value for a date, and is null when none is stored.
	 */
	DataValue stored(MainActivity main, int year, int month, int day) {
		return main.m_db.GetDataForParamAndDate(main.currentParamID, year, month, day);
	}

	List<String> csv(File file) throws Exception {
		return Files.readAllLines(file.toPath());
	}

	/** The start: README's start command runs this and prints the main screen. */
	@Test
	public void start() {
		MainActivity main = startMain();
		// A new database starts with one parameter, Rainfall in mm.
		assertEquals("Rainfall", spinner(main).getSelectedItem().toString());
		assertEquals("mm", main.m_db.GetParamUnits(main.currentParamID));
		System.out.println("Started " + main.getTitle() + ", parameter: " + spinner(main).getSelectedItem());
		for (int id : new int[] {R.id.buttonLogData, R.id.buttonEditParams, R.id.buttonViewTable,
				R.id.buttonViewCalendar, R.id.buttonViewGraph, R.id.buttonShowInfo, R.id.buttonShowMenu})
			System.out.println("  [" + ((Button) main.findViewById(id)).getText() + "]");

		// These tests pass the arguments after name, units and description as precision, frequency
		// and flags, so Wind has no decimals and is not monthly.
		long nWind = main.m_db.AddParam("Wind", "km/h", "", 0, 0, 0);
		main.PopulateParamSpinner(main, nWind);
		// A second start selects Wind, so the choice made through PopulateParamSpinner outlives
		// the activity.
		MainActivity again = startMain();
		assertEquals("Wind", spinner(again).getSelectedItem().toString());
		assertEquals(nWind, again.currentParamID);
		assertEquals(2, again.m_db.GetAllParams().size());
	}

	@Test
	public void databaseOfAnotherVersionClosesTheApp() {
		// Creating the database beforehand with a Version row of 2 makes start-up show the error
		// toast and finish the activity.
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("LoggerDatabase", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE Version (_id INTEGER PRIMARY KEY, Version INTEGER)");
		db.execSQL("INSERT INTO Version (Version) VALUES (2)");
		db.close();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Could not initialise database!", toast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void choosingAParameterMakesItCurrentAndHidesTheCalendarForMonthly() {
		MainActivity main = startMain();
		long nRain = main.currentParamID;
		long nMeter = main.m_db.AddParam("Meter", "kWh", "", 0, 1, 0);
		main.PopulateParamSpinner(main, nRain);
		View calendar = main.findViewById(R.id.tableLayoutCalendar);
		assertEquals(View.VISIBLE, calendar.getVisibility());

		// In this spinner index 0 is Meter and index 1 is Rainfall. Choosing the monthly Meter
		// hides tableLayoutCalendar.
		spinner(main).setSelection(0);
		idle();
		assertEquals(nMeter, main.currentParamID);
		assertEquals(View.GONE, calendar.getVisibility());
		click(main, R.id.buttonLogData);
		// The log dialog of a monthly parameter hides the day field, and the value is stored on
		// day 1.
		assertEquals(View.GONE, dialog().findViewById(R.id.editTextDay).getVisibility());
		type(R.id.editTextValue, "7");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(7.0, stored(main, YEAR, MONTH, 1).dValue, 0);

		spinner(main).setSelection(1);
		idle();
		assertEquals(nRain, main.currentParamID);
		assertEquals(View.VISIBLE, calendar.getVisibility());
	}

	@Test
	public void logData() throws Exception {
		MainActivity main = startMain();
		int nDay = NOW.get(java.util.Calendar.DAY_OF_MONTH);
		click(main, R.id.buttonLogData);
		assertEquals(Integer.toString(YEAR), field(R.id.editTextYear).getText().toString());
		type(R.id.editTextValue, "2.5");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("2.5 added", toast());
		assertEquals(2.5, stored(main, YEAR, MONTH, nDay).dValue, 0);
		// Logging also writes a backup CSV for the parameter under Backups, with a header row and
		// the comment in quotes.
		File backup = new File(main.getExternalFilesDir(null), "Backups/Rainfall.csv");
		assertEquals("Year,Month,Day,Rainfall,Comment", csv(backup).get(0));
		assertEquals(YEAR + "," + MONTH + "," + nDay + ",2.5,\"\"", csv(backup).get(1));

		click(main, R.id.buttonLogData);
		type(R.id.editTextValue, "1");
		press(AlertDialog.BUTTON_POSITIVE);
		// A second value on the same day asks what to do, and the positive button adds it: 2.5 + 1
		// = 3.5.
		press(AlertDialog.BUTTON_POSITIVE);   // Add
		assertEquals("Data value updated. New value is 3.5", toast());
		assertEquals(3.5, stored(main, YEAR, MONTH, nDay).dValue, 0);

		click(main, R.id.buttonLogData);
		type(R.id.editTextValue, "4");
		press(AlertDialog.BUTTON_POSITIVE);
		// The neutral button replaces the stored 3.5 with 4.
		press(AlertDialog.BUTTON_NEUTRAL);    // Overwrite
		assertEquals(4.0, stored(main, YEAR, MONTH, nDay).dValue, 0);

		click(main, R.id.buttonLogData);
		type(R.id.editTextDay, "2");
		// A day with no value is refused, and nothing is stored.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("No data value entered !", toast());
		assertNull(stored(main, YEAR, MONTH, 2));

		click(main, R.id.buttonLogData);
		type(R.id.editTextDay, "2");
		type(R.id.editTextValue, ".");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Not a valid data value !", toast());
		assertNull(stored(main, YEAR, MONTH, 2));

		// Flags 5 = 1 (comments allowed) + 4 (timestamp), so the comment is stored after a
		// yyyy-MM-dd HH:mm stamp.
		main.m_db.UpdateParam(main.currentParamID, "Rainfall", "mm", "", 1, 0, 5);
		click(main, R.id.buttonLogData);
		type(R.id.editTextDay, "2");
		type(R.id.editTextValue, "1");
		type(R.id.editTextComment, "storm");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(stored(main, YEAR, MONTH, 2).sComment.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d storm"));
	}

	@Test
	public void parameters() {
		MainActivity main = startMain();
		click(main, R.id.buttonEditParams);
		// Item 0 adds a new parameter. The quotes in its name must come back unchanged in the
		// spinner.
		choose(0);
		type(R.id.editTextName, "Weight \"am\"");
		type(R.id.editTextUnits, "kg");
		type(R.id.editTextDescription, "Morning weight");
		type(R.id.editTextDecPlaces, "2");
		((CheckBox) dialog().findViewById(R.id.checkBoxOneEntryPerMonth)).setChecked(true);
		((CheckBox) dialog().findViewById(R.id.checkBoxUnitsBeforeValue)).setChecked(true);
		((CheckBox) dialog().findViewById(R.id.checkBoxRecordTimestamp)).setChecked(true);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Weight \"am\"", spinner(main).getSelectedItem().toString());
		long nWeight = main.currentParamID;
		assertEquals(2, main.m_db.GetParamPrecision(nWeight));
		assertEquals(1, main.m_db.GetParamFrequency(nWeight));
		// 6 = 2 (units before value) + 4 (timestamp), with comments not allowed.
		assertEquals(6, main.m_db.GetParamSpare(nWeight));

		click(main, R.id.buttonEditParams);
		// Item 1 edits the current parameter, and its dialog is filled from the stored fields.
		choose(1);
		assertEquals("Weight \"am\"", field(R.id.editTextName).getText().toString());
		assertEquals("Morning weight", field(R.id.editTextDescription).getText().toString());
		assertEquals("2", field(R.id.editTextDecPlaces).getText().toString());
		assertTrue(((CheckBox) dialog().findViewById(R.id.checkBoxUnitsBeforeValue)).isChecked());
		assertFalse(((CheckBox) dialog().findViewById(R.id.checkBoxAllowComments)).isChecked());
		type(R.id.editTextName, "Mass");
		type(R.id.editTextDecPlaces, "x");
		((CheckBox) dialog().findViewById(R.id.checkBoxOneEntryPerMonth)).setChecked(false);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Mass", spinner(main).getSelectedItem().toString());
		// The precision "x" ends up as 1, and unticking one entry per month sets the frequency to
		// 0.
		assertEquals(1, main.m_db.GetParamPrecision(nWeight));
		assertEquals(0, main.m_db.GetParamFrequency(nWeight));

		main.m_db.AddDataValue(nWeight, 2026, 1, 1, 70, "", 0);
		click(main, R.id.buttonEditParams);
		// Item 2 deletes the current parameter together with its data, and Rainfall becomes
		// current again.
		choose(2);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Mass deleted", toast());
		assertEquals(1, main.m_db.GetAllParams().size());
		assertEquals(0, main.m_db.GetAllDataForParam(nWeight).size());
		assertEquals("Rainfall", spinner(main).getSelectedItem().toString());
		assertEquals(main.m_db.GetParamID("Rainfall"), main.currentParamID);
	}

	@Test
	public void info() {
		MainActivity main = startMain();
		main.m_db.AddDataValue(main.currentParamID, 2026, 1, 1, 1, "", 0);
		main.m_db.AddDataValue(main.currentParamID, 2026, 1, 2, 1, "", 0);
		click(main, R.id.buttonShowInfo);
		// The message counts every stored value of the parameter.
		assertEquals("2 data values are recorded for this parameter.", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void aboutFromTheMenu() {
		MainActivity main = startMain();
		click(main, R.id.buttonShowMenu);
		assertTrue(shadowOf(main).clickMenuItem(R.id.itemAbout));
		String sMessage = shadowOf(dialog()).getMessage().toString();
		assertTrue(sMessage, sMessage.startsWith("Version 1.0\n"));
		// The message ends with the data folder, written with backslashes.
		assertTrue(sMessage, sMessage.endsWith("Android\\data\\norvolin.handydatalogger"));
	}

	@Test
	public void exportAndEmail() throws Exception {
		MainActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.itemExport);
		// Export refuses a parameter that has no data.
		assertEquals("There is no data to write for this parameter", toast());

		main.m_db.AddDataValue(main.currentParamID, 2025, 3, 4, 1.5, "dry", 0);
		shadowOf(main).clickMenuItem(R.id.itemExport);
		// The file name defaults to the parameter name plus .csv.
		assertEquals("Rainfall.csv", field(R.id.editTextName).getText().toString());
		type(R.id.editTextName, "out.csv");
		press(AlertDialog.BUTTON_POSITIVE);
		File out = new File(main.getExternalFilesDir(null), "out.csv");
		assertEquals(List.of("Year,Month,Day,Rainfall,Comment", "2025,3,4,1.5,\"dry\""), csv(out));

		shadowOf(main).clickMenuItem(R.id.itemExport);
		type(R.id.editTextName, "missing/out.csv");
		press(AlertDialog.BUTTON_POSITIVE);
		// A name inside a folder that does not exist fails with a toast.
		assertTrue(toast(), toast().startsWith("Could not write data to "));

		shadowOf(main).clickMenuItem(R.id.itemEmail);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// E-mail shares Emailed.csv through a content URI wrapped in a chooser. The test reads the
		// attachment back through the content resolver.
		assertEquals("content://norvolin.handydatalogger.provider/files/Emailed.csv", uri.toString());
		Scanner scanner = new Scanner(main.getContentResolver().openInputStream(uri));
		assertEquals("Year,Month,Day,Rainfall,Comment", scanner.nextLine());
		assertEquals("2025,3,4,1.5,\"dry\"", scanner.nextLine());
	}

	@Test
	public void deleteData() {
		MainActivity main = startMain();
		LoggerDatabase db = main.m_db;
		long nRain = main.currentParamID;
		long nOther = db.AddParam("Other", "", "", 0, 0, 0);
		// Both parameters get the same dates, to show that each delete touches only the current
		// parameter.
		int[][] dates = {{2024, 5, 1}, {2024, 5, 2}, {2024, 6, 1}, {2025, 6, 1}, {2025, 7, 1}, {2026, 1, 1}};
		for (int[] d : dates) {
			db.AddDataValue(nRain, d[0], d[1], d[2], 1, "", 0);
			db.AddDataValue(nOther, d[0], d[1], d[2], 1, "", 0);
		}

		shadowOf(main).clickMenuItem(R.id.itemDeleteData);
		// Item 0 deletes a single day, leaving 5 of 6 values.
		choose(0);
		type(R.id.editTextYear, "2024");
		month(5);
		type(R.id.editTextDay, "2");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Data value deleted", toast());
		assertNull(db.GetDataForParamAndDate(nRain, 2024, 5, 2));
		assertEquals(5, db.GetCountOfAllDataForParam(nRain));

		shadowOf(main).clickMenuItem(R.id.itemDeleteData);
		choose(0);
		type(R.id.editTextYear, "2024");
		month(5);
		type(R.id.editTextDay, "2");
		press(AlertDialog.BUTTON_POSITIVE);
		// Deleting the same day a second time finds nothing.
		assertEquals("Could not delete that value!", toast());

		shadowOf(main).clickMenuItem(R.id.itemDeleteData);
		// Item 1 deletes a month: June 2025 goes, leaving 4.
		choose(1);
		type(R.id.editTextYear, "2025");
		month(6);
		press(AlertDialog.BUTTON_POSITIVE);
		assertNull(db.GetDataForParamAndDate(nRain, 2025, 6, 1));
		assertEquals(4, db.GetCountOfAllDataForParam(nRain));

		shadowOf(main).clickMenuItem(R.id.itemDeleteData);
		choose(2);
		type(R.id.editTextYear, "2024");
		press(AlertDialog.BUTTON_POSITIVE);
		// Item 2 deletes a year. By now 2024 held only 1 May and 1 June, so 2025 and 2026 remain.
		assertEquals(List.of(2025, 2026), db.GetYearsListForParam(nRain));

		shadowOf(main).clickMenuItem(R.id.itemDeleteData);
		choose(3);
		// Item 3 deletes all of the current parameter's data, while Other keeps all six values.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, db.GetCountOfAllDataForParam(nRain));
		assertEquals(dates.length, db.GetCountOfAllDataForParam(nOther));
	}

	@Test
	public void importData() throws Exception {
		MainActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.itemImport);
		// With no CSV files in the app's folder, import stops at once.
		assertEquals("No files to import.", toast());

		main.m_db.AddDataValue(main.currentParamID, 2025, 3, 4, 1.5, "old", 0);
		File dir = main.getExternalFilesDir(null);
		try (FileWriter w = new FileWriter(new File(dir, "In.csv"))) {
			// Row 1 overwrites the 1.5 on 4 March, the blank line is passed over, and the quoted
			// comma stays inside one comment. The three-field row for 6 March stops the import
			// before 7 March.
			w.write("Year,Month,Day,Rain,Comment\n2025,3,4,9.5,\"new\"\n\n2025,3,5,2.0,\"wet, cold\"\n2025,3,6\n2025,3,7,1,\"\"\n");
		}
		try (FileWriter w = new FileWriter(new File(dir, "bad.csv"))) {
			w.write("Date,Value\n2025-03-06,1\n");
		}
		shadowOf(main).clickMenuItem(R.id.itemImport);
		// Index 0 of the file list is bad.csv, so choose(1) imports In.csv.
		assertEquals("bad.csv", shadowOf(dialog()).getItems()[0].toString());
		choose(1);
		DataValue overwritten = main.m_db.GetDataForParamAndDate(main.currentParamID, 2025, 3, 4);
		assertEquals(9.5, overwritten.dValue, 0);
		assertEquals("new", overwritten.sComment);
		assertEquals("wet, cold", main.m_db.GetDataForParamAndDate(main.currentParamID, 2025, 3, 5).sComment);
		// The short row stops the import with a message
		assertTrue(toast().startsWith("Sorry, but this file is not in the right format to import."));
		// Two values remain: 4 March, overwritten, and 5 March, added.
		assertEquals(2, main.m_db.GetCountOfAllDataForParam(main.currentParamID));

		// Clears older toasts so the next check sees only this import's message.
		ShadowToast.reset();
		shadowOf(main).clickMenuItem(R.id.itemImport);
		choose(0);
		// bad.csv gets the same format message and stores nothing.
		assertTrue(toast().startsWith("Sorry, but this file is not in the right format to import."));
		assertEquals(2, main.m_db.GetCountOfAllDataForParam(main.currentParamID));
	}
}
