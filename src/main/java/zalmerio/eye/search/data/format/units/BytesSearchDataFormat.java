package zalmerio.eye.search.data.format.units;

/**
 * Volume format: a number of bytes shown in the largest binary unit (1024 based) that keeps the
 * value at least 1, or in the unit named by the output format, e.g. "bytes format MB". The input
 * unit may be given as the first of two arguments, e.g. "KB MB".
 */
public class BytesSearchDataFormat extends UnitSearchDataFormat
{
	private static final long serialVersionUID = 2751339488130256370L;

	protected static final double KB = 1024d;

	protected static final double[] BYTES_UNITS = { 1d, KB, KB * KB, KB * KB * KB, KB * KB * KB * KB, KB * KB * KB * KB * KB };

	/**
	 * Each row names the units of BYTES_UNITS; the row the output format is found in is the one
	 * used for display.
	 */
	protected static final String[][] BYTES_UNITS_STR = {
		{ "Bytes", "KB", "MB", "GB", "TB", "PB" },
		{ "B", "K", "M", "G", "T", "P" },
		{ "byte", "kilobyte", "megabyte", "gigabyte", "terabyte", "petabyte" },
		{ "bytes", "kilobytes", "megabytes", "gigabytes", "terabytes", "petabytes" } };

	public BytesSearchDataFormat()
	{
		super();
	}

	public BytesSearchDataFormat(String format)
	{
		super(format);
	}

	@Override
	protected void initUnits()
	{
		units = BYTES_UNITS;
		unitsStr = BYTES_UNITS_STR;
	}

	@Override
	protected String getUnitDisplayString()
	{
		return "volume";
	}

	@Override
	protected String getAllowedFormatsDisplayString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < BYTES_UNITS_STR.length; i++)
		{
			for (int j = 0; j < BYTES_UNITS_STR[i].length; j++)
			{
				if (sb.length() > 0)
				{
					sb.append(", ");
				}
				sb.append(BYTES_UNITS_STR[i][j]);
			}
		}
		return sb.toString();
	}
}
