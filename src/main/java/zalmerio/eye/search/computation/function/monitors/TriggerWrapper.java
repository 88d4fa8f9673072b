/*
 * Holds one monitor trigger's fields and collects many triggers into one. merge adds event counts
 * and joins entity sets key by key. All other fields stay those of the receiving wrapper, which is
 * why the aggregating function clones the first wrapper and merges the rest into it. clone gives
 * the copy its own entities map so that later merges on it do not touch the source.
 */
package zalmerio.eye.search.computation.function.monitors;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;

public class TriggerWrapper implements Serializable, Cloneable {
	private static final long serialVersionUID = 3941047369364688631L;
	protected Date date;
	protected String monitorId;
	protected String monitorName;

	protected String lastUpdateTime;
	protected long startTime;
	protected long executionTime;
	protected long endTime;
	protected int numberOfFailAlerts;
	/**
	 * Starts at 1 so a wrapper built from one event counts as one; a count-1 wrapper merged with
	 * two count-1 wrappers gives 3.
	 */
	protected int eventsCount = 1;
	protected Map<String, Set<String>> entities;
	protected String resultId;
	protected int riskLevel;
	

	public void merge(TriggerWrapper other) {
		if (other == null) {
			return;
		}
		eventsCount += other.eventsCount;
		Map<String, Set<String>> otherEntities = other.entities;

		// A null or empty map from the other wrapper leaves entities unchanged, even when it is
		// null.
		if (MapUtils.isNotEmpty(otherEntities)) {
			if (entities == null) {
				entities = new HashMap<String, Set<String>>();
			}
			for (Map.Entry<String, Set<String>> entry : otherEntities.entrySet()) {
				String key = entry.getKey();
				Set<String> otherValue = entry.getValue();
				// Null sets are skipped, so no empty key is created for them.
				if (otherValue == null) {
					continue;
				}
				// Joins the sets key by key; for example, {a:[x]} merged with {a:[y], b:[z]} gives
				// {a:[x,y], b:[z]}.
				entities.putIfAbsent(key, new HashSet<String>());
				entities.get(key).addAll(otherValue);
			}
		}

	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies primitives and references, so the Date is shared; only entities is
		// replaced with a separate map.
		TriggerWrapper clone = (TriggerWrapper) super.clone();
		clone.entities = MonitorAlertsUtil.cloneEntitiesMap(entities);
		return clone;
	}


	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getMonitorId() {
		return monitorId;
	}

	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}

	public String getMonitorName() {
		return monitorName;
	}

	public void setMonitorName(String monitorName) {
		this.monitorName = monitorName;
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}


	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getNumberOfFailAlerts() {
		return numberOfFailAlerts;
	}

	public void setNumberOfFailAlerts(int numberOfFailAlerts) {
		this.numberOfFailAlerts = numberOfFailAlerts;
	}

	public int getEventsCount() {
		return eventsCount;
	}

	public void setEventsCount(int eventsCount) {
		this.eventsCount = eventsCount;
	}

	public Map<String, Set<String>> getEntities() {
		return entities;
	}

	public void setEntities(Map<String, Set<String>> entities) {
		this.entities = entities;
	}

	public void setResultId(String resultId) {
		this.resultId = resultId;
	}

	public String getResultId() {
		return resultId;
	}



	public int getRiskLevel() {
		return riskLevel;
	}



	public void setRiskLevel(int riskLevel) {
		this.riskLevel = riskLevel;
	}

	
	
}
