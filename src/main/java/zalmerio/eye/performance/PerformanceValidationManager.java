package zalmerio.eye.performance;

import java.util.Date;
import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ModuleMembersUtil;

/**
* Provides utility for validating performance of the system
*
*/
public class PerformanceValidationManager
{
	/**
	 * Lazily created by getInstance(); the synchronized accessor keeps it to one instance.
	 */
	private static PerformanceValidationManager current;

	/**
	 * Returns the single instance of the helper
	 * 
	 * @return
	 */
	public static synchronized PerformanceValidationManager getInstance()
	{
		if(current == null)
			current = new PerformanceValidationManager();

		return current;
	}

	/**
	 * Prevents multiple instances
	 */
	private PerformanceValidationManager()
	{
	}

	/**
	 * Create a new validation request
	 * 
	 * @param type
	 * @param action
	 * @param objectType
	 * @param objectId
	 * @param objectName
	 * @param maxAllowedTimePropertyName
	 * @param maxAllowedTime
	 * @return
	 */
	public PerformanceValidationRequest createPerformanceValidationRequest(String type, String action, String objectType, String objectId, String objectName, String maxAllowedTimePropertyName, long maxAllowedTime)
	{
		return new PerformanceValidationRequest(type, action, objectType, objectId, objectName, maxAllowedTimePropertyName, maxAllowedTime);
	}

	/**
	 * Create a new validation unit from the given request
	 * 
	 * @param request
	 * @return
	 */
	public PerformanceValidationUnit createPerformanceValidationUnit(PerformanceValidationRequest request)
	{
		return new PerformanceValidationUnit(request);
	}

	/**
	 * Check if the validation was successfull and if not store it as an alert
	 * 
	 * @param unit
	 */
	public void handleValidationFailure(PerformanceValidationUnit unit)
	{
		handleValidationFailure(unit, false);
	}

	/**
	 * Check if the validation was successfull and if not store it as an alert
	 * 
	 * @param unit
	 */
	public void handleValidationFailure(PerformanceValidationUnit unit, boolean forceSendEmailAlert)
	{
		// Units that pass validation, or have no request, produce no alert.
		if(!unit.isValidated() && unit.getRequest() != null)
		{
			PerformanceValidationRequest request = unit.getRequest();
			// Alert key per type, action and object id, so repeated failures of the same object
			// share one key for shouldSendAlert throttling.
			String key = "performanceValidation_" + request.getType() + "_" + request.getAction() + "_" + request.getObjectId();
			// Template id is type + action + "PerformanceValidationTemplate", so each type/action
			// pair needs a matching template.
			String templateId = request.getType() + request.getAction() + "PerformanceValidationTemplate";
			String policyId = "monitor_configuration_policy";

			if(SystemAlertsManager.getInstance().shouldSendAlert(SystemAlertsManager.SystemAlertsTypes.PERFORMANCE, key, policyId))
			{
				SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.PERFORMANCE, key, policyId, templateId, 1, "PERFORMANCE",
						unit.getValidationMessage());

				// Email is sent when forceSendEmailAlert is true or the property (default false) is set.
				boolean sendEmailAlert = forceSendEmailAlert || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("performance.validation.sendEmailAlert", false);
				alert.setSendEmail(sendEmailAlert);

				// Set some extra data that will be inserted in the template
				HashMap<String, Object> extraData = new HashMap<String, Object>();
				extraData.put("OBJECT_ID", request.getObjectId());
				extraData.put("OBJECT_NAME", request.getObjectName());
				// Only "Log" objects get a path, and it is omitted when no path to root is found.
				if(request.getObjectType() != null && request.getObjectType().equals("Log"))
				{
					String logPath = ModuleMembersUtil.getPathToRoot(request.getObjectId());
					if(logPath != null)
						extraData.put("OBJECT_PATH", "Log Path: " + logPath);
				}
				// -1 is the unset marker for start and end times and is shown as "N/A".
				extraData.put("START_TIME",
						unit.getStartTime() == -1 ? "N/A" : DateUtil.formatDate(new Date(unit.getStartTime()).getTime(), DateUtil.dateFormat));
				extraData.put("END_TIME", unit.getEndTime() == -1 ? "N/A" : DateUtil.formatDate(new Date(unit.getEndTime()).getTime(), DateUtil.dateFormat));
				extraData.put("RUNNING_TIME", unit.getRunningTime() == -1 ? "N/A" : unit.getRunningTime());
				// -1 disables the limit in the alert text; isValidated() also ignores any
				// non-positive limit.
				extraData.put("MAX_TIME", request.getMaxAllowedTime() == -1 ? "N/A" : request.getMaxAllowedTime());
				alert.setExtraData(extraData);

				SystemAlertsManager.getInstance().addAlert(alert);
			}
		}
	}
}
