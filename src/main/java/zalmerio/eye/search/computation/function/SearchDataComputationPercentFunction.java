/*
 * Outputs one "Percent" column giving the delegate function's value as a percentage of the
 * matching value in the total function carried by the final request. Both numbers are read from
 * the first cell of the first row of each function's table result model. With no delegate, or no
 * percent total in the request, the value is 100. isTotalUsed always returns true so callers
 * supply that total, and any non-null result is wrapped in SearchPercentNumber.
 */
package zalmerio.eye.search.computation.function;

import zalmerio.eye.search.computation.core.SearchPercentNumber;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchDataComputationPercentFunction
	extends SearchDataComputationDelegateColumnFunction
{
	private static final long serialVersionUID = -438449247470018057L;
	
	
	@Override
	protected SearchDataMetaColumnInfo getMetaColumnInfo()
	{
		SearchDataMetaColumnInfo result=new SearchDataMetaColumnInfo("Percent","number","");
		result.setGroupTypeKey("percent");
		return result;
	}
	
	
    /**
     * E.g. delegate 25 and total 200 give 25/200*100 = 12.5; a total of 0 or NaN gives 0, and a
     * null total or a null delegate number gives null.
     */
    protected Object getColumnDataResult(SearchDataDoFinalRequest request)
    {
    	Number result=null;
    	if (delegateFunction!=null)
    	{
			if (request!=null && request.getDirectOrTotalFunction() instanceof SearchDataComputationPercentFunction)
			{
				SearchDataComputationPercentFunction totalFunction=(SearchDataComputationPercentFunction)request.getDirectOrTotalFunction();
				Number totalNumber=getDelegateColumnNumber(totalFunction.getDelegateFunction());					
				Number delegateNumber=getDelegateColumnNumber(delegateFunction);					
				if (totalNumber!=null)					
				{
					double total=totalNumber.doubleValue();
					double del;
					if (delegateNumber==null)
						return null;
					del=delegateNumber.doubleValue();
					if (total!=0 && !Double.isNaN(total))
					{
						if (Double.isNaN(del))
							result=delegateNumber;
						result=new Double(delegateNumber.doubleValue()/(total)*100);						
					}else
						result=new Double(0);
					
				}
				
			}else
			{
				// On the direct pass, with no percent total, each value is its own whole, so the
				// result is 100.
				result=new Double(100);
			}
    			
    	}else
    		result=new Double(100);
		if (result!=null)
			result=new SearchPercentNumber(result);
    	return result;
    }
    
    /**
     * Returns null unless the function's result is a table model with at least one event whose
     * first cell is a Number.
     */
    protected Number getDelegateColumnNumber(SearchDataComputationFunction func)
    {
    	if (func==null)
    		return null;
    	SearchResultDataModel model=func.getResultModel();
    	if (model instanceof SearchResultTableDataModel)
    	{
    		SearchResultTableDataModel tableModel=(SearchResultTableDataModel)model;
    		if (tableModel.eventsCount()>0)
    		{
    			SearchResultTableDataRow row=tableModel.getRowAt(0);
    			if (row!=null)
    			{
    				Object obj=row.getValueAt(0);
    				if (obj instanceof Number)
    					return (Number)obj;    						
    			}    				
    		}
    	}
    	return null;
    }

    public boolean isTotalUsed()
    {
    	return true;
    }
    
    public void printData(StringBuffer buffer,String prefix)
    {
    	buffer.append(prefix+" percent { \n");
    	if (delegateFunction!=null)
    		delegateFunction.printData(buffer,prefix+"\t");
    	buffer.append(prefix+"}\n");
    }
}
