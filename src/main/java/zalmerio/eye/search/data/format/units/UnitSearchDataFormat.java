/*
 * Formats numbers as a value plus a unit name, using unit factors and names that a subclass fills
 * in through initUnits. init maps one or two arguments to the input and output formats. The input
 * side is either a unit name, whose factor converts values into the base, or a plain multiplier.
 * The output side picks the row of names and can fix the unit. formatUnit then converts the value,
 * picks a unit and builds both a string and, when given, a structured result.
 */
package zalmerio.eye.search.data.format.units;

import java.text.DecimalFormat;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.format.SearchDataFormat;

public class UnitSearchDataFormat extends SearchDataFormat 
{		
	private static final long serialVersionUID = -7333246213922203992L;

	protected DecimalFormat decFormat = new DecimalFormat("#.##");
	
	/**
	 * The automatic pick scans from the last index down and takes the first factor that leaves a
	 * value of at least one, so larger factors belong at higher indexes.
	 */
	protected double[] units = null;
	/**
	 * Each row is one set of names, and its columns follow the indexes of units; viewUnitIndex
	 * selects the row used for output.
	 */
	protected String[][] unitsStr = null;
	/**
	 * -1 means the unit is chosen per value; any other value is a column index that fixes the
	 * output unit.
	 */
	protected int unitType = -1;
	protected int inputType = -1;
	/**
	 * Used when the input format is a number and not a unit name, so "1000" multiplies every value
	 * by 1000 before scaling.
	 */
	protected double inputProduct = 1;
	 
	protected int viewUnitIndex = 0;
	
	protected String outputFormat = "";
	protected String inputFormat = "";
	
	protected String appendedText = null;
	
	protected UnitSearchDataFormatResult formatResult = new UnitSearchDataFormatResult();
	
	public UnitSearchDataFormat()
	{
		super();
	}
	
	public UnitSearchDataFormat(String format)
	{
		super(format);
	}
	
	protected void initUnits()
	{
	}
	
	protected int checkForUnit(String[] unitsStr, String format)
	{
		if ( unitsStr != null )
		{
			for(int i=0; i<unitsStr.length;i++)
			{
				if ( unitsStr[i].equalsIgnoreCase( format ) )
				{
					return i;
				}
			}
		}
		return -1;
	}
	
	@Override
	public void init() throws Exception 
	{		
		parseArgs();
		outputFormat = "";
		inputFormat = "";
		// Any count other than one or two leaves both formats empty.
		if ( getArgsCount() == 1 )
		{
			outputFormat = getArgAt(0);
		}
		else if ( getArgsCount() == 2 ) 
		{
			inputFormat = getArgAt(0);
			outputFormat = getArgAt(1);
		}

		initUnits();
		
		if ( inputFormat != null && inputFormat.length() > 0 )
		{
			inputFormat = inputFormat.trim();
			if ( unitsStr != null )
			{
				for(int i=0; i<unitsStr.length;i++)
				{
					// Both loops write unitType, so when an input unit matches and no output
					// format is given, output stays in that input unit.
					unitType = checkForUnit( unitsStr[i], inputFormat );
					if ( unitType >= 0 )
					{
						inputType = unitType;
						break;
					}
				}
			}
			if ( inputType == -1 )
			{
				try
				{					
					inputProduct = Double.parseDouble( inputFormat );
				}
				catch( Exception e )
				{
					String message = "Unknown "+getUnitDisplayString()+" input format "+inputFormat;
					String allowedFormatsDisplayString = getAllowedFormatsDisplayString();
					if ( allowedFormatsDisplayString != null && allowedFormatsDisplayString.length() > 0 )
					{
						message += ", allowed formats are ";
						message += allowedFormatsDisplayString;
					}
					throw new Exception ( message );
				}
			}
		}
		
		if ( outputFormat != null && outputFormat.length() > 0 )
		{
			outputFormat = outputFormat.trim();
			if ( unitsStr != null )
			{
				for(int i=0; i<unitsStr.length;i++)
				{
					unitType = checkForUnit( unitsStr[i], outputFormat );
					if ( unitType >= 0 )
					{
						// A matching output name fixes the row of names through i and the output
						// unit through the column left in unitType.
						viewUnitIndex = i;
						break;
					}
				}
			}
			if ( unitType == -1 )
			{
				String message = "Unknown "+getUnitDisplayString()+" ouput format "+outputFormat;
				String allowedFormatsDisplayString = getAllowedFormatsDisplayString();
				if ( allowedFormatsDisplayString != null && allowedFormatsDisplayString.length() > 0 )
				{
					message += ", allowed formats are ";
					message += allowedFormatsDisplayString;
				}
				throw new Exception ( message );
			}
		}
	}
	
	protected String formatUnit(double data, DecimalFormat decFormat)
	{
		return formatUnit ( data, decFormat, null );
	}
	
	protected String formatUnit ( double data, DecimalFormat decFormat, UnitSearchDataFormatResult formatResult )
	{
		String unitSeparator = getUnitSeparator();
		// The sign is kept as a prefix and only the magnitude is scaled, so -2500 prints as "-"
		// followed by the formatted 2500.
		String result = data < 0 ? "-" : "";
		data = Math.abs(data);
		
		int inputType = getInputType();
		
		// Converts into base units, by the input unit's factor or by inputProduct when no input
		// unit is set.
		data = inputType == -1 ? data * inputProduct : data*units[inputType];
		
		int index = getUnitType();
		if ( index == -1 )
		{
			int i=units.length;
			// With units {1, 1000, 1000000} and 2500: 2500/1000000 is below one and 2500/1000 is
			// 2.5, so "2.5" goes with the name in column 1; values below the smallest factor,
			// including 0, fall back to index 0.
			while( --i>=0 )
			{
				double firstUnit = data / units[i];
				if ( firstUnit >= 1 || i == 0 )
				{
					String formattedValue = decFormat.format(data/units[i]);
					String unit = unitsStr[viewUnitIndex][i];
					if ( formatResult != null )
					{
						formatResult.setValue(formattedValue);
						formatResult.setSeparator(unitSeparator);
						formatResult.setUnits(unit);
						formatResult.setUnit(unit);
					}
					result += formattedValue+unitSeparator+unit;
					break;
				}
			}
		}
		else
		{
			String formattedValue = decFormat.format(data/units[index]);
			String unit = unitsStr[viewUnitIndex][index];
			if ( formatResult != null )
			{
				formatResult.setValue(formattedValue);
				formatResult.setSeparator(unitSeparator);
				formatResult.setUnits(unit);
				formatResult.setUnit(unit);
			}
			result += formattedValue+unitSeparator+unit;
		}
		
		if ( appendedText != null && appendedText.length() > 0 )
		{
			if ( formatResult != null )
			{
				formatResult.appendText(appendedText);
				formatResult.setSymbol(appendedText);
			}
			result += " "+appendedText;
		}
		
		return result;
	}
	
	protected String getUnitSeparator()
	{
		return " ";
	}

	/**
	 * Picks the unit the same way as formatUnit but returns only the scaled number; it applies no
	 * input conversion and returns negatives unchanged.
	 */
	protected double formatUnitNumber(double data)
	{		
		if ( data < 0 )
		{
			return data;
		}
		
		int index = getUnitType();
		if ( index == -1 )
		{
			int i=units.length;
			while( --i>=0 )
			{
				double firstUnit = data / units[i];
				if ( firstUnit >= 1 || i == 0 )
				{
					return data/units[i];
				}
			}
		}
		else
		{
			return data/units[index];
		}
		return data;
	}
	
	@Override
	public Object format(Object data, SearchDataModelEvent event) 
	{
		// Fills the shared formatResult field, so each call overwrites the structure that the
		// previous call left.
		return format ( data, event, formatResult );
	}
	
	public Object format ( Object data, SearchDataModelEvent event, UnitSearchDataFormatResult formatResult )
	{
		if ( data instanceof Number )
		{
	    	return formatUnit( ((Number)data).doubleValue(), decFormat, formatResult);
	    }
		else if ( data instanceof String )
		{
			String str = (String) data;
			try 
			{
				double d = Double.parseDouble(str);
				// String input is parsed and filled into the structured result like numeric input.
				return formatUnit( d, decFormat, formatResult );
			} 
			catch (Exception e) 
			{
			}
		}
		// Other types, and strings that are not numbers, come back unchanged.
		return data;
	}
	
	public UnitSearchDataFormatResult formatAsStructure(Object data, SearchDataModelEvent event) 
	{
		UnitSearchDataFormatResult result = new UnitSearchDataFormatResult();
		format ( data, event, result );
		return result;
	}
	
	public int getUnitType() 
	{
		return unitType;
	}

	public void setUnitType(int unitType) 
	{
		this.unitType = unitType;
	}
	
	public int getInputType() 
	{
		return inputType;
	}

	public void setInputType(int inputType) 
	{
		this.inputType = inputType;
	}

	/**
	 * Both hooks feed init's error messages; an empty allowed-formats string drops the "allowed
	 * formats are" clause.
	 */
	protected String getUnitDisplayString() 
	{
		return "";
	}
	
	protected String getAllowedFormatsDisplayString() 
	{
		return "";
	}

	public DecimalFormat getDecFormat() {
		return decFormat;
	}

	public void setDecFormat(DecimalFormat decFormat) {
		this.decFormat = decFormat;
	}

	public String getAppendedText() {
		return appendedText;
	}

	public void setAppendedText(String appendedText) {
		this.appendedText = appendedText;
	}
	
}
