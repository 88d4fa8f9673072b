package zalmerio.middleware.bl.manager.administration.accounts.executers;

import java.util.Map;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.forms.executers.FormUtil;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;

/**
 * <pre>
 * Generates an account update form.
 * This is one of the only account business functions that return forms.
 * This is done since account, are complicated objects that are managed as a whole.
 * Also, each account type is different.
 * </pre>
 * 
 *
 */
public class AccountUpdateBEExecuter extends AccountFormBEExecuter
{
	private Map<String,Object> values;

	public AccountUpdateBEExecuter(String sourceType, String groupType) {
		super(sourceType, groupType);
	}
	
	@Override
	public AuditMessage getAuditMessage(){
		return new AuditMessage("Update account"
				,AuditActionType.CHANGE,AuditActionContext.ACCOUNTS);
	}

	@Override
	protected Object getFormData() throws Exception
	{
		// Get the result object 
		Object result = getResultObject();
		
		// If a data executer exists, implying an action is associated to the form -> execute the executer to reload the data
		if(dataExecuter!=null)
		{
			// Execute the data to get accurate data 
			result = dataExecuter.execute();
		}
		
		/*
		 * Notice that the getResultObject is only require for the accounts that
		 * do not have a data executer defined.
		 */
		if(result!=null)
		{
			// Form values are merged from the supplied values map and the result object; nothing
			// is merged when no result is available.
			FormUtil.updateFormValues(getForm(), values, result, false, true);
		}
		
		return result;
	}
	
	/**
	 * This method responsible to get the bean client that implements the selected account,
	 * the account is selected by the account type.
	 * 
	 * @return - the account instance
	 */
	public Object getResultObject(){
		AccountsHandler handler = new AccountsHandler();
		if(sourceType != null){
			try {
				// For db accounts sourceType is "db", so this returns the default account of that
				// general type.
				return handler.getAccountByType(sourceType);
			} catch (Exception e) {
				log.error("Failed to create defaults account for type " + sourceType , e);
				return null;
			}
		}
		
		return null;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void setValues(Map<String, Object> values) {
		this.values = values;
	}
	
}
