package zalmerio.eye.jaas.base;

import java.util.ArrayList;

import javax.security.auth.callback.CallbackHandler;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.DetailsValidator;
import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.RealmValidator;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.search.PrincipalSearcher;

/**
 * {@link Validator} implementation that contains several other validators and their status
 *
 */
public class MultiValdiator extends AbstractZalmerioValidator implements RealmValidator
{
    protected Validator[] validators=new Validator[0];
    protected boolean validFromAll = false;
   
    /**
     * Validate entry method. Looping on all the sub validators and checking if at least one, or all, is valid.
     * Allow fast exit depend on strategy.
     * @return true if at least one is valid (if strategy = OR), or all are valid ( if strategy = AND).
     */
    public boolean validate(CallbackHandler callbackHandler) 
    {
        // default strategy[valid from all sub validators].
        boolean result=validFromAll;
        boolean valid;
        
       
        // start loop over all the sub validators.
        for(int i=0;i<validators.length;i++)
        {
        	// validate.
            valid = validators[i].validate(callbackHandler);
            
            // if all required?
            if(validFromAll)
            {
            	// if already failed, return false, else- result == true (no fail yet..).
                if(!valid)return false;
            }
            else
            {
            	// If at least one is valid - return true immediately.
                if(valid)return true;
            }
        }
        
        return result;
    }

    /**
     * @return state from all validators using the strategy.
     */
    public boolean isValid() 
    {
        boolean result=validFromAll;
        boolean valid;
        
        for(int i=0;i<validators.length;i++)
        {
            valid = validators[i].isValid();
            
            if(validFromAll)
            {
                if(!valid)return false;
            }
            else
            {
                if(valid)return true;
            }
        }
        return result;
    }

    /**
     * User name of the first none empty user from all the sub validators (if they are instanceof {@link DetailsValidator})
     * @return user name
     */
    public String getUserName() 
    {
        // The own username is returned only when no sub validator is a DetailsValidator.
        // Otherwise, if all names are empty, the last one read is returned.
        String result = username;
        
        for(int i=0;i<validators.length;i++)
        {
            if(validators[i] instanceof DetailsValidator)
            {
                result = ((DetailsValidator)validators[i]).getUserName();
                if(result!=null && result.length()>0)
                {
                	return result;
                }
            }
        }
        
        return result;
    }

    /**
     * Display name of the first sub validator with a none empty user (if they are instanceof {@link DetailsValidator})
     * @return display name
     */
    public String getDisplayName()
    {
        String result = null;
        
        for(int i=0;i<validators.length;i++)
        {
            if(validators[i] instanceof DetailsValidator)
            {
                // The display name comes from the first sub validator with a non-empty user name.
                // That value can still be null.
                result = ((DetailsValidator)validators[i]).getUserName();
                if(result!=null && result.length()>0)
                {
                    return ((DetailsValidator)validators[i]).getDisplayName();
                }
            }
        }
        
        return result;
    }

    /**
     * associated groups from all the sub validators (if they are instanceof {@link DetailsValidator})
     * @return associated groups
     */
    public String[] getAssociatedGroups() 
    {
        // Groups are concatenated in validator order, and duplicates are kept. The result is null
        // rather than an empty array when there are no groups.
        ArrayList list = new ArrayList();
        String[] result;

        for(int i=0;i<validators.length;i++)
        {
            if(validators[i] instanceof DetailsValidator)
            {
                result = ((DetailsValidator)validators[i]).getAssociatedGroups();
                
                if(result!=null && result.length>0)
                {
                    for(int j=0;j<result.length;j++)
                    {
                        list.add(result[j]);
                    }
                }
            }
        }
        
        return list.size()==0?null:(String[])list.toArray(new String[list.size()]);
    }

    public Validator[] getValidators() 
    {
        return validators;
    }

    public void setValidators(Validator[] validators) 
    {
        this.validators = validators;
    }

    public boolean isValidFromAll() 
    {
        return validFromAll;
    }

    public void setValidFromAll(boolean validFromAll) 
    {
        this.validFromAll = validFromAll;
    }

    /**
     * Only AbstractZalmerioValidator subclasses are asked for a searcher. The result is null, a
     * single searcher, or a MultiPrincipalSearcher, as in the factory.
     */
    public PrincipalSearcher createPrincipalSearcher()
    {
        ArrayList list = new ArrayList();
        PrincipalSearcher searcher;
        
        for(int i=0;i<validators.length;i++) 
        {
            if(validators[i] instanceof AbstractZalmerioValidator)
            {
                searcher = ((AbstractZalmerioValidator)validators[i]).createPrincipalSearcher();
                
                if(searcher!=null)
                {
                    list.add(searcher);
                }
            }
        }
       
        
        if(list.size()==0)
        {
            return null;
        }
        if(list.size()==1)
        {
            return (PrincipalSearcher)list.get(0);
        }
            
        return new MultiPrincipalSearcher((PrincipalSearcher[])list.toArray(new PrincipalSearcher[list.size()]));
    }
    
    /**
     * Returns the first non-null user from a RealmValidator in array order.
     */
    public ZalmerioUser getUser(Realm realm)
    {
    	for(int i=0;i<validators.length;i++)
    	{
    		if(validators[i]instanceof RealmValidator)
    		{
    			ZalmerioUser zalmerioUser = ((RealmValidator)validators[i]).getUser(realm);
    			if(zalmerioUser!=null)
    				return zalmerioUser;
    		}
    	}
    	
    	return null;
    }
}
