/*
 * Copies the account id between this object and a SimpleLogBrowserBuilder. An
 * IllegalArgumentException from the builder for an unknown account is turned into a
 * MiddlewareMissingResourceException.
 */
package zalmerio.middleware.bl.manager.addata.logparams;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.addata.logic.LogParamsSection;

public class ConnectionDataParams implements LogParamsSection {

	protected static final Logger log = Logger.getLogger(ConnectionDataParams.class);
	
	// The account id
	String accountId;
	
	@Override
	public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception {
		// A null or empty id, as StringUtil.isEmpty judges it, clears the builder account without
		// looking anything up.
		if (StringUtil.isEmpty(getAccountId())){
			builder.setBuilderAccount((String)null);
		}else{
			try{
				builder.setBuilderAccount(getAccountId());
			}catch(IllegalArgumentException ie){
				log.error("No account was defined for account " +getAccountId(), ie);
				throw new MiddlewareMissingResourceException("No account was defined");
			}
		}
		
	}

	@Override
	public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
		setAccountId(builder.getBuilderAccountId());
	}


	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

}
