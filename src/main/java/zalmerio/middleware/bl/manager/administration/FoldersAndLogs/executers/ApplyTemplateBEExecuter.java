/*
 * Applies a template to the selected logs through the site administrator. When at least one log
 * changed, it returns a CONFIRM popup with a localized message about the count; otherwise it
 * returns true. logsIds must be non-empty before the call. templateId is passed through as given.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import java.util.HashSet;
import java.util.List;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.SiteAdministrator;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.dictionary.ZalmeRioDictionary;
import zalmerio.middleware.bl.commons.popup.pojo.PopupModel;
import zalmerio.middleware.bl.commons.popup.pojo.PopupType;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

public class ApplyTemplateBEExecuter extends BEExecuter {
	
	private static final String MESSAGE_KEY = "manager.popup.apply.template.confirm.msg";
	
	private List<String> logsIds;
	private String templateId;

	@Override
	protected Object executeProcess() throws Exception {
		
		// Rejects both a null list and an empty one before the administrator is reached.
		if(logsIds == null || logsIds.size() == 0)
		{
			throw new MiddlewareException("Can not apply template. no logs were selected");
		}
		
		//getting SM admin instance
		SiteAdministrator sm =SiteManagment.getAdminInstance();
		//apply template action 
		
		int numberOfLogsChanged = sm.applyTemplateToLogs(templateId, new HashSet<String>(logsIds),getUserContext());
		
		//creating popup model
		PopupModel popupModel = new PopupModel();
		//if any logs changed, send the message back to the UI telling how many logs changed, so 
		//it will show the message to the user using the popup
		if (numberOfLogsChanged > 0) {
			// The popup is built only on this branch, so a plain true return carries no message.
			popupModel.setPopupType(PopupType.CONFIRM);
			ZalmeRioDictionary zalmeRioDictionary = userData.getLocalizationService().getZalmeRioDictionary();
			// Exactly one change gives "log", and any other count gives "logs": 1 gives "log", 3
			// gives "logs".
			String logsStr = (numberOfLogsChanged == 1) ? "log" : "logs";
			// The phrase gets the changed count, the word and the selected count, for example 2,
			// "logs", 5. The selected count is the list size, which counts duplicate ids that the
			// HashSet passed to applyTemplateToLogs collapses.
			String popupMsg = zalmeRioDictionary.getDictionaryPhrase(MESSAGE_KEY,numberOfLogsChanged, logsStr, logsIds.size());
			popupModel.setMessage(popupMsg);
			return popupModel;
		}
		
		return true;
	}

	public List<String> getLogsIds() {
		return logsIds;
	}

	public void setLogsIds(List<String> logsIds) {
		this.logsIds = logsIds;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
	
	

}
