/*
 * Tests the calendar screen against the grid that MonthAdapter builds. Each test starts the app,
 * logs 2.5 on day 2 and 1.0 on day 5 of the current month for the default parameter, then opens
 * the calendar. Helpers find a day's grid position, render its cell and tap it through the
 * GridView. The tests then check the title, the total text and the cells after adding, editing,
 * deleting and moving between months.
 */
package norvolin.handydatalogger;

import static norvolin.handydatalogger.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {
	MainActivity main;
	LoggerDatabase db;
	long nRain;
	CalendarActivity calendar;

	@Before
	public void setUp() {
		main = startMain();
		db = main.m_db;
		nRain = main.currentParamID;
		db.AddDataValue(nRain, YEAR, MONTH, 2, 2.5, "", 0);
		db.AddDataValue(nRain, YEAR, MONTH, 5, 1.0, "", 0);
		click(main, R.id.buttonViewCalendar);
		calendar = next(main, CalendarActivity.class);
	}

	MonthAdapter adapter() {
		return (MonthAdapter) calendar.mGridView.getAdapter();
	}

	/** The grid position of a day of the displayed month. */
	int position(int day) {
		for (int p = 0; p < adapter().getCount(); p++) {
			int[] date = adapter().getDate(p);
			// Only a cell whose month equals calendar.mToday[1] counts, so a neighbouring month's
			// day with the same number is skipped.
			if (date != null && date[0] == day && date[1] == calendar.mToday[1])
				return p;
		}
		// Returns -1 when the day is not found.
		return -1;
	}

	TextView cell(int day) {
		return (TextView) adapter().getView(position(day), null, calendar.mGridView);
	}

	void tap(int day) {
		GridView grid = calendar.mGridView;
		// The id passed is the position, as getItemId returns.
		grid.performItemClick(cell(day), position(day), position(day));
		idle();
	}

	String total() {
		return ((TextView) calendar.findViewById(R.id.textViewTotal)).getText().toString();
	}

	@Test
	public void opensOnTheCurrentMonth() {
		assertEquals("Rainfall for " + Utility.MonthToString(MONTH) + " " + YEAR, calendar.getTitle());
		// The total is 2.5 + 1.0.
		assertEquals("Total: 3.5 mm", total());
		assertEquals("2\n2.5 mm", cell(2).getText().toString());
		assertEquals("3", cell(3).getText().toString());
		assertEquals("Sun", ((TextView) adapter().getView(0, null, calendar.mGridView)).getText().toString());
		// Position 6 holds the last weekday name, so it has no date.
		assertNull(adapter().getDate(6));
		assertEquals(0, adapter().getCount() % 7);
	}

	@Test
	public void previousAndNextMonthCrossTheYearEnds() {
		db.AddDataValue(nRain, YEAR + 1, 1, 31, 4.0, "", 0);
		// One click for each month from MONTH to 12. For example, 3 clicks from October land on
		// January of the next year.
		for (int m = MONTH; m <= 12; m++)
			click(calendar, R.id.buttonNextMonth);
		assertEquals("Rainfall for January " + (YEAR + 1), calendar.getTitle());
		assertEquals("Total: 4.0 mm", total());
		assertEquals("31\n4.0 mm", cell(31).getText().toString());
		// The first week starts on the Sunday before 1 January, in December
		Calendar first = new GregorianCalendar(YEAR + 1, 0, 1);
		// Steps back DAY_OF_WEEK - 1 days to the Sunday. When 1 January is itself a Sunday, the
		// date does not move.
		first.add(Calendar.DAY_OF_MONTH, 1 - first.get(Calendar.DAY_OF_WEEK));
		assertEquals(Arrays.toString(new int[] {first.get(Calendar.DAY_OF_MONTH), first.get(Calendar.MONTH),
				first.get(Calendar.YEAR)}), Arrays.toString(adapter().getDate(7)));

		click(calendar, R.id.buttonPreviousMonth);
		assertEquals("Rainfall for December " + YEAR, calendar.getTitle());
		// mMonth is zero-based, so December is 11.
		assertEquals(11, adapter().mMonth);
		assertEquals(YEAR, adapter().mYear);
	}

	@Test
	public void tapEmptyDayAdds() {
		tap(3);
		type(R.id.editTextValue, "-");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Not a valid data value !", toast());
		// The rejected "-" leaves day 3 empty.
		assertNull(db.GetDataForParamAndDate(nRain, YEAR, MONTH, 3));

		tap(3);
		// The day field is filled from the tapped cell.
		assertEquals("3", field(R.id.editTextDay).getText().toString());
		type(R.id.editTextValue, "4");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(4.0, db.GetDataForParamAndDate(nRain, YEAR, MONTH, 3).dValue, 0);
		// The new total is 3.5 + 4.0.
		assertEquals("Total: 7.5 mm", total());
		assertEquals("3\n4.0 mm", cell(3).getText().toString());
	}

	@Test
	public void tapValueEditsAndDeletes() {
		tap(2);
		assertEquals("View/edit Rainfall (mm)", shadowOf(dialog()).getTitle().toString());
		assertEquals("2.5", field(R.id.editTextValue).getText().toString());
		// The added amount "." is rejected, and the stored 2.5 stays.
		type(R.id.editTextValueAdd, ".");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Not a valid data value !", toast());
		assertEquals(2.5, db.GetDataForParamAndDate(nRain, YEAR, MONTH, 2).dValue, 0);

		tap(2);
		type(R.id.editTextValueAdd, "0.5");
		press(AlertDialog.BUTTON_POSITIVE);
		// 2.5 + 0.5 gives 3.0, so the total becomes 3.0 + 1.0.
		assertEquals(3.0, db.GetDataForParamAndDate(nRain, YEAR, MONTH, 2).dValue, 0);
		assertEquals("Total: 4.0 mm", total());

		tap(2);
		press(AlertDialog.BUTTON_NEUTRAL);
		// The neutral button and then the positive one remove the value, leaving only the 1.0 from
		// day 5.
		press(AlertDialog.BUTTON_POSITIVE);
		assertNull(db.GetDataForParamAndDate(nRain, YEAR, MONTH, 2));
		assertEquals("Total: 1.0 mm", total());
		assertEquals("2", cell(2).getText().toString());
	}
}
