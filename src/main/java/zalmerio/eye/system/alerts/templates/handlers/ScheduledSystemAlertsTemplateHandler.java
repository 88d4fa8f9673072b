/*
 * Builds one HTML digest from a list of system alerts passed in the request's extra data under
 * "systemAlerts". Each alert flagged both to send and to email that carries its own extra data
 * gets a nested template request. SystemAlertsManager renders that request, and the alert's
 * subject, creation time and content are appended as one section. Sections are separated by a
 * horizontal rule. The whole digest is stored as ALERT_CONTENT with the XPLG_HTML: prefix, so the
 * base class's substitution inserts it into HTML templates without encoding.
 */
package zalmerio.eye.system.alerts.templates.handlers;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.alerts.templates.SystemAlertsTemplateRequest;
import zalmerio.eye.system.alerts.templates.SystemAlertsTemplateResult;
import zalmerio.eye.system.alerts.templates.SystemAlertsTemplatesManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.WebUtil;

public class ScheduledSystemAlertsTemplateHandler extends SystemAlertsTemplateHandler
{
	@Override
	public void updateTemplateResult(SystemAlertsTemplateResult templateResult, SystemAlertsTemplateRequest request)
	{
		HashMap<String, Object> extraData = request.getExtraData();
		
		// When the key is missing, no ALERT_CONTENT entry is added here, and replaceStrings later
		// removes an unmatched [XPLG_ALERT_CONTENT] pattern.
		List<SystemAlert> systemAlerts = (List<SystemAlert>)extraData.get("systemAlerts");
		
		if (systemAlerts != null)
		{
			SystemAlertsManager systemAlertsManager = SystemAlertsManager.getInstance();
			SystemAlertsTemplatesManager systemAlertsTemplatesManager = SystemAlertsTemplatesManager.getInstance();
			
			StringBuffer buffer = new StringBuffer();
			
			for (int i = 0; i < systemAlerts.size(); i++)
			{
				SystemAlert systemAlert = systemAlerts.get(i);
				
				// Alerts not flagged for both sending and email are skipped without output.
				if (systemAlert.isSendAlert() && systemAlert.isSendEmail())
				{
					//***************************************************************************************************************************
					// Generate new template result and append it to the main result
					//***************************************************************************************************************************
					HashMap<String, Object> tmpExtraData = systemAlert.getExtraData();
					
					// Alerts without their own extra data are skipped, since the nested request
					// takes its placeholder values from that map.
					if (tmpExtraData != null)
					{
						SystemAlertsTemplateRequest tmpRequest = new SystemAlertsTemplateRequest();
						tmpRequest.setExtraData(tmpExtraData);
						// Each section is rendered with the alert's own template, not the outer
						// one, and the outer request's used HTML styles are passed on.
						tmpRequest.setTemplateId(systemAlert.getAlertsTemplateId());
						tmpRequest.setHtmlStylesUsed(request.getHtmlStylesUsed());
						// Setting the alert lets the base class take ALERT_TIME from the alert's
						// creation timestamp instead of the current time.
						tmpRequest.setSystemAlert(systemAlert);
					
						SystemAlertsTemplateResult tmpTemplateResult = systemAlertsManager.generateTemplateResult(tmpRequest);
					
						if (tmpTemplateResult != null)
						{
							String subject = tmpTemplateResult.getSubject();
							
							String content = tmpTemplateResult.getContent();
							
							//*******************************************************************************************************************
							// Add the result if both the subject and the content are not null and not empty
							//*******************************************************************************************************************
							if (subject != null && subject.length() > 0 && content != null && content.length() > 0)
							{
								// Separators go only between sections, so three sections get two
								// rules.
								if (buffer.length() > 0)
								{
									buffer.append("<br><br><hr><br><br>");
								}
								
								// The alert template's HTML flag decides escaping: HTML subjects
								// and content go in as they are, while plain text is encoded so
								// characters like < do not break the digest markup.
								boolean isHtmlTemplate = systemAlertsTemplatesManager.isHtml(systemAlert.getAlertsTemplateId());
								
								buffer.append("<b>");
								buffer.append("Alert Subject: ");
								buffer.append(isHtmlTemplate ? subject : WebUtil.doHTMLEncoding(subject, true));
								buffer.append("</b>");
								buffer.append("<br>");
								buffer.append("Alert Time: ");
								buffer.append(DateUtil.formatDate(systemAlert.getCreatedTimestamp()));
								buffer.append("<br>");
								buffer.append("Alert Content: ");
								buffer.append("<br>");
								
								// Nested HTML documents have their html/head/body wrappers
								// stripped so they can be embedded in the outer message body;
								// plain text content is encoded for the HTML digest.
								if (isHtmlTemplate)
								{
									content = removeHtmlTags(content);
								}
								else
								{
									content = WebUtil.doHTMLEncoding(content, true);
								}
								
								buffer.append(content);
							}
						}
					}
				}
			}
			
			// With no qualifying alerts the value is just the prefix, which the base class strips
			// in HTML templates, leaving empty content.
			extraData.put("ALERT_CONTENT", "XPLG_HTML:" + buffer.toString());
		}
	}
}
