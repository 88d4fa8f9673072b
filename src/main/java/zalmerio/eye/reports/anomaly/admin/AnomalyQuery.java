package zalmerio.eye.reports.anomaly.admin;

import zalmerio.eye.site.statistics.admin.StatisticsComputationQuery;

/**
 * A statistics computation query that also names the anomaly logics to run on the results.
 */
public class AnomalyQuery extends StatisticsComputationQuery
{
	protected AnomalyComputationLogic[] logics = new AnomalyComputationLogic[0];

	public AnomalyQuery()
	{
	}

	public AnomalyComputationLogic[] getLogics()
	{
		return logics;
	}

	public void setLogics(AnomalyComputationLogic[] logics)
	{
		this.logics = logics;
	}
}
