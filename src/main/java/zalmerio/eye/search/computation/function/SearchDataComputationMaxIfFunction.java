/*
 * Conditional column function that keeps the largest numeric value passed to processData and
 * combines with other instances of the same type in mergeFunction. A max of NaN means no value has
 * been seen yet.
 */
package zalmerio.eye.search.computation.function;

import java.util.Date;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationMaxIfFunction extends SearchDataComputationColumnIfFunction
{
	private static final long serialVersionUID = 5529530559180236050L;
	
	protected double max = Double.NaN;
	
	public SearchDataComputationMaxIfFunction()
	{
		super();
	}
	
	public void processData(Object data)
	{
		if (data == null)
			return;
		
		// Types other than Number, String and Date keep this 0, which then competes as a real
		// value.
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
		
		// NaN values are skipped. Example: 2, then 9, then "4" leaves max at 9.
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
		SearchDataMetaColumnInfo result = new SearchDataMetaColumnInfo("MaxIf","number","");
		result.setGroupTypeKey(createGroupKeyWithColumn("simplefunc"));
		return result;
	}
	
	public void mergeFunction(SearchDataComputationFunction func) throws Exception
	{
		super.mergeFunction(func);
		SearchDataComputationMaxIfFunction maxIfFunc = null;
		if (func instanceof SearchDataComputationMaxIfFunction )
		{
			maxIfFunc = (SearchDataComputationMaxIfFunction ) func;
			// A NaN on the other side keeps this max; other function types only go through the
			// parent merge.
			if (!Double.isNaN(maxIfFunc.max) && ( Double.isNaN(max) || maxIfFunc.max > max))
			{
				max = maxIfFunc.max;
			}			
		}
		
	}

}
