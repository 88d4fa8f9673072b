/*
 * Sums values fed to processData: Numbers as they are, strings through convertToNumber, and Dates
 * as epoch milliseconds. A sum of NaN means nothing has been added yet, which lets an empty result
 * be told apart from a real total of 0. Any other non-null type adds 0 but still ends the empty
 * state.
 */
package zalmerio.eye.search.computation.function;

import java.util.Date;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationSumFunction
	extends SearchDataComputationColumnFunction
{

    private static final long serialVersionUID = -7488061585227035978L;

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
    	if (!Double.isNaN(dataNum))
    	{
    		if (Double.isNaN(sum))
    			sum=0;
    		sum+=dataNum;
    	}
    }

    protected Object getColumnDataResult()
    {
    	// With nothing summed, the result is null when empty data is ignored, otherwise 0.
    	return Double.isNaN(sum)?(isIgnoreEmptyData()?null:new Double(0)):(new Double(sum));
    }

    
    protected SearchDataMetaColumnInfo getMetaColumnInfo()
    {
    	SearchDataMetaColumnInfo result=new SearchDataMetaColumnInfo("Sum","number","");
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
    	if (func instanceof SearchDataComputationSumFunction)
    	{
    		SearchDataComputationSumFunction sumFunc=((SearchDataComputationSumFunction)func);
    		// A side that is still NaN contributes nothing, so merging two empty sums leaves this
    		// one empty.
    		if (!Double.isNaN(sumFunc.sum))
    		{
    			if (Double.isNaN(sum))
    				sum=sumFunc.sum;
    			else
    				sum+=sumFunc.sum;
    		}
    	}
    }
    
    public void printData(StringBuffer buffer,String prefix)
    {
    	// Prints the name of the first column only, and prints NaN while the sum is empty.
    	buffer.append(prefix+"sum "+columnsInfo[0].getColumnName()+" = "+sum+"\n");
    }
}
