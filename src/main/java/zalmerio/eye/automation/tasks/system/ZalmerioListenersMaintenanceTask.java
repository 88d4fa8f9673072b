/*
 * Walks every listener account from ListenersManager and checks each of its listener logs. When a
 * log uses indexing or a data consumer and that part is reported missing, a new indexing or
 * data-consumer job is queued from the store's last commit id. Jobs of each kind are counted per
 * account, and each non-zero count is written as one audit entry. The single try wraps the whole
 * account loop, so an exception from one account is logged once and the remaining accounts are not
 * checked in that run.
 */
package zalmerio.eye.automation.tasks.system;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.consumers.DataConsumerHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenerLogInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.site.SystemUserConext;

public class ZalmerioListenersMaintenanceTask implements Runnable
{

	protected Logger log = Logger.getLogger(this.getClass());

	@Override
	public void run()
	{
		runListenersMaintenance();
	}

	public void runListenersMaintenance()
	{
		try
		{
			ListenersManager listenerMgr = ListenersManager.getInstance();
			List<ListenerAccountInfo> allListenerAccountInfos = listenerMgr.getAllListenerAccountInfos();
			for (ListenerAccountInfo allListenerAccountInfo : allListenerAccountInfos)
			{
				checkForListenersConsumersRunning(allListenerAccountInfo);
			}
		}
		catch (Exception e)
		{
			log.error("Failed to runListenersMaintenance", e);
		}
	}

	protected void checkForListenersConsumersRunning(ListenerAccountInfo listenerAccountInfo)
	{

		// Accounts that are null, have no scheduled op or are suspended are skipped entirely, with
		// no jobs and no audit entry.
		if (listenerAccountInfo == null || listenerAccountInfo.getSchedOp() == null || listenerAccountInfo.isSuspended())
			return;

		ListenersManager listenersManager = ListenersManager.getInstance();
		String listenerAccountInfoId = listenerAccountInfo.getId();
		// Both counters are local, so each account's audit totals start from zero.
		long countIndex = 0;
		long dataConsumer = 0;
		if (listenerAccountInfoId != null)
		{
			// A null map (no logs known for this id) leaves both counters at zero, so nothing is
			// audited.
			HashMap<String, ListenerLogInfo> listenerLogs = listenersManager.getListenerLogs(listenerAccountInfoId);

			if (listenerLogs != null)
			{
				Collection<ListenerLogInfo> listenerLogsIds = listenerLogs.values();
				Iterator<ListenerLogInfo> it = listenerLogsIds.iterator();
				LogsManager logsManager = LogsManager.getInstance();
				while (it.hasNext())
				{
					ListenerLogInfo listenerLogInfo = it.next();
					String listenerLbmId = listenerLogInfo.getLogId();
					LogInfo logInfo = logsManager.getLogInfo(listenerLbmId);
					// A listener log whose id is unknown to LogsManager is skipped, so the
					// remaining logs and accounts are still maintained.
					if (logInfo == null)
						continue;
					if (logInfo.isUseIndexing() && logInfo.isIndexingMissing())
					{
						long dataLastId = logInfo.getStoreLastCommitId();
						// The job is keyed by the listener's log id and carries the store's last
						// commit id read just above; the other arguments are passed as they stand.
						DefaultIndexingHelper.addIndexingJob0(null, listenerLbmId, null, 1, 2, dataLastId);
						countIndex += 1;
					}

					// Independent of the indexing check, so one log can queue both kinds of job in
					// the same pass.
					if (logInfo.isUseDataConsumer() && logInfo.isDataConsumerMissing())
					{
						long dataLastId = logInfo.getStoreLastCommitId();
						DataConsumerHelper.addDataConsumerJob(null, listenerLbmId, null, 1, 2, dataLastId);
						dataConsumer += 1;
					}
				}
			}
		}
		// Written only when at least one job was queued. For example, three logs missing indexing
		// give one entry reporting 3, not three entries.
		if (countIndex > 0)
		{
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Listeners Maintenance indexing",
					"DATA_STORE_COLLECTION", "Listener Maintenance of " + listenerAccountInfo.getName() + " add indexing jobs for " + countIndex + "logs");
		}

		if (dataConsumer > 0)
		{
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Listeners Maintenance data consumer",
					"DATA_STORE_COLLECTION", "Listener Maintenance of " + listenerAccountInfo.getName() + " add data consumer jobs for " + dataConsumer + "logs");
		}
	}
}
