/*
 * Combines several validators into one. validate and isValid walk the array in order and,
 * depending on validFromAll, either require every validator to pass or stop at the first that
 * passes. The user name and display name come from the first DetailsValidator giving a non-empty
 * answer, while groups are gathered from all of them. Principal searchers and realm users are
 * taken from the nested validators that support them.
 */
package zalmerio.eye.jaas.base;

import java.util.ArrayList;

import javax.security.auth.callback.CallbackHandler;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.DetailsValidator;
import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.RealmValidator;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.search.PrincipalSearcher;

public class MultiValdiator extends AbstractZalmerioValidator implements RealmValidator
{
	/**
	 * The array starts empty, so with no validators validate and isValid return validFromAll
	 * itself: true when all must pass, false when one is enough.
	 */
	protected Validator[] validators =new Validator[]{};
	protected boolean validFromAll = false;
	// * @see zalmerio.eye.jaas.Validator#validate(javax.security.auth.callback.CallbackHandler)
	public boolean validate(CallbackHandler callbackHandler) {
		// Stops early: when all must pass, the first failure returns false; otherwise the first
		// success returns true, and later validators are not called. For example, with results
		// [false, true, false] in any-mode, the third validator never runs.
		boolean result = validFromAll;
		for (int i=0;i<validators.length;i++)
		{
			boolean valid = validators[i].validate(callbackHandler);
			if (validFromAll)
			{
				if (!valid)
				{
					return false;
				}
			}
			else
			{
				if (valid)
				{
					return true;
				}
			}
		}
		return result;
	}
	/*
	 * (non-Javadoc)
	 * @see zalmerio.eye.jaas.Validator#isValid()
	 */
	public boolean isValid() {
		boolean result = validFromAll;
		for (int i=0;i<validators.length;i++)
		{
			boolean valid = validators[i].isValid();
			if (validFromAll)
			{
				if (!valid)
				{
					return false;
				}
			}
			else
			{
				if (valid)
				{
					return true;
				}
			}
		}
		return result;
	}
	
	
	public String getUserName() {
		// Starts from the inherited username field, but each DetailsValidator's answer overwrites
		// it, so that field is returned only when no DetailsValidator is present.
		String result = username;
		for (int i=0;i<validators.length;i++)
		{
			if (validators[i] instanceof DetailsValidator)
			{
				result = ((DetailsValidator)validators[i]).getUserName();
				if (result != null && result.length() > 0)
				{
					return result;
				}
				
			}
		}
		return result;
	}
	
	public String getDisplayName() {
		String result = null;
		for (int i=0;i<validators.length;i++)
		{
			if (validators[i] instanceof DetailsValidator)
			{
				// A validator is asked for its display name only when it also reports a non-empty
				// user name.
				result = ((DetailsValidator)validators[i]).getUserName();
				if (result != null && result.length() > 0)
				{
					result = ((DetailsValidator)validators[i]).getDisplayName();
				}
				if (result != null && result.length() > 0)
				{
					return result;
				}
				
			}
		}
		return result;
	}
	

	public String[] getAssociatedGroups() {
		// Groups from all DetailsValidators are joined in order with duplicates kept; the method
		// returns null rather than an empty array when there are none.
		ArrayList list = new ArrayList();
		for (int i=0;i<validators.length;i++)
		{
			if (validators[i] instanceof DetailsValidator)
			{
				String[] result = ((DetailsValidator)validators[i]).getAssociatedGroups();
				if (result != null && result.length > 0)
				{
			    	for (int j=0;j<result.length;j++)
			    	{
			    		list.add(result[j]);
			    	}
				}
				
			}
		}
		return list.size()==0?null:(String[])list.toArray(new String[list.size()]);
	}
	
	public Validator[] getValidators() {
		return validators;
	}
	
	public void setValidators(Validator[] validators) {
		this.validators = validators;
	}
	
	public boolean isValidFromAll() {
		return validFromAll;
	}
	/**
	 * if true then validation success if true from all validators <br>
	 * if false then validation success if true from one validators of the validators
	 * @param validFromAll
	 */
	public void setValidFromAll(boolean validFromAll) {
		this.validFromAll = validFromAll;
	}

	/*
	 * (non-Javadoc)
	 * @see zalmerio.eye.jaas.base.AbstractZalmerioValidator#createPrincipalSearcher()
	 */
	public PrincipalSearcher createPrincipalSearcher() {
		ArrayList list = new ArrayList();
		for (int i=0;i<validators.length;i++)
		{
			if (validators[i] instanceof AbstractZalmerioValidator)
			{
				 PrincipalSearcher searcher= ((AbstractZalmerioValidator)validators[i]).createPrincipalSearcher();
				 if (searcher != null)
				 {
					 list.add(searcher);
				 }			
			}
		}
		// A single searcher is returned as is; only two or more are wrapped in a
		// MultiPrincipalSearcher.
		if (list.size() == 0)
		{
			return null;
		}
		else if (list.size() == 1)
		{
			return (PrincipalSearcher)list.get(0);
		}
		else
		{
			return new MultiPrincipalSearcher((PrincipalSearcher[])list.toArray(new PrincipalSearcher[list.size()]));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see zalmerio.eye.jaas.RealmValidator#getUser(zalmerio.eye.jaas.Realm)
	 */
	public ZalmerioUser getUser(Realm realm) 
	{
		// The first non-null user from a nested RealmValidator is returned.
		for (int i=0;i<validators.length;i++)
		{
			if (validators[i] instanceof RealmValidator)
			{
				ZalmerioUser user= ((RealmValidator)validators[i]).getUser(realm);
				if (user != null)
				{
					return user;
				}
			}
		}
		return null;
	}

}
