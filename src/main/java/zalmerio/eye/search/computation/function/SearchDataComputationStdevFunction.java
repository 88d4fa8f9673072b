/*
 * Computes the population standard deviation of values streamed through processData, keeping a
 * count, a running mean and q, the sum of squared deviations. After each update, variance holds
 * sqrt(q/count). Numbers are used as they are, strings are parsed, and unparseable strings are
 * skipped. Any other non-null type counts as 0. mergeFunction combines partial results from other
 * instances, so data split across instances and then merged gives the same q as a single pass.
 */
package zalmerio.eye.search.computation.function;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationStdevFunction
	extends SearchDataComputationColumnFunction
{

	
	private static final long serialVersionUID = 5234261980295444560L;
	
	protected double variance=0;
	protected double mean=0;
	protected double q=0;
	protected double count=0;
	

    public void processData(Object data)
    {
    	// Null values are skipped and do not add to count.
    	if (data==null)
    		return;
    	double dataNum=0;
    	if (data instanceof Number)
    	{
    		dataNum=((Number)data).doubleValue();
    	}else if (data instanceof String )
    	{
    		try
    		{
    			dataNum=Double.parseDouble((String)data);
    		}catch(Exception e)
    		{
    			dataNum=Double.NaN;
    		}
    	}    		
    	
    	if (!Double.isNaN(dataNum))
    	{
    		// E.g. count 1 with mean 2, then value 4: q = 0 + 1*(4-2)^2/2 = 2, mean = 3, and
    		// variance = sqrt(2/2) = 1.
    		if (count>0)
    		{
    			// incremental update of the running mean and sum of squared deviations
    			double w=count;
    			// Each new value has weight 1 against the existing count.
    			double turW=1;
    			double xi=dataNum;
    			double qim1= q;
    			double aim1= mean;
    			// q accumulates the squared deviations from the running mean.
    			double qi= qim1 + w * Math.pow(xi - aim1, 2) / (w + turW);
    			double ai=(mean*w+dataNum*turW)/(w+turW);
    			double i=w+turW;
    			mean=ai;
    			q=qi;
    			double sd=Math.sqrt(qi/i);
    			variance=sd;
    		}else
    		{
    			variance=0;
    			mean=dataNum;
    			q=0;
    		}
    		count++;
    	}    		
    }
    

    protected Object getColumnDataResult()
    {
    	// With no values, the default value is returned when empty data is ignored, otherwise 0.
    	if (count==0)
    	{
    		if (isIgnoreEmptyData())
    			return getDefaultValue();    			
    		return new Double(0);
    	}
    	return new Double(variance);
    }

    
    protected SearchDataMetaColumnInfo getMetaColumnInfo()
    {
    	SearchDataMetaColumnInfo result=new SearchDataMetaColumnInfo("Stdev","number","");
    	result.setGroupTypeKey(createGroupKeyWithColumn("simplefunc"));
    	return result;
    }

    public boolean isMergeFunction()
    {
    	return true;
    }

    /**
     * Merging folds in the other side's count, mean and q.
     */
    public void mergeFunction(SearchDataComputationFunction func) throws Exception
    {
    	super.mergeFunction(func);
    	if (func instanceof SearchDataComputationStdevFunction)
    	{
    		SearchDataComputationStdevFunction stdevFunc=((SearchDataComputationStdevFunction)func);
    		// An empty side just takes the other side's state.
    		if (count==0 && stdevFunc.count>0)
    		{
    			count=stdevFunc.count;
    			variance=stdevFunc.variance;
    			mean=stdevFunc.mean;
    			q=stdevFunc.q;
    		}else
    		{
    			if (stdevFunc.count>0)
    			{
    			double dataNum=stdevFunc.mean;
        			double w=count;
        			double turW=stdevFunc.count;
        			double xi=dataNum;
        			double qim1= q;
        			double aim1= mean;
        			// Pairwise combination: e.g. A (count 2, mean 3, q 2) plus B (count 1, mean 6,
        			// q 0) gives q = 2 + 0 + 2*1*9/3 = 8 and mean 4, the same as one pass over 2,
        			// 4, 6.
        			double qi= qim1 + stdevFunc.q + w * turW * Math.pow(xi - aim1, 2) / (w + turW);
        			double ai=(mean*w+dataNum*turW)/(w+turW);
        			double i=w+turW;
        			mean=ai;
        			q=qi;
        			double sd=Math.sqrt(qi/i);
        			variance=sd;
        			count+=stdevFunc.count;
    			}    			
    		}
    	}
    }
    
}
