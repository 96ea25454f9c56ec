/*
 * Opens the graph screen through the main screen's graph dialog for each item, then checks the
 * title, the values of each series and what GraphView draws. Items 1 and 2 need a second dialog
 * confirmed, and item 1 also needs a month. draws lays out the content view at 480 by 320 and
 * draws it into a bitmap canvas. It then counts circles and reads the first two text events
 * through Robolectric's canvas shadow.
 */
package norvolin.handydatalogger;

import static norvolin.handydatalogger.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraphActivityTest {
	MainActivity main;

	GraphActivity open(int item) {
		click(main, R.id.buttonViewGraph);
		choose(item);
		if (item == 1)
			month(MONTH);
		if (item == 1 || item == 2)
			press(AlertDialog.BUTTON_POSITIVE);
		return next(main, GraphActivity.class);
	}

	List<Double> values(GraphActivity graph, int series) {
		List<Double> values = new ArrayList<Double>();
		for (DataValue val : graph.m_ListSeries.get(series))
			values.add(val.dValue);
		return values;
	}

	/** Draws the graph on a Canvas: a point for each value, the highest and lowest value as labels. */
	void draws(GraphActivity graph, String sMax, String sMin) {
		View view = graph.findViewById(android.R.id.content);
		// Without measure and layout the view has zero size, and onDraw works from getWidth and
		// getHeight.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 320);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		int nPoints = 0;
		for (List<DataValue> series : graph.m_ListSeries)
			nPoints += series.size();
		// One circle is drawn for each value across all series.
		assertEquals(nPoints, shadowOf(canvas).getCirclePaintHistoryCount());
		// The max and min labels are drawn before any series name, so they are text events 0 and
		// 1.
		assertEquals(sMax, shadowOf(canvas).getDrawnTextEvent(0).text);
		assertEquals(sMin, shadowOf(canvas).getDrawnTextEvent(1).text);
	}

	@Test
	public void eachRange() {
		main = startMain();
		long nRain = main.currentParamID;
		main.m_db.AddDataValue(nRain, YEAR, MONTH, 2, 2.0, "", 0);
		main.m_db.AddDataValue(nRain, YEAR, MONTH, 4, 1.0, "", 0);
		// A value from two years back adds a second year to the multi-year views.
		main.m_db.AddDataValue(nRain, YEAR - 2, 6, 1, 4.0, "", 0);
		int nDays = main.m_db.DaysInMonth(YEAR, MONTH);

		for (int item = 0; item <= 1; item++) {
			GraphActivity graph = open(item);
			assertEquals("Rainfall for " + Utility.MonthToString(MONTH) + " " + YEAR, graph.getTitle());
			List<Double> values = values(graph, 0);
			assertEquals(nDays, values.size());
			// Days without a value come back as 0.0, so days 1 to 4 read 0, 2, 0, 1.
			assertEquals(List.of(0.0, 2.0, 0.0, 1.0), values.subList(0, 4));
			draws(graph, "2.0", "0.0");
		}

		GraphActivity graph = open(2);
		assertEquals("Summary of Rainfall for " + YEAR, graph.getTitle());
		assertEquals(12, values(graph, 0).size());
		// The month's total is 2.0 + 1.0.
		assertEquals(3.0, values(graph, 0).get(MONTH - 1), 0);
		draws(graph, "3.0", "0.0");

		graph = open(3);
		// One total per year from YEAR - 2 onward, with 0.0 for the year in between.
		assertEquals(List.of(4.0, 0.0, 3.0), values(graph, 0));
		draws(graph, "4.0", "0.0");

		graph = open(4);
		// Every value in date order. The minimum is 1.0 because no zeros fill the gaps.
		assertEquals(List.of(4.0, 2.0, 1.0), values(graph, 0));
		draws(graph, "4.0", "1.0");

		graph = open(5);
		assertEquals(List.of(Integer.toString(YEAR - 2), Integer.toString(YEAR)), graph.m_ListSeriesNames);
		assertEquals(4.0, values(graph, 0).get(5), 0);
		// June of YEAR - 2 is index 5. The other months of that year are 0.0, hence the minimum of
		// 0.0.
		assertEquals(3.0, values(graph, 1).get(MONTH - 1), 0);
		draws(graph, "4.0", "0.0");
	}

	@Test
	public void noDataToShow() {
		main = startMain();
		// A new database has no values, so item 4 shows the message view.
		GraphActivity graph = open(4);
		View content = ((android.view.ViewGroup) graph.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("There is no data to show for this period", ((TextView) content).getText().toString());
	}
}
