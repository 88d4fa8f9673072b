/*
 * Averages only the events the inherited filter accepts, with the same sum-and-count rules as the
 * plain average: Numbers by value, Dates as epoch milliseconds, Strings through convertToNumber,
 * and NaN skipped.
 */
package zalmerio.eye.search.computation.function;

import java.util.Date;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationAvgIfFunction extends SearchDataComputationColumnIfFunction {

	private static final long serialVersionUID = -8096211288153823668L;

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
			dataNum =convertToNumber((String)data);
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
	   * With nothing counted, the default value is returned when empty data is ignored, else 0.0;
	   * because processEmptyEvent clears that flag, an empty event forces 0.0.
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

      /**
       * The group key is "simplefunc", followed by an underscore and the first column's name when
       * columns are set.
       */
      protected SearchDataMetaColumnInfo getMetaColumnInfo()
      {
          SearchDataMetaColumnInfo result = new SearchDataMetaColumnInfo("AvgIf","number","");
          
          result.setGroupTypeKey(createGroupKeyWithColumn("simplefunc"));

          return result;
      }
  
    
    public void mergeFunction( SearchDataComputationFunction func ) throws Exception
    {
    	super.mergeFunction(func);
    	
    	if ( func instanceof SearchDataComputationAvgIfFunction)
    	{
    		SearchDataComputationAvgIfFunction avgIfFunc = (SearchDataComputationAvgIfFunction)func;
    		
    		// Merging adds the raw sums and counts of another AvgIf, so the combined mean weights
    		// each part by its count.
    		sum = sum += avgIfFunc.sum;
    		count = count += avgIfFunc.count;    		
    	}   	
    }
    
    

}
