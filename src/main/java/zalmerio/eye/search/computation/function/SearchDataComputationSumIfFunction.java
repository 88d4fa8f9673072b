/*
 * Sums values in the same way as the plain sum function: Numbers as they are, strings through
 * convertToNumber, and Dates as epoch milliseconds. It extends the conditional column base, so
 * only values that base passes to processData are counted. A sum of NaN marks that nothing has
 * been added yet, and it does not override isMergeFunction.
 */
package zalmerio.eye.search.computation.function;

import java.util.Date;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationSumIfFunction
	extends SearchDataComputationColumnIfFunction	
{

    
    private static final long serialVersionUID = 8835842919598748874L;

	protected double sum=Double.NaN;
	

    public void processData(Object data)
    {
    	if (data==null)
    		return;
    	double dataNum=0;
    	if (data instanceof Number)
    	{
    		dataNum=((Number)data).doubleValue();
    	}else if (data instanceof String )
    	{
    		dataNum=convertToNumber((String)data);    		
    	}
    	else if (data instanceof Date)
    		dataNum=((Date)data).getTime();
    	// Strings that convert to NaN are skipped, and the first value accepted replaces NaN with
    	// 0 before adding.
    	if (!Double.isNaN(dataNum))
    	{
    		if (Double.isNaN(sum))
    			sum=0;
    		sum+=dataNum;
    	}
    }

    protected Object getColumnDataResult()
    {
    	// When nothing was added, the result is null if empty data is ignored, otherwise 0.
    	return Double.isNaN(sum)?(isIgnoreEmptyData()?null:new Double(0)):(new Double(sum));
    }

    
    protected SearchDataMetaColumnInfo getMetaColumnInfo()
    {
    	SearchDataMetaColumnInfo result=new SearchDataMetaColumnInfo("SumIf","number","");
    	result.setGroupTypeKey(createGroupKeyWithColumn("simplefunc"));
    	return result;
    }


    public void mergeFunction(SearchDataComputationFunction func) throws Exception
    {
    	super.mergeFunction(func);
    	if (func instanceof SearchDataComputationSumIfFunction)
    	{
    		SearchDataComputationSumIfFunction sumFunc=((SearchDataComputationSumIfFunction)func);
    		// Only a non-empty other sum is folded in; if this sum is still empty, it takes the
    		// other's value.
    		if (!Double.isNaN(sumFunc.sum))
    		{
    			if (Double.isNaN(sum))
    				sum=sumFunc.sum;
    			else
    				sum+=sumFunc.sum;
    		}
    	}
    }
    
}
