/*
 * Column function that keeps the smallest numeric value seen; values arrive one at a time through
 * processData, and partial minima from other instances are combined through mergeFunction. A min
 * of NaN means no value has been seen yet.
 */
package zalmerio.eye.search.computation.function;

import java.util.Date;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationMinFunction extends SearchDataComputationColumnFunction
{
	private static final long serialVersionUID = 4768156945548601535L;
	
	protected double min = Double.NaN;
	
	public SearchDataComputationMinFunction()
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
		
		// A NaN value is skipped. Example: 8, then "5", then null leaves min at 5.
		if (!Double.isNaN(dataNum) && ( Double.isNaN(min) || dataNum < min))
		{
			min = dataNum;
		}
		
	}
	
	protected Object getColumnDataResult()
	{
		// With no value seen, the result is the default value when empty data is ignored, and 0
		// otherwise.
		return (Double.isNaN(min) ? (isIgnoreEmptyData() ? getDefaultValue() : new Double(0)) : new Double(min)); 
	}

	protected SearchDataMetaColumnInfo getMetaColumnInfo()
	{
		SearchDataMetaColumnInfo result = new SearchDataMetaColumnInfo("Min","number","");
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
		SearchDataComputationMinFunction minFunc = null;
		if (func instanceof SearchDataComputationMinFunction )
		{
			minFunc = (SearchDataComputationMinFunction) func;
			// A NaN on the other side keeps this min; other function types only go through the
			// parent merge.
			if (!Double.isNaN(minFunc .min) && ( Double.isNaN(min) || minFunc .min < min))
			{
				min = minFunc .min;
			}			
		}
		
	}	
}
