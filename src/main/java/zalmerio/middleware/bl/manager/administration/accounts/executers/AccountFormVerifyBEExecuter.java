package zalmerio.middleware.bl.manager.administration.accounts.executers;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import org.apache.log4j.Logger;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.VerifyFormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.DBDriversHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount;

/**
 * <pre>
 * This business executer is responsible of verifying an account form.
 * 
 * The path parameter and the accountType parameter are retrieved from the
 * sourceType parameter.
 * 
 * Example:
 * 
 * Given that sourceType is equal to {"clazz":"zalmerio.eye.plugin.ZalmeRioPlugin","pagePath":"primary","version":1.0,"defaultSortFactor":0}
 * 
 * This results in the path parameter being set to the plugin's account form path
 * and the accountType being set to plugin.
 * 
 * A account type could be either a default type or plugin type,
 * which is relevant to both the user interface and the business logic.
 * 
 * </pre>
 * 
 */
public class AccountFormVerifyBEExecuter extends VerifyFormBEExecuter
{
	/**
	 * Log4J logger
	 */
	private static final Logger log = Logger.getLogger(AccountFormVerifyBEExecuter.class);
	
	protected String accountType = null;
	protected String accountId = null;
	private String sourceType = null;
	protected String groupType = null;
	
	@Override
	public void init(BERequest request) throws Exception 
	{
		// The parent init runs first so that request parameters, including sourceType, accountId
		// and groupType, are already bound when they are read below.
		super.init(request);
		if(sourceType!=null)
		{
			// A sourceType that parses as a plugin key selects the plugin branch; any other value
			// is treated as a plain type name such as "db".
			PluginKey pluginKey = PluginKey.createKeyFromJsonString(sourceType);
			if(pluginKey!=null)
			{
				// Define the plugin path
				String path = null;
				try 
				{
					path = PluginManager.getInstance().getPluginFormPath(ZalmeRioModuleType.ACCOUNT, pluginKey);
				} 
				catch (Exception e) 
				{
					// A plugin whose form path cannot be resolved fails init with the plugin key
					// in the message, instead of going on with a null path.
					throw new MiddlewareMissingResourceException("Could not locate plugin account form (plugin key: " + pluginKey.toString() + ")", e);
				}
				setResourcePath(true); // The plugin path is relative to the classloader
				setAccountType("plugin"); // Set to general plugin such that we can query query from the AccountsHandler 
				setPath(path);
				// The raw JSON key is stored back so that getResultObject can rebuild the
				// PluginKey on the loaded PluginAccount.
				setSourceType(sourceType); // Set the source type to the key, this is really important for the account loading
			}
			else 
			{
				// Search for the default type path
				if("db".equals(sourceType)){
					// An existing db account may arrive without groupType; its driver type is then
					// looked up from the account id.
					if(groupType == null && accountId != null) {
						DBDriversHandler dbDriversHandler = new DBDriversHandler();
						groupType = dbDriversHandler.getDbTypeFromAccountId(getUserContext(), accountId);
					}
					if(groupType == null) {
						throw new MiddlewareException("Group type is null, please supply a suitable group type."); 
					}
					// groupType is joined into a resource path, so a value holding a path
					// separator or NUL is rejected before the path is built.
					if(!isPlainName(groupType)) {
						throw new MiddlewareException("Illegal group type, please supply a suitable group type.");
					}
					// For example, groupType "mysql" gives the path
					// "administration/accounts/type/db/mysql.json".
					setPath("administration/accounts/type/db/" + groupType + ".json");
					setAccountType("db");
				}else{
					// The same separator and NUL check applies to plain source types, since they
					// too become part of the file path.
					if(!isPlainName(sourceType)) {
						throw new MiddlewareException("Illegal source type, please supply a suitable source type.");
					}
					setPath("administration/accounts/type/" + sourceType + ".json");
					setAccountType(sourceType);
				}
			}	
		}
		else 
		{
			// Error, illegal state
			throw new MiddlewareException("Source type is null, please supply a suitable source type.");
		}
		
	}
	
	/**
	 * True only when the name holds no '/', '\\' or NUL character; an empty name passes.
	 */
	private static boolean isPlainName(String name) {
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}
	
	@Override 
	public AuditMessage getAuditMessage(){
		return NO_AUDIT;
	}
	
	@Override
	protected Object getResultObject() {
		AccountsHandler handler = new AccountsHandler();
		if(accountType!=null) {
			try {
				Account account = handler.getAccountByType(accountType);
				// Only plugin accounts carry a plugin key; every other account type is returned
				// unchanged.
				if(((account instanceof PluginAccount)) && getSourceType()!= null) {
					((PluginAccount) account).setPluginKey(PluginKey.createKeyFromJsonString(sourceType));
				}
				return account;
			} catch (Exception e) {
				log.error("Unable to get account from id [" + accountId + "]" , e);
				return null;
			}
		}

		return null;
	}

	@Override
	protected boolean verifyResult(Object obj) throws Exception {
		AccountsHandler handler = new AccountsHandler();
		if(obj != null){
			Account acc = (Account)obj;
			// An empty accountId is treated as absent, so the account keeps whatever id it already
			// has.
			if(accountId != null && accountId.length() > 0) {
				acc.setId(accountId);
			}
			
			// A null id means the account is new, so the name must be unique before it is
			// verified.
			if(acc.getId() == null){
				//a new account is added, thereby we shall check that there is no other account with the same name 
				if(handler.checkIfAccountsHaveTheSameName(acc, handler)){
					throw new MiddlewareException("Account name '" + acc.getName() + "' already exists. Please enter a different account name.");
				}
			}

			return handler.verifyAccount(getUserContext(), acc, false);
		}
		
		// A null result object means no account could be built from accountType.
		throw new Exception("Account type was not supplied");
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	
	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
	@Override
	protected String getVerificationDetails(){
		return "AccountType="+(getAccountType()==null ? "" : getAccountType())+" , accountId="+(getAccountId()==null ? "" : getAccountId());
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}
	
}
