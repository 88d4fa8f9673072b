package zalmerio.eye.automation.tasks;

/**
 * Generic task filter
 * Accept tasks according to their type
 */
public class GenericTaskFilter implements TaskFilter 
{
	//==========================================
	// PROTECTED MEMBERS
	//==========================================
	/**
	 * The type of accepted tasks
	 */
	protected String filterType = null;
	

	
	//==========================================
	// CONSTRUCTOR
	//==========================================
	/**
	 * Constructor
	 * @param filterType the type of tasks to be accepted
	 */
	public GenericTaskFilter (String filterType) {
		// Stored as given; a null type makes every isAccepted call return false.
		this.filterType = filterType;
	}

	
	//==========================================
	// PUBLIC METHODS
	//==========================================
	/**
	 * Returns whether the task is of the accepted type
	 */
	@Override
	public boolean isAccepted (XpoTask task) {
		// Exact, case-sensitive match; a task whose type is null throws a NullPointerException
		// here.
		return task.getType().equals(filterType);
	}
}
