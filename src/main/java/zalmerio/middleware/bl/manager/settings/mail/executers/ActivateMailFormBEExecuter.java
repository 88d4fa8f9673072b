/*
 * Serves the email configuration form stored at "administration/tasks/conf/emailconf.json". Its
 * use is tagged with the same configuration-change audit message as the mail save executer.
 */
package zalmerio.middleware.bl.manager.settings.mail.executers;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;

public class ActivateMailFormBEExecuter extends FormBEExecuter
{
	private final static String FORM_RELATIVE_PATH= "administration/tasks/";
	
	@Override
	public AuditMessage getAuditMessage() 
	{
		return new AuditMessage("Save mail settings",  AuditActionType.CHANGE , AuditActionContext.CONFIGURATION);
	}

	public ActivateMailFormBEExecuter() 
	{
		path = FORM_RELATIVE_PATH + "conf/emailconf.json";
	}
		
}
