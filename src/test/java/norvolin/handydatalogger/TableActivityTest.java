/*
 * Drives TableActivity from the main screen's View Table button, its range menu and the edit
 * dialogs, then checks row texts, colours, titles and stored values. setUp gives every test three
 * rainfall entries: day 1 (comment "wet") and day 3 of the current month, and 10 June two years
 * back. The open, rows and tap helpers wrap steps the tests repeat. tap waits for idle so that the
 * dialog raised by a click is showing before the test types into it.
 */
package norvolin.handydatalogger;

import static norvolin.handydatalogger.AppDriver.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TableActivityTest {
	MainActivity main;
	LoggerDatabase db;
	long nRain;

	@Before
	public void setUp() {
		main = startMain();
		db = main.m_db;
		nRain = main.currentParamID;
		db.UpdateParam(nRain, "Rainfall", "mm", "", 1, 0, 1);   // comments shown
		db.AddDataValue(nRain, YEAR, MONTH, 1, 2.0, "wet", 0);
		db.AddDataValue(nRain, YEAR, MONTH, 3, 1.0, "", 0);
		// This older entry gives the year and all-data ranges a second year with data and leaves
		// YEAR - 1 empty.
		db.AddDataValue(nRain, YEAR - 2, 6, 10, 4.0, "", 0);
	}

	/** Opens the table for an item of the range menu, answering the month or year dialog that follows. */
	TableActivity open(int item, int month, int year) {
		click(main, R.id.buttonViewTable);
		choose(item);
		// Only item 1 asks for a month, and items 1 and 2 ask for a year; the other items open the
		// table directly, so callers pass zeros for them.
		if (item == 1)
			month(month);
		if (item == 1 || item == 2) {
			type(R.id.editTextYear, Integer.toString(year));
			press(AlertDialog.BUTTON_POSITIVE);
		}
		return next(main, TableActivity.class);
	}

	List<String> rows(TableActivity table) {
		List<String> texts = new ArrayList<String>();
		for (View view : table.m_ListControls)
			texts.add(((TextView) view).getText().toString());
		return texts;
	}

	TextView tap(TableActivity table, int row) {
		TextView view = (TextView) table.m_ListControls.get(row);
		view.performClick();
		idle();
		return view;
	}

	@Test
	public void eachRange() {
		int nDays = db.DaysInMonth(YEAR, MONTH);
		TableActivity table = open(0, 0, 0);
		assertEquals("Rainfall for " + Utility.MonthToString(MONTH) + " " + YEAR, table.getTitle());
		List<String> rows = rows(table);
		// nDays day rows are followed by four summary rows: COUNT, AVERAGE, a "TOTAL = " label and
		// the total value.
		assertEquals(nDays + 4, rows.size());
		assertEquals("1:  2.0 mm : wet", rows.get(0));
		assertEquals("2:  0.0", rows.get(1));
		// Day 2 has no entry and shows in grey, while index 2 is day 3, which has an entry and
		// shows in black.
		assertEquals(Color.GRAY, ((TextView) table.m_ListControls.get(1)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) table.m_ListControls.get(2)).getCurrentTextColor());
		assertEquals("COUNT = " + nDays, rows.get(nDays));
		// The preference is off by default, so the 3.0 total is averaged over all nDays days.
		assertEquals("AVERAGE = " + Utility.makeDecFormat(1, 1).format(3.0 / nDays) + " mm", rows.get(nDays + 1));
		assertEquals("3.0 mm", rows.get(nDays + 3));

		rows = rows(open(1, 6, YEAR - 2));
		// June has 30 days, giving 30 day rows plus the four summary rows.
		assertEquals(30 + 4, rows.size());
		assertEquals("10:  4.0 mm", rows.get(9));

		table = open(2, 0, YEAR - 2);
		assertEquals("Summary of Rainfall for " + (YEAR - 2), table.getTitle());
		rows = rows(table);
		assertEquals(12 + 4, rows.size());
		assertEquals("June:  4.0 mm", rows.get(5));
		assertEquals("COUNT = 12", rows.get(12));

		table = open(3, 0, 0);
		assertEquals("Summary of Rainfall", table.getTitle());
		// The rows run from the earliest year with data to YEAR and include the empty YEAR - 1, so
		// 7.0 / 3 = 2.33 shows as 2.3.
		assertEquals(List.of(YEAR - 2 + ":  4.0 mm", YEAR - 1 + ":  0.0 mm", YEAR + ":  3.0 mm", "COUNT = 3",
				"AVERAGE = 2.3 mm", "TOTAL = ", "7.0 mm"), rows(table));

		table = open(4, 0, 0);
		assertEquals("Rainfall", table.getTitle());
		rows = rows(table);
		// The all-data range lists one row per entry, oldest first, so its three entries put COUNT
		// at index 3.
		assertEquals("10 June " + (YEAR - 2) + ":  4.0 mm", rows.get(0));
		assertEquals("1 " + Utility.MonthToString(MONTH) + " " + YEAR + ":  2.0 mm : wet", rows.get(1));
		assertEquals("COUNT = 3", rows.get(3));
	}

	@Test
	public void monthRowsEditDeleteAndAdd() {
		TableActivity table = open(0, 0, 0);
		TextView first = tap(table, 0);
		assertEquals("View/edit Rainfall (mm)", shadowTitle());
		type(R.id.editTextValue, "5");
		type(R.id.editTextValueAdd, "1");
		type(R.id.editTextComment, "soaked");
		press(AlertDialog.BUTTON_POSITIVE);
		// The added amount is summed with the typed value, so 5 + 1 gives 6.0.
		assertEquals("1:  6.0 mm : soaked", first.getText().toString());
		assertEquals("soaked", db.GetDataForParamAndDate(nRain, YEAR, MONTH, 1).sComment);
		assertEquals(6.0, db.GetDataForParamAndDate(nRain, YEAR, MONTH, 1).dValue, 0);

		tap(table, 0);
		// The neutral button asks to delete the entry, and the positive button on the dialog that
		// follows confirms it.
		press(AlertDialog.BUTTON_NEUTRAL);
		press(AlertDialog.BUTTON_POSITIVE);
		assertNull(db.GetDataForParamAndDate(nRain, YEAR, MONTH, 1));
		assertEquals("1: 0.0", first.getText().toString());

		TextView second = tap(table, 1);
		// A lone "-" is rejected with a toast, and nothing is stored for day 2.
		type(R.id.editTextValue, "-");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Not a valid data value !", toast());
		assertNull(db.GetDataForParamAndDate(nRain, YEAR, MONTH, 2));

		tap(table, 1);
		// A day without an entry opens the Enter dialog with the day field set to row index + 1.
		assertEquals("Enter Rainfall (mm)", shadowTitle());
		assertEquals("2", field(R.id.editTextDay).getText().toString());
		type(R.id.editTextValue, "7");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(7.0, db.GetDataForParamAndDate(nRain, YEAR, MONTH, 2).dValue, 0);
		assertEquals("2:  7.0 mm", second.getText().toString());
		assertEquals(Color.BLACK, second.getCurrentTextColor());

		// The row now holds the added entry, so a second tap edits it
		tap(table, 1);
		assertEquals("View/edit Rainfall (mm)", shadowTitle());
		// A lone "." in the add field is rejected, which leaves the stored 7.0 unchanged.
		type(R.id.editTextValueAdd, ".");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Not a valid data value !", toast());
		assertEquals(7.0, db.GetDataForParamAndDate(nRain, YEAR, MONTH, 2).dValue, 0);
	}

	@Test
	public void allDataRowsEdit() {
		// Row 0 of the all-data table is the oldest entry, 10 June two years back.
		TextView first = tap(open(4, 0, 0), 0);
		type(R.id.editTextValue, "4.5");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("10 June " + (YEAR - 2) + ":  4.5 mm", first.getText().toString());
		assertEquals(4.5, db.GetDataForParamAndDate(nRain, YEAR - 2, 6, 10).dValue, 0);
	}

	/**
	 * Reads the title of the dialog that is showing through its Robolectric shadow.
	 */
	String shadowTitle() {
		return org.robolectric.Shadows.shadowOf(dialog()).getTitle().toString();
	}
}
