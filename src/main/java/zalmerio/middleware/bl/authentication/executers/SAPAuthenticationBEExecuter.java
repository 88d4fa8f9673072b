/*
 * Answers an SAP agent authentication request. If SAP authentication is enabled by configuration,
 * it returns a result marked as allowed to execute; otherwise it throws MiddlewareException.
 */
package zalmerio.middleware.bl.authentication.executers;

import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.middleware.bl.authentication.pojo.SapAuthenticationResult;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

public class SAPAuthenticationBEExecuter extends BEExecuter{
	
	/**
	 * Read once per instance when it is constructed, from
	 * externalAgents.authentication.enabled.sap, with true as the default value.
	 */
	protected boolean enabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("externalAgents.authentication.enabled.sap", true);
	private JSONObject initRequest = null;
	
	public SAPAuthenticationBEExecuter(JSONObject initRequest) {
		this.initRequest = initRequest;
	}
	
	@Override
	protected Object executeProcess() throws Exception {	
		if(!enabled)
			throw new MiddlewareException("No valid license for SAP agent");
		// No check beyond the enabled flag is made, so every call on an enabled instance yields
		// canExecute true.
		SapAuthenticationResult authenticationResult = new SapAuthenticationResult();
		authenticationResult.setCanExecute(true);
		return authenticationResult;
	}

	@Override
	public AuditMessage getAuditMessage() throws AuditException {
		return new AuditMessage("authenticating sap", AuditActionType.GENERAL,
				AuditActionContext.AUTHENTICATION);
	}
}
