package norvolin.handydatalogger;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formatting helpers shared by the activities.
 */
public class Utility
{
	/**
	 * Put the current date and time in front of a comment
	 * @param sComment
	 * @return String
	 */
	static public String PrependTimestamp(String sComment)
	{
		// No comma in the stamp, so an exported comment stays one CSV field.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) + " " + sComment;
	}

	/**
	 * Make a formatter with at least nMinIntDigits integer digits and exactly nDecPlaces decimal places
	 * @param nMinIntDigits
	 * @param nDecPlaces
	 * @return DecimalFormat
	 */
	static public DecimalFormat makeDecFormat(int nMinIntDigits, int nDecPlaces)
	{
		DecimalFormat formatter = new DecimalFormat();
		formatter.setGroupingUsed(false);
		formatter.setMinimumIntegerDigits(nMinIntDigits);
		formatter.setMinimumFractionDigits(nDecPlaces);
		formatter.setMaximumFractionDigits(nDecPlaces);
		return formatter;
	}

	/**
	 * Return the name of a month
	 * @param nMonth 1-12
	 * @return String
	 */
	static public String MonthToString(int nMonth)
	{
		return new DateFormatSymbols().getMonths()[nMonth - 1];
	}
}
