package zalmerio.eye.search.context;

import org.apache.log4j.Logger;

/**
 * Base context for a search component with two reset flags; resetNewRun and resetUpdateView call
 * dispose when their flag is set. dispose does nothing here, so subclasses decide what a reset
 * releases. clone gives a shallow copy that shares the logger and any referenced objects.
 */
public class SearchComponentContext implements Cloneable
{
	protected Logger log = Logger.getLogger(getClass());
	
	protected boolean newRunReset = false;
	protected boolean resetUpdateView = false;

	//////////////////////// methods
	@Override
	public Object clone()
	{
		SearchComponentContext result = null;
		
		try
		{ 
			result = (SearchComponentContext) super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			// On failure the error is logged and clone returns null instead of throwing.
			log.error("Failed to clone search computation context", e);
		}
		
		return result;
	}
	
	public boolean isNewRunReset()
	{
		return newRunReset;
	}

	public void setNewRunReset(boolean newRunReset)
	{
		this.newRunReset = newRunReset;
	}

	/** disposes the context if a new run reset is requested */
	public boolean resetNewRun()
	{
		// The flag is not cleared after disposing, so each further call disposes again until it is
		// set back to false.
		if(isNewRunReset())
		{
			dispose();
			
			return true;
		}
	
		return false;
	}
	
	/** disposes the context if an update view reset is requested */
	public boolean resetUpdateView()
	{
		if(isResetUpdateView())
		{
			dispose();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Empty hook; overriding it defines what both reset methods release.
	 */
	public void dispose()
	{
		
	}

	public boolean isResetUpdateView()
	{
		return resetUpdateView;
	}

	public void setResetUpdateView(boolean resetUpdateView)
	{
		this.resetUpdateView = resetUpdateView;
	}
}
