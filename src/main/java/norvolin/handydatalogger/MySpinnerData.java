package norvolin.handydatalogger;

/**
 * One entry of the parameter spinner: the name that the spinner shows and the parameter's ID.
 */
public class MySpinnerData {
	String text;
	long value;

	public MySpinnerData(String text, long value)
	{
		this.text = text;
		this.value = value;
	}

	/**
	 * The spinner's ArrayAdapter shows this.
	 */
	@Override
	public String toString()
	{
		return text;
	}
}
