/*
 * Builds the system status card of the overview page from the ZalmeRioSystemHealth singleton. For
 * each visible unit configuration it asks SystemHealthViewHelper for a status by key. Each unit
 * that has one is offered to the response, which keeps the three most severe, and the highest
 * severity seen becomes the overall overview text and colour. A second pass over the repositories
 * takes disk-space figures from the first repository that holds them.
 */
package zalmerio.middleware.bl.manager.overview.executers;

import zalmerio.eye.system.health.SystemHealthRepository;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthStatus;
import zalmerio.eye.system.health.SystemHealthUnitConfiguration;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.system.health.ui.SystemHealthViewModel;
import zalmerio.eye.system.monitor.SystemHealthRepositoryDiskSpaceData;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.overview.pojo.SystemStatusOverviewResponse;

public class SystemStatusOverviewBEExecuter extends BEExecuter
{

	@Override
	public AuditMessage getAuditMessage()
	{
		return new AuditMessage("Overview page system status", AuditActionType.VIEW, AuditActionContext.CONFIGURATION);
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		SystemStatusOverviewResponse response = new SystemStatusOverviewResponse();
		SystemHealthRepository[] allRepositories = ZalmeRioSystemHealth.getInstance().getAllRepositories();
		// The model and request are built once and only the key changes per unit, so the helper
		// reads every unit against the same repository array.
		SystemHealthViewModel model = new SystemHealthViewModel();
		model.setRepositories(allRepositories);

		SystemHealthUIRequest uiRequest = new SystemHealthUIRequest();
		uiRequest.setModel(model);

		SystemHealthUnitConfiguration[] configs = ZalmeRioSystemHealth.getInstance().getAllVisibleUnitsConfigs();

		// Stays -1 when no unit returns a status, and severityColor(-1) then gives an empty
		// colour.
		int maxSeverity = -1;
		for (int i = 0; i < configs.length; i++)
		{

			uiRequest.setKey(configs[i].getKey());
			// Only index 1 of the returned array is used, as the unit's severity; a null array
			// means the unit is left out.
			int[] status = SystemHealthViewHelper.getSystemHealthStatusByKey(uiRequest);
			if (status != null)
			{
				// The last update time is always read from the first repository, cast to
				// SystemHealthRepositoryData, whichever repository the status came from.
				long lut = ((SystemHealthRepositoryData) allRepositories[0].getData(configs[i].getKey())).getLastUpdateTime();
				response.updateElements(configs[i].getKey(), configs[i].getDisplayName(), lut, status[1]);

				if (status[1] > maxSeverity)
				{
					maxSeverity = status[1];
				}
			}
		}

		response.setOverview(SystemHealthStatus.getSeverityAsString(maxSeverity));
		response.setOverviewColor(SystemStatusOverviewResponse.severityColor(maxSeverity));

		// The repository list is fetched again, and the loop stops at the first repository whose
		// "monitor_diskspace" entry is disk-space data; if none has it, all storage fields stay
		// null.
		SystemHealthRepository[] repositories = ZalmeRioSystemHealth.getInstance().getAllRepositories();
		for (SystemHealthRepository repository : repositories)
		{
			Object obj = repository.getData("monitor_diskspace");
			SystemHealthRepositoryDiskSpaceData data = null;
			if (obj instanceof SystemHealthRepositoryDiskSpaceData)
			{
				data = (SystemHealthRepositoryDiskSpaceData) obj;
				String[] storageData = data.getOverviewData();
				// "USED" is appended directly with no separator, so any spacing has to come from
				// the overview data string itself.
				response.setStorageUsedMsg(storageData[0] + "USED");
				response.setStorageFreeMsg(storageData[1]);
				response.setStorageSeverity(SystemHealthStatus.getSeverityAsString(data.getSeverity()));
				response.setStorageSeverityColor(SystemStatusOverviewResponse.severityColor(data.getSeverity()));
				break;
			}
		}

		return response;
	}

}
