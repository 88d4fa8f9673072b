package zalmerio.eye.data.store.collection.core;

import zalmerio.config.Configuration;

/**
 * Representation of a Store Collection Adapter priority. 
 */
public class StoreCollectionPriority
{
	public final static int LOW_PRIORITY = 1;
	public final static int NORMAL_PRIORITY = 2;
	public final static int HIGH_PRIORITY = 3;
	
	protected int userPriority = NORMAL_PRIORITY;
	protected int sourcePriority = NORMAL_PRIORITY;
	
	/**
	 * The factors are read from configuration for each new instance but not used by getPriority.
	 */
	protected int userPriorityFactor = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.userPriorityFactor", 10);
	protected int sourcePriorityFactor = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.collection.sourcePriorityFactor", 1);
	
	/**
	 * One shared instance is returned for every request without a priority, so changing its values
	 * affects all of them.
	 */
	protected static StoreCollectionPriority DEFAULT_PRIORITY = new StoreCollectionPriority();
	
	/**
	 * Constructor
	 * Creates new default store collection priority.
	 */
	public StoreCollectionPriority()
	{
		
	}
	
	/**
	 * Returns the default store collection priority.
	 * @return Default priority.
	 */
	public static StoreCollectionPriority getDefaultPriority()
	{
		return DEFAULT_PRIORITY;
	}
	
	/**
	 * Returns the calculated priority.
	 * @return Priority.
	 */
	public int getPriority()
	{
		// A plain sum, so values range over 2 to 6 for the standard constants; for example HIGH
		// user with NORMAL source gives 5, and different pairs can give the same queue.
		return (userPriority + sourcePriority);
	}
	
	/**
	 * Returns the user priority.
	 * @return User priority.
	 */
	public int getUserPriority()
	{
		return userPriority;
	}
	
	/**
	 * Sets the user priority.
	 * @param userPriority New value of user priority.
	 */
	public void setUserPriority(int userPriority)
	{
		this.userPriority = userPriority;
	}

	public int getSourcePriority()
	{
		return sourcePriority;
	}

	public void setSourcePriority(int sourcePriority)
	{
		this.sourcePriority = sourcePriority;
	}
}
