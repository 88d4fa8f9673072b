/*
 * Averages the values the inherited column lookup hands to processData, keeping a running sum and
 * count. Numbers count by their double value, Dates by epoch milliseconds and Strings through
 * convertToNumber; a NaN result is skipped, while any other non-null type adds 0 and is counted.
 */
package zalmerio.eye.search.computation.function;

import java.util.Date;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationAvgFunction extends SearchDataComputationColumnFunction {

	private static final long serialVersionUID = 8527437519364113744L;

	protected double sum = 0;
	protected double count = 0;
	
	public void processData(Object data)
	{
		if ( data == null ) return;
		
		double dataNum = 0;
		
		//convert to Number
		if ( data instanceof Number )
		{
			dataNum =((Number)data ).doubleValue();
		}else if ( data instanceof String)
		{
			dataNum = convertToNumber((String)data);
		}else if ( data instanceof Date)
		{
			dataNum = ((Date)data).getTime();
		}
		
		if (!Double.isNaN(dataNum))
		{
			sum += dataNum;
			count++;
		}
		
	}	

	
	  /**
	   * With values 2 and "4", sum 6 and count 2 give 3.0. When nothing was counted, the default
	   * value is returned if empty data is ignored, and 0.0 otherwise.
	   */
	  protected  Object getColumnDataResult()
      {
    	  if (count == 0)
          {
    		  if ( isIgnoreEmptyData())
    			return getDefaultValue();
    		
    		return new Double(0);  
          }
    	  
    	  double result = (sum / count);
    	  return new Double(result);
        }

      protected SearchDataMetaColumnInfo getMetaColumnInfo()
      {
          SearchDataMetaColumnInfo result = new SearchDataMetaColumnInfo("Avg","number","");
          
          result.setGroupTypeKey(createGroupKeyWithColumn("simplefunc"));
          
          return result;
      }
  
    

    public boolean isMergeFunction()
    {
    	return true;
    }
    
    public void mergeFunction( SearchDataComputationFunction func ) throws Exception
    {
    	super.mergeFunction(func);
    	
    	if ( func instanceof SearchDataComputationAvgFunction)
    	{
    		SearchDataComputationAvgFunction avgFunc = (SearchDataComputationAvgFunction)func;
    		
    		// Adds the other function's raw sum and count, so merging sum 6 and count 2 with sum
    		// 10 and count 3 gives 3.2, not the mean of the two averages.
    		sum = sum += avgFunc.sum;
    		count = count += avgFunc.count;    		
    	}   	
    }
    
    

}
