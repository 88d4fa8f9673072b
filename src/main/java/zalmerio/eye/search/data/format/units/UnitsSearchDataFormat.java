package zalmerio.eye.search.data.format.units;

/**
 * Formats plain numbers with thousands units (K, M, B, T), picking the largest fitting unit or the
 * output unit given.
 */
public class UnitsSearchDataFormat extends UnitSearchDataFormat
{
	private static final long serialVersionUID = 5890412725713338401L;

	protected static final double[] NUMBER_UNITS = { 1, 1000, 1000000, 1000000000, 1000000000000d };

	protected static final String[][] NUMBER_UNITS_STR = {
		{ "", "K", "M", "B", "T" },
		{ "", "thousand", "million", "billion", "trillion" },
	};

	public UnitsSearchDataFormat()
	{
		super();
	}

	public UnitsSearchDataFormat(String format)
	{
		super(format);
	}

	@Override
	protected void initUnits()
	{
		units = NUMBER_UNITS;
		unitsStr = NUMBER_UNITS_STR;
	}

	/**
	 * Short units stick to the number: "1.5K".
	 */
	@Override
	protected String getUnitSeparator()
	{
		return viewUnitIndex == 0 ? "" : " ";
	}

	@Override
	protected String getUnitDisplayString()
	{
		return "unit";
	}

	@Override
	protected String getAllowedFormatsDisplayString()
	{
		return getAllowedFormats(NUMBER_UNITS_STR);
	}

	/**
	 * The non-empty unit names, comma separated.
	 */
	static String getAllowedFormats(String[][] unitsStr)
	{
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < unitsStr.length; i++)
		{
			for (int j = 0; j < unitsStr[i].length; j++)
			{
				if (unitsStr[i][j].length() == 0)
					continue;
				if (buffer.length() > 0)
					buffer.append(", ");
				buffer.append(unitsStr[i][j]);
			}
		}
		return buffer.toString();
	}
}
