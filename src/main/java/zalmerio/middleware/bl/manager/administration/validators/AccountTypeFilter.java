/*
 * Accepts an object only when it is an Account whose type equals the type given at construction;
 * any other object, null included, is rejected.
 */
package zalmerio.middleware.bl.manager.administration.validators;

import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;
import zalmerio.middleware.bl.manager.administration.pojo.Account;

public class AccountTypeFilter implements ModelFilter {

	private String type;
	
	public AccountTypeFilter(String type) {
		this.type=type;
	}
	@Override
	public boolean filter(Object dataFilter) {
		boolean result =false;
		if(dataFilter instanceof Account ){
			Account acc = (Account)dataFilter;
			// Comparison is case-sensitive, and a null filter type matches nothing because
			// equals(null) is false.
			if(acc.getType().equals(type)){
				result=true;
			}
		}
		return result;
	}

}
