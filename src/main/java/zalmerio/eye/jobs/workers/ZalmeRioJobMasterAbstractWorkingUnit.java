/*
 * Base for master-side working units: keeps the client timestamp, a last-access time and a list of
 * pending job actions. addJobsAction appends under resourcesLock, creating the list on first use,
 * and getAndClearJobsActionsList takes the whole list and resets it under the same lock.
 */
package zalmerio.eye.jobs.workers;

import java.io.Serializable;
import java.util.ArrayList;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.workers.com.client.messaging.ZalmeRioJobWorkerMessage;

/**
 * Base class for working units that collect job actions.
 * 
 */
public abstract class ZalmeRioJobMasterAbstractWorkingUnit extends ZalmeRioJobWorkingUnit {

	/**
	 * Read from properties with 15000 as the default when the key is absent.
	 */
	protected long unreachedMessagesTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.master.unreachedMessagesTime", 15000);

	protected long clientTimestamp = -1;

	protected long lastAccessed = -1;

	protected ArrayList<Object> jobsActionsList = null;

	public ZalmeRioJobMasterAbstractWorkingUnit() {
		super();
	}

	public long getClientTimestamp() {
		return clientTimestamp;
	}

	public void setClientTimestamp(long clientTimestamp) {
		this.clientTimestamp = clientTimestamp;
	}

	public ArrayList<Object> getJobsActionsList() {
		return jobsActionsList;
	}

	public ArrayList<Object> getAndClearJobsActionsList() {
		ArrayList<Object> result = null;

		// Swapping under the lock hands each pending action to exactly one caller; the result is
		// null when nothing is pending.
		synchronized (resourcesLock) {
			result = jobsActionsList;
			jobsActionsList = null;
		}

		return result;
	}

	public void setJobsActionsList(ArrayList<Object> jobsActionsList) {
		this.jobsActionsList = jobsActionsList;
	}

	protected void addJobsAction(Serializable obj) {
		synchronized (resourcesLock) {
			if (jobsActionsList == null) {
				jobsActionsList = new ArrayList<Object>();
			}

			jobsActionsList.add(obj);
		}
	}

	/**
	 * No-op by default, as getWaitingJobs returns null by default.
	 */
	public void updateClientJobs(ZalmeRioJobWorkerMessage message) {
	}

	public ArrayList getWaitingJobs() {
		return null;
	}
}
