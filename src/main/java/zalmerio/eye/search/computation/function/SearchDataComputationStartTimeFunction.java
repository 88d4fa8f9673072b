/*
 * Reports a start timestamp set through setStartTime as one "Start Time" number column, and gives
 * null while it is still -1, its unset value. It declares itself a merge function, and merging is
 * left to the superclass.
 */
package zalmerio.eye.search.computation.function;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataComputationStartTimeFunction
	extends SearchDataComputationColumnFunction
{
	
	private static final long serialVersionUID = 7101535175187837235L;
	
	protected long startTime=-1;
    protected Object getColumnDataResult()
    {
    	return startTime==-1?null:new Long(startTime);
    }

    
    protected SearchDataMetaColumnInfo getMetaColumnInfo()
    {
    	return new SearchDataMetaColumnInfo("Start Time","number","");
    }

	public boolean isMergeFunction()
	{
		return true;
	}
	
    public void mergeFunction(SearchDataComputationFunction func) throws Exception
    {
    	super.mergeFunction(func);
    }
    
    public long getStartTime()
    {    	
    	return startTime;
    }

    public void setStartTime(long startTime)
    {
    	this.startTime=startTime; 
    }
}
