/*
 * Supplies a template handler that leaves the template result untouched, so the base class's
 * generateTemplateResult only fills in the basic placeholders and substitutes them into the
 * subject and content.
 */
package zalmerio.eye.system.alerts.templates.handlers;

import zalmerio.eye.system.alerts.templates.SystemAlertsTemplateRequest;
import zalmerio.eye.system.alerts.templates.SystemAlertsTemplateResult;

public class DefaultSystemAlertsTemplateHandler extends SystemAlertsTemplateHandler
{
	/**
	 * The subject and content keep the template's placeholders, which generateTemplateResult then
	 * fills.
	 */
	@Override
	public void updateTemplateResult(SystemAlertsTemplateResult templateResult, SystemAlertsTemplateRequest request)
	{
		//********************************************************************************************************************************
		// Default handler - Do nothing
		//********************************************************************************************************************************
	}
}
