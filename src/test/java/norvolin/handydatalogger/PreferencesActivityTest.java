/*
 * Checks under Robolectric that the AverageEntriesOnly preference changes the current month
 * table's summary. When it is on, COUNT and AVERAGE cover only the days that have entries. When it
 * is off, they cover every day of the month. The count helper reopens the table after each change,
 * so each assertion reads the current setting.
 */
package norvolin.handydatalogger;

import static norvolin.handydatalogger.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	/**
	 * The month table lists one row per day at indexes 0 to nDays-1, so index nDays holds the
	 * COUNT row and nDays+1 the AVERAGE row; their texts are joined with ", ".
	 */
	String count(MainActivity main) {
		click(main, R.id.buttonViewTable);
		choose(0);
		TableActivity table = next(main, TableActivity.class);
		int nDays = main.m_db.DaysInMonth(YEAR, MONTH);
		return ((TextView) table.m_ListControls.get(nDays)).getText() + ", "
				+ ((TextView) table.m_ListControls.get(nDays + 1)).getText();
	}

	@Test
	public void averageEntriesOnly() {
		MainActivity main = startMain();
		main.m_db.AddDataValue(main.currentParamID, YEAR, MONTH, 1, 2.0, "", 0);
		main.m_db.AddDataValue(main.currentParamID, YEAR, MONTH, 3, 1.0, "", 0);
		int nDays = main.m_db.DaysInMonth(YEAR, MONTH);

		shadowOf(main).clickMenuItem(R.id.itemPreferences);
		PreferencesActivity prefs = next(main, PreferencesActivity.class);
		CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference("AverageEntriesOnly");
		assertFalse(box.isChecked());
		box.setChecked(true);
		// Two entries, 2.0 and 1.0, give a count of 2 and an average of 3.0 / 2 = 1.5.
		assertEquals("COUNT = 2, AVERAGE = 1.5 mm", count(main));

		box.setChecked(false);
		// With the box cleared, the 3.0 total is spread over every day, so a 30-day month gives
		// 3.0 / 30 = 0.1 at one decimal place.
		assertEquals("COUNT = " + nDays + ", AVERAGE = " + Utility.makeDecFormat(1, 1).format(3.0 / nDays) + " mm", count(main));
	}
}
