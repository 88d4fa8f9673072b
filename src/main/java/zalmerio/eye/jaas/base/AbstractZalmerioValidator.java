package zalmerio.eye.jaas.base;

import zalmerio.eye.jaas.DetailsValidator;
import zalmerio.eye.jaas.search.PrincipalSearcher;

/**
 * Represents abstract zalmerio validator. 
 *
 */
public abstract class AbstractZalmerioValidator implements DetailsValidator
{
    /**
     * User Name from the callback handler value or validator details.
     */
    protected String username;  
    
    /**
     * Read by MultiValdiator only from the first sub validator that has a non-empty user name.
     */
    protected String displayName;
    
    /**
     * User Groups from callback handler value .
     */
    protected String[] associatedGroups;
    /**
     * Did the validator validate correctly.
     */
    protected boolean isValidate = false;
    
    public String getUserName() 
    {
        return username;
    }
    
    public String[] getAssociatedGroups() 
    {
        return associatedGroups;
    }

    public boolean isValid() 
    {
        return isValidate;
    }
    
    /**
     * Create principal searcher for user\groups search.
     * @return the principal searcher object or null.
     */
    public PrincipalSearcher createPrincipalSearcher()
    {
        // Subclasses that can search override this. A null result means MultiValdiator leaves this
        // validator out of the combined searcher.
        return null;
    }

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
}
