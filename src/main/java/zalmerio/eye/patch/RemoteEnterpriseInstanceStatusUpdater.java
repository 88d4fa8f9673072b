/*
 * Tracks a publishing run on one enterprise instance by polling until its status becomes completed
 * or failed, or a configured overall timeout ends. run first checks host info for the instance's
 * node and marks the instance failed when that host cannot run. Otherwise each one-second pass
 * fetches the remote instance through the inherited getRemoteEnterpriseInstance and copies its
 * publishing info into currentInstance. A separate down timeout limits how long the remote
 * instance may stay unreachable before a selected instance is marked failed; stop and dispose do
 * nothing.
 */
package zalmerio.eye.patch;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

/**
* This class handles the updating of the publishing status on the enterprise instance
*
*/
public class RemoteEnterpriseInstanceStatusUpdater extends RemoteEnterpriseInstanceResolver
{
	private static final Logger log = Logger.getLogger(RemoteEnterpriseInstanceResolver.class);

	public RemoteEnterpriseInstanceStatusUpdater(EnterpriseInstance currentInstance, int level)
	{
		// The node passed to the superclass is read from currentInstance, so a null
		// currentInstance throws a NullPointerException here before run's null check can apply.
		super(currentInstance, currentInstance.getXplgNode(), level);
	}

	public void run(ResourceConsumptionInfo info) throws Exception
	{
		if(currentInstance != null)
		{
			XplgNode xplgNode = currentInstance.getXplgNode();

			// A missing or disabled node ends run at once without touching the publishing status.
			if(xplgNode != null && xplgNode.isEnabled())
			{
				// Check if we can run the remote process
				SystemHealthRepositoryHostInfo hostInfo = SystemHealthHelper.getHostInfo(xplgNode.getHost(),
						4, xplgNode.getId(), xplgNode.getPort());
				// A null host info does not count as failure; only a host that reports it cannot
				// be run marks the instance failed and ends run.
				if(hostInfo != null && !hostInfo.canBeRun())
				{
					currentInstance.updatePublishingnfo(EnterpriseInstancePublishingInfo.STATUS_FAILED, "Failed to connect");
					return;
				}

				// Overall polling limit in milliseconds, default 3,600,000 (one hour).
				long publishingStatusTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cluster.patch.publishingStatusTimeout",
						60 * 60 * 1000);
				long start = System.currentTimeMillis();
				// How long the remote instance may stay unreachable, default 120,000 ms (two
				// minutes).
				long publishingStatusDownTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
						"cluster.patch.publishingStatusDownTimeout", 2 * 60 * 1000);
				// -1 means the last fetch succeeded; otherwise this holds the time the current run
				// of failed fetches began.
				long nullStart = -1;

				// Poll until the status is final (4 or 6) or the timeout passes
				int status = currentInstance.getPublishingStatus();
				while(status != EnterpriseInstancePublishingInfo.STATUS_COMPLETED && status != EnterpriseInstancePublishingInfo.STATUS_FAILED
						&& System.currentTimeMillis() - start < publishingStatusTimeout)
				{
					// Only status 2 and updating query the remote side; any other non-final status
					// just sleeps and re-reads the local status.
					if(status == 2 || status == EnterpriseInstancePublishingInfo.STATUS_UPDATING)
					{
						// Try to get remote status
						EnterpriseInstance remoteInstance = getRemoteEnterpriseInstance();

						// If the status could not be retrieved then retry once
						if(remoteInstance != null && remoteInstance.getPublishingInfo() == null
								&& remoteInstance.getDeploymentType() == EnterpriseInstance.DEPLOYMENT_TYPE_CLUSTER)
						{
							// Delay in milliseconds before the second fetch, default 2000; zero or
							// less skips the second fetch.
							long retrySleep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cluster.patch.status.retrySleep", 2000);
							if(retrySleep > 0)
							{
								try
								{
									// Any exception from this sleep is ignored and the second
									// fetch still runs.
									Thread.sleep(retrySleep);
								}
								catch(Exception ex)
								{
								}

								// Try once more
								remoteInstance = getRemoteEnterpriseInstance();
							}
						}

						if(remoteInstance != null)
						{
							// A successful fetch resets the down-time clock, so only consecutive
							// failed fetches count toward the down timeout.
							nullStart = -1;

							// Update the status of the current instance
							currentInstance.updatePublishingInfo(remoteInstance, true);
							status = currentInstance.getPublishingStatus();
							if(status == EnterpriseInstancePublishingInfo.STATUS_COMPLETED || status == EnterpriseInstancePublishingInfo.STATUS_FAILED)
								return;
						}
						else
						{
							// Do not fail right away, wait until the down timeout passes
							if(nullStart == -1)
							{
								// The first failed fetch starts the clock; with the default
								// 120,000 ms, a failure at 10,000 ms means giving up on the first
								// failed fetch after 130,000 ms.
								nullStart = System.currentTimeMillis();
								if(currentInstance.isSelected())
									currentInstance.updatePublishingnfo(EnterpriseInstancePublishingInfo.STATUS_UPDATING, "Waiting for completion");
							}
							else if(System.currentTimeMillis() - nullStart > publishingStatusDownTimeout)
							{
								// Give up updating the status
								if(currentInstance.isSelected())
									currentInstance.updatePublishingnfo(EnterpriseInstancePublishingInfo.STATUS_FAILED, "Failed to complete");
								// run also returns here when the instance is not selected, which
								// leaves its status unchanged.
								return;
							}
						}
					}

					try
					{
						// One-second pause between polls; exceptions from the sleep are ignored.
						Thread.sleep(1000);
					}
					catch(Exception ex)
					{
					}

					// Re-reading the status before the loop test picks up any change made during
					// this pass.
					status = currentInstance.getPublishingStatus();
				}
			}
		}
	}

	public void stop()
	{
	}

	public void dispose()
	{
	}
}
