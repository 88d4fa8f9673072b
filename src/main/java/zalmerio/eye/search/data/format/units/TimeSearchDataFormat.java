package zalmerio.eye.search.data.format.units;

/**
 * Formats durations given in milliseconds (or in the input unit given as first argument) with the
 * largest fitting time unit, or with the output unit given.
 */
public class TimeSearchDataFormat extends UnitSearchDataFormat
{
	private static final long serialVersionUID = -1807532296614843542L;

	protected static final double[] TIME_UNITS = { 1, 1000, 60000, 3600000, 86400000 };

	protected static final String[][] TIME_UNITS_STR = {
		{ "ms", "sec", "min", "hour", "day" },
		{ "milliseconds", "seconds", "minutes", "hours", "days" },
	};

	public TimeSearchDataFormat()
	{
		super();
	}

	public TimeSearchDataFormat(String format)
	{
		super(format);
	}

	@Override
	protected void initUnits()
	{
		units = TIME_UNITS;
		unitsStr = TIME_UNITS_STR;
	}

	@Override
	protected String getUnitDisplayString()
	{
		return "time";
	}

	@Override
	protected String getAllowedFormatsDisplayString()
	{
		return UnitsSearchDataFormat.getAllowedFormats(TIME_UNITS_STR);
	}
}
