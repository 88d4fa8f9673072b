/*
 * Execution context holding the requester type as an int, which is Integer.MIN_VALUE both
 * initially and after reset. clone makes a shallow copy and returns null if cloning fails.
 */
package zalmerio.eye.search.context;

import org.apache.log4j.Logger;

public class SearchExecutionContext implements Cloneable
{
	protected static final Logger log = Logger.getLogger(SearchExecutionContext.class);
	
	protected int requesterType = Integer.MIN_VALUE;
	
	/////////////////////// methods
	public void reset()
	{
		requesterType = Integer.MIN_VALUE;
	}
	
	@Override
	public Object clone()
	{
		SearchExecutionContext result = null;
		
		try
		{ 
			// Object.clone copies the int field, so the clone and the original change
			// independently.
			result = (SearchExecutionContext) super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			log.error("Failed to clone execution context", e);
		}
		
		return result;
	}
	
	// get/set
	public int getRequesterType()
	{
		return requesterType;
	}

	public void setRequesterType(int requesterType)
	{
		this.requesterType = requesterType;
	}
}
