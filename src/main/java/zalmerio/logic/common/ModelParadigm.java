package zalmerio.logic.common;

/**
 * The ModelParadigm is the basic class of the logic paradigm
 */
public abstract class ModelParadigm extends LogicEntity
{
    /**
     * Holds a SystemState code; 0 matches none of the defined codes.
     */
    protected int systemState = 0;

    protected Object UIObject;
	
	public ModelParadigm()
	{
	}
	
	/**
	 * Copies name, description and UI object by reference; the id is not copied.
	 */
	protected void setInfo( ModelParadigm paradigm )
	{
	    setName( paradigm.getName() );
	    setDescription( paradigm.getDescription() );
	    setUIObject( paradigm.getUIObject() );
	}

    /**
     * @return Returns the systemState.
     */
    public int getSystemState()
    {
        return systemState;
    }

    /**
     * @param systemState The systemState to set.
     */
    public void setSystemState( int systemState )
    {
        this.systemState = systemState;
    }
    
    /**
     * Only ARCHIVED_STATE counts as deleted; ARCHIVED_AND_ERROR_STATE does not.
     */
    public boolean isDeleted()
    {
        return systemState == SystemState.ARCHIVED_STATE;
    }

    /**
     * @return Returns the UIObject.
     */
    public Object getUIObject() {
        return UIObject;
    }
    /**
     * @param object The UIObject to set.
     */
    public void setUIObject(Object object) {
        UIObject = object;
    }
}
