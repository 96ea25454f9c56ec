/*
 * Builds one or more lists of values for the current parameter and for the period held in the
 * default shared preferences, then draws them as a line graph in a custom view. onCreate reads the
 * parameter ID, mode, month and year, sets the title and a number formatter, and fills
 * m_ListSeries and m_ListSeriesNames side by side. Only then does it set GraphView as the content,
 * so onDraw can rely on both lists and on m_Formatter. When the list is empty or its first series
 * has no values, a text message is shown instead and GraphView is never created. onDraw scales
 * every series to one shared vertical range and one shared horizontal step.
 */
package norvolin.handydatalogger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

//****************************************************************************
//	Description : Activity which draws the values for the period chosen in the main screen's menu as a line graph
//
public class GraphActivity extends Activity {

	LoggerDatabase m_db = null;
	/**
	 * Read from the "CurrentParamID" preference in onCreate, and 0 when that key is absent.
	 */
	long currentParamID = 0;
	/**
	 * One list of values per line: mode 4 has one per year with data, the other modes one.
	 */
	List<List<DataValue>> m_ListSeries = new ArrayList<List<DataValue>>();
	/**
	 * Same length and order as m_ListSeries, because onDraw labels series s with entry s.
	 */
	List<String> m_ListSeriesNames = new ArrayList<String>();
	/**
	 * Set in onCreate before the view exists, and used by onDraw for both axis labels.
	 */
	DecimalFormat m_Formatter = null;

	/**
	 * Series s takes colour s modulo 7, so an eighth year in mode 4 reuses blue.
	 */
	static final int[] m_nColours = {Color.BLUE, Color.RED, Color.rgb(0, 140, 0), Color.MAGENTA, Color.rgb(230, 120, 0), Color.CYAN, Color.DKGRAY};

	//****************************************************************************
	//	Description : View which draws the series with axes and the lowest and highest value as labels
	//
	class GraphView extends View {
		/**
		 * Every drawing step shares this one Paint, so its colour is set before each step: black
		 * for the axes and labels, then the series colour.
		 */
		Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public GraphView(Context context) {
			super(context);
			// The text size also serves as the top and bottom margin in onDraw.
			m_Paint.setTextSize(30);
			m_Paint.setStrokeWidth(3);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The start is -Double.MAX_VALUE rather than Double.MIN_VALUE, because
			// Double.MIN_VALUE is the smallest positive double and would stay above data that is
			// all negative.
			double dMin = Double.MAX_VALUE, dMax = -Double.MAX_VALUE;
			int nMaxPoints = 0;
			for (List<DataValue> series : m_ListSeries) {
				nMaxPoints = Math.max(nMaxPoints, series.size());
				for (DataValue val : series) {
					dMin = Math.min(dMin, val.dValue);
					dMax = Math.max(dMax, val.dValue);
				}
			}
			// Both labels are formatted before dMin is lowered below, so they show the real lowest
			// value.
			String sMax = m_Formatter.format(dMax);
			String sMin = m_Formatter.format(dMin);
			// A flat line is drawn across the middle
			double dRange = (dMax > dMin) ? dMax - dMin : 1;
			// For example, if every value is 3.0, then dRange is 1 and dMin is 2.5, so each point
			// lands half way between fBottom and fTop.
			if (dMax == dMin) dMin -= 0.5;

			canvas.drawColor(Color.WHITE);
			float fText = m_Paint.getTextSize();
			// The plot starts 20 pixels right of the wider label, and fTop and fBottom keep one
			// text height free at the top and bottom.
			float fLeft = Math.max(m_Paint.measureText(sMax), m_Paint.measureText(sMin)) + 20;
			float fTop = fText, fRight = getWidth() - 20, fBottom = getHeight() - fText;

			m_Paint.setColor(Color.BLACK);
			canvas.drawLine(fLeft, fTop, fLeft, fBottom, m_Paint);
			canvas.drawLine(fLeft, fBottom, fRight, fBottom, m_Paint);
			canvas.drawText(sMax, 10, fTop + fText / 2, m_Paint);
			canvas.drawText(sMin, 10, fBottom, m_Paint);

			// All series share the step of the longest one, so a shorter series ends early. For
			// example, if fLeft is 60 and the view is 480 wide (fRight 460), 12 points give 400 /
			// 11, about 36.4 pixels. A single point is centred instead.
			float fStep = (nMaxPoints > 1) ? (fRight - fLeft) / (nMaxPoints - 1) : 0;
			for (int s = 0; s < m_ListSeries.size(); s++) {
				m_Paint.setColor(m_nColours[s % m_nColours.length]);
				// Names stack downward from the top, inside the axes, one text height apart.
				canvas.drawText(m_ListSeriesNames.get(s), fLeft + 20, fTop + fText * (s + 1), m_Paint);

				float fPrevX = 0, fPrevY = 0;
				for (int i = 0; i < m_ListSeries.get(s).size(); i++) {
					float fX = (nMaxPoints > 1) ? fLeft + i * fStep : (fLeft + fRight) / 2;
					// Y maps dMin to fBottom and dMax to fTop. For example, with fTop 30, fBottom
					// 290 and a range of 0 to 4, the value 2.0 lands at 290 - 0.5 × 260 = 160.
					float fY = (float)(fBottom - (m_ListSeries.get(s).get(i).dValue - dMin) / dRange * (fBottom - fTop));
					canvas.drawCircle(fX, fY, 5, m_Paint);
					// Each point is joined to the one before it, so the first point of a series
					// gets no line.
					if (i > 0)
						canvas.drawLine(fPrevX, fPrevY, fX, fY, m_Paint);
					fPrevX = fX;
					fPrevY = fY;
				}
			}
		}
	}

	//****************************************************************************
	//	Description : Called when the activity is created
	//	Returns : void
	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_db = new LoggerDatabase(this);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When a key is absent the defaults are parameter 0, mode 0, month 1 and year 2000.
		currentParamID = sharedPrefs.getLong("CurrentParamID", 0);
		int nMonthYearYears = sharedPrefs.getInt("MonthYearYears", 0);
		int nSelMonth = sharedPrefs.getInt("SelectedMonth", 1);
		int nSelYear = sharedPrefs.getInt("SelectedYear", 2000);

		String sName = m_db.GetParamName(currentParamID, this);
		setTitle(TableActivity.MakeTitle(sName, nMonthYearYears, nSelMonth, nSelYear));

		// The formatter uses at least one integer digit and the parameter's number of decimals.
		// For example, 2 with one decimal shows as "2.0".
		m_Formatter = Utility.makeDecFormat(1, m_db.GetParamPrecision(currentParamID));

		//Take the values with the calls that TableActivity makes for the same mode
		if (nMonthYearYears == 0)
			m_ListSeries.add(m_db.GetAllDataForParamMonthAndYear(currentParamID, nSelYear, nSelMonth));
		else if (nMonthYearYears == 1)
			m_ListSeries.add(m_db.GetSummaryDataForParamAndYear(currentParamID, nSelYear));
		else if (nMonthYearYears == 2)
			m_ListSeries.add(m_db.GetSummaryDataForParamAllYears(currentParamID));
		else if (nMonthYearYears == 4) {//All years overlaid: monthly totals, one line a year
			// One series per year, in the order GetYearsListForParam returns them, each named by
			// its year.
			for (Integer nYear : m_db.GetYearsListForParam(currentParamID)) {
				m_ListSeries.add(m_db.GetSummaryDataForParamAndYear(currentParamID, nYear));
				m_ListSeriesNames.add(nYear.toString());
			}
		}
		else
			m_ListSeries.add(m_db.GetAllDataForParam(currentParamID));

		if (nMonthYearYears != 4)
			m_ListSeriesNames.add(sName);

		// Only the first series is checked. In mode 4 with no years, the list itself is empty.
		if (m_ListSeries.isEmpty() || m_ListSeries.get(0).isEmpty()) {
			TextView textView = new TextView(this);
			textView.setText("There is no data to show for this period");
			setContentView(textView);
		}
		else
			setContentView(new GraphView(this));
	}
}
