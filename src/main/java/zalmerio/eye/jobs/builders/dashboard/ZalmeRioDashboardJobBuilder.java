/*
 * Holds the settings every dashboard job builder shares: the group id the job joins, the
 * computation query it runs, and whether a user triggered it.
 */
package zalmerio.eye.jobs.builders.dashboard;

import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.jobs.builders.ZalmeRioJobBuilder;

public abstract class ZalmeRioDashboardJobBuilder extends ZalmeRioJobBuilder
{
	protected String groupId = null;
	protected ComputationQuery query = null;
	/**
	 * When true, the subclasses name the job Manual and raise its priority instead of Monitor.
	 */
	protected boolean isUserMode = false;
	
	public ZalmeRioDashboardJobBuilder()
	{
		
	}
	
	@Override
	public String getGroupId() {
		return groupId;
	}

	@Override
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public ComputationQuery getQuery() {
		return query;
	}

	public void setQuery(ComputationQuery query) {
		this.query = query;
	}

	public boolean isUserMode() {
		return isUserMode;
	}

	public void setUserMode(boolean isUserMode) {
		this.isUserMode = isUserMode;
	}
	
}
