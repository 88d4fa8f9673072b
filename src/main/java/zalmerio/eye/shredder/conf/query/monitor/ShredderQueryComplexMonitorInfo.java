/*
 * Monitor for complex queries. It holds a parsed complex search query and a computation query
 * alongside the inherited monitor settings. It names its type "ComplexMonitor" and gives the class
 * name of its handler.
 */
package zalmerio.eye.shredder.conf.query.monitor;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;

/**
 * Monitor for Complex queries
 *
 *
 */
public class ShredderQueryComplexMonitorInfo  extends ShredderQueryAbstractMonitorInfo {

	protected ComplexSearchQuery complexSearchQuery = null; // Holding temporary from the query calculation

	protected ComputationComplexQuery computationQuery = null;

	@Override
	public String getType() {
		return "ComplexMonitor";
	}

	/**
	 * Marked with Jackson's JsonIgnore, so this getter is left out when Jackson writes the object
	 * to JSON.
	 */
	@JsonIgnore
	public ComplexSearchQuery getComplexSearchQuery() {
		return complexSearchQuery;
	}

	public void setComplexSearchQuery(ComplexSearchQuery complexSearchQuery) {
		this.complexSearchQuery = complexSearchQuery;
	}

	/**
	 * Also left out of Jackson's JSON output by JsonIgnore; the setter below is unaffected.
	 */
	@JsonIgnore
	public ComputationComplexQuery getComputationQuery() {
		return computationQuery;
	}

	public void setComputationQuery(ComputationComplexQuery computationQuery) {
		this.computationQuery = computationQuery;
	}

	@Override
	public String getHandlerClass() {
		return "zalmerio.eye.shredder.impl.handler.monitor.ShredderQueryInfoComplexMonitorsHandler";
	}
	
}
