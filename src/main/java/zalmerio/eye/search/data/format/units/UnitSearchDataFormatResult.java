package zalmerio.eye.search.data.format.units;

import java.io.Serializable;

/**
 * The parts of a unit-formatted value: the formatted number, the separator, the unit, the units
 * text (the unit followed by any appended text) and the appended symbol.
 */
public class UnitSearchDataFormatResult implements Serializable
{
	private static final long serialVersionUID = 4372817207150216549L;

	protected String value = null;
	protected String separator = null;
	protected String unit = null;
	protected String units = null;
	protected String symbol = null;

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getSeparator()
	{
		return separator;
	}

	public void setSeparator(String separator)
	{
		this.separator = separator;
	}

	public String getUnit()
	{
		return unit;
	}

	public void setUnit(String unit)
	{
		this.unit = unit;
	}

	public String getUnits()
	{
		return units;
	}

	public void setUnits(String units)
	{
		this.units = units;
	}

	/**
	 * Adds the text after the units, separated by a blank.
	 */
	public void appendText(String text)
	{
		if (text == null || text.length() == 0)
			return;
		units = (units == null || units.length() == 0) ? text : units + " " + text;
	}

	public String getSymbol()
	{
		return symbol;
	}

	public void setSymbol(String symbol)
	{
		this.symbol = symbol;
	}

	/**
	 * The whole formatted text, as format returns it.
	 */
	public String getText()
	{
		if (value == null)
			return null;
		return value + (separator == null ? "" : separator) + (units == null ? "" : units);
	}

	public String toString()
	{
		return getText();
	}
}
