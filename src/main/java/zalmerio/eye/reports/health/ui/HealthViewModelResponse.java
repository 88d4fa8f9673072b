package zalmerio.eye.reports.health.ui;

import java.util.Set;

import zalmerio.eye.computation.ComputationResults;

/**
 * A helper class mainly used to bundle response together with special
 * query parameters.
 *
 */
public class HealthViewModelResponse 
{
	protected ComputationResults computationResults;
	/**
	 * A raw Set of log ids returned along with the computation results.
	 */
	protected Set logIds;
	
	public ComputationResults getComputationResults() {
		return computationResults;
	}
	public void setComputationResults(ComputationResults computationResults) {
		this.computationResults = computationResults;
	}
	public Set getLogIds() {
		return logIds;
	}
	public void setLogIds(Set logIds) {
		this.logIds = logIds;
	}

}
