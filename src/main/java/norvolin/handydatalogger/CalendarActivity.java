/*
 * Shows one month of logged values for the current parameter as a day grid and lets the user add,
 * edit or delete the value for a tapped day. The parameter ID, month and year come from the
 * default shared preferences, so Initialise rereads them on each call and rebuilds the total, the
 * title, today's marker, the grid adapter and the tap listener. A tapped day in the displayed
 * month opens an edit dialog when a stored value exists, or AddEntry otherwise. Each successful
 * database change and each month step calls Initialise again. The parameter's spare flags control
 * the comment box (bit 1), whether units go before the value (bit 2) and comment timestamps (bit
 * 4).
 */
package norvolin.handydatalogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

public class CalendarActivity extends Activity {

    GridView mGridView;

    Calendar mCalendar;

    /**
     * Holds day, zero-based month and year of the displayed month, in that order; the day is 0
     * unless the displayed month is the current one.
     */
    int[] mToday;

    /**
     * Created in onCreate before the first Initialise; every method here reads the parameter and
     * its values through it.
     */
    LoggerDatabase m_db = null;
    /**
     * Reloaded from preferences on each Initialise, falling back to 0 when no parameter was
     * stored.
     */
    long currentParamID = 0;
    /**
     * Values for the displayed month; entries with a negative nDataID are skipped both when
     * totalling and when searching for a tapped day.
     */
    List<DataValue> dataValues;

    /**
     * Opens an entry dialog prefilled with the given date; the month is 1-based and the date
     * fields stay editable, so the user may log the value for another day.
     */
    public void AddEntry(int nInitialYear, int nInitialMonth, int nInitialDay, int nNofDecPlaces,
                         final String sBeforeUnits, final String sAfterUnits) {
        final View textEntryView = LayoutInflater.from(this).inflate(R.layout.enter_data_value, null);

        EditText v;

        v = (EditText) textEntryView.findViewById(R.id.editTextYear);
        v.setText(Integer.toString(nInitialYear));
        Spinner spinnerMonth = (Spinner) textEntryView.findViewById(R.id.spinnerMonth);
        // The spinner is zero-based, so month 3 selects item 2; the OK handler adds 1 back.
        spinnerMonth.setSelection(nInitialMonth - 1);
        EditText editTextDay = (EditText) textEntryView.findViewById(R.id.editTextDay);
        final TextView viewToAdd = (TextView) textEntryView.findViewById(R.id.textViewValueAdd);
        // The add-to-value field and its label are hidden here because only the edit dialog sums
        // into an existing value.
        viewToAdd.setVisibility(View.GONE);
        final EditText editToAdd = (EditText) textEntryView.findViewById(R.id.editTextValueAdd);
        editToAdd.setVisibility(View.GONE);
        editTextDay.setText(Integer.toString(nInitialDay));

        // remove comment box if required
        if (( m_db.GetParamSpare(currentParamID) & 1 ) == 0) {
            ((TextView)textEntryView.findViewById(R.id.textViewComment)).setVisibility(View.GONE);
            ((EditText)textEntryView.findViewById(R.id.editTextComment)).setVisibility(View.GONE);
        }

        // The title reads "Enter <name> (<units>)", so with units "kg" it ends in "(kg)".
        final String sTitle = "Enter " + m_db.GetParamName(currentParamID, this) + " ("
                + m_db.GetParamUnits(currentParamID) + ")";
        AlertDialog alertDialog = new AlertDialog.Builder(CalendarActivity.this)
                .setTitle(sTitle)
                .setView(textEntryView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText v2;
                        // An empty year or day field leaves 0 here, and that 0 is passed on to the
                        // database.
                        int nYear = 0;
                        int nMonth = 0;
                        int nDay = 0;
                        double d = 0.0;

                        v2 = (EditText) textEntryView.findViewById(R.id.editTextYear);
                        if (!v2.getText().toString().isEmpty())
                            nYear = Integer.parseInt(v2.getText().toString());

                        Spinner spinnerMonth = (Spinner) textEntryView.findViewById(R.id.spinnerMonth);
                        nMonth = spinnerMonth.getSelectedItemPosition() + 1;

                        v2 = (EditText) textEntryView.findViewById(R.id.editTextDay);
                        if (!v2.getText().toString().isEmpty()) {
                            nDay = Integer.parseInt(v2.getText().toString());
                        }

                        v2 = (EditText) textEntryView.findViewById(R.id.editTextValue);
                        // An empty value field shows a toast and returns without saving anything.
                        if (!v2.getText().toString().isEmpty()) {
                            try {
                                d = Double.parseDouble(v2.getText().toString());
                            } catch (NumberFormatException e) {
                                // A lone sign or decimal point is not a number
                                Toast.makeText(getApplicationContext(), "Not a valid data value !", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "No data value entered !", Toast.LENGTH_LONG).show();
                            return;
                        }

                        String sComment = ((EditText) textEntryView.findViewById(R.id.editTextComment)).getText().toString();

                        // Adds only when no value is stored for that date; if one exists, the
                        // click ends without a message, because editing goes through the tap path
                        // instead.
                        if (m_db.GetDataForParamAndDate(currentParamID, nYear, nMonth, nDay) == null) {
                            // prepend a timestamp to the comment if comments and timestamps are enabled
                            int nCommentFlag = m_db.GetParamSpare(currentParamID) & 1;
                            // The timestamp is prepended only when both the comment flag and the
                            // timestamp flag are set, since without a comment box there is no text
                            // to stamp.
                            int nTimestampFlag = m_db.GetParamSpare(currentParamID) & 4;
                            if (nCommentFlag != 0 && nTimestampFlag != 0) {
                                sComment = Utility.PrependTimestamp(sComment);
                            }
                            if (m_db.AddDataValue(currentParamID, nYear, nMonth, nDay, d, sComment,0) == true) {
                                Toast.makeText(getApplicationContext(), Double.toString(d) + " added", Toast.LENGTH_LONG).show();
                                dataValues = m_db.GetAllDataForParamMonthAndYear(currentParamID, nYear, nMonth);
                                // Initialise reloads dataValues for the month held in preferences,
                                // replacing the list fetched just above, and redraws the grid and
                                // total with the new value.
                                Initialise();
                            } else {
                                Toast.makeText(getApplicationContext(), "Could not add data value !", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        alertDialog.show();
    }

    /**
     * Rebuilds the whole screen from the preferences state; the dialogs and the month buttons all
     * call it after changing data or the selected month.
     */
    private void Initialise() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        int nDisplayedYear = 0;

        // With nothing stored, the screen falls back to parameter 0, month 1 and year 2000.
        currentParamID = prefs.getLong("CurrentParamID", 0);
        final int nDisplayedMonth = prefs.getInt("SelectedMonth", 1);
        nDisplayedYear = prefs.getInt("SelectedYear", 2000);

        dataValues = m_db.GetAllDataForParamMonthAndYear(currentParamID, nDisplayedYear, nDisplayedMonth);
        // When the query returns null, the total text is left as it was.
        if (dataValues != null) {
            double dTotal = 0.0;
            for (int i = 0; i < dataValues.size(); ++i) {
                DataValue dv = dataValues.get(i);
                // Only entries with a non-negative ID count; with stored values 2.5 and 1.5,
                // dTotal becomes 4.0.
                if (dv.nDataID >= 0) {
                    dTotal+=dv.dValue;
                }
            }

            String sTextTotal = "Total: ";
            String sBeforeUnits = "";
            String sAfterUnits = "";
            String sUnits = m_db.GetParamUnits(currentParamID);
            // With units "kg" and bit 2 set, the text becomes "Total: kg " plus the formatted
            // number; with it clear, the number comes first and " kg" follows.
            if ((m_db.GetParamSpare(currentParamID) & 2) != 0) { // flag units before value
                sBeforeUnits = sUnits + " ";
            } else {
                sAfterUnits = " " + sUnits;
            }

            DecimalFormat decFormat = Utility.makeDecFormat(1, m_db.GetParamPrecision(currentParamID));
            sTextTotal += sBeforeUnits + decFormat.format(dTotal) + sAfterUnits;
            TextView textViewTotal = (TextView)findViewById(R.id.textViewTotal);
            textViewTotal.setText(sTextTotal);
        }

        setTitle(m_db.GetParamName(currentParamID, this) +
                " for " + Utility.MonthToString(nDisplayedMonth) + " " + Integer.toString(nDisplayedYear));

        // get date of today
        mCalendar = Calendar.getInstance();
        boolean isCurrentMonth = false;
        // Calendar.MONTH is zero-based, so a displayed month of 3 matches when MONTH is 2.
        if (nDisplayedMonth - 1 == mCalendar.get(Calendar.MONTH) &&
                nDisplayedYear == mCalendar.get(Calendar.YEAR)) {
            isCurrentMonth = true;
        }
        // Outside the current month the day is 0, so the adapter gets no day to mark as today.
        mToday[0] = isCurrentMonth ? mCalendar.get(Calendar.DAY_OF_MONTH) : 0;
        mToday[1] = nDisplayedMonth - 1;
        mToday[2] = nDisplayedYear;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        mGridView = (GridView) findViewById(R.id.gridview);

        final MonthAdapter ma;

        String sUnits = m_db.GetParamUnits(currentParamID);
        boolean bPrefixUnits = false;
        if ((m_db.GetParamSpare(currentParamID) & 2) != 0) { // flag units before value
            bPrefixUnits = true;
        }

        final int nNofDecPlaces =  m_db.GetParamPrecision(currentParamID);

        // The adapter takes the zero-based month stored in mToday[1], along with the units, their
        // position and the decimal places for each cell.
        ma = new MonthAdapter(this, mToday[1], mToday[2], dm, m_db, currentParamID, sUnits, bPrefixUnits, nNofDecPlaces);
        mGridView.setAdapter(ma);

        String sBeforeUnits = "";
        String sAfterUnits = "";
        if (bPrefixUnits) {
            sBeforeUnits = sUnits + " ";
        } else {
            sAfterUnits = " " + sUnits;
        }
        // These are copied into final locals so the anonymous listener below can capture them.
        final String sFinalBeforeUnits = sBeforeUnits;
        final String sFinalAfterUnits = sAfterUnits;

        // Inside the listener, this refers to the listener itself, so the dialogs are built on
        // this activity reference.
        final CalendarActivity finalact = this;

        // The listener is set again on every Initialise so it uses the new adapter, month and unit
        // strings.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                int nFinalDay;
                int nFinalMonth;
                int nFinalYear;

                // getDate gives null for cells with no date; otherwise index 0 is the day, index 1
                // the zero-based month and index 2 the year.
                int[] monthYearDay = ma.getDate(position);
                if (monthYearDay == null)
                    return;
                nFinalDay = monthYearDay[0];
                nFinalMonth = monthYearDay[1] + 1;
                nFinalYear = monthYearDay[2];

                // Only cells whose month equals the displayed month go on; taps on other cells do
                // nothing.
                if (nFinalMonth == nDisplayedMonth) {
                    // yes we are at the right month in our calendar ...

                    // if there is a data value then open it for editing
                    // ... otherwise allow for adding a new one

                    int nSearch = -1;

                    // Linear search for the first valid entry with the tapped day, month and year.
                    for (int i = 0; i < dataValues.size(); ++i) {
                        DataValue dv = dataValues.get(i);
                        if (dv.nDataID >= 0) {
                            if (dv.nDay == nFinalDay
                                    && dv.nMonth == nFinalMonth
                                    && dv.nYear == nFinalYear) {
                                nSearch = i;
                                break;
                            }
                        }
                    }

                    if (nSearch >= 0) {
                        final DataValue dv = dataValues.get(nSearch);
                        final long nDataValueID = dv.nDataID;

                        // edit it

                        final View textEntryView = LayoutInflater.from(finalact).inflate(R.layout.enter_data_value, null);

                        EditText v2;
                        v2 = (EditText) textEntryView.findViewById(R.id.editTextYear);
                        v2.setText(Integer.toString(dv.nYear));
                        // Year, month and day are shown but disabled because the edit keeps the
                        // stored date.
                        v2.setEnabled(false);

                        v2 = (EditText) textEntryView.findViewById(R.id.editTextDay);
                        Spinner spinnerMonth = (Spinner) textEntryView.findViewById(R.id.spinnerMonth);
                        spinnerMonth.setSelection(dv.nMonth - 1);
                        spinnerMonth.setEnabled(false);
                        v2.setEnabled(false);
                        v2.setText(Integer.toString(dv.nDay));

                        // Prefilled through Double.toString, so a stored 2.5 appears as "2.5".
                        final TextView valueView = (TextView)textEntryView.findViewById(R.id.editTextValue);
                        valueView.setText(Double.toString(dv.dValue));

                        // Whatever is typed here is added to the value above; value 2.5 plus 1
                        // saves 3.5.
                        final EditText valueToAddView = (EditText)textEntryView.findViewById(R.id.editTextValueAdd);

                        final EditText commentView = (EditText)textEntryView.findViewById(R.id.editTextComment);
                        commentView.setText(dv.sComment);

                        // remove comment box if required
                        if ((1 & m_db.GetParamSpare(currentParamID)) == 0) {
                            ((TextView)textEntryView.findViewById(R.id.textViewComment)).setVisibility(View.GONE);
                            commentView.setVisibility(View.GONE);
                        }

                        final String sTitle = "View/edit " + m_db.GetParamName(currentParamID, finalact)
                                + " (" + m_db.GetParamUnits(currentParamID) + ")";
                        AlertDialog alertDialog = new AlertDialog.Builder(finalact)
                                .setTitle(sTitle)
                                .setView(textEntryView)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        double d = 0.0;

                                        // If either field fails to parse, a toast is shown and
                                        // nothing is saved; an empty value field counts as 0, so
                                        // only the added amount is saved.
                                        try {
                                            if (!valueView.getText().toString().isEmpty()) {
                                                d = Double.parseDouble(valueView.getText().toString());
                                            }

                                            if (!valueToAddView.getText().toString().isEmpty()) {
                                                d += Double.parseDouble(valueToAddView.getText().toString());
                                            }
                                        } catch (NumberFormatException e) {
                                            // A lone sign or decimal point is not a number
                                            Toast.makeText(getApplicationContext(), "Not a valid data value !", Toast.LENGTH_LONG).show();
                                            return;
                                        }

                                        String sComment = commentView.getText().toString();

                                        // The date comes from the stored entry rather than from
                                        // the disabled fields.
                                        int nYear = dv.nYear;
                                        int nMonth = dv.nMonth;
                                        int nDay = dv.nDay;


                                        // prepend a timestamp to the comment if comments and timestamps are enabled
                                        int nCommentFlag = m_db.GetParamSpare(currentParamID) & 1;
                                        int nTimestampFlag = m_db.GetParamSpare(currentParamID) & 4;
                                        if (nCommentFlag != 0 && nTimestampFlag != 0) {
                                            // This runs on every save of the edit dialog, applied
                                            // to the comment text as it stands in the box.
                                            sComment = Utility.PrependTimestamp(sComment);
                                        }

                                        // Overwrites by parameter and date, and puts 0 in the last
                                        // argument, as the add path does.
                                        if (m_db.OverwriteDataValue(currentParamID, nYear, nMonth, nDay, d, sComment, 0) == true) {
                                            Toast.makeText(getApplicationContext(), "Data value updated", Toast.LENGTH_LONG).show();
                                            dataValues = m_db.GetAllDataForParamMonthAndYear(currentParamID, nYear, nMonth);
                                            Initialise();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Could not update data value !", Toast.LENGTH_LONG).show();
                                        }

                                    }
                                })
                                .setNeutralButton("Delete", new DialogInterface.OnClickListener() {

                                    // Delete first asks for confirmation in a second dialog; only
                                    // Yes touches the database.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        AlertDialog alertDialog2 = new AlertDialog.Builder(finalact)
                                                .setTitle("Delete ?")
                                                .setMessage("Are you sure you want to delete this value ?")
                                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // Deletes by the entry ID captured when the edit
                                                        // dialog was opened.
                                                        if (m_db.DeleteDataValue(nDataValueID)) {
                                                            Toast.makeText(getApplicationContext(), "Data value deleted", Toast.LENGTH_LONG).show();
                                                            dataValues = m_db.GetAllDataForParamMonthAndYear(currentParamID, nFinalYear, nFinalMonth);
                                                            Initialise();
                                                        } else {
                                                            Toast.makeText(getApplicationContext(), "Could not delete that data value !", Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                })
                                                .setNegativeButton("No", null)
                                                .create();
                                        alertDialog2.show();
                                    }
                                })
                                .setNegativeButton("Cancel", null)
                                .create();
                        alertDialog.show();

                    } else {
                        // No stored value for the tapped day, so the add dialog opens prefilled
                        // with that date.
                        AddEntry(nFinalYear, nFinalMonth, nFinalDay, nNofDecPlaces, sFinalBeforeUnits, sFinalAfterUnits);
                    }
                }
            }
        });
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calendar);

        // Must be allocated before Initialise, which writes all three slots.
        mToday = new int[3];

        m_db = new LoggerDatabase(this);

        // The database must already exist here because Initialise queries it at once.
        Initialise();

    }

    /**
     * Steps the stored month back one; from month 1 it wraps to month 12 of the year before.
     */
    public void OnPreviousMonth(View view) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        int nDisplayedMonth = prefs.getInt("SelectedMonth", 1);
        int nDisplayedYear = prefs.getInt("SelectedYear", 2000);
        nDisplayedMonth--;
        if (nDisplayedMonth < 1) {
            nDisplayedMonth = 12;
            nDisplayedYear--;
        }

        SharedPreferences.Editor e = prefs.edit();
        e.putInt("SelectedMonth", nDisplayedMonth);
        e.putInt("SelectedYear", nDisplayedYear);
        // The new month and year are committed before Initialise, which reads them back from
        // preferences.
        e.commit();

        Initialise();
    }

    /**
     * Steps the stored month forward one; from month 12 it wraps to month 1 of the next year.
     */
    public void OnNextMonth(View view) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        int nDisplayedMonth = prefs.getInt("SelectedMonth", 1);
        int nDisplayedYear = prefs.getInt("SelectedYear", 2000);
        nDisplayedMonth++;
        if (nDisplayedMonth > 12) {
            nDisplayedMonth = 1;
            nDisplayedYear++;
        }

        SharedPreferences.Editor e = prefs.edit();
        e.putInt("SelectedMonth", nDisplayedMonth);
        e.putInt("SelectedYear", nDisplayedYear);
        e.commit();

        Initialise();
    }
}
