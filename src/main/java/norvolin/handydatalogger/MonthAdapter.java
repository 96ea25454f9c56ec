/*
 * Builds a grid of TextViews for one month: a header row of weekday names, then whole weeks
 * starting from the Sunday on or before the 1st. The constructor works out the number of leading
 * days and cells and loads the month's values once. getDate turns a grid position into a date, and
 * getView uses that date to choose header, neighbouring-month or month-day styling and to put a
 * logged value under the day number.
 */
package norvolin.handydatalogger;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The calendar grid's adapter: seven columns, a first row of weekday names, then the weeks of the
 * month, the first and last week filled with the neighbouring months' days. Months are zero-based
 * here, as in Calendar.
 */
public class MonthAdapter extends BaseAdapter {

    static final String[] m_sDayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    Context mContext;
    int mMonth;
    int mYear;
    DisplayMetrics mDisplayMetrics;
    String msUnits;
    boolean mbPrefixUnits;
    DecimalFormat mDecFormat;

    /**
     * Days of the previous month in the first week.
     */
    int mnLeadDays;
    /**
     * Today's day of month when the displayed month is the current one, else 0.
     */
    int mnToday;
    int mnCells;
    List<DataValue> dataValues;

    public MonthAdapter(Context c, int month, int year, DisplayMetrics dm, LoggerDatabase db,
                        long nParamID, String sUnits, boolean bPrefixUnits, int nNofDecPlaces) {
        mContext = c;
        mMonth = month;
        mYear = year;
        mDisplayMetrics = dm;
        msUnits = sUnits;
        mbPrefixUnits = bPrefixUnits;
        mDecFormat = Utility.makeDecFormat(1, nNofDecPlaces);

        // DAY_OF_WEEK minus SUNDAY gives the leading days. For example, a month that starts on a
        // Wednesday (4) gets 3 leading days.
        mnLeadDays = new GregorianCalendar(year, month, 1).get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // Whole weeks, rounded up. For example, 3 leading days and 31 days give (3 + 31 + 6) / 7 =
        // 5.
        int nWeeks = (mnLeadDays + db.DaysInMonth(year, month + 1) + 6) / 7;
        // One extra row holds the weekday names, so 5 weeks make 42 cells, always a multiple of 7.
        mnCells = 7 * (nWeeks + 1);
        // The database takes months 1 to 12, hence month + 1.
        dataValues = db.GetAllDataForParamMonthAndYear(nParamID, year, month + 1);

        Calendar today = Calendar.getInstance();
        // Both sides of the comparison are zero-based. Otherwise mnToday stays 0, which no day
        // number matches.
        if (month == today.get(Calendar.MONTH) && year == today.get(Calendar.YEAR))
            mnToday = today.get(Calendar.DAY_OF_MONTH);
    }

    public int getCount() {
        return mnCells;
    }

    public Object getItem(int position) {
        return getDate(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns {day, zero-based month, year} for a day cell, or null for a weekday-name cell.
     */
    public int[] getDate(int position) {
        if (position < 7)
            return null;

        Calendar cal = new GregorianCalendar(mYear, mMonth, 1);
        // GregorianCalendar rolls over months and years. With 3 leading days, position 7 falls
        // three days before the 1st in the previous month, position 10 is the 1st, and late
        // positions spill into the next month.
        cal.add(Calendar.DAY_OF_MONTH, position - 7 - mnLeadDays);
        return new int[] {cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR)};
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = new TextView(mContext);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);

        // Seven equal columns span the screen width; day cells are square and header cells are
        // half as tall.
        int nWidth = mDisplayMetrics.widthPixels / 7;
        int[] date = getDate(position);
        if (date == null) {
            // Positions 0 to 6 index the names, matching leading days counted from Sunday.
            view.setText(m_sDayNames[position]);
            view.setBackgroundColor(Color.LTGRAY);
            view.setLayoutParams(new AbsListView.LayoutParams(nWidth, nWidth / 2));
            return view;
        }

        view.setLayoutParams(new AbsListView.LayoutParams(nWidth, nWidth));
        view.setBackgroundColor(Color.WHITE);
        String sText = Integer.toString(date[0]);

        if (date[1] != mMonth) {
            view.setTextColor(Color.GRAY);
        } else {
            for (DataValue dv : dataValues) {
                // Only values with a non-negative nDataID are shown, and the first match for the
                // day wins.
                if (dv.nDataID >= 0 && dv.nDay == date[0]) {
                    String sValue = mDecFormat.format(dv.dValue);
                    // For example, day 2 with 2.5 in mm gives "2\n2.5 mm", or "2\nmm 2.5" when the
                    // units are prefixed.
                    sText += "\n" + (mbPrefixUnits ? msUnits + " " + sValue : sValue + " " + msUnits);
                    break;
                }
            }

            if (date[0] == mnToday)
                view.setBackgroundColor(Color.rgb(255, 230, 150));
        }

        view.setText(sText);
        return view;
    }
}
