/*
 * Column function that keeps the largest numeric value seen; values arrive one at a time through
 * processData, and partial maxima from other instances are combined through mergeFunction. A max
 * of NaN means no value has been seen yet.
 */
package zalmerio.eye.search.computation.function;

import java.util.Date;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationMaxFunction extends SearchDataComputationColumnFunction
{
	private static final long serialVersionUID = 2621648852335468548L;
	
	protected double max = Double.NaN;
	
	public SearchDataComputationMaxFunction()
	{
		super();
	}
	
	public void processData(Object data)
	{
		if (data == null)
			return;
		
		// Types other than Number, String and Date keep this 0, which then takes part in the
		// comparison.
		double dataNum = 0;
		if (data instanceof Number)
		{
			dataNum = ((Number)data).doubleValue();
		}
		else if (data instanceof String)
		{
			dataNum= convertToNumber((String)data);
		}
		else if (data instanceof Date)
		{
			// Dates compare by epoch milliseconds.
			dataNum = ((Date)data).getTime();
		}
		
		// A NaN value is skipped. Example: 3, then "7", then null leaves max at 7.
		if (!Double.isNaN(dataNum) && ( Double.isNaN(max) || dataNum > max))
		{
			max = dataNum;
		}
		
	}
	
	protected Object getColumnDataResult()
	{
		// With no value seen, the result is the default value when empty data is ignored, and 0
		// otherwise.
		return (Double.isNaN(max) ? (isIgnoreEmptyData() ? getDefaultValue() : new Double(0)) : new Double(max)); 
	}

	protected SearchDataMetaColumnInfo getMetaColumnInfo()
	{
		SearchDataMetaColumnInfo result = new SearchDataMetaColumnInfo("Max","number","");
		result.setGroupTypeKey(createGroupKeyWithColumn("simplefunc"));
		return result;
	}
	
	public boolean isMergeFunction()
	{
		return true;
	}
	
	public void mergeFunction(SearchDataComputationFunction func) throws Exception
	{
		super.mergeFunction(func);
		SearchDataComputationMaxFunction maxFunc = null;
		if (func instanceof SearchDataComputationMaxFunction )
		{
			maxFunc = (SearchDataComputationMaxFunction ) func;
			// A NaN on the other side keeps this max; other function types only go through the
			// parent merge.
			if (!Double.isNaN(maxFunc .max) && ( Double.isNaN(max) || maxFunc .max > max))
			{
				max = maxFunc .max;
			}			
		}
		
	}
}
