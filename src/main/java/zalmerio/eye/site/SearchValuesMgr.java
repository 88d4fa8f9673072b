/*
 * Keeps a most-recent-first history of up to ten distinct non-empty search values for one log id
 * at a time, and starts an empty history whenever a different log id is used.
 */
package zalmerio.eye.site;

public class SearchValuesMgr {
	private final int NUM_OF_HISTORY_VALS = 10;
	
	
	protected String[] searchVals = null;
	String lastLogId = null;
	
	public SearchValuesMgr()
	{
		searchVals = new String[NUM_OF_HISTORY_VALS];
	}
	
	public void addValue(String logId, String val)
	{
		// Example: adding "x" for log A and then "y" for log A gives ["y","x",...], but then
		// adding "z" for log B gives ["z"].
		if(lastLogId != null && lastLogId.equals(logId))
		{
			addValue(val);
		}
		else
		{
			lastLogId = logId;
			searchVals = new String[NUM_OF_HISTORY_VALS];
			addValue(val);
		}
		
		
		
	}
	
	private void addValue(String val)
	{
		// Null and empty values are ignored and leave the order unchanged.
		if(val == null || val.length() == 0)
			return;
		boolean valExist = false;
		int valIndex = -1;
		for(int i=0; i<searchVals.length; i++)
		{
			if(searchVals[i] == null)
				continue;
			
			if(searchVals[i].equals(val))
			{
				valExist = true;
				valIndex = i;
			}
		}
		
		if(!valExist)
		{
			// A new value shifts every slot down by one, so when all ten are filled the oldest
			// value in slot 9 is dropped.
			for(int i=searchVals.length-1; i>0; i--)
			{
				searchVals[i] = searchVals[i-1];
			}
			searchVals[0] = val;
		}
		else
		{
			
			//move the value to the top
			String temp = searchVals[valIndex];
			// A repeated value moves to the front, and only the entries above it shift down, so
			// nothing is lost.
			for(int i=valIndex; i>0; i--)
			{
				searchVals[i] = searchVals[i-1];
			}
			searchVals[0] = temp;
		}
	}
	
	public String[] getValues(String logId)
	{
		// The internal array itself is returned, including null slots, and asking with a different
		// log id clears the history.
		if(lastLogId == null)
			return searchVals;
		else if(lastLogId != null && lastLogId.equals(logId))
			return searchVals;
		else //create a new searchVals array
		{	
			lastLogId = logId;
			searchVals = new String[NUM_OF_HISTORY_VALS];
			return searchVals;
		}
			
	}
}
